package tdf;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

import unnamed.GameConfig;
import unnamed.GameData;
import unnamed.GameState;
import unnamed.Unit;

public class TDFCanvas extends FullCanvas implements Runnable {

    private TDFMidlet midlet;

    public String msg = "";
    public String message = "";

    private Vector levelList_;

    public static int spriteHeight = GameConfig.spriteRects[17][3];

    public int HPUSE = 1;

    public int score;
    public int hp;

    public static int startValue = GameData.startValue;

    private Image[] images;

    private boolean threadActive = true;
    private boolean paused = false;
    public int frameDelay = 2000;

    public int canvasHeight;

    public GameConfig layout = new GameConfig();
    public GameState gameState;

    public boolean resetMenuMusic = false;

    public Unit[] players;

    public boolean bossDone;

    public boolean bossDraw;

    public boolean scoreDraw;

    public boolean showScorebar;

    public boolean bonusShield;

    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyHp;
    public int[] enemyType;
    public int[] modes;

    public Vector effectX;
    public Vector effectY;
    public Vector bullets;
    public Vector effectKind;
    public Vector effects;

    public int[] colors;
    public int[] columnWidths;
    public int[] itemY;

    public boolean isSelling;

    public int barTop;
    public int barRight;
    public int barBottom;

    public int stepCount;
    public int[] laneEdges;

    public int baseHeight;

    public int mana;
    public int goldStep;

    public int bonusPhase;
    public int moveDelay;

    public int anchorY;
    public int[] itemWidths;
    public boolean isAutoPlay;
    public int cursor;
    public int bonus;
    public int boxY;
    public int playerIndex;
    public int bonusCount;
    public boolean isHover;
    public int focusY;
    public int cursorSlot;
    public int animFrame;
    public int roll;
    public boolean hasTarget;
    public int facing;
    public int tickCount;

    public Random random = new Random();


    public TDFPref prefs;

    public final void spawnWave() {
        for (int i = 0; i < 7; ++i) {
            // Indices only move forward here, so each call resumes from where the last one
            // stopped.
            while (players[prefs.order[playerIndex]].totalTime + GameConfig.distanceSteps[i]
                    > gameState.energyAt(enemyHp[i])) {
                ++enemyHp[i];
            }
            enemyX[i] = gameState.distanceAt(enemyHp[i]);
        }
        // For mana 0..3 this is enemyX[0] == mana + 7. When it holds, the pending delay is
        // cancelled so updatePlayerState acts on its next call.
        if (enemyX[0] == 8 && mana == 1 || enemyX[0] == 7 && mana == 0 || enemyX[0] == 10
                && mana == 3 || enemyX[0] == 9 && mana == 2) {
            moveDelay = 0;
        }
        for (int i = 0; i < 7; ++i) {
            while (players[prefs.order[playerIndex]].totalTime + GameConfig.distanceSteps[i]
                    > gameState.timeAt(enemyType[i])) {
                ++enemyType[i];
            }
            enemyY[i] = gameState.phaseAt(enemyType[i]);
            modes[i] = gameState.modeAt(enemyType[i]);
        }
        stepCount = 0;
        // laneEdges[i] is the running row count up to and including segment i: rows 3, 2, 4 give
        // edges 3, 5, 9. While segment 0 has terrain kind 2, segments of kind 0 add no rows and
        // get edge 0.
        laneEdges = new int[7];
        for (int i = 0; i < 7; ++i) {
            if (GameData.terrainKind[enemyY[0]] == 2 && GameData.terrainKind[enemyY[i]] == 0) {
                laneEdges[i] = 0;
                continue;
            }
            stepCount += GameConfig.staminaTables[GameData.terrainKind[enemyY[i]]][i];
            laneEdges[i] = stepCount;
        }
        if (enemyY[0] == 3 || enemyY[0] == 2) {
            layout.isHover = (canvasHeight * 2) / 3;
        } else if (enemyY[0] == 0 || enemyY[0] == 1) {
            layout.isHover = (3 * canvasHeight) / 5;
        } else {
            layout.isHover = canvasHeight / 2;
        }
        // This reads currentLap from the previous call, since it is recomputed only at 154; moving
        // 154 above this line changes the effect spacing.
        barRight = barRight <= 0 ? barRight + 30 : barRight - layout.currentLap;
        effectX.removeAllElements();
        effectY.removeAllElements();
        bullets.removeAllElements();
        effectKind.removeAllElements();
        // This is at least 1 for any non-negative power: power 44 gives 3.
        layout.currentLap = players[prefs.order[playerIndex]].computePower() / 15 + 1;
        columnWidths = new int[stepCount];
        itemY = new int[stepCount];
        colors = new int[stepCount];
        itemWidths = new int[stepCount];
        barBottom = 0;
        bonus = layout.scoreValue;
        // Rows stack upward from y 210, each rising by twice its width; itemY holds each row's
        // top.
        boxY = 210;
        bonusCount = 0;
        // This loop must skip exactly the segments skipped at 135, or barBottom would run past
        // stepCount, which sized the arrays at 155.
        for (int i = 0; i < 7; ++i) {
            for (int k = 0; k < GameConfig.staminaTables[GameData.terrainKind[enemyY[i]]][i]; ++k) {
                if (GameData.terrainKind[enemyY[0]] == 2 && GameData.terrainKind[enemyY[i]] == 0) continue;
                bonusCount = i + 1;
                itemWidths[barBottom] = GameConfig.slopeLevels[GameData.terrainKind[enemyY[i]]];
                // grade / stamina is integer division done before multiplying by k: grade 7 over 3
                // rows adds 2 per row, not 7/3.
                tickCount = bonus + k * itemWidths[barBottom] + GameData.gradeValues[enemyX[i]] / GameConfig.staminaTables[GameData.terrainKind[enemyY[i]]][i] * k;
                columnWidths[barBottom] = tickCount;
                itemY[barBottom] = boxY - 2 * itemWidths[barBottom];
                colors[barBottom] = i;
                // An effect point lands every 30 rows, shifted by barRight: with barRight 12 it
                // lands at rows 12, 42 and so on.
                if ((-this.barRight + barBottom) % 30 == 0) {
                    addEffectPoint(columnWidths[barBottom], barBottom, itemY[barBottom], i, modes[i]);
                }
                boxY -= 2 * itemWidths[barBottom];
                ++barBottom;
            }
            // The last segment has no successor, so enemyX[i + 1] must not be read for it.
            if (i >= 6) continue;
            // Start of the next segment depends on the grades of this and the following segment
            if (GameData.gradeValues[enemyX[i + 1]] < 0) {
                if (GameData.gradeValues[enemyX[i]] < 0) {
                    bonus = tickCount;
                } else if (GameData.gradeValues[enemyX[i]] > 0) {
                    bonus = tickCount + GameConfig.slopeLevels[GameData.terrainKind[enemyY[i]]];
                } else {
                    bonus = tickCount;
                }
            } else if (GameData.gradeValues[enemyX[i + 1]] > 0) {
                if (GameData.gradeValues[enemyX[i]] < 0) {
                    bonus = tickCount;
                } else if (GameData.gradeValues[enemyX[i]] > 0) {
                    bonus = tickCount + 2 * GameConfig.slopeLevels[GameData.terrainKind[enemyY[i]]];
                } else {
                    bonus = tickCount;
                }
            } else if (GameData.gradeValues[enemyX[i]] < 0) {
                bonus = tickCount;
            } else if (GameData.gradeValues[enemyX[i]] > 0) {
                bonus = tickCount + 2 * GameConfig.slopeLevels[GameData.terrainKind[enemyY[i]]];
            } else {
                bonus = tickCount + GameConfig.slopeLevels[GameData.terrainKind[enemyY[i]]];
            }
        }
        // Each check fires when its mark falls between segments 5 and 6 and its flag is still
        // clear. The return allows one effect per call, so earlier checks take priority.
        if (players[prefs.order[playerIndex]].totalTime + GameConfig.distanceSteps[5] < 0L
                && players[prefs.order[playerIndex]].totalTime + GameConfig.distanceSteps[6] > 0L && !bossDone) {
            addEffect(0, laneEdges[6], 0, 0);
            bossDone = true;
            playMusic(2);
            return;
        }
        if (players[prefs.order[playerIndex]].totalTime + GameConfig.distanceSteps[5] < GameData.stageGoals[gameState.stage]
                && players[prefs.order[playerIndex]].totalTime + GameConfig.distanceSteps[6] > GameData.stageGoals[gameState.stage]
                && !bossDraw) {
            addEffect(17, laneEdges[6], 0, 0);
            bossDraw = true;
            playMusic(2);
            return;
        }
        // Entry 0 holds the gate count. Gates start at index 1 and are scaled by 100. goldStep is
        // not advanced in this method.
        if (goldStep < GameData.scoreGates[gameState.stage][0]
                && players[prefs.order[playerIndex]].totalTime + GameConfig.distanceSteps[5] < GameData.scoreGates[gameState.stage][goldStep + 1] * 100
                && players[prefs.order[playerIndex]].totalTime + GameConfig.distanceSteps[6] > GameData.scoreGates[gameState.stage][goldStep + 1] * 100
                && !scoreDraw) {
            addEffect(21, laneEdges[6], 0, 0);
            scoreDraw = true;
            return;
        }
        // Entries come in pairs after the count, so gate n is read at 2n + 1.
        if (bonusPhase < GameData.distanceGates[gameState.stage][0]
                && players[prefs.order[playerIndex]].totalTime + GameConfig.distanceSteps[5] < GameData.distanceGates[gameState.stage][2 * bonusPhase + 1] * 100
                && players[prefs.order[playerIndex]].totalTime + GameConfig.distanceSteps[6] > GameData.distanceGates[gameState.stage][2 * bonusPhase + 1] * 100
                && !showScorebar) {
            addEffect(22, laneEdges[6], 0, 0);
            showScorebar = true;
            return;
        }
        // Random effect for the farthest segment, chosen by its mode
        if (modes[6] == 0 || modes[6] == 3) {
            // nextInt() % 30 ranges over -29..29, and negative rolls match no case. Math.abs after
            // the modulo keeps offsets in 0..29.
            roll = random.nextInt() % 30;
            if ((roll == 0 || roll == 20) && modes[6] != 3) {
                addEffect(1, laneEdges[6], Math.abs(random.nextInt() % 30), 0);
                return;
            }
            if ((roll == 1 || roll == 21) && modes[6] != 3) {
                addEffect(1, laneEdges[6], Math.abs(random.nextInt() % 30), 1);
                return;
            }
            if (roll == 2) {
                addEffect(3, laneEdges[6], Math.abs(random.nextInt() % 30), 0);
                return;
            }
            if (roll == 3) {
                addEffect(3, laneEdges[6], Math.abs(random.nextInt() % 30), 1);
                return;
            }
            if (roll == 4 || roll == 14) {
                addEffect(6, laneEdges[6], Math.abs(random.nextInt() % 30), 0);
                return;
            }
            if (roll == 5) {
                addEffect(6, laneEdges[6], Math.abs(random.nextInt() % 30), 1);
                return;
            }
            if (roll == 10) {
                addEffect(8, laneEdges[6], Math.abs(random.nextInt() % 30), 0);
                return;
            }
            if (roll == 11 || roll == 15) {
                addEffect(8, laneEdges[6], Math.abs(random.nextInt() % 30), 1);
                return;
            }
            if (roll == 6 || roll == 7) {
                addEffect(7, laneEdges[6], Math.abs(random.nextInt() % 30), 0);
                return;
            }
            if (roll == 8 || roll == 9) {
                addEffect(7, laneEdges[6], Math.abs(random.nextInt() % 30), 1);
                return;
            }
            // Phases 2 and 3 return here, so later checks apply only to the other phases.
            if (gameState.phaseAt(players[prefs.order[playerIndex]].position) == 3
                    || gameState.phaseAt(players[prefs.order[playerIndex]].position) == 2) {
                if (roll > 27) {
                    addEffect(9 + Math.abs(random.nextInt() % 6), laneEdges[6], Math.abs(random.nextInt() % 5), 0);
                    return;
                }
                if (roll > 25) {
                    addEffect(9+Math.abs(random.nextInt()%6), laneEdges[6], Math.abs(random.nextInt()%5), 1);
                    return;
                }
                return;
            }
            if (gameState.phaseAt(players[prefs.order[playerIndex]].position) != 0
                    && gameState.phaseAt(players[prefs.order[playerIndex]].position) != 1) {
                if (roll == 11) {
                    addEffect(20, laneEdges[6], Math.abs(random.nextInt() % 30) + 22, 0);
                    return;
                }
                if (roll == 12) {
                    addEffect(20, laneEdges[6], Math.abs(random.nextInt() % 30) + 22, 1);
                    return;
                }
                return;
            }
            if (roll == 10 && !bonusShield) {
                addEffect(16, laneEdges[6], 0, 0);
                bonusShield = true;
                return;
            }
            return;
        }
        if (modes[6] == 1) {
            // The range is -49..49; 46..49 and 41..45 take the two branches at 311 and 315.
            roll = random.nextInt()%50;
            if (roll > 45) {
                addEffect(9+Math.abs(random.nextInt()%6), laneEdges[6], Math.abs(random.nextInt()%5), 0);
                return;
            }
            if (roll > 40) {
                addEffect(9+Math.abs(random.nextInt()%6), laneEdges[6], Math.abs(random.nextInt()%5), 1);
                return;
            }
            if (roll == 0 || roll == 10) {
                addEffect(1, laneEdges[6], 30, 0);
                return;
            }
            if (roll == 1 || roll == 11) {
                addEffect(1, laneEdges[6], 30, 1);
                return;
            }
            if (roll == 3) {
                addEffect(19, laneEdges[6], 10, 1);
                return;
            }
            if (roll == 6) {
                addEffect(18, laneEdges[6], 10, 0);
                return;
            }
            return;
        }
        if (modes[6] != 2) {
            return;
        }
        roll = random.nextInt()%100;
        if (roll > 90) {
            addEffect(9+Math.abs(random.nextInt()%6), laneEdges[6], Math.abs(random.nextInt()%5), 0);
            return;
        }
        if (roll > 80) {
            addEffect(5, laneEdges[6], Math.abs(random.nextInt()%5), 1);
            return;
        }
        if (roll == 0 || roll == 10) {
            addEffect(1, laneEdges[6], 30, 0);
            return;
        }
        if (roll == 1 || roll == 11) {
            addEffect(1, laneEdges[6], 30, 1);
            return;
        }
        if (roll == 3) {
            addEffect(18, laneEdges[6], 10, 1);
            return;
        }
        if (roll == 6) {
            addEffect(19, laneEdges[6], 10, 0);
            return;
        }
        if (roll == 7) {
            addEffect(19, laneEdges[6], 10, 1);
        }
    }

    public final void updatePlayerState() {
        if (modes[0] == 3) {
            if (focusY == 0) {
                if (animFrame >= 4) {
                    if (animFrame == 7) {
                        animFrame = 0;
                    } else if (animFrame == 6) {
                        ++animFrame;
                    }
                } else {
                    ++animFrame;
                }
            } else if (animFrame >= 7) {
                if (animFrame == 3) {
                    animFrame = 0;
                } else if (animFrame == 2) {
                    ++animFrame;
                }
            } else {
                ++animFrame;
            }
        }
        // While the delay runs, mana is kept so the request is handled once it reaches zero.
        if (moveDelay != 0) {
            --moveDelay;
            return;
        }
        // Any value outside 0..3 means no request; -1 marks idle.
        if (mana < 0 || mana >= 4) {
            mana = -1;
            return;
        }
        // hasTarget is set when level is already at the limit for that direction. This method
        // never clears it, so once set, later requests do not change level.
        switch (mana) {
            case 0: {
                if (players[prefs.order[playerIndex]].level > 1) break;
                hasTarget = true;
                break;
            }
            case 1: {
                if (players[prefs.order[playerIndex]].level != 0) break;
                hasTarget = true;
                break;
            }
            case 2: {
                if (players[prefs.order[playerIndex]].level < 5) break;
                hasTarget = true;
                break;
            }
            case 3: {
                if (players[prefs.order[playerIndex]].level != 6) break;
                hasTarget = true;
            }
        }
        if (!hasTarget) {
            // Every request that passes costs 375 bonus. Codes 0 and 1 raise level up to 6; codes
            // 2 and 3 lower it down to 0.
            players[prefs.order[playerIndex]].bonus -= 375;
            switch (mana) {
                case 0:
                case 1: {
                    if (players[prefs.order[playerIndex]].level >= 6) break;
                    Unit unit = players[prefs.order[playerIndex]];
                    unit.level = unit.level + 1;
                    break;
                }
                case 2: 
                case 3: {
                    if (players[prefs.order[playerIndex]].level <= 0) break;
                    Unit unit = players[prefs.order[playerIndex]];
                    unit.level = unit.level - 1;
                }
            }
            // This centres seven slots below itemY[0]: itemY[0] 190 and restSpeed 10 give (190 -
            // 70) / 2 = 60, and level 3 gives 90.
            players[prefs.order[playerIndex]].slotP = (itemY[0] - GameConfig.restSpeeds[0] * 7) / 2 + GameConfig.restSpeeds[0] * players[prefs.order[playerIndex]].level;
        }
        mana = -1;
    }

    /**
     * Grade index 4 adds 1, 5 to 8 add 2, 1 subtracts 1, and 2, 3, 9 and 10 subtract 2; others
     * leave it. The offset moves only while power is positive.
     */
    public final void updateScrollOffset() {
        if (players[prefs.order[playerIndex]].computePower() > 0) {
            if (enemyX[enemyX.length - 1] == 4) {
                layout.offsetY = layout.offsetY + 1;
            } else if (enemyX[enemyX.length - 1] == 5 || enemyX[enemyX.length - 1] == 7
                    || enemyX[enemyX.length - 1] == 6 || enemyX[enemyX.length - 1] == 8) {
                layout.offsetY = layout.offsetY + 2;
            } else if (enemyX[enemyX.length - 1] == 1) {
                layout.offsetY = layout.offsetY - 1;
            } else if (enemyX[enemyX.length - 1] == 2 || enemyX[enemyX.length - 1] == 9
                    || enemyX[enemyX.length - 1] == 3 || enemyX[enemyX.length - 1] == 10) {
                layout.offsetY = layout.offsetY - 2;
            }
            // Java % keeps the sign, so a negative offset stays within minus width to 0.
            layout.offsetY %= this.images[1].getWidth();
        }
    }

    /**
     * This gives the same total as stepCount in spawnWave, with the same skip rule.
     */
    public final void sumRowWidths() {
        cursor = 0;
        for (int i = 0; i < 7; ++i) {
            if (GameData.terrainKind[enemyY[0]] == 2 && GameData.terrainKind[enemyY[i]] == 0) continue;
            cursor += GameConfig.staminaTables[GameData.terrainKind[enemyY[i]]][i];
        }
    }

    public final void initLevel() {
        // spawnWave indexes entries 0..6, so timeSteps must have at least 7 entries.
        this.enemyX = new int[GameConfig.timeSteps.length];
        this.enemyY = new int[GameConfig.timeSteps.length];
        this.enemyHp = new int[GameConfig.timeSteps.length];
        this.enemyType = new int[GameConfig.timeSteps.length];
        this.modes = new int[GameConfig.timeSteps.length];
        this.effectX = new Vector();
        this.effectY = new Vector();
        this.bullets = new Vector();
        this.effectKind = new Vector();
        this.effects = new Vector();
        for (int i = 0; i < this.enemyY.length; ++i) {
            this.enemyY[i] = 0;
            this.enemyX[i] = 0;
        }
        // baseHeight keeps this starting value; spawnWave overwrites isHover per wave.
        this.layout.isHover = this.canvasHeight - 50 - GameConfig.defaultSpeedA;
        this.baseHeight = this.layout.isHover;
        this.stepCount = 0;
        this.laneEdges = new int[7];
        for (int i = 0; i < 7; ++i) {
            if (GameData.terrainKind[this.enemyY[0]] == 2 && GameData.terrainKind[this.enemyY[i]] == 0) {
                this.laneEdges[i] = 0;
                continue;
            }
            this.stepCount += GameConfig.staminaTables[GameData.terrainKind[this.enemyY[i]]][i];
            this.laneEdges[i] = this.stepCount;
        }
        this.columnWidths = new int[this.stepCount];
        this.itemY = new int[this.stepCount];
        this.colors = new int[this.stepCount];
        this.cursorSlot = 8;
        // Clearing these flags lets each one-shot effect in spawnWave fire once per level.
        this.bossDone = false;
        this.bossDraw = false;
        this.scoreDraw = false;
        this.showScorebar = false;
        this.bonusShield = false;
        this.facing = 1;
        resetCounters();
    }

}
