/*
 * Finishes a request for a member's image. If the member at the stored index is no longer the
 * current account, the preview is closed and nothing else happens. If a preview should be shown, a
 * new thread runs ImageTask with it. Otherwise the preview is closed, busy is cleared and the
 * message is shown.
 */
package unnamed;

public final class MemberImageLoader {
    public final String memberId;
    public final int memberIndex;
    public final String previewPath;
    public final SupportPanel session;

    public MemberImageLoader(int memberIndex, SupportPanel session, String memberId, String previewPath) {
        this.session = session;
        this.memberId = memberId;
        this.memberIndex = memberIndex;
        this.previewPath = previewPath;
    }

    public final void loadPreview(boolean showPreview, String message, final AudioEffectSet preview) {
        final SupportPanel session = this.session;
        final int index = this.memberIndex;
        final String memberId = this.memberId;
        // A stale result leaves busy and the status message untouched.
        if (!session.isCurrentAccount(index, memberId)) {
            if (preview != null) {
                preview.close();
            }
            return;
        }
        if (showPreview && preview != null) {
            // The preview is not closed on this path; it is passed to the task on the new thread.
            new Thread(new ImageTask(session, preview, memberId, index, this.previewPath, 2), "member-image-preview").start();
            return;
        }
        if (preview != null) {
            preview.close();
        }
        session.busy = false;
        session.setStatusMessage(message);
    }
}
