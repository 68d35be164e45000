package tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.GameData;
import unnamed.Unit;

/** A single stage of any number, raced to its results; the in-race menu. */
public class RaceTest {

    @Test
    public void stageSevenRanksTwentyTwoRidersAndPaysItsSprintsAndClimbs() throws Exception {
        Game.toMenu("--rms", "memory");
        Game.key(Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(27, Game.state());
        // Seven RIGHTs give stage index 7 (GameState.stage is stageNumber - 1).
        for (int i = 0; i < 7; i++) {
            Game.key(Game.RIGHT);
        }
        Game.key(Game.FIRE);
        Game.waitState(14);
        assertEquals(7, Game.canvas.gameState.stage);

        // the in-race menu: resume, sound on and off, resume
        Game.key(Game.SOFT_LEFT);
        assertTrue(((Boolean) Game.get("gamePaused")).booleanValue());
        Game.key(Game.DOWN, Game.FIRE);
        assertTrue(Game.canvas.pref.soundOn);
        Game.key(Game.FIRE);
        assertFalse(Game.canvas.pref.soundOn);
        Game.key(Game.UP, Game.FIRE);
        assertFalse(((Boolean) Game.get("gamePaused")).booleanValue());

        // Pedals every third tick.
        Game.race(3, 0);
        assertEquals(21, Game.state());
        // on the open road the fans hold up a banner with the rider's name
        assertTrue(Game.fanBanner);
        Unit[] riders = Game.canvas.riders;
        int[] order = Game.canvas.raceOrder;
        int points = 0;
        int climbPoints = 0;
        for (int i = 0; i < 22; i++) {
            assertEquals(i + 1, riders[order[i]].rank);
            assertTrue(i == 0 || riders[order[i - 1]].stageTime <= riders[order[i]].stageTime);
            // Summed over every rider regardless of order: each award is paid once in the field.
            points += riders[i].points;
            climbPoints += riders[i].mountainPoints;
        }
        // the stage's sprint pays points and its three climbs pay mountain points
        int expected = 0;
        for (int k = 0; k < GameData.sprintAwards.length; k++) {
            expected += GameData.sprintAwards[k];
        }
        assertEquals(expected, points);
        // The categories of this stage's three climbs.
        int[] categories = {3, 2, 2};
        expected = 0;
        for (int c = 0; c < 3; c++) {
            // climbAwards is indexed by category - 1; entry 0 is the count of awards that follow.
            int[] award = GameData.climbAwards[categories[c] - 1];
            for (int k = 1; k <= award[0]; k++) {
                expected += award[k];
            }
        }
        assertEquals(expected, climbPoints);
        // a single stage shows its result message, then leads back to the menu
        Game.key(Game.FIRE);
        assertEquals(30, Game.state());
        Game.key(Game.SOFT_LEFT);
        assertEquals(6, Game.state());
    }
}
