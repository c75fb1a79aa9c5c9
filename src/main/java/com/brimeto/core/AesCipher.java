package com.brimeto.core;

import com.brimeto.Keystore;

import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("UnusedDeclaration")
public class AesCipher {
    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public AesCipher() {
        // Use of the MD5 Algorithm to get a 128-bit key
        String algoKey = String.valueOf(Keystore.getMasterPassword().length() + 5);
        SecretKey key = new SecretKeySpec(md5(algoKey), "AES");

        initCiphers(key);
    }

    private void initCiphers(SecretKey key) {
        byte[] iv = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        try {
            // Encryption/decryption ciphers in CBC mode with PKCS5 padding
            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            // We initiate the instance of Encryption/Decryption object made of
            // cipher, the secret key and the paramSpec (needed for the CBC mode)
            encryptCipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);
            decryptCipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts the given string.
     * @param str string to encrypt
     * @return encrypted string beeing of hexadecimal format, or an empty string on null input or error
     */
    public String encrypt(String str) {
        try {
            // Encode the string into bytes and encrypt it
            if (str != null){
                byte[] utf8 = str.getBytes();
                byte[] enc = encryptCipher.doFinal(utf8);
                return toHex(enc);
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Take a string which is hex encoded and decrypt it.
     * @param str hex encoded string to decrypt
     * @return decrypted cleartext string, or null on null input or error
     */
    public String decrypt(String str) {
        try {
            if (str != null){
                // Decode the encrypted data from hex and decrypt it
                byte[] dec = fromHex(str);
                byte[] utf8 = decryptCipher.doFinal(dec);

                // Turn the bytes back into a string

                str = new String(utf8);
                return str;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Creates an MD5 digest of a string encoded in UTF8 using {@link MessageDigest}
     * @param input input string to process
     * @return md5 encoded byte array, or null on error
     */
    private static byte[] md5(String input) {
        byte[] key = null;
        try {
            byte[] bytes = input.getBytes("UTF8");
            key = MessageDigest.getInstance("MD5").digest(bytes);
        } catch (Exception ignored) {
        }

        return key;
    }

    /**
     * Turns array of bytes into string representing each byte as unsigned hex number.
     *
     * @param bytes bytes to convert to hex string
     * @return String representing collection of bytes in hex format
     */
    public static String toHex(byte[] bytes) {
        String HEXES = "0123456789ABCDEF";
        if (bytes == null) {
            return "";
        }
        StringBuffer hex = new StringBuffer(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            byte b = bytes[i];

            hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
        }
        return hex.toString();
    }

    public static byte[] fromHex(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                                 + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }
}
