package unnamed;

import android.view.View;
import android.widget.AdapterView;

import com.dorneto.livetranslator.MainActivity;

/**
 * Spinner selection, chosen by kind: 0 sets the comment panel's reply filter and redraws the
 * list, 1 hands the position to a choice consumer, 2 rebuilds the target languages for the
 * selected provider.
 */
public final class ItemSelectListener implements AdapterView.OnItemSelectedListener {
    public final int kind;
    public final Object target;

    public ItemSelectListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (this.kind) {
            case 0: {
                LiveCommentPanel panel = (LiveCommentPanel) this.target;
                String filter = LiveCommentPanel.REPLY_STATES[position];
                // Reselecting the current filter keeps the list as it is.
                if (!filter.equals(panel.replyFilter)) {
                    panel.replyFilter = filter;
                    panel.refreshPublicView();
                }
                return;
            }
            case 1:
                ((ChoiceConsumer) this.target).accept(position);
                return;
            default:
                ((MainActivity) this.target).refreshTargetLanguage();
                return;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
