/*
 * Replaces the emulator's device with a proxy that records each vibrate duration and forwards
 * every call to the real device. It then starts a mode 0 fight with the timer frozen and makes the
 * computer punch once with vibration on and once with it off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Issue 5: a hit from the computer vibrates the phone (Display.vibrate) when the option is on. */
public class VibrationTest {
    @Test
    public void aComputerHitVibratesOnlyWithTheOptionOn() throws Exception {
        Phone.toMainMenu();
        // The device is held in a private static field, so it is swapped through reflection.
        Field field = DeviceFactory.class.getDeclaredField("device");
        field.setAccessible(true);
        Device device = DeviceFactory.getDevice();
        // The game thread appends while the test thread clears and reads.
        List<Integer> vibrations = new CopyOnWriteArrayList<>();
        field.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.add((Integer) args[0]);
                    }
                    // Forwarding every call keeps the emulator working as before.
                    return method.invoke(device, args);
                }));
        Ui.toFight(0);
        Options.timerFrozen = true;
        for (boolean on : new boolean[] {true, false}) {
            Options.vibrationEnabled = on;
            vibrations.clear();
            int health = Fight.one().health;
            Fight.computer(0, true);
            Fight.place(6144);
            Phone.waitFor("the computer's punch", () -> Fight.one().health < health);
            // Gives a vibrate call made after the health drop time to arrive.
            Thread.sleep(100);
            // As a set, repeated 250 calls count once; with the option off, none may occur.
            assertEquals(on ? Collections.singleton(250) : Collections.emptySet(), new HashSet<>(vibrations));
        }
    }
}
