/*
 * Checks a Base64-encoded CMS/PKCS#7 signed-data blob against a given text, using the public key
 * of a certificate held as a constant. verify decodes the blob and rejects it in several cases: if
 * it carries certificates, if it has anything other than one signer, if that signer's serial and
 * issuer DN differ from the fixed ones, or if its signature or digest algorithm is not DSA with
 * SHA-1 and SHA-1. It then checks that the SHA-1 of the text equals the signed messageDigest
 * attribute, hashes the DER of the signed attributes, and verifies the signature over that hash
 * with RawDSA. getIssuerNameString and getRDNValue rebuild the issuer DN in a fixed order for that
 * comparison, and main runs verify on a sample key and text.
 */
package com.sap.security.core.server.likey;

import com.sap.security.core.server.likey.utils.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.operator.AlgorithmNameFinder;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.util.Store;

/**
 * PKCS#7 signature verification.
 */
public class P7Verifier {
	
	/**
	 * Base64 DER certificate whose public key checks every signature; verify decodes and parses it
	 * anew on each call.
	 */
	private static final String SAP_ROOT_CERT = 
		"MIIDJTCCAuSgAwIBAgICAaEwCQYHKoZIzjgEAzBSMQswCQYDVQQGEwJERTEcMBoG"+
		"A1UEChMTbXlTQVAuY29tIFdvcmtwbGFjZTElMCMGA1UEAxMcbXlTQVAuY29tIFdv"+
		"cmtwbGFjZSBDQSAoZHNhKTAeFw0wMDAxMDExMjAwMDBaFw0xMDAxMzExMjAwMDBa"+
		"MEExCzAJBgNVBAYTAkRFMSQwIgYDVQQKExtTQVAgVHJ1c3QgQ29tbXVuaXR5IExp"+
		"Y2Vuc2UxDDAKBgNVBAMTA0xBUzCCAbYwggErBgcqhkjOOAQBMIIBHgKBgQD/8e1j"+
		"xtAF9jpjgWHKJ9uYejDcW5rEsRW9teKPbxINreTHGqOMoUFUj7TQBK1w2hBhceTR"+
		"2q6t/x0C6R+EwjH5ZXhZC5481khx99KFWVhlgegCyIcS01Qv1aNsf0hJvbHhhbER"+
		"GODwPIvxF6AMK+xZPbu5ny389h6fOrNGSeqhbwIVAKRdd4hnXeSDkFacddVJf0Q8"+
		"JYofAoGAOADyl+TiOp1gh5Vi/wg2AgzJkG6RLuFB+Q5E9rBcvKzp6vtB7YPxhAiR"+
		"kg/EX40bxNgNgBVm2U7hnxf5YqTXjwHt6XpmFq573IaeTsXZBs7EOvGXOecbvxWa"+
		"fDGUhdVn5WnjxiCuzD8A8qlKXuqsGG4WuD8WOljHbo815HhfAwUDgYQAAoGAX+/o"+
		"YbVFvImGQrRIt72/B/BsdV8UGCb6blIQr5EcrEkflxMSlaiWcVAdxu03LEH+IC+d"+
		"g2bUdC9FkMgjz7pk9jTVByaH3/awIG9ebvt37yWqEibs33Ih1xTufYo4AAMo1cw8"+
		"T6bcsxE0QWE/3E1Ejz8wa1327fHBVscamLhVbrujXTBbMAwGA1UdEwEB/wQCMAAw"+
		"CwYDVR0PBAQDAgTwMB0GA1UdDgQWBBRpOegSX7ylr75r7GcvPvErPhC0zjAfBgNV"+
		"HSMEGDAWgBSfgt+EduVRM5oI0Te9zV0GKf+o0TAJBgcqhkjOOAQDAzAAMC0CFDRD"+
		"EPBcF+20KuDB0EpKY19bI/m4AhUAjTOOVvQwVWSHqEuHWRLDyHTnV2s=";
	private static final BigInteger SAP_CERT_SER_NUMBER=BigInteger.valueOf(417);
	/**
	 * Compared as a plain string with the output of getIssuerNameString, so the CN, O, C order and
	 * the ", " separators must match exactly.
	 */
	private static final String SAP_CERT_ISSUER="CN=mySAP.com Workplace CA (dsa), O=mySAP.com Workplace, C=DE";
	/**
	 * The signature covers the DER form of the signed attributes, so they are re-encoded with this
	 * encoding.
	 */
	public static final String DER_ENCODING = "DER";

	/**
	 * Checks whether the signed text is correct for the given
	 * PKCS#7 license key. Thereby, it is verified that the
	 * license key was signed with the private key belonging to
	 * the built-in root certificate.
	 * Returns true on success and throws an Exception describing
	 * the cause otherwise.
	 */
public static boolean verify(byte[] licensekey, String signedtext, LogAndTrace logAndTrace) throws Exception {

    // The key bytes are Base64 text, turned into a String with the platform default charset before
    // decoding and CMS parsing.
    CMSSignedData cms = new CMSSignedData(Base64.decode(new String(licensekey)));

	if(!PKCSObjectIdentifiers.signedData.equals(cms.toASN1Structure().getContentType()))
	  throw new Exception("LicenseKey expected as signature (got "+cms.toASN1Structure().getContentType()+")");

		// get and verify certificate chain
	Store<X509CertificateHolder> certs = cms.getCertificates();
	// getMatches(null) returns every certificate in the store, so only a blob with no certificates
	// passes; the key always comes from SAP_ROOT_CERT.
	Collection<X509CertificateHolder> matches = certs.getMatches(null);
	if (matches!=null) { // the license key must not carry any certificate
		if (!matches.isEmpty()) {
			throw new Exception("No certificates expected within license key. Found "+matches.size()+" certificates");
		}
	}
	
		// get and verify signer information
	Collection<SignerInformation> signers = cms.getSignerInfos().getSigners();

	// Zero signers is rejected as well as several.
	if (signers.size()!=1) throw new Exception("Only one signer allowed. Contains: "+signers.size());
	SignerInformation signer =	signers.iterator().next();
	BigInteger number = signer.getSID().getSerialNumber();
	X500Name issuerName = signer.getSID().getIssuer();

	// A signer identified without a serial number gives a null here, which fails the equals check.
	if (!SAP_CERT_SER_NUMBER.equals(number)) throw new Exception("Incorrect issuer (SN="+number+")");
	// Only the first CN, O and C values are compared; other RDNs such as OU are ignored, and a
	// missing one becomes an empty string, as in "O=", which then fails to match.
	String issuerNameString = getIssuerNameString(issuerName);
	if (!SAP_CERT_ISSUER.equals(issuerNameString)) throw new Exception("Incorrect issuer (DN="+issuerNameString+")");

	// The name finder only provides readable names for the trace and, at 110, the digest name
	// passed to MessageDigest.
	AlgorithmNameFinder finder = new DefaultAlgorithmNameFinder();
  String algId = signer.getEncryptionAlgOID();
  ASN1ObjectIdentifier encryptionAlg = new ASN1ObjectIdentifier(algId);
  String algName = finder.getAlgorithmName(encryptionAlg);

  logAndTrace.writeTrace("Algorithm ID = \""+algId+"\", Name = \""+algName+"\"");
  // Requires the dsa-with-SHA1 signature OID itself, not the bare DSA key OID.
  if (!X9ObjectIdentifiers.id_dsa_with_sha1.equals(encryptionAlg)) {
		throw new Exception("Incorrect signature algorithm (\""+algId+"\"/\""+algName+"\")");
  }
    
  ASN1ObjectIdentifier digestAlg = signer.getDigestAlgorithmID().getAlgorithm();
  if (!OIWObjectIdentifiers.idSHA1.equals(digestAlg)) {
		throw new Exception("Incorrect digest algorithm (\""+digestAlg+"\")");
  }
  String mdString = finder.getAlgorithmName(signer.getDigestAlgorithmID());
  logAndTrace.writeTrace("Message Digest is \""+mdString+"\"");
  MessageDigest md = MessageDigest.getInstance(mdString);
  // The text is hashed as platform-default-charset bytes, so the signer must have hashed exactly
  // the same bytes.
  md.update(signedtext.getBytes());
  byte[] digestdata = md.digest();		
	
	AttributeTable attrs = signer.getSignedAttributes();

	// Exactly three signed attributes are required; a missing attribute table is reported as 0.
	if (attrs==null || attrs.size()!=3) {
		throw new Exception("Incorrect number of attributes ("+(attrs==null ? 0 : attrs.size())+")");
	}
	DEROctetString messageDigest = new DEROctetString(digestdata);
	// The text's SHA-1, wrapped as an OCTET STRING, must equal the first value of the
	// messageDigest attribute.
	if (!messageDigest.equals(attrs.get(CMSAttributes.messageDigest).getAttributeValues()[0])) {
		throw new Exception("Message digest in authenticated attributes doesn't match.");
	}

	// When signed attributes are present, CMS signs the DER SET of those attributes, not the
	// content, so the table is re-encoded to rebuild those bytes.
	digestdata = attrs.toASN1Structure().getEncoded(DER_ENCODING);

	// now digest the digest: if authenticated attributes are present
	// these are digested for signing
	md.reset();
	// md was reset and is still SHA-1, so the 20-byte hash of the attribute encoding is what the
	// signature covers.
	md.update(digestdata);
	byte[] hash = md.digest();

	// get the signature value
	byte[] encryptDigest = signer.getSignature();

	InputStream signerCertIS = null;
    X509Certificate signerCert=null;
	try {
		signerCertIS = new ByteArrayInputStream(Base64.decode(SAP_ROOT_CERT));
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		signerCert = (X509Certificate)cf.generateCertificate(signerCertIS);
	} finally {
		// Closes the stream even when parsing throws.
		if (signerCertIS!=null) {
			signerCertIS.close();
		}
	}


	// now use the signaturedata to verify the signature of the request
	Signature dsa = Signature.getInstance("RawDSA");
	// RawDSA does not hash its input, which is why the precomputed hash is fed in; the signature
	// bytes are the DER sequence of r and s.
	dsa.initVerify(signerCert.getPublicKey());
	dsa.update(hash);
	boolean verifyOK = dsa.verify(encryptDigest);
	// the result of the signature verification, if this failed we must return
	// with an exception
	if(!verifyOK){
		// Failure throws instead of returning false, so verify only ever returns true and callers
		// learn of any failure through an exception.
		throw new SignatureException("DSA verify of signature failed." );
	}	
	return true;
}

/**
 * Produces "CN=<cn>, O=<o>, C=<c>" from the first value of each attribute type, ignoring the order
 * of the RDNs in the name.
 */
private static String getIssuerNameString(X500Name issuerName) {
	String commonName = getRDNValue(issuerName, X509ObjectIdentifiers.commonName);
	String organization = getRDNValue(issuerName, X509ObjectIdentifiers.organization);
	String countryName = getRDNValue(issuerName, X509ObjectIdentifiers.countryName);
	return "CN="+commonName+", O="+organization+", C="+countryName;
}

private static String getRDNValue(X500Name issuerName, ASN1ObjectIdentifier objectIdentifier) {
	RDN[] rdnArray = issuerName.getRDNs(objectIdentifier);
	// The result is empty when the name has no RDN of that type; otherwise it is the first
	// type/value pair of the first such RDN, even in a multi-valued RDN.
	if (rdnArray==null || rdnArray.length==0 || rdnArray[0].getFirst()==null) return "";
	return rdnArray[0].getFirst().getValue().toString();
}
  
	/**
	 * Runs verify on an embedded license key and its signed text, printing true or ending with the
	 * exception thrown.
	 */
	public static void main(String[] args) throws Exception {
		
		String likey = "MIIBOwYJKoZIhvcNAQcCoIIBLDCCASgCAQExCzAJBgUrDgMCGgUAMAsGCSqGSIb3DQEHATGCAQcwggEDAgEBMFgwUjEL"+
								"MAkGA1UEBhMCREUxHDAaBgNVBAoTE215U0FQLmNvbSBXb3JrcGxhY2UxJTAjBgNVBAMTHG15U0FQLmNvbSBXb3Jr"+
								"cGxhY2UgQ0EgKGRzYSkCAgGhMAkGBSsOAwIaBQCgXTAYBgkqhkiG9w0BCQMxCwYJKoZIhvcNAQcBMBwGCSqGSIb3"+
								"DQEJBTEPFw0wMjAxMTExMDIwMTJaMCMGCSqGSIb3DQEJBDEWBBS76hNeSO9rkhJu7BRUNGpZm+DQTDAJBgcqhkjO"+
								"OAQDBC8wLQIUA7Z9UcnZ1DrwyeZf2m7El7de6usCFQCB0VAVa4ThCWBa/aksvm4vJVZHog==";

		String signedtext = "EP5L0146807763Portal              2147483647999912310020110842";

		System.out.println(verify (likey.getBytes(), signedtext, new StdLogAndTrace()));

	}



}
