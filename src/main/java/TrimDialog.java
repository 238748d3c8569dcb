/*
 * Modal dialog offering two mutually exclusive radio choices, with OK, Cancel and Help buttons.
 * Callers show it and then read isConfirmed and isKeepOriginal once it closes. show clears the
 * confirmed flag, so each showing starts unconfirmed. Only OK copies the radio state into
 * keepOriginal, so Cancel or closing the window leaves the previous answer in place.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

final class TrimDialog extends JDialog implements Constants, ActionListener {
    /**
     * Every dialog-specific message key starts with this prefix. The title key gets the program
     * name substituted for $1.
     */
    private static final String keyPrefix = "D.tr.";
    private JRadioButton keepOriginalRadio;
    private JRadioButton cutRadio;
    private JButton okButton;
    private JButton cancelButton;
    private JButton helpButton;
    private boolean keepOriginal;
    private boolean confirmed;

    public boolean isKeepOriginal() {
        return this.keepOriginal;
    }

    public boolean isConfirmed() {
        return this.confirmed;
    }

    public TrimDialog(Frame frame) {
        // The third argument makes the dialog modal, so show blocks until an action handler calls
        // setVisible(false).
        super(frame, Messages.formatOne(keyPrefix + "t", "FluxTime Studio"), true);
        buildLayout();
        // Pressing Enter triggers OK through the root pane's default button.
        getRootPane().setDefaultButton(this.okButton);
    }

    public void show() {
        this.confirmed = false;
        super.show();
    }

    public void actionPerformed(ActionEvent e) {
        // Comparing the event source by identity picks which of the three buttons fired. Help
        // leaves the dialog open.
        if (e.getSource() == this.okButton) {
            this.keepOriginal = this.keepOriginalRadio.isSelected();
            this.confirmed = true;
            setVisible(false);
        } else if (e.getSource() == this.cancelButton) {
            setVisible(false);
        } else if (e.getSource() == this.helpButton) {
            CommonUtils.openHelpPage("MovieTrim.htm");
        }
    }

    private void buildLayout() {
        this.keepOriginalRadio = new JRadioButton(Messages.getString(keyPrefix + "l.1"));
        this.cutRadio = new JRadioButton(Messages.getString(keyPrefix + "l.2"));
        // The first choice starts selected, and the button group keeps exactly one of the two
        // selected. Because the dialog instance is reused, the last selection carries over to the
        // next showing.
        this.keepOriginalRadio.setSelected(true);
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(this.keepOriginalRadio);
        buttonGroup.add(this.cutRadio);
        JPanel radioPanel = new JPanel();
        radioPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        radioPanel.setLayout(new GridLayout(2, 1, 5, 5));
        radioPanel.add(this.keepOriginalRadio);
        radioPanel.add(this.cutRadio);
        this.okButton = new JButton(Messages.getString("ok"));
        this.okButton.addActionListener(this);
        this.cancelButton = new JButton(Messages.getString("cancel"));
        // Cancel and Help get Alt-key mnemonics; OK is reached with Enter instead.
        this.cancelButton.setMnemonic(KeyEvent.VK_C);
        this.cancelButton.addActionListener(this);
        this.helpButton = new JButton(Messages.getString("help"));
        this.helpButton.setMnemonic(KeyEvent.VK_H);
        this.helpButton.addActionListener(this);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(this.okButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(this.cancelButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(this.helpButton);
        JPanel contentPanel = new JPanel();
        contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        contentPanel.add(radioPanel);
        contentPanel.add(buttonPanel);
        setContentPane(contentPanel);
        // Sizes the dialog to the preferred sizes of the nested panels, so it fits the localized
        // labels.
        pack();
    }
}
