/*
 * Parses the query string and the POST body of an HTTP request into a name-to-values map, and
 * writes request parameters and headers to a log at debug level. getAllRequestItems reads the raw
 * body under a time limit and decodes it with the default charset. It then joins the body to the
 * query string and splits out the pairs. If the charset parameter names another encoding, it
 * decodes the saved raw bytes again and parses a second time. The debug methods build their text
 * only when debug logging is on.
 */
package com.torlazo.ipay.web;

import com.torlazo.util.Misc;
import com.torlazo.util.web.ParamMapUtil;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;

public class RequestParser {
  private RequestParser() {
  }

  /**
   * Applies a body-read timeout of 120000 ms, that is two minutes.
   */
  public static Hashtable<String, String[]> getAllRequestItems(HttpServletRequest request, String defaultCharSet, String charSetParam) throws Exception {
    return getAllRequestItems(request, defaultCharSet, charSetParam, 120000);
  }

  /**
   * Merges the query string and the POST body into one name-to-values map and returns null when
   * both are empty. Pairs are split on '&' and the first '=' only, with no URL decoding. A pair
   * without '=' maps its name to "".
   */
  public static Hashtable<String, String[]> getAllRequestItems(HttpServletRequest request, String defaultCharSet, String charSetParam, long timeout) throws Exception {
    StringBuilder allitems = null;
    String queryStr = request.getQueryString();
    StringBuilder postStr = null;

    byte[] postBuf = null;
    int postRead = 0;

    if ("POST".equals(request.getMethod())) {
      int content_length = request.getContentLength();
      byte[] chunk = new byte[8192];
      // The first buffer is at most one chunk (8192 bytes) and grows as needed, so an unknown
      // Content-Length of -1 still works.
      ByteArrayOutputStream body = new ByteArrayOutputStream(content_length > 0 ? Math.min(content_length, chunk.length) : chunk.length);
      int read = 0;

      // The timeout is checked only before each read, so one blocking read can still run past it.
      long start = System.currentTimeMillis();
      // Each read asks for no more than the bytes left of Content-Length, so nothing beyond it is
      // consumed; with length -1, full chunks are read until the stream ends.
      ServletInputStream inputStream = request.getInputStream();
      // read the body until it is complete, the stream ends or the timeout passes
      while ((content_length < 0 || postRead < content_length)
              && (start > System.currentTimeMillis() - timeout)
              && ((read = inputStream.read(chunk, 0,
                      content_length < 0 ? chunk.length : Math.min(chunk.length, content_length - postRead))) != -1)) {
        body.write(chunk, 0, read);
        postRead += read;
      }
      postBuf = body.toByteArray();
      // An empty body leaves postStr null, so it is treated as absent below.
      if (postRead > 0) {
        postStr = new StringBuilder(new String(postBuf, 0, postRead, defaultCharSet));
      }
    }

    // Query pairs come first: query "a=1" and body "b=2" give "a=1&b=2", so for a repeated name
    // putItem sees the query value first.
    if (postStr != null && postStr.length() > 0 && queryStr != null && queryStr.length() > 0) {
      allitems = new StringBuilder(queryStr.length() + postStr.length() + 1);
      allitems.append(queryStr).append('&').append(postStr);
    } else if (queryStr != null && queryStr.length() > 0) {
      allitems = new StringBuilder(queryStr);
    } else if (postStr != null && postStr.length() > 0) {
      allitems = new StringBuilder(postStr);
    }

    if (allitems != null && allitems.length() > 0) {
      Hashtable<String, String[]> items = new Hashtable<String, String[]>();
      String[] nameValuePairs = Misc.split(allitems, "&");
      for (String nameValuePair : nameValuePairs) {
        // With limit 2, "x=a=b" yields name "x" and value "a=b".
        String[] keyAndValue = nameValuePair.split("=", 2);
        ParamMapUtil.putItem(items, keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
      }

      // The charset value is read from the first parse, which was decoded with the default
      // charset. If it is absent or equal to the default, the first map is returned. An unknown
      // encoding name makes the String constructor throw, and that exception propagates.
      if (postStr != null && charSetParam != null) {
        String realEncoding = ParamMapUtil.getItem(items, charSetParam);
        if (realEncoding != null && !realEncoding.equals(defaultCharSet)) {
          postStr = new StringBuilder(new String(postBuf, 0, postRead, realEncoding));
        } else {
          return items;
        }

        // The query string is unchanged; only the body is decoded again.
        if (postStr != null && postStr.length() > 0 && queryStr != null && queryStr.length() > 0) {
          allitems = new StringBuilder(queryStr.length() + postStr.length() + 1);
          allitems.append(queryStr).append('&').append(postStr);
        } else if (queryStr != null && queryStr.length() > 0) {
          allitems = new StringBuilder(queryStr);
        } else if (postStr != null && postStr.length() > 0) {
          allitems = new StringBuilder(postStr);
        }
        // A fresh map keeps values from the first decoding out of the result.
        Hashtable<String, String[]> items2 = new Hashtable<String, String[]>();
        nameValuePairs = Misc.split(allitems, "&");
        for (String nameValuePair : nameValuePairs) {
          String[] keyAndValue = nameValuePair.split("=", 2);
          ParamMapUtil.putItem(items2, keyAndValue[0], keyAndValue.length > 1 ? keyAndValue[1] : "");
        }
        return items2;
      }
      return items;
    }
    // Reached when there is neither a query string nor a body.
    return null;
  }

  /**
   * Uses the container's parsed parameters, not getAllRequestItems. Each name is logged as
   * name='v1' 'v2'. A name with no values prints "null", because itemlist is never created. The
   * pan and expiration values pass through MiscUtils.mask.
   */
  public static final void debugRequestParams(Log log, HttpServletRequest request) {
    if (log.isDebugEnabled()) {
      StringBuilder params = new StringBuilder();
      Enumeration<String> e = request.getParameterNames();
      while (e.hasMoreElements()) {
        String o = e.nextElement();
        String[] citems = request.getParameterValues(o);
        StringBuilder itemlist = null;
        for (int i = 0; citems != null && i < citems.length; i++) {
          if (itemlist == null) {
            itemlist = new StringBuilder((citems[i] != null ? citems[i].length() + 16 : 16));
          }
          if ("pan".equals(o)) {
            itemlist.append("'" + MiscUtils.mask(citems[i], 5, 3) + "' ");
          } else if ("expiration".equals(o)) {
            itemlist.append("'" + MiscUtils.mask(citems[i], 1, 1) + "' ");
          } else {
            itemlist.append("'" + citems[i] + "' ");
          }
        }
        params.append(o + "=" + itemlist + "\n");
      }
      log.debug("Params:\n" + params);
    }
  }

  /**
   * getHeader returns only the first value of a header that has several values.
   */
  public static final void debugHeaders(Log log, HttpServletRequest request) {
    if (log.isDebugEnabled()) {
      StringBuilder headers = new StringBuilder();
      Enumeration<String> e = request.getHeaderNames();
      while (e.hasMoreElements()) {
        String t = e.nextElement();
        headers.append(t + "=" + request.getHeader(t) + "\n");
      }
      log.debug("Headers:\n" + headers);
    }
  }
}
