/*
 * Keeps a short list that is used two ways: as a sliding window of readings that classifies the
 * bandwidth state from their trend, and as a flat list of name/value string pairs that removeKey
 * edits and snapshot copies into a HeaderList.
 */
package unnamed;

import java.util.ArrayList;

import kotlin.coroutines.Continuation;

public final class SampleWindow {
    public final ArrayList samples;
    /** Hears of each bandwidth sample. */
    public DeferredPoster listener;

    public SampleWindow() {
        this.samples = new ArrayList(20);
    }

    public HeaderList snapshot() {
        Object empty = HeaderList.EMPTY;
        // Every element must be a String, or toArray throws ArrayStoreException.
        String[] names = (String[]) samples.toArray(new String[0]);
        return new HeaderList(names);
    }

    public SampleWindow(ArrayList samples) {
        this.samples = samples;
    }

    public SampleWindow(DeferredPoster listener) {
        this.samples = new ArrayList();
        this.listener = listener;
    }

    public Object recordSample(long j, long j2, long j3, long j4, float f, Continuation continuation) {
        ArrayList arrayList = samples;
        arrayList.add(new Long(j));
        int size = arrayList.size();
        BandwidthState insufficient = BandwidthState.INSUFFICIENT;
        BandwidthState state = BandwidthState.UNKNOWN;
        // From the third reading on, the window holds three values, so two adjacent pairs are
        // compared; the oldest is then dropped, leaving two for the next call.
        if (3 <= size) {
            int last = arrayList.size() - 1;
            int i = 0;
            int rising = 0;
            while (i < last) {
                long value = ((Number) arrayList.get(i)).longValue();
                i++;
                if (value < ((Number) arrayList.get(i)).longValue()) {
                    rising++;
                }
            }
            // For example, 100, 150, 200 gives two rises and INSUFFICIENT; 200, 150, 100 gives
            // none and SUFFICIENT; a mixed trend stays UNKNOWN.
            if (rising == 2) {
                state = insufficient;
            } else if (rising == 0) {
                state = BandwidthState.SUFFICIENT;
            }
            arrayList.remove(0);
        }
        // An f of 95 or above forces INSUFFICIENT whatever the trend.
        BandwidthState reported = f >= 95.0f ? insufficient : state;
        // The sample goes back to the caller; nothing here delivers it (no stats listener exists).
        return new NetworkStats(j2, j, j3, f, reported, j2 * 8, j4);
    }

    public void removeKey(String myName) {
        int i = 0;
        while (true) {
            ArrayList arrayList = samples;
            if (i >= arrayList.size()) {
                return;
            }
            // Names sit at even indexes with their values after them; both are removed, and i is
            // held in place so the pair that shifted down is checked.
            if (myName.equalsIgnoreCase((String) arrayList.get(i))) {
                arrayList.remove(i);
                arrayList.remove(i);
                i -= 2;
            }
            i += 2;
        }
    }
}
