package unnamed;

/**
 * Single-method callback that receives a PanelResponseHandler.
 */
public interface SupportPanelOperation {
   void onResult(PanelResponseHandler handler);
}
