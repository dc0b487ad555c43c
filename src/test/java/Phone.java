import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the built MIDlet in MicroEmulator without a window, as the phone starts it, with a file
 * record store under the test JVM's user.home. Every start loads the game's classes afresh, so a
 * second start is a restart of the MIDlet. Keys go in through the emulator's display.
 */
final class Phone {

    /**
     * Digit keys use the MIDP key codes, which are the character codes of '4', '6', '2', '8' and
     * '5'.
     */
    static final int LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;

    interface Look {
        void at() throws Exception;
    }

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /**
     * A phone with no saved profile.
     */
    static Phone fresh() throws Exception {
        // The file record store lives under .microemulator, so deleting that folder removes the
        // profile.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        return restart();
    }

    /**
     * Starts the MIDlet and waits for its title screen (11).
     */
    static Phone restart() throws Exception {
        // A file record store keeps the profile across restarts. fresh() wipes it first.
        Headless.main(new String[]{"--rms", "file", "--appclasspath", "target/classes", "MainMidlet", "--propertiesjad", "src/main/jad/UndergroundRacer.jad"});
        Phone phone = new Phone(MIDletBridge.getCurrentMIDlet());
        phone.waitFor(11);
        // Keys go to whatever is shown, so wait until the canvas itself is current.
        while (javax.microedition.lcdui.Display.getDisplay(phone.midlet).getCurrent() != phone.canvas()) {
            Thread.sleep(20);
        }
        return phone;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path. Children go first because a
        // directory must be empty before it can be deleted.
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    Object canvas() throws Exception {
        return get(midlet, "gameCanvas");
    }

    int screen() throws Exception {
        Object canvas = canvas();
        // Gives 0 before the MIDlet has made its canvas.
        return canvas == null ? 0 : ((Integer) get(canvas, "screen")).intValue();
    }

    /**
     * A field of the given object, or a static field of the game class named by a String.
     */
    Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof String ? null : owner);
    }

    private Field field(Object owner, String name) throws Exception {
        // Looks the class up through the MIDlet's loader. Each start loads the game's classes
        // afresh, and a class from another loader would hold other statics.
        Class type = owner instanceof String ? midlet.getClass().getClassLoader().loadClass((String) owner) : owner.getClass();
        // Only public fields are found.
        return type.getField(name);
    }

    int selection() throws Exception {
        return getInt(canvas(), "selection");
    }

    int getInt(Object owner, String name) throws Exception {
        return ((Number) get(owner, name)).intValue();
    }

    void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof String ? null : owner, value);
    }

    /**
     * Calls the public method of that name and argument count.
     */
    Object call(Object target, String name, Object... args) throws Exception {
        java.lang.reflect.Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            // The first match wins. Overloads with equal argument counts are not told apart, and
            // getMethods gives no fixed order.
            if (methods[i].getName().equals(name) && methods[i].getParameterTypes().length == args.length) {
                return methods[i].invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * From the title screen to the main menu, then right to the item and confirm.
     */
    void menu(int item) throws Exception {
        if (screen() == 11) {
            key(FIRE);
            waitFor(12);
        }
        for (int i = 0; i < item; i++) {
            key(RIGHT);
        }
        key(FIRE);
    }

    void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
    }

    void release(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
    }

    /**
     * Presses and releases a key once the canvas takes input again, then lets a tick pass.
     */
    void key(int keyCode) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // After 10 seconds the key goes in anyway.
        while (!((Boolean) get("RaceCanvas", "inputEnabled")).booleanValue() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        press(keyCode);
        release(keyCode);
        // The 120 ms lets the game take the key before the caller checks.
        Thread.sleep(120);
    }

    /**
     * Waits only for the screen id, as while a wipe still holds input.
     */
    void sees(int screen) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not seen, on " + screen());
            }
            Thread.sleep(5);
        }
    }

    /**
     * Steers the race on screen 90 by the left and right keys, keeping the road under the car,
     * until the race leaves for the results (70). The test may look at the race between steps.
     */
    void drive(Look look) throws Exception {
        Object player = get("RaceCanvas", "player");
        int held = 0;
        // Drives for four minutes at most.
        long end = System.currentTimeMillis() + 240000;
        while (screen() == 90 && System.currentTimeMillis() < end) {
            // Tilt plus 40 times the side speed anticipates the drift. Past the dead band of 4 <<
            // 16 = 262144 it steers against the error, so 300000 presses LEFT.
            int error = getInt(player, "tiltAngle") + 40 * getInt(player, "sideVelocity");
            int want = error > (4 << 16) ? LEFT : error < -(4 << 16) ? RIGHT : 0;
            // Keys change only when the wanted key changes, so a turn is one held key rather than
            // a run of taps.
            if (want != held) {
                if (held != 0) {
                    release(held);
                }
                if (want != 0) {
                    press(want);
                }
                held = want;
            }
            look.at();
            Thread.sleep(40);
        }
        // Releases the last key so nothing stays pressed into the results.
        if (held != 0) {
            release(held);
        }
        waitFor(70);
    }

    /**
     * Waits until the screen id is the one given and the opening wipe has handed over input.
     */
    void waitFor(int screen) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (screen() == screen && ((Boolean) get("RaceCanvas", "inputEnabled")).booleanValue()) {
                // A short pause after input returns, before the caller acts.
                Thread.sleep(100);
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("screen " + screen + " not reached, still on " + screen());
    }

    /**
     * Ends the MIDlet as the phone would.
     */
    void stop() throws Exception {
        // Returns when the MIDlet has already ended, so a test that ended it can still call stop.
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return;
        }
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        MIDletBridge.notifyDestroyed();
        // The phone's launcher takes the display next; a MIDlet started before that would be
        // hidden by it.
        while (MIDletBridge.getCurrentMIDlet() == midlet) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
    }

}
