/*
 * Gives the boss tests their shared steps: reach a boss level straight from level 1, and keep the
 * player in a static field that subclasses use. They also assert the boss's death and score gain,
 * read the story pages one key at a time, and wait for the next level to be playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

/** Beats a boss from the state its last blow leaves, then reads its story pages. */
abstract class BossTest {
    static Object player;

    /**
     * The boss is the first sprite of type kind in the level's list, and it is returned only once
     * it is enabled.
     */
    static Object enterBoss(int level, final int kind) throws Exception {
        Game.playLevel1();
        Game.clearInto(level);
        player = Game.player();
        final Object boss = Game.sprite(kind);
        Game.waitTrue("the boss in view", boss, "enabled");
        return boss;
    }

    /** Pages one key each, shown until a key after one second; returns the text ids shown. */
    static String readPages(int count) throws Exception {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < count; i++) {
            Game.waitFor("story page " + i, new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return (Boolean) Game.get("atCheckpoint") && (Boolean) Game.get("levelEnding");
                }
            });
            final int index = Game.getInt("checkpointIndex");
            // The id is stored as a signed byte, so an id above 127 would appear here as a
            // negative number.
            shown.append(((byte[]) Game.get("checkpointTextIds"))[index]).append(' ');
            // Sleeping 1100 ms rather than 1000 leaves a margin past the second during which the
            // key is ignored.
            Thread.sleep(1100);
            Game.tap('5');
            Game.waitFor("the page to close", new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return Game.getInt("checkpointIndex") > index;
                }
            });
        }
        // For example, three pages with ids 35, 36 and 37 build "35 36 37 ", and trim drops the
        // trailing space.
        return shown.toString().trim();
    }

    static void waitForLevel(final int level) throws Exception {
        Game.waitFor("level " + level, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt("level") == level && Game.getInt("state") == 5;
            }
        });
    }

    static void assertBeaten(Object boss, int score, int points) throws Exception {
        Game.waitTrue("the boss beaten", boss, "dead");
        // The check is a lower bound, so points scored alongside the kill do not fail it.
        assertTrue(Game.getInt("score") >= score + points);
        assertEquals(1, Game.getInt("checkpointIndex"));
    }
}
