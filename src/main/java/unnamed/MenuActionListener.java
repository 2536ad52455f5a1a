package unnamed;

import android.view.MenuItem;

public final class MenuActionListener
        implements MenuItem.OnMenuItemClickListener {
    public final int kind;
    public final LiveCommentPanel panel;

    public MenuActionListener(LiveCommentPanel liveCommentPanel, int kind) {
        this.kind = kind;
        this.panel = liveCommentPanel;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Kinds 0 to 2 each build one panel section. Any other kind runs PublicChatAction with 1
        // through runSafely. Every path returns true, so the click always counts as consumed.
        switch (this.kind) {
            case 0: {
                LiveCommentPanel liveCommentPanel = this.panel;
                liveCommentPanel.buildConnectionSettings();
                return true;
            }
            case 1: {
                LiveCommentPanel liveCommentPanel = this.panel;
                liveCommentPanel.buildContextMemorySection();
                return true;
            }
            case 2: {
                LiveCommentPanel liveCommentPanel = this.panel;
                liveCommentPanel.buildFrequentIssues();
                return true;
            }
        }
        LiveCommentPanel liveCommentPanel = this.panel;
        liveCommentPanel.runSafely(new PublicChatAction(liveCommentPanel, 1));
        return true;
    }
}
