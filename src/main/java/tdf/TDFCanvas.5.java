package tdf;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameState;
import unnamed.Unit;
import unnamed.GameData;

public class TDFCanvas extends FullCanvas implements Runnable {

    public String text = "";

    // Layout offsets
    private int headerOffset;

    private TDFMidlet midlet;
    private int screenState = 0;

    private Vector items;
    public int currentIndex;
    private int padding = 3;
    public int speed = 1;
    public int score;
    public int ammo;
    public static int fontIndex = GameData.fontIndex;

    private Image[] iconImages;

    // Various UI images
    private Image[] images;

    public int canvasWidth;
    public int canvasHeight;
    public boolean dirty;
    public int rowHeight = 22;

    public GameState gameState;
    public Unit[] players;
    public int[] laneOrder;
    public int[] orderIndices;
    public int[] history;

    public int barTop;
    public int boxY;
    public String detailText;

    public int mapCols;
    public int visibleRows;
    public int playerIndex;
    public String label;
    public TDFPref prefs;

    // Shared strings
    public static String[] labels = new String[110];

    /**
     * Draws the ranking list for the current screen: a title row with scroll
     * arrows, then one row per visible entry with its number, icon, name,
     * value and medal, outlining the selected entry. Rows start at the
     * current scroll offset.
     */
    private void paintList(Graphics g) {
        drawLoading(g, labels[56]);

        // Number of 22-pixel rows that fit below the header
        visibleRows = (canvasHeight - images[0].getHeight() - headerOffset - 12 - 9 - 8) / 22;

        // Arrows flanking the title row
        if (playerIndex == 0) {
            g.setClip(padding, images[0].getHeight() + 3, 8, 9);
            g.drawImage(images[1], padding, -16 + images[0].getHeight() + 3, 20);
            g.setClip(canvasWidth - padding - 8, images[0].getHeight() + 3, 8, 9);
            g.drawImage(images[1], canvasWidth - padding - 16, -16 + images[0].getHeight() + 3, 20);
        }

        // Scroll arrows below the list and the title label
        g.setClip(canvasWidth / 2 - padding - 9, images[0].getHeight() + 9 + 9 + visibleRows * 22 + 1, 9, 8);
        // When mapCols is 0 the image is shifted 9 pixels further left, so the clip window shows a
        // different frame of images[1] for the top of the list.
        g.drawImage(images[1], mapCols == 0 ? canvasWidth / 2 - padding - 18 : canvasWidth / 2 - padding - 9, images[0].getHeight() + 9 + 9 + visibleRows * 22 + 1, 20);
        g.setClip(canvasWidth / 2 + padding, images[0].getHeight() + 9 + 9 + visibleRows * 22 + 1, 9, 8);
        // mapCols reaching 22 - visibleRows marks the end of a 22-entry list and selects the other
        // frame of the down arrow.
        g.drawImage(images[1], mapCols == 22 - visibleRows ? canvasWidth / 2 + padding - 9 : canvasWidth / 2 + padding, -8 + images[0].getHeight() + 9 + 9 + visibleRows * 22 + 1, 20);

        // screenState 21 to 26 maps to labels[57] to labels[62].
        midlet.font[fontIndex].drawCentered(g, canvasWidth / 2, images[0].getHeight() + 3 + (9 - midlet.font[fontIndex].lineHeight) / 2, labels[57 + screenState - 21]);

        // First row: separator, background and number
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0x979797);
        g.drawLine(0, images[0].getHeight() + 6 + 9, canvasWidth, images[0].getHeight() + 6 + 9);
        g.setColor(0xDFDFDF);
        // The leader row gets a grey fill and the rows below get white (line 191).
        g.fillRect(0, images[0].getHeight() + 6 + 1 + 9, canvasWidth, 21);
        midlet.font[fontIndex].drawAt(g, padding, images[0].getHeight() + 6 + 1 + (21 - midlet.font[fontIndex].lineHeight) / 2 + 9, "1.");

        // Set clip for left icon column
        g.setClip(padding + midlet.font[fontIndex].textWidth("22."), images[0].getHeight() + 6 + 1 + 5 + 9, 16, 11);

        // Icon and name for the first row
        switch (screenState) {
            case 21:
                // The first row always shows entry 0 whatever mapCols is, so the leader stays
                // pinned while the rows below it scroll.
                g.drawImage(images[10], padding + midlet.font[fontIndex].textWidth("22.") - 16 * GameData.tierOffsets[laneOrder[0]], images[0].getHeight() + 6 + 1 + 5 + 9, 20);
                label = players[laneOrder[0]].title;
                break;
            case 22:
                g.drawImage(images[10], padding + midlet.font[fontIndex].textWidth("22.") - 16 * GameData.tierOffsets[prefs.timeRanking[0]], images[0].getHeight() + 6 + 1 + 5 + 9, 20);
                label = players[prefs.timeRanking[0]].title;
                break;
            case 23:
                g.drawImage(images[10], padding + midlet.font[fontIndex].textWidth("22.") - 16 * GameData.tierOffsets[orderIndices[0]], images[0].getHeight() + 6 + 1 + 5 + 9, 20);
                label = players[orderIndices[0]].title;
                break;
            case 24:
                g.drawImage(images[10], padding + midlet.font[fontIndex].textWidth("22.") - 16 * GameData.tierOffsets[prefs.pointsRanking[0]], images[0].getHeight() + 6 + 1 + 5 + 9, 20);
                label = players[prefs.pointsRanking[0]].title;
                break;
            case 25:
                g.drawImage(images[10], padding + midlet.font[fontIndex].textWidth("22.") - 16 * GameData.tierOffsets[history[0]], images[0].getHeight() + 6 + 1 + 5 + 9, 20);
                label = players[history[0]].title;
                break;
            case 26:
                g.drawImage(images[10], padding + midlet.font[fontIndex].textWidth("22.") - 16 * GameData.tierOffsets[prefs.scoreRanking[0]], images[0].getHeight() + 6 + 1 + 5 + 9, 20);
                label = players[prefs.scoreRanking[0]].title;
                break;
            default:
                break;
        }
        midlet.font[fontIndex].drawAt(g, padding + midlet.font[fontIndex].textWidth("22.") + 16, images[0].getHeight() + 6 + 1 + (21 - midlet.font[fontIndex].lineHeight) / 2 + 9, " " + label);

        // Value column for the first row
        switch (screenState) {
            case 21:
                // startTime is in seconds and seconds are not zero-padded. For example, 125
                // becomes "2'5''".
                label = (players[laneOrder[0]].startTime / 60L) + "'" + (players[laneOrder[0]].startTime % 60L) + "''";
                // barTop is the entry id for this row. The medal and the highlight below read it,
                // so this switch must run before them.
                barTop = laneOrder[0];
                break;
            case 22:
                // For the best time, hours are split off first. For example, 3725 gives "2'5''"
                // here, and the next step prefixes "1h".
                label = (prefs.bestTimes[prefs.timeRanking[0]] % 3600L / 60L) + "'" + (prefs.bestTimes[prefs.timeRanking[0]] % 60L) + "''";
                if (prefs.bestTimes[prefs.timeRanking[0]] / 3600L > 0L) {
                    label = (prefs.bestTimes[prefs.timeRanking[0]] / 3600L) + "h" + label;
                }
                barTop = prefs.timeRanking[0];
                break;
            case 23:
                label = players[orderIndices[0]].points + labels[64];
                barTop = orderIndices[0];
                break;
            case 24:
                label = prefs.bestPoints[prefs.pointsRanking[0]] + labels[64];
                barTop = prefs.pointsRanking[0];
                break;
            case 25:
                label = players[history[0]].score + labels[64];
                barTop = history[0];
                break;
            case 26:
                label = prefs.bestScores[prefs.scoreRanking[0]] + labels[64];
                barTop = prefs.scoreRanking[0];
                break;
            default:
                break;
        }

        midlet.font[fontIndex].drawAt(g, canvasWidth - padding - midlet.font[fontIndex].textWidth(label), images[0].getHeight() + 6 + 1 + (21 - midlet.font[fontIndex].lineHeight) / 2 + 9, label + " ");

        // Medal column; its position depends on whether the value is a time or points
        String sample = screenState != 21 && screenState != 22 ? "000PTS" : "0h00'00''";
        // The clip is one 26x19 cell of the images[8] sheet. Shifting the image left and up picks
        // which cell shows through.
        g.setClip(canvasWidth - padding - midlet.font[fontIndex].textWidth(sample) - 26, images[0].getHeight() + 6 + 1 + 1 + 9, 26, 19);
        if (playerIndex == 0 && prefs.goldMedals[barTop]) {
            // Medals are only shown when playerIndex is 0. Gold, silver and bronze are cells at x
            // offsets 78, 104 and 130 in the third row (y - 38). The checks run in that order, so
            // gold wins if several flags are set.
            g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].textWidth(sample) - 78, images[0].getHeight() + 6 + 1 + 1 + 9 - 38, 20);
        } else if (playerIndex == 0 && prefs.silverMedals[barTop]) {
            g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].textWidth(sample) - 104, images[0].getHeight() + 6 + 1 + 1 + 9 - 38, 20);
        } else if (playerIndex == 0 && prefs.bronzeMedals[barTop]) {
            g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].textWidth(sample) - 130, images[0].getHeight() + 6 + 1 + 1 + 9 - 38, 20);
        } else {
            // Otherwise the cell follows the player's index, ten cells per row. For example, index
            // 13 gives an x offset of 26 * 4 = 104 and a y offset of 19.
            g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].textWidth(sample) - 26 * (players[barTop].index % 10 + 1), images[0].getHeight() + 6 + 1 + 1 + 9 - 19 * (players[barTop].index / 10), 20);
        }

        // Selection highlight rectangle around active row
        if (barTop == prefs.selected[playerIndex]) {
            // The clip is still the medal cell, so it is reset first or the outline would be cut
            // to 26x19.
            g.setColor(0xFF);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.drawRect(0, images[0].getHeight() + 6 + 1 + 9, canvasWidth - 1, 20);
        }

        // Draw remaining visible rows starting after the first item
        for (int i = 1; i < visibleRows; i++) {
            // This drops the previous row's medal clip before drawing the separator and fill.
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(0x979797);
            // Each row is 22 pixels: a 1-pixel separator line, then a 21-pixel fill. With a
            // 20-pixel header image, row 0's line is at y 35 and row 1's line is at y 57.
            g.drawLine(0, images[0].getHeight() + 6 + i * 22 + 9, canvasWidth, images[0].getHeight() + 6 + i * 22 + 9);
            g.setColor(0xFFFFFF);
            g.fillRect(0, images[0].getHeight() + 6 + i * 22 + 1 + 9, canvasWidth, 21);

            // Item index number
            midlet.font[fontIndex].drawAt(g, padding, images[0].getHeight() + 6 + i * 22 + 1 + (21 - midlet.font[fontIndex].lineHeight) / 2 + 9, (mapCols + i + 1) + ".");

            // Clip region for the left icon on this row
            g.setClip(padding + midlet.font[fontIndex].textWidth("22."), images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 16, 11);

            // Draw item-specific icon
            switch (screenState) {
                case 21:
                    g.drawImage(images[10], padding + midlet.font[fontIndex].textWidth("22.") - 16 * GameData.tierOffsets[laneOrder[mapCols + i]], images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 20);
                    label = players[laneOrder[mapCols + i]].title;
                    break;
                case 22:
                    g.drawImage(images[10], padding + midlet.font[fontIndex].textWidth("22.") - 16 * GameData.tierOffsets[prefs.timeRanking[mapCols + i]], images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 20);
                    label = players[prefs.timeRanking[mapCols + i]].title;
                    break;
                case 23:
                    g.drawImage(images[10], padding + midlet.font[fontIndex].textWidth("22.") - 16 * GameData.tierOffsets[orderIndices[mapCols + i]], images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 20);
                    label = players[orderIndices[mapCols + i]].title;
                    break;
                case 24:
                    g.drawImage(images[10], padding + midlet.font[fontIndex].textWidth("22.") - 16 * GameData.tierOffsets[prefs.pointsRanking[mapCols + i]], images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 20);
                    label = players[prefs.pointsRanking[mapCols + i]].title;
                    break;
                case 25:
                    g.drawImage(images[10], padding + midlet.font[fontIndex].textWidth("22.") - 16 * GameData.tierOffsets[history[mapCols + i]], images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 20);
                    label = players[history[mapCols + i]].title;
                    break;
                case 26:
                    g.drawImage(images[10], padding + midlet.font[fontIndex].textWidth("22.") - 16 * GameData.tierOffsets[prefs.scoreRanking[mapCols + i]], images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 20);
                    label = players[prefs.scoreRanking[mapCols + i]].title;
                    break;
                default:
                    break;
            }
            midlet.font[fontIndex].drawAt(g, padding + midlet.font[fontIndex].textWidth("22.") + 16, images[0].getHeight() + 6 + i * 22 + 1 + (21 - midlet.font[fontIndex].lineHeight) / 2 + 9, " " + label);

            // Right-side value column; times below the first row are shown as the gap to the leader
            switch (screenState) {
                case 21:
                    if (mapCols + i == 0) {
                        label = (players[laneOrder[mapCols + i]].startTime / 60L) + "'" + (players[laneOrder[mapCols + i]].startTime % 60L) + "''";
                    } else {
                        // Rows below the leader show how far they trail entry 0, prefixed by
                        // labels[63]. A gap of 75 shows as "1'15''", and a gap of 42 shows only
                        // "42''".
                        long gap = players[laneOrder[mapCols + i]].startTime - players[laneOrder[0]].startTime;
                        label = gap >= 60L ? labels[63] + " " + (gap / 60L) + "'" + (gap % 60L) + "''" : labels[63] + " " + (gap % 60L) + "''";
                    }
                    barTop = laneOrder[mapCols + i];
                    break;
                case 22:
                    if (mapCols + i == 0) {
                        label = (prefs.bestTimes[prefs.timeRanking[mapCols + i]] / 60L) + "'" + (prefs.bestTimes[prefs.timeRanking[mapCols + i]] % 60L) + "''";
                    } else {
                        // The gap is taken against the best time of timeRanking[0], which is the
                        // pinned first row.
                        long gap = prefs.bestTimes[prefs.timeRanking[mapCols + i]] - prefs.bestTimes[prefs.timeRanking[0]];
                        label = gap >= 60L ? labels[63] + " " + (gap / 60L) + "'" + (gap % 60L) + "''" : labels[63] + " " + (gap % 60L) + "''";
                    }
                    barTop = prefs.timeRanking[mapCols + i];
                    break;
                case 23:
                    label = players[orderIndices[mapCols + i]].points + labels[64];
                    barTop = orderIndices[mapCols + i];
                    break;
                case 24:
                    label = prefs.bestPoints[prefs.pointsRanking[mapCols + i]] + labels[64];
                    barTop = prefs.pointsRanking[mapCols + i];
                    break;
                case 25:
                    label = players[history[mapCols + i]].score + labels[64];
                    barTop = history[mapCols + i];
                    break;
                case 26:
                    label = prefs.bestScores[prefs.scoreRanking[mapCols + i]] + labels[64];
                    barTop = prefs.scoreRanking[mapCols + i];
                    break;
                default:
                    break;
            }

            midlet.font[fontIndex].drawAt(g, canvasWidth - padding - midlet.font[fontIndex].textWidth(label), images[0].getHeight() + 6 + i * 22 + 1 + (21 - midlet.font[fontIndex].lineHeight) / 2 + 9, label + " ");

            // This resets sample for every row. The medal position below depends on it.
            sample = screenState != 21 && screenState != 22 ? "000PTS" : "0h00'00''";
            g.setClip(canvasWidth - padding - midlet.font[fontIndex].textWidth(sample) - 26, images[0].getHeight() + 6 + i * 22 + 1 + 1 + 9, 26, 19);
            if (playerIndex == 0 && prefs.goldMedals[barTop]) {
                g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].textWidth(sample) - 78, images[0].getHeight() + 6 + i * 22 + 1 + 1 + 9 - 38, 20);
            } else if (playerIndex == 0 && prefs.silverMedals[barTop]) {
                g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].textWidth(sample) - 104, images[0].getHeight() + 6 + i * 22 + 1 + 1 + 9 - 38, 20);
            } else if (playerIndex == 0 && prefs.bronzeMedals[barTop]) {
                g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].textWidth(sample) - 130, images[0].getHeight() + 6 + i * 22 + 1 + 1 + 9 - 38, 20);
            } else {
                g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].textWidth(sample) - 26 * (players[barTop].index % 10 + 1), images[0].getHeight() + 6 + i * 22 + 1 + 1 + 9 - 19 * (players[barTop].index / 10), 20);
            }

            if (barTop == prefs.selected[playerIndex]) {
                g.setColor(0xFF);
                g.setClip(0, 0, canvasWidth, canvasHeight);
                g.drawRect(0, images[0].getHeight() + 6 + i * 22 + 1 + 9, canvasWidth - 1, 20);
            }
        }

        // Bottom separator
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0x979797);
        // This line closes the last visible row.
        g.drawLine(0, images[0].getHeight() + 6 + visibleRows * 22 + 9, canvasWidth, images[0].getHeight() + 6 + visibleRows * 22 + 9);
    }

}
