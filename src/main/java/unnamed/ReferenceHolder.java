package unnamed;

/**
 * The suspended read, write and connect continuations of one selectable socket, each waiting for
 * its interest to become ready; the property references read them through the static getters.
 */
public final class ReferenceHolder {
    public volatile Object readHandlerReference;
    public volatile Object writeHandlerReference;
    public volatile Object connectHandlerReference;

    public static Object getReadHandlerReference(ReferenceHolder holder) {
        return holder.readHandlerReference;
    }

    public static Object getWriteHandlerReference(ReferenceHolder holder) {
        return holder.writeHandlerReference;
    }

    public static Object connectHandlerReference(ReferenceHolder holder) {
        return holder.connectHandlerReference;
    }
}
