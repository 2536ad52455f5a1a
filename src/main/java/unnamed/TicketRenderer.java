/*
 * Renders support-panel JSON into a LinearLayout, choosing a layout by kind. Kind 0 shows one
 * ticket with its messages, attachments and action buttons. Kind 1 lists tickets, 2 lists paid
 * orders, 3 lists refund requests, 4 lists plans for sale, and any other kind lists membership
 * orders. Fields are read with optString, optLong and optJSONArray, so missing keys give empty
 * strings, zero or null rather than exceptions. Array entries that are not objects are skipped.
 * Each button wraps a task holding the helper and the relevant JSON, so a press can act on that
 * item.
 */
package unnamed;

import android.widget.LinearLayout;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TicketRenderer implements Consumer {

    public final SupportPanel helper;
    public final LinearLayout container;
    /**
     * Fixed at construction, so one instance always renders the same shape of input.
     */
    public final int kind;

    public TicketRenderer(SupportPanel helper, LinearLayout container, int kind) {
        this.kind = kind;
        this.helper = helper;
        this.container = container;
    }

    @Override
    public final void accept(Object input) {
        // Every branch casts input to JSONObject, so other input fails with ClassCastException.
        switch (kind) {
            case 0: {
                JSONObject ticket = (JSONObject) input;
            String ticketId = ticket.optString("id");
            helper.addText(
                    container,
                    SupportPanel.truncateText(80, ticket.optString("summary")),
                    22
            );
            helper.addText(
                    container,
                    "编号：" + SupportPanel.truncateText(96, ticket.optString("ticket_no"))
                            + "\n状态："
                            + SupportPanel.statusLabel(ticket.optString("status")),
                    16
            );

            JSONArray messages = ticket.optJSONArray("messages");
            // A one-element array, so UiTask can keep and move the paging start between presses.
            int[] currentVisibleStart = {0};

            LinearLayout messagesContainer = new LinearLayout(helper.activity);
            messagesContainer.setOrientation(LinearLayout.VERTICAL);
            container.addView(messagesContainer);

            UiTask renderMessagePage = new UiTask(
                    helper,
                    messages,
                    currentVisibleStart,
                    messagesContainer);
            // The same UiTask draws the first page now and becomes the older-records button's
            // action, sharing currentVisibleStart.
            renderMessagePage.run();
            // The button only appears above 20 messages, the count its label names; a null
            // messages array is still passed to UiTask.
            if (messages != null && messages.length() > 20) {
                helper.addButton(
                        container,
                        "查看更早的 20 条记录",
                        renderMessagePage);
            }

            JSONArray allAttachments = ticket.optJSONArray("attachments");
            int attachmentCount = allAttachments == null ? 0 : allAttachments.length();
            if (attachmentCount > 0) {
                // The header shows the count over 3, the same limit that hides the image picker at
                // 387.
                helper.addText(container, AppUtil.concatIntAndTwoStrings(attachmentCount, "已上传图片（", "/3）"), 18);
                for (int index = 0; index < attachmentCount; index++) {
                    JSONObject attachment = allAttachments.optJSONObject(index);
                    if (attachment == null) {
                        continue;
                    }
                    // Rounds bytes up to whole KB: 0 gives 0, 1 gives 1, 1024 gives 1, 1025 gives
                    // 2.
                    helper.addText(
                            container,
                            attachment.optString("media_type")
                                    + " · "
                                    + ((attachment.optLong("size_bytes") + 1023L) / 1024L)
                                    + " KB",
                            16
                    );
                    // Labels count from 1 by array index, so a skipped null entry leaves a gap in
                    // the numbering.
                    helper.addButton(
                            container,
                            "查看图片 " + (index + 1),
                            new ImageLoadTask(helper, ticketId, attachment)
                    );
                }
            }

            // Actions 0, 1 and 2 are offered unless the status is exactly CLOSED; refresh, action
            // 3, is added for every ticket.
            if (!"CLOSED".equals(ticket.optString("status"))) {
                helper.addButton(
                        container,
                        "补充说明",
                        new TicketActionTask(helper, ticketId, 0)
                );
                // The picker button is left out once 3 attachments exist.
                if (attachmentCount < 3) {
                    helper.addButton(
                            container,
                            "选择图片附件",
                            new TicketActionTask(helper, ticketId, 1)
                    );
                }
                helper.addButton(
                        container,
                        "关闭工单",
                        new TicketActionTask(helper, ticketId, 2)
                );
            }
            helper.addButton(
                    container,
                    "刷新工单",
                    new TicketActionTask(helper, ticketId, 3)
            );
            return;
        }
        case 1: {
                JSONObject response = (JSONObject) input;
                JSONArray tickets = response.optJSONArray("tickets");
                // A missing or empty list shows a placeholder line and adds no buttons.
                if (tickets == null || tickets.length() == 0) {
                    helper.addText(container, "暂无工单。", 18);
                    return;
                }
                for (int index = 0; index < tickets.length(); index++) {
                    JSONObject ticket = tickets.optJSONObject(index);
                    if (ticket == null) {
                        continue;
                    }
                    // Each ticket button passes that ticket's JSON with action 1.
                    helper.addButton(
                            container,
                            SupportPanel.truncateText(80, ticket.optString("summary"))
                                    + "\n"
                                    + SupportPanel.statusLabel(ticket.optString("status")),
                            new SupportPanelActionTask(helper, ticket, 1)
                    );
                }
                return;
            }
        case 2: {
                JSONObject response = (JSONObject) input;
                JSONArray orders = response.optJSONArray("orders");
                int paidCount = 0;
                if (orders != null) {
                    for (int index = 0; index < orders.length(); index++) {
                        JSONObject order = orders.optJSONObject(index);
                        // Only orders whose status is exactly PAID are listed.
                        if (order == null || !"PAID".equals(order.optString("status"))) {
                            continue;
                        }
                        paidCount++;
                        helper.addButton(
                                container,
                                order.optString("order_no")
                                        + " · ¥"
                                        + SupportPanel.formatCents(order.optLong("actual_paid_cents")),
                                new SupportPanelActionTask(helper, order, 2)
                        );
                    }
                }
                // Counts shown orders, not array length, so the placeholder also appears when
                // every order was filtered out.
                if (paidCount == 0) {
                    helper.addText(container, "当前没有可选择的已付款会员订单。", 18);
                }
                return;
            }
        case 3: {
                JSONObject response = (JSONObject) input;
                JSONArray refunds = response.optJSONArray("refunds");
                if (refunds == null || refunds.length() == 0) {
                    helper.addText(container, "暂无退款申请。", 18);
                    return;
                }
                for (int index = 0; index < refunds.length(); index++) {
                    JSONObject refund = refunds.optJSONObject(index);
                    if (refund == null) {
                        continue;
                    }
                    helper.addText(
                            container,
                            SupportPanel.statusLabel(refund.optString("status"))
                                    + " · ¥"
                                    + SupportPanel.formatCents(refund.optLong("requested_cents")),
                            20
                    );
                    helper.addText(
                            container,
                            "申请时间："
                                    + SupportPanel.truncateText(40, refund.optString("requested_at")),
                            16
                    );
                    if ("REVIEW".equals(refund.optString("status"))) {
                        // Only refunds still in REVIEW get a withdraw button, action 4, carrying
                        // the refund JSON.
                        helper.addButton(
                                container,
                                "撤回此申请",
                                new SupportPanelActionTask(helper, refund, 4)
                        );
                    }
                }
                return;
            }
        case 4: {
                JSONObject config = (JSONObject) input;
                JSONArray plans = config.optJSONArray("plans");
                if (plans == null) {
                    // A missing plans array sets a status message instead of adding text to the
                    // container.
                    helper.setStatusMessage("套餐信息不完整，请稍后重试。");
                    return;
                }
                int validPlans = 0;
                for (int index = 0; index < plans.length(); index++) {
                    JSONObject plan = plans.optJSONObject(index);
                    // enabled must be exactly Boolean.TRUE, so a string "true" is skipped. The
                    // price must also be a positive int.
                    if (plan == null
                            || !Boolean.TRUE.equals(plan.opt("enabled"))
                            || !(MembershipApiClient.isNonNegativeInt(plan.opt("price_cents")) && ((Number) plan.opt("price_cents")).longValue() > 0)) {
                        // The Number cast above runs only after isNonNegativeInt accepts the
                        // value, because && stops at the first false.
                        continue;
                    }

                    validPlans++;
                    // The button's task gets both the whole config and the chosen plan.
                    helper.addButton(
                            container,
                            SupportPanel.truncateText(80, plan.optString("display_name"))
                                    + " · ¥"
                                    + SupportPanel.formatCents(plan.optLong("price_cents")),
                            new JsonResultTask(helper, config, plan, 0)
                    );
                }
                // validPlans counts only plans that passed the filter, so the placeholder also
                // covers a list where none qualify.
                if (validPlans == 0) {
                    helper.addText(container, "暂无可购买的套餐。", 18);
                }
                return;
            }
        default: {
                // Reached for any kind outside 0 to 4.
                JSONObject response = (JSONObject) input;
                JSONArray orders = response.optJSONArray("orders");
                if (orders == null || orders.length() == 0) {
                    helper.addText(container, "暂无会员订单。", 18);
                    return;
                }
                for (int index = 0; index < orders.length(); index++) {
                    JSONObject order = orders.optJSONObject(index);
                    if (order == null) {
                        continue;
                    }
                    // Unlike kind 2 there is no status filter: every object entry gets a button
                    // with action 3, showing amount_cents.
                    helper.addButton(
                            container,
                            SupportPanel.truncateText(96, order.optString("order_no"))
                                    + "\n"
                                    + SupportPanel.statusLabel(order.optString("status"))
                                    + " · ¥"
                                    + SupportPanel.formatCents(order.optLong("amount_cents")),
                            new SupportPanelActionTask(helper, order, 3)
                    );
                }
            }
        }
    }
}
