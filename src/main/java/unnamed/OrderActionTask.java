/*
 * Runs one billing-panel action, chosen by kind, on the order or package JSON it was built with.
 * Kind 0 opens a confirmation dialog for paying an order's remaining amount from the model
 * balance. Kind 1 and any unlisted kind show the order, 2 shows packages, 3 and 6 open the source
 * URL, 4 refreshes the order, and 5 builds the page for a partial refund of a package membership.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

// ─── 订单 ───

public final class OrderActionTask implements Runnable {
    public final int kind;
    public final BillingPanel host;
    public final JSONObject payload;
    public OrderActionTask(BillingPanel host, JSONObject payload, int kind) { this.kind = kind; this.host = host; this.payload = payload; }
    @Override public final void run(){BillingPanel p=host;
            switch (kind) {
                case 0: {
                    // The page version is read when the dialog is built and handed to the confirm
                    // listener with the order id, token and amount.
                    int version=p.pageVersion;
                    String orderId=payload.optString("id");
                    String amount=payload.optString("remaining_micro");
                    StringBuilder detail=new StringBuilder("本次从模型余额扣除 ¥").append(BillingPanel.formatMicros(amount)).append("。\n");
                    JSONArray items = payload.optJSONArray("items");
                    // Each non-null item adds one line with its name, unit change, unit and frozen
                    // official price; a missing items array leaves these lines out.
                    if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item != null) { detail.append(item.optString("item")).append("：").append(item.optString("delta_units")).append(" ").append(item.optString("unit")).append("，冻结官网价 ").append(BillingPanel.formatUnitPrice(item.optJSONObject("official"))).append("\n"); } }
                    detail.append("余额不足时不会扣款，也不会自动充值。请核对后确认。");
                    // The token is cached per order id and amount together, so reopening the same
                    // payment reuses its token while a changed amount gets its own entry; e.g.
                    // "A1:500000" and "A1:600000" are separate keys.
                    String key=orderId+":"+amount;
                    String token=(String)p.cache.computeIfAbsent(key,new MapperFunction(2));
                    // The dialog is kept on the panel. The negative button has no listener, so it
                    // only dismisses the dialog.
                    p.dialog=new AlertDialog.Builder(p.activity).setTitle("确认支付这笔补款？").setMessage(detail).setNegativeButton("暂不补款",null).setPositiveButton("确认补款",new ConfirmClickListener(p,version,orderId,token,amount)).show();
                    return;
                }
                case 1:
                    p.showOrder(payload);
                    return;
                case 2:
                    p.showPackages(payload);
                    return;
                case 3:
                    p.openUrl(payload.optString("sourceUrl"));
                    return;
                case 4:
                    p.loadPage("refreshOrder", BillingPanel.buildJson("id", payload.optString("id")), new QuoteResponseHandler(p, 9));
                    return;
                case 5: {
                    // The page is given a kind-7 task, which takes the default branch and shows
                    // the order again.
                    LinearLayout rp=p.newPage("组合套餐会员部分退款",new OrderActionTask(p,payload,7));
                    p.addText(rp, new StringBuilder("订单 ").append(payload.optString("order_no")).append("。仅申请组合套餐的会员费，模型余额须单独申请。").toString(),18);
                    // The codes and the spinner labels match by position, so both lists must keep
                    // the same order and length.
                    final String[] values=new String[]{"PERSONAL_REASON","DUPLICATE_PAYMENT","PAID_NOT_ACTIVATED","SOFTWARE_UNUSABLE","OTHER"};
                    final Spinner reason=p.addSpinner(rp,"退款原因",Arrays.asList("个人原因","重复支付","已付款未激活","软件无法使用","其他"));
                    p.addButton(rp,"查看会员部分退款预览",new UiTask(p,values,reason,payload,3));
                    return;
                }
                case 6:
                    p.openUrl(payload.optString("sourceUrl"));
                    return;
                default: p.showOrder(payload);
            }
    }
}
