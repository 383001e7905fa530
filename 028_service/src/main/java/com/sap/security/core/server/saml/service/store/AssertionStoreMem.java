/*
 * Holds SAML assertions in memory, keyed by artifact string, across a cluster of nodes. store
 * writes this node's cluster ID into the artifact payload, puts the assertion into _buffer and, if
 * a validity period is given, adds an expiry record to a per-period list. retrieve reads the
 * cluster ID back from the artifact and then either takes the assertion locally or asks the owning
 * node by cluster message; that node's answerRequest does the local take and sends back the
 * serialized object or failure. Each successful retrieval removes the entry, so an artifact can be
 * redeemed once. Expired entries are dropped by cleanup, and shared state is guarded by the
 * instance lock.
 */
package com.sap.security.core.server.saml.service.store;

import com.sap.engine.frame.cluster.message.MessageAnswer;
import com.sap.engine.frame.cluster.message.MessageContext;
import com.sap.engine.frame.core.pool.PoolContext;
import com.sap.security.api.saml.service.LoggingCategories;
import com.sap.security.api.saml.service.exception.SAMLServiceException;
import com.sap.security.api.saml.service.exception.SAMLServiceMessage;
import com.sap.security.api.saml.toolkit.type.AssertionArtifact;
import com.sap.security.core.server.util0.LinkedListDirectAccess;
import com.sap.security.core.server.util0.LogUtil;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class AssertionStoreMem
    implements AssertionStore
{
    private static final Location LOCATION = Location.getLocation(AssertionStoreMem.class);
    
    /**
     * Maps each artifact string to its BufferEntry, which holds the assertion, the site it was
     * issued to and the handles of its expiry record.
     */
    private HashMap _buffer;
    /**
     * Maps an Integer validity period in seconds to a list of ExpirationListEntry, newest at the
     * head. All entries in one list have the same period, so later entries expire later and the
     * tail always expires first, as long as the clock does not go back.
     */
    private HashMap _expirationLists;
    
    private int _ownClusterID;
    /**
     * Becomes the artifact payload in store; retrieve compares the decoded value with
     * _ownClusterID to choose between the local and remote path.
     */
    private byte[] _ownClusterIDBytes;
    /**
     * Stays 0 until the first cleanup, which keeps store from running the time-based cleanup
     * before any retrieveLocal has run one.
     */
    private long _lastCleanupTime;
    
    private MessageContext _messageContext;
            
    public void startCleanupDaemon(int interval)
    {
    }

    public void stopCleanupDaemon()
    {
    }


    /**
     * Message buffers received in retrieveRemote are handed back to this pool once their content
     * has been read.
     */
    private PoolContext _poolContext;
    
    /**
     * Any failure while setting up is wrapped in SAMLServiceException and logged before it is
     * rethrown.
     */
    public AssertionStoreMem(MessageContext msgcontext, PoolContext poolcontext, int clusterID)
        throws SAMLServiceException
    {
        _buffer = new HashMap();
        _expirationLists = new HashMap();
        _lastCleanupTime = 0;
        final String METHOD = "AssertionStoreMem()";
        try
        {
            LOCATION.entering(METHOD);
            _ownClusterID = clusterID;
            _ownClusterIDBytes = new byte[4];
            LOCATION.debugT(METHOD, "My own cluster ID is {0}", new Object[] {new Integer(_ownClusterID)});
            // Cluster ID stored little-endian as the artifact payload
            _ownClusterIDBytes[0] = (byte)(_ownClusterID >>> 0 & 0xff);
            // Example: cluster ID 0x01020304 gives the bytes {0x04, 0x03, 0x02, 0x01}.
            _ownClusterIDBytes[1] = (byte)(_ownClusterID >>> 8 & 0xff);
            _ownClusterIDBytes[2] = (byte)(_ownClusterID >>> 16 & 0xff);
            _ownClusterIDBytes[3] = (byte)(_ownClusterID >>> 24 & 0xff);
            _messageContext = msgcontext;
            _poolContext = poolcontext;
        }
        catch(Exception e)
        {
            SAMLServiceException exc = new SAMLServiceException(e);
            LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
            throw exc;
        }
        finally
        {
            LOCATION.exiting();
        }
    }

    
    /**
     * Returns the artifact string that retrieve later accepts. validityPeriod is in seconds; with
     * 0 no expiry record is made, and the entry only leaves the buffer when it is retrieved.
     */
    public synchronized String store(Serializable assertion, AssertionArtifact artifact, String site, int validityPeriod)
        throws SAMLServiceException
    {
        final String METHOD = "store()";
        String result = null;
        try
        {
            LOCATION.entering(METHOD, new Object[] {assertion, site, new Integer(validityPeriod)});
            long now = System.currentTimeMillis();
            // Runs cleanup at most about once per 60 seconds of store traffic, and only after a
            // cleanup has set _lastCleanupTime.
            if (_lastCleanupTime != 0 && (now - _lastCleanupTime) > 60000)
            	cleanup();
            // The payload must be stored before toString, so that the string carries the cluster
            // ID for retrieve on any node to decode.
            artifact.storePayload(_ownClusterIDBytes);
            String artifactString = artifact.toString();
            LinkedListDirectAccess expirationList = null;
            LinkedListDirectAccess.Entry expirationListEntry = null;
            if(validityPeriod != 0)
            {
                expirationList = (LinkedListDirectAccess)_expirationLists.get(new Integer(validityPeriod));
                if(expirationList == null)
                {
                    expirationList = new LinkedListDirectAccess();
                    _expirationLists.put(new Integer(validityPeriod), expirationList);
                }
                // Example: validityPeriod 300 gives an expiry 300000 ms after now.
                long expiration = now + 1000L * validityPeriod;
                // The returned node handle is kept in the BufferEntry, so retrieveLocal can unlink
                // this exact record.
                expirationListEntry = expirationList.addFirst(new ExpirationListEntry(expiration, validityPeriod, artifactString));
            }
            BufferEntry bufferEntry = new BufferEntry(assertion, site, expirationList, expirationListEntry);
            _buffer.put(artifactString, bufferEntry);
            result = artifactString;
            return result;
        }
        catch(Exception ex)
        {
            SAMLServiceException exc = new SAMLServiceException(ex);
            LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
            throw exc;
        }
        finally
        {
            LOCATION.exiting(result);
        }
    }

    /**
     * Not synchronized: parsing the artifact needs no shared state, and the local path takes the
     * lock itself.
     */
    public Object retrieve(String assertionArtifact)
        throws SAMLServiceException
    {
        final String METHOD = "retrieve()";
        Object result = null;
        try
        {
            AssertionArtifact artifact = AssertionArtifact.getInstance(assertionArtifact);
            byte payload[] = artifact.retrievePayload();
            // Only artifacts built by store, with a four-byte cluster ID payload, are accepted;
            // any other length fails with ID0112.
            if(payload.length != 4)
                throw new SAMLServiceException(SAMLServiceMessage.ID0112_ASSERTION_WITHOUT_CLUSTERID.create(assertionArtifact, new Integer(payload.length), new Integer(4)), null);
            int b0_1stbyte = payload[0];
            int b1_2ndbyte = payload[1];
            int b2_3rdbyte = payload[2];
            int b3_4thbyte = payload[3];
            // Java bytes are signed, so 0xF0 is read as -16; adding 256 restores 240 before
            // shifting.
            if(b0_1stbyte < 0)
                b0_1stbyte += 256;
            if(b1_2ndbyte < 0)
                b1_2ndbyte += 256;
            if(b2_3rdbyte < 0)
                b2_3rdbyte += 256;
            if(b3_4thbyte < 0)
                b3_4thbyte += 256;
            // The four byte ranges do not overlap, so the sum acts like a bitwise OR. Example:
            // {0x04, 0x03, 0x02, 0x01} gives 4 + 0x300 + 0x20000 + 0x1000000 = 0x01020304, and a
            // top byte of 128 or more gives a negative ID again.
            int usedClusterID = (b0_1stbyte << 0) + (b1_2ndbyte << 8) + (b2_3rdbyte << 16) + (b3_4thbyte << 24);
            LOCATION.debugT(METHOD, "Received artifact was created from node {0}", new Object[] {new Integer(usedClusterID)});
            result = usedClusterID != _ownClusterID ? retrieveRemote(assertionArtifact, usedClusterID) : retrieveLocal(assertionArtifact);
            return result;
        }
        catch(Exception ex)
        {
            SAMLServiceException exc = new SAMLServiceException(ex);
            LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
            throw exc;
        }
        finally
        {
            LOCATION.exiting(result);
        }
    }

    /**
     * Consumes the entry: once it has been returned, a second request for the same artifact gets
     * null. Cleanup runs first, so an expired assertion is never handed out.
     */
    private synchronized Object retrieveLocal(String assertionArtifact)
        throws Exception
    {
        final String METHOD = "retrieveLocally()";
        Object result = null;
        try
        {
            LOCATION.entering(METHOD, new Object[] {assertionArtifact});
            cleanup();
            BufferEntry bufferEntry = (BufferEntry)_buffer.get(assertionArtifact);
            if(bufferEntry == null)
            {
                return null;
            }
            // Unlinking the expiry record with the buffer entry keeps cleanup from later finding a
            // record whose key is gone.
            if(bufferEntry.expirationList != null)
                bufferEntry.expirationList.remove(bufferEntry.expirationListEntry);
            _buffer.remove(assertionArtifact);
            result = bufferEntry.value;
            return result;
        }
        catch(Exception exc)
        {
            LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
            throw exc;
        }
        finally
        {
            LOCATION.exiting(result);
        }
    }

    /**
     * Relies on each list being in expiry order: from the tail it drops expired records together
     * with their buffer entries, and it stops at the first record still valid.
     */
    private synchronized void cleanup()
    {
        final String METHOD = "cleanup()";
        try
        {
            LOCATION.entering(METHOD);
            long now = System.currentTimeMillis();
            _lastCleanupTime = now;
            Iterator it = _expirationLists.values().iterator();
            do
            {
                if(!it.hasNext())
                    break;
                LinkedListDirectAccess accessList = (LinkedListDirectAccess)it.next();
                do
                {
                    if(accessList.isEmpty())
                        break;
                    ExpirationListEntry listEntry = (ExpirationListEntry)accessList.getLast();
                    // An entry expires only once now is past its expiration; equality still counts
                    // as valid.
                    if(now <= listEntry.expiration)
                        break;
                    String expiredAssertion = listEntry.artifactString;
                    BufferEntry bufferEntry = (BufferEntry)_buffer.get(expiredAssertion);
                    // Each expired, unretrieved assertion is logged as a warning with its site,
                    // expiry time and lifetime.
                    SAMLServiceMessage.ID0020_ASSERTION_EXPIRED.create(expiredAssertion, bufferEntry.issuedTo, new Date(listEntry.expiration), new Integer(listEntry.lifetime)).log(Severity.WARNING, LoggingCategories.SAML_ASSERTIONSTORE, LOCATION, METHOD);
                    _buffer.remove(expiredAssertion);
                    accessList.removeLast();
                } while(true);
            } while(true);
        }
        finally
        {
            LOCATION.exiting();
        }
    }

    /**
     * Sends the artifact to the node that made it and returns whatever that node's answerRequest
     * produced. Every failure, including one sent back by the remote node, is wrapped in
     * SAMLServiceException ID0060, which names the artifact and the cluster ID.
     */
    private Object retrieveRemote(String assertionArtifact, int clusterID)
        throws Exception
    {
        final String METHOD = "retrieveRemote()";
        Object result = null;
        byte messageBody[] = null;
        try
        {
            LOCATION.entering(METHOD, new Object[] {assertionArtifact, new Integer(clusterID)});
            byte[] assertionArtifactBytes = assertionArtifact.getBytes("UTF-8");
            if(LOCATION.beDebug(LoggingCategories.TRACE_HEXDUMP))
                LOCATION.debugT(LoggingCategories.TRACE_HEXDUMP, METHOD, "Sending:\n{0}\n", new Object[] {LogUtil.hexDump(assertionArtifactBytes)});
            int MSG_TYPE_REQUEST = 1;
            // Waits up to 180000 ms, which is three minutes, for the answer.
            int TIMEOUT = 180000;
            MessageAnswer msgAnswer = _messageContext.sendAndWaitForAnswer(clusterID, MSG_TYPE_REQUEST, assertionArtifactBytes, 0, assertionArtifactBytes.length, TIMEOUT);
            int offset = msgAnswer.getOffset();
            int length = msgAnswer.getLength();
            messageBody = msgAnswer.getMessage();
            LOCATION.debugT(METHOD, "Received answer with length {0} at offset {1}", new Object[] {new Integer(length), new Integer(offset)});
            if(LOCATION.beDebug(LoggingCategories.TRACE_HEXDUMP))
                LOCATION.debugT(LoggingCategories.TRACE_HEXDUMP, METHOD, "Received body:\n{0}\n", new Object[] {LogUtil.hexDump(messageBody)});
            // An empty answer is how answerRequest reports an artifact that is unknown or already
            // expired there.
            if(length == 0)
            {
                return null;
            }
            // Only the range from offset to offset plus length is deserialized, because the buffer
            // can be larger than the answer.
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(messageBody, offset, length));
            Object response = ois.readObject();
            LOCATION.debugT(METHOD, "Read object of class {0}", new Object[] {response.getClass().getName()});
            // The remote node serializes its failure instead of a result
            if(response instanceof Throwable)
            {
                throw (Throwable)response;
            }
            return response;
        }
        catch(Throwable t)
        {
            SAMLServiceException exc = new SAMLServiceException(SAMLServiceMessage.ID0060_REMOTE_RETRIEVE_EXC.create(assertionArtifact, new Integer(clusterID)), t);
            LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
            throw exc;
        }
        finally
        {
        	// messageBody is set only once an answer has arrived, so a failed send leaves nothing
        	// to release.
        	if (messageBody != null) {
        		_poolContext.release(messageBody);
        	}
        	LOCATION.exiting(result);
        }
    }

    /**
     * Serves the requests that retrieveRemote sends: it decodes the UTF-8 artifact, takes the
     * entry with retrieveLocal and answers with its serialized form, or with an empty array when
     * there is none.
     */
    public MessageAnswer answerRequest(byte message[], int offset, int length)
        throws Exception
    {
        final String METHOD = "answerRequest()";
        MessageAnswer result = null;
        try
        {
            LOCATION.entering(METHOD, new Object[] {new Integer(offset), new Integer(length)});

            String assertionArtifactString = new String(message, offset, length, "UTF-8");
            LOCATION.debugT(METHOD, "Request for artifact {0}", new Object[] {assertionArtifactString});
            ByteArrayOutputStream baos;
            ObjectOutputStream oos;
            try
            {
                Object storedData = retrieveLocal(assertionArtifactString);
                if(storedData == null)
                {
                    result = new MessageAnswer(new byte[0]);
                }
                else
                {
                    baos = new ByteArrayOutputStream();
                    oos = new ObjectOutputStream(baos);
                    oos.writeObject(storedData);
                    oos.close();
                    result = new MessageAnswer(baos.toByteArray());
                }
            }
            catch(Throwable t)
            {
                baos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(baos);
                oos.writeObject(t);
                oos.close();
                result = new MessageAnswer(baos.toByteArray());
            }
            return result;
        }
        catch(Exception exc)
        {
            LogUtil.exitMethodWithException(LOCATION, METHOD, exc);
            throw exc;
        }
        finally
        {
            LOCATION.exiting(result);
        }
    }

	/**
	 * One expiry record: the absolute expiry in milliseconds, the validity period in seconds for
	 * the log message, and the artifact string that is the key back into _buffer.
	 */
	private static class ExpirationListEntry
	{
	
		long expiration;
		int lifetime;
		String artifactString;
	
		public ExpirationListEntry(long expiration, int lifetime, String artifactString)
		{
			this.expiration = expiration;
			this.lifetime = lifetime;
			this.artifactString = artifactString;
		}
	}

	/**
	 * expirationList and expirationListEntry are both null for entries stored with validityPeriod
	 * 0.
	 */
	private static class BufferEntry
	{
	
		public Object value;
		String issuedTo;
		public LinkedListDirectAccess expirationList;
		public LinkedListDirectAccess.Entry expirationListEntry;
	
		public BufferEntry(Object value, String site, LinkedListDirectAccess expirationList, LinkedListDirectAccess.Entry expirationListEntry)
		{
			this.value = value;
			issuedTo = site;
			this.expirationList = expirationList;
			this.expirationListEntry = expirationListEntry;
		}
	}
	
}
