package com.sap.security.core.ticket.imp;

public class Base64InputStream extends java.io.InputStream {
}
