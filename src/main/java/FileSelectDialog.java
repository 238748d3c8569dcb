/*
 * A modal dialog for choosing the library category and file name under which a document is saved.
 * The caller runs showFileInfo, which rebuilds the tree from ClipLibrary, selects the document's
 * current place, fills the info labels and blocks until OK or Cancel hides the dialog. After that,
 * the caller reads isConfirmed, getSelectedCategory and getName. While the dialog is open,
 * valueChanged keeps the category label and name field in step with the tree selection.
 * actionPerformed checks the entry before OK stores the results, and the browse button reloads the
 * tree once the registration dialog returns.
 */
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

final class FileSelectDialog extends JDialog implements Constants, AppConstants, ActionListener,
    TreeSelectionListener {

    /** Okay has been pressed if this is true, otherwise cancel. */
    public boolean isConfirmed () {
        return mConfirmed;
    }

    /** Contains the resulting filename if OK had been pressed. */
    public String getName () {
        return mSelectedName;
    }

    /** Contains the resulting category if OK had been pressed. */
    public String getSelectedCategory () {
        return mSelectedCategory;
    }

    /**
     * Builds the widgets first so that mOkButton exists when it is made the root pane's default
     * button.
     */
    public FileSelectDialog (Frame parent) {
        super(parent, Messages.formatOne(keyPrefix + "t", "FluxTime Studio"), true);
        buildUi();

        mNumberFormat = NumberFormat.getInstance();
        // Pressing Enter anywhere in the dialog fires the OK branch of actionPerformed.
        getRootPane().setDefaultButton(mOkButton);
    }

    /**
     * Records the document's category and file name, rebuilds and selects the tree, fills in every
     * detail label, then shows the modal dialog; the call returns only after setVisible(false)
     * hides it.
     */
    public void showFileInfo (Document document) {
        // Collect the file information for display
        mCurrentCategory = document.getCategory();
        mCurrentPath = document.getFileName();
        
        // Rebuild the tree from the current library contents
        mTree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));

        // Attempt to select the document's present location in the tree
        TreePath selectedVisiblePath = ClipLibrary.findPath(mCurrentCategory, mCurrentPath);
        // The parent path is expanded only when a category is known, so the selected row is
        // visible and has a row number.
        if (mCurrentCategory != null) mTree.expandPath(selectedVisiblePath.getParentPath());
        // This row index drives both the selection and the scrolling, so the selection triggers
        // valueChanged before the labels below overwrite the category and name.
        int visiblePathRow = mTree.getRowForPath(selectedVisiblePath);
        mTree.setSelectionRow(visiblePathRow);
        mTree.scrollRowToVisible(visiblePathRow);

        // Derive the file size spec and the aspect ratio
        int dx = document.getWidth();
        int dy = document.getHeight();
        // Dividing both sides by their greatest common divisor reduces the ratio; for 640 x 480
        // the gcd is 160, so the label reads 4 : 3.
        int gcd = CommonUtils.gcdOf(dx, dy);
        byte[] bytes = new byte[0];
        // Serialisation is done only to measure the byte count; any failure is swallowed and
        // leaves the empty array, so the label then shows 0 Bytes.
        try { bytes = document.toBytes(null); } catch (Exception e) {}

        // Fill in details
        mRatioLabel.setText((dx/gcd) + " : " + (dy/gcd));
        mSizeLabel.setText(dx + " x " + dy + " Pixels");
        mDurationLabel.setText(CommonUtils.formatDuration(document.getDuration()));
        mByteCountLabel.setText(mNumberFormat.format(bytes.length) + " Bytes");
        // mEmptyText stands in for a missing category, and the OK check rejects exactly that text.
        mCategoryLabel.setText(mCurrentCategory == null ? mEmptyText : mCurrentCategory);
        mPathField.setText(mCurrentPath);
        
        // Invoke the modal dialog
        mConfirmed = false;
        // mConfirmed is cleared before showing, so closing the window without OK reports not
        // confirmed.
        super.show();
    }

    /**
     * Runs on every tree selection, including the one made in showFileInfo.
     */
    public void valueChanged (TreeSelectionEvent event) {
        // Synchronize the node label with the category label and the text field
        DefaultMutableTreeNode selectedNode = ( DefaultMutableTreeNode)
            mTree.getLastSelectedPathComponent();
        // A null node means the selection was cleared, so the labels keep their last values.
        if (selectedNode == null) return;

        // When ClipLibrary.isChildNode holds, the node's own text becomes the category and the
        // name field goes back to the document's current name. Otherwise the parent's text is the
        // category and the node's text becomes the name.
        if (ClipLibrary.isChildNode(selectedNode)) {
            mCategoryLabel.setText((String) selectedNode.getUserObject());
            mPathField.setText(mCurrentPath);
        } else {
            DefaultMutableTreeNode parent = ( DefaultMutableTreeNode) selectedNode.getParent();
            mCategoryLabel.setText((String) parent.getUserObject());
            mPathField.setText((String) selectedNode.getUserObject());
        }
    }

    public void actionPerformed (ActionEvent e) {
        // Once the registration dialog's show returns, the tree model is rebuilt from
        // ClipLibrary's root, and the first row is selected and scrolled into view.
        if (e.getSource() == mBrowseButton) {
            RegistrationTreeDialog organizeDialog = AppServices.getRegistrationTreeDialog();
            CommonUtils.centerOn(organizeDialog, this);
            organizeDialog.show();

            // Update the tree
            mTree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
            mTree.setSelectionRow(0);
            mTree.scrollRowToVisible(0);
        } else if (e.getSource() == mOkButton) {
            // Validate whether the name was selected and matches the pattern
            String message = null;
            String fileName = null;

            // Check if this category has been filled out
            String category = mCategoryLabel.getText();
            // A category label still showing the placeholder means no category was picked, and
            // that produces message m.1.
            if (category.equals(mEmptyText)) message = Messages.getString(keyPrefix + "m.1");
            else {
                // Validate whether the name matches the naming pattern
                fileName = mPathField.getText().trim();
                // The trimmed name must pass CommonUtils.isValidName; otherwise message m.2 shows
                // the rejected text.
                if (!CommonUtils.isValidName(fileName)) {
                    if (fileName == null) fileName = "";
                    message = Messages.formatOne(keyPrefix + "m.2", fileName);
                }
            }
            
            // No error, hide and return information
            if (message == null) {
                // The results are stored and confirmed only when no message was produced; an error
                // leaves the dialog open for another try.
                mSelectedCategory = category;
                mSelectedName = fileName;
                mConfirmed = true;
                setVisible(false);
            } else JOptionPane.showMessageDialog(this, message, "FluxTime Studio",
                JOptionPane.INFORMATION_MESSAGE);
        } else if (e.getSource() == mCancelButton) {
            // Cancel leaves mSelectedCategory and mSelectedName unchanged, so callers should read
            // them only when isConfirmed is true.
            mConfirmed = false;
            setVisible(false);
        } else if (e.getSource() == mHelpButton) {
            CommonUtils.openHelpPage("dFileSave.htm");
        }
    }

    // =========================================================================

    private void buildUi () {
        // Create a tree without contents; they are filled in when the dialog is shown
        mTree = new JTree();

        // Tree settings
        mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // The hidden root shows the categories as top-level rows, and one click toggles a node
        // open or closed.
        mTree.setRootVisible(false);
        mTree.setToggleClickCount(1);
        mTree.setCellRenderer(new TreeIconRenderer());
        // The dialog itself receives tree selections through valueChanged.
        mTree.addTreeSelectionListener(this);
        JScrollPane treeScrollPane = new JScrollPane(mTree);
        treeScrollPane.setPreferredSize(new Dimension(180, 180));

        // Browse button
        mBrowseButton = new JButton(Messages.getString(keyPrefix + "l.5"));
        mBrowseButton.addActionListener(this);

        // Valuesets
        mRatioLabel = new JLabel("");
        mSizeLabel = new JLabel("");
        mDurationLabel = new JLabel("");
        mByteCountLabel = new JLabel("");
        mCategoryLabel = new JLabel("");
        
        mPathField = new JTextField(16);
        // Gaining focus puts the caret at 0 and then moves it to the end, which selects the whole
        // name so typing replaces it.
        mPathField.addFocusListener(new FocusAdapter() {
            public void focusGained (FocusEvent event) {
                mPathField.setCaretPosition(0);
                mPathField.moveCaretPosition(mPathField.getText().length());
            }
        });

        // Create the label texts
        JPanel textPanel = new JPanel();
        // Zero rows and one column let the grid grow to any row count with a 2-pixel gap; the
        // label panel and the value panel below must add their items in matching order so each
        // caption lines up with its value.
        textPanel.setLayout(new GridLayout(0, 1, 0, 2));
        textPanel.add(new JLabel(Messages.getString(keyPrefix + "l.3")));
        textPanel.add(new JLabel(Messages.getString(keyPrefix + "l.4")));
        textPanel.add(new JLabel(Messages.getString(keyPrefix + "l.6")));
        textPanel.add(new JLabel(Messages.getString(keyPrefix + "l.2")));
        textPanel.add(new JLabel(Messages.getString(keyPrefix + "l.1")));
        textPanel.add(new JLabel(Messages.getString(keyPrefix + "l.0")));

        // Create the valueset list
        JPanel valuePanel = new JPanel();
        valuePanel.setLayout(new GridLayout(0, 1, 0, 2));
        valuePanel.add(mCategoryLabel);
        valuePanel.add(mPathField);
        valuePanel.add(mByteCountLabel);
        valuePanel.add(mDurationLabel);
        valuePanel.add(mSizeLabel);
        valuePanel.add(mRatioLabel);

        // Compose the text/values area from the two lists
        JPanel detailsPanel = new JPanel();
        detailsPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        detailsPanel.setLayout(new BoxLayout(detailsPanel, BoxLayout.X_AXIS));
        detailsPanel.add(Box.createRigidArea(new Dimension(5, 0)));
        detailsPanel.add(textPanel);
        detailsPanel.add(Box.createRigidArea(new Dimension(15, 0)));
        detailsPanel.add(valuePanel);

        // Pack the details lists into a box
        JPanel infoPanel = new JPanel();
        infoPanel.setBorder(BorderFactory.createEtchedBorder());
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.add(detailsPanel);
        infoPanel.add(Box.createVerticalGlue());

        // Compose the tree and file info to the top part of the dialog
        JPanel topPanel = new JPanel();
        topPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));
        topPanel.add(treeScrollPane);
        topPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        topPanel.add(infoPanel);

        // OK, Cancel and Help buttons
        mOkButton = new JButton(Messages.getString("ok"));
        mOkButton.addActionListener(this);
        
        mCancelButton = new JButton(Messages.getString("cancel"));
        mCancelButton.setMnemonic(KeyEvent.VK_C);
        mCancelButton.addActionListener(this);
        
        mHelpButton = new JButton(Messages.getString("help"));
        mHelpButton.setMnemonic(KeyEvent.VK_H);
        mHelpButton.addActionListener(this);
        
        JPanel bottomPanel = new JPanel();
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
        bottomPanel.add(mBrowseButton);
        bottomPanel.add(Box.createHorizontalGlue());
        bottomPanel.add(mOkButton);
        bottomPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        bottomPanel.add(mCancelButton);
        bottomPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        bottomPanel.add(mHelpButton);
        
        // Make sure the browse button is as wide as the left panel
        mBrowseButton.setPreferredSize(new Dimension(treeScrollPane.getPreferredSize().width,
            mBrowseButton.getPreferredSize().height));

        // Compose everything
        JPanel content = new JPanel();
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(topPanel);
        content.add(bottomPanel);
        
        setContentPane(content);
        pack();
    }

    // =========================================================================

    private static final String keyPrefix = "D.fs.";
    /**
     * Placeholder text shown when the document has no category; the OK check compares the category
     * label against it.
     */
    private final String mEmptyText = Messages.getString(keyPrefix + "l.7");
    /**
     * Set only by OK after validation succeeds, and cleared by each showFileInfo and by Cancel.
     */
    private boolean mConfirmed;

    private NumberFormat mNumberFormat;

    /**
     * Category and file name of the document passed to showFileInfo; valueChanged restores
     * mCurrentPath when a category node is picked.
     */
    private String mCurrentCategory;
    private String mCurrentPath;
    private String mSelectedName;
    private String mSelectedCategory;

    private JButton mBrowseButton;
    private JTree mTree;
    private JLabel mCategoryLabel;
    JTextField mPathField;
    private JLabel mRatioLabel;
    private JLabel mSizeLabel;
    private JLabel mDurationLabel;
    private JLabel mByteCountLabel;

    private JButton mOkButton;
    private JButton mCancelButton;
    private JButton mHelpButton;
}
