package unnamed;

import java.util.function.ToLongFunction;

/**
 * Sort key for repeated questions: the most recently asked group comes first.
 */
public final class LongKeyExtractor implements ToLongFunction {
    @Override
    public long applyAsLong(Object item) {
        return -((RepeatedQuestion) item).latestAt;
    }
}
