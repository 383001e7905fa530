// Stand-in for the application server engine's security service: the thread context object
// "security" as the login layer sees it.
package com.sap.engine.services.security.login;

import com.sap.engine.interfaces.security.SecurityContextObject;

public interface SecurityContext extends SecurityContextObject {
}
