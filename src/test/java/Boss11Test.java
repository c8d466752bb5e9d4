/*
 * Puts the level 11 boss (sprite kind 9) mid-attack in state 2 with 6 hp and lets it run. It then
 * expects the boss beaten for at least 1000 points, story pages 12 to 17, and level 12 loading.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class Boss11Test extends BossTest {
    @Test
    public void thirdHighJumpBeatsTheHopperAndLevel12Follows() throws Exception {
        Object boss = enterBoss(11, 9);
        Game.freeze();
        Game.set(boss, "hp", 6);
        Game.set(boss, "state", 2);
        Game.set(boss, "attacking", true);
        Game.set(boss, "jumping", false);
        Game.set(boss, "hurt", false);
        Game.set(boss, "dir", 0);
        int score = Game.getInt("score");
        Game.resume();
        assertBeaten(boss, score, 1000);
        assertEquals("12 13 14 15 16 17", readPages(6));
        waitForLevel(12);
    }
}
