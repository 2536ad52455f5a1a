/*
 * Timer callbacks that act only while the service is not destroyed and both captured epochs still
 * match, so timers from an older session or connection do nothing. Kind 0, which also requires the
 * service not to be stopping, resets the reconnect budget and restarts audio capture.
 */
package unnamed;

import android.os.SystemClock;

import com.dorneto.livetranslator.SessionService;

/** Timer callbacks that act on the service only while its session and audio epochs still match. */
public final class SessionTimerTask implements Runnable { public final int kind; public final SessionCallbacks owner; public final long generation, revision;
public SessionTimerTask(SessionCallbacks owner, long generation, long revision, int kind) { this.kind=kind; this.owner=owner; this.generation=generation; this.revision=revision; }
@Override public final void run(){switch(kind){case 0:SessionCallbacks r=owner;if(!r.service.destroyed&&r.service.sessionEpoch==generation&&r.service.connectionEpoch==revision&&!r.service.stopping){ReconnectBudget durationState=r.service.reconnectBudget;durationState.lastAt=SystemClock.elapsedRealtime();durationState.attempts=0;r.service.restartAudioCapture(generation);}break;
default:SessionCallbacks owner=this.owner;if(!owner.service.destroyed&&owner.service.sessionEpoch==generation&&owner.service.connectionEpoch==revision){
    // Any other kind waits up to 15000 ms for output to drain when stopping, or else reports an
    // early connection end.
    if(owner.service.stopping)owner.service.awaitOutputDrain(generation,revision,SystemClock.elapsedRealtime()+15000);
    else SessionService.onTranslationError(owner.service,generation,revision,"同传连接提前结束",true);
}
}}}
