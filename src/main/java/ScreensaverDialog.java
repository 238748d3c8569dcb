/*
 * Lets the user pick a screensaver clip, shows it playing in a scaled preview, and on OK or Cancel
 * passes the chosen document or null to FTS.saveClip. showPreview builds a CanvasRenderer and a
 * PlaybackThread for the current Document and fits the preview panel into its holder, while
 * stopPreview ends playback and drops the renderer. PreviewPanel paints through the renderer only
 * while an animator exists.
 */
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

final class ScreensaverDialog extends JDialog implements Constants, ActionListener
  {
    private static final String resourcePrefix = "D.ss.";

    private JButton             chooseButton;
    private JButton             okButton;
    private JButton             cancelButton;
    private JButton             helpButton;
    private PlaybackThread      animator;
    private Document            screensaver;
    private CanvasRenderer      renderer;
    private JPanel              previewHolder;
    private PreviewPanel        preview;
    private float               scale;
    /**
     * True until the first paintBackground call, which then sizes the preview.
     */
    private boolean             firstPaint;

    public ScreensaverDialog(JFrame aParent)
      {
        super(aParent);

        setTitle(Messages.formatOne(resourcePrefix + "t", "FluxTime Studio"));
        buildUi();
        // The window's close control does nothing, so the dialog closes only through OK or Cancel,
        // and both stop playback first.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        getRootPane().setDefaultButton(okButton);
        firstPaint = true;
        scale = 0.1f;
      }

    public void actionPerformed(ActionEvent anEvent)
      {
        if (anEvent.getSource() == chooseButton)
          {
            // The running preview is stopped before the chooser opens; an accepted choice starts a
            // new preview through showPreview, and the chooser is reset either way.
            if (animator != null)
              {
                animator.stop();
              }

            PreviewDialog dlg = new PreviewDialog(this);

            CommonUtils.centerOn(dlg, this);
            dlg.show();

            if (dlg.isAccepted())
              {
                screensaver = dlg.getDocument();
                showPreview();
              }

            dlg.reset();
          }
        else if (anEvent.getSource() == okButton)
          {
            stopPreview();
            hide();
            // OK passes the current document, which is still null if nothing was ever loaded or
            // chosen; Cancel always passes null.
            FTS.saveClip(screensaver);
          }
        else if (anEvent.getSource() == cancelButton)
          {
            stopPreview();
            hide();
            FTS.saveClip(null);
          }
        else if (anEvent.getSource() == helpButton)
          {
            CommonUtils.openHelpPage("dScreensaver.htm");
          }
      }

    private void stopPreview()
      {
        if (animator != null)
          {
            animator.stop();
            // animator is cleared before renderer, so PreviewPanel, which tests only animator,
            // falls back to the plain panel paint rather than using a renderer that is gone.
            animator = null;
          }

        renderer = null;
      }

    public void loadScreensaver(String aName)
      {
        try
          {
            // A loaded file replaces the current document and starts its preview, which also shows
            // the dialog if it is hidden.
            byte[] buf = ClipLibrary.fetchBytes(CommonUtils.toFileUrl(aName), false);

            screensaver = new Document(buf);
            showPreview();
          }
        catch (Exception ex)
          {
            // a file that cannot be loaded leaves nothing to preview; the dialog shows all the
            // same, so that a clip can be chosen
            CommonUtils.centerOn(this, null);
            super.show();
          }
      }

    public void showPreview()
      {
        // A hidden dialog is centered on the screen and shown; a dialog already showing has its
        // old preview stopped and the panel reset to a square before the new preview starts.
        if (!isShowing())
          {
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();

            setLocation((size.width - getWidth()) / 2, (size.height - getHeight()) / 2);
            super.show();
          }
        else
          {
            stopPreview();
            layoutPreview(1, 1);
          }

        renderer = new CanvasRenderer(screensaver);

        // The panel is sized from the document before attach, so the renderer gets the scale that
        // fits this document.
        layoutPreview(screensaver.getWidth(), screensaver.getHeight());

        renderer.attach(preview, scale);
        animator = new PlaybackThread(screensaver, true);

        animator.start();
      }

    protected void paintBackground(Graphics aGraphics)
      {
        aGraphics.setColor(getBackground());
        aGraphics.fillRect(0, 0, getWidth(), getHeight());

        if (firstPaint)
          {
            layoutPreview(1, 1);
            firstPaint = false;
          }
      }

    // fits the preview into its holder keeping the aspect ratio, centered
    private void layoutPreview(float aWidth, float aHeight)
      {
        float ww = previewHolder.getWidth();
        float wh = previewHolder.getHeight();

        // The preview is width-bound when the content is at least as wide, relative to its height,
        // as the holder: a 280 by 210 holder and an 800x600 document give scale 0.35 and a 280x210
        // preview at 2,2, while a 400x800 document is height-bound with scale 0.2625, giving a
        // 105x210 preview at 90,2.
        if (aWidth / aHeight >= ww / wh)
          {
            scale = ww / aWidth;
          }
        else
          {
            scale = wh / aHeight;
          }

        int sw = (int)(aWidth * scale);
        int sh = (int)(aHeight * scale);
        int nx = Math.round((ww - sw) / 2) + 2;
        int ny = Math.round((wh - sh) / 2) + 2;

        preview.setBounds(nx, ny, sw, sh);
      }

    private static class PreviewPanel extends JPanel
      {
        private final ScreensaverDialog dialog;

        public PreviewPanel(ScreensaverDialog aDialog)
          {
            super(false);
            dialog = aDialog;
            setOpaque(true);
          }

        protected void paintComponent(Graphics g)
          {
            // Shows the current frame through the renderer while playback is set up, and a plain
            // panel background otherwise.
            if (dialog.animator == null)
              {
                super.paintComponent(g);
              }
            else
              {
                dialog.renderer.paint((Graphics2D)g);
              }
          }
      }

    private void buildUi()
      {
        preview = new PreviewPanel(this);
        previewHolder = new JPanel();
        previewHolder.setPreferredSize(new Dimension(280, 210));
        previewHolder.setOpaque(true);
        // With no layout manager, the setBounds call in layoutPreview alone places and sizes the
        // preview.
        previewHolder.setLayout(null);
        previewHolder.add(preview);

        chooseButton = new JButton(Messages.getString(resourcePrefix + "l.1"));
        chooseButton.setMnemonic(KeyEvent.VK_B);
        chooseButton.addActionListener(this);

        okButton = new JButton(Messages.getString("ok"));
        okButton.addActionListener(this);
        okButton.setDefaultCapable(true);

        cancelButton = new JButton(Messages.getString("cancel"));
        cancelButton.setMnemonic(KeyEvent.VK_C);
        cancelButton.addActionListener(this);

        helpButton = new JButton(Messages.getString("help"));
        helpButton.setMnemonic(KeyEvent.VK_H);
        helpButton.addActionListener(this);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 30, 60, 20));
        buttonPanel.setLayout(new GridLayout(0, 1, 15, 15));
        buttonPanel.add(chooseButton);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);
        buttonPanel.add(helpButton);

        JPanel body = new JPanel();
        body.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        body.setLayout(new BoxLayout(body, BoxLayout.X_AXIS));
        body.add(previewHolder);
        body.add(buttonPanel);
        setContentPane(body);
        pack();
      }
  }
