package tdf;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameState;
import unnamed.Unit;
import unnamed.GameData;
import unnamed.GameConfig;

/**
 * Full-screen race canvas; the paint methods below share clip, color and the static fontIndex, so
 * each one sets the clip it needs before drawing.
 */
public class TDFCanvas extends FullCanvas implements Runnable {
    public String statusText = "";
    private int stateSetting;
    private int introSetting;
    private int pauseSetting;
    private int headerHeight;
    private TDFMidlet midlet;
    public String message = "";
    private int screenState = 0;
    private Vector entries;
    public static int presetValue = GameConfig.settings[17][3];
    private int padding = 3;
    public int speed = 1;
    public int gameMode;
    public static int fontIndex = GameData.labelFont;
    private Image[] image2;
    private Image[] images;
    private long startTime = System.currentTimeMillis();
    private long lastFrameTime = startTime;
    private boolean active = true;
    private boolean paused = false;
    public int frameDelay = 2000;
    /**
     * Takes frameDelay's value only once, at construction; later changes to frameDelay do not
     * reach it.
     */
    public int countdown = frameDelay;
    public int canvasWidth;
    public int canvasHeight;
    public boolean alreadyPressed;
    public GameConfig layout = new GameConfig();
    public GameState gameState;
    public boolean dirty = false;
    public Unit[] players;
    public int[] laneOrder;
    public int[] laneValues;
    public int[] laneCounts;
    public int[] enemyY;
    public int[] modes;
    public int teamIndex;
    public int selection;
    public int[] laneEdges;
    public int tickCount;
    public int listOffset;
    public int visibleRows;
    public int playerIndex;
    public boolean isHover;
    public long cursorX;
    public int focusY;
    public int cursorSlot;
    public int animFrame;
    public String label;
    public String minutesText;
    public String secondsText;
    public int pageIndex = 0;
    public TDFPref prefs;
    public static String[] labels = new String[110];

    private void paintRanking(Graphics g) {
        // Rows are 22 px (a 1 px rule plus a 21 px band), capped at 5. For example, canvasHeight
        // 208, a header image 40 px high and headerHeight 20 leave (208-40-20-29)/22 = 5 rows.
        visibleRows = Math.min(5, (canvasHeight - images[0].getHeight() - headerHeight - 12 - 9 - 8) / 22);
        // Centers the block of rows vertically between the header and footer images.
        int top = 12 + images[0].getHeight() + (canvasHeight - (images[0].getHeight() + images[3].getHeight() + 22 * visibleRows + 9)) / 2;
        paintMenuFrame(g, labels[106]);
        // title row with a marker on each side
        g.setClip(padding, top - 9 - 3, 8, 9);
        // The 8x9 clip with a -16 offset cuts one 8 px piece from a 16 px wide strip; the right
        // marker below shows the other half.
        g.drawImage(images[1], padding, -16 + top - 9 - 3, Graphics.LEFT | Graphics.TOP);
        g.setClip(canvasWidth - padding - 8, top - 9 - 3, 8, 9);
        g.drawImage(images[1], canvasWidth - padding - 16, -16 + top - 9 - 3, Graphics.LEFT | Graphics.TOP);
        // screenState counts from 32 here; the same screenState - 32 selects the rank table rows
        // below.
        this.midlet.font[fontIndex].drawCentered(g, canvasWidth / 2, top - 9 - 3 + (9 - this.midlet.font[fontIndex].height) / 2, labels[84 + screenState - 32]);
        for (int row = 0; row < visibleRows; row++) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(9934743);
            g.drawLine(0, top + row * 22, canvasWidth, top + row * 22);
            // alternating row background
            if ((listOffset + row) % 2 == 0) {
                g.setColor(14671839);
            } else {
                g.setColor(16777215);
            }
            g.fillRect(0, top + row * 22 + 1, canvasWidth, 21);
            this.midlet.font[fontIndex].drawLeft(g, padding, top + row * 22 + 1 + (21 - this.midlet.font[fontIndex].height) / 2, (listOffset + row + 1) + ".");
            // Both the flag and the name start after the width of "5.", so names line up whatever
            // the rank number.
            g.setClip(padding + this.midlet.font[fontIndex].stringWidth("5."), top + row * 22 + 1 + 5, 16, 11);
            g.drawImage(images[10], padding + this.midlet.font[fontIndex].stringWidth("5.") - 16 * GameData.teamFlags[prefs.rankTeams[screenState - 32][listOffset + row]], top + row * 22 + 1 + 5, Graphics.LEFT | Graphics.TOP);
            label = prefs.rankNames[screenState - 32][listOffset + row];
            this.midlet.font[fontIndex].drawLeft(g, padding + this.midlet.font[fontIndex].stringWidth("5.") + 16, top + row * 22 + 1 + (21 - this.midlet.font[fontIndex].height) / 2, " " + label);
            String minutesPad = "";
            String secondsPad = "";
            // Times are whole seconds, shown as h, zero-padded minutes and zero-padded seconds:
            // 3725 gives "1h02'05''".
            if (prefs.rankTimes[screenState - 32][listOffset + row] % 3600 / 60 < 10) {
                minutesPad = "0";
            }
            if (prefs.rankTimes[screenState - 32][listOffset + row] % 60 < 10) {
                secondsPad = "0";
            }
            label = prefs.rankTimes[screenState - 32][listOffset + row] / 3600 + "h" + minutesPad
                    + prefs.rankTimes[screenState - 32][listOffset + row] % 3600 / 60 + "'" + secondsPad
                    + prefs.rankTimes[screenState - 32][listOffset + row] % 60 + "''";
            teamIndex = prefs.rankTeams[screenState - 32][listOffset + row];
            this.midlet.font[fontIndex].drawLeft(g, canvasWidth - padding - this.midlet.font[fontIndex].stringWidth(label), top + row * 22 + 1 + (21 - this.midlet.font[fontIndex].height) / 2, label + " ");
            // The clip is sized to the widest time "0h00'00''" rather than the actual label, so
            // jerseys form one column.
            g.setClip(canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("0h00'00''") - 26, top + row * 22 + 1 + 1, 26, 19);
            // Jersey sheet of 26x19 cells, 10 per row: team 13 selects column 3 of row 1.
            g.drawImage(images[8], canvasWidth - padding - this.midlet.font[fontIndex].stringWidth("0h00'00''") - 26 * (teamIndex % 10 + 1), top + row * 22 + 1 + 1 - 19 * (teamIndex / 10), Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(9934743);
        g.drawLine(0, top + visibleRows * 22, canvasWidth, top + visibleRows * 22);
    }

    private void paintScreen(Graphics g) {
        // Paused wins over the splash, and the splash over the race; only one of the three is
        // drawn per frame.
        if (paused) {
            stateSetting = pauseSetting;
            paintMenu(g, 41);
            return;
        }
        if (active) {
            stateSetting = introSetting;
            paintSplash(g);
            return;
        }
        // The race layers paint back to front, so reordering these calls hides whatever is drawn
        // earlier.
        if (dirty) {
            paintBackground(g);
            paintHills(g);
            paintLayers(g);
            paintRiders(g);
            paintOverlay(g);
            paintCourse(g);
            paintHud(g);
        }
    }

    public final void paintBackground(Graphics g) {
        g.drawImage(images[0], 0, GameConfig.baseEnergy, Graphics.LEFT | Graphics.TOP);
    }

    public final void paintHills(Graphics g) {
        // offsetY is used as the horizontal scroll of the hill strip; tickCount is its bottom
        // edge.
        g.drawImage(images[1], layout.offsetY, tickCount, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(images[1], layout.offsetY - images[1].getWidth(), tickCount, Graphics.LEFT | Graphics.BOTTOM);
        if (layout.offsetY < 0) {
            // Adds tiles to the right until the visible width is covered when the strip is
            // scrolled left.
            int max = (layout.offsetY * -1 + canvasWidth) / images[1].getWidth();
            for (int i4 = 1; i4 <= max; i4++) {
                g.drawImage(images[1], layout.offsetY + i4 * images[1].getWidth(), tickCount, Graphics.LEFT | Graphics.BOTTOM);
            }
        } else if (layout.offsetY >= 0) {
            int max2 = (layout.offsetY + canvasWidth) / images[1].getWidth();
            for (int i5 = 1; i5 <= max2; i5++) {
                g.drawImage(images[1], layout.offsetY - i5 * images[1].getWidth(), tickCount, Graphics.LEFT | Graphics.BOTTOM);
            }
            // With a positive offset the second tile is to the left, so the gap on the right is
            // filled here.
            if (layout.offsetY < images[1].getWidth()) {
                g.drawImage(images[1], layout.offsetY + images[1].getWidth(), tickCount, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        // Palette entry 6 of the stage's terrain fills everything below the hills.
        g.setColor(layout.colorPalettesAlt[GameData.terrainTypes[gameState.currentLap]][6]);
        g.fillRect(0, tickCount, canvasWidth, canvasHeight - tickCount);
    }

    public final void paintCourse(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.drawImage(image2[4], 0, 0, Graphics.LEFT | Graphics.TOP);
        // Any exception aborts the rest of the course overlay silently; the clip reset after the
        // catch still runs.
        try {
            // Terrain type 0 shows only the player's marker.
            if (GameData.terrainTypes[gameState.currentLap] != 0) {
                // markers of the riders at lane order 9 and at the head of the race
                this.cursorX = this.players[this.laneOrder[9]].totalTime * GameData.profiles[gameState.currentLap][0] * 1000L / GameData.stageLengths[gameState.currentLap] / 1000L / 2L;
                if (this.cursorX < 0) {
                    this.cursorX = 0;
                } else if (this.cursorX >= GameData.profiles[gameState.currentLap][0] / 2) {
                    this.cursorX = (GameData.profiles[gameState.currentLap][0] / 2 - 1);
                }
                g.setColor(0);
                g.drawLine(((canvasWidth - GameData.profiles[gameState.currentLap][0] / 2) / 2) + ((int) this.cursorX), GameConfig.baseEnergy - 11, ((canvasWidth - GameData.profiles[gameState.currentLap][0] / 2) / 2) + ((int) this.cursorX), GameConfig.baseEnergy - 11 - (GameData.profiles[gameState.currentLap][(((int) this.cursorX) * 2) + 2] / 2));
                // Uses laneOrder[0] unless that rider is the player's, in which case laneOrder[1].
                this.cursorX = this.players[this.laneOrder[this.laneOrder[0] == this.prefs.playerRiders[this.playerIndex] ? 1 : 0]].totalTime * GameData.profiles[gameState.currentLap][0] * 1000L / GameData.stageLengths[gameState.currentLap] / 1000L / 2L;
                if (this.cursorX < 0) {
                    this.cursorX = 0;
                } else if (this.cursorX >= GameData.profiles[gameState.currentLap][0] / 2) {
                    this.cursorX = (GameData.profiles[gameState.currentLap][0] / 2 - 1);
                }
                g.setColor(0);
                g.drawLine(((canvasWidth - GameData.profiles[gameState.currentLap][0] / 2) / 2) + ((int) this.cursorX), GameConfig.baseEnergy - 11, ((canvasWidth - GameData.profiles[gameState.currentLap][0] / 2) / 2) + ((int) this.cursorX), GameConfig.baseEnergy - 11 - (GameData.profiles[gameState.currentLap][(((int) this.cursorX) * 2) + 2] / 2));
            }
            // the player's own marker
            this.cursorX = this.players[this.prefs.playerRiders[this.playerIndex]].totalTime * GameData.profiles[gameState.currentLap][0] * 1000L / GameData.stageLengths[gameState.currentLap] / 1000L / 2L;
            if (this.cursorX < 0) {
                this.cursorX = 0;
            } else if (this.cursorX >= GameData.profiles[gameState.currentLap][0] / 2) {
                this.cursorX = (GameData.profiles[gameState.currentLap][0] / 2 - 1);
            }
            g.setColor(16711680);
            g.drawLine(((canvasWidth - GameData.profiles[gameState.currentLap][0] / 2) / 2) + ((int) this.cursorX), GameConfig.baseEnergy - 11, ((canvasWidth - GameData.profiles[gameState.currentLap][0] / 2) / 2) + ((int) this.cursorX), GameConfig.baseEnergy - 11 - (GameData.profiles[gameState.currentLap][(((int) this.cursorX) * 2) + 2] / 2));
            this.midlet.font[fontIndex].drawLeft(g, 2 + GameConfig.laneCount, GameConfig.baseEnergy - GameConfig.laneCount, " " + GameData.gradients[this.enemyY[0]] + "%");
            // Remaining distance is divided by 1000 and never shown negative.
            this.midlet.font[fontIndex].drawRight(g, this.canvasWidth - 2, GameConfig.baseEnergy - GameConfig.laneCount, " " + Math.max(0L, (GameData.stageLengths[gameState.currentLap] - this.players[this.prefs.playerRiders[this.playerIndex]].totalTime) / 1000L) + " km");
            // Only minutes and seconds are shown; whole hours are dropped by the % 3600.
            this.minutesText = "" + this.players[this.prefs.playerRiders[this.playerIndex]].startTime % 3600L / 60L;
            this.secondsText = "" + this.players[this.prefs.playerRiders[this.playerIndex]].startTime % 60L;
            if (this.players[this.prefs.playerRiders[this.playerIndex]].startTime % 3600L / 60L < 10L) {
                this.minutesText = "0" + this.minutesText;
            }
            if (this.players[this.prefs.playerRiders[this.playerIndex]].startTime % 60L < 10L) {
                this.secondsText = "0" + this.secondsText;
            }
            this.midlet.font[fontIndex].drawCentered(g, this.canvasWidth / 2, GameConfig.baseEnergy - GameConfig.laneCount, " " + this.minutesText + ":" + this.secondsText);
        } catch (Exception e2) {
        }
        g.setClip(0, 0, this.canvasWidth, canvasHeight);
    }

    public final void paintHud(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.drawImage(images[2], 0, canvasHeight - 50, Graphics.LEFT | Graphics.TOP);
        // This changes the static fontIndex for every later paint, including paintRanking and
        // paintCourse.
        fontIndex = GameData.numberFont;
        if (this.modes[0] != 3) {
            // key hints "5" and "8"
            g.setClip(255 + 10, canvasHeight - 50 + 7, 21, 18);
            g.drawImage(images[60], 255 + 10, canvasHeight - 50 + 7, Graphics.LEFT | Graphics.TOP);
            this.midlet.font[fontIndex].drawCentered(g, 255 + 10, canvasHeight - 50, "5");
            g.setClip(255 + 10, canvasHeight - 18 - 5, 21, 18);
            g.drawImage(images[60], 255 + 10, (canvasHeight - 18 - 5) - 18, Graphics.LEFT | Graphics.TOP);
            this.midlet.font[fontIndex].drawCentered(g, 255 + 10, canvasHeight - this.midlet.font[fontIndex].height, "8");
        }
        // Centers the three gauges across the width; on narrow screens the margin is clamped to 0.
        int max = Math.max((canvasWidth - (((canvasWidth - 251) + ((this.image2[0].getWidth() / 5) * 3) + 48 + 80))) / 2, 0);
        int width = max + (this.image2[0].getWidth() / 5);
        g.setClip(width, canvasHeight - 50 + 12, 24, 24);
        g.drawImage(images[51], width, canvasHeight - 50 + 12, Graphics.LEFT | Graphics.TOP);
        this.midlet.font[GameData.numberFont].drawCenteredBold(g, width + 12, (canvasHeight - 50 + 12 + 12) - this.midlet.font[GameData.numberFont].height, String.valueOf(players[this.prefs.playerRiders[this.playerIndex]].computePower()));
        this.midlet.font[GameData.labelFont].drawCentered(g, width + 12, (canvasHeight - 50 + 12) + 12, labels[47]);
        int width2 = width + (this.image2[0].getWidth() / 5 + 24);
        g.setClip(width2, canvasHeight - 50 + 12, 24, 24);
        // Power frames are 24 px; tier picks frames 1 to 3, capped at 3.
        g.drawImage(images[51], width2 - (24 * Math.min(players[this.prefs.playerRiders[this.playerIndex]].tier + 1, 3)), canvasHeight - 50 + 12, Graphics.LEFT | Graphics.TOP);
        // pageIndex advances on every HUD paint and drives the blink and sweep animations below.
        int i2 = this.pageIndex + 1;
        this.pageIndex = i2;
        // A 4 px window slides over the gauge, cycling through 20 px.
        g.setClip(width2 + (i2 % 20), canvasHeight - 50 + 12, 4, 24);
        g.drawImage(images[52], width2 - (24 * Math.min(players[this.prefs.playerRiders[this.playerIndex]].tier + 1, 3)), canvasHeight - 50 + 12, Graphics.LEFT | Graphics.TOP);
        int width3 = width2 + (this.image2[0].getWidth() / 5 + 24);
        this.midlet.font[GameData.labelFont].drawLeft(g, width3, (canvasHeight - 25) - this.padding - this.midlet.font[GameData.labelFont].height, labels[45]);
        // Level 5 or above in mode 2 flashes the full bar, switching sprite rows every 3 paints.
        if (players[this.prefs.playerRiders[this.playerIndex]].level >= 5 && this.modes[0] == 2) {
            g.setClip(width3, (canvasHeight - 25) + this.padding, 80, 9);
            int i3 = 0;
            while (i3 < 8) {
                g.drawImage(images[12], width3 + (i3 * 10), ((canvasHeight - 25) + this.padding) - (9 * ((this.pageIndex / 3) % 2)), Graphics.LEFT | Graphics.TOP);
                i3++;
            }
        } else {
            // Morale is taken as a percentage of the 80 px bar (8 tiles of 10 px): morale 50 fills
            // 40 px, and the rest is drawn from the row 9 px lower.
            g.setClip(width3, (canvasHeight - 25) + this.padding, (players[this.prefs.playerRiders[this.playerIndex]].morale * 80) / 100, 9);
            for (int i4 = 0; i4 < 8; i4++) {
                g.drawImage(images[12], width3 + (i4 * 10), (canvasHeight - 25) + this.padding, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(width3 + ((players[this.prefs.playerRiders[this.playerIndex]].morale * 80) / 100), (canvasHeight - 25) + this.padding, 80 - ((players[this.prefs.playerRiders[this.playerIndex]].morale * 80) / 100), 9);
            for (int i5 = 0; i5 < 8; i5++) {
                g.drawImage(images[12], width3 + (i5 * 10), ((canvasHeight - 25) + this.padding) - 9, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (this.modes[0] != 3) {
            paintCrank(g);
        } else {
            paintIndicator(g);
        }
    }

    /**
     * cursorSlot selects one of 16 crank positions; the other pedal is always half a turn ahead,
     * at (cursorSlot + 8) % 16.
     */
    public final void paintCrank(Graphics g) {
        g.setClip(251 + GameConfig.pedalX[this.cursorSlot] + GameConfig.pedalTipX[this.cursorSlot], ((canvasHeight - 50) + 11) + GameConfig.pedalY[this.cursorSlot] + GameConfig.pedalTipY[this.cursorSlot], 12, 3);
        g.drawImage(images[16], (251 + GameConfig.pedalX[this.cursorSlot] + GameConfig.pedalTipX[this.cursorSlot]) - 18, (((canvasHeight - 50) + 11) + GameConfig.pedalY[this.cursorSlot] + GameConfig.pedalTipY[this.cursorSlot]) - 36, Graphics.LEFT | Graphics.TOP);
        g.setClip(251 + GameConfig.pedalX[this.cursorSlot], ((canvasHeight - 50) + 11) + GameConfig.pedalY[this.cursorSlot], GameConfig.crankWidth[this.cursorSlot % 8], GameConfig.crankHeight[this.cursorSlot % 8]);
        // 2 * cursorSlot / 16 is 0 for slots 0 to 7 and 1 for 8 to 15, choosing the sprite row;
        // the opposite arm below uses 1 minus that.
        g.drawImage(images[16], (251 + GameConfig.pedalX[this.cursorSlot]) - GameConfig.crankSpriteX[this.cursorSlot % 8], (((canvasHeight - 50) + 11) + GameConfig.pedalY[this.cursorSlot]) - (2 * this.cursorSlot / 16 * GameConfig.crankHeight[this.cursorSlot % 8]), Graphics.LEFT | Graphics.TOP);
        g.setClip(251, (canvasHeight - 50) + 11, 29, 29);
        // The center piece has 4 frames of 29 px, chosen by cursorSlot % 4.
        g.drawImage(images[16], 251 - (29 * (this.cursorSlot % 4)), ((canvasHeight - 50) + 11) + 29, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(251 + GameConfig.pedalX[(this.cursorSlot + 8) % 16], ((canvasHeight - 50) + 11) + GameConfig.pedalY[(this.cursorSlot + 8) % 16], GameConfig.crankWidth[this.cursorSlot % 8], GameConfig.crankHeight[this.cursorSlot % 8]);
        g.drawImage(images[16], (251 + GameConfig.pedalX[(this.cursorSlot + 8) % 16]) - GameConfig.crankSpriteX[this.cursorSlot % 8], (((canvasHeight - 50) + 11) + GameConfig.pedalY[(this.cursorSlot + 8) % 16]) - ((1 - 2 * this.cursorSlot / 16) * GameConfig.crankHeight[this.cursorSlot % 8]), Graphics.LEFT | Graphics.TOP);
        g.setClip(251 + GameConfig.pedalX[(this.cursorSlot + 8) % 16] + GameConfig.pedalTipX[(this.cursorSlot + 8) % 16], ((canvasHeight - 50) + 11) + GameConfig.pedalY[(this.cursorSlot + 8) % 16] + GameConfig.pedalTipY[(this.cursorSlot + 8) % 16], 12, 3);
        g.drawImage(images[16], (251 + GameConfig.pedalX[(this.cursorSlot + 8) % 16] + GameConfig.pedalTipX[(this.cursorSlot + 8) % 16]) - 18, (((canvasHeight - 50) + 11) + GameConfig.pedalY[(this.cursorSlot + 8) % 16] + GameConfig.pedalTipY[(this.cursorSlot + 8) % 16]) - 36, Graphics.LEFT | Graphics.TOP);
        if (this.isHover) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            // Centers the hover image on the opposite pedal tip, whose clip is 12x3.
            g.drawImage(images[19], ((251 + GameConfig.pedalX[(this.cursorSlot + 8) % 16] + GameConfig.pedalTipX[(this.cursorSlot + 8) % 16]) + 6) - (images[19].getWidth() / 2), (((canvasHeight - 50) + 11) + GameConfig.pedalY[(this.cursorSlot + 8) % 16] + GameConfig.pedalTipY[(this.cursorSlot + 8) % 16]) + 1 - (images[19].getHeight() / 2), Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void paintIndicator(Graphics g) {
        int width = canvasWidth - 54;
        int height = canvasHeight - 50 + 10;
        g.setClip(width - 19, height, 19, 30);
        // Indicator sheets use 19x30 cells, 4 frames per row, with the row taken from animFrame /
        // 4.
        g.drawImage(images[47], width - (19 * (1 + this.animFrame % 4)), height - ((this.animFrame / 4) * 30), Graphics.LEFT | Graphics.TOP);
        g.setClip(width, height, 19, 30);
        if (this.animFrame < 4) {
            g.drawImage(images[48], width - (19 * ((this.animFrame + 4) % 4)), height - ((this.animFrame / 4) * 30), Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(images[48], width - (19 * (this.animFrame - 4)), height - ((this.animFrame / 4) * 30), Graphics.LEFT | Graphics.TOP);
        }
        // The key hint blinks only on the end frames of each direction: "1" at 0 or 7, "3" at 4 or
        // 8.
        if (this.focusY == 1) {
            if (this.animFrame == 0 || this.animFrame == 7) {
                this.midlet.font[GameData.numberFont].drawRight(g, (canvasWidth - 54) - 9, (canvasHeight - 25) - (this.midlet.font[GameData.numberFont].height / 2), "1");
            }
        } else if (this.animFrame == 4 || this.animFrame == 8) {
            this.midlet.font[GameData.numberFont].drawLeft(g, (canvasWidth - 54) + 9, (canvasHeight - 25) - (this.midlet.font[GameData.numberFont].height / 2), "3");
        }
    }

    public final void paintLayers(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        // Seven horizontal bands; lanes in mode 1 or 2 use palette 1 instead of the terrain
        // palette.
        for (int i2 = 0; i2 < 7; i2++) {
            if (this.modes[i2] == 2 || this.modes[i2] == 1) {
                g.setColor(this.layout.colorPalettes[1][i2]);
            } else {
                g.setColor(this.layout.colorPalettesAlt[GameData.terrainTypes[gameState.currentLap]][i2]);
            }
            // Band height comes from the stamina table for the lane's slope class.
            g.fillRect(0, (this.layout.bonusCount - this.laneEdges[i2]) + 1, canvasWidth, GameConfig.staminaTables[GameData.slopeClasses[this.enemyY[i2]]][i2]);
        }
    }

}
