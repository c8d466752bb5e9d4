/*
 * From the title, FIRE goes through state 1 into play in state 5. Each key is then checked against
 * the player's 16.16 position: RIGHT moves x, UP changes lane, 1 jumps and lands, and 5 attacks.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class PlayTest {
    @Test
    public void level1LoadsAndTheKeysMoveJumpAndAttack() throws Exception {
        Game.title();
        Game.tap(Game.FIRE);
        Game.waitState(1);
        Game.waitState(5);
        final Object player = Game.player();
        // Keys are sent only once the player is on the ground and not jumping.
        Game.waitFor("the player to land", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt(player, "z") == 0 && !Game.is(player, "jumping");
            }
        });

        final int x = Game.getInt(player, "x");
        Game.tap(Game.RIGHT);
        Game.waitFor("RIGHT to move the player", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 0x8000 is half a unit, so any step right of more than half a unit passes.
                return Game.getInt(player, "x") > x + 0x8000;
            }
        });
        // LEFT only sends the player back toward where it started, and nothing is checked on it.
        Game.tap(Game.LEFT);

        Game.tap(Game.UP);
        Game.waitFor("UP to reach lane 1", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // 0x10000 is lane 1 shifted into 16.16, the same way Game.place stores a lane.
                return Game.getInt(player, "y") == 0x10000;
            }
        });

        Game.tap('1');
        Game.waitFor("1 to jump", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt(player, "z") > 0x8000;
            }
        });
        Game.waitFor("the landing", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt(player, "z") == 0 && !Game.is(player, "jumping");
            }
        });

        Game.tap('5');
        Game.waitFor("5 to attack", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.is(player, "attacking");
            }
        });
        assertEquals("a tap is the plain attack", 0, Game.getInt(player, "state"));
    }
}
