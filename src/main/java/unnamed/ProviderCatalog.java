package unnamed;

/**
 * Target languages of the two bring-your-own-key translation providers, "qwen" (LiveTranslate)
 * and "volcengine" (AST). Each provider has a table of languages it can speak (voice plus
 * subtitles) and a table of subtitle-only languages; rows are {code, Chinese name}. Any provider
 * other than "volcengine" reads the qwen tables.
 */
public final class ProviderCatalog {
    public static final String[][] QWEN_VOICE = {
            {"en", "英语"}, {"zh", "中文"}, {"ja", "日语"}, {"ko", "韩语"}, {"fr", "法语"},
            {"de", "德语"}, {"es", "西班牙语"}, {"pt", "葡萄牙语"}, {"ru", "俄语"}, {"it", "意大利语"}
    };
    public static final String[][] QWEN_SUBTITLES = {
            {"yue", "粤语"}, {"id", "印度尼西亚语"}, {"vi", "越南语"}, {"th", "泰语"}, {"ar", "阿拉伯语"},
            {"hi", "印地语"}, {"el", "希腊语"}, {"tr", "土耳其语"}
    };
    /** AST speaks only English and Chinese; the other targets come as text, voiced by split TTS. */
    public static final String[][] VOLC_VOICE = {
            {"en", "英语"}, {"zh", "中文"}
    };
    public static final String[][] VOLC_SUBTITLES = {
            {"ja", "日语"}, {"es", "西班牙语"}, {"pt", "葡萄牙语"}, {"id", "印度尼西亚语"}, {"de", "德语"}, {"fr", "法语"}
    };

    public static String[][] languageTable(String provider, boolean voice) {
        if ("volcengine".equals(provider)) {
            return voice ? VOLC_VOICE : VOLC_SUBTITLES;
        }
        return voice ? QWEN_VOICE : QWEN_SUBTITLES;
    }

    public static String[] find(String provider, String code) {
        for (int i = 0; i < 2; i++) {
            for (String[] language : languageTable(provider, i == 0)) {
                if (language[0].equals(code)) {
                    return language;
                }
            }
        }
        return null;
    }

    public static boolean supportsTargetLanguage(String provider, String code) {
        return find(provider, code) != null;
    }

    public static boolean supportsSpeechOutput(String provider, String code) {
        for (String[] language : languageTable(provider, true)) {
            if (language[0].equals(code)) {
                return true;
            }
        }
        return false;
    }

    /** The Chinese name, or the code itself when the provider does not list it. */
    public static String findLanguageName(String provider, String code) {
        String[] language = find(provider, code);
        return language != null ? language[1] : String.valueOf(code);
    }
}
