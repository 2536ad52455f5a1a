/*
 * Builds one composite address pattern once, when the class is initialized. It nests combineAll
 * calls, which return chain patterns, and combineAny calls, which return choice patterns.
 * Preconditions.compileRegex turns the result into regex text, and that text is published as the
 * shared ADDRESS_PATTERN adapter.
 */
package unnamed;

import java.util.LinkedHashMap;

public abstract class AddressPatterns {
    public static final CallbackAdapter ADDRESS_PATTERN;

    static {
        // Four dot-separated groups, or a bracketed group of 'A'-'F', 'a'-'f' and ':' characters.
        EmptyMarker firstGroup = new EmptyMarker();
        // The dotted form grows left to right: each step wraps the previous chain with the next
        // repeated group and then a literal dot, so the fourth group gets no dot after it.
        ChainPattern first = TranslationRouteUtils.combineAll(new Repeat(firstGroup), new TextHolder("."));
        EmptyMarker secondGroup = new EmptyMarker();
        ChainPattern second = TranslationRouteUtils.combineAll(
                TranslationRouteUtils.combineAll(first, new Repeat(secondGroup)), new TextHolder("."));
        EmptyMarker thirdGroup = new EmptyMarker();
        ChainPattern third = TranslationRouteUtils.combineAll(
                TranslationRouteUtils.combineAll(second, new Repeat(thirdGroup)), new TextHolder("."));
        EmptyMarker fourthGroup = new EmptyMarker();
        ChainPattern dotted = TranslationRouteUtils.combineAll(third, new Repeat(fourthGroup));
        // The character choice is three nested combineAny calls seeded with an EmptyMarker, and
        // the whole choice is wrapped in one Repeat.
        ChoicePattern hexCharacter = TranslationRouteUtils.combineAny(
                TranslationRouteUtils.combineAny(
                        TranslationRouteUtils.combineAny(new EmptyMarker(), new CharSpan('A', 'F')),
                        new CharSpan('a', 'f')),
                new TextHolder(":"));
        Repeat hexGroup = new Repeat(hexCharacter);
        ChoicePattern address = TranslationRouteUtils.combineAny(dotted,
                TranslationRouteUtils.combineAll(
                        TranslationRouteUtils.combineAll(new TextHolder("["), hexGroup), new TextHolder("]")));
        // The adapter receives an empty group map.
        LinkedHashMap groups = new LinkedHashMap<>();
        // The compiled result exposes its regex text through the pattern field, which is cast to
        // String here.
        String pattern = (String) Preconditions.compileRegex(address, 1, false).pattern;
        ADDRESS_PATTERN = new CallbackAdapter(new RegexMatcher(pattern), groups);
    }
}
