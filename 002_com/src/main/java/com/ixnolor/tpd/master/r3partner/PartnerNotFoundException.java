/*
 * Exception that carries the PartnerID a lookup failed to find; each constructor passes its
 * message and cause to the matching TpdException constructor, then stores the id unchecked.
 */
package com.ixnolor.tpd.master.r3partner;

import com.ixnolor.tpd.master.PartnerID;
import com.ixnolor.tpd.util.TpdException;

/**
 * <code>PartnerNotFoundException</code>.
 */
public class PartnerNotFoundException extends TpdException {

	// The <PartnerID> that was not found
	private PartnerID	   partnerID;

	// Constructors (simply delegate)
	public PartnerNotFoundException(PartnerID partnerID) {
		// With no message or cause given, only the stored id tells which partner was missing.
		super();
		this.partnerID = partnerID;
	}


	public PartnerNotFoundException(PartnerID partnerID, String msg) {
		super(msg);
		this.partnerID = partnerID;
	}


	public PartnerNotFoundException(PartnerID partnerID, String msg, Throwable nested) {
		super(msg, nested);
		this.partnerID = partnerID;
	}


	public PartnerNotFoundException(PartnerID partnerID, Throwable nested) {
		super(nested);
		this.partnerID = partnerID;
	}
}
