/*
 * Base for a card instruction that runs itself over a Transceiver.
 */
package cn.com.lanlenor.nfclib.card;

import cn.com.lanlenor.nfclib.error.BmacException;

/**
 * 指令
 *
 */
public abstract class Command {

  public abstract CardResult execute(Transceiver transceiver) throws BmacException;

}
