package tdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Unit;

/** The rules the race rests on: elimination, lane blocking, effort and morale, classifications. */
public class RaceRulesTest {

    @BeforeClass
    public static void startAtTheStageChoice() throws Exception {
        Game.toMenu("--rms", "memory");
        Game.key(Game.DOWN, Game.FIRE, Game.FIRE, Game.FIRE, Game.FIRE);
        assertEquals(27, Game.state());
        Game.stopLoop();
    }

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
        Game.race(0, 1);
        assertEquals(29, Game.state());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(27, Game.state());
        // the other soft key, the back icon, leads to the menu
        Game.canvas.setState(29);
        Game.key(Game.SOFT_LEFT);
        assertEquals(6, Game.state());
    }

    static Unit aloneButOne() {
        Unit me = Game.me();
        for (int i = 0; i < 22; i++) {
            Game.canvas.players[i].totalTime = me.totalTime + 1000;
        }
        me.totalTime -= 1000;
        return Game.canvas.players[me.index == 0 ? 1 : 0];
    }

    @Test
    public void laneChangeIsRefusedNextToARiderExceptInATimeTrial() throws Exception {
        ride(1, 2);
        Unit other = aloneButOne();
        Unit me = Game.me();
        me.level = 3;
        other.level = 2;
        other.totalTime = me.totalTime + 10;
        Game.key(Game.LEFT);
        assertEquals(3, me.level);
        other.totalTime = me.totalTime + 100;
        Game.key(Game.LEFT);
        assertEquals(2, me.level);
        // stage 1 is a time trial: nobody blocks
        ride(1, 0);
        other = aloneButOne();
        me = Game.me();
        me.level = 3;
        other.level = 4;
        other.totalTime = me.totalTime;
        Game.key(Game.RIGHT);
        assertEquals(4, me.level);
    }

    @Test
    public void hardEffortCostsMoraleEasyRidingRestoresItAndDraftingSparesIt() throws Exception {
        ride(1, 2);
        Unit me = Game.me();
        int u = me.index;
        me.totalTime = 5000;
        me.bonus = 25 * 20;
        me.lastTime = 3000;
        Game.canvas.updateUnit(u);
        assertEquals(3, me.tier);
        assertTrue(me.morale < 100);
        me.bonus = 0;
        me.lastTime = 3000;
        Game.canvas.updateUnit(u);
        assertEquals(0, me.tier);
        assertEquals(100, me.morale);
        me.bonus = 25 * 20;
        me.lastTime = 3000;
        me.skipped = true;
        Game.canvas.updateUnit(u);
        assertEquals(100, me.morale);
        assertFalse(me.skipped);
    }

    @Test
    public void tourStandingsAreSortedAndTheJerseysGoInTheirOrder() throws Exception {
        Game.canvas.playerIndex = 0;
        Game.canvas.markSaved();
        ride(0, 0);
        Game.race(2, 0);
        TDFPref pref = Game.canvas.pref;
        int me = pref.playerUnits[0];
        assertEquals(me, pref.timeRanking[0]);
        // leading the points too, the rider keeps yellow and green goes to the second
        pref.bestPoints[me] = 1000;
        ride(0, 1);
        Game.race(2, 0);
        assertEquals(2, pref.levelIndex);
        for (int i = 1; i < 22; i++) {
            assertTrue(pref.bestTimes[pref.timeRanking[i - 1]] <= pref.bestTimes[pref.timeRanking[i]]);
            assertTrue(pref.bestPoints[pref.pointsRanking[i - 1]] >= pref.bestPoints[pref.pointsRanking[i]]);
            assertTrue(pref.bestScores[pref.scoreRanking[i - 1]] >= pref.bestScores[pref.scoreRanking[i]]);
            assertEquals(i + 1, pref.ranks[pref.timeRanking[i]]);
        }
        assertEquals(me, pref.timeRanking[0]);
        assertEquals(me, pref.pointsRanking[0]);
        assertTrue(pref.goldMedals[me]);
        assertFalse(pref.silverMedals[me]);
        assertTrue(pref.silverMedals[pref.pointsRanking[1]]);
    }
}
