package unnamed;

import com.dorneto.livetranslator.SessionService;

/**
 * Ends a ticket attachment fetch on the main thread. Kind 0 takes the fetched attachment over from
 * service.audioSource and hands it to the loader for preview; kind 1 reports the failure. Both
 * end the account operation; results for a login that has changed meanwhile are dropped (and the
 * attachment closed).
 */
public final class AttachmentResultTask implements Runnable {
    public final SessionService service;
    public final AudioEffectSet attachment;
    public final long epoch;
    public final String token;
    public final Exception error;
    public final MemberImageLoader loader;
    public final int kind;

    public AttachmentResultTask(SessionService service, AudioEffectSet attachment, long epoch, String token,
            MemberImageLoader loader) {
        this(service, attachment, epoch, token, null, loader, 0);
    }

    public AttachmentResultTask(SessionService service, long epoch, String token, Exception error, MemberImageLoader loader,
            int kind) {
        this(service, null, epoch, token, error, loader, kind);
    }

    private AttachmentResultTask(SessionService service, AudioEffectSet attachment, long epoch, String token,
            Exception error, MemberImageLoader loader, int kind) {
        this.service = service;
        this.attachment = attachment;
        this.epoch = epoch;
        this.token = token;
        this.error = error;
        this.loader = loader;
        this.kind = kind;
    }

    @Override
    public final void run() {
        SessionService service = this.service;
        AudioEffectSet taken = null;
        if (kind == 0) {
            synchronized (service) {
                // Only the attachment still parked on the service is taken; a newer one stays.
                if (service.audioSource == attachment) {
                    taken = attachment;
                    service.audioSource = null;
                }
            }
        }
        if (service.destroyed || !service.isCurrentSession(epoch, token)) {
            if (taken != null) {
                taken.close();
            }
            return;
        }
        service.status.accountBusy = false;
        service.publishStatus();
        if (kind == 0) {
            loader.loadPreview(taken != null, "附件已失效，请重新打开", taken);
        } else {
            loader.loadPreview(false, "附件读取失败：" + SessionService.errorMessage(error), null);
        }
    }
}
