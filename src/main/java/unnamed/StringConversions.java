package unnamed;

/** Base of the static text-to-number helpers (IntParser); it holds nothing of its own. */
public abstract class StringConversions {
}
