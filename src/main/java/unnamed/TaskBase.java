package unnamed;

/**
 * Common base of the entries a job keeps: its handler nodes and the list markers.
 */
public abstract class TaskBase {
}
