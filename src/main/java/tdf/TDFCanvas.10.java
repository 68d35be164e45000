package tdf;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;

import unnamed.Palette;
import unnamed.GameState;
import unnamed.Unit;
import unnamed.GameData;
import unnamed.GameConfig;

public class TDFCanvas extends FullCanvas
        implements Runnable
{

    public String message = "";
    public boolean hasAppUrl = false;
    private TDFMidlet midlet;
    public String statusText = "";
    private Vector items;
    public static int defaultCount = GameConfig.presets[17][3];
    private boolean dirty3 = false;
    public int speed = 1;
    public int score;
    public int energy;
    public int ammo;
    public static int fontIndex = GameData.defaultFont;
    private Image[] iconImages;
    private long startTime = System.currentTimeMillis();
    private long elapsedMillis = 0L;
    public int frameDelay = 2000;
    public int countdown = frameDelay;
    public int canvasWidth;
    public boolean dirty;
    public int rowHeight = 22;
    public GameState gameState;
    public boolean dirty2 = false;
    public Unit players[];
    public int laneOrder[];
    public int history[];
    public boolean autoplay = false;
    public int barLeft;
    public int itemY[];
    public boolean canBuild;
    public boolean isSelling;
    public int barTop;
    public int barRight;
    public int barBottom;
    public int stepCount;
    public int laneEdges[];
    public int tickCount;
    public int mana;
    public int goldStep;
    public int bonusPhase;
    public int cursorX2;
    public int anchorY;
    public boolean isAutoPlay;
    public int cursor;
    public int animCounter;
    public int visibleRows;
    public int playerIndex;
    public int bonusCount;
    public int action;
    public int highScore;
    public int focusX;
    public boolean flagged;
    public boolean hasTarget;
    public int facing;
    public Random random = new Random();
    public TDFPref prefs;

    // Advances every rider by one tick: pacing of the computer riders, stage events for the player
    // and lane changes.
    public final void updateEnemies()
    {
        isAutoPlay = false;
        for(int i = 0; i < rowHeight; i++)
        {
            if(players[laneOrder[i]].totalTime < GameData.stageLengths[gameState.stage])
            {
                action = gameState.terrainAt(players[laneOrder[i]].position);
                if(laneOrder[i] != prefs.playerUnits[playerIndex])
                {
                    // The computer rider slows when its baseValue is above the terrain's stat,
                    // paces randomly when equal and speeds up when below.
                    if(players[laneOrder[i]].baseValue > players[laneOrder[i]].stats[action])
                        decreaseOffset(laneOrder[i], 1);
                    else
                    if(players[laneOrder[i]].baseValue >= players[laneOrder[i]].stats[action])
                    {
                        // In the last 20000 of the stage, computer riders attack at 1 in 10 rather
                        // than 1 in 30 and never take the random slow-downs. nextInt() may be
                        // negative, but a zero remainder still comes up about once per modulus.
                        if(GameData.stageLengths[gameState.stage] - players[laneOrder[i]].totalTime < 20000L)
                        {
                            if(players[laneOrder[i]].selected)
                            {
                                if(random.nextInt() % 15 == 0)
                                    players[laneOrder[i]].selected = false;
                                else
                                    increaseOffset(laneOrder[i], 1);
                            } else
                            if(random.nextInt() % 10 == 0)
                            {
                                increaseOffset(laneOrder[i], 3);
                                players[laneOrder[i]].selected = true;
                            }
                        } else
                        {
                            if(players[laneOrder[i]].selected)
                            {
                                if(random.nextInt() % 15 == 0)
                                    players[laneOrder[i]].selected = false;
                                else
                                    increaseOffset(laneOrder[i], 1);
                            } else
                            if(random.nextInt() % 30 == 0)
                            {
                                // The remainder lies in -2..2, so this adds 1 to 3.
                                increaseOffset(laneOrder[i], Math.abs(random.nextInt() % 3) + 1);
                                players[laneOrder[i]].selected = true;
                            }
                            if(players[laneOrder[i]].ready)
                            {
                                if(random.nextInt() % 10 == 0)
                                    players[laneOrder[i]].ready = false;
                                else
                                    decreaseOffset(laneOrder[i], 1);
                            } else
                            if(random.nextInt() % 50 == 0)
                            {
                                decreaseOffset(laneOrder[i], Math.abs(random.nextInt() % 3) + 1);
                                players[laneOrder[i]].ready = true;
                            }
                        }
                        // The last rider in laneOrder gets one extra increase each tick.
                        if(i == players.length - 1)
                            increaseOffset(laneOrder[i], 1);
                    } else
                    {
                        increaseOffset(laneOrder[i], 1);
                    }
                    // Between 80000 and 20000 before the stage end, an active rider whose kind
                    // matches the stage type (1→1, 2→2, 3→0) and who trails the player by more
                    // than 60 gets a baseValue one above the player's power. This happens only if
                    // the player's power has reached the rider's current baseValue.
                    if(GameData.stageLengths[gameState.stage] - players[laneOrder[i]].totalTime < 80000L && GameData.stageLengths[gameState.stage] - players[laneOrder[i]].totalTime > 20000L && players[laneOrder[i]].active && players[prefs.playerUnits[playerIndex]].totalTime - 60L > players[laneOrder[i]].totalTime && players[prefs.playerUnits[playerIndex]].computePower() >= players[laneOrder[i]].baseValue && (GameData.stageTypes[gameState.stage] == 1 && players[laneOrder[i]].kind == 1 || GameData.stageTypes[gameState.stage] == 2 && players[laneOrder[i]].kind == 2 || GameData.stageTypes[gameState.stage] == 3 && players[laneOrder[i]].kind == 0))
                        players[laneOrder[i]].baseValue = players[prefs.playerUnits[playerIndex]].computePower() + 1;
                } else
                {
                    if(players[laneOrder[i]].baseValue > players[laneOrder[i]].stats[action])
                        decreaseOffset(prefs.playerUnits[playerIndex], 1);
                    else
                    if(players[laneOrder[i]].baseValue < players[laneOrder[i]].stats[action])
                        increaseOffset(prefs.playerUnits[playerIndex], 1);
                    updateUnit(prefs.playerUnits[playerIndex]);
                    // A stage event fires once the player passes the next event's position, and
                    // only while no banner is up (mana -1). Its code minus 7 becomes the banner
                    // id. For ids below 4, every other rider is sent to level 0–1 (id 0–1) or 5–6
                    // (id 2–3).
                    if(players[prefs.playerUnits[playerIndex]].eventIndex < gameState.events.size() && players[prefs.playerUnits[playerIndex]].totalTime > ((Palette)gameState.events.elementAt(players[prefs.playerUnits[playerIndex]].eventIndex)).position && mana == -1)
                    {
                        mana = ((Palette)gameState.events.elementAt(players[prefs.playerUnits[playerIndex]].eventIndex)).code - 7;
                        cursorX2 = 200;
                        players[prefs.playerUnits[playerIndex]].eventIndex++;
                        hasTarget = false;
                        if(mana < 4)
                        {
                            for(int j = 0; j < players.length; j++)
                                if(j != prefs.playerUnits[playerIndex])
                                {
                                    if(mana < 2)
                                        players[j].level = Math.abs(random.nextInt() % 2);
                                    else
                                        players[j].level = 5 + Math.abs(random.nextInt() % 2);
                                }

                        }
                    }
                    // The flag banner opens 500 before flagDistances * 100. Once that point is
                    // passed, flagged keeps it from opening again.
                    if(mana == 4 && players[prefs.playerUnits[playerIndex]].totalTime > GameData.flagDistances[gameState.stage] * 100)
                    {
                        flagged = true;
                        cursorX2 = 0;
                        mana = -1;
                    } else
                    if(players[prefs.playerUnits[playerIndex]].totalTime > GameData.flagDistances[gameState.stage] * 100 - 500 && !flagged && mana == -1)
                    {
                        mana = 4;
                        cursorX2 = 200;
                        playMusic(2);
                    }
                    // sprintTable[stage][0] is the number of sprints, and entry goldStep + 1 is
                    // the next sprint position in hundreds. For example, an entry of 300 pays out
                    // past time 30000, and its banner (mana 5) opens at 28000. Awards go to the
                    // first sprintAwards.length riders in laneOrder.
                    if(goldStep < GameData.sprintTable[gameState.stage][0] && mana == 5 && players[prefs.playerUnits[playerIndex]].totalTime > GameData.sprintTable[gameState.stage][goldStep + 1] * 100)
                    {
                        cursorX2 = 0;
                        for(int k = 0; k < GameData.sprintAwards.length; k++)
                        {
                            players[laneOrder[k]].sprintPoints += GameData.sprintAwards[k];
                            // Season totals in prefs are only credited when playerIndex is 0, so
                            // the same stage never adds to them twice.
                            if(playerIndex == 0)
                                prefs.sprintTotals[laneOrder[k]] += GameData.sprintAwards[k];
                            if(laneOrder[k] == prefs.playerUnits[playerIndex])
                                playMusic(1);
                        }

                        goldStep++;
                    } else
                    if(goldStep < GameData.sprintTable[gameState.stage][0] && players[prefs.playerUnits[playerIndex]].totalTime > GameData.sprintTable[gameState.stage][goldStep + 1] * 100 - 2000 && mana == -1)
                    {
                        mana = 5;
                        cursorX2 = 200;
                    }
                    // climbTable[stage] holds a count at index 0, then pairs from index 1: a
                    // position at 2*k+1 and a category at 2*k+2. For example, bonusPhase 1 reads
                    // its position from index 3 and its category from index 4. The award row is
                    // climbAwards[category - 1]: element 0 is the number of places paid and
                    // elements 1.. are the points. mana 8 stays up until the point is passed.
                    if(bonusPhase < GameData.climbTable[gameState.stage][0] && mana == 8 && players[prefs.playerUnits[playerIndex]].totalTime > GameData.climbTable[gameState.stage][2 * bonusPhase + 1] * 100)
                    {
                        cursorX2 = 0;
                        for(int l = 0; l < GameData.climbAwards[GameData.climbTable[gameState.stage][2 * bonusPhase + 2] - 1][0]; l++)
                        {
                            players[laneOrder[l]].climbPoints += GameData.climbAwards[GameData.climbTable[gameState.stage][2 * bonusPhase + 2] - 1][l + 1];
                            if(playerIndex == 0)
                                prefs.climbTotals[laneOrder[l]] += GameData.climbAwards[GameData.climbTable[gameState.stage][2 * bonusPhase + 2] - 1][l + 1];
                            if(laneOrder[l] == prefs.playerUnits[playerIndex])
                                playMusic(1);
                        }

                        bonusPhase++;
                    } else
                    if(bonusPhase < GameData.climbTable[gameState.stage][0] && players[prefs.playerUnits[playerIndex]].totalTime > GameData.climbTable[gameState.stage][2 * bonusPhase + 1] * 100 - 2000 && mana == -1)
                    {
                        mana = 8;
                        cursorX2 = 200;
                    }
                    // A player left in state -1 is restarted as soon as it has power again.
                    if(players[prefs.playerUnits[playerIndex]].state == -1 && players[prefs.playerUnits[playerIndex]].computePower() > 0)
                        players[prefs.playerUnits[playerIndex]].prepare();
                    if(players[laneOrder[players.length - 2]].dead && players[prefs.playerUnits[playerIndex]].startTime - players[laneOrder[players.length - 2]].startTime > 30L)
                    {
                        dirty2 = false;
                        loadLevelImages(0, 29);
                    }
                }
                // Terrain 2 and 3 force an attack. On 5 and 6 a rider rests unless its power beats
                // the terrain's stat. On 0, 1 and 4 it returns to the prepared state.
                switch(action)
                {
                default:
                    break;

                case 2:
                case 3:
                    if(!players[laneOrder[i]].isAttacking())
                        players[laneOrder[i]].attack();
                    break;

                case 5:
                case 6:
                    if(players[laneOrder[i]].computePower() > players[laneOrder[i]].stats[action])
                    {
                        if(players[laneOrder[i]].isAttacking() || players[laneOrder[i]].isResting())
                            players[laneOrder[i]].prepare();
                    } else
                    {
                        players[laneOrder[i]].rest();
                    }
                    break;

                case 0:
                case 1:
                case 4:
                    if(players[laneOrder[i]].isAttacking() || players[laneOrder[i]].isResting())
                        players[laneOrder[i]].prepare();
                    break;
                }
                // Overlap blocking applies only to stage types other than 0, and only to riders
                // with someone ahead in laneOrder.
                if(i > 0 && GameData.stageTypes[gameState.stage] != 0)
                    resolveOverlap(i);
                if(players[laneOrder[i]].state != -1)
                    players[laneOrder[i]].advance();
                players[laneOrder[i]].startTime = elapsedMillis / 1000L;
                // While the leading rider's time is still negative, the clock reference keeps
                // being reset to now.
                if(players[laneOrder[0]].totalTime < 0L)
                    startTime = System.currentTimeMillis();
            } else
            {
                players[laneOrder[i]].dead = true;
                if(players[laneOrder[i]].totalTime > GameData.stageLengths[gameState.stage] + 2000)
                    players[laneOrder[i]].reset();
                else
                if(players[laneOrder[i]].totalTime > GameData.stageLengths[gameState.stage] + 1500)
                    players[laneOrder[i]].rest();
                if(players[laneOrder[i]].state != -1)
                    players[laneOrder[i]].advance();
                if(players[prefs.playerUnits[playerIndex]].totalTime > GameData.stageLengths[gameState.stage] + 1500)
                {
                    dirty2 = false;
                    isAutoPlay = true;
                }
            }
            // One tick may cross several segments, so this loop steps position until totalTime
            // lies inside the current segment.
            for(; players[laneOrder[i]].totalTime > gameState.segmentEnd(players[laneOrder[i]].position); players[laneOrder[i]].position++);
        }

        // Lane changes run as a second pass after every rider has moved. The first rider in the
        // order is never nudged, because nudgeLane reads the rider at i - 1.
        for(int i = 0; i < rowHeight; i++)
            if(laneOrder[i] != prefs.playerUnits[playerIndex])
                if(players[laneOrder[i]].hidden)
                    settleLane(i);
                else
                if(i > 0 && Math.abs(random.nextInt() % 22) == 0)
                    nudgeLane(i);

        // The round is processed only after both passes, so every rider's state is final for this
        // tick.
        if(isAutoPlay)
        {
            processRound();
            autoplay = true;
            loadLevelImages(0, 21);
        }
    }

    public final void resolveOverlap(int i)
    {
        for(int j = 0; j < i; j++)
        {
            // Both flags are cleared on every pass and set only just before the break. What is
            // left afterwards reflects only the first blocking rider ahead on the same level, or
            // nothing at all.
            players[laneOrder[i]].hidden = false;
            players[laneOrder[i]].skipped = false;
            if(players[laneOrder[j]].level != players[laneOrder[i]].level)
                continue;
            // A rider catches the rider ahead when its time plus its power plus 20 reaches that
            // rider's time. A faster rider then has its baseValue capped at the leader's power. It
            // is marked hidden, so the second pass moves it aside, one time in ten or while it is
            // still more than 5 faster.
            if(players[laneOrder[i]].totalTime + players[laneOrder[i]].computePower() + 20L >= players[laneOrder[j]].totalTime)
            {
                players[laneOrder[i]].skipped = true;
                if(players[laneOrder[i]].computePower() > players[laneOrder[j]].computePower())
                {
                    players[laneOrder[i]].baseValue = players[laneOrder[j]].computePower();
                    players[laneOrder[i]].bonus = (players[laneOrder[j]].computePower() - players[laneOrder[i]].baseValue) / 25;
                    if(Math.abs(random.nextInt() % 10) == 0 || players[laneOrder[i]].computePower() > players[laneOrder[j]].computePower() + 5)
                    {
                        players[laneOrder[i]].hidden = true;
                        players[laneOrder[i]].skipped = true;
                    }
                }
                break;
            }
            // Only the player gets this warning, and only with no banner showing. The window is
            // wider (power + 40) than the blocking test above.
            if(mana == -1 && laneOrder[i] == prefs.playerUnits[playerIndex] && players[laneOrder[i]].totalTime + players[laneOrder[i]].computePower() + 40L >= players[laneOrder[j]].totalTime)
            {
                mana = 6;
                cursorX2 = 5;
            }
        }

    }

    public final void moveLaneUp()
    {
        if(players[prefs.playerUnits[playerIndex]].level > 0)
        {
            // Levels run 0..6. On stage types other than 0, a move is refused while any rider in
            // the target lane is within 20 time units.
            if(GameData.stageTypes[gameState.stage] != 0)
            {
                for(int i = 0; i < players.length; i++)
                    if(players[i].level == players[prefs.playerUnits[playerIndex]].level - 1 && Math.abs(players[i].totalTime - players[prefs.playerUnits[playerIndex]].totalTime) <= 20L)
                        return;

            }
            players[prefs.playerUnits[playerIndex]].level--;
        }
    }

    public final void moveLaneDown()
    {
        if(players[prefs.playerUnits[playerIndex]].level < 6)
        {
            if(GameData.stageTypes[gameState.stage] != 0)
            {
                for(int i = 0; i < players.length; i++)
                    if(players[i].level == players[prefs.playerUnits[playerIndex]].level + 1 && Math.abs(players[i].totalTime - players[prefs.playerUnits[playerIndex]].totalTime) <= 20L)
                        return;

            }
            players[prefs.playerUnits[playerIndex]].level++;
        }
    }

    public final void settleLane(int i)
    {
        // canBuild means the lane above (level + 1) is free within 20 time units, and isSelling
        // means the lane below is free. Riders at level 3 or lower try to go up first, and higher
        // ones try to go down first.
        canBuild = true;
        isSelling = true;
        for(int j = 0; j < players.length; j++)
            if(j != i && Math.abs(players[laneOrder[j]].totalTime - players[laneOrder[i]].totalTime) <= 20L)
            {
                if(players[laneOrder[j]].level == players[laneOrder[i]].level - 1)
                    isSelling = false;
                if(players[laneOrder[j]].level == players[laneOrder[i]].level + 1)
                    canBuild = false;
            }

        if(players[laneOrder[i]].level <= 3)
        {
            if(canBuild && players[laneOrder[i]].level < 6)
                players[laneOrder[i]].level++;
            else
            if(isSelling && players[laneOrder[i]].level > 0)
                players[laneOrder[i]].level--;
        } else
        if(isSelling && players[laneOrder[i]].level > 0)
            players[laneOrder[i]].level--;
        else
        if(canBuild && players[laneOrder[i]].level < 6)
            players[laneOrder[i]].level++;
    }

    public final void nudgeLane(int i)
    {
        canBuild = true;
        isSelling = true;
        for(int j = 0; j < players.length; j++)
            if(j != i && Math.abs(players[laneOrder[j]].totalTime - players[laneOrder[i]].totalTime) <= 20L)
            {
                if(players[laneOrder[j]].level == players[laneOrder[i]].level - 1)
                    isSelling = false;
                if(players[laneOrder[j]].level == players[laneOrder[i]].level + 1)
                    canBuild = false;
            }

        // The rider steps one level towards the rider ahead of it, and only into a free lane.
        if(players[laneOrder[i]].level < players[laneOrder[i - 1]].level)
        {
            if(canBuild)
                players[laneOrder[i]].level++;
        } else
        if(players[laneOrder[i]].level > players[laneOrder[i - 1]].level && isSelling)
            players[laneOrder[i]].level--;
    }

    // Maps each rider's gap to the player onto a screen row and eases its lateral position
    // towards its lane.
    public final void layoutEnemies()
    {
        // Any exception abandons the rest of this frame's layout, and the next call starts over.
        try
        {
            for(int i = 0; i < rowHeight; i++)
                if(i != prefs.playerUnits[playerIndex])
                {
                    // counter -2 marks the rider as off screen unless a band below claims it.
                    players[i].counter = -2;
                    players[i].gap = (int)(players[i].totalTime - players[prefs.playerUnits[playerIndex]].totalTime);
                    // A rider is drawn when 0 <= gap < distanceSteps[bonusCount - 1]. The first
                    // band j with gap < distanceSteps[j] sets counter. row is interpolated between
                    // laneEdges[j - 1] and laneEdges[j]. For example, in band 0 with
                    // distanceSteps[0] = 100 and laneEdges[0] = 40, a gap of 50 gives row 20.
                    if(players[i].gap >= 0 && players[i].gap < GameConfig.distanceSteps[bonusCount - 1])
                    {
                        for(int j = 0; j < 7; j++)
                            if(players[i].gap < GameConfig.distanceSteps[j])
                            {
                                players[i].counter = j;
                                if(j == 0)
                                    players[i].row = players[i].gap * laneEdges[j] / GameConfig.distanceSteps[j];
                                else
                                    players[i].row = laneEdges[j - 1] + ((players[i].gap - GameConfig.distanceSteps[j - 1]) * (laneEdges[j] - laneEdges[j - 1])) / GameConfig.timeSteps[j];
                                // laneY -1 means not yet placed, so the rider snaps into place.
                                // The target centres seven lanes of width restSpeeds[c] in
                                // itemY[row] and picks the lane by level. For example, with itemY
                                // 100 and width 10: (100 - 70) / 2 = 15, and level 3 gives 45.
                                if(players[i].laneY == -1)
                                    players[i].laneY = (itemY[players[i].row] - 7 * GameConfig.restSpeeds[players[i].counter]) / 2 + GameConfig.restSpeeds[players[i].counter] * players[i].level;
                                else
                                {
                                    highScore = (itemY[players[i].row] - 7 * GameConfig.restSpeeds[players[i].counter]) / 2 + GameConfig.restSpeeds[players[i].counter] * players[i].level;
                                    if(highScore - players[i].laneY > 0)
                                    {
                                        // The rider eases by a quarter lane width per frame and is
                                        // clamped so it never overshoots the target.
                                        players[i].laneY += GameConfig.restSpeeds[players[i].counter] / 4;
                                        if(highScore - players[i].laneY < 0)
                                            players[i].laneY = highScore;
                                    } else
                                    if(highScore - players[i].laneY < 0)
                                    {
                                        players[i].laneY -= GameConfig.restSpeeds[players[i].counter] / 4;
                                        if(highScore - players[i].laneY > 0)
                                            players[i].laneY = highScore;
                                    }
                                    // laneY is kept at least one lane width inside the row.
                                    if(players[i].laneY > itemY[players[i].row] - GameConfig.restSpeeds[players[i].counter])
                                        players[i].laneY = itemY[players[i].row] - GameConfig.restSpeeds[players[i].counter];
                                }
                                // Setting j to 7 ends the band search at the first match.
                                j = 7;
                            }

                    } else
                    if(players[i].gap < 0 && -players[i].gap < GameConfig.timeSteps[0] * 2)
                    {
                        players[i].counter = -1;
                        players[i].row = players[i].gap * laneEdges[0] / GameConfig.distanceSteps[0];
                        if(players[i].laneY == -1)
                            players[i].laneY = (itemY[0] - 7 * GameConfig.restSpeeds[0]) / 2 + GameConfig.restSpeeds[0] * players[i].level;
                        else
                        {
                            highScore = (itemY[0] - 7 * GameConfig.restSpeeds[0]) / 2 + GameConfig.restSpeeds[0] * players[i].level;
                            if(highScore - players[i].laneY > 0)
                            {
                                players[i].laneY += GameConfig.restSpeeds[0] / 4;
                                if(highScore - players[i].laneY < 0)
                                    players[i].laneY = highScore;
                            } else
                            if(highScore - players[i].laneY < 0)
                            {
                                players[i].laneY -= GameConfig.restSpeeds[0] / 4;
                                if(highScore - players[i].laneY > 0)
                                    players[i].laneY = highScore;
                            }
                        }
                    }
                } else
                if(players[prefs.playerUnits[playerIndex]].laneY == -1)
                    players[prefs.playerUnits[playerIndex]].laneY = (itemY[0] - 7 * GameConfig.restSpeeds[0]) / 2 + GameConfig.restSpeeds[0] * players[prefs.playerUnits[playerIndex]].level;
                else
                {
                    highScore = (itemY[0] - 7 * GameConfig.restSpeeds[0]) / 2 + GameConfig.restSpeeds[0] * players[prefs.playerUnits[playerIndex]].level;
                    if(highScore - players[prefs.playerUnits[playerIndex]].laneY > 0)
                    {
                        players[prefs.playerUnits[playerIndex]].laneY += GameConfig.restSpeeds[0] / 4;
                        if(highScore - players[prefs.playerUnits[playerIndex]].laneY < 0)
                            players[prefs.playerUnits[playerIndex]].laneY = highScore;
                    } else
                    if(highScore - players[prefs.playerUnits[playerIndex]].laneY < 0)
                    {
                        players[prefs.playerUnits[playerIndex]].laneY -= GameConfig.restSpeeds[0] / 4;
                        if(highScore - players[prefs.playerUnits[playerIndex]].laneY > 0)
                            players[prefs.playerUnits[playerIndex]].laneY = highScore;
                    }
                }

            // Ranks are only reassigned while the player is still racing.
            if(!players[prefs.playerUnits[playerIndex]].dead)
                assignRanksByPosition();
            // Facing follows the direction of the player's last horizontal move and is unchanged
            // when it did not move.
            if(focusX < players[prefs.playerUnits[playerIndex]].screenX)
                facing = 1;
            else
            if(focusX > players[prefs.playerUnits[playerIndex]].screenX)
                facing = 0;
            focusX = players[prefs.playerUnits[playerIndex]].screenX;
            // animCounter cycles 15 down to 0.
            if(animCounter > 0)
                animCounter--;
            else
                animCounter = 0xf;
        }
        catch(Exception ignored) { }
    }

}
