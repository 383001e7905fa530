package com.sap.security.core.ws.wss.tokens.securitytoken;

import com.sap.engine.lib.security.BasicPasswordCallbackHandler;
import com.sap.security.core.policy.exceptions.ProcessMessage;
import com.sap.security.core.securitypolicy.assertions.SecurityPolicyConstants;
import com.sap.security.core.server.util0.Base64;
import com.sap.security.core.ws.mapping.ExtendableReferenceableElement;
import com.sap.security.core.ws.wss.tokens.timestamp.CreatedElement;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import iaik.security.random.SecRandom;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

public class UsernameToken extends ExtendableReferenceableElement  {
	public UsernameToken() {
  }
  
  /**
   * Standard constructor for a UsernameToken. If the password type is
   * a password digest type, a nonce and a created element will be created
   * to generate the password digest.
   * 
   * @param type the requested password type
   * @param username the user name
   * @param password the plaintext password
   * @see UsernameToken#nonce
   * @see UsernameToken#created
	 * @throws UnsupportedEncodingException 
	 * @throws NoSuchAlgorithmException 
   */
  public UsernameToken(String type, String username, String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		this();
    this.setUsername(username);
    this.setType(type);
    // The nonce and the created element must both exist before createPasswordDigest runs, because
    // the digest hashes the nonce bytes and the created timestamp string.
    if (SecurityPolicyConstants.isPasswordDigestType(type)) {
    	// password digest needs nonce and created element!
    	this.setContainsCreated(true);
    	this.setContainsNonce(true);
    	this.setNonce();
    	// From here on, password holds the Base64 SHA digest, so the plaintext is never stored for
    	// digest types.
    	this.password = createPasswordDigest(password);
    } else {
      this.password = password;
    }
  }
  
  private CreatedElement created = null;
  private String username = null;
  /**
   * Defaults to the password text type, so a token built by the no-argument constructor is treated
   * as plaintext by doLogin.
   */
  private String type = SecurityPolicyConstants.getInstance(
			"WS Security SAP NW 04 Stack 04").
			getPasswordTextTypeURI();
  private byte[] nonce = null;
  private String password = null;
	private boolean containsNonce = false;
	private boolean containsCreated = false;
  
  /**
   * Contains the value of the password.
   * <ul>
   * <li>In case of a password text type, the plaintext password is returned</li>
   * <li>In case of a password digest type, the result of the password digest calculation is returned</li>
   * </ul>
   * @return the password element, or null if no password has been set
   * @see UsernameToken#setPassword(PasswordElement)
   */
  public PasswordElement getPassword() {
  	if (this.password == null) {
  		return null;
  	} else {
   		// The element pairs the current type with the stored value, so whether the value is
   		// plaintext or a digest depends entirely on type.
   		PasswordElement pe = new PasswordElement(this.type, this.password);
   		return pe;
  	}
  }
  
  /**
   * Sets the password type and value of a username token.
   * <ul>
   * <li>Sets the plaintext password in case of a password text type</li>  
   * <li>Sets the result of the password digest calculation in case of a password digest type</li>
   * </ul>
   * @param password the element holding the password type and value
   * @see UsernameToken#getPassword()
   */
  public void setPassword(PasswordElement password) {
  	// Type and value are replaced together; password must not be null or this throws a
  	// NullPointerException.
  	this.type = password.getType();
    this.password = password.getValue();
  }
  
  /**
   * 
   * @return the user name
   * @see UsernameToken#setUsername(String)
   */
  public String getUsername() {
    return username;
  }
  
  /** 
   * Sets the user name
   * @param username the user name
   * @see UsernameToken#getUsername()
   */
  public void setUsername(String username) {
    this.username = username;
  }
  
  /**
   * 
   * @return the timestamp on which the username token creation has
   * been finished, or null if the token contains no created element.
   * @see UsernameToken#setCreated(CreatedElement)
   * @see CreatedElement
   */
  public CreatedElement getCreated() {
  	// While containsCreated is false the getter hides any stored element, even one already set.
  	if (!this.containsCreated) {
  		return null;
  	}
  	return created;
  }
  
  /**
   * Sets the timestamp of the username token creation
   * @param created the created element
   * @see CreatedElement
   * @see UsernameToken#getCreated()
   */
  public void setCreated(CreatedElement created) {
  	// Passing null keeps the containsCreated flag unchanged but clears the element, so getCreated
  	// can then return null while the flag is true.
  	if (created != null) {
  		this.containsCreated = true;
  	}
    this.created = created;
  }
  
	/**
	 * This method returns the password type (if any) or null, if no type is given.
	 * The returned value indicates how the password value of the SOAP Header is determined. 
	 * 
	 * @return String Password Type URI
	 */
	public String getType() {
		return this.type;
	}
  
	/**
	 * The method allows to set the password type to the SOAP Header.
	 * @param type the password type URI
	 */
	public void setType(String type) {
		this.type = type;
	}
  
  
  /** Nonce length in bytes. */
  public static final int NONCE_LENGTH = 12;

  /**
   * 
   * @return the Nonce in base64 encoding or null, if the token contains no nonce.
   * A nonce is generated if none has been set yet.
   * @see UsernameToken#setNonce(byte[])
   */
  public NonceElement getNonce() {
  	if (!this.containsNonce) {
  		return null;
  	}
  	
  	// A nonce is generated lazily, so two calls return the same value only after the first one has
  	// stored it.
  	if ((nonce == null) && (this.containsNonce)) {
  		this.setNonce();
  	}
  	
  	if (nonce != null) {
	  	NonceElement ne = new NonceElement();
	  	// Twelve random bytes give a 16-character Base64 value.
	  	ne.setValue(Base64.encode(nonce, 0));
	  	return ne;
  	} else {
  		return null;
  	}
  }
	private void setNonce() {
		nonce = new byte[NONCE_LENGTH];
		SecRandom.getDefault().nextBytes(nonce);
	}

	/**
	 * A null argument clears the nonce but leaves containsNonce as it was.
	 */
	public void setNonce(byte []nonce) {
		this.nonce = nonce;
		if (nonce != null) {
			this.containsNonce = true;
		}
	}
  
  /**
   * Sets the Nonce value for the username token. The nonce must be base64 encoded.
   * If the encoding type is neither null nor base64, or the value cannot be decoded,
   * the nonce will be set to null; decoding errors are logged. 
   * @param nonce  Base64 encoded Base64BinaryType nonce element
   * @see UsernameToken#getNonce()
   */
  public void setNonce(NonceElement nonce) {
    String method = "setNonce";
    // Cleared first, so an unsupported encoding type or a decode failure leaves the token with no
    // nonce.
    this.nonce = null; // reset
    
    // A missing encoding type is accepted as Base64.
    if ((nonce.getEncodingType() == null) || 
    		(SecurityPolicyConstants.isBase64BinaryEncoding(
						nonce.getEncodingType()))) {
	    try {
				this.nonce = Base64.decode(nonce.getValue());
			} catch (ParseException e) {
				ProcessMessage.ID0800_SECURITY_HEADER_ERROR
				.create(e.getMessage())
				.log(Severity.ERROR, CATEGORY, LOCATION, method);
			}
    }
  }
  
  /**
   * Calculates the password digest from nonce, created timestamp and password.
   * @return the base64 encoded password digest
 * @throws UnsupportedEncodingException 
 * @throws NoSuchAlgorithmException 
   */
  private String createPasswordDigest(String password) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest mdAlg = null;
		String passwordDigest = null;
		
		if (this.nonce == null) {
			this.setNonce();
		}
		
		// The digest is SHA over nonce, then created, then password, in that order; a receiver has
		// to hash the same bytes in the same order to get the same value.
		mdAlg = MessageDigest.getInstance("SHA");
		mdAlg.reset();
		mdAlg.update(this.nonce);	// nonce bytes
		// The timestamp is hashed at second precision in UTC, exactly as it is serialized, so
		// changing the format changes the digest.
		mdAlg.update(this.getCreated().getUTCDateAsString().getBytes("UTF-8"));	// created timestamp
		mdAlg.update(password.getBytes("UTF-8"));	// password
		byte[] digest = mdAlg.digest();
		passwordDigest = Base64.encode(digest, 0);
		return passwordDigest;
	}                   
	
	/**
	 * Do a login using the username token. 
	 * If the password type is text, the login is done
	 * with the JAAS login context "basic".
	 * 
	 * @throws LoginException if the password type
	 * is not PasswordTextType.
	 */
	public void doLogin() throws LoginException {
		// A digest value cannot be checked against a password store, so only the text type can log
		// in.
		if (SecurityPolicyConstants.isPasswordTextType(this.type)) {
			CallbackHandler handler = new BasicPasswordCallbackHandler(this.username, this.password);
			LoginContext login = new LoginContext("basic", handler);
			login.login();
		} else {
			throw new LoginException("Cannot do login with password type " + this.type);
		}
	}

	public boolean getContainsCreated() {
		return this.containsCreated;
	}
	
	public boolean getContainsNonce() {
		return this.containsNonce;
	}
	
	public void setContainsCreated(boolean value) {
		// A new CreatedElement is made only on a false-to-true change, which keeps an existing
		// timestamp and therefore a computed digest valid.
		if ((value == true) && (this.containsCreated == false)) {
			this.setCreated(new CreatedElement());
		}
		this.containsCreated = value;
	}
	
	public void setContainsNonce(boolean value) {
		this.containsNonce = value;
	}
	
	// the logger instance.
	static final Location LOCATION = Location.getLocation(UsernameToken.class);
	
	// the logger category
	final Category CATEGORY = Category.getCategory(Category.SYS_SECURITY, "WS/Policy"); 
}
