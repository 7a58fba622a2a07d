/*
 * Turns the 3-D Secure message beans into ThreeDSecure/Message XML documents and parses such
 * documents back into beans. Writers build a DOM through newDocument, addBody, addElement and
 * addText, skipping every null value, and serialize it with toBytes, which also stores the bytes
 * on the bean. Readers all go through parse, which stores the raw bytes, document, message id and
 * version, rejects documents with recorded XML errors, and turns an Error body into the bean's
 * error fields; the caller then copies child element texts into the bean. getPARes keeps the
 * Signature element so that verifyPares can later check it against the same document.
 */
package com.torlazo.mpi.visa3ds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.torlazo.ipay.security.CertTrustVerifier;
import com.torlazo.util.Misc;

/**
 * Converts the 3-D Secure message beans to their XML documents and back.
 */
public class XMLConverter {

    static Log log = LogFactory.getLog(XMLConverter.class);

    /**
     * When true the parser validates against a DTD, and with dtd also set, a DOCTYPE naming it is
     * inserted into documents that lack one.
     */
    private boolean validateXml = false;
    private String dtd = null;
    /**
     * Base directory both for a relative dtd path and for the system id of each parsed document.
     */
    private String virtXMLPath = null;

    /**
     * A parsed document had XML errors; the message holds them (getXmlErrors) and the raw bytes.
     */
    public static class XMLValidationException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * The message as parse left it, with its raw bytes and collected XML errors already
         * stored.
         */
        private final V3DSMessage msg;

        public XMLValidationException(String message, V3DSMessage msg) {
            super(message);
            this.msg = msg;
        }

        public V3DSMessage getV3DSMessage() {
            return msg;
        }
    }

    public void setValidateXml(boolean validateXml) {
        this.validateXml = validateXml;
    }

    public void setDtd(String dtd) {
        this.dtd = dtd;
    }

    public void setVirtXMLPath(String virtXMLPath) {
        this.virtXMLPath = virtXMLPath;
    }

    /**
     * Elements follow a fixed order: version, pan, Merchant, Browser; a null merchant or browser
     * omits its whole element.
     */
    public byte[] getVEReqXML(VEReq vereq) throws Exception {
        Document doc = newDocument();
        Element body = addBody(doc, vereq, "VEReq");
        addText(body, "version", vereq.getVersion());
        addText(body, "pan", vereq.getPan());
        V3DSMerchant mer = vereq.getMerchant();
        if (mer != null) {
            Element e = addElement(body, "Merchant");
            addText(e, "acqBIN", mer.getAcqBin());
            addText(e, "merID", mer.getId());
            addText(e, "password", mer.getPassword());
        }
        Browser br = vereq.getBrowser();
        if (br != null) {
            Element e = addElement(body, "Browser");
            addText(e, "deviceCategory", br.getDeviceCategory());
            addText(e, "accept", br.getAccept());
            addText(e, "userAgent", br.getUserAgent());
        }
        return toBytes(doc, vereq);
    }

    public byte[] getPAReqXML(PAReq pareq) throws Exception {
        Document doc = newDocument();
        Element body = addBody(doc, pareq, "PAReq");
        addText(body, "version", pareq.getVersion());
        V3DSMerchant mer = pareq.getMerchant();
        if (mer != null) {
            Element e = addElement(body, "Merchant");
            addText(e, "acqBIN", mer.getAcqBin());
            addText(e, "merID", mer.getId());
            addText(e, "name", mer.getName());
            addText(e, "country", mer.getCountry());
            addText(e, "url", mer.getUrl());
        }
        Purchase pur = pareq.getPurchase();
        if (pur != null) {
            Element e = addElement(body, "Purchase");
            addText(e, "xid", pur.getXid());
            addText(e, "date", pur.getDate());
            addText(e, "amount", pur.getAmount());
            addText(e, "purchAmount", pur.getPurchAmount());
            addText(e, "currency", pur.getCurrency());
            addText(e, "exponent", pur.getExponent());
        }
        CH ch = pareq.getCh();
        if (ch != null) {
            Element e = addElement(body, "CH");
            addText(e, "acctID", ch.getAcctID());
            addText(e, "expiry", ch.getExpiry());
        }
        return toBytes(doc, pareq);
    }

    public byte[] getVEResXML(VERes veres) throws Exception {
        Document doc = newDocument();
        Element body = addBody(doc, veres, "VERes");
        addText(body, "version", veres.getVersion());
        CH ch = veres.getCh();
        if (ch != null) {
            Element e = addElement(body, "CH");
            addText(e, "enrolled", ch.getEnrolled());
            addText(e, "acctID", ch.getAcctID());
        }
        addText(body, "url", veres.getUrl());
        String[] protocols = veres.getProtocols();
        // A null array writes no protocol element; otherwise each entry becomes one protocol
        // element, in array order.
        for (int i = 0; protocols != null && i < protocols.length; i++) {
            addText(body, "protocol", protocols[i]);
        }
        IReq ireq = veres.getIReq();
        if (ireq != null) {
            Element e = addElement(body, "IReq");
            addText(e, "iReqCode", ireq.getIReqCode());
            addText(e, "iReqDetail", ireq.getIReqDetail());
            addText(e, "vendorCode", ireq.getVendorCode());
        }
        Extension[] exts = veres.getExtensions();
        for (int i = 0; exts != null && i < exts.length; i++) {
            // Null entries are skipped without leaving a gap.
            if (exts[i] == null) {
                continue;
            }
            // a parsed extension keeps its element, and so its content
            Element e = exts[i].getExt() != null
                    ? (Element) doc.importNode(exts[i].getExt(), true)
                    : doc.createElement("Extension");
            // importNode copies the parsed attributes too, so a non-null bean value overwrites
            // them while a null one leaves the parsed attribute in place.
            if (exts[i].getId() != null) {
                e.setAttribute("id", exts[i].getId());
            }
            if (exts[i].getCritical() != null) {
                e.setAttribute("critical", exts[i].getCritical());
            }
            body.appendChild(e);
        }
        return toBytes(doc, veres);
    }

    public byte[] getErrorXML(V3DSMessage msg) throws Exception {
        Document doc = newDocument();
        Element body = addBody(doc, msg, "Error");
        addText(body, "version", msg.getVersion());
        // These are the error fields that parse fills from an Error body, so a parsed error
        // message can be written back out.
        addText(body, "errorCode", msg.getErrMsgerrorCode());
        addText(body, "errorMessage", msg.getErrMsgerrorMessage());
        addText(body, "errorDetail", msg.getErrMsgerrorDetail());
        addText(body, "vendorCode", msg.getErrMsgvendorCode());
        return toBytes(doc, msg);
    }

    public VEReq getVEReq(byte[] data) throws Exception {
        VEReq vereq = new VEReq();
        Element body = parse(data, vereq, "VEReq");
        // An Error document fills only the error fields, so the VEReq fields stay unset.
        if (vereq.isErrMsg()) {
            return vereq;
        }
        vereq.setPan(getText(body, "pan"));
        Element e = getChild(body, "Merchant");
        if (e != null) {
            vereq.getMerchant().setAcqBin(getText(e, "acqBIN"));
            vereq.getMerchant().setId(getText(e, "merID"));
            vereq.getMerchant().setPassword(getText(e, "password"));
        }
        // Missing elements leave the matching fields null.
        e = getChild(body, "Browser");
        if (e != null) {
            vereq.getBrowser().setDeviceCategory(getText(e, "deviceCategory"));
            vereq.getBrowser().setAccept(getText(e, "accept"));
            vereq.getBrowser().setUserAgent(getText(e, "userAgent"));
        }
        return vereq;
    }

    public VERes getVERes(byte[] data) throws Exception {
        VERes veres = new VERes();
        Element body = parse(data, veres, "VERes");
        if (veres.isErrMsg()) {
            return veres;
        }
        Element e = getChild(body, "CH");
        if (e != null) {
            veres.getCh().setEnrolled(getText(e, "enrolled"));
            veres.getCh().setAcctID(getText(e, "acctID"));
        }
        veres.setUrl(getText(body, "url"));
        // Every protocol element counts, in document order.
        List<String> protocols = new ArrayList<String>();
        for (Element p : getChildren(body, "protocol")) {
            protocols.add(p.getTextContent());
        }
        // With no protocol element, the bean's protocols are left untouched.
        if (!protocols.isEmpty()) {
            veres.setProtocols(protocols.toArray(new String[protocols.size()]));
        }
        veres.setIReq(getIReq(body));
        // Extension beans keep their elements from this document; getVEResXML copies them into a
        // new document with importNode.
        veres.setExtensions(getExtensions(body));
        return veres;
    }

    public PARes getPARes(byte[] data) throws Exception {
        PARes pares = new PARes();
        Element body = parse(data, pares, "PARes");
        if (pares.isErrMsg()) {
            return pares;
        }
        if (body.hasAttribute("id")) {
            // a plain attribute: made an ID so that the signature reference finds the element
            body.setIdAttributeNS(null, "id", true);
            // Without an id attribute, paresId stays null and verifyPares then fails at
            // refersToPARes.
            pares.setParesId(body.getAttribute("id"));
        }
        Element e = getChild(body, "Merchant");
        if (e != null) {
            pares.getMerchant().setAcqBin(getText(e, "acqBIN"));
            pares.getMerchant().setId(getText(e, "merID"));
        }
        e = getChild(body, "Purchase");
        if (e != null) {
            pares.getPurchase().setXid(getText(e, "xid"));
            pares.getPurchase().setDate(getText(e, "date"));
            pares.getPurchase().setPurchAmount(getText(e, "purchAmount"));
            pares.getPurchase().setCurrency(getText(e, "currency"));
            pares.getPurchase().setExponent(getText(e, "exponent"));
        }
        pares.setPan(getText(body, "pan"));
        e = getChild(body, "TX");
        if (e != null) {
            pares.getTx().setTime(getText(e, "time"));
            pares.getTx().setStatus(getText(e, "status"));
            pares.getTx().setCavv(getText(e, "cavv"));
            pares.getTx().setEci(getText(e, "eci"));
            pares.getTx().setCavvAlgorithm(getText(e, "cavvAlgorithm"));
        }
        pares.setIReq(getIReq(body));
        pares.setExtensions(getExtensions(body));

        // The signature is looked up beside PARes, as a child of Message, matched by local name
        // whatever its namespace.
        Element sigel = getChild((Element) body.getParentNode(), "Signature");
        if (sigel != null) {
            pares.setSignature(getSignature(sigel));
        }
        return pares;
    }

    /**
     * True when the PaRes signature refers to the PARes element and its value checks with the
     * public key of the first certificate (the signer's, once the chain is in order).
     */
    public boolean verifyPares(PARes pares, boolean secureValidation, boolean correctChainOrder) throws Exception {
        Signature sig = pares.getSignature();
        if (sig == null || sig.getXmlSignature() == null || sig.getCerts() == null
                || sig.getCerts().length == 0) {
            log.warn("PaRes " + pares.getMessageId() + " has no usable signature");
            return false;
        }
        // The reordered chain is stored back in the bean, so later readers of getCerts see it too.
        if (correctChainOrder) {
            sig.setCerts(CertTrustVerifier.correctChainOrder(sig.getCerts()));
        }
        try {
            // xmlsec must be initialized before an XMLSignature is built.
            org.apache.xml.security.Init.init();
            Element sigel = sig.getXmlSignature().getElement();
            // Built anew from the element with the caller's secureValidation setting; the instance
            // made by getSignature was only for reading.
            XMLSignature xmlsig = new XMLSignature(sigel, "", secureValidation);
            if (!refersToPARes(xmlsig, sigel, pares.getParesId())) {
                log.error("PaRes " + pares.getMessageId() + " signature does not refer to PARes id "
                        + pares.getParesId());
                return false;
            }
            // certs[0] is taken as the signer; with correctChainOrder false, it is whichever
            // certificate came first in KeyInfo.
            return xmlsig.checkSignatureValue(sig.getCerts()[0].getPublicKey());
        } catch (Exception e) {
            log.error("PaRes " + pares.getMessageId() + " signature check failed", e);
            return false;
        }
    }

    /**
     * Some Reference of the signature has URI "#" + paresId, and that id is the one of the PARes
     * element beside the signature.
     */
    private boolean refersToPARes(XMLSignature xmlsig, Element sigel, String paresId) throws Exception {
        if (paresId == null) {
            return false;
        }
        Element paresel = getChild((Element) sigel.getParentNode(), "PARes");
        // getElementById only finds attributes marked as IDs, which getPARes does for the PARes
        // id. The identity test makes another element that carries the same id fail the check.
        if (paresel == null || paresel != sigel.getOwnerDocument().getElementById(paresId)) {
            return false;
        }
        SignedInfo si = xmlsig.getSignedInfo();
        // Any one matching Reference is enough: for paresId p1 the wanted URI is #p1.
        for (int i = 0; i < si.getLength(); i++) {
            if (("#" + paresId).equals(si.item(i).getURI())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Signature bean of a Signature element. A signature xmlsec cannot read still gives a bean
     * with its namespace, with no XMLSignature nor certificates, and does not verify.
     */
    private Signature getSignature(Element sigel) {
        Signature sig = new Signature();
        // Set before the try, so the namespace survives an unreadable signature.
        sig.setXmlns(sigel.getNamespaceURI());
        try {
            org.apache.xml.security.Init.init();
            // This instance is for parsing only, so secure validation is off here; verifyPares
            // builds its own instance.
            XMLSignature xmlsig = new XMLSignature(sigel, "", false);
            sig.setXmlSignature(xmlsig);
            List<X509Certificate> certs = new ArrayList<X509Certificate>();
            KeyInfo ki = xmlsig.getKeyInfo();
            // Certificates come from every X509Data of the KeyInfo, in document order. When there
            // are none, setCerts is not called, and verifyPares treats the signature as unusable.
            for (int i = 0; ki != null && i < ki.lengthX509Data(); i++) {
                X509Data x509 = ki.itemX509Data(i);
                for (int j = 0; j < x509.lengthCertificate(); j++) {
                    certs.add(x509.itemCertificate(j).getX509Certificate());
                }
            }
            if (!certs.isEmpty()) {
                sig.setCerts(certs.toArray(new X509Certificate[certs.size()]));
            }
        } catch (Exception e) {
            log.error("Unreadable PaRes signature", e);
        }
        return sig;
    }

    /**
     * Parses the document into msg (raw bytes, document, message id, version) and returns the
     * body element named bodyName; an Error body fills the error fields of msg instead.
     */
    private Element parse(byte[] data, V3DSMessage msg, String bodyName) throws Exception {
        // Stored first, so even a document that fails to parse leaves its bytes on msg.
        msg.setXmlData(data);

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives nodes local names, which nameOf compares, so prefixed elements
        // still match.
        dbf.setNamespaceAware(true);
        dbf.setValidating(validateXml);
        DocumentBuilder db = dbf.newDocumentBuilder();
        VISASpecialErrorHandler eh = new VISASpecialErrorHandler();
        // Errors the handler records are read from eh.errors after parsing.
        db.setErrorHandler(eh);
        byte[] xml = data;
        // The DOCTYPE and resolver are used only when validating with a dtd set; otherwise the
        // bytes are parsed as given.
        if (validateXml && !Misc.isne(dtd)) {
            String dtdPath = underVirtXMLPath(dtd);
            // XeResolver gives the DTD as external subset to a parser that asks for one; the
            // JDK's parser never does, so a document without DOCTYPE is given one naming the DTD
            db.setEntityResolver(new XeResolver(dtdPath));
            xml = withDoctype(data, dtdPath);
        }
        InputSource is = new InputSource(new ByteArrayInputStream(xml));
        if (!Misc.isne(virtXMLPath)) {
            // A directory URI with a trailing slash, so relative references in the document
            // resolve inside virtXMLPath. File.toURI adds the slash only for an existing
            // directory, hence the extra check.
            String base = new File(virtXMLPath).getAbsoluteFile().toURI().toString();
            is.setSystemId(base.endsWith("/") ? base : base + "/");
        }

        Document doc = null;
        try {
            doc = db.parse(is);
        } catch (SAXException e) {
            // A SAXException is rethrown only when the handler recorded nothing; otherwise the
            // recorded errors are reported below, and doc may be null.
            if (eh.errors.isEmpty()) {
                throw e;
            }
        }
        // Any recorded error rejects the document, even when parsing itself completed.
        if (!eh.errors.isEmpty()) {
            msg.setXmlErrors(eh.errors);
            throw new XMLValidationException("XML errors in " + bodyName + " document: " + eh.errors, msg);
        }
        msg.setXmlDoc(doc);

        Element root = doc.getDocumentElement();
        // The root must be ThreeDSecure with a Message child; of several Message elements, only
        // the first is used.
        Element message = "ThreeDSecure".equals(nameOf(root)) ? getChild(root, "Message") : null;
        if (message == null) {
            throw new Exception("Not a ThreeDSecure message document, root " + nameOf(root));
        }
        msg.setMessageId(message.hasAttribute("id") ? message.getAttribute("id") : null);

        Element body = null;
        // The body is the first element child of Message; text and comments before it are skipped.
        for (Node n = message.getFirstChild(); n != null && body == null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                body = (Element) n;
            }
        }
        // An Error body returns early with errMsg set, so each reader checks isErrMsg before
        // reading its own fields.
        if (body != null && "Error".equals(nameOf(body))) {
            msg.setErrMsg(true);
            msg.setVersion(getText(body, "version"));
            msg.setErrMsgerrorCode(getText(body, "errorCode"));
            msg.setErrMsgerrorMessage(getText(body, "errorMessage"));
            msg.setErrMsgerrorDetail(getText(body, "errorDetail"));
            msg.setErrMsgvendorCode(getText(body, "vendorCode"));
            return body;
        }
        // For example, getVERes on a PAReq document fails with Expected VERes message, found
        // PAReq.
        if (body == null || !bodyName.equals(nameOf(body))) {
            throw new Exception("Expected " + bodyName + " message, found "
                    + (body == null ? "none" : nameOf(body)));
        }
        msg.setVersion(getText(body, "version"));
        return body;
    }

    /**
     * The document with a DOCTYPE naming the DTD file (the root must be ThreeDSecure) after its XML
     * declaration, or as it is when it has a DOCTYPE. Only ASCII is inserted, so any ASCII based
     * encoding stays valid.
     */
    private static byte[] withDoctype(byte[] data, String dtdPath) {
        // ISO-8859-1 maps each byte to one char, so indexes in text are byte offsets into data.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        // Any occurrence, even inside a comment, leaves the bytes unchanged.
        if (text.contains("<!DOCTYPE")) {
            return data;
        }
        int at = text.startsWith("\u00EF\u00BB\u00BF") ? 3 : 0; // UTF-8 byte order mark
        if (text.startsWith("<?xml", at)) {
            // A declaration without its closing ?> is left alone.
            at = text.indexOf("?>", at);
            if (at < 0) {
                return data;
            }
            at += 2;
        }
        // For data starting <?xml version="1.0"?>, the insertion point is 21, just after ?>; with
        // no declaration it is 0, or 3 after a byte order mark.
        byte[] doctype = ("<!DOCTYPE ThreeDSecure SYSTEM \"" + new File(dtdPath).getAbsoluteFile().toURI()
                + "\">").getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length + doctype.length);
        bos.write(data, 0, at);
        bos.write(doctype, 0, doctype.length);
        bos.write(data, at, data.length - at);
        return bos.toByteArray();
    }

    private String underVirtXMLPath(String path) {
        // An absolute path, or no base directory, is used as given; otherwise the path is resolved
        // under virtXMLPath.
        if (Misc.isAbsPath(path) || Misc.isne(virtXMLPath)) {
            return path;
        }
        return new File(virtXMLPath, path).getPath();
    }

    private IReq getIReq(Element body) {
        Element e = getChild(body, "IReq");
        if (e == null) {
            return null;
        }
        IReq ireq = new IReq();
        ireq.setIReqCode(getText(e, "iReqCode"));
        ireq.setIReqDetail(getText(e, "iReqDetail"));
        ireq.setVendorCode(getText(e, "vendorCode"));
        return ireq;
    }

    /**
     * Null when there is no Extension child; each bean keeps its element so that getVEResXML can
     * copy its content.
     */
    private Extension[] getExtensions(Element body) {
        List<Element> els = getChildren(body, "Extension");
        if (els.isEmpty()) {
            return null;
        }
        Extension[] exts = new Extension[els.size()];
        for (int i = 0; i < exts.length; i++) {
            Element e = els.get(i);
            exts[i] = new Extension();
            exts[i].setId(e.hasAttribute("id") ? e.getAttribute("id") : null);
            exts[i].setCritical(e.hasAttribute("critical") ? e.getAttribute("critical") : null);
            exts[i].setExt(e);
        }
        return exts;
    }

    /**
     * Elements made by createElement, as the writers make them, have no local name, so the node
     * name is used for them.
     */
    private static String nameOf(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /**
     * Direct children only, in document order, compared by local name.
     */
    private static List<Element> getChildren(Element parent, String name) {
        List<Element> els = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(nameOf(n))) {
                els.add((Element) n);
            }
        }
        return els;
    }

    private static Element getChild(Element parent, String name) {
        List<Element> els = getChildren(parent, name);
        return els.isEmpty() ? null : els.get(0);
    }

    /** Text of the first child element of that name, null when there is none. */
    private static String getText(Element parent, String name) {
        Element e = getChild(parent, name);
        // getTextContent joins all descendant text untrimmed, so whitespace inside the element is
        // kept.
        return e == null ? null : e.getTextContent();
    }

    private static Document newDocument() throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        doc.setXmlStandalone(true);
        return doc;
    }

    /** ThreeDSecure/Message with the message id, and the body element in it. */
    private static Element addBody(Document doc, V3DSMessage msg, String bodyName) {
        // The root and every element the writers add carry no namespace.
        Element root = doc.createElement("ThreeDSecure");
        doc.appendChild(root);
        Element message = addElement(root, "Message");
        // The id attribute is written only when the bean has one.
        if (msg.getMessageId() != null) {
            message.setAttribute("id", msg.getMessageId());
        }
        // Returns the body, not the root, so callers add their fields straight into it.
        return addElement(message, bodyName);
    }

    private static Element addElement(Element parent, String name) {
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    /** Adds a text element, or nothing for a null value. */
    private static void addText(Element parent, String name, String value) {
        // An empty string still writes an empty element.
        if (value != null) {
            addElement(parent, name).setTextContent(value);
        }
    }

    private static byte[] toBytes(Document doc, V3DSMessage msg) throws Exception {
        Transformer tf = TransformerFactory.newInstance().newTransformer();
        // UTF-8 is used both in the declaration and for the bytes, with no indentation added.
        tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        tf.setOutputProperty(OutputKeys.INDENT, "no");
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        tf.transform(new DOMSource(doc), new StreamResult(bos));
        byte[] data = bos.toByteArray();
        // The bytes are kept on the bean, as parse does for incoming ones.
        msg.setXmlData(data);
        return data;
    }
}
