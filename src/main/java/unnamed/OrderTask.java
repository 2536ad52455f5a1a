/*
 * Holds two deferred UI actions in untyped fields, which run() casts back according to kind. Kind
 * 0 opens an entry editor for a product knowledge group unless the group is full. Kind 1 checks
 * the agreement state and then asks the user to confirm creating an order. The field meanings
 * differ per kind, so a constructor must match the branch that reads them.
 */
package unnamed;

import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderTask implements Runnable {
    public final int kind;
    public final Object owner;
    /**
     * Its type depends on kind, as with second to fifth: kind 0 uses it for the entry array, kind
     * 1 for the one-element agreed flag.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final String tag;
    public final Object fifth;

    public OrderTask(ProductKnowledgeUi owner, JSONArray first, String[] second, String[] third, int[] fourth, String tag, Runnable[] fifth) {
        this.kind = 0;
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.tag = tag;
        this.fifth = fifth;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ProductKnowledgeUi productKnowledgeUi = (ProductKnowledgeUi) this.owner;
                JSONArray entries = (JSONArray) this.first;
                String[] names = (String[]) this.second;
                String[] values = (String[]) this.third;
                int[] disableScale = (int[]) this.fourth;
                Runnable[] runnableArr = (Runnable[]) this.fifth;
                // At 100 entries the add is refused, so a group holds at most 100.
                if (entries.length() >= 100) {
                    productKnowledgeUi.showToast("每组最多 100 条");
                    return;
                } else {
                    // The editor gets index -1 and only the first element of runnableArr, along
                    // with the group data and the tag.
                    productKnowledgeUi.runGuarded(new EntryEditDialog(productKnowledgeUi, -1, entries, names, values, disableScale, runnableArr[0], this.tag));
                    return;
                }
            default:
                SupportPanel panel = (SupportPanel) this.owner;
                boolean[] agreed = (boolean[]) this.first;
                CheckBox chReceipt = (CheckBox) this.second;
                JSONObject offer = (JSONObject) this.third;
                ArrayList arrayList = (ArrayList) this.fourth;
                Spinner spinner = (Spinner) this.fifth;
                // Both checks must pass: agreed[0], a one-element array whose value can change
                // after this task is built, and the checked checkbox.
                if (agreed[0] && chReceipt.isChecked()) {
                    // The confirm text shows the display name cut by truncateText with 80 and the
                    // price formatted from cents; on confirm, DispatchTask3 kind 5 receives the
                    // offer, list, spinner and tag.
                    panel.showConfirmDialog("生成订单", "套餐：" + SupportPanel.truncateText(80, offer.optString("display_name")) + "\n金额：¥" + SupportPanel.formatCents(offer.optLong("price_cents")) + "\n生成后仍需自行付款。", new DispatchTask3(panel, offer, arrayList, spinner, this.tag, 5));
                    return;
                } else {
                    panel.setStatusMessage("请先打开阅读协议，再勾选同意。");
                    return;
                }
        }
    }

    public OrderTask(SupportPanel supportPanel, boolean[] agreed, CheckBox checkBox, JSONObject jSONObject, ArrayList arrayList, Spinner spinner, String str) {
        this.kind = 1;
        this.owner = supportPanel;
        this.first = agreed;
        this.second = checkBox;
        this.third = jSONObject;
        this.fourth = arrayList;
        this.fifth = spinner;
        this.tag = str;
    }
}
