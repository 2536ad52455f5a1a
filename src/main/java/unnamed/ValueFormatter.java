package unnamed;

/** Turns one element into the text appended for it when a collection is joined into a string. */
public interface ValueFormatter {
    Object format(Object value);
}
