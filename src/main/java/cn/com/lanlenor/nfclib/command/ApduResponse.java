package cn.com.lanlenor.nfclib.command;

import cn.com.lanlenor.nfclib.card.CardResult;

/**
 * APDU响应, 数据为十六进制文本
 */
public class ApduResponse implements CardResult {
	private String data;

	public ApduResponse(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
