/*
 * Modal dialog for organizing stored clips as a tree of folders and files, with a scaled live
 * preview of the selected file. show rebuilds the tree from ClipLibrary and selects the first row;
 * every selection change goes through valueChanged, which stops the running preview, enables the
 * buttons that fit the node, records category and itemName, and for a file reads its bytes into a
 * Document and starts a preview. Button handlers stop the preview, change ClipLibrary, rebuild the
 * model and reselect a path, which runs valueChanged again; when nothing changes they reopen the
 * preview themselves. PreviewPanel reads the session, renderer and loading fields to choose what
 * to paint.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Dialog to organize the stored files and their categories.
 *
 */
final class RegistrationTreeDialog extends JDialog
        implements Constants, ActionListener,
        TreeSelectionListener {
    // --- Fields ---------------------------------------
    private static final String resourcePrefix = "D.fg.";
    //
    private JButton renameButton, moveButton, deleteButton, addButton,
            deleteCategoryButton, closeButton, helpButton;
    private JTree itemTree;
    /**
     * Non-null only while a preview plays; PreviewPanel paints placeholder text whenever it is
     * null.
     */
    private PlaybackThread session;
    /**
     * Document of the selected file, kept across closeSession so a cancelled action can restart
     * its preview; null for a folder, no selection or a failed read.
     */
    private Document document;
    private CanvasRenderer renderer;
    private JPanel previewHolder;
    private PreviewPanel previewPanel;
    /**
     * Maps document units to preview pixels; layoutPreview recomputes it for each document before
     * the renderer is attached.
     */
    private float scale;
    /**
     * For a file both hold names; for a folder itemName is null and category is the folder, which
     * is how the handlers tell the two apart.
     */
    private String category, itemName;
    private boolean loading;

    // --- Constructor ----------------------------------

    /**
     * Constructs the file dialog.
     */
    public RegistrationTreeDialog(Frame parent) {
        // Modal, so show blocks until setVisible(false) or the window is closed.
        super(parent, Messages.formatOne(resourcePrefix + "t", "FluxTime Studio"), true);
        initialize();
    }

    // ---  Lifecycle -----------------------------------

    // Builds the UI and sets the initial preview scale.
    private void initialize() {
        buildUi();

        scale = 0.1f;
    }

    /**
     * Displays the dialog.
     */
    public void show() {
        // The model is rebuilt from ClipLibrary on every opening so changes made since the last
        // one appear.
        itemTree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
        // Selecting row 0 goes through valueChanged, which sets the buttons and, for a file, opens
        // the preview.
        itemTree.setSelectionRow(0);
        itemTree.scrollRowToVisible(0);
        // The -1 width takes layoutPreview's branch that stretches the panel over the whole
        // holder.
        layoutPreview(-1, -1);
        super.show();
        // Closed by its button or by the window's own close, the preview stops.
        closeSession();
    }

    // --- Event handling -------------------------------
    /**
     * Processes the tree selection events.
     */
    public void valueChanged(TreeSelectionEvent e) {
        // The previous preview is stopped and its document dropped first, so at most one
        // PlaybackThread runs and a folder selection never keeps a file's preview.
        clearDocument();
        layoutPreview(-1, -1);
        // With single selection mode the last selected component is the only selected node.
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                itemTree.getLastSelectedPathComponent();
        // Nothing is selected: every file and folder action is disabled, while close and help stay
        // usable.
        if (node == null) {
            // paintImmediately draws now; this handler runs on the event thread, so a plain
            // repaint would wait until it returns.
            previewPanel.paintImmediately(0, 0, previewPanel.getWidth(),
                    previewPanel.getHeight());
            renameButton.setEnabled(false);
            moveButton.setEnabled(false);
            deleteButton.setEnabled(false);
            addButton.setEnabled(false);
            deleteCategoryButton.setEnabled(false);
            return;
        }
        // Adding a folder does not depend on the selected node, so it is enabled for any
        // selection.
        addButton.setEnabled(true);
        // Nodes for which isChildNode holds are handled as folders: the user object becomes
        // category and only folder deletion is offered.
        if (ClipLibrary.isChildNode(node)) {
            renameButton.setEnabled(false);
            moveButton.setEnabled(false);
            deleteButton.setEnabled(false);
            deleteCategoryButton.setEnabled(true);
            itemName = null;
            category = (String) node.getUserObject();
            // With session null and loading false this paints the "preview" placeholder over the
            // holder's 100x75 area.
            previewPanel.paintImmediately(0, 0, 100, 75);
        } else {
            renameButton.setEnabled(true);
            moveButton.setEnabled(true);
            deleteButton.setEnabled(true);
            deleteCategoryButton.setEnabled(false);
            itemName = (String) node.getUserObject();
            category = (String) ((DefaultMutableTreeNode)
                    node.getParent()).getUserObject();
            // Read by PreviewPanel to choose between the "loading" and "preview" text. It is
            // cleared once the read has ended, whether or not a Document was built from the file.
            loading = true;
            // Drawn synchronously so the "loading" text shows while readFile and Document
            // construction block this thread.
            previewPanel.paintImmediately(0, 0, 100, 75);
            try {
                // A null result leaves document null, so no preview opens and the placeholder
                // stays.
                byte[] blob = ClipLibrary.readFile(category, itemName);
                if (blob != null) {
                    document = new Document(category, itemName, blob);
                    openPreview();
                }
            } catch (Exception ex) {
                // Failures are only logged; if the Document constructor threw, document is still
                // null from clearDocument and the placeholder stays.
                ErrorLogger.logException(ex);
            }
            loading = false;
            previewPanel.repaint();
        }
    }

    /**
     * Processes the button action events.
     *
     * @param evt The action event.
     */
    public void actionPerformed(ActionEvent evt) {
        // Only the move branch fills this, with the folder names offered for selection.
        Object[] folders = null;
        // -- RENAME file
        if (evt.getSource() == renameButton) {
            // File actions need a file selected; with a folder itemName is null and nothing
            // happens.
            if (itemName == null) return;
            // Playback stops before the prompt; the cancel path below restarts it from the
            // still-loaded document.
            closeSession();
            String newName = (String) JOptionPane.showInputDialog(this,
                    Messages.getString(resourcePrefix + "m.0"),
                    renameButton.getText(),
                    JOptionPane.QUESTION_MESSAGE);
            if (newName != null) {
                // A name already used in this category is refused with m.13 and nothing is
                // renamed.
                if (ClipLibrary.exists(category, newName)) {
                    JOptionPane.showMessageDialog(this,
                            Messages.formatTwo(resourcePrefix + "m.13", newName, category),
                            "FluxTime Studio",
                            JOptionPane.INFORMATION_MESSAGE);
                    return;
                } else try {
                    ClipLibrary.renameFile(category, itemName, newName);
                    // Rebuilding the model from ClipLibrary shows the new name; reselecting it
                    // runs valueChanged, which reads the file afresh.
                    itemTree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
                    itemTree.setSelectionPath(ClipLibrary.findPath(category, newName));
                    // Selecting the renamed file has opened its preview.
                    return;
                } catch (Exception e) {
                    // If handleFatal returns, control falls through to reopen the old preview.
                    ErrorLogger.handleFatal(e);
                }
            }
            // Reached when the prompt was cancelled or renaming failed; document still holds the
            // unchanged file.
            openPreview();
        } else
            // -- MOVE file
            if (evt.getSource() == moveButton) {
                if (itemName == null) return;
                closeSession();
                // The first name is preselected, so this list must have at least one entry.
                folders = ClipLibrary.getFolderNames();
                Object newCategory = JOptionPane.showInputDialog(this,
                        Messages.getString(resourcePrefix + "m.4"),
                        moveButton.getText(),
                        JOptionPane.PLAIN_MESSAGE,
                        null, folders, folders[0]);
                // Moving a clip into its own folder leaves it where it is.
                if (newCategory != null && !newCategory.equals(category)) {
                    // A clash in the target folder asks for confirmation: NO returns with the
                    // preview stopped, while closing the box returns CLOSED_OPTION, which is not
                    // NO, so the move goes ahead.
                    if (ClipLibrary.exists((String) newCategory, itemName)) {
                        int res = JOptionPane.showConfirmDialog(this,
                                Messages.formatTwo(resourcePrefix + "m.6", itemName, (String) newCategory),
                                "FluxTime Studio",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE);
                        if (res == JOptionPane.NO_OPTION) return;
                    }
                    try {
                        // After the move the model is rebuilt so the tree shows the file only
                        // under its new folder.
                        ClipLibrary.moveFile(category, itemName, (String) newCategory);
                        itemTree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
                        itemTree.setSelectionPath(ClipLibrary.findPath((String) newCategory,
                                itemName));
                        // Selecting the moved file has opened its preview.
                        return;
                    } catch (Exception e) {
                        ErrorLogger.handleFatal(e);
                    }
                }
                // Reached when the choice was cancelled, equals the current folder, or the move
                // failed; the preview restarts unchanged.
                openPreview();
            } else
                // -- DELETE file
                if (evt.getSource() == deleteButton) {
                    if (itemName == null) return;
                    closeSession();
                    // Declining the confirmation restarts the preview of the kept file.
                    if (JOptionPane.showConfirmDialog(this,
                            Messages.formatOne(resourcePrefix + "m.10", itemName),
                            "FluxTime Studio",
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        try {
                            // findPath is given a null file name, the same form used to select a
                            // newly created folder, so the file's folder is selected and expanded;
                            // valueChanged then shows the folder state.
                            ClipLibrary.deleteFile(category, itemName);
                            itemTree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
                            TreePath p = ClipLibrary.findPath(category, null);
                            itemTree.setSelectionPath(p);
                            itemTree.expandPath(p);
                        } catch (Exception e) {
                            ErrorLogger.handleFatal(e);
                        }
                    } else openPreview();
                } else
                    // -- ADD category
                    if (evt.getSource() == addButton) {
                        // reopen stays true unless a folder is created, because selecting the new
                        // folder goes through valueChanged, which clears the document anyway.
                        closeSession();
                        boolean reopen = true;
                        String newCat = (String) JOptionPane.showInputDialog(this,
                                Messages.getString(resourcePrefix + "m.1"),
                                addButton.getText(),
                                JOptionPane.QUESTION_MESSAGE);
                        if (newCat != null) {
                            // Names rejected by isValidName get m.8, names already present get
                            // m.3, and in both cases nothing is created and the preview restarts.
                            if (!CommonUtils.isValidName(newCat)) {
                                JOptionPane.showMessageDialog(this,
                                        Messages.formatOne(resourcePrefix + "m.8", newCat),
                                        "FluxTime Studio",
                                        JOptionPane.INFORMATION_MESSAGE);
                            } else if (!ClipLibrary.exists(newCat, null)) {
                                try {
                                    ClipLibrary.createFolder(newCat);
                                    itemTree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
                                    itemTree.setSelectionPath(ClipLibrary.findPath(newCat, null));
                                    reopen = false;
                                } catch (Exception e) {
                                    ErrorLogger.handleFatal(e);
                                }
                            } else {
                                JOptionPane.showMessageDialog(this,
                                        Messages.formatOne(resourcePrefix + "m.3", newCat),
                                        "FluxTime Studio",
                                        JOptionPane.INFORMATION_MESSAGE);
                            }
                        }
                        if (reopen) openPreview();
                    } else
                        // -- DELETE category
                        if (evt.getSource() == deleteCategoryButton) {
                            // Only for a folder selection: category set and itemName null. No
                            // closeSession is needed, since selecting a folder already stopped any
                            // preview.
                            if (category == null) return;
                            else if (itemName != null) return;
                            if (JOptionPane.showConfirmDialog(this,
                                    Messages.formatOne(resourcePrefix + "m.9", category),
                                    "FluxTime Studio",
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                                try {
                                    ClipLibrary.deleteFolder(category);
                                    itemTree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
                                    // The deleted folder's node is gone, so selection falls back
                                    // to the first row.
                                    itemTree.setSelectionRow(0);
                                    itemTree.scrollRowToVisible(0);
                                } catch (Exception e) {
                                    // A failure whose message starts with the +20+ marker gets the
                                    // m.20 notice instead of the fatal handler, and the tree model
                                    // is not rebuilt.
                                    if (e.getMessage().startsWith("+20+")) {
                                        JOptionPane.showMessageDialog(this,
                                                Messages.getString(resourcePrefix + "m.20"),
                                                "FluxTime Studio",
                                                JOptionPane.INFORMATION_MESSAGE);
                                    } else ErrorLogger.handleFatal(e);
                                }
                            }
                        } else
                            // -- CLOSE dialog
                            if (evt.getSource() == closeButton) {
                                // Playback stops before the dialog hides; show then clears session
                                // and renderer through closeSession.
                                if (session != null) session.stop();
                                setVisible(false);
                            } else
                                // -- SHOW help :)
                                if (evt.getSource() == helpButton) {
                                    CommonUtils.openHelpPage("dFileOrganize.htm");
                                }
    }

    // Clears/frees the session playback thread and renderer.
    private void closeSession() {
        // Repeated calls are harmless: with no session only renderer is cleared. document is kept,
        // so openPreview can restart the same file.
        if (session != null) {
            session.stop();
            session = null;
        }
        // Cleared after session, so PreviewPanel, which tests session first, never reaches a null
        // renderer.
        renderer = null;
    }

    // Opens a preview document.
    private void openPreview() {
        // A file that could not be read has no document and gets no preview. The renderer is
        // created and attached before the session is assigned, so a paint can never find a session
        // without a renderer. layoutPreview runs before attach so attach gets the scale computed
        // for this document.
        if (document == null) return;
        renderer = new CanvasRenderer(document);
        layoutPreview(document.getWidth(), document.getHeight());
        renderer.attach(previewPanel, scale);
        session = new PlaybackThread(document, true);
        // Started last, after the renderer is attached at this document's scale.
        session.start();
    }

    /**
     * Clears the current document and associated objects.
     */
    public void clearDocument() {
        // Called on each selection change; until a new file is read, openPreview does nothing.
        closeSession();
        document = null;
    }

    // Makes necessary layout adjustments for the preview pane.
    private void layoutPreview(float docWidth, float docHeight) {
        float width = previewHolder.getWidth();
        float height = previewHolder.getHeight();
        // A negative width means no document: the panel fills the holder for placeholder text.
        if (docWidth < 0) {
            previewPanel.setBounds(0, 0, (int) width, (int) height);
        } else {
            // Fits the document inside the holder keeping its aspect: the relatively wider side
            // sets the scale. For a 100x75 holder and a 640x360 document, 1.78 >= 1.33 so scale is
            // 100/640 = 0.15625, giving 100x56 centred at (0, 10) because (75 - 56) / 2 = 9.5
            // rounds up; a 300x300 document gives 0.25, 75x75 at (13, 0).
            if ((docWidth / docHeight) >= (width / height)) {
                scale = width / docWidth;
            } else {
                scale = height / docHeight;
            }
            // Casting truncates, so the panel may be up to a pixel smaller than the exact scaled
            // size.
            int w = (int) (docWidth * scale);
            int h = (int) (docHeight * scale);
            int x = Math.round((width - w) / 2f);
            int y = Math.round((height - h) / 2f);
            previewPanel.setBounds(x, y, w, h);
        }
    }

    // --- UI layout ------------------------------------
    /**
     * Performs all UI initialization tasks.
     */
    private void buildUi() {
        // Construct folder list
        itemTree = new JTree();
        // Single selection keeps one node for valueChanged and for the handlers' category and
        // itemName.
        itemTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // The root is hidden, so row 0 is the first top-level node.
        itemTree.setRootVisible(false);
        // A single click expands or collapses a folder.
        itemTree.setToggleClickCount(1);
        itemTree.setCellRenderer(new TreeIconRenderer());
        itemTree.addTreeSelectionListener(this);
        JScrollPane treePane = new JScrollPane(itemTree);
        treePane.setPreferredSize(new Dimension(180, 240));
        // Construct preview pane
        previewPanel = new PreviewPanel(this);
        previewPanel.setBackground(DARK_GREY);

        // Construct group panel
        previewHolder = new JPanel();
        // With no layout manager previewPanel is placed only by layoutPreview's setBounds; 100x75
        // is the area it fits into.
        previewHolder.setPreferredSize(new Dimension(100, 75));
        previewHolder.setOpaque(true);
        previewHolder.setLayout(null);
        previewHolder.setBackground(DARK_GREY);
        previewHolder.add(previewPanel);
        JPanel groupPanel = new JPanel();
        groupPanel.setBorder(BorderFactory.createEtchedBorder());
        groupPanel.add(previewHolder);

        // Construct buttons
        renameButton = new JButton(Messages.getString(resourcePrefix + "l.1"));
        renameButton.addActionListener(this);
        moveButton = new JButton(Messages.getString(resourcePrefix + "l.2"));
        moveButton.addActionListener(this);
        deleteButton = new JButton(Messages.getString(resourcePrefix + "l.3"));
        deleteButton.addActionListener(this);
        addButton = new JButton(Messages.getString(resourcePrefix + "l.4"));
        addButton.addActionListener(this);
        deleteCategoryButton = new JButton(Messages.getString(resourcePrefix + "l.5"));
        deleteCategoryButton.addActionListener(this);
        JPanel buttonPanel = new JPanel();
        // Zero rows and one column stack the buttons vertically with 4 pixels between them.
        buttonPanel.setLayout(new GridLayout(0, 1, 0, 4));
        buttonPanel.add(renameButton);
        buttonPanel.add(moveButton);
        buttonPanel.add(deleteButton);
        buttonPanel.add(addButton);
        buttonPanel.add(deleteCategoryButton);

        JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
        rightPanel.add(groupPanel);
        rightPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        rightPanel.add(buttonPanel);

        // Construct data panel and control buttons
        JPanel dataPanel = new JPanel();
        dataPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dataPanel.setLayout(new BoxLayout(dataPanel, BoxLayout.X_AXIS));
        dataPanel.add(treePane);
        dataPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        dataPanel.add(rightPanel);
        closeButton = new JButton(Messages.getString("close"));
        closeButton.addActionListener(this);
        helpButton = new JButton(Messages.getString("help"));
        helpButton.addActionListener(this);
        JPanel controlPanel = new JPanel();
        controlPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
        controlPanel.add(Box.createHorizontalGlue());
        controlPanel.add(closeButton);
        controlPanel.add(Box.createRigidArea(new Dimension(10, 0)));
        controlPanel.add(helpButton);

        // Assemble parts
        JPanel dialogPanel = new JPanel();
        dialogPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        dialogPanel.setLayout(new BoxLayout(dialogPanel, BoxLayout.Y_AXIS));
        dialogPanel.add(dataPanel);
        dialogPanel.add(controlPanel);
        setContentPane(dialogPanel);
        pack();
    }

    // --- Preview panel --------------------------------

    private static class PreviewPanel extends JPanel {

        /**
         * The owner's session, renderer and loading are read directly on each paint.
         */
        private final RegistrationTreeDialog dialog;

        public PreviewPanel(RegistrationTreeDialog owner) {
            // false turns off double buffering for this panel.
            super(false);
            dialog = owner;
            setOpaque(true);
        }

        protected void paintComponent(Graphics g) {
            // No preview running: the background is filled and orange placeholder text is drawn
            // with anti-aliasing.
            if (dialog.session == null) {
                super.paintComponent(g);
                g.setColor(ORANGE_COLOR);
                g.setFont(new Font("Dialog", Font.BOLD, 12));
                ((Graphics2D) g).setRenderingHint(
                        RenderingHints.KEY_TEXT_ANTIALIASING,
                        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // Fixed offsets from the centre rather than a measured text width; a 100x75 panel
                // draws at (21, 41).
                int x = getWidth() / 2 - 29;
                int y = getHeight() / 2 + 4;
                // loading is true only during valueChanged's file read, which painted
                // synchronously to show this text.
                if (dialog.loading) {
                    g.drawString(Messages.getString("loading"), x, y);
                } else {
                    g.drawString(Messages.getString("preview"), x, y);
                }
            } else {
                // openPreview assigns renderer before session, so with a session present the
                // renderer is set.
                dialog.renderer.paint((Graphics2D) g);
            }
        }
    }
}
