package tdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new tour, its results, and continuing it after the app was closed. */
public class TourTest {

    @Test
    public void newTourRidesStageOneAndIsContinuedAfterARestart() throws Exception {
        // A file store in a fresh home holds no tour from an earlier run, so FIRE opens a new
        // tour, state 13.
        Game.useNewHome();
        Game.toMenu("--rms", "file");
        Game.key(Game.FIRE);
        assertEquals(13, Game.state());
        // name "BC", difficulty 1
        Game.key(Game.DOWN, Game.RIGHT, Game.DOWN, Game.DOWN, Game.FIRE, Game.RIGHT, Game.FIRE);
        assertEquals(28, Game.state());
        // Letters left untouched stay A; names are five letters long.
        assertEquals("BCAAA", Game.canvas.pref.playerNames[0]);
        assertEquals(1, Game.canvas.pref.difficulty[0]);
        // team 10 in the grid, then the stage choice: a tour starts only its next stage
        Game.key(Game.RIGHT, Game.DOWN, Game.FIRE);
        assertEquals(27, Game.state());
        // Moving to stage 2 is refused: FIRE keeps the stage choice open.
        Game.key(Game.RIGHT, Game.FIRE);
        assertEquals(27, Game.state());
        Game.key(Game.LEFT, Game.FIRE);
        Game.waitState(14);
        assertEquals(10, Game.canvas.pref.playerUnits[0]);
        assertEquals("BCAAA", Game.me().title);
        // The tour is saved as soon as its first stage starts.
        assertTrue(Game.canvas.pref.saved);

        Game.race(3, 0);
        assertEquals(21, Game.state());
        assertEquals(1, Game.canvas.pref.stagesDone);
        // the tables switch with 4/6; 5 leads to the overall times, then the result message
        Game.key(Game.RIGHT);
        assertEquals(23, Game.state());
        Game.key(Game.RIGHT, Game.RIGHT, Game.FIRE);
        assertEquals(22, Game.state());
        // The leader of the overall times wears the yellow jersey.
        assertTrue(Game.canvas.pref.yellowJersey[Game.canvas.pref.timeRanking[0]]);
        Game.key(Game.FIRE);
        assertEquals(30, Game.state());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(27, Game.state());
        assertEquals(1, Game.canvas.choices[0]);
        // Copies, since the restart loads fresh standings from the file store to compare with.
        long[] times = (long[]) Game.canvas.pref.overallTimes.clone();
        int[] order = (int[]) Game.canvas.pref.timeRanking.clone();
        Game.key(Game.SOFT_LEFT);
        assertEquals(6, Game.state());
        Game.key(Game.SOFT_LEFT, Game.DOWN, Game.FIRE);

        // started again, the tour is offered with the same standings at its next stage
        Game.start("--rms", "file");
        Game.waitState(5);
        Game.key(Game.FIRE);
        Game.waitState(6);
        Game.key(Game.FIRE);
        // With a saved tour, the first entry asks first, state 12, instead of opening setup.
        assertEquals(12, Game.state());
        Game.key(Game.FIRE);
        // Continuing shows the saved standings before the stage choice.
        assertEquals(22, Game.state());
        assertArrayEquals(times, Game.canvas.pref.overallTimes);
        assertArrayEquals(order, Game.canvas.pref.timeRanking);
        Game.key(Game.FIRE);
        assertEquals(27, Game.state());
        assertEquals(1, Game.canvas.choices[0]);
        Game.key(Game.FIRE);
        Game.waitState(14);
        assertEquals("BCAAA", Game.me().title);

        // a new tour drops the saved one
        Game.stopLoop();
        Game.key(Game.SOFT_LEFT, Game.DOWN, Game.DOWN, Game.FIRE, Game.DOWN, Game.FIRE);
        Game.waitState(6);
        Game.key(Game.FIRE, Game.DOWN, Game.FIRE);
        assertEquals(13, Game.state());
        // Setup of the new tour has already cleared the saved one.
        assertFalse(Game.canvas.pref.saved);
    }
}
