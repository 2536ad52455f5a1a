package unnamed;

/**
 * Implementations supply a Response and a ConnectionPlanner; neither method takes arguments.
 */
public interface Pipeline {
	ConnectionPlanner secondary();
	Response primary();
}
