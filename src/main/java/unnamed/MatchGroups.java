/*
 * Read-only collection view over the groups of a regex Matcher held in holder.store, sized at the
 * group count plus one so that group 0, the whole match, is included.
 */
package unnamed;

import java.util.Iterator;
import java.util.Objects;
import java.util.regex.Matcher;

public final class MatchGroups extends kotlin.collections.AbstractCollection {
    public final FrameBuffers holder;

    public MatchGroups(FrameBuffers holder) {
        this.holder = holder;
    }

    @Override
    public int getSize() {
        return ((Matcher) holder.store).groupCount() + 1;
    }

    public final MatchGroup groupAt(int i) {
        Matcher matchResult = (Matcher) holder.store;
        IntRange progressionOf = LiveTranslatorUtils.progressionOf(matchResult.start(i), matchResult.end(i));
        // A group that took no part in the match has start -1, so it yields null.
        if (progressionOf.first < 0) {
            return null;
        }
        String group = matchResult.group(i);
        Objects.requireNonNull(group);
        return new MatchGroup(group, progressionOf);
    }

    @Override
    public boolean contains(Object obj) {
        if (obj == null ? false : !(obj instanceof MatchGroup)) {
            return false;
        }
        return super.contains((MatchGroup) obj);
    }

    @Override
    public boolean isEmpty() {
        // Never empty, since group 0 is always present.
        return false;
    }

    @Override
    public Iterator iterator() {
        // Iterates indices 0 through getSize()-1, mapping each through a CallbackDispatcher built
        // with this collection.
        IntRange indices = new IntRange(0, getSize() - 1);
        IteratorSource b = new IteratorSource(0, indices);
        CallbackDispatcher dispatcher = new CallbackDispatcher(5, this);
        return new MappedIterator(new MappedIterable(b, dispatcher));
    }
}
