/*
 * Configuration exception that collects IMessage entries explaining why a change was rejected.
 * addMessage appends to the list, and getMessages copies it into an array in the order the
 * messages were added.
 */
package com.sap.security.core.util.config;

import com.sap.security.api.IMessage;

import java.util.ArrayList;
import java.util.List;

public class ConfigChangeRejectedException extends UMConfigurationException {

    private static final long serialVersionUID = 3244883639677087882L;

    private List _messages = new ArrayList();
    
    public ConfigChangeRejectedException() {
        super("Configured change rejected.");
    }
    
    public void addMessage(IMessage message) {
        
        _messages.add(message);
    }
    
    public IMessage[] getMessages() {
        
        return (IMessage[]) _messages.toArray( new IMessage[_messages.size()] ); 
    }
}
