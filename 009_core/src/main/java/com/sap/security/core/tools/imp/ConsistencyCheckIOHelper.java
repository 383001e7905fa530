package com.sap.security.core.tools.imp;

public class ConsistencyCheckIOHelper {
}
