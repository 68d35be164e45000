package tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.GameData;

/** Help with its tutorial pages, and about; long texts scroll and a held key repeats. */
public class TextScreenTest {

    /**
     * Both tests share this single start, so each must leave the game at the menu, state 6.
     */
    @BeforeClass
    public static void startAtTheMenu() throws Exception {
        Game.toMenu("--rms", "memory");
    }

    @Test
    public void fontsMeasureAnyCharacterAndGiveTheCallerItsClipBack() throws Exception {
        TDFImageFont font = TDFMidlet.instance.font[GameData.fontNormal];
        // a character past the font's 256 codes, such as a typographic quote, is one it lacks
        assertEquals(font.getStringWidth("Its"), font.getStringWidth("It\u2019s"));
        Graphics g = Image.createImage(320, 240).getGraphics();
        // Drawing may narrow the clip to each glyph; the full 320x240 clip must be back
        // afterwards.
        font.drawString(g, 10, 10, "It\u2019s");
        assertEquals(320, g.getClipWidth());
        assertEquals(240, g.getClipHeight());
    }

    @Test
    public void helpScrollsRepeatsAHeldKeyAndLeadsThroughTheTutorial() throws Exception {
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        assertEquals(9, Game.state());
        // Help opens scrolled to 1, not 0.
        assertEquals(1, Game.getInt("scrollOffset"));
        Game.key(Game.DOWN);
        assertEquals(2, Game.getInt("scrollOffset"));
        // held past a second, the key repeats on every tick until it is released
        Game.canvas.keyPressed(Game.DOWN);
        // About a second before repeating, then a step each tick: more than two extra steps past
        // 2.
        Thread.sleep(1600);
        Game.canvas.keyReleased(Game.DOWN);
        int held = Game.getInt("scrollOffset");
        assertTrue(held > 4);
        // Once released, a further 300 ms adds no step.
        Thread.sleep(300);
        assertEquals(held, Game.getInt("scrollOffset"));
        Game.key(Game.UP);
        assertEquals(held - 1, Game.getInt("scrollOffset"));
        // the right soft key opens the five tutorial pages
        Game.key(Game.SOFT_RIGHT);
        assertEquals(31, Game.state());
        // Four presses go from page 0 to 4, the last of five.
        Game.key(Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(4, Game.getInt("tutorialPage"));
        Game.key(Game.SOFT_LEFT);
        assertEquals(3, Game.getInt("tutorialPage"));
        // From page 3 one press reaches the last page and the next returns to help.
        Game.key(Game.FIRE, Game.FIRE);
        assertEquals(9, Game.state());
        Game.key(Game.SOFT_LEFT);
        assertEquals(6, Game.state());
        // About, the last entry, shows its text and leads back
        Game.key(Game.UP, Game.FIRE);
        assertEquals(8, Game.state());
        Game.key(Game.SOFT_LEFT);
        assertEquals(6, Game.state());
    }
}
