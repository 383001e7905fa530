package com.sap.security.api.ssf;

public interface ISsfProfile {
}
