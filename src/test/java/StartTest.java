/*
 * Starts the MIDlet and checks that the splash (state 7) lasts at least 300 ms without a key, then
 * that two FIRE taps reach the title (state 4).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashGivesWayToTheTitleOnAKey() throws Exception {
        Game.start();
        Game.waitState(7);
        Thread.sleep(300);
        assertEquals("the splash waits for its time or a key", 7, Game.getInt("state"));
        Game.tap(Game.FIRE);
        Game.tap(Game.FIRE);
        Game.waitState(4);
    }
}
