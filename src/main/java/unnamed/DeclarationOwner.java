package unnamed;

/**
 * Something that declares callables: a class or a file facade.
 */
public interface DeclarationOwner {
}
