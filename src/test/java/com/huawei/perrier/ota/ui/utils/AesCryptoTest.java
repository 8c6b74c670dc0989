package com.huawei.perrier.ota.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A second run of the app (a new instance on the stored salt and IV) decrypts the first run's text. */
@RunWith(RobolectricTestRunner.class)
public class AesCryptoTest {
    @Test
    public void newInstanceDecryptsWhatFirstEncrypted() {
        String encrypted = new AesCrypto().encryptBytes("glasses 1.0.2".getBytes());
        assertNotNull(encrypted);
        assertEquals("glasses 1.0.2", new AesCrypto().decryptString(encrypted));
    }
}
