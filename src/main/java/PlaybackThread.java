/**
 * Drives a document's animation on a low-priority background thread, advancing and updating it
 * frame by frame and sleeping out the rest of each frame interval. start runs from time zero, stop
 * clears the volatile running flag and joins, and restart resumes from the current time. Playback
 * repeats while looping is on and the document stays looped.
 */
final class PlaybackThread implements Runnable, Constants {

    private Document document;
    private Thread thread;
    private double frameInterval;
    private boolean looping;
    private volatile boolean running;
    private boolean skipFirstStep;

    public PlaybackThread(Document document, boolean loop) {
        this.document = document;
        // Loops only if both the caller and the document ask for it.
        looping = loop && document.isLooped();
        this.document.setPlayback(this);
    }

    public void setFrameInterval(double intervalMillis) {
        frameInterval = intervalMillis;
    }

    public void start() {
        thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        running = true;
        thread.start();
    }

    public void restart() {
        // Skipping the reset in run makes playback resume where stop left it instead of rewinding
        // to zero.
        if (running) {
            return;
        }
        document.update();
        skipFirstStep = true;
        start();
    }

    public void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            // Blocks until the loop sees the cleared flag, after the current frame finishes.
            thread.join();
        } catch (Exception ex) {
        }
    }

    public void run() {
        double frameStart;
        double frameEnd;

        do {
            if (skipFirstStep) {
                skipFirstStep = false;

            } else {
                document.setTime(0f);
                document.update();
            }
            frameInterval = document.getFrameInterval();
            // At first frameEnd - frameStart equals the interval, so the first frame starts
            // without sleeping; with a 40 ms interval and a 15 ms frame, the next step is 25 and
            // the thread sleeps 24 ms.
            frameStart = 0.0;
            frameEnd = frameInterval;
            while (running && !document.isAtEnd()) {
                // sleep for what is left of the frame interval
                long step = (long)(frameInterval - (frameEnd - frameStart));
                if (step > 1L) {
                    try {
                        Thread.sleep(step - 1L);
                    } catch (InterruptedException e){ }
                }
                frameStart = System.currentTimeMillis();
                document.nextFrame(true);
                document.update();
                frameEnd = System.currentTimeMillis();
            }
        } while (running && looping && document.isLooped());

        running = false;
    }

}
