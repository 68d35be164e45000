package tdf;

import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

import unnamed.GameState;
import unnamed.Unit;
import unnamed.GameData;
import unnamed.GameConfig;

public class TDFCanvas extends FullCanvas implements Runnable {

    public String message = "";
    public int stage = 1;
    public int selection;
    private Image[] tactics;
    private long startTime2 = System.currentTimeMillis();
    public int rowH = 22; // cantidad de unidades
    public GameState gameState;
    public boolean dirty2 = false;
    public Unit[] player;
    public int[] orderInit;
    public int[] order;
    public int[] topScores;
    public int[] enemyTypes;
    public int[] modes;
    public int selectedMode;
    public int scrollOffset;
    public int option;
    public int finishCounter;
    public int cursorPos;
    public int cursorPos2;
    public int countdown;
    public int zoneBonus;
    public int playerIndex;
    public int action;
    public int hoverIndex = 0;
    public int drawCursor;
    public int countRanking;
    public int itemType;
    public int focusOwner;
    public boolean drawFlag;
    public boolean isDefeated;
    public Random random = new Random();
    public TDFPref pref;

    /**
     * Allocates the units for this round. A saved game for playerIndex 0 keeps the pref arrays as
     * stored. A new game for playerIndex 0 rebuilds them with identity order and zero scores.
     * Other indexes never touch those pref arrays.
     */
    public final void initUnits() {

        if (pref.hasSave && playerIndex == 0) {

            player = new Unit[rowH];

            orderInit = new int[rowH];


            order = new int[rowH];
            topScores = new int[rowH];

            for (int i = 0; i < rowH; i++) {
                player[i] = new Unit(i);
            }

            // resta un punto a los stats 1 a 3 de la unidad del jugador



            if (pref.levelCounts[playerIndex] > 0) {
                // One level gives stats 1 to 3 a -1. Two or more levels give stats 0 to 3 a
                // further -1, so levelCounts 2 leaves stat 0 at -1 and stats 1 to 3 at -2.
                player[pref.playerSlots[playerIndex]].stats[1] = player[pref.playerSlots[playerIndex]].stats[1] - 1;
                player[pref.playerSlots[playerIndex]].stats[2] = player[pref.playerSlots[playerIndex]].stats[2] - 1;
                player[pref.playerSlots[playerIndex]].stats[3] = player[pref.playerSlots[playerIndex]].stats[3] - 1;
            }


            if (pref.levelCounts[playerIndex] > 1) {
                // a partir del segundo nivel se resta un punto mas a los stats 0 a 3
                player[pref.playerSlots[playerIndex]].stats[0] = player[pref.playerSlots[playerIndex]].stats[0] - 1;
                player[pref.playerSlots[playerIndex]].stats[1] = player[pref.playerSlots[playerIndex]].stats[1] - 1;
                player[pref.playerSlots[playerIndex]].stats[2] = player[pref.playerSlots[playerIndex]].stats[2] - 1;
                player[pref.playerSlots[playerIndex]].stats[3] = player[pref.playerSlots[playerIndex]].stats[3] - 1;
            }
        } else if (playerIndex == 0) {
            player = new Unit[rowH];
            orderInit = new int[rowH];
            pref.order = new int[rowH];
            order = new int[rowH];
            pref.levelOrder = new int[rowH];
            topScores = new int[rowH];

            pref.topScores2 = new int[rowH];           

            // On a new game, the player's slot goes back to its initial slot before the penalty
            // below uses it.
            pref.playerSlots[playerIndex] = pref.initialSlots[playerIndex];

            pref.topScores = new long[rowH];
            pref.cont2 = new boolean[rowH];
            pref.capa = new boolean[rowH];
            pref.recibioMoral = new boolean[rowH];
            pref.countMoral = new int[rowH];
            pref.score1 = new int[rowH];
            pref.index2 = new int[rowH];

            for (int i = 0; i < rowH; i++) {
                player[i] = new Unit(i);
                pref.topScores[i] = 0;
                pref.order[i] = i;
                pref.topScores2[i] = i;
                pref.levelOrder[i] = i;
            }

            // resta un punto a los stats 1 a 3 de la unidad del jugador

            if (pref.levelCounts[playerIndex] > 0) {
                player[pref.playerSlots[playerIndex]].stats[1] = player[pref.playerSlots[playerIndex]].stats[1] - 1;
                player[pref.playerSlots[playerIndex]].stats[2] = player[pref.playerSlots[playerIndex]].stats[2] - 1;
                player[pref.playerSlots[playerIndex]].stats[3] = player[pref.playerSlots[playerIndex]].stats[3] - 1;
            }

            if (pref.levelCounts[playerIndex] > 1) {
            // a partir del segundo nivel se resta un punto mas a los stats 0 a 3
            player[pref.playerSlots[playerIndex]].stats[0] = player[pref.playerSlots[playerIndex]].stats[0] - 1;
            player[pref.playerSlots[playerIndex]].stats[1] = player[pref.playerSlots[playerIndex]].stats[1] - 1;
            player[pref.playerSlots[playerIndex]].stats[2] = player[pref.playerSlots[playerIndex]].stats[2] - 1;
            player[pref.playerSlots[playerIndex]].stats[3] = player[pref.playerSlots[playerIndex]].stats[3] - 1;
            }

        } else {
            pref.playerSlots[playerIndex] = pref.initialSlots[playerIndex];
            player = new Unit[rowH];
            orderInit = new int[rowH];
            order = new int[rowH];
            topScores = new int[rowH];
            for (int i = 0; i < rowH; i++) {
                player[i] = new Unit(i);
            }

            // resta un punto a los stats 1 a 3 de la unidad del jugador
            if (pref.levelCounts[playerIndex] > 0) {
                player[pref.playerSlots[playerIndex]].stats[1] = player[pref.playerSlots[playerIndex]].stats[1] - 1;
                player[pref.playerSlots[playerIndex]].stats[2] = player[pref.playerSlots[playerIndex]].stats[2] - 1;
                player[pref.playerSlots[playerIndex]].stats[3] = player[pref.playerSlots[playerIndex]].stats[3] - 1;
            }

            if (pref.levelCounts[playerIndex] > 1) {
            // a partir del segundo nivel se resta un punto mas a los stats 0 a 3
            player[pref.playerSlots[playerIndex]].stats[0] = player[pref.playerSlots[playerIndex]].stats[0] - 1;
            player[pref.playerSlots[playerIndex]].stats[1] = player[pref.playerSlots[playerIndex]].stats[1] - 1;
            player[pref.playerSlots[playerIndex]].stats[2] = player[pref.playerSlots[playerIndex]].stats[2] - 1;
            player[pref.playerSlots[playerIndex]].stats[3] = player[pref.playerSlots[playerIndex]].stats[3] - 1;
            }
        }
    }

    /**
     * Needs initUnits first. For playerIndex 0, pref.order, pref.levelOrder and pref.topScores2
     * must hold at least rowH entries.
     */
    public final void resetUnits() {

        for (int i = 0; i < rowH; i++) {


            if (playerIndex == 0) {
                orderInit[i] = pref.order[i];
                order[i] = pref.levelOrder[i];
                topScores[i] = pref.topScores2[i];
            } else {
                orderInit[i] = i;
            }

            // Lines 167 to 180 address units through orderInit[i], while the rest of the loop uses
            // player[i] directly. Level cycles 0 to 6, so index 15 gets level 1.
            player[orderInit[i]].level = i % 7;
            player[orderInit[i]].position = -1;

            if (i >= 0 && i < 7) {
                // Each block of 7 positions gets one start time, less 2000. The first 7 use
                // startTimes[3] and later blocks use lower indexes. With rowH 22, the last block
                // holds only position 21.
                player[orderInit[i]].totalTime = GameConfig.startTimes[3] - 2000;
            }
            if (i >= 7 && i < 14) {
                player[orderInit[i]].totalTime = GameConfig.startTimes[2] - 2000;
            }
            if (i >= 14 && i < 21) {
                player[orderInit[i]].totalTime = GameConfig.startTimes[1] - 2000;
            }
            if (i >= 21 && i < 28) {
                player[orderInit[i]].totalTime = GameConfig.startTimes[0] - 2000;
            }

            // This runs before the stats are reloaded from GameData.unitStats below. baseValue
            // therefore keeps stats[0] as initUnits left it, including the level penalties. Moving
            // it after the reload would drop those penalties from the base.
            player[i].baseValue = player[i].stats[0];



            player[i].startTime = 0;
            player[i].dead = false;

            player[i].bonus = 0;
            player[i].morale = 100;
            player[i].tier = 0;

            player[i].lane = i % 5;

            player[i].grid = gameState;
            player[i].selected = false;
            player[i].ready = false;
            player[i].slotJ = 0;
            player[i].progress = 0;

            player[i].slotJ = 0;

            player[i].lastTime = 0;
            player[i].counter = 0;


            // ======================================================
            // INICIO DE PARTIDA: REINICIA STATS
            // ======================================================

            for (int ii = 0; ii < player[i].stats.length; ii++) {
                player[i].stats[ii] = GameData.unitStats[player[i].kind][ii];
            }


            // ===============================
            // STATS EXTRA DE LOS RIVALES SEGUN EL MODO
            // ===============================
            if (i != pref.playerSlots[playerIndex]) {

                // The bonuses for each mode apply only to rivals. The player's own slot is skipped
                // by the check above.
                if (GameData.gameModes[gameState.mode] == 1) {

                    if (player[i].kind == 1) {
                        player[i].stats[0]++;
                        player[i].stats[1] = player[i].stats[1] + 2;
                        player[i].stats[4] = player[i].stats[4] + 2;
                    } else if (player[i].kind == 2) {
                        player[i].stats[2]++;
                        player[i].stats[4] = player[i].stats[4] + 1;
                    }

                } else if (GameData.gameModes[gameState.mode] == 0) {
                    // segun la clase suma stats
                    if (player[i].kind == 2)
                    {
                        player[i].stats[0]++;
                    } else if (player[i].kind == 1) {
                        player[i].stats[0] = player[i].stats[0] + 2;
                        player[i].stats[1] = player[i].stats[1] + 2;
                        player[i].stats[2] = player[i].stats[2] + 2;
                    }
                }
                else if (GameData.gameModes[gameState.mode] == 3) {

                    if (player[i].kind == 0) {
                        player[i].stats[3] = player[i].stats[3] + 2;
                        player[i].stats[2] = player[i].stats[2] + 1;
                        player[i].stats[1] = player[i].stats[1] + 1;
                    }
                } else if (GameData.gameModes[gameState.mode] == 2) {

                    if (player[i].kind == 0) {
                        player[i].stats[3]++;
                        player[i].stats[2]++;
                    }
                    if (player[i].kind == 2) {
                        player[i].stats[4]++;
                        player[i].stats[1] = player[i].stats[1] + 1;
                        player[i].stats[2] = player[i].stats[2] + 1;
                        player[i].stats[3]++;
                    }
                }

                // After this, active is true only for rivals that received the random upgrade.
                player[i].active = false;
                // mejora aleatoria con probabilidad 1 de 4; segura para ciertas unidades segun el modo
                int optim = 4;
                if ((GameData.gameModes[gameState.mode] == 1 && player[orderInit[i]].index == 14)
                    || (GameData.gameModes[gameState.mode] == 2 && player[orderInit[i]].index == 13)
                    || (GameData.gameModes[gameState.mode] == 3 && player[orderInit[i]].index == 1)) {
                    optim = 1;
                }

                // nextInt() can be negative, but x % 4 is still 0 exactly for multiples of 4, so
                // the chance stays about 1 in 4. With optim 1, x % 1 is always 0, so the upgrade
                // always happens.
                if (random.nextInt() % optim == 0) {

                    if (player[i].kind == 0) {

                        player[i].stats[3]++;
                    } else if (player[i].kind == 1) {

                        player[i].stats[1]++;
                    } else if (player[i].kind == 2) {

                        player[i].stats[2]++;

                        player[i].stats[5]++;
                    }
                    player[i].active = true;
                }
            }
            player[i].slotD = 0;
            player[i].slotC = 0;
        }

        // focusOwner takes the player's rank as it stands after the reset.
        focusOwner = player[pref.playerSlots[playerIndex]].slotB;
    }

    public final void resetCounters() {
        drawFlag = false;
        isDefeated = true;
        scrollOffset = 0;
        option = 0;
    }

    public final void refreshUnits() {

        // startTime2 restarts here, so any time measured from it begins after the units are
        // prepared.
        dirty2 = true;
        for (int i = 0; i < rowH; i++) {
            player[i].prepare();
        }

        startTime2 = System.currentTimeMillis();
    }

    /**
     * Bubble sort, putting the largest totalTime first. The strict comparison keeps ties in their
     * current order. Dead units are skipped when ranks are given, so they keep their old slotB and
     * leave a gap in the numbering 1 to rowH.
     */
    public final void assignRanksByPosition() {
        int n = orderInit.length;
        while (n > 1) {
            --n;
            for (int j = 0; j < n; ++j) {
                if (player[orderInit[j]].totalTime
                    < player[orderInit[j + 1]].totalTime) {
                    int g3 = orderInit[j];
                    orderInit[j] = orderInit[j + 1];
                    orderInit[j + 1] = g3;
                }
            }
        }
        for (int ii = 0; ii < rowH; ii++) {

            if (!player[orderInit[ii]].dead) {

                player[orderInit[ii]].slotB = ii + 1;
            }
        }
    }

    /**
     * Sorts by smallest startTime first, and on equal startTime the larger totalTime goes first.
     * Every unit gets a rank, dead ones included.
     */
    public final void assignRanksByScore() {
        int n = orderInit.length;
        while (n > 1) {

            --n;
            for (int j = 0; j < n; ++j) {
                if (player[orderInit[j]].startTime
                    > player[orderInit[j + 1]].startTime
                    || (player[orderInit[j]].startTime
                    == player[orderInit[j + 1]].startTime
                    && player[orderInit[j]].totalTime
                    < player[orderInit[j + 1]].totalTime)) {
                    int g3 = orderInit[j];
                    orderInit[j] = orderInit[j + 1];
                    orderInit[j + 1] = g3;
                }
            }
        }
        for (int ii = 0; ii < rowH; ii++) {
            player[orderInit[ii]].slotB = ii + 1;
        }
    }

    /**
     * Sorts ascending by the long topScores. The swap needs pref.order to be a permutation of unit
     * indexes.
     */
    public final void sortPrefsByTime() {
        int n = pref.order.length;
        while (n > 1) {
            --n;
            for (int j = 0; j < n; ++j) {
                if (pref.topScores[pref.order[j]] > pref.topScores[pref.order[j + 1]]) {
                    int g3 = pref.order[j];
                    pref.order[j] = pref.order[j + 1];
                    pref.order[j + 1] = g3;
                }
            }
        }
    }

  /**
   * Sorts only the first 6 entries of the row chosen by levelCounts[0], ascending. rowIds and
   * rowNames are swapped alongside rowValues so each entry stays together.
   */
  public final void sortScores() {
    int i;
    int j;
    int g1;
    String s;

    i = 6;
    while (i > 1) {
      i--;
      j = 0;

      while (j < i) {

        if (pref.rowValues[pref.levelCounts[0]][j]
          > pref.rowValues[pref.levelCounts[0]][j + 1]) {

          g1 = pref.rowValues[pref.levelCounts[0]][j];
          pref.rowValues[pref.levelCounts[0]][j] =
            pref.rowValues[pref.levelCounts[0]][j + 1];

          pref.rowValues[pref.levelCounts[0]][j + 1] = g1;

          g1 = pref.rowIds[pref.levelCounts[0]][j];
          pref.rowIds[pref.levelCounts[0]][j] =
            pref.rowIds[pref.levelCounts[0]][j + 1];

          pref.rowIds[pref.levelCounts[0]][j + 1] = g1;

          s = pref.rowNames[pref.levelCounts[0]][j];
          pref.rowNames[pref.levelCounts[0]][j] =
            pref.rowNames[pref.levelCounts[0]][j + 1];

          pref.rowNames[pref.levelCounts[0]][j + 1] = s;
        }
        j++;
      }
    }
  }

    /**
     * Orders from the highest slotC down. sortByDamage, sortByHits and sortByBonus below follow
     * the same pattern with their own key and index array.
     */
    public final void sortByCount() {
        int i;
        int j;
        int g;

        i = order.length;
        while (i > 1) {
            i--;
            j = 0;
            while (j < i) {
                if (player[order[j]].slotC
                    < player[order[j + 1]].slotC) {
                    g = order[j];
                    order[j] = order[j + 1];
                    order[j + 1] = g;
                }
                j++;
            }
        }
    }

    public final void sortByBonus() {
        int i;
        int j;
        int g;

        i = pref.levelOrder.length;
        while (i > 1) {
            i--;
            j = 0;
            while (j < i) {
                if (pref.countMoral[pref.levelOrder[j]]
                    < pref.countMoral[pref.levelOrder[j + 1]]) {
                    g = pref.levelOrder[j];
                    pref.levelOrder[j] = pref.levelOrder[j + 1];
                    pref.levelOrder[j + 1] = g;
                }
                j++;
            }
        }
    }

    public final void sortByDamage() {
        int i;
        int j;
        int g;

        i = topScores.length;
        while (i > 1) {
            i--;
            j = 0;
            while (j < i) {
                if (player[topScores[j]].slotD
                    < player[topScores[j + 1]].slotD) {
                    g = topScores[j];
                    topScores[j] = topScores[j + 1];
                    topScores[j + 1] = g;
                }
                j++;
            }
        }
    }

    public final void sortByHits() {
        int i;
        int j;
        int g;

        i = pref.topScores2.length;
        while (i > 1) {
            i--;
            j = 0;
            while (j < i) {
                if (pref.score1[pref.topScores2[j]]
                    < pref.score1[pref.topScores2[j + 1]]) {
                    g = pref.topScores2[j];
                    pref.topScores2[j] = pref.topScores2[j + 1];
                    pref.topScores2[j + 1] = g;
                }
                j++;
            }
        }
    }

    /**
     * The tier comes from how far computePower() exceeds baseValue. With baseValue 10, tierLimit 3
     * and tierBonus 2: power 16 or more gives tier 3, 14 to 15 gives tier 2, 11 to 13 gives tier
     * 1, and 10 or less gives tier 0. Damage or healing fires only when totalTime is more than
     * 1000 past lastTime. lastTime then jumps to totalTime, so any excess is not carried over.
     */
    public final void updateUnit(int ii) {
        // el tier depende de cuanto supera la potencia al valor base;
        // cada segundo se aplica danio (tier > 0) o recuperacion (tier 0)
        if (player[ii].computePower() > player[ii].baseValue
            + GameData.tierLimit[gameState.segmentFor(player[ii].progress)]
            + GameData.tierBonus[gameState.segmentFor(player[ii].progress)]) {
            player[ii].tier = 3;
            if (player[ii].totalTime - player[ii].lastTime > 1000) {
                player[ii].applyDamage(gameState.mode);
                player[ii].lastTime = player[ii].totalTime;
            }
        } else if (player[ii].computePower() > player[ii].baseValue
            + GameData.tierLimit[gameState.segmentFor(player[ii].progress)]) {
            player[ii].tier = 2;
            if (player[ii].totalTime - player[ii].lastTime > 1000) {
                player[ii].applyDamage(gameState.mode);
                player[ii].lastTime = player[ii].totalTime;
            }
        } else if (player[ii].computePower() > player[ii].baseValue) {
            player[ii].tier = 1;
            if (player[ii].totalTime - player[ii].lastTime > 1000) {
                player[ii].applyDamage(gameState.mode);
                player[ii].lastTime = player[ii].totalTime;
            }
        } else {
            player[ii].tier = 0;
            if (player[ii].totalTime - player[ii].lastTime > 1000) {
                player[ii].heal();
                player[ii].lastTime = player[ii].totalTime;
            }
        }


        // sin moral y cerca del limite del stat: pierde bonus
        if (player[ii].morale == 0) {
            // With no morale, the unit loses 24 bonus once power is within 4 of the stat picked by
            // enemyTypes[0]. For a stat of 20, that means power 17 or more.
            if (player[ii].computePower() > player[ii].stats[enemyTypes[0]] - 4) {
                spendExperience(ii, 24);
            }
        }
        // la unidad del jugador con bonus lo va gastando
        if (player[pref.playerSlots[playerIndex]].bonus > 0) {
            // This drains the player's unit on every call, whatever ii is, as long as its bonus is
            // above zero.
            spendExperience(pref.playerSlots[playerIndex], GameData.enemyDamage[enemyTypes[0]]);
        }

        // With modes[0] equal to 2, units at level 5 or above get full morale on every update, and
        // drawFlag is raised.
        if (player[ii].level >= 5) {
            if (modes[0] == 2)
            {
                player[ii].morale = 100;
                drawFlag = true;
            }
        }
    }

    public final void increaseOffset(int ii, int incr) {
        // The change is all or nothing. If it would push power past the segment's upper limit,
        // baseValue stays as it is.
        if (player[ii].computePower() + incr <= GameData.upperLimit[gameState.segmentFor(player[ii].progress)]) {

            player[ii].baseValue = player[ii].baseValue + incr;
        }
    }

    public final void decreaseOffset(int ii, int decr) {
        // This mirrors increaseOffset against the segment's lower limit.
        if (player[ii].computePower() - decr >= GameData.lowerLimit[gameState.segmentFor(player[ii].progress)]) {
            player[ii].baseValue = player[ii].baseValue - decr;
        }

    }

    public final void addExperience(int ii, int exp) {
        // cada 25 puntos de bonus equivalen a 1 punto de offset
        if (player[ii].baseValue + ((exp + player[ii].bonus) / 25)
            <= GameData.upperLimit[gameState.segmentFor(player[ii].progress)]) {
            player[ii].bonus += exp;
        }
    }

    public final void spendExperience(int ii, int exp) {

        // The spend is allowed while the result stays at zero or above. Java division truncates
        // toward zero, so a small overdraw still passes: baseValue 0, bonus 10 and exp 24 give (10
        // - 24) / 25 = 0, which is above -1, and bonus becomes -14.
        if (player[ii].baseValue
            + ((player[ii].bonus - exp) / 25) > -1) {

            player[ii].bonus -= exp;
        }
    }
}
