package com.sap.security.core.util;

import com.sap.security.core.vault.SecretKeyGenerator;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.utils.KeyAndCertificate;
import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeCertType;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.GregorianCalendar;
import java.util.Vector;

public class InstallerUtils {

	public static void createKeyStore(String sysid, String ou1, String ou2, FileOutputStream fos)
			throws KeyStoreException, NoSuchAlgorithmException, IOException, InvalidKeyException,
			CodingException, CertificateException, X509ExtensionException {

		// RDNs are added from country down to common name, so ou2 sits above ou1 in the name.
		Name subject = new Name();
		subject.addRDN(ObjectID.country, "DE");
		subject.addRDN(ObjectID.organization, "SAP Trust Community");
		subject.addRDN(ObjectID.organizationalUnit, ou2);
		subject.addRDN(ObjectID.organizationalUnit, ou1);
		subject.addRDN(ObjectID.commonName, sysid);

		KeyAndCertificate kac = InstallerUtils.createSelfSigned(subject);

		// The keystore alias and password are fixed literals; readers of the file must use the
		// same ones.
		KeyStore ks = KeyStore.getInstance("JKS");

		// Initialize an empty keystore
		ks.load(null, null); 

		ks.setKeyEntry("TestKey", kac.getPrivateKey(), "test".toCharArray(), kac.getCertificateChain());

		// This is where the keystore is actually written 
		ks.store(fos, "test".toCharArray());
	}

	public static KeyAndCertificate createSelfSigned(Name subject) 
			throws NoSuchAlgorithmException, InvalidKeyException, CodingException, CertificateException, X509ExtensionException {
		KeyPair myKeyPair = null;
		X509Certificate myCertificate = null;
		Name myName = null;
		AlgorithmID idAlg = null;
		String strRDNC = null;
		String strRDNL = null;
		String strRDNO = null;
		String strRDNOU = null;
		String strRDNS = null;
		String strRDNCN = null;
		Vector vX509Ext = new Vector();
		V3Extension aX509Ext[] = null;
		int i = 0;

		idAlg = AlgorithmID.dsa_With_SHA1;
		KeyPairGenerator generator =     KeyPairGenerator.getInstance("DSA");
		// 1024-bit DSA keys, matched by the dsa_With_SHA1 signature algorithm chosen above.
		generator.initialize(1024, SecretKeyGenerator.getRandom());
		myKeyPair = generator.generateKeyPair();

		// The certificate is restricted to SSL client and S/MIME use and is marked as not a CA.
		vX509Ext.addElement(new NetscapeCertType(NetscapeCertType.SSL_CLIENT | NetscapeCertType.S_MIME));
		vX509Ext.addElement(new BasicConstraints(false));
		// key usage bit mask
		vX509Ext.addElement(new KeyUsage(31));

		aX509Ext = new V3Extension[vX509Ext.size()];
		for (i = 0; i < vX509Ext.size(); i++)
			aX509Ext[i] = (V3Extension) vX509Ext.elementAt(i);

		// Subject and issuer are the same name and the certificate is signed with its own key, so
		// it is self-signed; the serial number is always 0.
		myCertificate =
			createCertificate(
			subject,
			myKeyPair.getPublic(),
			subject,
			myKeyPair.getPrivate(),
			idAlg,
			0,
			aX509Ext);

		return new KeyAndCertificate(myKeyPair.getPrivate(), new X509Certificate[] { myCertificate });
	}

	private static X509Certificate createCertificate(
		Name subject,
		PublicKey pk,
		Name issuer,
		PrivateKey sk,
		AlgorithmID algorithm,
		int serialNumber,
		V3Extension[] extensions)
			throws InvalidKeyException, X509ExtensionException, NoSuchAlgorithmException, CodingException, CertificateException, X509ExtensionException

   	{
		// create an empty X509v3Certificate
		X509Certificate cert = new X509Certificate();

		// set serial number, subject and public key
		cert.setSerialNumber(BigInteger.valueOf(serialNumber));
		cert.setSubjectDN(subject);
		cert.setPublicKey(pk);

		// set issuer name
		cert.setIssuerDN(issuer);

		// GregorianCalendar gives us an easy method to set up the
		// validity period of the certificate
		GregorianCalendar date = new GregorianCalendar();

		// We want to set the start of the validity period
		// one day in the past.
		date.add(GregorianCalendar.DATE, -1);

		cert.setValidNotBefore(date.getTime());

		// Add 60 months to get a 5-years validity period.
		date.add(GregorianCalendar.MONTH, 60);

		cert.setValidNotAfter(date.getTime());

		// add a subject key identifier extension to the certificate
		SubjectKeyIdentifier ski = new SubjectKeyIdentifier(pk);
		if (ski != null)
			cert.addExtension(ski);

		// add the extensions to the certificate
		if (extensions != null) {
			for (int i = 0; i < extensions.length; i++) {
				cert.addExtension(extensions[i]);
			}
		}

		// set signature algorithm and sign certificate
		cert.sign(algorithm, sk);

		return cert;

    }

}
