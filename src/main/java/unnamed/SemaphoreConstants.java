/*
 * Reads two tuning integers through getIntProperty and defines four named cell markers for the
 * semaphore.
 */
package unnamed;

/**
 * Tuning values and cell markers used by the semaphore implementation.
 */
public abstract class SemaphoreConstants {
  /**
   * Both sizes are fixed at class initialization, so later changes to the properties have no
   * effect.
   */
  public static final int MAX_SPIN_CYCLES = TranslationRouteUtils.getIntProperty(
      "kotlinx.coroutines.semaphore.maxSpinCycles", 100, 12);

  /**
   * All four markers share the first argument 2 and differ only by name.
   */
  public static final TaggedText PERMIT = new TaggedText(2, "PERMIT");

  public static final TaggedText TAKEN = new TaggedText(2, "TAKEN");

  public static final TaggedText BROKEN = new TaggedText(2, "BROKEN");

  public static final TaggedText CANCELLED = new TaggedText(2, "CANCELLED");

  public static final int SEGMENT_SIZE = TranslationRouteUtils.getIntProperty(
      "kotlinx.coroutines.semaphore.segmentSize", 16, 12);
}
