package unnamed;

public interface BiCallback extends Callback2 {

    /**
     * Takes two untyped arguments and returns an untyped result.
     */
    Object apply(Object id0, Object t);
}
