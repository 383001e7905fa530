package com.sap.security.core.persistence.datasource.imp;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.security.core.util.IUMTrace;
import com.sap.security.core.util.cache.ICache;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.naming.CommunicationException;
import javax.naming.InterruptedNamingException;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ServiceUnavailableException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;

public class LDAPPersistence extends DataSourceBaseImplementation implements IDataSource
{
	private static IUMTrace trace = null;

	private Hashtable mm_principalPaths		  = null;
	private Hashtable mm_principalObjectclasses = null;

	private int mm_action_retrial			= 0;

	private static NameParser _centralNameParser = null;

	private static AccessAudit aa = null;
	private ICache exist_cache = null;
	
	private LDAPConnectionManager _manager = null;
	
    private Hashtable mm_userFilter = null;    

	/**
	 * Tells whether userID names an entry below the configured USER path whose objectclass is one
	 * of the configured user classes and which no user filter value excludes. Answers are cached
	 * under "USER" + userID + "*localExists" as "true" or "false".
	 */
	private boolean checkUserLocal(String userID)
	{

		final String METHOD_NAME = "checkUserLocal";
		trace.entering(METHOD_NAME);
		
		//if the exists result is already cached, this one can be used
		String key = new StringBuffer().append("USER").append(userID).append("*localExists").toString();
		Object value = exist_cache.get(key);
		if(value != null)
		{
			if(trace.beInfo())
			{
				trace.infoT(METHOD_NAME, new StringBuffer()
										.append("user existence entry for ")
										.append(userID).append(" found in cache").toString());
			}
			// A cached value other than "true" or "false" is ignored, and the directory is asked
			// again.
			if(((String)value).equalsIgnoreCase("true")) return true;
			if(((String)value).equalsIgnoreCase("false")) return false;
		}
		boolean success = false;
		boolean release = false;

		boolean exists = false;
		InitialDirContext ctx = null;
		
		String base = null;
		try
		{
			Name _name = _centralNameParser.parse(userID);
			Name _id = _centralNameParser.parse((String)mm_principalPaths.get("USER"));
			base = JNDIUtils.getRelativeBase(_name, _id);
		}
		catch(NamingException ne)
		{
			if(trace.beWarning())
			{
				StringBuffer sb = new StringBuffer();
				sb.append("Naming exception when parsing id ")
				  .append(userID)
				  .append("; Exception: ")
				  .append(ne.getMessage());
				trace.warningT(METHOD_NAME, sb.toString());
			}
			// An id that cannot be parsed yields false and is not cached.
			return false;
		}
		IUMParameters props = UMFactory.getProperties();

		int count = 0;
		// If mm_action_retrial is zero or less, no attempt is made and false is cached below.
		while(!success && (count < mm_action_retrial))
		{
			count ++;
		
			// Reset on every attempt so that the finally block never releases the previous
			// attempt's context or reuses its release flag.
			ctx = null;
			release = false;

			try
			{				
				ctx = _manager.getConnection(METHOD_NAME,
							 		 "USER", count);
			} 
			catch (PersistenceException e1)
			{
				trace.warningT(METHOD_NAME, "time out exception when requesting a new connection ", e1);
				// Returns without caching; no context was obtained, so there is nothing to
				// release.
				return false;
			}

			try
			{
				String[] returningAttributes = new String[1];
				returningAttributes[0] =  "objectclass";

				Vector filterAttributes = null;
				if (mm_userFilter != null) {
				    Enumeration filterKeys = mm_userFilter.keys();
				    filterAttributes = new Vector();				    
				    while (filterKeys.hasMoreElements()) {
					filterAttributes.add(filterKeys.nextElement());
				    }
				    // Requests objectclass together with the filter attributes, then drops it from
				    // filterAttributes so only filter keys are tested below. For example, filter
				    // keys {ou} give returned {ou, objectclass} and tested {ou}.
				    filterAttributes.add("objectclass");
				    returningAttributes = (String[]) filterAttributes.toArray(new String[0]);
				    filterAttributes.remove("objectclass");
				}
				
				long time = 0;
				if (props.getBoolean("ume.ldap.record_access", false))
				{
					time = System.currentTimeMillis();
					StringBuffer sb = new StringBuffer();
					sb.append("checkUserLocal: ldap access at ").append(time);
					sb.append("\n\twith getAttributes(): base: ").append(base);
					sb.append("\n\tra : objectclass");
					aa.print(sb.toString());

				}

				Attributes attr = ctx.getAttributes(base, returningAttributes);
				
				if (props.getBoolean("ume.ldap.record_access", false))
				{
					time = System.currentTimeMillis() - time;
					aa.print((new StringBuffer()).append("checkUserLocal: returning from ldap with getAttributes() after ").append(time).append(" ms").toString());
				}
				
				Attribute objClass = attr.get("objectclass");
				NamingEnumeration allValues = objClass.getAll();
				Vector objectclasses = (Vector) mm_principalObjectclasses.get("USER");
				while(allValues.hasMore())
				{
					String str = (String) allValues.next();
					// Values are lowercased first, so the configured user object classes must be
					// held in lower case. Filter values below are matched case-sensitively.
					if(objectclasses.contains(str.toLowerCase()))
					{
						// if user filter exists, then check also the returned attribute values
						if (mm_userFilter != null) {
						    for (int i=0; i < filterAttributes.size(); i++) {
							String attrName = (String)filterAttributes.elementAt(i);
							Attribute testAttr = attr.get(attrName);
							if(testAttr != null) {
								NamingEnumeration testAll = testAttr.getAll();

								Vector testValues = (Vector) mm_userFilter.get(attrName);
								boolean valueFound = false;
								while(testAll.hasMore()) {
									String testStr = (String) testAll.next();
									if(testValues.contains(testStr)) {
										valueFound = true;
										break;
									}
								}

								// a value listed in the user filter excludes the entry
								if (valueFound) {
									if(trace.beDebug()) {
										StringBuffer sb = new StringBuffer();
										sb.append("Object is not valid because of defined user filter ").append(userID);
										trace.debugT(METHOD_NAME, sb.toString());
									} 
									// An excluded entry is cached as not existing, and the
									// connection is still released in finally.
									exist_cache.put(key, "false");
									exists = false;
									return exists;
								}

							}
						    }
						}
						
						exist_cache.put(key, "true");

						if(trace.beInfo())
						{
							trace.infoT(METHOD_NAME, new StringBuffer()
											.append("user ").append(userID)				
											.append(" exists").toString());
						}
						return true;
					}
				}
			
				// no user object class found: the entry is not a local user
				success = true;
			}
			catch (ServiceUnavailableException e1)
			{
				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, "Service Unavailable Exception, closing used context, check availability of LDAP server",
						 e1);
				}
				// release = true makes the manager discard this context; the loop then retries
				// with a new connection.
				release = true;
			}
			catch(InterruptedNamingException e1)
			{
				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, "Interrupted Naming Exception, closing used context, check availability of LDAP server",
						 e1);
				}
				release = true;
			}
			catch(CommunicationException e1)
			{
				//default reaction for comm. exception is to close the actual used context					
				release = true;

				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, new StringBuffer().append("Communication exception when checking user ")
											.append(userID)
											.append("; destroying used context").toString(),
										e1);
				}
			}
			catch(NoInitialContextException e1)
			{
				//default reaction is to close and invalidate the actually used context											
				release = true;

				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, new StringBuffer().append("No initial context exception when checking user ")
											.append(userID)
											.append("; destroying used context").toString(),
										e1);
				}					
			}
			catch(NameNotFoundException e1)
			{
				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, new StringBuffer().append("Name not found exception when checking for a user ")
														   .append(userID).toString(),
											e1);
				}
				// A missing entry is a definite answer, so no retry follows.
				success = true;
			}				
			catch (NamingException e)
			{
				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, new StringBuffer().append("Naming exception when checking for a user ")
																   .append(userID).toString(),
											e);
				}
			}
			catch (Exception e)
			{
				if(trace.beWarning())
				{
					trace.warningT(METHOD_NAME, new StringBuffer().append("An exception occurred when checking for a user ")
																   .append(userID).toString(),
											e);
				}
			}
			finally
			{
					// Runs on every exit after a connection was obtained, including the returns
					// inside the try.
					try
					{
						_manager.releaseConnection("USER",
										  	   ctx,
										 	   release);
					}
					catch (PersistenceException e1)
					{
						trace.warningT(METHOD_NAME, "Persistence exception when trying to release connection", e1);
					}												
			}
		}  		
		// Reached after a definite "no" or after all attempts failed, and both cache false.
		exist_cache.put(key, new StringBuffer().append("").append(exists).toString());

		if(trace.beInfo())
		{
			trace.infoT(METHOD_NAME, new StringBuffer().append("user ").append(userID).append(" exists : ").append(exists).toString());
		}

		return exists;
	}
}
