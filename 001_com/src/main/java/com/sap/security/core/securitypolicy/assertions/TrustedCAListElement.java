/*
 * Collects the CertificateElements of a trusted CA list in insertion order. It flattens all their
 * certificates into one array on demand, for trust checks and subject key identifier lookups.
 */
package com.sap.security.core.securitypolicy.assertions;

import com.sap.security.core.securitypolicy.assertions.cert.CertException;
import com.sap.security.core.securitypolicy.assertions.cert.CertificateElement;
import com.sap.security.core.ws.wss.WSSecurityContext;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrustedCAListElement {
    private List certificateElementArray;

    public TrustedCAListElement() {
        this.certificateElementArray = new ArrayList();
    }

    public Iterator getCertificateElements() {
        return this.certificateElementArray.iterator();
    }

    public void addCertificateElement(final CertificateElement certificateElement) {
        this.certificateElementArray.add(certificateElement);
    }

    /**
     * Builds a fresh array on each call, keeping element order and then each element's own order.
     * An empty list yields an empty array. Any CertException from an element stops the collection
     * and propagates.
     */
    public X509Certificate[] getCertificates(final WSSecurityContext sctx) throws CertException {
        final List certificateList = new ArrayList();
        for (Iterator certificateElementIterator = this.getCertificateElements(); certificateElementIterator.hasNext();) {
            final CertificateElement certificateElement = (CertificateElement)certificateElementIterator.next();
            final X509Certificate[] certificateElementCertificateArray = certificateElement.getCertificates(sctx);
            for (int i = 0; i < certificateElementCertificateArray.length; ++i) {
                certificateList.add(certificateElementCertificateArray[i]);
            }
        }
        return (X509Certificate[])certificateList.toArray(new X509Certificate[certificateList.size()]);
    }
}
