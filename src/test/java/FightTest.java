/*
 * Runs the player's moves on level 2 in one sequence: a plain attack chained into a second, and a
 * held attack that spins and strikes on release. It continues with the 9 turn attack, a blow that
 * kills a worm for 100 points, a 7 shield that blocks a bolt for 10 points, and a stomp from
 * above. Before each next move the test waits for the player to be idle again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

public class FightTest {
    /**
     * A one-slot array lets the callables built before the player is known read the player once it
     * is stored.
     */
    final Object[] p = new Object[1];

    Callable<Boolean> attack(final int kind) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The waits below use state as the attack kind: 0 is the plain attack, 1 the
                // chained one, 2 the strong strike and 3 the spin.
                return Game.is(p[0], "attacking") && Game.getInt(p[0], "state") == kind;
            }
        };
    }

    Callable<Boolean> idle() {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Game.is(p[0], "attacking") && !Game.is(p[0], "jumping") && Game.getInt(p[0], "z") == 0;
            }
        };
    }

    @Test
    public void attacksChainSpinStrikeTurnShieldHitAndStomp() throws Exception {
        Game.playLevel1();
        Game.clearInto(2);
        final Object player = p[0] = Game.player();
        Game.waitFor("landing", idle());

        Game.tap('5');
        Game.waitFor("plain attack", attack(0));
        Game.tap('5');
        Game.waitFor("chained attack", attack(1));
        Game.waitFor("end of the chain", idle());

        Game.press('5');
        Game.waitFor("spin after 500 ms", attack(3));
        Game.release('5');
        Game.waitFor("strong strike on release", attack(2));
        Game.waitFor("end of the strike", idle());

        Game.tap('9');
        Game.waitFor("9 turns and attacks", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Game.is(player, "facingRight") && Game.is(player, "attacking");
            }
        });
        Game.waitFor("end of the turn attack", idle());
        // The 9 attack left the player facing left, and RIGHT turns it back so the worm placed 1.5
        // units to the right is in front.
        Game.tap(Game.RIGHT);

        final Object worm = Game.sprite(3);
        Game.freeze();
        Game.place(worm, Game.getInt(player, "x") / 65536.0 + 1.5, Game.getInt(player, "y") >> 16);
        // With hp set to 10, a single blow kills the worm, and the score then rises by exactly
        // 100.
        Game.set(worm, "hp", 10);
        int score = Game.getInt("score");
        Game.resume();
        Game.tap('5');
        Game.waitTrue("the blow kills the worm", worm, "dead");
        assertEquals(score + 100, Game.getInt("score"));

        Game.waitFor("end of the blow", idle());
        Game.press('7');
        Game.waitTrue("7 shields", player, "shielding");
        Game.freeze();
        final Object bolt = Game.actor(44);
        Game.place(bolt, Game.getInt(player, "x") / 65536.0, Game.getInt(player, "y") >> 16);
        score = Game.getInt("score");
        Game.resume();
        Game.waitFor("the bolt to hit the shield", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt(bolt, "type") == 23;
            }
        });
        // The hp still reading 40 after the bolt has burst shows the shield took the hit.
        assertEquals("blocked", 40, Game.getInt(player, "hp"));
        assertEquals(score + 10, Game.getInt("score"));
        Game.release('7');
        Game.waitFor("the shield to drop", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Game.is(player, "shielding");
            }
        });

        final Object other = ((Object[]) Game.get("sprites"))[1];
        Game.freeze();
        Game.place(other, Game.getInt(player, "x") / 65536.0, Game.getInt(player, "y") >> 16);
        // 0x30000 puts the player 3 units above the other sprite with no vertical speed, so the
        // player falls onto it.
        Game.set(player, "z", 0x30000);
        Game.set(player, "vz", 0);
        Game.set(player, "jumping", true);
        Game.resume();
        Game.waitFor("the stomp", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.getInt(other, "hp") == 20;
            }
        });
        assertTrue("the player bounces", Game.getInt(player, "vz") > 0);
    }
}
