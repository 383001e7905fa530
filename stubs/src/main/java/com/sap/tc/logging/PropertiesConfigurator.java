// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Configurator reading a properties file. Each entry "NAME.severity = VALUE" sets the effective
 * severity of a controller: NAME is a category path starting with "/" ("/System/Security") or a
 * location name ("com.example"); VALUE a severity name (Debug, Path, Info, Warning, Error, Fatal,
 * All, None) or number. The file is read again only when it changed since the last reading.
 */
public class PropertiesConfigurator extends Configurator {

    private static final String SUFFIX = ".severity";

    private final File file;
    private long lastModified = -1;

    public PropertiesConfigurator(File file) {
        this.file = file;
    }

    public synchronized void configure() {
        long modified = file.lastModified();
        if (modified == lastModified) return;
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            System.err.println("Logging configuration " + file + " not read: " + e);
            return;
        }
        lastModified = modified;
        for (String key : props.stringPropertyNames()) {
            if (!key.endsWith(SUFFIX)) continue;
            String name = key.substring(0, key.length() - SUFFIX.length()).trim();
            int severity = Severity.parse(props.getProperty(key));
            if (severity < 0) {
                System.err.println("Logging configuration " + file + ": bad severity for " + key);
                continue;
            }
            LogController c = name.startsWith("/") ? Category.getCategory(name) : Location.getLocation(name);
            c.setEffectiveSeverity(severity);
        }
    }
}
