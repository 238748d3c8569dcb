/*
 * Keeps one clip on screen and turns every button press and canvas gesture into Instruction lists
 * that go through apply. apply runs them on the live clip, then appends them either to history
 * (outside recording) or to recordFrame, which flushFrame turns into the next step of recordTrack.
 * base holds the clip's bytes as last kept, so undo, stop and rebuild can make a fresh Document
 * from it and replay what is left. play and record exclude each other. The clock timer drives the
 * time readouts in both modes, and the recorder timer adds frames only while a mouse button is
 * held during recording. setDocument resets base, history, redo and changed, so it must run
 * whenever a new start state is adopted.
 */
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * The editor window: the clip on its canvas, the button bars, the colour slider, the timer and the
 * status line. Every change a tool makes is an Instruction run through the clip, so it can be kept
 * for undo or recorded into a track.
 */
final class MainFrame implements Constants, ActionListener {
    /**
     * A null entry becomes a spacing in buildBar. Each label is also the action command that
     * command dispatches on, and with "TT." in front it is the message key for the hover hint.
     */
    static final String[] FILE_BUTTONS = { "FileNew", "FileOpen", "FileSave", null, "EditCut", "EditCopy",
        "EditPaste", "EditUndo", "EditRedo", null, "ObjectGroup", "ObjectUngroup", null, "MovieRecord",
        "MoviePlay", "MovieStop", "MovieTime", "MovieTrim", null, "Settings", "HelpWhatis", "HelpContent" };
    /**
     * Every label starts with "Mouse", which is how command tells a tool choice from other
     * commands. These buttons get group 1, which command and chooseInsertion pass to updateGroup
     * to mark the current tool.
     */
    static final String[] TOOL_BUTTONS = { "MousePointer", "MouseZoom", "MouseMove", "MouseScale", "MouseRotate",
        "MouseMirror", "MouseZOrder", null, "MouseNewShape", "MouseShapeEdit", "MouseShapeAdd", "MouseShapeSub" };
    private static final String TITLE = "FluxTime Studio";
    private JFrame frame;
    private JFrame owner;
    private JPanel canvas;
    private ButtonBar fileBar;
    private ButtonBar toolBar;
    private ImageSlider colorSlider;
    private TimerPanel timerPanel;
    private TimeDisplay timeDisplay;
    private CanvasRenderer renderer;
    private PlaybackThread player;
    private Timer clock;
    private Timer recorder;
    Document document;
    byte[] base;                         // the clip as last kept, before the edits in history
    ActionSequence history;              // edits made outside recording, for undo
    ActionSequence recordTrack;          // the track being recorded, or null
    /**
     * Changes applied during recording since the last flush; flushFrame empties it into one step.
     */
    private ArrayList recordFrame = new ArrayList();
    /**
     * Stack of tails taken off by undo, each an ArrayList of instructions. apply, setDocument and
     * record clear it, so redo only follows an undo directly.
     */
    private ArrayList redo = new ArrayList();
    /**
     * One toData list per copied element; paste rebuilds elements from these lists and leaves the
     * clipboard as it is, so it can be pasted again.
     */
    private ArrayList clipboard = new ArrayList();
    /**
     * Label of the current tool; CanvasMouse dispatches on it.
     */
    String tool = "MousePointer";
    /**
     * Set by apply, undo, trim and a kept recording, and cleared by setDocument and a successful
     * save; keepOrDiscard asks only when it is true.
     */
    boolean changed;
    /**
     * While set, the next bar click opens that button's help page instead of running it, and
     * canvas mouse events are ignored.
     */
    private boolean whatis;
    /**
     * Set by chooseInsertion; null when the dialog was cancelled.
     */
    private Object insertion;            // a Document or BasicStroke to draw up on the canvas
    /**
     * True only for MODE_ADD; insert passes it to OP_COMBINE as 1, and subtract as 0.
     */
    private boolean addMode;
    /**
     * The previous slider value, kept so colorChanged can compute how far the slider moved.
     */
    private int colorValue;

    public MainFrame(JFrame frame, JFrame owner) {
        this.frame = frame;
        this.owner = owner;
        // Until the first clip is shown there is no renderer and the panel paints as a plain
        // JPanel.
        canvas = new JPanel() {
            protected void paintComponent(Graphics g) {
                if (renderer == null) super.paintComponent(g);
                else renderer.paint((Graphics2D) g);
            }
        };
        CanvasMouse mouse = new CanvasMouse();
        canvas.addMouseListener(mouse);
        canvas.addMouseMotionListener(mouse);
        // After a resize the renderer is attached again at scale 1.0, so it draws into the canvas
        // at its new size.
        canvas.addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                if (renderer != null) {
                    renderer.attach(canvas, 1.0f);
                    renderer.redraw();
                }
            }
        });
        // The file bar uses group 0 and the tool bar group 1, so marking a tool never touches the
        // file buttons.
        fileBar = buildBar(FILE_BUTTONS, 0);
        toolBar = buildBar(TOOL_BUTTONS, 1);
        // Ten icons named timer_0 to timer_9 and three named timer_state0 to timer_state2; the
        // three match the states 0, 1 and 2 that stop, record and play set.
        timerPanel = new TimerPanel(IconRegistry.getIcon("timer"), IconRegistry.getIcon("timer_colon"),
                icons("timer_", 10), icons("timer_state", 3), 4, 4, 4, 1);
        timeDisplay = new TimeDisplay(IconRegistry.downIcon("display"), IconRegistry.downIcon("display"),
                IconRegistry.downIcon("display"), new Font("SansSerif", Font.PLAIN, 12), Color.black,
                Messages.getString("TT.DefaultOff"), 8, 4);
        colorSlider = new ImageSlider(IconRegistry.downIcon("slider"));
        // Acting only once adjusting ends turns a whole slider drag into a single colour change,
        // and so into one history step or recorded frame.
        colorSlider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (!colorSlider.getValueIsAdjusting()) colorChanged();
            }
        });
        JPanel bars = new JPanel(new BorderLayout());
        bars.add(fileBar, BorderLayout.NORTH);
        bars.add(toolBar, BorderLayout.CENTER);
        bars.add(timerPanel, BorderLayout.EAST);
        JPanel holder = new JPanel(new GridBagLayout());
        holder.setBackground(Color.gray);
        holder.add(canvas);
        JPanel content = new JPanel(new BorderLayout());
        content.add(bars, BorderLayout.NORTH);
        content.add(holder, BorderLayout.CENTER);
        content.add(colorSlider, BorderLayout.EAST);
        content.add(timeDisplay, BorderLayout.SOUTH);
        frame.setContentPane(content);
        // F1 works anywhere in the window and opens the help index, not a page for a button.
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "help");
        content.getActionMap().put("help", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                CommonUtils.openHelpPage(null);
            }
        });
        // Every 50 ms while playing or recording: shows the end of the recorded track while
        // recording and the clip's time otherwise, and ends playback once an unlooped clip reaches
        // its end.
        clock = new Timer(50, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showTime(recordTrack != null ? recordTrack.getEnd() : document.getTime());
                if (player != null && document.isAtEnd() && !document.isLooped()) stop();
            }
        });
        // Runs only while a mouse button is held during recording. Each tick flushes a frame, so
        // holding still still adds empty steps and moves the recorded time on. record sets its
        // delay to the chosen frame delay.
        recorder = new Timer(40, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                flushFrame();
            }
        });
        // Closing goes through keepOrDiscard; Cancel, or a failed save, leaves the window open.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                if (!keepOrDiscard()) return;
                stop();
                document.close();
                System.exit(0);
            }
        });
    }

    private ButtonBar buildBar(String[] labels, int group) {
        ButtonBar bar = new ButtonBar(IconRegistry.downIcon("bar"), IconRegistry.downIcon("bar"),
                IconRegistry.downIcon("bar"), 4, 4, 4, 12);
        for (int i = 0; i < labels.length; i++) {
            if (labels[i] == null) {
                bar.addSpacing();
                continue;
            }
            // Every button gets the same icon pair; the pressed icon is also passed for the other
            // pressed state.
            ImageIcon up = IconRegistry.getIcon("button");
            ImageIcon down = IconRegistry.downIcon("button");
            bar.addButton(labels[i], group, up, down, down, up);
        }
        bar.addActionListener(this);
        // Hover shows the hint of the button under the mouse. Pressing MovieTime while recording
        // starts the recorder, so holding that button adds empty frames and lets time pass with no
        // edit.
        MouseInputAdapter hover = new MouseInputAdapter() {
            public void mouseMoved(MouseEvent e) {
                showHint(((ButtonBar) e.getSource()).getButtonAt(e.getX(), e.getY()));
            }
            public void mouseExited(MouseEvent e) {
                showHint(null);
            }
            public void mousePressed(MouseEvent e) {
                if ("MovieTime".equals(((ButtonBar) e.getSource()).getButtonAt(e.getX(), e.getY()))
                        && recordTrack != null && !whatis) recorder.start();
            }
            // A release anywhere on the bar stops the recorder and flushes the last partial frame,
            // matching the press above.
            public void mouseReleased(MouseEvent e) {
                if (recordTrack != null && recorder.isRunning()) {
                    recorder.stop();
                    flushFrame();
                }
            }
        };
        bar.addMouseListener(hover);
        bar.addMouseMotionListener(hover);
        return bar;
    }

    /**
     * Builds names such as timer_0, timer_1 and so on from the prefix and the index.
     */
    private static ImageIcon[] icons(String prefix, int count) {
        ImageIcon[] result = new ImageIcon[count];
        for (int i = 0; i < count; i++) result[i] = IconRegistry.getIcon(prefix + i);
        return result;
    }

    /**
     * The status line shows the hint of the button under the mouse, or the time while recording
     * or playing.
     */
    private void showHint(String label) {
        // In what-is mode the status line keeps its prompt.
        if (whatis) return;
        // While recording or playing, the status line belongs to the time display.
        if (recordTrack != null || player != null) return;
        // A null label clears the hint.
        timeDisplay.setText(label == null ? null : Messages.getString("TT." + label));
    }

    /**
     * The timer panel takes milliseconds. The display takes seconds and a frame rate, computed
     * from the recording period while recording and from the clip's frame interval otherwise.
     */
    private void showTime(double ms) {
        timerPanel.showTime(ms);
        timeDisplay.setTime(ms / MILLIS_PER_SECOND, recordTrack != null ? MILLIS_PER_SECOND / recordTrack.getPeriod()
                : MILLIS_PER_SECOND / document.getFrameInterval());
    }

    /**
     * Shows the window with the given clip file, or with a blank clip of the DX by DY setting.
     */
    public void open(final String file) {
        // the window is filled on the event thread, which draws it too, whatever thread starts it
        if (!SwingUtilities.isEventDispatchThread()) {
            // invokeAndWait blocks the calling thread until the window is filled; a failure there
            // is only logged.
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        open(file);
                    }
                });
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
            return;
        }
        Document clip = null;
        if (file != null) {
            try {
                // The file is read through a file URL. On failure an error dialog is shown and
                // clip stays null, so a blank clip is used instead.
                clip = new Document(null, file, ClipLibrary.fetchBytes(CommonUtils.toFileUrl(file), false), file);
            } catch (Exception e) {
                JOptionPane.showMessageDialog(owner, Messages.formatOne("M.m.1", file), TITLE,
                        JOptionPane.ERROR_MESSAGE);
            }
        }
        if (clip == null) {
            // A blank clip takes its size from the DX and DY settings; a value that isn't a whole
            // number makes parseInt throw NumberFormatException out of open.
            clip = new Document(Integer.parseInt(SettingsStore.getSetting("DX")),
                    Integer.parseInt(SettingsStore.getSetting("DY")));
        }
        frame.setSize(1000, 760);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        setDocument(clip);
    }

    /**
     * Puts a clip on the canvas at its start, as the clip last kept.
     */
    void setDocument(Document clip) {
        try {
            // base is the snapshot that kept and rebuild read back. If serializing fails the
            // exception is only logged, and base keeps whatever bytes it held before.
            base = clip.toBytes(null);
        } catch (Exception e) {
            ErrorLogger.logException(e);
        }
        show(clip);
        // A fresh history with period 0 and offset 0 on the new root; redo is cleared because its
        // tails were taken from the previous clip.
        history = new ActionSequence(clip, clip.getRootGroup(), 0, 0);
        redo.clear();
        changed = false;
        frame.setTitle(TITLE + " - " + clip.getName());
    }

    /**
     * Draws the clip on the canvas as it stands.
     */
    private void show(Document clip) {
        // The old clip is closed only when a different object replaces it; trim and
        // undo-during-recording pass clips that must stay open.
        if (document != null && document != clip) document.close();
        document = clip;
        canvas.setPreferredSize(new Dimension(clip.getWidth(), clip.getHeight()));
        canvas.setSize(clip.getWidth(), clip.getHeight());
        canvas.revalidate();
        frame.validate();
        // loadAll runs only for clips shown at time 0. Clips shown part way through a track, as
        // after stop or undo while recording, skip it.
        if (clip.getTime() == 0) clip.loadAll(true);
        // Each clip gets its own renderer, attached at scale 1.0 with the saved preferences.
        renderer = new CanvasRenderer(clip);
        renderer.attach(canvas, 1.0f);
        renderer.loadPreferences();
        canvas.repaint();
    }

    /**
     * The clip as last kept.
     */
    private Document kept() throws Exception {
        // Keeps the current category and file name, so a rebuilt clip still saves under the same
        // name.
        return new Document(document.getCategory(), document.getFileName(), base);
    }

    /**
     * The clip as last kept, with the edits of the history on it.
     */
    private Document rebuild() throws Exception {
        // The history is given the new clip as owner before being replayed, so its instructions
        // act on the fresh element tree and not on the one they were recorded on.
        Document clip = kept();
        history.setOwner(clip);
        history.applyTo(clip.getRootGroup());
        return clip;
    }

    /**
     * In what-is mode the click is used up to open help for that button and the tool highlight is
     * put back. Otherwise the command runs, any exception is only logged, and focus returns to the
     * canvas.
     */
    public void actionPerformed(ActionEvent e) {
        String label = e.getActionCommand();
        if (whatis) {
            whatis = false;
            toolBar.updateGroup(tool, 1);
            timeDisplay.setText(null);
            CommonUtils.openHelpPage(label + ".htm");
            return;
        }
        try {
            command(label);
        } catch (Exception ex) {
            ErrorLogger.logException(ex);
        }
        canvas.requestFocusInWindow();
    }

    /**
     * Dispatches on the label. Labels not matched here (cut, copy, paste, group and ungroup) reach
     * edit only while nothing is playing.
     */
    void command(String label) throws Exception {
        if (label.startsWith("Mouse")) {
            tool = label;
            toolBar.updateGroup(label, 1);
            // These three tools open the insert dialog at once; a cancel there puts the pointer
            // tool back.
            if (label.equals("MouseNewShape") || label.equals("MouseShapeAdd") || label.equals("MouseShapeSub")) {
                chooseInsertion(label.equals("MouseNewShape") ? FontShapeDialog.MODE_INSERT
                        : label.equals("MouseShapeAdd") ? FontShapeDialog.MODE_ADD : FontShapeDialog.MODE_SUBTRACT);
            }
            // Highlighting is on only while the shape-edit tool is chosen.
            renderer.setHighlight(label.equals("MouseShapeEdit"));
        } else if (label.equals("HelpWhatis")) {
            whatis = true;
            timeDisplay.setText(Messages.getString("M.l.1"));
        } else if (label.equals("HelpContent")) {
            CommonUtils.openHelpPage(null);
        } else if (label.equals("FileNew")) {
            stop();
            NewFileDialog dialog = AppServices.getNewFileDialog();
            CommonUtils.centerOn(dialog, frame);
            dialog.show();
            // take returns early on a null clip.
            if (dialog.isConfirmed()) take(dialog.getResult());
        } else if (label.equals("FileOpen")) {
            stop();
            PreviewDialog dialog = AppServices.getPreviewDialog();
            CommonUtils.centerOn(dialog, frame);
            dialog.show();
            if (dialog.isAccepted()) take(dialog.getDocument());
        } else if (label.equals("FileSave")) {
            save();
        } else if (label.equals("Settings")) {
            // Settings need activation with mode 0; the settings are saved and the renderer
            // reloads them only after the dialog is accepted.
            if (!activated(0)) return;
            SettingsDialog dialog = AppServices.getSettingsDialog();
            CommonUtils.centerOn(dialog, frame);
            dialog.show();
            if (!dialog.isAccepted()) return;
            SettingsStore.saveSettings();
            renderer.loadPreferences();
            renderer.refresh();
        } else if (label.equals("MoviePlay")) {
            play();
        } else if (label.equals("MovieStop")) {
            stop();
        } else if (label.equals("MovieRecord")) {
            record();
        } else if (label.equals("MovieTime")) {
            // A plain click outside recording only shows a message. During recording, holding this
            // button is handled by the bar's mouse listener.
            if (recordTrack == null) message("M.m.15");
        } else if (label.equals("MovieTrim")) {
            trim();
        } else if (label.equals("EditUndo")) {
            undo();
        } else if (label.equals("EditRedo")) {
            redo();
        } else if (player == null) {
            edit(label);
        }
    }

    /**
     * A clip from New or Open, none when nothing was picked: a protected one asks its password,
     * and it starts at time 0, where its preview may have left it.
     */
    private void take(Document clip) {
        if (clip == null) return;
        // The password is checked before keepOrDiscard, so a wrong or cancelled password leaves
        // the current clip untouched and asks nothing.
        if (clip.password != null) {
            PasswordDialog prompt = AppServices.getPasswordDialog();
            CommonUtils.centerOn(prompt, frame);
            prompt.showPrompt(clip.password);
            if (!prompt.isAccepted()) return;
        }
        if (!keepOrDiscard()) return;
        // Rewinding before setDocument also makes show call loadAll, which it does only at time 0.
        clip.setTime(0);
        setDocument(clip);
    }

    private void message(String key) {
        JOptionPane.showMessageDialog(frame, Messages.getString(key), TITLE, JOptionPane.INFORMATION_MESSAGE);
    }

    private boolean confirm(String key) {
        return JOptionPane.showConfirmDialog(frame, Messages.getString(key), TITLE,
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
    }

    /**
     * Asks for activation where the licence flag is not set; mode 1 for save and organize, 0 for
     * settings.
     */
    private boolean activated(int mode) {
        // The flag is read again after the dialog, so activating inside it lets the call go on.
        if (!AppSettings.hasFlag(1)) AppServices.getRegisterDialog().showMode(mode);
        return AppSettings.hasFlag(1);
    }

    /**
     * Before a changed clip is replaced or closed: saves it when AutoSave is on, else asks. False
     * cancels.
     */
    boolean keepOrDiscard() {
        // With AutoSave the clip is saved without a question. Otherwise Yes saves, No discards,
        // and Cancel or closing the dialog returns false. The message key depends on whether the
        // clip has a category.
        if (!changed) return true;
        if (!SettingsStore.getBooleanSetting("AutoSave")) {
            int answer = JOptionPane.showConfirmDialog(frame,
                    Messages.getString(document.getCategory() == null ? "M.m.9" : "M.m.81"), TITLE,
                    JOptionPane.YES_NO_CANCEL_OPTION);
            if (answer == JOptionPane.NO_OPTION) return true;
            if (answer != JOptionPane.YES_OPTION) return false;
        }
        return save();
    }

    /**
     * Behind activation: the folder and title from the save dialog, then the clip is written to
     * the library.
     */
    boolean save() {
        // Stopping first means a recording is ended and, if kept, made part of the clip before it
        // is written.
        stop();
        if (!activated(1)) return false;
        FileSelectDialog dialog = AppServices.getFileSelectDialog();
        CommonUtils.centerOn(dialog, frame);
        dialog.showFileInfo(document);
        if (!dialog.isConfirmed()) return false;
        try {
            // The clip is written from time 0.
            document.setTime(0);
            ClipLibrary.writeFile(dialog.getSelectedCategory(), dialog.getName(), document.toBytes(null));
            // The name, title and changed flag change only after the write succeeded; on an
            // exception the clip keeps its old name and stays marked changed.
            document.setFile(dialog.getSelectedCategory(), dialog.getName());
            frame.setTitle(TITLE + " - " + document.getName());
            changed = false;
            JOptionPane.showMessageDialog(frame, Messages.formatOne("M.m.28", dialog.getName()), TITLE,
                    JOptionPane.INFORMATION_MESSAGE);
            return true;
        } catch (Exception e) {
            ErrorLogger.logException(e);
            JOptionPane.showMessageDialog(frame, e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
            return false;
        }
    }

    void play() {
        // Playing and recording exclude each other; a second call while either runs does nothing.
        if (player != null || recordTrack != null) return;
        document.setSelectionHidden(true);
        // The selection is hidden during playback and shown again by stop; the clock polls for the
        // end.
        player = new PlaybackThread(document, true);
        player.start();
        timerPanel.setState(2);
        clock.start();
    }

    /**
     * Ends playing where it is, or recording (asking whether to keep it).
     */
    void stop() {
        // Playback stops where it is, and the clip keeps that time.
        if (player != null) {
            player.stop();
            player = null;
            clock.stop();
            document.setSelectionHidden(false);
            renderer.redraw();
        } else if (recordTrack != null) {
            recorder.stop();
            clock.stop();
            ActionSequence track = recordTrack;
            recordTrack = null;
            try {
                Document clip = kept();
                boolean keepTrack = track.getRepeats() > 0 && confirm("M.m.82");
                if (keepTrack) {
                    track.setOwner(clip);
                    clip.getTracks().add(track);
                    changed = true;
                }
                // setDocument clears changed, so the flag is saved here and put back after it.
                boolean keep = changed;
                // a take not kept leaves the clip where it began
                clip.setTime(keepTrack ? track.getEnd() : track.getOffset());
                setDocument(clip);
                changed = keep;
            } catch (Exception e) {
                ErrorLogger.logException(e);
            }
        } else {
            // Nothing runs, so no readout is reset.
            return;
        }
        // State 0 is the idle timer icon; the readout returns to the clip's own time.
        timerPanel.setState(0);
        showTime(document.getTime());
        timeDisplay.setText(null);
    }

    /**
     * Starts a track at the current time, at the speed asked for or the default one.
     */
    void record() throws Exception {
        if (player != null || recordTrack != null) return;
        FramerateDialog speed = AppServices.getFramerateDialog();
        // With AskFPS on, the frame-rate dialog is shown and Cancel stops recording from starting;
        // otherwise its default is taken without asking.
        if (SettingsStore.getBooleanSetting("AskFPS")) {
            CommonUtils.centerOn(speed, frame);
            speed.show();
            if (!speed.isConfirmed()) return;
        } else {
            speed.clickDefault();
        }
        // Edits made so far are folded into base and the history is emptied, so undo during
        // recording can never go back past its start.
        base = document.toBytes(null);
        history.clear();
        redo.clear();
        // The track starts at the clip's current time, with the chosen frame delay as its period.
        recordTrack = new ActionSequence(document, document.getRootGroup(), speed.getFrameDelay(), document.getTime());
        recordFrame.clear();
        // The recorder only ticks while a mouse button is held, so frames are added only during
        // gestures.
        recorder.setDelay((int) speed.getFrameDelay());
        timerPanel.setState(1);
        clock.start();
    }

    /**
     * The changes made since the last frame become the next step of the recording: an empty
     * step, one change, or several played as one.
     */
    void flushFrame() {
        if (recordTrack == null) return;
        // With no changes the step is OP_EMPTY_STEP. With one change it is that instruction. With
        // several (say a move and a scale in the same tick) it is the list with the block markers
        // around them.
        recordTrack.insert(recordTrack.size(),
                recordFrame.isEmpty() ? new Instruction(OP_EMPTY_STEP) : steps(recordFrame));
        recordFrame.clear();
        // Repeats are counted again after each step; stop keeps the track only when the count is
        // above zero.
        recordTrack.recountRepeats();
        showTime(recordTrack.getEnd());
    }

    /**
     * One change as it is, several between markers 10 and 11 so that they play as one step.
     */
    private static Object steps(ArrayList changes) {
        // Callers never pass an empty list: flushFrame checks for it and apply returns early.
        if (changes.size() == 1) return changes.get(0);
        // A copy, so the markers never end up in the caller's list.
        ArrayList list = new ArrayList(changes);
        list.add(0, new Instruction(OP_BLOCK_START));
        list.add(new Instruction(OP_BLOCK_END));
        return list;
    }

    /**
     * Runs the changes on the clip: into the frame being recorded, or into the history.
     */
    void apply(ArrayList changes) {
        if (changes.isEmpty()) return;
        // Outside recording every edit is made at time 0, so history always holds edits on the
        // start state, as rebuild replays them from base.
        if (recordTrack == null && document.getTime() != 0) {
            document.setTime(0);
        }
        run(changes);
        if (recordTrack != null) {
            recordFrame.addAll(changes);
            // Changes made with no button held, such as from the colour slider, become a frame of
            // their own at once.
            if (!recorder.isRunning()) flushFrame();
        } else {
            history.insert(history.size(), steps(changes));
        }
        redo.clear();
        changed = true;
        renderer.redraw();
    }

    /**
     * Runs the instructions on the clip as it stands.
     */
    private void run(ArrayList changes) {
        // A throwaway sequence with period 0 and offset 0, used only to run the instructions on
        // the live root.
        ActionSequence step = new ActionSequence(document, document.getRootGroup(), 0, 0);
        step.addAll(changes);
        step.applyTo(document.getRootGroup());
    }

    void apply(Instruction change) {
        ArrayList changes = new ArrayList();
        changes.add(change);
        apply(changes);
    }

    /**
     * Takes the last change off the recording, or off the history, and shows the clip without it.
     */
    void undo() throws Exception {
        ActionSequence edits = recordTrack != null ? recordTrack : history;
        // splitTail returns null when there is nothing left to undo.
        ArrayList tail = edits.splitTail();
        if (tail == null) return;
        redo.add(tail);
        if (recordTrack != null) {
            recordTrack.recountRepeats();
            // The clip is rebuilt from base, and the shortened track is put on it only for the
            // setTime call, just past its end by 0.001. It is removed again because the track
            // still being recorded is not yet one of the clip's tracks.
            Document clip = kept();
            recordTrack.setOwner(clip);
            clip.getTracks().add(recordTrack);
            clip.setTime(recordTrack.getEnd() + 0.001);
            clip.getTracks().remove(recordTrack);
            show(clip);
        } else {
            // Outside recording the clip is rebuilt from base and the history that remains.
            show(rebuild());
        }
        changed = true;
    }

    /**
     * Puts the change undone last back.
     */
    void redo() {
        if (redo.isEmpty()) return;
        ArrayList tail = (ArrayList) redo.remove(redo.size() - 1);
        // The tail runs on the live clip as it stands and is appended back to whichever sequence
        // it was taken from.
        run(tail);
        ActionSequence edits = recordTrack != null ? recordTrack : history;
        edits.insert(edits.size(), tail);
        if (recordTrack != null) recordTrack.recountRepeats();
        renderer.redraw();
    }

    /**
     * Erases the clip before or after the current time, on every track.
     */
    void trim() throws Exception {
        if (recordTrack != null) {
            message("M.m.12");
            return;
        }
        if (player != null) {
            message("M.m.13");
            return;
        }
        if (!document.isAnimated()) {
            message("M.m.14");
            return;
        }
        TrimDialog dialog = AppServices.getTrimDialog();
        CommonUtils.centerOn(dialog, frame);
        dialog.show();
        if (!dialog.isConfirmed()) return;
        double time = document.getTime();
        ArrayList tracks = document.getTracks();
        double end = document.getDuration();
        for (int i = 0; i < tracks.size(); i++) {
            // each track cuts its steps by playing them from the start on the clip's start state;
            // erasing after plays them on a copy, so the start state stays as it was
            ActionSequence track = (ActionSequence) tracks.get(i);
            // Each track is trimmed from time 0 on the element found by its group id, either in
            // the live root or in a new Group made from the clip's start data.
            document.setTime(0);
            Group root = dialog.isKeepOriginal() ? document.getRootGroup() : new Group(document.startData());
            track.setParent((Group) root.findById(new Integer(track.getGroupId())));
            // Keep-original erases before the current time; otherwise from the current time to the
            // clip's duration.
            if (dialog.isKeepOriginal()) track.trimRange(0, time);
            else track.trimRange(time, end);
        }
        document.setTime(0);
        // The trimmed clip becomes the new kept state, so base is taken again, history and redo
        // are emptied, and it is not closed because it is the same object.
        setDocument(document);
        // Set after setDocument, which clears it.
        changed = true;
    }

    // --- Editing -------------------------------------------------------------

    /** One past the highest id in the clip, its tracks and its history. */
    int nextId() {
        // Scans the element tree, every track, the history and any recording track, so a new id
        // doesn't clash with ids used by instructions on elements not present right now. For
        // example, a highest id of 41 anywhere gives 42. Instructions with null ids are skipped.
        int max = maxId(document.getRootGroup());
        ArrayList lists = new ArrayList(document.getTracks());
        lists.add(history);
        if (recordTrack != null) lists.add(recordTrack);
        for (int i = 0; i < lists.size(); i++) {
            ArrayList list = (ArrayList) lists.get(i);
            for (int j = 0; j < list.size(); j++) {
                ArrayList ids = ((Instruction) list.get(j)).ids;
                for (int k = 0; ids != null && k < ids.size(); k++) max = Math.max(max, ((Integer) ids.get(k)).intValue());
            }
        }
        return max + 1;
    }

    /**
     * Recurses through groups and returns the largest id in the subtree, this element included.
     */
    private static int maxId(Element element) {
        int max = element.getId();
        if (element instanceof Group) {
            ArrayList children = ((Group) element).getChildren();
            for (int i = 0; i < children.size(); i++) max = Math.max(max, maxId((Element) children.get(i)));
        }
        return max;
    }

    /** The element of the root under the point, the page background left out. */
    Element topElementAt(double x, double y) {
        // Climbs from the innermost hit to its ancestor directly under the root. The root's first
        // child is the page background, so hitting it returns null.
        Element hit = document.getRootGroup().hitTest(x, y);
        while (hit != null && hit.getParent() != document.getRootGroup()) hit = hit.getParent();
        if (hit == null || document.getRootGroup().getChildren().indexOf(hit) == 0) return null;
        return hit;
    }

    /**
     * Click selects, shift+click adds or removes.
     */
    void select(Element element, boolean add) {
        ArrayList selection = document.getSelection();
        // Without add, the selection is cleared first, so a plain click always selects exactly the
        // element hit, and a click on empty space clears the selection. With add, an element
        // already selected is removed.
        if (!add) selection.clear();
        if (element != null && selection.contains(element)) selection.remove(element);
        else if (element != null) selection.add(element);
        renderer.redraw();
    }

    /** Selects what the rectangle encloses. */
    void selectInside(Rectangle2D area, boolean add) {
        ArrayList selection = document.getSelection();
        if (!add) selection.clear();
        ArrayList children = document.getRootGroup().getChildren();
        // Starts at 1 to skip the background. Only elements whose whole bounds lie in the
        // rectangle are added, and nothing is removed.
        for (int i = 1; i < children.size(); i++) {
            Element element = (Element) children.get(i);
            if (area.contains(element.getBounds()) && !selection.contains(element)) selection.add(element);
        }
        renderer.redraw();
    }

    private Rectangle2D selectionBounds() {
        ArrayList selection = document.getSelection();
        // Requires a non-empty selection; the result is the union of the elements' bounds.
        Rectangle2D bounds = ((Element) selection.get(0)).getBounds();
        for (int i = 1; i < selection.size(); i++) bounds.add(((Element) selection.get(i)).getBounds());
        return bounds;
    }

    /**
     * Cut, copy, paste, group and ungroup on the selection.
     */
    void edit(String label) {
        ArrayList selection = document.getSelection();
        if (label.equals("EditCopy") || label.equals("EditCut")) {
            if (selection.isEmpty()) return;
            clipboard.clear();
            for (int i = 0; i < selection.size(); i++) clipboard.add(((Element) selection.get(i)).toData());
            // If the cut is declined, the elements stay and the command acts as a copy.
            if (label.equals("EditCut") && confirm("M.m.5")) {
                ArrayList removed = new ArrayList(selection);
                selection.clear();
                apply(new Instruction(OP_DELETE, CommonUtils.elementIds(removed)));
            }
        } else if (label.equals("EditPaste")) {
            ArrayList changes = new ArrayList();
            ArrayList pasted = new ArrayList();
            // Each element is rebuilt from its data: more than one instruction makes a group,
            // otherwise the first instruction's type picks a path or a text. The value resolve
            // returns becomes the starting id for the next element, and each copy is offset by 10
            // in x and in y from the copied data.
            int id = nextId();
            for (int i = 0; i < clipboard.size(); i++) {
                ArrayList data = (ArrayList) clipboard.get(i);
                Instruction first = (Instruction) data.get(0);
                Element element = data.size() > 1 ? new Group(data)
                        : first.type == OP_NEW_PATH ? (Element) new EditablePath(first) : new TextElement(first);
                id = element.resolve(id);
                element.translate(10, 10);
                changes.addAll(element.toData());
                pasted.add(new Integer(element.getId()));
            }
            apply(changes);
            selectIds(pasted);
        } else if (label.equals("ObjectGroup")) {
            // Grouping needs at least two selected elements and gives the new group the next free
            // id.
            if (selection.size() < 2) return;
            int id = nextId();
            ArrayList members = CommonUtils.elementIds(selection);
            apply(new Instruction(OP_GROUP, CommonUtils.singletonIntList(id), 1, 0, 0, 0, members));
            selectIds(CommonUtils.singletonIntList(id));
        } else if (label.equals("ObjectUngroup")) {
            ArrayList groups = new ArrayList();
            for (int i = 0; i < selection.size(); i++) {
                if (selection.get(i) instanceof Group) groups.add(selection.get(i));
            }
            if (groups.isEmpty() || !confirm("M.m.7")) return;
            ArrayList members = new ArrayList();
            // Children are collected before the ungroup runs; afterwards those that now sit
            // directly under the root become the selection.
            for (int i = 0; i < groups.size(); i++) members.addAll(((Group) groups.get(i)).getChildren());
            apply(new Instruction(OP_UNGROUP, CommonUtils.elementIds(groups)));
            selection.clear();
            for (int i = 0; i < members.size(); i++) {
                if (((Element) members.get(i)).getParent() == document.getRootGroup()) selection.add(members.get(i));
            }
            renderer.redraw();
        }
    }

    private void selectIds(ArrayList ids) {
        ArrayList selection = document.getSelection();
        selection.clear();
        for (int i = 0; i < ids.size(); i++) {
            Element element = document.getRootGroup().findById(ids.get(i));
            if (element != null) selection.add(element);
        }
        renderer.redraw();
    }

    /**
     * The colour slider sets the hue of each selected shape; a group is made lighter or darker.
     */
    void colorChanged() {
        ArrayList selection = document.getSelection();
        // The delta is taken and colorValue updated even when nothing is selected, so the next
        // change is measured from the slider's current position.
        int delta = colorSlider.getValue() - colorValue;
        colorValue = colorSlider.getValue();
        if (selection.isEmpty() || player != null) return;
        ArrayList changes = new ArrayList();
        for (int i = 0; i < selection.size(); i++) {
            Element element = (Element) selection.get(i);
            ArrayList id = CommonUtils.singletonIntList(element.getId());
            if (element instanceof StyledShape) {
                // A styled shape gets an absolute hue of value/255 at saturation 0.8 and
                // brightness 0.9; a slider at 128 gives a hue of about 0.502.
                changes.add(new Instruction(OP_SET_COLOR, id, Color.getHSBColor(colorValue / 255f, 0.8f, 0.9f).getRGB()));
            } else {
                // Anything else is shifted by the slider's movement on three channels; going from
                // 100 to 130 shifts each by 30.
                changes.add(new Instruction(OP_ADJUST_COLOR, id, delta, delta, delta, 0));
            }
        }
        // All selected elements change in one apply, so the change is one history step or lands in
        // one frame.
        apply(changes);
    }

    /**
     * The insert dialog in mode MODE_INSERT, MODE_ADD or MODE_SUBTRACT; its result is drawn up on
     * the canvas next.
     */
    void chooseInsertion(String mode) {
        FontShapeDialog dialog = AppServices.getFontShapeDialog();
        CommonUtils.centerOn(dialog, frame);
        dialog.showForMode(mode);
        // A cancelled dialog leaves insertion null and puts the pointer tool back.
        insertion = dialog.isAccepted() ? dialog.getResult() : null;
        addMode = mode.equals(FontShapeDialog.MODE_ADD);
        if (insertion == null) {
            tool = "MousePointer";
            toolBar.updateGroup(tool, 1);
        }
    }

    /**
     * The elements of the chosen clip, fitted into the rectangle and given new ids: opcode 20 or
     * 21 for each, 22 for the group of several.
     */
    ArrayList insertionChanges(Rectangle2D area) throws Exception {
        // Works on a copy made from bytes, so the dialog's result is never changed and can be
        // inserted again.
        Document clip = new Document(((Document) insertion).toBytes(null));
        clip.finish();
        ArrayList children = new ArrayList(clip.getRootGroup().getChildren());
        // Index 0 is the background and is not inserted.
        children.remove(0);
        if (children.isEmpty()) return children;
        Rectangle2D bounds = ((Element) children.get(0)).getBounds();
        for (int i = 1; i < children.size(); i++) bounds.add(((Element) children.get(i)).getBounds());
        // Maps the union of the bounds onto the dragged rectangle. With bounds at (10,20) sized 50
        // by 25 and an area at (100,100) sized 200 by 100, the scale is 4 both ways, so (10,20)
        // goes to (100,100) and (60,45) goes to (300,200). An area with no width or height is
        // treated as 1 pixel.
        AffineTransform fit = AffineTransform.getTranslateInstance(area.getX(), area.getY());
        fit.scale(Math.max(area.getWidth(), 1) / bounds.getWidth(), Math.max(area.getHeight(), 1) / bounds.getHeight());
        fit.translate(-bounds.getX(), -bounds.getY());
        Element element = children.size() == 1 ? (Element) children.get(0) : null;
        // Several elements are wrapped in a new group, so they are moved, given ids and emitted as
        // one unit.
        if (element == null) {
            Group group = new Group(0);
            for (int i = 0; i < children.size(); i++) group.addChild((Element) children.get(i));
            element = group;
        }
        element.transform(fit);
        element.resolve(nextId());
        return element.toData();
    }

    /** Draws the chosen insertion into the dragged rectangle, or combines it with the path. */
    void insert(Rectangle2D area, GeneralPath stroke) throws Exception {
        // A stroke insertion outlines the freehand path with that stroke and adds it as a black
        // path; without a drawn path nothing happens.
        if (insertion instanceof BasicStroke) {
            if (stroke == null) return;
            Shape outline = ((BasicStroke) insertion).createStrokedShape(stroke);
            EditablePath path = new EditablePath(nextId(), Color.black, new GeneralPath(outline));
            apply(path.toData());
        } else if (tool.equals("MouseNewShape")) {
            ArrayList changes = insertionChanges(area);
            apply(changes);
            // The ids of the last instruction are selected, which for a wrapped group is the group
            // itself.
            selectIds(((Instruction) changes.get(changes.size() - 1)).ids);
        } else if (document.isPathSelected()) {
            EditablePath target = (EditablePath) document.getSelectedElement();
            ArrayList changes = insertionChanges(area);
            Area shape = new Area();
            for (int i = 0; i < changes.size(); i++) {
                Instruction change = (Instruction) changes.get(i);
                // Every new path and text shape is merged into one Area.
                if (change.type == OP_NEW_PATH) shape.add(new Area(new EditablePath(change).buildPath()));
                else if (change.type == OP_NEW_TEXT) shape.add(new Area(new TextElement(change).buildPath()));
            }
            Rectangle2D bounds = target.getBounds();
            // The shape is moved so its coordinates are relative to the target's bounds origin.
            shape.transform(AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY()));
            apply(new Instruction(OP_COMBINE, CommonUtils.singletonIntList(target.getId()), addMode ? 1 : 0,
                    new GeneralPath(shape)));
        }
        // With ResetShapeNew set, the pointer tool returns after each insertion.
        if (SettingsStore.getBooleanSetting("ResetShapeNew")) {
            tool = "MousePointer";
            toolBar.updateGroup(tool, 1);
        }
    }

    /**
     * The mouse on the canvas: each tool turns what the mouse does into Instructions.
     */
    private class CanvasMouse extends MouseInputAdapter {
        /**
         * The start point is the press position and the last point is the previous drag position,
         * so every drag event emits the change since the event before.
         */
        double startX, startY, lastX, lastY;
        boolean dragged;
        /**
         * Non-null only while a freehand stroke is drawn.
         */
        GeneralPath stroke;

        public void mousePressed(MouseEvent e) {
            if (player != null || whatis) return;
            startX = lastX = e.getX();
            startY = lastY = e.getY();
            dragged = false;
            stroke = null;
            // During recording a press starts the recorder, so the gesture is cut into frames; the
            // release stops it and flushes the rest.
            if (recordTrack != null) recorder.start();
            boolean right = SwingUtilities.isRightMouseButton(e);
            if (insertion instanceof BasicStroke && tool.equals("MouseNewShape")) {
                stroke = new GeneralPath();
                stroke.moveTo((float) startX, (float) startY);
                return;
            }
            if (tool.equals("MouseShapeEdit")) {
                // With no path selected, the click only selects the top element under it.
                if (!document.isPathSelected()) {
                    select(topElementAt(startX, startY), false);
                    return;
                }
                EditablePath path = (EditablePath) document.getSelectedElement();
                // A miss on the selected path's nodes and lines selects whatever is clicked
                // instead. A double click on a line inserts a point there, measured from the
                // path's bounds origin. A right click on a node merges, and a shift click on a
                // node converts it.
                if (!path.selectAt(startX, startY, renderer.getStroke())) {
                    select(topElementAt(startX, startY), false);
                } else if (e.getClickCount() == 2 && path.isLineSelected()) {
                    Rectangle2D b = path.getBounds();
                    apply(new Instruction(OP_INSERT_POINT, CommonUtils.elementIds(document.getSelection()), path.getSelectedIndex(),
                            path.getSelectionFlags(), startX - b.getX(), startY - b.getY()));
                } else if (right && path.isNodeSelected()) {
                    apply(new Instruction(OP_MERGE_NODES, CommonUtils.elementIds(document.getSelection()), path.getSelectedIndex(),
                            path.getSelectionFlags()));
                } else if (e.isShiftDown() && path.isNodeSelected()) {
                    apply(new Instruction(OP_CONVERT_NODE, CommonUtils.elementIds(document.getSelection()), path.getSelectedIndex(),
                            path.getSelectionFlags()));
                }
                renderer.redraw();
                return;
            }
            // These tools act on drag or release only.
            if (tool.equals("MouseZoom") || tool.equals("MousePointer") || insertion != null && tool.startsWith("MouseShape")
                    || tool.equals("MouseNewShape")) {
                return;
            }
            // An element hit but not yet selected is selected, with shift adding it. A click on
            // empty space keeps the current selection for the tool below.
            Element hit = topElementAt(startX, startY);
            if (hit != null && !document.getSelection().contains(hit)) select(hit, e.isShiftDown());
            if (document.getSelection().isEmpty()) return;
            ArrayList ids = CommonUtils.elementIds(document.getSelection());
            if (tool.equals("MouseMirror")) {
                // Mirror acts on the press; the right button passes 1, the left 0.
                apply(new Instruction(OP_MIRROR, ids, ANCHOR_CENTER, ANCHOR_CENTER, right ? 1 : 0));
            } else if (tool.equals("MouseZOrder") && hit != null) {
                // Z-order acts only on the element hit; the right button moves it up and the left
                // down.
                apply(new Instruction(right ? OP_MOVE_UP : OP_MOVE_DOWN, CommonUtils.singletonIntList(hit.getId())));
            }
        }

        public void mouseDragged(MouseEvent e) {
            if (player != null || whatis) return;
            double x = e.getX(), y = e.getY();
            dragged = true;
            if (stroke != null) {
                stroke.lineTo((float) x, (float) y);
            } else if (tool.equals("MousePointer") || tool.equals("MouseNewShape") || tool.equals("MouseShapeAdd")
                    || tool.equals("MouseShapeSub")) {
                renderer.drawRectangle(startX, startY, x, y);
            } else if (tool.equals("MouseZoom")) {
                // A zoom drag pans the scene by the mouse movement, with 0.0 as the zoom factor.
                apply(new Instruction(OP_ZOOM_PAN, sceneIds(), 0.0, x - lastX, y - lastY));
            } else if (tool.equals("MouseShapeEdit") && document.isPathSelected()
                    && ((EditablePath) document.getSelectedElement()).isAnySelected()) {
                EditablePath path = (EditablePath) document.getSelectedElement();
                apply(new Instruction(OP_MOVE_NODES, CommonUtils.elementIds(document.getSelection()), path.getSelectedIndex(),
                        path.getSelectionFlags(), x - lastX, y - lastY));
            } else if (!document.getSelection().isEmpty()) {
                ArrayList ids = CommonUtils.elementIds(document.getSelection());
                // The centre is taken again from the current bounds on every event, so it follows
                // the selection as it changes.
                Rectangle2D b = selectionBounds();
                double cx = b.getCenterX(), cy = b.getCenterY();
                if (tool.equals("MouseMove")) {
                    apply(new Instruction(OP_MOVE, ids, x - lastX, y - lastY));
                } else if (tool.equals("MouseScale")) {
                    // Scales by the ratio of distances from the centre, each at least 1 pixel.
                    // With the centre at (100,100), last at (130,140), a distance of 50, and now
                    // at (160,180), a distance of 100, the ratio is 2.
                    double before = Math.max(1, Math.hypot(lastX - cx, lastY - cy));
                    double ratio = Math.max(1, Math.hypot(x - cx, y - cy)) / before;
                    apply(new Instruction(OP_SCALE, ids, cx, cy, ratio, ratio));
                } else if (tool.equals("MouseRotate")) {
                    // The angle between the previous and current directions from the centre, in
                    // radians; a quarter turn around the centre gives about 1.571.
                    double angle = Math.atan2(y - cy, x - cx) - Math.atan2(lastY - cy, lastX - cx);
                    apply(new Instruction(OP_ROTATE, ids, cx, cy, angle));
                }
            }
            // Updating the last point after each event keeps the emitted changes incremental, so
            // together they add up to the whole gesture.
            lastX = x;
            lastY = y;
        }

        public void mouseReleased(MouseEvent e) {
            if (player != null || whatis) return;
            try {
                // The rectangle spans from the press to the last drag point, whichever way the
                // drag went.
                Rectangle2D area = new Rectangle2D.Double(Math.min(startX, lastX), Math.min(startY, lastY),
                        Math.abs(lastX - startX), Math.abs(lastY - startY));
                if (tool.equals("MousePointer")) {
                    renderer.eraseRectangle();
                    if (dragged) selectInside(area, e.isShiftDown());
                    else select(topElementAt(startX, startY), e.isShiftDown());
                } else if (tool.equals("MouseZoom") && !dragged) {
                    // A click without a drag zooms about the press point, by 1.25 with the left
                    // button and 0.8 with the right.
                    double factor = SwingUtilities.isRightMouseButton(e) ? 0.8 : 1.25;
                    apply(new Instruction(OP_ZOOM_PAN, sceneIds(), factor, startX, startY));
                } else if (insertion != null && (tool.equals("MouseNewShape") || tool.equals("MouseShapeAdd")
                        || tool.equals("MouseShapeSub")) && (dragged || stroke != null)) {
                    renderer.eraseRectangle();
                    insert(area, stroke);
                }
            } catch (Exception ex) {
                ErrorLogger.logException(ex);
            }
            // Ends a recorded gesture: the final partial frame is flushed.
            if (recordTrack != null && recorder.isRunning()) {
                recorder.stop();
                flushFrame();
            }
        }

        /** The elements of the scene, the page background left out. */
        private ArrayList sceneIds() {
            // Index 0 is the page background and is left out, so zoom and pan move only the scene.
            ArrayList children = new ArrayList(document.getRootGroup().getChildren());
            children.remove(0);
            return CommonUtils.elementIds(children);
        }
    }
}
