/*
 * Carries one transaction's message fields as a plain bean: package-private fields with getters
 * and setters that only read or assign, with no checks or conversion. Numeric fields use wrapper
 * types, so null stands for a value never set, unlike Transaction, where stan defaults to 0.
 * TYPE_AUTH and TYPE_REV are short type codes, different from the "authorisation" and "reversal"
 * strings that Transaction's methods match.
 */
package com.torlazo.pay;

import java.util.Date;

public class TransactionBean {

    /**
     * Short codes for the type field; setType accepts any string, so nothing ties the field to
     * these two values.
     */
    public static final String       TYPE_AUTH = "auth";
    public static final String       TYPE_REV  = "rev";

    /**
     * Fields are package-private, so classes in com.torlazo.pay can read and write them without
     * going through the accessors.
     */
    Long                             uno   = null;

    String                           type        = null;

    String                           pan         = null;

    String                           procCode    = null;

    String                           processingId        = null;

    String                           terminalIdCode = null;

    /**
     * A Long rather than a long, so an amount never set stays null instead of reading as 0.
     */
    Long                             amtminor  = null;

    Long                             amtAttempted      = null;

    /**
     * An Integer, so null means unset; Transaction's int stan has no such state and formats 0 as
     * "000000".
     */
    Integer                          stan                  = null;

    /**
     * Has no initializer, but as a reference field it starts null like the others.
     */
    Date                             dateTime;

    String                           expDate          = null;

    String                           posDataCode        = null;

    String                           cardSeqNo        = null;

    String                           functionCode          = null;

    String                           approvalCode      = null;

    String                          actionCode        = null;

    String                           appActionCode          = null;

    String                           appAddData            = null;

    String                          addData        = null;

    String                           currCode           = null;

    String                          addAmounts          = null;
    String                           F55ICC             = null;
    String                           origDataElems      = null;

    String                       F60ICC             = null;

    /**
     * An Integer that stays null until setReceiptNo is called.
     */
    Integer                          receiptNo           = null;

    /**
     * Accessors from here down are final, so a subclass can't override them; getUno, setUno,
     * getAmtAttempted and setAmtAttempted at the end are not final.
     */
    public final String getType() {
        return type;
    }

    public final void setType(String type) {
        this.type = type;
    }

    public final String getActionCode() {
        return actionCode;
    }

    public final void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    public final String getAddAmounts() {
        return addAmounts;
    }

    public final void setAddAmounts(String addAmounts) {
        this.addAmounts = addAmounts;
    }

    public final String getAddData() {
        return addData;
    }

    public final void setAddData(String addData) {
        this.addData = addData;
    }

    public final Long getAmtminor() {
        return amtminor;
    }

    public final void setAmtminor(Long amtminor) {
        this.amtminor = amtminor;
    }

    public final String getApprovalCode() {
        return approvalCode;
    }

    public final void setApprovalCode(String approvalCode) {
        this.approvalCode = approvalCode;
    }

    public final String getCardSeqNo() {
        return cardSeqNo;
    }

    public final void setCardSeqNo(String cardSeqNo) {
        this.cardSeqNo = cardSeqNo;
    }

    public final String getCurrCode() {
        return currCode;
    }

    public final void setCurrCode(String currCode) {
        this.currCode = currCode;
    }

    /**
     * Returns the stored Date object itself, so a caller that changes it changes this bean's
     * value.
     */
    public final Date getDateTime() {
        return dateTime;
    }

    /**
     * Stores the caller's Date object itself, so later changes to that Date show through
     * getDateTime.
     */
    public final void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public final String getExpDate() {
        return expDate;
    }

    public final void setExpDate(String expDate) {
        this.expDate = expDate;
    }

    public final String getF55ICC() {
        return F55ICC;
    }

    public final void setF55ICC(String f55icc) {
        this.F55ICC = f55icc;
    }

    public final String getF60ICC() {
        return F60ICC;
    }

    public final void setF60ICC(String f60icc) {
        this.F60ICC = f60icc;
    }

    public final String getFunctionCode() {
        return functionCode;
    }

    public final void setFunctionCode(String functionCode) {
        this.functionCode = functionCode;
    }

    public final String getPan() {
        return pan;
    }

    public final void setPan(String pan) {
        this.pan = pan;
    }

    public final String getPosDataCode() {
        return posDataCode;
    }

    public final void setPosDataCode(String posDataCode) {
        this.posDataCode = posDataCode;
    }

    public final String getProcCode() {
        return procCode;
    }

    public final void setProcCode(String procCode) {
        this.procCode = procCode;
    }

    public final Integer getStan() {
        return stan;
    }

    public final void setStan(Integer stan) {
        this.stan = stan;
    }

    public final String getOrigDataElems() {
        return origDataElems;
    }

    public final void setOrigDataElems(String origDataElems) {
        this.origDataElems = origDataElems;
    }

    public final Integer getReceiptNo() {
        return receiptNo;
    }

    public final void setReceiptNo(Integer receiptNo) {
        this.receiptNo = receiptNo;
    }

    public final String getProcessingId() {
        return processingId;
    }

    public final void setProcessingId(String processingId) {
        this.processingId = processingId;
    }

    public final String getTerminalIdCode() {
        return terminalIdCode;
    }

    public final void setTerminalIdCode(String terminalIdCode) {
        this.terminalIdCode = terminalIdCode;
    }

    public final String getAppActionCode() {
        return appActionCode;
    }

    public final void setAppActionCode(String appActionCode) {
        this.appActionCode = appActionCode;
    }

    public final String getAppAddData() {
        return appAddData;
    }

    public final void setAppAddData(String appAddData) {
        this.appAddData = appAddData;
    }

    public Long getUno() {
        return uno;
    }

    public void setUno(Long uno) {
        this.uno = uno;
    }

    public Long getAmtAttempted() {
        return amtAttempted;
    }

    public void setAmtAttempted(Long amtAttempted) {
        this.amtAttempted = amtAttempted;
    }
}
