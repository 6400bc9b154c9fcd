/*
 * Checked exception holding an integer error code, whose message comes from a shared static
 * code-to-text map or else a fixed default text.
 */
package cn.com.lanlenor.nfclib.error;

import java.util.HashMap;

public class BmacException extends Exception {
	private int code = -1;
	private String message;
	protected static HashMap<Integer, String> messages = new HashMap<Integer, String>();
	private int status = 0;
	public BmacException(int errorCode) {
		this.code = errorCode;
		// Lookup happens only here, so map entries added later never change this instance's
		// message.
		this.message = "系统内部错";
		if( messages.containsKey( code ))
			this.message=  messages.get(errorCode);
	}
	
	@Override
	public String getMessage() {
		// Code -1 returns the default text even if a message was set.
		if (code != -1 && message != null) {
			return message;
		}
		return "系统内部错";
	}
}
