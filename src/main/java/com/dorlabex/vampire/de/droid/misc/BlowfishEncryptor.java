/*
 * Encrypts a string with Blowfish in ECB mode with PKCS5 padding, keyed by the UTF-8 bytes of the
 * caller's key string, and returns the ciphertext as lowercase hex.
 */
package com.dorlabex.vampire.de.droid.misc;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class BlowfishEncryptor
{
    public static String encrypt(String enciphermentKey, final String source)
            throws UnsupportedEncodingException, InvalidKeyException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException
    {
        final SecretKeySpec key = new SecretKeySpec(
                enciphermentKey.getBytes("UTF-8"), "Blowfish");
        final Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // PKCS5 padding always adds 1 to 8 bytes, so a 5-byte input gives 8 bytes (16 hex
        // characters) and an 8-byte input gives 16 bytes.
        final byte[] buf = cipher.doFinal(source.getBytes("UTF-8"));
        // toHexString yields uppercase digits; lowering with Locale.US keeps the result
        // independent of the device locale.
        return MiscUtils.toHexString(buf).toLowerCase(Locale.US);
    }
}
