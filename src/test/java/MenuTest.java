/*
 * Opens the soft-key menu during play and checks that Actor.time stands still under it, then
 * continues. It then uses item 1 to return to the title and item 2 to exit. Exiting must end the
 * game thread without setting exitRequested.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Callable;

import org.junit.Test;

public class MenuTest {
    @Test
    public void softKeyMenuContinuesAndReturnsToTheTitle() throws Exception {
        Game.playLevel1();
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("the menu", inMenu(true));
        // Actor.time staying unchanged over 200 ms shows the world does not advance while the menu
        // is open.
        int time = Game.getInt("Actor.time");
        Thread.sleep(200);
        assertEquals("the world waits under the menu", time, Game.getInt("Actor.time"));
        // menuIndex is still 0, so the second press chooses Continue.
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("Continue", inMenu(false));
        assertEquals(5, Game.getInt("state"));

        Game.press(Game.SOFT_RIGHT);
        Game.tap(Game.DOWN);
        Game.press(Game.SOFT_RIGHT);
        Game.waitState(4);
        assertEquals("Main Menu was chosen", 1, Game.getInt("menuIndex"));

        Game.tap(Game.FIRE);
        Game.waitState(5);
        Game.press(Game.SOFT_RIGHT);
        Game.tap(Game.DOWN);
        // Two DOWNs from item 0 reach item 2, which is Exit.
        Game.tap(Game.DOWN);
        Game.press(Game.SOFT_RIGHT);
        Game.waitFor("the game thread to end", new Callable<Boolean>() {
            public Boolean call() {
                return LifecycleTest.gameThreads() == 0;
            }
        });
        assertFalse("Exit ends the game's run, not a crash in it", (Boolean) Game.get("exitRequested"));
    }

    private static Callable<Boolean> inMenu(final boolean open) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return (Boolean) Game.get("inMenu") == open;
            }
        };
    }
}
