/*
 * Drives the game from the main menu with key presses, checking that answering the sound question
 * turns the sound preference and music player on, answering it again turns both off, and the left
 * soft key returns to the menu.
 */
package tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The options lead to the sound question, which starts and stops the music. */
public class SoundTest {

    @Test
    public void soundOnStartsTheMusicAndOffStopsIt() throws Exception {
        // With the record store held in memory, sound starts off and no music player exists.
        Game.toMenu("--rms", "memory");
        assertFalse(Game.canvas.pref.soundOn);
        assertNull(Game.canvas.musicPlayer);
        // Options > Sound > Yes
        Game.key(Game.DOWN, Game.DOWN, Game.DOWN, Game.FIRE);
        Game.key(Game.FIRE);
        assertEquals(5, Game.state());
        Game.key(Game.DOWN, Game.FIRE);
        assertEquals(10, Game.state());
        assertTrue(Game.canvas.pref.soundOn);
        assertNotNull(Game.canvas.musicPlayer);
        // Sound > No
        Game.key(Game.FIRE, Game.FIRE);
        assertFalse(Game.canvas.pref.soundOn);
        assertNull(Game.canvas.musicPlayer);
        Game.key(Game.SOFT_LEFT);
        // State 6 is the main menu.
        assertEquals(6, Game.state());
    }
}
