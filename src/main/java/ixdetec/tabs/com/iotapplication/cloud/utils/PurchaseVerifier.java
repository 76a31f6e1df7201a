package ixdetec.tabs.com.iotapplication.cloud.utils;

import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Tells whether purchase data carries the store's signature: the key is the app's Base64 X.509
 * RSA public key, the signature a Base64 SHA1withRSA signature over the purchase JSON.
 */
public class PurchaseVerifier {

    /**
     * @return true when the signature over signedData verifies with the key
     * @throws IOException when base64PublicKey does not hold an RSA public key
     */
    public static boolean verifySignature(String base64PublicKey, String signedData, String signature)
            throws IOException {
        PublicKey key;
        try {
            key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IOException("Not an RSA public key", e);
        }
        try {
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            check.update(signedData.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }
}
