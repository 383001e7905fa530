package com.sap.security.core.server.vsi;

import com.sap.engine.boot.Server;
import com.sap.mw.jco.AbapSystem;
import com.sap.mw.jco.JCO;
import com.sap.security.core.server.destinations.api.DestinationService;
import com.sap.security.core.server.destinations.api.DestinationServiceLocator;
import com.sap.security.core.server.destinations.api.RFCDestination;
import com.sap.security.core.server.destinations.lib.RFCDestinationCore;
import com.sap.security.core.server.vsi.api.Instance;
import com.sap.security.core.server.vsi.api.VSIService;
import com.sap.security.core.server.vsi.api.Virus;
import com.sap.security.core.server.vsi.api.exception.VirusInfectionException;
import com.sap.security.core.server.vsi.service.VSIServiceRuntimeInterface;
import com.sap.security.core.server.vsi.service.VirusScanServer;
import com.sap.security.core.server.vsi.service.configuration.VSIAdapter;
import com.sap.security.core.server.vsi.service.configuration.VSIDefaults;
import com.sap.security.core.server.vsi.service.configuration.VSIGroup;
import com.sap.security.core.server.vsi.service.configuration.VSIProfile;
import com.sap.security.core.server.vsi.service.configuration.VSIProfileEntry;
import com.sap.security.core.server.vsi.service.configuration.VSIRuntimeConfig;
import com.sap.security.core.server.vsi.service.configuration.VSIServer;
import com.sap.security.core.server.vsi.service.jmx.impl.JMXAdapter;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

import javax.naming.InitialContext;

import standin.abap.VirusScanServerFrame;

/**
 * Run by VSIServiceFrameTest in a JVM of its own (the service keeps its mode, server or
 * standalone, per JVM): starts the server with the settings file given, configures a group, the
 * stand-in adapter and a profile over the group as defaults through the service's runtime
 * interface, as the administration panels do, scans, reads the JMX view, scans through a virus
 * scan server over RFC, asks a virus scan server whose engine date it cannot read for its
 * engine, fetches the test page, restarts the server on the same folders, scans
 * through the virus scan servers again and prints one line per result.
 */
public class VSIServerRun {

  public static void main(String[] args) throws Exception {
    Server server = new Server(new File(args[0]));
    server.start();
    try {
      VSIService service = (VSIService) new InitialContext().lookup(VSIService.JNDI_NAME);
      VSIServiceRuntimeInterface runtime = ((VSIRuntimeConfig) service).getRuntimeInterface();
      VSIGroup group = new VSIGroup();
      group.setKey("STANDIN");
      runtime.createVSIConfiguration(group);
      VSIAdapter adapter = new VSIAdapter();
      adapter.setKey("VSA_STANDIN");
      adapter.setGroup("STANDIN");
      adapter.setAdapterPath("libsapvsa.so");
      adapter.setActive(true);
      runtime.createVSIConfiguration(adapter);
      VSIProfile profile = new VSIProfile();
      profile.setKey("Z_STANDIN");
      runtime.createVSIConfiguration(profile);
      // the service takes up a change when the configuration manager reports it
      for (int i = 0; (profile = find(runtime, "Z_STANDIN")) == null && i < 100; i++) {
        Thread.sleep(100);
      }
      VSIProfileEntry[] steps = {new VSIProfileEntry("0", 0, "STANDIN")};
      profile.setProfileSteps(steps);
      profile.setActive(true);
      profile.setUseReference(false);
      runtime.modifyVSIConfiguration(profile);
      runtime.createSubVSIConfiguration(profile, steps, true);
      runtime.activateVSIConfiguration(profile);
      VSIDefaults defaults = runtime.getVSIDefaultConfiguration();
      defaults.setgroup("STANDIN");
      defaults.setprovider("VSA_STANDIN");
      defaults.setprofile("Z_STANDIN");
      runtime.modifyVSIConfiguration(defaults);
      Instance instance = null;
      for (int i = 0; instance == null && i < 100; i++) {
        try {
          instance = service.getInstance();
        } catch (Exception notYet) {
          Thread.sleep(100);
        }
      }
      VSIAdapter[] adapters = runtime.getVSIAdapterConfiguration();
      for (int i = 0; i < adapters.length; i++) {
        System.out.println("adapter=" + adapters[i].getKey() + " group=" + adapters[i].getGroup()
            + " active=" + adapters[i].isActive());
      }
      System.out.println("defaults=" + runtime.getVSIDefaultConfiguration().getprofile());
      try {
        System.out.println("clean=" + instance.scanBytes(Virus.SHAKESPEARE));
        try {
          instance.scanBytes(Virus.EICAR);
          System.out.println("eicar=not found");
        } catch (VirusInfectionException e) {
          System.out.println("eicar=" + e.getInfections()[0].getVirusName());
        }
      } finally {
        service.releaseInstance(instance);
      }
      // the JMX view of the adapters, as the administration reads it
      Object[] jmx = (Object[]) runtime.getJMXAdapterConfiguration();
      System.out.println("jmx adapters=" + jmx.length + " trace error="
          + ((JMXAdapter) runtime.getJMXAdapter("VSA_STANDIN")).getTraceSetting().getTraceError());

      // a virus scan server over RFC, configured as VSIProviderPanel does: a provider named after
      // its RFC destination VSCAN_*, which reaches the program registered at the gateway
      DestinationService destinations = DestinationServiceLocator.getPrivilegedInstance();
      RFCDestination rfc = (RFCDestination) destinations.createDestination("RFC");
      Properties jco = new Properties();
      jco.setProperty("jco.client.gwhost", "localhost");
      jco.setProperty("jco.client.gwserv", "sapgw00");
      ((RFCDestinationCore) rfc).setJcoProperties("CONFIGURED_USER", "DIRECT_CONNECTION", jco);
      rfc.setName("VSCAN_STANDIN");
      destinations.storeDestination("RFC", rfc);
      System.out.println("rfc destinations=" + Arrays.asList(runtime.getRFCDestinations(true)));
      VSIGroup rfcGroup = new VSIGroup();
      rfcGroup.setKey("VSCAN");
      runtime.createVSIConfiguration(rfcGroup);
      VSIServer vscan = new VSIServer("VSCAN_STANDIN", "", "VSCAN_STANDIN");
      vscan.setGroup("VSCAN");
      vscan.setActive(true);
      runtime.createVSIConfiguration(vscan);
      // and one without a destination, as the panel configures it without the destination service:
      // the gateway's host and service
      VSIServer gateway = new VSIServer("VSCAN_GW");
      gateway.setGroup("VSCAN");
      gateway.setGatewayHost("localhost");
      gateway.setGatewayService("sapgw00");
      gateway.setActive(true);
      runtime.createVSIConfiguration(gateway);
      for (String provider : new String[] {"VSCAN_STANDIN", "VSCAN_GW"}) {
        scan(service, provider, "");
      }
      // a virus scan server whose engine date comes in another form than the one read: its
      // engine information cannot be had
      AbapSystem dated = VirusScanServerFrame.start("VSCAN_DATE", "localhost", "sapgw00");
      dated.addModule("VSCAN_RFC_GET_ENGINE_INFO", new AbapSystem.FunctionModule() {
        public JCO.Function template() {
          return new JCO.Function("VSCAN_RFC_GET_ENGINE_INFO");
        }

        public void execute(AbapSystem.Session session, JCO.Function function) {
          JCO.Structure engine = function.getExportParameterList().getStructure("ES_ENGINE_INFO");
          engine.setValue("1.0", "VERSION");
          engine.setValue("2024-05-01", "ENGINE_DATE");
          engine.setValue("1", "KNOWN_VIRUSES");
        }
      });
      try {
        System.out.println("engine date=" + new VirusScanServer("VSCAN_DATE", 10, 30000L, Locale.US, "localhost",
            "sapgw00").getEngine().getEngineDate());
      } catch (Exception e) {
        System.out.println("engine date=" + e.getClass().getSimpleName());
      } finally {
        dated.unregister();
      }
      if (args.length > 1) {
        InputStream in = new URL(args[1]).openStream();
        String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        System.out.println("page=" + page.replace('\n', ' '));
      }

      // a restart on the same folders: the virus scan servers, registered before the VSI service
      // starts, are its providers again
      server.stop();
      server = new Server(new File(args[0]));
      server.start();
      service = (VSIService) new InitialContext().lookup(VSIService.JNDI_NAME);
      for (String provider : new String[] {"VSCAN_STANDIN", "VSCAN_GW"}) {
        scan(service, provider, "restart ");
      }
    } finally {
      server.stop();
    }
    System.exit(0);
  }

  // scans clean bytes and EICAR through the provider and prints the results after label
  private static void scan(VSIService service, String provider, String label) throws Exception {
    Instance rfcInstance = null;
    for (int i = 0; rfcInstance == null && i < 100; i++) {
      try {
        rfcInstance = service.getInstanceByProvider(provider);
      } catch (Exception notYet) {
        Thread.sleep(100);
      }
    }
    try {
      System.out.println(label + provider + " clean=" + rfcInstance.scanBytes(Virus.SHAKESPEARE));
      try {
        rfcInstance.scanBytes(Virus.EICAR);
        System.out.println(label + provider + " eicar=not found");
      } catch (VirusInfectionException e) {
        System.out.println(label + provider + " eicar=" + e.getInfections()[0].getVirusName());
      }
    } finally {
      service.releaseInstance(rfcInstance);
    }
  }

  private static VSIProfile find(VSIServiceRuntimeInterface runtime, String key) throws Exception {
    VSIProfile[] profiles = runtime.getVSIProfileConfiguration();
    for (int i = 0; i < profiles.length; i++) {
      if (profiles[i].getKey().equals(key)) {
        return profiles[i];
      }
    }
    return null;
  }
}
