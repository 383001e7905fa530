package com.sap.security.core.role.imp;

public class ActionFactory implements com.sap.security.core.role.IActionFactory {
}
