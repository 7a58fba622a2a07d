/*
 * Runs the merchant side of a card authentication exchange in two steps. sendPaReqIfEnrolled
 * builds a VEReq from the transaction and browser headers and posts it on a background thread
 * (run) to each configured directory URL in turn. It checks the VERes and, for an enrolled card,
 * builds a deflated, Base64 PAReq and writes an HTML form that carries the browser to the issuer
 * URL. processPaRes later takes the PaRes the browser brings back, verifies its signature and
 * certificate chain, and matches it field by field against the PAReq kept on the transaction
 * before passing it to the subclass hook. Every message, accepted or rejected, is stored through
 * the MPI's database service with a comment giving the outcome. setBaseMPI must be called first,
 * and the per-exchange fields shared with the worker thread let one instance serve one exchange at
 * a time.
 */
package com.torlazo.mpi;

import com.torlazo.ipay.IPayContext;
import com.torlazo.ipay.security.CertTrustVerifier;
import com.torlazo.ipay.security.KeyStoreManager;
import com.torlazo.ipay.web.MiscUtils;
import com.torlazo.mpi.visa3ds.Compressor;
import com.torlazo.mpi.visa3ds.Extension;
import com.torlazo.mpi.visa3ds.IReq;
import com.torlazo.mpi.visa3ds.PAReq;
import com.torlazo.mpi.visa3ds.PARes;
import com.torlazo.mpi.visa3ds.Signature;
import com.torlazo.mpi.visa3ds.V3DSCC;
import com.torlazo.mpi.visa3ds.VDSConnection;
import com.torlazo.mpi.visa3ds.VEReq;
import com.torlazo.mpi.visa3ds.VERes;
import com.torlazo.mpi.visa3ds.XMLConverter;
import com.torlazo.pay.Merchant;
import com.torlazo.pay.TimeOutException;
import com.torlazo.pay.Transaction;
import com.torlazo.util.EasyDate;
import com.torlazo.util.Misc;
import com.torlazo.util.Padder;
import com.torlazo.util.web.HTMLForm;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.utils.Base64;

/**
 * Subclasses supply the scheme-specific steps through the abstract createUCAF and
 * extPprocessPaRes; the message exchange, storage and all format and matching checks are done
 * here.
 */
public abstract class ThreeDSecureImpl implements Runnable 
{
	/**
	 * Static so that the static validators at the end of the class can log through it as well.
	 */
	static transient Log log = LogFactory.getLog(ThreeDSecureImpl.class);
	/**
	 * Supplies the keystore manager, database service, transaction cache and error page; both main
	 * methods dereference it without a check, so setBaseMPI must run first.
	 */
	ThreeDSecureMPI mpi = null;
	/**
	 * Created anew in each sendPaReqIfEnrolled call and reused for every directory URL by changing
	 * its URL; run closes it after each post whatever the outcome.
	 */
	VDSConnection vdscon = null;

	/*
	 * Directory message containers
	 */
	VERes veres = null;
	
	/**
	 * Besides being the outgoing message, this object is the monitor on which run calls notifyAll
	 * and sendPaReqIfEnrolled waits.
	 */
	VEReq vereq = null;
	
	/**
	 * Failure caught by run for the current attempt; reset to null before each URL so an error
	 * from an earlier URL is not taken as the result of the next one.
	 */
	Exception ex = null;
	/**
	 * Set true by run in its finally block, on success and on failure alike; the wait loop polls
	 * it and it is reset before each URL attempt.
	 */
	boolean vdscompleted = false;
	
	
	public ThreeDSecureImpl()
	{
		super();
	}

	/**
	 * Must be called before sendPaReqIfEnrolled or processPaRes, which reach keystores, database
	 * and cache only through this reference.
	 */
	public void setBaseMPI(ThreeDSecureMPI mpi)
	{
		this.mpi = mpi;
	}
	
	
	/**
	 * Version written into the VEReq and PAReq; replies are judged separately, with 1.0.1 and
	 * 1.0.2 both accepted whatever this value is.
	 */
	String tdsVersion = V3DSCC.VERSION.V_1_0_1;
	
	protected boolean dontSendXid = false;
	
	String urlEncoding = "ISO-8859-1";
	
	/**
	 * One converter shared by both main methods; each configures validation, DTD and virtual XML
	 * path on it before use, and since validation is only ever switched on here, once on it stays
	 * on for this instance.
	 */
	XMLConverter xmlc = new XMLConverter();
	
	/**
	 * Background thread that waits for the veres response from the directory service
	 */
	public void run()
	{
		// Posts the already serialized VEReq bytes and parses the reply; any exception, parse
		// errors included, is kept in ex for the waiting thread, because nothing on this thread
		// could handle it.
		try {
			byte[] veresdata = vdscon.postVEReq(vereq.getXmlData());
			veres = xmlc.getVERes(veresdata);
		}
		catch (Exception e) 
		{
			log.error("postVEReq error", e);
			ex = e;
		} 
		finally 
		{
			// The flag is set before the notify so that a waiter woken by notifyAll, or one
			// leaving wait(500) on its own, sees the attempt as finished.
			vdscompleted = true;
			vdscon.close();
			// notifyAll needs the vereq monitor held; the waiting loop synchronizes on the same
			// object.
			synchronized (vereq) 
			{
				vereq.notifyAll();
			}
		
			if (log.isDebugEnabled())
				log.debug("run finalized, notified");
		}
	}
	
	/**
	 * this method sends Verify enrollment request to dir main and waits for
	 * response. 
	 * If card was enrolled it creates PAReq message and sends end user 
	 * directly to ACS.
	 * If card was not enrolled or if processing failed, it just returns 
	 * false.
	 * @param tr
	 * @return
	 * @throws Exception if VERes not received, error or ireq returned, or version/ids/fields invalid
	 */
	public boolean sendPaReqIfEnrolled(IPayContext ipctx, Transaction tr, 
			TDSProfile tdsp, MProfile merprof) throws Exception
	{
		// The profile's XML settings go onto the shared converter before any message is built; a
		// blank virtual path falls back to the context config path.
		if(tdsp.isValidateXML()) xmlc.setValidateXml(true); 
		if(!Misc.isne(tdsp.getDtd())) xmlc.setDtd(tdsp.getDtd()); 
		if(!Misc.isne(tdsp.getVirtXMLPath())) 
			xmlc.setVirtXMLPath(tdsp.getVirtXMLPath()); 
		else
			xmlc.setVirtXMLPath(ipctx.configPath);
		
		// Stays false on every path except the enrolled-and-supported one, which returns true
		// directly.
		boolean sent = false;
		vereq = new VEReq();

		vereq.setSysUno(tr.uno);
		vereq.setCardPan(tr.card.getPan());
		vereq.setSystemDate( new Date());
		vereq.setSystemId(tdsp.getSid());
		// The message id is derived from the transaction uno, e.g. uno 12345 gives VEReq_12345;
		// the VERes must echo it exactly or the call fails further down.
		vereq.setMessageId("VEReq_"+tr.uno);
		vereq.setVersion(tdsVersion);
		vereq.setPan(tr.card.getPan());
		vereq.getMerchant().setAcqBin(merprof.getTdsAcqBin());
		vereq.getMerchant().setId(merprof.getTdsMid());
		
		// A blank merchant password leaves the field unset rather than sending an empty value.
		if(!Misc.isne(merprof.getTdsMPass())) 
			vereq.getMerchant().setPassword(merprof.getTdsMPass());
		
		String browserAccept = ipctx.req.getHeader("accept");		
		if(!Misc.isne(browserAccept)) 
		{
			
			// The Accept header is cut to at most 2048 characters and, below, the user agent to
			// 256; an absent or blank header leaves the browser field unset.
			String truncBrA = Misc.trunc(browserAccept, 2048);
			if(log.isDebugEnabled()) 
				log.debug("truncBrA.length()="+truncBrA.length());
			
			vereq.getBrowser().setAccept(truncBrA);
		}
		String browserUserAgent = ipctx.req.getHeader("user-agent");
		if(!Misc.isne(browserUserAgent)) 
		{
			String truncUA = Misc.trunc(browserUserAgent, 256); 
			
			if(log.isDebugEnabled()) 
				log.debug("truncUA.length()="+truncUA.length());
			
			vereq.getBrowser().setUserAgent(truncUA);
		}
		
		
		// The profile timeout is passed to the connection as is, while the wait loop below reads
		// the same value as seconds.
		vdscon = new VDSConnection();		
		vdscon.setTimeout(tdsp.getDsTimeout());
		
		if(tdsp.getDsProto()!=null && tdsp.getDsProto().length()>0)
			vdscon.setVdsProto(tdsp.getDsProto());
		
		// A profile name containing http10 switches the connection to HTTP/1.0; any other name,
		// including null, uses HTTP/1.1.
		if(tdsp.getName()!=null && tdsp.getName().indexOf("http10")>=0)
			vdscon.setUseHTTP11(false);
		else
			vdscon.setUseHTTP11(true);
		
		// The client certificate chain is looked up by alias in the merchant's keystore entry and
		// set only when entry, keystore and keystore profile all exist; otherwise the connection
		// has no client certificate, as the debug line reports.
		KeyStoreManager.KsEntry mercertkse =
			mpi.getKeyStoreManager().getKsEntry(merprof.getTdsClCertKsId());
		if(mercertkse!=null && mercertkse.ks!=null 
				&& mercertkse.ksp!=null)
		{
			Certificate[] mcclc = null;
			mcclc = mercertkse.ks.getCertificateChain(merprof.getTdsClCertAlias());
			vdscon.setClientCertChain( mcclc );
		}
		
		if(log.isDebugEnabled()) 
			log.debug("Merchant 3DS "+merprof.getMid()+" client certificate found="+(vdscon.getClientCertChain()!=null)+
				" from ksid="+merprof.getTdsClCertKsId()+" alias="+merprof.getTdsClCertAlias());
		
		// The private key is read with the keystore password doubling as key password; a null
		// password is passed as a null char array.
		KeyStoreManager.KsEntry merprikkse =mpi.getKeyStoreManager()
			.getKsEntry(merprof.getTdsClPrikKsId());
		if(merprikkse!=null && merprikkse.ks!=null 
				&& merprikkse.ksp!=null)
		{
			PrivateKey mccpk = null;
			mccpk = (PrivateKey)merprikkse.ks.getKey(merprof.getTdsClPrikAlias(), 
					merprikkse.ksp.getKsPassword()!=null?merprikkse.ksp.getKsPassword().toCharArray():null);
			vdscon.setClientPriKey(mccpk);
		}
		
		if(log.isDebugEnabled()) 
			log.debug("Merchant 3DS "+merprof.getMid()+" client prik found="+(vdscon.getClientPriKey()!=null)+
				" from ksid="+merprof.getTdsClPrikKsId()+" alias="+merprof.getTdsClPrikAlias());
		
		// Optional trust store for the directory's server certificate; unlike the client entries
		// only the keystore, not its profile, has to be present.
		KeyStoreManager.KsEntry ssltrustcerts = 
			mpi.getKeyStoreManager().getKsEntry(tdsp.getCaCertsKsId());
		
		if(ssltrustcerts!=null && ssltrustcerts.ks != null)
		{
			if(log.isDebugEnabled()) 
				log.debug("SSL server cert truststore set "+tdsp.getCaCertsKsId());
			
			vdscon.setTrustCerts(ssltrustcerts.ks);
		}

		// Serializes the VEReq before it is stored and posted; run sends vereq.getXmlData(), so
		// this has to happen before the first worker thread starts.
		xmlc.getVEReqXML(vereq);
			
		//need sys uno for storage
		vereq.setSysUno(tr.uno);
		
		// Stored before any sending, so a failed exchange still leaves the request on record; PAN
		// masking follows the context flag.
		mpi.getDbService().insertV3DSMessage(vereq, ipctx.mask3dsMsgPan);

		// The directory service URL may list several URLs separated by commas, tried in order;
		// e.g. with two URLs the second is tried only after an error, timeout or empty reply from
		// the first.
		String[] postUrls = Misc.split(tdsp.getDsServiceUrl(), ",");
		
		for(int i=0; i< postUrls.length; i++)
		{
			// Per-attempt state is reset before the new thread starts, so the wait loop cannot see
			// the previous URL's result.
			vdscompleted = false;
			ex = null;
			vdscon.setVdsUrl(postUrls[i]);
			log.info("Sending vereq "+vereq.getMessageId()+" to "+vdscon.getVdsUrl());
						
			// The thread runs this object's run, so it shares vdscon, vereq, veres, ex and
			// vdscompleted with this method.
			Thread vdsthread = new Thread(this);
			vdsthread.setName("TDSImpl "+vdsthread.getName()+":"+tr.uno);
			
			// Profile timeout is in seconds, with zero or less meaning 20 seconds; e.g. 15 gives
			// 15000 ms.
			long timeout = tdsp.getDsTimeout()>0?tdsp.getDsTimeout()*1000L:20000L;
				
			vdsthread.start();

			//note vdsthread does notify when ready..
			long waitend = System.currentTimeMillis()+timeout+990;
			if(log.isDebugEnabled()) 
				log.debug("VDS thread started waiting for response or timeout "+timeout);
				
			// The deadline adds 990 ms of slack, so a 15 s timeout waits up to 15990 ms; wait(500)
			// bounds each sleep so the flag and deadline are rechecked at least twice a second,
			// even if the notify fired before this loop began waiting.
			while(!vdscompleted && System.currentTimeMillis()<waitend )
			{			
				synchronized (vereq)
				{
					vereq.wait(500);
				}
			}

			if(!vdscompleted)
			{
				if(log.isDebugEnabled()) 
					log.debug("VDS response received or wait timout passed");
			}

			// Outcomes are checked in order: a worker error, then a timeout, then a finished call
			// without a VERes; on any URL but the last each closes the connection and moves on
			// after 100 ms, while on the last each throws, and only a received VERes breaks out.
			if(ex!=null)
			{
				if(i<postUrls.length-1)
				{
					vdscon.close();
					Thread.sleep(100);
					log.error("Directory connection error on url "+vdscon.getVdsUrl()+", try next..");
				}
				else
				{
					// The worker's own exception from the last URL is rethrown unchanged.
					throw ex;
				}
			}
			else if (!vdscompleted)
			{
				log.error("Directory timeout reached "+tdsp.getDsServiceUrl()+","+timeout);
				if(i<postUrls.length-1)
				{
					vdscon.close();
					// the closed connection ends the late attempt; it must not touch the next one
					vdsthread.join();
					Thread.sleep(100);
					log.error("Try next Directory url..");
				}
				else
				{
					// A timeout on the last URL ends the call with TimeOutException instead of
					// ThreeDSException.
					throw new TimeOutException("Directory timeout reached "+tdsp.getSid()+", "+timeout );
				}
			}
			else if(veres==null)
			{
				log.error("VERes not received from Directory Sevice");
				if(i<postUrls.length-1)
				{
					vdscon.close();
					Thread.sleep(100);
					log.error("Try next Directory url..");
				}
				else
				{
					throw new ThreeDSException("VERes not received from Directory Service");
				}
			}
			else
			{				
				break;
			}
		}
		
		// Every failure on the last URL throws inside the loop, so from here on veres is not null.
		veres.setSystemDate(new Date());
		veres.setSystemId(tdsp.getSid());
		veres.setSysUno(tr.uno);
		
		// A directory error message is stored and turned into a ThreeDSException carrying the
		// directory's code and message.
		if(veres.isErrMsg())
		{
			veres.setSystemComments("DS returned error: "+
					veres.getErrMsgerrorCode()+", "+veres.getErrMsgerrorMessage()+", "+veres.getErrMsgerrorDetail());
			
			mpi.getDbService().insertV3DSMessage(veres, ipctx.mask3dsMsgPan);
			
			throw new ThreeDSException(
					veres.getErrMsgerrorCode(), 
					veres.getErrMsgerrorMessage(), 
					"DS returned error: " 
					+ veres.getErrMsgerrorCode()+", "
					+veres.getErrMsgerrorMessage()+", "
					+veres.getErrMsgerrorDetail());
		}
		
		// Any IReq in the VERes is stored and aborts the call with its code and detail.
		if(veres.getIReq()!=null)
		{
			veres.setSystemComments(
				"DS returned IReq: "
				+ veres.getIReq().getIReqCode()+", "
				+veres.getIReq().getIReqDetail()+", "
				+veres.getIReq().getVendorCode());
			
			mpi.getDbService().insertV3DSMessage(veres, ipctx.mask3dsMsgPan);
			
			throw new ThreeDSException(veres.getIReq().getIReqCode(),
					veres.getIReq().getIReqDetail(),
					"DS returned IReq: " 
					+ veres.getIReq().getIReqCode()+", "
					+veres.getIReq().getIReqDetail()+", "
					+veres.getIReq().getVendorCode());
		}
		
		/*
		 * Now veres ought to be ok
		 */		
		if(log.isDebugEnabled()) 
			log.debug("sent vereq message id='"+vereq.getMessageId()+"' returned veres message id='"+veres.getMessageId()+"'");			

		//The value of the Version attribute must be 1.0.1 or 1.0.2. Otherwise the message is rejected.
		if(log.isDebugEnabled()) 
			log.debug("veres version is "+veres.getVersion());

		
		// Only 1.0.1 or 1.0.2 replies go on; anything else, including a missing version, is stored
		// and rejected.
		if(	!V3DSCC.VERSION.V_1_0_1.equals(veres.getVersion())
				&& !V3DSCC.VERSION.V_1_0_2.equals(veres.getVersion())
			)
		{
			log.error("unsupported or invalid version in veres: "+veres.getVersion());			
			
			veres.setSystemComments("DS returned veres has unsupported version: "+
					veres.getVersion());
			
			mpi.getDbService().insertV3DSMessage(veres, ipctx.mask3dsMsgPan);
			
			throw new ThreeDSException("DS returned message version unsupported "+
					veres.getVersion()+" / veresid="+veres.getMessageId());
			
		}
		
		if (veres.getCh()!=null && !"N".equals(veres.getCh().getEnrolled()) && veres.getIReq()!=null)
		{
			String emsg = "DS returned veres enrolled not N had ireq: "
							+ veres.getIReq().getIReqCode()+", "
							+veres.getIReq().getIReqDetail()+", "
							+veres.getIReq().getVendorCode();
			log.error(emsg);
			
			veres.setSystemComments(emsg);
			
			mpi.getDbService().insertV3DSMessage(veres, ipctx.mask3dsMsgPan);
			
			throw new ThreeDSException( veres.getIReq().getIReqCode(),
					veres.getIReq().getIReqDetail(), emsg);			
		}
		
		// The VERes must echo the VEReq message id; a null request id or any mismatch goes to the
		// final else branch, which stores and throws.
		if(vereq.getMessageId()!=null 
				&& vereq.getMessageId().equals(veres.getMessageId()))
		{
			if(log.isDebugEnabled()) 
				log.debug("message ids are matching, checking if enrolled..");			
			
			veres.setSysUno(tr.uno);
			veres.setCardPan(tr.card.getPan());
			
			String enrolledStr = veres.getCh().getEnrolled();
			
			// The raw enrolled flag is copied to the transaction whatever its value, before the
			// Y-only checks run.
			tr.threeDSecureEnrolledVeres = enrolledStr;
			
			//- For an enrolled card, the Merchant server will receive the following minimum elements in the response:
			//- Transaction ID
			//- EnrolledFlag set to "Y"
			//- Message Status field
			//- AcctID
			//- Issuer Redirect URL
			
			if("Y".equals(enrolledStr))
			{
				if(veres.getCh()==null || veres.getCh().getAcctID()==null 
						|| veres.getCh().getAcctID().length()<1 
						|| veres.getCh().getAcctID().length()>28)
				{
		
					String emsg = "DS returned veres enrolled Y"+
							" but ch.acctID invalid: "+
							(veres.getCh()==null?"ch missing":veres.getCh().getAcctID());	
					log.error(emsg);
					
					veres.setSystemComments(emsg);
					
					mpi.getDbService().insertV3DSMessage(veres, ipctx.mask3dsMsgPan);
					
					throw new ThreeDSException( emsg);			
				}

				if(veres.getUrl()==null || veres.getUrl().length()<1 
						|| veres.getUrl().length()>2048 
						|| veres.getUrl().indexOf("https://")!=0 )
				{
					String emsg = "DS returned veres enrolled Y"+
							" but url ivalid : "+veres.getUrl();
					log.error(emsg);
					
					veres.setSystemComments(emsg);
					
					mpi.getDbService().insertV3DSMessage(veres, ipctx.mask3dsMsgPan);
					
					throw new ThreeDSException( emsg);					
				}
			}			
			
			/*
			 * do we have critical extension?
			 */
			if(veres.hasCriticalExtensions())
			{
				// A critical extension rejects the VERes, since no extension is handled;
				// non-critical ones pass when their ids are non-blank.
				String emsg = "DS returned veres has critcal extension but we do not support extensions!";
				log.error(emsg);
				
				veres.setSystemComments(emsg);
				
				mpi.getDbService().insertV3DSMessage(veres, ipctx.mask3dsMsgPan);
				
				throw new ThreeDSException( emsg);
			}
			
			/*
			 * do we have extensions with invalid ids
			 */
			if(veres.getExtensions() !=null && !extensionIdsAreOK(veres.getExtensions()))
			{
				String emsg = "DS returned veres has extension but all extension ids are not well!";
				log.error(emsg);
				
				veres.setSystemComments(emsg);
				
				mpi.getDbService().insertV3DSMessage(veres, ipctx.mask3dsMsgPan);
				
				throw new ThreeDSException( emsg);
			}			

				
			// Any enrolled value other than Y marks the transaction processed but not enrolled,
			// and the method then returns false at the end.
			if(!"Y".equals(enrolledStr))
			{
				if(log.isDebugEnabled()) 
					log.debug("tr.uno="+tr.uno+" card not enrolled..");
				
				tr.threeDSecureEnrolled = false;			
				tr.threeDSecureProcessed = true;						
				
				veres.setSystemComments("pan not enrolled in 3DS");
				mpi.getDbService().insertV3DSMessage(veres, ipctx.mask3dsMsgPan);
			}
			else
			{
				if(log.isDebugEnabled()) 
					log.debug("checking if three d secure protocol is supported..");			
				
				// An enrolled card only leads to a PAReq when ThreeDSecure is among the listed
				// protocols; a null or non-matching list stores the VERes and returns false with
				// the transaction left unmarked.
				String[] protocols = veres.getProtocols();
				boolean threedsupported = false;
				
				for(int i=0; protocols!=null && i < protocols.length; i++)
				{
					if("ThreeDSecure".equals(protocols[i]))
					{
						threedsupported = true;
						break;
					}					
				}
	
				if(!threedsupported)
				{
					if(log.isDebugEnabled()) 
						log.debug("was enrolled but 'ThreeDSecure' was not supported..");					
					
					veres.setSystemComments("was enrolled but 'ThreeDSecure' was not supported ");
					mpi.getDbService().insertV3DSMessage(veres, ipctx.mask3dsMsgPan);
				}
				else
				{					
					if(log.isDebugEnabled()) 
						log.debug("looks like enrolled 'ThreeDSecure' need to send pareq..");
					
					tr.threeDSecureEnrolled = true;							
					
					veres.setSystemComments("card is enrolled, need send pareq");
					mpi.getDbService().insertV3DSMessage(veres, ipctx.mask3dsMsgPan);
					
					String sendPareqForm = null;
				
					// An absolute form path is used as given; a relative one is prefixed with the
					// context HTML path.
					if(Misc.isAbsPath(tdsp.getSendPaReqForm()))
					sendPareqForm= tdsp.getSendPaReqForm();
					else
					sendPareqForm= ipctx.htmlPath + tdsp.getSendPaReqForm();
				
					String issuerACSUrl = veres.getUrl();
					
					// cache url
					tr.threeDSecureACSUrl = issuerACSUrl;
					
					PAReq pareq = new PAReq();
					pareq.setSysUno(tr.uno);
					pareq.setCardPan(tr.card.getPan());
					pareq.setVersion(tdsVersion);
					// processPaRes requires the PARes message id to equal this value, e.g.
					// PAReq_12345.
					pareq.setMessageId("PAReq_"+tr.uno);
					pareq.setSystemDate(new Date());
					pareq.setSystemId(tdsp.getSid());
					pareq.setSystemComments("PAReq to: "+issuerACSUrl);
					// Acquirer BIN and merchant id are copied from the VEReq, and processPaRes
					// later requires the PARes to echo both exactly.
					pareq.getMerchant().setAcqBin(vereq.getMerchant().getAcqBin());
					pareq.getMerchant().setId(vereq.getMerchant().getId());
					// Merchant name is cut to 25 characters and merchant URL to 2048.
					pareq.getMerchant().setName(Misc.trunc(merprof.getTdsMName(), 25)); 
					pareq.getMerchant().setCountry(merprof.getTdsMCountryC());
					pareq.getMerchant().setUrl(Misc.trunc(merprof.getTdsMUrl(), 2048));					
					
					/**
					 * Generate xid and set it
					 */
					String xidb64 = null;
					
					// Be aware the TDS test has fixed xid and purchase date
					if(tr.threeDSecureTestPurhcaseId!=null)
					{
						// A preset test purchase id is used as the xid verbatim, with no padding
						// or encoding.
						xidb64 = tr.threeDSecureTestPurhcaseId;
					}
					else
					{
						// The uno is fitted to 20 characters with '0' filler and Base64 encoded
						// with a line length of 40; 20 single-byte characters encode to 28
						// characters, which fits on one line.
						xidb64 = Base64.encode(Padder.padCutStringLeft(""+tr.uno, '0', 20).getBytes(), 40);
					}
					pareq.getPurchase().setXid(
							xidb64
							);
					
					if(tr.threeDSecureTestPurhaseDate!=null)
					{
						pareq.getPurchase().setDate(tr.threeDSecureTestPurhaseDate);
					}
					else
					{
						// Purchase date uses the 17-character yyyyMMdd HH:mm:ss layout in the
						// context time zone; processPaRes requires the PARes to return this exact
						// string.
						SimpleDateFormat df1 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
						df1.setTimeZone(ipctx.tz);
						pareq.getPurchase().setDate(df1.format(tr.datetime));						
					}
					
					// The display amount is the currency character code plus the printed amount;
					// the purchAmount, currency and exponent set next are each compared with the
					// PARes later, but the display amount is not.
					pareq.getPurchase().setAmount(tr.merchant.currency.getCodeCHR()+" "+tr.getPrintAmount());
					pareq.getPurchase().setPurchAmount( tr.getLongAmount());										
					pareq.getPurchase().setCurrency(tr.merchant.currency.getCode());
					pareq.getPurchase().setExponent(tr.merchant.currency.getExponent()+"");
					
					// The AcctID comes from the VERes and the expiry from the card in YYMM form.
					pareq.getCh().setAcctID(veres.getCh().getAcctID());
					pareq.getCh().setExpiry(tr.card.getExpDateYYMM());
					
					byte[] pareqXml = xmlc.getPAReqXML(pareq);

					// Deflate and then Base64, which processPaRes reverses with decode and then
					// inflate; the line length passed is twice the compressed size.
					byte[] zipPareqXml  =Compressor.deflate(pareqXml);
					
					String  pareqData =  Base64.encode(zipPareqXml, zipPareqXml.length*2);					
					if(log.isDebugEnabled()) 
						log.debug("pareq msg.id "+pareq.getMessageId()+" constructed, insert and send to ACS via user browser");			

					// Stored before the page is written, so the request is on record even if
					// printing the form fails.
					mpi.getDbService().insertV3DSMessage(pareq, ipctx.mask3dsMsgPan);
					
					
					// tr.pareq must be set before sendPareqPage caches the transaction, because
					// processPaRes reads it back to match every echoed field.
					tr.threeDSecureProcessed = true;							
					
					tr.pareq = pareq;										
					
					sendPareqPage(ipctx, merprof, tr, pareqData,
							issuerACSUrl, sendPareqForm);		
					
					sent=true;			
					
					/*
					 * the user browser was sent on to the ACS
					 */
					return sent;
				}				
			}
		}
		else
		{
			if(log.isDebugEnabled()) 
				log.debug("DS returned message id is not matching "+vereq.getMessageId()+"!="+veres.getMessageId());
			
			veres.setSystemComments("DS returned message id is not matching "+vereq.getMessageId()+"!="
					+veres.getMessageId());
			mpi.getDbService().insertV3DSMessage(veres, ipctx.mask3dsMsgPan);
			
			throw new ThreeDSException("DS returned message id is not matching "+vereq.getMessageId()+"!="+veres.getMessageId());
		}
		
		return sent;
	}
	
	/**
	 * Caches the transaction, puts its cache id into the form as MD, fills the template
	 * placeholders and writes the page; any failure is logged and an error page printed instead,
	 * nothing is thrown, so the caller still reports the PAReq as sent.
	 */
	final void sendPareqPage(IPayContext ipctx, MProfile merprof, 
			Transaction tr, String pareqData, 
			String issuerACSUrl, String sendParesForm)
	{
		log.info("sendPareqPage for tr "+tr.uno);
		try {
			
			// MD is read from tr.cacheId only after the transaction has been cached.
			mpi.getTrCache().cacheTransaction(tr.merchant.serviceId, tr);
			
			String MD = tr.cacheId;
			
			String termUrl = ipctx.mpiTermUrl;
		
			log.info("pares termurl="+termUrl);			
			
			// Expires set to now and no-cache keep the browser from reusing a stale form holding
			// an old PAReq.
			ipctx.resp.setDateHeader("Expires",System.currentTimeMillis());
			ipctx.resp.setHeader("Cache-Control","no-cache");

			HTMLForm form = new HTMLForm(sendParesForm);

			Merchant cmer = tr.merchant;
			
			form.replace("$product$", ThreeDSecureMPI.mpiName);
			form.replace("$version$", ThreeDSecureMPI.mpiVersion);
			form.replace("$datetime$", EasyDate.LocalTimeDateAt(new Date().getTime(), ipctx.tz));
						
			// The cached merchant's name falls back to the profile's merchant name, and below the
			// terminal id falls back to the service id.
			form.replace("$merchant.name$", cmer.name !=null?cmer.name: merprof.getTdsMName());			
			form.replace("$merchant.business_id$", Misc.en2e(cmer.business_id));			
			form.replace("$merchant.address$", Misc.en2e(cmer.address));			
			form.replace("$merchant.terminal_id_code$", 
					cmer.terminal_id_code !=null?cmer.terminal_id_code: cmer.serviceId);			
			
			form.replace("$IssuerACSURL$", issuerACSUrl);
			form.replace("$tds_md$", MD);
			form.replace("$tds_termUrl$", termUrl);
			form.replace("$tds_PaReq$", pareqData);		
			
			form.printAll(ipctx.resp.getWriter());															
		} 
		catch (Exception e) 
		{
			try 
			{
				log.error("Failed to print sendParesPage: "+e,e);
				// The error text comes from the context resource bundle; a failure while printing
				// it is logged and swallowed.
				mpi.printErrorPage(ipctx, ipctx.resp.getWriter(), 
							ipctx.bundle.getString("Error.print.sendPareqPage"), e);
			}
			catch (Exception ee) 
			{
				log.error("Failed to print error: "+ee);
			}
		}
	}
	
	public abstract byte[] createUCAF(PARes pares) throws Exception;
	
	/**
	 * Feed extending classes with pares so that they can handle cavv etc stuff..
	 * 
	 * @param ipctx
	 * @param tr
	 * @param tdsp
	 * @param pares
	 */
	public abstract void extPprocessPaRes(
			IPayContext ipctx,
			Transaction tr,
			TDSProfile tdsp,
			PARes pares)
		throws Exception;
	
	/**
	 * Handles the PaRes request parameter: decode, inflate and parse, then a fixed sequence of
	 * checks, each of which stores the PARes with a reason and throws ThreeDSException on failure.
	 * Any exception ends in the outer catch, which stores the raw bytes when they were decoded and
	 * rethrows.
	 */
	public void processPaRes(
			IPayContext ipctx,
			Transaction tr,
			TDSProfile tdsp)
	throws Exception
	{	
		if(tdsp.isValidateXML()) xmlc.setValidateXml(true); 
		if(!Misc.isne(tdsp.getDtd())) xmlc.setDtd(tdsp.getDtd());
		if(!Misc.isne(tdsp.getVirtXMLPath())) xmlc.setVirtXMLPath(tdsp.getVirtXMLPath());
		else xmlc.setVirtXMLPath(ipctx.configPath);
		
		String paresB64Zip = ipctx.req.getParameter("PaRes");
		byte[] paresdata = null;
		PARes pares = null;
		try {
				// Reverses the PAReq encoding: Base64 decode first, then inflate.
				paresdata = Compressor.inflate(com.torlazo.util.Base64.decode(paresB64Zip));
				
				pares = xmlc.getPARes(paresdata);	
	
				pares.setSysUno(tr.uno);
				pares.setCardPan(tr.card.getPan());
				pares.setSystemDate(new Date());
				pares.setSystemId(tdsp.getSid());
				
				if(log.isDebugEnabled()) 
					log.debug("pares version is "+pares.getVersion());
				
				/**
				 * check version
				 */
				//The value of the Version attribute must be 1.0.1 or 1.0.2. Otherwise the message is rejected.
				if(	!V3DSCC.VERSION.V_1_0_1.equals(pares.getVersion())
						&& !V3DSCC.VERSION.V_1_0_2.equals(pares.getVersion())
					)
				{
					log.error("unsupported or invalid version in pares: "+pares.getVersion());			
					
					pares.setSystemComments("ACs returned paress has unsupported version: "+
							pares.getVersion());
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					// Most rejections below also set this flag on the transaction before throwing.
					tr.threeDSecurePaResError = true;
					
					throw new ThreeDSException("ACS returned message version unsupported "+
							pares.getVersion()+" / peresid="+pares.getMessageId());							
				}
				
				if(pares.isErrMsg())
				{
					// An error message from the ACS throws a plain Exception, which the outer
					// catch stores as raw XML and rethrows.
					throw new Exception("ACS returned error message"
							+" errcode="+pares.getErrMsgerrorCode()
							+" errmsg="+pares.getErrMsgerrorMessage()
							+" errdetail="+pares.getErrMsgerrorDetail()
							);
				}
				
				/*
				 * Verify pares signature
				 */
				boolean signatureValid = xmlc.verifyPares(pares, 
						false,
						ipctx.correctPaResCertChainOrder);
				
				/*
				 * Verify that the pares.signature default namespace matches 
    			 * "http://www.w3.org/2000/09/xmldsig#".
				 */
				if(pares.getSignature()!=null 
						&& !"http://www.w3.org/2000/09/xmldsig#".equals(pares.getSignature().getXmlns()))
				{
					String errmsg = "ACS returned pares pares.signature xmlns missing or invalid: "+
						pares.getSignature().getXmlns();
					
					log.error(errmsg);

					pares.setSystemComments(errmsg);
					
					tr.threeDSecurePaResError = true;
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					throw new ThreeDSException(errmsg);					
				}
				  
				
				if(log.isDebugEnabled()) 
					log.debug("Signature verification result="+signatureValid);
		
				/*
				 * validate xml dsig cert chain
				 */
				tdsp = mpi.getDbService().getTDSProfile(tr.threeDSecureSchemaId);
				
				CertTrustVerifier trustVerifier = null;

				boolean certificateValid = false;

				// The profile was just reloaded by the transaction's schema id, replacing the one
				// passed in, and the reloaded one also reaches the hook; its signature root
				// keystore is the trust anchor for the certificate chain.
				KeyStoreManager.KsEntry sigtrustcerts = 
					mpi.getKeyStoreManager().getKsEntry(tdsp.getSigRootCertKsId());
				
				if(sigtrustcerts!=null && sigtrustcerts.ks != null)
				{
					trustVerifier = 
						new CertTrustVerifier(sigtrustcerts.ks);
				
					Signature s = pares.getSignature();
					
					X509Certificate[] certs = null; 					
					
					if( s!=null )
					{
						certs = s.getCerts();
					}
					
					// Without a signature or its certificates, certificateValid stays false.
					if (certs!=null) 
					{
						certificateValid = trustVerifier.isCertChainTrusted(
							certs, true);
					}
				}
				else
				{
					log.error("Unable to find signature trust certificates for '"+tdsp.getSigRootCertKsId()+"'");
					
					certificateValid = false;
				}
				
				pares.setSystemComments("Tr.uno="+tr.uno+" signatureValid="
						+signatureValid+", certificateTrusted="+certificateValid);
				
				tr.threeDSecureProcessed = true;
				
				// The transaction's signature flag needs both a valid signature and a trusted
				// chain.
				if(signatureValid && certificateValid)
				{
					tr.threeDSecureSignatureValid = true;
				}
				else
				{
					tr.threeDSecureSignatureValid = false;
				}
								
				/*
				 * message.id must be present and at most 128 chars
				 */
				if(Misc.isne(pares.getMessageId()) || pares.getMessageId().length()>128)
				{
					// Message id must be non-blank and at most 128 characters.
					String errmsg = "ACS returned pares message.id missing or invalid: "+pares.getMessageId();
					log.error(errmsg);
					pares.setSystemComments(errmsg);
					tr.threeDSecurePaResError = true;
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					throw new ThreeDSException(errmsg);						
				}
				
				/*
				 * Match the message id with that in the PAReq
				 */
				String pareqMsgId = tr.pareq!=null?tr.pareq.getMessageId():null;
				
				// The PARes id must equal the PAReq id kept on the transaction; without tr.pareq
				// the expected id is null and every PARes fails.
				if(pares.getMessageId()==null || !pares.getMessageId().equals(pareqMsgId))
				{
					String errmsg = "ACS returned pares message.id missing '"+pares.getMessageId()+"' or not matching with pareq: "+
						pareqMsgId;
					log.error(errmsg);
					pares.setSystemComments(errmsg);
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					tr.threeDSecurePaResError = true;
					
					throw new ThreeDSException(errmsg);						
				}
				
				/*
				 * 0-128 pares.id no need to validate against anything
				 */
				if(Misc.isne(pares.getParesId()) || pares.getParesId().length()>128)
				{
					// The PARes id is only format-checked: non-blank and at most 128 characters.
					String errmsg = "ACS returned pares pares.id missing or invalid: "+pares.getParesId();
					log.error(errmsg);
					pares.setSystemComments(errmsg);
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					tr.threeDSecurePaResError = true;
					
					throw new ThreeDSException(errmsg);						
				}
				
				/*
				 * Match pares mer.acb with pareq acb
				 */
				String pareqAcb = 
					tr.pareq!=null&& tr.pareq.getMerchant()!=null?tr.pareq.getMerchant().getAcqBin():null; 
				// This and the next six checks each compare one PARes field with the stored PAReq:
				// BIN, merchant id, xid, date, purchase amount, currency and exponent; a field
				// missing on either side fails.
				if(pares.getMerchant()==null || pares.getMerchant().getAcqBin()==null
						|| !pares.getMerchant().getAcqBin().equals( pareqAcb  ) )
				{
					String errmsg = "ACS returned pares acquirer bin missing or invalid: "+
						(pares.getMerchant()==null?"missing":pares.getMerchant().getAcqBin());						
					log.error(errmsg);
						
					pares.setSystemComments(errmsg);
					
					tr.threeDSecurePaResError = true;
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					throw new ThreeDSException(errmsg);						
				}
				
				/*
				 * Match pares merchant.id with pareq merchant.id
				 */
				String pareqMerid = 
					tr.pareq!=null&&tr.pareq.getMerchant()!=null?tr.pareq.getMerchant().getId():null;
				if(pares.getMerchant()==null|| pares.getMerchant().getId()==null
						||!pares.getMerchant().getId().equals(pareqMerid))
				{
					String errmsg = "ACS returned pares mer.id missing or invalid: "+
						(pares.getMerchant()==null?"missing":pares.getMerchant().getId());					
					log.error(errmsg);
							
					pares.setSystemComments(errmsg);
					
					tr.threeDSecurePaResError = true;
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					throw new ThreeDSException(errmsg);						
				}				
				
				/*
				 * Match pares purchase.xid with pareq purchase.xid
				 */
				String pareqPxid = 
					tr.pareq!=null&&tr.pareq.getPurchase()!=null?tr.pareq.getPurchase().getXid():null;
				if(pares.getPurchase()==null|| pares.getPurchase().getXid()==null
						||!pares.getPurchase().getXid().equals(pareqPxid))
				{
					String errmsg = "ACS returned pares pur.xid missing or invalid: "+
					(pares.getPurchase()==null?"missing":pares.getPurchase().getXid());
					log.error(errmsg);
					
					pares.setSystemComments(errmsg);
					
					tr.threeDSecurePaResError = true;
	
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					throw new ThreeDSException(errmsg);
				}
				
				/*
				 * Match pares purchase.date with pareq date
				 */
				String pareqPdt = 
					tr.pareq!=null&&tr.pareq.getPurchase()!=null?tr.pareq.getPurchase().getDate():null;
				if(pares.getPurchase()==null|| pares.getPurchase().getDate()==null
						||!pares.getPurchase().getDate().equals(pareqPdt))
				{
					String errmsg = "ACS returned pares pur.date missing or invalid: "+
						(pares.getPurchase()==null?"missing":pares.getPurchase().getDate());					
					log.error(errmsg);
						
					pares.setSystemComments(errmsg);
					
					tr.threeDSecurePaResError = true;
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					throw new ThreeDSException(errmsg);
				}
				
				/*
				 * Match pares purchase.purchAmount with pareq purchAmount 
				 */				
				String pareqPpam =  
					tr.pareq!=null&&tr.pareq.getPurchase()!=null?tr.pareq.getPurchase().getPurchAmount():null;
				if(pares.getPurchase()==null|| pares.getPurchase().getPurchAmount()==null
						||!pares.getPurchase().getPurchAmount().equals(pareqPpam))
				{
					String errmsg = "ACS returned pares pur.purchAmount missing or invalid: "										+ (pares.getPurchase()==null?"missing":pares.getPurchase()
						.getPurchAmount());	
					log.error(errmsg);
					
					pares.setSystemComments(errmsg);
					
					tr.threeDSecurePaResError = true;
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					throw new ThreeDSException(errmsg);						
				}
				
				/*
				 * Match pares purchase.currency with pareq currency
				 */				
				String pareqPcur =  
					tr.pareq!=null&&tr.pareq.getPurchase()!=null?tr.pareq.getPurchase().getCurrency():null;
				if(pares.getPurchase()==null|| pares.getPurchase().getCurrency()==null
						||!pares.getPurchase().getCurrency().equals(pareqPcur))
				{
					String errmsg = "ACS returned pares pur.currency missing or invalid: "+
						(pares.getPurchase()==null?"missing":pares.getPurchase().getCurrency());
					log.error(errmsg);
						
					pares.setSystemComments(errmsg);
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					tr.threeDSecurePaResError = true;
					
					throw new ThreeDSException(errmsg);
				}
				
				/*
				 * Match pares purchase.exponent with pareq exponent 
				 */				
				String pareqPcurexp =  
	  				tr.pareq!=null&&tr.pareq.getPurchase()!=null?tr.pareq.getPurchase().getExponent():null;
				if(pares.getPurchase()==null|| pares.getPurchase().getExponent()==null
						||!pares.getPurchase().getExponent().equals(pareqPcurexp))
				{
					String errmsg = "ACS returned pares pur.exponent missing or invalid: "+
						(pares.getPurchase()==null?"missing":pares.getPurchase().getExponent());
					log.error(errmsg);
						
					pares.setSystemComments(errmsg);
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					tr.threeDSecurePaResError = true;
					
					throw new ThreeDSException(errmsg);
				}
				
				// The PARes PAN must be 13 to 19 characters and pass Misc.isNumber.
				if(pares.getPan()==null || pares.getPan().length()<13 || pares.getPan().length()>19
						|| !Misc.isNumber(pares.getPan()))
				{
					String errmsg = "ACS returned pares pan missing or invalid: "+
						pares.getPan();
					log.error(errmsg);
						
					pares.setSystemComments(errmsg);
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					tr.threeDSecurePaResError = true;
					
					throw new ThreeDSException(errmsg);
				}
				
				// tx.time must be exactly 17 characters and pass isVisaDate.
				if(pares.getTx()==null || pares.getTx().getTime()==null
						|| pares.getTx().getTime().length()!=17
						|| !isVisaDate(pares.getTx().getTime()))
				{
					String errmsg = "ACS returned pares tx.time missing or invalid: "+
					(pares.getTx()==null?"missing":pares.getTx().getTime());
					log.error(errmsg);
						
					pares.setSystemComments(errmsg);
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					tr.threeDSecurePaResError = true;
					
					throw new ThreeDSException(errmsg);
				}
				
				// Y, N and U are accepted for any version, A only for 1.0.2; any other value or
				// length fails.
				if(pares.getTx()==null || pares.getTx().getStatus()==null
						|| pares.getTx().getStatus().length()!=1
						|| ( 	// Y, N or U
								!( "Y".equals(pares.getTx().getStatus())
										||  "N".equals(pares.getTx().getStatus())
										||  "U".equals(pares.getTx().getStatus())
								)	
							&& !(// A only with version 1.0.2 
									V3DSCC.VERSION.V_1_0_2.equals(pares.getVersion())
									&&
									"A".equals(pares.getTx().getStatus())
								)
							)
							
						)
				{
					String errmsg = "ACS returned pares tx.status missing or invalid: "+
									(pares.getTx()==null?"missing":pares.getTx().getStatus());
					
					log.error(errmsg);
					
					pares.setSystemComments(errmsg);
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					tr.threeDSecurePaResError = true;
					
					throw new ThreeDSException(errmsg);
				}				
				
				/**
				 * Do we have a valid ireq?
				 */
				if(pares.getIReq()!=null 
						&& !validateIReq(pares.getIReq())
								)
				{
					// Reached only when an IReq is present and fails validateIReq; a well-formed
					// IReq passes here and is judged by status further down.
					String emsg = "ACS returned pares had ireq but ireccode/detail/vendorcode invalid: "
									+ pares.getIReq().getIReqCode()+", "
									+pares.getIReq().getIReqDetail()+", "
									+pares.getIReq().getVendorCode();
					log.error(emsg);
					
					pares.setSystemComments(emsg);
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					tr.threeDSecurePaResError = true;
					
					throw new ThreeDSException(emsg);
				}
				
				if(pares.hasCriticalExtensions())
				{
					// Critical extensions and extensions with blank ids reject the PARes just as
					// for the VERes.
					String emsg = "ACS returned pares has critcal extension but we do not support extensions!";
					log.error(emsg);
					
					pares.setSystemComments(emsg);
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					throw new ThreeDSException(emsg);
				}
				
				/*
				 * do we have extensions with invalid ids
				 */
				if(pares.getExtensions() !=null && !extensionIdsAreOK(pares.getExtensions()))
				{
					String emsg = "ACS returned Pares has extension but all extension ids are not well!";
					log.error(emsg);
					
					pares.setSystemComments(emsg);
					
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
					
					throw new ThreeDSException(emsg);
				}				
				
				// The raw status is recorded on the transaction before branching, so it stays
				// there even if a later check throws.
				tr.threeDSecureAuthStatusPares = pares.getTx().getStatus();
				
				// authenticated (Y) or, with 1.0.2, attempted (A)
				if(	"Y".equals(pares.getTx().getStatus())
					|| (
							V3DSCC.VERSION.V_1_0_2.equals(pares.getVersion())
							&&
							"A".equals(pares.getTx().getStatus())
						)
					)
				{
					/*
					 * Make sure that the PaRes does not include an ireq.
					 */
					if(pares.getIReq()!=null)
					{
						// With status Y, or A under 1.0.2, any IReq at all is a rejection.
						log.error("pares had ireq: "+
								pares.getIReq().getIReqCode()+", "
								+pares.getIReq().getIReqDetail()+", "
								+pares.getIReq().getVendorCode());
									
						pares.setSystemComments("ACS returned pares has ireq: "
								
								+ pares.getIReq().getIReqCode()+", "
								+pares.getIReq().getIReqDetail()+", "
								+pares.getIReq().getVendorCode());
						
						mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
						
						tr.threeDSecurePaResError = true;
						
						throw new ThreeDSException("ACS returned pares message had ireq "+
								pares.getIReq().getIReqCode()+", "
								+pares.getIReq().getIReqDetail()+", "
								+pares.getIReq().getVendorCode());						
					}
					
					// The ECI must be exactly two characters, e.g. 05 passes and 5 fails.
					tr.threeDSecureTxEci = pares.getTx().getEci();
			
					if(
							Misc.isne(tr.threeDSecureTxEci) 
							|| tr.threeDSecureTxEci.length()!=2 
							)
					{						
						String emsg = "ACS returned message eci invalid '"+
							tr.threeDSecureTxEci+"' / paresid="+pares.getMessageId();
					
						log.error(emsg);
				
						pares.setSystemComments(emsg);
						
						mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
						
						tr.threeDSecurePaResError = true;
						
						throw new ThreeDSException(emsg);
					}					
					
					if(V3DSCC.VERSION.V_1_0_2.equals(pares.getVersion()))
					{						
						/**
						 * Verify that the last four digits of the pares pan match
						 * the transaction pan
						 */
						String paresPan = pares.getPan();
						// Under 1.0.2 only the last four digits are compared, e.g. a transaction
						// PAN ending 4242 needs a PARes PAN ending 4242.
						String trpanEnd = tr.card.pan.substring(tr.card.pan.length()-4);
						
						if( 	paresPan == null 
								|| !trpanEnd.equals(paresPan.substring(paresPan.length()-4)) )
						{
							log.error("1.0.2 ParesPanEnd does not match with Tr pan end 4 : parespan="
									+MiscUtils.mask(paresPan, 6, 4)+", trpan="+MiscUtils.mask(tr.card.pan, 6, 4));
							
							pares.setSystemComments("ACS returned pares ParesPanEnd does not match"
									+ " with Tr pan end 4 : parespan="+MiscUtils.mask(paresPan, 6, 4)+", trpan="+
									MiscUtils.mask(tr.card.pan, 6, 4));
							
							mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
							
							tr.threeDSecurePaResError = true;
							
							throw new ThreeDSException("ACS returned pares ParesPanEnd "
									+"does not match with Tr pan end 4");
							
						}
					}

					/**
					 * 1.0.1: the full pares pan must match the transaction pan
					 */
					if(V3DSCC.VERSION.V_1_0_1.equals(pares.getVersion()))					
					{
						// Under 1.0.1 the whole PARes PAN must equal the transaction PAN.
						String paresPan = pares.getPan();
						String trpan = tr.card.pan;
						
						if( paresPan == null 
								|| !trpan.equals(paresPan) )
						{
							String errmsg = "ACS returned pares 1.0.1 ParesPan does not match with Tr pan : parespan="
								+ MiscUtils.mask(paresPan, 6, 4) + ", trpan=" + MiscUtils.mask(tr.card.pan, 6, 4);
							
							log.error(errmsg);
							
							pares.setSystemComments(errmsg);
							
							mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
							
							tr.threeDSecurePaResError = true;
							
							throw new ThreeDSException(errmsg);							
						}
					}
					
					/*
					 * validate cavv pares.tx.cavv is base64 encoded array of 20 bytes!
					 */
					if(		Misc.isne(
								pares.getTx().getCavv()
							) 
						|| 
							Base64.decode(pares.getTx().getCavv()).length != 20
						)
					{						
						// The CAVV must be non-blank and decode to exactly 20 bytes, which is 28
						// Base64 characters.
						log.error("unsupported or invalid cavv in pares: "+pares.getTx().getCavv());			
						
						pares.setSystemComments("unsupported or invalid cavv in pares: "+
								pares.getTx().getCavv());
						
						mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
						
						tr.threeDSecurePaResError = true;
						
						throw new ThreeDSException("ACS returned message cavv invalid '"+
								pares.getTx().getCavv()+"' / peresid="+pares.getMessageId());							
					}
					

					// A null algorithm always fails; 1.0.1 allows 0 or 1 and 1.0.2 allows 0 to 3.
					String cavvAlgorithm = pares.getTx().getCavvAlgorithm();
					// Validate cavvAlgorithm value depending on pares.version
					if(
							cavvAlgorithm == null
							||
							(
								V3DSCC.VERSION.V_1_0_1.equals(pares.getVersion())
								&&
								(
									!"0".equals( cavvAlgorithm )
									&&
									!"1".equals( cavvAlgorithm )	
								)
							)
							||
							(								
								V3DSCC.VERSION.V_1_0_2.equals(pares.getVersion())
								&&
								(
									!"0".equals( cavvAlgorithm )
									&&
									!"1".equals( cavvAlgorithm )
									&&
									!"2".equals( cavvAlgorithm )
									&&
									!"3".equals( cavvAlgorithm )
								)
							)
						)
					{						
						log.error("unsupported or invalid CavvAlgorithm in pares: "+pares.getTx().getCavvAlgorithm());			
						
						pares.setSystemComments("unsupported or invalid CavvAlgorithm in pares: "+
								pares.getTx().getCavvAlgorithm());
						
						mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
						
						tr.threeDSecurePaResError = true;
						
						throw new ThreeDSException("ACS returned message CavvAlgorithm invalid '"+
								pares.getTx().getCavvAlgorithm()+"' - peresid="+pares.getMessageId());							
					}
					
					
					// Only Y with a valid signature and trusted chain marks the cardholder
					// authenticated, and A with both marks an attempt; otherwise neither flag is
					// set, but processing still reaches the hook.
					if("Y".equals(pares.getTx().getStatus())
							&& tr.threeDSecureSignatureValid)
					{
						tr.threeDSecureAuthenticated = true;
					}
					else
					if("A".equals(pares.getTx().getStatus())
							&& tr.threeDSecureSignatureValid)
					{
						tr.threeDSecureProofOfAuthentition = true;
					}
															
					/**
					 * Save cavv and cavvalg
					 */
					if(tr.threeDSecureSignatureValid)
					{
						// CAVV and algorithm are kept on the transaction only when signature and
						// chain both passed.
						tr.threeDSecureCAVV = 
							pares.getTx().getCavv();
							
						tr.threeDSecureCAVVAlg = 
							pares.getTx().getCavvAlgorithm();
					}
					
					log.info("ThreeDSecure signature is valid="+tr.threeDSecureSignatureValid
						+" cardholder authentication ok tx.satus="
						+(pares.getTx()!=null?pares.getTx().getStatus():null)
						);
					
					// The outcome is appended after a semicolon to the signature comment set
					// earlier, and then the subclass hook does its scheme-specific handling.
					pares.setSystemComments( (pares.getSystemComments()!=null?
							pares.getSystemComments()+";":"")+
					" Message valid authentication, tx.status="+
							(pares.getTx()!=null?pares.getTx().getStatus():null));
																				
					/**
					 * Extending classes do the scheme specific handling from this point
					 */
					extPprocessPaRes(ipctx, tr, tdsp, pares);
					
				}
				else
				{
					// Reached for N or U, since A outside 1.0.2 was already rejected by the status
					// check.
					log.info("ThreeDSecure cardholder authentication failed tx.satus="+
							(pares.getTx()!=null?pares.getTx().getStatus():null) );
					
					tr.threeDSecureAuthenticated = false;
					tr.threeDSecureProofOfAuthentition = false;
					
					pares.setSystemComments( (pares.getSystemComments()!=null?
							pares.getSystemComments()+";":"")+
							" Authentication failed, tx.status="+
							(pares.getTx()!=null?pares.getTx().getStatus():null));
				}
	
				// Stored as the decoded bytes of the echoed xid; because the xid was matched
				// against the PAReq, this is the padded uno built in sendPaReqIfEnrolled.
				if(pares.getPurchase().getXid() != null)
						tr.threeDSecurePurchaseXid
						 = Base64.decode(  pares.getPurchase().getXid() );
	
				if(pares.getMerchant().getId() != null)
					{
						// Every terminal id code on the merchant is overwritten with the PARes
						// merchant id, which the earlier check made equal to the PAReq's.
						tr.merchant.terminal_id_code = pares.getMerchant().getId();
						tr.merchant.terminal_id_code_amex = pares.getMerchant().getId();
						tr.merchant.terminal_id_code_diners = pares.getMerchant().getId();
						tr.merchant.terminal_id_code_jcb = pares.getMerchant().getId();
						tr.merchant.terminal_id_code_mc = pares.getMerchant().getId();
						tr.merchant.terminal_id_code_visa = pares.getMerchant().getId();
					}
	
				// Reached only when no check threw, so this stores the accepted PARes with its
				// combined comments.
				mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);				
				
		}
		catch (Exception e) 
		{
			// Only decoded data is stored: a parse failure leaves pares null, so a fresh PARes
			// wraps the raw bytes, and the message id becomes unk plus the current milliseconds.
			if(paresdata!=null)
			{
				if(pares==null)
				{
					pares = new PARes();
					pares.setXmlData(paresdata);
				}
				
				pares.setMessageId("unk"+System.currentTimeMillis());
				
				pares.setSysUno(tr.uno);
				pares.setCardPan(tr.card.getPan());
				pares.setSystemDate( new Date());
				pares.setSystemId(tdsp.getSid());
				
				if(pares.getSystemComments()!=null)
					pares.setSystemComments( pares.getSystemComments()+" "+"ACS returned pares had XML errors" );
				else
					pares.setSystemComments("ACS returned pares had XML errors");
				
				try 
				{
					// A storage failure is only logged, so the original exception is still the one
					// rethrown.
					mpi.getDbService().insertV3DSMessage(pares, ipctx.mask3dsMsgPan);
				} 
				catch (Exception db) 
				{
					log.error("DB exc ",db);
				}								
			}
			
			log.error("processPaRes error",e);
			throw e;
		}
	}

	public final String getTdsVersion() {
		return tdsVersion;
	}

	public final void setTdsVersion(String tdsVersion) {
		this.tdsVersion = tdsVersion;
	}
	
	/**
	 * Validate Extension component elements id:
	 * a present extension must have a non empty id
     * @param exts
     * @return
     */
    public static final boolean extensionIdsAreOK(Extension[] exts) 
    {
    	// A null array or null elements pass; the first non-null extension with a blank id returns
    	// false.
    	for(int i=0;exts!=null && i<exts.length;i++)
    	{
    		if(exts[i]!=null && Misc.isne(exts[i].getId()))
    			return false;
    	}
    	
    	return true;
	}
    
    /**
     * Method validates format of parameter passed in
     * (yyyyMMdd HH:mm:ss), only formats are validated
     * not relationships between attributes..
     */
    public static final boolean isVisaDate(String in) 
    {
    	// Fixed positions for yyyyMMdd HH:mm:ss: year 0-3, month 4-5, day 6-7, a space at 8, hour
    	// 9-10, colons at 11 and 14, minutes 12-13, seconds 15-16.
    	if(in == null) return false;
    	    	
    	if(in.length() != 17) return false;
    	
    	String year = in.substring(0,4);
    	
    	if(!Misc.isInt(year)) return false;
    	
    	Misc.parseInt(year);
    	
    	String mm = in.substring(4,4+2);
    	
    	if(!Misc.isInt(mm)) return false;
    	
    	int mmInt = Misc.parseInt(mm);
    	
    	// Month must be 1 to 12 and day 1 to 31; only February is further capped at 29, so month
    	// 04 with day 31 passes.
    	if(mmInt < 1 || mmInt > 12) return false;

    	
    	String dd = in.substring(6,8);
    	
    	if(!Misc.isInt(dd)) return false;
    	
    	int ddInt = Misc.parseInt(dd);
    	
    	if(ddInt < 1 || ddInt > 31) return false;
    	
    	if(mmInt == 2 && ddInt > 29) return false;
    	
    	String space = in.substring(8, 9);
    	
    	if(! " ".equals(space)) return false;
    	
    	String hh = in.substring(9, 11);

    	if(!Misc.isInt(hh)) return false;
    	
    	int hhInt = Misc.parseInt(hh);
    	
    	// Hour 0 to 23 and minutes and seconds 0 to 59; e.g. hour 24 fails.
    	if(hhInt < 0 || hhInt > 23) return false;
    	
    	String c1 = in.substring(11,12);
    	
    	if(!":".equals(c1)) return false;
    	
    	String mmin = in.substring(12,14);

    	if(!Misc.isInt(mmin)) return false;
    	
    	int mminInt = Misc.parseInt(mmin);
    	
    	if(mminInt < 0 || mminInt > 59) return false;
    	
    	String c2 = in.substring(14,15);
    	
    	if(!":".equals(c2)) return false;
    	
    	String ss = in.substring(15,17);

    	if(!Misc.isInt(ss)) return false;
    	
    	int ssInt = Misc.parseInt(ss);    	
    	
    	if(ssInt < 0 || ssInt > 59) return false;
    	
    	return true;
    }
    
    /**
     * Method validates IReq required fields
     * 
     * @param ireq
     * @return
     */
    public static final boolean validateIReq(IReq ireq)
	{
		if(ireq == null) return false;
		
		String errCode = ireq.getIReqCode();
		
		// The IReq code must be 1 to 3 characters, and a null code fails.
		if(errCode==null || errCode.length()<1 || errCode.length()>3)
		{
			if(log.isDebugEnabled()) 
				log.debug("Invalid ireq errorcode missing/format '"+
					errCode+"'");
			return false;
		}
		
		String ireqDetail = ireq.getIReqDetail();

		// Each code in this list requires a detail; other codes may omit it.
		if(
			( "54".equals(errCode)
				|| "55".equals(errCode)
				|| "56".equals(errCode)
				|| "58".equals(errCode)
				|| "98".equals(errCode)
				|| "99".equals(errCode)
				|| "50".equals(errCode)
				|| "51".equals(errCode)
				|| "52".equals(errCode)
				|| "53".equals(errCode)
				|| "57".equals(errCode)
			)
		
			&&
			
			( ireqDetail==null
			)
		)
		{
			if(log.isDebugEnabled()) 
				log.debug("Expected ireq detail but was missing");

			return false;
		}
		
		// A present detail may be at most 2048 characters and a present vendor code at most 256;
		// either may be absent.
		if(ireqDetail!=null 
				&& ireqDetail.length()>2048)
		{
			if(log.isDebugEnabled()) 
				log.debug("Ireq detail too long: "+
					ireq.getIReqDetail());
			return false;			
		}
		
		String vendorcode = ireq.getVendorCode();
		
		if(vendorcode!=null 
				&& vendorcode.length()>256)
		{
			if(log.isDebugEnabled()) 
				log.debug("Invalid ireq vendorcode (too long) "+vendorcode.length());
			return false;
		}
		
		return true;
	}

	
	public boolean isDontSendXid() {
		return dontSendXid;
	}

	public void setDontSendXid(boolean dontSendXid) {
		this.dontSendXid = dontSendXid;
	}	
}
