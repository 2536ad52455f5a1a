/*
 * Runs one numbered action on a BillingPanel: it opens a page, loads server data into that page,
 * or shows a confirmation dialog. Each page built with newPage gets another task of this class as
 * its back action. Id 14 returns to the balance page. Id 16 matches no case, so it reaches default
 * and shows home. Server-backed pages either pass a page key and a handler to loadPage, or pass a
 * SessionService request to fetchIfIdle with a PaymentPanelUpdater that fills the new layout.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dorneto.livetranslator.SessionService;

import java.util.Objects;

public final class BillingPanelActionTask implements Runnable {
    /**
     * Selects the branch in run. Ids 0 to 15 each have their own case, and any other value shows
     * the home screen.
     */
    public final int actionId;
    public final BillingPanel host;

    public BillingPanelActionTask(BillingPanel panel, int id) {
        this.actionId = id;
        this.host = panel;
    }

    @Override
    public final void run() {
        int action = this.actionId;
        BillingPanel panel = this.host;
        switch (action) {
            case 0 -> panel.showSettlementDetail("PENDING_CONFIRMATION", null);
            case 1 -> panel.showSettlementDetail("SETTLED", null);
            // Runs backAction if one is set; when it is null this case does nothing.
            case 2 -> {
                Runnable runnable = panel.backAction;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
            }
            case 3 -> {
                // Both pages opened from here use id 14 as their back action, so going back leads
                // to the balance page rather than home.
                panel.newPage("充值套餐与协议", new BillingPanelActionTask(panel, 14));
                panel.loadPage("packages", BillingPanel.buildJson(), new QuoteResponseHandler(panel, 1));
            }
            case 4 -> {
                LinearLayout linearLayout = panel.newPage("最近充值订单", new BillingPanelActionTask(panel, 14));
                panel.loadPage("orders", BillingPanel.buildJson(), new PaymentPanelUpdater(panel, linearLayout, 4));
            }
            case 5 -> panel.showUsage(null);
            case 6 -> {
                LinearLayout linearLayout2 = panel.newPage("申请模型余额退款", new BillingPanelActionTask(panel, 14));
                panel.addText(linearLayout2, "消费预留与其他退款冻结部分不能重复申请；实际退款及分配来源由服务器计算。", 17);
                EditText editText = panel.addInput(linearLayout2, "希望退回的模型余额（元）", "", 32);
                // The input field is passed to the DispatchTask built for the preview button.
                panel.addButton(linearLayout2, "查看服务器退款预览", new DispatchTask(6, panel, editText));
            }
            case 7 -> panel.showRefundMenu();
            // The dialog is kept in panel.dialog. The negative button has no listener, so only the
            // positive button runs SessionClickListener with id 0.
            case 8 -> panel.dialog = new AlertDialog.Builder(panel.activity).setTitle("恢复上次已确认的开始请求？").setMessage("将重发上次已确认的请求并沿用原编号。若上次未被服务器受理，可能短暂预留资源后立即停止；不会采集声音或公开开播，实际费用以服务器为准。").setNegativeButton("暂不处理", null).setPositiveButton("核对并停止", new SessionClickListener(panel, 0)).show();
            // Same dialog pattern as case 8, but the positive button uses SessionClickListener id
            // 1.
            case 9 -> panel.dialog = new AlertDialog.Builder(panel.activity).setTitle("停止平台同传？").setMessage("停止接收新的语音输入，等待服务端核对用量。直播画面保持由直播入口控制。").setNegativeButton("继续同传", null).setPositiveButton("停止并结算", new SessionClickListener(panel, 1)).show();
            case 10 -> panel.showRefunds(false);
            case 11 -> panel.showRefunds(true);
            case 12 -> {
                LinearLayout linearLayout3 = panel.newPage("准备平台同传", new BillingPanelActionTask(panel, 16));
                panel.addText(linearLayout3, "本机默认不播放译声；直播声音仍由直播入口发送。平台同传启动不等于已经公开开播。", 18);
                SessionService sessionService = panel.service;
                // Throws NullPointerException when the panel has no service, before the
                // ActionConsumer is built.
                Objects.requireNonNull(sessionService);
                panel.fetchIfIdle(new ActionConsumer(sessionService, 1), new PaymentPanelUpdater(panel, linearLayout3, 2));
            }
            case 13 -> panel.showSettlement();
            case 14 -> {
                LinearLayout linearLayout4 = panel.newPage("模型余额", new BillingPanelActionTask(panel, 16));
                SessionService sessionService2 = panel.service;
                Objects.requireNonNull(sessionService2);
                panel.fetchIfIdle(new ActionConsumer(sessionService2, 0), new PaymentPanelUpdater(panel, linearLayout4, 1));
            }
            case 15 -> {
                LinearLayout linearLayout5 = panel.newPage("补款记录", new BillingPanelActionTask(panel, 16));
                panel.addText(linearLayout5, "读取失败时不能据此判断没有待补款。确认只处理所选账单，不会自动充值或重试其他账单。", 17);
                // These buttons reuse ids 0 and 1, which open the pending and settled detail
                // views.
                panel.addButton(linearLayout5, "待确认补款", new BillingPanelActionTask(panel, 0));
                panel.addButton(linearLayout5, "已结清补款", new BillingPanelActionTask(panel, 1));
            }
            default -> panel.showHome();
        }
    }
}
