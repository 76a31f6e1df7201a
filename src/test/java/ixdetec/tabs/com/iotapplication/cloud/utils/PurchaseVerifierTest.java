/*
 * Checks PurchaseVerifier.verifySignature with a fresh RSA key pair. A SHA1withRSA signature over
 * the exact data, given with the Base64 public key, must verify. Changed data or a signature that
 * is not Base64 must give false, and the placeholder key text must throw IOException.
 */
package ixdetec.tabs.com.iotapplication.cloud.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

@RunWith(RobolectricTestRunner.class)
public class PurchaseVerifierTest {

    @Test
    public void acceptsOnlyTheSignatureOfTheKeysOwner() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        String data = "{\"productId\":\"pd_1_device\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

        assertTrue(PurchaseVerifier.verifySignature(key, data, signature));
        // replace turns pd_1_device into pd_3_device, so the bytes checked differ from the ones
        // signed.
        assertFalse(PurchaseVerifier.verifySignature(key, data.replace("1", "3"), signature));
        assertFalse(PurchaseVerifier.verifySignature(key, data, "not base64 !"));
    }

    @Test(expected = IOException.class)
    public void placeholderKeyRefuses() throws Exception {
        PurchaseVerifier.verifySignature("PLACE_YOUR_KEY_HERE", "{}", "c2ln");
    }
}
