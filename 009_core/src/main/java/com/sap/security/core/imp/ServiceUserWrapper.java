package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IUser;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.ticket.InfoUnit;
import com.sap.security.core.ticket.imp.Ticket;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * A thin wrapper class for a readonly cached IUser, providing the same interface as the IUser interface.
 * This class is the same as UserWrapper but overwrites getTransientAttribute in order to support
 * the $MYSAPSSO$ and MYSAPSSO2_STRING transient attributes for service users. If not yet present,
 * a ticket is created on demand.
 */

public class ServiceUserWrapper extends UserWrapper implements IUser {
	
	public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/imp/ServiceUserWrapper.java#2 $ from $DateTime: 2007/10/31 16:23:11 $ ($Change: 23124 $)";
	static final long serialVersionUID = 7758717574292526016L;

	public ServiceUserWrapper(IUser user, AttributeList attrList) {
		super(user, attrList);
	}

	// from IUser ----------------
	
	public Object getTransientAttribute(String namespace, String name) {
		Object o = super.getTransientAttribute(namespace, name);
		// Only a missing value for one of the two ticket attribute names creates a ticket; every
		// other namespace or name returns whatever the superclass returned, including null.
		if(	o == null &&
				name != null && namespace != null &&
				namespace.equals("com.sap.security.core.usermanagement") &&
				(name.equals("$MYSAPSSO$") || name.equals("MYSAPSSO2_STRING"))
		){
			final Ticket t = (Ticket)UMFactory.getInstance().getTicketVerifier();
			String uniqueName = getUniqueName();
			try
			{
		      	//  Set the Ticket parameter
		      	InfoUnit iu = new InfoUnit( 32, InfoUnit.jcharToUTF8( "portal:" + uniqueName ) );
				// The lifetime defaults to 100 when the property is not set; the code below treats
				// it as hours.
				int iLifetime = UMFactory.getProperties ().getNumber ("login.serviceuser.lifetime", 100);				
				
				t.setMode (1);
				t.addInfoUnit (iu);
				iu = new InfoUnit( 136,
									InfoUnit.jcharToUTF8( "default"));
				t.addInfoUnit( iu );
		 		t.setValidTime (iLifetime);

				//if configured, use corresponding R3 user for SAP backend authentication
				String r3user =
					UMFactory.getUserMapping().getR3UserName(this, null, false); 
				if (r3user != null) {
					t.setUser(r3user);
				}

				// Ticket creation runs inside a privileged block, so the caller's protection
				// domains are not checked; the checked exception that comes out of it is wrapped
				// as UMRuntimeException.
				try {
					AccessController.doPrivileged(new PrivilegedExceptionAction() {
						 public Object run() throws Exception {
							 t.create();
							 return null;
						 }
					});
				} catch (PrivilegedActionException pae) {
					throw new UMRuntimeException(pae);
				}				
				
		 		// Set ticket into user's transient attribute map
		 		// The lifetime of the transient attribute is slightly less than the one of the ticket
		 		// so that the attribute expires before the ticket does.
		 		int lifeTimeInSeconds = 3600*iLifetime;
		 		// Worked example with the default lifetime of 100: 3600 * 100 = 360000 seconds,
		 		// times 0.96 gives 345600, so both attributes expire before the ticket does.
		 		lifeTimeInSeconds = Math.round( (float)0.96 * lifeTimeInSeconds);
		 		// Both attributes are stored with the same lifetime, so one ticket answers either
		 		// name until they expire together.
		 		super.setTransientAttribute( "com.sap.security.core.usermanagement", "$MYSAPSSO$", (Object) t, lifeTimeInSeconds );
		 		super.setTransientAttribute( "com.sap.security.core.usermanagement", "MYSAPSSO2_STRING", t.getTicket(), lifeTimeInSeconds );
		 		
		 		if(name.equals("$MYSAPSSO$"))
		 			return t;
		 		if(name.equals ("MYSAPSSO2_STRING"))
		 			return t.getTicket ();
			} catch( Exception e ) {
				// A failure is traced only at info level, and then rethrown to the caller as
				// UMRuntimeException.
				if ( mTrace.beInfo() ) {
					mTrace.infoT( "getTransientAttribute", "Ticket creation for service user \"" + uniqueName + "\" failed.", e );
				}
				throw new UMRuntimeException(e, "Ticket creation for service user \"" + uniqueName + "\" failed.");
			}
		}
		return o;
	}

}
