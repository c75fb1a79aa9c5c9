/*
 * Sets the master password as a system property, then checks that text with Cyrillic letters
 * encrypts to something different and that a second AesCipher decrypts it back.
 */
package com.brimeto.core;

import com.brimeto.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(AppTestRunner.class)
public class AesCipherTest {

    @Test
    public void storedUserDataRoundTrips() {
        System.setProperty("keystore.MasterPassword", "test-password");
        String encrypted = new AesCipher().encrypt("Иванов");
        assertNotEquals("Иванов", encrypted);
        assertEquals("Иванов", new AesCipher().decrypt(encrypted));
    }
}
