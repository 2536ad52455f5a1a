package unnamed;

import java.util.Map;
import java.util.function.ToIntFunction;

/**
 * Integer sort keys, picked by kind: 2 the score of a question-category candidate, 3 the negated
 * count of a repeated question (most asked first), 4 and 5 the start and end of a text span.
 */
public final class SpanKeyExtractor implements ToIntFunction {
    public final int kind;

    public SpanKeyExtractor(int kind) {
        this.kind = kind;
    }

    @Override
    public final int applyAsInt(Object item) {
        switch (kind) {
            case 2:
                return (Integer) ((Map) item).get("score");
            case 3:
                return -((RepeatedQuestion) item).count;
            case 4:
                return ((TextSpan) item).start;
            default:
                return ((TextSpan) item).end;
        }
    }
}
