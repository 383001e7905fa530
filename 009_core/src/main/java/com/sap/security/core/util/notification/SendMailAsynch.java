package com.sap.security.core.util.notification;

public class SendMailAsynch {
}
