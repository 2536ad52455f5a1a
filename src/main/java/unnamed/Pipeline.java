package unnamed;

/**
 * Implementations supply a Response and a ConnectCall; neither method takes arguments.
 */
public interface Pipeline {
	ConnectCall secondary();
	Response primary();
}
