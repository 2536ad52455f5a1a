package unnamed;

/**
 * One piece of a text pattern: a literal, a character range, a repetition, or a sequence or
 * choice of pieces. Preconditions.compileRegex turns a whole pattern into a regular expression.
 */
public abstract class Part {
}
