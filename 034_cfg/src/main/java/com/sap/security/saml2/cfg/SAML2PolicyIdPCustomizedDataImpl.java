/*
 * Holds one policy's customized settings for a single trusted IdP: the IdP name, a list of
 * authentication context strings and the comparison method for the requested context.
 * readConfiguration fills the three fields from the idp_name, authn_contexts and
 * requested_comparison_method properties. createAndWriteConfiguration creates the node under a
 * parent and sub path, sets the same properties and writes them. The setters only change fields;
 * nothing reaches storage until createAndWriteConfiguration runs.
 */
package com.sap.security.saml2.cfg;

import com.sap.security.saml2.cfg.enums.ComparisonMethod;
import com.sap.security.saml2.cfg.interfaces.read.SAML2PolicyIdPCustomizedData;
import com.sap.security.saml2.cfg.interfaces.write.SAML2PolicyIdPCustomizedDataSetter;
import com.sap.security.saml2.cfg.storage.CfgStorageException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class SAML2PolicyIdPCustomizedDataImpl extends SAML2AnonymousSubCfgObjectBase implements
        SAML2PolicyIdPCustomizedData, SAML2PolicyIdPCustomizedDataSetter {

    private static final String TOSTRING_PATTERN =
            "Customized Trusted IdP: \n" + "IdP Name: {0},\n" + "AuthnContexts: {1},\n"
                    + "Requested authentication context comparison method: {2},\n"
                    + "Cfg path: {3}";
    /**
     * These keys are shared by the read and write paths, so changing one leaves existing stored
     * data under the old key unread.
     */
    private static final String KEY_IDP_NAME = "idp_name";
    private static final String KEY_AUTHN_CONTEXTS = "authn_contexts";
    private static final String KEY_REQUESTED_AUTHN_CONTEXT_COMPARISON_METHOD =
            "requested_comparison_method";

    private String idpName;
    private List<String> authnContexts;
    private ComparisonMethod comparisonMethod;

    /**
     * All fields stay null until setters or a read fill them.
     */
    public SAML2PolicyIdPCustomizedDataImpl() {
        super();
    }

    /**
     * Binds the object to property sheet propertySheet under subPath of parent, in the same way a
     * policy does for each sheet it finds.
     */
    public SAML2PolicyIdPCustomizedDataImpl(SAML2CfgObject parent, String subPath,
            String propertySheet) {
        super(parent, subPath, propertySheet);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sap.security.saml2.cfg.interfaces.read.SAML2PolicyIdPCustomizedData#getAuthnContexts()
     */
    @Override
    public List<String> getAuthnContexts() {
        // Returns the held list itself, not a copy, so a caller that changes it changes this
        // object.
        return authnContexts;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sap.security.saml2.cfg.interfaces.read.SAML2PolicyIdPCustomizedData#getRequestedAuthnContextComparisonMethod
     * ()
     */
    @Override
    public ComparisonMethod getRequestedAuthnContextComparisonMethod() {
        return comparisonMethod;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sap.security.saml2.cfg.interfaces.read.SAML2PolicyIdPCustomizedData#getIdPName()
     */
    @Override
    public String getIdPName() {
        return idpName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sap.security.saml2.cfg.interfaces.write.SAML2PolicyIdPCustomizedDataSetter#setIdPName(java.lang.String)
     */
    @Override
    public void setIdPName(String idPName) {
        this.idpName = idPName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sap.security.saml2.cfg.interfaces.write.SAML2PolicyIdPCustomizedDataSetter#setAuthnContexts
     * (java.util.List)
     */
    @Override
    public void setAuthnContexts(List<String> authnContexts) {
        // Stores the caller's list by reference, so later changes to that list show up here too.
        this.authnContexts = authnContexts;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sap.security.saml2.cfg.interfaces.write.SAML2PolicyIdPCustomizedDataSetter#setRequestedAuthnContextComparisonMethod
     * (com.sap.security.saml2.cfg.enums.ComparisonMethod)
     */
    @Override
    public void setRequestedAuthnContextComparisonMethod(ComparisonMethod comparisonMethod) {
        this.comparisonMethod = comparisonMethod;
    }

    @Override
    protected void readConfiguration() {
        // The read-only form passes false, and the read below does not use the flag.
        readConfiguration(false);
    }

    @Override
    protected void readConfiguration(boolean isWriteMode) {
        this.idpName = readProperty(KEY_IDP_NAME);

        // A missing array leaves authnContexts as it was, possibly null. Null entries are dropped,
        // so ["a", null, "b"] becomes [a, b].
        String[] authnContextsArray = readArrayProperty(KEY_AUTHN_CONTEXTS);
        if (authnContextsArray != null) {
            this.authnContexts = new ArrayList<String>(authnContextsArray.length);
            for (String authnContext : authnContextsArray) {
                if (authnContext == null) {
                    continue;
                }
                authnContexts.add(authnContext);
            }
        }

        String comparisonMethodStr = readProperty(KEY_REQUESTED_AUTHN_CONTEXT_COMPARISON_METHOD);
        // Turning the text into an enum is left to ComparisonMethod.getComparisonMethod.
        this.comparisonMethod = ComparisonMethod.getComparisonMethod(comparisonMethodStr);
    }

    @Override
    protected void createAndWriteConfiguration(SAML2CfgObject parent, String subPath)
            throws CfgStorageException {
        // The node must exist before properties can be set on it.
        super.createConfiguration(parent, subPath);

        setProperty(KEY_IDP_NAME, this.idpName);

        // A null or empty list writes no authn_contexts property, so a later read on a fresh
        // object leaves the field null rather than an empty list.
        if (authnContexts != null && authnContexts.isEmpty() == false) {
            String[] authnContextsArray = authnContexts.toArray(new String[authnContexts.size()]);
            setProperty(KEY_AUTHN_CONTEXTS, authnContextsArray);
        }

        // A null method is stored as a null value; otherwise its getName text is stored.
        String comparisonMethodStr = comparisonMethod == null ? null : comparisonMethod.getName();
        setProperty(KEY_REQUESTED_AUTHN_CONTEXT_COMPARISON_METHOD, comparisonMethodStr);

        // The properties set above reach storage only with this final write.
        super.writeConfiguration();
    }

    @Override
    public String toString() {
        // The last argument is the base class toString, which the pattern labels as the Cfg path.
        return MessageFormat.format(TOSTRING_PATTERN, idpName, authnContexts, comparisonMethod,
                super.toString());
    }

}
