/*
 * Pairs a listener object with a flag for notifying after the physical commit, and defines
 * equality and hashing over both.
 */
package com.sap.security.core.imp;

public class ListenerWrapper
{
    private boolean mNotifyAfterPhysicalCommit;
    private Object mListener;

    public ListenerWrapper(Object listener,boolean notifyAfterPhysicalCommit)
    {
        mListener = listener;
        mNotifyAfterPhysicalCommit = notifyAfterPhysicalCommit;
    }

    public boolean notifyAfterPhysicalCommit()
    {
       return mNotifyAfterPhysicalCommit;
    }
    
    public Object getListener()
    {
       return mListener;
    }
    
    public boolean equals(Object anotherListener)
    {
        // A wrapper matches another wrapper only when both flags are the same and the listeners
        // are equal; any other object is compared directly with the wrapped listener.
        if (anotherListener instanceof ListenerWrapper)
        {
            ListenerWrapper wrapper = (ListenerWrapper)anotherListener;
            if (wrapper.notifyAfterPhysicalCommit() == mNotifyAfterPhysicalCommit)
            {
                Object realListener = wrapper.getListener();
                return(mListener.equals(realListener));
            }
            else return false;
        }
        else return mListener.equals(anotherListener);
    }

    public int hashCode()
    {
        int hashCode = 17;
        hashCode =  hashCode * 37 + mListener.hashCode();
        // The flag adds Integer.MAX_VALUE or Integer.MIN_VALUE and lets int overflow wrap. The two
        // results always differ by one modulo 2^32, so wrappers of the same listener with
        // different flags hash differently.
        hashCode = hashCode * 37 + (mNotifyAfterPhysicalCommit ? Integer.MAX_VALUE : Integer.MIN_VALUE);
        return hashCode;
    }

}
