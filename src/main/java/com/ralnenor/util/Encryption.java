package com.ralnenor.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * RSA encryption of card fields with PKCS#1 padding; the cipher text is returned as Base64.
 */
public class Encryption {
    private final Cipher cipher;

    public Encryption(PublicKey publicKey) throws Exception {
        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
    }

    public String RSAEncrypt(String plain) throws Exception {
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
