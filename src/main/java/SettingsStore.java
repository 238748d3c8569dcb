/*
 * Keeps application settings in a static Properties object backed by a table of defaults. The file
 * is read into it and written back from it. Values not found in the loaded file fall through to
 * the defaults, so getters return a default until something overrides it. Booleans are stored as
 * the strings true and false.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Static state only; loadSettings should run before the getters are relied on for stored values.
 */
final class SettingsStore implements Constants, AppConstants {

    /** Loads the settings. Missing or unreadable files leave the defaults in place. */
    public static void loadSettings () throws Exception {
        // Attempt to read the file
        try {
            // A missing or unreadable file is swallowed, so the defaults stay in effect.
            FileInputStream inputStream = new FileInputStream(settingsPath);
            try {
                // Loaded keys override the defaults without removing them.
                settings.load(inputStream);
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {}
    }

    /** Saves all the settings. */
    public static void saveSettings () throws Exception {
        // Overwrites the whole file; store writes only the settings table, not the defaults behind
        // it.
        FileOutputStream outputStream = new FileOutputStream(settingsPath);
        try {
            settings.store(outputStream, "FluxTime Studio");
        } finally {
            outputStream.close();
        }
    }

    /** Retrieves a string. */
    public static String getSetting (String key) {
        // Returns the default when the key was never set or loaded, and null when no default
        // exists either.
        return settings.getProperty(key);
    }
    
    /** Stores a string. */
    public static void setSetting (String key, String value) {
        settings.setProperty(key, value);
    }
    
    /** Retrieves a boolean. */
    public static boolean getBooleanSetting (String key) {
        // Only the text true, in any letter case, gives true; a missing key or any other text
        // gives false.
        return Boolean.valueOf(settings.getProperty(key)).booleanValue();
    }
    
    /** Stores a boolean. */
    public static void setBooleanSetting (String key, boolean value) {
        settings.setProperty(key, new Boolean(value).toString());
    }

    // =========================================================================

    private static final String settingsPath = ".\\FT.ini";
    /**
     * Created in the static block with defaults behind it, so lookups fall back to those values.
     */
    private static Properties settings;
    private static Properties defaults = new Properties();

    
    static {
        defaults.setProperty("AskFPS", "false");
        defaults.setProperty("DefFPS", "25");
        defaults.setProperty("ResetShapeNew", "true");
        defaults.setProperty("AutoSave", "false");
        defaults.setProperty("AntiAlias", "true");
        defaults.setProperty("DefSelColor", COLOR_HEX_BLUE);
        defaults.setProperty("DX", "640");
        defaults.setProperty("DY", "480");
        // The defaults must be filled in before the settings table that wraps them is used.
        settings = new Properties(defaults);
    }
}
