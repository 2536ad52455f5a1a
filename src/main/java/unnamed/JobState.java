package unnamed;

/**
 * A state a job can be in before it completes.
 */
public interface JobState {
}
