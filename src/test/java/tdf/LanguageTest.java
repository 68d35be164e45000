/*
 * Checks that choosing a language, first on the opening question and later from the options, sets
 * TDFPref.languageIndex and reloads TDFCanvas.labels from that language's text file. The helper
 * reads a bundled file so the labels can be compared line for line.
 */
package tdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.Test;

/** Five languages, chosen on the first run and from the options. */
public class LanguageTest {

    /**
     * Reads lang/<lang>.txt from the classpath into an array, one element per line in file order,
     * matching the layout of TDFCanvas.labels.
     */
    static String[] texts(String lang) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(
                LanguageTest.class.getResourceAsStream("/images/320x240/lang/" + lang + ".txt")));
        Vector lines = new Vector();
        for (String l = in.readLine(); l != null; l = in.readLine()) {
            lines.addElement(l);
        }
        String[] all = new String[lines.size()];
        lines.copyInto(all);
        return all;
    }

    @Test
    public void languageChosenFirstAndFromOptionsReloadsEveryText() throws Exception {
        // An in-memory record store keeps an earlier run's saved language from skipping the
        // first-run question.
        Game.start("--rms", "memory");
        Game.waitState(4);
        // DOWN then FIRE picks the second language, index 1.
        Game.key(Game.DOWN, Game.FIRE);
        Game.waitState(5);
        assertEquals(1, TDFPref.languageIndex);
        assertArrayEquals(texts("FR"), TDFCanvas.labels);
        Game.key(Game.FIRE);
        Game.waitState(6);
        // Options > Language > Italiano
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(10, Game.state());
        Game.key(Game.DOWN, Game.FIRE);
        // The options lead back to the language question screen, state 4.
        assertEquals(4, Game.state());
        Game.key(Game.UP, Game.FIRE);
        assertEquals(10, Game.state());
        assertEquals(4, TDFPref.languageIndex);
        assertArrayEquals(texts("IT"), TDFCanvas.labels);
        assertEquals(1, Game.getInt("menuCursor"));
    }
}
