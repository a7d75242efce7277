/*
 * Holds a boolean in the public field value, set from text or directly and written back as text.
 */
package unnamed;

public final class BooleanValue extends Value {

    public BooleanValue(String s) {
        value = false;
        // Only "true" in any letter case gives true; other text gives false, and null throws.
        if (s.toLowerCase().equals("true"))
            value = true;
        else
            value = false;
    }

    public BooleanValue(boolean v) {
        value = false;
        value = v;
    }

    public final String toText() {
        return (new Boolean(value)).toString();
    }

    public boolean value;
}
