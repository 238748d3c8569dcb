/*
 * Shows a modal settings dialog. Each time it opens, it loads stored preferences into pairs or
 * groups of radio buttons, and it writes them back only when OK is pressed. The constructor builds
 * the layout once. show() refreshes the controls from SettingsStore and clears accepted.
 * actionPerformed handles the measure, OK, Cancel and Help buttons. Because the dialog is modal,
 * show() returns only after the dialog is hidden, so callers read isAccepted() afterwards. A
 * measured frame rate lives only in defaultFps until OK stores it.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

/**
 * The implemented constant interfaces supply COLOR_HEX_BLUE and MILLIS_PER_SECOND, which are used
 * unqualified below.
 */
final class SettingsDialog extends JDialog implements Constants, ServerConstants, ActionListener {
	/**
	 * Every message key used here starts with this prefix: "t" for the title and "l.N" for the
	 * option texts.
	 */
	private static final String keyPrefix = "D.st.";
	/**
	 * The hex string is parsed as base 16. The result is both the custom radio's text color and
	 * the color saved whenever the custom radio is chosen.
	 */
	private final Color customColor = new Color(Integer.parseInt(COLOR_HEX_BLUE, 16));

	/**
	 * Each setting uses two or more of these radios joined in a ButtonGroup, so exactly one of
	 * them is selected after show().
	 */
	private OptionRadio resetShapeOn, resetShapeOff,
	                    askFpsRadio, defFpsRadio, autoSaveOff,
	            		autoSaveOn, noColorRadio, blackRadio,
	            		whiteRadio, redRadio, greenRadio, customColorRadio,
	            		antiAliasOn, antiAliasOff;
	private HeaderLabel resetShapeLabel, askFpsLabel, autoSaveLabel,
	                    colorLabel, antiAliasLabel;
	private StyledButton fpsMeasureButton;
	private JPanel optionsPanel;
	private JButton okButton, cancelButton, helpButton;
	/**
	 * Holds the default frame rate as text. show() loads it, the measure dialog may replace it,
	 * and OK saves it.
	 */
	private String defaultFps;
	/**
	 * Becomes true only when OK is pressed during the current showing.
	 */
	private boolean accepted;
	
	public boolean isAccepted() {
		return accepted;
	}
	
	/**
	 * The third argument makes the dialog modal, which is what makes show() block.
	 */
	public SettingsDialog(Frame frame) {
		super(frame, Messages.formatOne(keyPrefix+"t", "FluxTime Studio"), true);

		buildComponents();

		// Enter presses OK from anywhere in the dialog.
		getRootPane().setDefaultButton(okButton);
	}
	
	/**
	 * Reloads every control from the store on each showing, so edits discarded by Cancel never
	 * reappear.
	 */
	public void show() {
		String s;

		final boolean resetShape = SettingsStore.getBooleanSetting("ResetShapeNew");
		resetShapeOn.setSelected(resetShape);
		resetShapeOff.setSelected(!resetShape);

		final boolean askFps = SettingsStore.getBooleanSetting("AskFPS");
		askFpsRadio.setSelected(askFps);		
		defFpsRadio.setSelected(!askFps);
		defaultFps = SettingsStore.getSetting("DefFPS");
		// Replaces the placeholder "25" set in buildComponents with the stored rate.
		defFpsRadio.setText(Messages.formatOne(keyPrefix+"l.10", defaultFps));

		final boolean autoSave = SettingsStore.getBooleanSetting("AutoSave");
		autoSaveOff.setSelected(!autoSave);		
		autoSaveOn.setSelected(autoSave);

		// The stored value is either "none" or a hex RGB string. For example, "ff0000" parses to
		// 0xFF0000, which equals Color.red, so the red radio is chosen. Any other parsed color
		// selects the custom radio.
		s = SettingsStore.getSetting("DefSelColor");
		if (s.equals("none")) {
			noColorRadio.setSelected(true);
		} else {
			final Color c = new Color(Integer.parseInt(s,16));
			if (c.equals(Color.black)) {
				blackRadio.setSelected(true);
			} else if (c.equals(Color.white)) {
				whiteRadio.setSelected(true);
			} else if (c.equals(Color.red)) {
				redRadio.setSelected(true);
			} else if (c.equals(Color.green)) {
				greenRadio.setSelected(true);
			} else {
				customColorRadio.setSelected(true);
			}
		}
		
		final boolean antiAlias = SettingsStore.getBooleanSetting("AntiAlias");
		antiAliasOn.setSelected(antiAlias);
		antiAliasOff.setSelected(!antiAlias);
		
		// Scrolls the options back to the top-left corner so every showing starts at the first
		// setting.
		optionsPanel.scrollRectToVisible(new Rectangle(0,0,1,1));

		// Cleared before showing, so closing through Cancel or the window frame leaves it false.
		accepted = false;

		super.show();
	}

	/**
	 * Identifies the pressed button by comparing the event source with each stored button
	 * reference.
	 */
	public void actionPerformed(ActionEvent event) {
		if (event.getSource() == fpsMeasureButton) {
			final FramerateDialog framerateDialog = AppServices.getFramerateDialog();
			CommonUtils.centerOn(framerateDialog, this);
			framerateDialog.show();
			if (framerateDialog.isConfirmed()) {
				// The rate is MILLIS_PER_SECOND divided by the measured frame delay, truncated to
				// an int. With a value of 1000 and a 40 ms delay this gives 25, and a 30 ms delay
				// gives 33. Only the label and field change here; nothing is stored until OK.
				defaultFps = Integer.toString((int)(MILLIS_PER_SECOND/framerateDialog.getFrameDelay()));
				defFpsRadio.setText(Messages.formatOne(keyPrefix+"l.10", defaultFps));
			}
		} else if (event.getSource() == okButton) {
			// Only the "on" radio of each pair is read, because the ButtonGroup makes the other
			// radio its opposite.
			SettingsStore.setBooleanSetting("ResetShapeNew", resetShapeOn.isSelected());

			if (noColorRadio.isSelected()) {
				SettingsStore.setSetting("DefSelColor", "none");
			} else {
				// Starts from the custom color, so it stays the value when none of the four named
				// colors is selected.
				Color c = customColor;
				if (blackRadio.isSelected()) {
					c = Color.black;
				} else if (whiteRadio.isSelected()) {
					c = Color.white;
				} else if (redRadio.isSelected()) {
					c = Color.red;
				} else if (greenRadio.isSelected()) {
					c = Color.green;
				}
				SettingsStore.setSetting("DefSelColor", CommonUtils.colorToHex(c));
			}

			SettingsStore.setBooleanSetting("AskFPS", askFpsRadio.isSelected());
			// Saved whether or not the ask-each-time option is chosen.
			SettingsStore.setSetting("DefFPS", defaultFps);
			SettingsStore.setBooleanSetting("AutoSave", autoSaveOn.isSelected());
			SettingsStore.setBooleanSetting("AntiAlias", antiAliasOn.isSelected());

			accepted = true;
			// Hiding the dialog ends the blocking show() call and returns control to the caller.
			setVisible(false);
		} else if (event.getSource() == cancelButton) {
			// Leaves accepted false and writes nothing to the store.
			setVisible(false);
		} else if (event.getSource() == helpButton) {
			CommonUtils.openHelpPage("dSettings.htm");
		}
	}

	/**
	 * Creates every control and panel once. The order of the add calls on optionsPanel fixes the
	 * row order on screen.
	 */
	private void buildComponents() {
		// resetShapeLabel
		resetShapeLabel = new HeaderLabel(this, Messages.getString(keyPrefix+"l.5"));
		// resetShapeOn
		resetShapeOn = new OptionRadio(this, Messages.getString(keyPrefix+"l.6"));
		// resetShapeOff
		resetShapeOff = new OptionRadio(this, Messages.getString(keyPrefix+"l.7"));
		// resetShapeGroup
		final ButtonGroup resetShapeGroup = new ButtonGroup();
		resetShapeGroup.add(resetShapeOn);
		resetShapeGroup.add(resetShapeOff);

		// askFpsLabel
		askFpsLabel = new HeaderLabel(this, Messages.getString(keyPrefix+"l.8"));
		// askFpsRadio
		askFpsRadio = new OptionRadio(this, Messages.getString(keyPrefix+"l.9"));
		// defFpsRadio
		defFpsRadio = new OptionRadio(this, Messages.formatOne(keyPrefix+"l.10", "25"));
		// fpsMeasureButton
		fpsMeasureButton = new StyledButton(this, Messages.getString(keyPrefix+"l.4"));
		fpsMeasureButton.addActionListener(this);
		// askFpsGroup
		final ButtonGroup askFpsGroup = new ButtonGroup();
		askFpsGroup.add(askFpsRadio);
		askFpsGroup.add(defFpsRadio);
		// panel with defFpsRadio and fpsMeasureButton
		JPanel defFpsPanel = new JPanel();
		// Places the default-rate radio and the measure button side by side on one row with a
		// 10-pixel gap.
		defFpsPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		defFpsPanel.setLayout(new BoxLayout(defFpsPanel, BoxLayout.X_AXIS));
		defFpsPanel.add(defFpsRadio);
		defFpsPanel.add(Box.createRigidArea(new Dimension(10,0)));
		defFpsPanel.add(fpsMeasureButton);
		
		// autoSaveLabel
		autoSaveLabel = new HeaderLabel(this, Messages.getString(keyPrefix+"l.11"));
		// autoSaveOff
		autoSaveOff = new OptionRadio(this, Messages.getString(keyPrefix+"l.12"));
		// autoSaveOn
		autoSaveOn = new OptionRadio(this, Messages.getString(keyPrefix+"l.13"));
		// autoSaveGroup
		final ButtonGroup autoSaveGroup = new ButtonGroup();
		autoSaveGroup.add(autoSaveOff);
		autoSaveGroup.add(autoSaveOn);

		// colorLabel
		colorLabel = new HeaderLabel(this, Messages.getString(keyPrefix+"l.14"));
		// red
		redRadio = new OptionRadio(this, Messages.getString(keyPrefix+"l.15"));
		// green
		greenRadio = new OptionRadio(this, Messages.getString(keyPrefix+"l.16"));
		// customColor
		customColorRadio = new OptionRadio(this, Messages.getString(keyPrefix+"l.17"));
		// black
		blackRadio = new OptionRadio(this, Messages.getString(keyPrefix+"l.18"));
		// white
		whiteRadio = new OptionRadio(this, Messages.getString(keyPrefix+"l.19"));
		// none
		noColorRadio = new OptionRadio(this, Messages.getString(keyPrefix+"l.20"));
		// set colors
		redRadio.setForeground(Color.red);
		greenRadio.setForeground(Color.green);
		customColorRadio.setForeground(customColor);
		blackRadio.setForeground(Color.black);
		whiteRadio.setForeground(Color.white);
		noColorRadio.setForeground(Color.gray);
		// colorGroup
		final ButtonGroup colorGroup = new ButtonGroup();
		colorGroup.add(redRadio);
		colorGroup.add(greenRadio);
		colorGroup.add(customColorRadio);
		colorGroup.add(blackRadio);
		colorGroup.add(whiteRadio);
		colorGroup.add(noColorRadio);
		// colorPanel
		final JPanel colorPanel = new JPanel();
		colorPanel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		colorPanel.setLayout(new BoxLayout(colorPanel, BoxLayout.X_AXIS));
		colorPanel.add(redRadio);
		colorPanel.add(Box.createRigidArea(new Dimension(5,0)));
		colorPanel.add(greenRadio);
		colorPanel.add(Box.createRigidArea(new Dimension(5,0)));
		colorPanel.add(customColorRadio);
		colorPanel.add(Box.createRigidArea(new Dimension(5,0)));
		colorPanel.add(whiteRadio);
		colorPanel.add(Box.createRigidArea(new Dimension(5,0)));
		colorPanel.add(blackRadio);
		colorPanel.add(Box.createHorizontalGlue());

		// antiAliasLabel
		antiAliasLabel = new HeaderLabel(this, Messages.getString(keyPrefix+"l.21"));
		// antiAliasOn
		antiAliasOn = new OptionRadio(this, Messages.getString(keyPrefix+"l.22"));
		// antiAliasOff
		antiAliasOff = new OptionRadio(this, Messages.getString(keyPrefix+"l.23"));
		// antiAliasGroup
		final ButtonGroup antiAliasGroup = new ButtonGroup();
		antiAliasGroup.add(antiAliasOn);
		antiAliasGroup.add(antiAliasOff);

		// optionsPanel
		optionsPanel = new JPanel();
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// Sets a single column with as many rows as needed and a 4-pixel gap. Every cell gets the
		// height of the tallest one, so each 1x1 rigid area becomes a blank spacer row of full
		// height.
		optionsPanel.setLayout(new GridLayout(0,1,0,4));
		optionsPanel.add(Box.createRigidArea(new Dimension(1,1)));
		optionsPanel.add(resetShapeLabel);
		optionsPanel.add(resetShapeOn);
		optionsPanel.add(resetShapeOff);
		optionsPanel.add(Box.createRigidArea(new Dimension(1,1)));
		optionsPanel.add(autoSaveLabel);
		optionsPanel.add(autoSaveOff);
		optionsPanel.add(autoSaveOn);
		optionsPanel.add(Box.createRigidArea(new Dimension(1,1)));
		optionsPanel.add(askFpsLabel);
		optionsPanel.add(askFpsRadio);
		optionsPanel.add(defFpsPanel);
		optionsPanel.add(Box.createRigidArea(new Dimension(1,1)));
		optionsPanel.add(colorLabel);
		optionsPanel.add(colorPanel);
		optionsPanel.add(noColorRadio);
		optionsPanel.add(Box.createRigidArea(new Dimension(1,1)));
		optionsPanel.add(antiAliasLabel);
		optionsPanel.add(antiAliasOn);
		optionsPanel.add(antiAliasOff);

		// options
		final JPanel options = new JPanel();
		options.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// The scroll pane is given a preferred size of 400 by 250. Its vertical bar is always
		// shown and the horizontal bar never appears, so longer option lists scroll vertically.
		final JScrollPane optionScroller = new JScrollPane(optionsPanel);
		optionScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		optionScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		optionScroller.setPreferredSize(new Dimension(400, 250));
		options.add(optionScroller);
		
		// buttons
		// ok
		okButton = new JButton(Messages.getString("ok"));
		okButton.addActionListener(this);
		// cancel
		cancelButton = new JButton(Messages.getString("cancel"));
		// OK has no mnemonic because Enter already triggers it as the default button.
		cancelButton.setMnemonic(KeyEvent.VK_C);
		cancelButton.addActionListener(this);
		// help
		helpButton = new JButton(Messages.getString("help"));
		helpButton.setMnemonic(KeyEvent.VK_H);
		helpButton.addActionListener(this);
		// panel containing buttons
		JPanel buttonPane = new JPanel();
		buttonPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,15));
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.add(Box.createHorizontalGlue());
		buttonPane.add(okButton);
		buttonPane.add(Box.createRigidArea(new Dimension(10,0)));
		buttonPane.add(cancelButton);
		buttonPane.add(Box.createRigidArea(new Dimension(10,0)));
		buttonPane.add(helpButton);
		
		// content pane
		JPanel pane = new JPanel();
		pane.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
		pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
		pane.add(options);
		pane.add(buttonPane);
		setContentPane(pane);
		// Sizes the dialog to its children's preferred sizes, which is mainly the fixed size of
		// the scroll pane.
		pack();
	}

	/* *** Inner classes *** */
	private static class HeaderLabel extends JLabel {
		private final SettingsDialog owner;
		
		protected HeaderLabel(SettingsDialog owner, String text) {
			super(text);
			this.owner = owner;
			setFont(getFont().deriveFont(Font.BOLD, 16f));
			// JLabel does not paint its background unless it is opaque, so this line is needed for
			// the gray to show.
			setOpaque(true);
			setBackground(Color.gray);
			setForeground(Color.white);
			// An X alignment of 0 keeps the component left-aligned inside BoxLayout containers.
			setAlignmentX(0f);
		}
	}
	
	/**
	 * A left-aligned radio with black text by default. The color options change their text color
	 * after construction. It is kept out of keyboard focus.
	 */
	private static class OptionRadio extends JRadioButton {
		private final SettingsDialog owner;
	
		protected OptionRadio(SettingsDialog owner, String text) {
			super(text);
			this.owner = owner;
			setAlignmentX(0f);
			setForeground(Color.black);
		}
		
		// never takes keyboard focus
		public boolean isFocusTraversable() {
			// Returning false removes the radio from Tab and Shift+Tab focus traversal.
			return false;
		}
		
		// focus events are ignored
		public void processFocusEvent(FocusEvent e) {
		}
	}
	
	/**
	 * A left-aligned button with black text that, like OptionRadio, stays out of focus traversal.
	 * It is used for the frame-rate measure button.
	 */
	private static class StyledButton extends JButton {
		private final SettingsDialog owner;
	
		protected StyledButton(SettingsDialog owner, String text) {
			super(text);
			this.owner = owner;
			setAlignmentX(0f);
			setForeground(Color.black);
		}
		
		// never takes keyboard focus
		public boolean isFocusTraversable() {
			// Returning false means the button is skipped when tabbing through the dialog.
			return false;
		}
		
		// focus events are ignored
		public void processFocusEvent(FocusEvent e) {
		}
	}
}
