/*
 * Named permission for access to remote producers, with READ and WRITE as its action names.
 */
package com.sap.security.core.persistence.remote.fpn.imp;

import com.sap.security.api.permissions.NamePermission;

public class RemoteProducerAccessPermission extends NamePermission {
    
    static final long serialVersionUID = 1261505171084825195L;
    
    public static final String READ = "READ";
    public static final String WRITE = "WRITE";
    
    public RemoteProducerAccessPermission(String name) {
        super(name);
    }
    
    /**
     * The actions argument is not stored; only the name reaches NamePermission.
     */
    public RemoteProducerAccessPermission (String name, String actions) {
        super(name);
    }

}
