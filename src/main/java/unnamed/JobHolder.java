package unnamed;

/**
 * Something that runs under a job of its own, such as a channel's reader or writer.
 */
public interface JobHolder {
    TaskHandle job();
}
