/*
 * Pairs an ItemType with a count, a flags field and a timestamp, and renders the type's label
 * wrapped in a colour markup tag picked by the type's group.
 */
package unnamed;

public final class Consumable {
	public ItemType span;
	public int count;
	public short flags;
	public long timestamp;
	
	public Consumable(ItemType span, int n) {
		this.span = span;
		this.count = n;
	}
	public final String toColoredText() {
		// Groups 6 and 7 share one colour; any group outside 0 to 7 falls through to the bare
		// label with no tag.
		switch (span.group) {
		case 0:
			return new StringBuffer().append("<c=da4529>").append(span.label).append("</c>").toString();
		case 1:
			return new StringBuffer().append("<c=29beda>").append(span.label).append("</c>").toString();
		case 2:
			return new StringBuffer().append("<c=f5a3c7>").append(span.label).append("</c>").toString();
		case 3:
			return new StringBuffer().append("<c=e48a43>").append(span.label).append("</c>").toString();
		case 4:
			return new StringBuffer().append("<c=c264d8>").append(span.label).append("</c>").toString();
		case 5:
			return new StringBuffer().append("<c=25bf2a>").append(span.label).append("</c>").toString();
		case 6:
		case 7:
			return new StringBuffer().append("<c=25c2d9>").append(span.label).append("</c>").toString();
		}
		return span.label;
	}
}
