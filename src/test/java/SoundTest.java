/*
 * Checks the game's sound and vibration through a title screen, a death and a later level. Music,
 * effects and play run on other threads, so each step polls a condition with Game.waitFor instead
 * of reading a result at once. The emulator's Device is finally swapped for a dynamic proxy that
 * counts vibrate calls and passes every call on to the real device.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
    @Test
    public void titleMusicEffectsAndTheHopperShakingThePhone() throws Exception {
        Game.title();
        // The music player's value is null until the title has built it, so its state is read only
        // after this wait.
        Game.waitFor("the title music", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.get("musicPlayer") != null;
            }
        });
        Player music = (Player) Game.get("musicPlayer");
        assertEquals("the title plays MIDI 78", Player.STARTED, music.getState());
        assertEquals("audio/midi", music.getContentType());

        Game.tap(Game.FIRE);
        Game.waitState(5);
        final Object player = Game.player();
        Game.set("timeLeft", 50);
        final Object audio = Game.get("audio");
        final Object deathSound = ((Object[]) Game.get("sounds"))[5];
        Game.waitFor("the death sound to reach the sound thread", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Game.get(audio, "player") == deathSound;
            }
        });
        Game.waitFor("the respawn", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !Game.is(player, "dead");
            }
        });

        // The real device is saved before the swap so the proxy can forward to it; if the proxy
        // called DeviceFactory.getDevice() itself, it would get back the proxy and recurse.
        final Device device = DeviceFactory.getDevice();
        // The atomic counter is written by whichever thread calls vibrate and read by this polling
        // thread.
        final AtomicInteger vibrations = new AtomicInteger();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    if (method.getName().equals("vibrate")) {
                        vibrations.incrementAndGet();
                    }
                    return method.invoke(device, args);
                }
            }));
        // The proxy is installed before this call so that the vibrate from a hop landing is
        // counted.
        Game.clearInto(11);
        Game.waitFor("a hop to land", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return vibrations.get() > 0;
            }
        });
        assertTrue(Game.is(Game.sprite(9), "attacking"));
    }
}
