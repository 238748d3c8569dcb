/*
 * Stand-in for a sound card's audio mixer (javax.sound.sampled), which this machine lacks.
 *
 * Without any mixer, AudioSystem.getLine(new DataLine.Info(Clip.class, format)) fails (SoundClip),
 * and MidiSystem.getSequencer() fails because its default synthesizer needs a SourceDataLine
 * (MidiPlayer). This provider offers one mixer whose Clip and SourceDataLine lines accept any
 * PCM format and play it silently in real time: a Clip's frame position follows the wall clock
 * at the format's frame rate and stops at the end (or loops); a SourceDataLine's write() blocks
 * while its buffer is full, as a real device would, so a writer thread is paced, not spinning.
 * Line listeners are accepted but never called; there are no controls.
 * Registered through META-INF/services/javax.sound.sampled.spi.MixerProvider; run time only.
 */
package fluxtime.stub.sound;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.*;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    static final int NS = AudioSystem.NOT_SPECIFIED;
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "FluxTime stubs",
            "Stand-in device: accepts audio and plays it silently in real time", "1.0") {};
    static final DataLine.Info CLIP_INFO, LINE_INFO;
    static {
        List<AudioFormat> formats = new ArrayList<>();
        for (AudioFormat.Encoding e : new AudioFormat.Encoding[] {AudioFormat.Encoding.PCM_SIGNED,
                AudioFormat.Encoding.PCM_UNSIGNED, AudioFormat.Encoding.PCM_FLOAT})
            for (boolean bigEndian : new boolean[] {false, true})
                formats.add(new AudioFormat(e, NS, NS, NS, NS, NS, bigEndian));
        AudioFormat[] f = formats.toArray(new AudioFormat[0]);
        CLIP_INFO = new DataLine.Info(Clip.class, f, NS, NS);
        LINE_INFO = new DataLine.Info(SourceDataLine.class, f, NS, NS);
    }
    private static final SilentMixer MIXER = new SilentMixer();

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(INFO)) return MIXER;
        throw new IllegalArgumentException("Mixer not provided here: " + info);
    }

    /** Members shared by the mixer and its lines. */
    abstract static class Base implements Line {
        volatile boolean open;
        public boolean isOpen() { return open; }
        /**
         * These lines never carry controls, unlike the JDK's own sound-card lines, which offer
         * gain, mute and pan.
         */
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type t) { return false; }
        public Control getControl(Control.Type t) { throw new IllegalArgumentException("No controls: " + t); }
        public void addLineListener(LineListener l) { }
        public void removeLineListener(LineListener l) { }
    }

    static final class SilentMixer extends Base implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { open = true; }
        public void close() { open = false; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {CLIP_INFO, LINE_INFO}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            List<Line.Info> r = new ArrayList<>();
            for (Line.Info s : getSourceLineInfo()) if (info.matches(s)) r.add(s);
            return r.toArray(new Line.Info[0]);
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(CLIP_INFO) || info.matches(LINE_INFO); }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? NS : 0; }
        /**
         * Always empty here, even while lines from this mixer are open. The Mixer contract has
         * this list the source lines currently open.
         */
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("No synchronization"); }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Line not supported: " + info);
            // A fully specified format in the request becomes the default for open().
            AudioFormat f = new AudioFormat(44100f, 16, 2, true, false);
            if (info instanceof DataLine.Info) {
                AudioFormat[] fs = ((DataLine.Info) info).getFormats();
                if (fs.length > 0 && fs[0].getFrameRate() > 0 && fs[0].getFrameSize() > 0) f = fs[0];
            }
            return Clip.class.isAssignableFrom(info.getLineClass()) ? new SilentClip(f) : new SilentSourceLine(f);
        }
    }

    /** A data line whose playback position is derived from the wall clock. */
    abstract static class SilentLine extends Base implements DataLine {
        final DataLine.Info info;
        AudioFormat format;
        boolean running; // guarded by this

        SilentLine(DataLine.Info info, AudioFormat defaultFormat) { this.info = info; format = defaultFormat; }

        void check(AudioFormat f) {
            if (open) throw new IllegalStateException("Line already open");
            if (!info.isFormatSupported(f) || f.getFrameRate() <= 0 || f.getFrameSize() <= 0)
                throw new IllegalArgumentException("Unsupported format: " + f);
        }
        long framesSince(long nanos) { return (long) ((System.nanoTime() - nanos) * (double) format.getFrameRate() / 1e9); }

        public Line.Info getLineInfo() { return info; }
        public AudioFormat getFormat() { return format; }
        public float getLevel() { return NS; }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getMicrosecondPosition() { return (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        public boolean isActive() { return isRunning(); }
    }

    static final class SilentClip extends SilentLine implements Clip {
        private int frames, loopStart, loopEnd = -1, loops; // loops: wraps still due, or LOOP_CONTINUOUSLY
        private long pos, startNanos; // while running, position = pos + frames elapsed since startNanos

        SilentClip(AudioFormat f) { super(CLIP_INFO, f); }

        public void open() { open(format, new byte[0], 0, 0); }
        public void open(AudioInputStream stream) throws IOException {
            byte[] data = stream.readAllBytes();
            open(stream.getFormat(), data, 0, data.length);
        }
        public synchronized void open(AudioFormat f, byte[] data, int offset, int bufferSize) {
            check(f);
            format = f;
            frames = bufferSize / f.getFrameSize();
            pos = loopStart = 0;
            loopEnd = -1;
            open = true;
        }
        public synchronized void close() { open = running = false; }

        public synchronized long getLongFramePosition() {
            if (!running) return pos;
            long p = pos + framesSince(startNanos);
            long end = loopEnd < 0 ? frames - 1 : loopEnd, len = end - loopStart + 1;
            if (loops != 0 && len > 0 && pos <= end && p > end) {
                long over = p - end - 1;
                if (loops == LOOP_CONTINUOUSLY || over / len < loops) return loopStart + over % len;
                p -= loops * len; // all wraps done: continue past the loop end
            }
            if (p < frames) return p;
            running = false; // reached the end of the clip
            return pos = frames;
        }
        public synchronized boolean isRunning() { getLongFramePosition(); return running; }

        public synchronized void start() { loop(0); }
        public synchronized void loop(int count) {
            if (!open) return;
            pos = getLongFramePosition();
            loops = count;
            startNanos = System.nanoTime();
            running = true;
        }
        public synchronized void stop() { pos = getLongFramePosition(); running = false; }
        public synchronized void setFramePosition(int frame) {
            pos = Math.max(0, Math.min(frames, frame));
            startNanos = System.nanoTime();
        }
        public void setMicrosecondPosition(long us) { setFramePosition((int) (us * format.getFrameRate() / 1e6)); }
        public synchronized void setLoopPoints(int start, int end) {
            if (start < 0 || start >= frames || end >= frames || (end != -1 && end < start))
                throw new IllegalArgumentException("Bad loop points " + start + ".." + end);
            loopStart = start;
            loopEnd = end;
        }
        public int getFrameLength() { return frames; }
        public long getMicrosecondLength() { return (long) (frames * 1e6 / format.getFrameRate()); }
        public int getBufferSize() { return frames * format.getFrameSize(); }
        public int available() { return 0; }
        public void flush() { }
        public void drain() {
            try { while (isRunning()) Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    static final class SilentSourceLine extends SilentLine implements SourceDataLine {
        private int bufferFrames;
        private long written, playedBase, baseNanos; // frames; playback advances from playedBase at baseNanos

        SilentSourceLine(AudioFormat f) { super(LINE_INFO, f); }

        public void open() { open(format); }
        public void open(AudioFormat f) { open(f, NS); }
        public synchronized void open(AudioFormat f, int bufferSize) {
            check(f);
            format = f;
            bufferFrames = bufferSize > 0 ? Math.max(1, bufferSize / f.getFrameSize()) : (int) Math.max(1, f.getFrameRate() / 2);
            written = playedBase = 0;
            running = false;
            open = true;
        }
        public synchronized void close() { open = running = false; notifyAll(); }

        /** Frames played so far; playback never passes the data written (an underrun pauses it). */
        private long played() { return Math.min(written, running ? playedBase + framesSince(baseNanos) : playedBase); }

        public synchronized int write(byte[] b, int off, int len) {
            int fs = format.getFrameSize(), done = 0;
            if (len % fs != 0) throw new IllegalArgumentException("Not a whole number of frames: " + len);
            try {
                while (done < len && open) {
                    long p = played();
                    if (p == written) { playedBase = p; baseNanos = System.nanoTime(); } // empty: restart clock
                    long want = (len - done) / fs, n = Math.min(want, bufferFrames - (written - p));
                    if (n > 0) { written += n; done += (int) n * fs; continue; }
                    // Buffer full: wait until it has played enough (stop, flush and close wake us early).
                    wait(running ? Math.max(1, (long) Math.ceil(Math.min(want, bufferFrames) * 1000.0 / format.getFrameRate())) : 0);
                }
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            return done;
        }
        public synchronized void start() { playedBase = played(); baseNanos = System.nanoTime(); running = true; notifyAll(); }
        public synchronized void stop() { playedBase = played(); running = false; notifyAll(); }
        public synchronized void flush() { written = playedBase = played(); baseNanos = System.nanoTime(); notifyAll(); }
        public synchronized void drain() {
            try {
                while (open && running && played() < written)
                    wait(Math.max(1, (long) ((written - played()) * 1000.0 / format.getFrameRate())));
            } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
        public synchronized boolean isRunning() { return running && played() < written; }
        public synchronized long getLongFramePosition() { return played(); }
        public synchronized int available() { return (int) (bufferFrames - (written - played())) * format.getFrameSize(); }
        public int getBufferSize() { return bufferFrames * format.getFrameSize(); }
    }
}
