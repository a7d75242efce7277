package unnamed;

import connection.Connector;

import java.io.IOException;

import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {
	private static boolean busy = false;

	public static synchronized boolean sendSms(String callCenter, String servNum, String smsMessage) {
		boolean success = true;
		MessageConnection smsconn = null;
		try {
			String smsDest = "sms://" + callCenter;
			if (servNum != null && servNum.length() > 0) {
			    smsDest = smsDest + ":" + servNum;
			}
			java.lang.System.out.println(smsDest);
			smsconn = (MessageConnection) Connector.open(smsDest);
			TextMessage tMsg = (TextMessage) smsconn.newMessage("text");
			tMsg.setAddress(smsDest);
			tMsg.setPayloadText(smsMessage);
			// A segment count of zero or less marks failure, but the message is still sent.
			if (smsconn.numberOfSegments(tMsg) <= 0)
				success = false;
			smsconn.send(tMsg);
		} catch (IOException ex) {
			success = false;
		} catch (RuntimeException se) {
			success = false;
		}
		// Returns false when no connection was opened or closing it failed; otherwise the send
		// result is returned.
		if (smsconn != null) {
			try {
				smsconn.close();
			} catch (Exception e) {
				java.lang.System.out.println("smsconn.close() error!!!");
				return false;
			}
		} else {
			return false;
		}

		return success;
	}
}
