/*
 * Exposes a current session item and whether it is open.
 */
package unnamed;

public interface ConnectionGate {
    ActiveItem getSession();

    boolean isOpen();
}
