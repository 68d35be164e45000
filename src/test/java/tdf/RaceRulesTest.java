/*
 * Checks the race rules against one emulator run shared by all tests. The class setup reaches the
 * stage choice (state 27) and stops the game loop, so each test advances the race itself through
 * Game.race or updateUnit. ride puts the canvas back on the stage choice and starts the chosen
 * stage for a slot, so tests do not depend on the state an earlier test left. The tour test calls
 * startNewTour first, so its standings start fresh.
 */
package tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Unit;

/** The rules the race rests on: elimination, lane blocking, effort and energy, classifications. */
public class RaceRulesTest {

    @BeforeClass
    public static void startAtTheStageChoice() throws Exception {
        Game.toMenu("--rms", "memory");
        Game.key(Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(27, Game.state());
        Game.stopLoop();
    }

    /**
     * setState(27) returns to the stage choice whatever state the previous test left, and FIRE
     * starts choices[slot]; slot 1 rides a single stage.
     */
    static void ride(int slot, int stage) throws Exception {
        Game.canvas.playerIndex = slot;
        Game.canvas.choices[slot] = stage;
        Game.canvas.setState(27);
        Game.key(Game.FIRE);
        assertEquals(14, Game.state());
    }

    @Test
    public void riderLeftFarBehindIsEliminatedAndBothSoftKeysLeadOut() throws Exception {
        ride(1, 1);
        // Braking every tick without pedalling leaves the rider far behind until elimination,
        // state 29.
        Game.race(0, 1);
        assertEquals(29, Game.state());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(27, Game.state());
        // the other soft key, the back icon, leads to the menu
        Game.canvas.setState(29);
        Game.key(Game.SOFT_LEFT);
        assertEquals(6, Game.state());
    }

    /**
     * Leaves the player at its starting distance and every other rider ahead of it: 1000 m for
     * units indexed below the player and 2000 m for the rest, because me.distance has already
     * grown by 1000 when they are set. Then returns unit 0 or 1, whichever is not the player.
     */
    static Unit aloneButOne() {
        Unit me = Game.me();
        for (int i = 0; i < 22; i++) {
            Game.canvas.riders[i].distance = me.distance + 1000;
        }
        me.distance -= 1000;
        return Game.canvas.riders[me.index == 0 ? 1 : 0];
    }

    @Test
    public void laneChangeIsRefusedNextToARiderExceptInATimeTrial() throws Exception {
        ride(1, 2);
        Unit other = aloneButOne();
        Unit me = Game.me();
        me.lane = 3;
        other.lane = 2;
        // A rider 10 m ahead in the target lane blocks the move; at 100 m it no longer does.
        other.distance = me.distance + 10;
        Game.key(Game.LEFT);
        assertEquals(3, me.lane);
        other.distance = me.distance + 100;
        Game.key(Game.LEFT);
        assertEquals(2, me.lane);
        // stage 1 is a time trial: nobody blocks
        ride(1, 0);
        other = aloneButOne();
        me = Game.me();
        me.lane = 3;
        // In the time trial even a rider level in the target lane lets the move through.
        other.lane = 4;
        other.distance = me.distance;
        Game.key(Game.RIGHT);
        assertEquals(4, me.lane);
    }

    @Test
    public void hardEffortCostsEnergyEasyRidingRestoresItAndDraftingSparesIt() throws Exception {
        ride(1, 2);
        Unit me = Game.me();
        int u = me.index;
        me.distance = 5000;
        // Each call starts from the same distance and check mark, so the three cases differ only
        // in bonus (500, 0, 500) and drafting.
        me.bonus = 25 * 20;
        me.energyCheckedAt = 3000;
        Game.canvas.updateUnit(u);
        assertEquals(3, me.tier);
        assertTrue(me.energy < 100);
        me.bonus = 0;
        me.energyCheckedAt = 3000;
        Game.canvas.updateUnit(u);
        assertEquals(0, me.tier);
        assertEquals(100, me.energy);
        me.bonus = 25 * 20;
        me.energyCheckedAt = 3000;
        // Drafting keeps energy at 100 under the same hard effort, and the update clears the flag.
        me.drafting = true;
        Game.canvas.updateUnit(u);
        assertEquals(100, me.energy);
        assertFalse(me.drafting);
    }

    @Test
    public void tourStandingsAreSortedAndTheJerseysGoInTheirOrder() throws Exception {
        // Slot 0 rides the tour, so the standings arrays are allocated and updated.
        Game.canvas.playerIndex = 0;
        Game.canvas.startNewTour();
        ride(0, 0);
        // Pedalling every second tick lets the player win the time trial.
        Game.race(2, 0);
        TDFPref pref = Game.canvas.pref;
        int me = pref.playerUnits[0];
        assertEquals(me, pref.timeRanking[0]);
        // leading the points too, the rider keeps yellow and green goes to the second
        pref.overallPoints[me] = 1000;
        ride(0, 1);
        Game.race(2, 0);
        assertEquals(2, pref.stagesDone);
        // Starts at 1 to compare each place with the one before; ranks are 1-based, so place i
        // holds rank i + 1.
        for (int i = 1; i < 22; i++) {
            assertTrue(pref.overallTimes[pref.timeRanking[i - 1]] <= pref.overallTimes[pref.timeRanking[i]]);
            assertTrue(pref.overallPoints[pref.pointsRanking[i - 1]] >= pref.overallPoints[pref.pointsRanking[i]]);
            assertTrue(pref.overallMountains[pref.mountainsRanking[i - 1]] >= pref.overallMountains[pref.mountainsRanking[i]]);
            assertEquals(i + 1, pref.ranks[pref.timeRanking[i]]);
        }
        assertEquals(me, pref.timeRanking[0]);
        assertEquals(me, pref.pointsRanking[0]);
        assertTrue(pref.yellowJersey[me]);
        assertFalse(pref.greenJersey[me]);
        assertTrue(pref.greenJersey[pref.pointsRanking[1]]);
    }
}
