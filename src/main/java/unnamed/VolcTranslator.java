/*
 * Adds nothing to DefaultTranslator; it only gives that behavior a distinct type.
 */
package unnamed;

public final class VolcTranslator extends DefaultTranslator {}
