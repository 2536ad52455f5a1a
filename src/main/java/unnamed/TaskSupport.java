/*
 * A final subclass of LockFreeTaskQueue that adds no members of its own.
 */
package unnamed;

public final class TaskSupport extends LockFreeTaskQueue {
}
