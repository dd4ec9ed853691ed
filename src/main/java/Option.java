/**
 * A label paired with an integer value.
 */
public final class Option {
    public String label;
    public int value;
}
