/*
 * Taps # (key code 35) on level 1 and waits for level 2 in the playing state 5, which is how the
 * game clears a level on that key there.
 */
import java.util.concurrent.Callable;

import org.junit.Test;

public class ClearTest {
    @Test
    public void poundClearsLevel1AndLevel2Loads() throws Exception {
        Game.playLevel1();
        Game.tap(Game.POUND);
        Game.waitFor("level 2", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt("level") == 2 && Game.getInt("state") == 5;
            }
        });
    }
}
