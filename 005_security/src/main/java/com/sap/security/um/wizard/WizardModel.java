/*
 * Holds the backend connection settings the wizard edits and converts them between the sapbasis.*
 * property set used to start SAPBasis and Security, the persisted form of the
 * PropertiesPersistence base class, and typed fields. The string getters turn null into "" and
 * apply the default-user and default-pool-size flags. importR3SecurityProperties checks a whole
 * property set before it resets the model. Keys that no field takes are kept in pAdditional and
 * written back out by export and marshal. The instance id is fixed at construction and names the
 * per-instance SNC library key.
 */
package com.sap.security.um.wizard;

import com.sap.security.util.PropertiesPersistence;

import java.util.Enumeration;
import java.util.Properties;

public class WizardModel extends PropertiesPersistence
{

	/**
	 * getMaxConnections returns this while the default pool flag is set, and export then leaves
	 * sapbasis.poolmaxsize out.
	 */
	public static final String DEFAULT_POOL_SIZE = String.valueOf(3);
	/**
	 * getServiceUserName returns this while use_default_user is set. Import sets that flag when
	 * sapbasis.user matches this name in any letter case.
	 */
	public static final String DEFAULT_USER = "SAPJSF";

	/**
	 * Indices into the two-element array that parseSapRouter returns.
	 */
	private static final int HOST   = 0;
	private static final int ROUTER = 1;

	private String user;
	/**
	 * The array is cloned on set and on get, so callers never share it with the model.
	 */
	private byte[] crypt_passwd;
	private boolean use_default_user;

	private boolean use_load_balancing;

	private String r3name;
	private String mshost;
	private String group;

	private String ashost;
	private String sysnr;
	private String client;
	/**
	 * Stored either ending in /H/ or as null/"" (see setSapRouterString), so export can put it
	 * directly in front of mshost or ashost.
	 */
	private String sap_router_string;


	private boolean auto_detect_ticket;
	private boolean accept_ticket;
	private boolean create_ticket;

	private boolean use_snc;
	private String  snc_lib_global;
	private String  snc_myname;
	private String  snc_partnername;

	private String  poolmaxsize;
	private boolean use_default_poolmaxsize;


	private boolean marked_for_activation;

	/**
	 * Set only by marshal, to the time of its last call.
	 */
	private long    timestamp;
	/**
	 * The password is cloned on set, and getServiceUserPass builds a new String from it on each
	 * call.
	 */
	private char[]  passwd;

	/**
	 * Java serialization skips transient fields. pAdditional holds the keys that import or
	 * unmarshal did not map to a field, including the per-instance SNC library.
	 */
	private final transient String     instance_id;
	private final transient Properties pAdditional = new Properties();

//==============================================================================

	public void init()
	{
		// Restores the defaults: load balancing on, ticket auto-detection on, SNC off, default
		// user and pool size, no extra properties. instance_id, timestamp and the activation mark
		// are not touched.
		user                = null;
		crypt_passwd         = null;
		use_default_user    = true;

		use_load_balancing  = true;

		r3name  = null;
		mshost  = null;
		group   = null;

		ashost  = null;
		sysnr   = null;
		sap_router_string = null;
		client  = null;

		auto_detect_ticket  = true;
		accept_ticket       = false;
		create_ticket       = false;

		use_snc             = false;
		snc_lib_global      = null;
		snc_myname          = null;
		snc_partnername     = null;

		poolmaxsize         = null;
		use_default_poolmaxsize = true;

		passwd              = null;

		pAdditional.clear();
	}

//==============================================================================

	public WizardModel( String instance_id )
	{
		// instance_id is built into the SNC library key, so null is rejected before init runs.
		if ( instance_id == null )
		{
			throw new NullPointerException( "instance_id is null" );
		}
		this.instance_id = instance_id;
		init();
	}

//==============================================================================

	public void setUseDefaultServiceUser( boolean useDefault )
	{
		use_default_user = useDefault;
	}

//------------------------------------------------------------------------------

	public boolean getUseDefaultServiceUser()
	{
		return use_default_user;
	}

//==============================================================================

	public void setServiceUserName( String user )
	{
		this.user = user;
	}

//------------------------------------------------------------------------------

	public String getServiceUserName()
	{
		// The default flag overrides any stored name. With the flag off, a null name reads as "".
		if ( use_default_user ) return DEFAULT_USER;

		return user != null ? user : "";
	}

//==============================================================================

   public void setServiceUserPass( char[] pass )
   {
	   passwd = pass != null ? pass.clone() : null;
   }

//------------------------------------------------------------------------------

	public String getServiceUserPass()
	{
		return (passwd != null ? new String( passwd ) :  "");
	}

//==============================================================================

    public void setCryptServiceUserPass( byte[] crypt_passwd )
    {
		this.crypt_passwd = crypt_passwd != null ? crypt_passwd.clone() : null;
    }

//------------------------------------------------------------------------------

	public byte[] getCryptServiceUserPass()
	{
		// Returns a fresh copy, or an empty array when nothing is stored.
		return (crypt_passwd != null ? crypt_passwd.clone() : new byte[0]);
	}

//==============================================================================

	public void setUseLoadBalancing( boolean use_load_balancing )
	{
		this.use_load_balancing = use_load_balancing;
	}

	public boolean getUseLoadBalancing()
	{
		return use_load_balancing;
	}

//==============================================================================

	public void setR3Name( String r3name )
	{
		this.r3name = r3name;
	}

	public String getR3Name()
	{
		return r3name != null ? r3name : "";
	}

//==============================================================================

	public void setMsHost( String mshost )
	{
		this.mshost = mshost;
	}

	public String getMsHost()
	{
		return mshost != null ? mshost : "";
	}

//==============================================================================

	public void setGroup( String group )
	{
		this.group = group;
	}

	public String getGroup()
	{
		return group != null? group : "";
	}

//==============================================================================

	public void setAsHost( String ashost )
	{
		this.ashost = ashost;
	}

	public String getAsHost()
	{
		return ashost != null ? ashost : "";
	}

//==============================================================================

	public String getSapRouterString()
	{
		return sap_router_string != null ? sap_router_string : "";
	}

//==============================================================================

	public void setSapRouterString( String sapRouterString )
	{
		// A non-empty router string is made to end in /H/, checked without regard to case. For
		// example "/H/router" becomes "/H/router/H/", and export then yields "/H/router/H/host".
		// Null and "" are stored unchanged.
		if ( sapRouterString != null &&
			 false == "".equals( sapRouterString ) &&
			 false == sapRouterString.toUpperCase().endsWith( "/H/" ) )
		{
			sapRouterString = sapRouterString + "/H/";
		}
		this.sap_router_string = sapRouterString;
	}

//==============================================================================

	public void setSysNr( String sysnr )
	{
		this.sysnr = sysnr;
	}

	public String getSysNr()
	{
		return sysnr != null ? sysnr : "";
	}

//==============================================================================

	public void setClient( String client ) throws Exception
	{
		// Validation runs first, so a rejected value leaves the previous client in place.
		validateClient( client );

		this.client = client;
	}

//------------------------------------------------------------------------------

	private void validateClient( String client ) throws Exception
	{
		try
		{
			// Any value parseInt reads as 0..999 passes, so "7" and "007" both do. Null, "" and
			// "1000" all end in the same exception.
			int nClient = Integer.parseInt( client );
			if ( nClient < 0 || nClient > 999 ) throw new NumberFormatException();
		}
		catch (NumberFormatException nfe )
		{
			throw new Exception( "sapbasis.client must be an integer in the range 0-999 (was: " + client + ")" );
		}
	}

//==============================================================================

	public String getClient()
	{
		return client != null ? client : "";
	}

//==============================================================================

	public void setUseSnc( boolean use_snc )
	{
		this.use_snc = use_snc;
	}

	public boolean getUseSnc()
	{
		return use_snc;
	}

//==============================================================================

	public void setSncMyName( String snc_myname )
	{
		this.snc_myname = snc_myname;
	}

	public String getSncMyName()
	{
		return snc_myname != null ? snc_myname : "";
	}

//==============================================================================

	public void setSncPartnerName( String snc_partnername )
	{
		this.snc_partnername = snc_partnername;
	}

	public String getSncPartnerName()
	{
		return snc_partnername != null ? snc_partnername : "";
	}

//==============================================================================

	public void setSncLib( String snc_lib )
	{
		// The library is kept per instance in pAdditional rather than in a field, so it travels
		// with the extra properties through export and marshal. Null or "" removes the key.
		String key = "clusterelement[" + instance_id + "].sapbasis.snc_lib";

		if ( snc_lib == null || "".equals( snc_lib ) )
		{
			pAdditional.remove( key );
		}
		else
		{
			pAdditional.setProperty( key, snc_lib );
		}
	}

	public String getSncLib()
	{
		String snc_lib = pAdditional.getProperty( "clusterelement[" + instance_id + "].sapbasis.snc_lib" );
		return snc_lib != null ? snc_lib : "";
	}

//==============================================================================

	public void setSncLibGlobal( String snc_lib_global )
	{
		this.snc_lib_global = snc_lib_global;
	}

	public String getSncLibGlobal()
	{
		return snc_lib_global != null ? snc_lib_global : "";
	}

//==============================================================================

	public void setAcceptTicket( boolean accept )
	{
		accept_ticket = accept;
	}

	public boolean getAcceptTicket()
	{
		return accept_ticket;
	}

//==============================================================================

	public void setCreateTicket( boolean create )
	{
		create_ticket = create;
	}

	public boolean getCreateTicket()
	{
		return create_ticket;
	}

//==============================================================================

	public boolean getAutoDetectTicket()
	{
		return auto_detect_ticket;
	}

//==============================================================================

	public void setAutoDetectTicket( boolean autoDetect )
	{
		auto_detect_ticket = autoDetect;
   }


//==============================================================================

	public void setMaxConnections( String poolmaxsize ) throws Exception
	{
		// Null switches to the default size. A non-null value is validated and stored, but this
		// does not clear the default flag, so setUseDefaultMaxConnections(false) decides whether
		// the value is used.
		if ( poolmaxsize == null )
		{
			use_default_poolmaxsize = true;
		}
		else
		{
			validateMaxConnections( poolmaxsize );
		}

		this.poolmaxsize = poolmaxsize;
	}

//------------------------------------------------------------------------------

	private void validateMaxConnections( String poolmaxsize ) throws Exception
	{
		try
		{
			// "0", negative numbers and non-numbers all get the same message.
			int nPoolmaxsize = Integer.parseInt( poolmaxsize );
			boolean bPositive = nPoolmaxsize > 0;
			if ( !bPositive ) throw new NumberFormatException();
		}
		catch (NumberFormatException nfe )
		{
			throw new Exception( "sapbasis.poolmaxsize must be a positive integer (was: " + poolmaxsize + ")" );
		}
	}

//==============================================================================

	public String getMaxConnections()
	{
		// While the default flag is set, the stored value is ignored.
		if ( use_default_poolmaxsize )
		{
			return DEFAULT_POOL_SIZE;
		}
		else
		{
			return poolmaxsize != null ? poolmaxsize : "";
		}
	}

//==============================================================================

	public boolean getUseDefaultMaxConnections()
	{
		return use_default_poolmaxsize;
	}

//==============================================================================

	public void setUseDefaultMaxConnections( boolean useDefault )
	{
		use_default_poolmaxsize = useDefault;
	}

//==============================================================================

	public long getTimeStamp()
	{
		return timestamp;
	}

//==============================================================================

	public void markForActivation( boolean activate )
	{
		marked_for_activation = activate;
	}

//------------------------------------------------------------------------------

	public boolean isMarkedForActivation()
	{
		return marked_for_activation;
	}

//==============================================================================

	public String getInstanceId()
	{
		return instance_id;
	}

//==============================================================================

	protected String getPrefix()
	{
		// unmarshal uses this prefix to tell the model's own persisted keys from extra ones, which
		// go to pAdditional.
		return "wizard.";
	}

//==============================================================================

	public Properties exportR3SecurityProperties()
	{
		Properties props = new Properties();

		// Extra properties go in first, so the fixed sapbasis keys set below override any entry
		// with the same name.
		props.putAll( pAdditional );

		props.setProperty( "sapbasis.acceptticket", accept_ticket ? "1" : "0" );
		props.setProperty( "sapbasis.createticket", create_ticket ? "1" : "0" );
		props.setProperty( "sapbasis.user", getServiceUserName() );
		props.setProperty( "sapbasis.client", getClient() );

		if ( use_load_balancing )
		{
			props.setProperty( "sapbasis.r3name", getR3Name() );
			// The router string either ends in /H/ or is "", so the host comes out as
			// "/H/router/H/host" or unchanged.
			props.setProperty( "sapbasis.mshost", getSapRouterString() + getMsHost() );
			props.setProperty( "sapbasis.group", getGroup() );
		}
		else
		{
			props.setProperty( "sapbasis.ashost", getSapRouterString() + getAsHost() );
			props.setProperty( "sapbasis.sysnr", getSysNr() );
		}

		// In SNC mode, export writes the global library and no password. The per-instance library
		// reaches the output only through pAdditional.
		if ( use_snc )
		{
			props.setProperty( "sapbasis.snc_mode", "1" );
			props.setProperty( "sapbasis.snc_myname", getSncMyName() );
			props.setProperty( "sapbasis.snc_partnername", getSncPartnerName() );
			props.setProperty( "sapbasis.snc_lib", getSncLibGlobal() );
		}
		else
		{
			props.setProperty( "sapbasis.passwd", getServiceUserPass() );
		}

		if ( !use_default_poolmaxsize )
		{
			props.setProperty( "sapbasis.poolmaxsize", getMaxConnections() );
		}

		return props;
	}

//==============================================================================

	public void importR3SecurityProperties( Properties props ) throws Exception
	{
		String key            = null;

		String r3name         = null;
		String mshost         = null;
		String group          = null;

		String ashost         = null;
		String sysnr          = null;
		String saprouterstring= null;

		String user           = null;
		String passwd         = null;

		String snc_mode        = null;
		String snc_lib_global  = null;
		String snc_lib         =  null;
		String snc_myname      = null;
		String snc_partnername = null;

		String client         = null;

		String acceptticket   = null;
		String createticket   = null;

		String poolmaxsize    = null;

		Properties pAdditional = new Properties();

		// This loop only sorts keys into locals. The model does not change until every check below
		// has passed, so a rejected set leaves the current configuration intact.
		Enumeration keys = props.propertyNames();

		while ( keys.hasMoreElements() )
		{
			key = (String)keys.nextElement();

			if ( "sapbasis.r3name".equals( key ) )
			{
				r3name = props.getProperty( key );
			}
			else if ( "sapbasis.mshost".equals( key ) )
			{
				mshost = props.getProperty( key );
			}
			else if ( "sapbasis.group".equals( key ) )
			{
				group = props.getProperty( key );
			}
			else if ( "sapbasis.ashost".equals( key ) )
			{
				ashost = props.getProperty( key );
			}
			else if ( "sapbasis.sysnr".equals( key ) )
			{
				sysnr = props.getProperty( key );
			}
			else if ("sapbasis.user".equals(key))
			{
				user = props.getProperty( key );
			}
			else if ( "sapbasis.passwd".equals( key ) )
			{
				passwd = props.getProperty( key );
			}
			else if ( "sapbasis.snc_mode".equals( key ) )
			{
				snc_mode = props.getProperty( key );
			}
			else if ( "sapbasis.snc_lib".equals( key ) )
			{
				snc_lib_global = props.getProperty( key );
			}
			else if ( ( "clusterelement[" + instance_id + "].sapbasis.snc_lib" ).equals( key ) )
			{
				snc_lib = props.getProperty( key );
			}
			else if ( "sapbasis.snc_myname".equals( key ) )
			{
				snc_myname = props.getProperty( key );
			}
			else if ( "sapbasis.snc_partnername".equals( key ) )
			{
				snc_partnername = props.getProperty( key );
			}
			else if ( "sapbasis.client".equals( key ) )
			{
				client = props.getProperty( key );
			}
			else if ( "sapbasis.acceptticket".equals( key ) )
			{
				acceptticket = props.getProperty( key );
			}
			else if ( "sapbasis.createticket".equals( key ) )
			{
				createticket = props.getProperty( key );
			}
			else if ( "sapbasis.poolmaxsize".equals( key ) )
			{
				poolmaxsize = props.getProperty( key );
			}
			else
			{
				// Keys that no field takes are collected here and merged into the model at the
				// end.
				pAdditional.setProperty( key, props.getProperty( key ) );
			}
		}

		/*
		 * Now check consistency
		 */

		boolean use_load_balancing = false;

		// Load balancing wins whenever r3name, mshost and group are all non-empty, even if ashost
		// and sysnr are also given.
		if ( r3name != null && false == "".equals( r3name ) &&
			 mshost != null && false == "".equals( mshost ) &&
			 group  != null && false == "".equals( group  ) )
		{
			use_load_balancing = true;

			// A router prefix inside the host is split off and stored on its own, and export puts
			// it back in front.
			String[] hostrouter = parseSapRouter( mshost );
			if (hostrouter != null)
			{
				mshost = hostrouter[HOST];
				saprouterstring = hostrouter[ROUTER];
			}
		}
		else if ( ashost != null && false == "".equals( ashost ) &&
				  sysnr  != null && false == "".equals( sysnr  ) )
		{
			use_load_balancing = false;

			String[] hostrouter = parseSapRouter( ashost );
			if (hostrouter != null)
			{
				ashost = hostrouter[HOST];
				saprouterstring = hostrouter[ROUTER];
			}
		}
		else
		{
			// The error text shows the input through withoutPasswd, so sapbasis.passwd is left out
			// of the message.
			throw new Exception( "Invalid configuration: " + withoutPasswd( props ) + "\n" +
			                     "one of (sapbasis.ashost & sapbasis.sysnr) or " +
			                     "(sapbasis.r3name & sapbasis.mshost & sapbasis.group) must be specified\n" );
		}

		boolean use_snc = false;

		// SNC comes first. It needs a user, snc_mode "1", at least one of the two libraries,
		// myname and partnername, all non-empty. Otherwise a non-empty user and password are
		// required.
		if ( user != null                    && !"".equals( user ) &&
			 snc_mode != null              && "1".equals(snc_mode) &&
		     ((snc_lib != null             && !"".equals(snc_lib)) ||
			    (snc_lib_global != null    && !"".equals(snc_lib_global)))  &&
			 snc_myname != null            && !"".equals(snc_myname) &&
             snc_partnername != null       && !"".equals(snc_partnername) )
		{
				use_snc = true;
		}
		else if ( user != null && !"".equals( user ) && passwd != null && !"".equals( passwd ) )
		{
			use_snc = false;
		}
		else
		{
			throw new Exception( "Invalid configuration: " + withoutPasswd( props ) + "\n" +
								 "one of (sapbasis.user & sapbasis.passwd) or" +
								 "(sapbasis.user & sapbasis.snc_mode & sapbasis.snc_myname & " +
								 "sapbasis.snc_partnername & sapbasis.snc_lib) must be specified\n" );
		}

		if ( client != null && false == "".equals( client ) )
		{
			validateClient( client );
		}
		else
		{
			throw new Exception( "Invalid configuration: " + withoutPasswd( props ) + "\n" +
								 "sapbasis.client not specified" );
		}

		boolean use_default_user = false;

		// A case-insensitive match turns the default flag on, so an imported "sapjsf" is returned
		// and exported as "SAPJSF".
		if ( "SAPJSF".equalsIgnoreCase( user ) )
				use_default_user = true;

		boolean use_default_poolmaxsize = false;

		// A missing pool size means the default. A given one must be a positive integer.
		if ( poolmaxsize != null )
		{
			validateMaxConnections( poolmaxsize );
			use_default_poolmaxsize = false;
		}
		else
		{
			use_default_poolmaxsize = true;
		}

		// All checks have passed by this point. init clears the old state, including pAdditional,
		// before the new values go in.
		init();

		setAcceptTicket( "1".equals(acceptticket) );
		setAsHost( ashost );
		setClient( client );
		setCreateTicket( "1".equals(createticket) );
		setGroup( group );
		// Both values were already validated above, so this call and setClient do not throw here.
		setMaxConnections( poolmaxsize );
		setMsHost( mshost );
		setR3Name( r3name );
		// Puts back the trailing /H/ that parseSapRouter removed, e.g. "/H/router" becomes
		// "/H/router/H/".
		setSapRouterString( saprouterstring );
		setServiceUserName( user );

		if (passwd != null)
		{
			setServiceUserPass( passwd.toCharArray() );
		}
		else
		{
			setServiceUserPass( null );
		}

		setSncLib( snc_lib );
		setSncLibGlobal( snc_lib_global );
		setSncMyName( snc_myname );
		setSncPartnerName( snc_partnername );
		setSysNr( sysnr );

		// The derived flags are applied after the value setters, so their results decide the final
		// state.
		setUseDefaultMaxConnections( use_default_poolmaxsize );
		setUseDefaultServiceUser( use_default_user );
		setUseLoadBalancing( use_load_balancing );
		setUseSnc( use_snc );

		// The extras are merged after setSncLib, so the per-instance library entry and the other
		// kept keys end up side by side.
		this.pAdditional.putAll( pAdditional );
	}

	//------------------------------------------------------------------------------
	// splits the parameter of the form /h/myhost/h/myhost2 into : {myhost2,/h/myhost}
	//
	private String[] parseSapRouter( String input ) throws Exception
	{
		if ( input == null ) return null;

		final String separator = "/H/";

		String[] hostrouter = new String[2];

		// Splits at the last /H/, found without regard to case but cut from the original text.
		// "/H/router/H/host" gives host "host" and router "/H/router". Text with no /H/ is all
		// host with router "". Text ending in /H/ has no host and is rejected.
		int split = input.toUpperCase().lastIndexOf(separator);

		if (split == -1)
		{
			hostrouter[HOST] = input;
			hostrouter[ROUTER] = "";
		}
		else if ( split == input.length()-separator.length() ) //end of string means missing hostname and invalid
		{
			throw new Exception("Missing host name at end of SAP Router String "+input);
		}
		else
		{
			hostrouter[HOST] = input.substring(split+separator.length());
			hostrouter[ROUTER] = input.substring(0, split);
		}

		return hostrouter;
	}

	//------------------------------------------------------------------------------
	// returns a copy of the given properties without sapbasis.passwd
	//
	private static Properties withoutPasswd( Properties props )
	{
		Properties copy = new Properties();
		copy.putAll( props );
		copy.remove( "sapbasis.passwd" );
		return copy;
	}

//==============================================================================

	public Properties marshal() throws Exception
	{
		// The timestamp is refreshed on each call. Extra properties are added after the base class
		// output, so they win when a key clashes.
		timestamp = System.currentTimeMillis();
		Properties props = super.marshal();
		props.putAll( pAdditional );
		return props;
	}

//==============================================================================

	public void unmarshal( Properties props ) throws Exception
	{
		// Starting with init clears pAdditional, so extras from an earlier load do not linger. If
		// the base class fails, a second init drops any half-loaded values before the exception is
		// rethrown.
		init();
		try
		{
			super.unmarshal( props );
		}
		catch( Exception e )
		{
			// return to default values
			init();
			throw e;
		}

		Enumeration keys = props.propertyNames();
		String prefix = getPrefix();
		String key;

		while ( keys.hasMoreElements() )
		{
			key = (String)keys.nextElement();
			// Any key without the "wizard." prefix is kept as an extra property, so marshal and
			// export write it back out.
			if ( false == key.startsWith( prefix ) )
			{
				pAdditional.setProperty( key, props.getProperty( key ) );
			}
		}
	}

//==============================================================================

}
