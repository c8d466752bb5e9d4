/*
 * Hurts the player with a bolt, forces a death by running out the time, and checks the state after
 * the respawn. It then repeats the death with no lives left and expects game over, ending back at
 * the title in state 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class LivesTest {
    @Test
    public void damageDeathRespawnTimeOutAndGameOver() throws Exception {
        Game.playLevel1();
        final Object player = Game.player();
        Game.freeze();
        Object bolt = Game.actor(44);
        Game.place(player, 10, 1);
        Game.place(bolt, 10, 1);
        Game.resume();
        Game.waitTrue("damage", player, "hurt");
        assertEquals(15, Game.getInt(player, "hp"));

        final int lives = Game.getInt("lives");
        // Leaving only 50 on the clock makes the time run out almost at once, which kills the
        // player.
        Game.set("timeLeft", 50);
        Game.waitTrue("time running out", player, "dead");
        Game.waitFor("the respawn", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Game.is(player, "dead");
            }
        });
        assertEquals("a life less", lives - 1, Game.getInt("lives"));
        assertEquals(40, Game.getInt(player, "hp"));
        assertEquals("back at the start", 0, Game.getInt("cameraX"));
        assertTrue(Game.getInt(player, "x") < 0x20000);
        // The check allows up to 2000 of the refilled time to pass before it runs.
        assertTrue(Game.getInt("timeLeft") > Game.getInt("startTime") - 2000);

        Game.set("lives", 0);
        Game.set("timeLeft", 50);
        Game.waitTrue("the last death", player, "dead");
        Game.waitFor("game over", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Ending without levelCleared is the game-over path, as opposed to the cleared
                // path that clearInto uses.
                return (Boolean) Game.get("levelEnding") && !(Boolean) Game.get("levelCleared");
            }
        });
        Game.waitState(4);
    }
}
