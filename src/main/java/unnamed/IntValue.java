/*
 * Wraps an int that is either given directly or parsed from text, and formats it back as decimal.
 */
package unnamed;

public final class IntValue extends Value {
	public int value;

	public IntValue(String string) {
		value = 0;
		// Text longer than one character is read as hex after a 0x prefix and as octal after a
		// leading 0, so "010" gives 8 and "0x1f" gives 31; a single character is always decimal.
		if (string.length() > 1) {
			if (string.startsWith("0x")) {
				value = Integer.parseInt(string.substring(2), 16);
				return;
			}
			if (string.startsWith("0")) {
				value = Integer.parseInt(string.substring(1), 8);
				return;
			}
			value = Integer.parseInt(string);
			return;
		} else {
			value = Integer.parseInt(string);
			return;
		}
	}

	public IntValue(int number) {
		value = 0;
		value = number;
	}

	public final int getValue() {
		return value;
	}

	public final String format() {
		return Integer.toString(value);
	}

}
