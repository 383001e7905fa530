package com.sap.security.core.persistence.datasource.imp;

import com.sap.mw.jco.IRepository;
import com.sap.mw.jco.JCO;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.datasource.IDataSource;
import com.sap.security.core.persistence.datasource.PersistenceException;
import com.sap.tc.logging.LogController;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

/**
 * Data source backed by an SAP ABAP system, accessed through RFC and
 * BAPI calls.
 */
public class R3Persistence
	extends DataSourceBaseImplementation
	implements IDataSource {

	/**
	 * Lock reason codes as stored in "lockreason": 0 means not locked, 1 means locked after failed
	 * password attempts, and 2 means locked by an administrator.
	 */
	private static final String LOCKED_ADMIN = Integer.toString( 2 );
	private static final String LOCKED_AUTO = Integer.toString( 1 );
	private static final String LOCKED_NO = Integer.toString( 0 );

	private IRepository _repository;

	private boolean _newLockAndOutOfValidityBehavior = false;

	private WeakLRUHashMap _susrLoginCheckRfcCache = new WeakLRUHashMap( BUFFER_SIZE, BUFFER_TIME_SECS );


	private static class NoSuchPrincipalException
		extends PersistenceException {

		NoSuchPrincipalException() {
			super();
		} // end of NoSuchPrincipalException()


		NoSuchPrincipalException(String text) {
			super(text);
		} // end of NoSuchPrincipalException(String)

	} // end of class NoSuchPrincipalException



	/**
	 * Allocates a client lazily on first execution.
	 */
	private class ClientProxy{

		/**
		 * Null until the first execute(). release() passes the field on as it stands, so a proxy
		 * that never executed hands releaseClient a null.
		 */
		private JCO.Client __client;

		void execute(JCO.Function function)
			throws Exception {
			if ( null == __client ){
				__client = getClient();
			} // end of if ()

			__client.execute( function );
		} // end of execute()


		void release(){
			releaseClient( __client );

		} // end of release()

	} // end of class ClientProxy


	private void doDispatchRead( ClientProxy client,
								 String uniqueName,
								 String principalType,
								 Vector attributes,
								 Hashtable nameSpaces,
								 IInternalPrincipalDatabag principal )
		throws Exception {
		final String METHOD = "doDispatchRead()";

		try{
			LogUtil.logEntering( TRC,
								 METHOD,
								 new Object[]{ client,
											   uniqueName,
											   principalType,
											   attributes,
											   nameSpaces,
											   principal } );

			// Whether the principal's existence has been determined, and the result
			boolean existenceChecked = false;
			boolean exists = false;

			try{

				// When no attribute list is given, the list registered for the user management
				// namespace is used instead. In that case nameSpaces must contain that key, or the
				// attributes.contains calls below fail with a NullPointerException.
				if ( null == attributes) {
					attributes = (Vector)nameSpaces.get( "com.sap.security.core.usermanagement" );
				} // end of if ()

				if ("USER".equals(principalType)) {

					if ( attributes.contains( "uniquename" )
						 && feelsResponsible( principalType,
											  "com.sap.security.core.usermanagement",
											  "uniquename" ) ){
						principal.addAttributeValue( "com.sap.security.core.usermanagement",
													 "uniquename",
													 uniqueName );
					} // end of if ()

					if ( attributes.contains( "salutation" )
						 || attributes.contains( "title" )
						 || attributes.contains( "firstname" )
						 || attributes.contains( "lastname" )
						 || attributes.contains( "email" )
						 || attributes.contains( "telephone" )
						 || attributes.contains( "fax" )
						 || attributes.contains( "locale" )
						 || attributes.contains( "timezone" )
						 || attributes.contains( "department" )
						 || attributes.contains( "jobtitle" )
						 || attributes.contains( "company" )
						 || attributes.contains( "companyid" )
						 || attributes.contains( "referenceuser" )) {
						doBapiUserGetDetail( client,
											 uniqueName,
											 principalType,
											 principal);
						existenceChecked = true;
						exists = true;
	                } // end of if ()

				} // end of if ()
				else if ("UACC".equals(principalType)) {
					if ( attributes.contains( "userid" )
						 && feelsResponsible( principalType,
											  "com.sap.security.core.usermanagement",
											  "userid" ) ) {
						// The userid has the form "USER.<datasource id>.<uniqueName>". For
						// example, id "R3" and name "JDOE" give "USER.R3.JDOE".
						StringBuffer sb = new StringBuffer();
						sb.append( "USER" ).append( "." ).append( getId() ).append( "." ).append( uniqueName );
						principal.addAttributeValue( "com.sap.security.core.usermanagement",
													 "userid",
													 sb.toString() );
					} // end of if ()

					if ( attributes.contains( "j_user" )
						 && feelsResponsible( principalType,
											  "com.sap.security.core.usermanagement",
											  "j_user" ) ) {
						principal.addAttributeValue( "com.sap.security.core.usermanagement",
													 "j_user",
													 uniqueName );
					} // end of if ()

					if ( attributes.contains( "validfrom" )
						 || attributes.contains( "validto" )) {
						doBapiUserGetDetail( client,
											 uniqueName,
											 principalType,
											 principal);
						existenceChecked = true;
						exists = true;
					} // end of if ()
					if ( attributes.contains( "passwordchangerequired" )
						 || attributes.contains( "islocked" )
						 || attributes.contains( "lockreason" )) {
						// This call is made only for the account attributes that are derived from
						// the login check.
						doSusrLoginCheckRfc( client, uniqueName, principal );
						existenceChecked = true;
						exists = true;
					} // end of if ()
				} // end of if ()
				else {
					throw new PersistenceException( "This datasource cannot read "
													+ "attributes of "
													+ principalType
													+ " principals" );
				} // end of else
			} // end of try
			catch ( NoSuchPrincipalException npe ) {
				existenceChecked = true;
				exists = false;
			} // end of catch
			// Existence is set only when a backend call actually ran or reported a missing
			// principal. Reading only locally derived attributes such as "uniquename" or "j_user"
			// leaves the databag's existence flag untouched.
			if ( existenceChecked ) {
				if ( isHomeForPrincipalDatabag( principal ) ) {
					principal.setExists( exists );
				} // end of if ()
			} // end of if ()
		} // end of try
		catch ( Exception e ){
			LogUtil.exitMethodWithException( TRC, METHOD, e );
			throw e;
		} // end of catch
		finally{
			LogUtil.logExiting( TRC, METHOD, new Object[]{ principal } );
		} // end of finally
	} // end of doDispatchRead()

	private void doReadPersistent( Map databag,
								   String attribute,
								   JCO.Client client )
		throws Exception {

		// Always throws; no persistent read is done here.
		throw new UnsupportedOperationException( "doReadPersistent is not implemented" );
	} // end of doReadPersistent()


	/**
	 * Calls SUSR_LOGIN_CHECK_RFC, or uses the buffered result for the
	 * user, and fills in "islocked", "lockreason" and
	 * "passwordchangerequired". Values that cannot be determined are
	 * populated empty where needed.
	 *
	 * @param client a <code>ClientProxy</code> value.
	 * @param uniqueName a <code>String</code> value.
	 * @param principal an <code>IInternalPrincipalDatabag</code> value .
	 * @exception Exception if an error occurs
	 */
	private void doSusrLoginCheckRfc( ClientProxy client,
									  String uniqueName,
									  IInternalPrincipalDatabag principal)
		throws Exception {
		final String METHOD = "doSusrLoginCheckRfc()";

		try{
			LogUtil.logEntering( TRC,
								 METHOD,
								 new Object[]{ client, uniqueName, principal } );

			String rfcFunc = "SUSR_LOGIN_CHECK_RFC";

			final class LoginCheckInfo {
				/** "false"/"true" */
				public String isLocked;
				/** LOCKED_NO etc */
				public String lockReason;
				/** "false"/"true" */
				public String isPwdChangeReq;
			} // end of class LoginCheckInfo


			String isLocked;
			String lockReason;
			String isPwChangeReq;


			// Results are buffered per unique name, including the outcomes derived from ABAP
			// exceptions. A repeated read within the buffer lifetime therefore makes no RFC call,
			// and the create/change and password methods drop the buffered entry so later reads
			// see fresh state.
			LoginCheckInfo info = (LoginCheckInfo)_susrLoginCheckRfcCache.get( uniqueName );

			if ( null == info ){
				try {
					JCO.Function checkLogin = _repository.getFunctionTemplate( rfcFunc ).getFunction();
					((JCO.Record)checkLogin.getImportParameterList()).setValue( uniqueName,
																				"BNAME" );
					// Only in this mode is USE_NEW_EXCEPTION sent to the backend. Without it, the
					// function uses its default reporting of lock and validity conditions.
					if ( _newLockAndOutOfValidityBehavior ) {
						((JCO.Record)checkLogin.getImportParameterList()).setValue( (byte)0x01,
																				   "USE_NEW_EXCEPTION" );
					} // end of if ()
					client.execute( checkLogin );
					Util.logFunction( METHOD, checkLogin );
					// Normal completion means the user is not locked and needs no password change.
					isLocked = "false";
					lockReason = LOCKED_NO;
					isPwChangeReq = "false";
				} // end of try
				catch ( JCO.AbapException ae ) {
					final String key = ((JCO.Exception)ae).getKey();
					if ( "USER_LOCKED".equals( key ) ) {
						isLocked = "true";
						lockReason = LOCKED_ADMIN;
						isPwChangeReq = null;
						TRC.debugT( METHOD,
									  "User "
									  + principal.getUniqueID()
									  + " locked by admin. Cannot determine password "
									  + "change requirement." );
					} // end of if ()
					else if ( "PASSWORD_ATTEMPTS_LIMITED".equals( key ) ) {
						isLocked = "true";
						lockReason = LOCKED_AUTO;
						isPwChangeReq = null;
						TRC.debugT( METHOD,
									  "User "
									  + principal.getUniqueID()
									  + " locked by password attempts. Cannot determine password "
									  + "change requirement." );
					} // end of if ()
					else if ( "NO_CHECK_FOR_THIS_USER".equals( key ) ) {
						// With this key none of the three values is known. All of them fall
						// through to populateEmptyIfNeeded below.
						isLocked = null;
						lockReason = null;
						isPwChangeReq = null;
						TRC.debugT( METHOD,
										"Exception NO_CHECK_FOR_THIS_USER for user "
									  + principal.getUniqueID()
									  + ". Lock state and password change requirement "
									  + "cannot be determined" );
					} // end of else if ()
					else if ( "PASSWORD_EXPIRED".equals( key ) ) {
						isLocked = "false";
						lockReason = LOCKED_NO;
						isPwChangeReq = "true";
					} // end of if ()
					else if ( "USER_NOT_ACTIVE".equals( key ) ) {
						isLocked = "false";
						lockReason = LOCKED_NO;
						isPwChangeReq = null;
						TRC.infoT( METHOD,
									 "Cannot determine password change requirement for user "
									 + principal.getUniqueID()
									 + " because user not in validity range" );
					} // end of if ()
					else {
						// Unrecognised exception keys are rethrown, so nothing is buffered for
						// that user and the caller sees the failure.
						throw ae;
					} // end of if ()
				} // end of catch

				// The entry is stored even when some fields are null, so undetermined results are
				// buffered too.
				info = new LoginCheckInfo();
				info.isLocked = isLocked;
				info.lockReason = lockReason;
				info.isPwdChangeReq = isPwChangeReq;

				_susrLoginCheckRfcCache.put( uniqueName, info );

			} // end of if ()
			else{
				TRC.pathT( METHOD, "Using buffered data" );
				isLocked = info.isLocked;
				lockReason = info.lockReason;
				isPwChangeReq = info.isPwdChangeReq;
			} // end of else

			if (feelsResponsible("UACC",
								 "com.sap.security.core.usermanagement",
								 "islocked")) {
				if(isLocked != null) {
					principal.addAttributeValue("com.sap.security.core.usermanagement",
												"islocked",
												isLocked);
				} // end of if ()
				else{
					Util.populateEmptyIfNeeded( principal, "islocked" );
				} // end of if ()
			} // end of if ()

			if ( feelsResponsible("UACC",
								  "com.sap.security.core.usermanagement",
								  "lockreason") ) {
				if ( lockReason != null) {
					principal.addAttributeValue( "com.sap.security.core.usermanagement",
												 "lockreason",
												 lockReason );
				} // end of if ()
				else{
					Util.populateEmptyIfNeeded( principal, "lockreason" );
				} // end of if ()
			} // end of if ()

			if ( feelsResponsible( "UACC",
								   "com.sap.security.core.usermanagement",
								   "passwordchangerequired" ) ) {
				if ( isPwChangeReq != null ) {
					principal.addAttributeValue( "com.sap.security.core.usermanagement",
												 "passwordchangerequired",
												 isPwChangeReq );
				} // end of if ()
				else{
					Util.populateEmptyIfNeeded( principal, "passwordchangerequired" );
				} // end of if ()
			} // end of if ()
		} // end of try
		catch (Exception e) {
			LogUtil.exitMethodWithException( TRC, METHOD, e );
			throw e;
		} // end of catch
		finally{
			LogUtil.logExiting( TRC, METHOD, new Object[]{ principal } );
		} // end of finally

	} // end of doSusrLoginCheckRfc()


	/**
	 * Set a new password for the user specified by its id.
	 *
	 * @exception Exception, if an error occurs
	 */
	private void doSusrUserChangePasswordRfc( JCO.Client client,
											  String uniqueName,
											  Map databag)
		throws Exception {
		final String METHOD = "doSusrUserChangePasswordRfc()";

		try{
			LogUtil.logEntering( TRC,
								 METHOD,
								 new Object[]{
									 client,
									 uniqueName,
									 ((LogController)TRC).bePath()
									 ? sensitiveMap2s( databag )
									 : null } );

			// Drop buffered data for this user
			WeakLRUHashMap.clearAllInstances( uniqueName );

			final String rfcFunc = "SUSR_USER_CHANGE_PASSWORD_RFC";
			JCO.Function changepassword = _repository
				.getFunctionTemplate( rfcFunc )
				.getFunction();

			JCO.ParameterList imports = changepassword.getImportParameterList();
			((JCO.Record)imports).setValue( uniqueName, "BNAME" );

			String oldPassword;
			if ( databag.containsKey( "oldpassword" ) ) {
				oldPassword = (String)databag.get( "oldpassword" );
			} // end of if ()
			else{
				// Both the old and the new password are required. The method throws before any RFC
				// call is made if either one is absent.
				throw new PersistenceException( "Missing required attribute \"oldpassword\"" );
			} // end of if ()
			((JCO.Record)imports).setValue( oldPassword, "PASSWORD" );

			String newPassword;
			if ( databag.containsKey( "j_password" ) ) {
				newPassword = (String)databag.get( "j_password" );
			} // end of if ()
			else{
				throw new PersistenceException( "Missing required attribute \"j_password\"" );
			} // end of else

			((JCO.Record)imports).setValue( newPassword, "NEW_PASSWORD" );

			client.execute( changepassword );

			Util.logFunction( METHOD, changepassword );

		} // end of try
		catch ( Exception e ){
			LogUtil.exitMethodWithException( TRC, METHOD, e );
			throw e;
		} // end of catch
		finally{

			LogUtil.logExiting( TRC, METHOD );

		} // end of finally

	} // end of doSusrUserChangePasswordRfc()


	/**
	 * Creates or changes the backend user using BAPI calls.
	 * @param client a <code>JCO.Client</code> value
	 * @param updateMode a <code>boolean</code> value
	 * @param databag a <code>Map</code> value
	 * @exception Exception if an error occurs
	 */
	private void doBapiUserCreateChange( JCO.Client client,
										 String uniqueName,
										 boolean updateMode,
										 Map databag)
		throws Exception {
		final String METHOD = "doBapiUserCreateChange()";

		try{
			LogUtil.logEntering( TRC,
								 METHOD,
								 new Object[]{
									 client,
									 uniqueName,
									 new Boolean( updateMode ),
									 ((LogController)TRC).bePath()
									 ? sensitiveMap2s( databag )
									 : null } );

			// Drop buffered data for this user
			WeakLRUHashMap.clearAllInstances( uniqueName );

			final String rfcFunc;
			if ( updateMode ) {
				rfcFunc = "BAPI_USER_CHANGE";
			} // end of if ()
			else {
				rfcFunc = "BAPI_USER_CREATE1";
			} // end of else

			JCO.Function changeuser = _repository.getFunctionTemplate( rfcFunc ).getFunction();
			JCO.ParameterList imports = changeuser.getImportParameterList();
			((JCO.Record)imports).setValue( Util.charWiseUpperCase( uniqueName ),
										  "USERNAME" );

			// In update mode the matching X structures are passed along, so that only the fields
			// marked with "X" are changed. Create mode passes null because every supplied field is
			// new.
			setBapiLogonData( ((JCO.Record)imports).getStructure( "LOGONDATA" ),
							  ( updateMode
								? ((JCO.Record)imports).getStructure( "LOGONDATAX" )
								: null ),
							  databag );

			// A new user created without a password gets CODVN set to "X" in its logon data.
			if ( !updateMode  &&  !databag.containsKey( "j_password" ) ){
				((JCO.Record)((JCO.Record)imports).getStructure( "LOGONDATA" )).setValue( "X", "CODVN" );
			} // end of if ()

			setBapiAddress( ((JCO.Record)imports).getStructure( "ADDRESS" ),
							( updateMode
							  ? ((JCO.Record)imports).getStructure( "ADDRESSX" )
							  : null ),
							databag );

			if (databag.containsKey("company")) {
				String company = (String)databag.get("company");

				if ( updateMode ) {
					((JCO.Record)((JCO.Record)imports).getStructure( "COMPANYX" )).setValue( "X", "COMPANY" );
				} // end of if ()

				((JCO.Record)((JCO.Record)imports).getStructure( "COMPANY" )).setValue( company,
																						"COMPANY" );
			} // end of if ()

			if ( databag.containsKey( "j_password" ) ) {
				// A bag that also holds "oldpassword" is treated as a user's own password change,
				// which goes through the password change RFC. Here the password is set only for an
				// administrative set, without an old password.
				if (false == databag.containsKey( "oldpassword" )){
					String password = (String)databag.get("j_password");
					((JCO.Record)((JCO.Record)imports).getStructure( "PASSWORD" )).setValue( password,
																							"BAPIPWD" );

					if ( updateMode ) {
						((JCO.Record)((JCO.Record)imports).getStructure( "PASSWORDX" )).setValue( "X", "BAPIPWD" );
					} // end of if ()
				} // end of if ()
			} // end of if ()

			if ( databag.containsKey( "referenceuser" ) ) {
				String referenceuser = (String)databag.get("referenceuser");

				if ( null != referenceuser ){
					referenceuser = Util.charWiseUpperCase( referenceuser );
				} // end of if ()

				((JCO.Record)((JCO.Record)imports).getStructure( "REF_USER" )).setValue( referenceuser,
																						 "REF_USER" );

				if ( updateMode ) {
					((JCO.Record)((JCO.Record)imports).getStructure( "REF_USERX" )).setValue( "X", "REF_USER" );
				} // end of if ()

			} // end of if ()

			// De-activate all table parameters but the
			// RETURN/BAPIRET2 that is automatically returned and
			// contains information about the status of the operation.

			JCO.ParameterList tables = changeuser.getTableParameterList();

			// Every table parameter is turned off to avoid transferring unused tables. RETURN is
			// then re-enabled, because its BAPIRET2 rows carry the outcome that
			// handleBapiRet2Table evaluates.
			for ( int i = 0, fieldCnt = ((JCO.MetaData)tables).getFieldCount();
				  i < fieldCnt;
				  ++i ){
				tables.setActive( false, i );
			} // end of for ()

			tables.setActive( true, "RETURN" );

			client.execute( changeuser );

			Util.logFunction( METHOD, changeuser );

			JCO.Table tabReturn = ((JCO.Record)tables).getTable( "RETURN" );

			handleBapiRet2Table( METHOD, rfcFunc, tabReturn );
		} // end of try
		catch ( Exception e ){
			LogUtil.exitMethodWithException( TRC, METHOD, e );
			throw e;
		} // end of catch
		finally{

			LogUtil.logExiting( TRC, METHOD );

		} // end of finally

	} // end of doBapiUserCreateChange()


} // end of class R3Persistence
