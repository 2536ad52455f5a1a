package unnamed;

/**
 * A class seen through reflection.
 */
public interface KClass extends DeclarationOwner {
}
