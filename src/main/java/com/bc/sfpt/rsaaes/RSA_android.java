package com.bc.sfpt.rsaaes;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA公钥解密: 服务器用私钥加密, 客户端用此公钥解密
 */
public class RSA_android {

    /** 公钥 (X.509, Base64) */
    public static final String PUB_KEY_STRING = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDi3GPFkCpIYyj1aXTjPj4iVc2Tcc1QQZio7xFF/YwxjY4AbSlT1nYRuw6JWY1iwShNRZNJ7XvyH4K2JAsRiwRd15v1mGHzdy6DlxiK3IbB3KOTPL3COXVLbeCy8kAW1/2wAXMKiyVx8vO/y5wDzq9OYJ9qj5ua98hrvjbbvPaZdQIDAQAB";

    public static PublicKey loadPublicKey(String publicKeyStr) throws Exception {
        byte[] buffer = Base64.decode(publicKeyStr, Base64.DEFAULT);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        return keyFactory.generatePublic(new X509EncodedKeySpec(buffer));
    }

    public static String decryptByPublicKey(String content, PublicKey publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        return new String(cipher.doFinal(Base64.decode(content, Base64.DEFAULT)), "UTF-8");
    }
}
