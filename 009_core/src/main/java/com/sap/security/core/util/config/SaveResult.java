/*
 * Plain holder for the outcome of a configuration save: whether a server restart is needed, plus
 * the messages produced.
 */
package com.sap.security.core.util.config;

import com.sap.security.api.IMessage;

public class SaveResult implements ISaveResult {
    
    private boolean _isServerRestartRequired;
    private IMessage[] _messages;
    
    /**
     * Leaves the flag false and the messages null for subclasses.
     */
    protected SaveResult() {       
    }
    
    public SaveResult( boolean a_restart_server, IMessage[] a_messages ) {
        _isServerRestartRequired = a_restart_server ;
        _messages = a_messages;
    }
    
    public boolean isServerRestartRequired() {
        return _isServerRestartRequired;
    }
    
    /**
     * Returns the array as passed to the constructor, which may be null.
     */
    public IMessage[] getMessages() {
        return _messages;
    }
}
