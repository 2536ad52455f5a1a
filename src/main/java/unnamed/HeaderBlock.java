package unnamed;

import java.util.ArrayDeque;

/**
 * Header blocks received on a stream and not yet taken, oldest first.
 */
public final class HeaderBlock extends ArrayDeque<HeaderList> {
}
