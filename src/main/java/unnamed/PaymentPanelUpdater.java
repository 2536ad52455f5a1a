/*
 * Renders one server JSON response into a billing panel's LinearLayout, choosing the layout by
 * mode: 0 shows the current session, 1 the wallet balances, 2 the selectable translation plans, 3
 * a page of ledger entries, and any other value the recharge orders. Each branch only appends rows
 * and buttons through the presenter. Each button carries a BillingPanelActionTask or a similar
 * task whose integer code picks the follow-up action. When a required array is missing, the branch
 * writes a message to the presenter's status view instead of adding rows.
 */
package unnamed;

import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentPanelUpdater implements Consumer {
   public final int mode;
   public final BillingPanel presenter;
   public final LinearLayout container;

   public PaymentPanelUpdater(BillingPanel presenter, LinearLayout container, int mode) {
      this.mode = mode;
      this.presenter = presenter;
      this.container = container;
   }

   @Override
   public final void accept(Object value) {
      int mode = this.mode;
      LinearLayout container = this.container;
      BillingPanel presenter = this.presenter;
      switch (mode) {
         case 0:
            JSONObject overview = (JSONObject) value;
            // The recovery notice and button come before the session block and are shown whether
            // or not a session exists.
            if (overview.optBoolean("pending_start")) {
               presenter.addText(container, "有一笔开始请求尚未确认。恢复将沿用原请求编号，核对并停止远端场次，不会自动录音或开播。", 18);
               presenter.addButton(container, "恢复未确认的开始请求", new BillingPanelActionTask(presenter, 8));
            }

            JSONObject session = overview.optJSONObject("session");
            // With no session, only a placeholder line is shown, and the summary and stop button
            // are skipped. The refresh and supplementary-record buttons below are still added.
            if (session == null) {
               presenter.addText(container, "当前没有已记录的平台同传场次。", 18);
            } else {
               String state = session.optString("state");
               StringBuilder summary = new StringBuilder();
               int stateIndex = -1;
               // The state string is first mapped to an index, then the index to a label. Unknown
               // or missing states (optString gives "") stay at -1 and get the default label. For
               // example, "DRAINING" becomes 1 and then the draining label.
               switch (state) {
                  case "RECONCILING":
                     stateIndex = 0;
                     break;
                  case "DRAINING":
                     stateIndex = 1;
                     break;
                  case "RESERVED":
                     stateIndex = 2;
                     break;
                  case "UNKNOWN":
                     stateIndex = 3;
                     break;
                  case "ACTIVE":
                     stateIndex = 4;
                     break;
                  case "CLOSED":
                     stateIndex = 5;
                     break;
               }

               String stateLabel;
               switch (stateIndex) {
                  case 0:
                     stateLabel = "费用与连接仍在核对，不能视为已结清";
                     break;
                  case 1:
                     stateLabel = "已停止输入，正在收尾";
                     break;
                  case 2:
                     stateLabel = "资源已预留，正在准备连接";
                     break;
                  case 3:
                     stateLabel = "本场结果待核对，请更新状态";
                     break;
                  case 4:
                     stateLabel = "平台同传运行中";
                     break;
                  case 5:
                     stateLabel = "本场连接已关闭；补款以钱包记录为准";
                     break;
                  default:
                     stateLabel = "状态未确认";
               }

               presenter.addText(container, summary.append(stateLabel).append("\n场次：").append(session.optString("id")).toString(), 18);
               StringBuilder charge = new StringBuilder();
               // The cap is read as a string and formatted by BillingPanel.formatMicros, so a
               // missing field reaches it as "".
               String maximumCharge = BillingPanel.formatMicros(session.optString("maximum_charge_micro"));
               presenter.addText(container, charge.append("本场最高扣费：¥").append(maximumCharge).toString(), 18);
               // Every state except CLOSED offers the stop button, including unknown states.
               if (!"CLOSED".equals(state)) {
                  presenter.addButton(container, "停止同传并请求结算", new BillingPanelActionTask(presenter, 9));
               }
            }

            presenter.addButton(container, "更新本场状态", new BillingPanelActionTask(presenter, 13));
            presenter.addButton(container, "查看补款记录", new BillingPanelActionTask(presenter, 15));
            break;
         case 1:
            JSONObject balances = (JSONObject) value;
            // Each pair holds a display label and the JSON key it reads.
            String[][] rows = new String[][]{new String[]{"可用余额", "available_micro"}, new String[]{"总余额", "balance_micro"}, new String[]{"消费预留", "held_micro"}, new String[]{"退款冻结", "refund_locked_micro"}};

            // The bound 4 is the rows array length, so adding a row means changing both.
            for (int row = 0; row < 4; ++row) {
               String[] entry = rows[row];
               String amount = balances.optString(entry[1]);
               String title = entry[0];
               presenter.addText(container, title + "：¥" + BillingPanel.formatMicros(amount), 19);
            }

            presenter.addText(container, "金额来自服务器。会员有效期与模型余额分别管理，预留和冻结金额暂不能再次使用。", 17);
            presenter.addButton(container, "充值套餐与协议", new BillingPanelActionTask(presenter, 3));
            presenter.addButton(container, "充值订单与付款结果", new BillingPanelActionTask(presenter, 4));
            presenter.addButton(container, "消费与充值明细", new BillingPanelActionTask(presenter, 5));
            presenter.addButton(container, "申请模型余额退款", new BillingPanelActionTask(presenter, 6));
            presenter.addButton(container, "退款进度与撤回", new BillingPanelActionTask(presenter, 7));
            presenter.addButton(container, "更新余额", new BillingPanelActionTask(presenter, 14));
            presenter.addButton(container, "查看补款记录", new BillingPanelActionTask(presenter, 15));
            break;
         case 2:
            JSONObject plans = (JSONObject) value;
            // New sessions are offered only when available is true and admission is exactly
            // "OPEN". Otherwise the branch shows a status message and a refresh button with action
            // 12.
            if (plans.optBoolean("available") && "OPEN".equals(plans.optString("admission"))) {
               JSONArray routes = plans.optJSONArray("routes");
               ArrayList routeList = new ArrayList();
               ArrayList labels = new ArrayList();
               if (routes != null) {
                  int routeIndex = 0;

                  for (int routeCount = routes.length(); routeIndex < routeCount; ++routeIndex) {
                     JSONObject route = routes.optJSONObject(routeIndex);
                     // A route is kept only when it is an object, is marked available, and
                     // BillingPanel.findComponent finds a "translation" component in it.
                     if (route != null && route.optBoolean("available") && BillingPanel.findComponent("translation", route) != null) {
                        routeList.add(route);
                        // The label gets the route's position in the filtered list, not in the raw
                        // array. For example, if routes[0] is dropped, routes[1] is labelled with
                        // index 0. This keeps labels and routeList aligned for the spinner.
                        String routeLabel = TranslationRouteUtils.buildRouteLabel(route, routeList.size() - 1);
                        labels.add(routeLabel);
                     }
                  }
               }

               if (routeList.isEmpty()) {
                  presenter.statusView.setText("暂无可开播的有效方案。");
               } else {
                  // Spinner items follow the order of routeList, so the listener can map a
                  // position to its route.
                  AdapterView spinner = presenter.addSpinner(container, "平台方案", labels);
                  int size = routeList.size();
                  // This vertical layout sits under the spinner. The listener receives it to show
                  // the chosen route's details.
                  LinearLayout details = new LinearLayout(presenter.activity);
                  details.setOrientation(1);
                  container.addView(details);
                  spinner.setOnItemSelectedListener(
                     new RouteSpinnerListener(presenter, routeList, details, plans)
                  );

                  // Each route whose route_id equals presenter.phone is selected, so the last
                  // match wins. If none matches, the spinner keeps its default position.
                  for (int selected = 0; selected < size; ++selected) {
                     JSONObject candidate = (JSONObject) routeList.get(selected);
                     String routeId = candidate.optString("route_id");
                     if (presenter.phone.equals(routeId)) {
                        spinner.setSelection(selected);
                     }
                  }
               }
            } else {
               presenter.statusView.setText("平台当前未开放新同传，请稍后更新。");
               presenter.addButton(container, "更新方案", new BillingPanelActionTask(presenter, 12));
            }
            break;
         case 3:
            JSONArray entries = ((JSONObject) value).optJSONArray("entries");
            // Without an entries array, no rows and no paging button are shown.
            if (entries == null) {
               presenter.statusView.setText("明细未读取，请重新更新。");
            } else {
               if (entries.length() == 0) {
                  presenter.addText(container, "本页没有明细。", 18);
               }

               int entryIndex = 0;

               for (int entryCount = entries.length(); entryIndex < entryCount; ++entryIndex) {
                  JSONObject item = entries.optJSONObject(entryIndex);
                  if (item != null) {
                     String kind = item.optString("kind");
                     StringBuilder line = new StringBuilder();
                     String kindLabel;
                     // Any kind other than PAYMENT or CONSUMPTION, including a missing one, is
                     // labelled as a refund.
                     if ("PAYMENT".equals(kind)) {
                        kindLabel = "充值";
                     } else if ("CONSUMPTION".equals(kind)) {
                        kindLabel = "模型消费";
                     } else {
                        kindLabel = "退款";
                     }

                     String prefix = line.append(kindLabel).append(" · ¥").toString();
                     String amountMicro = item.optString("amount_micro");
                     String amountText;
                     // Only an optional minus followed by an integer of at most 78 digits without
                     // leading zeros is accepted. It is converted from micro-units by moving the
                     // decimal point six places, so "1500000" shows as 1.5 and "-250000" as -0.25.
                     // Values like "1.5" or "007" show the unconfirmed text instead.
                     if (amountMicro != null && amountMicro.matches("-?(0|[1-9][0-9]{0,77})")) {
                        amountText = new BigDecimal(amountMicro).movePointLeft(6).stripTrailingZeros().toPlainString();
                     } else {
                        amountText = "未确认";
                     }

                     String text = prefix + amountText;
                     String createdAt = item.optString("created_at");
                     presenter.addText(container, text + "\n" + createdAt, 18);
                  }
               }

               // A page is treated as possibly having more entries when it holds exactly 50
               // entries and the last one is an object. The paging task receives the current page.
               if (entries.length() == 50 && entries.optJSONObject(49) != null) {
                  presenter.addButton(container, "读取更早明细", new DispatchTask(8, presenter, entries));
               }
            }
            break;
         default:
            JSONArray orders = ((JSONObject) value).optJSONArray("orders");
            if (orders == null) {
               presenter.statusView.setText("订单未读取，请重新更新。");
            } else {
               if (orders.length() == 0) {
                  presenter.addText(container, "暂无充值订单。", 18);
               }

               int orderIndex = 0;

               for (int orderCount = orders.length(); orderIndex < orderCount; ++orderIndex) {
                  JSONObject order = orders.optJSONObject(orderIndex);
                  if (order != null) {
                     String orderNo = order.optString("order_no");
                     StringBuilder orderLine = new StringBuilder();
                     // amount_cents is read with opt, so formatCents gets the raw value, which may
                     // be a number, a string or null.
                     String amountCents = BillingPanel.formatCents(order.opt("amount_cents"));
                     StringBuilder orderPrefix = orderLine.append(orderNo).append("\n¥").append(amountCents).append(" · ");
                     String orderStatus = order.optString("status");
                     String statusLabel;
                     // Unrecognised or missing statuses fall to the unconfirmed label.
                     switch (orderStatus) {
                        case "PAYMENT_CREATE_FAILED":
                           statusLabel = "付款信息创建失败";
                           break;
                        case "PAID":
                           statusLabel = "已付款";
                           break;
                        case "PENDING":
                           statusLabel = "待付款";
                           break;
                        case "CLOSED":
                           statusLabel = "已关闭";
                           break;
                        default:
                           statusLabel = "付款结果未确认";
                     }

                     presenter.addText(container, orderPrefix.append(statusLabel).toString(), 18);
                     // Each order's button carries that order's own JSON object.
                     presenter.addButton(container, "查看订单", new OrderActionTask(presenter, order, 1));
                  }
               }

               // The refresh button uses action 4, the same code as the order button in the
               // balances view.
               presenter.addButton(container, "更新订单", new BillingPanelActionTask(presenter, 4));
            }
      }
   }
}
