package com.ralnenor;

/**
 * A certificate authority public key (CAPK) held by the reader, as hex strings. location names
 * the slot the reader keeps it in.
 */
public class CapkEntry {
    public String location;
    public String rid;
    /** The key index as the CAPK list reports it. */
    public String index;
    /** The key index as loadCapk sends it (tag 9F22). */
    public String keyIndex;
    public String modulus;
    public String exponent;
    public String hashValue;
    public String expiry;
    public String hashAlgorithm;
    public String checksum;
}
