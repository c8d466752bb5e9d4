/*
 * Drops the last boss to 1 hp and sets a new hurt actor of kind 2 at its position and height. It
 * then expects the boss beaten for at least 2500 points, three story pages, the ending pages in
 * state 2, and checkpoint index 5.
 */
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import org.junit.Test;

public class Boss33Test extends BossTest {
    @Test
    public void flyingCartBeatsTheLastBossAndTheEndingFollows() throws Exception {
        Object boss = enterBoss(33, 12);
        assertEquals("the boss brings its two helpers", 4, ((Object[]) Game.get("sprites")).length);
        Game.freeze();
        Game.set(boss, "hp", 1);
        Object cart = Game.actor(2);
        // The boss's 16.16 x is divided back to units for place, and y >> 16 gives its lane.
        Game.place(cart, Game.getInt(boss, "x") / 65536.0, Game.getInt(boss, "y") >> 16);
        Game.set(cart, "z", Game.getInt(boss, "z"));
        Game.set(cart, "hurt", true);
        int score = Game.getInt("score");
        Game.resume();
        assertBeaten(boss, score, 2500);
        assertEquals("35 36 37", readPages(3));
        Game.waitFor("the ending pages", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt("state") == 2;
            }
        });
        assertEquals("the fallen boss moves the checkpoint on once", 5, Game.getInt("checkpointIndex"));
    }
}
