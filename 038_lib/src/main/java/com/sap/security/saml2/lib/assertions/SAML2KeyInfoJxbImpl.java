/*
 * Wraps an XML-DSig KeyInfo and reads its key names and X.509 certificates lazily. Every public
 * method first calls init, which parses the wrapped JAXB object once into three lists. The setters
 * then replace list contents, and convertToSAMLGenerator rebuilds a new KeyInfoType from the
 * lists. The getters return only the first element of each list, or null when it is empty.
 * Certificates are kept twice: decoded, and as Base64 strings.
 */
package com.sap.security.saml2.lib.assertions;

import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2Utils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2KeyInfo;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2SignatureKeyInfo;
import com.sap.security.saml2.lib.jaxb.xmldsig.KeyInfoType;
import com.sap.security.saml2.lib.jaxb.xmldsig.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.xmldsig.X509DataType;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * 
 * JAXB implementation of a KeyInfo element.
 * 
 */
public class SAML2KeyInfoJxbImpl implements SAML2KeyInfo {

	private static final Location LOCATION = Location
			.getLocation(SAML2SignatureKeyInfo.class);

	/**
	 * Makes parsing happen at most once; it is set even when there was nothing to parse.
	 */
	private boolean isInitialized;
	/**
	 * Source for the one-time parse until convertToSAMLGenerator replaces it with the rebuilt
	 * object.
	 */
	private KeyInfoType jaxbKeyInfo;
	private List<String> keyNames = new ArrayList<String>();
	private List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	/**
	 * This list and certificates can differ in length: parse keeps the Base64 string even when
	 * decoding it into a certificate fails, and setX509Certificate leaves this list empty if
	 * encoding fails.
	 */
	private List<String> certificatesBase64 = new ArrayList<String>();;

	/**
	 * Default constructor.
	 */
	public SAML2KeyInfoJxbImpl() {
		super();
	}

	/**
	 * Constructor.
	 * 
	 * @param jaxbKeyInfo
	 *            the key info to be wrapped.
	 */
	public SAML2KeyInfoJxbImpl(KeyInfoType jaxbKeyInfo) {
		super();
		this.jaxbKeyInfo = jaxbKeyInfo;
	}

	/**
	 * {@inheridoc}
	 */
	public String getKeyName() {
		// Only the first key name is returned, although parse may have collected several.
		init();
		if (keyNames.size() > 0) {
			return keyNames.get(0);
		}
		return null;
	}

	/**
	 * {@inheridoc}
	 */
	public X509Certificate getX509Certificate() {
		init();
		if (certificates.size() > 0) {
			return certificates.get(0);
		}
		return null;
	}

	/**
	 * {@inheridoc}
	 */
	public String getX509CertificateBase64() {
		init();
		if (certificatesBase64.size() > 0) {
			return certificatesBase64.get(0);
		}
		return null;
	}

	/**
	 * {@inheridoc}
	 */
	public void setKeyName(String name) {
		// init runs before the clear, so parsed names are replaced by this one.
		init();
		keyNames.clear();
		keyNames.add(name);
	}

	/**
	 * {@inheridoc}
	 */
	public void setX509Certificate(X509Certificate cert) {
		// A null cert leaves certificates holding a single null entry and certificatesBase64
		// empty.
		init();
		certificates.clear();
		certificates.add(cert);
		certificatesBase64.clear();
		if (cert != null) {
			try {
				// If encoding fails, only a warning is logged: the certificate stays stored while
				// its Base64 form is missing.
				certificatesBase64.add(SAML2Utils.encodeBase64(cert.getEncoded()));
			} catch (Exception e) {
				LOCATION.traceThrowableT(Severity.WARNING,
						"Could not Base64 encode the certificate", e);
			}
		}
	}

	/**
	 * {@inheridoc}
	 */
	public KeyInfoType convertToSAMLGenerator() throws SAML2Exception {
		// load the wrapped key info before it is replaced
		init();
		ObjectFactory factory = new ObjectFactory();
		// The wrapped JAXB object is replaced by one rebuilt from the lists, so the current
		// values are written.
		jaxbKeyInfo = factory.createKeyInfoType();

		// Each key name becomes its own KeyName element, written before any X509Data element.
		if (keyNames != null) {
			for (String keyName : keyNames) {
				JAXBElement<String> jaxbElement = factory
						.createKeyName(keyName);
				jaxbKeyInfo.getContent().add(jaxbElement);
			}
		}

		// An X509Data element is added only when the certificates list holds certificates.
		if (certificates != null && !certificates.isEmpty()) {
			// X509Data element

			X509DataType x509Data = factory.createX509DataType();

			// All certificates go into a single X509Data element, each as one X509Certificate
			// child holding its DER-encoded bytes.
			for (X509Certificate certificate : certificates) {
				// X509Certificate element
				try {
					JAXBElement<byte[]> x509CertElement = factory
						.createX509DataTypeX509Certificate(certificate
								.getEncoded());
					x509Data.getX509IssuerSerialOrX509SKIOrX509SubjectName().add(
							x509CertElement);
				} catch (CertificateEncodingException e) {
					// Unlike setX509Certificate, which only logs, an encoding failure here aborts
					// the whole conversion.
					throw new SAML2Exception(
							"Could not encode the certificate for KeyInfo element",
							e);
				}

			}

			JAXBElement<X509DataType> jaxbElement = factory.createX509Data(x509Data);

			jaxbKeyInfo.getContent().add(jaxbElement);
		}

		return jaxbKeyInfo;
	}

	/**
	 * Final inner initialization.
	 */
	private final synchronized void init() {
		// Synchronized, so two threads cannot parse the same object twice. An object made with the
		// default constructor has no JAXB source and starts with empty lists.
		if (!isInitialized) {
			if (jaxbKeyInfo != null) {
				parse(jaxbKeyInfo);
			}

			isInitialized = true;
		}
	}

	/**
	 * Unmarshalls the JAXB Key Info object.
	 * 
	 * @param jaxbKeyInfo
	 *            the JAXB Key Info.
	 */
	private void parse(KeyInfoType jaxbKeyInfo) {

		// Content items that are not JAXB elements are skipped, as are elements with any other
		// name.
		List<Object> content = jaxbKeyInfo.getContent();
		for (Object obj : content) {
			if (obj instanceof JAXBElement) {
				JAXBElement jaxbElement = (JAXBElement) obj;
				// Elements are matched by local name only; the namespace is not checked.
				if ("KeyName".equals(jaxbElement.getName().getLocalPart())) {
					String keyName = jaxbElement.getValue().toString();
					keyNames.add(keyName);
					if (LOCATION.beDebug()) {
						LOCATION.debugT("Found Key Name in the KeyInfo: {0}",
								new Object[] { keyName });
					}

				} else if ("X509Data".equals(jaxbElement.getName()
						.getLocalPart())) {
					try {
						// Each X509Data element adds at most one certificate to the lists.
						String certBase64 = extractX509CertificateBase64(jaxbElement);
						if (certBase64 != null) {
							if (LOCATION.beDebug()) {
								LOCATION
										.debugT(
												"Found X509 certificate in the KeyInfo: {0}",
												new Object[] { certBase64 });
							}
							certificatesBase64.add(certBase64);
							// A decode failure is logged and skipped, but the Base64 string added
							// above is kept.
							try {
								certificates.add(decodeX509Certificate(certBase64));
							} catch (Exception e) {
								LOCATION.traceThrowableT(Severity.WARNING,
										"Could not decode the certificate", e);
							}
						}
					} catch (SAML2Exception e) {
						LOCATION.traceThrowableT(Severity.WARNING,
								"Could not Base64 encode the certificate", e);
					}

				}
			}
		}
	}

	/**
	 * Searches for the X509 Certificate and returns its Base64 encoded value.
	 * 
	 * @param jaxbElement
	 *            the X509Data JAXB element.
	 * @return the X509 Certificate Base64 encoded value.
	 */
	private String extractX509CertificateBase64(
			JAXBElement jaxbElement) throws SAML2Exception {
		String certificateBase64 = null;

		byte[] bytes = null;
		List<Object> x509Data = ((X509DataType) jaxbElement.getValue())
				.getX509IssuerSerialOrX509SKIOrX509SubjectName();

		// If one X509Data holds several X509Certificate children, each overwrites bytes, so only
		// the last one is used.
		for (Object o : x509Data) {
			if (o instanceof JAXBElement) {

				String elementName = ((JAXBElement) o).getName().getLocalPart();
				if ("X509Certificate".equals(elementName)) {
					bytes = (byte[]) ((JAXBElement) o).getValue();
				}
			}
		}

		// Returns null when the X509Data has no X509Certificate child, and parse then adds
		// nothing.
		if (bytes != null) {
			certificateBase64 = SAML2Utils.encodeBase64(bytes);
		}

		return certificateBase64;
	}

	/**
	 * The Base64 text is wrapped in PEM header and footer lines, a form the X.509
	 * CertificateFactory accepts, and then parsed from its UTF-8 bytes.
	 */
	private X509Certificate decodeX509Certificate(String certificateBase64)
			throws CertificateException, UnsupportedEncodingException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");

		String preparedCertificateBase64 = prepareCertificateBase64(certificateBase64);

		ByteArrayInputStream is = new ByteArrayInputStream(
				preparedCertificateBase64.getBytes("UTF-8"));
		X509Certificate certificate = (X509Certificate) cf
				.generateCertificate(is);

		return certificate;
	}

	/**
	 * Produces three lines: the BEGIN CERTIFICATE marker, the Base64 text unchanged, and the END
	 * CERTIFICATE marker.
	 */
	private String prepareCertificateBase64(String certificateBase64) {
		StringBuilder builder = new StringBuilder();
		builder.append("-----BEGIN CERTIFICATE-----\n").append(
				certificateBase64).append("\n-----END CERTIFICATE-----");
		return builder.toString();
	}
}
