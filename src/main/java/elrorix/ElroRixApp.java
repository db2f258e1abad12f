package elrorix;

import java.awt.Window;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application.
 */
public class ElroRixApp extends SingleFrameApplication {

    /**
     * At startup create and show the main frame of the application.
     */
    @Override protected void startup() {
        // Runs once after launch has built the application. The view gets this instance and is
        // shown as the single main frame.
        show(new ElroRixView(this));
    }

    /**
     * This method is to initialize the specified window by injecting resources.
     * Nothing is done here.
     */
    @Override protected void configureWindow(Window root) {
    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of ElroRixApp
     */
    public static ElroRixApp getApplication() {
        return Application.getInstance(ElroRixApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        // launch creates the application instance and calls startup on the event dispatch thread.
        launch(ElroRixApp.class, args);
    }
}
