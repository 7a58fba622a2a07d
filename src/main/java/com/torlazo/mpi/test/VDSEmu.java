/*
 * Answers enrollment-check requests sent as XML over HTTP POST, using card, merchant and acquirer
 * tables loaded from servlet init parameters. init fills the three tables and the version and
 * password settings once, and doPost then only reads them. doPost reads exactly Content-Length
 * bytes and parses them into a VEReq through XMLConverter. It then decides the enrolled flag, the
 * ACS URL and any IReq reason code, and writes the VERes XML back. A body that cannot be parsed
 * gets a fixed error XML reply instead.
 */
package com.torlazo.mpi.test;

import com.torlazo.mpi.visa3ds.IReq;
import com.torlazo.mpi.visa3ds.V3DSCC;
import com.torlazo.mpi.visa3ds.VEReq;
import com.torlazo.mpi.visa3ds.VERes;
import com.torlazo.mpi.visa3ds.XMLConverter;
import com.torlazo.util.BinaryString;
import com.torlazo.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VDSEmu extends HttpServlet  {

	private static final long serialVersionUID = -2332171239083655136L;

	static transient Log log=LogFactory.getLog(VDSEmu.class);
	
	/**
	 * users of merchant id -> merchant password
	 */
	Hashtable users=null;
	
	/**
	 * cards of pan -> acs url
	 */
	Hashtable cards=null;
	
	/**
	 * Acquirer BINs from the acqBinN init parameters, each mapped to "Y"; doPost checks only
	 * whether a key is present.
	 */
	Hashtable acquirers=null;
	
	/**
	 * init overwrites this default: it becomes true only when the merPassRequired init parameter
	 * is exactly "true", so a missing parameter turns the password check off.
	 */
	boolean merPassRequired=true;
	
	
	/**
	 * version of vds
	 */
	String version=V3DSCC.VERSION.V_1_0_1;
	
	public void init() {
		log("VDSEmu init...");
		users=new Hashtable();
		cards=new Hashtable();
		acquirers=new Hashtable();
		
		// The configured version replaces the V_1_0_1 default only when Misc.isne does not reject
		// the parameter; it is then copied into every VERes.
		if (!Misc.isne(getServletConfig().getInitParameter("version"))) {
			version=getServletConfig().getInitParameter("version");
		}
		merPassRequired="true".equals(getServletConfig().getInitParameter("merPassRequired"));
		
		String username=null;
		String password=null;
		int i=0;
		String cardpan=null;
		String cardurl=null;
		// Parameters are read from index 0 upward and loading stops at the first gap. With user0,
		// user1 and user3 defined, only the first two are loaded, and a name without a pass also
		// ends the loop.
		while (true) {
			//load users
			 username=getServletConfig().getInitParameter("user"+i+".name");
			 password=getServletConfig().getInitParameter("user"+i+".pass");
			 if (username==null) break;
			 if (password==null) break;
			 log.info("add user "+username);
			 users.put(username, password);
			 i++;
		}
		i=0;
		// Cards load the same way, as cardN.pan mapped to cardN.url; a url of "U" is kept as a
		// marker that doPost reports as enrolled "U".
		while (true) {
			//	load cards
			cardpan=getServletConfig().getInitParameter("card"+i+".pan");
			cardurl=getServletConfig().getInitParameter("card"+i+".url");
			if (cardpan==null) break;
			if (cardurl==null) break;
			log.info("add card "+cardpan+", "+cardurl);
			cards.put(cardpan,cardurl);
			i++;
		}
		
		i=0;
		while (true) {
			//	load acquirers
			String acqBin=getServletConfig().getInitParameter("acqBin"+i);
			if (acqBin==null) break;
			log("add acquirer "+acqBin);
			acquirers.put(acqBin,"Y");
			i++;
		}
	}
	
	
	public void doPost(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
		
		log.info("remoteuser="+req.getRemoteUser());
		if (req.getUserPrincipal()!=null) {
			log.info("remoteuser principal="+req.getUserPrincipal().getName());
		}
		
		int ctlen=req.getContentLength();
		log.debug("ctlen="+ctlen);
		
		String ctype=req.getContentType();
		log.debug("contentType="+ctype);
		
		String charEnc=req.getCharacterEncoding();
		log.debug("charEnc="+charEnc);
		
		// The container returns -1 when the length is unknown, for example for a chunked request
		// body, so such requests are refused with 400.
		if (ctlen<0) {
			log.warn("invalid content length "+ctlen+" sending "+HttpServletResponse.SC_BAD_REQUEST);
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		
		//start reading..
		InputStream is=req.getInputStream();
		OutputStream os=resp.getOutputStream();
		
		int b=-1;
		byte[] xmldata=null;
		// The starting capacity is the declared length capped at 1024, plus 10.
		BinaryString bs=new BinaryString(Math.min(ctlen, 1024)+10);
		int cnlen=0;
		// Reads one byte at a time until the declared length is reached or the stream ends. With
		// Content-Length 200 and a stream that ends after 150 bytes, cnlen is 150 and the request
		// gets 400.
		while (true) {
			b=is.read();
			if (b<0) break;
			cnlen++;
			bs.append((byte)b);
			if (cnlen>=ctlen) break;
		}
		log.debug("content consumed="+cnlen);
		if (cnlen!=ctlen) {
			log.warn("invalid content length");
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}
		//parse xml message to vereq
		
		xmldata=bs.getData();
		XMLConverter xmlc=new XMLConverter();
		VEReq vereq=null;
		try {
			log.info("parsing vereq");
			vereq=xmlc.getVEReq(xmldata);
		} catch (Exception e) {
			log.error("Exception parsing vereq",e);
			//send error
			log.info("sending error",e);
			// Any parse failure, including an empty body, gets the same fixed error reply with
			// code 999 and message id "err0".
			VERes error=new VERes();
			
			error.setErrMsgerrorCode("999");
			error.setErrMsgerrorDetail("err detail");
			error.setErrMsgerrorMessage("err msg");
			error.setMessageId("err0");
			error.setErrMsgvendorCode("azs");
			try {
				byte[] errdata=xmlc.getErrorXML(error);
				resp.setContentLength(errdata.length);
				resp.setContentType("application/xml; charset=\"utf-8\"");
				os.write(errdata);
				os.flush();
				os.close();
				log.debug("error sent ok");
				return;
			} catch (Exception xe) {
				log("xe ex",xe);
				return;
			}
		}
		
		
		log.info("creating veres");
		VERes veres=new VERes();
		veres.setVersion(version);
		// The request's message id is echoed back so the caller can pair the response with its
		// request.
		veres.setMessageId(vereq.getMessageId());

		
		boolean acqOK=false;
		boolean merOK=false;
		boolean merPassOK=false;
		
		
		String reqMerId=vereq.getMerchant().getId();
		log.debug("reqMerId="+reqMerId);
		String reqMerPass=vereq.getMerchant().getPassword();
		log.debug("reqMerPass="+(reqMerPass!=null?"***":null));
		String reqAcqBin=vereq.getMerchant().getAcqBin();
		log.debug("reqAcqBin="+reqAcqBin);
		
		
		String reqPan=vereq.getPan();
		// acsUrl is null when the PAN is not configured; the request's PAN must match the init
		// parameter exactly.
		String acsUrl=(String)cards.get(reqPan);
		
		if (reqAcqBin!=null && acquirers.containsKey(reqAcqBin)) {
			acqOK=true;
		} 
		
		
		// With the password check on, only a matching password sets merOK and merPassOK. With it
		// off, any password, even null, makes a known merchant OK.
		if (reqMerId!=null && users.containsKey(reqMerId)) {
			String mpass=(String)users.get(reqMerId);
			if (merPassRequired && reqMerPass!=null && reqMerPass.equals(mpass)) {
				  merOK=true;
				  merPassOK=true;
			} else if (!merPassRequired) { 
					  merOK=true;
			} else {
				merOK=false;
				merPassOK=false;
			}
		}
		
		// Enrolled "Y" needs all three checks to pass: the card is configured with a real URL, the
		// acquirer BIN is listed and the merchant is accepted. An unknown card with a valid
		// merchant and acquirer gets "N" with no IReq.
		if (acsUrl!=null && !"U".equals(acsUrl) && acqOK && merOK) {
			veres.getCh().setEnrolled("Y");
			veres.getCh().setAcctID(reqPan);
			veres.setUrl(acsUrl);
			String[] prots=new String[1];
			prots[0]="ThreeDSecure";
			veres.setProtocols(prots);
		}  else {
			//not enrolled
			//reason
			if ("U".equals(acsUrl))
				veres.getCh().setEnrolled("U");
			else
				veres.getCh().setEnrolled("N");
			
			// Reasons are checked in order, so an unknown acquirer hides any merchant problem:
			// code 50 is reported before codes 51 to 53 are considered.
			if (!acqOK) {
				veres.setIReq(new IReq());
				veres.getIReq().setIReqCode("50");
				veres.getIReq().setIReqDetail("Acquirer is not participating");
			} else if (!merOK) {
				// A known merchant that failed the check gets 52 when no password was sent and 53
				// when the password is wrong. An unknown or null merchant id gets 51.
				if (!merPassOK && reqMerId!=null && users.containsKey(reqMerId)) {
					if (merPassRequired && reqMerPass==null) {
						veres.setIReq(new IReq());
						veres.getIReq().setIReqCode("52");
						veres.getIReq().setIReqDetail("Pas required but not supplied");
					} else {
						veres.setIReq(new IReq());
						veres.getIReq().setIReqCode("53");
						veres.getIReq().setIReqDetail("Invalid password");
					}
				} else {
					veres.setIReq(new IReq());
					veres.getIReq().setIReqCode("51");
					veres.getIReq().setIReqDetail("Merchant not participating");
				}
			}
		}
		
		
		//send veres
		try {
			byte[] msgdata=xmlc.getVEResXML(veres);
			resp.setContentLength(msgdata.length);
			resp.setContentType("application/xml; charset=\"utf-8\"");
			os.write(msgdata);
			os.flush();
			os.close();
			log.info("veres sent ok");
		} catch (Exception e) {
			log.error("veres failed "+e,e);
		}
	}
}
