/*
 * Pairs a language code with a display name; each constructor stores the two given strings as
 * passed.
 */
package unnamed;

public final class LanguageInfo {

    public final String code;

    public final String name;

    public LanguageInfo(String str, String str2) {
        this.code = str;
        String displayName = (String) LanguageDetector.languageNames.getOrDefault(str, "语言待确认");
        this.name = str2;
    }

    public LanguageInfo(String str, String str2, boolean z) {
        this.code = str;
        this.name = str2;
    }
}
