/*
 * Passes AudioRecord routing changes on to the session's external output, which then checks the
 * routed device.
 */
package unnamed;

import android.media.AudioRecord;

import com.dorneto.livetranslator.SessionService;

public final class AudioRoutingListener implements AudioRecord.OnRoutingChangedListener {
	
	public final AudioRecord audioRecord;
    public final SessionService service;

    public AudioRoutingListener(SessionService service, AudioRecord audioRecord) {
        this.service = service;
        this.audioRecord = audioRecord;
    }

    @Override
    public void onRoutingChanged(AudioRecord record) {
        // Acts only while this listener's record is still the service's current one and capture is
        // on, so events from a replaced record are ignored.
        if (this.service.audioRecord == this.audioRecord && this.service.capturing) {
            this.service.externalOutput.checkRoutedDevice(this.audioRecord);
        }
    }
}
