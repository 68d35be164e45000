package tdf;

/**
 * Runs the MIDlet's start on its own thread, so startApp returns at once.
 */
public class AppStarter implements Runnable {

    private TDFMidlet midlet;

    public AppStarter(TDFMidlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        // Whatever time the start takes is spent on this thread, not in the caller of startApp.
        midlet.startApp0123456789();
    }
}
