/*
 * Pairs a named resource with its URL and loads its bytes on request, recording progress in
 * loadState.
 */
import java.net.URL;
import java.util.ArrayList;

final class ResourceEntry {
    public static final byte STATE_UNLOADED = 0;
    public static final byte STATE_LOADING = 1;
    public static final byte STATE_LOADED = 2;
    private URL url;
    public byte loadState;
    public String name;
    public byte[] data;
    public ArrayList entries;

    public ResourceEntry(String name, URL url) {
        this.name = name;
        this.url = url;
    }

    public void load() {
        // The state stays at loading if the fetch returns null. An exception goes to the fatal
        // handler without the state ever being set to loaded.
        this.loadState = STATE_LOADING;
        try {
            this.data = ClipLibrary.fetchBytes(this.url, false);
            if (this.data != null) {
                this.loadState = STATE_LOADED;
            }
        } catch (Exception e) {
            ErrorLogger.handleFatal(e);
        }
    }
}
