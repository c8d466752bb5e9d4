/*
 * Walks the player into two checkpoints. On level 1 a text page holds the world until a key comes
 * after one second. On level 2 a camera lock holds until every type 3 sprite is dead. Each
 * checkpoint moves checkpointIndex to 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class CheckpointTest {
    static Callable<Boolean> atCheckpoint(final boolean at) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The Boolean field is unboxed, so the condition holds only when atCheckpoint
                // equals at.
                return (Boolean) Game.get("atCheckpoint") == at;
            }
        };
    }

    @Test
    public void textPagesWaitForAKeyAndLocksForTheEnemies() throws Exception {
        Game.playLevel1();
        Object player = Game.player();
        Game.moveTo(player, 26, 0);
        Game.waitFor("the text checkpoint", atCheckpoint(true));
        assertTrue("the world waits", (Boolean) Game.get("levelEnding"));
        Game.tap('5');
        Thread.sleep(300);
        // A tap 300 ms in is ignored; the next tap comes at least 1200 ms after the page was seen.
        assertTrue("a key before one second is ignored", (Boolean) Game.get("atCheckpoint"));
        Thread.sleep(900);
        Game.tap('5');
        Game.waitFor("the page to close", atCheckpoint(false));
        assertEquals(1, Game.getInt("checkpointIndex"));

        Game.clearInto(2);
        player = Game.player();
        Game.moveTo(player, 10, 0);
        Game.waitFor("the camera lock", atCheckpoint(true));
        Thread.sleep(300);
        // 6 << 16 is 6.0 in the game's 16.16 fixed point.
        assertEquals("the camera stays locked", 6 << 16, Game.getInt("cameraX"));
        Game.freeze();
        for (Object worm : (Object[]) Game.get("sprites")) {
            if (Game.getInt(worm, "type") == 3) {
                Game.set(worm, "dead", true);
            }
        }
        Game.resume();
        Game.waitFor("the lock to open with no enemy left", atCheckpoint(false));
        assertEquals(1, Game.getInt("checkpointIndex"));
    }
}
