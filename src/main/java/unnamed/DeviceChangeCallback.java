/*
 * Watches for removed audio devices and stops the owner's output with an error when one of its two
 * chosen devices goes away.
 */
package unnamed;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;

/**
 * Stops the output when the chosen microphone or wired output device is unplugged.
 */
public final class DeviceChangeCallback extends AudioDeviceCallback {
    public final TranslationAudioOutput owner;

    public DeviceChangeCallback(TranslationAudioOutput owner) {
        this.owner = owner;
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        for (AudioDeviceInfo device : removedDevices) {
            // Devices are matched by id against both the owner's sinkDevice and its
            // preferredDevice.
            if (device.getId() == owner.sinkDevice.getId() || device.getId() == owner.preferredDevice.getId()) {
                owner.stopWithErrorOnMain("所选采音或有线送声设备未连接");
                // Returning after the first match calls the stop only once per callback.
                return;
            }
        }
    }
}
