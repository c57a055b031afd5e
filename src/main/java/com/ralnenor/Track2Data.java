/*
 * A serializable holder for a PAN string, an expiration date string, a ServiceCode and raw
 * discretionary bytes, filled through setters that do no checks. toString prints the first three
 * fields and leaves the discretionary bytes out. The service code and the discretionary bytes have
 * setters but no getters.
 */
package com.ralnenor;

import java.io.Serializable;

public class Track2Data implements Serializable {

    private String pan;      // Main account number
    private String expirationDate; // Expiration date
    private ServiceCode serviceCode; // Service code
    /**
     * Stored as the array passed in, so later changes the caller makes to that array show up here.
     */
    private byte[] discretionaryData;// Discretionary data


    public String getPan() {
        return pan;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setServiceCode(ServiceCode serviceCode) {
        this.serviceCode = serviceCode;
    }

    public void setDiscretionaryData(byte[] discretionaryData) {
        this.discretionaryData = discretionaryData;
    }

    @Override
    public String toString() {
        return "Track2Data{" +
                "PAN='" + pan + '\'' +
                ", expirationDate='" + expirationDate + '\'' +
                ", serviceCode=" + serviceCode +
                '}';
    }
}
