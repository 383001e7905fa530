package com.sap.security.core.session.imp;

public interface ICachedTicket {
}
