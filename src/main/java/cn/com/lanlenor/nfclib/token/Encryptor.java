package cn.com.lanlenor.nfclib.token;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 以口令的MD5为AES密钥加密
 */
public class Encryptor {

    public static byte[] encrypt(byte[] data, String password) throws IOException {
        try {
            byte[] key = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
