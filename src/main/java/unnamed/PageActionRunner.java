/*
 * Runs one support-panel action, picked by an integer fixed at construction, against a shared
 * SupportPanel. Page cases call beginPage with a back action that is itself a new runner, so pages
 * link by action number: 0 shows the menu, 8 and 10 are hub pages, and the default builds the
 * report page. Cases 1, 5, 6 and 9 fetch data the same way: check the busy flag and session,
 * capture sessionEpoch, set busy, disable the content frame, then hand SessionService a
 * PanelResponseHandler whose TicketRenderer fills the new page. Case 3 opens a system document
 * picker to save the report.
 */
package unnamed;

import android.content.Intent;
import android.widget.LinearLayout;

import com.dorneto.livetranslator.MainActivity;
import com.dorneto.livetranslator.SessionService;

import java.util.Objects;

import org.json.JSONObject;

public final class PageActionRunner implements Runnable {
    /**
     * Selects the case in run; any value other than 0 to 10, negatives included, falls to the
     * default report page.
     */
    public final int actionId;
    public final SupportPanel page;

    public PageActionRunner(SupportPanel page, int actionId) {
        this.actionId = actionId;
        this.page = page;
    }

    @Override
    public void run() {
        int actionId = this.actionId;
        SupportPanel supportPanel = this.page;
        switch (actionId) {
            case 0:
                supportPanel.showMenu();
                return;
            case 1:
                // The back action is 10, so leaving this page returns to the refund hub; the page
                // is built before the busy and session check, and a failed check does not undo it.
                LinearLayout buildPageShell = supportPanel.beginPage("选择退款订单", new PageActionRunner(this.page, 10), false);
                SessionService sessionService = supportPanel.sessionService;
                // Throws NullPointerException when there is no session service, before busy or the
                // frame are touched.
                Objects.requireNonNull(sessionService);
                TicketRenderer ticketRenderer = new TicketRenderer(supportPanel, buildPageShell, 2);
                String str = supportPanel.boundAccountId;
                // A request already running or an invalid session for boundAccountId stops here
                // with a status message and leaves busy unchanged.
                if (supportPanel.busy || !supportPanel.isSessionValid(str)) {
                    supportPanel.setStatusMessage("请先登录，或等待当前操作完成。");
                    return;
                }
                // The epoch and account id are captured at dispatch time and handed to the
                // response handler together with the renderer.
                int i = supportPanel.sessionEpoch;
                supportPanel.busy = true;
                SupportPanel.setEnabledRecursive(supportPanel.contentFrame, false);
                supportPanel.statusView.setText("正在处理…");
                sessionService.loadAccountState(new PanelResponseHandler(supportPanel, str, i, ticketRenderer));
                return;
            case 2:
                supportPanel.showRefundProgress();
                return;
            case 3:
                // The draft fields are set before the picker opens; draftIndex holds the same 631
                // that is passed as the request code.
                supportPanel.draftNote = supportPanel.boundAccountId;
                supportPanel.draftContact = "";
                supportPanel.draftIndex = 631;
                MainActivity mainActivity = supportPanel.account.activity;
                Intent addCategory = new Intent("android.intent.action.CREATE_DOCUMENT").setType("application/json").addCategory("android.intent.category.OPENABLE");
                addCategory.putExtra("android.intent.extra.TITLE", "一苇-问题报告.json");
                // startActivityForResult throws ActivityNotFoundException when no app handles
                // CREATE_DOCUMENT; any exception here ends in a message to the user.
                try {
                    mainActivity.startActivityForResult(addCategory, 631);
                    return;
                } catch (Exception unused) {
                    String[] strArr = MainActivity.REGION_IDS;
                    mainActivity.showMessage("设备没有可用的文件保存器");
                    return;
                }
            case 4:
                // With no back action this does nothing; when showBack is set, the back action
                // runs only after the user confirms the dialog.
                Runnable runnable = supportPanel.backAction;
                if (runnable != null) {
                    if (supportPanel.showBack) {
                        supportPanel.showConfirmDialog("离开此页", "未提交的内容将被清除。", runnable);
                        return;
                    } else {
                        runnable.run();
                        return;
                    }
                }
                return;
            case 5:
                // Cases 5 and 6 both return to hub 8; unlike cases 1 and 6, this one goes through
                // submitAccountAction with a RequestHandler2.
                LinearLayout buildPageShell2 = supportPanel.beginPage("选择会员套餐", new PageActionRunner(this.page, 8), false);
                SessionService sessionService2 = supportPanel.sessionService;
                Objects.requireNonNull(sessionService2);
                TicketRenderer ticketRenderer2 = new TicketRenderer(supportPanel, buildPageShell2, 4);
                String str2 = supportPanel.boundAccountId;
                if (supportPanel.busy || !supportPanel.isSessionValid(str2)) {
                    supportPanel.setStatusMessage("请先登录，或等待当前操作完成。");
                    return;
                }
                int i2 = supportPanel.sessionEpoch;
                supportPanel.busy = true;
                SupportPanel.setEnabledRecursive(supportPanel.contentFrame, false);
                supportPanel.statusView.setText("正在处理…");
                sessionService2.submitAccountAction(new PanelResponseHandler(supportPanel, str2, i2, ticketRenderer2), new RequestHandler2(23));
                return;
            case 6:
                LinearLayout buildPageShell3 = supportPanel.beginPage("已有会员订单", new PageActionRunner(this.page, 8), false);
                // Refresh re-runs case 6, which rebuilds the whole page and issues a new request.
                supportPanel.addButton(buildPageShell3, "刷新订单列表", new PageActionRunner(this.page, 6));
                SessionService sessionService3 = supportPanel.sessionService;
                Objects.requireNonNull(sessionService3);
                TicketRenderer ticketRenderer3 = new TicketRenderer(supportPanel, buildPageShell3, 5);
                String str3 = supportPanel.boundAccountId;
                if (supportPanel.busy || !supportPanel.isSessionValid(str3)) {
                    supportPanel.setStatusMessage("请先登录，或等待当前操作完成。");
                    return;
                }
                int i3 = supportPanel.sessionEpoch;
                supportPanel.busy = true;
                SupportPanel.setEnabledRecursive(supportPanel.contentFrame, false);
                supportPanel.statusView.setText("正在处理…");
                sessionService3.loadAccountState(new PanelResponseHandler(supportPanel, str3, i3, ticketRenderer3));
                return;
            case 7:
                supportPanel.showNewTicket();
                return;
            case 8:
                // Hub page with no request: its buttons lead to cases 5 and 6, and back leads to
                // the menu.
                LinearLayout buildPageShell4 = supportPanel.beginPage("套餐与订单", new PageActionRunner(this.page, 0), false);
                supportPanel.addText(buildPageShell4, "先选套餐并确认协议，再生成待付款订单。付款结果以订单状态为准。", 18);
                supportPanel.addButton(buildPageShell4, "选择会员套餐", new PageActionRunner(this.page, 5));
                supportPanel.addButton(buildPageShell4, "查看已有订单", new PageActionRunner(this.page, 6));
                return;
            case 9:
                LinearLayout buildPageShell5 = supportPanel.beginPage("我的工单", new PageActionRunner(this.page, 0), false);
                supportPanel.addButton(buildPageShell5, "新建工单", new PageActionRunner(this.page, 7));
                // Refresh re-runs case 9, rebuilding this page from scratch.
                supportPanel.addButton(buildPageShell5, "刷新工单列表", new PageActionRunner(this.page, 9));
                SessionService sessionService4 = supportPanel.sessionService;
                Objects.requireNonNull(sessionService4);
                TicketRenderer ticketRenderer4 = new TicketRenderer(supportPanel, buildPageShell5, 1);
                String str4 = supportPanel.boundAccountId;
                if (supportPanel.busy || !supportPanel.isSessionValid(str4)) {
                    supportPanel.setStatusMessage("请先登录，或等待当前操作完成。");
                    return;
                }
                int i4 = supportPanel.sessionEpoch;
                supportPanel.busy = true;
                SupportPanel.setEnabledRecursive(supportPanel.contentFrame, false);
                supportPanel.statusView.setText("正在处理…");
                sessionService4.submitAccountAction(new PanelResponseHandler(supportPanel, str4, i4, ticketRenderer4), new RequestHandler2(21));
                return;
            case 10:
                LinearLayout buildPageShell6 = supportPanel.beginPage("会员退款", new PageActionRunner(this.page, 0), false);
                supportPanel.addText(buildPageShell6, "退款金额与申请条件由服务端核算。提交前会显示预览并再次确认。", 18);
                supportPanel.addButton(buildPageShell6, "选择订单申请退款", new PageActionRunner(this.page, 1));
                supportPanel.addButton(buildPageShell6, "查看退款进度", new PageActionRunner(this.page, 2));
                return;
            default:
                LinearLayout buildPageShell7 = supportPanel.beginPage("导出问题报告", new PageActionRunner(this.page, 0), false);
                supportPanel.addText(buildPageShell7, "报告包含软件版本、连接状态和本场运行摘要，供排查问题使用。导出前可查看内容，文件保存后由你决定是否交给客服。", 18);
                // An empty report (length 0) ends with a status message, leaving the page with
                // only its text and no buttons.
                JSONObject buildReport = supportPanel.sessionService.diagnosticReport();
                if (buildReport.length() == 0) {
                    supportPanel.setStatusMessage("暂时无法生成报告。");
                    return;
                }
                // The view button receives this report object; the save button goes to case 3.
                supportPanel.addButton(buildPageShell7, "查看报告内容", new SupportPanelActionTask(supportPanel, buildReport, 0));
                supportPanel.addButton(buildPageShell7, "保存报告文件", new PageActionRunner(this.page, 3));
                return;
        }
    }
}
