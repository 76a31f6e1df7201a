/*
 * Checks that HexAesDecryptor.decrypt undoes encryptToHex, which AES-encrypts text and writes each
 * byte as two upper-case hex digits, and that hexToBytes reads two digits per byte.
 */
package ixdetec.tabs.com.iotapplication.cloud.startup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class HexAesDecryptorTest {
    private static String encryptToHex(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : cipher.doFinal(text.getBytes())) hex.append(String.format("%02X", b));
        return hex.toString();
    }

    @Test
    public void decryptsWhatTheTestEncrypted() throws Exception {
        assertEquals("made by the test", HexAesDecryptor.decrypt(encryptToHex("made by the test")));
    }

    @Test
    public void hexToBytesReadsPairs() {
        // The mixed-case input covers both letter cases; 0xa0 needs a cast because it exceeds 127.
        assertArrayEquals(new byte[] {0x0f, (byte) 0xa0, 0x7f}, HexAesDecryptor.hexToBytes("0FA07f"));
    }
}
