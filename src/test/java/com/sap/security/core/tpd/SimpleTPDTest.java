/*
 * Tests the trading partner directory chosen through UME properties. Before the class runs,
 * UMFactory gets a proxy IUMParameters backed by a Properties holding the class name SimpleTPD,
 * the company list "test" and the prefix "Q". After the class, the previous parameters are put
 * back. One test captures what SimpleTPD.main prints. The other searches the directory returned by
 * TradingPartnerDirectoryCommon.getTPD with several patterns and result limits.
 */
package com.sap.security.core.tpd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixnolor.tpd.TradingPartnerDirectoryCommon;
import com.ixnolor.tpd.master.PartnerID;
import com.ixnolor.tpd.master.PartnerResultSet;
import com.ixnolor.tpd.master.TradingPartnerDirectoryInterface;
import com.ixnolor.tpd.master.TradingPartnerInterface;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;

/** J22: the trading partner directory configured in the UME properties (SimpleTPD with its test partners). */
public class SimpleTPDTest {

    /**
     * Static because the class-level setup and teardown are static; it holds the parameters in
     * place before this class so restore can reinstate them.
     */
    private static IUMParameters previous;

    @BeforeClass
    public static void properties() {
        previous = UMFactory.getProperties();
        final Properties p = new Properties();
        p.setProperty("ume.tpd.classname", SimpleTPD.class.getName());
        p.setProperty("ume.tpd.companies", "test");
        p.setProperty("ume.tpd.prefix", "Q");
        // the UME properties as the user management hands them out (get with and without default)
        Object params = Proxy.newProxyInstance(IUMParameters.class.getClassLoader(), new Class[] { IUMParameters.class },
                (proxy, m, a) -> a.length == 1 ? p.getProperty((String) a[0]) : p.getProperty((String) a[0], (String) a[1]));
        // The proxy dispatches only on the argument count, not on the method name: one argument
        // reads the key, two read the key with the second as default.
        UMFactory.initialize(Collections.singletonMap(IUMParameters.class, params));
    }

    @AfterClass
    public static void restore() {
        // Reinstating the previous parameters keeps this class's directory settings out of later
        // tests.
        UMFactory.initialize(Collections.singletonMap(IUMParameters.class, previous));
    }

    @Test
    public void mainListsTheConfiguredPartners() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The autoflush print stream makes every line main prints reach the buffer before it is
        // read.
        System.setOut(new PrintStream(out, true));
        try {
            SimpleTPD.main(new String[0]);
        } finally {
            // Restoring in finally gives other tests the real console even if main throws.
            System.setOut(old);
        }
        // trim drops the trailing line break so no empty last element is counted; \R splits on any
        // kind of line break.
        String[] lines = out.toString().trim().split("\\R");
        // Thirteen lines, the same count the "**" search returns below.
        assertEquals(13, lines.length);
        assertTrue(out.toString(), out.toString().contains("id = QTest0072, name = ABC, displayname = ABC"));
    }

    private static TreeSet<String> ids(PartnerResultSet rs) {
        // A TreeSet makes the comparisons ignore the order in which partners are returned.
        TreeSet<String> ids = new TreeSet<String>();
        for (Iterator i = rs.partnerIterator(); i.hasNext();)
            ids.add(((TradingPartnerInterface) i.next()).getId());
        return ids;
    }

    @Test
    public void searchPatterns() throws Exception {
        TradingPartnerDirectoryInterface tpd = TradingPartnerDirectoryCommon.getTPD();
        // With 0 as the second argument, all 13 matches come back uncut.
        assertEquals(13, tpd.getPartners("**", 0).getSize());
        assertEquals(new TreeSet<String>(Arrays.asList("QTest0003", "QTest0004", "QTest0005")), ids(tpd.getPartners("buyer 3", 0)));
        // no leading '*': the first segment is a prefix
        assertEquals(new TreeSet<String>(Arrays.asList("QTest0072", "QTest0073")), ids(tpd.getPartners("ab*", 0)));
        // The leading '*' lets "sample" appear anywhere, and "re" must follow it later in the
        // text.
        assertEquals(new TreeSet<String>(Arrays.asList("QTest0051")), ids(tpd.getPartners("*sample*re*", 0)));
        // A limit of 2 cuts the result to two partners, and isComplete reports that more matched.
        PartnerResultSet cut = tpd.getPartners("seller*", 2);
        assertEquals(2, cut.getSize());
        assertFalse(cut.isComplete());
        // IDs come from the configured directory
        PartnerID id = PartnerID.instantiatePartnerID("QTest0021");
        assertEquals("Seller 1", tpd.getPartnerName(id));
        assertTrue(tpd.containsPartner(id));
    }
}
