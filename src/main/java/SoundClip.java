import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

/**
 * Holds a named sound and a Clip opened from its bytes; the clip is usable only from construction
 * until close() closes it.
 */
final class SoundClip extends AbstractNamedData implements Constants
  {
    private Clip            clip;
    private AudioFormat     format;

    public SoundClip(String aName, byte[] aData) throws Exception
      {
        super(aName, aData);
        loadClip();
      }

    private void loadClip() throws Exception
      {
        AudioInputStream stream = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));

        // With no stream, clip stays null and every later call returns at once.
        if (stream != null)
          {
            format = stream.getFormat();
            clip = (Clip)AudioSystem.getLine(new DataLine.Info(Clip.class, format));
            clip.open(stream);
          }
      }

    // 0 stops the clip, 1 plays it once from the start, 2 loops it from the start
    public void process(int mode)
      {
        if (clip == null) return;

        if (clip.isRunning())
          {
            clip.stop();
          }

        // Mode 0 ends here after the stop above; any other value rewinds first.
        if (mode == 0) return;

        // Rewinds so both play modes start at the first frame, even after a stop part way through.
        clip.setFramePosition(0);

        if (mode == 1)
          {
            clip.start();
          }
        else if (mode == 2)
          {
            clip.loop(Clip.LOOP_CONTINUOUSLY);
          }
      }

    public void close()
      {
        if (clip == null) return;

        if (clip.isRunning())
          {
            clip.stop();
          }

        // After closing, clip is null, so later process() and close() calls do nothing.
        clip.close();
        clip = null;
      }
  }
