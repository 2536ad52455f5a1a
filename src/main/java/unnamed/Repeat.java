package unnamed;

/**
 * One or more repetitions of grammar.
 */
public final class Repeat extends Part {
    public final Part grammar;

    public Repeat(Part grammar) {
        this.grammar = grammar;
    }
}
