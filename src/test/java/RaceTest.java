/*
 * Runs the race flow in the emulated phone: car and colour select (91), track select (92), the
 * race (90) and its results (70). The tests read and set RaceCanvas statics and the player's and
 * cars' fields by reflection. toTrackSelect starts from a fresh store and confirms the first car
 * and its first colour with two presses of FIRE, and toRace then confirms the first track. Several
 * tests pause the race or step in mid-race to set distances, positions, time or rank, and then
 * check what the game works out from them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class RaceTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Read through Number so any integral field type gives an int.
     */
    private int menuState() throws Exception {
        return ((Number) phone.get(phone.canvas(), "menuState")).intValue();
    }

    /**
     * Samples the pixel at (37, 19) of the current car type's image with the alpha byte dropped,
     * so each colour choice shows as a plain RGB value.
     */
    private int carPixel() throws Exception {
        Object image = ((Object[]) phone.get("RaceCanvas", "carImages"))[phone.getInt("RaceCanvas", "carType")];
        int[] rgb = new int[1];
        phone.call(image, "getRGB", rgb, 0, 1, 37, 19, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * The colour change rebuilds the car image while loadingCar is true, so the pixel is read only
     * after it clears.
     */
    private void waitForCar() throws Exception {
        while (((Boolean) phone.get("RaceCanvas", "loadingCar")).booleanValue()) {
            Thread.sleep(20);
        }
    }

    /**
     * From a fresh start through the first car and colour to the track select.
     */
    private void toTrackSelect() throws Exception {
        phone = Phone.fresh();
        phone.menu(0);
        phone.waitFor(91);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.waitFor(92);
    }

    private void toRace() throws Exception {
        toTrackSelect();
        phone.key(Phone.FIRE);
        phone.waitFor(90);
    }

    @Test
    public void carAndColourSelect() throws Exception {
        phone = Phone.fresh();
        phone.menu(0);
        phone.waitFor(91);
        phone.key(Phone.RIGHT);
        // One RIGHT from the starting car gives selection 2 and sets the car sliding.
        assertEquals(2, phone.selection());
        assertTrue(((Boolean) phone.get("RaceCanvas", "carSliding")).booleanValue());
        phone.key(Phone.LEFT);
        phone.key(Phone.LEFT);
        assertEquals(1, phone.selection());
        phone.key(Phone.FIRE);
        // FIRE on car 1 moves to the colour stage, menuState 1, and makes it the car type.
        assertEquals(1, menuState());
        assertEquals(1, phone.getInt("RaceCanvas", "carType"));
        assertEquals(0xf2461c, carPixel());
        // DOWN moves the colour index from 0 to 1.
        phone.key(Phone.DOWN);
        waitForCar();
        assertEquals(1, phone.getInt("RaceCanvas", "colorIndex"));
        assertEquals(0x03f279, carPixel());
        phone.key(Phone.UP);
        phone.key(Phone.UP);
        waitForCar();
        // From 1, two presses of UP give 0 and then wrap to 4.
        assertEquals(4, phone.getInt("RaceCanvas", "colorIndex"));
        assertEquals(0xffa900, carPixel());
        phone.key(Phone.FIRE);
        phone.waitFor(92);
        // Confirming the colour stores it as the palette index and moves to track select. Car 1's
        // upgrade levels then read 1 and 3.
        assertEquals(4, phone.getInt("RaceCanvas", "paletteIndex"));
        short[] levels = (short[]) phone.get("RaceCanvas", "upgradeLevels");
        assertEquals(1, levels[0]);
        assertEquals(3, levels[1]);
        // The right soft key backs out one screen at a time: 92 to 91, then 91 to the main menu.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(91);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(12);
    }

    @Test
    public void trackSelect() throws Exception {
        toTrackSelect();
        // textLines[0] is the track name. RIGHT and LEFT wrap through the tracks, so from Las
        // Vegas, one RIGHT gives San Francisco and two LEFTs give New York.
        assertEquals("Las Vegas", ((String[]) phone.get(phone.canvas(), "textLines"))[0]);
        phone.key(Phone.RIGHT);
        assertEquals("San Francisco", ((String[]) phone.get(phone.canvas(), "textLines"))[0]);
        phone.key(Phone.LEFT);
        phone.key(Phone.LEFT);
        assertEquals("New York", ((String[]) phone.get(phone.canvas(), "textLines"))[0]);
        phone.key(Phone.DOWN);
        // On this screen one DOWN scrolls the text by -20, and UP brings it back to 0.
        assertEquals(-20, phone.getInt("RaceCanvas", "scrollOffset"));
        phone.key(Phone.UP);
        assertEquals(0, phone.getInt("RaceCanvas", "scrollOffset"));
        phone.key(Phone.FIRE);
        // sees waits through screen 31 while input is held, then waitFor waits for the race. Stage
        // 5 is the stage the track chosen here leads to.
        phone.sees(31);
        phone.waitFor(90);
        assertEquals(5, phone.getInt("RaceCanvas", "stage"));
        // The road rows and the backgrounds are loaded by the time the race takes input.
        assertTrue(phone.get("RoadRenderer", "rowImages") != null);
        assertTrue(phone.get("RaceCanvas", "backgrounds") != null);
    }

    @Test
    public void raceRunsToItsResults() throws Exception {
        toRace();
        final Object player = phone.get("RaceCanvas", "player");
        final Object[] cars = (Object[]) phone.get("RaceCanvas", "cars");
        // The countdown holds the car.
        while (phone.getInt("RaceCanvas", "frameCounter") < 25) {
            assertEquals(0L, ((Long) phone.get(player, "trackPos")).longValue());
            Thread.sleep(20);
        }
        // Slot 0 is steering shown in the frame, slot 1 an opponent moving, and slot 2 that the
        // finish was caught.
        final boolean[] seen = new boolean[3];
        phone.drive(new Phone.Look() {
            public void at() throws Exception {
                int lateral = phone.getInt(player, "lateralState");
                // The frame expected is 4 while lateralState is negative, 2 while it is positive
                // and 0 when it is zero. Only a match with a nonzero lateralState counts.
                if (phone.getInt(player, "frameIndex") == (lateral < 0 ? 4 : lateral > 0 ? 2 : 0)) {
                    seen[0] |= lateral != 0;
                }
                for (int i = 0; i < 4; i++) {
                    seen[1] |= phone.getInt(cars[i], "speed") > 0;
                }
                int finish = phone.getInt("RaceCanvas", "finishState");
                // The time and rank are overwritten once, on the first tick finishState is
                // positive, so the results below come from these values.
                if (finish > 0 && !seen[2]) {
                    // The results take the time and rank as the "Finish" banner stands.
                    seen[2] = true;
                    phone.set("RaceCanvas", "raceTime", 3725);
                    phone.set("RaceCanvas", "finalRank", 3);
                }
            }
        });
        assertTrue("the player's frame follows the steering", seen[0]);
        assertTrue("the opponents move", seen[1]);
        // 3725 = 1 * 3600 + 2 * 60 + 5, shown as "01", "02" and "05"; rank 3 takes the suffix
        // "rd".
        assertEquals("01", phone.get("RaceCanvas", "hourText"));
        assertEquals("02", phone.get("RaceCanvas", "minuteText"));
        assertEquals("05", phone.get("RaceCanvas", "secondText"));
        assertEquals("rd", phone.get("RaceCanvas", "rankSuffix"));
        assertEquals(0, phone.getInt("RaceCanvas", "bonus"));
        // The left soft key on the results returns to the main menu.
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(12);
    }

    @Test
    public void rankCountsTheCarsAhead() throws Exception {
        toRace();
        Object[] cars = (Object[]) phone.get("RaceCanvas", "cars");
        long position = ((Long) phone.get(phone.get("RaceCanvas", "player"), "trackPos")).longValue();
        // Pausing first keeps the cars from moving while their distances are set.
        phone.key(Phone.SOFT_LEFT);
        // Car 0 is far ahead, car 1 is level, car 2 is one unit ahead and car 3 is behind. Rank 3
        // means only cars 0 and 2 count as ahead, and a level car does not.
        phone.set(cars[0], "distance", Long.valueOf(position + (500 << 16)));
        phone.set(cars[1], "distance", Long.valueOf(position));
        phone.set(cars[2], "distance", Long.valueOf(position + 1));
        phone.set(cars[3], "distance", Long.valueOf(position - (500 << 16)));
        // Resuming and waiting 300 ms lets a frame work the rank out again.
        phone.key(Phone.SOFT_RIGHT);
        Thread.sleep(300);
        assertEquals(3, phone.getInt("RaceCanvas", "rank"));
    }

    @Test
    public void brakeAndNitro() throws Exception {
        toRace();
        Object player = phone.get("RaceCanvas", "player");
        // The nitro test needs at least 10 on the meter, and the brake test needs a speed of at
        // least 10 << 20.
        while (phone.getInt("RaceCanvas", "nitroMeter") < 10 || phone.getInt(player, "speed") < (10 << 20)) {
            Thread.sleep(50);
        }
        int bar = phone.getInt("RaceCanvas", "nitroMeter");
        // Holding FIRE for half a second must spend some of the meter.
        phone.press(Phone.FIRE);
        Thread.sleep(500);
        phone.release(Phone.FIRE);
        assertTrue("nitro spends the meter", phone.getInt("RaceCanvas", "nitroMeter") < bar);
        int speed = phone.getInt(player, "speed");
        phone.press(Phone.DOWN);
        Thread.sleep(500);
        phone.release(Phone.DOWN);
        assertTrue("the brake slows the car", phone.getInt(player, "speed") < speed);
        // 7 and 9 brake too, until they are let go.
        phone.press(57);
        Thread.sleep(100);
        assertTrue(((Boolean) phone.get("RaceCanvas", "braking")).booleanValue());
        phone.release(57);
        Thread.sleep(100);
        assertFalse(((Boolean) phone.get("RaceCanvas", "braking")).booleanValue());
    }

    @Test
    public void roadKeepsCarsAndRoadsideObjectsOnIt() throws Exception {
        toRace();
        // The race runs until frameCounter reaches 62 before the test steps in.
        while (phone.getInt("RaceCanvas", "frameCounter") < 62) {
            Thread.sleep(20);
        }
        // The pause menu stops the timer, so the test draws the next frame itself.
        phone.key(Phone.SOFT_LEFT);
        Object player = phone.get("RaceCanvas", "player");
        Object car = ((Object[]) phone.get("RaceCanvas", "cars"))[0];
        // Car 0 is put at x 300, past the right edge, at speed 40 << 17. It is marked
        // repositioned, and its state 0 picks its first image.
        phone.set(car, "y", 80);
        phone.set(car, "state", 0);
        phone.set(car, "x", 300);
        phone.set(car, "repositioned", true);
        phone.set(car, "speed", 40 << 17);
        // On a curve, the first roadside object is due at row 46, where markerX1 keeps the
        // road's centre: the camera reaches 46 * 65536 + 16384 * (1 + ... + 46) ahead there.
        phone.set(player, "curveX", 2048);
        int[] slot = ((int[][]) phone.get(player, "slots"))[0];
        // 46 * 65536 = 3,014,656, and 16384 * 1081 = 17,711,104 for the sum 1 + ... + 46; together
        // these give 20,725,760 ahead of the player.
        slot[0] = (int) ((Long) phone.get(player, "trackPos")).longValue() + 20725760;
        ((int[]) phone.get(player, "rowLag"))[0] = 0;
        ((int[]) phone.get(player, "lastRowIndex"))[0] = 46;
        // The test draws one frame itself on a 128 by 128 offscreen image.
        phone.call(player, "draw", Image.createImage(128, 128).getGraphics());
        // A fast car past the right edge is pushed back left and brakes.
        assertEquals(296, phone.getInt(car, "x"));
        assertEquals(296 << 16, phone.getInt(car, "fixedX"));
        assertTrue(((Boolean) phone.get(car, "offRoad")).booleanValue());
        // Slot element 7 records row 46, where the object was placed.
        assertEquals(46, slot[7]);
        // The midpoint of slot elements 5 and 6 lies within 1 of markerX1, the road's centre on
        // that row.
        assertTrue(Math.abs(slot[5] + slot[6] - 2 * phone.getInt("RoadRenderer", "markerX1")) <= 1);
    }

    @Test
    public void pauseMenuAndPauseOverlay() throws Exception {
        toRace();
        Object canvas = phone.canvas();
        Object player = phone.get("RaceCanvas", "player");
        while (phone.getInt("RaceCanvas", "frameCounter") < 60) {
            Thread.sleep(20);
        }
        // Opening the pause menu sets menuState 1 and freezes frameCounter, which stays the same
        // over 300 ms.
        phone.key(Phone.SOFT_LEFT);
        assertEquals(1, menuState());
        int frame = phone.getInt("RaceCanvas", "frameCounter");
        Thread.sleep(300);
        assertEquals(frame, phone.getInt("RaceCanvas", "frameCounter"));
        // Restart
        phone.key(Phone.FIRE);
        assertEquals(0, menuState());
        // Restart sets the frame counter and the player back near zero and puts car 0 back at 2200
        // << 16.
        assertTrue(phone.getInt("RaceCanvas", "frameCounter") < 10);
        assertTrue(((Long) phone.get(player, "trackPos")).longValue() < (10 << 16));
        assertEquals(2200L << 16, ((Long) phone.get(((Object[]) phone.get("RaceCanvas", "cars"))[0], "distance")).longValue());
        // Sound, then the right soft key closes the menu.
        phone.key(Phone.SOFT_LEFT);
        // Two presses of DOWN move from Restart to the Sound item, index 2.
        phone.key(Phone.DOWN);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        assertFalse(((Boolean) phone.get("SoundManager", "enabled")).booleanValue());
        assertEquals("Sound On", ((String[]) phone.get(canvas, "pauseMenuItems"))[2]);
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(0, menuState());
        assertFalse(((Boolean) phone.get(canvas, "paused")).booleanValue());
        // The phone hides the game: the pause overlay, resumed by the left soft key.
        Display display = Display.getDisplay(phone.midlet);
        // Showing another displayable over the race switches to the pause overlay, menuState 2,
        // and sets paused.
        display.setCurrent(new Form("Call"));
        Thread.sleep(300);
        assertEquals(2, menuState());
        assertTrue(((Boolean) phone.get(canvas, "paused")).booleanValue());
        display.setCurrent((javax.microedition.lcdui.Displayable) canvas);
        Thread.sleep(300);
        phone.key(Phone.SOFT_LEFT);
        assertEquals(0, menuState());
        assertFalse(((Boolean) phone.get(canvas, "paused")).booleanValue());
        // Main Menu, one up from Sound where the menu was left.
        phone.key(Phone.SOFT_LEFT);
        // The menu opens on Sound, where it was left, so one UP selects Main Menu.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitFor(12);
    }

}
