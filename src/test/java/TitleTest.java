/*
 * Starts with an empty record store and checks the first-run high scores, that keys 2 to 4 are
 * ignored while locked, that FIRE starts level 1, and that a soft-key menu followed by POUND ends
 * the MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleTest {
    @Test
    public void firstStartStoreLockedKeysFireAndPound() throws Exception {
        Game.start();
        // This reference is kept so the end of the MIDlet can be seen as the bridge returning a
        // different object.
        final MIDlet yata = MIDletBridge.getCurrentMIDlet();
        Game.title();

        RecordStore store = RecordStore.openRecordStore("hs", false);
        // Records 1 to 10 hold five name and score pairs, checked in the loop below, and record 11
        // holds the unlock byte.
        assertEquals(12, store.getNumRecords());
        for (int i = 0; i < 5; i++) {
            assertEquals("YAT", new String(store.getRecord(2 * i + 1)));
            assertArrayEquals(new byte[] {0, 0, 0}, store.getRecord(2 * i + 2));
        }
        assertArrayEquals("nothing unlocked", new byte[] {0}, store.getRecord(11));
        store.closeRecordStore();

        for (int key = '2'; key <= '4'; key++) {
            Game.tap(key);
        }
        // The pause gives the game time to react; locked keys must leave inputDone false and the
        // state at 4.
        Thread.sleep(200);
        assertFalse("keys 2, 3 and 4 are locked", (Boolean) Game.get("inputDone"));
        assertEquals(4, Game.getInt("state"));

        Game.tap(Game.FIRE);
        Game.waitState(5);
        assertEquals(1, Game.getInt("level"));

        Game.press(Game.SOFT_RIGHT);
        Game.tap(Game.DOWN);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(4);
        Game.press(Game.POUND);
        Game.waitFor("the MIDlet to end", new Callable<Boolean>() {
            public Boolean call() {
                return MIDletBridge.getCurrentMIDlet() != yata;
            }
        });
        assertNotSame(yata, MIDletBridge.getCurrentMIDlet());
    }
}
