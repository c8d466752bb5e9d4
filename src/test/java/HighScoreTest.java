/*
 * Ends a run on level 12 with 1234 points through the main menu, enters initials, and checks them
 * in the table and in the "hs" record store along with the level unlock. It then starts games from
 * the title with keys 2, 3 and 4 and checks the level each one loads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreTest {
    /**
     * Opens the menu, moves down to item 1, which is Main Menu, and chooses it.
     */
    static void mainMenu() throws Exception {
        Game.press(Game.SOFT_RIGHT);
        Game.tap(Game.DOWN);
        Game.press(Game.SOFT_RIGHT);
    }

    static void startWith(int key, final int level) throws Exception {
        Game.tap(key);
        Game.waitFor("level " + level, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt("state") == 5 && Game.getInt("level") == level;
            }
        });
    }

    @Test
    public void entrySavedShownAndUnlockedStartsKept() throws Exception {
        Game.playLevel1();
        Game.clearInto(12);
        Game.set("score", 1234);
        mainMenu();
        Game.waitState(3);
        // These four moves followed by FIRE give the initials "9BA" that are checked below.
        Game.tap(Game.RIGHT);
        Game.tap(Game.UP);
        Game.tap(Game.LEFT);
        Game.tap(Game.DOWN);
        Game.tap(Game.FIRE);
        Game.waitState(4);
        assertEquals("9BA", ((String[]) Game.get("highScoreNames"))[0]);
        assertEquals(1234, ((int[]) Game.get("highScores"))[0]);

        RecordStore store = RecordStore.openRecordStore("hs", false);
        assertEquals("9BA", new String(store.getRecord(1)));
        assertArrayEquals(new byte[] {34, 12, 0}, store.getRecord(2));
        assertArrayEquals("level 12 reached unlocks key 2", new byte[] {1}, store.getRecord(11));
        assertEquals("the last initials", "9BA", new String(store.getRecord(12)));
        store.closeRecordStore();

        startWith('2', 12);
        Game.set("maxLevelReached", 3);
        mainMenu();
        Game.waitState(4);
        startWith('3', 23);
        mainMenu();
        Game.waitState(4);
        startWith('4', 3);
    }
}
