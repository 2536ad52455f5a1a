package unnamed;

import java.util.function.BiFunction;

/** Merges two scores of the same subtitle break position: the stronger break wins. */
public final class ScoreMerger implements BiFunction {
    @Override
    public final Object apply(Object current, Object added) {
        return Math.max((Integer) current, (Integer) added);
    }
}
