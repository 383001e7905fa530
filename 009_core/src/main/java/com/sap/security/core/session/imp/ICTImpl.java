package com.sap.security.core.session.imp;

public class ICTImpl implements ICachedTicket {
}
