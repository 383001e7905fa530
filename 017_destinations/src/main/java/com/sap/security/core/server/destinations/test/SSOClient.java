/*
 * Logs in to a web page over HTTP with Basic authentication, picks out a response header whose
 * value starts with MYSAPSSO2, and sends that value as a Cookie in a second request, printing each
 * response body. The second request depends on the first, since its cookie comes only from the
 * first connection's headers.
 */
package com.sap.security.core.server.destinations.test;

import com.sap.engine.lib.security.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * This class is here only for testing purposes.
 * It represents a test client application supporting the SSO2 Ticketing.
 */
public class SSOClient {

    public static void main(String args[]) throws Exception {
        
        /* user to be used for authentication */
        String username="USERNAME:PASSWORD"; /* corresponding user has to exist */

        String auth = null;
        
        // Basic authentication encodes the "user:password" bytes in Base64 after the "Basic "
        // prefix.
        auth = "Basic " + new String(Base64.encode(username.getBytes()));

        System.out.println(auth);
        
        URL url = new URL("http://host.example:50000/contextRoot/index.jsp");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Authorization", auth);
        InputStream is = conn.getInputStream();
        
        byte data[] = new byte[5000];
        // One read call takes at most 5000 bytes, so a longer body is cut short.
        is.read(data);
        System.out.println(new String(data));
        System.out.println(conn.getResponseCode());
        
        String sso2 = null;
        
        // Only header indices 0 to 19 are checked, and if several match, the last one found is
        // kept.
        for (int i = 0; i < 20; i++) {
            if (conn.getHeaderField(i) != null && conn.getHeaderField(i).startsWith("MYSAPSSO2")) {
                sso2 = conn.getHeaderField(i);                
            }
        }
        
        System.out.println(sso2);
        
        String sso2Header = sso2;
    
        url = new URL("http://localhost:50000/contextRoot/index.jsp");
        conn = (HttpURLConnection) url.openConnection();
        // The matched header value is sent unchanged as the cookie.
        conn.setRequestProperty("Cookie", sso2Header);
        is = conn.getInputStream();
        
        byte data2[] = new byte[5000];
        is.read(data2);        
        System.out.println(new String(data2));

    }
    
}
