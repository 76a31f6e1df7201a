/*
 * Turns a hex string into bytes with hexToBytes, decrypts them with AES in aesDecrypt using the
 * class's static key, and builds a String from the plaintext. Each checked cipher exception raised
 * along the way reaches the caller unchanged.
 */
package ixdetec.tabs.com.iotapplication.cloud.startup;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class HexAesDecryptor {

    /**
     * Sixteen bytes, so the key spec is AES-128; every call shares this one array.
     */
    private static byte[] key = {(byte)0, (byte)0,
            (byte)0, (byte)0,(byte)0, (byte)0,(byte)0, (byte)0,
            (byte)0, (byte)0,(byte)0, (byte)0,(byte)0, (byte)0,
            (byte)0, (byte)0};

    /**
     * Given an encrypted Hex string, decrypt using AES-128, and return
     * the decrypted value.
     *
     * @param hexString - encrypted string
     * @return decrypted string
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static String decrypt(String hexString) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] data = hexToBytes(hexString);
        byte[] decrypted;
        try {
            decrypted = aesDecrypt(data);
        } catch (InvalidKeyException e) {
            throw e;
        } catch (NoSuchAlgorithmException e) {
            throw e;
        } catch (BadPaddingException e) {
            throw e;
        } catch (IllegalBlockSizeException e) {
            throw e;
        } catch (NoSuchPaddingException e) {
            throw e;
        }

        // The platform default charset turns the plaintext bytes into text.
        return new String(decrypted);
    }

    private static byte[] aesDecrypt(byte[] encryptedData) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        // doFinal throws IllegalBlockSizeException or BadPaddingException when the data is not a
        // well-formed ciphertext for this key.
        return cipher.doFinal(encryptedData);
    }

    public static byte[] hexToBytes(String hex){
        int i = 0;
        // Integer division halves the length, so an odd-length string loses its last character.
        byte[] bytes = new byte[hex.length()/2];
        for (i = 0; i < bytes.length; i++){
            // Each pair of characters is parsed in base 16 and narrowed to a byte. For example,
            // "0aFF" gives 0x0A and then 0xFF, which is stored as -1. A non-hex pair throws
            // NumberFormatException.
            bytes[i] =  Integer.valueOf(hex.substring(2 * i, (2 * i) + 2), 16).byteValue();
        }

        return bytes;
    }
}
