/*
 * Drives the runtime side of the wizard from a WizardModel. It starts and stops the SAPBasis and
 * Security registrations, reports the backend system the current SAPBasis is connected to, and
 * probes a backend over JCo to set the model's ticket flags. Start gives both components the same
 * exported properties and instance id, and stop unregisters them in the opposite order. All
 * members are static, and the private constructor blocks instantiation.
 */
package com.sap.security.um.wizard;

import com.sap.mw.jco.JCO;
import com.sap.security.Security;
import com.sap.security.util.SAPBasis;

import java.util.Properties;

public class WizardController
{
//==============================================================================

	private WizardController()
	{
	}

//==============================================================================

	public static void stopSapSecurity()
	{
		Security.unregisterAll();
		SAPBasis.unregisterAll();
	}

//==============================================================================

	public static void startSapSecurity( WizardModel model ) throws Exception
	{
		// Both init calls get this one property set and the same instance id, so SAPBasis and
		// Security start from one configuration.
		Properties props = model.exportR3SecurityProperties();

		SAPBasis.init( props, model.getInstanceId() );
		Security.init( props, model.getInstanceId() );
	}

//==============================================================================

	public static String getActiveSapSystem()
	{
		// s is assigned only after all seven fields are appended, so a missing SAPBasis or any
		// exception (for example a failing ping) makes the method return null.
		JCO.Client      client = null;
		SAPBasis	   sapbasis = null;
		String				s = null;

		try
		{
			sapbasis = SAPBasis.getSAPBasis();

			if ( sapbasis != null )
			{
				String accept = (sapbasis.acceptsTickets() ? "1" : "0");
				String create = (sapbasis.createsTickets() ? "1" : "0");
				String snc    = (sapbasis.isSncEnabled() ? "1" : "0");

				StringBuffer sb = new StringBuffer();

				// The client comes from SAPBasis and is handed back through releaseClient in the
				// finally block, but only if one was actually obtained.
				client = sapbasis.getClient();
				client.ping();
				JCO.Attributes attr = client.getAttributes();

				// Gives system id, host, client, user and then the accept/create/SNC flags as 1 or
				// 0, e.g. "ABC,host1,100,SAPJSF,1,0,0".
				sb.append( attr.getSystemID()     );
				sb.append( ',' ).append( attr.getPartnerHost() );
				sb.append( ',' ).append( attr.getClient()      );
				sb.append( ',' ).append( attr.getUser()        );
				sb.append( ',' ).append( accept                );
				sb.append( ',' ).append( create                );
				sb.append( ',' ).append( snc                   );
				s = sb.toString();
			}
		}
		catch( Exception e )
		{
			/* no reachable system: return what has been built so far */
		}
		finally
		{
			if ( sapbasis != null && client != null )
			{
				sapbasis.releaseClient( client );
			}
		}

		return s;
	}

//==============================================================================

	public static void doAutoDetectTicket( WizardModel model ) throws Exception
	{
		Properties props = new Properties();
		if ( model.getUseLoadBalancing() )
		{
			props.put( "jco.client.r3name", model.getR3Name() );
			props.put( "jco.client.mshost", model.getMsHost() );
			props.put( "jco.client.group",  model.getGroup()  );
		}
		else
		{
			props.put( "jco.client.ashost", model.getAsHost() );
			props.put( "jco.client.sysnr",  model.getSysNr()  );
		}

		props.put( "jco.client.user", model.getServiceUserName() );

		if ( model.getUseSnc() )
		{
			String snc_lib = model.getSncLib();
			// The library set for this instance is used first, and the global one only when that
			// is empty.
			if ( "".equals( snc_lib ) ) snc_lib = model.getSncLibGlobal();

			props.put( "jco.client.snc_mode",        "1"              );
			props.put( "jco.client.snc_myname",      model.getSncMyName()      );
			props.put( "jco.client.snc_partnername", model.getSncPartnerName() );
			props.put( "jco.client.snc_lib",         snc_lib                   );
		}
		else
		{
			props.put( "jco.client.passwd", model.getServiceUserPass() );
		}

		props.put( "jco.client.client", model.getClient() );
		// Asks the server to issue a logon ticket on connect. An exception from this first connect
		// propagates and leaves the model's ticket flags as they were.
		props.put( "jco.client.getsso2", "1" );

		JCO.Client client = JCO.createClient( props );
		client.connect();
		client.disconnect();

		JCO.Attributes attr = client.getAttributes();
		String ticket = attr.getSSOTicket();

		// A null or blank ticket clears both flags. Otherwise the ticket is used for a second
		// logon that tests whether the system also accepts it.
		if ( ticket != null && false == "".equals( ticket.trim() ) )
		{
			model.setCreateTicket( true );

			// User and password are removed, so the second connect can succeed only through the
			// ticket. A failing connect just records acceptTicket as false.
			props.remove( "jco.client.user" );
			props.remove( "jco.client.passwd" );
			props.remove( "jco.client.getsso2" );
			props.put( "jco.client.mysapsso2", ticket );

			client = JCO.createClient( props );
			try
			{
				client.connect();
				model.setAcceptTicket( true );
			}
			catch( Exception e )
			{
				model.setAcceptTicket( false );
			}
			finally
			{
				if ( client != null ) client.disconnect();
			}
		}
		else
		{
			model.setCreateTicket( false );
			model.setAcceptTicket( false );
		}
	}

//==============================================================================

}
