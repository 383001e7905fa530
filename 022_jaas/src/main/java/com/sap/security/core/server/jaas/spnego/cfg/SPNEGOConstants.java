/*
 * Holds the string keys and values shared by the SPNEGO configuration classes: login module names,
 * option keys, storage path parts, per-realm key suffixes, encryption type names and user-id
 * resolution modes. All constants except the resolution modes are package-private.
 */
package com.sap.security.core.server.jaas.spnego.cfg;

public class SPNEGOConstants {

    /**
     * SPNEGOConfiguration checks login module entries against both this name and the class name.
     */
    static final String SPNEGO_LOGIN_MODULE_DISPLAY_NAME = "SPNegoLoginModule";

    static final String SPNEGO_LOGIN_MODULE_CLASS_NAME = "com.sap.security.core.server.jaas.SPNegoLoginModule";
    
    /**
     * Login module option read by isLegacyCaseManual and written by setLegacyCaseManual.
     */
    static final String OPTION_SPNEGO_LEGACY           = "com.sap.security.spnego.legacy";

    /**
     * Option keys from the older configuration, read back out of the login module options.
     */
    static final String OLD_CONF_GSS_NAME                 = "com.sap.spnego.jgss.name";
    static final String OLD_CONF_UID_RESOLUTION_MODE      = "com.sap.spnego.uid.resolution.mode";
    static final String OLD_CONF_UID_RESOLUTION_ATTR      = "com.sap.spnego.uid.resolution.attr";
    static final String OLD_CONF_UID_RESOLUTION_DN        = "com.sap.spnego.uid.resolution.dn";


    static final String SPNEGO_ROOT = "spnego";
    static final String SPNEGO_DEFAULT = "default";
    static final String SPNEGO_CONFIG = "config";
    /**
     * Evaluates to "spnego/default/config".
     */
    static final String SPNEGO_PROPERTY_SHEET_PATH = SPNEGO_ROOT + "/" + SPNEGO_DEFAULT + "/" + SPNEGO_CONFIG;
    static final String DELIMITER = ".";
    /**
     * Suffixes added to a realm name to form its keys. getRealms finds realms through ".enabled"
     * alone.
     */
    static final String REALM_ENABLED = ".enabled";
    static final String REALM_DESCRIPTION = ".description";
    static final String REALM_USER_MAPPING = ".user.mapping";
    static final String KEY_ETYPE = "key.etype";
    static final String TRUE = "true";
    static final String FALSE = "false";


    static final String ETYPE_RESERVED = "Reserved";
    static final String ETYPE_DES_CBC_CRC = "DES-CBC-CRC";
    static final String ETYPE_DES_CBC_MD4 = "des-cbc-md4";
    static final String ETYPE_DES_CBC_MD5 = "DES-CBC-MD5";
    static final String ETYPE_DES3_CBC_MD5 = "DES3-CBC-MD5";
    static final String ETYPE_DES3_CBC_SHA1 = "DES3-CBC-SHA1";
    static final String ETYPE_UNASSIGNED = "Unassigned";
    static final String ETYPE_DSA_WITH_SHA1_CMSOID = "dsaWithSHA1-CmsOID";
    static final String ETYPE_MD5_WITH_RSA_CMSOID = "md5WithRSAEncryption-CmsOID";
    static final String ETYPE_SHA1_WITH_RSA_CMSOID = "sha1WithRSAEncryption-CmsOID";
    static final String ETYPE_RC2_CBC_ENVOID = "rc2CBC-EnvOID";
    static final String ETYPE_RSA_ENVOID = "rsaEncryption-EnvOID";
    static final String ETYPE_RSA_ES_OAEP_ENVOID = "rsaES-OAEP-ENV-OID";
    static final String ETYPE_DES_EDE3_CBC_ENVOID = "des-ede3-cbc-Env-OID";
    static final String ETYPE_DES3_CBC_SHA1_KD = "DES3-CBC-SHA1-KD";
    static final String ETYPE_AES128_CTS_HMAC_SHA1_96 = "AES128-CTS-HMAC-SHA1-96";
    static final String ETYPE_AES256_CTS_HMAC_SHA1_96 = "AES256-CTS-HMAC-SHA1-96";
    static final String ETYPE_RC4_HMAC = "RC4-HMAC";
    static final String ETYPE_RC4_HMAC_EXP = "RC4-HMAC-EXP";
    static final String ETYPE_SUBKEY_KEYMATERIAL = "subkey-keymaterial";

    /**
     * A name's position is its index in the array: index 0 is Reserved, 17 is
     * AES128-CTS-HMAC-SHA1-96 and 23 is RC4-HMAC. The Reserved and Unassigned fillers keep later
     * names at their positions, across 25 entries.
     */
    static final String[] ENCRYPTION_TYPES = { ETYPE_RESERVED,
            ETYPE_DES_CBC_CRC,
            ETYPE_DES_CBC_MD4,
            ETYPE_DES_CBC_MD5,
            ETYPE_RESERVED,
            ETYPE_DES3_CBC_MD5,
            ETYPE_RESERVED,
            ETYPE_DES3_CBC_SHA1,
            ETYPE_UNASSIGNED,
            ETYPE_DSA_WITH_SHA1_CMSOID,
            ETYPE_MD5_WITH_RSA_CMSOID,
            ETYPE_SHA1_WITH_RSA_CMSOID,
            ETYPE_RC2_CBC_ENVOID,
            ETYPE_RSA_ENVOID,
            ETYPE_RSA_ES_OAEP_ENVOID,
            ETYPE_DES_EDE3_CBC_ENVOID,
            ETYPE_DES3_CBC_SHA1_KD,
            ETYPE_AES128_CTS_HMAC_SHA1_96,
            ETYPE_AES256_CTS_HMAC_SHA1_96,
            ETYPE_UNASSIGNED,
            ETYPE_UNASSIGNED,
            ETYPE_UNASSIGNED,
            ETYPE_UNASSIGNED,
            ETYPE_RC4_HMAC,
            ETYPE_RC4_HMAC_EXP,
    };


     /**
      * Public mode values for user-id resolution, usable outside this package.
      */
     public static final String UID_RESOLUTION_MODE_NONE = "none";
     public static final String UID_RESOLUTION_MODE_SIMPLE = "simple";
     public static final String UID_RESOLUTION_MODE_PREFIXBASED  = "prefixbased";
     public static final String UID_RESOLUTION_MODE_KPNBASED = "kpnbased";

}
