package unnamed;

/**
 * The backend of a task runner (Owner.holder); the runner's tasks take their time from
 * System.nanoTime.
 */
public final class BitmapHolder {
}
