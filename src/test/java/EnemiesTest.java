/*
 * Goes through levels 2 to 6, moving one enemy near the player on each level and waiting for its
 * behaviour. These are a worm taking the player's lane, a burrower sinking, a turret firing left,
 * and a swordsman's bomb bursting and his swipe drawn on screen. They also include a cart coming
 * in from the right on a free camera, and a clinger that holds spawns until a held attack throws
 * it off. Enemies are picked by index in the level's sprite list, so each step depends on the
 * order of that list. Positions are 16.16 fixed point and are converted to units for Game.moveTo.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class EnemiesTest {
    static Object player;

    /**
     * Places the sprite at that index ahead units past the player's x, on the ground in lane, with
     * the world frozen during the move.
     */
    static Object near(int index, double ahead, int lane) throws Exception {
        Object actor = ((Object[]) Game.get("sprites"))[index];
        Game.moveTo(actor, Game.getInt(player, "x") / 65536.0 + ahead, lane);
        return actor;
    }

    static Callable<Boolean> spawned(final int kind) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.sprite(kind) != null;
            }
        };
    }

    @Test
    public void wormsTurretsBurrowersBombsCartsAndClingers() throws Exception {
        Game.playLevel1();
        Game.clearInto(2);
        player = Game.player();
        final Object worm = near(1, 6, 2);
        Game.waitFor("the worm to take the player's lane", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A dir below zero means it heads toward lower x, which is back toward the player,
                // since it was placed ahead of the player.
                return Game.getInt(worm, "targetY") == Game.getInt(player, "y") && Game.getInt(worm, "dir") < 0;
            }
        });

        Game.clearInto(3);
        final Object burrower = near(0, 4, 0);
        Game.waitFor("the burrower to sink", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt(burrower, "z") < -0x10000;
            }
        });
        near(1, 6, 1);
        Game.waitFor("the turret's shot", spawned(42));
        assertEquals(-1, Game.getInt(Game.sprite(42), "dir"));

        Game.clearInto(4);
        near(0, 3.5, Game.getInt(player, "y") >> 16);
        Game.waitFor("the swordsman's bomb", spawned(43));
        final Object bomb = Game.sprite(43);
        Game.waitFor("the bomb to burst on landing", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt(bomb, "type") == 22;
            }
        });
        // Held 100 into a swing, the swordsman on lane 3 at screen x 90 shows the swipe above him,
        // a quarter turn of his sheet's first trail. The player waits at screen x 10 on lane 0.
        Game.freeze();
        int cameraX = Game.getInt("cameraX");
        // 22 << 12 is 1.375 units, so the player stands that far right of the camera's left edge.
        Game.place(player, (cameraX + (22 << 12)) / 65536.0, 0);
        Object swordsman = ((Object[]) Game.get("sprites"))[0];
        // 102 << 12 is 6.375 units; subtracting 3 puts the swordsman 3.375 units past the camera's
        // left edge.
        Game.place(swordsman, (cameraX + (102 << 12)) / 65536.0 - 3, 3);
        Game.set(swordsman, "facingRight", true);
        Game.set(swordsman, "attacking", true);
        Game.set(swordsman, "stamp", Game.getInt("Actor.time") - 100);
        Game.waitFor("the swipe", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                BufferedImage screen = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
                // Reads the emulator's display image directly; the masked pixel at (106, 47), past
                // the screen offsets and the HUD offset, must be 0xe6e6e6.
                return (screen.getRGB(Game.getInt("offsetX") + 106, Game.getInt("offsetY") + Game.getInt("hudOffset") + 47) & 0xffffff) == 0xe6e6e6;
            }
        });
        Game.resume();

        Game.clearInto(5);
        assertTrue("carts run on a free camera", (Boolean) Game.get("freeCamera"));
        final Object cart = ((Object[]) Game.get("sprites"))[0];
        Game.waitFor("the cart to wake and come in from the right", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.is(cart, "enabled") && Game.getInt(cart, "dir") < 0 && Game.getInt(cart, "x") > Game.getInt(player, "x");
            }
        });

        Game.clearInto(6);
        final Object clinger = near(4, 0, Game.getInt(player, "y") >> 16);
        Game.waitFor("the clinger to cling", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt(clinger, "state") == 1 && (Boolean) Game.get("Actor.restrictSpawns");
            }
        });
        // Waits until the player is on the ground and unhurt before holding the key for the
        // attack.
        Game.waitFor("play", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Game.is(player, "jumping") && !Game.is(player, "hurt");
            }
        });
        Game.press('5');
        // 700 ms holds past the 500 ms after which a held 5 turns into the spin, so the release
        // gives the strong strike.
        Thread.sleep(700);
        Game.release('5');
        Game.waitTrue("a strong attack throws it off", clinger, "dead");
        assertTrue(!(Boolean) Game.get("Actor.restrictSpawns"));
    }
}
