/*
 * Shell command that turns NAME=VALUE arguments into the full argument list of the service's SSO
 * configuration call. exec checks the names against NAMES, fills in defaults in a fixed order
 * because several defaults derive from values filled in before them, checks that the passwords
 * needed by the enabled sides are present, and then makes the one call, reporting success or the
 * exception to the shell output.
 */
package com.sap.security.core.server.saml.service;

import com.sap.engine.interfaces.shell.Command;
import com.sap.security.core.server.util0.HexConvert;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Shell command SAML_SSO_DEMO: configures the SAML SSO demo application on both sides through
 * {@link SAMLServiceImpl#createSAMLSSOConfiguration}: its users, the outbound and inbound partner,
 * the responder destination, the destination site's login modules and the demo roles. Parameters
 * are NAME=VALUE, named like the parameters of that method; the passwords have no default.
 */
public class SSODemoConfigurationCommand implements Command {

    /**
     * Every parameter name exec accepts; any other name aborts the command, and after the defaults
     * each of these names has a map entry, so the later gets never return null.
     */
    private static final String[] NAMES = {"doSource", "sourceKey", "sourceIssuer", "sourceID", "sourceURLPattern",
            "sourceArtifactReceiver", "sourceSiteUser", "sourceSitePassword", "sourceResponderUser",
            "sourceResponderPassword", "doDest", "destKey", "destID", "destResponderDestinationName",
            "destResponderURL", "destResponderUser", "destResponderPassword", "destSiteUser", "destSitePassword",
            "destLoginModule", "destAcceptedAuth", "destSAMLwithBASIC", "destMappingWithBASIC", "destExt1",
            "destInt1", "destExt2", "destInt2", "destExt3", "destInt3"};

    /**
     * Supplies the root URL for the defaults and performs the configuration.
     */
    private final SAMLServiceImpl _service;

    public SSODemoConfigurationCommand(SAMLServiceImpl service) {
        _service = service;
    }

    public String getName() {
        return "SAML_SSO_DEMO";
    }

    public String getGroup() {
        return "saml";
    }

    public String getHelpMessage() {
        return "Configures the SAML SSO demo (source site /samlssodemo_source, destination site\n"
                + "/samlssodemo_dest) on this server: users, partners, responder destination, login modules, roles.\n"
                + "Usage: SAML_SSO_DEMO sourceSitePassword=PW sourceResponderPassword=PW destSitePassword=PW [NAME=VALUE ...]\n"
                + "NAME and default: doSource=true sourceKey=DEST sourceIssuer=HOST sourceID=Hex:SHA-1(sourceIssuer)\n"
                + "  sourceURLPattern=ROOT/samlssodemo_dest/* sourceArtifactReceiver=ROOT/saml/receiver\n"
                + "  sourceSiteUser=SOURCEUSER sourceResponderUser=RESPONDER doDest=true destKey=SOURCE destID=sourceID\n"
                + "  destResponderDestinationName=SAMLSSODEMO_RESPONDER destResponderURL=ROOT/samlssodemo_source/responder\n"
                + "  destResponderUser=sourceResponderUser destResponderPassword=sourceResponderPassword\n"
                + "  destSiteUser=DESTUSER destLoginModule=NONE|SAML|MAPPING (MAPPING) destAcceptedAuth=All|Password|\n"
                + "  Client Certificate (All) destSAMLwithBASIC=false destMappingWithBASIC=true destExt1=SAML_DEST\n"
                + "  destInt1=destSiteUser destExt2= destInt2= destExt3= destInt3=\n"
                + "ROOT is the server's root URL, HOST its host.";
    }

    public void exec(InputStream input, OutputStream output, String[] params) {
        PrintWriter writer = new PrintWriter(output, true);
        Map<String, String> values = new HashMap<String, String>();
        for (int i = 0; i < params.length; i++) {
            // Only the first '=' separates name and value, so "sourceKey=A=B" sets sourceKey to
            // "A=B"; a repeated name keeps its last value.
            int equals = params[i].indexOf('=');
            // An argument without '=' or with an unknown name prints the help and stops before
            // anything is configured.
            if (equals < 0 || !Arrays.asList(NAMES).contains(params[i].substring(0, equals))) {
                writer.println("Unknown parameter " + params[i] + "\n" + getHelpMessage());
                return;
            }
            values.put(params[i].substring(0, equals), params[i].substring(equals + 1));
        }
        try {
            String root = _service.getRootURL();
            // Passwords default to empty, which the check below rejects for each side that is
            // enabled.
            value(values, "sourceSitePassword", "");
            value(values, "sourceResponderPassword", "");
            value(values, "destSitePassword", "");
            value(values, "doSource", "true");
            value(values, "sourceKey", "DEST");
            // The default issuer is the host part of the root URL; a malformed root URL throws and
            // ends in the failure message.
            String issuer = value(values, "sourceIssuer", new URL(root).getHost());
            // The default ID is "Hex:" followed by the hex form of the SHA-1 digest of the
            // issuer's UTF-8 bytes, so the issuer must be settled first.
            String sourceID = value(values, "sourceID",
                    "Hex:" + HexConvert.encode(MessageDigest.getInstance("SHA-1").digest(issuer.getBytes("UTF-8"))));
            value(values, "sourceURLPattern", root + "/samlssodemo_dest/*");
            value(values, "sourceArtifactReceiver", root + "/saml/receiver");
            value(values, "sourceSiteUser", "SOURCEUSER");
            value(values, "sourceResponderUser", "RESPONDER");
            value(values, "doDest", "true");
            value(values, "destKey", "SOURCE");
            // The following defaults copy values settled above (the source ID, responder user and
            // password, destination site user), so these lines must stay after the ones that set
            // those values.
            value(values, "destID", sourceID);
            value(values, "destResponderDestinationName", "SAMLSSODEMO_RESPONDER");
            value(values, "destResponderURL", root + "/samlssodemo_source/responder");
            value(values, "destResponderUser", values.get("sourceResponderUser"));
            value(values, "destResponderPassword", values.get("sourceResponderPassword"));
            value(values, "destSiteUser", "DESTUSER");
            value(values, "destLoginModule", "MAPPING");
            value(values, "destAcceptedAuth", "All");
            value(values, "destSAMLwithBASIC", "false");
            value(values, "destMappingWithBASIC", "true");
            value(values, "destExt1", "SAML_DEST");
            value(values, "destInt1", values.get("destSiteUser"));
            // Gives every remaining parameter, such as destExt2 to destInt3, an empty value.
            for (int i = 0; i < NAMES.length; i++) {
                value(values, NAMES[i], "");
            }
            // Boolean.valueOf is true only for "true" in any case; "yes" or "1" turns the side
            // off.
            boolean doSource = Boolean.valueOf(values.get("doSource")).booleanValue();
            boolean doDest = Boolean.valueOf(values.get("doDest")).booleanValue();
            // The source side needs both its passwords and the destination side its site password;
            // a disabled side needs none.
            if ((doSource && (values.get("sourceSitePassword").length() == 0 || values.get("sourceResponderPassword").length() == 0))
                    || (doDest && values.get("destSitePassword").length() == 0)) {
                writer.println("The passwords of the users are missing\n" + getHelpMessage());
                return;
            }
            // The issuer passed here is the same value as the sourceIssuer entry.
            _service.createSAMLSSOConfiguration(writer, doSource, values.get("sourceKey"), issuer, sourceID,
                    values.get("sourceURLPattern"), values.get("sourceArtifactReceiver"), values.get("sourceSiteUser"),
                    values.get("sourceSitePassword"), values.get("sourceResponderUser"),
                    values.get("sourceResponderPassword"), doDest, values.get("destKey"), values.get("destID"),
                    values.get("destResponderDestinationName"), values.get("destResponderURL"),
                    values.get("destResponderUser"), values.get("destResponderPassword"), values.get("destSiteUser"),
                    values.get("destSitePassword"), values.get("destLoginModule"), values.get("destAcceptedAuth"),
                    Boolean.valueOf(values.get("destSAMLwithBASIC")).booleanValue(),
                    Boolean.valueOf(values.get("destMappingWithBASIC")).booleanValue(), values.get("destExt1"),
                    values.get("destInt1"), values.get("destExt2"), values.get("destInt2"), values.get("destExt3"),
                    values.get("destInt3"));
            writer.println("SAML SSO demo configured.");
        } catch (Exception e) {
            writer.println("SAML SSO demo configuration failed: " + e);
            e.printStackTrace(writer);
        }
        writer.flush();
    }

    /**
     * The value of the parameter, set to defaultValue when it was not given.
     */
    private static String value(Map<String, String> values, String name, String defaultValue) {
        // Only an absent name takes the default; a parameter given with an empty value, such as
        // "destExt1=", stays empty.
        if (!values.containsKey(name)) {
            values.put(name, defaultValue);
        }
        return values.get(name);
    }
}
