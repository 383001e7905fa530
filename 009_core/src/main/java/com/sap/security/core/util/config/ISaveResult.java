package com.sap.security.core.util.config;

import com.sap.security.api.IMessage;

/**
 * Container object returned after a configuration has been saved storing
 * information about the save process.
 * 
 */
public interface ISaveResult {
    
    /**
     * @return <code>boolean</code> whether a server restart
     *         is required
     */
    boolean isServerRestartRequired();
    
    /**
     * @return <code>IMessage[]</code> messages that got generated
     *         during physical save procedure or null if there are no
     *         messages. The order is undeterminate.
     */
    IMessage[] getMessages();
}
