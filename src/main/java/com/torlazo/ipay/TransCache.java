/*
 * Runs a background thread that keeps evicting old entries from two shared maps. One holds
 * transactions, keyed by merchant, transaction number and session; the other holds fraud-alert
 * timestamps, keyed by merchant. cacheTransaction adds transactions. Once the thread is started,
 * it sweeps both maps, then waits interval milliseconds or until end is called, and repeats until
 * end stops it. A transaction expires trlifetime milliseconds after its datetime, and an alert
 * expires alertLifeTime after its stored Date.
 */
package com.torlazo.ipay;

import com.torlazo.ipay.web.Session;
import com.torlazo.pay.Transaction;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

//*******************************************************************************************
//Transactions cache
//*******************************************************************************************
public class TransCache extends Thread implements Serializable {

  private static final long serialVersionUID = 3093491429255406709L;

  static Log log = LogFactory.getLog(TransCache.class);

  public Map<String, Transaction> transactionCache = null;
  /**
   * Unlike transactionCache this is a plain TreeMap; the sweep removes expired entries while
   * holding the map's own monitor.
   */
  public Map<String, Date> fraudAlertCache = null;

  /**
   * Defaults: a one-minute sweep interval, a one-hour transaction lifetime and a thirty-minute
   * alert lifetime. The constructor replaces the first two; the alert lifetime always stays at
   * thirty minutes.
   */
  long interval = 60000L;
  long trlifetime = 60L * 60 * 1000;
  long alertLifeTime = 30L * 60 * 1000;

  /**
   * Volatile, so that the sweep thread sees the false written by end.
   */
  volatile boolean doloop = true;

  public TransCache(long interval, long trl) {

    this.interval = interval;

    trlifetime = trl;

    transactionCache = Collections.synchronizedMap(new TreeMap<String, Transaction>());
    fraudAlertCache = new TreeMap<String, Date>();

    this.setName("TransCache (" +
        getName() + ")");
  }

  @Override
  public void run() {
    do {

      try {
        // iterate on the whole transaction cache table
        if (log.isDebugEnabled()) log.debug("TransCache examining cache..");

        // Working on a copy of the keys lets entries be removed during the loop without a
        // ConcurrentModificationException. Keys added after the copy wait for the next pass.
        String[] keys = transactionCache.keySet().toArray(new String[0]);
        for (int i = 0; keys != null && i < keys.length; i++) {
          String key = keys[i];
          Transaction tr = transactionCache.get(key);
          if (tr != null) {
            // remove transaction
            if ((tr.datetime != null) && (tr.datetime.getTime() < (System.currentTimeMillis() - trlifetime))) {
              Transaction removed = null;
              synchronized (transactionCache) {
                removed = transactionCache.remove(key);
              }
              // remove returns null if another thread removed the entry first, so only a removal
              // made here is logged.
              if (removed != null) log.info("removed expired transaction " + removed.uno + " " + removed.datetime + " from cache");
            }

          }
          else
            transactionCache.remove(key);
        }

        // Fraud alert cache cleanup
        // iterate on the whole fraud alert cache table
        keys = fraudAlertCache.keySet().toArray(new String[0]);
        for (int i = 0; keys != null && i < keys.length; i++) {
          String key = keys[i];
          Date date = fraudAlertCache.get(key);
          if (date != null) {
            // remove alert note
            if (date.getTime() < System.currentTimeMillis() - alertLifeTime) {
              Date removed = null;
              synchronized (fraudAlertCache) {
                removed = fraudAlertCache.remove(key);
              }
              if (removed != null)
                log.info("removed expired alertnote " + removed + " of merchant " + key + " from cache");
            }

          }
          else
            fraudAlertCache.remove(key);
        }

      }
      catch (Throwable e) {
        // Catching Throwable keeps the thread alive after any failure in a sweep, and the next
        // pass runs after the usual wait.
        log.info("error in transcahe ", e);
      }

      try {
        synchronized (this) {
          // Testing doloop under the same monitor that end holds means a stop requested before
          // this point skips the wait. A stop requested during the wait is woken by end's notify.
          if (doloop) this.wait(interval);
        }
      }
      // secure exit
      catch (InterruptedException ex) {
        break;
      }
    }
    // iteration exit
    while (doloop);
  }

  /**
   * add transaction to cache
   */
  public final void cacheTransaction(String merId, Transaction tr) {
    // A missing session id is filled from a new Session's key, so the cache id always has three
    // parts. For example, merchant "M1", uno 42 and session "abc" give "M1.42.abc", and caching
    // the same id again replaces the earlier entry.
    if (tr.sessionid == null) tr.sessionid = new Session().key;

    tr.cacheId = merId + "." + tr.uno + "." + tr.sessionid;

    if (log.isInfoEnabled()) log.info("Cacheing transaction " + tr.cacheId);

    transactionCache.put(tr.cacheId, tr);
  }

  /**
   * Synchronized because notify requires holding this monitor; the loop exits once its current
   * sweep or wait ends.
   */
  public synchronized void end() {
    doloop = false;
    this.notify();
  }
}
