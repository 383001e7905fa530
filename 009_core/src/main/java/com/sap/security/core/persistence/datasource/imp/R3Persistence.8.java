package com.sap.security.core.persistence.datasource.imp;

import com.sap.mw.jco.IFunctionTemplate;
import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class R3Persistence extends DataSourceBaseImplementation implements IDataSource
{
	
	//////////////////////////////////////////////////////////////////////////
	// constants -- self explaining
	
	public static int DEFAULT_POOL_SIZE = 3;

	/**
	 * Max wait time passed to the pool when poolmaxwait is absent, empty or not an integer.
	 */
	public static long DEFAULT_WAIT_TIME = 10000;


    //////////////////////////////////////////////////////////////////////////
    // class variables 

    private static final Map HASH_JAVA_TZ = new HashMap();


	//////////////////////////////////////////////////////////////////////////
	// static variables
	
	private static final Category            CATEGORY = Category.SYS_SECURITY;


	//////////////////////////////////////////////////////////////////////////
	// instance variables
	
	// These values are set in doInitRfc()
	private IFunctionTemplate _susrLoginCheckRfc       = null;
	private IFunctionTemplate _susrCheckLogonData      = null;
	private IFunctionTemplate _bapiUserGetlist         = null;
	private IRepository       _repository;
	private String            _poolId;
	private String            _systemId;

	// SUSR_CHECK_LOGON_DATA is preferred; if it is not found in the backend,
	//   SUSR_LOGIN_CHECK_RFC is used instead. One of them must exist.
	//
	// This flag is set if the function module in use has the import
	//   parameter USE_NEW_EXCEPTION.
	private boolean           _newLockAndOutOfValidityBehavior = false;



	//////////////////////////////////////////////////////////////////////////
	// private stuff
	
	
	private void setBapiAddress(final JCO.Structure bapiaddr3, final JCO.Structure bapiaddr3x, final Map databag) throws Exception 
	{
		final String METHOD = "setBapiAddress()";

		try
		{

			LogUtil.logEntering(TRC, METHOD, new Object[]{ bapiaddr3, bapiaddr3x, TRC.bePath() ? sensitiveMap2s(databag) : null });

			// title 
			if (databag.containsKey("salutation")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "TITLE_P");
				bapiaddr3.setValue(databag.get("salutation"), "TITLE_P");
			}

			// academic title
			if (databag.containsKey("title")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "TITLE_ACA1");
				bapiaddr3.setValue(databag.get("title"), "TITLE_ACA1");
			}

			// job title -> FUNCTION
			if (databag.containsKey("jobtitle")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "FUNCTION");
				bapiaddr3.setValue(databag.get("jobtitle"), "FUNCTION");
			}

			// department
			if (databag.containsKey("department")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "DEPARTMENT");
				bapiaddr3.setValue(databag.get("department"), "DEPARTMENT");
			}
      
			// firstname 
			if (databag.containsKey("firstname")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "FIRSTNAME");
				bapiaddr3.setValue(databag.get("firstname"), "FIRSTNAME");
			}

			// lastname 
			if (databag.containsKey("lastname")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "LASTNAME");
				bapiaddr3.setValue(databag.get("lastname"), "LASTNAME");
			}

			// telephone
			if (databag.containsKey("telephone")) 
			{
				// The phone value is split into number and extension, and both fields are flagged
				// together.
				final String[] numberextension = Util.getPhoneNumberParts((String)databag.get("telephone"));

				if (bapiaddr3x != null)
				{
					bapiaddr3x.setValue("X", "TEL1_NUMBR");
					bapiaddr3x.setValue("X", "TEL1_EXT");
				}

				bapiaddr3.setValue(numberextension[0], "TEL1_NUMBR");
				bapiaddr3.setValue(numberextension[1], "TEL1_EXT");
			}

			// fax 
			if (databag.containsKey("fax")) 
			{
				final String[] numberextension = Util.getPhoneNumberParts((String)databag.get("fax"));

				if (bapiaddr3x != null)
				{
					bapiaddr3x.setValue("X", "FAX_NUMBER");
					bapiaddr3x.setValue("X", "FAX_EXTENS");
				}

				bapiaddr3.setValue(numberextension[0], "FAX_NUMBER");
				bapiaddr3.setValue(numberextension[1], "FAX_EXTENS");
			}

			// email
			if (databag.containsKey("email")) 
			{
				if (bapiaddr3x != null) bapiaddr3x.setValue("X", "E_MAIL");
				bapiaddr3.setValue(databag.get("email"), "E_MAIL");
			}

			// locale
			if (databag.containsKey("locale"))  
			{
				if (bapiaddr3x != null) 
				{
					bapiaddr3x.setValue("X", "LANGUP_ISO"); 
					bapiaddr3x.setValue("X", "LANGU_P");
					bapiaddr3x.setValue("X", "NAMCOUNTRY");
				}

				final String[] localeParts = Util.getLocaleParts((String)databag.get("locale"));
				// The ISO language is sent upper case; the second locale part goes to NAMCOUNTRY.
				bapiaddr3.setValue(localeParts[0].toUpperCase(), "LANGUP_ISO");
				bapiaddr3.setValue(localeParts[1], "NAMCOUNTRY");
			}

		}
		catch (final Exception e)
		{
			LogUtil.exitMethodWithException(TRC, METHOD, e);
			throw e;
		}
		finally
		{
			LogUtil.logExiting(TRC, METHOD);
		}

	}


	/**
	 * Copies logon attributes from the data bag into the logon structure. Only keys present in the
	 * bag are touched; each is also flagged "X" in the change structure when one is given.
	 */
	private void setBapiLogonData(final JCO.Structure bapilogond, final JCO.Structure bapilogonx, final Map databag) throws Exception
	{		
		final String METHOD = "setBapiLogonData()";

		try
		{
			LogUtil.logEntering(TRC, METHOD, new Object[]{ bapilogond, bapilogonx, TRC.bePath() ? sensitiveMap2s(databag) : null });

			// valid from
			if(databag.containsKey("validfrom"))
			{
				final String strValidFrom = (String)databag.get("validfrom");
				Object oValidFrom;
				
				// An empty string is passed to the backend unchanged so the date can be cleared;
				// any other value must be epoch milliseconds, and a non-numeric value ends the
				// call with a NumberFormatException.
				if(false == "".equals(strValidFrom))
				{
					final long lValidFrom = Long.parseLong(strValidFrom);

					oValidFrom = new Date(lValidFrom);
				}
				else
				{
					oValidFrom = strValidFrom;
				}
				
				((JCO.Record)bapilogond).setValue(oValidFrom, "GLTGV");			
				if(bapilogonx != null) ((JCO.Record)bapilogonx).setValue("X", "GLTGV");
			}
			
			// valid to
			if(databag.containsKey("validto"))
			{
				final String strValidTo = (String)databag.get("validto");
				Object oValidTo;
				
				// Same rule as for validfrom: empty clears, otherwise epoch milliseconds.
				if(false == "".equals(strValidTo))
				{
					final long lValidTo = Long.parseLong(strValidTo);
					oValidTo = new Date(lValidTo);
				}
				else
				{
					oValidTo = strValidTo;
				}
				
				((JCO.Record)bapilogond).setValue(oValidTo, "GLTGB");
				if(bapilogonx != null) ((JCO.Record)bapilogonx).setValue("X", "GLTGB");
			}
			
			// timezone mapping
			if(databag.containsKey("timezone")) 
			{
				final String javaTimeZone = (String)databag.get("timezone");
				String sapTimeZone;
			
				// An empty timezone is sent as empty; any other value must have an entry in
				// HASH_JAVA_TZ, or the whole update fails instead of writing an unmapped zone.
				if("".equals(javaTimeZone))
				{
					sapTimeZone = "";
				}
				else
				{
					sapTimeZone = (String)HASH_JAVA_TZ.get(javaTimeZone);
					if(null == sapTimeZone)
					{
						throw new PersistenceException("No SAP timezone mapped to Java timezone \"" + javaTimeZone + "\"");
					}
				}

				((JCO.Record)bapilogond).setValue(sapTimeZone, "TZONE");
				if(bapilogonx != null) ((JCO.Record)bapilogonx).setValue("X", "TZONE");
			}

			// password change required
			if(databag.containsKey("passwordchangerequired"))  
			{
				final String value = (String)databag.get("passwordchangerequired");
				final boolean isPwChangeReq = "true".equals(value); 

				((JCO.Record)bapilogond).setValue(isPwChangeReq ? "000000" : "000001", "LTIME");
				if(bapilogonx != null) ((JCO.Record)bapilogonx).setValue("X", "LTIME");
			}
					
		}
		catch (final Exception e)
		{
			LogUtil.exitMethodWithException(TRC, METHOD, e);
			throw e;
		}
		finally
		{
			LogUtil.logExiting(TRC, METHOD);
		}

	}


	/**
	 * An existing PersistenceException is reused rather than wrapped again; either way the stack
	 * trace is logged as an error before returning.
	 */
	private PersistenceException newPersistenceException(final Location location, final String method, final Throwable t)
	{
		PersistenceException pe;

		if (t instanceof PersistenceException) 
		{
			pe = (PersistenceException)t;
		}
		else
		{
			pe = new PersistenceException(t);
		}

		location.errorT(method, "An exception was thrown in the UME/ABAP user management connector: {0}",
			new Object[] { LogUtil.getStackTrace(pe) });

		return pe;
	}


	/**
	 * Walks a BAPIRET2 table, traces each row and throws after the loop if any row counts as an
	 * error.
	 */
	private void handleBapiRet2Table(final String callingMethod, final String rfcFunc, final JCO.Table tabBapiRet2) throws Exception
	{
		Exception firstException = null;
		final StringBuffer message = new StringBuffer();

		for (int i = 0; i < tabBapiRet2.getNumRows(); i++) 
		{
			tabBapiRet2.setRow(i);

			final String msgId     = ((JCO.Record)tabBapiRet2).getString("ID");
			final String msgNumber = ((JCO.Record)tabBapiRet2).getString("NUMBER");
			final int    severity = Util.getMessageSeverity(((JCO.Record)tabBapiRet2).getString("TYPE"));

			message.append(rfcFunc).append('@');
			message.append(_systemId);
			message.append(": ID=").append(msgId);
			message.append(", NUMBER=").append(msgNumber);
			message.append(", MESSAGE=");
			message.append(((JCO.Record)tabBapiRet2).getString("MESSAGE"));

            TRC.logT(severity, callingMethod, message.toString());

            // A "principal does not exist" message (ID 01, number 124) always wins: it replaces
            // any error already recorded, so callers can tell a missing user from other failures
            // even when other rows came first.
            if ("01".equals(msgId) && "124".equals(msgNumber)) 
			{
				firstException = new NoSuchPrincipalException(message.toString());
			}
			else if (null == firstException && (600 == severity || 500 == severity))
			{
				firstException = new PersistenceException(message.toString());
			}

            // The buffer is reused per row, so it must be emptied before the next row or messages
            // would pile up.
            message.delete(0, message.length());
		}

		// Every row is traced before anything is thrown, so all backend messages reach the trace
		// even when the call fails.
		if (null != firstException) throw firstException;
	}


	/**
	 * Single-structure form of the table handler with the same rules: ID 01/124 throws
	 * NoSuchPrincipalException, severity 500 or 600 throws PersistenceException, other messages
	 * are only traced.
	 */
	private void handleBapiRet2Struct(final String callingMethod, final String rfcFunc, final JCO.Structure structBapiRet2) throws Exception
    {
        final String msgType = structBapiRet2.getString("TYPE");

		final String msgId = structBapiRet2.getString("ID");
		final String msgNumber = structBapiRet2.getString("NUMBER");
		
		//bapi return2 not filled--->OK
        if ("".equals(msgType) || "".equals(msgId)) return;

		final int severity = Util.getMessageSeverity(msgType);

  		final StringBuffer message = new StringBuffer();
  		message.append(rfcFunc).append('@');
		message.append(_systemId);
		message.append(": ID=").append(msgId);
		message.append(", NUMBER=").append(msgNumber);
		message.append(", MESSAGE=");
		message.append(structBapiRet2.getString("MESSAGE"));

        TRC.logT(severity, callingMethod, message.toString());

		// handle "Principal does not exist" message
		if("01".equals(msgId) && "124".equals(msgNumber))
		{
            throw new NoSuchPrincipalException(message.toString());
		}
    	// all other errors
		else if (600 == severity || 500 == severity)
		{
			throw new PersistenceException(message.toString());
		}
	}


	/**
	 * Creates the JCo client pool and repository, determines the backend system id
	 * and reads the function templates used by this data source.
	 */
	private void doInitRfc() throws Exception
	{
		
		final String METHOD = "doInitRfc()";

		try
		{
			LogUtil.logEntering(TRC, METHOD);
			
			// parse configuration
			final Properties pDataSource = getDataSourceProperties();

			int poolmaxsize;
			String value = pDataSource.getProperty("poolmaxsize");
			if (value == null || "".equals(value))
			{
				poolmaxsize = DEFAULT_POOL_SIZE;
			}
			else
			{
				try
				{
					poolmaxsize = Integer.parseInt(value);
				}
				catch (final Exception e)
				{
					CATEGORY.warningT(TRC, METHOD, "UME configuration parameter \"poolmaxsize\" is no integer. Using default value.");
					poolmaxsize = DEFAULT_POOL_SIZE;
				}
			}

			long poolmaxwait;
			value = pDataSource.getProperty("poolmaxwait");
			if (value == null || "".equals(value))
			{
				poolmaxwait = DEFAULT_WAIT_TIME;
			}
			else
			{
				try
				{
					poolmaxwait = Long.parseLong(value);
				}
				catch (final Exception e)
				{
					CATEGORY.warningT(TRC, METHOD, "UME configuration parameter \"poolmaxwait\" is no integer. Using default value.");
					poolmaxwait = DEFAULT_WAIT_TIME;
				}
			}

			
			final Properties pJco = new Properties();
			
			Iterator iter = pDataSource.keySet().iterator();
			
			while(iter.hasNext())
			{
				final String key = (String) iter.next();
				
				// Every data source property is handed to JCo under the "jco.client." prefix, so
				// configuration keys must use JCo client property names without that prefix.
				pJco.put("jco.client."+key, pDataSource.get(key));
			}
			
			// register the pool			
			_poolId = "R3Persistence" + System.currentTimeMillis();
			
			JCO.addClientPool(_poolId, poolmaxsize, pJco);
			// The pool size and wait time fall back to the defaults when their properties are
			// empty or not numbers.
			JCO.getClientPoolManager().getPool(_poolId).setMaxWaitTime(poolmaxwait);
			
			// get the repository
			_repository = new JCO.Repository("R3PersistenceRepository", _poolId);
			
			// generate the system id
			JCO.Client client = null;

			// Borrowing one client checks at startup that the connection data work; on failure the
			// error is logged with the connection data and rethrown.
			try
			{
				client = JCO.getClient(_poolId);

				// The system id is system ID + "CLNT" + client, e.g. "ABC", "CLNT", "100" gives
				// "ABCCLNT100"; it prefixes every backend message logged by the BAPIRET2 handlers.
				final StringBuffer systemId = new StringBuffer();

				systemId.append(client.getAttributes().getSystemID());
				systemId.append("CLNT");
				systemId.append(client.getAttributes().getClient());

				_systemId = systemId.toString();

				CATEGORY.infoT(TRC, METHOD, "User Management Engine connected to ABAP backend system {0}", new Object[]{_systemId});
			}
			catch (final Exception e)
			{
				// Fall back to the localized message if the exception has none.
				
				String message = e.getMessage();
				if (message == null || message.trim().length() == 0) message = e.getLocalizedMessage();
				
				CATEGORY.fatalT(TRC, METHOD,
					"User Management Engine failed to connect to ABAP backend system. Check that connection data are correct and the backend system is available. Error message: \"{0}\". Connection data: \"{1}\".",
					new Object[]{message, sensitiveMap2s(pJco)});

				throw e;
			}
			finally 
            {
                // The client goes back to the pool in every case; an error while releasing is
                // swallowed so it cannot hide the original exception.
                if (null != client) {
                    try 
                        {JCO.releaseClient(client);}
                    catch (final Exception ignore) {}
                }
            }
				
			// Read template for SUSR_CHECK_LOGON_DATA
			try
			{
				_susrCheckLogonData = _repository.getFunctionTemplate("SUSR_CHECK_LOGON_DATA");
				TRC.infoT(METHOD, "SUSR_CHECK_LOGON_DATA found in backend system");
			}
			catch (final JCO.Exception e)
			{
				_susrCheckLogonData = null;
			}

			// Fall back to SUSR_LOGIN_CHECK_RFC if SUSR_CHECK_LOGON_DATA is not found
			if (_susrCheckLogonData != null)
			{
				if (_susrCheckLogonData.getImportParameterList().hasField("USE_NEW_EXCEPTION"))
				{
					_newLockAndOutOfValidityBehavior = true;
					TRC.infoT(METHOD, "USE_NEW_EXCEPTION parameter found");
				}
			}
			else
			{
				try
				{
					_susrLoginCheckRfc = _repository.getFunctionTemplate("SUSR_LOGIN_CHECK_RFC");
				}
				catch (final JCO.Exception e)
				{
					_susrLoginCheckRfc = null;
				}

				// no function found
				if(_susrLoginCheckRfc == null)
				{
					throw new PersistenceException("Unable to access either SUSR_CHECK_LOGON_DATA or SUSR_LOGIN_CHECK_RFC. R/3 user management requires at least basis release 4.6C");
				}

				// check for parameter USE_NEW_EXCEPTION
				if (_susrLoginCheckRfc.getImportParameterList().hasField("USE_NEW_EXCEPTION"))
				{
					_newLockAndOutOfValidityBehavior = true;
					TRC.infoT(METHOD, "USE_NEW_EXCEPTION parameter found");
				}
			}
			
			// Read template for BAPI_USER_GETLIST
			try
			{
				_bapiUserGetlist = _repository.getFunctionTemplate("BAPI_USER_GETLIST");
				TRC.infoT(METHOD, "BAPI_USER_GETLIST found in backend system");
			}
			catch (final JCO.Exception e)
			{
				_bapiUserGetlist = null;
			}
		}
		catch(final Exception e)
		{
			LogUtil.exitMethodWithException(TRC, METHOD, e);
			throw e;
		}
		finally
		{
			LogUtil.logExiting(TRC, METHOD);
		}
			
	}

	
	/**
	 * Asserts that this datasource is initialized properly.
	 * @throws PersistenceException is thrown when this is not the case 
	 */	
	private void assertInitialization() throws Exception
 	{
 		if(!isInitialized) throw new PersistenceException("Data source is not initialized");
 	}
 	
 	
	/**
	 * Checks the configuration of this datasource for responsibility 
	 * for principal types, attribute names and attribute namespaces.
	 * @param configuration data source configuration
	 * @throws PersistenceException if the configuration contains an unsupported
	 * principal type, namespace or attribute.
	 */ 	
 	private void assertResponsibility(final DSConfigurationModel configuration) throws Exception
 	{
		final String METHOD = "assertResponsibility()";

		try
		{
			LogUtil.logEntering(TRC, METHOD, new Object[]{ configuration });
			
			final Hashtable typeHash = configuration.getResponsibleFor();
			final Enumeration typeEnum = typeHash.keys(); 
			
			// loop over the type list
			while(typeEnum.hasMoreElements())
			{
				final String typeKey = (String)typeEnum.nextElement();
				
				// we only manage user accounts and users
				if(!"UACC".equals(typeKey) && !"USER".equals(typeKey))
				{
					throw new PersistenceException(
						"Datasource " + getId() + 
						": Unsupported principal type \"" + typeKey + "\". " +
						"Datasources of type " + R3Persistence.class.getName() + " only support principal types \"" + "UACC" + "\" and \"" + "USER" + "\""
						);
				}
				
				final DSPrincipalModel principal = (DSPrincipalModel)typeHash.get(typeKey);
				
				final Hashtable nsHash = principal.getResponsibleNameSpaceAttributes();
				final Enumeration nsEnum = nsHash.keys();
				
				// loop over all namespaces per principal type
				while(nsEnum.hasMoreElements())
				{
					// we only support the com.sap.security.core.usermanagement namespace
					final String nsKey = (String)nsEnum.nextElement();

					if(!"com.sap.security.core.usermanagement".equals(nsKey))
					{
						throw new PersistenceException(
							"Datasource " + getId() +
							": Unsupported namespace \"" + nsKey +
							". Datasources of type " + R3Persistence.class.getName() + " only support attributes in the namespace \"com.sap.security.core.usermanagement\""
							);
					}
					
					final Vector attributes = (Vector)nsHash.get(nsKey);
					final int numAttributes = attributes.size();
					
					// loop over all attributes
					for(int i = 0; i < numAttributes; i++)
					{
						final String attr = (String)attributes.get(i);
						
						// check for attributes of user accounts
						if("UACC".equals(typeKey))
						{
							if( 
								!"j_user".equals(attr) &&
								!"j_password".equals(attr) &&
								!"userid".equals(attr) &&
								!"islocked".equals(attr) &&
								!"lockreason".equals(attr) &&
                                !"passwordchangerequired".equals(attr) &&
                                !"validfrom".equals(attr) &&
                                !"validto".equals(attr)
                            )
							{
								throw new PersistenceException(
									"Datasource " + getId() +
									": Unsupported attribute name \"" + attr + "\". " +
									"Principal type: " + typeKey + ", namespace: " + nsKey
								);
							}
						}

                        // check for attributes of users
                        else
						{
							if( 
								!"uniquename".equals(attr) &&
								!"salutation".equals(attr) &&
								!"title".equals(attr) &&
								!"firstname".equals(attr) &&
								!"lastname".equals(attr) &&
								!"email".equals(attr) &&
								!"telephone".equals(attr) &&
								!"fax".equals(attr) &&
								!"locale".equals(attr) &&
								!"timezone".equals(attr) &&
								!"department".equals(attr) &&
								!"jobtitle".equals(attr) &&
								!"company".equals(attr) &&
								!"companyid".equals(attr) &&
								!"referenceuser".equals(attr)
							)
							{
								throw new PersistenceException(
									"Datasource " + getId() +
									": Unsupported attribute name \"" + attr + "\". " +
									"Principal type: " + typeKey + ", namespace: " + nsKey
								);
							}
						}
					}
				}
			}
		}
		catch (final Exception e)
		{
			LogUtil.exitMethodWithException(TRC, METHOD, e);
			throw e;
		}
		finally
		{
			LogUtil.logExiting(TRC, METHOD);
		}
	}
	

	//////////////////////////////////////////////////////////////////////////
	// nested classes

	private static class NoSuchPrincipalException extends PersistenceException
	{
		NoSuchPrincipalException()
		{
			super();
		}

		NoSuchPrincipalException(final String s)
		{
			super(s);
		}
	}


}
