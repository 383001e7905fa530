// Stand-in for the portal base cache (com.sap.ip.basecomps.cache): replacement written for this
// project, called members only; regions are kept in this process.
package com.sap.ip.basecomps.cache;

/**
 * Access counters of a region.
 */
public class StatisticEntry {

  private long reads;
  private long writes;
  private long hits;
  private long misses;

  synchronized void read(boolean hit) {
    reads++;
    if (hit) {
      hits++;
    } else {
      misses++;
    }
  }

  synchronized void write() {
    writes++;
  }

  public synchronized void reset() {
    reads = 0;
    writes = 0;
    hits = 0;
    misses = 0;
  }

  public synchronized long getReadCount() {
    return reads;
  }

  public synchronized long getWriteCount() {
    return writes;
  }

  public synchronized long getHitCount() {
    return hits;
  }

  public synchronized long getMissCount() {
    return misses;
  }
}
