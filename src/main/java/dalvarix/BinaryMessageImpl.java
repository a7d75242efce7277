/*
 * Keeps a binary message's address and payload array in memory for the messaging API; the
 * constructor stores only the address and ignores the type argument.
 */
package dalvarix;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

/**
 * 二进制短信息
 */
public class BinaryMessageImpl implements BinaryMessage {
	private String address;

	byte[] data;

	public BinaryMessageImpl(String type, String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Date getTimestamp() {
		return null;
	}

	/**
	 * Hands back the stored array itself, so a caller's changes to it show in this message.
	 */
	public byte[] getPayloadData() {
		return data;
	}

	public void setPayloadData(byte[] data) {
		this.data = data;
	}
}
