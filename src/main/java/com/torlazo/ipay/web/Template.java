/*
 * Loads a text file into a list of lines, substitutes text inside those lines, and writes the
 * lines out. A caller builds a Template, which loads unless doload is false, then calls the
 * replace methods and finally printAll or writeAll. load appends to content, so a second load
 * duplicates the lines.
 */
package com.torlazo.ipay.web;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class Template {

  public String template = null;
  public List<String> content = null;

  public Template(String templ, String charSet) throws Exception {
    this(templ, charSet, true);
  }

  public Template(String templ, String charSet, boolean doload) throws Exception {
    template = templ;

    content = new ArrayList<String>(100);
    if (doload) {
      load(charSet);
    }
  }

  public void load(String charSet) throws Exception {
    BufferedReader fr = new BufferedReader(new InputStreamReader(new FileInputStream(template), charSet));
    load(fr);
  }

  /**
   * readLine strips the line terminators. The reader is closed only when reading finishes without
   * an exception.
   */
  public void load(BufferedReader fr) throws Exception {
    String line = null;
    do {
      line = fr.readLine();
      if (line != null) {
        content.add(line);
      }
    } while (line != null);
    fr.close();
  }

  /**
   * Replaces only the first match in each line and returns the number of lines changed. For
   * example, "{x}{x}" with replace("{x}", "1") becomes "1{x}" and the count is 1.
   */
  public int replace(String olds, String news) {
    int oldi = -1;
    int rcount = 0;
    for (int i = 0; i < content.size(); i++) {
      String cline = content.get(i);
      if (cline != null && (oldi = cline.indexOf(olds)) > -1) {
        cline = cline.substring(0, oldi) + news + cline.substring(oldi + olds.length());
        rcount++;
        content.set(i, cline);
      }
    }
    return rcount;
  }

  /**
   * Stops after the first line that matches, so the result is 0 or 1.
   */
  public int replaceOnceFromTop(String olds, String news) {
    int oldi = -1;
    int rcount = 0;
    for (int i = 0; i < content.size(); i++) {
      String cline = content.get(i);
      if (cline != null && (oldi = cline.indexOf(olds)) > -1) {
        cline = cline.substring(0, oldi) + news + cline.substring(oldi + olds.length());
        rcount++;
        content.set(i, cline);
        break;
      }
    }
    return rcount;
  }

  /**
   * Scans from the last line upward; within the matching line it still replaces the first
   * occurrence.
   */
  public int replaceOnceFromBtm(String olds, String news) {
    int oldi = -1;
    int rcount = 0;
    for (int i = content.size() - 1; i >= 0; i--) {
      String cline = content.get(i);
      if (cline != null && (oldi = cline.indexOf(olds)) > -1) {
        cline = cline.substring(0, oldi) + news + cline.substring(oldi + olds.length());
        rcount++;
        content.set(i, cline);
        break;
      }
    }
    return rcount;
  }

  public void printAll(PrintWriter out) throws Exception {
    String line = null;
    for (int i = 0; i < content.size(); i++) {
      line = content.get(i);
      out.println(line);
    }
  }

  /**
   * Writes the lines with no separators between them, unlike printAll, so the lines run together
   * in the output.
   */
  public void writeAll(OutputStream out, String charSet) throws Exception {
    String line = null;
    for (int i = 0; i < content.size(); i++) {
      line = content.get(i);
      out.write(line.getBytes(charSet));
    }
  }

}
