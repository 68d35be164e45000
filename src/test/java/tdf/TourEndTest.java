package tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** After stage 21 the tour's time enters the hall of fame of its difficulty. */
public class TourEndTest {

    @Test
    public void finishedTourEntersTheHallOfFameInOrder() throws Exception {
        Game.toMenu("--rms", "memory");
        // name AAAAA, difficulty 2, team 0
        Game.key(Game.FIRE, Game.FIRE, Game.RIGHT, Game.RIGHT, Game.FIRE, Game.FIRE);
        assertEquals(27, Game.state());
        // choices[0] offers the next stage, 0 to 20, so each pass rides exactly one.
        for (int stage = 0; stage < 21; stage++) {
            assertEquals(stage, Game.canvas.choices[0]);
            Game.key(Game.FIRE);
            assertEquals(14, Game.state());
            Game.race(3, 0);
            Game.key(Game.FIRE, Game.FIRE);
            assertEquals(30, Game.state());
            // After stage 21 there is no further stage to choose.
            if (stage < 20) {
                Game.key(Game.SOFT_RIGHT);
            }
        }
        TDFPref pref = Game.canvas.pref;
        assertEquals(21, pref.stagesDone);
        // The player's total is found through its team, playerUnits[0].
        int time = (int) pref.overallTimes[pref.playerUnits[0]];
        boolean entered = false;
        // in one of the five rows the records screen shows
        for (int row = 0; row < 5; row++) {
            entered |= pref.recordTimes[2][row] == time && "AAAAA".equals(pref.recordNames[2][row]);
            // Rows are kept fastest first.
            assertTrue(row == 0 || pref.recordTimes[2][row - 1] <= pref.recordTimes[2][row]);
        }
        assertTrue(entered);
        // the tour is over: back to the menu, then the records screen of difficulty 2
        Game.key(Game.SOFT_LEFT);
        assertEquals(6, Game.state());
        // A finished tour leaves nothing saved to continue.
        assertFalse(pref.saved);
        // LEFT from the first records screen, state 32, reaches that of difficulty 2, state 34.
        Game.key(Game.DOWN, Game.DOWN, Game.FIRE, Game.LEFT);
        assertEquals(34, Game.state());
    }
}
