// Stand-in for the application server engine's security library: reads a value of the HTTP
// request (see HttpCallback for the types).
package com.sap.engine.lib.security.http;

public class HttpGetterCallback extends HttpCallback {
}
