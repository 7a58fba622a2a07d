/*
 * Sends bytes to the directory server URL over a raw socket, wrapped in TLS when the URL scheme is
 * https, and reads back an HTTP response. openConnection resolves the host, tries each address in
 * turn and keeps the first socket that connects (and completes a handshake for https);
 * prepareFactory builds the TLS context from the client key, certificate chain and trust store set
 * beforehand. postContent then writes one request and parses one reply through the shared streams,
 * and close releases them. The caller must set the URL and any key material before opening, open
 * before posting, and close afterwards.
 */
package com.torlazo.mpi.visa3ds;

import com.torlazo.ipay.security.MemKeyStore;

import com.torlazo.util.Base64;
import com.torlazo.util.BinaryString;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.BasicConfigurator;

/**
 * Class to send/receive data from VDS
 */
public class VDSConnection
{
  public static final String PROTO_SSLv3 = "SSLv3";
  public static final String PROTO_TLS = "TLSv1.2";
  /**
   * Passed to SSLContext.getInstance, so it must name a protocol the platform supports.
   */
  private String vdsProto = PROTO_TLS; //default tls
  private URL vdsUrl = null;	
  private Certificate clientCertChain[] = null;
  private PrivateKey clientPriKey = null;
  private KeyStore trustCerts = null;
  
  /**
   * Set by openConnection and used by postContent and close; sslSocket is left unset for http
   * URLs.
   */
  private SSLSocket sslSocket = null;
  private Socket tcpSocket = null;
  private InputStream is = null;
  private OutputStream os = null;

  private boolean useHTTP11 = false;
  /**
   * In seconds; openConnection multiplies it by 1000 for the socket read timeout, so 30 gives
   * 30000 ms.
   */
  int timeout = 30;
  public int getTimeout() { return timeout; }
  public void setTimeout(int p)	{ timeout = p; }
  

  
  static Log log = LogFactory.getLog(VDSConnection.class);
 
  static SecureRandom srnd = new java.security.SecureRandom();
  
  public final Certificate[] getClientCertChain() {
    return this.clientCertChain;
  }
  public final void setClientCertChain(Certificate[] p) {
    this.clientCertChain = p;
  }
  public final PrivateKey getClientPriKey() {
    return this.clientPriKey;
  }
  public final void setClientPriKey(PrivateKey p) {
    this.clientPriKey = p;
  }
  

  /**
   * Requires vdsUrl to be set. The TLS factory is built once before any address is tried, so a key
   * or trust setup failure stops the call before any socket is opened.
   */
  public void openConnection() throws Exception
  {
    SSLSocketFactory factory = null;
    
    if (useHttps() )
    {
      factory = prepareFactory();
    }
    
    String vdsHost =vdsUrl.getHost();
    
    if (log.isDebugEnabled() )
      log.debug ("resolving host '"+vdsHost+"' ..");
    
    int vdsPort= vdsUrl.getPort();
    
    if (vdsPort < 0)
    {
      if ("https".equals(vdsUrl.getProtocol() ) )
        vdsPort = 443;
      else
        vdsPort = 80;
    }
    
    // Resolution failure throws here, before any connection attempt.
    InetAddress[] ipadresses = InetAddress.getAllByName(vdsHost);

    
    if (log.isDebugEnabled() )
      log.debug ("resolved hosts: "+ 
          (ipadresses!=null?ipadresses.length:0));

    // Cleared so a socket from an earlier open is not mistaken for a new one.
    tcpSocket = null;
    
    // try each resolved address until one connects
    for (int i=0; i< ipadresses.length; i++)
    {
      try
      {
        if (log.isDebugEnabled() )
          log.debug ("Connecting to "+ 
              ipadresses[i].getHostName()+
              " - "+ipadresses[i].getHostAddress()+":"+vdsPort+" (" + i + 
              ") ..");
        
        tcpSocket = new Socket();
        // The timeout applies to reads; the connect below is given no timeout, so a silent host
        // can block until the operating system gives up.
        tcpSocket.setSoTimeout(timeout * 1000);
        tcpSocket.connect(new InetSocketAddress(
            ipadresses[i], vdsPort));
        
        if (log.isDebugEnabled() )
          log.debug ("Conneceted plain socket to "+
              ipadresses[i].getHostName()+
              " - "+ipadresses[i].getHostAddress()+":"+vdsPort+" (" + 
              i + ")");
        
        if (useHttps())
        {
          log.debug ("Creating sslsocket");
          // The plain socket is layered rather than replaced; autoClose false means closing the
          // TLS socket leaves tcpSocket open, which is why close shuts both.
          sslSocket = (SSLSocket)factory.createSocket( 
              tcpSocket, vdsHost, vdsPort, false  );
          
          sslSocket.setUseClientMode(true);
          log.debug ("SSL socket done, start handshake");
          // Handshake failures are caught below like connect failures, so a bad certificate on one
          // address moves on to the next address.
          sslSocket.startHandshake();
          
          if (log.isDebugEnabled() )
            log.debug ("SSL connected, authenticated, bingo");
          
          os = sslSocket.getOutputStream();
          is = sslSocket.getInputStream();
        }
        else
        {
          os = tcpSocket.getOutputStream();
          is = tcpSocket.getInputStream();
        }

        // Stop at the first address that fully connects; later addresses are never tried.
        break;
        
      }
      catch (Exception e)
      {
        log.debug ("connection to resolved adress "+ 
            ipadresses[i].getHostName()+
            " - "+ipadresses[i].getHostAddress()+":"+
            vdsPort+" (" + i + ") failed "+e);
        
        // Only the failure on the last address is rethrown; earlier failures are only logged.
        if (i+1 < ipadresses.length)
        {
          log.debug ("will try next ip");
          continue;
        }
        
        throw e;
      }
      
    }
    
  }
  
  /**
   * The key manager is built only when both a client chain and key are present; otherwise null key
   * managers are passed to ctx.init, which makes the context use its default key managers.
   */
  private SSLSocketFactory prepareFactory() throws Exception
  {
    SSLSocketFactory factory = null;
    
    KeyManagerFactory kmf = null;
    TrustManagerFactory tmf = null;
    KeyStore ks= null;
    
    SSLContext ctx = 
      SSLContext.getInstance(vdsProto);
    
    log.debug (vdsProto + " ctx done");
    
    tmf = TrustManagerFactory.getInstance(
        "SunX509");
    
    if (clientCertChain != null && clientPriKey != null)
    {
      // The same passphrase must be used for loading the store, storing the key and initialising
      // the key manager factory, or the key cannot be read back.
      char[] passphrase = "passphrase".toCharArray();
      kmf = KeyManagerFactory.getInstance("SunX509");
      
      log.debug ("making keystores..");
      
      ks= new MemKeyStore();
      log.debug ("ks instanced..");
      
      // Loading with a null stream creates an empty store, which the single client entry then
      // fills.
      ks.load(null, passphrase);
      log.debug ("");
      log.debug ("ks loaded.., setting entry..");
      
      ks.setKeyEntry("clientAlias",clientPriKey,passphrase, clientCertChain);
      
      kmf.init(ks, passphrase);
      
      log.debug ("Init key managers done");
      
    }
    else
    {
      log.debug ("No client authentication cert or prikey missing");
    }

    if (tmf != null)
    {
      // A null trustCerts makes the factory use its default trust material instead of a supplied
      // store.
      tmf.init(trustCerts);
      
      log.debug ("Init trust managers done, TM accepted issuers:");
      if (log.isDebugEnabled() )
      {
        for (int i=0; tmf.getTrustManagers()!=null&&
          i<tmf.getTrustManagers().length; i++)
        {
          TrustManager tm = tmf.getTrustManagers()[i];
          
          if (tm != null && tm instanceof X509TrustManager)
          {
            X509TrustManager x5tm = (X509TrustManager)tm;
            
            log.debug ("Accepted issuers "+ 
                (x5tm.getAcceptedIssuers()!=null?
                    x5tm.getAcceptedIssuers().length:0));
          }
        }
      }
    }
    
    TrustManager[] tms = tmf.getTrustManagers();
    
    ctx.init(kmf!=null? kmf.getKeyManagers():null, 
        tms, 
        srnd);
    
    log.debug ("init " + vdsProto + " ctx done");
    
    factory = ctx.getSocketFactory();
    return factory;
  }
  
  /**
   * Uses the streams from openConnection, so it must follow a successful open. The useHTTP11
   * parameter shadows the field of the same name. The returned object holds the parsed response
   * code, headers and body.
   */
  public SimpleHttpConnection postContent(String ct, byte[] content, 
      boolean useHTTP11) throws Exception
  {
    SimpleHttpConnection httpCon = new SimpleHttpConnection(vdsUrl,
          "POST");
    
    // The Host header and version 1.1 are set only when asked for; otherwise this method sets
    // neither.
    if (vdsUrl.getHost() != null && useHTTP11)
    {
      httpCon.setRequestHeader("Host", vdsUrl.getHost());
      httpCon.setRequestHttpVersion("1.1");
    }
    
    
    httpCon.setRequestHeader("user-agent", "IPay3DSMPI (1.1.10)");
    
    if (content != null)
    {
      httpCon.setRequestHeader("Content-Type", ct);
      // Length is the byte count, so "hello".getBytes() sends Content-Length 5.
      httpCon.setRequestHeader("Content-Length", ""+content.length);
      
      if (log.isDebugEnabled())
        log.debug ("set ct and cl");

      httpCon.setRequestContent(content);
    }
    
    if (log.isDebugEnabled())
      log.debug ("sending request '"+httpCon.getRequestLine()+"'");

    httpCon.writeRequest(this.os);
    
    if (log.isDebugEnabled())
      log.debug ("request sent");
    
    // Reads the reply from the same connection straight after the request, so the call blocks
    // until the response arrives or the read timeout ends it.
    httpCon.parseResponse(  this.is  );
    
    if (log.isDebugEnabled())
    {

      log.debug ("response parsed");
      log.debug ("response code="+httpCon.getResponseCode() );
      log.debug ("response cont type="+httpCon.getResponseHeader("Content-Type") );
      log.debug ("response cont len="+httpCon.getResponseHeader("Content-Length") );
      log.debug ("headers="+httpCon.responseHeaders);
      log.debug ("content start");
    }
    if (httpCon.responseContent != null && log.isDebugEnabled())
    {
      log.debug ("received content len="+httpCon.responseContent.length );
    }
    else
    {
      log.debug ("content="+httpCon.responseContent);
    }
    
    if (log.isDebugEnabled())
      log.debug ("conetent end");
    
    
    return httpCon;
  }
  
  /**
   * Opens the connection itself but does not close it, so the caller must call close afterwards. A
   * 200 with a body returns the body, a non-200 throws, and a 200 with no body returns null.
   */
  public byte[] postVEReq(byte[] vereqdata) throws Exception
  {
    
    openConnection();
    SimpleHttpConnection shc = 
      postContent ("application/xml; charset=\"utf-8\"", vereqdata,
          isUseHTTP11());
    
    if (shc.getResponseCode() == 200 && shc.getResponseContent() != null)
    {
      return shc.getResponseContent();
    }
    else
    {
      if (shc.getResponseCode()!=200)
      {
        throw new Exception ("http error response: " + shc.getResponseCode() );
      }
    }

    return null;
  }
  
  /**
   * Each close has its own try so one failure does not prevent the rest; fields are not cleared,
   * and openConnection replaces them on the next open.
   */
  public void close()
  {
    if (is != null)
      try { is.close(); } catch (Exception dc) {} 
          
    if (os != null)
      try { os.close(); } catch (Exception dc) {}
          
    if (sslSocket != null)
    {
      try { sslSocket.close(); } catch (Exception dc) { }
    }
    if (tcpSocket != null)
    {
      try { tcpSocket.close(); } catch (Exception dc) {}
    }
    
    
  }
  
  public final InputStream getIs() {
    return this.is;
  }
  public final void setIs(InputStream p) {
    this.is = p;
  }
  public final KeyStore getTrustCerts() {
    return this.trustCerts;
  }
  public final void setTrustCerts(KeyStore p) {
    this.trustCerts = p;
  }
  public final String getVdsProto() {
    return this.vdsProto;
  }
  public final void setVdsProto(String p) {
    this.vdsProto = p;
  }
  public final String getVdsUrl() {
    // Returns the URL in external form, or null when none is set.
    return this.vdsUrl!=null ? new String (this.vdsUrl.toExternalForm()):null;
  }
  /**
   * A malformed string throws from the URL constructor and leaves the previous URL in place; null
   * clears it.
   */
  public final void setVdsUrl(String p) throws Exception {
    if (p!= null)
      this.vdsUrl = new URL(p);
    else
      this.vdsUrl = null;
  }
  
  /**
   * Only the exact protocol "https" selects TLS; anything else is used as a plain socket.
   */
  boolean useHttps()
  {
    if (this.vdsUrl != null && 
        "https".equals(this.vdsUrl.getProtocol() ) )
      return true;
    
    return false;
  }
  
  public static void main (String[] args)
  {
    try
    {
      testConnection(args);
    }
    catch (Exception e)
    {
      System.out.println("test exception "+e);
      e.printStackTrace(System.out);
    }
  }
  
  /**
   * Loads a client key, client certificate and root certificate from local files, then connects to
   * a local https URL and posts a small body twice on the same instance, timing each round.
   */
  private static void testConnection (String[] args) throws Exception
  {
    BasicConfigurator.configure();
    
    log.debug ("start");
    
    long start = System.currentTimeMillis();

    String acqkey = "test/test_acqkeyPKCS8.pem";
    String acqcert = "test/test_acqcert.pem";
    String rootcert = "test/test_visaroot.pem";
    
    FileInputStream fis1 = new FileInputStream(acqkey);
    byte[] buf = new byte[1024];
    int rd = 0;
    BinaryString bs = new BinaryString(1024, 0);
    
    while ( ( rd = fis1.read(buf) ) > 0 )
    {
      bs.append(buf, 0, rd);
    }
    
    fis1.close();
    
    // The whole key file content is passed to Base64.decode, and the result is read as PKCS#8 RSA
    // key bytes.
    byte[] pkb = Base64.decode(bs.getData());
    
    PKCS8EncodedKeySpec bobPriKeySpec = new PKCS8EncodedKeySpec(pkb);
    
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    
    PrivateKey acqPriKey = keyFactory.generatePrivate(bobPriKeySpec);
    
    CertificateFactory cf = 
      java.security.cert.CertificateFactory.getInstance("X.509");
    FileInputStream fis2 = new FileInputStream(acqcert);
    Certificate acqCert = cf.generateCertificate(fis2);
    fis2.close();

    FileInputStream fis3 = new FileInputStream(rootcert);
    Certificate rootCert = cf.generateCertificate(fis3);
    fis3.close();
    
    VDSConnection vds = new VDSConnection();
    
    X509Certificate[] acqchain = new X509Certificate[1];
        
    acqchain[0] = (X509Certificate) acqCert;
    
    vds.setClientCertChain(acqchain);
    vds.setClientPriKey( acqPriKey );
    
    KeyStore trustCrts = new MemKeyStore();
    
    trustCrts.load(null,"password".toCharArray());
    
    trustCrts.setCertificateEntry("visaroot", rootCert);
    vds.setTrustCerts(trustCrts);
    
    log.debug (" trustCrts certs  done");

    vds.setVdsUrl("https://localhost:8443/estore/shelf.browse.action?action=hello&lang=et");

    // Reaches the private field directly, which works because this code is inside the class.
    log.debug ("vds.vdsUrl qs="+vds.vdsUrl.getQuery() );
    log.debug("vdsurl="+vds.getVdsUrl());
    vds.setVdsProto(PROTO_TLS);
    
    log.debug ( "opening connection to "+ vds.getVdsUrl() );
    try
    {
      vds.openConnection();
      
      vds.postContent("text/html", "hello".getBytes(), vds.isUseHTTP11());

    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      vds.close();
    }
    
    long end = System.currentTimeMillis();
    
    if (log.isDebugEnabled() )
      log.debug ("end, done in  "+(end-start)+"ms");
    
    if (log.isDebugEnabled() )
      log.debug ("2 opening connection to "+ vds.getVdsUrl() );

    start = System.currentTimeMillis();
    
    // A second open on the same instance after close, showing that open and close can be repeated
    // on one object.
    try
    {
      vds.openConnection();
      
      vds.postContent("text/html", "hello".getBytes(), vds.isUseHTTP11());

    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      vds.close();
    }
    
    end = System.currentTimeMillis();
    
    if (log.isDebugEnabled() )
      log.debug ("end2, done in  "+(end-start)+"ms");
    

  }

  public boolean isUseHTTP11() {
    return useHTTP11;
  }

  public void setUseHTTP11(boolean useHTTP11) {
    this.useHTTP11 = useHTTP11;
  }

}
