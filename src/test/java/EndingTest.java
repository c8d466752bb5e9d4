/*
 * Sets the same fields Game.clearInto sets, but with level 33, so the cleared level leads to the
 * ending in state 2. The second ending page needs its own key before the high score entry appears
 * in state 3.
 */
import org.junit.Test;

public class EndingTest {
    @Test
    public void twoEndingPagesThenTheHighScoreEntry() throws Exception {
        Game.playLevel1();
        Game.set("score", 700);
        Game.set("level", 33);
        Game.set("deathTimer", 5000);
        Game.set("levelCleared", true);
        Game.set("levelEnding", true);
        Game.waitState(2);
        Game.tap('5');
        Thread.sleep(300);
        if (Game.getInt("state") != 2) {
            throw new AssertionError("the second page waits for its key");
        }
        Game.tap('5');
        Game.waitState(3);
    }
}
