/*
 * Keeps a text message's address and payload string in memory for the messaging API; the
 * constructor stores only the address and ignores the type argument.
 */
package dalvarix;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

/**
 * 文本短信息
 */
public class TextMessageImpl implements TextMessage {
	private String address;

	String data;

	public TextMessageImpl(String type, String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * No send or receive time is recorded, so this is always null.
	 */
	public Date getTimestamp() {
		return null;
	}

	public String getPayloadText() {
		return data;
	}

	public void setPayloadText(String data) {
		this.data = data;
	}
}
