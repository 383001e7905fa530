/*
 * Command-line tool that reads a properties file, binds to an LDAP directory as the configured
 * user and checks that a user entry can be found by an X.509 certificate read from a file. The
 * start method drives the sequence: load and log the settings, open the context, then search by
 * certificate. When ldap.only_search is "false", it also finds the user by logon id, replaces that
 * entry's certificate attribute with the file's certificate and searches by certificate again. The
 * props field, filled by loadProps, is read by every helper, and each step reports through the
 * Audit instance. The context is closed in a finally block whatever the outcome.
 */
package com.sap.security.core.ldap;

import com.sap.security.core.audit.Audit;
import com.sap.security.core.audit.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CertificationSearch {
	
	/**
	 * Replaced by a new instance at the start of start(), so a run from main logs through that
	 * second instance.
	 */
	private Audit audit=new Audit(); 

	public static void main(String[] args) {
		new CertificationSearch().start(args);
	}
	
	/**
	 * Set by start() before any helper runs; every helper reads its LDAP and certificate keys from
	 * here.
	 */
	private  Properties props=null; 
	
	/**
	 * Returns null instead of throwing when the file can't be opened or parsed, and start() treats
	 * null as a reason to stop.
	 */
	private Properties loadProps(String filename) {
		Properties _p=new Properties();
		try {
			audit.print("Trying to read configuration file "+filename);
			
			_p.load(new FileInputStream(new File(filename)));
			audit.print("Configuration successfully loaded");
		}catch(Throwable t) {
			audit.print("Exeption when trying to load configuration file "+t.getMessage());
			_p=null;
		}
		return _p;
	}
	
	/**
	 * Failures are logged and swallowed, so an entry that has no certificate value yet doesn't
	 * stop the replace step in start().
	 */
	private void removeCertificate(String dn, DirContext ctx) throws Exception {
		try {
			//-- remove existing certificate
			Attributes attrs=new BasicAttributes();
			Attribute del=new BasicAttribute(props.getProperty("ldap.certificate.attribute"));
			attrs.put(del);
			// REMOVE_ATTRIBUTE with an attribute that holds no values removes every value of that
			// attribute from the entry.
			ctx.modifyAttributes(dn,DirContext.REMOVE_ATTRIBUTE,attrs);
			audit.print("Existing certificate deleted");
		}catch(Throwable t) {
			audit.print("Problem when deleting old certificate can be ignored "+t.getMessage());
		}
	}
	
	/**
	 * Reads the certificate file again and stores its encoded bytes, or a Base64 string of them
	 * when base64 is true, as a new value of the configured attribute. Unlike removeCertificate,
	 * errors here propagate to start().
	 */
	private void addCertificate(String dn,DirContext ctx, boolean base64) throws Exception {
		//-- add new certificate
		X509Certificate cert=(X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(new File(props.getProperty("ldap.certificate"))));
		Attribute certAttr=new BasicAttribute(props.getProperty("ldap.certificate.attribute"));
		if(base64==false) {
			certAttr.add(cert.getEncoded());
		}else {
			certAttr.add(Base64.encode(cert.getEncoded()));
		}
	    Attributes  attrs=new BasicAttributes();
	    attrs.put(certAttr);
	    ctx.modifyAttributes(dn, DirContext.ADD_ATTRIBUTE, attrs);
		audit.print("New certificate stored at user");
	}
	
	public void start(String []args) {
		audit=new Audit();
		StringBuffer sb=new StringBuffer();
		sb.append("Certification Standalone Test Tool\n");
		sb.append("used for UME-LDAP Certification 2  (1.04.09)\n");
		audit.print(sb.toString());
		
		if (args.length==0) {
			audit.print("Usage: certtest \"configuration file\"");
			return;
		}
		
		props=loadProps(args[0]);
		if(props==null) {
			audit.print("No configuration file loaded");
			return;
		}else {
			StringBuffer all=new StringBuffer();
			all.append("Used properties_\n");
			all.append("\tldap.user: ").append(props.get("ldap.user")).append("\n");
			// The password is never printed; openContext reads it from the ldap.pwd key.
			all.append("\tldap.password: ").append("*\n");
			all.append("\tldap.url: ").append(props.get("ldap.url")).append("\n");
			all.append("\tldap.logon.attribute: ").append(props.get("ldap.logon.attribute")).append("\n");
			all.append("\tldap.user.objectclass: ").append(props.get("ldap.user.objectclass")).append("\n");
			all.append("\tldap.certificate.attribute: ").append(props.get("ldap.certificate.attribute")).append("\n");
			all.append("\tldap.logon.id: ").append(props.get("ldap.logon.id")).append("\n");
			all.append("\tldap.certificate: ").append(props.get("ldap.certificate")).append("\n");
			all.append("\tldap.certificate.base64: ").append(props.get("ldap.certificate.base64")).append("\n");
			all.append("\tldap.only_search: ").append(props.get("ldap.only_search")).append("\n\n");
			audit.print(all.toString());
		}
		
		// Only the text "true", in any case, selects Base64; a missing key or any other value
		// means raw binary handling.
		String base64Handling=(String)props.get("ldap.certificate.base64");
		boolean base64=false;
    	if(base64Handling!=null && base64Handling.equalsIgnoreCase("true")) {
    		base64=true;
    	}else {
    		base64=false;
    	}
		DirContext ctx=null;
		try {
		//-- open context
			ctx=openContext();
			audit.print("LDAP Context established");
			
			audit.print("\nPrimary search for user with certificate");
			String dn=searchForUserWithCertificate(ctx,base64);
			// Outside update mode the first search is the whole test, so a miss fails the run. In
			// update mode a miss is only reported, because the certificate has not been stored
			// yet.
			if(dn==null) {
				if(!props.getProperty("ldap.only_search").equalsIgnoreCase("false")){
					audit.print("\tFAILURE: No user found for certificate");
					throw new Exception("Search for a user based on a certificate failed");
				}else {
					audit.print("\tNo user found for certificate");
				}
			}else {
				if(props.getProperty("ldap.only_search").equalsIgnoreCase("false")){
					audit.print("\tUser found for certificate "+dn);	
				}else {
					audit.print("\tSUCCESS: User found for certificate "+dn);
				}
			}
			// Update mode: find the user by logon id, replace its certificate, then repeat the
			// certificate search to show that the stored value is found.
			if(props.getProperty("ldap.only_search").equalsIgnoreCase("false")){	
				audit.print("\nSearch for user with provided logon id "+props.getProperty("ldap.logon.id"));
				String _dn=searchForUser(args,ctx);
				if(_dn==null) {
					audit.print("\tNo user found");
				}else {
					// Removal runs before the add, so the old values are gone before the file's
					// certificate is stored.
					removeCertificate(_dn, ctx);
					addCertificate(_dn,ctx,base64);
					audit.print("\tUser updated by certificate found (remove old and set new) "+_dn);
					
					 audit.print("\nPerforming search for user based on the provided certificate");
					 String newDN=searchForUserWithCertificate(ctx,base64);
					 if(newDN==null) {
						audit.print("\tFAILURE: NO user found for  certificate");
						throw new Exception("No user found when searching with certificate");
					 }else {
						 audit.print("\tSUCCESS: user found for certificate "+newDN);
					 }
				}
			}
		}catch (Throwable t) {
			audit.print("Exception during test "+t.getMessage());
		}finally {
			audit.print("Closing LDAP context");
			closeContext(ctx);
		}
		
	}
	
	//-- search ldap for the certificate attribute that exactly matches the certificate
	private String searchForUserWithCertificate(DirContext ctx,boolean base64) throws Exception {
		String _result=null;
		if(base64==false) {
			audit.print("Certification handling RAW");
			String certificateAttribute=props.getProperty("ldap.certificate.attribute");
			// The raw bytes are passed as filter argument {0}, so JNDI encodes the binary value
			// into the filter rather than it being written into the string.
			String filter="(&(objectclass="+props.getProperty("ldap.user.objectclass")+")("+certificateAttribute+"={0}))";
			audit.print("Search filter: "+filter);
			
			Object []os={CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(new File(props.getProperty("ldap.certificate")))).getEncoded()};
	    
			SearchControls sc=new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration results=ctx.search("", filter,os, sc);
	    
			// Only the first match is used, and its name is relative to the empty search base.
			if(results.hasMore()) {
				SearchResult one=(SearchResult)results.next();
				one.setRelative(true);
				_result=one.getName();
			}
			
			
		}else {
			audit.print("Certificate handling in Base64 format");
			X509Certificate certificate=(X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(new File(props.getProperty("ldap.certificate"))));
			String base64String=Base64.encode(certificate.getEncoded());
			String certificateAttribute=props.getProperty("ldap.certificate.attribute");
			// In Base64 mode the encoded text is written straight into the filter as a string
			// value.
			String  filter="(&(objectclass="+props.getProperty("ldap.user.objectclass")+")("+certificateAttribute+"="+base64String+"))";
			audit.print("Search filter: "+filter);
			
			SearchControls sc=new SearchControls();
			// The returned attributes are limited to usercertificate, whatever attribute name the
			// filter uses.
			sc.setReturningAttributes(new String[]{"usercertificate"});
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			NamingEnumeration results=ctx.search("", filter, sc);
		    
			if(results.hasMore()) {
				SearchResult one=(SearchResult)results.next();
		    	one.setRelative(true);
		    	_result=one.getName();
		    	one.getAttributes().get("usercertificate");
			}
		}
		
	    return _result;
		
	}
	
	/**
	 * Builds the filter from the object class, logon attribute and logon id in the configuration.
	 * The loop keeps the name of the last entry, so with several matches the last one returned is
	 * chosen, and null means none matched.
	 */
	private String searchForUser(String []args,DirContext ctx) throws Exception {
		String _result=null;
		String filter="(&(objectclass="+props.getProperty("ldap.user.objectclass")+")("+props.getProperty("ldap.logon.attribute")+"="+props.getProperty("ldap.logon.id")+"))";
		audit.print("Search filter :"+filter);
		
		SearchControls sc=new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration results=ctx.search("", filter, sc);
	    
		while(results.hasMore()) {
			SearchResult one=(SearchResult)results.next();
	    	one.setRelative(true);
	    	_result=one.getName();
		}
	    
	    return _result;
		
	}
		
	/**
	 * Takes principal, credentials and provider URL from args positions 0, 1 and 2, so args needs
	 * at least three elements.
	 */
	private  DirContext openContext(String []args) throws Exception {
		DirContext ctx=null;
		Hashtable env=new Hashtable();
        env.put(Context.SECURITY_PRINCIPAL, args[0]);
        env.put(Context.SECURITY_CREDENTIALS, args[1]);
        env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, args[2]);
        env.put("java.naming.ldap.version" ,"3");
        ctx=new InitialDirContext(env);
        ctx.lookup("");
		return ctx;
	}
	
	
	/**
	 * Binds with the configured user, password and URL using LDAP version 3. The lookup of the
	 * empty name sends a request to the server, so a failing connection shows up here before any
	 * search.
	 */
	private  DirContext openContext() throws Exception {
		DirContext ctx=null;
		Hashtable env=new Hashtable();
        env.put(Context.SECURITY_PRINCIPAL, props.getProperty("ldap.user"));
        env.put(Context.SECURITY_CREDENTIALS, props.getProperty("ldap.pwd"));
        env.put(Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, props.getProperty("ldap.url"));
        env.put("java.naming.ldap.version" ,"3");
        ctx=new InitialDirContext(env);
        ctx.lookup("");
		return ctx;
	}
	
	/**
	 * Accepts null because start() calls it in finally even when openContext failed. Close errors
	 * go only to standard output, not to the audit log.
	 */
	private void closeContext(DirContext ctx) {
		if(ctx==null) {
			return;
		}
		try {
			ctx.close();
		}catch(Throwable t) {
			out("Ignoring exception when closing context");
		}
	}
		
	private void out(String message) {
		System.out.println(message);
	}
	

}
