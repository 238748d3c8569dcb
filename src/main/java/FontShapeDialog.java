import java.awt.BasicStroke;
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
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.ListIterator;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeSelectionModel;

/**
 *  The font and shape dialog
 */
final class FontShapeDialog extends JDialog implements Constants, ServerConstants, ActionListener, MouseListener, TreeSelectionListener, ItemListener, DocumentListener {

   /**
    *  key prefix
    */
   private static final String KEY_PREFIX = "D.sn.";
   /**
    *  text size
    */
   private final int TEXT_SIZE = 24;
   /**
    *  dialog variant keys
    */
   public static final String MODE_INSERT = "0";
   public static final String MODE_ADD = "1";
   public static final String MODE_SUBTRACT = "2";
   /**
    *  preview sizes
    */
   private final int PREVIEW_WIDTH = 420;
   private final int PREVIEW_HEIGHT = 220;
   /**
    *  grid tile sizes
    */
   private final int TILE_WIDTH = 80;
   private final int TILE_HEIGHT = 80;
   private final int TILE_GAP = 15;
   /**
    *  number of grid columns
    */
   private final int TILE_COLUMNS = 4;
   /**
    *  list and side panel sizes
    */
   private final int LIST_WIDTH = 150;
   private final int LIST_HEIGHT = 220;
   private final int SIDE_PANEL_WIDTH = 260;
   private final int SIDE_PANEL_HEIGHT = 220;
   private final int GRID_WIDTH = 420;
   private final int GRID_ROW_HEIGHT = 60;
   /**
    *  card sizes
    */
   private final int CARD_WIDTH = 420;
   private final int CARD_SHORT_HEIGHT = 100;
   /**
    *  sample panel sizes
    */
   private final int SAMPLE_WIDTH = 380;
   private final int SAMPLE_HEIGHT = 150;
   /**
    *  card names
    */
   private final String CARD_LIBRARY = "l";
   private final String CARD_FILE = "f";
   private final String CARD_TEXT = "t";
   private final String CARD_SHAPE = "s";
   private final String CARD_DRAW = "d";
   /**
    *  swappable card panel
    */
   private JPanel cardPanel;
   /**
    *  selection buttons
    */
   private SelectableIconButton libraryButton;
   private SelectableIconButton fileButton;
   private SelectableIconButton textButton;
   private SelectableIconButton shapeButton;
   private SelectableIconButton drawButton;
   /**
    *  used to load library entries in the background
    */
   private Timer timer;
   /**
    *  library card panel
    */
   private JLabel libraryLabel;
   private ShapeGridPanel libraryGrid;
   /**
    *  library combo
    */
   private JComboBox libraryCombo;
   /**
    *  currently selected shape
    */
   private Document selectedShape;
   /**
    *  selected tile
    */
   private ImagePanel selectedTile;
   /**
    *  shape card panel
    */
   private JLabel shapeLabel;
   private ShapeGridPanel shapeGrid;
   /**
    *  draw card panel
    */
   private JLabel drawLabel;
   private JLabel previewIcon;
   private JSlider thicknessSlider;
   private Paint fillPaint;
   private GeneralPath samplePath;
   private BasicStroke strokeStyle;
   /**
    *  file card panel
    */
   private JLabel fileLabel;
   private JTree fileTree;
   /**
    *  currently playing clip
    */
   private PlaybackThread player;
   /**
    *  currently selected document
    */
   private Document loadedFile;
   /**
    *  preview renderer
    */
   private CanvasRenderer renderer;
   /**
    *  preview panel
    */
   private JPanel previewHolder;
   private PreviewCanvasPanel previewPanel;
   /**
    *  requested preview scale
    */
   private float previewScale;
   /**
    *  the folder and file name of a selected clip
    */
   private String selectedFolder;
   private String selectedFileName;
   /**
    *  indicates the document is being loaded
    */
   private boolean loading;
   /**
    *  text card panel
    */
   private JLabel textLabel;
   private PreviewTextPanel textPreview;
   private JTextArea textArea;
   private JComboBox fontCombo;
   private JCheckBox boldBox;
   private JCheckBox italicBox;
   private JRadioButton alignLeftButton;
   private JRadioButton alignCenterButton;
   private JRadioButton alignRightButton;
   /**
    *  indicate the font could not be matched in the client
    */
   private boolean fontMissing;
   /**
    *  new text layout
    */
   private TextItem textLayout;
   /**
    *  button bar
    */
   private JButton okButton;
   private JButton cancelButton;
   private JButton helpButton;
   /**
    *  indicate the UI is fully created
    */
   private boolean ready = false;
   /**
    *  the dialog result
    */
   private Object result;
   private boolean accepted;


   /**
    *  returns the dialog result
    */
   public Object getResult() {
      return result;
   }


   /**
    *  returns whether the open dialog was accepted
    */
   public boolean isAccepted() {
      return accepted;
   }


   /**
    *  constructor
    */
   public FontShapeDialog(Frame frame) {
      // The title starts out with the "0" labels. showForMode replaces it each time the dialog
      // opens.
      super(frame, Messages.formatOne(KEY_PREFIX + "t.0", "FluxTime Studio"), true);
      buildContent();
      // Enter in the dialog activates OK.
      getRootPane().setDefaultButton(okButton);
   }


   /**
    *  initializes the dialog
    */
   public void initDialog() {
      //create the shape tiles
      previewScale = 0.1f;
      // The first screen saver entry supplies the shape card tiles. These tiles are built once
      // here, and only when its load state is STATE_LOADED.
      ResourceEntry resEntry = (ResourceEntry) Catalog.getShapes().get(0);
      resEntry.load();
      if (resEntry.loadState == ResourceEntry.STATE_LOADED) {
         loadTiles(resEntry);
         ListIterator iter = resEntry.entries.listIterator();
         while (iter.hasNext()) {
            ImagePanel tile = (ImagePanel) iter.next();
            tile.addMouseListener(this);
            tile.setBackground(DARK_GREY);
            shapeGrid.add(tile);
         }
         // Uses the same row formula as addTiles, with 4 columns, 80-pixel tiles and 15-pixel
         // gaps. The width is 25 less than the scroll pane, which leaves room for the vertical
         // scroll bar.
         int rowCount = resEntry.entries.size() / TILE_COLUMNS + 1;
         int height = rowCount * TILE_HEIGHT + rowCount * TILE_GAP + TILE_GAP;
         shapeGrid.setPreferredSize(new Dimension(GRID_WIDTH - 25, height));
      }
      //create the sample shape
      fillPaint = Color.black;
      samplePath = new GeneralPath();
      samplePath.moveTo(25, 75);
      samplePath.lineTo(126, 25);
      samplePath.lineTo(252, 125);
      samplePath.lineTo(355, 75);
      strokeStyle = new BasicStroke(6, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
      // Replaces the default 6-pixel stroke with one built from the slider value and draws the
      // first real sample.
      updateStroke();
      //build library folder combo
      ListIterator iter = Catalog.getClipart().listIterator();
      while (iter.hasNext()) {
         ResourceEntry entry = (ResourceEntry) iter.next();
         libraryCombo.addItem(entry.name);
      }
      //timer for loading library entries in the background
      timer = new Timer();
      //build default library grid
      resEntry = (ResourceEntry) Catalog.getClipart().get(0);
      resEntry.load();
      if (resEntry.loadState == ResourceEntry.STATE_LOADED) {
         loadTiles(resEntry);
         addTiles(resEntry);
      }
      // The selection is set while ready is still false, so this call does not trigger a load.
      libraryCombo.setSelectedIndex(0);
      libraryButton.setSelected(true);
      // Set last so that combo events are handled only once every part of the dialog exists.
      ready = true;
   }


   /**
    *  applies the labels of the given variant and shows the dialog
    */
   public void showForMode(String mode) {
      //set the title and card labels
      setTitle(Messages.formatOne(KEY_PREFIX + "t." + mode, "FluxTime Studio"));
      // The mode argument picks which labels are used. Each key is built from the prefix, the
      // label part and the mode string.
      libraryLabel.setText(Messages.getString(KEY_PREFIX + "l.1." + mode));
      fileLabel.setText(Messages.getString(KEY_PREFIX + "l.2." + mode));
      textLabel.setText(Messages.getString(KEY_PREFIX + "l.3." + mode));
      //re-initialize the file tree
      fileTree.setModel(new DefaultTreeModel(ClipLibrary.getRoot()));
      //deselect the selected file, tile, or shape
      if (fileButton.isSelected()) {
         // Selects the first row and clears the preview. Selecting row 0 also fires valueChanged,
         // which handles that row.
         fileTree.setSelectionRow(0);
         fileTree.scrollRowToVisible(0);
         fitPreview(-1, -1);
      }
      else if (libraryButton.isSelected()) {
         Component[] tiles = libraryGrid.getComponents();
         // Starts at 1 because tile 0 becomes the highlighted selection just below.
         for (int i = 1; i < tiles.length; i++) {
            tiles[i].setBackground(DARK_GREY);
         }
         if (tiles.length > 0) {
            libraryGrid.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
            selectedTile = (ImagePanel) tiles[0];
            selectedTile.setBackground(SELECTED_GREY);
            selectedShape = selectedTile.getDocument();
         }
      }
      else if (shapeButton.isSelected()) {
         Component[] tiles = shapeGrid.getComponents();
         for (int i = 1; i < tiles.length; i++) {
            tiles[i].setBackground(DARK_GREY);
         }
         if (tiles.length > 0) {
            shapeGrid.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
            selectedTile = (ImagePanel) tiles[0];
            selectedTile.setBackground(SELECTED_GREY);
            selectedShape = selectedTile.getDocument();
         }
      }
      else if (drawButton.isSelected()) {
         // Rebuilds the sample from the current slider value.
         updateStroke();
      }
      else {
         textArea.requestFocus();
      }
      //show the dialog
      result = null;
      accepted = false;
      super.show();
      // Closed by Cancel or by the window's own close, the preview stops.
      stopPreview();
   }


   /**
    *  handle button clicks
    */
   public void actionPerformed(ActionEvent e) {
      if (e.getSource() == libraryButton) {
         // Clicking the card that is already shown does nothing, so a running preview or the
         // current selection is kept.
         if (libraryButton.isSelected()) {
            return;
         }
         stopPreview();
         libraryButton.setSelected(true);
         fileButton.setSelected(false);
         textButton.setSelected(false);
         shapeButton.setSelected(false);
         drawButton.setSelected(false);
         CardLayout layout = (CardLayout) cardPanel.getLayout();
         layout.show(cardPanel, CARD_LIBRARY);
      }
      else if (e.getSource() == fileButton) {
         if (fileButton.isSelected()) {
            return;
         }
         libraryButton.setSelected(false);
         fileButton.setSelected(true);
         textButton.setSelected(false);
         shapeButton.setSelected(false);
         drawButton.setSelected(false);
         CardLayout layout = (CardLayout) cardPanel.getLayout();
         layout.show(cardPanel, CARD_FILE);
         // Reopening the file card replays the document loaded earlier, if there is one. Otherwise
         // it selects the first tree row.
         if (loadedFile == null) {
            fileTree.setSelectionRow(0);
            fileTree.scrollRowToVisible(0);
            fitPreview(-1, -1);
         }
         else {
            showLoadedFile();
         }
      }
      else if (e.getSource() == shapeButton) {
         if (shapeButton.isSelected()) {
            return;
         }
         stopPreview();
         libraryButton.setSelected(false);
         fileButton.setSelected(false);
         textButton.setSelected(false);
         shapeButton.setSelected(true);
         drawButton.setSelected(false);
         CardLayout layout = (CardLayout) cardPanel.getLayout();
         layout.show(cardPanel, CARD_SHAPE);
      }
      else if (e.getSource() == drawButton) {
         if (drawButton.isSelected()) {
            return;
         }
         stopPreview();
         libraryButton.setSelected(false);
         fileButton.setSelected(false);
         textButton.setSelected(false);
         shapeButton.setSelected(false);
         drawButton.setSelected(true);
         CardLayout layout = (CardLayout) cardPanel.getLayout();
         layout.show(cardPanel, CARD_DRAW);
      }
      else if (e.getSource() == textButton) {
         if (textButton.isSelected()) {
            return;
         }
         stopPreview();
         libraryButton.setSelected(false);
         fileButton.setSelected(false);
         textButton.setSelected(true);
         shapeButton.setSelected(false);
         drawButton.setSelected(false);
         CardLayout layout = (CardLayout) cardPanel.getLayout();
         layout.show(cardPanel, CARD_TEXT);
         textArea.requestFocus();
      }
      else if (e.getSource() == boldBox || e.getSource() == italicBox || e.getSource() == alignLeftButton || e.getSource() == alignCenterButton || e.getSource() == alignRightButton) {
         // Style and alignment changes rebuild the preview only when there is non-blank text. The
         // same rule applies in the font combo and document listeners.
         if (textArea.getText().trim().length() > 0) {
            updateText();
         }
      }
      else if (e.getSource() == okButton) {
         // The text card needs non-blank text and a font that can show every line. Otherwise a
         // message is shown and the dialog stays open.
         if (textButton.isSelected()) {
            if (textArea.getText().trim().length() <= 0) {
               JOptionPane.showMessageDialog(this, Messages.getString(KEY_PREFIX + "m.1"), "FluxTime Studio", JOptionPane.INFORMATION_MESSAGE);
               return;
            }
            updateText();
            if (fontMissing) {
               JOptionPane.showMessageDialog(this, Messages.getString(KEY_PREFIX + "m.2"), "FluxTime Studio", JOptionPane.INFORMATION_MESSAGE);
               return;
            }
            TextElement element = new TextElement(1, Color.black, textLayout);
            result = new Document(element, 0, 0);
         }
         else if (drawButton.isSelected()) {
            // The draw card returns the BasicStroke itself, not a document.
            result = strokeStyle;
         }
         else if (libraryButton.isSelected() || shapeButton.isSelected()) {
            // Library and shape cards both return the document of the last clicked or default
            // tile.
            result = selectedShape;
         }
         else {
            // Playback is stopped before the document is finished and handed back as the result.
            stopPreview();
            if (loadedFile != null) {
               loadedFile.finish();
            }
            result = loadedFile;
         }
         // Without a clip loaded on the file card the dialog closes unaccepted.
         accepted = result != null;
         setVisible(false);
      }
      else if (e.getSource() == cancelButton) {
         setVisible(false);
      }
      else if (e.getSource() == helpButton) {
         CommonUtils.openHelpPage("dShapeNew.htm");
      }
   }


   /**
    *  handle mouse entering, exiting, pressing, or releasing
    */
   public void mouseEntered(MouseEvent e) { }//ignore
   public void mouseExited(MouseEvent e) { }//ignore
   public void mousePressed(MouseEvent e) { }//ignore
   public void mouseReleased(MouseEvent e) { }//ignore


   /**
    *  handle mouse clicks
    */
   public void mouseClicked(MouseEvent e) {
      // One selection is shared by the library and shape grids. Clicking a tile in either grid
      // unmarks whichever tile was marked before.
      if (selectedTile != null) {
         selectedTile.setBackground(DARK_GREY);
      }
      selectedTile = (ImagePanel) e.getSource();
      selectedTile.setBackground(SELECTED_GREY);
      selectedShape = selectedTile.getDocument();
   }


   /**
    *  handle tree selections
    */
   public void valueChanged(TreeSelectionEvent e) {
      //see what item was selected
      DefaultMutableTreeNode selNode = (DefaultMutableTreeNode) fileTree.getLastSelectedPathComponent();
      if (selNode == null) {
         return;
      }
      //free up previous resources
      stopPreview();
      // A folder or a clip that cannot be read leaves nothing to hand out.
      loadedFile = null;
      fitPreview(-1, -1);
      // Only leaf nodes are clips. Their parent node supplies the folder name.
      if (!ClipLibrary.isNotChildNode(selNode)) {
         return;
      }
      //get the folder and file name
      selectedFileName = (String) selNode.getUserObject();
      selectedFolder = (String) ((DefaultMutableTreeNode) selNode.getParent()).getUserObject();
      // Sets the loading flag and paints right away so the loading prompt is visible before the
      // read below holds up the event thread. The flag is cleared once the read has ended.
      loading = true;
      previewPanel.paintImmediately(0, 0, previewPanel.getWidth(), previewPanel.getHeight());
      //read the child's buffer
      try {
         byte[] data = ClipLibrary.readFile(selectedFolder, selectedFileName);
         if (data != null) {
            loadedFile = new Document(selectedFolder, selectedFileName, data);
            //show the loaded file
            showLoadedFile();
         }
      }
      catch (Exception ex) {
         ErrorLogger.logException(ex);
      }
      loading = false;
      previewPanel.repaint();
   }


   /**
    *  handle combo selections
    */
   public void itemStateChanged(ItemEvent e) {
      // Ignores events until initDialog finishes. Adding the first item to an empty combo selects
      // it and fires an event, which would otherwise start a library load while the combo is still
      // being filled.
      if (!ready) {
         return;
      }
      // Each change fires a DESELECTED event for the old item and a SELECTED event for the new
      // one; only SELECTED is handled, so each change is processed once.
      if (e.getStateChange() != ItemEvent.SELECTED) {
         return;
      }
      if (e.getSource() == fontCombo) {
         if (textArea.getText().trim().length() > 0) {
            updateText();
         }
      }
      else {
         // Tiles are kept in their entry's list and added back whenever that folder is chosen
         // again. Their listener is removed here so that addTiles does not register this dialog
         // twice on the same tile.
         if (libraryGrid.getComponentCount() > 0) {
            Component[] tiles = libraryGrid.getComponents();
            for (int i = 0; i < tiles.length; i++) {
               tiles[i].removeMouseListener(this);
            }
            libraryGrid.removeAll();
         }
         ResourceEntry resEntry = selectedLibraryItem();
         // In load state STATE_UNLOADED the grid is empty, so repainting it shows the loading prompt
         // while the timer thread reads the entry. In STATE_LOADED the cached tiles are shown at
         // once. Any other state does nothing here.
         if (resEntry.loadState == ResourceEntry.STATE_UNLOADED) {
            libraryGrid.repaint();
            timer.schedule(new LoadTask(this, resEntry), 0L);
         }
         else if (resEntry.loadState == ResourceEntry.STATE_LOADED) {
            addTiles(resEntry);
         }
      }
   }


   /**
    *  a document change occurred, text inserted
    */
   public void insertUpdate(DocumentEvent e) {
      //when the user types letter by letter
      if (textArea.getText().trim().length() > 0) {
         updateText();
      }
   }


   /**
    *  a document change occurred, text removed
    */
   public void removeUpdate(DocumentEvent e) {
      //when the user selects a block and deletes the selection
      if (textArea.getText().trim().length() > 0) {
         updateText();
      }
   }


   /**
    *  a document change occurred, attributes changed
    */
   public void changedUpdate(DocumentEvent e) { }


   /**
    *  updates the sample shape based on the current stroke thickness
    */
   private void updateStroke() {
      strokeStyle = new BasicStroke(thicknessSlider.getValue(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
      previewIcon.setIcon(createSampleIcon());
   }


   /**
    *  returns the sample icon for the current properties
    */
   private ImageIcon createSampleIcon() {
      // TYPE_INT_RGB has no alpha, so the image is filled with the dialog's background colour to
      // blend in. The outline of the stroke is filled rather than drawn, so the width set on the
      // stroke is the width shown.
      BufferedImage image = new BufferedImage(SAMPLE_WIDTH, SAMPLE_HEIGHT, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = image.createGraphics();
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      //draw background
      g.setPaint(getContentPane().getBackground());
      g.fillRect(0, 0, SAMPLE_WIDTH, SAMPLE_HEIGHT);
      //draw fill and stroke properties
      if (fillPaint != null) {
         g.setPaint(fillPaint);
      }
      if (strokeStyle != null) {
         g.fill(strokeStyle.createStrokedShape(samplePath));
      }
      return new ImageIcon(image);
   }


   /**
    *  frees up allocated resources
    */
   public void reset() {
      // Drops the references to the loaded file and chosen shape. The next opening of the file
      // card then starts from the first tree row.
      stopPreview();
      loadedFile = null;
      selectedShape = null;
   }


   /**
    *  frees up resources used for preview
    */
   private void stopPreview() {
      if (player != null) {
         player.stop();
         player = null;
      }
      // The canvas panel checks the player before it uses the renderer. While no clip plays, it
      // draws the prompt instead.
      renderer = null;
   }


   /**
    *  attaches to the specified document
    */
   private void showLoadedFile() {
      // Does nothing until a file has been read.
      if (loadedFile == null) {
         return;
      }
      //initialize the renderer
      renderer = new CanvasRenderer(loadedFile);
      // The panel is sized before the renderer is attached, so attach receives the scale computed
      // for this document.
      fitPreview(loadedFile.getWidth(), loadedFile.getHeight());
      renderer.attach(previewPanel, previewScale);
      //start the playback thread
      player = new PlaybackThread(loadedFile, true);
      // The playback thread is kept so stopPreview can stop it and the canvas panel can tell that
      // a clip is playing.
      player.start();
   }


   /**
    *  sizes the preview for the specified size
    */
   private void fitPreview(float width, float height) {
      // Uses the holder's current size, which is zero until the dialog has been laid out.
      float maxWidth = previewHolder.getWidth();
      float maxHeight = previewHolder.getHeight();
      // A negative width means there is no document, and the panel fills the holder. The holder
      // has no layout manager, so these bounds are the only placement the panel gets.
      if (width < 0) {
         previewPanel.setBounds(0, 0, (int) maxWidth, (int) maxHeight);
         return;
      }
      //determine scaleable dimension
      if (width / height >= maxWidth / maxHeight) {
         previewScale = maxWidth / width;
      }
      else {
         previewScale = maxHeight / height;
      }
      //set size and offset based on scale
      int scaledWidth = (int) (width * previewScale);
      int scaledHeight = (int) (height * previewScale);
      int offsetX = Math.round((maxWidth - scaledWidth) / 2.0f);
      int offsetY = Math.round((maxHeight - scaledHeight) / 2.0f);
      previewPanel.setBounds(offsetX, offsetY, scaledWidth, scaledHeight);
   }


   /**
    *  updates text preview based on attributes
    */
   private void updateText() {
      //get newly selected font name
      String text = textArea.getText().trim();
      // Text is trimmed first, so leading and trailing blank lines never reach the layout.
      String name = (String) fontCombo.getSelectedItem();
      //build new font
      int fontStyle = Font.PLAIN;
      if (boldBox.isSelected()) {
         fontStyle |= Font.BOLD;
      }
      if (italicBox.isSelected()) {
         fontStyle |= Font.ITALIC;
      }
      // The preview always uses a 24-point font. Bold and italic are combined by OR-ing the style
      // bits.
      Font font = new Font(name, fontStyle, TEXT_SIZE);
      //determine new text alignment
      int justify = 0;
      if (alignCenterButton.isSelected()) {
         justify = 1;
      }
      else if (alignRightButton.isSelected()) {
         justify = 2;
      }
      //extract non-blank lines from text
      fontMissing = false;
      StringBuffer extracted = new StringBuffer();
      // StringTokenizer treats each separator character as a delimiter and never returns empty
      // tokens. A "\r\n" separator therefore still splits the text area's "\n" lines. Blank lines
      // are dropped below.
      StringTokenizer tokens = new StringTokenizer(text, System.getProperty("line.separator", "\n"));
      int count = tokens.countTokens();
      for (int i = 0; i < count; i++) {
         String line = tokens.nextToken();
         if (line.trim().length() == 0) {
            continue;
         }
         //if the font cannot display, the text is bogus
         int pos = font.canDisplayUpTo(line);
         if (pos == -1 || pos == line.length()) {
            if (extracted.length() == 0) {
               extracted.append(line);
            }
            else {
               extracted.append("\n").append(line);
            }
         }
         else {
            text = Messages.getString(KEY_PREFIX + "m.0");
            font = new Font("dialog", Font.PLAIN, 16);
            fontMissing = true;
            break;
         }
      }
      //this means the font can display the text
      if (!fontMissing) {
         text = extracted.toString();
      }
      //create a new text layout
      textLayout = new TextItem(text, font, justify, null);
      textPreview.repaint();
   }


   /**
    *  add tiles to displayed library
    */
   private synchronized void addTiles(ResourceEntry resEntry) {
      // The timer thread can finish after the user has picked another folder. Tiles are added only
      // if this entry is still the one selected in the combo.
      if (resEntry != selectedLibraryItem()) {
         return;
      }
      ListIterator iter = resEntry.entries.listIterator();
      while (iter.hasNext()) {
         ImagePanel tile = (ImagePanel) iter.next();
         tile.addMouseListener(this);
         tile.setBackground(DARK_GREY);
         libraryGrid.add(tile);
      }
      // Always reserves one more row than full rows, plus a gap below each row and one above the
      // first. For example, 10 entries give 10 / 4 + 1 = 3 rows and 3 * 80 + 3 * 15 + 15 = 300
      // pixels. Eight entries also give 3 rows.
      int rowCount = resEntry.entries.size() / TILE_COLUMNS + 1;
      int height = rowCount * TILE_HEIGHT + rowCount * TILE_GAP + TILE_GAP;
      libraryGrid.setPreferredSize(new Dimension(GRID_WIDTH - 25, height));
      libraryGrid.revalidate();
      // The first tile of the folder becomes the selection. This expects at least one entry in the
      // list.
      selectedTile = (ImagePanel) resEntry.entries.get(0);
      selectedTile.setBackground(SELECTED_GREY);
      selectedShape = selectedTile.getDocument();
      libraryGrid.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
      // The final repaint is queued on the event thread.
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            libraryGrid.repaint();
         }
      });
   }


   /**
    *  reads the specified buffer into tiles, not threadsafe
    */
   private void loadTiles(ResourceEntry resEntry) {
      try {
         //parse the buffer
         BoundsComparator comparator = new BoundsComparator();
         // Frame 0 is set before the children are read. The first child element is always dropped,
         // and it is never turned into a tile.
         Document document = new Document(resEntry.data);
         document.setFrame(0);
         //now extract the shape elements
         ArrayList elements = new ArrayList(document.getRootGroup().getChildren());
         //skip the first element
         elements.remove(0);
         int count = elements.size();
         //sort the list based on element size
         comparator.setCompareX(false);
         Collections.sort(elements, comparator);
         //sort rows based on element size
         comparator.setCompareX(true);
         for (int i = 0; i < count; i += TILE_COLUMNS) {
            //last page could be a mix
            int end = i + TILE_COLUMNS;
            if (end > count) {
               end = count;
            }
            //sort a row partition
            Collections.sort(elements.subList(i, end), comparator);
         }
         //create array to hold tiles
         ArrayList tiles = new ArrayList(count);
         //create a tile for each shape
         ListIterator iter = elements.listIterator();
         while (iter.hasNext()) {
            Document shape = new Document((Element) iter.next(), 0, 0);
            tiles.add(new ImagePanel(shape, TILE_WIDTH, TILE_HEIGHT, 5));
         }
         // Entries are replaced only when parsing succeeds. A failure is reported through
         // handleFatal, and the old list is kept.
         resEntry.entries = tiles;
      }
      catch (Exception e) {
         // Comment not needed beyond the call; failures go to the fatal handler and the list is
         // left unchanged.
         ErrorLogger.handleFatal(e);
      }
   }


   /**
    *  returns the selected library entry
    */
   private ResourceEntry selectedLibraryItem() {
      //get selected folder
      String label = (String) libraryCombo.getSelectedItem();
      //find entry with the selected label
      ListIterator iter = Catalog.getClipart().listIterator();
      while (iter.hasNext()) {
         ResourceEntry resEntry = (ResourceEntry) iter.next();
         if (resEntry.name.equals(label)) {
            return resEntry;
         }
      }
      return null;
   }


   /**
    *  build dialog content
    */
   private void buildContent() {
      JPanel pane = new JPanel();
      pane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      pane.setLayout(new BorderLayout());
      pane.add(buildSidebar(), BorderLayout.WEST);
      pane.add(buildCards(), BorderLayout.CENTER);
      pane.add(buildButtonBar(), BorderLayout.SOUTH);
      setContentPane(pane);
      pack();
   }


   /**
    *  builds the side bar
    */
   private JPanel buildSidebar() {
      libraryButton = new SelectableIconButton(IconRegistry.getIcon(Messages.getString("img.lib")), IconRegistry.downIcon(Messages.getString("img.lib")));
      fileButton = new SelectableIconButton(IconRegistry.getIcon(Messages.getString("img.file")), IconRegistry.downIcon(Messages.getString("img.file")));
      textButton = new SelectableIconButton(IconRegistry.getIcon(Messages.getString("img.text")), IconRegistry.downIcon(Messages.getString("img.text")));
      shapeButton = new SelectableIconButton(IconRegistry.getIcon(Messages.getString("img.shape")), IconRegistry.downIcon(Messages.getString("img.shape")));
      drawButton = new SelectableIconButton(IconRegistry.getIcon(Messages.getString("img.draw")), IconRegistry.downIcon(Messages.getString("img.draw")));
      libraryButton.addActionListener(this);
      fileButton.addActionListener(this);
      textButton.addActionListener(this);
      shapeButton.addActionListener(this);
      drawButton.addActionListener(this);
      JPanel p = new JPanel();
      p.setBorder(BorderFactory.createEmptyBorder(12, 8, 10, 0));
      p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
      p.add(libraryButton);
      p.add(Box.createRigidArea(new Dimension(0, 10)));
      p.add(shapeButton);
      p.add(Box.createRigidArea(new Dimension(0, 10)));
      p.add(drawButton);
      p.add(Box.createRigidArea(new Dimension(0, 10)));
      p.add(textButton);
      p.add(Box.createRigidArea(new Dimension(0, 10)));
      p.add(fileButton);
      p.add(Box.createVerticalGlue());
      return p;
   }


   /**
    *  builds the selection cards
    */
   private JPanel buildCards() {
      // The name each card is added under must match the name passed to the layout's show calls in
      // actionPerformed.
      cardPanel = new JPanel();
      cardPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10), BorderFactory.createEtchedBorder()));
      cardPanel.setLayout(new CardLayout());
      cardPanel.add(buildLibraryCard(), CARD_LIBRARY);
      cardPanel.add(buildShapeCard(), CARD_SHAPE);
      cardPanel.add(buildDrawCard(), CARD_DRAW);
      cardPanel.add(buildTextCard(), CARD_TEXT);
      cardPanel.add(buildFileCard(), CARD_FILE);
      return cardPanel;
   }


   /**
    *  builds the library card
    */
   private JPanel buildLibraryCard() {
      //complete the header
      libraryLabel = new JLabel(Messages.getString(KEY_PREFIX + "l.1.0"));
      libraryLabel.setForeground(new Color(160, 160, 160));
      libraryLabel.setFont(libraryLabel.getFont().deriveFont(Font.BOLD, 16));
      JPanel p1 = new JPanel();
      p1.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
      p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
      p1.add(libraryLabel);
      p1.add(Box.createHorizontalGlue());
      //build the selection panel
      libraryCombo = new JComboBox();
      libraryCombo.addItemListener(this);
      libraryGrid = new ShapeGridPanel(this);
      JScrollPane scroller1 = new JScrollPane(libraryGrid);
      scroller1.setPreferredSize(new Dimension(GRID_WIDTH, LIST_HEIGHT));
      JPanel p3 = new JPanel();
      p3.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
      p3.setLayout(new BorderLayout());
      p3.add(libraryCombo, BorderLayout.NORTH);
      p3.add(scroller1, BorderLayout.CENTER);
      //layout card
      JPanel p = new JPanel();
      p.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      p.setLayout(new BorderLayout());
      p.add(p1, BorderLayout.NORTH);
      p.add(p3, BorderLayout.CENTER);
      return p;
   }


   /**
    *  builds the file card
    */
   private JPanel buildFileCard() {
      //complete the header
      fileLabel = new JLabel(Messages.getString(KEY_PREFIX + "l.2.0"));
      fileLabel.setForeground(new Color(160, 160, 160));
      fileLabel.setFont(fileLabel.getFont().deriveFont(Font.BOLD, 16));
      JPanel p1 = new JPanel();
      p1.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
      p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
      p1.add(fileLabel);
      p1.add(Box.createHorizontalGlue());
      //build the selection panel
      fileTree = new JTree();
      fileTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      // The root is hidden, so row 0 is the first folder.
      fileTree.setRootVisible(false);
      // A single click expands or collapses a folder.
      fileTree.setToggleClickCount(1);
      fileTree.setCellRenderer(new TreeIconRenderer());
      fileTree.addTreeSelectionListener(this);
      JScrollPane scroller1 = new JScrollPane(fileTree);
      scroller1.setPreferredSize(new Dimension(LIST_WIDTH, LIST_HEIGHT));
      //build the preview panel
      previewPanel = new PreviewCanvasPanel(this);
      previewPanel.setBackground(DARK_GREY);
      previewHolder = new JPanel();
      previewHolder.setPreferredSize(new Dimension(SIDE_PANEL_WIDTH, SIDE_PANEL_HEIGHT));
      previewHolder.setOpaque(true);
      previewHolder.setLayout(null);
      previewHolder.setBackground(DARK_GREY);
      previewHolder.add(previewPanel);
      JPanel p3 = new JPanel();
      p3.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
      p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));
      p3.add(scroller1);
      p3.add(Box.createRigidArea(new Dimension(5, 0)));
      p3.add(previewHolder);
      //layout card
      JPanel p = new JPanel();
      p.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      p.setLayout(new BorderLayout());
      p.add(p1, BorderLayout.NORTH);
      p.add(p3, BorderLayout.CENTER);
      return p;
   }


   /**
    *  builds the text card
    */
   private JPanel buildTextCard() {
      //complete the header
      textLabel = new JLabel(Messages.getString(KEY_PREFIX + "l.3.0"));
      textLabel.setForeground(new Color(160, 160, 160));
      textLabel.setFont(textLabel.getFont().deriveFont(Font.BOLD, 16));
      JPanel p1 = new JPanel();
      p1.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
      p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
      p1.add(textLabel);
      p1.add(Box.createHorizontalGlue());
      //build text attribute buttons
      boldBox = new JCheckBox(Messages.getString("bold"));
      Font buttonFont = boldBox.getFont();
      boldBox.setMnemonic(KeyEvent.VK_B);
      boldBox.setFont(buttonFont.deriveFont(Font.BOLD));
      boldBox.addActionListener(this);
      italicBox = new JCheckBox(Messages.getString("italic"));
      italicBox.setMnemonic(KeyEvent.VK_I);
      italicBox.setFont(buttonFont.deriveFont(Font.ITALIC));
      italicBox.addActionListener(this);
      alignLeftButton = new JRadioButton(Messages.getString("left"));
      alignLeftButton.setMnemonic(KeyEvent.VK_L);
      alignLeftButton.setSelected(true);
      alignLeftButton.addActionListener(this);
      alignCenterButton = new JRadioButton(Messages.getString("center"));
      alignCenterButton.setMnemonic(KeyEvent.VK_E);
      alignCenterButton.addActionListener(this);
      alignRightButton = new JRadioButton(Messages.getString("right"));
      alignRightButton.setMnemonic(KeyEvent.VK_R);
      alignRightButton.addActionListener(this);
      ButtonGroup group = new ButtonGroup();
      group.add(alignLeftButton);
      group.add(alignCenterButton);
      group.add(alignRightButton);
      JPanel p2 = new JPanel();
      p2.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      p2.setLayout(new BoxLayout(p2, BoxLayout.X_AXIS));
      p2.add(new JLabel(Messages.getString(KEY_PREFIX + "l.4")));
      p2.add(Box.createRigidArea(new Dimension(15, 0)));
      p2.add(boldBox);
      p2.add(Box.createRigidArea(new Dimension(10, 0)));
      p2.add(italicBox);
      p2.add(Box.createRigidArea(new Dimension(20, 0)));
      p2.add(new JLabel(Messages.getString(KEY_PREFIX + "l.5")));
      p2.add(Box.createRigidArea(new Dimension(15, 0)));
      p2.add(alignLeftButton);
      p2.add(Box.createRigidArea(new Dimension(10, 0)));
      p2.add(alignCenterButton);
      p2.add(Box.createRigidArea(new Dimension(10, 0)));
      p2.add(alignRightButton);
      p2.add(Box.createHorizontalGlue());
      //build font family combo box
      String[] java = {
         "Dialog", "DialogInput", "Monospaced", "Serif", "SansSerif"
      };
      String[] names = {
         "Arial", "Arial Black", "Arial Narrow", "Courier New", "Comic Sans MS", "Georgia", "Impact", "Tahoma", "Times New Roman", "Trebuchet MS", "Verdana"
      };
      Object[] fonts;
      try {
         ArrayList list = new ArrayList();
         for (int i = 0; i < names.length; i++) {
            // Keeps each candidate name that is an installed family, ignoring case. A missing
            // font falls back to the Dialog family.
            if (new Font(names[i], Font.PLAIN, 1).getFamily().equalsIgnoreCase(names[i])) {
               list.add(names[i]);
            }
         }
         //in case the client has too few of these fonts installed, use the java names
         if (list.size() < java.length) {
            fonts = java;
         }
         else {
            fonts = list.toArray();
         }
      }
      catch (Exception e) {
         fonts = java;
      }
      fontCombo = new JComboBox(fonts);
      fontCombo.addItemListener(this);
      JPanel p3 = new JPanel();
      p3.setBorder(BorderFactory.createEmptyBorder(10, 0, 5, 0));
      p3.setLayout(new BoxLayout(p3, BoxLayout.X_AXIS));
      p3.add(new JLabel(Messages.getString(KEY_PREFIX + "l.6")));
      p3.add(Box.createRigidArea(new Dimension(20, 0)));
      p3.add(fontCombo);
      //build the text entry panel
      textArea = new JTextArea();
      textArea.getDocument().addDocumentListener(this);
      JScrollPane scroller2 = new JScrollPane(textArea);
      scroller2.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      scroller2.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      scroller2.setPreferredSize(new Dimension(PREVIEW_WIDTH, GRID_ROW_HEIGHT));
      JPanel p4 = new JPanel();
      p4.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
      p4.setLayout(new BorderLayout());
      p4.add(scroller2, BorderLayout.CENTER);
      //build the text preview panel
      textPreview = new PreviewTextPanel(this);
      textPreview.setPreferredSize(new Dimension(PREVIEW_WIDTH, CARD_SHORT_HEIGHT));
      JPanel p5 = new JPanel();
      p5.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      p5.setLayout(new BorderLayout());
      p5.add(textPreview, BorderLayout.CENTER);
      //layout card attributes and preview
      JPanel p6 = new JPanel();
      p6.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
      p6.setLayout(new BoxLayout(p6, BoxLayout.Y_AXIS));
      p6.add(p5);
      p6.add(p4);
      p6.add(p3);
      p6.add(p2);
      JPanel p = new JPanel();
      p.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      p.setLayout(new BorderLayout());
      p.add(p1, BorderLayout.NORTH);
      p.add(p6, BorderLayout.CENTER);
      return p;
   }


   /**
    *  builds the shape card
    */
   private JPanel buildShapeCard() {
      //complete the header
      shapeLabel = new JLabel(Messages.getString(KEY_PREFIX + "l.4.0"));
      shapeLabel.setForeground(new Color(160, 160, 160));
      shapeLabel.setFont(libraryLabel.getFont().deriveFont(Font.BOLD, 16));
      JPanel p1 = new JPanel();
      p1.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
      p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
      p1.add(shapeLabel);
      p1.add(Box.createHorizontalGlue());
      shapeGrid = new ShapeGridPanel(this);
      //build the selection panel
      JScrollPane scroller1 = new JScrollPane(shapeGrid);
      scroller1.setPreferredSize(new Dimension(GRID_WIDTH, LIST_HEIGHT));
      JPanel p3 = new JPanel();
      p3.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
      p3.setLayout(new BorderLayout());
      p3.add(scroller1, BorderLayout.CENTER);
      //layout card
      JPanel p = new JPanel();
      p.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      p.setLayout(new BorderLayout());
      p.add(p1, BorderLayout.NORTH);
      p.add(p3, BorderLayout.CENTER);
      return p;
   }


   /**
    *  builds the draw card
    */
   private JPanel buildDrawCard() {
      //complete the header
      drawLabel = new JLabel(Messages.getString(KEY_PREFIX + "l.5.0"));
      drawLabel.setForeground(new Color(160, 160, 160));
      drawLabel.setFont(libraryLabel.getFont().deriveFont(Font.BOLD, 16));
      JPanel p1 = new JPanel();
      p1.setBorder(BorderFactory.createEmptyBorder(5, 10, 0, 10));
      p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
      p1.add(drawLabel);
      p1.add(Box.createHorizontalGlue());
      //build the selection panel
      previewIcon = new JLabel(createSampleIcon());
      JPanel p2 = new JPanel();
      p2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      p2.add(previewIcon);
      thicknessSlider = new JSlider(JSlider.HORIZONTAL, 1, 50, 6);
      thicknessSlider.setMinorTickSpacing(2);
      thicknessSlider.setPaintTicks(true);
      Hashtable dictionary = new Hashtable();
      // Only the two ends of the 1 to 50 range get labels.
      dictionary.put(new Integer(1), new JLabel(Messages.getString("slim")));
      dictionary.put(new Integer(50), new JLabel(Messages.getString("fat")));
      thicknessSlider.setLabelTable(dictionary);
      thicknessSlider.setPaintLabels(true);
      thicknessSlider.addChangeListener(new SliderChangeListener());
      thicknessSlider.setPreferredSize(new Dimension(SAMPLE_WIDTH, 50));
      JPanel p3 = new JPanel();
      p3.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      p3.add(thicknessSlider);
      JPanel p4 = new JPanel();
      p4.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      p4.setLayout(new BoxLayout(p4, BoxLayout.Y_AXIS));
      p4.add(p2);
      p4.add(p3);
      //layout card
      JPanel p = new JPanel();
      p.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      p.setLayout(new BorderLayout());
      p.add(p1, BorderLayout.NORTH);
      p.add(p4, BorderLayout.CENTER);
      return p;
   }


   /**
    *  builds the button panel
    */
   private JPanel buildButtonBar() {
      //create the buttons
      okButton = new JButton(Messages.getString("ok"));
      okButton.setMnemonic(KeyEvent.VK_O);
      okButton.addActionListener(this);
      cancelButton = new JButton(Messages.getString("cancel"));
      cancelButton.setMnemonic(KeyEvent.VK_C);
      cancelButton.addActionListener(this);
      helpButton = new JButton(Messages.getString("help"));
      helpButton.setMnemonic(KeyEvent.VK_H);
      helpButton.addActionListener(this);
      //build the button panel
      JPanel p = new JPanel();
      p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
      p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
      p.add(Box.createHorizontalGlue());
      p.add(okButton);
      p.add(Box.createRigidArea(new Dimension(10, 0)));
      p.add(cancelButton);
      p.add(Box.createRigidArea(new Dimension(10, 0)));
      p.add(helpButton);
      return p;
   }


   /**
    *  renders the font preview
    */
   private static class PreviewTextPanel extends JPanel {

      private final FontShapeDialog outer;


      /**
       *  constructor
       */
      protected PreviewTextPanel(FontShapeDialog fontShapeDialog) {
         this.outer = fontShapeDialog;
         setBorder(BorderFactory.createEtchedBorder());
      }


      /**
       *  paints the component
       */
      protected void paintComponent(Graphics g) {
         super.paintComponent(g);
         TextItem layout = outer.textLayout;
         //no compatible font yet
         if (layout == null) {
            // Until any text has been typed, a bold 24-point sample word is shown.
            String text = Messages.getString("preview");
            Font font = new Font("Dialog", Font.BOLD, 24);
            layout = new TextItem(text, font, 0, null);
         }
         TextElement text = new TextElement(1, Color.black, layout);
         GeneralPath path = new GeneralPath(text.buildPath());
         //center and paint the text path
         Rectangle2D bounds = path.getBounds2D();
         // Centers the path by its bounds. For example, in a 420 x 100 panel, bounds at (0, -20)
         // sized 200 x 30 move by (110, 55).
         AffineTransform transform = AffineTransform.getTranslateInstance((getWidth() - bounds.getWidth()) / 2.0 - bounds.getX(), (getHeight() - bounds.getHeight()) / 2.0 - bounds.getY());
         path.transform(transform);
         Graphics2D g2 = (Graphics2D) g;
         g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
         g2.setPaint(Color.black);
         g2.fill(path);
      }
   }

   /**
    *  renders the clip preview
    */
   private static class PreviewCanvasPanel extends JPanel {

      private final FontShapeDialog outer;


      /**
       *  constructor
       */
      public PreviewCanvasPanel(FontShapeDialog fontShapeDialog) {
         // No double buffering. The panel is opaque so the renderer paints every pixel.
         super(false);
         this.outer = fontShapeDialog;
         setOpaque(true);
      }


      /**
       *  paints the component
       */
      protected void paintComponent(Graphics g) {
         //see if there is a selected clip
         if (outer.player == null) {
            //draw background
            super.paintComponent(g);
            //show the loading or preview prompt
            g.setColor(ORANGE_COLOR);
            g.setFont(new Font("Dialog", Font.BOLD, 24));
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The prompt position uses fixed offsets from the center and is not measured from the
            // string.
            int x = getWidth() / 2 - 52;
            int y = getHeight() / 2 + 2;
            if (outer.loading) {
               g.drawString(Messages.getString("loading"), x, y);
            }
            else {
               g.drawString(Messages.getString("preview"), x, y);
            }
         }
         else {
            //paint the current frame
            outer.renderer.paint((Graphics2D) g);
         }
      }
   }

   /**
    *  renders the grid of shapes
    */
   private static class ShapeGridPanel extends JPanel {

      private final FontShapeDialog outer;


      /**
       *  constructor
       */
      public ShapeGridPanel(FontShapeDialog fontShapeDialog) {
         super(false);
         this.outer = fontShapeDialog;
         setOpaque(true);
         // The 15-pixel flow gaps match TILE_GAP, which the preferred-height formula uses.
         setLayout(new FlowLayout(FlowLayout.LEFT, 15, 15));
         setBackground(DARK_GREY);
      }


      /**
       *  paints the component
       */
      protected void paintComponent(Graphics g) {
         super.paintComponent(g);
         // An empty grid means its entry has not been added yet, so the loading prompt is drawn.
         if (getComponentCount() == 0) {
            g.setColor(ORANGE_COLOR);
            g.setFont(new Font("Dialog", Font.BOLD, 24));
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.drawString(Messages.getString("loading"), 135, 115);
         }
      }
   }

   /**
    *  used to load grid in background without locking monitor
    */
   private static class LoadTask extends TimerTask {

      private ResourceEntry entry;
      private final FontShapeDialog outer;


      /**
       *  constructor
       */
      public LoadTask(FontShapeDialog fontShapeDialog, ResourceEntry resEntry) {
         this.outer = fontShapeDialog;
         this.entry = resEntry;
      }


      /**
       *  performs the load task
       */
      public void run() {
         // Runs on the timer thread. Tiles are built and then offered to addTiles on the event
         // thread, which drops them if another folder was chosen meanwhile.
         entry.load();
         if (entry.loadState == ResourceEntry.STATE_LOADED) {
            outer.loadTiles(entry);
            SwingUtilities.invokeLater(new Runnable() {
               public void run() {
                  outer.addTiles(entry);
               }
            });
         }
      }
   }

   /**
    *  inner class to update stroke
    */
   private class SliderChangeListener implements ChangeListener {

      /**
       *  handles slider changes
       */
      public void stateChanged(ChangeEvent e) {
         // Rebuilds the sample only after the knob is released, not on every step of a drag.
         if (!thicknessSlider.getValueIsAdjusting()) {
            updateStroke();
         }
      }
   }

}
