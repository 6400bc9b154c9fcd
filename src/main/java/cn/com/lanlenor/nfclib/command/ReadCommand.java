/*
 * Sends one hex-string APDU through a Transceiver and wraps the reply, converted to a hex string,
 * in an ApduResponse.
 */
package cn.com.lanlenor.nfclib.command;

import cn.com.lanlenor.nfclib.card.CardResult;
import cn.com.lanlenor.nfclib.card.Command;
import cn.com.lanlenor.nfclib.card.Transceiver;
import cn.com.lanlenor.nfclib.error.BmacException;
import cn.com.lanlenor.nfclib.util.ByteUtils;

/**
 * APDU读取命令
 */
public class ReadCommand extends Command {
	private String apdu;

	public ReadCommand(String apdu) {
		this.apdu = apdu;
	}

	public ReadCommand() {
	}

	@Override
	public CardResult execute(Transceiver transceiver) throws BmacException {
		byte[] bytes = transceiver.transceive(apdu);
		// A null reply is wrapped as an ApduResponse holding null, without being passed to the hex
		// conversion.
		return null == bytes ? new ApduResponse(null) : new ApduResponse(ByteUtils.toHexString(bytes));

	}


}
