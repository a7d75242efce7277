/*
 * Parses and prints the body of one inline markup tag, and sorts it into one of three kinds by its
 * first character. Kind 0 is a two-character tag whose second character must be tagChars[1]. Kind
 * 1 carries up to three comma-separated fields: a hex colour, a hex outline colour and a decimal
 * outline type. Kind 2 carries one decimal number. parse fills in the defaults first, and toString
 * writes the tag back inside angle brackets.
 */
package unnamed;

public final class MarkupTag {
	public byte kind = 1;
	/**
	 * Lead characters for the three kinds; the position of each is its kind value, which toString
	 * and indexOfTag depend on.
	 */
	private static char[] tagChars = {
		47, 99, 105
	};
	public int colorValue;
	public int outlineColor;
	public int numberValue;
	public byte outlineType;
	private static int DEFAULT_COLOR = 16777215;
	private static int DEFAULT_OUTLINE_COLOR = 0;
	private static byte DEFAULT_OUTLINE_TYPE = 0;

	/**
	 * Returns null when the first character matches no entry and after any syntax or number error,
	 * printing the stack trace first; empty text ends here as well, because charAt(0) throws.
	 */
	public static MarkupTag parse(String text) {
		try {
			MarkupTag tag = new MarkupTag();
			tag.colorValue = DEFAULT_COLOR;
			tag.outlineColor = DEFAULT_OUTLINE_COLOR;
			tag.outlineType = DEFAULT_OUTLINE_TYPE;
			text = text.toLowerCase();
			char prefix = text.charAt(0);

			if (prefix == tagChars[0]) {
				tag.kind = 0;
				if (text.length() == 2) {
					if (text.charAt(1) == tagChars[1]) {
						return tag;
					} else {
						throw new Exception("syntax error: " + text);
					}

				} else {
					throw new Exception("syntax error: " + text);
				}

			} else if (prefix == tagChars[1]) {
				tag.kind = 1;
				int sep = text.indexOf('=');
				if (sep < 0) {
					throw new Exception("syntax error: without '='");
				}
				String args = text.substring(sep + 1);
				String[] pieces = ImageUtil.split(args, ',');
				if (pieces == null) {
					throw new Exception("syntax error: " + text);
				}
				// Between one and three pieces are accepted, so "c=ff" sets only the colour and
				// four fields are rejected.
				if (pieces.length == 0 || pieces.length > 3) {
					throw new Exception("syntax error: " + text);
				}
				// A blank piece keeps its default, so only the fields that are actually given are
				// overwritten.
				if (pieces[0].trim().length() > 0) {
					tag.colorValue = Integer.parseInt(pieces[0], 16);
				}
				if (pieces.length > 1 && pieces[1].trim().length() > 0) {
					tag.outlineColor = Integer.parseInt(pieces[1], 16);
				}
				if (pieces.length > 2 && pieces[2].trim().length() > 0) {
					tag.outlineType = Byte.parseByte(pieces[2]);
				}
				return tag;

			} else if (prefix == tagChars[2]) {
				tag.kind = 2;
				int sep = text.indexOf('=');
				if (sep < 0) {
					throw new Exception("syntax error: without '='");
				}
				String args = text.substring(sep + 1);
				if (args.trim().length() > 0) {
					tag.numberValue = Integer.parseInt(args);
				}
				return tag;
			}
			return null;

		} catch (Exception exception) {
			exception.printStackTrace();
		}
		return null;
	}

	public static int indexOfTag(char tag) {
		for (int i = 0; i < tagChars.length; i++) {
			if (tag == tagChars[i]) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Kind 1 always prints all three fields, as hex, hex and decimal, so a tag parsed with fields
	 * left out prints with their defaults filled in.
	 */
	public final String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append('<');
		buffer.append(tagChars[kind]);
		if (kind == 0) {
			buffer.append(tagChars[1]);
		} else if (kind == 1) {
			buffer.append('=');
			buffer.append(Integer.toHexString(colorValue));
			buffer.append(',');
			buffer.append(Integer.toHexString(outlineColor));
			buffer.append(',');
			buffer.append(outlineType);

		} else if (kind == 2) {
			buffer.append('=');
			buffer.append(numberValue);
		}
		buffer.append('>');

		return buffer.toString();

	}

}
