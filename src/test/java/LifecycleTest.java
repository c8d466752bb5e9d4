/*
 * Pauses and restarts the MIDlet, then checks that the same canvas is shown and held in
 * Yata.canvas with one game loop running. It then calls destroyApp and waits for that loop to
 * stop. Game loops are counted from the stacks of live threads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class LifecycleTest {
    /**
     * Counts threads with a GameCanvas.run frame anywhere on their stack; the break counts each
     * thread once even if run appears more than once.
     */
    static int gameThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals("GameCanvas") && frame.getMethodName().equals("run")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void pauseResumeKeepsOneGameAndDestroyEndsIt() throws Exception {
        Game.playLevel1();
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        Object canvas = Game.display().getCurrent();
        access.pauseApp();
        access.startApp();
        // A resumed MIDlet that built a new canvas or started a second loop would fail one of
        // these three checks.
        assertSame(canvas, Game.display().getCurrent());
        assertSame(canvas, Game.get("Yata.canvas"));
        assertEquals(1, gameThreads());

        // Yata's own destroyApp: the host's wrapper also closes its media players, racing the
        // MIDI players that close themselves.
        Object yata = MIDletBridge.getCurrentMIDlet();
        yata.getClass().getMethod("destroyApp", boolean.class).invoke(yata, true);
        Game.waitFor("the game thread to end", new Callable<Boolean>() {
            public Boolean call() {
                return gameThreads() == 0;
            }
        });
    }
}
