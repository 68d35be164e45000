package tdf;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import unnamed.GameData;
import unnamed.GameConfig;

public class TDFCanvas extends FullCanvas implements Runnable
{
    public String primaryText = "";
    private int currentTop;
    private int idTopRight;
    private int helpScrollY;
    private int idBottomRight;
    private int creditsScrollY;
    private int firstBlockY;
    private int fifthBlockY;
    private TDFMidlet midlet;
    public String secondaryText = "";
    private int screenState = 0;
    private Vector entries;
    private int leftSoftKeyCode = -1;
    private int pressedKey = -1;
    private int padding = 3;
    private boolean dirty3 = false;
    public int speed = 1;
    public int difficulty;
    private int currentBottom = 0;
    public static int fontIndex = GameData.defaultFont;
    public int cursorY;
    private Image[] iconImages;
    private Image[] images;

    private long startTime = System.currentTimeMillis();
    private long lastFrameTime = startTime;
    private long elapsedMillis = 0;
    private long lastInputTime = startTime;
    private boolean active = true;
    private boolean paused = false;
    public boolean alive = true;
    private int bgOffset = 0;

    public int frameDelay = 2000;
    public int countdown = frameDelay;
    private int lastKey = -10000;

    public int canvasWidth;
    public int canvasHeight;
    public boolean dirty;
    public boolean downHeld;
    public long lastKeyTime;
    public int rowHeight = 22;
    public boolean dirty2 = false;
    public int offsetX;
    public int offsetY;
    public int areaLeft;
    public int areaTop;
    public int areaWidth;
    public int areaHeight;
    public int itemX;
    public int itemY;
    public int itemWidth;
    public int itemHeight;
    public int textX;
    public int textY;
    public int menuCursor;
    public int menuCount;
    public int[] choices = {0, 0};
    public int playerIndex;
    public int choiceCount;
    public int choiceOffset = 0;
    public char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' '};
    public int editColumn;
    public int editRow;
    public int editIndex;
    public long xPos;
    public int actionTicks;
    public int animTick = 0;
    public boolean cursorBlink;
    public TDFPref prefs;
    public Player player;

    /**
     * Rebuilds the bar image for choices[playerIndex] and also writes GameConfig.laneCount and
     * GameConfig.baseEnergy, which other code reads as frame size and bar height. It needs
     * canvasWidth above zero, and the run loop only sets that on its first tick. Image.createImage
     * throws IllegalArgumentException for a zero width.
     */
    public final void buildBarImage() {
        int barHeight;
        // State 27 draws at full scale with 12 px icon frames in a 63 px bar. Every other state
        // draws at half scale with 9 px frames in a 39 px bar. The branches below test screenState
        // again, so setState must assign it before calling here.
        if (screenState == 27) {
            GameConfig.laneCount = 12;
            barHeight = 63;
        } else {
            GameConfig.laneCount = 9;
            barHeight = 39;
        }
        GameConfig.baseEnergy = barHeight;
        iconImages[4] = Image.createImage(canvasWidth, GameConfig.baseEnergy);
        Graphics bufferGraphics = iconImages[4].getGraphics();

        if (screenState != 27) {
            bufferGraphics.drawImage(iconImages[5], 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, canvasWidth, GameConfig.baseEnergy);
        }

        // Half-scale profile graph with its markers
        if (screenState != 27) {
            bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.baseEnergy);
            bufferGraphics.setColor(0xFFFF00);

            // Profile graph, every second sample
            for (int px = 2; px < GameData.profiles[choices[playerIndex]][0] + 2; px += 2) {
                bufferGraphics.drawLine(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + px / 2 - 2,
                    GameConfig.baseEnergy - 11,
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + px / 2 - 2,
                    GameConfig.baseEnergy - 11 - GameData.profiles[choices[playerIndex]][px] / 2);
            }

            // Mark position in graph columns is mark*count/(length/100), halved here. With mark
            // 50, count 200 and length 10000 that is 100 columns, so 50 px. A length under 100
            // divides by zero.
            xPos = (GameData.mainMarks[choices[playerIndex]] * GameData.profiles[choices[playerIndex]][0] * 10
                        / (GameData.lengths[choices[playerIndex]] / 100) / 10) / 2;

            // White vertical marker line
            bufferGraphics.setColor(0xFFFFFF);
            // The clip is reset to the whole bar before each line, because the previous icon draw
            // narrowed it to one frame.
            bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.baseEnergy);
            bufferGraphics.drawLine(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos,
                1 + GameConfig.laneCount,
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos,
                GameConfig.baseEnergy - 11);

            // Marker icon
            bufferGraphics.setClip(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos - GameConfig.laneCount / 2,
                1 + GameConfig.laneCount,
                GameConfig.laneCount,
                GameConfig.laneCount);
            // images[4] is a horizontal strip of laneCount-wide frames. Clipping to one square and
            // shifting the image left by 9 frames shows only frame 9.
            bufferGraphics.drawImage(
                images[4],
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos - 9 * GameConfig.laneCount - GameConfig.laneCount / 2,
                1 + GameConfig.laneCount,
                Graphics.LEFT | Graphics.TOP);

            // Secondary markers
            for (int i = 0; i < GameData.secondaryMarks[choices[playerIndex]][0]; i++) {
                // secondaryMarks holds the count at [0] and positions from [1].
                xPos = (GameData.secondaryMarks[choices[playerIndex]][i + 1] * GameData.profiles[choices[playerIndex]][0] * 10
                        / (GameData.lengths[choices[playerIndex]] / 100) / 10) / 2;

                bufferGraphics.setColor(0xFFFFFF);
                bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.baseEnergy);
                bufferGraphics.drawLine(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos,
                    1 + GameConfig.laneCount / 2,
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos,
                    GameConfig.baseEnergy - 11);

                // Secondary icons sit half a frame higher than the main icon and use frame 8.
                // Their lines start lower so they stop under the icon.
                bufferGraphics.setClip(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos - GameConfig.laneCount / 2,
                    1 + GameConfig.laneCount / 2,
                    GameConfig.laneCount,
                    GameConfig.laneCount);
                bufferGraphics.drawImage(
                    images[4],
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos - 8 * GameConfig.laneCount - GameConfig.laneCount / 2,
                    1 + GameConfig.laneCount / 2,
                    Graphics.LEFT | Graphics.TOP);
            }

            // Markers with their own icon frame
            for (int i = 0; i < GameData.extraMarks[choices[playerIndex]][0]; i++) {
                // extraMarks holds the count at [0], then (position, frame) pairs. These icons sit
                // at the very top of the bar.
                xPos = (GameData.extraMarks[choices[playerIndex]][2 * i + 1] * GameData.profiles[choices[playerIndex]][0] * 10
                        / (GameData.lengths[choices[playerIndex]] / 100) / 10) / 2;

                bufferGraphics.setColor(0xFFFFFF);
                bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.baseEnergy);
                bufferGraphics.drawLine(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos,
                    1,
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos,
                    GameConfig.baseEnergy - 11);

                bufferGraphics.setClip(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos - GameConfig.laneCount / 2,
                    1,
                    GameConfig.laneCount,
                    GameConfig.laneCount);
                // The frame is 2 plus the pair's second value.
                bufferGraphics.drawImage(
                    images[4],
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos - (2 + GameData.extraMarks[choices[playerIndex]][2 * i + 2]) * GameConfig.laneCount - GameConfig.laneCount / 2,
                    1,
                    Graphics.LEFT | Graphics.TOP);
            }

            // Draw start and end markers of the graph
            bufferGraphics.setClip(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 - 2 - GameConfig.laneCount / 2,
                GameConfig.baseEnergy - 11 - GameConfig.laneCount,
                GameConfig.laneCount,
                GameConfig.laneCount);
            // The start icon uses frame 10. It sits 2 px left, matching the -2 in the sample x.
            bufferGraphics.drawImage(
                images[4],
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 - 2 - GameConfig.laneCount / 2 - GameConfig.laneCount * 10,
                GameConfig.baseEnergy - 11 - GameConfig.laneCount,
                Graphics.LEFT | Graphics.TOP);

            bufferGraphics.setClip(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + GameData.profiles[choices[playerIndex]][0] / 2 - 2 - GameConfig.laneCount / 2,
                GameConfig.baseEnergy - 11 - GameConfig.laneCount,
                GameConfig.laneCount,
                GameConfig.laneCount);
            // With a RIGHT anchor placed at the clip's right edge, the strip's last frame shows.
            bufferGraphics.drawImage(
                images[4],
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + GameData.profiles[choices[playerIndex]][0] / 2 - 2 - GameConfig.laneCount / 2 + GameConfig.laneCount,
                GameConfig.baseEnergy - 11 - GameConfig.laneCount,
                Graphics.TOP | Graphics.RIGHT);

        } else {
            bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.baseEnergy);
            bufferGraphics.setColor(0xFFFF00);

            // Profile graph, full scale
            for (int px = 2; px < GameData.profiles[choices[playerIndex]][0] + 2; px++) {
                // Full scale draws one column per sample at full height. With width 176 and count
                // 120, the left edge is 28.
                bufferGraphics.drawLine(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + px - 2,
                    GameConfig.baseEnergy - 11,
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + px - 2,
                    GameConfig.baseEnergy - 11 - GameData.profiles[choices[playerIndex]][px]);
            }

            // Same position formula as the half-scale branch without the halving, so 100 px in the
            // earlier example.
            xPos = GameData.mainMarks[choices[playerIndex]] * GameData.profiles[choices[playerIndex]][0] * 10
                        / (GameData.lengths[choices[playerIndex]] / 100) / 10;

            // White vertical marker line
            bufferGraphics.setColor(0xFFFFFF);
            bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.baseEnergy);
            bufferGraphics.drawLine(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos,
                1 + GameConfig.laneCount,
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos,
                GameConfig.baseEnergy - 11);

            // Marker icon
            bufferGraphics.setClip(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos - GameConfig.laneCount / 2,
                1 + GameConfig.laneCount,
                GameConfig.laneCount,
                GameConfig.laneCount);
            // iconImages[2] uses the same frame layout as images[4], at 12 px.
            bufferGraphics.drawImage(
                iconImages[2],
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos - 9 * GameConfig.laneCount - GameConfig.laneCount / 2,
                1 + GameConfig.laneCount,
                Graphics.LEFT | Graphics.TOP);

            // Secondary markers
            for (int i = 0; i < GameData.secondaryMarks[choices[playerIndex]][0]; i++) {
                xPos = GameData.secondaryMarks[choices[playerIndex]][i + 1] * GameData.profiles[choices[playerIndex]][0] * 10
                       / (GameData.lengths[choices[playerIndex]] / 100) / 10;

                bufferGraphics.setColor(0xFFFFFF);
                bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.baseEnergy);
                bufferGraphics.drawLine(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos,
                    1 + GameConfig.laneCount / 2,
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos,
                    GameConfig.baseEnergy - 11);

                bufferGraphics.setClip(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos - GameConfig.laneCount / 2,
                    1 + GameConfig.laneCount / 2,
                    GameConfig.laneCount,
                    GameConfig.laneCount);
                bufferGraphics.drawImage(
                    iconImages[2],
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos - 8 * GameConfig.laneCount - GameConfig.laneCount / 2,
                    1 + GameConfig.laneCount / 2,
                    Graphics.LEFT | Graphics.TOP);
            }

            // Markers with their own icon frame
            for (int i = 0; i < GameData.extraMarks[choices[playerIndex]][0]; i++) {
                xPos = GameData.extraMarks[choices[playerIndex]][2 * i + 1] * GameData.profiles[choices[playerIndex]][0] * 10
                       / (GameData.lengths[choices[playerIndex]] / 100) / 10;

                bufferGraphics.setColor(0xFFFFFF);
                bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.baseEnergy);
                bufferGraphics.drawLine(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos,
                    1,
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos,
                    GameConfig.baseEnergy - 11);

                bufferGraphics.setClip(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos - GameConfig.laneCount / 2,
                    1,
                    GameConfig.laneCount,
                    GameConfig.laneCount);
                bufferGraphics.drawImage(
                    iconImages[2],
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos - (2 + GameData.extraMarks[choices[playerIndex]][2 * i + 2]) * GameConfig.laneCount - GameConfig.laneCount / 2,
                    1,
                    Graphics.LEFT | Graphics.TOP);
            }

            // Draw start and end markers
            bufferGraphics.setClip(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 - 2 - GameConfig.laneCount / 2,
                GameConfig.baseEnergy - 11 - GameConfig.laneCount,
                GameConfig.laneCount,
                GameConfig.laneCount);
            bufferGraphics.drawImage(
                iconImages[2],
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 - 2 - GameConfig.laneCount / 2 - GameConfig.laneCount * 10,
                GameConfig.baseEnergy - 11 - GameConfig.laneCount,
                Graphics.LEFT | Graphics.TOP);

            bufferGraphics.setClip(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + GameData.profiles[choices[playerIndex]][0] - 2 - GameConfig.laneCount / 2,
                GameConfig.baseEnergy - 11 - GameConfig.laneCount,
                GameConfig.laneCount,
                GameConfig.laneCount);
            bufferGraphics.drawImage(
                iconImages[2],
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + GameData.profiles[choices[playerIndex]][0] - 2 - GameConfig.laneCount / 2 + GameConfig.laneCount,
                GameConfig.baseEnergy - 11 - GameConfig.laneCount,
                Graphics.TOP | Graphics.RIGHT);
        }

        // Bottom strip with its icons
        if (screenState != 27) {
            // Clears the clip left by the last marker before filling the black strip of laneCount
            // height along the bottom of the bar.
            bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, GameConfig.baseEnergy - GameConfig.laneCount, canvasWidth, GameConfig.laneCount);

            // Centres a frame-0 icon together with the " 00:00" text width. With width 176, frames
            // of 9 and text 30 wide, x is (176-18-30)/2 = 64.
            bufferGraphics.setClip(
                (canvasWidth - 2 * GameConfig.laneCount - midlet.font[fontIndex].stringWidth(" 00:00")) / 2,
                GameConfig.baseEnergy - GameConfig.laneCount,
                GameConfig.laneCount,
                GameConfig.laneCount);
            bufferGraphics.drawImage(
                images[4],
                (canvasWidth - 2 * GameConfig.laneCount - midlet.font[fontIndex].stringWidth(" 00:00")) / 2,
                GameConfig.baseEnergy - GameConfig.laneCount,
                Graphics.LEFT | Graphics.TOP);

            // Frame 1 is drawn 2 px from the left edge.
            bufferGraphics.setClip(2, GameConfig.baseEnergy - GameConfig.laneCount, GameConfig.laneCount, GameConfig.laneCount);
            bufferGraphics.drawImage(
                images[4],
                2 - GameConfig.laneCount,
                GameConfig.baseEnergy - GameConfig.laneCount,
                Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Splash order is 1, then 3 (skipping 2), then 0, where sprites are loaded. Every other state
     * steps to the next number.
     */
    private void advanceState() {
        if (screenState == 1) {
            setState(3);
        } else if (screenState == 3) {
            setState(0);
            loadSpriteImages();
        } else {
            setState(screenState + 1);
        }
    }

    /**
     * Sets the state and runs its entry action. screenState is assigned before the switch, because
     * buildBarImage and the recursive call read it.
     */
    private void setState(int newState) {
        currentBottom = 0;
        this.screenState = newState;
        switch (screenState)
        {
            case 1:
            case 2:
            case 3:
                countdown = frameDelay;
                break;

            case 4:
                layoutMenus();
                currentTop = fifthBlockY;
                if (!dirty3) {
                    // Until state 6 has been reached, state 4 passes straight to 5 unless
                    // showIntro is set. Either way the intro shows at most once.
                    if (!midlet.pref.showIntro) {
                        // The nested call runs updateSlots and layoutSoftKeys for state 5, and
                        // this call runs them again afterwards, also for state 5.
                        setState(screenState + 1);
                    }
                    midlet.pref.showIntro = false;
                }
                break;

            case 5:
                currentTop = idBottomRight;
                break;

            case 6:
                playMusic(0);
                dirty3 = true;
                active = false;
                currentTop = firstBlockY;
                break;

            case 7:
                currentTop = idBottomRight;
                break;

            case 8:
                // The scroll area is the screen minus the header image, 30 px and twice the
                // padding. With height 208 and a 40 px image that is 132.
                initScroll(getHeight() - (images[0].getHeight() + 30 + padding * 2), 25);
                break;

            case 9:
                initScroll(getHeight() - (images[0].getHeight() + 30 + padding * 2), 23);
                break;

            case 10:
                currentTop = idTopRight;
                break;

            case 12:
                currentTop = creditsScrollY;
                break;

            case 13:
                cursorBlink = true;
                break;

            case 14:
                active = false;
                break;

            case 15:
                initScroll(getHeight() - (images[0].getHeight() + 30 + padding * 2), 24);
                break;

            case 16:
                currentTop = helpScrollY;
                break;

            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 32:
                menuCursor = 0;
                break;

            case 27:
                // Only player 0 restores the saved choice. It must precede buildBarImage, which
                // reads choices[playerIndex].
                if (playerIndex == 0) {
                    choices[0] = prefs.lastChoice;
                }
                buildBarImage();
                break;

            case 28:
                // Each of the five letter indices must be 0 to 26; index 26 is a space.
                prefs.names[playerIndex] = new StringBuffer()
                    .append("").append(alphabet[prefs.nameLetters[playerIndex][0]])
                    .append(alphabet[prefs.nameLetters[playerIndex][1]])
                    .append(alphabet[prefs.nameLetters[playerIndex][2]])
                    .append(alphabet[prefs.nameLetters[playerIndex][3]])
                    .append(alphabet[prefs.nameLetters[playerIndex][4]])
                    .toString();
                break;

            case 31:
                actionTicks = 0;
                break;

            default:
                break;
        }
        updateSlots();
        layoutSoftKeys();
    }

    // one of main loops
    public void paint(Graphics g)
    {
        // fontIndex is static, so every instance shares it. Each frame starts from font 0 before
        // the screen painter may change it.
        fontIndex = 0;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        switch (screenState)
        {
            case 0:
                paintProgress(g);
                break;
            case 1:
                paintDownIcon(g);
                break;
            case 2:
                paintUpIcon(g);
                break;
            case 3:
                paintCenterIcon(g);
                break;
            case 4:
                paintOptions(g);
                break;
            case 5:
                paintAbout(g);
                break;
            case 6:
                paintHelpScreen(g);
                break;
            case 7:
                paintSettingsMenu(g);
                break;
            case 8:
                paintHighScores(g);
                break;
            case 9:
                paintLeaderboard(g);
                break;
            case 10:
                paintInfo(g);
                break;
            case 12:
                paintCredits(g);
                break;
            case 13:
                paintNameEntry(g);
                break;
            case 14:
                paintScreen(g);
                break;
            case 15:
                paintRanking(g);
                break;
            case 16:
                paintDetails(g);
                break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                paintList(g);
                break;
            case 27:
                paintCountryDetail(g);
                break;
            case 28:
                paintSelectedSlot(g);
                break;
            case 29:
                paintTitle(g);
                break;
            case 30:
                paintUnitInfo(g);
                break;
            case 31:
                paintPage(g);
                break;
            case 32:
            case 33:
            case 34:
                paintRows(g);
                break;
            default:
                break;
        }
        // cursorY is overwritten here to hold the painter's font while soft keys are drawn with
        // softKeyFont, then that font is restored.
        cursorY = fontIndex;
        fontIndex = GameData.softKeyFont;
        drawSlots(g);
        fontIndex = cursorY;
    }

    // main loop
    public void run()
    {
        while (alive)
        {
            // while not active, the clock is only shifted on large or negative gaps
            try
            {
                Thread.sleep(50); // short rest :)
                if (!active) // not active
                {
                    // elapsedMillis is read before startTime moves, so it lags one tick.
                    elapsedMillis = Math.abs(lastFrameTime - startTime);
                    lastInputTime = System.currentTimeMillis();
                    if ((lastInputTime - lastFrameTime > 5000) || (lastInputTime - lastFrameTime < 0)) { startTime += (lastInputTime - lastFrameTime); }
                }
                else // task's running...
                {
                    elapsedMillis = Math.abs(lastFrameTime  - startTime);
                    lastInputTime = System.currentTimeMillis();
                    // While active, startTime follows every tick, so elapsedMillis stays constant.
                    // While not active it grows with real time.
                    startTime += (lastInputTime - lastFrameTime);
                }
                lastFrameTime = lastInputTime; // anyway

                // Forces a collection on the first tick and every 20th after, about once a second
                // or more.
                if (bgOffset++ % 20 == 0) { Runtime.getRuntime().gc(); }

                if (screenState == 14 && !active && dirty2)
                { refreshView(); }
                else if (screenState == 1 || screenState == 2 || screenState == 3)
                {
                    // The tick is at least 50 ms but only 40 is subtracted, so frameDelay 2000
                    // lasts 50 ticks, at least 2.5 s.
                    countdown -= 40;
                    if (countdown <= 0) { advanceState(); }
                }
                else if (screenState == 31) { animTick++; }
                else if (screenState == 8 || screenState == 9 || screenState == 15)
                {
                    // long press check
                    if (dirty)
                    {
                        // Holding a key past 1 s injects a press on every tick until keyReleased
                        // clears the flag. dirty marks up and downHeld marks down.
                        if ((lastInputTime - lastKeyTime) > 1000)
                        { keyPressed(KEY_NUM2); }
                    }
                    else if (downHeld)
                    {
                        if ((lastInputTime - lastKeyTime) > 1000)
                        { keyPressed(KEY_NUM8); }
                    }
                }

                // prepare them
                canvasWidth = getWidth();
                // Width and height are refreshed each tick before repaint; buildBarImage and
                // layout read these copies.
                canvasHeight = getHeight();
                // draw them!
                this.repaint();
            }
            catch (Exception e)
            { e.printStackTrace(); }
        }
    }

    public void keyPressed(int keyCode)
    {
        switch (keyCode)
        {
            // Letter keys are mapped onto the keypad grid (r t y, f g h, b for 8) before any other
            // handling, so soft-key and screen handlers see keypad codes.
            case 'r': keyCode = KEY_NUM1; break;
            case 't': keyCode = KEY_NUM2; break;
            case 'y': keyCode = KEY_NUM3; break;
            case 'f': keyCode = KEY_NUM4; break;
            case 'g': keyCode = KEY_NUM5; break;
            case 'h': keyCode = KEY_NUM6; break;
            case 'b': keyCode = KEY_NUM8; break;
            default: break;
        }
        // Code -10 is dropped entirely.
        if (keyCode == -10) { return; }
        try {
            if (player != null) { player.getState(); }
        } catch (Exception e) { }
        try {
        	// getGameAction throws IllegalArgumentException for codes without a game action;
        	// -10000 is the no-action value, as at start.
        	lastKey = getGameAction(keyCode);
        } catch (Exception e) {
        	lastKey = -10000;
        }
        // -6 and -7 are the FullCanvas left and right soft key codes. They run the stored soft-key
        // command whatever the screen state.
        if (keyCode == -6)
        {
            handleKey(leftSoftKeyCode);
            return;
        }
        if (keyCode == -7)
        {
            handleKey(pressedKey);
            return;
        }
        switch (screenState)
        {
            case 0: break;
            case 1: confirmOptions(keyCode); break;
            case 2: confirmMain(keyCode); break;
            case 3: cancelDelay(keyCode); break;
            case 4: handleLevelKey(keyCode); break;
            case 5: handleSoundKey(keyCode); break;
            case 6: handleMainMenuKey2(keyCode); break;
            case 7: navigateMenuY(keyCode); break;
            case 8: scrollListKey(keyCode); break;
            case 9: scrollDownKey(keyCode); break;
            case 10: handleModeMenuKey(keyCode); break;
            case 12: handleToggleKey(keyCode); break;
            case 13: handleKey2(keyCode); break;
            case 14: handleKeyDispatch(keyCode); break;
            case 15: scrollSelectionKey(keyCode); break;
            case 16: handleOptionsKey2(keyCode); break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26: handleActionKey(keyCode); break;
            case 27: handleMenuKey(keyCode); break;
            case 28: handleSelectKey(keyCode); break;
            case 31: handleCountKey(keyCode); break;
            case 32:
            case 33:
            case 34: handleScrollKey(keyCode); break;
            default: break;
        }
    }

    public void keyReleased(int i)
    {
        // Only the scrolling screens track held keys; releasing any key clears both directions.
        if (screenState == 9 || screenState == 15 || screenState == 8)
        {
            dirty = false;
            downHeld = false;
        }
    }

    public final void drawSlotTop() {
        addExperience(prefs.experience[playerIndex], 16);
    }

    public final void drawSlotBottom() {
        spendExperience(prefs.experience[playerIndex], 32);
    }

}
