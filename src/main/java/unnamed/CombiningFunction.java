/*
 * Implements one two-argument Block whose behaviour is picked by the kind given at construction:
 * most kinds act as fold steps over coroutine context elements, and kinds 5 and 6 compare frames
 * by timestamp. The casts and getClass calls turn a wrong type into ClassCastException and a null
 * into NullPointerException before any work is done.
 */
package unnamed;

public final class CombiningFunction implements Block {
    public final int kind;

    public CombiningFunction(int i) {
        this.kind = i;
    }

    @Override
    public final Object apply(Object acc, Object kotlinContext) {
        int kind = this.kind;
        switch (kind) {
            // Joins elements into a comma-separated string: with acc "" and element A the result
            // is "A", then "A" and B give "A, B".
            case 0: {
                String acc2 = (String) acc;
                CoroutineContextElement element = (CoroutineContextElement) kotlinContext;
                acc2.getClass();
                element.getClass();
                return acc2.length() == 0 ? element.toString() : acc2 + ", " + element;
            }
            // Adds an element to a context: any existing entry with the same key is dropped first,
            // and a dispatcher found in the rest is pulled out and passed as the first constructor
            // argument of the outer CombinedContext.
            case 1: {
                CoroutineContext left = (CoroutineContext) acc;
                CoroutineContextElement element2 = (CoroutineContextElement) kotlinContext;
                left.getClass();
                element2.getClass();

                CoroutineContext remaining = left.minusKey(element2.getKey());
                if (remaining == EmptyContext.INSTANCE) {
                    return element2;
                }

                ByteStrings dispatcherKey = ByteStrings.dispatcherKey; // CoroutineDispatcher key
                CoroutineDispatcher dispatcher = (CoroutineDispatcher) remaining.get(dispatcherKey);
                if (dispatcher == null) {
                    return new CombinedContext(element2, remaining);
                }

                CoroutineContext minusDispatcher = remaining.minusKey(dispatcherKey);
                if (minusDispatcher == EmptyContext.INSTANCE) {
                    return new CombinedContext(dispatcher, element2);
                }

                return new CombinedContext(dispatcher, new CombinedContext(element2, minusDispatcher));
            }
            // Kinds 2 and 3 both fold by plain plus, so merging follows whatever rules the
            // context's plus applies.
            case 2: {
                CoroutineContext left2 = (CoroutineContext) acc;
                CoroutineContextElement element3 = (CoroutineContextElement) kotlinContext;
                return left2.plus(element3);
            }
            case 3: {
                CoroutineContext acc3 = (CoroutineContext) acc;
                CoroutineContextElement element4 = (CoroutineContextElement) kotlinContext;
                return acc3.plus(element4);
            }
            // Leaves the Boolean accumulator as it is; the element is only cast, so a non-element
            // throws ClassCastException.
            case 4: {
                Boolean value = (Boolean) acc;
                value.booleanValue();
                CoroutineContextElement element5 = (CoroutineContextElement) kotlinContext;
                return value;
            }
            case 5: {
                Frame a = (Frame) acc;
                Frame b = (Frame) kotlinContext;
                long aPx = a.info.timestamp;
                long bPx = b.info.timestamp;
                // Orders frames by ascending info.timestamp. Kinds 5 and 6 are identical
                // comparators.
                if (aPx < bPx) return -1;
                if (aPx > bPx) return 1;
                return 0;
            }
            case 6: {
                Frame a = (Frame) acc;
                Frame b = (Frame) kotlinContext;
                long aPx = a.info.timestamp;
                long bPx = b.info.timestamp;
                // Explicit comparisons rather than subtracting the timestamps keep the sign
                // correct even when the difference would overflow a long.
                if (aPx < bPx) return -1;
                if (aPx > bPx) return 1;
                return 0;
            }
            case 7: {
                CoroutineContextElement element6 = (CoroutineContextElement) kotlinContext;
                return acc;
            }
            case 8: {
                // Accepts only a null accumulator and always returns null.
                if (acc != null) {
                    throw new ClassCastException();
                }
                CoroutineContextElement element7 = (CoroutineContextElement) kotlinContext;
                return null;
            }
            default: {
                // Passes the SlotBuffer through unchanged for every element.
                SlotBuffer parent = (SlotBuffer) acc;
                CoroutineContextElement element8 = (CoroutineContextElement) kotlinContext;
                return parent;
            }
        }
    }
}
