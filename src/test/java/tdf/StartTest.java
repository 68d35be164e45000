package tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Splash screens, loading, the first-run questions and the main menu. */
public class StartTest {

    @Test
    public void startPassesSplashesAndLoadingToTheMenu() throws Exception {
        Game.start("--rms", "memory");
        Game.waitState(1);
        // Splashes 1 and 3 pass on their own; loading, state 4, waits for FIRE.
        Game.waitState(3);
        Game.waitState(4);
        // Labels are loaded by now, the loading text first and the menu entries from index 13.
        assertEquals("Loading...", TDFCanvas.labels[0]);
        Game.key(Game.FIRE);
        Game.waitState(5);
        Game.key(Game.FIRE);
        Game.waitState(6);
        assertEquals("Tour", TDFCanvas.labels[13]);
        // no "more games" property: the menu keeps its six entries
        assertEquals(6, Game.canvas.layout.mainMenuLabels.length);
        assertTrue(Game.canvas.gameThread.isAlive());
        // before any tour has ended, the records screens draw their rows
        Game.key(Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(32, Game.state());
        // The row count is read after one paint at 320x240, where five rows fit.
        Game.canvas.paint(Image.createImage(320, 240).getGraphics());
        assertEquals(5, Game.getInt("visibleRows"));
    }
}
