/*
 * Runnable that drives the product approve and disable flow in the product-knowledge panel, with
 * kind choosing the step. Kinds 1 and 2 show a disable or approve confirmation and give
 * panel.confirm a follow-up task of kind 4 or 3. Kind 3 sends the approve request, and the default
 * branch, reached by kind 4, sends the disable request. Kind 0 passes a ProductStateTask with kind
 * 1 to panel.runGuarded.
 */
package unnamed;

import org.json.JSONObject;

public final class ProductReviewTask implements Runnable {
   public final int kind;
   public final ProductKnowledgeUi panel;
   public final long requestId;
   public final JSONObject product;

   public ProductReviewTask(ProductKnowledgeUi panel, long requestId, JSONObject product, int kind) {
      this.kind = kind;
      this.panel = panel;
      this.requestId = requestId;
      this.product = product;
   }

   @Override
   public final void run() {
      switch (this.kind) {
      case 0: {
         ProductKnowledgeUi panel = this.panel;
         panel.runGuarded(new ProductStateTask(panel, this.requestId, this.product, 1));
         return;
      }
      case 1: {
         ProductKnowledgeUi panel = this.panel;
         // The dialog warns that a disabled product stops counting as approved material and must
         // be edited and approved again before it can be reused.
         panel.confirm("停用商品", "停用后不再作为已审批资料。重新使用需编辑并审批。", new ProductReviewTask(panel, this.requestId, this.product, 4));
         return;
      }
      case 2: {
         ProductKnowledgeUi panel = this.panel;
         panel.confirm("审批商品", "已逐项核对名称、规格、价格、库存及话术，允许后续直播使用这些资料？", new ProductReviewTask(panel, this.requestId, this.product, 3));
         return;
      }
      case 3: {
         // Only the product id is sent; after both approve and disable the product list is shown
         // (editor action 15).
         JSONObject body = ProductKnowledgeUi.idReference(this.product);
         ProductKnowledgeUi panel = this.panel;
         panel.submitSave("products", this.requestId, "approve", body, new EditorActionRunnable(panel, 15));
         return;
      }
      default: {
         JSONObject body = ProductKnowledgeUi.idReference(this.product);
         ProductKnowledgeUi panel = this.panel;
         panel.submitSave("products", this.requestId, "disable", body, new EditorActionRunnable(panel, 15));
         return;
      }
      }
   }
}
