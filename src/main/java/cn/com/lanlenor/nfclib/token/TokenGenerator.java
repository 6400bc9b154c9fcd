package cn.com.lanlenor.nfclib.token;

import android.content.Context;

import cn.com.lanlenor.nfclib.util.CodecUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.UUID;

/**
 *
 * 令牌产生
 *
 */
public class TokenGenerator {

    /**
     * 令牌说明
     *
     * 1、随机生成一个32位字符串，称为sessionID<br/>
     * 2、采集设备标识信息，以sessionID为密码加密生成token<br/>
     * 3、将sessionID插入到token的前5个字符之后
     *
     * @param context
     * @return
     */
    public static String generateToken(Context context){
        // Stays empty if device info is missing or encryption fails.
        String token = "";

        //生成一个随机32位随机字符串
        String uuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        //获取设备信息
        String[] deviceInfos = CodecUtil.getDeviceInfo(context);
        if (deviceInfos != null) {
            try {
                token = deviceInfos[0] + "|" + deviceInfos[1];
                token = encryptObject(token, uuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Example: a 40-character token gives 72 characters: token chars 0-4, the 32-character
        // uuid, then token chars 5-39. A token shorter than 5 characters all comes before the uuid.
        int cut = Math.min(5, token.length());
        String result = token.substring(0,cut) + uuid
                + token.substring(cut,token.length());
        return result;
    }


    /**
     * 加密具体的类
     * @param target
     * @param password
     * @return
     * @throws IOException
     */
    public static String encryptObject(Object target, String password) throws IOException {
        //判断为空
        if (target == null) {
            // Null input gives null, not an empty string.
            return null;
        }
        //获取新的字节数组
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            //写入对象
            oos = new ObjectOutputStream(baos);
            // The string is Java-serialized first, so the encrypted bytes include the
            // serialization header.
            oos.writeObject(target);
            //进行加密
            return CodecUtil.encodeBase(Encryptor.encrypt(baos.toByteArray(), password));
        } finally {
            if (oos != null) {
                try {
                    // Close errors are only printed; the already computed result is still
                    // returned.
                    oos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
