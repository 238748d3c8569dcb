import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The editor window: the clip on its canvas.
 */
final class MainFrame implements Constants {
    private JFrame frame;
    private JFrame owner;
    private JPanel canvas;
    private CanvasRenderer renderer;
    Document document;

    public MainFrame(JFrame frame, JFrame owner) {
        this.frame = frame;
        this.owner = owner;
        canvas = new JPanel() {
            protected void paintComponent(Graphics g) {
                if (renderer == null) super.paintComponent(g);
                else renderer.paint((Graphics2D) g);
            }
        };
        frame.getContentPane().add(new JScrollPane(canvas), BorderLayout.CENTER);
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                document.close();
                System.exit(0);
            }
        });
    }

    /**
     * Shows the window with the given clip file, or with a blank clip of the DX by DY setting.
     */
    public void open(String file) {
        Document clip = null;
        if (file != null) {
            try {
                clip = new Document(null, file, ClipLibrary.fetchBytes(CommonUtils.toFileUrl(file), false), file);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(owner, Messages.formatOne("M.m.1", file), "FluxTime Studio",
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        if (clip == null) {
            clip = new Document(Integer.parseInt(SettingsStore.getSetting("DX")),
                    Integer.parseInt(SettingsStore.getSetting("DY")));
        }
        frame.setSize(900, 700);
        frame.setVisible(true);
        setDocument(clip);
    }

    /**
     * Puts the clip on the canvas at its start.
     */
    void setDocument(Document clip) {
        if (document != null) document.close();
        document = clip;
        canvas.setPreferredSize(new Dimension(clip.getWidth(), clip.getHeight()));
        canvas.revalidate();
        frame.validate();
        clip.loadAll(true);
        renderer = new CanvasRenderer(clip);
        renderer.attach(canvas, 1.0f);
        renderer.loadPreferences();
        canvas.repaint();
    }
}
