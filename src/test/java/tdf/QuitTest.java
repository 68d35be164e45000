package tdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Quit, and the settings kept in the record store: quit saves, a new start comes back in them. */
public class QuitTest {

    @Test
    public void quitAsksThenSavesAndEndsAndTheNextStartKeepsTheLanguage() throws Exception {
        // A file store in a new folder, so no record from an earlier run is found.
        Game.useNewHome();
        Game.start("--rms", "file");
        Game.waitState(4);
        // Two DOWNs then FIRE choose index 2, German.
        Game.key(Game.DOWN, Game.DOWN, Game.FIRE);
        Game.waitState(5);
        Game.key(Game.FIRE);
        Game.waitState(6);
        // The first quit request is declined; the second one is confirmed and ends the MIDlet.
        Game.key(Game.SOFT_LEFT);
        assertEquals(7, Game.state());
        Game.key(Game.FIRE);
        assertEquals(6, Game.state());
        Game.key(Game.SOFT_LEFT, Game.DOWN, Game.FIRE);
        assertNull(TDFMidlet.instance);

        // The static field outlives the MIDlet, so it is reset here; 2 can then only come from the
        // record.
        TDFPref.languageIndex = 0;
        Game.start("--rms", "file");
        // the language question is not asked again: the sound question follows the loading
        Game.waitState(5);
        assertEquals(2, TDFPref.languageIndex);
        assertArrayEquals(LanguageTest.texts("DE"), TDFCanvas.labels);
    }
}
