package com.sap.security.core.ticket.imp;

import com.sap.security.api.ticket.InfoUnit;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.api.ticket.TicketExpiredException;
import com.sap.security.api.ticket.TicketVerifyException;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.Base64;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.SET;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.ChoiceOfTime;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedData;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

/**
 * The Ticket class represents a SAP Logon Ticket. This is a proprietary SAP
 * authentication wrapper around the standard PKCS#7 (Cryptographic Message
 * Syntax) standard.<br>
 * <br>
 * Each SAP Logon Ticket holds information like the user name, the
 * system client, the issuing system and several other parameters, packaged into
 * so-called <em>infounits</em>. There are fixed and user-defined info units.<br>
 * <br>
 * Two operation modes are supported: <em>SAP Logon Ticket creation</em>
 * {@link #MODE_CREATE} and <em>SAP Logon Ticket verification</em>
 * {@link #MODE_VERIFY}.<br>
 * <br>
 * Note that new SAP Logon Ticket objects are in an undefined mode. This mode
 * has to be set with the method {@link #setMode(int)}, otherwise the class
 * cannot perform any operation.<br>
 * <br>
 * In creation mode, several fields of the SAP Logon Ticket can be set using the
 * actor methods like <code>setUser</code>, <code>setSystemID</code>,
 * <code>setValidTime</code>, etc. The methods
 * <code>setKeystore</code>, <code>setKeystorePass</code>, <code>setKeyPairAlias</code>
 * or <code>setPrivateKeyPair</code> define the
 * signing keys. Finally, creating a ticket is done through the method
 * {@link #create()}.<br>
 * <br>
 * Signing a ticket uses either the key pair specified by the
 * <code>setPrivateKeyPair</code> method, or the keys defined in the
 * currently configured keystore. By default, the keystore
 * <code>mysapDefault.iks</code> in the current directory is used.<br>
 * <br>
 * In verify mode, the SAP Logon Ticket has to be supplied either via
 * {@link #setTicket(String)} or with the static method
 * {@link #readTicket(InputStream)}. To verify the ticket, a set of trusted
 * certificates has to be supplied with one of the <code>setCertificates</code>
 * methods. Note that these certificates are the certificates used to verify the
 * SAP Logon Ticket signature, not the user certificates that could be
 * included in the SAP Logon Ticket. The method {@link #verify()} returns
 * successfully, if the ticket is valid.<br>
 */
public class Ticket extends com.sap.security.api.ticket.TicketVerifier {

    /** The category that all Log and Trace messages of the authentication service will be written under. */
    private static final String AUTHENTICATION_CATEGORY = "Authentication";
    private static Location myLoc =
        Location.getLocation("com.sap.engine.services.security.authentication.loginmodule.ticket");
    private static final Category category =
        Category.getCategory(Category.SYS_SECURITY, AUTHENTICATION_CATEGORY);
	public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/ticket/imp/Ticket.java#3 $ from $DateTime: 2012/02/22 11:38:32 $ ($Change: 26539 $)";

    /** Debug flag, set by the command-line tool in main. */
    public boolean debug = false;

    private static final String C_TICKET = "Ticket()";
    private static final String M_CREATE = "create()";
    private static final String M_SET_TICKET_I = "setTicket(InputStream)";
    private static final String M_SIGN_TICKET = "signTicket()";

    private int version;							// Version Number of the SAP Logon Ticket
    private String codepage = "";					// SAP's proprietary codepage value
    private String encoding = null;					// The Java chaerset encoding corresponding to the SAP codepage value

    private String user = "";						// User name contained in the Ticket
    private String sysID = "";						// System ID contained in the Ticket
    private String sysClient = "";					// System client contained in the Ticket
    private String createTime = "000000000000";		// Creation time of the SAP Logon Ticket
    private int validTime = 0;						// Number of hours the Ticket is valid of
    private int validTimeMin = 0;

    protected Calendar startTime;
    protected Calendar endTime;
    
	protected byte[] derSignature = null;
	/**
	 * The byte sequence over which the signature was created.
	 */
	protected byte[] tbsData = null;
    protected Vector infoUnits = new Vector();
	private java.security.cert.X509Certificate[] trustedCerts = null;
	protected java.security.cert.X509Certificate signerCert = null;
	private String mTicket = null;
	
	protected int mMode = MODE_UNDEFINED;

    /**
     * Mode of a new instance. No operation is possible until a mode is set
     * using the method {@link #setMode(int)}.
     */
    public final static int MODE_UNDEFINED = -1;
    /**
     * Parameter to setMode(). The instance of Ticket implementation can be used to
     * verify tickets.
     */
    public final static int MODE_VERIFY = 0;
    /**
     * Parameter to setMode(). This instance of Ticket implementation is in create
     * mode.
     */
    public final static int MODE_CREATE = 1;
    /**
     * Internal value, defining this object to be already created.
     */
    public final static int MODE_CREATED = 3;

	/**
	 * A map that maps the SAP codepage numbers used in SAP Logon Ticket creation and verification
	 * to the JDK's corresponding Java character encodings. All supported encodings are in this Map.
	 * Map keys are the encoding numbers. Map values are the corresponding Java encodings.<br>
	 * <b>Example:</b> The following code determines the corresponding Java character
	 * encoding for SAP's codepage <em>1100</em>:
	 * <blockquote><pre>
	 * String enc =(String)Ticket.codepageEncoding.get("1100");
	 * </pre></blockquote>
	 */
	public static HashMap codepageEncoding = new HashMap();

    static {
        // Keys are the four-character codepage strings exactly as they appear in the ticket bytes.
        // The map is public and mutable, and it is used both when creating and when parsing
        // tickets.
        codepageEncoding.put("4110", "UTF8");
        codepageEncoding.put("1100", "ISO8859_1");
        codepageEncoding.put("1140", "ISO8859_1");
        codepageEncoding.put("1401", "ISO8859_2");
        codepageEncoding.put("1500", "ISO8859_5");
        codepageEncoding.put("1610", "ISO8859_9");
        codepageEncoding.put("1700", "ISO8859_7");
        codepageEncoding.put("1800", "ISO8859_8");
        codepageEncoding.put("1900", "ISO8859_4");
        codepageEncoding.put("8200", "ISO2022JP");
        codepageEncoding.put("8700", "ISO8859_6");
        codepageEncoding.put("0120", "Cp500");
        codepageEncoding.put("1103", "Cp850");
        codepageEncoding.put("1404", "Cp1250");
        codepageEncoding.put("1504", "Cp1251");
        codepageEncoding.put("1614", "Cp1254");
        codepageEncoding.put("1704", "Cp1253");
        codepageEncoding.put("1804", "Cp1255");
        codepageEncoding.put("1904", "Cp1257");
        codepageEncoding.put("8604", "Cp874");
        codepageEncoding.put("8704", "Cp1256");
        codepageEncoding.put("8000", "SJIS");
        codepageEncoding.put("8100", "EUC_JP");
        codepageEncoding.put("8300", "Big5");
        codepageEncoding.put("8600", "TIS620");
        codepageEncoding.put("8400", "ISO2022CN_GB");
        codepageEncoding.put("8500", "EUC_KR");
        codepageEncoding.put("4103", "UnicodeLittleUnmarked");
        codepageEncoding.put("4102", "UTF-16BE");
    }
	
	/**
	 * Constructor. Creates a ticket in undefined mode and looks up the
	 * optional native signer.
	 */
	public Ticket() {
		// The reflective lookup fills static fields, so it runs under a lock. After one failure,
		// bNoNativeSigner stops every later instance from repeating it.
		synchronized (getClass()) {
			if (nativeSigner == null) {
				if (!bNoNativeSigner) {
					try {
						// The empty array only supplies the byte[] class for the method signature.
						byte[] pils = new byte[0];
						ClassLoader mine = getClass().getClassLoader();
						// getClassLoader() returns null for classes loaded by the bootstrap
						// loader, so the system loader is used instead.
						if (mine == null) mine = ClassLoader.getSystemClassLoader();
						Class clazz = Class.forName( "com.sap.security.ticket.JNIUtils", true, mine );
						nativeSigner =
							clazz.getMethod(
								"dsaNativeSign",
								new Class[] {
									pils.getClass(),
									Class.forName("java.security.PrivateKey"),
									Class.forName("java.security.PublicKey")
								});
					} catch (Exception e) {
						// A missing native signer is not an error; signing then uses the Java
						// RawDSA engine.
						myLoc.traceThrowableT(Severity.DEBUG, C_TICKET, "No native ticket signer available.", e);
						bNoNativeSigner = true;
					}
				}
			}
		}
	}

    /**
     * Returns the Java encoding corresponding the SAP codepage that was used to
     * create the SAP Logon Ticket.
     *
     * @return The corresponding Java encoding to the SAP codepage.
     */
    public String getCodepage()
    {
    	return encoding;
    }

    /**
     * Sets the field <em>mode</em> of this instance of Ticket implementation.
     *
     * @param mode Either {@link #MODE_CREATE} to create SAP Logon Ticket,
     * or {@link #MODE_VERIFY} to verify a SAP Logon Ticket.
     */
    public void setMode(int mode)
    {
    	mMode = mode;
    }
    
    /** Configure if to use native signer functionality. */
    protected boolean useNative = false;
    
    static private Method nativeSigner = null;
    static private boolean bNoNativeSigner = false;
    
    /**
     * Try to use native library for signing functionality.
     * @param b Flag indicating to try native signer support (JNI dll).
     */
    public void useNative(boolean b) {
    	useNative = b;
    }
    
    /**
     * Sets a string representing a base64 encoded SAP Logon Ticket.
     *
     * @param base64string The Base64-encoded SAP Logon Ticket.
     * @exception TicketException Thrown if the Ticket Base64-string couldn't be
     * parsed.
     */
    public void setTicket(String base64string) throws TicketException {
    	
    	try {
	
	        // decode base64 string
	        mTicket = base64string;
	        byte[] decodedString = Base64.decode(base64string);
	
	        // set ticket
	        setTicket(decodedString);
	        // The mode is set only after parsing succeeds.
	        mMode = MODE_VERIFY;
	        
    	} catch (TicketException ex) {
    		
    		// Only the length is logged, never the ticket content.
    		if (myLoc.beError()) {
    			myLoc.errorT("Base64 Encoded Ticket String could not be processed (length="
    					+ (base64string == null ? 0 : base64string.length()) + ")");
    		}
    		
    		throw ex;
    		
    	} catch (RuntimeException rex) {
    		
    		if (myLoc.beError()) {
    			myLoc.errorT("Base64 Encoded Ticket String could not be processed (length="
    					+ (base64string == null ? 0 : base64string.length()) + ")");
    		}
    		
    		throw rex;
    	}
    }

    /**
     * Sets the initial content of a Ticket before verification.<br>
     * Note: Use one of the <em>setCertificates</em> methods to initialize
     * this object for verification.
     *
     * @param ticket The Ticket
     * @exception TicketException Thrown if the Ticket bytes couldn't be
     * parsed.
     *
     * @see #setCertificates(java.security.cert.X509Certificate[])
     * @see #setCertificates(String, int, char[])
     * @see #setMode(int)
     * @see #verify()
     */
    public void setTicket(byte[] ticket) throws TicketException {
        setTicket(new ByteArrayInputStream(ticket));

        mMode = MODE_VERIFY;
    }

    /**
     * If this instance of the class Ticket is in "create" mode, calling the
     * method create() creates a new SAP Logon Ticket. It can be configured to include the
     * so-called "Ticket Signing Certificate" in the SAP Logon Ticket. This Certificate
     * then can be used to verify a signature in applications where no other verification
     * means are at hand.<br>
     * The default is false.
     *
     * @param b If true, the "Ticket Signing Certificate" is included in the created ticket.
     */
    public void setIncludeOwnCert(boolean b) {
		includeOwnCert  = b;
    }
    
    protected boolean includeOwnCert = false;
    
    private String getString(InfoUnit infoUnit, String codePage) throws UnsupportedEncodingException {
        String str = null;
        if(null == codePage)
            str = infoUnit.getString(null);
        else {
            com.sap.i18n.cp.ConvertXToC converter = new com.sap.i18n.cp.ConvertXToC(codePage.toCharArray(), false);
            str = converter.Convert(infoUnit.getContent());
        }
        return str;
    }
    
    /**
     * Sets the initial content of a Ticket before verification.<br>
     * Note: Use one of the <em>setCertificates</em> methods to initialize
     * this object for verification.
     *
     * @param in The InputStream to read the Ticket from
     * @exception TicketException Thrown if the InputStream couldn't be
     * parsed.
     *
     * @see #setCertificates(java.security.cert.X509Certificate[])
     * @see #setCertificates(String, int, char[])
     * @see #setMode(int)
     * @see #verify()
     */
    public void setTicket(InputStream in) throws TicketException {
    	// Rebuilds the exact bytes that were signed, since the signature covers everything except
    	// the signature unit itself.
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	// Cleared so a second parse on the same instance does not keep units from the previous
    	// ticket.
    	infoUnits.clear();
    	try {
	        version = in.read();											// read version
	        out.write(version);													// and save it for later signature verification
	        // The codepage is four bytes of text, for example "4110", and is looked up in
	        // codepageEncoding.
	        byte[] rawCodePage = InfoUnit.readRaw(in,4);
	        codepage = InfoUnit.bytesToString(rawCodePage, null);
	        out.write(rawCodePage);												// ... and save it too
	        // An unknown codepage is kept as the encoding name unchanged.
	        if (codepageEncoding.containsKey(codepage)) {
	        	encoding = (String)codepageEncoding.get(codepage);
	        } else {
	        	encoding = codepage;
	        }
	        // readInfoUnit returning null ends the loop.
	        InfoUnit unit = InfoUnit.readInfoUnit(in);
	
			while (unit != null) {
				// The signature unit (ID 255) is kept out of tbsData but still added to infoUnits.
				// tbsData is therefore the version byte, the four codepage bytes and every other
				// unit in stream order. It must match byte for byte what create() signed.
				if (unit.getID() == 255) {				// signature
					derSignature = unit.getContent();
				} else {
		            unit.writeTo(out);
					switch (unit.getID()) {
					case 1:								// user name
						user = getString(unit,codepage);
						break;
					case 2:								// system client
						sysClient = getString(unit,codepage);
						break;
					case 3:								// system ID
						sysID = getString(unit,codepage);
						break;
					case 4:								// creation time
						createTime = getString(unit,codepage);
						break;
					case 5:								// validity in hours
						validTime = unit.getInt();
						break;
					case 7:								// validity in minutes
						validTimeMin = unit.getInt();
						break;
					}
				}
				infoUnits.addElement(unit);
				unit = InfoUnit.readInfoUnit(in);
			}
			out.close();
			tbsData = out.toByteArray();
		} catch (Exception e) {
			InternalUMFactory.CATEGORY.errorT(myLoc, "An internal error occurred during SAP logon ticket verification.");
			String msg = "An error occurred while setting a SAP logon ticket for verification.";
			myLoc.traceThrowableT(Severity.ERROR, M_SET_TICKET_I, msg, e);
			throw new TicketException(msg);
		}
        // The creation time must be at least YYYYMMDDHHMM, 12 characters, and is parsed by
        // position. Non-digit characters make parseInt throw NumberFormatException, which is not
        // wrapped in TicketException.
        if(createTime.length() < 12)
            throw new TicketException("Creation Time not set in Ticket ("+createTime+")!");
        int year = Integer.parseInt(createTime.substring(0,4));
		int month = Integer.parseInt(createTime.substring(4,6));
		int day = Integer.parseInt(createTime.substring(6,8));
		int hour = Integer.parseInt(createTime.substring(8,10));
		int min = Integer.parseInt(createTime.substring(10,12));
		int sec = 0;
		// GMT matches the UTC clock encodeInfoUnits uses when writing the creation time.
		startTime = Calendar.getInstance(new java.util.SimpleTimeZone(0,"GMT"));
		// Calendar months are zero-based, hence month-1. Seconds are 0 because the format carries
		// minutes only.
		startTime.set(year,month-1,day,hour,min,sec);
		endTime = (Calendar)startTime.clone();
		// An absent unit 5 or 7 leaves the value at 0. For example, creation at 11:38 with
		// validTime 8 and validTimeMin 30 gives an endTime of 20:08 GMT. With both units absent,
		// endTime equals startTime.
		endTime.add(Calendar.HOUR,validTime);
		endTime.add(Calendar.MINUTE,validTimeMin);
		// state 1 means parsed but not verified; verify() sets 2 and create() sets 3.
		state = 1;								// ticket set
		mMode = MODE_VERIFY;
		if (myLoc.beDebug()) {
			myLoc.debugT(toString());
		}
	}

    /**
     * Returns the User Name (or User ID) that is contained in the ticket. This method
     * is not supported when creating a Ticket object.
     *
     * @return User Name (or User ID) that is contained in the ticket
     * @exception TicketException Thrown if the Ticket object is in create mode.
     */
    public String getUser() throws TicketException {
    	if (mMode != MODE_VERIFY) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in verify mode.");
    	}
        if (state == 0) throw new TicketException("No Ticket set.");
		if (isEnforceVerify()) {
			if (state != 2) {
				throw new TicketException("Ticket not verified.");
			}
		}
        return user;
    }

    /**
     * Returns the User Name (or User ID) that is contained in the SAP Logon
     * Ticket for a specific calling application.<br>
     * Info units 32 to 63 hold entries of the form
     * "application:user"; the user part of the entry for the given
     * application is returned.
     *
     * @param application The calling application.
     * @return User Name (or User ID) that is was to be used with the given
     * calling application, or null if there is none
     * @exception TicketException Thrown if the Ticket couldn't be
     * verified before.
     * @exception UnsupportedEncodingException Thrown if the Ticket
     * domain field is corrupted.
     */
    public String getUser(String application) throws TicketException, UnsupportedEncodingException
    {
        String s = null;
        int id;
        int i;

    	if (mMode != MODE_VERIFY) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in verify mode.");
    	}
        if (state == 0) throw new TicketException("No Ticket set.");
		if (isEnforceVerify()) {
			if (state != 2) {
				throw new TicketException("Ticket not verified.");
			}
		}
		Enumeration e = infoUnits.elements();
		InfoUnit iu;
		iu = null;
    	while (e.hasMoreElements()) {
    		iu = (InfoUnit)e.nextElement();
			id = iu.getID();
			// Units 32 to 63 are always decoded as UTF8, whatever the ticket codepage. The first
			// unit with the prefix "application:" wins, and a null application matches the prefix
			// "null:".
			if (id >= 32 && id < 64) {
				s = iu.getString("UTF8");
				if (s.startsWith(application + ":")) {
					// user records in the Ticket are separated from the application by colons
					i = s.indexOf(':');
					return(s.substring(i + 1));
				}
			}
    	}
        return null;
    }

    /**
     * Returns the ID of the Logon Ticket issuing system.
     *
     * @return the ID of the Logon Ticket issuing system
     * @exception TicketException Thrown if the Ticket object is in create mode
     * or no Ticket upon this object has been set before.
     */
    public String getSystemID() throws TicketException {
    	if (mMode != MODE_VERIFY) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in verify mode.");
    	}
        if (state == 0) throw new TicketException("No Ticket set.");
		if (isEnforceVerify()) {
			if (state != 2) {
				throw new TicketException("Ticket not verified.");
			}
		}
        return sysID;
    }

    /**
     * Returns the system client of the Ticket-issuing system.
     *
     * @return System client of the Ticket-issuing system
     * @exception TicketException Thrown if the Ticket object is in create mode
     * or no Ticket upon this object has been set before.
     */
    public String getSystemClient() throws TicketException
    {
    	if (mMode !=  MODE_VERIFY) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in verify mode.");
    	}
         if (state == 0) throw new TicketException("No Ticket set.");
 		if (isEnforceVerify()) {
			if (state != 2) {
				throw new TicketException("Ticket not verified.");
			}
		}
         return sysClient;
    }

    /**
     * Returns the InfoUnit associated with the given ID. If there are two more
     * InfoUnits with the same ID in the SAP Logon Ticket, only the first one is returned.
     *
     * @param id The ID of the InfoUnit that should be returned.
     * @return The associated Infounit or null if no such InfoUnit exists.
     * @exception TicketException Thrown if the Ticket object is in create mode.
     */
    public InfoUnit getInfoUnit(int id) throws TicketException
    {
    	if (mMode != MODE_VERIFY) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in verify mode.");
    	}

    	Iterator i;
    	InfoUnit unit;
        if (state == 0) throw new TicketException("No Ticket set.");
 		if (isEnforceVerify()) {
			if (state != 2) {
				throw new TicketException("Ticket not verified.");
			}
		}
    	i = infoUnits.iterator();
    	while (i.hasNext()) {
    		unit = (InfoUnit)i.next();
    		if (unit.getID() == id) {
    			return unit;
    		}
    	}
    	return null;
    }

    /**
     * Returns an Enumeration of all InfoUnits contained in this SAP Logon Ticket.
     *
     * @return Enumeration of InfoUnits of this SAP Logon Ticket.
     * @exception TicketException Thrown if the Ticket object is in create mode.
     */
    public Enumeration getInfoUnits() throws TicketException {

    	if (mMode !=  MODE_VERIFY) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in verify mode.");
    	}
        if (state == 0) throw new TicketException("No Ticket set.");
		if (isEnforceVerify()) {
			if (state != 2) {
				throw new TicketException("Ticket not verified.");
			}
		}
        return infoUnits.elements();
    }

	/**
	 * Returns a printable representation of the SAP Logon Ticket, even if it has not yet
	 * been set or verified.
	 *
	 * @return a printable representation.
	 */
	public String toString() {
		StringBuffer s = new StringBuffer("Ticket ");
		InfoUnit unit;
		Iterator i;

		if (state != 0) {
			if (state == 2) {
				s.append("[verified]\n");
			} else {
				s.append("[initialized]\n");
			}
			s.append("  Ticket Version  = " + version + "\n");
			s.append("  Ticket Codepage = " + codepage + " (Encoding=" + encoding + ")\n");
			s.append("  User = " + user + "\n");
			s.append("  Issuing System ID     = " + sysID + "\n");
			s.append("  Issuing System Client = " + sysClient + "\n");
			s.append("  Creation Time = " + createTime + "\n");
			s.append("  Valid Time    = " + validTime + " h " + validTimeMin + " min" + "\n");
			if(startTime != null && endTime != null) {
                s.append("  Valid from   " + startTime.getTime() + "   until   " + endTime.getTime() + "\n");
			}
			// This expects a signature unit to have been read, so derSignature is set.
			s.append("  Signature (length=" + derSignature.length + " bytes)\n");
	
			i = infoUnits.iterator();
			while (i.hasNext()) {
				unit = (InfoUnit)i.next();
				appendInfoUnit(unit, s);
			}
		} else {
			s.append("[not initialized]\n");
		}
		return s.toString();
	}

	/**
	 * Appends a printable description of one InfoUnit to a StringBuffer.
	 *
	 * @param unit The InfoUnit
	 * @param s    The StringBuffer
	 */
	private void appendInfoUnit(InfoUnit unit, StringBuffer s) {
		// Only named units print their content, decoded with the platform default charset.
		byte[] content = unit.getContent();
		String name;
		int infoUnitId = unit.getID();
		switch (infoUnitId) {
			case 32:
				name = "portal_user";
				break;
			case 136:
				name = "authscheme";
				break;
			case 16:
				name = "recipient_sid";
				break;
			case 15:
				name = "recipient_client";
				break;
			default:
				name = null;
			break;
		}
		if (name != null) {
			if (content != null) {
				s.append(
					  "  InfoUnit id="
					+ unit.getID()
					+ ", name="
					+ name
					+ ", content="
					+ new String(content)
					+ ", length="
					+ content.length
					+ "\n");
			} else {
				s.append("  InfoUnit id=" + unit.getID() + ", name=" + name + "\n");
			}
		} else {
			if (content != null) {
				s.append("  InfoUnit id=" + unit.getID() + ", length=" + content.length + "\n");
			} else {
				s.append("  InfoUnit id=" + unit.getID() + "\n");
			}
		}
	}

    /**
     * This static method reads a SAP Logon Ticket from an InputStream.
     *
     * @param in The InputStream to read the Ticket from
     * @exception Exception Thrown if the InputStream couldn't be parsed.
     */
    public static Ticket readTicket(InputStream in) throws Exception
    {
        Ticket ticket = new Ticket();
        ticket.setTicket(in);
        return ticket;
    }

	/**
	 * This method sets the trusted certificates to be used for signature verification
	 * of SAP Logon Tickets.
	 *
	 * @param certs Array of trusted certificate.
	 */
	public void setCertificates(java.security.cert.X509Certificate[] certs) {
		// The array is copied, so later changes to the caller's array do not alter the trusted
		// set; the certificate objects themselves are shared. A null array throws
		// NullPointerException.
		trustedCerts = new java.security.cert.X509Certificate[certs.length];
		for (int i = 0; i < certs.length; i++) {
			trustedCerts[i] = certs[i];
		}
	}

	/**
	 * This method extracts all certificates (java.security.cert.X509Certificate) from
	 * an IAIK keystore. They will be used for signature verification
	 * of SAP Logon Tickets. Note that TRUSTED certificates must be added as &quot;Exported
	 * Certificates&quot; into the KeyStore, not &quot;Key Pairs&quot;.
	 *
	 * @param keyStoreName The name of the keystore.
	 * @param pass         The keystore's password.
	 */
	public void setCertificates(String keyStoreName, char[] pass) throws Exception {
		InputStream in = new FileInputStream(keyStoreName);
			   KeyStore ks = KeyStore.getInstance("IAIKKeyStore", "IAIK");
		   ks.load(in, pass);
		   setCertificates(getCertsFromKeyStore(ks));
		   in.close();
   }

	/**
	 * This method extracts all certificates (java.security.cert.X509Certificate) from
	 * a keystore. They will be used for signature verification of SAP Logon Tickets.
	 * Note that TRUSTED certificates must be added as &quot;Exported Certificates&quot; into
	 * the KeyStore, not &quot;Key Pairs&quot;.
	 *
	 * @param keyStoreName The name of the keystore.
	 * @param keyStoreType Type of keystore. Valid values are 0 (IAIK keystore)
	 * and 2 (Java keystore).
	 * @param pass         The keystore's password.
	 */
	public void setCertificates(String keyStoreName, int keyStoreType, char[] pass)
		throws Exception
	{
		InputStream in;

		in = new FileInputStream(keyStoreName);
		setCertificates(in, keyStoreType, pass);
	}

	/**
	 * This method extracts all certificates (java.security.cert.X509Certificate) from
	 * a keystore. They will be used for signature verification of SAP Logon Tickets.
	 * Note that TRUSTED certificates must be added as &quot;Exported Certificates&quot; into
	 * the KeyStore, not &quot;Key Pairs&quot;.
	 *
	 * @param keyStoreInputStream The InputStream for reading the keystore from.
	 * @param keyStoreType Type of keystore. Valid values are 0 (IAIK keystore)
	 * and 2 (Java keystore).
	 * @param pass         The keystore's password.
	 */
	public void setCertificates(InputStream keyStoreInputStream, int keyStoreType, char[] pass)
			throws Exception
	{
		KeyStore ks = null;

		// Type 0 selects IAIK and type 2 selects JKS from the SUN provider. Any other value is
		// rejected before the stream is read.
		if (keyStoreType == 0) {
			ks = KeyStore.getInstance("IAIKKeyStore", "IAIK");
		} else {
			if (keyStoreType == 2) {
				ks = KeyStore.getInstance("JKS", "SUN");
			} else {
				throw new IllegalArgumentException("Unknown keystore type");
			}
		}
		ks.load(keyStoreInputStream, pass);
		setCertificates(getCertsFromKeyStore(ks));
		// On success, the caller's stream is closed here.
		keyStoreInputStream.close();
	}
    
	/**
	 * Returns the certificate used to sign this SAP Logon Ticket. The certificate
	 * is returned as a IAIK X509Certificate object.<br>
	 * Note that the certificate returned is the certificate used for signing
	 * the ticket. It can not be used to identify the user contained in the
	 * ticket. (For authentication, use  {@link #getUser()})
	 *
	 * @return The certificate used to sign this SAP Logon Ticket; a iaik.x509.X509Certificate.
	 * @exception TicketException Thrown if the current instance of TicketVerifier is in create mode.
	 */
	public X509Certificate getSignerCertificate() throws TicketException
	{
		X509Certificate iaikCertificate;
		java.security.cert.X509Certificate cert = getSignerCert();
		// An IAIK certificate is returned as is; any other implementation is re-parsed from its
		// DER encoding.
		if (cert instanceof X509Certificate) {
			iaikCertificate = (X509Certificate)cert;
		} else {
			try {
				iaikCertificate = new X509Certificate(cert.getEncoded());
			} catch (java.security.cert.CertificateException e) {
				myLoc.traceThrowableT(Severity.DEBUG, e.getMessage(), e);
				throw new TicketException(e.getMessage());
			}
		}
		return(iaikCertificate);
	}

	/**
	 * Returns the certificate used to sign this SAP Logon Ticket. The certificate
	 * is returned as a X509Certificate object.<br>
	 * Note that the certificate returned is the certificate used for signing
	 * the ticket. It can not be used to identify the user contained in the
	 * ticket. (For authentication, use  {@link #getUser()})
	 *
	 * @return The certificate used to sign this SAP Logon Ticket; a java.security.cert.X509Certificate.
	 * @exception TicketException Thrown if the current instance of TicketVerifier is in create mode.
	 */
	public java.security.cert.X509Certificate getSignerCert() throws TicketException
    {
    	if (mMode != MODE_VERIFY) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in verify mode.");
    	}
    	// Requires state 2 even when isEnforceVerify() is false.
    	if (state != 2) throw new TicketException("Ticket not verified.");
    	return signerCert;
    }

    /**
	 * If this instance of the class Ticket is in "create" mode, a new SAP Logon Ticket can be created
	 * using a key pair that has been previously set with this method. Make
	 * sure that this keypair matches the certificate of the ticket!
	 *
	 * @param key       the private key for signing the ticket
	 * @param cert      the corresponding certificate. The certificate must have the
	 * same consistence as the keypair, as there will be no validation of this certificate
	 * in this class.
	 */
	public void setPrivateKeyPair(PrivateKey key, X509Certificate cert) {
		sKey = key;
		mCert = cert;
	}

    /**
     * Keystore settings and key material used for signing in "create" mode.
	 *
	 * @see #setKeystore(String)
	 */
	private char[] keystorePass;

	private String keypairAlias;
	
	private int keystoreType;

	private String keystoreFilename;

	private PrivateKey sKey;

	private X509Certificate mCert;

    /**
     * Returns true if this SAP Logon Ticket is still valid.<br>
     * This method does <b>not</b> verify the signature of the SAP Logon Ticket.
     *
     * @return true if the SAP Logon Ticket is still valid
     */
    public boolean isValid() 
    {
		Calendar now = Calendar.getInstance(new java.util.SimpleTimeZone(0, "GMT"));
		// after and before are strict, so the ticket counts as invalid exactly at startTime and at
		// endTime. Calendar.after and before return false for a null argument, so with no ticket
		// set this returns false without throwing.
		boolean isAlreadyValid = now.after(startTime);
		boolean isStillValid = now.before(endTime);
		if (myLoc.beInfo()) {
			if (!isAlreadyValid) {
                myLoc.infoT("Ticket not valid until " + startTime.getTime());
			}
			if (!isStillValid) {
                myLoc.infoT("Ticket expired on " + endTime.getTime());
			}
		}
		if (isAlreadyValid && isStillValid) {
            // This flag lets verify() skip its own time window check. Only a successful call sets
            // it.
            isTicketValidChecked = true;
        }
		return isAlreadyValid && isStillValid;
    }

    /**
     * Returns true if this SAP Logon Ticket is still valid, and taking
     * a <em>tolerance</em> servers shift in account.<br>
     * This method does <b>not</b> verify the signature of the SAP Logon Ticket.
     *
     * @param tolerance The tolerated time deviation in minutes.
     * @return true if the SAP Logon Ticket is still valid
     */
    public boolean isValid(int tolerance)
    {
		Calendar now = Calendar.getInstance(new java.util.SimpleTimeZone(0, "GMT"));
		Calendar calcTime = (Calendar)now.clone();

		// The window widens by the tolerance on both ends. With tolerance 5 and startTime 10:00, a
		// current time of 09:57 passes because 10:02 is after start. With endTime 12:00, a current
		// time of 12:03 passes because 11:58 is before end. A negative tolerance narrows the
		// window instead.
		now.add(Calendar.MINUTE,-tolerance);
		calcTime.add(Calendar.MINUTE,tolerance);
		boolean isAlreadyValid = calcTime.after(startTime);
		boolean isStillValid = now.before(endTime);
		if (myLoc.beInfo()) {
			if (!isAlreadyValid) {
                myLoc.infoT("Ticket is not valid until " + startTime.getTime());
			}
			if (!isStillValid) {
                myLoc.infoT("Ticket has expired on " + endTime.getTime());
			}
		}
		if (isAlreadyValid && isStillValid) {
            isTicketValidChecked = true;
        }
		return isAlreadyValid && isStillValid;
    }
	
	/**
	 * Set only by a successful isValid call; nothing in this class sets it back to false.
	 */
	private boolean isTicketValidChecked = false;
	
		/**
	 * The trusted certificates issued by the given issuer (RFC 2253 name) with the given serial
	 * number; null if there is none (or no trusted certificates are set).
	 */
	private static java.security.cert.X509Certificate[] findCertificates(
			java.security.cert.X509Certificate[] trusted, String issuerName, java.math.BigInteger serialNumber) {
		// Returns null when no trusted certificates were set or the signer lacks issuer or serial
		// data; verify() treats this as "not found".
		if (trusted == null || issuerName == null || serialNumber == null) {
			return null;
		}
		// X500Principal compares names in canonical form, so spelling differences in an RFC 2253
		// name, such as spacing, do not prevent a match.
		javax.security.auth.x500.X500Principal issuer = new javax.security.auth.x500.X500Principal(issuerName);
		java.util.ArrayList found = new java.util.ArrayList();
		for (int i = 0; i < trusted.length; i++) {
			// Both the serial number and the issuer must match, and null entries are skipped.
			// Several certificates can match, and verify() tries each one in turn.
			if (trusted[i] != null && serialNumber.equals(trusted[i].getSerialNumber())
					&& issuer.equals(trusted[i].getIssuerX500Principal())) {
				found.add(trusted[i]);
			}
		}
		if (found.isEmpty()) {
			return null;
		}
		return (java.security.cert.X509Certificate[]) found.toArray(new java.security.cert.X509Certificate[found.size()]);
	}

	/**
	 * Verifies the signature of the SAP Logon Ticket.<br>
	 * Unless a successful call of {@link #isValid()} or {@link #isValid(int)} has already
	 * checked the validity period, this method furthermore tests if the ticket is already
	 * valid and not yet expired, and throws TicketExpiredException if the ticket is in the
	 * wrong time window.
	 *
	 * @exception CertificateException Indicates a problem with one of the certificates.
	 * @exception NoSuchAlgorithmException If a hash algorithm is not supported in the used
	 * security providers.
	 * @exception InvalidKeyException If we couldn't create a new signature engine because
	 * of a wrong key.
	 * @exception NoSuchProviderException If a cryptoraphic service provider was not found.
	 * @exception SignatureException Indicates a wrong signature.
	 * @exception CodingException Indicates that the SignedData object
	 * does not contain a SignedData structure, e.g. it contains another PKCS#7
	 * structure.
	 * @exception PKCSParsingException Indicates a parsing error in the SignedData
	 * objects.
	 * @exception TicketException Indicates that the signer's certificate could not
	 * be validated or that the ticket is not valid at the current time.
	 */
	public void verify()
		throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException,
			java.security.cert.CertificateExpiredException, java.security.cert.CertificateNotYetValidException,
			CodingException,
			PKCSParsingException, TicketException, Exception
	{
		if (mMode != MODE_VERIFY) {
			throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in verify mode.");
		}
		AlgorithmID[] algIDs =
			new AlgorithmID[] {
				AlgorithmID.sha1, AlgorithmID.md5 };
		SignedData signedData = new SignedData(tbsData, algIDs);
		ByteArrayInputStream bais = new ByteArrayInputStream(derSignature);
		ContentInfo ci = new ContentInfo(bais);
		ObjectID id = ci.getContentType();

		if (!id.equals(ObjectID.pkcs7_signedData)) {
			throw new SignatureException("SignedData expected as signature (got " + id + ")");
		}
		try {
			signedData.decode(ci.getContentInputStream());
		} catch (IOException ex) {
			// ignored
		}
		if (myLoc.beDebug()) {
			myLoc.debugT("\n--- SignedData Object ---\n" + signedData + "\n");
			myLoc.debugT("\n--- Certificates ---\n");
			java.security.cert.X509Certificate[] certs = ((iaik.pkcs.pkcs7.SignedDataStream)signedData).getCertificates();
			if (certs != null) {
				for (int i = 0; i < certs.length; i++) {
					myLoc.debugT(certs[i].toString());
				}
			}
			myLoc.debugT("\n--- Signers ---\n");
			SignerInfo[] signer = ((iaik.pkcs.pkcs7.SignedDataStream)signedData).getSignerInfos();
			if (signer != null) {
				for (int i = 0; i < signer.length; i++) {
					myLoc.debugT(signer[i].toString());
				}
			}
		}
		SignerInfo[] signers;
		signers = ((iaik.pkcs.pkcs7.SignedDataStream)signedData).getSignerInfos();
		if (signers == null || signers.length == 0) {
			throw new SignatureException("Ticket signature contains no signer information.");
		}
		if (signers != null) {
			MessageDigest md = null;
			byte[] digest_data = null;
			Signature dsa = null;
			boolean verify_ok = false;
			// Every signer must verify against at least one trusted certificate. A single failing
			// signer aborts with SignatureException, even if others succeeded.
			for (int i = 0; i < signers.length; i++) {
			
				// PART 1: Get the candidate verification certificates by issuer and serial number
				signerCert = null;
				IssuerAndSerialNumber isn = signers[i].getIssuerAndSerialNumber();
				// get the signing algorithm
				String encryptAlgoName = signers[i]
						.getDigestEncryptionAlgorithm().getName();
				java.security.cert.X509Certificate[] certificates = findCertificates(
						trustedCerts,
						isn.getIssuer().getName(), isn.getSerialNumber());
				// A signer whose issuer and serial number match no trusted certificate fails
				// immediately; no other certificate is tried for it.
				if (certificates == null) {
					throw new SignatureException(
							"Certificate (Issuer=\""
									+ isn.getIssuer()
									+ "\", S/N="
									+ isn.getSerialNumber()
									+ ") not found.");
				}
				verify_ok = false;
				for (int c = 0; c < certificates.length; c++) {
					signerCert = certificates[c];

					// PART2: if DSA use RAW Method for verification
					encryptAlgoName = encryptAlgoName.toLowerCase();
					// DSA with SHA is verified by hand with RawDSA, mirroring signTicket. All
					// other algorithms go through the IAIK SignedData verification below.
					if ((-1 != encryptAlgoName.indexOf("dsa")) && (-1 != encryptAlgoName.indexOf("sha"))) {
						md = MessageDigest.getInstance(signers[i].getDigestAlgorithm().getName());
						md.update(tbsData);
						digest_data = md.digest();
						Attribute[] attr = signers[i].getAuthenticatedAttributes();
						// The verify path reads the message digest from attr[2], which relies on
						// signTicket writing contentType, signingTime and messageDigest in that
						// order. Component 1 of that Attribute SEQUENCE is its SET of values, and
						// the first value is the OCTET STRING holding the digest.
						SEQUENCE msDigest = (SEQUENCE)attr[2].toASN1Object();
						OCTET_STRING osDigest = (OCTET_STRING)((SET)msDigest.getComponentAt(1)).getComponentAt(0);
						// The content digest is checked first. A mismatch throws before any
						// certificate's key is tried, so trying further certificates cannot
						// succeed.
						if (CryptoUtils.equalsBlock(osDigest.getWholeValue(), digest_data) == false) {
							throw new TicketVerifyException("Ticket signature not ok. Message digest in authenticated attributes doesn't match.");
						}
						if(null != attr && attr.length > 0) {
							SET set = new SET();
			
							// The attributes are re-encoded as a SET in the order received, and
							// SHA is then applied to that DER encoding. This must reproduce the
							// bytes signTicket hashed via ASN.createSetOf; any other encoding
							// makes a genuine ticket fail to verify.
							for (int j = 0; j < attr.length; j++) {
								if (myLoc.beDebug()) {
									myLoc.debugT("attr[" + j + "] = " + attr[j]);
								}
								set.addComponent(attr[j].toASN1Object());
							}
							
							digest_data = DerCoder.encode(set);
						}
						
						
						md.reset();
						md.update(digest_data);
						digest_data = md.digest();
						// RawDSA takes an already computed digest, so the SHA over the attribute
						// encoding is done above rather than by the Signature engine.
						dsa = Signature.getInstance("RawDSA");
						dsa.initVerify(signerCert.getPublicKey());
						dsa.update(digest_data);
						verify_ok = dsa.verify(signers[i].getEncryptedDigest());
						if (myLoc.beDebug()) {
							myLoc.debugT("\n>>> DSA-Verify = " + verify_ok + "\n");
						}
						// The first certificate that verifies wins and stays in signerCert.
						if (verify_ok == true) {
							break;
						}
					} else {
						// A SignatureException only means this certificate did not match, and the
						// next candidate is tried. Any other exception propagates out of verify().
						try {
							((iaik.pkcs.pkcs7.SignedDataStream)signedData).verify(signerCert.getPublicKey(), i);
							verify_ok = true;
							break;
						} catch (SignatureException ex) {
							if (myLoc.beDebug()) {
								myLoc.traceThrowableT(Severity.DEBUG,
										"Certificate: " + signerCert + " failed to verify signature.", ex);
							}
						}
					}
				}
				if (!verify_ok) {	
					category.errorT(myLoc,"The verification of ticket signature failed against all certificates in the TicketKeystore. " +
												"Please check if the certificates are imported correctly into the TicketKeystore.");
					throw new SignatureException("The verification of ticket signature failed "+
										"against all certificates in the TicketKeystore.");
				}
			}
		}
		// The window check is skipped once isValid succeeded on this instance. Here the boundaries
		// are accepted: a current time exactly equal to startTime or endTime passes, whereas
		// isValid rejects both.
		if(false == isTicketValidChecked) {
            Calendar currentTime = Calendar.getInstance(new java.util.SimpleTimeZone(0, "GMT"));
			if (currentTime.before(startTime)) {
				throw new TicketExpiredException("Ticket not valid until " + startTime.getTime());
			}
			if (currentTime.after(endTime)) {
				throw new TicketExpiredException("Ticket expired " + endTime.getTime());
			}
		}
		// State 2 unlocks the getters when isEnforceVerify() is true, and is required by
		// getSignerCert regardless.
		state = 2;								// ticket verified
		// never true
		if ("GMT".equals("")) {
			throw new java.security.cert.CertificateNotYetValidException("");
		}
	}

	/**
	 * Adds an InfoUnit to the SAP Logon Ticket.
	 *
	 * @param id the infounit to be added
	 * @exception TicketException thrown if this object is not in create mode.
	 */
	public void setInfoUnit(InfoUnit id) throws TicketException {

    	if (mMode != MODE_CREATE) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in create mode.");
    	}
		infoUnits.add(id);
	}

	/**
	 * Sets the user ID.
	 *
	 * @param strUser     the user ID
	 *
	 * @exception TicketException thrown if this object is not in create mode.
	 */
	public void setUser(String strUser) throws TicketException {

    	if (mMode != MODE_CREATE) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in create mode.");
    	}
		user = strUser;
	}
	
    /**
     * Sets the user ID. Alias for setUser(java.lang.String user)
     *
     * @param strUser     the user ID
     *
     * @exception TicketException thrown if this object is not in create mode.
     */
    public void setUserIdent(String strUser) throws TicketException {

        if (mMode != MODE_CREATE) {
            throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in create mode.");
        }
        user = strUser;
    }

	/**
	 * Set the system ID to be embedded into the SAP Logon Ticket.
	 *
	 * @param sysID the system ID
	 *
	 * @exception TicketException thrown if this object is not in create mode.
	 */
	public void setSystemID(String sysID) throws TicketException {

    	if (mMode != MODE_CREATE) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in create mode.");
    	}
		this.sysID = sysID;
	}

	/**
	 * Sets the the system client to be embedded into the SAP Logon Ticket.
	 *
	 * @param sysClient the system client
	 *
	 * @exception TicketException thrown if this object is not in create mode.
	 */
	public void setSystemClient(String sysClient) throws TicketException {

    	if (mMode != MODE_CREATE) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in create mode.");
    	}
		this.sysClient = sysClient;
	}

	/**
	 * Sets the number of hours the SAP Logon Ticket is valid.
	 *
	 * @param hours the number of hours the Ticket will be valid.
	 *
	 * @exception TicketException thrown if this object is not in create mode.
	 */
	public void setValidTime(int hours) throws TicketException {

    	if (mMode != MODE_CREATE) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in create mode.");
    	}
		validTime = hours;
	}

	/**
	 * Sets jthe number of minutes the SAP Logon Ticket is valid.
	 *
	 * @param min the number of minutes the Ticket will be valid (0 to 59).
	 *
	 * @exception TicketException thrown if this object is not in create mode
	 * or the minutes are out of range.
	 */
	public void setValidTimeMin(int min) throws TicketException {

		if (mMode != MODE_CREATE) {
			throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in create mode.");
		}
		// Minutes are limited to 0–59, while hours in setValidTime have no range check.
		if (min >= 0 && min <= 59) {
			validTimeMin = min;
		} else {
			throw new TicketException("Invalid argument format. Minutes must be between 0 and 59.");
		}
	}

	/**
	 * Sets the keystore type.
	 *
	 * @param type 0 for an IAIK keystore ("IAIKKeyStore") or 2 for a Java keystore ("JKS").
	 */
	public void setKeystoreType(int type) {
		keystoreType = type;
	}

	/**
	 * Sets the keystore name. The default is "mysapDefault.iks" in the current directory.
	 *
	 * @param Filename the keystore's filename
	 */
	public void setKeystore(String Filename) throws IOException
    {
		keystoreFilename = Filename;
	}

	/**
	 * Sets the keystore password.
	 *
	 * @param passwd the keystore's password
	 */
	public void setKeystorePass(char[] passwd) {
		// The password is copied, so the caller may clear its own array afterwards; null throws
		// NullPointerException.
		keystorePass = new char[passwd.length];
		System.arraycopy(passwd, 0, keystorePass, 0, passwd.length);
	}
    
    /**
     * Sets the alias entry for the keystore. This parameter defines which
     * entry in the keystore is to be used for signing.
     *
     * @param alias the keystore's alias
     */
    public void setKeyPairAlias(String alias) {
        keypairAlias = alias;
    }
    
	/**
	 * This method creates a Logon Ticket containing the values set in the actor methods, and
	 * that has been signed by the default private key (or set) with the corresponding certificate.
	 *
	 * @exception TicketException thrown if this object is not in create mode.
	 *
	 * @exception UnsupportedEncodingException ...
	 * @exception IOException ...
	 */

	public void create() throws com.sap.security.api.ticket.TicketException, java.io.UnsupportedEncodingException, java.io.IOException {
		int i=0;
		int iIuLen = 0;
		byte[] iuLen = new byte[2];
		byte[] InfoUnitContent = null;
		InfoUnit infoUnit = null;

    	if (mMode != MODE_CREATE) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in create mode.");
    	}

        // create the Ticket bytes
        ByteArrayOutputStream ticketStream = new ByteArrayOutputStream();
        ticketStream.write(2);              // write version 2

        // set codepage
		encoding = System.getProperty("com.sap.security.ticket.codepage");
		if (null == encoding) {
			// The Default Encoding.
			encoding = "1100";
		}
        if (null == (String)codepageEncoding.get(encoding)) {
            throw new UnsupportedEncodingException(
                "SAP codepage " + encoding + " is unknonwn or not supported.");
        }
        
        // write codepage
        OutputStreamWriter cpwriter = new OutputStreamWriter(ticketStream, "ISO8859_1");

        cpwriter.write(encoding);
        cpwriter.flush();

        // create the InfoUnits and write them into the ticket stream
        encodeInfoUnits();

        Object[] ius = infoUnits.toArray();
        for (i = 0; i < ius.length; i++) {
            infoUnit = (InfoUnit) ius[i];
            InfoUnitContent = infoUnit.getContent();

            // Length
            iIuLen = InfoUnitContent.length;
            // Lengths are two bytes, big-endian, and only the low 16 bits are kept. For example,
            // 300 bytes gives iuLen[0]=1 and iuLen[1]=44.
            iuLen[1] = (byte) (iIuLen % 256);
            iIuLen /= 256;
            iuLen[0] = (byte) (iIuLen % 256);
            // Now write it into the stream
            // ID
            ticketStream.write(infoUnit.getID());
            ticketStream.write(iuLen);
            ticketStream.write(InfoUnitContent);
        }
        ticketStream.flush();

		try {
	        // These are all bytes before the signature unit: version, codepage and units.
	        // setTicket rebuilds this same sequence for verification.
	        tbsData = ticketStream.toByteArray();
			signTicket();
        } catch (InvalidSignParameterException ispe) {
			String msg = "Ticket signing failed with Exception \"InvalidSignParameterException\". \n" +
					"This indicates incorrect parameters that this instance of class Ticket \n" +
					"has been initialized with. Please check the following parameters:\n" +
					"System.property \"com.sap.security.ticket.keystore\"=" + 
					System.getProperty("com.sap.security.ticket.keystore");
			myLoc.traceThrowableT(Severity.ERROR, M_CREATE, msg, ispe);
        	throw ispe;
        } catch (NoSuchAlgorithmException nsae) {
			String msg = "One of the algorithms used in the ticket signing facility is not supported \n" +
					"by the underlying Security Provider.\n";
			myLoc.traceThrowableT(Severity.ERROR, M_CREATE, msg, nsae);
        	throw new TicketException(msg);
        } catch (CertificateException ce) {
            String msg = "The certificate couldn't be parsed.";
			myLoc.traceThrowableT(Severity.ERROR, M_CREATE, msg, ce);
            throw new TicketException(msg);
        } catch (InvalidKeyException ike) {
            String msg = "The private key couldn't be parsed.";
			myLoc.traceThrowableT(Severity.ERROR, M_CREATE, msg, ike);
            throw new TicketException(msg);
        } catch (NoSuchProviderException nspe) {
            String msg = "Security provider not configured.";
			myLoc.traceThrowableT(Severity.ERROR, M_CREATE, msg, nspe);
            throw new TicketException(msg);
        } catch (CodingException ce) {
            String msg = "Encoding error.";
			myLoc.traceThrowableT(Severity.ERROR, M_CREATE, msg, ce);
            throw new TicketException(msg);
		} catch (PKCSException ce) {
			String msg = "Encoding error.";
			myLoc.traceThrowableT(Severity.ERROR, M_CREATE, msg, ce);
			throw new TicketException(msg);
		}
		
		// The signature unit is appended only after signing, so it is never part of the signed
		// data. setTicket skips ID 255 for the same reason.
		ticketStream.write(255);										// write signature InfoUnit start

		iIuLen = derSignature.length;									// Calc Lengths
        iuLen[1] = (byte)((iIuLen) % 256);
		iIuLen = iIuLen / 256;
		iuLen[0] = (byte)((iIuLen) % 256);
        ticketStream.write(iuLen);

        ticketStream.write(derSignature);							// now write encoded signature

        // encode base64
        byte[] rawTicket = ticketStream.toByteArray();
		// mTicket is filled only here and in setTicket(String); the byte and stream variants leave
		// it unchanged.
		mTicket = Base64.encode(rawTicket);
		state = 3;
    }
    
    protected void signTicket() throws InvalidSignParameterException, TicketException, IOException, 
					    					NoSuchAlgorithmException, java.security.cert.CertificateException,
					    					InvalidKeyException, NoSuchProviderException, PKCSException, CodingException {
		KeyStore keystore = null;
		IssuerAndSerialNumber ias = null;
		SignerInfo sinfo = null;
		Attribute[] authAttribs = null;
		ChoiceOfTime cot = null;
		String keystoreIS = null;
		if (mMode != MODE_CREATE) {
			throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in create mode.");
		}

		// The keystore is read only when setPrivateKeyPair has not supplied both key and
		// certificate.
		if (mCert == null || sKey == null) {
			 keystoreIS = keystoreFilename;
			if (keystoreIS == null) {
				  // This default file name is resolved against the current working directory.
				  keystoreIS = "mysapDefault.iks";
			}
			try {
				java.security.cert.X509Certificate cert = null;

				// keystoreType defaults to 0, so without setKeystoreType an IAIK keystore is
				// expected.
				if (keystoreType == 0) {
					keystore = KeyStore.getInstance("IAIKKeyStore", "IAIK");
				} else {
					if (keystoreType == 2) {
						keystore = KeyStore.getInstance("JKS", "SUN");
					} else {
						throw new IllegalStateException(
							"This is not an allowed keystore: " + keystoreType);
					}
				}
				FileInputStream ksIn = new FileInputStream(keystoreIS);
				try {
					// The stream is closed even when loading fails.
					keystore.load(ksIn, keystorePass);
				} finally {
					ksIn.close();
				}
				cert = (java.security.cert.X509Certificate) keystore.getCertificate(keypairAlias);
				if (keystoreType == 0) {
					mCert = (X509Certificate)cert;
				} else {
					if (keystoreType == 2) {
						// JKS certificates are re-parsed from their DER encoding into the IAIK
						// type that IssuerAndSerialNumber and CON_SPEC use.
						mCert = new X509Certificate(cert.getEncoded());
					}
				}
				sKey = (PrivateKey) keystore.getKey(keypairAlias, keystorePass);
			} catch (GeneralSecurityException e) {
				InternalUMFactory.CATEGORY.errorT(myLoc, "An internal error occurred during SAP logon ticket creation.");
				String msg = "An error occurred while accessing the ticket keystore.";
				myLoc.traceThrowableT(Severity.ERROR, M_SIGN_TICKET, msg, e);
				throw new InvalidSignParameterException(msg);
			}
		}
		if (sKey == null) {
			throw new TicketException(
				"Private key for signing with alias '"
					+ keypairAlias
					+ "' couldn't be retrieved from keystore "
					+ keystoreIS
					+ ".");
		}
		if (mCert == null) {
			throw new TicketException(
				"certificate for signing with alias '"
					+ keypairAlias
					+ "' couldn't be retrieved from keystore "
					+  keystoreIS
					+ ".");
									}
        ias = new IssuerAndSerialNumber(mCert);
        sinfo = new SignerInfo(ias, AlgorithmID.sha, sKey);
        // Exactly three attributes are written, and the messageDigest attribute must stay at index
        // 2, because verify() reads it as attr[2].
        authAttribs = new Attribute[3];
        cot = new ChoiceOfTime();
        authAttribs[0] = new Attribute(ObjectID.contentType, new ASN1Object[] {ObjectID.pkcs7_data});
		authAttribs[1] = new Attribute(ObjectID.signingTime, new ASN1Object[] {cot.toASN1Object()});

		
		// Only DSA keys can sign; any other key algorithm ends creation with TicketException.
		if ("DSA".equals(sKey.getAlgorithm())) {

			MessageDigest md = null;
			byte[] firstDigest = null;
			byte[] secondDigest = null;
			byte[] signedRawData = null;
			ObjectID objID = null;
			Signature dsa = null;
			ASN1Object asnSignedInfoCpy = null;
			md = MessageDigest.getInstance("SHA");
			SEQUENCE signedData = new SEQUENCE(false);
			md.update(tbsData);
			firstDigest = md.digest();
			// The messageDigest attribute is the SHA digest of tbsData, which verify() compares
			// first.
			authAttribs[2] = new Attribute(ObjectID.messageDigest, new ASN1Object[] {new OCTET_STRING(firstDigest)});
			sinfo.setAuthenticatedAttributes(authAttribs);
			// This follows PKCS#7: the signature covers the SHA digest of the DER SET OF the
			// authenticated attributes, not the ticket bytes directly. The ticket bytes are bound
			// through the messageDigest attribute. verify() rebuilds this same value before
			// calling RawDSA.
			secondDigest = DerCoder.encode(ASN.createSetOf((ASN1Type[]) authAttribs));
			md.reset();
			md.update(secondDigest);
			// The Java engine is only obtained when the native path will not be used.
			if (!useNative || nativeSigner == null) {
				dsa = Signature.getInstance("RawDSA");
			}
			try {
				byte[] b = md.digest();
				if (useNative && nativeSigner != null) { 
					// The static native method is invoked with the digest, the private key and the
					// public key, and returns the signature bytes. Any failure here, reflective or
					// cryptographic, becomes a TicketException, with no fallback to the Java
					// engine.
					signedRawData = (byte[])nativeSigner.invoke(null, new Object[] { b, sKey, mCert.getPublicKey() });
				} else {
					dsa.initSign(sKey);
					dsa.update(b);
					signedRawData = dsa.sign();
				}
			} catch (Exception e) {
				InternalUMFactory.CATEGORY.errorT(myLoc, "An internal error occurred during SAP logon ticket creation.");
				String msg = "An error occurred while signing a new SAP logon ticket.";
				myLoc.traceThrowableT(Severity.ERROR, M_SIGN_TICKET, msg, e);
				throw new TicketException(msg);
			}

			sinfo.setEncryptedDigest(signedRawData);
			objID = new ObjectID("1.2.840.10040.4.3", "DSAwithSHA1");
			asnSignedInfoCpy = sinfo.toASN1Object();
			OCTET_STRING osSignature = new OCTET_STRING(signedRawData);
			ConstructedType ctSignedInfo = (ConstructedType) asnSignedInfoCpy;
			// Definite lengths are required so that the result is DER.
			ctSignedInfo.setIndefiniteLength(false);

			// re-write digest encryption algorithm identifier and the signature
			SEQUENCE digestAlgorithmIdentifier = new SEQUENCE(false);
			digestAlgorithmIdentifier.addComponent(objID);
			digestAlgorithmIdentifier.setIndefiniteLength(false);
			// SignerInfo components are version(0), issuerAndSerialNumber(1), digestAlgorithm(2),
			// authenticatedAttributes [0](3), digestEncryptionAlgorithm(4) and encryptedDigest(5).
			// Indices 4 and 5 only hold those fields because authenticated attributes are always
			// set above. The DSAwithSHA1 identifier and the raw signature replace whatever
			// SignerInfo produced.
			ctSignedInfo.setComponent(4, digestAlgorithmIdentifier);
			ctSignedInfo.setComponent(5, osSignature);
			// The content has type data and carries no content, so the signature is detached.
			// verify() supplies tbsData as the content.
			ContentInfo content_info = new ContentInfo(ObjectID.pkcs7_data);
			try {
				SET oneSigner = new SET();
				// PKCS#7 SignedData fields go in this fixed order: version 1, digestAlgorithms,
				// contentInfo, optional [0] certificates, then signerInfos.
				signedData.addComponent(new INTEGER(1));
				signedData.addComponent(ASN.createSetOf((ASN1Type[]) new AlgorithmID[] {AlgorithmID.sha1}));
				signedData.addComponent(content_info.toASN1Object());
				// include also the signing certificate (if specified)
				if (includeOwnCert) {
					myLoc.infoT(M_SIGN_TICKET, "Certificate included.");
					X509Certificate iaikCert;
					if (mCert instanceof X509Certificate) {
						iaikCert = mCert;
					} else {
						iaikCert = new X509Certificate(mCert.getEncoded());
					}
					CON_SPEC myCerts = new CON_SPEC(0, iaikCert.toASN1Object());
					signedData.addComponent(myCerts);
				}
				oneSigner.addComponent(asnSignedInfoCpy);
				signedData.addComponent(oneSigner);
			} catch (CodingException ex) {
				InternalUMFactory.CATEGORY.errorT(myLoc, "An internal error occurred during SAP logon ticket creation.");
				String msg = "An error occurred while adding the digital signature to a new new SAP logon ticket.";
				myLoc.traceThrowableT(Severity.ERROR, M_SIGN_TICKET, msg, ex);
				throw new PKCSException(msg);
			}
			// The outer ContentInfo wraps SignedData under a [0] tag; verify() checks for this
			// content type.
			SEQUENCE sqContentInfo = new SEQUENCE(false);
			sqContentInfo.addComponent(ObjectID.pkcs7_signedData);
			CON_SPEC cs = new CON_SPEC(0, signedData);
			cs.setIndefiniteLength(false);
			sqContentInfo.addComponent(cs);
			derSignature = DerCoder.encode(sqContentInfo);

		} else {
			// The ticket signing certificate does not use DSA algorithm, we need to stop processing
			if (category.beError()) {
				category.errorT(myLoc,"Ticket signing certificate does not uses DSA algorithm. Remove the ticket signing certificate " +
							"from the TicketKeystore, create new certificate that uses the DSA algorithm, and import it into the TicketKeystore.");
			
			}
			throw new TicketException("Ticket signing certificate does not uses DSA algorithm.");
		}
	}

	/**
	 * This method creates the standard SAP Logon Ticket InfoUnits from the
	 * fields set and appends them to the InfoUnit list.
	 */
	protected void encodeInfoUnits() throws IOException,TicketException {
		InfoUnit iuUser = null;
		InfoUnit iuClient = null;
		InfoUnit iuSysid = null;
		InfoUnit iuCreationTime = null;
		InfoUnit iuValidity = null;
		InfoUnit iuValidityMin = null;
		InfoUnit uiUTF8Stuff = null;
		Calendar utcCalendar = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// One writer in the ticket's codepage is reused for each unit. baos is reset after every
		// unit so the bytes do not accumulate.
		OutputStreamWriter CpWriter = new OutputStreamWriter(baos, (String) codepageEncoding.get(encoding));
        StringBuffer utcCreationTime = null;
		MessageFormat mf = null;
		Object[] objs = null;
		// User ID
		CpWriter.write(user);
		CpWriter.flush();
		iuUser = new InfoUnit(1, baos.toByteArray());
		infoUnits.add(iuUser);
		baos.reset();

		// SystemClient
		CpWriter.write(sysClient);
		CpWriter.flush();
		iuClient = new InfoUnit(2, baos.toByteArray());
		infoUnits.add(iuClient);
		baos.reset();

		// SystemID
		CpWriter.write(sysID);
		CpWriter.flush();
		iuSysid = new InfoUnit(3, baos.toByteArray());
		infoUnits.add(iuSysid);
		baos.reset();

		// Creation Time UTC
		utcCalendar = Calendar.getInstance(new java.util.SimpleTimeZone(0, "GMT"));
		if (myLoc.beDebug()) {
			myLoc.debugT("Measured date using new Calendar.getInstance (): " + utcCalendar.toString());
		}
		utcCreationTime = new StringBuffer("");
		// The year is written unpadded and the rest as two digits. For example, hour 9 becomes
		// "09". This produces the 12-character string that setTicket parses by position.
		utcCreationTime.append(utcCalendar.get(Calendar.YEAR));
		mf = new MessageFormat("{0,number,00}"); 
		objs = new Object[1];
		objs[0] =  new Integer(utcCalendar.get(Calendar.MONTH) + 1);
		utcCreationTime.append(mf.format(objs));
		objs[0] =  new Integer(utcCalendar.get(Calendar.DAY_OF_MONTH));
		utcCreationTime.append(mf.format(objs));
		objs[0] =  new Integer(utcCalendar.get(Calendar.HOUR_OF_DAY));
		utcCreationTime.append(mf.format(objs));
		objs[0] =  new Integer(utcCalendar.get(Calendar.MINUTE));
		utcCreationTime.append(mf.format(objs));
		if (myLoc.beDebug()) {
			myLoc.debugT("Created utcCreationTime string is " + utcCreationTime.toString());
		}
		// Kept for getCreationTime. startTime and endTime are not computed in create mode.
		createTime = utcCreationTime.toString();
		CpWriter.write(utcCreationTime.toString());
		CpWriter.flush();
		iuCreationTime = new InfoUnit(4, baos.toByteArray());
		infoUnits.add(iuCreationTime);
		baos.reset();

		// Check Validity field
		byte[] validity;
		// Only positive values produce units 5 and 7. A reader then defaults a missing unit to 0,
		// so setting both values to 0 yields a ticket whose start equals its end.
		if (validTime > 0) {
			validity = InfoUnit.IntToBytes(validTime);
			iuValidity = new InfoUnit(5, validity);
			infoUnits.add(iuValidity);
		}
		if (validTimeMin > 0) {
			validity = InfoUnit.IntToBytes(validTimeMin);
			iuValidityMin = new InfoUnit(7, validity);
			infoUnits.add(iuValidityMin);
		}

		// InfoUnit 10: user name in UTF-8
		uiUTF8Stuff = new InfoUnit(10, InfoUnit.jcharToUTF8(user));
		infoUnits.add(uiUTF8Stuff);
	}

    /**
     * Adds an InfoUnit to the SAP Logon Ticket. Synonym for {@link #setInfoUnit(InfoUnit)}.
     *
     * @param iu the infounit to be added
     * @exception TicketException thrown if this object is not in create mode.
     */
    public void addInfoUnit(InfoUnit iu) throws TicketException
    {
    	if (mMode != MODE_CREATE) {
    		throw new com.sap.security.api.ticket.WrongTicketModeException("This instance is not in create mode.");
    	}
        infoUnits.add(iu);
    }

    /**
     * Returns a base64-encoded SAP Logon Ticket.
     *
     * @return The ticket.
     * @exception TicketException If no ticket has been set or created.
     */
    public String getTicket() throws TicketException
    {
        if (state == 0) throw new TicketException("No Ticket set.");
        return mTicket;
    }

    /**
     * Returns the calendar of the time when the ticket becomes valid.
     *
     * @return The first time when the Ticket can be used.
     */
    public Calendar getStartValidDate() {
        // The internal Calendar is returned, so changes by the caller affect later validity
        // checks.
        return startTime;
    }

    /**
     * Returns the calendar of the time when the ticket becomes expires.
     *
     * @return The first time when the Ticket cannot be used anymore.
     */
    public Calendar getExpirationDate() {
        // The internal Calendar is returned, so changes by the caller affect later validity
        // checks.
        return endTime;
    }

    /**
     * Returns the ticket creation time; format is <em>YYYYMMDDHHMM</em>.
     *
     * @return String with format <em>YYYYMMDDHHMM</em>.
     */
    public String getCreationTime() {
        return createTime;
    }

	/**
	 * The main method for testing of the SAP Logon Ticket features.
	 *
	 *
	 * @param String args[0]: If "verify", a ticket file is taken,
	 *                        and if "create", a ticket is created
	 * @param String args[1]: The properties file to be taken.
	 */
	public static void main(String[] args) {

		if (args.length == 0) {
			System.out.println("Usage: java Ticket create|verify props=<properties file>");
			System.out.println(" Syntax of the properties file:");
			System.out.println(" Ticketfile=< file storing the ticket>");
			System.out.println(" keystore  =<keystore storing certificates for verification>");
			System.out.println(" password  =<keystore password>");
			System.exit(0);
		}
		Properties funcArgs = new Properties();
		String ticketFile = null;
		if (args[0].equalsIgnoreCase("verify")) {
			// -------------------------------------------------------------------------------
			// VERIFY
			// When in verify mode, we need a ticket file and a keystore with
			// trusted certificates to check the signing
			// -------------------------------------------------------------------------------

			try {
				// some parameter checking is in order
				funcArgs.load(new FileInputStream(args[1]));
				ticketFile = funcArgs.getProperty("Ticketfile");
				if (ticketFile == null) {
					System.out.println("ticket file in program arguments needed.");
					System.exit(1);
				}
				String keystoreFile = funcArgs.getProperty("keystore");
				if (keystoreFile == null) {
					System.out.println("keystore file in program arguments needed.");
					System.exit(1);
				}
				String keystorePass = funcArgs.getProperty("password");
				if (keystorePass == null) {
					System.out.println("keystore password in program arguments needed.");
					System.exit(1);
				}
                
				Ticket SAPLogonTicket = new Ticket();
				if (funcArgs.getProperty("debug") != null && funcArgs.getProperty("debug").equalsIgnoreCase("1")) {
					SAPLogonTicket.debug = true;
				}
				// keystore_type defaults to "SUN", which selects JKS (2); any other value selects
				// an IAIK keystore (0).
				SAPLogonTicket.setCertificates(
					keystoreFile,
					funcArgs.getProperty("keystore_type", "SUN").equalsIgnoreCase("SUN")
						? 2
						: 0,
					keystorePass.toCharArray());
				// the ticket file holds the Base64 form that create writes
				SAPLogonTicket.setTicket(new String(java.nio.file.Files.readAllBytes(new java.io.File(ticketFile).toPath()), "US-ASCII").trim());
				SAPLogonTicket.verify();
				System.out.println(SAPLogonTicket);
			} catch (Exception e) {
				System.out.println("Exception " + e + " caught in main.");
				e.printStackTrace();
				System.exit(1);
			}
		} else if (args[0].equalsIgnoreCase("create")) {
			// -------------------------------------------------------------------------------
			// CREATE
			// all the parameters are only necessary when in create mode
			// -------------------------------------------------------------------------------
			Ticket SAPLogonTicket = null;
			PrintWriter pw;
			String strValid = null;
			String strValidMin = null;
			String strpw;
			String strKeyStore;
			// By default use Java implemented signature. 
			boolean bUseNative = false;
			funcArgs = new Properties();
			try {
				// some paramer checking is in order here, too
				funcArgs.load(new FileInputStream(args[1]));
				strpw = funcArgs.getProperty("password");
				if (strpw != null) {
					System.setProperty("mysapDefault.keystorepass", strpw);
				}
                strKeyStore = funcArgs.getProperty("keystore");
				if (strKeyStore != null) {
					System.setProperty("com.sap.security.ticket.keystore", strKeyStore);
				}
				String ksAlias = funcArgs.getProperty("defaultKeyAlias");
				if (ksAlias != null) {
				    System.setProperty("defaultKeyAlias", ksAlias);	
				}
				if (funcArgs.getProperty("usenative") != null) {
					bUseNative = "1".equals(funcArgs.getProperty("usenative"));
				}

				SAPLogonTicket = new Ticket();
				SAPLogonTicket.useNative(bUseNative);
				SAPLogonTicket.setKeystore(strKeyStore);
                SAPLogonTicket.setKeyPairAlias(ksAlias);
				SAPLogonTicket.setKeystorePass(strpw.toCharArray());
				SAPLogonTicket.setKeystoreType(
					funcArgs.getProperty("keystore_type", "SUN").equalsIgnoreCase("SUN")
						? 2
						: 0);
				SAPLogonTicket.setMode(MODE_CREATE);
				SAPLogonTicket.setUser(funcArgs.getProperty("user"));
				SAPLogonTicket.setSystemClient(funcArgs.getProperty("client"));
				SAPLogonTicket.setSystemID(funcArgs.getProperty("system"));
				strValid = funcArgs.getProperty("validity");
				strValidMin = funcArgs.getProperty("validityMin");
				// When neither validity value is given, the ticket is valid for 6 hours.
				if (strValid == null && strValidMin == null) {
					strValid = "6";
				}
				if (funcArgs.getProperty("inclcert") != null) {
					// Only the value "1" includes the certificate.
					SAPLogonTicket.setIncludeOwnCert(funcArgs.getProperty("inclcert").equals("1"));
				}
				if (null != strValid) {
					SAPLogonTicket.setValidTime(Integer.parseInt(strValid));
				}
				if (null != strValidMin) {
					SAPLogonTicket.setValidTimeMin(Integer.parseInt(strValidMin));
				}
				SAPLogonTicket.create();
				System.out.println("Dies ist das Ticket:");
				System.out.println(SAPLogonTicket.getTicket());

				ticketFile = funcArgs.getProperty("Ticketfile");
				if (ticketFile != null) {
					pw = new PrintWriter(new FileOutputStream(ticketFile));
					pw.write(SAPLogonTicket.getTicket());
					pw.close();
				}
			} catch (Exception e) {
				myLoc.traceThrowableT(Severity.ERROR, "main", e);
				System.out.println("Exception " + e + " occurred.");
				e.printStackTrace();
			}
		} else {
			System.out.println("Unbekannte Aktion.");
			System.exit(1);
		}
	}

}
