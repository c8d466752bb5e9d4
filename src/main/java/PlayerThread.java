import javax.microedition.media.Player;

/**
 * Plays one Player at a time; callers hand a new one over through pending, and this thread starts
 * it within about 100 ms.
 */
final class PlayerThread extends Thread {
    volatile boolean stopped = false;
    Player player = null;
    Player pending = null;

    public final void run() {
        try {
            // stopped is volatile and read without a lock, so halt() takes effect at the next loop
            // pass after the current sleep.
            while (!this.stopped) {
                synchronized(this) {
                    if (this.pending != null) {
                        // drop the pending player while one is still playing
                        if (this.player != null && this.player.getState() == Player.STARTED) {
                            this.pending = null;
                            // Skips the sleep and re-checks the loop at once; pending is already
                            // null, so the next pass just sleeps.
                            continue;
                        } else {
                            this.player = this.pending;
                            this.pending = null;

                            // A player that fails to start is dropped, and the next one is still
                            // played.
                            try {
                                this.player.start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                Thread.sleep(100L);
            }
        } catch (InterruptedException e) {
        }

    }

    final boolean isPlaying() {
        if (this.player != null && this.player.getState() == Player.STARTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Blocks the caller until run() returns, which can take up to one 100 ms sleep.
     */
    final void halt() {
        this.stopped = true;
        this.pending = null;
        // Only clears the reference; the player that was started is not stopped here.
        this.player = null;

        try {
            this.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
