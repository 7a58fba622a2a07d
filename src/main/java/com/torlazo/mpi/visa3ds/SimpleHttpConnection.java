/*
 * Minimal HTTP/1.x client that works on streams the caller supplies instead of opening sockets
 * itself. The caller sets the headers and content, calls writeRequest, and then calls
 * parseResponse on the matching input stream. parseResponse fills the status fields, the response
 * header table and responseContent. It reads the body by Content-Length, by chunked transfer
 * encoding, or until end of stream, and stops early once timeout seconds have passed since body
 * reading began.
 */
package com.torlazo.mpi.visa3ds;

import com.torlazo.util.BinaryString;
import com.torlazo.util.Hex;
import com.torlazo.util.ValueParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple http connection 
 */

class SimpleHttpConnection {

    static Log log=LogFactory.getLog(SimpleHttpConnection.class);
    static final String HTTP="HTTP";
    /**
     * The request line and headers are encoded as single-byte ISO-8859-1; the body bytes are
     * written as given.
     */
    static final String defaultEncoding="ISO-8859-1";

    URL url=null;
    String requestMethod=null;
    byte[] requestContent=null;
    String requestHttpVersion="1.0";
    Hashtable<String, String> requestHeaders=null;
    Hashtable<String, String> responseHeaders=null;
    byte[] responseContent=null;
    String responseLine=null;
    int responseCode=0;
    String responseMessage=null;
    String responseHttpVersion=null;
    
    /**
     * The timeout is in seconds and covers only the body loop in parseResponse. It is checked
     * between reads, so it does not interrupt a read that blocks.
     */
    int timeout=30; //default

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Constructor 
     * @param u
     * @param reqMethod
     */
    public SimpleHttpConnection(URL u, String reqMethod) {
        url=u;
        requestMethod=reqMethod;
        requestHeaders=new Hashtable<String, String>();
        responseHeaders=new Hashtable<String, String>();
    }

    /**
     * Set request header
     * @param hName
     * @param hValue
     */
    public void setRequestHeader(String hName, String hValue) {
    	// Hashtable rejects null names and values with a NullPointerException; a later call with
    	// the same name replaces the earlier value.
    	requestHeaders.put(hName, hValue);
    }

    /**
     * Get response header
     * @param hName
     * @return
     */
    public String getResponseHeader(String hName) {
        // The lookup is case-sensitive and uses the header name exactly as the server sent it.
        return responseHeaders.get(hName);
    }


    /**
     * @return the requestContent
     */
    public final byte[] getRequestContent() {
        return requestContent;
    }

    /**
     * @param requestContent the requestContent to set
     */
    public final void setRequestContent(byte[] requestContent) {
        this.requestContent = requestContent;
    }

    /**
     * @return the responseContent
     */
    public final byte[] getResponseContent() {
        return responseContent;
    }

    /**
     * @param responseContent the responseContent to set
     */
    public final void setResponseContent(byte[] responseContent) {
        this.responseContent = responseContent;
    }

    /**
     * Build request line
     * @return
     */
    public String getRequestLine() {
        // For a POST to a URL with path /p/a and query x=1, this gives "POST /p/a?x=1 HTTP/1.0"
        // with the default version.
        StringBuffer requestLine=new StringBuffer(256);
        requestLine.append(requestMethod);
        if (url.getPath()!=null) {
            requestLine.append((" "+url.getPath()));
        }
        if (url.getQuery()!=null) {
            requestLine.append(("?"+url.getQuery()));
        }
        requestLine.append(" "+HTTP+"/"+requestHttpVersion);
        return requestLine.toString();
    }

    /**
     * writes the request line, headers and POST content to the output
     * @param out
     */
    public void writeRequest(OutputStream out) throws Exception {
        // Headers go out in Hashtable enumeration order, not insertion order. No Content-Length is
        // added here, so the caller must set any header the server needs.
        out.write((getRequestLine()+"\r\n").getBytes(defaultEncoding));
        Enumeration e = requestHeaders.keys();
        while (e.hasMoreElements()) {
        	String key=(String)e.nextElement();
            String value=requestHeaders.get(key);
            if (value!=null) {
                out.write((key+ ": "+value+"\r\n").getBytes(defaultEncoding));
            }
        }
        out.write("\r\n".getBytes(defaultEncoding));
        if ("POST".equals(requestMethod) && requestContent!=null) {
            out.write(requestContent);
        }
        out.flush();
    }

    /**
     * Drops CR and stops at LF or end of stream. It returns null both for a blank line and at end
     * of stream, which is why the header loop treats both as the end of the headers.
     */
    private String readLine(InputStream is) throws IOException {
    	StringBuffer sb=new StringBuffer();
    	while (true) {
    		int c=is.read();
    		if (c<0 || (char)c=='\n') break;
    		char cc=(char)c;
    		if (cc=='\r') continue;
    		sb.append(cc);
    	}
    	return sb.length()>0?sb.toString():null;
    }
    
    /**
     * Parses the response
     * @param in
     */
    public void parseResponse(InputStream in) throws Exception {
        responseLine=readLine(in);
        if (log.isDebugEnabled()) {
            log.debug("responseLine="+responseLine);
        }
        if (responseLine==null) {
            throw new Exception("invalid http response");
        }
        int pos=0;

        // For "HTTP/1.1 200 OK" this yields version "HTTP/1.1", code 200 and message "OK". The
        // status line must contain at least two spaces.
        responseHttpVersion=responseLine.substring(0, pos=responseLine.indexOf(" ", 0));

        // Java evaluates arguments left to right, so the substring start (++pos, past the first
        // space) is computed before pos is reassigned to the second space's index.
        String respCodeStr=responseLine.substring(++pos, pos=responseLine.indexOf(" ", pos));
        responseCode=Integer.valueOf(respCodeStr);
        responseMessage=responseLine.substring(++pos);
        String line=null;
        while (true) {
        	line=readLine(in);
            if (log.isDebugEnabled()) {
                log.debug("processing header "+line);
            }
            if (line==null || line.length()==0) {
                if (log.isDebugEnabled()) {
                	log.debug("detected null or zero length line (end of headers)");
                }
                break;
            } else {
            	int lpos=0;
            	lpos=line.indexOf(":",lpos);
            	// Lines without a colon, or starting with one, are skipped. Values are trimmed,
            	// and a repeated header keeps only its last value.
            	if (lpos>0) {
            		String headerName=line.substring(0, lpos);
            		String headerValue=line.substring(lpos+1).trim();
            		responseHeaders.put(headerName, headerValue);
            	}
            }
        }
        // With no Content-Length, ctlen stays 0, which means the body is read until end of stream
        // or until the timeout.
        String contentLength=responseHeaders.get("Content-Length");
        int ctlen=0;
        if (contentLength!=null) {
        	ctlen=Integer.valueOf(contentLength);
        }
        // Chunked mode is used only when Transfer-Encoding is exactly "chunked"; in that mode
        // Content-Length is ignored.
        boolean chunked = "chunked".equals(responseHeaders.get("Transfer-Encoding"));
        if (log.isDebugEnabled()) {
            log.debug("processing content with or without content length "
                  +" until the content length(if>0) or end of stream or chunk");
        }
        BinaryString bs=new BinaryString(1024);
        byte[] buf=new byte[512];
        int rd=0;
        int totalread=0;
        long start=System.currentTimeMillis();
        
        int chunkLen=0;
        while (true) {
        	if (chunked) {
        		//chunked encoding
        		StringBuilder ch=new StringBuilder(4);
        		while (true) {
        			int i=in.read();
        			if (i<0 || (char)i=='\n') break;
        			ch.append((char)i);
        		}
        		int cm=0;
        		if ((cm=ch.indexOf(";"))>-1) {
        			ch.setLength(cm);
        		}
        		String chs=ch.toString().trim();
        		// An empty size line is skipped. This consumes the CRLF that follows each chunk's
        		// data, before the next size line is read.
        		if (chs.length()>0) {
        			// Left-pads the hex size to eight digits, so "1a" becomes "0000001a" before it
        			// is converted to an int.
        			while (chs.length()<8) {
        				chs="0"+chs;
        			}
        			chunkLen=ValueParser.parseInt(Hex.fromString(chs));
        			log.warn("got chunk len="+chunkLen);
        			// A zero-size chunk ends the body; any trailer lines after it are not read.
        			if (chunkLen==0) break;
        			//read chunk
        			if (chunkLen>buf.length)
        				buf=new byte[chunkLen]; //increase as needed
        			int xrd=0;
        			int zz=0;
        			while (true) {
        				// Each call asks only for the bytes still missing from this chunk. After
        				// 1000 calls the loop gives up and keeps whatever part of the chunk
        				// arrived.
        				int xrd1=in.read(buf,0,chunkLen-xrd);
        				zz++;
        				if (xrd1>0) {
        					bs.append(buf, 0, xrd1);
        					xrd+=xrd1;
        				}
        				if (xrd>=chunkLen || zz>=1000) {
        					break;
        				}
        			}
        			log.warn("got chunk "+xrd+" bytes..");
        			rd+=xrd;
        		}
        	} else {
        		// no chunking
        		rd=in.read(buf);
        		totalread+=rd;
        		if (rd>0) {
        			bs.append(buf,0,rd);
        		} 
        		if (rd<0) break;
        		if (log.isDebugEnabled()) {
        			log.debug("so far read "+totalread);
        		}
        		// With a known length, reading stops once that many bytes have arrived. Otherwise
        		// only end of stream or the timeout ends the loop.
        		if (ctlen>0) {
        			if (totalread>=ctlen) break;
        		}
        	}
        	long readTime=System.currentTimeMillis()-start;
        	// The check runs after every chunk or read. On timeout the loop breaks and the bytes
        	// read so far are still stored below.
        	if (readTime>(timeout*1000L)) {
     			log.warn("read too long "+readTime+"ms, break up..");
      			break;
      		}
        } 
        buf=null;
        if (log.isDebugEnabled()) {
            log.debug("read content bytes total before end of stream "+bs.length());
        }
        if (!chunked) {
	        // A length mismatch is only logged; the bytes that were received are still kept.
	        if (ctlen!=bs.length()) {
	            log.warn("read content length "+bs.length()+" is not equal to"+
	                      " content length " + ctlen+" in header");
	        }
        }
        // An empty body leaves responseContent unchanged, so it stays null on a new connection.
        if (bs.length()>0) {
            responseContent=bs.getData();
        } 
        if (responseContent!=null) {
            if (log.isDebugEnabled()) {
                log.debug("content data: "+new String(responseContent, StandardCharsets.UTF_8));
            }
        }
        
    }

    /**
     * @return the responseCode
     */
    public final int getResponseCode() {
        return responseCode;
    }

    /**
     * @param responseCode the responseCode to set
     */
    public final void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * @return the responseHttpVersion
     */
    public final String getResponseHttpVersion() {
        return responseHttpVersion;
    }

    /**
     * @param responseHttpVersion the responseHttpVersion to set
     */
    public final void setResponseHttpVersion(String responseHttpVersion) {
        this.responseHttpVersion = responseHttpVersion;
    }

    /**
     * @return the responseLine
     */
    public final String getResponseLine() {
        return responseLine;
    }

    /**
     * @param responseLine the responseLine to set
     */
    public final void setResponseLine(String responseLine) {
        this.responseLine = responseLine;
    }

    /**
     * @return the responseMessage
     */
    public final String getResponseMessage() {
        return responseMessage;
    }

    /**
     * @param responseMessage the responseMessage to set
     */
    public final void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

	/**
	 * @return the requestHttpVersion
	 */
	public String getRequestHttpVersion() {
		return requestHttpVersion;
	}

	/**
	 * @param requestHttpVersion the requestHttpVersion to set
	 */
	public void setRequestHttpVersion(String requestHttpVersion) {
		this.requestHttpVersion = requestHttpVersion;
	}
    
}
