/*
 * Looks up UI strings in a single bundle and fills $1 and $2 placeholders. init must run before
 * any lookup, and it sets the language to "en" and the UiStrings bundle whatever language is
 * requested.
 */
import java.util.ResourceBundle;

final class Messages {
    private static String language;
    private static ResourceBundle bundle;

    public static void init(String requestedLanguage) {
        language = "en";
        bundle = new UiStrings();
    }

    public static String getLanguage() {
        return language;
    }

    public static String getString(String key) {
        try {
            // A missing key, or a lookup before init, is logged and yields an empty string instead
            // of throwing.
            return bundle.getString(key);
        } catch (Exception e) {
            ErrorLogger.logException(e);
            return "";
        }
    }

    public static String formatOne(String key, String arg1) {
        String text = getString(key);
        // Substitution is skipped on empty text, so a failed lookup stays empty.
        if (text.length() > 0) {
            text = CommonUtils.replaceAll(text, "$1", arg1);
        }
        return text;
    }

    public static String formatTwo(String key, String arg1, String arg2) {
        String text = getString(key);
        if (text.length() > 0) {
            text = CommonUtils.replaceAll(text, "$1", arg1);
            text = CommonUtils.replaceAll(text, "$2", arg2);
        }
        return text;
    }
}
