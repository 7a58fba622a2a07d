package com.torlazo.mpi.visa3ds;

/**
 * Converts the 3-D Secure message beans to their XML documents and back.
 */
public class XMLConverter {

    public void setValidateXml(boolean validateXml) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setDtd(String dtd) {
        throw new UnsupportedOperationException("TODO");
    }

    public void setVirtXMLPath(String virtXMLPath) {
        throw new UnsupportedOperationException("TODO");
    }

    public byte[] getVEReqXML(VEReq vereq) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    public byte[] getPAReqXML(PAReq pareq) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    public byte[] getVEResXML(VERes veres) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    public byte[] getErrorXML(V3DSMessage msg) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    public VEReq getVEReq(byte[] data) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    public VERes getVERes(byte[] data) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    public PARes getPARes(byte[] data) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean verifyPares(PARes pares, boolean secureValidation, boolean correctChainOrder) throws Exception {
        throw new UnsupportedOperationException("TODO");
    }
}
