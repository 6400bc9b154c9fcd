package cn.com.lanlenor.nfclib.util;

import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

public class CodecUtil {

	/**
	 * 十六进制文本转为字节数组, 长度为奇数或含非十六进制字符时抛出IllegalArgumentException
	 */
	public static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd hex length: " + hex);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(i * 2), 16);
			int low = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("not hex: " + hex);
			}
			bytes[i] = (byte) ((high << 4) | low);
		}
		return bytes;
	}

	public static String encodeBase(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}

	/**
	 * 设备标识: ANDROID_ID 与 型号
	 */
	public static String[] getDeviceInfo(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		return new String[]{androidId, Build.MODEL};
	}

	public static boolean isNfcSupported(Context context) {
		return NfcAdapter.getDefaultAdapter(context) != null;
	}

	public static boolean isNfcEnabled(Context context) {
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
		return adapter != null && adapter.isEnabled();
	}

	/**
	 * 感应到的卡片的IsoDep, 没有卡片或不支持IsoDep时为null
	 */
	public static IsoDep getIsoDep(Intent intent) {
		Tag tag = intent == null ? null : (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
		return tag == null ? null : IsoDep.get(tag);
	}
}
