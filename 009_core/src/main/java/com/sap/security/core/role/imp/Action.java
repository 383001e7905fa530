package com.sap.security.core.role.imp;

public class Action implements com.sap.security.core.role.IAction {
}
