package unnamed;

import android.content.SharedPreferences;
import android.util.Base64;

/**
 * The keyed store an AccountClient's channel names: values live in store (SharedPreferences, byte
 * values as Base64 text), sink writes one string value (committed at once when asked) and stream
 * hears flag changes. Every key is the store's scope followed by the caller's key.
 */
public final class ClientChannel {
    public final String scope;
    public final Store store;
    public final Store sink;
    public final StreamListener stream;

    public ClientChannel(String scope, SharedPreferences preferences, StreamListener stream) {
        this.scope = scope;
        this.store = new Store(preferences);
        this.sink = this.store;
        this.stream = stream;
    }

    public static final class Store {
        public final SharedPreferences preferences;

        public Store(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        public void putBytes(String key, byte[] value) {
            preferences.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).apply();
        }

        public void putString(String key, String value) {
            preferences.edit().putString(key, value).apply();
        }

        public void write(String key, String value, boolean commit) {
            SharedPreferences.Editor editor = preferences.edit().putString(key, value);
            if (commit) {
                editor.commit();
            } else {
                editor.apply();
            }
        }
    }
}
