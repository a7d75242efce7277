package connection;

import java.io.IOException;

import dalvarix.MessageConnectionImpl;

/**
 * Stand-in for the operator's SMS gateway (a billing service). It answers unpaid: every open
 * fails, so no purchase message is sent. Only a test's own call to setPaid opens a simulated
 * connection.
 */
public class Connector {
	private static boolean paid = false;

	public static void setPaid(boolean value) {
		paid = value;
	}

	public static Object open(String name) throws IOException {
		if (!paid) {
			throw new IOException("unpaid: " + name);
		}
		return new MessageConnectionImpl(name.substring(0, name.indexOf(':')));
	}
}
