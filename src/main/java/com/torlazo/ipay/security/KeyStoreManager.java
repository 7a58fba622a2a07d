/*
 * Caches loaded KeyStore objects under the id given by each KsProfile. initKeyStores empties the
 * cache, then for each profile creates a store, opens the profile's URL and loads the store with
 * the profile's password. A profile that fails at any step is logged and skipped while the rest
 * still load. The lookup methods then find entries by id and return null for a null or unknown id.
 * Every public method is synchronized on the instance, so lookups wait while a reload runs.
 */
package com.torlazo.ipay.security;

import com.torlazo.util.Misc;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.Hashtable;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 simple keystore manager implementation that contains a Hashtable
 of KeyStore objects, loaded by initKeyStores
 */
public class KeyStoreManager {
    static Log log = LogFactory.getLog(KeyStoreManager.class);

    /**
     * Maps each profile id to its KsEntry; Hashtable rejects a null key, so a profile with a null
     * id fails in put and is logged as a failed load.
     */
    Hashtable keystores = null;


    /**
     * Constructor.
     */
    public KeyStoreManager() {
        keystores = new Hashtable();
    }

    /**
     * initKeyStores will load the keystores from urls supplied by the
     * ksProfiles to a cache.<br>
     */
    public synchronized int initKeyStores(List ksProfiles) {
        int cnt = 0;
        if (keystores != null) {
            // Clearing first means ids absent from the new list are gone after the reload, not
            // kept from the previous one.
            keystores.clear();
        } else {
            keystores = new Hashtable();
        }

        if (log.isDebugEnabled()) {
            log.debug("loading keystores..");
        }

        if (ksProfiles != null && ksProfiles.size() > 0) {
            for (int i = 0; i < ksProfiles.size(); i++) {
                KsProfile ksp = (KsProfile) ksProfiles.get(i);
                if (log.isDebugEnabled()) {
                    log.debug("loading keystore " + ksp.getKsId() + ", " + ksp.getKsUrl());
                }
                try {
                    KeyStore cks = null;
                    // When Misc.isne is false for the class name, the store comes from that
                    // class's no-argument constructor; otherwise it comes from the type, naming
                    // the provider only when Misc.isne is false for it.
                    if (!Misc.isne(ksp.getKsClass())) {
                        Class ksClass = Class.forName(ksp.getKsClass());
                        cks = (KeyStore) ksClass.newInstance();
                    } else {
                        if (Misc.isne(ksp.getKsProvider())) {
                            cks = KeyStore.getInstance(ksp.getKsType());
                        } else {
                            cks = KeyStore.getInstance(ksp.getKsType(), ksp.getKsProvider());
                        }
                    }
                    InputStream ksStream = new URL(ksp.getKsUrl()).openStream();
                    // A null profile password is passed to load as a null char array.
                    cks.load(ksStream, ksp.getKsPassword() != null ? ksp.getKsPassword().toCharArray() : null);
                    ksStream.close();
                    ksStream = null;

                    KsEntry kse = new KsEntry();
                    kse.ks = cks;
                    kse.ksp = ksp;
                  
                    // A repeated id replaces the earlier entry, yet cnt still counts both, so the
                    // result can exceed the number of cached stores.
                    keystores.put(ksp.getKsId(), kse);
                    cnt++;
                }
                catch (Exception e) {
                    log.error("Loading keystore '" + ksp.getKsId() + "' failed", e);
                }
            }
        }
        log.info("loading keystores done (" + cnt + ")");
        // Number of profiles that loaded, e.g. three profiles with one failing return 2.
        return cnt;
    }

    /**
     * getKeyStore <br>
     */
    public synchronized KeyStore getKeyStore(String ksid) {
        if (keystores != null && ksid != null) {
            KsEntry kse = (KsEntry) keystores.get(ksid);
            return kse != null ? kse.ks : null;
        }
        return null;
    }


    
  /**
     * getKsProfile <br>
     */
    public synchronized KsProfile getKsProfile(String ksid) {
        if (keystores != null && ksid != null) {
            KsEntry kse = (KsEntry) keystores.get(ksid);
            return kse != null ? kse.ksp : null;
        }
        return null;
    }

  
  /**
   * returns the keystore entry holding both the keystore and its profile
   */
  public synchronized KsEntry getKsEntry(String ksid) {
    // Gives the store and its profile from one lookup, where getKeyStore and getKsProfile each
    // return only one of them.
    if (keystores != null && ksid != null) {
      return (KsEntry) keystores.get(ksid);
        }
        return null;
    }


    /**
     keystore entry to carry the profile and the keystore
     */
    public class KsEntry {
        public KeyStore ks = null;
        public KsProfile ksp = null;
    }
}
