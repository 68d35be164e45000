package tdf;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.GameData;
import unnamed.GameConfig;

public class TDFCanvas extends FullCanvas implements Runnable
{
    public String message = "";

    public boolean hasAppUrl = false;

    private int idTopLeft;
    private int idTopRight;
    private int helpScrollY;
    private int idBottomRight;
    private int creditsScrollY;
    private int firstBlockY;
    private int fifthBlockY;
    private int bottomY;
    private int idOptionE;
    private int headerOffset;

    private TDFMidlet midlet;

    private int screenState = 0;

    private int leftSoftKeyCode = -1;
    private int pressedKey = -1;

    public static int defaultCount = GameConfig.spriteRects[17][3];

    private int padding = 3;
    private boolean dirty3 = false;
    public int speed = 1;
    public int ammo;
    private int comboCount = 0;
    private int comboTimer = 0;
    private int scrollOffset = 0;
    private int cursorIndex = 0;
    private int killCount = 0;
    private int menuCursor = 0;
    public static int fontIndex = GameData.defaultFont;

    private Image[] iconImages;
    private Image[] images;

    private int loadProgress = 0;
    /**
     * The extra step makes the divisor at least 1 even with no resources.
     */
    private int loadTotal = GameConfig.resourceNames.length + 1;

    private boolean redrawAll = true;
    private boolean inputBlocked = false;

    public int frameDelay = 2000;
    public int countdown = frameDelay;

    /**
     * This is a sentinel meaning no key recorded yet.
     */
    private int lastKey = -10000;

    public int canvasWidth;

    public int canvasHeight;

    public GameConfig layout = new GameConfig();

    public int rowHeight = 22;

    public int barLeft;
    public int barTop;
    public int barRight;
    public int barBottom;
    public int infoX;
    public int infoY;
    public int infoValue;

    public int[] choices = {0, 0};
    public int playerIndex;
    public int cursorColumn = 0;
    public char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' '};
    public int entryX;
    public int entryY;
    public int entryValue;
    public boolean isSelected;
    public boolean cursorBlink;
    public TDFPref prefs;
    public static String[] labels = new String[110];

    // vertically centres each menu below the header image, never above the top edge
    private void layoutMenus() {
        int top;
        // The menu block is the header and footer images, one row per entry and two spacer
        // heights, centred and clamped to 0. Example: height 208, images 40 and 20, rows 16 x 4,
        // spacer 8 gives top (208 - 140) / 2 = 34 and a first row at 40 + 8 + 34 = 82.
        top = (canvasHeight - (images[0].getHeight() + images[3].getHeight() + defaultCount * layout.checkpointIds.length + GameConfig.spriteRects[4][3] * 2)) / 2;
        if (top < 0) {
            top = 0;
        }
        firstBlockY = images[0].getHeight() + GameConfig.spriteRects[4][3] + top;

        top = (canvasHeight - (images[0].getHeight() + images[3].getHeight() + defaultCount * layout.pauseOptions.length + GameConfig.spriteRects[4][3] * 2)) / 2;
        if (top < 0) {
            top = 0;
        }
        idTopRight = images[0].getHeight() + GameConfig.spriteRects[4][3] + top;

        // This menu reserves one small-font line plus padding above its rows for a title. That
        // space is in both the centring and the start y.
        top = (canvasHeight - (images[0].getHeight() + images[3].getHeight() + defaultCount * layout.stageOrderA.length + GameConfig.spriteRects[4][3] * 2
                + midlet.font[GameData.smallFont].lineHeight + padding * 2)) / 2;
        if (top < 0) {
            top = 0;
        }
        idBottomRight = images[0].getHeight() + GameConfig.spriteRects[4][3] + midlet.font[GameData.smallFont].lineHeight + padding * 2 + top;

        top = (canvasHeight - (images[0].getHeight() + images[3].getHeight() + defaultCount * layout.finishIds.length + GameConfig.spriteRects[4][3] * 2)) / 2;
        if (top < 0) {
            top = 0;
        }
        creditsScrollY = images[0].getHeight() + GameConfig.spriteRects[4][3] + top;

        top = (canvasHeight - (images[0].getHeight() + images[3].getHeight() + defaultCount * 5 + GameConfig.spriteRects[4][3] * 2
                + midlet.font[GameData.smallFont].lineHeight + padding * 2)) / 2;
        if (top < 0) {
            top = 0;
        }
        fifthBlockY = images[0].getHeight() + GameConfig.spriteRects[4][3] + midlet.font[GameData.smallFont].lineHeight + padding * 2 + top;

        helpScrollY = 0;

        // This is centred on three rows plus one icon and is not clamped at 0.
        bottomY = (canvasHeight - defaultCount * 3 - iconImages[0].getHeight()) / 2 + padding;

        top = (canvasHeight - (images[0].getHeight() + images[3].getHeight() + defaultCount * 2 + GameConfig.spriteRects[4][3] * 2
                + midlet.font[GameData.smallFont].lineHeight + padding * 2)) / 2;
        if (top < 0) {
            top = 0;
        }
        idOptionE = images[0].getHeight() + GameConfig.spriteRects[4][3] + midlet.font[GameData.smallFont].lineHeight + padding * 2 + top;
    }

    private void layoutSoftKeys() {
        if (pressedKey != -1) {
            iconImages[0].getHeight();
        }
        if (leftSoftKeyCode != -1) {
            // The header offset is set only once a left soft key code is known.
            headerOffset = iconImages[0].getHeight();
        }
    }

    private void paintProgress(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(GameConfig.whiteColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (isSelected) {
            // Once a choice is made, the prompt for that player's choice replaces the default
            // label.
            midlet.font[GameData.largeFont].drawText(g, getWidth() / 2, getHeight() / 2 - 15, GameData.promptLines[choices[playerIndex]]);
        } else {
            midlet.font[GameData.largeFont].drawText(g, getWidth() / 2, getHeight() / 2 - 15, labels[0]);
        }
        // The clip is 7 px high because drawRect with height 6 covers 7 rows, so the fill cannot
        // spill past the frame.
        g.setClip(GameConfig.maxRounds, getHeight() / 2 + midlet.font[fontIndex].lineHeight, getWidth() - 2 * GameConfig.maxRounds + 1, 7);
        g.setColor(GameConfig.blackColor);
        g.drawRect(GameConfig.maxRounds, getHeight() / 2 + midlet.font[fontIndex].lineHeight, getWidth() - 2 * GameConfig.maxRounds, 6);
        g.setColor(GameConfig.yellowColor);
        g.fillRect(GameConfig.maxRounds + 1, getHeight() / 2 + midlet.font[fontIndex].lineHeight + 1, getWidth() - (2 * GameConfig.maxRounds + 1), 5);
        g.setColor(GameConfig.blackColor);
        // Multiplying before dividing keeps the integer fill exact. Example: inner width 100,
        // progress 4 of 10 gives 40 px.
        g.fillRect(GameConfig.maxRounds + 2, getHeight() / 2 + midlet.font[fontIndex].lineHeight + 2, (getWidth() - (2 * GameConfig.maxRounds + 3)) * loadProgress / loadTotal, 3);
    }

    private void paintUpIcon(Graphics g) {
        drawBackground(g, GameConfig.textColor, iconImages[4]);
    }

    private void confirmMain(int keyCode) {
        // key '5' or the fire game action
        if (keyCode == 53 || lastKey == 8) {
            advanceState();
        }
    }

    private void paintDownIcon(Graphics g) {
        drawBackground(g, GameConfig.textColor, iconImages[2]);
    }

    private void confirmOptions(int keyCode) {
        if (keyCode == 53 || lastKey == 8) {
            advanceState();
        }
    }

    private void paintCenterIcon(Graphics g) {
        drawBackground(g, GameConfig.hudColor, iconImages[1]);
    }

    private void cancelDelay(int keyCode) {
        if (keyCode == 53 || lastKey == 8) {
            // A negative countdown ends the wait at once.
            countdown = -1;
        }
    }

    private void paintHelpScreen(Graphics g) {
        drawLoading(g, labels[54]);
        fontIndex = GameData.smallFont;
        drawMenu(g, iconImages[1], layout.checkpointIds, idTopLeft, menuCursor, speed);
    }

    private void handleMainMenuKey2(int keyCode) {
        int whichEntry = 0;

        // From position 5 on, the index is shifted by boolToInt(!hasAppUrl), so that without an
        // app URL the cursor can step past the link entry in case 5 to case 6.
        if (menuCursor >= 5) {
            whichEntry = boolToInt(!hasAppUrl);
        }

        if (keyCode == 53 || lastKey == 8) {
            switch (menuCursor + whichEntry) {
                case 0:
                    playerIndex = 0;
                    // Player 0 goes through state 12 only while the preference is enabled.
                    if (!midlet.pref.enabled) {
                        setState(13);
                    } else {
                        setState(12);
                    }
                    break;

                case 1:
                    playerIndex = 1;
                    setState(13);
                    break;

                case 2:
                    setState(32);
                    break;

                case 3:
                    setState(10);
                    break;

                case 4:
                    setState(9);
                    break;

                case 5:
                    // If the request fails, the exception is dropped and the menu stays as it was.
                    try {
                        ((MIDlet) midlet).platformRequest(message);
                    } catch (ConnectionNotFoundException e) {
                    }
                    break;

                case 6:
                    setState(8);
                    break;
            }

        } else if (keyCode == 50 || lastKey == 1) {
            menuCursor--;

            if (menuCursor >= 0) {
                return;
            }
            // Moving up past the first entry wraps to the last; moving down wraps back to 0 with
            // the modulo.
            menuCursor = layout.checkpointIds.length - 1;

        } else if (keyCode == 56 || lastKey == 6) {
            menuCursor = (menuCursor + 1) % layout.checkpointIds.length;
        }
    }

    private void paintSettingsMenu(Graphics g) {
        drawLoading(g, labels[layout.initialTimer]);
        fontIndex = GameData.smallFont;
        drawHeader(g, labels[19], idTopLeft - midlet.font[GameData.smallFont].lineHeight - 2 * padding);
        drawMenu(g, iconImages[1], layout.stageOrderA, idTopLeft, menuCursor, speed);
    }

    private void navigateMenuY(int keyCode) {
        if (keyCode == 53 || lastKey == 8) {
            // The second entry quits the application; any other entry goes to state 6.
            if (menuCursor == 1) {
                TDFMidlet.quitApp();
            } else {
                setState(6);
            }
        } else if (keyCode == 50 || lastKey == 1) {
            menuCursor--;

            if (menuCursor >= 0) {
                return;
            }
            menuCursor = layout.stageOrderA.length - 1;

        } else if (keyCode == 56 || lastKey == 6) {
            menuCursor = (menuCursor + 1) % layout.stageOrderA.length;
        }
    }

    private void paintHighScores(Graphics g) {
        drawLoading(g, labels[18]);
        drawScrollBar(g, killCount, 25, scrollOffset, cursorIndex, comboTimer, comboCount);
    }

    private void scrollListKey(int keyCode) {
        if (keyCode == 50 || lastKey == 1) {
            // scrollOffset never drops below 1, and cursorIndex moves with it, so the gap between
            // the two stays constant.
            if (scrollOffset - 1 > 0) {
                scrollOffset--;
                cursorIndex--;
            }
            markStarted();
        } else if (keyCode == 56 || lastKey == 6) {
            // cursorIndex is capped at comboCount. The mark call runs even when nothing moved.
            if (cursorIndex + 1 <= comboCount) {
                scrollOffset++;
                cursorIndex++;
            }
            markFinished();
        }
    }

    private void paintRanking(Graphics g) {
        drawLoading(g, labels[27]);
        drawScrollBar(g, killCount, 24, scrollOffset, cursorIndex, comboTimer, comboCount);
    }

    private void paintLeaderboard(Graphics g) {
        drawLoading(g, labels[17]);
        drawScrollBar(g, killCount, 23, scrollOffset, cursorIndex, comboTimer, comboCount);
    }

    private void scrollDownKey(int keyCode) {
        if (keyCode == 50 || lastKey == 1) {
            if (scrollOffset - 1 > 0) {
                scrollOffset--;
                cursorIndex--;
            }
            markStarted();
        } else if (keyCode == 56 || lastKey == 6) {
            if (cursorIndex + 1 <= comboCount) {
                scrollOffset++;
                cursorIndex++;
            }
            markFinished();
        }
    }

    private void scrollSelectionKey(int keyCode) {
        if (keyCode == 50 || lastKey == 1) {
            if (scrollOffset - 1 > 0) {
                scrollOffset--;
                cursorIndex--;
            }
            markStarted();
        } else if (keyCode == 56 || lastKey == 6) {
            if (cursorIndex + 1 <= comboCount) {
                scrollOffset++;
                cursorIndex++;
            }
            markFinished();
        }
    }

    private void paintInfo(Graphics g) {
        drawLoading(g, labels[layout.maxLives]);
        drawMenu(g, iconImages[1], layout.pauseOptions, idTopLeft, menuCursor, speed);
    }

    private void handleKey2(int keyCode) {
        if (keyCode == 53 || lastKey == 8) {
            // With no selected menu only two entries exist. Otherwise the cursor is offset by
            // selectedMenu into the three-entry mapping, e.g. selectedMenu 1 with cursor 0 gives
            // state 4.
            if (layout.selectedMenu == -1) {
                switch (menuCursor) {
                    case 0:
                        setState(5);
                        break;

                    case 1:
                        setState(16);
                        break;
                }
            } else {
                switch (menuCursor + layout.selectedMenu) {
                    case 0:
                        setState(5);
                        break;

                    case 1:
                        setState(4);
                        break;

                    case 2:
                        setState(16);
                        break;
                }

            }
        } else if (keyCode == 50 || lastKey == 1) {
            menuCursor--;
            if (menuCursor >= 0) {
                return;
            }
            menuCursor = layout.pauseOptions.length - 1;
        } else if (keyCode == 56 || lastKey == 6) {
            menuCursor = (menuCursor + 1) % layout.pauseOptions.length;
        }
    }

    private void paintDetails(Graphics g) {
        drawLoading(g, "");
        drawHeader(g, labels[layout.timeLimit], idTopLeft - midlet.font[GameData.smallFont].lineHeight - 2 * padding);
        ammo = midlet.font[fontIndex].wrapLines(getWidth(), labels[layout.timeLimit]);
        drawMenu(g, iconImages[1], layout.stageOrderA, idTopLeft, menuCursor, speed);
    }

    private void handleMenuKey(int keyCode) {
        if (keyCode == 53 || lastKey == 8) {
            if (menuCursor == 0) {
                setState(6);
            } else {
                setState(10);
            }
        } else if (keyCode == 50 || lastKey == 1) {
            menuCursor--;

            if (menuCursor >= 0) {
                return;
            }
            menuCursor = layout.stageOrderA.length - 1;
        } else if (keyCode == 56 || lastKey == 6) {
            menuCursor = (menuCursor + 1) % layout.stageOrderA.length;
        }
    }

    private void paintCredits(Graphics g) {
        drawLoading(g, labels[107]);
        drawMenu(g, iconImages[1], layout.finishIds, idTopLeft, menuCursor, speed);
    }

    private void handleSelectKey(int keyCode) {
        if (keyCode == 53 || lastKey == 8) {
            if (menuCursor == 0) {
                initUnits();
                setState(22);
            } else {
                // Clearing the preference means the next start from the main menu goes straight to
                // state 13.
                midlet.pref.enabled = false;
                setState(13);
            }
        } else if (keyCode == 50 || lastKey == 1) {
            // Up and down both toggle between the two entries.
            if (menuCursor == 0) {
                menuCursor = 1;
            } else {
                menuCursor = 0;
            }
        } else if (keyCode == 56 || lastKey == 6) {
            if (menuCursor == 0) {
                menuCursor = 1;
            } else {
                menuCursor = 0;
            }
        }
    }

    private void paintNameEntry(Graphics g) {
        drawLoading(g, labels[81]);

        int nameBlockW = images[11].getWidth() / 3;
        int arrowH = images[11].getHeight();
        int blockH = midlet.font[GameData.largeFont].lineHeight * 2 + padding * 5 + 16 + 6 + arrowH * 2;
        // The dialog is centred in the space below the header image, leaving 30 px at the bottom.
        int dialogY = images[0].getHeight() + (canvasHeight - images[0].getHeight() - 30 - blockH) / 2;
        fontIndex = GameData.largeFont;
        midlet.font[fontIndex].drawText(g, canvasWidth / 2, dialogY + padding, labels[82] + " : ");
        dialogY += padding + midlet.font[GameData.largeFont].lineHeight + padding;

        if (cursorBlink) {
            // Letter slots are one "W" wide with 8 px gaps, and the row of five is centred, so (W
            // - 9) / 2 centres the 9 px cursor over a slot. Example: width 176, W 10 gives (176 -
            // 90) / 2 = 43, so column 2 sits at 8 + 16 + 20 + 43 + 0 = 87.
            g.setClip(8 + cursorColumn * 8 + cursorColumn * midlet.font[fontIndex].textWidth("W") + (canvasWidth - (5 * midlet.font[fontIndex].textWidth("W") + 8 * 5)) / 2 + (midlet.font[fontIndex].textWidth("W") - 9) / 2, dialogY, 9, 8);
            // images[1] is a sheet of small arrow frames; the 9x8 clip keeps one frame, and 0x14
            // is TOP | LEFT.
            g.drawImage(images[1], 8 + cursorColumn * 8 + cursorColumn * midlet.font[fontIndex].textWidth("W") + (canvasWidth - (5 * midlet.font[fontIndex].textWidth("W") + 8 * 5)) / 2 + (midlet.font[fontIndex].textWidth("W") - 9) / 2, dialogY, 0x14);
        }
        dialogY += 11;
        fontIndex = GameData.mediumFont;
        // The width is five letters plus ten 8 px gaps plus the two end tiles.
        int blockW = 5 * midlet.font[fontIndex].textWidth("W") + 10 * 8 + nameBlockW * 2;
        int i = (canvasWidth - blockW) / 2;

        // the frame image holds three tiles: left end, middle, right end
        g.setClip(i, dialogY, nameBlockW, arrowH);
        g.drawImage(images[11], i, dialogY, 0x14);
        // Middle tiles are drawn with the image shifted left by one tile width so that only its
        // centre tile shows through the clip.
        for (i += nameBlockW; i < (canvasWidth - blockW) / 2 + blockW - nameBlockW; i += nameBlockW) {
            g.setClip(i, dialogY, nameBlockW, arrowH);
            g.drawImage(images[11], i - nameBlockW * 1, dialogY, 0x14);
        }

        g.setClip(i, dialogY, nameBlockW, arrowH);
        // Shifting by two tile widths brings the right end tile into the clip, placed where the
        // fill loop stopped.
        g.drawImage(images[11], i - nameBlockW * 2, dialogY, 0x14);
        i += nameBlockW;

        for (int j = 0; j < 5; j++) {
            // Each letter value indexes alphabet, so it must stay in 0..26; 26 is the space.
            midlet.font[fontIndex].drawTextShadow(g, 8 + j * 8 + j * midlet.font[fontIndex].textWidth("W") + (canvasWidth - (5 * midlet.font[fontIndex].textWidth("W") + 8 * 5)) / 2, dialogY + (arrowH - midlet.font[fontIndex].lineHeight) / 2, "" + alphabet[prefs.letters[playerIndex][j]]);
        }

        if (cursorBlink) {
            g.setClip(i - nameBlockW - 8 * 2, dialogY + (arrowH - 8) / 2, 8, 9);
            // The -16 offset selects a frame two rows down in the arrow sheet, clipped to 8x9.
            g.drawImage(images[1], i - nameBlockW - 8 * 2 - 8, dialogY + (arrowH - 8) / 2 - 2 * 8, 0x14);
            g.setClip((canvasWidth - blockW) / 2 + nameBlockW + 8, dialogY + (arrowH - 8) / 2, 8, 9);
            g.drawImage(images[1], (canvasWidth - blockW) / 2 + nameBlockW + 8, dialogY + (arrowH - 8) / 2 - 2 * 8, 0x14);
        }

        dialogY += 3 + arrowH;
        if (cursorBlink) {
            g.setClip(8 + cursorColumn * 8 + cursorColumn * midlet.font[fontIndex].textWidth("W") + (canvasWidth - (5 * midlet.font[fontIndex].textWidth("W") + 8 * 5)) / 2 + (midlet.font[fontIndex].textWidth("W") - 9) / 2, dialogY, 9, 8);
            // Drawing 8 px higher shows the frame below the one used above the letters.
            g.drawImage(images[1], 8 + cursorColumn * 8 + cursorColumn * midlet.font[fontIndex].textWidth("W") + (canvasWidth - (5 * midlet.font[fontIndex].textWidth("W") + 8 * 5)) / 2 + (midlet.font[fontIndex].textWidth("W") - 9) / 2, dialogY - 8, 0x14);
        }
        dialogY += padding + 8;

        fontIndex = GameData.largeFont;
        midlet.font[fontIndex].drawText(g, canvasWidth / 2, dialogY + padding, labels[83] + " : ");
        dialogY += padding + midlet.font[GameData.largeFont].lineHeight + padding;

        fontIndex = GameData.mediumFont;
        blockW = midlet.font[fontIndex].textWidth(labels[85]) + 6 * 8 + nameBlockW * 2;
        i = (canvasWidth - blockW) / 2;

        g.setClip(i, dialogY, nameBlockW, arrowH);
        g.drawImage(images[11], i, dialogY, 0x14);
        for (i += nameBlockW; i < (canvasWidth - blockW) / 2 + blockW - nameBlockW; i += nameBlockW) {
            g.setClip(i, dialogY, nameBlockW, arrowH);
            g.drawImage(images[11], i - nameBlockW * 1, dialogY, 0x14);
        }

        // Here the right end is placed flush with the block's right edge rather than where the
        // loop stopped.
        i = (canvasWidth - blockW) / 2 + blockW - nameBlockW;

        g.setClip(i, dialogY, nameBlockW, arrowH);
        g.drawImage(images[11], i - nameBlockW * 2, dialogY, 0x14);
        i += nameBlockW;

        // prefs.modes values 0 to 2 pick labels 84 to 86.
        midlet.font[fontIndex].drawText(g, canvasWidth / 2, dialogY + (arrowH - midlet.font[fontIndex].lineHeight) / 2, labels[84 + prefs.modes[playerIndex]]);

        // The mode arrows show on the frames where the letter cursors are hidden, so the two
        // alternate with cursorBlink.
        if (!cursorBlink) {
            g.setClip(i - nameBlockW - 8 * 2, dialogY + (arrowH - 8) / 2, 8, 9);
            // This is the right arrow. Mode 2 is the top of the range, and the image shifted a
            // further 9 px shows a different frame there.
            if (prefs.modes[playerIndex] != 2) {
                g.drawImage(images[1], i - nameBlockW - 8 * 2 - 8, dialogY + (arrowH - 8) / 2 - 8 * 2, 0x14);
            } else {
                g.drawImage(images[1], i - nameBlockW - 8 * 2 - 8, dialogY + (arrowH - 8) / 2 - 8 * 2 - 9, 0x14);
            }

            g.setClip((canvasWidth - blockW) / 2 + nameBlockW + 8, dialogY + (arrowH - 8) / 2, 8, 9);
            // This is the left arrow. Mode 0 is the bottom of the range, so it gets the alternate
            // frame in the same way.
            if (prefs.modes[playerIndex] != 0) {
                g.drawImage(images[1], (canvasWidth - blockW) / 2 + nameBlockW + 8, dialogY + (arrowH - 8) / 2 - 8 * 2, 0x14);
            } else {
                g.drawImage(images[1], (canvasWidth - blockW) / 2 + nameBlockW + 8, dialogY + (arrowH - 8) / 2 - 8 * 2 - 9, 0x14);
            }
        }
    }
}
