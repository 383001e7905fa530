package com.sap.security.core.persistence.replication;

/** J20 through the XML adapter (R3Adapter): the request documents go to SMUM_TPUSER (a JVM of its own: replication starts once). */
public class AbapXmlReplicationTest extends AbapReplicationTest {

    /**
     * Reruns every test of the parent, with R3Adapter in index_1 and in the sync call.
     */
    protected String adapter() {
        return "R3Adapter";
    }
}
