/*
 * Abstract type that adds no members to Preconditions, so subclasses get only what Preconditions
 * provides.
 */
package unnamed;

public abstract class AmfCompound extends Preconditions {
}
