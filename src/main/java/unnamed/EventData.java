/*
 * Immutable pair of ints with value equality: equals matches both fields, hashCode combines them
 * and toString prints them as Event(data=…, bufferLength=…).
 */
package unnamed;

public final class EventData {

    public final int data;

    public final int bufferLength;

    public EventData(int data, int bufferLength) {
        this.data = data;
        this.bufferLength = bufferLength;
    }

    @Override
    public final boolean equals(Object other) {
        // The same reference is equal at once; any other type, including null, is never equal.
        if (this != other) {
            if (other instanceof EventData) {
                EventData event = (EventData) other;
                if (this.data == event.data) {
                    if (this.bufferLength == event.bufferLength) {
                        return true;
                    }
                }

                return false;
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        int dataHash = Integer.hashCode(this.data);
        int lengthHash = Integer.hashCode(this.bufferLength);
        // Integer.hashCode returns the int itself, so data=2 and bufferLength=5 give 2*31+5=67.
        return dataHash * 31 + lengthHash;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Event(data=").append(this.data).append(", ").append("bufferLength=").append(this.bufferLength).append(")");
        return sb.toString();
    }
}
