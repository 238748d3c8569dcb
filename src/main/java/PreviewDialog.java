/*
 * A modal dialog lets the user browse the clip library in a tree and watch the selected clip play
 * in a preview pane before accepting it. Selecting a node tears down any running preview through
 * reset, reads the clip's bytes, builds a Document and a CanvasRenderer, scales the preview panel
 * to the clip's aspect ratio and starts a looping PlaybackThread. The inner preview panel paints
 * either a placeholder label or the renderer's output, depending on whether playback exists, and
 * uses the loading flag to choose the label. Callers read isAccepted and getDocument after show
 * returns.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

final class PreviewDialog extends JDialog implements Constants, ServerConstants,
                                                     ActionListener, TreeSelectionListener
{
    /**
     * Prefix for the message key that supplies the dialog title.
     */
    private final static String MESSAGE_PREFIX = "D.fo.";

    private JButton openButton;
    private JButton okButton, cancelButton, helpButton;
    
    private JTree fileTree;
    private PlaybackThread playback;
    private Document document;
    private CanvasRenderer renderer;
    private JPanel previewHolder;
    private PreviewPanel previewPanel;
    /**
     * Ratio of preview size to clip size; 0.1 until fitPreview computes a fit, then handed to the
     * renderer when a clip is attached.
     */
    private float scale;
    private String folderName, fileName;
    /**
     * True only while valueChanged reads a clip, so the preview panel shows the loading label.
     */
    private boolean loading;
    /**
     * Set by OK only when a document is loaded, and cleared by each show and by Cancel.
     */
    private boolean accepted;

    public boolean isAccepted() {
        return accepted;
    }
    
    public Document getDocument() {
        return document;
    }
    
    public PreviewDialog(JDialog dialog) {
        super(dialog, Messages.formatOne(MESSAGE_PREFIX + "t", "FluxTime Studio"), true);
        init();
    }
    
    public PreviewDialog(Frame frame) {
        super(frame, Messages.formatOne(MESSAGE_PREFIX + "t", "FluxTime Studio"), true);
        init();
    }
    
    private void init() {
        initComponents();
        getRootPane().setDefaultButton(okButton);
        scale = 0.1f;
    }

    /**
     * Rebuilds the tree from the library and selects its first visible row, which fires
     * valueChanged and loads that preview before the modal show blocks. super.show returns only
     * once the dialog is hidden, so accepted is reset beforehand.
     */
    public void show() {
        fileTree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
        fileTree.setSelectionRow(0);
        fileTree.scrollRowToVisible(0);
        fitPreview(-1f, -1f);
        accepted = false;
        super.show();
        // Closed by the window's own close, the preview stops as it does on OK and Cancel.
        if (playback != null) {
            playback.stop();
        }
    }

	/**
	 * Runs on every selection change. The old preview is torn down first so the panel falls back
	 * to its placeholder, and only nodes passing isNotChildNode are loaded, with the parent's user
	 * object as folder name. The read runs on the event thread, so the panel is painted
	 * immediately to show the loading label before it blocks.
	 */
	public void valueChanged(TreeSelectionEvent event) {
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)
                        fileTree.getLastSelectedPathComponent();
        if (node == null) {
            return;
        }
        reset();
        fitPreview(-1f, -1f);
        if (ClipLibrary.isNotChildNode(node)) {
            fileName = (String)node.getUserObject();
            folderName = (String)((DefaultMutableTreeNode)node.getParent()).getUserObject();
            loading = true;
            previewPanel.paintImmediately(0, 0, previewPanel.getWidth(), previewPanel.getHeight());
            try {        
                byte[] data = ClipLibrary.readFile(folderName, fileName);
                // A null read leaves document null, so the panel keeps its placeholder and OK does
                // not count as acceptance.
                if (data != null) {
                    document = new Document(folderName, fileName, data);
                    renderer = new CanvasRenderer(document);
                    // fitPreview runs before attach so the renderer gets the scale computed for
                    // this clip rather than the previous one.
                    fitPreview(document.getWidth(), document.getHeight());
                    renderer.attach(previewPanel, scale);
                    playback = new PlaybackThread(document, true);
                    playback.start();
                } 
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // Whether or not the clip could be read, the panel no longer reads "loading".
            loading = false;
            previewPanel.repaint();
        }
	}
    
    public void actionPerformed(ActionEvent event) {
		if (event.getSource() == openButton) {
            if (playback != null) {
                playback.stop();                
            }
            // Without flag 1 the activation dialog opens instead, and the preview then resumes.
            if (!AppSettings.hasFlag(1)) {
                AppServices.getRegisterDialog().showMode(1);
                if (playback != null) {
                    playback.start();
                }
                return;
            }
            RegistrationTreeDialog organizeDialog = AppServices.getRegistrationTreeDialog();
            CommonUtils.centerOn(organizeDialog, this);
            organizeDialog.show();
            organizeDialog.clearDocument();
            // The organize dialog may have changed the library, so the tree is rebuilt. A new model
            // clears the selection, so selecting row 0 fires valueChanged again and reloads the
            // preview.
            fileTree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
            fileTree.setSelectionRow(0);
            fileTree.scrollRowToVisible(0);
            fitPreview(-1f, -1f);
        
		} else if (event.getSource() == okButton) {
			if (playback != null) {
                playback.stop();                
            }
            // With no clip loaded, OK behaves like Cancel.
            accepted = document != null;
			setVisible(false);
        
		} else if (event.getSource() == cancelButton) {
            if (playback != null) {
                playback.stop();             
            }
            accepted = false;
			setVisible(false);
        
		} else if (event.getSource() == helpButton) {
            CommonUtils.openHelpPage("dFileOpen.htm");
        }
    }
	
    /**
     * Stops the playback thread and waits for it to end before dropping the renderer and document;
     * with no playback it only clears the references.
     */
    public void reset() {
        if (playback != null) {
            playback.stop();               
            playback = null;
        }
        renderer = null;
        document = null;
    }

    /** Centers the preview panel in its holder, scaled to fit; a negative width fills the holder. */
    private void fitPreview(float w, float h) {
        // Uses the holder's current laid-out size, which pack sets in initComponents.
        float holderWidth = previewHolder.getWidth();
        float holderHeight = previewHolder.getHeight();
        if (w < 0) {
            previewPanel.setBounds(0, 0, (int)holderWidth, (int)holderHeight);
            return;
        }
        // Fits by width when the clip is relatively wider than the holder, else by height. For a
        // 640x480 clip in a 330x270 holder, 1.333 >= 1.222, so scale is 330/640 = 0.515625, the
        // truncated panel is 330x247, and it sits at (0, 12) after rounding 11.5.
        if (w/h >= holderWidth/holderHeight) {
            scale = holderWidth/w;
        } else {
            scale = holderHeight/h;
        }
        int panelWidth = (int)(w*scale);
        int panelHeight = (int)(h*scale);
        int ox = Math.round((holderWidth - panelWidth)/2f);
        int oy = Math.round((holderHeight - panelHeight)/2f);
        previewPanel.setBounds(ox, oy, panelWidth, panelHeight);
    }

    /**
     * Builds the tree on the left and a fixed-size preview area on the right, with the button row
     * below. The holder has a null layout so fitPreview can place the preview panel by hand.
     */
    private void initComponents() {
        // left
        fileTree = new JTree();
        fileTree.getSelectionModel().setSelectionMode(
                TreeSelectionModel.SINGLE_TREE_SELECTION);
        fileTree.setRootVisible(false);
        // One click expands or collapses a folder.
        fileTree.setToggleClickCount(1);
        fileTree.setCellRenderer(new TreeIconRenderer());
		fileTree.addTreeSelectionListener(this);		
        JScrollPane fileTreeScroll = new JScrollPane(fileTree);
        fileTreeScroll.setPreferredSize(new Dimension(180, 280));
        openButton = new JButton(Messages.getString("D.fo.l.1"));
        openButton.addActionListener(this);
        // right
        previewPanel = new PreviewPanel(this);
        previewPanel.setBackground(DARK_GREY);
        previewHolder = new JPanel();
        previewHolder.setPreferredSize(new Dimension(330, 270));
        previewHolder.setOpaque(true);
        previewHolder.setLayout(null);
        previewHolder.setBackground(DARK_GREY);
        previewHolder.add(previewPanel);
        JPanel previewBorder = new JPanel();
        previewBorder.setBorder(BorderFactory.createEtchedBorder());
        previewBorder.add(previewHolder);
        // top
        JPanel top = new JPanel();
        top.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        top.setLayout(new BoxLayout(top, BoxLayout.X_AXIS));
        top.add(fileTreeScroll);
        top.add(Box.createRigidArea(new Dimension(10, 0)));
        top.add(previewBorder);
        // buttons
        okButton = new JButton(Messages.getString("ok"));
        okButton.addActionListener(this);
        cancelButton = new JButton(Messages.getString("cancel"));
        cancelButton.setMnemonic(KeyEvent.VK_C);
        cancelButton.addActionListener(this);
        helpButton = new JButton(Messages.getString("help"));
        helpButton.setMnemonic(KeyEvent.VK_H);
        helpButton.addActionListener(this);
        JPanel buttons = new JPanel();
        buttons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.X_AXIS));
        buttons.add(openButton);
        buttons.add(Box.createHorizontalGlue());
        buttons.add(okButton);
        buttons.add(Box.createRigidArea(new Dimension(10, 0)));
        buttons.add(cancelButton);
        buttons.add(Box.createRigidArea(new Dimension(10, 0)));
        buttons.add(helpButton);
        // Matches the open button's width to the tree column so it lines up under the tree.
        openButton.setPreferredSize(
                new Dimension(fileTreeScroll.getPreferredSize().width,
                              openButton.getPreferredSize().height));
        JPanel content = new JPanel();
        content.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
        content.add(top);
        content.add(buttons);
        setContentPane(content);
        pack();
    }

    /**
     * Shows the renderer's output while playback exists, otherwise a placeholder label.
     */
    private static class PreviewPanel extends JPanel {

        private final PreviewDialog owner;

        public PreviewPanel(PreviewDialog dialog) {
            // Passing false turns off Swing double buffering for this panel.
            super(false);
            owner = dialog;
            setOpaque(true);
        }

        protected void paintComponent(Graphics g) {
            // playback is assigned only after the renderer and cleared before it in reset, so a
            // non-null playback means a renderer is present.
            if (owner.playback == null) {
                super.paintComponent(g);
                g.setColor(ORANGE_COLOR);
                g.setFont(new Font("Dialog", Font.BOLD, 24));
                ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
                                                       RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                // The label is offset from the centre by fixed amounts rather than measured from
                // the font.
                int x = getWidth()/2 - 52;
                int y = getHeight()/2 + 2;
                if (owner.loading) {
                    g.drawString(Messages.getString("loading"), x, y);
                } else {
                    g.drawString(Messages.getString("preview"), x, y);
                }
            } else {
                owner.renderer.paint((Graphics2D)g);
            }        
        }

    }

}
