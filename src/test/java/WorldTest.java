/*
 * Plays level 1 and then a later level, checking box pickups, ground that changes walking speed, a
 * hole that kills, switches that raise a lift and toggle holes, and a jump that scores. The static
 * player is set at the start of the test and read by breakBox, landed and groundSpeed, so it must
 * be set before they are called. Positions are 16.16 fixed point: x and y are shifted by 16 or
 * divided by 65536.0, so 0x10000 is one unit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class WorldTest {
    /**
     * Shared with the helpers below; null until the test assigns it.
     */
    static Object player;

    /** Breaks the box from beside it; what it holds is taken at once. */
    static void breakBox(final Object box) throws Exception {
        Game.freeze();
        Game.set(player, "facingRight", true);
        // Puts the player one unit left of the box in the box's lane, facing right, so that the
        // blow from key 5 lands on the box.
        Game.place(player, Game.getInt(box, "x") / 65536.0 - 1, Game.getInt(box, "y") >> 16);
        Game.resume();
        Game.tap('5');
        Game.waitFor("the pickup to be taken", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !((java.util.Vector<?>) Game.get("objectList")).contains(box);
            }
        });
    }

    /**
     * True when the player is not jumping or attacking and is at height 0. The test waits for this
     * between actions so that each one starts from rest.
     */
    static Callable<Boolean> landed() {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Game.is(player, "jumping") && Game.getInt(player, "z") == 0 && !Game.is(player, "attacking");
            }
        };
    }

    /** Fast and slow ground set the speed of a walker on lane 0 at x. */
    static void groundSpeed(double x, final int speed) throws Exception {
        Game.moveTo(player, x, 0);
        Game.waitFor("speed " + speed, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt(player, "speed") == speed;
            }
        });
    }

    @Test
    public void pickupsTerrainSwitchesAndJumps() throws Exception {
        Game.playLevel1();
        player = Game.player();
        Game.waitFor("landing", landed());
        Object[] boxes = (Object[]) Game.get("sprites");

        // With hp at 15, the first box's +20 gives an uncapped 35, and the next +10 is capped at
        // 40.
        Game.set(player, "hp", 15);
        breakBox(boxes[0]);
        assertEquals("health +20", 35, Game.getInt(player, "hp"));
        breakBox(boxes[1]);
        assertEquals("health +10, up to 40", 40, Game.getInt(player, "hp"));
        int lives = Game.getInt("lives");
        breakBox(boxes[3]);
        assertEquals("a life", lives + 1, Game.getInt("lives"));
        // At 990, a pickup of 100 gives 1090, which crosses 1000, adds a second life and moves
        // bonusThreshold to 2000.
        Game.set("score", 990);
        breakBox(boxes[2]);
        assertEquals("score", 1090, Game.getInt("score"));
        assertEquals("1000 gives a life", lives + 2, Game.getInt("lives"));
        assertEquals(2000, Game.getInt("bonusThreshold"));

        // On lane 0, x 15.5 gives speed 200 and x 18.5 gives speed 50.
        groundSpeed(15.5, 200);
        groundSpeed(18.5, 50);
        Game.moveTo(player, 27.5, 3);
        Game.waitTrue("the hole swallows the walker", player, "dead");
        assertTrue(Game.is(player, "removed"));

        Game.clearInto(6);
        Object[] level = (Object[]) Game.get("sprites");
        // In this level, sprite 1 is the lift that the first switch raises.
        final Object lift = level[1];
        Game.waitFor("landing", landed());
        Game.freeze();
        Game.set(player, "facingRight", true);
        Game.place(player, 2.5, 0);
        Game.resume();
        Game.tap('5');
        Game.waitFor("the switch raises the lift", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // A height above 0x10000 means the lift has risen more than one unit.
                return Game.getInt(lift, "z") > 0x10000;
            }
        });
        Game.waitFor("end of the blow", landed());
        Game.moveTo(player, 2.5, 2);
        Game.tap('5');
        final byte[] terrain = (byte[]) Game.get("terrain");
        Game.waitFor("the switch fills the holes", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Terrain cells 20 to 23 are the holes; the switch sets them to 0, and a second
                // blow sets them back to 1.
                return terrain[20] == 0 && terrain[21] == 0 && terrain[22] == 0 && terrain[23] == 0;
            }
        });
        Game.waitFor("end of the blow", landed());
        Game.moveTo(player, 2.5, 2);
        Game.tap('5');
        Game.waitFor("the switch opens them again", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return terrain[20] == 1 && terrain[23] == 1;
            }
        });

        Game.waitFor("end of the blow", landed());
        int score = Game.getInt("score");
        Game.freeze();
        Game.place(player, 12, 0);
        // From x 12 on lane 0 with dir 2, key 1 starts a jump that must land beyond x 18 and add
        // 50 points.
        Game.set(player, "dir", 2);
        Game.resume();
        Game.tap('1');
        Game.waitFor("the jump", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.is(player, "jumping");
            }
        });
        Game.waitFor("the landing past the hole", landed());
        // 18 << 16 is 1179648, so x 18 in fixed point.
        assertTrue(Game.getInt(player, "x") > 18 << 16);
        assertEquals("a jump over a hole scores", score + 50, Game.getInt("score"));
    }
}
