/*
 * Click listener whose kind chooses the action and whose target is cast to the type that action
 * needs. Kind 0 opens the panel's overflow menu, anchored on the clicked view. Kind 1 cancels
 * recognition and then shows import. Kind 2 dismisses a dialog, and any other kind runs a
 * NavigationTask. A target of the wrong type for its kind fails with ClassCastException only when
 * the view is clicked.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;
import android.widget.PopupMenu;

import com.dorneto.livetranslator.SessionService;

public final class ClickHandler2 implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickHandler2(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                LiveCommentPanel liveCommentPanel = (LiveCommentPanel) this.target;
                // A new menu is built on every click and replaces the panel's previous popupMenu
                // reference.
                liveCommentPanel.popupMenu = new PopupMenu(liveCommentPanel.activity, view);
                SessionService sessionService = liveCommentPanel.session;
                // The connection-settings and memory items appear only with developer config. The
                // frequent-issues and auto-reply items are always added. MenuActionListener
                // indexes 0 to 3 stay fixed per item whichever items are shown.
                if (sessionService.hasDeveloperConfig()) {
                    liveCommentPanel.popupMenu.getMenu().add("连接设置").setOnMenuItemClickListener(new MenuActionListener(liveCommentPanel, 0));
                }
                if (sessionService.hasDeveloperConfig()) {
                    liveCommentPanel.popupMenu.getMenu().add("本场记忆").setOnMenuItemClickListener(new MenuActionListener(liveCommentPanel, 1));
                }
                liveCommentPanel.popupMenu.getMenu().add("查看高频问题").setOnMenuItemClickListener(new MenuActionListener(liveCommentPanel, 2));
                liveCommentPanel.popupMenu.getMenu().add("本场自动回复").setOnMenuItemClickListener(new MenuActionListener(liveCommentPanel, 3));
                liveCommentPanel.popupMenu.show();
                return;
            case 1:
                ProductKnowledgeUi productKnowledgeUi = (ProductKnowledgeUi) this.target;
                productKnowledgeUi.cancelRecognition();
                productKnowledgeUi.showImport();
                return;
            case 2:
                ((Dialog) this.target).dismiss();
                return;
            default:
                ((NavigationTask) this.target).run();
                return;
        }
    }
}
