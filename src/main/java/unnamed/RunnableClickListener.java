package unnamed;

import android.view.View;

/**
 * Click listener that runs its Runnable on each click. Every kind value, 0 through 6 and the
 * default, takes the same branch, so kind is stored but does not change what a click does. Nothing
 * here checks for a null action, and the Runnable runs on whatever thread delivers the click.
 */
public final class RunnableClickListener implements View.OnClickListener {
    public final int kind;
    public final Runnable action;

    public RunnableClickListener(Runnable run, int i) {
        this.kind = i;
        this.action = run;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.action.run();
                return;
            case 1:
                this.action.run();
                return;
            case 2:
                this.action.run();
                return;
            case 3:
                this.action.run();
                return;
            case 4:
                this.action.run();
                return;
            case 5:
                this.action.run();
                return;
            case 6:
                this.action.run();
                return;
            default:
                this.action.run();
                return;
        }
    }
}
