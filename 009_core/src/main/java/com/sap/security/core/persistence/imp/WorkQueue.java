package com.sap.security.core.persistence.imp;

import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.LinkedList;

public class WorkQueue {
  public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core/java/com/sap/security/core/persistence/imp/WorkQueue.java#2 $ from $DateTime: 2009/12/07 14:32:27 $ ($Change: 24903 $)";
  /**
   * Tracer for this class.
   * @see com.sap.security.core.util.IUMTrace
   */
  public static final IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
  
  // Pool worker threads
  private final int nThreads;
  /**
   * Each worker starts in the constructor, so the pool is running as soon as it is built.
   */
  private final PoolWorker[] threads;
  
  // List of work
  private final LinkedList queue;

  public WorkQueue(int nThreads) {
    this.nThreads = nThreads;
    queue = new LinkedList();
    threads = new PoolWorker[nThreads];
    for (int i = 0; i < nThreads; i++) {
      threads[i] = new PoolWorker(this, "UME_Persistence_Thread_" + i);
      threads[i].start();
    }
  }
  
  /**
   * Stops the threads in the thread pool, after the threads have been stopped the thread pool is no longer usable
   */
  public void destroy() {
    // Workers finish any work still queued before they exit; the queue is not emptied here.
    for (int i = 0; i < nThreads; i++) {
      threads[i].stopThread();
    }
    // notify potentially waiting threads
    synchronized (queue) {
      // Wakes waiting workers so they see threadRun is false and return.
      queue.notifyAll();
    }
  }

  /**
   * Calling this method will execute the {@link java.lang.Runnable#run()} method on the provided work object using this thread pool. However the current
   * implementation does not provide support for tracking or guaranteeing the execution of the task.
   * 
   * @param r the work to execute
   */
  public void execute(Runnable r) {
    synchronized (queue) {
      queue.addLast(r);
      // One waiting worker is enough for one new task.
      queue.notify();
    }
  }

  private static class PoolWorker extends Thread {
    /**
     * Not volatile and set without the queue lock; a worker reads it inside the lock after it
     * wakes.
     */
    private boolean threadRun;

    private final WorkQueue workQueue;

    public PoolWorker(WorkQueue workQueue, String name) {
      super(name);

      this.workQueue = workQueue;
      this.threadRun = true;
    }

    public void stopThread() {
      threadRun = false;
    }

    public void run() {
      Runnable r;

      while (true) {
        synchronized (workQueue.queue) {
          // Interrupts are only traced and the wait goes on; a worker ends only after stopThread.
          while (workQueue.queue.isEmpty() && threadRun) {
            try {
              workQueue.queue.wait();
            }
            catch (InterruptedException ignored) {
              if (mTrace.beDebug()) { mTrace.debugT("run",  ignored); } 
            }
          }
          // The worker leaves only once stopped and the queue is empty.
          if (workQueue.queue.isEmpty() && !threadRun) {
            return;
          }

          // Removed under the lock, but run outside it, so other workers can take tasks meanwhile.
          r = (Runnable)workQueue.queue.removeFirst();
        }

        // If we don't catch RuntimeException, 
        // the pool could leak threads
        try {
          r.run();
        }
        catch (RuntimeException e) {
          if (mTrace.beDebug()) { mTrace.debugT("run",  e); } 
        }
      }
    }
  }
}
