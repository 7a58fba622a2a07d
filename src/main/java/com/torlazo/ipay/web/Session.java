/*
 * Holds one session: a random key, creation and expiry times in epoch milliseconds, and optional
 * id, locale, IP and extra info.
 */
package com.torlazo.ipay.web;

import com.torlazo.util.Base64;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Date;

public class Session {
  
  public long valid = -1;
  public long created = -1;
  public String key = null;
  public String id = null;
  public String locale = null;
  public String ip = null;
  public String extInfo = null;

  public Session() {
    this(128);
  }

  /**
   * The key is the Base64 text of a random non-negative BigInteger with up to bitlength bits.
   * toByteArray drops leading zero bytes and may add a sign byte, so the key length varies.
   */
  public Session(int bitlength) {
    BigInteger bi = new BigInteger(bitlength, new SecureRandom());
    byte[] buf = bi.toByteArray();
    key = Base64.encode(buf);
    created = System.currentTimeMillis();
    valid = created + 600000L; // 10 min in millis
  }

  public Date getCreated() {
    return new Date(created);
  }

  public Date getValid() {
    return new Date(valid);
  }

  public void setValid(long until) {
    valid = until;
  }

  /**
   * A session is expired once valid is strictly before the current time; setValid can move that
   * point.
   */
  public boolean isExpired() {
    return valid < System.currentTimeMillis();
  }

  public String getIp() {
    return ip;
  }

  public void setIp(String ip) {
    this.ip = ip;
  }

  public String getExtInfo() {
    return extInfo;
  }

  public void setExtInfo(String extInfo) {
    this.extInfo = extInfo;
  }
}
