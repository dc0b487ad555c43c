/*
 * JUnit tests that play the game through a Phone harness: key presses and numbered screen waits
 * move through the menus, and fields of the running canvas and the saved profile are read and set
 * by name. Most tests build their starting career with startFrom, which saves it through the
 * profile's own save method and relaunches, so the state under test is the state loaded from
 * storage. toUnderground, toRace and race chain in that order, and race forces the result, so
 * tests assert exact payouts and unlocks without real driving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class UndergroundTest {

    private Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Read anew on each call, so after a restart it returns the new instance rather than one held
     * from before.
     */
    private Object profile() throws Exception {
        return phone.get(phone.canvas(), "profile");
    }

    /**
     * Saves a career through SaveData itself, on a fresh phone unless one runs, then restarts
     * the MIDlet on it.
     */
    private void startFrom(int cash, short[] trackUnlocks, short raceWins, int totalTime) throws Exception {
        // A running phone is reused so anything a test already saved on it, such as a high score,
        // stays stored under the new career.
        if (phone == null) {
            phone = Phone.fresh();
        }
        // Arguments are positional; the fixed tuning arrays give every career the same levels,
        // which is why quickRaceLeavesTheCareerTuning expects [2, 1, 2].
        phone.call(profile(), "save", 0, cash, totalTime, (byte) 2, trackUnlocks, new short[]{2, 1, 2}, new short[]{3, 0, 1, 0, 0, 0, 0}, raceWins, 0, false, false);
        // Stopping and restarting makes the MIDlet load the career from storage as it would at
        // launch.
        phone.stop();
        phone = Phone.restart();
    }

    /**
     * Main menu > Go Underground > Continue, to the underground menu.
     */
    private void toUnderground() throws Exception {
        phone.menu(1);
        phone.key(Phone.FIRE);
        phone.waitFor(101);
    }

    /**
     * From the underground menu, item 0 (Free Run) or 1 (Race), then the track, which starts one
     * step right of the selection the track select opens on.
     */
    private void toRace(int item, int steps) throws Exception {
        // The item is reached by counting RIGHT presses from item 0, so toRace(1, 2) presses once
        // here and twice on the track select.
        for (int i = 0; i < item; i++) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.FIRE);
        phone.waitFor(92);
        for (int i = 0; i < steps; i++) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.FIRE);
        phone.waitFor(90);
    }

    /**
     * Moves the car close to the finish once the countdown is over and drives it home. A winner
     * leaves every opponent behind; a loser puts one just ahead at every step.
     */
    private void race(final boolean win) throws Exception {
        // Polls every 20 ms until frameCounter reaches 32, the point this helper treats as the end
        // of the countdown.
        while (phone.getInt("RaceCanvas", "frameCounter") < 32) {
            Thread.sleep(20);
        }
        final Object player = phone.get("RaceCanvas", "player");
        // trackPos holds 16 fractional bits, so 26500 << 16 is 1736704000, position 26500.
        phone.set(player, "trackPos", Long.valueOf(26500L << 16));
        final Object car = ((Object[]) phone.get("RaceCanvas", "cars"))[0];
        // drive calls at() at each step; for a loss, car 0 is kept 50 << 16 (3276800) ahead of the
        // player until finishState leaves 0, so it always crosses first.
        phone.drive(new Phone.Look() {
            public void at() throws Exception {
                if (!win && phone.getInt("RaceCanvas", "finishState") == 0) {
                    phone.set(car, "distance", Long.valueOf(((Long) phone.get(player, "trackPos")).longValue() + (50 << 16)));
                }
            }
        });
    }

    @Test
    public void newCareerThenContinueOrNewGame() throws Exception {
        phone = Phone.fresh();
        phone.menu(1);
        phone.waitFor(91);
        phone.key(Phone.FIRE);
        phone.key(Phone.DOWN);
        while (((Boolean) phone.get("RaceCanvas", "loadingCar")).booleanValue()) {
            Thread.sleep(20);
        }
        phone.key(Phone.FIRE);
        phone.waitFor(101);
        // A new career starts with 1000 cash, track 0's entry at 0 and the first upgrade owned.
        assertEquals(1000, phone.getInt(profile(), "cash"));
        assertEquals(0, ((short[]) phone.get(profile(), "trackUnlocks"))[0]);
        assertEquals(1, ((short[]) phone.get(profile(), "upgradeOwned"))[0]);
        int[] rgb = new int[1];
        // getRGB with offset 0, scan length 1 and a 1 by 1 area at (37, 19) reads one preview
        // pixel; the mask drops alpha.
        phone.call(phone.get("RaceCanvas", "carPreview"), "getRGB", rgb, 0, 1, 37, 19, 1, 1);
        assertEquals(0xff03bc, rgb[0] & 0xffffff);
        // Exit, then Continue and New Game.
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        phone.waitFor(12);
        toUnderground();
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(12);
        phone.menu(1);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitFor(91);
    }

    @Test
    public void garageBuysWhatTheCashPaysForAndSavesOnLeaving() throws Exception {
        // 1000 cash is exactly the suspension price, so one purchase leaves 0 and the next level
        // is refused.
        startFrom(1000, new short[]{0, 0, 0, 0, 0, 0}, (short) 0, 0);
        toUnderground();
        phone.key(Phone.RIGHT);
        phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        phone.waitFor(93);
        // Suspension costs 1000 and raises Handling.
        assertEquals(1, phone.selection());
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals(0, phone.getInt("RaceCanvas", "cash"));
        // Index 2 goes from the saved 2 to 3, and upgradeOwned[1] from 0 to 1.
        assertEquals(3, ((short[]) phone.get("RaceCanvas", "upgradeLevels"))[2]);
        assertEquals(1, ((short[]) phone.get("RaceCanvas", "upgradeOwned"))[1]);
        // Level 2 costs 2000: refused.
        phone.key(Phone.FIRE);
        assertEquals(0, phone.getInt("RaceCanvas", "cash"));
        assertEquals(1, ((short[]) phone.get("RaceCanvas", "upgradeOwned"))[1]);
        // After the first SOFT_RIGHT the profile still holds 1000; only the second, which leaves
        // for the underground menu, saves.
        phone.key(Phone.SOFT_RIGHT);
        assertEquals(1000, phone.getInt(profile(), "cash"));
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(101);
        assertEquals(0, phone.getInt(profile(), "cash"));
        assertEquals(3, ((short[]) phone.get(profile(), "upgradeLevels"))[2]);
        assertEquals(1, ((short[]) phone.get(profile(), "upgradeOwned"))[1]);
    }

    @Test
    public void quickRaceLeavesTheCareerTuning() throws Exception {
        startFrom(0, new short[]{0, 0, 0, 0, 0, 0}, (short) 0, 0);
        phone.menu(0);
        phone.waitFor(91);
        // A quick race is set up and backed out of before it starts; the career tuning must still
        // read [2, 1, 2] afterwards.
        phone.key(Phone.LEFT);
        phone.key(Phone.FIRE);
        phone.key(Phone.FIRE);
        phone.waitFor(92);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(91);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(12);
        toUnderground();
        short[] levels = (short[]) phone.get("RaceCanvas", "upgradeLevels");
        assertEquals("[2, 1, 2]", java.util.Arrays.toString(levels));
    }

    @Test
    public void racesPayOutAndMarkTracksWon() throws Exception {
        // Track 1's entry is 0 and track 2's is 1, giving one first win and one repeat win; cash
        // ends at 800 + 500 + 150 + 0 = 1450.
        startFrom(0, new short[]{0, 0, 1, 0, 0, 0}, (short) 0, 0);
        toUnderground();
        // A first win on track 1: 500 x 1 + 300.
        toRace(1, 0);
        race(true);
        assertEquals(800, phone.getInt("RaceCanvas", "bonus"));
        assertEquals(800, phone.getInt(profile(), "cash"));
        assertEquals(1, ((short[]) phone.get(profile(), "trackUnlocks"))[1]);
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(101);
        // A repeat win on track 2: 300 + 100 x 2.
        toRace(1, 1);
        race(true);
        assertEquals(500, phone.getInt("RaceCanvas", "bonus"));
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(101);
        // Any other place: 150.
        toRace(1, 2);
        race(false);
        assertEquals(150, phone.getInt("RaceCanvas", "bonus"));
        // A lost race leaves the track's entry at 0.
        assertEquals(0, ((short[]) phone.get(profile(), "trackUnlocks"))[3]);
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(101);
        // Free Run pays nothing.
        toRace(0, 0);
        race(true);
        assertEquals(0, phone.getInt("RaceCanvas", "bonus"));
        assertEquals(1450, phone.getInt(profile(), "cash"));
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(101);
    }

    @Test
    public void championshipAfterAllFiveTracks() throws Exception {
        // Tracks 1 to 4 are marked won, so winning track 5 (toRace(1, 4)) completes all five.
        startFrom(0, new short[]{0, 1, 1, 1, 1, 0}, (short) 0, 0);
        toUnderground();
        toRace(1, 4);
        race(true);
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(101);
        assertTrue(((Boolean) phone.get("RaceCanvas", "championshipUnlocked")).booleanValue());
        // SOFT_LEFT now opens the championship track select, and trackUnlocks[0] becomes 1.
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(92);
        assertEquals(1, ((short[]) phone.get(profile(), "trackUnlocks"))[0]);
        int totalTime = 0;
        for (int stage = 1; stage <= 5; stage++) {
            // The track is fixed: left and right do not move it.
            phone.key(Phone.RIGHT);
            assertEquals(stage - 1, phone.selection());
            phone.key(Phone.FIRE);
            phone.waitFor(90);
            assertEquals(stage, phone.getInt("RaceCanvas", "stage"));
            // Stage 3 is lost first and re-entered from the underground menu; the stage stays 3
            // and only the following win counts.
            if (stage == 3) {
                race(false);
                phone.key(Phone.SOFT_LEFT);
                phone.waitFor(101);
                phone.key(Phone.RIGHT);
                phone.key(Phone.FIRE);
                phone.waitFor(92);
                phone.key(Phone.FIRE);
                phone.waitFor(90);
            }
            race(true);
            // Only winning times are summed, matching what the score formula is checked against.
            totalTime += phone.getInt("RaceCanvas", "raceTime");
            phone.key(Phone.SOFT_LEFT);
            if (stage < 5) {
                phone.waitFor(101);
                phone.key(Phone.RIGHT);
                phone.key(Phone.FIRE);
                phone.waitFor(92);
            }
        }
        phone.waitFor(50);
        int[] scores = (int[]) phone.get(profile(), "highScores");
        // For example, a totalTime of 100 gives 5000 - 200 - 10 = 4790, stored in slots 0 and 1.
        assertEquals(5000 - 2 * totalTime - 10, scores[1]);
        assertEquals(scores[1], scores[0]);
        // After the championship, trackUnlocks[0] returns to -1, the value a fresh profile holds.
        assertEquals(-1, ((short[]) phone.get(profile(), "trackUnlocks"))[0]);
        assertFalse(((Boolean) phone.get("RaceCanvas", "raceComplete")).booleanValue());
    }

    @Test
    public void championshipPromptAcceptedAfterARestartCountsItsFirstRace() throws Exception {
        // All five tracks are won and trackUnlocks[0] is 0, so SOFT_LEFT goes straight to the
        // championship track select.
        startFrom(0, new short[]{0, 1, 1, 1, 1, 1}, (short) 0, 0);
        toUnderground();
        phone.key(Phone.SOFT_LEFT);
        phone.waitFor(92);
        phone.key(Phone.FIRE);
        phone.waitFor(90);
        race(true);
        assertEquals(2, ((short[]) phone.get(profile(), "trackUnlocks"))[0]);
        // The profile's totalTime equals this one race's time, showing the first race counted.
        assertEquals(phone.getInt("RaceCanvas", "raceTime"), phone.getInt(profile(), "totalTime"));
    }

    @Test
    public void profileSurvivesARestart() throws Exception {
        phone = Phone.fresh();
        Object fresh = profile();
        // A fresh profile holds -1, 0 and 0 in these slots.
        assertEquals(-1, ((short[]) phone.get(fresh, "trackUnlocks"))[0]);
        assertEquals(0, ((short[]) phone.get(fresh, "upgradeOwned"))[0]);
        assertEquals(0, ((int[]) phone.get(fresh, "highScores"))[0]);
        // The first argument lands in highScores[0], read back as 900 after the career is
        // replaced.
        phone.call(fresh, "save", 900, 0, 0, (byte) 0, new short[]{-1, 0, 0, 0, 0, 0}, new short[3], new short[7], (short) 0, 0, false, false);
        // startFrom reuses this phone, so the 900 score stays stored while the career data is
        // overwritten.
        startFrom(2500, new short[]{3, 1, 1, 1, 1, 1}, (short) 2, 140);
        assertEquals(2500, phone.getInt("RaceCanvas", "cash"));
        assertEquals(140, phone.getInt("RaceCanvas", "totalTime"));
        assertEquals(2, phone.getInt("RaceCanvas", "raceWins"));
        assertEquals(2, phone.getInt("RaceCanvas", "carType"));
        assertEquals(3, phone.getInt("RaceCanvas", "paletteIndex"));
        assertEquals(2, ((short[]) phone.get("RaceCanvas", "upgradeLevels"))[0]);
        assertEquals(1, ((short[]) phone.get("RaceCanvas", "upgradeOwned"))[2]);
        assertEquals(3, ((short[]) phone.get("RaceCanvas", "trackUnlocks"))[0]);
        assertEquals(900, ((int[]) phone.get(profile(), "highScores"))[0]);
        assertEquals(0, ((int[]) phone.get(profile(), "highScores"))[1]);
        toUnderground();
        int[] rgb = new int[1];
        phone.call(phone.get("RaceCanvas", "carPreview"), "getRGB", rgb, 0, 1, 37, 19, 1, 1);
        // This career's preview pixel differs from a new career's 0xff03bc.
        assertEquals(0xd02b2b, rgb[0] & 0xffffff);
    }

}
