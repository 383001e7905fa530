package com.ixnolor.tpd;

import com.ixnolor.tpd.master.TradingPartnerDirectoryInterface;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;

/**
 * Access to the trading partner directory of the user management. The directory class is named
 * by the UME property <code>ume.tpd.classname</code> (default: the in-memory
 * <code>com.sap.security.core.tpd.SimpleTPD</code>); one instance is made on first use and
 * shared.
 */
public class TradingPartnerDirectoryCommon {

    public static final String TPD_CLASSNAME = "ume.tpd.classname";

    public static final String TPD_CLASSNAME_DEFAULT = "com.sap.security.core.tpd.SimpleTPD";

    private static TradingPartnerDirectoryInterface tpd = null;

    private TradingPartnerDirectoryCommon() {
    }

    /**
     * Synchronized so that concurrent first calls create only one directory. A failed creation
     * leaves tpd null, so the next call tries again.
     */
    public static synchronized TradingPartnerDirectoryInterface getTPD() {
        if (tpd == null) {
            IUMParameters properties = UMFactory.getProperties();
            // Without UME properties the default class is used. The configured name is trimmed so
            // that stray spaces around it do not break Class.forName.
            String className = properties == null ? TPD_CLASSNAME_DEFAULT
                    : properties.get(TPD_CLASSNAME, TPD_CLASSNAME_DEFAULT).trim();
            try {
                // The class needs a public no-argument constructor. Any failure, including a
                // ClassCastException for a class that does not implement the interface, becomes an
                // IllegalStateException.
                tpd = (TradingPartnerDirectoryInterface)Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create trading partner directory " + className + ": " + e, e);
            }
        }
        return tpd;
    }
}
