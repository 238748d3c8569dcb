/*
 * A modal prompt that checks a typed password against a stored hash. showPrompt clears the field,
 * stores the hash, resets the result and blocks until the dialog hides. The caller then reads
 * isAccepted. actionPerformed compares the entry through CommonUtils.matchesBytes and keeps the
 * dialog open after a mismatch.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * The dialog listens to its own buttons and to Enter in the password field.
 */
final class PasswordDialog extends JDialog implements Constants, ActionListener {

    /** Password has been agreed upon if this is true. */
    public boolean isAccepted () {
        return mAccepted;
    }

    /**
     * The title is formatted from resource key D.pw.t; Enter fires the default OK button.
     */
    public PasswordDialog (Frame parent) {
        super(parent, Messages.formatOne(passwordKeyPrefix + "t", "FluxTime Studio"), true);
        buildUi();
        getRootPane().setDefaultButton(mOkButton);
    }

    /**
     * Each call starts clean: the field is emptied, the hash is replaced and the result is reset
     * to false before the blocking show.
     */
    public void showPrompt (byte[] storedHash) {
        mPasswordField.setText("");
        mStoredHash = storedHash;
        mAccepted = false;

        super.show();
    }

    /**
     * OK and Enter in the password field take the same branch.
     */
    public void actionPerformed (ActionEvent e) {
        if (e.getSource() == mPasswordField || e.getSource() == mOkButton) {
            // Accept if the password matches
            String givenPassword = new String(mPasswordField.getPassword()).trim();

            // The typed text is trimmed before comparison, so leading and trailing spaces never
            // count as part of the password.
            if (!CommonUtils.matchesBytes(givenPassword, mStoredHash))
                JOptionPane.showMessageDialog(this, Messages.getString(passwordKeyPrefix + "m.1"),
                    "FluxTime Studio", JOptionPane.INFORMATION_MESSAGE);
            else {
                mAccepted = true;
                // The field is cleared on both accept and cancel, so no password text is left in
                // the hidden dialog.
                mPasswordField.setText("");
                setVisible(false);
            }
        } else if (e.getSource() == mCancelButton) {
            // Cancel leaves mAccepted false, as does closing the window.
            mPasswordField.setText("");
            setVisible(false);
        } else if (e.getSource() == mHelpButton) {
            CommonUtils.openHelpPage("dPassword.htm");
        }
    }
    
    // =========================================================================

    private void buildUi () {
        // Text Box
        JLabel infoLabel = new JLabel(Messages.getString(passwordKeyPrefix + "l.1"));
        JPanel infoPanel = new JPanel();
        infoPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
        infoPanel.add(infoLabel);
        
        // Input
        mPasswordField = new JPasswordField(20);
        // Enter in the field fires actionPerformed with the field as the source.
        mPasswordField.addActionListener(this);

        JPanel inputPanel = new JPanel();
        inputPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        inputPanel.setLayout(new BoxLayout(inputPanel, BoxLayout.X_AXIS));
        inputPanel.add(mPasswordField);

        // OK, Cancel and Help buttons
        mOkButton = new JButton(Messages.getString("ok"));
        mOkButton.addActionListener(this);
        
        mCancelButton = new JButton(Messages.getString("cancel"));
        mCancelButton.setMnemonic(KeyEvent.VK_C);
        mCancelButton.addActionListener(this);
        
        mHelpButton = new JButton(Messages.getString("help"));
        mHelpButton.setMnemonic(KeyEvent.VK_H);
        mHelpButton.addActionListener(this);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(mOkButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(mCancelButton);
        buttonPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        buttonPanel.add(mHelpButton);
        
        // Compose everything
        JPanel content = new JPanel();
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(infoPanel);
        content.add(inputPanel);
        content.add(buttonPanel);
        
        setContentPane(content);
        pack();
    }

    // =========================================================================

    private static final String passwordKeyPrefix = "D.pw.";
    private JPasswordField mPasswordField;
    private JButton mOkButton;
    private JButton mCancelButton;
    private JButton mHelpButton;

    /**
     * Set on each showPrompt; only matchesBytes reads it.
     */
    private byte[] mStoredHash;
    private boolean mAccepted;
}
