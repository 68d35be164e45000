/*
 * Starts a race, checks the player moves, then hides the canvas and pauses the MIDlet and checks
 * the distance stands still. After showing and restarting, the distance must stay put until resume
 * is pressed, and exactly one thread may be running TDFCanvas.run. gameThreads finds those threads
 * from the stack traces of all live threads.
 */
package tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;

/** Hidden or paused, the race stops in its menu; shown again, it keeps one game thread. */
public class PauseTest {

    /**
     * Counts frames of tdf.TDFCanvas.run over every live thread's stack, so two game loops give 2.
     */
    static int gameThreads() {
        int n = 0;
        for (Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) it.next();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("tdf.TDFCanvas") && stack[i].getMethodName().equals("run")) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void hiddenRaceWaitsInItsMenuAndResumesOnOneThread() throws Exception {
        Game.toMenu("--rms", "memory");
        // DOWN and five FIREs walk from the main menu through the choices into a race, state 14.
        Game.key(Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        Game.waitState(14);
        Thread.sleep(2000);
        long before = Game.me().distance;
        Thread.sleep(300);
        assertTrue(Game.me().distance > before);

        Game.canvas.hideNotify();
        TDFMidlet.instance.pauseApp();
        assertTrue(((Boolean) Game.get("gamePaused")).booleanValue());
        // The short wait lets a tick already in progress finish before the baseline distance is
        // taken.
        Thread.sleep(100);
        before = Game.me().distance;
        Thread.sleep(500);
        assertEquals(before, Game.me().distance);

        Game.canvas.showNotify();
        TDFMidlet.instance.startApp();
        Thread.sleep(500);
        // Restarting after showNotify must reuse the waiting loop, not start a second one.
        assertEquals(1, gameThreads());
        assertEquals(before, Game.me().distance);
        // "resume" in the race menu sets off again
        Game.key(Game.FIRE);
        assertFalse(((Boolean) Game.get("gamePaused")).booleanValue());
        Thread.sleep(300);
        assertTrue(Game.me().distance > before);
    }
}
