package com.ralnenor;

/**
 * One-byte checksum of a frame: the XOR of all its bytes, as ReaderUtils and HexChecksum compute
 * it.
 */
final class Checksum {
    protected static byte compute(byte[] bytes) {
        byte check = 0;
        for (byte b : bytes) {
            check ^= b;
        }
        return check;
    }
}
