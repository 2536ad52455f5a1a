package unnamed;

/** Base of the provider translators; VolcTranslator takes it over unchanged. */
public class DefaultTranslator {
}
