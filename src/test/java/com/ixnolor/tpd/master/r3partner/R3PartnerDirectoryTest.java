/*
 * Builds one ABAP system object for the whole class, with a logon user, three partners, a company
 * code and their role IDs, and points the user management connection settings at it. The
 * directories under test then read partners through those settings. Both tests only read the
 * shared system; done restores the previous parameters and unregisters the system so later test
 * classes start clean.
 */
package com.ixnolor.tpd.master.r3partner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ixnolor.tpd.master.PartnerResultSet;
import com.ixnolor.tpd.master.TradingPartnerInterface;
import com.sap.mw.jco.AbapSystem;
import com.sap.mw.jco.UserModules;
import com.sap.security.api.UMFactory;
import com.sap.security.api.util.IUMParameters;

/** J22: the ABAP partner directory reads vendors, bidders and buyers from the (stand-in) ABAP system. */
public class R3PartnerDirectoryTest {

    private static AbapSystem abap;
    private static IUMParameters previous;

    @BeforeClass
    public static void system() {
        // The host and system number registered here are the ones the connection properties below
        // name, so the directories reach this system.
        abap = new AbapSystem("EBP", "ebphost");
        abap.register("ebphost", "01");
        abap.addUser("200", "TPDUSER", "Tpd12345");
        UserModules m = UserModules.install(abap);
        // 1001 gets two role IDs, 2000 a different role than the others, and the company code is
        // no partner here; the tests below rely on each of these differences.
        m.definePartner("1000", "Acme Supplies", "Walldorf", "DE", "BBP000");
        m.definePartner("1001", "Acme Tools", "Berlin", "DE", "BBP000", "BBP001");
        m.definePartner("2000", "Buying Corp", "Paris", "FR", "BBP004");
        m.defineCompanyCode("4711", "Walldorf Plant", "Walldorf", "DE");
        final Properties p = new Properties();
        p.setProperty("ume.r3.connection.001.ashost", "ebphost");
        p.setProperty("ume.r3.connection.001.sysnr", "01");
        p.setProperty("ume.r3.connection.001.client", "200");
        p.setProperty("ume.r3.connection.001.user", "TPDUSER");
        p.setProperty("ume.r3.connection.001.passwd", "Tpd12345");
        // Saved before initialize overwrites it, so done can put it back.
        previous = UMFactory.getProperties();
        // Every IUMParameters call is answered from p by its first argument: getNumber parses the
        // value or returns the default in the second argument, other getters return the value, or
        // the default when the key is missing and one was passed; for example the client key gives
        // 200 and an unknown key with default x gives x.
        Object params = Proxy.newProxyInstance(IUMParameters.class.getClassLoader(), new Class[] { IUMParameters.class },
                (proxy, method, a) -> {
                    String v = p.getProperty((String) a[0]);
                    if (method.getName().equals("getNumber"))
                        return v == null ? a[1] : Integer.valueOf(v);
                    return v != null || a.length == 1 ? v : a[1];
                });
        UMFactory.initialize(Collections.singletonMap(IUMParameters.class, params));
    }

    @AfterClass
    public static void done() {
        UMFactory.initialize(Collections.singletonMap(IUMParameters.class, previous));
        abap.unregister();
    }

    @Test
    public void partnersWithTheirRolesFromTheAbapSystem() throws Exception {
        R3PartnerDirectory tpd = new R3PartnerDirectory();
        PartnerResultSet all = tpd.getPartners("*", 0);
        TreeMap<String, String> found = new TreeMap<String, String>();
        // Sorting by id in a TreeMap and the role IDs in a TreeSet makes the expected string
        // independent of the order the directory returns.
        for (Iterator i = all.partnerIterator(); i.hasNext();) {
            TradingPartnerInterface tp = (TradingPartnerInterface) i.next();
            found.put(tp.getId(), tp.getDisplayName() + " " + String.join(",", new java.util.TreeSet<String>(java.util.Arrays.asList(tp.getRoleIDs()))));
        }
        assertEquals("{1000=Acme Supplies BBP000, 1001=Acme Tools BBP000,BBP001, 2000=Buying Corp BBP004}", found.toString());
        assertEquals("Acme Tools", tpd.getPartnerName(tpd.createPartnerID("1001")));
        assertArrayEquals(new String[] { "BBP004" }, tpd.getPartner("2000").getRoleIDs());
        // Two partners match acme in lower case, so with a limit of 1 the set must report itself
        // incomplete.
        PartnerResultSet acme = tpd.getPartners("acme*", 1);
        assertFalse(acme.isComplete());
    }

    /** The materials management directory lists company codes and vendors, the SUS directory the suppliers; both search by name. */
    @Test
    public void mmAndSusDirectories() throws Exception {
        com.ixnolor.tpd.master.mm.R3PartnerDirectory mm = new com.ixnolor.tpd.master.mm.R3PartnerDirectory();
        // The buyer 2000 is absent from the materials management list, while company code 4711
        // appears.
        assertEquals("{1000=Acme Supplies, 1001=Acme Tools, 4711=Walldorf Plant}", names(mm.getPartners("*", 0)));
        assertEquals("{1001=Acme Tools}", names(mm.getPartners("acme t*", 0)));
        assertEquals("{4711=Walldorf Plant}", names(mm.getPartners("wall*", 0)));
        // details of a partner not listed before: vendor BAPI
        assertEquals("Acme Supplies", new com.ixnolor.tpd.master.mm.R3PartnerDirectory().getPartnerName(mm.createPartnerID("1000")));

        com.ixnolor.tpd.master.sus.R3PartnerDirectory sus = new com.ixnolor.tpd.master.sus.R3PartnerDirectory();
        assertEquals("{1000=Acme Supplies, 1001=Acme Tools}", names(sus.getPartners("*", 0)));
        assertEquals("{1000=Acme Supplies}", names(sus.getPartners("acme s*", 0)));
        assertEquals("Acme Tools", new com.ixnolor.tpd.master.sus.R3PartnerDirectory().getPartnerName(sus.createPartnerID("1001")));
    }

    private static String names(PartnerResultSet partners) throws Exception {
        TreeMap<String, String> found = new TreeMap<String, String>();
        for (Iterator i = partners.partnerIterator(); i.hasNext();) {
            TradingPartnerInterface tp = (TradingPartnerInterface) i.next();
            found.put(tp.getId(), tp.getDisplayName());
        }
        return found.toString();
    }
}
