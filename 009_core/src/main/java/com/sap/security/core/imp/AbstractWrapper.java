package com.sap.security.core.imp;

import com.sap.security.api.AttributeList;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.persistence.IInternalPrincipalDatabag;
import com.sap.security.core.persistence.IPersistenceCollection;
import com.sap.security.core.persistence.imp.PersistenceCollection;
import com.sap.security.core.persistence.imp.PrincipalDatabag;
import com.sap.security.core.ticket.imp.Ticket;
import com.sap.security.core.util.EmptyIterator;
import com.sap.security.core.util.IUMTrace;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class AbstractWrapper implements Serializable
{
	/**
	 * Fixed serialization identifier; changing it makes previously serialized wrappers unreadable.
	 */
	static final long serialVersionUID = -3730733376971228182L;
	public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security" +
		"/701_SP_COR/src/_core/java/com/sap/security/core/imp/AbstractWrapper.java#2 $ from $DateTime: 2011/05/17 13:34:10" +
		" $ ($Change: 25983 $)";
    /**
     * the trace instance
     */
    protected final static transient IUMTrace mTrace = InternalUMFactory.getTrace( VERSIONSTRING );
    
    /**
     * Resolves the class through the cached abstractWrapperClass field, filling it on first use.
     * The field has no initializer, so it is still null when this runs.
     */
    private static final Location location =
	Location.getLocation( AbstractWrapper.abstractWrapperClass == null
				  ? ( AbstractWrapper.abstractWrapperClass =
				      classForName( "com.sap.security.core.imp.AbstractWrapper" ) )
				  : AbstractWrapper.abstractWrapperClass );
    /**
     * the transient pricnipal databag
     */
    protected transient IInternalPrincipalDatabag mTransientPrincipalDatabag;

    /**
     * Stands in for a null namespace so the databag is always keyed by a non-null namespace.
     * Setting and getting with null both map to this same value.
     */
    private final static String NULL_NAMESPACE = "THIS_IS_A_NAMESPACE_PLACEHOLDER_FOR_NULL_NAMESPACES";

    /**
     * the username
     */
    protected String mUniqueID;

    /**
     * the current weak reference to a readonly principal
     */
    protected transient WeakReference mReadonlyPrincipal;

    /**
     * the temporary attributeList
     */
    protected AttributeList mAttributeList;

    //--------------------------------------------------------------------------
    /**
     * Constructs an instance
     *
     */
    public AbstractWrapper() {
	// required empty Constructor
    }

    //--------------------------------------------------------------------------
    /**
     * Constructs a wrapper-class with the unique id and the attribute list
     *
     * @param uniqueId         the unique id
     * @param attrist          the attribute list
     */
    public AbstractWrapper( String uniqueId, AttributeList attrist ) {
	super();
	mUniqueID      = uniqueId;
	mAttributeList = attrist;
    }

    //--------------------------------------------------------------------------
    /**
     * Sets an instance attribute. If a principal has the same attribute, it
     * is overwritten by the new attribute and the old attribute is lost.
     *
     * @param attributeName   the name of the attribute
     * @param attributeValue  the value of the attribute
     *
     * @return                true if the attribute has been recored false if not
     *
     * @see com.sap.security.api.IUserAccount
     */
    public boolean setTransientAttribute( String ns, String attributeName, Object attributeValue ) {
	return setTransientAttribute( ns, attributeName, attributeValue, -1 );
    }

    //--------------------------------------------------------------------------
    //
    /**
     * Sets an instance attribute. If a principal has the same attribute, it
     * is overwritten by the new attribute an the old attribute is lost.
     *
     * @param attributeName   the name of the attribute
     * @param attributeValue  the value of the attribute
     * @param seconds         the number of seconds for which the attribute will be valid
     *
     * @return                true if the attribute has been recored false if not
     *
     * @see com.sap.security.api.IUserAccount
     * @see com.sap.security.api.IAuthenticationAccount
     */
    public boolean setTransientAttribute( String ns, String attributeName, Object attributeValue, int seconds ) {

	// Normalized before any use so that null and this placeholder address the same entry.
	if ( ns == null )
	    ns = NULL_NAMESPACE;

	// set the attribute
	IPersistenceCollection val = new PersistenceCollection();

	// The databag is transient and is created lazily here. After deserialization it is null again
	// and is rebuilt on the next set.
	if ( mTransientPrincipalDatabag == null )
	    mTransientPrincipalDatabag =
		new PrincipalDatabag( mUniqueID );

	// Guarded so the argument array and the exception are only built when debug tracing is on.
	if ( location.beDebug() ) {
	    Object[] args = new Object[] { attributeName != null ? attributeName : "null",
					   attributeValue != null ? attributeValue : "null", ns };
	    // The new Exception is passed only so the trace records the caller's stack. It is never
	    // thrown.
	    location.traceThrowableT( Severity.DEBUG,
				      "Trying to set transient attribute {0} with value {1} " +
				      "and namespace {2}.",
				      args, new Exception() );
	}

	if ( attributeValue != null ) {
		val.add( attributeValue );
	    // A value of zero seconds deletes the entry, the same as a null value. A negative value
	    // stores it with no caching time. A positive value stores it with that caching time; for
	    // example, 30 keeps it for 30 seconds.
	    if ( seconds != 0 ) {
			mTransientPrincipalDatabag.setAttributeValues( ns, attributeName, val );
			if ( seconds > 0 )
			    mTransientPrincipalDatabag.setCachingTime( ns, attributeName, seconds );
	    } else {
			mTransientPrincipalDatabag.deleteAttributeValues( ns, attributeName );
	    }
	} else {
	    mTransientPrincipalDatabag.deleteAttributeValues( ns, attributeName );
	}
	// Always true; every path either stores or deletes.
	return true;
    }

    //--------------------------------------------------------------------------
    /**
     * The method returns the value of an attribute of the transient part of
     * the Principal, if one attribute with the given attributeName exists,
     * and null if no attribute with the given attributeName exists.
     * <br><br>
     * Attributes, whose timeout is elapsed, are considered as nonexistent
     * and are ignored by this method.
     *
     * @param name The name of the requested attribute
     *
     * @return     The value of the attribute of the Principal with the given
     *             name, or null
     */
    protected Object getTransientPrincipalDatabagValues( String ns, String name ) {
	// No databag means nothing was ever set, so every lookup reports the attribute as absent.
	if ( mTransientPrincipalDatabag == null )
	    return null;
	IPersistenceCollection dummy =
	    mTransientPrincipalDatabag.getValues( ns, name );
	if ( dummy == null )
	    return null;
	// Only the first stored value is returned. Setters in this class always store a single value.
	if ( !dummy.isEmpty() )
	    return dummy.iterator().next();
	else
	    return null;
    }

    //--------------------------------------------------------------------------
    /**
     * Gets a (transient) instance attribute.
     *
     * @param attributeName   the name of the attribute
     *
     * @see com.sap.security.api.IUserAccount
     * @see com.sap.security.api.IAuthenticationAccount
     *
     * @return the value of the null if not attribute exists
     */
    public Object getTransientAttribute( String ns, String attributeName ) {

	if ( ns == null )
	    ns = NULL_NAMESPACE;

	Object v = getTransientPrincipalDatabagValues( ns, attributeName );

	// build the ticket lazily from its string form and cache it
	if ( v == null &&
	     attributeName != null &&
	     ns != null &&
	     attributeName.equals( "$MYSAPSSO$" ) &&
	     ns.equals( "com.sap.security.core.usermanagement" ) ) {

	    // The string form is read through this same method under a different attribute name, so
	    // the recursion cannot reach this branch again.
	    String s = (String) getTransientAttribute( "com.sap.security.core.usermanagement",
						   "MYSAPSSO2_STRING" );
	    // Without the string form there is nothing to build, and the ticket stays absent.
	    if ( s == null )
		return null;
	    try {
		Ticket t = new Ticket();
		t.setTicket( s );
		// Caches the parsed ticket with no caching time, so later calls return it without parsing
		// again.
		setTransientAttribute( "com.sap.security.core.usermanagement",
				       "$MYSAPSSO$",
				       t );
		return t;
	    } catch ( TicketException ex ) {
		// A ticket that cannot be parsed surfaces as an unchecked exception, because this getter
		// declares no checked ones.
		throw new UMRuntimeException( ex );
	    }
	}

	return v;
    }

        /**
     * Gets the names of all transient attributes belonging to a namespace.
     *
     * @param namespace The namespace
     *
     * @return the names of the transient attributes of this namespace
     */
    public Iterator getTransientAttributes( String namespace ) {
	// Returns an empty iterator rather than null when nothing has been set.
	if ( mTransientPrincipalDatabag == null )
	    return EmptyIterator.getInstance();

	// A null namespace is mapped to the placeholder, the same as when setting.
	if ( namespace == null )
	    namespace = NULL_NAMESPACE;
	return mTransientPrincipalDatabag.getAllAttributes( namespace ).iterator();
    }

    //--------------------------------------------------------------------------
    // Workarounds for private initialization statements
    static Class abstractWrapperClass;

    /**
     * Turns the checked ClassNotFoundException into an Error so the method can be called from the
     * static initializer of location.
     */
    static Class classForName(String classname)
	{
	    try {
		return Class.forName(classname);
	    }
	    catch(ClassNotFoundException e) {
		throw new NoClassDefFoundError(e.getMessage());
	    }
	}
}
