/*
 * Modal dialog for starting a new movie in one of three ways: from a clip picked among a library's
 * template thumbnails, from a clip file chosen in a tree with a playing preview, or as an empty
 * document of typed width and height. Three toggle buttons switch a CardLayout between the pages.
 * OK stores the chosen Document in result and sets confirmed, and the caller reads both after
 * show() returns. initLibraries() must run once before the dialog is shown, because it fills the
 * combo, creates the load timer and sets ready. A library that is not yet loaded is loaded and
 * turned into thumbnails by LoadTask on the Timer thread, then shown on the event thread by
 * showThumbnails.
 */
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * The dialog is itself the listener for all of its controls, and each handler tells them apart by
 * comparing the event source or component with its fields.
 */
final class NewFileDialog extends JDialog
   implements Constants,ServerConstants,ActionListener,
              ItemListener,MouseListener,FocusListener,TreeSelectionListener
   {

   /**
    * Prepended to this dialog's Messages keys; suffixes such as t, m.1 and l.1 select the title,
    * error and label texts.
    */
   private static final String KEY_PREFIX = "D.fn.";
   
   // Layout constants
   private final int gridPaneWidth = 400;
   /**
    * Preferred height of the thumbnail scroll pane.
    */
   private final int panelHeight   = 190;
   /**
    * Passed to each ImagePanel and used in the panel height sum in showThumbnails.
    */
   private final int thumbWidth    = 160;
   private final int thumbHeight   = 120;
   private final int thumbGap      = 20;
   /**
    * Used in buildThumbnails to group scenes into rows, and in showThumbnails to count rows.
    */
   private final int thumbsPerRow  = 2;
   private final int treePaneWidth = 150;
   /**
    * Preferred height of the tree's scroll pane.
    */
   private final int listPaneHeight= 190;
   /**
    * Preferred size of previewHolder; fitPreview reads the holder's actual size instead.
    */
   private final int previewWidth  = 240;
   private final int previewHeight = 190;
   
   // Card panel keys
   private final String cardLibrary = "l";
   private final String cardFile    = "f";
   private final String cardBlank   = "b";
   
   // Instance members
   private SelectableIconButton libraryOption;
   private SelectableIconButton fileOption;
   private SelectableIconButton blankOption;
   private JPanel cardPanel;
   private JComboBox libraryCombo;
   private ThumbnailPanel thumbnailPanel;
   /**
    * Thumbnail currently painted SELECTED_GREY; its document is what OK copies on the library
    * page.
    */
   private ImagePanel selectedThumb;
   private JTree fileTree;
   private PreviewPanel previewCanvas;
   private JPanel previewHolder;
   private Document selectedDocument;
   /**
    * Clip loaded on the file page; it stays null when the selected node is a library or the file
    * could not be read.
    */
   private Document previewDoc;
   /**
    * Non-null only while a preview plays; PreviewPanel checks it to choose between placeholder
    * text and the renderer.
    */
   private PlaybackThread playback;
   private CanvasRenderer previewRenderer;
   private JTextField widthField;
   private JTextField heightField;
   private JButton okButton;
   private JButton cancelButton;
   private JButton helpButton;
   /**
    * java.util.Timer runs its tasks one at a time on a single thread, so library loads run in the
    * order they are scheduled.
    */
   private Timer loadTimer;
   /**
    * Scale passed to the renderer; fitPreview sets it from the clip and holder sizes.
    */
   private float previewScale;
   private String libraryName;  // name of library file currently previewed
   private String fileName;     // name of movie file currently previewed
   /**
    * Read by PreviewPanel to paint "loading" rather than "preview" text while valueChanged reads a
    * file.
    */
   private boolean loadingPreview;
   /**
    * Keeps itemStateChanged inert until initLibraries has filled the combo.
    */
   private boolean ready=false;
   
   // "Output" members
   private boolean confirmed;
   private Document result;
   
   public boolean isConfirmed() {return confirmed;}
   public Document getResult() {return result;}
   
   public NewFileDialog(Frame parent)
      {
      // Because the dialog is modal, show() blocks until setVisible(false).
      super(parent, // parent window
            Messages.formatOne(KEY_PREFIX+"t","FluxTime Studio"),// dialog title
            true);  // modal
      // Must run before setDefaultButton, because it creates okButton; after that Enter anywhere
      // in the dialog presses OK.
      buildLayout();
      getRootPane().setDefaultButton(okButton);
      }
   
   /*
   *  Fill the library combo and pre-load the first library.
   */
   public void initLibraries()
      {
      // Placeholder value; fitPreview replaces it before any renderer is attached.
      previewScale = 0.1f;
		ArrayList list = Catalog.getTemplates();
		ResourceEntry entry = null;
		for (ListIterator i=list.listIterator(); i.hasNext();)
			{
			entry = (ResourceEntry)i.next();
			// Adding the first item to an empty combo selects it and fires an item event, which
			// itemStateChanged ignores because ready is still false.
			libraryCombo.addItem(entry.name);
			}
		loadTimer = new Timer();
		// Needs at least one template. The first library is loaded on the calling thread, not
		// through LoadTask.
		entry = (ResourceEntry)Catalog.getTemplates().get(0);
		entry.load();
		// If the entry is not loaded after load(), nothing is built here and the empty thumbnail
		// panel keeps painting "Loading...".
		if (entry.loadState==ResourceEntry.STATE_LOADED)// already loaded
			{
			buildThumbnails(entry);
			showThumbnails(entry);
			}
		libraryCombo.setSelectedIndex(0);
		// Matches the library card, which buildCardPanel added first and CardLayout therefore
		// shows first.
		libraryOption.setSelected(true);
		ready = true;
      }
   
   /*
   *  Override show() to reset the 'library' and 'file' pages and display a fresh preview.
   */
   public void show()
      {
      // The model is rebuilt on each show from ClipLibrary's current root.
      fileTree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
      if (fileOption.isSelected())
			{
			// Moves the selection to the first row; valueChanged handles the change.
			fileTree.setSelectionRow(0);
			fileTree.scrollRowToVisible(0);
			fitPreview(-1,-1f);// reset the preview pane
			}
      else if (libraryOption.isSelected())
			{
			Component[] comps = thumbnailPanel.getComponents();
			// Starts at 1 because index 0 is highlighted just below.
			for (int i=1; i<comps.length; i++)
				comps[i].setBackground(DARK_GREY);
			if (comps.length > 0)
				{
				thumbnailPanel.scrollRectToVisible(new Rectangle(0,0,1,1));
				// The first thumbnail becomes the selection again, so OK copies it unless the user
				// clicks another.
				selectedThumb = (ImagePanel)comps[0];
				selectedThumb.setBackground(SELECTED_GREY);
				selectedDocument = selectedThumb.getDocument();
				}
			}
      // Cleared before showing so that a result from an earlier use is not returned after Cancel.
      result = null;
      confirmed = false;
      // Blocks here until OK or Cancel calls setVisible(false).
      super.show();
      // Closed by Cancel or by the window's own close, the preview stops.
      stopPlayback();
      }
   
   public void actionPerformed(ActionEvent event)
      {
      if (event.getSource()==libraryOption)
         {
         // Clicking the option that is already active does nothing; for the file option this also
         // keeps a running preview from being started twice.
         if (libraryOption.isSelected()) return;
         // Leaving the file page stops its preview.
         stopPlayback();
         libraryOption.setSelected(true);
         fileOption.setSelected(false);
         blankOption.setSelected(false);
         CardLayout layout = (CardLayout)cardPanel.getLayout();
         layout.show(cardPanel,cardLibrary);
         }
      else if (event.getSource()==fileOption)
         {
         if (fileOption.isSelected()) return;
         libraryOption.setSelected(false);
         fileOption.setSelected(true);
         blankOption.setSelected(false);
         CardLayout layout = (CardLayout)cardPanel.getLayout();
         layout.show(cardPanel,cardFile);
         // On returning to the file page, a clip kept from the last visit is replayed; otherwise
         // the tree and preview are reset.
         if (previewDoc==null)
            {
            fileTree.setSelectionRow(0);
            fileTree.scrollRowToVisible(0);
            fitPreview(-1,-1f);// reset the preview pane
            }
         else
            startPreview();
         }
      else if (event.getSource()==blankOption)
         {
         if (blankOption.isSelected()) return;
         stopPlayback();
         libraryOption.setSelected(false);
         fileOption.setSelected(false);
         blankOption.setSelected(true);
         CardLayout layout = (CardLayout)cardPanel.getLayout();
         layout.show(cardPanel,cardBlank);
         }
      else if (event.getSource()==okButton || event.getSource()==widthField || event.getSource()==heightField)
         {
         if (blankOption.isSelected())
            {// try to build an empty movie
            String msg = null;
            int w = 0;
            int h = 0;
            try
               {
               // For example "640" and "abc" give the m.2 message, and "640" and "0" give m.1;
               // either way the dialog stays open because of the return below.
               w = Integer.parseInt(widthField.getText());
               h = Integer.parseInt(heightField.getText());
               if (w<=0 || h<=0)
                  msg = Messages.getString(KEY_PREFIX+"m.1");
               }
                  catch(NumberFormatException fe)
                     {
                     msg = Messages.getString(KEY_PREFIX+"m.2");
                     }
            if (msg!=null)
               {
               JOptionPane.showMessageDialog(this,
                  msg,"FluxTime Studio",JOptionPane.INFORMATION_MESSAGE);
               return;
               }
            result =  new Document(w, h);
            }
         else if (libraryOption.isSelected())
            {// use clean copy of selected clip
				try
					{
					// Builds a new Document from the clip's serialized bytes rather than handing
					// out the thumbnail's own instance. With no selection the null dereference
					// lands in the catch, leaving result null.
					result = new Document(selectedDocument.toBytes(null));
					}
						catch(Exception ex)
							{
							// If the round trip fails, the thumbnail's own document is returned.
							result = selectedDocument;
							}
            }
         else
            {// use the current preview document
            // Playback is stopped before previewDoc is handed to the caller.
            stopPlayback();
            result = previewDoc;
            }
         // Without a clip picked or loaded the dialog closes unconfirmed.
         confirmed = result!=null;
         setVisible(false);
         }
      else if (event.getSource()==cancelButton)
         {
         // confirmed keeps the false value set in show().
         setVisible(false);
         }
		else if (event.getSource()==helpButton)
			{
			CommonUtils.openHelpPage("dFileNew.htm");
			}
      }
      
   public void mouseEntered(MouseEvent e){}
   public void mouseExited(MouseEvent e){}
   public void mousePressed(MouseEvent e){}
   public void mouseReleased(MouseEvent e){}
   
   /*
   *  Called when a thumbnail is selected.
   */
   public void mouseClicked(MouseEvent event)
      {
      // Restores the previous highlight before moving it.
      if (selectedThumb!=null)
         selectedThumb.setBackground(DARK_GREY);
      // The cast holds because showThumbnails registers this listener only on thumbnails.
      selectedThumb = (ImagePanel)event.getSource();
		selectedDocument = selectedThumb.getDocument();
      selectedThumb.setBackground(SELECTED_GREY);
      }

   /*
   *  Loads the thumbnails for the selected library
   */
   public void itemStateChanged(ItemEvent event)
      {
      if (!ready) return;
      // A combo change fires DESELECTED for the old item and SELECTED for the new one; only the
      // latter acts.
      if (event.getStateChange()!=ItemEvent.SELECTED) return;
      if (thumbnailPanel.getComponentCount()>0)
         {
         Component[] comps = thumbnailPanel.getComponents();
         // The cached ImagePanels are added again, with the listener, the next time their library
         // is shown, so the listener is removed here to avoid registering it twice.
         for (int i=0; i<comps.length; i++)
            comps[i].removeMouseListener(this);
         thumbnailPanel.removeAll();
         }
      ResourceEntry entry = selectedLibrary();
		// An empty panel paints "Loading...", which stays until the timer task fills it. States
		// other than STATE_UNLOADED and STATE_LOADED schedule nothing here.
		if (entry.loadState == ResourceEntry.STATE_UNLOADED)// not loaded yet
			{
			thumbnailPanel.repaint();// for "Loading..." text
			// Delay 0 runs the load as soon as the timer thread is free.
			loadTimer.schedule(new LoadTask(this,entry),0);
			}
		else if (entry.loadState == ResourceEntry.STATE_LOADED)// already loaded
			{
			showThumbnails(entry);
			}
      }
   
   /**
    * Drops both the library pick and the file preview, stopping playback first.
    */
   public void clearSelection()
      {
      stopPlayback();
      selectedDocument = previewDoc = null;
      }
   
   /**
    * The renderer is cleared too, so PreviewPanel falls back to painting text.
    */
   private void stopPlayback()
      {
      if (playback!=null)
         {
         playback.stop();
         playback = null;
         }
      previewRenderer = null;
      }
   
   /**
    * The order matters: fitPreview sets previewScale and the canvas bounds before attach reads the
    * scale, and playback starts only once the renderer exists.
    */
   private void startPreview()
      {
      if (previewDoc==null) return;
      previewRenderer = new CanvasRenderer(previewDoc);
      fitPreview(previewDoc.getWidth(), previewDoc.getHeight());
      previewRenderer.attach(previewCanvas,previewScale);
      playback = new PlaybackThread(previewDoc,true);
      playback.start();
      }
   
   /**
    * Fits a clip into previewHolder while keeping its aspect ratio and centers it. With a 240x190
    * holder, a 640x480 clip has ratio 1.33, which is at least 1.26, so the scale is 0.375, the
    * canvas is 240x180 and it sits at (0,5). A 300x400 clip gives scale 0.475, 142x190 at (49,0).
    */
   private void fitPreview(float width, float height)
      {
      float targetWidth = previewHolder.getWidth();
      float targetHeight = previewHolder.getHeight();
      // A negative width means reset: the canvas fills the holder and height is ignored.
      if (width<0)
         {
         previewCanvas.setBounds(0,0,(int)targetWidth,(int)targetHeight);
         return;
         }
      if (width/height>=targetWidth/targetHeight)
         {
         previewScale = targetWidth/width;
         }
      else
         {//clip is higher than we are wide
         previewScale = targetHeight/height;
         }
      int w = (int)(width*previewScale);
      int h = (int)(height*previewScale);
      int x = Math.round((targetWidth-w)/2f);
      int y = Math.round((targetHeight-h)/2f);
      previewCanvas.setBounds(x,y,w,h);
      }

   /**
    * LoadTask has the event thread call it, so the panel and the selection are changed on that
    * thread alone. Returns at once if the user picked another library while this one loaded.
    */
   private synchronized void showThumbnails(ResourceEntry entry)
      {
      // Drops the results of a load whose library is no longer selected in the combo.
      if (entry!=selectedLibrary()) return;
      ImagePanel thumb = null;
      for (ListIterator i=entry.entries.listIterator(); i.hasNext();)
         {
         thumb = (ImagePanel)i.next();
         thumb.addMouseListener(this);
         thumb.setBackground(DARK_GREY);
         thumbnailPanel.add(thumb);
         }

      //Adjust the size of the panel
      int rows = entry.entries.size()/thumbsPerRow + 1;
      int height = rows*thumbHeight + rows*thumbGap + thumbGap;
      int width = thumbWidth*thumbsPerRow + 3*thumbGap;//assumed 2 per row
      thumbnailPanel.setPreferredSize(new Dimension(width,height));
      thumbnailPanel.revalidate();
      // Requires at least one thumbnail; the first one becomes the selection.
      selectedThumb = (ImagePanel)entry.entries.get(0);
      selectedThumb.setBackground(SELECTED_GREY);
      selectedDocument = selectedThumb.getDocument();
      // Scrolls back to the top left so the first row is visible.
      thumbnailPanel.scrollRectToVisible(new Rectangle(0,0,1,1));
      // The repaint is queued on the event thread.
      SwingUtilities.invokeLater(new Runnable() {
         public void run()
            {
            thumbnailPanel.repaint();
            }});
      }
   /*
   *  Build thumbnails based on scenes in the library's clip. 
   */
   private void buildThumbnails(ResourceEntry entry)
      {
      try
         {
         BoundsComparator comp = new BoundsComparator();
         // The library's raw data is parsed into one clip whose root group holds the scenes.
         Document clip = new Document(entry.data);
         // Sets the clip to time zero before the scenes are read.
         clip.setTime(0.0);
         ArrayList scenes = new ArrayList(clip.getRootGroup().getChildren());
         // The root group's first child is left out of the thumbnails.
         scenes.remove(0);
         int size = scenes.size();
         // Scenes are sorted by their y position first. Then each group of thumbsPerRow is
         // re-sorted by x, with end clamped so subList never runs past the end.
         comp.setCompareX(false);
         Collections.sort(scenes,comp);
         comp.setCompareX(true);
         // With 5 scenes, i takes the values 0, 2 and 4, and the last group is subList(4,5).
         for (int i=0; i<size; i+=thumbsPerRow)
            {
            int end = i + thumbsPerRow;
            if (end>size) end = size;
            Collections.sort(scenes.subList(i,end),comp);
            }
         ArrayList thumbs = new ArrayList(size);
         Document doc = null;
         ListIterator it = scenes.listIterator();
         while (it.hasNext())
            {
            // Each scene element becomes its own 640x480 Document.
            doc = new Document((Element)it.next(),640,480);
            thumbs.add(new ImagePanel(doc,thumbWidth,thumbHeight,5));
            }
         // entries is replaced only when all thumbnails were built; a failure goes to handleFatal
         // and leaves it unchanged.
         entry.entries = thumbs;
         }
            catch(Exception e)
               {
               ErrorLogger.handleFatal(e);
               }
      }
   
   /*
   *  Return the currently selected library in the combo.
   */
   private ResourceEntry selectedLibrary()
      {
      String name = (String)libraryCombo.getSelectedItem();
      ArrayList list = Catalog.getTemplates();
      ResourceEntry entry = null;
      for (ListIterator i=list.listIterator(); i.hasNext();)
         {
         entry = (ResourceEntry)i.next();
         // Matches by name, so with duplicate names the first entry in Catalog order wins.
         if (entry.name.equals(name)) return entry;
         }
      // Returned when no template has the combo's name.
      return null;
      }

	public void focusGained(FocusEvent fe)
		{
		if (fe.getComponent()==widthField)
			{
			// Setting the caret to 0 and then moving it to the end selects all the text, so typing
			// replaces the value.
			widthField.setCaretPosition(0);
			widthField.moveCaretPosition(widthField.getText().length());
			}
		else if (fe.getComponent()==heightField)
			{
			heightField.setCaretPosition(0);
			heightField.moveCaretPosition(heightField.getText().length());
			}
		}

	public void focusLost(FocusEvent fe) {}

   /*
   *  Called when a file is selected in the tree menu.
   */
   public void valueChanged(TreeSelectionEvent event)
      {
      DefaultMutableTreeNode node = (DefaultMutableTreeNode)
         fileTree.getLastSelectedPathComponent();
      // Null when the selection is cleared, for example after the model is replaced.
      if (node==null) return;
      stopPlayback();
      // A library or a clip that cannot be read leaves nothing to hand out.
      previewDoc = null;
      fitPreview(-1,-1f);
      // Only nodes that pass this test load a clip; any other node just leaves the reset preview.
      if (ClipLibrary.isNotChildNode(node))
         {
         fileName = (String)node.getUserObject();
         // The parent node's user object names the library that holds the file.
         libraryName = (String)((DefaultMutableTreeNode)node.getParent()).getUserObject();
         loadingPreview = true;
         // readFile runs on the event thread and blocks it, so a queued repaint would come too
         // late; painting now shows the loading text during the read.
         previewCanvas.paintImmediately(0,0,previewCanvas.getWidth(),previewCanvas.getHeight());// show "Loading" text
         try
            {
            byte[] blob = ClipLibrary.readFile(libraryName,fileName);
            // A null blob leaves previewDoc null, and the placeholder says "preview" again.
            if (blob!=null)
               {
               previewDoc = new Document(libraryName,fileName,blob);
               startPreview();
               }
            }
               catch(Exception e)
                  {
                  // A failed read is only logged; the user sees the placeholder.
                  ErrorLogger.logException(e);
                  }
         loadingPreview = false;
         // Repaints with loadingPreview false so the placeholder no longer says "loading".
         previewCanvas.repaint();
         }
      }

   private void buildLayout()
      {
      JPanel panel = new JPanel();
      panel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
      panel.setLayout(new BorderLayout());
      panel.add(buildOptionsPanel(),BorderLayout.WEST);
      panel.add(buildCardPanel(),BorderLayout.CENTER);
      panel.add(buildButtonPanel(),BorderLayout.SOUTH);
      setContentPane(panel);
      // Sizes the dialog to the preferred sizes set on its panes.
      pack();
      }
   
   private JPanel buildOptionsPanel()
      {
      libraryOption = new SelectableIconButton(
         IconRegistry.getIcon(Messages.getString("img.lib")),
         IconRegistry.downIcon(Messages.getString("img.lib")));
      fileOption = new SelectableIconButton(
         IconRegistry.getIcon(Messages.getString("img.file")),
         IconRegistry.downIcon(Messages.getString("img.file")));
      blankOption = new SelectableIconButton(
         IconRegistry.getIcon(Messages.getString("img.blank")),
         IconRegistry.downIcon(Messages.getString("img.blank")));
      libraryOption.addActionListener(this);      
      fileOption.addActionListener(this);      
      blankOption.addActionListener(this);      
      JPanel panel = new JPanel();
      panel.setBorder(BorderFactory.createEmptyBorder(12,8,10,0));
      panel.setLayout(new BoxLayout(panel,BoxLayout.Y_AXIS));
      // Shown top to bottom as library, blank, then file.
      panel.add(libraryOption);
      panel.add(Box.createRigidArea(new Dimension(0,10)));
      panel.add(blankOption);
      panel.add(Box.createRigidArea(new Dimension(0,10)));
      panel.add(fileOption);
      panel.add(Box.createVerticalGlue());
      return panel;
      }
   
   private JPanel buildCardPanel()
      {
      cardPanel = new JPanel();
      cardPanel.setBorder(BorderFactory.createCompoundBorder(
         BorderFactory.createEmptyBorder(10,10,10,10),
         BorderFactory.createEtchedBorder()));
      cardPanel.setLayout(new CardLayout());
      // The library card is added first, so it is the one shown initially.
      cardPanel.add(buildLibraryPage(),cardLibrary);
      cardPanel.add(buildFilePage(),cardFile);
      cardPanel.add(buildBlankPage(),cardBlank);
      return cardPanel;
      }

   private JPanel buildLibraryPage()
      {
      JLabel label = new JLabel(Messages.getString(KEY_PREFIX+"l.1"));
      label.setForeground(new Color(160,160,160));
      label.setFont(label.getFont().deriveFont(Font.BOLD,16f));
      JPanel labelPanel = new JPanel();
      labelPanel.setBorder(BorderFactory.createEmptyBorder(5,10,0,10));
      labelPanel.setLayout(new BoxLayout(labelPanel,BoxLayout.X_AXIS));
      labelPanel.add(label);
      labelPanel.add(Box.createHorizontalGlue());
      libraryCombo = new JComboBox();
      // Combo changes reach itemStateChanged, which swaps the thumbnails.
      libraryCombo.addItemListener(this);
      thumbnailPanel = new ThumbnailPanel(this);
      JScrollPane scrollPane = new JScrollPane(thumbnailPanel);
      scrollPane.setPreferredSize(new Dimension(gridPaneWidth,panelHeight));
      JPanel secondPanel = new JPanel();
      secondPanel.setBorder(BorderFactory.createEmptyBorder(5,10,10,10));
      secondPanel.setLayout(new BorderLayout());
      secondPanel.add(libraryCombo,BorderLayout.NORTH);
      secondPanel.add(scrollPane,BorderLayout.CENTER);
      JPanel panel = new JPanel();
      panel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
      panel.setLayout(new BorderLayout());
      panel.add(labelPanel,BorderLayout.NORTH);
      panel.add(secondPanel,BorderLayout.CENTER);
      return panel;
      }

   private JPanel buildFilePage()
      {
      JLabel label = new JLabel(Messages.getString(KEY_PREFIX+"l.2"));
      label.setForeground(new Color(160,160,160));
      label.setFont(label.getFont().deriveFont(Font.BOLD,16f));
      JPanel labelPanel = new JPanel();
      labelPanel.setBorder(BorderFactory.createEmptyBorder(5,10,0,10));
      labelPanel.setLayout(new BoxLayout(labelPanel,BoxLayout.X_AXIS));
      labelPanel.add(label);
      labelPanel.add(Box.createHorizontalGlue());
      fileTree = new JTree();
      fileTree.getSelectionModel().setSelectionMode(
         TreeSelectionModel.SINGLE_TREE_SELECTION);
      fileTree.setRootVisible(false);
      // One click expands or collapses a library node.
      fileTree.setToggleClickCount(1);
      fileTree.setCellRenderer(new TreeIconRenderer());
      fileTree.addTreeSelectionListener(this);
      JScrollPane treePane = new JScrollPane(fileTree);
      treePane.setPreferredSize(new Dimension(treePaneWidth,listPaneHeight));
      previewCanvas = new PreviewPanel(this);
      previewCanvas.setBackground(DARK_GREY);
      previewHolder = new JPanel();
      previewHolder.setPreferredSize(new Dimension(previewWidth,previewHeight));
      previewHolder.setOpaque(true);
      // With no layout manager, the bounds set by fitPreview are not overridden.
      previewHolder.setLayout(null);
      previewHolder.setBackground(DARK_GREY);
      previewHolder.add(previewCanvas);
      JPanel secondPanel = new JPanel();
      secondPanel.setBorder(BorderFactory.createEmptyBorder(5,10,10,10));
      secondPanel.setLayout(new BoxLayout(secondPanel,BoxLayout.X_AXIS));
      secondPanel.add(treePane);
      secondPanel.add(Box.createRigidArea(new Dimension(5,0)));
      secondPanel.add(previewHolder);
      JPanel panel = new JPanel();
      panel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
      panel.setLayout(new BorderLayout());
      panel.add(labelPanel,BorderLayout.NORTH);
      panel.add(secondPanel,BorderLayout.CENTER);
      return panel;
      }

   private JPanel buildBlankPage()
      {
      JLabel label = new JLabel(Messages.getString(KEY_PREFIX+"l.3"));
      label.setForeground(new Color(160,160,160));
      label.setFont(label.getFont().deriveFont(Font.BOLD,16f));
      JPanel labelPanel = new JPanel();
      labelPanel.setBorder(BorderFactory.createEmptyBorder(5,10,0,10));
      labelPanel.setLayout(new BoxLayout(labelPanel,BoxLayout.X_AXIS));
      labelPanel.add(label);
      labelPanel.add(Box.createHorizontalGlue());

      JLabel resizeLabel = new JLabel(Messages.getString(KEY_PREFIX+"l.4"));
      Font font = resizeLabel.getFont().deriveFont(Font.PLAIN,16f);
      resizeLabel.setFont(font);
      widthField = new JTextField(5);
      widthField.setFont(font);
      // Prefilled from the DX and DY settings; the text is parsed only when OK is pressed.
      widthField.setText(SettingsStore.getSetting("DX"));
      widthField.setHorizontalAlignment(JTextField.RIGHT);
      widthField.addFocusListener(this);
      widthField.addActionListener(this);
      JLabel xLabel = new JLabel(" x ");
      xLabel.setHorizontalAlignment(JLabel.CENTER);
      xLabel.setFont(font);
      heightField = new JTextField(5);
      heightField.setFont(font);
      heightField.setText(SettingsStore.getSetting("DY"));
      heightField.setHorizontalAlignment(JTextField.LEFT);
      heightField.addFocusListener(this);
      heightField.addActionListener(this);
      JPanel secondPanel = new JPanel();
      secondPanel.setLayout(new FlowLayout(FlowLayout.LEFT,0,0));
      secondPanel.setBorder(BorderFactory.createEmptyBorder(58,10,10,10));
      secondPanel.add(resizeLabel);
      secondPanel.add(Box.createRigidArea(new Dimension(10,1)));
      secondPanel.add(widthField);
      secondPanel.add(Box.createRigidArea(new Dimension(5,1)));
      secondPanel.add(xLabel);
      secondPanel.add(Box.createRigidArea(new Dimension(5,1)));
      secondPanel.add(heightField);
      JPanel panel = new JPanel();
      panel.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
      panel.setLayout(new BorderLayout());
      panel.add(labelPanel,BorderLayout.NORTH);
      panel.add(secondPanel,BorderLayout.CENTER);
      return panel;
      }
   
   private JPanel buildButtonPanel()
      {
      // The mnemonics give Alt shortcuts for OK, Cancel and Help.
      okButton = new JButton(Messages.getString("ok"));
		okButton.setMnemonic('o');
      okButton.addActionListener(this);
      cancelButton = new JButton(Messages.getString("cancel"));
		cancelButton.setMnemonic('c');
      cancelButton.addActionListener(this);
      helpButton = new JButton(Messages.getString("help"));
		helpButton.setMnemonic('h');
      helpButton.addActionListener(this);
      JPanel panel = new JPanel();
      panel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
      panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
      panel.add(Box.createHorizontalGlue());
      panel.add(okButton);
      panel.add(Box.createRigidArea(new Dimension(10,0)));
      panel.add(cancelButton);
      panel.add(Box.createRigidArea(new Dimension(10,0)));
      panel.add(helpButton);
      return panel;
      }

   private static class PreviewPanel extends JPanel
      {
      private final NewFileDialog owner;
      public PreviewPanel(NewFileDialog owner)
         {
         // The panel is created without double buffering.
         super(false);
         this.owner = owner;
         setOpaque(true);
         }
      protected void paintComponent(Graphics g)
         {
         // No playback means no renderer either, so the panel paints placeholder text instead.
         if (owner.playback==null)
            {
            super.paintComponent(g);// just fill with bg color
				g.setColor(ORANGE_COLOR);
            g.setFont(new Font("Dialog",Font.BOLD,24));
            ((Graphics2D)g).setRenderingHint(
               RenderingHints.KEY_TEXT_ANTIALIASING,
               RenderingHints.VALUE_TEXT_ANTIALIAS_ON); 
            // The text starts 52 pixels left of center, with its baseline 2 pixels below center.
            int x = getWidth()/2 - 52;
            int y = getHeight()/2 + 2;
		      if (owner.loadingPreview)
			      g.drawString(Messages.getString("loading"),x,y);
		      else
			      g.drawString(Messages.getString("preview"),x,y);
            }
         else
            owner.previewRenderer.paint((Graphics2D)g);
         }
      }

   private static class ThumbnailPanel extends JPanel
      {
      private final NewFileDialog owner;
      public ThumbnailPanel(NewFileDialog owner)
         {
         super(false);
         this.owner = owner;
         setOpaque(true);
         // The 20 pixel gaps match thumbGap, which showThumbnails uses to size the panel.
         setLayout(new FlowLayout(FlowLayout.LEFT,20,20));
         setBackground(DARK_GREY);
         }
      protected void paintComponent(Graphics g)
         {
         super.paintComponent(g);
         // An empty panel means the thumbnails have not been built yet.
         if (getComponentCount()==0)
            {
				g.setColor(ORANGE_COLOR);
            g.setFont(new Font("Dialog",Font.BOLD,24));
            ((Graphics2D)g).setRenderingHint(
               RenderingHints.KEY_TEXT_ANTIALIASING,
               RenderingHints.VALUE_TEXT_ANTIALIAS_ON); 
            g.drawString(Messages.getString("loading"),125,100);
            }
         }
      }      

   /**
    * Runs on the dialog's Timer thread: loads the library data and builds its thumbnails, then
    * has the event thread show them if it is still selected.
    */
   private static class LoadTask extends TimerTask
      {
      private ResourceEntry library;
      private final NewFileDialog owner;
      public LoadTask(NewFileDialog owner, ResourceEntry library)
         {
         this.owner = owner;
         this.library = library;
         }
      public void run()
         {
			library.load();
         owner.buildThumbnails(library);
         SwingUtilities.invokeLater(new Runnable() {
            public void run()
               {
               owner.showThumbnails(library);
               }});
         }
      }

   }// ------------------- END NewFileDialog ----------------------
