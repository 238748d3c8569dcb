/*
 * Hands out blank images by name, each created on first request and cached under its key, with
 * "#down" appended for the pressed variant. registerIcons fills the size table and must run before
 * an image is first requested. An image made earlier keeps the 16-by-16 default, because the cache
 * is never refreshed.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.ImageIcon;

/**
 * The program's images by name. The art is a blank placeholder of the size its user needs: white,
 * grey for the pressed variant, and transparent for "Empty", the hidden cursor.
 */
final class IconRegistry {
    private static final HashMap icons = new HashMap();
    private static final HashMap sizes = new HashMap();

    /** Sets the size of each named image; any other name is 16 by 16. */
    public static void registerIcons() {
        sizes.put("splash", new int[] { 400, 200 });
        sizes.put("Activate", new int[] { 48, 48 });
        sizes.put("bar", new int[] { 8, 40 });
        sizes.put("button", new int[] { 32, 32 });
        sizes.put("display", new int[] { 8, 24 });
        sizes.put("timer", new int[] { 150, 24 });
        String[] large = { "LFInform", "LFQuestion", "LFWarn", "LFError", "btn_lib", "btn_file",
            "btn_blank", "btn_text", "btn_shape", "btn_draw" };
        for (int i = 0; i < large.length; i++) {
            sizes.put(large[i], new int[] { 32, 32 });
        }
    }

    public static ImageIcon getIcon(String name) {
        return image(name, name.equals("Empty") ? new Color(0, 0, 0, 0) : Color.white);
    }

    /** The pressed or selected variant. */
    public static ImageIcon downIcon(String name) {
        return image(name + "#down", Color.lightGray);
    }

    /**
     * Synchronized because both static maps are shared by all callers and HashMap does not guard
     * concurrent use.
     */
    private static synchronized ImageIcon image(String key, Color color) {
        ImageIcon icon = (ImageIcon) icons.get(key);
        if (icon == null) {
            // The part before "#" picks the size, so "button#down" is 32 by 32 like "button".
            int[] size = (int[]) sizes.get(key.split("#")[0]);
            if (size == null) size = new int[] { 16, 16 };
            BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(color);
            g.fillRect(0, 0, size[0], size[1]);
            g.dispose();
            icon = new ImageIcon(image);
            icons.put(key, icon);
        }
        return icon;
    }
}
