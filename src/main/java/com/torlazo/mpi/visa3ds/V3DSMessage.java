/*
 * Holds the state common to every 3DS message: header values, signature, extensions, error
 * content, system fields, and the message both as a parsed DOM and as raw bytes. Subclasses add
 * their own content, and getMessageType derives a type label from the error flag and the runtime
 * class. Values are stored by plain setters and returned unchanged; nothing here parses, validates
 * or builds XML.
 */
package com.torlazo.mpi.visa3ds;

import java.util.Date;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Base class for all 3DS messages/xmls
 *
 */
public class V3DSMessage
{
  
  private long sysUno = 0;
  private String cardPan = null;
  /**
   * Raw List with no element type, so entries are not type-checked here and readers must cast
   * them.
   */
  private List xmlErrors = null;
  private String messageId = null; // xml <Message Id=?/>
  private String version = null; // xml <Message Version=?/>
  private Signature signature = null; // <Signature>
  private Extension[] extensions = null; // extensions

  private String encoding = null;

  private String errMsgerrorCode = null; // <Error>,xml <errorCode>
  private String errMsgerrorMessage = null; // xml <errorMessage>
  private String errMsgerrorDetail = null; // xml <errorDetail>
  private String errMsgvendorCode = null; // xml <vendorCode>
  /**
   * When true, getMessageType reports ERROR whatever the subclass is.
   */
  private boolean isErrMsg = false;

  private Date systemDate = null; // xml <systemDate>
  private String systemId = null; // xml <systemId>
  private String systemComments = null; // xml <systemComments>

  /**
   * The parsed document and the raw bytes are stored independently: setting one does not update
   * the other, so callers must keep the two in step.
   */
  private org.w3c.dom.Document xmlDoc = null;
  private byte[] xmlData = null;

  public List getXmlErrors() { return xmlErrors; }
  public void setXmlErrors(List p) { xmlErrors = p; }

  public final String getCardPan()
  {
    return cardPan;
  }
  
  /**
   * Labels returned by getMessageType; package-private, so code in other packages has to compare
   * against the literal strings.
   */
  final static String MT_ERROR = "ERROR";
  final static String MT_VEReq = "VEReq";
  final static String MT_VERes = "VERes";
  final static String MT_PAReq = "PAReq";
  final static String MT_PARes = "PARes";
  final static String MT_UNKNOWN = "UNKNOWN";

  public final void setCardPan(String p)
  {
    cardPan = p;
  }
  /**
   * The error flag is checked first, so a VERes with setErrMsg(true) reports ERROR. Otherwise the
   * first matching subclass check decides, and any other class, including a plain V3DSMessage,
   * gives UNKNOWN.
   */
  public final String getMessageType()
  {
    return isErrMsg()?MT_ERROR:((this instanceof VEReq)?MT_VEReq:
      ((this instanceof VERes)?MT_VERes:
      ((this instanceof PAReq)?MT_PAReq:
      ((this instanceof PARes)?MT_PARes:MT_UNKNOWN))));
  }
  
  public final String getEncoding()
  {
    return encoding;
  }



  public final void setEncoding(String p)
  {
    encoding = p;
  }



  public final byte[] getXmlData()
  {
    return xmlData;
  }



  public final void setXmlData(byte[] p)
  {
    xmlData = p;
  }



  public final Document getXmlDoc()
  {
    return xmlDoc;
  }



  public final void setXmlDoc(Document p)
  {
    xmlDoc = p;
  }



  public final String getVersion()
  {
    return version;
  }



  public final void setVersion(String p)
  {
    version = p;
  }



  public final String getMessageId()
  {
    return messageId;
  }



  public final void setMessageId(String p)
  {
    messageId = p;
  }



  public final Signature getSignature()
  {
    return signature;
  }



  public final void setSignature(Signature p)
  {
    signature = p;
  }



  public final Extension[] getExtensions()
  {
    return extensions;
  }
  
  /**
   * True when at least one non-null entry reports isCritical(); a null or empty array and null
   * entries all count as no critical extension. For example {null, non-critical, critical} gives
   * true, while {null} gives false. The loop goes on to the end after a match, which does not
   * change the result.
   */
  public final boolean hasCriticalExtensions()
  {
    Extension[] exts = getExtensions();
    
    if (exts == null || exts.length == 0 )
      return false;
    
    boolean has = false;
    
    for (int i=0; i< exts.length; i++)
    {
      if (exts [i] != null && exts[i].isCritical() )
      {
        has = true;
      }
    }
    
    return has;
    
  }



  public final void setExtensions(Extension[] p)
  {
    extensions = p;
  }



  public final String getErrMsgerrorCode()
  {
    return errMsgerrorCode;
  }



  public final void setErrMsgerrorCode(String p)
  {
    errMsgerrorCode = p;
  }



  public final String getErrMsgerrorDetail()
  {
    return errMsgerrorDetail;
  }



  public final void setErrMsgerrorDetail(String p)
  {
    errMsgerrorDetail = p;
  }



  public final String getErrMsgerrorMessage()
  {
    return errMsgerrorMessage;
  }



  public final void setErrMsgerrorMessage(String p)
  {
    errMsgerrorMessage = p;
  }



  public final String getErrMsgvendorCode()
  {
    return errMsgvendorCode;
  }



  public final void setErrMsgvendorCode(String p)
  {
    errMsgvendorCode = p;
  }




  public final boolean isErrMsg()
  {
    return isErrMsg;
  }



  public final void setErrMsg(boolean errMsg)
  {
    isErrMsg = errMsg;
  }



  public final String getSystemComments()
  {
    return systemComments;
  }



  public final void setSystemComments(String p)
  {
    systemComments = p;
  }



  public final Date getSystemDate()
  {
    return systemDate;
  }



  public final void setSystemDate(Date p)
  {
    systemDate = p;
  }



  public final String getSystemId()
  {
    return systemId;
  }



  public final void setSystemId(String p)
  {
    systemId = p;
  }

  public final long getSysUno() { return sysUno; }
  public final void setSysUno(long p)	{ sysUno = p; }

}
