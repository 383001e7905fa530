// Replacement for the outside logging library, written over java.util.logging.
package com.sap.tc.logging;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Applies a logging configuration to the controllers, once with {@link #configure()} and then
 * again every period set with {@link #setPeriodicity(int)}.
 */
public abstract class Configurator {

    private Timer timer;

    /** Reads the configuration and applies it. */
    public abstract void configure();

    /**
     * Sets how often, in seconds, the configuration is applied again; 0 or less stops it.
     */
    public synchronized void setPeriodicity(int seconds) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (seconds <= 0) return;
        timer = new Timer("logging-configurator", true);
        long period = seconds * 1000L;
        timer.schedule(new TimerTask() {
            public void run() {
                configure();
            }
        }, period, period);
    }
}
