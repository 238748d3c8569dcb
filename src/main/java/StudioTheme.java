/*
 * Metal theme that supplies a fixed grey and blue palette and, when its defaults are built,
 * localized option-pane button texts, custom option-pane icons and a few extra colors.
 * DefaultMetalTheme's color getters are overridden to return the fields below, and
 * addCustomEntriesToTable puts its entries after the superclass's so they replace any values it
 * set for the same keys.
 */
import javax.swing.UIDefaults;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.IconUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * Metal theme with the application's colors and option pane resources.
 *
 */
final class StudioTheme extends DefaultMetalTheme implements Constants {
    // --- Constants ------------------------------------
    // Constants for theme colors.
    private final ColorUIResource primary1 = new ColorUIResource(32, 32, 32);
    /**
     * Kept as ColorUIResource so Swing treats them as look-and-feel defaults that a later theme or
     * look-and-feel change may replace.
     */
    private final ColorUIResource primary2 = new ColorUIResource(160, 160, 180);
    private final ColorUIResource primary3 = new ColorUIResource(204, 204, 255);
    private final ColorUIResource secondary1 = new ColorUIResource(130, 130, 130);
    private final ColorUIResource secondary2 = new ColorUIResource(180, 180, 180);
    private final ColorUIResource secondary3 = new ColorUIResource(224, 224, 224);
    private final ColorUIResource textHighlight = new ColorUIResource(32, 32, 116);

    // --- Named theme ----------------------------------
    /**
     * Returns theme name.
     */
    public String getName() {
        return "FluxTime Studio Theme";
    }

    // --- Theme color definitions ----------------------
    protected ColorUIResource getPrimary1() {
        return primary1;
    }

    protected ColorUIResource getPrimary2() {
        return primary2;
    }

    protected ColorUIResource getPrimary3() {
        return primary3;
    }

    protected ColorUIResource getSecondary1() {
        return secondary1;
    }

    protected ColorUIResource getSecondary2() {
        return secondary2;
    }

    protected ColorUIResource getSecondary3() {
        return secondary3;
    }

    public ColorUIResource getTextHighlightColor() {
        return textHighlight;
    }

    public ColorUIResource getHighlightedTextColor() {
        // Selected text is drawn in the theme's white on the dark blue textHighlight background.
        return getWhite();
    }

    // --- Theme extended definitions -------------------
    /*
     * Sets up additional resources in the table on demand.
     */
    public void addCustomEntriesToTable(UIDefaults table) {
        super.addCustomEntriesToTable(table);
        // Get localized components
        table.put("OptionPane.titleText", Messages.getString("selectoption"));
        // These labels and the title above are read from Messages when the table is built, so they
        // follow the locale in effect at that moment.
        table.put("OptionPane.yesButtonText", Messages.getString("yes"));
        table.put("OptionPane.noButtonText", Messages.getString("no"));
        table.put("OptionPane.okButtonText", Messages.getString("ok"));
        table.put("OptionPane.cancelButtonText", Messages.getString("cancel"));
        // Get modified components
        table.put("OptionPane.informationIcon",
                new IconUIResource(IconRegistry.getIcon("LFInform")));
        // Like the information icon above, each icon is wrapped as IconUIResource so it is treated
        // as a look-and-feel default like the colors.
        table.put("OptionPane.questionIcon",
                new IconUIResource(IconRegistry.getIcon("LFQuestion")));
        table.put("OptionPane.warningIcon",
                new IconUIResource(IconRegistry.getIcon("LFWarn")));
        table.put("OptionPane.errorIcon",
                new IconUIResource(IconRegistry.getIcon("LFError")));
        // Trees get the shared dark grey background, the same color the file dialog uses behind
        // its preview.
        table.put("Tree.background",
                new ColorUIResource(DARK_GREY));
        table.put("TabbedPane.focus", secondary3);
    }
}
