package com.sap.security.core.util.imp;

public class LogonUtils {
}
