/*
 * Drives the game's main menu inside the emulated phone through the Phone helpers. Each test
 * starts from a deleted record store, presses keys, waits for screen ids and reads game fields by
 * reflection. The tests cover menu wrapping, help and about scrolling, high scores surviving a
 * restart, the sound toggle, the exit path and the ImageLoader's frames and turns. The method run
 * after each test stops the MIDlet, so the next start is not hidden by the launcher.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void titleOpensTheMenuWhichWrapsThroughItsItems() throws Exception {
        phone = Phone.fresh();
        // The title screen's cover image is a static of RaceCanvas, read through the game's own
        // class loader.
        assertTrue(phone.get("RaceCanvas", "coverImage") != null);
        // UP leaves the title screen just as FIRE does in Phone.menu.
        phone.key(Phone.UP);
        phone.waitFor(12);
        String[] items = (String[]) phone.get(phone.canvas(), "mainMenuItems");
        // With seven items, the steps below wrap both ways: right from 0 gives 1, left twice gives
        // 0 then 6, and right from 6 gives 0.
        assertEquals(7, items.length);
        phone.key(Phone.RIGHT);
        assertEquals(1, phone.selection());
        phone.key(Phone.LEFT);
        phone.key(Phone.LEFT);
        assertEquals(6, phone.selection());
        phone.key(Phone.RIGHT);
        assertEquals(0, phone.selection());
    }

    @Test
    public void helpAndAboutScrollAndGoBack() throws Exception {
        phone = Phone.fresh();
        phone.menu(4);
        phone.waitFor(41);
        assertEquals("Key Config", ((String[]) phone.get(phone.canvas(), "textLines"))[22]);
        phone.key(Phone.DOWN);
        // One DOWN moves the help text by -50 and one UP brings it back to 0.
        assertEquals(-50, phone.getInt("RaceCanvas", "scrollOffset"));
        phone.key(Phone.UP);
        assertEquals(0, phone.getInt("RaceCanvas", "scrollOffset"));
        // The right soft key leaves the help for the main menu, screen 12.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(12);
        // One RIGHT from the current selection, then FIRE, is expected to open screen 42, the
        // about text.
        phone.menu(1);
        phone.waitFor(42);
        // Eight about lines on a page of six scroll once; a second step stays at the end.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        assertEquals(-50, phone.getInt("RaceCanvas", "scrollOffset"));
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(12);
    }

    @Test
    public void highScoresShowTheSavedProfile() throws Exception {
        phone = Phone.fresh();
        Object profile = phone.get(phone.canvas(), "profile");
        // Phone.call picks save by name and by its eleven arguments. Saving 300 and then 120
        // leaves a highest score of 300 and a last score of 120.
        phone.call(profile, "save", 300, 0, 0, (byte) 0, new short[]{-1, 0, 0, 0, 0, 0}, new short[3], new short[7], (short) 0, 0, false, false);
        phone.call(profile, "save", 120, 0, 0, (byte) 0, new short[]{-1, 0, 0, 0, 0, 0}, new short[3], new short[7], (short) 0, 0, false, false);
        phone.stop();
        // A restart loads the classes afresh without deleting the store, so the scores below can
        // only come from the saved record.
        phone = Phone.restart();
        phone.menu(3);
        phone.waitFor(50);
        int[] scores = (int[]) phone.get(phone.get(phone.canvas(), "profile"), "highScores");
        assertEquals(300, scores[0]);
        assertEquals(120, scores[1]);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(12);
    }

    @Test
    public void soundOffAndOnFromTheMenu() throws Exception {
        phone = Phone.fresh();
        // Item 2 toggles sound from its starting state, which is on. Both menus then offer the
        // opposite action, "Sound On".
        phone.menu(2);
        Object canvas = phone.canvas();
        assertFalse(((Boolean) phone.get("SoundManager", "enabled")).booleanValue());
        assertEquals("Sound On", ((String[]) phone.get(canvas, "mainMenuItems"))[2]);
        assertEquals("Sound On", ((String[]) phone.get(canvas, "pauseMenuItems"))[2]);
        // Switching sound off leaves the menu music channel with no player.
        assertNull(((Object[]) phone.get(phone.get("RaceCanvas", "sound"), "players"))[0]);
        // The selection is still on item 2, so FIRE turns sound back on without leaving screen 12.
        phone.key(Phone.FIRE);
        assertTrue(((Boolean) phone.get("SoundManager", "enabled")).booleanValue());
        assertEquals("Sound Off", ((String[]) phone.get(canvas, "mainMenuItems"))[2]);
        assertEquals("Sound Off", ((String[]) phone.get(canvas, "pauseMenuItems"))[2]);
        assertEquals(12, phone.screen());
    }

    /**
     * Builds a three-pixel frame and gives its width, then its pixels' palette indices row by
     * row, -1 where clear.
     */
    private int[] build(byte[] data, int turn, int frame) throws Exception {
        byte[] palette = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};
        Object image = phone.midlet.getClass().getClassLoader().loadClass("ImageLoader").getMethod("buildImage", int.class, int.class, int.class, byte[].class, byte[].class, int.class, int.class, int.class, int.class).invoke(null, 3, 1, 4, data, palette, 0, turn, frame, 0);
        int width = ((Integer) phone.call(image, "getWidth")).intValue();
        int[] rgb = new int[3];
        // 3 / width gives the row count: 1 for the upright 3-wide image, and 3 when a quarter turn
        // makes it 1 wide.
        phone.call(image, "getRGB", rgb, 0, width, 0, 0, width, 3 / width);
        int[] result = {width, 0, 0, 0};
        for (int i = 0; i < 3; i++) {
            // A pixel with zero alpha is the clear index; any other pixel's low byte is its
            // palette index.
            result[i + 1] = rgb[i] >>> 24 == 0 ? -1 : rgb[i] & 0xff;
        }
        return result;
    }

    @Test
    public void imageDataFramesTurnsAndMirrors() throws Exception {
        phone = Phone.fresh();
        // Frame 0 is the bytes 1, 2, 0 and frame 1 is 3, 2, 1.
        byte[] data = {1, 2, 0, 3, 2, 1};
        // A row of three: index 0 is clear, a quarter turn clockwise stands it up with its left
        // end on top, mirroring swaps its ends, and frame 1 is the next three bytes.
        assertArrayEquals(new int[]{3, 1, 2, -1}, build(data, 0, 0));
        assertArrayEquals(new int[]{1, 1, 2, -1}, build(data, 1, 0));
        // A half turn sends x to 2 - x within the single row, giving clear, 2, 1.
        assertArrayEquals(new int[]{3, -1, 2, 1}, build(data, 2, 0));
        // Turn 3 maps x to 2 - x down a one-wide column, so index 1 ends up at the bottom and the
        // clear pixel at the top.
        assertArrayEquals(new int[]{1, -1, 2, 1}, build(data, 3, 0));
        // With only one row, the mirror gives the same pixels as the half turn.
        assertArrayEquals(new int[]{3, -1, 2, 1}, build(data, 4, 0));
        assertArrayEquals(new int[]{3, 3, 2, 1}, build(data, 0, 1));
    }

    @Test
    public void exitShowsTheExitScreenThenEndsTheMidlet() throws Exception {
        phone = Phone.fresh();
        // Item 6 opens screen 20. The loop then waits up to 15 seconds for the emulator to stop
        // treating this MIDlet as the current one.
        phone.menu(6);
        phone.waitFor(20);
        long end = System.currentTimeMillis() + 15000;
        while (MIDletBridge.getCurrentMIDlet() == phone.midlet && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertNotSame(phone.midlet, MIDletBridge.getCurrentMIDlet());
    }

}
