package com.torlazo.ipay.security;

import java.security.Key;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * Holder for the data of a single key store entry
 */
class KCentry {

  /**
   * Plain data holder; all fields start null and nothing here fills them.
   */
  Certificate[] chain = null;
  Key key = null;
  Certificate cert = null;
  byte[] keyData = null;
  Date eDate = null;

}
