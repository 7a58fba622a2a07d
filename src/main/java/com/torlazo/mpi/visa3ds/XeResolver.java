/*
 * A SAX handler that gives the parser a local DTD file as the external subset for documents that
 * do not declare one. The path is set once in the constructor, and every call opens that same file
 * whatever name or base URI the parser passes.
 */
package com.torlazo.mpi.visa3ds;

import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

class XeResolver extends DefaultHandler2 {

	static Log log = LogFactory.getLog(XeResolver.class);
	String dtdp = null;

	public XeResolver(String dtdPath) {
		this.dtdp = dtdPath;
	}

	@Override
	public InputSource getExternalSubset(String name, String baseURI)
			throws SAXException, IOException {
		if (log.isDebugEnabled()) {
			log.debug("getExternalSubset name=" + name + " baseURI=" + baseURI
					+ " dtd path=" + dtdp);
		}
		try {
			return new InputSource(new FileInputStream(dtdp));
		} catch (Exception e) {
			log.error("getExternalSubset " + dtdp + " error ", e);
		}
		return null;
	}

}
