// Stand-in for the application server engine's timeout service: listeners run by a scheduled
// executor of the server's own (daemon) threads, stopped with the service.
package com.sap.engine.services.timeout;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Runs listeners on a two-thread daemon executor, one future per listener; registering again
 * replaces it, and unregistering, stop or the last counted run drop it.
 */
public class TimeoutServiceFrame implements ApplicationServiceFrame, TimeoutManager {

  private ApplicationServiceContext context;

  private ScheduledExecutorService executor;

  private final Map<TimeoutListener, ScheduledFuture<?>> scheduled = new HashMap<>();

  public void start(ApplicationServiceContext serviceContext) {
    context = serviceContext;
    executor = Executors.newScheduledThreadPool(2, r -> {
      Thread t = new Thread(r, "timeout service");
      t.setDaemon(true);
      return t;
    });
    serviceContext.getContainerContext().getObjectRegistry().registerInterface(this);
  }

  public void stop() {
    context.getContainerContext().getObjectRegistry().unregisterInterface();
    executor.shutdownNow();
    synchronized (scheduled) {
      scheduled.clear();
    }
  }

  public void registerTimeoutListener(final TimeoutListener listener, boolean waitForTimeoutEvent, long delayTime,
      long repeatTime, final long occurrences, boolean systemThread) {
    unregisterTimeoutListener(listener);
    final AtomicLong left = new AtomicLong(occurrences);
    Runnable call = new Runnable() {
      public void run() {
        try {
          if (listener.check()) {
            listener.timeout();
          }
        } finally {
          // Occurrences 3: the third run counts left to 0 and unregisters; 0 or less never stops.
          if (occurrences > 0 && left.decrementAndGet() <= 0) {
            unregisterTimeoutListener(listener);
          }
        }
      }
    };
    ScheduledFuture<?> future;
    if (repeatTime <= 0) {
      future = executor.schedule(call, Math.max(delayTime, 0), TimeUnit.MILLISECONDS);
    } else if (waitForTimeoutEvent) {
      future = executor.scheduleWithFixedDelay(call, Math.max(delayTime, 0), repeatTime, TimeUnit.MILLISECONDS);
    } else {
      future = executor.scheduleAtFixedRate(call, Math.max(delayTime, 0), repeatTime, TimeUnit.MILLISECONDS);
    }
    synchronized (scheduled) {
      scheduled.put(listener, future);
    }
  }

  public void unregisterTimeoutListener(TimeoutListener listener) {
    ScheduledFuture<?> future;
    synchronized (scheduled) {
      future = scheduled.remove(listener);
    }
    if (future != null) {
      future.cancel(false);
    }
  }
}
