/*
 * Filters SAX parser errors so that certain DTD mismatches in Visa directory XML are logged and
 * dropped, while the rest are kept in errors for the caller to check after parsing. Recoverable
 * errors are sorted by substrings of the parser message, fatal errors are always kept, and
 * warnings are only logged. None of the callbacks throw, so the errors list is the caller's only
 * way to learn of a failure.
 */
package com.torlazo.mpi.visa3ds;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Version of XML ErrorHandler that ignores some validation errors in case
 * of Visa DS xmls.
 * 
 */
class VISASpecialErrorHandler extends DefaultHandler
{
  static Log log = LogFactory.getLog(VISASpecialErrorHandler.class);

  /**
   * Created once per handler, so reusing one handler for several parses collects the errors of all
   * of them.
   */
  List errors = null;

  public VISASpecialErrorHandler()
  {
    errors = new LinkedList();
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
   */
  public void error(SAXParseException exception)
  {
    String exm = exception.getMessage();

    // The second index must come after a fixed offset, e.g. 'Element type "x" must be declared.'
    // has the phrase at index 17, past 12, so it is dropped.
    if (exm != null && exm.indexOf("Element type") > -1
        && exm.indexOf("must be declared") > 12)
    {
      log.debug("Ignoring this error for VISA: " + exception);
    }

    // special case with errors for message xml for visa:
    else if (exm != null
        && (exm.indexOf("The content of element type \"ThreeDSecure\" must match") > -1 
            || exm.indexOf("The content of element type \"Message\" must match") > -1)
        )
    {
      // This case comes before the general content-model case below, so mismatches in ThreeDSecure
      // or Message are kept even though the next branch would otherwise drop them.
      log.error("NOT Ignoring this error (special case) for VISA: "
          + exception);

      errors.add(exception);
    }
    else if (exm != null && exm.indexOf("The content of element type") > -1
        && exm.indexOf("must match") > 27)
    {
      // Content-model mismatches in any other element are dropped.
      log.debug("Ignoring this error for VISA: " + exception);
    }
    else if (exm != null && exm.indexOf("Attribute") > -1
        && exm.indexOf("must be declared for element type") > 9)
    {
      // Undeclared attributes and badly formed ID values in this and the next two branches are
      // dropped.
      log.debug("Ignoring this error for VISA: " + exception);
    }
    else if (exm != null && exm.indexOf("Attribute value") > -1
        && exm.indexOf("of type ID must be a name") > 15)
    {
      log.debug("Ignoring this error for VISA: " + exception);
    }
    else if (exm != null && exm.indexOf("Attribute value") > -1
        && exm.indexOf("of type ID must be an NCName when namespaces") > 15)
    {
      log.debug("Ignoring this error for VISA: " + exception);
    }
    else
    {
      // Any other message, and any null message, is kept as an error.
      errors.add(exception);
    }
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
   */
  public void fatalError(SAXParseException exception)
  {
    log.error("SAXParseException: " + exception);
    // Fatal errors are kept without any filtering.
    errors.add(exception);
  }

  /* (non-Javadoc)
   * @see org.xml.sax.helpers.DefaultHandler#warning(org.xml.sax.SAXParseException)
   */
  public void warning(SAXParseException exception)
  {
    // Warnings are only logged and never reach the errors list.
    log.warn("SAXParseException: " + exception);
  }

}
