/*
 * Modal activation dialog that collects an alias and a serial key, checks them through
 * LicenseManager and records a successful activation. The constructor calls buildUi first because
 * the default button and every later method rely on the components it creates. showMode fills the
 * HTML message, clears both fields and blocks in show until a handler calls hide. actionPerformed
 * dispatches on the event source: activate runs length checks, then validation, then saving, while
 * cancel hides and help opens a page; clicking a link in the message opens a signup page in the
 * browser.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Dialog used for activating the software.
 *
 */
final class RegisterDialog extends JDialog
        implements Constants, ServerConstants, ActionListener {
    // --- Fields ---------------------------------------
    private static final String resourcePrefix = "D.rg.";
    // GUI components
    private JEditorPane activationMessage;
    /**
     * passwordField is a plain JTextField, so the key is shown as typed; userField holds the
     * alias.
     */
    private JTextField passwordField, userField;
    private JButton activateButton, cancelButton, helpButton;

    // --- Constructor ----------------------------------
    /**
     * Constructs the activation dialog.
     */
    public RegisterDialog(Frame parent) {
        // The last argument makes the dialog modal, so the show call in showMode returns only
        // after hide.
        super(parent, Messages.formatOne(resourcePrefix + "t", "FluxTime Studio"), true);
        buildUi();
        // The window's own close button does nothing; the dialog leaves the screen only through
        // Cancel or a successful activation, both of which call hide.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // Enter in either field presses activate; this needs activateButton, which exists only
        // after buildUi.
        getRootPane().setDefaultButton(activateButton);
        setLocationRelativeTo(parent);
    }

    // --- Lifecycle ------------------------------------

    public void showMode(int mode) {
        String label = null;
        // Mode 1 fills the l.1 template with the l.11 text; any other value, 0 or negative
        // included, uses l.10.
        switch (mode) {
            case 1:
                label = Messages.formatOne(resourcePrefix + "l.1",
                        Messages.getString(resourcePrefix + "l.11"));
                break;
            default:
                label = Messages.formatOne(resourcePrefix + "l.1",
                        Messages.getString(resourcePrefix + "l.10"));
                break;
        }
        activationMessage.setText(label);
        // Both fields are emptied on each opening so input from an earlier attempt never
        // reappears.
        passwordField.setText("");
        userField.setText("");
        super.show();
    }

    // --- Event handling -------------------------------
    /**
     * Processes UI events.
     *
     * @param evt The action event.
     */
    public void actionPerformed(ActionEvent evt) {
        // ACTIVATE
        if (evt.getSource() == activateButton) {
            // Both inputs are trimmed, so surrounding spaces neither count toward the minimum
            // lengths nor reach LicenseManager.
            String alias = userField.getText().trim();
            String key = passwordField.getText().trim();
            // Checks run in order and each failure returns with the dialog still open: an alias
            // under 6 characters is reported first (m.0 plus m.1), so alias "abc" stops here
            // whatever the key; only then is a key under 8 characters reported (m.0 plus m.2).
            if (alias.length() < 6) {
                JOptionPane.showMessageDialog(this,
                        Messages.getString(resourcePrefix + "m.0") +
                                Messages.getString(resourcePrefix + "m.1"),
                        "FluxTime Studio",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            } else if (key.length() < 8) {
                JOptionPane.showMessageDialog(this,
                        Messages.getString(resourcePrefix + "m.0") +
                                Messages.getString(resourcePrefix + "m.2"),
                        "FluxTime Studio",
                        JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            // Validation precedes saving: an invalid pair shows m.2 alone, a valid pair that
            // saveLicense reports as not stored shows m.3, and in both cases the dialog stays open
            // for another attempt.
            if (!LicenseManager.isValidSerial(alias, key)) {
                JOptionPane.showMessageDialog(this,
                        Messages.getString(resourcePrefix + "m.2"),
                        "FluxTime Studio",
                        JOptionPane.INFORMATION_MESSAGE);
            } else if (!LicenseManager.saveLicense(alias, key)) {
                JOptionPane.showMessageDialog(this,
                        Messages.getString(resourcePrefix + "m.3"),
                        "FluxTime Studio",
                        JOptionPane.INFORMATION_MESSAGE);
            } else {
                // Store/save registered state
                AppSettings.setFlags(1);
                // The message box is modal, so hide runs, and showMode returns to its caller, only
                // after the user dismisses it.
                JOptionPane.showMessageDialog(this,
                        Messages.getString(resourcePrefix + "m.4"),
                        "FluxTime Studio",
                        JOptionPane.INFORMATION_MESSAGE);
                hide();
            }
        } else
            // CANCEL
            if (evt.getSource() == cancelButton) {
                // Cancel changes no settings; the fields are left as typed, but the next showMode
                // clears them.
                hide();
            } else
                // SHOW help :)
                if (evt.getSource() == helpButton) {
                    CommonUtils.openHelpPage("dRegister.htm");
                }
    }

    // --- UI layout ------------------------------------
    /**
     * Performs all UI initialization tasks.
     */
    private void buildUi() {
        // Construct activation label
        activationMessage = new JEditorPane();
        // The HTML kit lets the l.1 template carry markup and links; the pane must stay
        // non-editable because Swing only reports hyperlink activation on non-editable editor
        // panes.
        activationMessage.setEditorKit(new HTMLEditorKit());
        activationMessage.setEditable(false);
        activationMessage.addHyperlinkListener(new LinkListener());
        activationMessage.setPreferredSize(new Dimension(240, 64));
        JPanel iconPanel = new JPanel();
        iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
        iconPanel.add(new JLabel(IconRegistry.getIcon("Activate")));
        iconPanel.add(Box.createRigidArea(new Dimension(12, 1)));
        iconPanel.add(activationMessage);
        // Matching the panel background makes the message read as a label rather than an input
        // box.
        activationMessage.setBackground(iconPanel.getBackground());

        // Construct data panel
        userField = new JTextField(16);
        passwordField = new JTextField(16);
        JLabel aliasLabel = new JLabel(Messages.getString(resourcePrefix + "l.2"));
        JLabel serialLabel = new JLabel(Messages.getString(resourcePrefix + "l.3"));
        JPanel labelPanel = new JPanel();
        labelPanel.setLayout(new GridLayout(2, 1));
        labelPanel.add(aliasLabel);
        labelPanel.add(serialLabel);
        JPanel fieldPanel = new JPanel();
        fieldPanel.setLayout(new GridLayout(2, 1));
        fieldPanel.add(userField);
        fieldPanel.add(passwordField);
        JPanel dataPanel = new JPanel();
        dataPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 10));
        dataPanel.setLayout(new BoxLayout(dataPanel, BoxLayout.X_AXIS));
        dataPanel.add(labelPanel);
        dataPanel.add(Box.createRigidArea(new Dimension(15, 1)));
        dataPanel.add(fieldPanel);

        // Construct buttons
        activateButton = new JButton(Messages.getString("activate"));
        activateButton.addActionListener(this);
        cancelButton = new JButton(Messages.getString("cancel"));
        cancelButton.setMnemonic('A');
        cancelButton.addActionListener(this);
        helpButton = new JButton(Messages.getString("help"));
        helpButton.setMnemonic('H');
        helpButton.addActionListener(this);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(activateButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(helpButton);

        // Assemble parts
        JPanel dialogPanel = new JPanel();
        dialogPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));
        dialogPanel.add(iconPanel);
        dialogPanel.add(dataPanel);
        dialogPanel.add(buttonPanel);
        setContentPane(dialogPanel);
        // Sizes the dialog to its components' preferred sizes, including the 240x64 message area.
        pack();
    }

    /**
     * Any activated link in the message opens the same fixed signup page; the link's own target in
     * the HTML is ignored, as are hover events.
     */
    private class LinkListener implements HyperlinkListener {
        public void hyperlinkUpdate(HyperlinkEvent evt) {
            if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                CommonUtils.openInBrowser("http://www.vendor.example/signup.php");
            }
        }
    }
}
