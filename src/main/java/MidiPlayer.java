/*
 * Plays MIDI data held by AbstractNamedData through a system Sequencer. The constructor parses the
 * bytes and opens the sequencer at once. process then stops playback and either leaves it stopped,
 * plays once from the start or loops, and close releases the sequencer. Looping is done by a
 * meta-event listener that restarts playback at end of track while the looping flag is set.
 */
import java.io.ByteArrayInputStream;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;

/** Supports MIDI files for playback. */
final class MidiPlayer extends AbstractNamedData implements Constants {
	/**
	 * Throws if the data cannot be parsed or no sequencer is available.
	 */
	public MidiPlayer (String name, byte[] data) throws Exception {
		super (name, data);
		openSequence();
	}
	
	/** Loads the Midi data into a sequence. */
	private void openSequence () throws Exception {
		Sequence midiSequence = MidiSystem.getSequence(new ByteArrayInputStream(data));
		
    	// Obtain a sequencer and set us up
    	sequencer = MidiSystem.getSequencer();
    	// A null sequencer is treated as failure, so a MidiPlayer that was constructed always has
    	// one until close.
    	if (sequencer == null) throw new Exception ("x");
    	
    	// Restart the sequence when it reaches its end (meta type 47) while looping
    	sequencer.addMetaEventListener (new MetaEventListener() {
    		public void meta (MetaMessage meta) {
    			// Meta type 47 marks the end of a track. The listener rewinds and restarts only
    			// while looping is set, so plain playback stops at the end.
    			if (meta.getType() == 47 && looping) {
    				sequencer.setTickPosition(0);
    				sequencer.start();
    			}
    		}
    	});
    	
    	// Open the sequencer and load the sequence
		sequencer.open();
      	// The sequencer must be open before the sequence is assigned.
      	sequencer.setSequence (midiSequence);
	}
    
    /**
     * A mode of 0 stops, 2 loops, and any other value plays once from the start; each call stops
     * whatever is running first.
     */
    public void process (int mode) {
		// Make sure a sequence is opened
    	if (sequencer == null) return;
    	
    	// Stop playback if necessary
    	if (sequencer.isRunning()) sequencer.stop();
    	// Clearing the flag before stopping keeps a pending end-of-track event from restarting
    	// playback.
    	looping = false;
    	if (mode == 0) return;
    	
		// Start playback from the beginning
		sequencer.setTickPosition (0);
      	sequencer.start();
      	// The flag is set only after start, so the end-of-track listener restarts playback only in
      	// mode 2.
      	if (mode == 2) looping = true;
   	}

	public void close () {
		if (sequencer == null) return;
		if (sequencer.isRunning()) sequencer.stop();
		sequencer.close();
		// Nulling the field makes later process and close calls return immediately.
		sequencer = null;
	}

	/**
	 * Accessed from the meta listener as well as from process and close.
	 */
	private Sequencer sequencer;
	private boolean looping;
}
