/*
 * Waits for the level 22 boss to fire, then turns its shot into a launched drop of kind 11 and
 * puts the boss in state 5. It then checks that the boss falls for at least 1500 points and that
 * eight story pages follow. It also checks that the lifts rise and that level 23 loads once the
 * player walks to the end of the level.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class Boss22Test extends BossTest {
    @Test
    public void launchedDropBeatsTheControllerRaisesTheLiftsAndLevel23Follows() throws Exception {
        final Object boss = enterBoss(22, 10);
        Game.waitFor("the boss's shot", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.get(boss, "link") != null;
            }
        });
        Game.freeze();
        Object drop = Game.get(boss, "link");
        Game.call(drop, "setType", 11);
        // In the game's 16.16 fixed point, 0x50000 puts the drop 5 units up and 0x10000 gives it a
        // vertical speed of 1.0 upward.
        Game.set(drop, "z", 0x50000);
        Game.set(drop, "vz", 0x10000);
        Game.set(drop, "active", true);
        Game.set(boss, "state", 5);
        Game.set(boss, "hurt", false);
        int score = Game.getInt("score");
        Game.resume();
        assertBeaten(boss, score, 1500);
        assertEquals("22 23 24 25 26 27 28 29", readPages(8));
        // Kind 99 is taken as the lift; its z reaching 0x20000, which is 2.0, marks the lifts as
        // raised.
        final Object lift = Game.sprite(99);
        Game.waitFor("the lifts raised", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt(lift, "z") == 0x20000;
            }
        });
        Game.moveTo(player, Game.getInt("levelWidth") - 2, 1);
        waitForLevel(23);
    }
}
