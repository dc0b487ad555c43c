/*
 * The application entry point. The constructor prepares the display, the two login commands and
 * the splash canvas. startApp shows the splash while a worker thread builds the game canvas. The
 * login form writes its fields into gameCanvas.profile and switches to screen 32, and destroyApp
 * stops the game timer.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMidlet extends MIDlet implements CommandListener {

    public Display display;
    public RaceCanvas gameCanvas;
    public TextField usernameField;
    public TextField passwordField;
    public Command loginCommand;
    public SplashScreen splashCanvas;
    public Command cancelCommand;

    public MainMidlet() {
        display = Display.getDisplay(this);
        loginCommand = new Command("Login", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.BACK, 1);
        splashCanvas = new SplashScreen(this);
    }

    // Override
    public final void startApp() throws MIDletStateChangeException {
        // The worker runs SplashScreen.run, which assigns gameCanvas. Until that finishes,
        // gameCanvas is null.
        splashCanvas.worker = new Thread(splashCanvas);
        splashCanvas.worker.start();
        display.setCurrent(splashCanvas);
    }

    // Override
    public final void pauseApp() {
    }

    // Override
    public final void destroyApp(boolean flag) {
        try {
            // If the app is destroyed before gameCanvas exists, the resulting exception is caught
            // and ignored.
            gameCanvas.timer.cancel();
        } catch (Exception exception) {
        }
        System.gc();
    }

    /**
     * Shows the login form for the online score: a user name field and, only in text style 2, a
     * password field, with Login and Cancel handled by commandAction.
     */
    public final void showLogin() {
        Form form = new Form("Login");
        usernameField = new TextField("User name", gameCanvas.profile.userName, 32, TextField.ANY);
        form.append(usernameField);
        if (gameCanvas.textStyle == 2) {
            passwordField = new TextField("Password", gameCanvas.profile.password, 32, TextField.PASSWORD);
            form.append(passwordField);
        }
        form.addCommand(loginCommand);
        form.addCommand(cancelCommand);
        form.setCommandListener(this);
        display.setCurrent(form);
    }

    // Override
    public final void commandAction(Command command, Displayable displayable) {
        // Cancel returns to the game without saving anything typed.
        if (command == cancelCommand) {
            display.setCurrent(gameCanvas);
            return;
        }
        if (command == loginCommand) {
            gameCanvas.profile.userName = usernameField.getString();
            // The password is read only in text style 2, because passwordField is created only in
            // that style.
            if (gameCanvas.textStyle == 2) {
                gameCanvas.profile.password = passwordField.getString();
            }
            // The screen is switched before the canvas is shown again.
            gameCanvas.setScreen(32);
            display.setCurrent(gameCanvas);
        }
    }

}
