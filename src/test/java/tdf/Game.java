package tdf;

import java.io.File;
import java.lang.reflect.Field;

import org.microemu.app.Headless;

import unnamed.Unit;

/**
 * Starts the MIDlet in the emulator, as the program runs, and drives its canvas.
 */
public class Game {

    /**
     * The digit keys are their character codes ('2' = 50, '4' = 52, '5' = 53, '6' = 54, '8' = 56).
     */
    public static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public static TDFCanvas canvas;

    /** Whether the fan banner with the rider's name came out in the last race stepped. */
    public static boolean fanBanner;

    /** Points the file record stores at a new empty folder. */
    public static void useNewHome() throws Exception {
        File home = File.createTempFile("tdf", "home");
        // createTempFile makes a file with a unique name; it is replaced by a folder of that name.
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
    }

    /** Starts (or starts again) the MIDlet with the given extra emulator options. */
    public static void start(String... options) throws Exception {
        // Five slots for the fixed tail, which follows the caller's options.
        final String[] args = new String[options.length + 5];
        System.arraycopy(options, 0, args, 0, options.length);
        String[] tail = {"--usesystemclassloader", "--resizableDevice", "320", "240", "tdf.TDFMidlet"};
        System.arraycopy(tail, 0, args, options.length, 5);
        // Kept so a restart waits for a new instance rather than accepting the previous one.
        TDFMidlet old = TDFMidlet.instance;
        Thread t = new Thread(new Runnable() {
            public void run() {
                Headless.main(args);
            }
        });
        // A daemon thread does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // After 30 s it goes on anyway; if no instance has appeared, the read of MainCanvas
        // throws.
        long end = System.currentTimeMillis() + 30000;
        while ((TDFMidlet.instance == null || TDFMidlet.instance == old || !TDFMidlet.instance.started)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        canvas = TDFMidlet.instance.MainCanvas;
    }

    /** Starts on a first run and answers the language (English) and sound (No) questions. */
    public static void toMenu(String... options) throws Exception {
        start(options);
        waitState(4);
        key(FIRE);
        waitState(5);
        key(FIRE);
        waitState(6);
    }

    public static void key(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            // Called on the test thread directly, each key pressed then released.
            canvas.keyPressed(codes[i]);
            canvas.keyReleased(codes[i]);
        }
    }

    public static int state() throws Exception {
        return ((Integer) get("screenState")).intValue();
    }

    public static void waitState(int s) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (state() != s && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (state() != s) {
            throw new AssertionError("state " + state() + ", expected " + s);
        }
    }

    public static Object get(String name) throws Exception {
        // Only fields declared by TDFCanvas itself can be read.
        Field f = TDFCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    public static int getInt(String name) throws Exception {
        return ((Integer) get(name)).intValue();
    }

    public static Unit me() {
        return canvas.riders[canvas.pref.playerUnits[canvas.playerIndex]];
    }

    /** Stops the game loop, so the test steps the race tick itself. */
    public static void stopLoop() throws Exception {
        canvas.alive = false;
        // Waits up to 2 s so the loop's last tick cannot overlap the test's own ticks.
        canvas.gameThread.join(2000);
    }

    /**
     * Steps the race tick with a clock of 50 ms a tick until the race screen is left, pressing 5
     * every pedal ticks (0: never) and 8 every brake ticks (0: never). Returns the ticks stepped.
     */
    public static int race(int pedal, int brake) throws Exception {
        stopLoop();
        Field clock = TDFCanvas.class.getDeclaredField("elapsedMillis");
        clock.setAccessible(true);
        // the game loop's clock starts again at each start line
        clock.setLong(canvas, 0);
        int n = 0;
        fanBanner = false;
        // At most 20000 ticks, which is 1000 s of game clock.
        while (state() == 14 && n < 20000) {
            clock.setLong(canvas, clock.getLong(canvas) + 50);
            n++;
            if (pedal > 0 && n % pedal == 0) {
                key(FIRE);
            }
            if (brake > 0 && n % brake == 0) {
                key(DOWN);
            }
            canvas.updateRace();
            // Stays true once any tick placed the banner.
            fanBanner |= canvas.fanBannerPlaced;
        }
        return n;
    }
}
