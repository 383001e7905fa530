/*
 * Keeps reusable Instance objects in two tables, one for checked-out instances and one for idle
 * ones, each mapped to a millisecond timestamp. checkOut hands out an idle instance that is still
 * fresh and passes validate, expiring stale or invalid ones it meets along the way, and calls
 * create when none is usable. checkIn returns an instance to the idle table, or expires it when
 * the idle table is full or the instance was not checked out. Subclasses supply create, validate
 * and expire. All public operations are synchronized on the pool.
 */
package com.sap.security.core.server.vsi.service;

import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.VSIConstants;
import com.sap.security.core.server.vsi.api.exception.VSIServiceException;
import com.sap.security.core.server.vsi.api.exception.VSIServiceMessage;

import java.util.Enumeration;
import java.util.Hashtable;

public abstract class VSInstancePool
{

    /**
     * Idle lifetime in milliseconds, compared against the time since an instance was checked in.
     */
    private long expirationTime;
    /**
     * Caps only the number of idle instances. The number checked out at once is not limited.
     */
    private long maxInstances;
    /**
     * Keys are instances, so lookups depend on Instance's equals and hashCode. Values are Long
     * timestamps: checkout time in locked, check-in time in unlocked.
     */
    private Hashtable locked, unlocked;

    /**
     * Called when no idle instance is usable. The new instance goes straight into the locked
     * table.
     */
    abstract Instance create() throws VSIServiceException;

    /**
     * Checked on each idle, non-expired candidate before it is handed out. A false result discards
     * the instance.
     */
    abstract boolean validate(Instance instance) throws VSIServiceException;

    /**
     * Releases an instance the pool is dropping. It is called after the instance is already
     * removed from its table, so a failure here leaves the instance out of the pool.
     */
    abstract void expire(Instance instance) throws VSIServiceException;

    public VSInstancePool()
    {
        // Works out to an idle lifetime of 30000 ms and at most 11 idle instances.
        this(30000, 11);
    // default expire in 30 seconds, max 11 vs instances
    }

    public VSInstancePool(int time, int max)
    {
        // Here the time is taken in milliseconds, whereas setPoolTimeOut takes seconds.
        expirationTime = (long)time;
        maxInstances = (long)max;
        // Used as the initial Hashtable capacity, so a negative max makes the constructor throw
        // IllegalArgumentException.
        locked = new Hashtable(max);
        unlocked = new Hashtable(max);
    }

    protected synchronized Instance checkOut() throws VSIServiceException
    {
        // The same timestamp serves both the expiration test and the checkout time recorded in
        // locked.
        long now = System.currentTimeMillis();
        Instance t;
        // Let's see whether there are instances available
        if(unlocked.size() > 0)
        {
            for(Enumeration e=unlocked.keys();e.hasMoreElements();)
            {
                // The test is strict. With a 30000 ms limit, an instance idle for exactly 30000 ms
                // is still considered, but one idle for 30001 ms is expired.
                t = (Instance)e.nextElement();
                // check the instance for expiration
                if((now - ((Long)unlocked.get(t)).longValue()) > expirationTime)
                {
                    // expired instances get expired and removed
                    unlocked.remove(t);
                    // An exception from expire ends checkOut with the instance already removed
                    // from the idle table.
                    expire(t);
                    t = null;
                }else
                {
                    // check the instance for validity
                    if(validate(t))
                    {
                        // use this instance if it's valid
                        unlocked.remove(t);
                        // Moves the first valid candidate from idle to locked and returns it at
                        // once, so later idle entries are not examined.
                        locked.put(t,new Long(now));
                        return t;
                    }else
                    {
                        // invalid instances get expired and removed
                        unlocked.remove(t);
                        expire(t);
                        t = null;
                    }
                }
            }
        }
        // No VS Instances were available so we create a new one
        t = create();
        locked.put(t,new Long(now));
        return t;
    }

    protected synchronized void checkIn(Instance t) throws VSIServiceException
    {
        // Only instances this pool checked out are eligible to become idle again.
        if(locked.containsKey(t))
        {
            locked.remove(t);
            // For example, with a maximum of 11 and 11 instances already idle, the returned
            // instance is expired instead of kept.
            if(unlocked.size() < maxInstances)
            {
                unlocked.put(t,new Long(System.currentTimeMillis()));
            }else
            {
                // close the instance
                expire(t);
            }
        }else
        {
            // Foreign or duplicate check-ins are expired rather than added to the pool.
            expire(t);
        }
    }

    protected synchronized void closePool() throws VSIServiceException
    {
        Instance t = null;
        // Idle instances are expired one by one. Instances still checked out are left untouched.
        Enumeration e=unlocked.keys();
        while (e.hasMoreElements())
        {
            t = (Instance)e.nextElement();
            expire(t);
            unlocked.remove(t);
        }
        
        // The exception comes after the idle instances are already expired, and checked-out
        // instances stay in locked.
        if(locked.size() > 0)
        {
            throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_IN_PROGRESS), VSIConstants.VSI_E_IN_PROGRESS, null);
        }
    }

    protected synchronized void terminatePool() throws VSIServiceException
    {
        Instance t = null;
        Enumeration e = unlocked.keys();
        while (e.hasMoreElements())
        {
            t = (Instance)e.nextElement();
            expire(t);
            unlocked.remove(t);
        }

        // Unlike closePool, checked-out instances are also expired and dropped, even while callers
        // still hold them.
        e = locked.keys();
        while (e.hasMoreElements())
        {
            t = (Instance)e.nextElement();
            expire(t);
            locked.remove(t);
        }

        // Both tables are checked again after the loops, and the pool throws if either still holds
        // entries.
        if(locked.size() > 0 || unlocked.size() > 0)
        {
            throw new VSIServiceException(VSIServiceMessage.getMessage(VSIConstants.VSI_E_IN_PROGRESS),
                VSIConstants.VSI_E_IN_PROGRESS,
                null);
        }

    }

    protected synchronized void setPoolTimeOut(long tout)
    {
        // Converts seconds to milliseconds. For example, 45 becomes 45000.
        expirationTime = 1000 * tout;
    }

    protected synchronized void setPoolMaxInstances(long max)
    {
        // Affects only later check-ins. Idle instances above a lowered limit are not expired by
        // this call.
        maxInstances = max;
    }

}
