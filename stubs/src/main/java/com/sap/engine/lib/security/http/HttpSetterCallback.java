// Stand-in for the application server engine's security library: writes a value to the HTTP
// response or session (see HttpCallback for the types).
package com.sap.engine.lib.security.http;

public class HttpSetterCallback extends HttpCallback {
}
