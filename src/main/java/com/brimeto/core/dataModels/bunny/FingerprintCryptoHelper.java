/*
 * Produces a fingerprint CryptoObject backed by an RSA key pair kept in the Android keystore under
 * one alias. createCryptoObject first runs isAvailable, which loads the keystore, creates an OAEP
 * cipher and generates the key pair if the alias is missing. It then initialises that cipher for
 * decryption with the private key. All state lives in static fields shared by every caller, so the
 * helpers depend on call order: keyStore and cipher must be set before initCipherForMode runs. If
 * the key has been permanently invalidated, it is deleted and null is returned, and the next call
 * generates a new pair.
 */
package com.brimeto.core.dataModels.bunny;

import android.annotation.SuppressLint;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class FingerprintCryptoHelper {
    private static final String TAG = FingerprintCryptoHelper.class.getSimpleName();
    private static final String KEY_ALIAS = "keyAlias";
    /**
     * These statics are reassigned on each createCryptoObject call, and the returned CryptoObject
     * wraps the cipher instance created by that call.
     */
    private static KeyStore keyStore;
    private static Cipher cipher;
    private static KeyPairGenerator keyPairGenerator;

    // Returns a crypto object backed by a decrypt cipher, or null if the keystore setup fails.
    public static FingerprintManagerCompat.CryptoObject createCryptoObject() {
        if (isAvailable()) {
            if (initCipherForMode(Cipher.DECRYPT_MODE))
                return new FingerprintManagerCompat.CryptoObject(cipher);
        }
        return null;
    }

    private static boolean initKeyPairGenerator() {
        try {
            // The AndroidKeyStore provider generates the pair inside the platform keystore and
            // stores it under the alias given in the spec.
            keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean initKeyStore() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore instance must be loaded, with a null parameter, before any alias
            // can be queried.
            keyStore.load(null);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean ensureKeyExists() {
        try {
            // An existing pair is reused; a new one is generated only when the alias is absent.
            if (!keyStore.containsAlias(KEY_ALIAS)) {
                return generateKey();
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * KeyGenParameterSpec exists only from API level 23, so this lint check is suppressed and
     * callers must reach this code only on such devices.
     */
    @SuppressLint("NewApi")
    private static boolean generateKey() {
        if (initKeyPairGenerator()) {
            try {
                // The key is authorised for both purposes, the SHA-256 and SHA-512 digests and
                // OAEP padding only. Because user authentication is required, the private key can
                // only be used after the user authenticates.
                keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                        .setUserAuthenticationRequired(true)
                        .build());

                // The returned pair is not needed, because the keystore persists it under
                // KEY_ALIAS.
                keyPairGenerator.generateKeyPair();

                return true;

            } catch (InvalidAlgorithmParameterException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static boolean initCipher() {
        try {
            // The transformation must stay within what the key authorises at generation: OAEP
            // padding with SHA-256, which is one of the listed digests.
            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static boolean initCipherForMode(int mode) {
        try {
            // The keystore is loaded again before each initialisation. A mode other than encrypt
            // or decrypt falls out of the switch and returns false.
            keyStore.load(null);
            switch (mode) {
                case Cipher.ENCRYPT_MODE:
                    initEncryptCipher(mode);
                    return true;
                case Cipher.DECRYPT_MODE:
                    initDecryptCipher(mode);
                    return true;
            }
        } catch (KeyPermanentlyInvalidatedException ex) {
            // After an invalidated key is deleted this call still returns false; the next
            // createCryptoObject finds no alias and generates a new pair.
            deleteKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    private static void initDecryptCipher(int mode) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, InvalidKeyException {
        // Keystore entries take no password, so null is passed.
        PrivateKey key = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
        cipher.init(mode, key);
    }

    // The public key is rebuilt outside the keystore so encryption needs no user authentication.
    private static void initEncryptCipher(int mode) throws KeyStoreException, InvalidKeySpecException, NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        PublicKey publicKey = keyStore.getCertificate(KEY_ALIAS).getPublicKey();
        PublicKey unrestrictedPublicKey = KeyFactory.getInstance(publicKey.getAlgorithm()).generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));
        // The encrypt side states its OAEP parameters explicitly: SHA-256 as the message digest,
        // MGF1 with SHA-1 and the default empty label.
        OAEPParameterSpec encryptionSpec = new OAEPParameterSpec("SHA-256",
                "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
        cipher.init(mode, unrestrictedPublicKey, encryptionSpec);
    }

    private static void deleteKey() {
        // Reinitialises the shared keyStore field itself, so it works even if no earlier setup
        // succeeded.
        if (initKeyStore()) {
            try {
                keyStore.deleteEntry(KEY_ALIAS);
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
        }
    }

    private static boolean isAvailable() {
        // The && chain short-circuits, so a failed keystore load skips cipher creation and key
        // generation.
        return initKeyStore() && initCipher() && ensureKeyExists();
    }
}
