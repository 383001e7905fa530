package com.sap.security.um.r3;

import com.sap.security.core.ticket.imp.SimpleTicket;
import com.sap.security.api.ticket.TicketException;
import com.sap.security.util.Base64OutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

class Util {
	private static final String CERT_HEADER = "-----BEGIN CERTIFICATE-----";
	private static final String CERT_FOOTER = "-----END CERTIFICATE-----";
	private static char[] DELIMITERS = {'-', '/', ')', ' ', '\t'};
	
	static Random m_random = new SecureRandom();
	private static char[] RANDOM_PW_CHARS = {'A','B','C','D','E','F','G','H','J','K','L','M','N','P','R','S','T','U','V','W','X','Y','Z','2','3','4','5','6','7','8','9'};
	
	
	private Util() { }

	static String[] splitPhoneNumber(String composedNumber){
		String number = null;
		String extension = null;
		for(int i = 0; composedNumber != null && i < DELIMITERS.length; i++){
			int delimPos = composedNumber.lastIndexOf(DELIMITERS[i]);
			if(delimPos != -1){
				if(delimPos > 0){
					int numberLen = 0;
					if(DELIMITERS[i] == ')'){
						numberLen = delimPos + 1;
					}
					else{
						numberLen = delimPos;
					}
					number = composedNumber.substring(0, numberLen).trim();
				}
				else{
					number = null;
				}
				if(delimPos < composedNumber.length() - 1){
					extension = composedNumber.substring(delimPos + 1, composedNumber.length()).trim();
				}
				else{
					extension = null;
				}
				if(number != null && extension != null){
					break;
				}
			}
		}
		if(number == null || extension == null){
			return new String[]{composedNumber, ""};
		}
		return new String[]{number, extension};
	}
	
	public static void eraseCharArray(char[] target){
		if(target != null){
			for(int i=0; i<target.length; i++){
				target[i] = '\u0020';
			}
		}
	}
	
	public static char[] copyCharArray(char[] src){
		char[] copy = null;
		if(src != null){
			copy = new char[src.length];
			System.arraycopy(src, 0, copy, 0, src.length);
		}
		return copy;
	}
	

	public static String getRandomPassword(int len){
		char[] randompw = new char[len];
		for(int i = 0; i < len; i++){
			randompw[i] = RANDOM_PW_CHARS[m_random.nextInt(RANDOM_PW_CHARS.length)];
		}
		return new String(randompw);
	}
	
	// Creates a cache key from the MD5 digest of the token
	public static String getCacheKey(String t){

		MessageDigest mDigest = null;

		try{mDigest = MessageDigest.getInstance("MD5");} 
		catch (NoSuchAlgorithmException e){
			System.err.println(e);
		}

		String key = null;
		/*
		 * MessageDigest is not thread-safe, so access
		 * to it is synchronized.
		 */
		synchronized(mDigest){
			mDigest.reset();
			key = new String(mDigest.digest(t.getBytes()), Charset.forName("ISO-8859-1"));
		}

		return key;
	}

	
	/**
	 * Strips linebreaks, form feeds and white-space and certificate header and footer.
	 * 
	 * @param cert Base-64 encoded X509-Certificate
	 * @return the trimmed Base64 string
	 */
	public static String stripUnwantedChars(String cert) {
        return stripLineBreaksAndWhiteSpace(stripCertificateHeaderAndFooter(cert));
	}

	/**
	 * Removes all line feeds, carriage returns, form feeds, spaces and tabs from the input.
	 * @return the input without these characters
	 */
	static public String stripLineBreaksAndWhiteSpace(String src){
		int srcLength = src.length();
		StringBuffer dest = new StringBuffer(srcLength);
		char c = '\u0000';
		for(int i = 0; i < srcLength; i++){
			c = src.charAt(i);
			if(c != '\n'
				&& c != '\r'
				&& c != '\f'
				&& c != ' '
				&& c != '\t'){
				dest.append(c);
			}
		}
		return dest.toString();
	}

	/**
	 * Removes the certificate header and footer
	 * 
	 * @param b64certificate base-64 encoded while-space-trimmed zertificate
	 * with header and footer
	 * @return the certificate without any header or footer
	 */
	public static String stripCertificateHeaderAndFooter(String b64certificate) {
        int headerStart = b64certificate.indexOf(CERT_HEADER);
        int footerStart = b64certificate.indexOf(CERT_FOOTER);

        int bodyStart = (headerStart > -1) ? headerStart + CERT_HEADER.length() : 0;
        int bodyEnd = (footerStart > -1) ? footerStart : b64certificate.length();

        return b64certificate.substring(bodyStart, bodyEnd);
	}

	/**
	 * Converts the certificate to a base-64 string
	 * 
	 * @param certificate The certificate to encode.
	 * @return The certificate as base-64.
	 */
	public static String certificateToBase64(X509Certificate certificate) throws CertificateEncodingException, IOException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		Base64OutputStream base64os = new Base64OutputStream(baos);
		
		String base64cert = null;

		base64os.write(certificate.getEncoded());
		base64os.flush();
		base64os.close();
		
		return baos.toString();
    }

	/**
	 * Decodes a base-64 encoded certificate.
	 * 
	 * @param b64certificate base-64 encoded certificate with header and footer,
	 * without leading white-space.
	 * @return the certificate as a X509Certificate
	 * 
	 * @throws IOException In case of a Base64 decoding error
	 * @throws CertificateException In case this exception is thrown by CertificateFactory
	 */
	public static X509Certificate base64ToCertificate(String b64certificate) throws IOException, CertificateException {

		X509Certificate certificate = null;
		
		ByteArrayInputStream bais = new ByteArrayInputStream(b64certificate.getBytes());
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		
		certificate = (X509Certificate)cf.generateCertificate(bais);
		
		bais.close();

        return certificate;
	}
	
	
	
	
	public static String getTicketFromCookie(HttpServletRequest request){
		Cookie[] cookies = request.getCookies();
		StringBuffer bufTicket = null;
	
		if(cookies == null)
			return null;
	
		for(int i = 0; i < cookies.length ; i++){
	
			if(cookies[i].getName().equals("MYSAPSSO2")){
				String ticket = cookies[i].getValue();
				if(ticket != null && !ticket.equals("")){
					ticket = undoReplaceChar(ticket);
		
					return ticket;
				}
			}
		}
		
		return null;
	}

	
	public static void setSSOCookie(HttpServletRequest request,
									HttpServletResponse response,
									String value,
									String domain,
									int validTime
									){
		
		value = replaceSpecialChar(value);
	
		Cookie replaced_cookie = new Cookie("MYSAPSSO2", value);
		if(domain != null){
			replaced_cookie.setDomain(domain);
		}
		replaced_cookie.setPath("/");
		replaced_cookie.setSecure(false);
		replaced_cookie.setMaxAge(validTime);
		response.addCookie(replaced_cookie);	
	}
	
	
	public static void deleteSSOCookie(HttpServletRequest request, HttpServletResponse response){
		
		setSSOCookie(request, response, "", getCookieDomain(request),-1);
	}
	
	
	public static String replaceSpecialChar(String value){
		StringBuffer replaced_cookie = new StringBuffer(value);
	
		for(int i = 0; i < replaced_cookie.length() ; i++){
			if(replaced_cookie.charAt(i) == '+'){
				replaced_cookie.replace(i,i+1,"%2B");
				
			}else if(replaced_cookie.charAt(i) == '/'){
				replaced_cookie.replace(i,i+1,"%2F");	
			
			}else if(replaced_cookie.charAt(i) == '='){
				replaced_cookie.replace(i,i+1,"%3D");		
			}
		}
		
		return replaced_cookie.toString();
	}


	public static String undoReplaceChar(String value){

		if(value.length() > 0){
			
			int firstrep = value.indexOf('%');
	
			if(firstrep==-1){
				return value;	
			}
			
			while(value.indexOf('%') != -1){
				value = URLDecoder.decode(value);
			}
			
			return value;
	
		}else{
			return value;
		}
	}
	
	/**
	 * Determines the domain name of a SSO-Cookie from the request URL.
	 * 
	 * For a server name with at least two dots the first label is removed,
	 * e.g. portal.dept.corp.example results in dept.corp.example for user
	 * agents on Windows and in .dept.corp.example for all others.
	 * A server name without a dot results in null.
	 * 
	 * @param request The HttpServletRequest
	 */
	public static String getCookieDomain(HttpServletRequest request){
		String strUserAgent = null;
	
		String domain = request.getServerName();
		boolean bIsInternetExplorer = true; 
	
	
		strUserAgent = request.getHeader("User-Agent");
	
		if((strUserAgent != null)
				&& (strUserAgent.indexOf("Win") == -1)
				&& (strUserAgent.indexOf("win") == -1)
				){
	
			bIsInternetExplorer = false;
		}
		int firstdot = domain.indexOf('.');
		int lastdot = domain.lastIndexOf('.');
	
		if(firstdot == -1 && lastdot == -1){
			domain = null;
		}else if((firstdot != -1) && (firstdot < (domain.length()-1)) && (firstdot != lastdot)){
			domain = domain.substring(firstdot + (bIsInternetExplorer ? 1 : 0));
		}
	
		return domain;
	}

	public static SimpleTicket setTicket(String m_ticketString)
	{
		SimpleTicket ticket = new SimpleTicket();
	
		try{ ticket.setTicket(m_ticketString); }
		catch(TicketException e){
			System.err.println("[R3Authentication] Warning: creation of Ticket object failed. Ticket added to user credentials is not valid"+ e.toString());
		}
	
		return ticket;
	}

	public static String maskCredentials(Map credentials){
		StringBuffer sb = new StringBuffer();
		
		if(credentials != null && credentials.size() >0){
			sb.append("{");
			
			Iterator iter = credentials.keySet().iterator();
			while(iter.hasNext()){
				Object key = iter.next();
				Object value = credentials.get(key);
				
				String displayval = null;
				if(value != null){
					displayval = value.getClass().getName();
				}
								
				sb.append(key.toString() + "=" + displayval);
				if(iter.hasNext()){
					sb.append(",");
				}
			}
		}
		sb.append("}");
		return sb.toString();
	}	
}
