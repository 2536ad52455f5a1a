/*
 * Callback that receives a node together with an int index.
 */
package unnamed;

public interface IndexedConsumer {
   void accept(Node node, int index);
}
