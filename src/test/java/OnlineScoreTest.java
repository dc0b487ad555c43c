/*
 * Tests sending the last score from the High Scores screen, once to a local ScoreServer and once
 * with no server running. login saves a last score of 700, opens High Scores and presses the left
 * soft key for the form. It then types the name "ace" into the MIDlet's text field. command
 * delivers one of the MIDlet's Command fields through the emulator, as if the player chose it on
 * the form, and waitForAnswer reads the outcome from the canvas's loading title. The method run
 * after each test stops the MIDlet and any server that was started.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class OnlineScoreTest {

    private Phone phone;
    private ScoreServer server;

    @After
    public void stop() throws Exception {
        phone.stop();
        if (server != null) {
            server.server.stop(0);
        }
    }

    /**
     * Polls for up to 5 seconds and returns whatever is current at the end, even when it is not of
     * the given type, so callers assert on the result.
     */
    private Displayable shown(Class type) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!type.isInstance(Display.getDisplay(phone.midlet).getCurrent()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return Display.getDisplay(phone.midlet).getCurrent();
    }

    /**
     * A last score of 700 on the High Scores screen, then the left soft key's login form, where
     * the player types a name.
     */
    private Displayable login() throws Exception {
        phone = Phone.fresh();
        Object profile = phone.get(phone.canvas(), "profile");
        phone.call(profile, "save", 700, 0, 0, (byte) 0, new short[]{-1, 0, 0, 0, 0, 0}, new short[3], new short[7], (short) 0, 0, false, false);
        phone.menu(3);
        phone.waitFor(50);
        phone.key(Phone.SOFT_LEFT);
        Displayable form = shown(Form.class);
        ((TextField) phone.get(phone.midlet, "usernameField")).setString("ace");
        return form;
    }

    private void command(String name, Displayable form) throws Exception {
        // Sends the command through the emulator's display access, the same route a player's
        // choice on the form takes.
        MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().commandAction((Command) phone.get(phone.midlet, name), form);
    }

    private String waitForAnswer() throws Exception {
        Object canvas = phone.canvas();
        long end = System.currentTimeMillis() + 10000;
        // An empty title counts as not answered yet, just like "Connecting". After 10 seconds the
        // current title is returned as it stands.
        while (("Connecting".equals(phone.get(canvas, "loadingTitle")) || "".equals(phone.get(canvas, "loadingTitle"))) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return (String) phone.get(canvas, "loadingTitle");
    }

    @Test
    public void loginSendsTheLastScoreAndShowsTheRank() throws Exception {
        // This test starts a server on port 8090; the other test starts none, so its login finds
        // nothing to answer.
        server = new ScoreServer(8090);
        Displayable form = login();
        command("loginCommand", form);
        // sees is used because the loading screen, 32, may hold input back while the request runs.
        phone.sees(32);
        assertEquals("Score received", waitForAnswer());
        // One stored score gives "Rank 1 of 1".
        assertEquals("Rank 1 of 1", phone.get(phone.canvas(), "loadingText"));
        assertEquals(1, server.scores.size());
        // The server keeps a single row that holds the typed name and the last score, 700.
        assertEquals("1,1,ace,700", String.join(",", server.scores.get(0)));
        Object profile = phone.get(phone.canvas(), "profile");
        // A successful answer sets lastResult to 1 and stores the typed name in the profile. The
        // failing test below expects lastResult to stay 0.
        assertEquals(1, phone.getInt(profile, "lastResult"));
        assertEquals("ace", phone.get(profile, "userName"));
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(50);
    }

    @Test
    public void anUnreachableServiceSaysWhy() throws Exception {
        Displayable form = login();
        // Cancel returns to the canvas on the High Scores screen, 50, without contacting anything.
        // The left soft key then opens the form again.
        command("cancelCommand", form);
        assertSame(phone.canvas(), shown(Canvas.class));
        assertEquals(50, phone.screen());
        phone.key(Phone.SOFT_LEFT);
        command("loginCommand", shown(Form.class));
        phone.sees(32);
        assertEquals("Connection failed", waitForAnswer());
        // A failure still fills in the text below the title.
        assertFalse(((String) phone.get(phone.canvas(), "loadingText")).isEmpty());
        assertEquals(0, phone.getInt(phone.get(phone.canvas(), "profile"), "lastResult"));
        phone.key(Phone.SOFT_RIGHT);
        phone.waitFor(50);
        // After the failure screen is left, the canvas takes key input again.
        assertTrue(((Boolean) phone.get("RaceCanvas", "inputEnabled")).booleanValue());
    }

}
