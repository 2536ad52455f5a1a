package unnamed;

/** Marks a property reference that can be compared with a reflected property of the same field. */
public interface Named {
}
