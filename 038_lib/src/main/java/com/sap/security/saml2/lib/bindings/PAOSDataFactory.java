/*
 * Builds the SOAP header entries used in PAOS and ECP exchanges and turns each into XML text. A
 * single factory instance hands out one inner-class object per header kind, and the caller fills
 * any optional fields through setters. Each object's generate() then copies its fields onto a JAXB
 * type, wraps that in a JAXBElement and marshals it with
 * SAML2JAXBUtils.marshalPAOSorECPTokenToText. Every entry inherits the same actor and
 * mustUnderstand values from the abstract base class. Setters must run before generate(); an ECP
 * request, for example, throws until its issuer is set.
 */
package com.sap.security.saml2.lib.bindings;

import com.sap.security.saml2.lib.assertions.SAML2IDPEntryJxbImpl;
import com.sap.security.saml2.lib.common.SAML2Exception;
import com.sap.security.saml2.lib.common.SAML2JAXBUtils;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2IDPEntry;
import com.sap.security.saml2.lib.interfaces.assertions.SAML2NameID;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderECPRequest;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderECPResponse;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderEntry;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderPAOSRequest;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderPAOSResponse;
import com.sap.security.saml2.lib.interfaces.bindings.SOAPHeaderRelayState;
import com.sap.security.saml2.lib.jaxb.liberty.paos.RequestType;
import com.sap.security.saml2.lib.jaxb.liberty.paos.ResponseType;
import com.sap.security.saml2.lib.jaxb.profiles.sso.ecp.ObjectFactory;
import com.sap.security.saml2.lib.jaxb.profiles.sso.ecp.RelayStateType;
import com.sap.security.saml2.lib.jaxb.protocol.IDPListType;

import java.util.List;

import javax.xml.bind.JAXBElement;

/**
 * Factory to generate SOAP header entries for the use in
 * the PAOS and ECP profiles.
 * <p/>
 * This class could be used for the following purposes:
 * <ul>
 * <li>Generate an SOAP header entry for PAOS request.</li>
 * <li>Generate an SOAP header entry for PAOS response.</li>
 * <li>Generate an SOAP header entry for ECP request.</li>
 * <li>Generate an SOAP header entry for ECP response.</li>
 * <li>Generate an SOAP header entry for ECP relay state.
 * </ul>
 * <p/>
 */
public final class PAOSDataFactory {
    /**
     * The private constructor and the eagerly created static field mean getInstance always returns
     * the same factory. Besides that field the factory keeps no state, so sharing it across
     * threads shares nothing mutable.
     */
    private PAOSDataFactory() {
    }

    /**
     * Assigned during class initialization, so the JVM guarantees the instance exists before any
     * call to getInstance can see it.
     */
    private static final PAOSDataFactory instance = new PAOSDataFactory();

    /**
     * Returns <tt>PAOSDataFactory</tt> instance.
     *
     * @return <tt>PAOSDataFactory</tt> instance.
     */
    public static PAOSDataFactory getInstance() {
        return instance;
    }

    /**
     * Returns an instance of SOAPHeaderPAOSRequest.
     *
     * @param responseConsumerURL where the response should be
     *                            submitted to.
     * @return the SOAPHeaderPAOSRequest object that is created.
     */
    public SOAPHeaderPAOSRequest createPAOSRequest(String responseConsumerURL) {
        // The URL is stored without any null or format check. The constructor fixes the service
        // value to the SAML 2.0 ECP profile URN, and messageID stays null until setMessageID is
        // called.
        return new SOAPHeaderPAOSRequestImpl(responseConsumerURL);
    }

    /**
     * Returns an instance of SOAPHeaderPAOSResponse.
     *
     * @return the SOAPHeaderPAOSResponse object that is created.
     */
    public SOAPHeaderPAOSResponse createPAOSResponse() {
        // The new entry's refToMessageID is null. If setRefToMessageID is not called first,
        // generate passes null to the JAXB setter.
        return new SOAPHeaderPAOSResponseImpl();
    }

    /**
     * Returns an instance of SOAPHeaderECPRequest.
     *
     * @return the SOAPHeaderECPRequest object that is created.
     */
    public SOAPHeaderECPRequest createECPRequest() {
        // The returned request has no issuer, so its generate() throws SAML2Exception until
        // setIssuer has been called with a non-null name ID.
        return new SOAPHeaderECPRequestImpl();
    }

    /**
     * Returns an instance of SOAPHeaderECPResponse.
     *
     * @param assertionConsumerServiceURL identifies the SP's Assertion Consumer Service URL to which the response message
     *                                    should be returned.
     * @return the SOAPHeaderECPResponse object that is created.
     */
    public SOAPHeaderECPResponse createECPResponse(String assertionConsumerServiceURL) {
        // The URL is stored unchecked and later copied as is into the JAXB ResponseType by
        // generate().
        return new SOAPHeaderECPResponseImpl(assertionConsumerServiceURL);
    }

    /**
     * Returns an instance of SOAPHeaderRelayState.
     *
     * @param relayState is a blob of data to be returned unprocessed; interpretation is up to the original requester.
     * @return the SOAPHeaderRelayState created object.
     */
    public SOAPHeaderRelayState createRelayState(String relayState) {
        // The relay state string is kept verbatim and becomes the text value of the RelayState
        // element when generate() runs.
        return new SOAPHeaderRelayStateImpl(relayState);
    }

    /**
     * Base class for all five entry kinds. Both fields are private and only set by their
     * initializers, so every header produced here uses the SOAP "next" actor URI and
     * mustUnderstand = true. Because this is a non-static inner class, each instance also holds a
     * reference to the factory that created it.
     */
    abstract class SOAPHeaderEntryImpl implements SOAPHeaderEntry {
        private String actor = "http://schemas.xmlsoap.org/soap/actor/next";
        private boolean mustUnderstand = true;

        public SOAPHeaderEntryImpl() {
        }

        public String getActor() {
            return actor;
        }

        public boolean isMustUnderstand() {
            return mustUnderstand;
        }
    }

    class SOAPHeaderPAOSRequestImpl extends SOAPHeaderEntryImpl implements SOAPHeaderPAOSRequest {
        private String messageID;
        private String responseConsumerURL;
        private String service;

        public SOAPHeaderPAOSRequestImpl(String responseConsumerURL) {
            super();
            this.responseConsumerURL = responseConsumerURL;
            this.service = "urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp";
        }

        /**
         * Builds a fresh JAXB object on every call, so repeated calls reflect the current field
         * values. Inherited values are read through super getters because the base fields are
         * private.
         */
        public String generate() throws SAML2Exception {
            com.sap.security.saml2.lib.jaxb.liberty.paos.ObjectFactory objFact = new com.sap.security.saml2.lib.jaxb.liberty.paos.ObjectFactory();
            RequestType ecpRequest = objFact.createRequestType();
            ecpRequest.setMessageID(messageID);
            ecpRequest.setResponseConsumerURL(responseConsumerURL);
            ecpRequest.setService(service);
            ecpRequest.setActor(super.getActor());
            ecpRequest.setMustUnderstand(super.isMustUnderstand());

            // The factory's createRequest wraps the plain type in a JAXBElement, which carries the
            // element name that the marshaller writes.
            JAXBElement<RequestType> ecpRequestEl = objFact.createRequest(ecpRequest);
            String result = SAML2JAXBUtils.marshalPAOSorECPTokenToText(ecpRequestEl);

            return result;
        }

        public String getMessageID() {
            return messageID;
        }

        public String getResponseConsumerURL() {
            return responseConsumerURL;
        }

        public String getService() {
            return service;
        }

        public void setMessageID(String messageID) {
            this.messageID = messageID;
        }

    }


    class SOAPHeaderPAOSResponseImpl extends SOAPHeaderEntryImpl implements SOAPHeaderPAOSResponse {
        private String refToMessageID;

        SOAPHeaderPAOSResponseImpl() {
            super();
        }

        /**
         * Same pattern as the PAOS request: copy the fields plus the inherited actor and
         * mustUnderstand onto a new JAXB ResponseType, wrap it, then marshal it.
         */
        public String generate() throws SAML2Exception {
            com.sap.security.saml2.lib.jaxb.liberty.paos.ObjectFactory objFact = new com.sap.security.saml2.lib.jaxb.liberty.paos.ObjectFactory();
            ResponseType ecpResponse = objFact.createResponseType();
            ecpResponse.setRefToMessageID(refToMessageID);
            ecpResponse.setActor(super.getActor());
            ecpResponse.setMustUnderstand(super.isMustUnderstand());

            JAXBElement<ResponseType> ecpResponseEl = objFact.createResponse(ecpResponse);
            String result = SAML2JAXBUtils.marshalPAOSorECPTokenToText(ecpResponseEl);

            return result;
        }


        public String getRefToMessageID() {
            return refToMessageID;
        }


        public void setRefToMessageID(String id) {
            refToMessageID = id;
        }
    }


    class SOAPHeaderECPRequestImpl extends SOAPHeaderEntryImpl implements SOAPHeaderECPRequest {

        private List<SAML2IDPEntry> idpList;
        private SAML2NameID issuer;
        private String providerName;
        private Boolean passive;

        SOAPHeaderECPRequestImpl() {
            super();
        }

        /**
         * Uses the ECP ObjectFactory, not the PAOS one, so the resulting element belongs to the
         * ECP profile namespace even though the type name matches the PAOS RequestType.
         */
        public String generate() throws SAML2Exception {
            ObjectFactory objFact = new ObjectFactory();
            com.sap.security.saml2.lib.jaxb.profiles.sso.ecp.RequestType ecpRequest = objFact.createRequestType();
            // The issuer is the only mandatory field. The check runs before any value is copied,
            // so a missing issuer fails fast with SAML2Exception and produces no output.
            if (issuer == null) {
                throw new SAML2Exception("Issuer cannot be null");
            }
            ecpRequest.setIssuer(issuer.convertToSAMLGenerator());

            // A null Boolean means setPassive was never called, so IsPassive is left at whatever
            // default the JAXB type has instead of being forced to false.
            if (passive != null) {
                ecpRequest.setIsPassive(passive.booleanValue());
            }

            ecpRequest.setProviderName(providerName);

            // A null list leaves out the IDPList entirely, while an empty list still produces an
            // empty IDPList. Null entries are skipped. Each remaining entry is cast to
            // SAML2IDPEntryJxbImpl, so any other SAML2IDPEntry implementation throws
            // ClassCastException here.
            if (idpList != null) {
                com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory jaxbProtocolObjFact = new com.sap.security.saml2.lib.jaxb.protocol.ObjectFactory();
                IDPListType jaxbIdPList = jaxbProtocolObjFact.createIDPListType();
                for (SAML2IDPEntry idpEntry : idpList) {
                    if (idpEntry != null) {
                        jaxbIdPList.getIDPEntry().add(((SAML2IDPEntryJxbImpl) idpEntry).convertToSAMLGenerator());
                    }
                }
                ecpRequest.setIDPList(jaxbIdPList);
            }

            ecpRequest.setActor(super.getActor());
            ecpRequest.setMustUnderstand(super.isMustUnderstand());

            JAXBElement<com.sap.security.saml2.lib.jaxb.profiles.sso.ecp.RequestType> ecpRequestEl = objFact.createRequest(ecpRequest);
            String result = SAML2JAXBUtils.marshalPAOSorECPTokenToText(ecpRequestEl);

            return result;
        }


        public List<SAML2IDPEntry> getIDPList() {
            return idpList;
        }


        public SAML2NameID getIssuer() {
            return issuer;
        }


        public String getProviderName() {
            return providerName;
        }


        /**
         * Turns the nullable Boolean into a primitive: null, meaning never set, reads as false,
         * and otherwise the stored value is returned.
         */
        public boolean isPassive() {
            // Not passive unless explicitly set
            return passive != null && passive;
        }


        /**
         * The caller's list is kept by reference, not copied, so changes made to it later show up
         * in the next generate() call.
         */
        public void setIDPList(List<SAML2IDPEntry> idps) {
            this.idpList = idps;
        }


        public void setIssuer(SAML2NameID issuer) {
            this.issuer = issuer;
        }


        /**
         * Autoboxes into the Boolean field; once it is non-null, generate() always writes
         * IsPassive, even when the value is false.
         */
        public void setPassive(boolean isPassive) {
            this.passive = isPassive;
        }


        public void setProviderName(String humanReadableName) {
            this.providerName = humanReadableName;
        }
    }


    class SOAPHeaderECPResponseImpl extends SOAPHeaderEntryImpl implements SOAPHeaderECPResponse {
        private String assertionConsumerServiceURL;

        public SOAPHeaderECPResponseImpl(String assertionConsumerServiceURL) {
            super();
            this.assertionConsumerServiceURL = assertionConsumerServiceURL;

        }

        /**
         * Copies the service URL given to the constructor along with the shared actor and
         * mustUnderstand values, then marshals the result as an ECP Response element.
         */
        public String generate() throws SAML2Exception {
            ObjectFactory objFact = new ObjectFactory();
            com.sap.security.saml2.lib.jaxb.profiles.sso.ecp.ResponseType ecpResponse = objFact.createResponseType();
            ecpResponse.setAssertionConsumerServiceURL(assertionConsumerServiceURL);
            ecpResponse.setActor(super.getActor());
            ecpResponse.setMustUnderstand(super.isMustUnderstand());

            JAXBElement<com.sap.security.saml2.lib.jaxb.profiles.sso.ecp.ResponseType> ecpResponseEl = objFact.createResponse(ecpResponse);
            String result = SAML2JAXBUtils.marshalPAOSorECPTokenToText(ecpResponseEl);

            return result;
        }

        public String getAssertionConsumerServiceURL() {
            return assertionConsumerServiceURL;
        }
    }


    class SOAPHeaderRelayStateImpl extends SOAPHeaderEntryImpl implements SOAPHeaderRelayState {
        private String relayState;

        public SOAPHeaderRelayStateImpl(String relayState) {
            super();
            this.relayState = relayState;
        }


        public String getRelayState() {
            return relayState;
        }

        /**
         * The relay state goes into the element's text content via setValue, not into an
         * attribute. A null relay state is passed straight through to JAXB.
         */
        public String generate() throws SAML2Exception {
            ObjectFactory objFact = new ObjectFactory();
            RelayStateType ecpRelayState = objFact.createRelayStateType();
            ecpRelayState.setValue(relayState);
            ecpRelayState.setActor(super.getActor());
            ecpRelayState.setMustUnderstand(super.isMustUnderstand());

            JAXBElement<RelayStateType> ecpRelayStateEl = objFact.createRelayState(ecpRelayState);
            String result = SAML2JAXBUtils.marshalPAOSorECPTokenToText(ecpRelayStateEl);

            return result;
        }

    }
}
