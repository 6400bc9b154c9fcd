/*
 * Sends a hex-encoded command to a card and returns its raw response bytes.
 */
package cn.com.lanlenor.nfclib.card;

import cn.com.lanlenor.nfclib.error.BmacException;

/**
 * 指令传输接口
 */
public interface Transceiver {

  byte[] transceive(String hexString) throws BmacException;

}
