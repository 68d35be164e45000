package tdf;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

import unnamed.GameState;
import unnamed.Unit;
import unnamed.ImageLoader;
import unnamed.GameData;
import unnamed.Effect;
import unnamed.GameConfig;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.PlayerListener;
import unnamed.Palette;

public class TDFCanvas extends FullCanvas implements Runnable {
    public String mgFieldValue = "";
    public boolean mgFieldSet = false;
    private int changeOptionMenuTop;
    private int menuTop;
    private int optionsMenuTop;
    private int continueMenuTop;
    private int questionMenuTop;
    private int languageMenuTop;
    private int mainMenuTop;
    private int raceMenuTop;
    private int softKeyHeight;
    private int topY;
    private TDFMidlet midlet;
    public String statusText = "";
    private int screenState = 0;

    // Soft key icons: each entry is an icon frame index
    private Vector softKeyFrames;
    private int exitIconId;
    private int okIconId;
    private int backIconId;
    private int nextIconId;
    private int pauseIconId;
    public int iconFrame;
    private int leftSlot = -1;
    private int rightSlot = -1;
    public static int menuRowHeight = GameConfig.spriteRects[17][3];
    private int hideMargin = 3;
    private int fps = 5;
    private boolean menuReached = false;
    public int selectedSlot = 1;
    public int textBoxOffset;
    public int textBoxHeight;
    public int frameWidth;
    public int headerLines;
    private int count = 0;
    private int altCount = 0;
    private int stateTimer = 0;
    private int stateTimer3 = 0;
    public static int fontIndex = GameData.defaultFont;
    public int bandCount;
    private Image[] iconImages;
    private Image[] images;
    private int loadProgress = 0;
    private int loadTotal = GameConfig.imageNames.length + 1;
    private long startTime = System.currentTimeMillis();
    private long lastFrameTime = System.currentTimeMillis();
    private long lastTickTime = startTime;
    private long elapsedTime = 0L;
    private long lastUpdateTime = startTime;
    private boolean gamePaused = true;
    private boolean waiting = false;
    public Thread gameThread;
    public boolean running = true;
    private int curFrame = 0;
    public int timeLimit = 2000;
    public int timeLeft = timeLimit;
    public int canvasWidth;
    public int canvasHeight;
    public boolean upHeld;
    public boolean lowerLaneFree;
    public long pauseTime;
    public GameConfig layout = new GameConfig();
    public int riderCount = 22;
    public GameState gameState;
    public boolean isActive = false;
    public Unit[] units;
    public int[] unitX;
    public int[] unitY;
    public int[] unitType;
    public boolean afterStage = false;
    public boolean shopOpen;
    public boolean gameOver;
    public boolean levelCleared;
    public boolean waveActive;
    public boolean bossAlive;
    public int hoverIndex;
    public int[] towerX;
    public int[] towerY;
    public int[] towerType;
    public int[] towerLevel;
    public int[] towerTimer;
    public Vector spriteList;
    public Vector tileList;
    public Vector decodeVector;
    public Vector searchElements;
    public Vector effectList;
    public int[] pathX;
    public int[] pathY;
    public int[] pathDir;
    public boolean upgrading;
    public boolean placing;
    public int savedFont;
    public int boxY;
    public int[] menuOrder;
    public int currentPage;
    public int visibleRows;
    public int pageScrollY;
    public int fontHeight;
    public int themeWidth;
    public int signalX;
    public int[] waveSizes;
    public boolean confirmShown;
    public boolean saveNeeded;
    public int playerX;
    public int playerY;
    public int prevYear;
    public int cur;
    public String message;
    public int messageX;
    public int messageY;
    public int[] choices = {0, 0};
    public int playerIndex;
    public int guessLetter;
    public int letterIndex = 0;
    public char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' '};
    public Effect activeEffect;
    public int effectFrame;
    public boolean effectVisible;
    public int effectTimer;
    public long effectStart;
    public int nameLength;
    public int nameCursor;
    public int nameBlink;
    public boolean nameEntered;
    public int targetX;
    public int rank;
    public int rankCount;
    public String playerName;
    public int scoreX;
    public int scoreY;
    public boolean newRecord;
    public boolean recordShown;
    public int climbIndex;
    public long stageStartTime;
    public int tipIndex;
    public int tutorialPage;
    public int tipScroll = 0;
    public String headline;
    public String subline;
    public int tipCount = 0;
    public boolean soundPlaying;
    public Random random = new Random();
    public TDFPref pref;
    public InputStream midiStream;
    public Player musicPlayer;
    public static String[] labels = new String[110];
    public String primaryText = "";
    public String secondaryText = "";
    private Vector entries;
    private int padding = 3;
    public int highlightStyle = 1;
    public int difficulty;
    private int currentBottom = 0;
    private long elapsedMillis = 0;
    private long tickTime = startTime;
    private boolean abandonAsked = false;
    public boolean alive = true;
    private int loopTicks = 0;

    public int splashDuration = 2000;
    public int countdown = splashDuration;
    private int gameAction = -10000;
    public boolean downHeld;
    public long holdStartTime;
    public boolean racing = false;
    public int offsetX;
    public int offsetY;
    public int areaLeft;
    public int areaTop;
    public int areaWidth;
    public int areaHeight;
    public int itemX;
    public int itemWidth;
    public int itemHeight;
    public int textX;
    public int textY;
    public int menuCursor;
    public int menuCount;
    public int choiceCount;
    public int choiceOffset = 0;
    public int editColumn;
    public int editRow;
    public int editIndex;
    public long xPos;
    public int animTick = 0;
    public boolean editingName;
    private int abandonMenuTop;
    private int textLineCount = 0;
    private int linesInView = 0;
    private int scrollOffset = 0;
    private int lastVisibleLine = 0;
    private int textViewHeight = 0;

    private boolean redrawAll = true;
    private boolean inputBlocked = false;

    public int barLeft;
    public int rowRider;
    public int postPhase;
    public int rowIndex;
    public int infoX;
    public int infoY;
    public int infoValue;
    public int letterCursor = 0;
    public int entryX;
    public int entryY;
    public int entryValue;
    public boolean loadingStage;

   private long startTime1 = System.currentTimeMillis();

   // Game state refs
   public Unit[] riders;
   public int[] raceOrder;
   public int[] scores;

   public int result;
   public int x;
   public int y;
   public int z;
   public int size;
   public int levelIndex;

    public String text = "";
    public int[] pointsOrder;
    public int[] mountainsOrder;
    public String detailText;

    public int listOffset;
    public String label;
    public int gameMode;
    public boolean alreadyPressed;
    public int[] laneValues;
    public int[] laneCounts;
    public int[] terrainCodes;
    public int[] zones;
    public int teamIndex;
    public int selection;
    public int[] bandEndRows;
    public int lastRowLeft;
    public boolean isHover;
    public long markerX;
    public int climbFoot;
    public int crankPosition;
    public int climbFrame;
    public String minutesText;
    public String secondsText;
    public int hudTicks = 0;
    private Vector queue;
    private boolean busy = false;
    public int rowTotal;
    public int terrain;
    public int postIndex;
    /**
     * Each sprite has two x values here: index 2i for the left half and 2i + 1 for the right.
     */
    public Vector postX;
    /**
     * The row for each sprite, ascending, with at most one entry per row.
     */
    public Vector postRows;
    public Vector postFrames;
    public Vector postKinds;
    public Vector effects;
    public int[] rowBands;
    public int[] rowLefts;
    public int[] rowWidths;
    public boolean higherLaneFree;
    public int riderIndex;
    public int rowCount;
    public int bandLeft;
    public boolean dragging;
    public int lastPlayerX;
    public String caption;
    public int cursorColumn;
    public Effect effect;
    public int effectIndex;
    public int animCounter;
    public int scrollY;
    public int jerseyOffsetX;
    public int postType;
    public boolean hasAppUrl = false;
    private long countdownStart = System.currentTimeMillis();
    public boolean sprintBannerPlaced;
    public boolean climbBannerPlaced;
    public boolean fanBannerPlaced;
    public int roadSign;
    public int roadSignTicks;
    public boolean descentBlink;
    public int spareCount;
    public boolean inSignedLane;
    public int facing;
	private int textMargin = 5;
    public int sprintIndex;
    public boolean playerFinished;
    public boolean flagPassed;

    public String msg = "";

    private Vector levelList_;

    public int HPUSE = 1;
    public int hp;

    public static int startValue = GameData.defaultFont;

    private boolean threadActive = true;

    public boolean resetMenuMusic = false;

    public boolean startBannerPlaced;

    public boolean finishBannerPlaced;

    public int[] curveCodes;
    public int[] curveSegments;
    public int[] terrainSegments;

    public int baseHeight;
    public int[] rowInsets;
    public int roll;
    public int stage = 1;
    private Image[] tactics;
    public int selectedMode;
    public int option;
    public int finishCounter;
    public int cursorPos;
    public int cursorPos2;
    public int zoneBonus;
    public int drawCursor;
    public int countRanking;
    public int itemType;
    public int startRank;
    public boolean energyRefilled;
    public boolean isDefeated;

    /**
     * Builds the soft-key table before reading the optional MG field property, then positions the
     * bottom panel. The worker thread is created here but not started.
     */
    public TDFCanvas(TDFMidlet midlet) {
        this.midlet = midlet;
        pref = midlet.pref;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // Must exist before initSoftKeys(), which clears and refills it.
        softKeyFrames = new Vector();
        initSoftKeys();
        // The texts of the saved language are there before the first frame is painted.
        loadTexts(TDFPref.languageIndex);
        // The property names a second property; a non-empty value switches to the alternate field set
        String appProperty;
        if ((appProperty = midlet.getAppProperty("EXL_MG_FIELD")) != null && !appProperty.equals("")) {
            mgFieldValue = midlet.getAppProperty(appProperty);
            if (mgFieldValue != null && !mgFieldValue.equals("")) {
                mgFieldSet = true;
                layout.mainMenuLabels = layout.mainMenuLabelsWithMoreGames;
            }
        }
        gameThread = new Thread(this);
        // Centres the 210-pixel-wide road: on a 320-wide canvas, roadLeft = (320 - 210) / 2 = 55.
        layout.roadLeft = (canvasWidth - 210) / 2;
        // The road base sits 50 pixels plus a 3-pixel margin above the bottom: on a 240-high canvas, roadBaseY = 240
        // - 50 - 3 = 187.
        layout.roadBaseY = canvasHeight - 50 - 3;
    }

    /**
     * Losing the display always pauses the game, and regaining it re-enters the gameplay screen.
     */
    public void hideNotify() {
        pauseGame();
    }

    public void showNotify() {
        resumeGame();
    }

    /**
     * Returns the entry's position in softKeyFrames, which callers use as its id. A positive fontId adds
     * 1000 per font step: frame 3 with fontId 2 is stored as 2003.
     */
    public final int addSoftKeyIcon(int frame, int fontId) {
        if (fontId > 0) {
            frame += 1000 * fontId;
        }
        softKeyFrames.addElement(new Integer(frame));
        return softKeyFrames.size() - 1;
    }

    // Slot 0 is the left soft key, slot 2 the right one
    public final void setSlot(short slot, int iconId) {
        switch (slot) {
            case 0:
                leftSlot = iconId;
                return;
            // Slot 1 is accepted but never stored, so only the left and right slots are ever
            // drawn.
            case 1:
                return;
            case 2:
                rightSlot = iconId;
                break;
            default:
                break;
        }
    }

    private void resetSlots() {
        leftSlot = -1;
        rightSlot = -1;
    }

    /**
     * iconImages[0] is a strip of five equal frames. Each slot clips to one frame and shifts the
     * strip left by frame times the icon width so only that frame shows. With a 100-pixel strip, frame 3
     * in the left slot is drawn at x = 2 - 60 = -58 and clipped to x 2..22.
     */
    private void drawSlots(Graphics g) {
        if (rightSlot != -1) {
            iconFrame = ((Integer) softKeyFrames.elementAt(rightSlot)).intValue();
            
            // The right icon sits 2 pixels in from the right and bottom edges.
            g.setClip(getWidth() - iconImages[0].getWidth() / 5 - 2, getHeight() - iconImages[0].getHeight() - 2,
                iconImages[0].getWidth() / 5, iconImages[0].getHeight());
            
            g.drawImage(iconImages[0], getWidth() - iconImages[0].getWidth() / 5 -
                iconImages[0].getWidth() / 5 * iconFrame - 2, getHeight() - iconImages[0].getHeight() - 2,
                Graphics.TOP | Graphics.LEFT);
        }
        if (leftSlot != -1) {
            iconFrame = ((Integer) softKeyFrames.elementAt(leftSlot)).intValue();
            
            g.setClip(2, getHeight() - iconImages[0].getHeight() -
                2, iconImages[0].getWidth() / 5, iconImages[0].getHeight());
            
            g.drawImage(iconImages[0], 2 - iconImages[0].getWidth() / 5 * iconFrame,
                getHeight() - iconImages[0].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        }

        // Restores the full-screen clip so later drawing is not cut to the last icon.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Ids are handed out in addSoftKeyIcon order, so they come out as 0..4 and equal the strip frame
     * numbers.
     */
    public final void initSoftKeys() {
        // Slots hold positions in softKeyFrames, so they are cleared before softKeyFrames is emptied. Otherwise
        // drawSlots could look up ids that no longer exist.
        resetSlots();
        softKeyFrames.setSize(0);

        exitIconId = addSoftKeyIcon(0, 0);
        okIconId = addSoftKeyIcon(1, 0);
        backIconId = addSoftKeyIcon(2, 0);
        nextIconId = addSoftKeyIcon(3, 0);
        pauseIconId = addSoftKeyIcon(4, 0);

        updateSlots();
    }

    /**
     * The checks run in order and setSlot overwrites. For states 4 and 5, menuReached replaces the
     * empty left slot with backIconId while the right slot keeps okIconId.
     */
    public final void updateSlots() {
        resetSlots();

        if (this.screenState == 1 || this.screenState == 2 || this.screenState == 3) {
            setSlot((short) 2, nextIconId);
        }

        if (this.screenState == 4 || this.screenState == 5 || this.screenState == 7 || this.screenState == 6
                || this.screenState == 12 || this.screenState == 13 || this.screenState == 10
                || this.screenState == 16) {
            setSlot((short) 2, okIconId);
        }

        if (this.screenState == 6 || this.screenState == 7) {
            setSlot((short) 0, exitIconId);
        }

        if (this.screenState == 14) {
            if (this.gamePaused) {
                setSlot((short) 2, okIconId);
            } else {
                setSlot((short) 0, pauseIconId);
            }
        }

        // The id placed in a slot picks the icon frame, not the key position, so backIconId
        // can show in slot 0.
        if (this.screenState == 10 || this.screenState == 8 || this.screenState == 13 || this.screenState == 16
                || this.screenState == 12 || (this.screenState == 4 || this.screenState == 5) && this.menuReached
                || this.screenState >= 32 && this.screenState <= 34) {
            setSlot((short) 0, backIconId);
        }

        if (this.screenState == 9) {
            setSlot((short) 0, exitIconId);
            setSlot((short) 2, nextIconId);
        }

        if (this.screenState >= 21 && this.screenState <= 26) {
            setSlot((short) 2, okIconId);
            setSlot((short) 0, backIconId);
        }

        if (this.screenState == 27) {
            // The confirm icon appears only in a single stage or when the highlighted
            // choice is the tour's next stage.
            if (this.playerIndex == 1 || this.choices[0] == this.pref.stagesDone) {
                setSlot((short) 2, okIconId);
            }
            setSlot((short) 0, backIconId);
        }

        if (this.screenState == 28 || this.screenState == 29) {
            setSlot((short) 2, okIconId);
            setSlot((short) 0, backIconId);
        }

        if (this.screenState == 30) {
            if (this.playerIndex == 0 && this.pref.stagesDone != 21) {
                setSlot((short) 2, nextIconId);
            } else {
                setSlot((short) 0, exitIconId);
            }
        }

        if (this.screenState == 31 || this.screenState == 15) {
            setSlot((short) 2, nextIconId);
            setSlot((short) 0, backIconId);
        }
    }

    // The way out of the elimination screen: back to the stage choice.
    private void leaveElimination() {
        setState(27);
    }

    /**
     * iconId is compared against the table ids 0..4, not device key codes. The ids are distinct,
     * so at most one branch group matches.
     */
    public final void handleSoftKey(int iconId) {
        if (iconId == okIconId) {
            if (this.screenState == 29) {
                leaveElimination();
                return;
            }
            // Outside state 29, the centre icon behaves like the 5 key.
            keyPressed(KEY_NUM5);
        }

        if (iconId == exitIconId) {
            if (this.screenState == 30) {
                if (this.pref.stagesDone == 21 && this.playerIndex == 0) {
                    this.midlet.pref.saved = false;
                }
                this.afterStage = false;
                this.pref.save();
                setState(6);
            } else if (this.screenState == 6) {
                setState(7);
                return;
            } else if (this.screenState == 7 || this.screenState == 9) {
                this.pref.save();
                setState(6);
            } else if (this.screenState == 29) {
                setState(27);
            }
        }

        if (iconId == backIconId) {
            if (this.screenState == 16 || this.screenState == 4 || this.screenState == 5) {
                this.pref.save();
                setState(10);
            } else if ((this.screenState >= 32 && this.screenState <= 34)
                    || (this.screenState >= 21 && this.screenState <= 26) || this.screenState == 27 || this.screenState == 29) {
                this.pref.save();
                setState(6);
                this.afterStage = false;
            } else if (this.screenState == 10 || this.screenState == 8 || this.screenState == 12
                    || this.screenState == 13) {
                setState(6);
            } else if (this.screenState == 15) {
                setState(31);
                // Opens state 31 on its last page.
                this.tutorialPage = 4;
            } else if (this.screenState == 28) {
                setState(13);
            } else if (this.screenState == 31) {
                // Each press turns back one page; from page 0 the press
                // moves to state 9.
                if (this.tutorialPage == 0) {
                    setState(9);
                } else {
                    this.tutorialPage--;
                }
            }
        }

        if (iconId == nextIconId) {
            if (this.screenState == 1 || this.screenState == 2 || this.screenState == 3) {
                advanceState();
                return;
            }
            if (this.screenState == 30) {
                this.afterStage = false;
                setState(27);
            } else if (this.screenState == 9) {
                setState(31);
                return;
            } else if (this.screenState == 15) {
                setState(9);
                return;
            } else if (this.screenState == 31) {
                keyPressed(KEY_NUM5);
            }
        }

        if (iconId == pauseIconId && this.screenState == 14) {
            this.gamePaused = true;
            // Stores the inverse of the current sound setting as option 1. gamePaused turns true,
            // which switches state 14 from the pause icon to the ok icon.
            this.layout.raceMenuValues[1] = boolToInt(!this.midlet.pref.soundOn);
            updateSlots();
        }
    }

    /**
     * Loads the splash images, which lead on through the splash screens.
     */
    public final void init() {
        loadSplashImages();
    }

    /**
     * Bumps progress before painting so the loading bar shows the step just finished.
     * serviceRepaints() paints synchronously, and the 10 ms sleep lets the screen update. An
     * interrupt just ends the pause.
     */
    private void repaintAndWait() {
        loadProgress++;
        repaint();
        serviceRepaints();
        try {
            Thread.sleep(10L);
            return;
        } catch (InterruptedException ex) {
            return;
        }
    }

    /**
     * Any load failure ends the loop silently and leaves the remaining entries null.
     */
    public final void loadMenuImages() {
        this.loadTotal = GameConfig.menuImageNames.length;
        this.loadProgress = 0;
        try {
            iconImages = new Image[GameConfig.menuImageNames.length];
            for (int idx = 0; idx < GameConfig.menuImageNames.length; idx++) {
                if (GameConfig.menuImageNames[idx] != "") {
                    iconImages[idx] = Image.createImage("/images/320x240/" + GameConfig.menuImageNames[idx]);
                }
                repaintAndWait();
            }
        } catch (Exception e) {}
        // Fails right away if the first menu image could not be loaded
        iconImages[0].getHeight();
        // Loads scene set 0 and finishes in state 4.
        loadSceneImages(0, 4);
    }

    /**
     * Index 1 comes from a separate path first and is skipped in the loop. That extra
     * repaintAndWait() step is why loadTotal starts at imageNames.length + 1.
     */
    public final void loadSplashImages() {
        try {
            iconImages = new Image[GameConfig.imageNames.length];
            iconImages[1] = Image.createImage("/images/320x240.png");
            repaintAndWait();
            for (int idx = 0; idx < GameConfig.imageNames.length; idx++) {
                if (GameConfig.imageNames[idx] != "") {
                    if (idx != 1) {
                        iconImages[idx] = Image.createImage("/images/320x240/" + GameConfig.imageNames[idx]);
                    }
                }
                repaintAndWait();
            }
        } catch (Exception e) {}
        // Runs even if loading stopped on an exception.
        advanceState();
    }

    /**
     * Shows state 0 while loading, then switches to nextState. Set 1 stops music first.
     */
    public final void loadSceneImages(int imageSetId, int nextState) {
        if (imageSetId == 1) {
            stopMusic();
        }
        setState(0);
        // Drops the previous set and requests a collection before allocating the new one, so both
        // sets need not fit in the heap at once.
        if (this.images != null) {
            for (int idx = 0; idx < this.images.length; idx++) {
                this.images[idx] = null;
            }
        }
        System.gc();
        this.loadTotal = GameConfig.sceneImages[imageSetId].length;
        this.loadProgress = 0;
        try {
            this.images = new Image[GameConfig.sceneImages[imageSetId].length];
            for (int idx = 0; idx < GameConfig.sceneImages[imageSetId].length; idx++) {
                if (GameConfig.sceneImages[imageSetId][idx] != "") {
                    this.images[idx] = Image.createImage("/images/320x240/" + GameConfig.sceneImages[imageSetId][idx]);
                } else if (imageSetId == 1) {
                    if (idx == 1) {
                        // Set 1 fills its empty names itself. Slot 1 shows the stage image, and
                        // the final stage uses backdropNames[4] instead of the stageBackdrops entry.
                        if (gameState.stage == GameData.stageNames.length - 1) {
                            this.images[idx] = Image.createImage("/images/320x240/" + GameData.backdropNames[4] + ".png");
                        } else {
                            this.images[idx] = Image.createImage("/images/320x240/" + GameData.backdropNames[GameData.stageBackdrops[gameState.stage]] + ".png");
                        }
                    } else if (idx == 48 || idx == 8 || idx == 6 || idx == 27 || idx == 29 || idx == 31 || idx == 33 || idx == 35 || idx == 37) {
                        // These frames are built from the image listed just before them
                        this.images[idx] = ImageLoader.loadMirrored("/images/320x240/" + GameConfig.sceneImages[imageSetId][idx - 1]);
                    } else if (idx == 56) {
                        // Frame 56 is frame 55 rotated 90 degrees, so it relies on 55 having
                        // loaded earlier in this same loop.
                        this.images[idx] = Image.createImage(this.images[55], 0, 0, this.images[55].getWidth(), this.images[55].getHeight(), Sprite.TRANS_ROT90);
                    }
                }
                repaintAndWait();
            }
        } catch (Exception e) { e.printStackTrace(); }
        // Reached even after an exception, which leaves the rest of images null.
        setState(nextState);
    }

    /**
     * Rebuilds the bar image for choices[playerIndex] and also writes GameConfig.profileIconSize and
     * GameConfig.profileBarHeight, which other code reads as frame size and bar height. It needs
     * canvasWidth above zero, and the run loop only sets that on its first tick. Image.createImage
     * throws IllegalArgumentException for a zero width.
     */
    public final void buildBarImage() {
        int barHeight;
        // State 27 draws at full scale with 12 px icon frames in a 63 px bar. Every other state
        // draws at half scale with 9 px frames in a 39 px bar. The branches below test screenState
        // again, so setState must assign it before calling here.
        if (screenState == 27) {
            GameConfig.profileIconSize = 12;
            barHeight = 63;
        } else {
            GameConfig.profileIconSize = 9;
            barHeight = 39;
        }
        GameConfig.profileBarHeight = barHeight;
        iconImages[4] = Image.createImage(canvasWidth, GameConfig.profileBarHeight);
        Graphics bufferGraphics = iconImages[4].getGraphics();

        if (screenState != 27) {
            bufferGraphics.drawImage(iconImages[5], 0, 0, Graphics.LEFT | Graphics.TOP);
        } else {
            bufferGraphics.setColor(GameConfig.blackColor);
            bufferGraphics.fillRect(0, 0, canvasWidth, GameConfig.profileBarHeight);
        }

        // Half-scale profile graph with its markers
        if (screenState != 27) {
            bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.profileBarHeight);
            bufferGraphics.setColor(0xFFFF00);

            // Profile graph, every second sample
            for (int px = 2; px < GameData.profiles[choices[playerIndex]][0] + 2; px += 2) {
                bufferGraphics.drawLine(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + px / 2 - 2,
                    GameConfig.profileBarHeight - 11,
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + px / 2 - 2,
                    GameConfig.profileBarHeight - 11 - GameData.profiles[choices[playerIndex]][px] / 2);
            }

            // Mark position in graph columns is mark*count/(length/100), halved here. With mark
            // 50, count 200 and length 10000 that is 100 columns, so 50 px. A length under 100
            // divides by zero.
            xPos = (GameData.flagDistances[choices[playerIndex]] * GameData.profiles[choices[playerIndex]][0] * 10
                        / (GameData.stageLengths[choices[playerIndex]] / 100) / 10) / 2;

            // White vertical marker line
            bufferGraphics.setColor(GameConfig.whiteColor);
            // The clip is reset to the whole bar before each line, because the previous icon draw
            // narrowed it to one frame.
            bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.profileBarHeight);
            bufferGraphics.drawLine(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos,
                1 + GameConfig.profileIconSize,
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos,
                GameConfig.profileBarHeight - 11);

            // Marker icon
            bufferGraphics.setClip(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos - GameConfig.profileIconSize / 2,
                1 + GameConfig.profileIconSize,
                GameConfig.profileIconSize,
                GameConfig.profileIconSize);
            // images[4] is a horizontal strip of profileIconSize-wide frames. Clipping to one square and
            // shifting the image left by 9 frames shows only frame 9.
            bufferGraphics.drawImage(
                images[4],
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos - 9 * GameConfig.profileIconSize - GameConfig.profileIconSize / 2,
                1 + GameConfig.profileIconSize,
                Graphics.LEFT | Graphics.TOP);

            // Secondary markers
            for (int i = 0; i < GameData.sprintTable[choices[playerIndex]][0]; i++) {
                // sprintTable holds the count at [0] and positions from [1].
                xPos = (GameData.sprintTable[choices[playerIndex]][i + 1] * GameData.profiles[choices[playerIndex]][0] * 10
                        / (GameData.stageLengths[choices[playerIndex]] / 100) / 10) / 2;

                bufferGraphics.setColor(GameConfig.whiteColor);
                bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.profileBarHeight);
                bufferGraphics.drawLine(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos,
                    1 + GameConfig.profileIconSize / 2,
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos,
                    GameConfig.profileBarHeight - 11);

                // Secondary icons sit half a frame higher than the main icon and use frame 8.
                // Their lines start lower so they stop under the icon.
                bufferGraphics.setClip(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos - GameConfig.profileIconSize / 2,
                    1 + GameConfig.profileIconSize / 2,
                    GameConfig.profileIconSize,
                    GameConfig.profileIconSize);
                bufferGraphics.drawImage(
                    images[4],
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos - 8 * GameConfig.profileIconSize - GameConfig.profileIconSize / 2,
                    1 + GameConfig.profileIconSize / 2,
                    Graphics.LEFT | Graphics.TOP);
            }

            // Markers with their own icon frame
            for (int i = 0; i < GameData.climbTable[choices[playerIndex]][0]; i++) {
                // climbTable holds the count at [0], then (position, frame) pairs. These icons sit
                // at the very top of the bar.
                xPos = (GameData.climbTable[choices[playerIndex]][2 * i + 1] * GameData.profiles[choices[playerIndex]][0] * 10
                        / (GameData.stageLengths[choices[playerIndex]] / 100) / 10) / 2;

                bufferGraphics.setColor(GameConfig.whiteColor);
                bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.profileBarHeight);
                bufferGraphics.drawLine(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos,
                    1,
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos,
                    GameConfig.profileBarHeight - 11);

                bufferGraphics.setClip(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos - GameConfig.profileIconSize / 2,
                    1,
                    GameConfig.profileIconSize,
                    GameConfig.profileIconSize);
                // The frame is 2 plus the pair's second value.
                bufferGraphics.drawImage(
                    images[4],
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + (int) xPos - (2 + GameData.climbTable[choices[playerIndex]][2 * i + 2]) * GameConfig.profileIconSize - GameConfig.profileIconSize / 2,
                    1,
                    Graphics.LEFT | Graphics.TOP);
            }

            // Draw start and end markers of the graph
            bufferGraphics.setClip(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 - 2 - GameConfig.profileIconSize / 2,
                GameConfig.profileBarHeight - 11 - GameConfig.profileIconSize,
                GameConfig.profileIconSize,
                GameConfig.profileIconSize);
            // The start icon uses frame 10. It sits 2 px left, matching the -2 in the sample x.
            bufferGraphics.drawImage(
                images[4],
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 - 2 - GameConfig.profileIconSize / 2 - GameConfig.profileIconSize * 10,
                GameConfig.profileBarHeight - 11 - GameConfig.profileIconSize,
                Graphics.LEFT | Graphics.TOP);

            bufferGraphics.setClip(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + GameData.profiles[choices[playerIndex]][0] / 2 - 2 - GameConfig.profileIconSize / 2,
                GameConfig.profileBarHeight - 11 - GameConfig.profileIconSize,
                GameConfig.profileIconSize,
                GameConfig.profileIconSize);
            // With a RIGHT anchor placed at the clip's right edge, the strip's last frame shows.
            bufferGraphics.drawImage(
                images[4],
                (canvasWidth - GameData.profiles[choices[playerIndex]][0] / 2) / 2 + GameData.profiles[choices[playerIndex]][0] / 2 - 2 - GameConfig.profileIconSize / 2 + GameConfig.profileIconSize,
                GameConfig.profileBarHeight - 11 - GameConfig.profileIconSize,
                Graphics.TOP | Graphics.RIGHT);

        } else {
            bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.profileBarHeight);
            bufferGraphics.setColor(0xFFFF00);

            // Profile graph, full scale
            for (int px = 2; px < GameData.profiles[choices[playerIndex]][0] + 2; px++) {
                // Full scale draws one column per sample at full height. With width 176 and count
                // 120, the left edge is 28.
                bufferGraphics.drawLine(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + px - 2,
                    GameConfig.profileBarHeight - 11,
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + px - 2,
                    GameConfig.profileBarHeight - 11 - GameData.profiles[choices[playerIndex]][px]);
            }

            // Same position formula as the half-scale branch without the halving, so 100 px in the
            // earlier example.
            xPos = GameData.flagDistances[choices[playerIndex]] * GameData.profiles[choices[playerIndex]][0] * 10
                        / (GameData.stageLengths[choices[playerIndex]] / 100) / 10;

            // White vertical marker line
            bufferGraphics.setColor(GameConfig.whiteColor);
            bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.profileBarHeight);
            bufferGraphics.drawLine(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos,
                1 + GameConfig.profileIconSize,
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos,
                GameConfig.profileBarHeight - 11);

            // Marker icon
            bufferGraphics.setClip(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos - GameConfig.profileIconSize / 2,
                1 + GameConfig.profileIconSize,
                GameConfig.profileIconSize,
                GameConfig.profileIconSize);
            // iconImages[2] uses the same frame layout as images[4], at 12 px.
            bufferGraphics.drawImage(
                iconImages[2],
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos - 9 * GameConfig.profileIconSize - GameConfig.profileIconSize / 2,
                1 + GameConfig.profileIconSize,
                Graphics.LEFT | Graphics.TOP);

            // Secondary markers
            for (int i = 0; i < GameData.sprintTable[choices[playerIndex]][0]; i++) {
                xPos = GameData.sprintTable[choices[playerIndex]][i + 1] * GameData.profiles[choices[playerIndex]][0] * 10
                       / (GameData.stageLengths[choices[playerIndex]] / 100) / 10;

                bufferGraphics.setColor(GameConfig.whiteColor);
                bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.profileBarHeight);
                bufferGraphics.drawLine(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos,
                    1 + GameConfig.profileIconSize / 2,
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos,
                    GameConfig.profileBarHeight - 11);

                bufferGraphics.setClip(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos - GameConfig.profileIconSize / 2,
                    1 + GameConfig.profileIconSize / 2,
                    GameConfig.profileIconSize,
                    GameConfig.profileIconSize);
                bufferGraphics.drawImage(
                    iconImages[2],
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos - 8 * GameConfig.profileIconSize - GameConfig.profileIconSize / 2,
                    1 + GameConfig.profileIconSize / 2,
                    Graphics.LEFT | Graphics.TOP);
            }

            // Markers with their own icon frame
            for (int i = 0; i < GameData.climbTable[choices[playerIndex]][0]; i++) {
                xPos = GameData.climbTable[choices[playerIndex]][2 * i + 1] * GameData.profiles[choices[playerIndex]][0] * 10
                       / (GameData.stageLengths[choices[playerIndex]] / 100) / 10;

                bufferGraphics.setColor(GameConfig.whiteColor);
                bufferGraphics.setClip(0, 0, canvasWidth, GameConfig.profileBarHeight);
                bufferGraphics.drawLine(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos,
                    1,
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos,
                    GameConfig.profileBarHeight - 11);

                bufferGraphics.setClip(
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos - GameConfig.profileIconSize / 2,
                    1,
                    GameConfig.profileIconSize,
                    GameConfig.profileIconSize);
                bufferGraphics.drawImage(
                    iconImages[2],
                    (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + (int) xPos - (2 + GameData.climbTable[choices[playerIndex]][2 * i + 2]) * GameConfig.profileIconSize - GameConfig.profileIconSize / 2,
                    1,
                    Graphics.LEFT | Graphics.TOP);
            }

            // Draw start and end markers
            bufferGraphics.setClip(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 - 2 - GameConfig.profileIconSize / 2,
                GameConfig.profileBarHeight - 11 - GameConfig.profileIconSize,
                GameConfig.profileIconSize,
                GameConfig.profileIconSize);
            bufferGraphics.drawImage(
                iconImages[2],
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 - 2 - GameConfig.profileIconSize / 2 - GameConfig.profileIconSize * 10,
                GameConfig.profileBarHeight - 11 - GameConfig.profileIconSize,
                Graphics.LEFT | Graphics.TOP);

            bufferGraphics.setClip(
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + GameData.profiles[choices[playerIndex]][0] - 2 - GameConfig.profileIconSize / 2,
                GameConfig.profileBarHeight - 11 - GameConfig.profileIconSize,
                GameConfig.profileIconSize,
                GameConfig.profileIconSize);
            bufferGraphics.drawImage(
                iconImages[2],
                (canvasWidth - GameData.profiles[choices[playerIndex]][0]) / 2 + GameData.profiles[choices[playerIndex]][0] - 2 - GameConfig.profileIconSize / 2 + GameConfig.profileIconSize,
                GameConfig.profileBarHeight - 11 - GameConfig.profileIconSize,
                Graphics.TOP | Graphics.RIGHT);
        }

        // Bottom strip with its icons
        if (screenState != 27) {
            // Clears the clip left by the last marker before filling the black strip of profileIconSize
            // height along the bottom of the bar.
            bufferGraphics.setClip(0, 0, canvasWidth, canvasHeight);
            bufferGraphics.setColor(GameConfig.blackColor);
            bufferGraphics.fillRect(0, GameConfig.profileBarHeight - GameConfig.profileIconSize, canvasWidth, GameConfig.profileIconSize);

            // Centres a frame-0 icon together with the " 00:00" text width. With width 176, frames
            // of 9 and text 30 wide, x is (176-18-30)/2 = 64.
            bufferGraphics.setClip(
                (canvasWidth - 2 * GameConfig.profileIconSize - midlet.font[fontIndex].getStringWidth(" 00:00")) / 2,
                GameConfig.profileBarHeight - GameConfig.profileIconSize,
                GameConfig.profileIconSize,
                GameConfig.profileIconSize);
            bufferGraphics.drawImage(
                images[4],
                (canvasWidth - 2 * GameConfig.profileIconSize - midlet.font[fontIndex].getStringWidth(" 00:00")) / 2,
                GameConfig.profileBarHeight - GameConfig.profileIconSize,
                Graphics.LEFT | Graphics.TOP);

            // Frame 1 is drawn 2 px from the left edge.
            bufferGraphics.setClip(2, GameConfig.profileBarHeight - GameConfig.profileIconSize, GameConfig.profileIconSize, GameConfig.profileIconSize);
            bufferGraphics.drawImage(
                images[4],
                2 - GameConfig.profileIconSize,
                GameConfig.profileBarHeight - GameConfig.profileIconSize,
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
            loadMenuImages();
        } else {
            setState(screenState + 1);
        }
    }

    /**
     * Sets the state and runs its entry action. screenState is assigned before the switch, because
     * buildBarImage and the recursive call read it.
     */
    public void setState(int newState) {
        currentBottom = 0;
        menuCursor = 0;
        this.screenState = newState;
        switch (screenState)
        {
            case 1:
            case 2:
            case 3:
                countdown = splashDuration;
                break;

            case 4:
                layoutMenus();
                menuTop = languageMenuTop;
                if (!menuReached) {
                    // Until state 6 has been reached, state 4 passes straight to 5 unless
                    // askLanguage is set. Either way the question shows at most once.
                    if (!midlet.pref.askLanguage) {
                        // The nested call runs updateSlots and layoutSoftKeys for state 5, and
                        // this call runs them again afterwards, also for state 5.
                        setState(screenState + 1);
                    }
                    midlet.pref.askLanguage = false;
                }
                break;

            case 5:
                menuTop = questionMenuTop;
                break;

            case 6:
                playMusic(0);
                menuReached = true;
                gamePaused = false;
                menuTop = mainMenuTop;
                break;

            case 7:
                menuTop = questionMenuTop;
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
                menuTop = optionsMenuTop;
                break;

            case 12:
                menuTop = continueMenuTop;
                break;

            case 13:
                editingName = true;
                break;

            case 14:
                gamePaused = false;
                break;

            case 15:
                initScroll(getHeight() - (images[0].getHeight() + 30 + padding * 2), 24);
                break;

            case 16:
                menuTop = changeOptionMenuTop;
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
                    choices[0] = pref.stagesDone;
                }
                buildBarImage();
                break;

            case 28:
                // Each of the five letter indices must be 0 to 26; index 26 is a space.
                pref.playerNames[playerIndex] = ""
                    + alphabet[pref.nameLetters[playerIndex][0]]
                    + alphabet[pref.nameLetters[playerIndex][1]]
                    + alphabet[pref.nameLetters[playerIndex][2]]
                    + alphabet[pref.nameLetters[playerIndex][3]]
                    + alphabet[pref.nameLetters[playerIndex][4]];
                break;

            case 31:
                tutorialPage = 0;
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
        g.setColor(GameConfig.whiteColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        switch (screenState)
        {
            case 0:
                paintProgress(g);
                break;
            case 1:
                paintLogoSplash(g);
                break;
            case 2:
                paintSecondSplash(g);
                break;
            case 3:
                paintTitleSplash(g);
                break;
            case 4:
                paintLanguageQuestion(g);
                break;
            case 5:
                paintSoundQuestion(g);
                break;
            case 6:
                paintMainMenu(g);
                break;
            case 7:
                paintQuitQuestion(g);
                break;
            case 8:
                paintAboutText(g);
                break;
            case 9:
                paintHelpText(g);
                break;
            case 10:
                paintOptionsMenu(g);
                break;
            case 12:
                paintContinueMenu(g);
                break;
            case 13:
                paintNameEntry(g);
                break;
            case 14:
                paintRace(g);
                break;
            case 15:
                paintTipsText(g);
                break;
            case 16:
                paintChangeOptionQuestion(g);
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
                paintStageSelect(g);
                break;
            case 28:
                paintTeamSelect(g);
                break;
            case 29:
                paintElimination(g);
                break;
            case 30:
                paintResult(g);
                break;
            case 31:
                paintTutorial(g);
                break;
            case 32:
            case 33:
            case 34:
                paintHallOfFame(g);
                break;
            default:
                break;
        }
        // savedFont is overwritten here to hold the painter's font while soft keys are drawn with
        // softKeyFont, then that font is restored.
        savedFont = fontIndex;
        fontIndex = GameData.softKeyFont;
        drawSlots(g);
        fontIndex = savedFont;
    }

    // main loop
    public void run()
    {
        while (alive)
        {
            // while not paused, the clock is only shifted on large or negative gaps
            try
            {
                Thread.sleep(50); // short rest :)
                if (!gamePaused) // not paused
                {
                    // elapsedMillis is read before startTime moves, so it lags one tick.
                    elapsedMillis = Math.abs(lastFrameTime - startTime);
                    tickTime = System.currentTimeMillis();
                    if ((tickTime - lastFrameTime > 5000) || (tickTime - lastFrameTime < 0)) { startTime += (tickTime - lastFrameTime); }
                }
                else // paused
                {
                    elapsedMillis = Math.abs(lastFrameTime  - startTime);
                    tickTime = System.currentTimeMillis();
                    // While paused, startTime follows every tick, so elapsedMillis stays constant.
                    // While not paused it grows with real time.
                    startTime += (tickTime - lastFrameTime);
                }
                lastFrameTime = tickTime; // anyway

                // Forces a collection on the first tick and every 20th after, about once a second
                // or more.
                if (loopTicks++ % 20 == 0) { Runtime.getRuntime().gc(); }

                if (screenState == 14 && !gamePaused && racing)
                { updateRace(); }
                else if (screenState == 1 || screenState == 2 || screenState == 3)
                {
                    // The tick is at least 50 ms but only 40 is subtracted, so splashDuration 2000
                    // lasts 50 ticks, at least 2.5 s.
                    countdown -= 40;
                    if (countdown <= 0) { advanceState(); }
                }
                else if (screenState == 31) { animTick++; }
                else if (screenState == 8 || screenState == 9 || screenState == 15)
                {
                    // long press check
                    if (upHeld)
                    {
                        // Holding a key past 1 s injects a press on every tick until keyReleased
                        // clears the flag. upHeld marks up and downHeld marks down.
                        if ((tickTime - holdStartTime) > 1000)
                        { keyPressed(KEY_NUM2); }
                    }
                    else if (downHeld)
                    {
                        if ((tickTime - holdStartTime) > 1000)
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
            if (musicPlayer != null) { musicPlayer.getState(); }
        } catch (Exception e) { }
        try {
        	// getGameAction throws IllegalArgumentException for codes without a game action;
        	// -10000 is the no-action value, as at start.
        	gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        	gameAction = -10000;
        }
        // -6 and -7 are the FullCanvas left and right soft key codes. They run the stored soft-key
        // command whatever the screen state.
        if (keyCode == -6)
        {
            handleSoftKey(leftSlot);
            return;
        }
        if (keyCode == -7)
        {
            handleSoftKey(rightSlot);
            return;
        }
        switch (screenState)
        {
            case 0: break;
            case 1: handleLogoSplashKey(keyCode); break;
            case 2: handleSecondSplashKey(keyCode); break;
            case 3: cancelDelay(keyCode); break;
            case 4: handleLanguageKey(keyCode); break;
            case 5: handleSoundKey(keyCode); break;
            case 6: handleMainMenuKey(keyCode); break;
            case 7: handleQuitKey(keyCode); break;
            case 8: handleAboutTextKey(keyCode); break;
            case 9: handleHelpTextKey(keyCode); break;
            case 10: handleOptionsMenuKey(keyCode); break;
            case 12: handleContinueKey(keyCode); break;
            case 13: handleNameEntryKey(keyCode); break;
            case 14: handleRaceKey(keyCode); break;
            case 15: handleTipsTextKey(keyCode); break;
            case 16: handleChangeOptionKey(keyCode); break;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26: handleResultsKey(keyCode); break;
            case 27: handleStageSelectKey(keyCode); break;
            case 28: handleTeamSelectKey(keyCode); break;
            case 31: handleTutorialKey(keyCode); break;
            case 32:
            case 33:
            case 34: handleRecordsKey(keyCode); break;
            default: break;
        }
    }

    public void keyReleased(int keyCode)
    {
        // Only the scrolling screens track held keys; releasing any key clears both directions.
        if (screenState == 9 || screenState == 15 || screenState == 8)
        {
            upHeld = false;
            downHeld = false;
        }
    }

    public final void pedal() {
        addBonus(pref.playerUnits[playerIndex], 16);
    }

    public final void brake() {
        spendBonus(pref.playerUnits[playerIndex], 32);
    }

    // vertically centres each menu below the header image, never above the top edge
    private void layoutMenus() {
        int top;
        // The menu block is the header and footer images, one row per entry and two spacer
        // heights, centred and clamped to 0. Example: height 208, images 40 and 20, rows 16 x 4,
        // spacer 8 gives top (208 - 140) / 2 = 34 and a first row at 40 + 8 + 34 = 82.
        top = (canvasHeight - (images[0].getHeight() + images[3].getHeight() + menuRowHeight * layout.mainMenuLabels.length + GameConfig.spriteRects[4][3] * 2)) / 2;
        if (top < 0) {
            top = 0;
        }
        mainMenuTop = images[0].getHeight() + GameConfig.spriteRects[4][3] + top;

        top = (canvasHeight - (images[0].getHeight() + images[3].getHeight() + menuRowHeight * layout.optionsMenuLabels.length + GameConfig.spriteRects[4][3] * 2)) / 2;
        if (top < 0) {
            top = 0;
        }
        optionsMenuTop = images[0].getHeight() + GameConfig.spriteRects[4][3] + top;

        // This menu reserves one small-font line plus padding above its rows for a title. That
        // space is in both the centring and the start y.
        top = (canvasHeight - (images[0].getHeight() + images[3].getHeight() + menuRowHeight * layout.noYesLabels.length + GameConfig.spriteRects[4][3] * 2
                + midlet.font[GameData.smallFont].lineHeight + padding * 2)) / 2;
        if (top < 0) {
            top = 0;
        }
        questionMenuTop = images[0].getHeight() + GameConfig.spriteRects[4][3] + midlet.font[GameData.smallFont].lineHeight + padding * 2 + top;

        top = (canvasHeight - (images[0].getHeight() + images[3].getHeight() + menuRowHeight * layout.continueMenuLabels.length + GameConfig.spriteRects[4][3] * 2)) / 2;
        if (top < 0) {
            top = 0;
        }
        continueMenuTop = images[0].getHeight() + GameConfig.spriteRects[4][3] + top;

        top = (canvasHeight - (images[0].getHeight() + images[3].getHeight() + menuRowHeight * 5 + GameConfig.spriteRects[4][3] * 2
                + midlet.font[GameData.smallFont].lineHeight + padding * 2)) / 2;
        if (top < 0) {
            top = 0;
        }
        languageMenuTop = images[0].getHeight() + GameConfig.spriteRects[4][3] + midlet.font[GameData.smallFont].lineHeight + padding * 2 + top;

        changeOptionMenuTop = 0;

        // This is centred on three rows plus one icon and is not clamped at 0.
        raceMenuTop = (canvasHeight - menuRowHeight * 3 - iconImages[0].getHeight()) / 2 + padding;

        top = (canvasHeight - (images[0].getHeight() + images[3].getHeight() + menuRowHeight * 2 + GameConfig.spriteRects[4][3] * 2
                + midlet.font[GameData.smallFont].lineHeight + padding * 2)) / 2;
        if (top < 0) {
            top = 0;
        }
        abandonMenuTop = images[0].getHeight() + GameConfig.spriteRects[4][3] + midlet.font[GameData.smallFont].lineHeight + padding * 2 + top;
    }

    private void layoutSoftKeys() {
        if (rightSlot != -1) {
            iconImages[0].getHeight();
        }
        if (leftSlot != -1) {
            // softKeyHeight is set only once a left soft key code is known.
            softKeyHeight = iconImages[0].getHeight();
        }
    }

    private void paintProgress(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(GameConfig.whiteColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (loadingStage) {
            // Once a choice is made, the prompt for that player's choice replaces the default
            // label.
            midlet.font[GameData.largeFont].drawCentered(g, getWidth() / 2, getHeight() / 2 - 15, GameData.stageNames[choices[playerIndex]]);
        } else {
            midlet.font[GameData.largeFont].drawCentered(g, getWidth() / 2, getHeight() / 2 - 15, labels[0]);
        }
        // The clip is 7 px high because drawRect with height 6 covers 7 rows, so the fill cannot
        // spill past the frame.
        g.setClip(GameConfig.loadingBarMargin, getHeight() / 2 + midlet.font[fontIndex].lineHeight, getWidth() - 2 * GameConfig.loadingBarMargin + 1, 7);
        g.setColor(GameConfig.blackColor);
        g.drawRect(GameConfig.loadingBarMargin, getHeight() / 2 + midlet.font[fontIndex].lineHeight, getWidth() - 2 * GameConfig.loadingBarMargin, 6);
        g.setColor(GameConfig.yellowColor);
        g.fillRect(GameConfig.loadingBarMargin + 1, getHeight() / 2 + midlet.font[fontIndex].lineHeight + 1, getWidth() - (2 * GameConfig.loadingBarMargin + 1), 5);
        g.setColor(GameConfig.blackColor);
        // Multiplying before dividing keeps the integer fill exact. Example: inner width 100,
        // progress 4 of 10 gives 40 px.
        g.fillRect(GameConfig.loadingBarMargin + 2, getHeight() / 2 + midlet.font[fontIndex].lineHeight + 2, (getWidth() - (2 * GameConfig.loadingBarMargin + 3)) * loadProgress / loadTotal, 3);
    }

    private void paintSecondSplash(Graphics g) {
        drawBackground(g, GameConfig.splashColor, iconImages[4]);
    }

    private void handleSecondSplashKey(int keyCode) {
        // key '5' or the fire game action
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            advanceState();
        }
    }

    private void paintLogoSplash(Graphics g) {
        drawBackground(g, GameConfig.splashColor, iconImages[2]);
    }

    private void handleLogoSplashKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            advanceState();
        }
    }

    private void paintTitleSplash(Graphics g) {
        drawBackground(g, GameConfig.titleSplashColor, iconImages[1]);
    }

    private void cancelDelay(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            // A negative countdown ends the wait at once.
            countdown = -1;
        }
    }

    private void paintMainMenu(Graphics g) {
        drawScreenFrame(g, labels[54]);
        fontIndex = GameData.smallFont;
        drawMenu(g, iconImages[1], layout.mainMenuLabels, menuTop, menuCursor, highlightStyle);
    }

    private void handleMainMenuKey(int keyCode) {
        int entryShift = 0;

        // From position 5 on, the index is shifted by boolToInt(!mgFieldSet), so that without an
        // app URL the cursor can step past the link entry in case 5 to case 6.
        if (menuCursor >= 5) {
            entryShift = boolToInt(!mgFieldSet);
        }

        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            switch (menuCursor + entryShift) {
                case 0:
                    playerIndex = 0;
                    // Player 0 goes through state 12 only while a tour is saved.
                    if (!midlet.pref.saved) {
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
                        midlet.platformRequest(mgFieldValue);
                    } catch (ConnectionNotFoundException e) {
                    }
                    break;

                case 6:
                    setState(8);
                    break;
            }

        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            menuCursor--;

            if (menuCursor >= 0) {
                return;
            }
            // Moving up past the first entry wraps to the last; moving down wraps back to 0 with
            // the modulo.
            menuCursor = layout.mainMenuLabels.length - 1;

        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            menuCursor = (menuCursor + 1) % layout.mainMenuLabels.length;
        }
    }

    private void paintQuitQuestion(Graphics g) {
        drawScreenFrame(g, labels[layout.quitTitleLabel]);
        fontIndex = GameData.smallFont;
        drawHeader(g, labels[19], menuTop - midlet.font[GameData.smallFont].lineHeight - 2 * padding);
        drawMenu(g, iconImages[1], layout.noYesLabels, menuTop, menuCursor, highlightStyle);
    }

    private void handleQuitKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            // The second entry quits the application; any other entry goes to state 6.
            if (menuCursor == 1) {
                TDFMidlet.quitApp();
            } else {
                setState(6);
            }
        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            menuCursor--;

            if (menuCursor >= 0) {
                return;
            }
            menuCursor = layout.noYesLabels.length - 1;

        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            menuCursor = (menuCursor + 1) % layout.noYesLabels.length;
        }
    }

    private void paintAboutText(Graphics g) {
        drawScreenFrame(g, labels[18]);
        drawScrollText(g, textViewHeight, 25, scrollOffset, lastVisibleLine, linesInView, textLineCount);
    }

    private void handleAboutTextKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            // scrollOffset never drops below 1, and lastVisibleLine moves with it, so the gap between
            // the two stays constant.
            if (scrollOffset - 1 > 0) {
                scrollOffset--;
                lastVisibleLine--;
            }
            holdUpKey();
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            // lastVisibleLine is capped at textLineCount. The mark call runs even when nothing moved.
            if (lastVisibleLine + 1 <= textLineCount) {
                scrollOffset++;
                lastVisibleLine++;
            }
            holdDownKey();
        }
    }

    private void paintTipsText(Graphics g) {
        drawScreenFrame(g, labels[27]);
        drawScrollText(g, textViewHeight, 24, scrollOffset, lastVisibleLine, linesInView, textLineCount);
    }

    private void paintHelpText(Graphics g) {
        drawScreenFrame(g, labels[17]);
        drawScrollText(g, textViewHeight, 23, scrollOffset, lastVisibleLine, linesInView, textLineCount);
    }

    private void handleHelpTextKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            if (scrollOffset - 1 > 0) {
                scrollOffset--;
                lastVisibleLine--;
            }
            holdUpKey();
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            if (lastVisibleLine + 1 <= textLineCount) {
                scrollOffset++;
                lastVisibleLine++;
            }
            holdDownKey();
        }
    }

    private void handleTipsTextKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            if (scrollOffset - 1 > 0) {
                scrollOffset--;
                lastVisibleLine--;
            }
            holdUpKey();
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            if (lastVisibleLine + 1 <= textLineCount) {
                scrollOffset++;
                lastVisibleLine++;
            }
            holdDownKey();
        }
    }

    private void paintOptionsMenu(Graphics g) {
        drawScreenFrame(g, labels[layout.optionsTitleLabel]);
        drawMenu(g, iconImages[1], layout.optionsMenuLabels, menuTop, menuCursor, highlightStyle);
    }

    private void handleOptionsMenuKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            // With optionsMenuOffset -1 only two entries exist. Otherwise the cursor is offset by
            // optionsMenuOffset into the three-entry mapping, e.g. optionsMenuOffset 1 with cursor 0 gives
            // state 4.
            if (layout.optionsMenuOffset == -1) {
                switch (menuCursor) {
                    case 0:
                        setState(5);
                        break;

                    case 1:
                        setState(16);
                        break;
                }
            } else {
                switch (menuCursor + layout.optionsMenuOffset) {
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
        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            menuCursor--;
            if (menuCursor >= 0) {
                return;
            }
            menuCursor = layout.optionsMenuLabels.length - 1;
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            menuCursor = (menuCursor + 1) % layout.optionsMenuLabels.length;
        }
    }

    private void paintChangeOptionQuestion(Graphics g) {
        drawScreenFrame(g, "");
        drawHeader(g, labels[layout.changeOptionLabel], menuTop - midlet.font[GameData.smallFont].lineHeight - 2 * padding);
        headerLines = midlet.font[fontIndex].countLines(getWidth(), labels[layout.changeOptionLabel]);
        drawMenu(g, iconImages[1], layout.noYesLabels, menuTop, menuCursor, highlightStyle);
    }

    private void handleChangeOptionKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            if (menuCursor == 0) {
                setState(6);
            } else {
                setState(10);
            }
        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            menuCursor--;

            if (menuCursor >= 0) {
                return;
            }
            menuCursor = layout.noYesLabels.length - 1;
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            menuCursor = (menuCursor + 1) % layout.noYesLabels.length;
        }
    }

    private void paintContinueMenu(Graphics g) {
        drawScreenFrame(g, labels[107]);
        drawMenu(g, iconImages[1], layout.continueMenuLabels, menuTop, menuCursor, highlightStyle);
    }

    private void handleContinueKey(int keyCode) {
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            if (menuCursor == 0) {
                initUnits();
                setState(22);
            } else {
                // Clearing the preference means the next start from the main menu goes straight to
                // state 13.
                midlet.pref.saved = false;
                setState(13);
            }
        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            // Up and down both toggle between the two entries.
            if (menuCursor == 0) {
                menuCursor = 1;
            } else {
                menuCursor = 0;
            }
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            if (menuCursor == 0) {
                menuCursor = 1;
            } else {
                menuCursor = 0;
            }
        }
    }

    private void paintNameEntry(Graphics g) {
        drawScreenFrame(g, labels[81]);

        int tileW = images[11].getWidth() / 3;
        int tileH = images[11].getHeight();
        int blockH = midlet.font[GameData.largeFont].lineHeight * 2 + padding * 5 + 16 + 6 + tileH * 2;
        // The dialog is centred in the space below the header image, leaving 30 px at the bottom.
        int dialogY = images[0].getHeight() + (canvasHeight - images[0].getHeight() - 30 - blockH) / 2;
        fontIndex = GameData.largeFont;
        midlet.font[fontIndex].drawCentered(g, canvasWidth / 2, dialogY + padding, labels[82] + " : ");
        dialogY += padding + midlet.font[GameData.largeFont].lineHeight + padding;

        if (editingName) {
            // Letter slots are one "W" wide with 8 px gaps, and the row of five is centred, so (W
            // - 9) / 2 centres the 9 px cursor over a slot. Example: width 176, W 10 gives (176 -
            // 90) / 2 = 43, so column 2 sits at 8 + 16 + 20 + 43 + 0 = 87.
            g.setClip(8 + letterCursor * 8 + letterCursor * midlet.font[fontIndex].getStringWidth("W") + (canvasWidth - (5 * midlet.font[fontIndex].getStringWidth("W") + 8 * 5)) / 2 + (midlet.font[fontIndex].getStringWidth("W") - 9) / 2, dialogY, 9, 8);
            // images[1] is a sheet of small arrow frames; the 9x8 clip keeps one frame, and 0x14
            // is TOP | LEFT.
            g.drawImage(images[1], 8 + letterCursor * 8 + letterCursor * midlet.font[fontIndex].getStringWidth("W") + (canvasWidth - (5 * midlet.font[fontIndex].getStringWidth("W") + 8 * 5)) / 2 + (midlet.font[fontIndex].getStringWidth("W") - 9) / 2, dialogY, 0x14);
        }
        dialogY += 11;
        fontIndex = GameData.mediumFont;
        // The width is five letters plus ten 8 px gaps plus the two end tiles.
        int blockW = 5 * midlet.font[fontIndex].getStringWidth("W") + 10 * 8 + tileW * 2;
        int tileX = (canvasWidth - blockW) / 2;

        // the frame image holds three tiles: left end, middle, right end
        g.setClip(tileX, dialogY, tileW, tileH);
        g.drawImage(images[11], tileX, dialogY, 0x14);
        // Middle tiles are drawn with the image shifted left by one tile width so that only its
        // centre tile shows through the clip.
        for (tileX += tileW; tileX < (canvasWidth - blockW) / 2 + blockW - tileW; tileX += tileW) {
            g.setClip(tileX, dialogY, tileW, tileH);
            g.drawImage(images[11], tileX - tileW * 1, dialogY, 0x14);
        }

        g.setClip(tileX, dialogY, tileW, tileH);
        // Shifting by two tile widths brings the right end tile into the clip, placed where the
        // fill loop stopped.
        g.drawImage(images[11], tileX - tileW * 2, dialogY, 0x14);
        tileX += tileW;

        for (int j = 0; j < 5; j++) {
            // Each letter value indexes alphabet, so it must stay in 0..26; 26 is the space.
            midlet.font[fontIndex].drawString(g, 8 + j * 8 + j * midlet.font[fontIndex].getStringWidth("W") + (canvasWidth - (5 * midlet.font[fontIndex].getStringWidth("W") + 8 * 5)) / 2, dialogY + (tileH - midlet.font[fontIndex].lineHeight) / 2, "" + alphabet[pref.nameLetters[playerIndex][j]]);
        }

        if (editingName) {
            g.setClip(tileX - tileW - 8 * 2, dialogY + (tileH - 8) / 2, 8, 9);
            // The -16 offset selects a frame two rows down in the arrow sheet, clipped to 8x9.
            g.drawImage(images[1], tileX - tileW - 8 * 2 - 8, dialogY + (tileH - 8) / 2 - 2 * 8, 0x14);
            g.setClip((canvasWidth - blockW) / 2 + tileW + 8, dialogY + (tileH - 8) / 2, 8, 9);
            g.drawImage(images[1], (canvasWidth - blockW) / 2 + tileW + 8, dialogY + (tileH - 8) / 2 - 2 * 8, 0x14);
        }

        dialogY += 3 + tileH;
        if (editingName) {
            g.setClip(8 + letterCursor * 8 + letterCursor * midlet.font[fontIndex].getStringWidth("W") + (canvasWidth - (5 * midlet.font[fontIndex].getStringWidth("W") + 8 * 5)) / 2 + (midlet.font[fontIndex].getStringWidth("W") - 9) / 2, dialogY, 9, 8);
            // Drawing 8 px higher shows the frame below the one used above the letters.
            g.drawImage(images[1], 8 + letterCursor * 8 + letterCursor * midlet.font[fontIndex].getStringWidth("W") + (canvasWidth - (5 * midlet.font[fontIndex].getStringWidth("W") + 8 * 5)) / 2 + (midlet.font[fontIndex].getStringWidth("W") - 9) / 2, dialogY - 8, 0x14);
        }
        dialogY += padding + 8;

        fontIndex = GameData.largeFont;
        midlet.font[fontIndex].drawCentered(g, canvasWidth / 2, dialogY + padding, labels[83] + " : ");
        dialogY += padding + midlet.font[GameData.largeFont].lineHeight + padding;

        fontIndex = GameData.mediumFont;
        blockW = midlet.font[fontIndex].getStringWidth(labels[85]) + 6 * 8 + tileW * 2;
        tileX = (canvasWidth - blockW) / 2;

        g.setClip(tileX, dialogY, tileW, tileH);
        g.drawImage(images[11], tileX, dialogY, 0x14);
        for (tileX += tileW; tileX < (canvasWidth - blockW) / 2 + blockW - tileW; tileX += tileW) {
            g.setClip(tileX, dialogY, tileW, tileH);
            g.drawImage(images[11], tileX - tileW * 1, dialogY, 0x14);
        }

        // Here the right end is placed flush with the block's right edge rather than where the
        // loop stopped.
        tileX = (canvasWidth - blockW) / 2 + blockW - tileW;

        g.setClip(tileX, dialogY, tileW, tileH);
        g.drawImage(images[11], tileX - tileW * 2, dialogY, 0x14);
        tileX += tileW;

        // pref.difficulty values 0 to 2 pick labels 84 to 86.
        midlet.font[fontIndex].drawCentered(g, canvasWidth / 2, dialogY + (tileH - midlet.font[fontIndex].lineHeight) / 2, labels[84 + pref.difficulty[playerIndex]]);

        // The difficulty arrows show on the frames where the letter cursors are hidden, so the two
        // alternate with editingName.
        if (!editingName) {
            g.setClip(tileX - tileW - 8 * 2, dialogY + (tileH - 8) / 2, 8, 9);
            // This is the right arrow. Difficulty 2 is the top of the range, and the image shifted a
            // further 9 px shows a different frame there.
            if (pref.difficulty[playerIndex] != 2) {
                g.drawImage(images[1], tileX - tileW - 8 * 2 - 8, dialogY + (tileH - 8) / 2 - 8 * 2, 0x14);
            } else {
                g.drawImage(images[1], tileX - tileW - 8 * 2 - 8, dialogY + (tileH - 8) / 2 - 8 * 2 - 9, 0x14);
            }

            g.setClip((canvasWidth - blockW) / 2 + tileW + 8, dialogY + (tileH - 8) / 2, 8, 9);
            // This is the left arrow. Difficulty 0 is the bottom of the range, so it gets the alternate
            // frame in the same way.
            if (pref.difficulty[playerIndex] != 0) {
                g.drawImage(images[1], (canvasWidth - blockW) / 2 + tileW + 8, dialogY + (tileH - 8) / 2 - 8 * 2, 0x14);
            } else {
                g.drawImage(images[1], (canvasWidth - blockW) / 2 + tileW + 8, dialogY + (tileH - 8) / 2 - 8 * 2 - 9, 0x14);
            }
        }
    }

   // Name entry and option selection input
   private void handleNameEntryKey(int keyCode) {
      // Key 5 (KEY_NUM5) or a gameAction equal to Canvas.FIRE (8) either ends name editing or,
      // outside editing, switches to state 28. The stagesDone reset happens only for player 0.
      if (keyCode != Canvas.KEY_NUM5 && gameAction != Canvas.FIRE) {
         // Key 6 or gameAction equal to Canvas.RIGHT (5) moves the cursor right, capped at position 4
         // (five name characters), or raises the difficulty, capped at 2.
         if (keyCode != Canvas.KEY_NUM6 && gameAction != Canvas.RIGHT) {
            // Key 2 or Canvas.UP steps the alphabet index back. Key 8 or Canvas.DOWN (below) steps
            // it forward. Both wrap, so index 0 goes to 26 (the space).
            if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
               // previous character, wrapping to the last one
               if (editingName) {
                  if (pref.nameLetters[playerIndex][letterCursor] == 0) {
                     pref.nameLetters[playerIndex][letterCursor] = alphabet.length - 1;
                  } else {
                     pref.nameLetters[playerIndex][letterCursor]--;
                  }
               }
            } else if ((keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) && editingName) {
               // next character, wrapping to the first one
               if (pref.nameLetters[playerIndex][letterCursor] == alphabet.length - 1) {
                  pref.nameLetters[playerIndex][letterCursor] = 0;
               } else {
                  pref.nameLetters[playerIndex][letterCursor]++;
               }
            }
         } else if (editingName) {
            if (letterCursor < 4) {
               letterCursor++;
            }
         } else if (pref.difficulty[playerIndex] < 2) {
            pref.difficulty[playerIndex]++;
         }
      } else if (editingName) {
         editingName = false;
      } else {
         if (playerIndex == 0) {
            pref.stagesDone = 0;
         }
         setState(28);
      }
      // LEFT – move cursor back or previous option
      if (Canvas.LEFT == gameAction || keyCode == Canvas.KEY_NUM4) {
         if (editingName) {
            if (letterCursor > 0) {
               letterCursor--;
               return;
            }
         } else if (pref.difficulty[playerIndex] > 0) {
            pref.difficulty[playerIndex]--;
         }
      }
   }

   // Team selection grid with details of the selected team
   private void paintTeamSelect(Graphics g) {
      this.drawScreenFrame(g, labels[72]);

      int gridX;
      // 261 = 9 columns * 29 px stride. The grid is centred and pinned to 0 on narrower screens.
      if ((gridX = (this.canvasWidth - 261) / 2) < 0) {
         gridX = 0;
      }
      int startY;
      if ((startY = (this.canvasHeight - (this.images[0].getHeight() + padding * 4 + this.images[3].getHeight() + 63 + 12 + 57)) / 2) < 0) {
         startY = 0;
      }
      // gridY is the top of the grid. Three rows at a 21 px stride end at 2*21+19 = 61 px, which is
      // the 57 + 4 used for detailTop below.
      int gridY = this.images[0].getHeight() + padding * 2 + startY;

      // Cursor
      int selected = pref.chosenTeam[playerIndex];
      // This centres the cursor image over the 26x19 cell by shifting it by half the size
      // difference.
      g.drawImage(this.images[4], gridX + selected % 9 * 29 - (this.images[4].getWidth() - 26) / 2,
            gridY + selected / 9 * 21 - (this.images[4].getHeight() - 19) / 2, 20);

      // Grid of 9 columns, icons 26x19
      for (int idx = 0; idx < riderCount; idx++) {
         g.setClip(gridX + idx % 9 * 29, gridY + idx / 9 * 21, 26, 19);
         // The sheet in images[8] has 10 frames per row but the screen grid has 9 columns, so the
         // source offset uses %10 and /10. For example, idx 12 is drawn at column 3, row 1 (+87,
         // +21) from sheet frame column 2, row 1 (-52, -19).
         g.drawImage(this.images[8], gridX + idx % 9 * 29 - idx % 10 * 26, gridY + idx / 9 * 21 - idx / 10 * 19, 20);
      }

      // Detail header bar
      int detailTop = gridY + 57 + 4 + padding * 2;
      g.setClip(0, detailTop, this.canvasWidth, 12);
      g.drawImage(this.images[7], this.canvasWidth / 2, detailTop, 17);

      // fontIndex is static and this assignment persists. paintElimination and paintTutorial draw with
      // whatever index was set last.
      fontIndex = GameData.headerFont;
      this.midlet.font[fontIndex].drawString(g, padding * 3, detailTop + (12 - this.midlet.font[fontIndex].lineHeight) / 2, labels[80]);

      detailTop += 12;
      g.setClip(0, detailTop, this.canvasWidth, this.canvasHeight - 3 - detailTop - iconImages[0].getHeight());

      // detail area
      g.setColor(GameConfig.blackColor);
      g.fillRect(0, detailTop, this.canvasWidth, 57);

      // team picture
      int team = pref.chosenTeam[playerIndex];
      g.setClip((this.canvasWidth / 4 - 64) / 2, detailTop + 5, 64, 46);
      // The team sheet holds 6 frames of 64x46 per row. For example, team 7 shifts the sheet by
      // -64, -46.
      g.drawImage(this.images[9], (this.canvasWidth / 4 - 64) / 2 - team % 6 * 64, detailTop + 5 - team / 6 * 46, 20);

      // separator
      g.setColor(GameConfig.whiteColor);
      g.setClip(this.canvasWidth / 4, detailTop + 5, this.canvasWidth / 4, 46);
      g.drawLine(this.canvasWidth / 4, detailTop + 5, this.canvasWidth / 4, detailTop + 5 + 46);

      // text
      TDFMidlet.instance.font[fontIndex].drawString(g, this.canvasWidth / 3 + padding, detailTop + (57 - this.midlet.font[fontIndex].lineHeight * 3) / 2 + 0 * this.midlet.font[fontIndex].lineHeight,
            GameData.teamNames[pref.chosenTeam[playerIndex]]);
      TDFMidlet.instance.font[fontIndex].drawString(g, this.canvasWidth / 3 + padding, detailTop + (57 - this.midlet.font[fontIndex].lineHeight * 3) / 2 + 1 * this.midlet.font[fontIndex].lineHeight,
            labels[74] + ": " + labels[76 + GameData.teamSpecialities[pref.chosenTeam[playerIndex]]]);
      TDFMidlet.instance.font[fontIndex].drawString(g, this.canvasWidth / 3 + padding, detailTop + (57 - this.midlet.font[fontIndex].lineHeight * 3) / 2 + 2 * this.midlet.font[fontIndex].lineHeight,
            labels[75] + ": ");
      g.setClip(this.canvasWidth / 3 + padding + this.midlet.font[fontIndex].getStringWidth(labels[75] + ": "),
            detailTop + (57 - this.midlet.font[fontIndex].lineHeight * 3) / 2 + 2 * this.midlet.font[fontIndex].lineHeight + (this.midlet.font[fontIndex].lineHeight - 11) / 2, 16, 11);
      // The flag strip holds 16x11 frames side by side. The teamFlags value selects the frame,
      // which is clipped to sit just after the "label: " text.
      g.drawImage(this.images[10], this.canvasWidth / 3 + padding + this.midlet.font[fontIndex].getStringWidth(labels[75] + ": ") - GameData.teamFlags[team] * 16,
            detailTop + (57 - this.midlet.font[fontIndex].lineHeight * 3) / 2 + 2 * this.midlet.font[fontIndex].lineHeight + (this.midlet.font[fontIndex].lineHeight - 11) / 2, 20);
   }

   private void paintElimination(Graphics g) {
      // centre of the content between title bar and bottom bar
      this.boxY = this.images[0].getHeight() + (this.canvasHeight - (this.images[0].getHeight() + this.images[3].getHeight())) / 2;

      this.drawScreenFrame(g, labels[90]);

      g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      g.drawImage(this.images[12], this.canvasWidth / 2, this.boxY - padding - this.images[12].getHeight(), 17);

      // text with wrap below the picture
      this.midlet.font[fontIndex].drawWrapped(g, this.canvasWidth / 2, this.boxY + padding, this.canvasWidth * 9 / 10, 0,
            this.midlet.font[fontIndex].countLines(this.canvasWidth * 9 / 10, labels[89]), labels[89], true);
   }

   // Result message after a race
   private void paintResult(Graphics g) {
      int top;
      if ((top = (this.canvasHeight - this.images[13].getHeight()) / 2) < 0) {
         top = 0;
      }
      g.setClip(0, top, this.canvasWidth, this.canvasHeight);
      g.drawImage(this.images[13], this.canvasWidth / 2, top, 17);

      TDFImageFont font;
      int textY;
      StringBuffer buffer;
      int labelIndex;
      // At stage 21, player 0's rank and winner come from prefs; otherwise they come from riders[]
      // and raceOrder. Rank 1 gives a single title-font line, and any other rank adds a winner
      // line above the player's rank.
      if (pref.stagesDone == 21 && playerIndex == 0) {
         if (pref.ranks[pref.playerUnits[playerIndex]] != 1) {
            this.midlet.font[GameData.titleFont].drawCentered(g, this.canvasWidth / 2, top + 33,
                  labels[30] + riders[pref.timeRanking[0]].title + " "
                  + labels[91]);
            font = this.midlet.font[GameData.infoFont];
            textY = top + 33 + this.midlet.font[GameData.titleFont].lineHeight;
            buffer = new StringBuffer().append(pref.playerNames[playerIndex]).append(" ").append(labels[92]).append(" ")
                  .append(pref.ranks[pref.playerUnits[playerIndex]]);
            labelIndex = 93;
         } else {
            font = this.midlet.font[GameData.titleFont];
            textY = top + 33 + this.midlet.font[GameData.titleFont].lineHeight / 2;
            buffer = new StringBuffer().append(labels[30]).append(pref.playerNames[playerIndex]).append(" ");
            labelIndex = 91;
         }
      } else if (riders[pref.playerUnits[playerIndex]].rank != 1) {
         this.midlet.font[GameData.titleFont].drawCentered(g, this.canvasWidth / 2, top + 33,
               labels[30] + riders[raceOrder[0]].title + " "
               + labels[109]);
         font = this.midlet.font[GameData.infoFont];
         textY = top + 33 + this.midlet.font[GameData.titleFont].lineHeight;
         buffer = new StringBuffer().append(pref.playerNames[playerIndex]).append(" ").append(labels[92]).append(" ")
               .append(riders[pref.playerUnits[playerIndex]].rank);
         labelIndex = 93;
      } else {
         font = this.midlet.font[GameData.titleFont];
         textY = top + 33 + this.midlet.font[GameData.titleFont].lineHeight / 2;
         buffer = new StringBuffer().append(labels[30]).append(pref.playerNames[playerIndex]).append(" ");
         labelIndex = 109;
      }
      font.drawCentered(g, this.canvasWidth / 2, textY, buffer.append(labels[labelIndex]).toString());
   }

   // Instruction page with animated picture
   private void paintTutorial(Graphics g) {
      drawScreenFrame(g, labels[95]);

      g.setColor(GameConfig.blackColor);

      // The free height, after the title, 30 px, the text lines, the 12 px header and the 80 px
      // picture, is split into three equal gaps.
      this.boxY = (this.canvasHeight - 30 - this.images[0].getHeight() - this.midlet.font[fontIndex].lineHeight * this.midlet.font[fontIndex].countLines(this.canvasWidth * 9 / 10, labels[97 + 2 * tutorialPage]) - 12 - 80) / 3;
      g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      // The 82 px band leaves 1 px above and below the 80 px picture, which is drawn at +1.
      g.fillRect(0, this.images[0].getHeight() + this.boxY + 12, this.canvasWidth, 82);
      g.setColor(GameConfig.blackColor);
      g.fillRect(0, this.images[0].getHeight() + this.boxY, this.canvasWidth, 12);
      g.setClip((this.canvasWidth - 128) / 2, this.images[0].getHeight() + this.boxY + 12 + 1, 128, 80);
      // The frame advances every 20 ticks and cycles through 3 frames 128 px wide. For example,
      // animTick 45 gives frame 2 and an offset of -256.
      g.drawImage(this.images[14 + tutorialPage], (this.canvasWidth - 128) / 2 - 128 * (animTick / 20 % 3), this.images[0].getHeight() + this.boxY + 12 + 1, 20);
      this.midlet.font[GameData.headerFont].drawString(g, 5, this.images[0].getHeight() + (12 - this.midlet.font[fontIndex].lineHeight) / 2 - 1 + this.boxY, labels[96 + 2 * tutorialPage]);
      // Each page uses the label pair 96+2*tutorialPage (header) and 97+2*tutorialPage (body).
      this.midlet.font[fontIndex].drawWrapped(g, this.canvasWidth / 2, this.images[0].getHeight() + this.boxY * 2 + 12 + 80, this.canvasWidth * 9 / 10, 0,
            this.midlet.font[fontIndex].countLines(this.canvasWidth * 9 / 10, labels[97 + 2 * tutorialPage]), labels[97 + 2 * tutorialPage], true);
   }

   // Stage details: number, name, picture, difficulty and length
   private void paintStageSelect(Graphics g) {
      drawScreenFrame(g, labels[108]);

      g.setClip(0, 0, this.canvasWidth, this.canvasHeight);

      int stripX = 0;
      int gap;
      // If the content does not fit, the gaps fall back to padding rather than 0.
      if ((gap = (this.canvasHeight - (this.images[0].getHeight() + 30 + 86 + this.images[5].getHeight() / 4 + this.midlet.font[GameData.infoFont].lineHeight)) / 3) < 0) {
         gap = padding;
      }

      // background strip
      int stripY = this.images[0].getHeight() + gap;
      for (; stripX < this.canvasWidth; stripX += this.images[2].getWidth()) {
         g.drawImage(this.images[2], stripX, stripY, 20);
      }

      // stage number
      int textY = stripY + padding;
      fontIndex = GameData.headerFont;
      this.midlet.font[fontIndex].drawCentered(g, this.canvasWidth / 2, textY,
            labels[65] + " " + (choices[playerIndex] + 1));
      textY += this.midlet.font[fontIndex].lineHeight;

      // stage name with arrows on both sides
      this.midlet.font[fontIndex].drawCentered(g, this.canvasWidth / 2, textY, GameData.stageNames[choices[playerIndex]]);
      g.setClip(padding, textY + (this.midlet.font[fontIndex].lineHeight - 9) / 2, 8, 9);
      // The arrow sheet frames are 8x9. Left uses frame (0,16) and right uses frame (8,16).
      g.drawImage(this.images[1], padding, textY + (this.midlet.font[fontIndex].lineHeight - 9) / 2 - 16, 20);
      g.setClip(this.canvasWidth - padding - 8, textY + (this.midlet.font[fontIndex].lineHeight - 9) / 2, 8, 9);
      g.drawImage(this.images[1], this.canvasWidth - padding - 8 - 8, textY + (this.midlet.font[fontIndex].lineHeight - 9) / 2 - 16, 20);

      // stage picture
      int pictureY = textY + this.midlet.font[fontIndex].lineHeight + (86 - padding - this.midlet.font[fontIndex].lineHeight * 2 - iconImages[4].getHeight()) / 2;
      g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      g.drawImage(iconImages[4], this.canvasWidth / 2, pictureY, 17);
      // This remains the static font index after painting.
      fontIndex = GameData.infoFont;

      // difficulty
      int infoY = this.images[0].getHeight() + gap * 2 + 86;
      this.midlet.font[fontIndex].drawRight(g, this.canvasWidth / 2, infoY + (this.images[5].getHeight() / 4 - this.midlet.font[fontIndex].lineHeight) / 2,
            labels[66] + ": ");
      g.setClip(this.canvasWidth / 2, infoY, this.images[5].getWidth(), this.images[5].getHeight() / 4);
      // images[5] stacks four frames vertically. Only difficulty values 0–3 fall inside the
      // clipped quarter.
      g.drawImage(this.images[5], this.canvasWidth / 2, infoY - GameData.stageDifficulty[choices[playerIndex]] * (this.images[5].getHeight() / 4), 20);
      infoY += this.images[5].getHeight() / 4;

      // length
      this.midlet.font[fontIndex].drawCentered(g, this.canvasWidth / 2, infoY,
            labels[67] + ": " + GameData.stageLengths[choices[playerIndex]] / 1000 + "km");
   }

    /**
     * Draws the ranking list for the current screen: a title row with scroll
     * arrows, then one row per visible entry with its number, icon, name,
     * value and jersey, outlining the selected entry. Rows start at the
     * current scroll offset.
     */
    private void paintList(Graphics g) {
        drawScreenFrame(g, labels[56]);

        // Number of 22-pixel rows that fit below the header
        visibleRows = (canvasHeight - images[0].getHeight() - softKeyHeight - 12 - 9 - 8) / 22;

        // Arrows flanking the title row
        if (playerIndex == 0) {
            g.setClip(padding, images[0].getHeight() + 3, 8, 9);
            g.drawImage(images[1], padding, -16 + images[0].getHeight() + 3, 20);
            g.setClip(canvasWidth - padding - 8, images[0].getHeight() + 3, 8, 9);
            g.drawImage(images[1], canvasWidth - padding - 16, -16 + images[0].getHeight() + 3, 20);
        }

        // Scroll arrows below the list and the title label
        g.setClip(canvasWidth / 2 - padding - 9, images[0].getHeight() + 9 + 9 + visibleRows * 22 + 1, 9, 8);
        // When listOffset is 0 the image is shifted 9 pixels further left, so the clip window shows a
        // different frame of images[1] for the top of the list.
        g.drawImage(images[1], listOffset == 0 ? canvasWidth / 2 - padding - 18 : canvasWidth / 2 - padding - 9, images[0].getHeight() + 9 + 9 + visibleRows * 22 + 1, 20);
        g.setClip(canvasWidth / 2 + padding, images[0].getHeight() + 9 + 9 + visibleRows * 22 + 1, 9, 8);
        // listOffset reaching riderCount - visibleRows marks the end of the list and selects the other
        // frame of the down arrow.
        g.drawImage(images[1], listOffset == riderCount - visibleRows ? canvasWidth / 2 + padding - 9 : canvasWidth / 2 + padding, -8 + images[0].getHeight() + 9 + 9 + visibleRows * 22 + 1, 20);

        // screenState 21 to 26 maps to labels[57] to labels[62].
        midlet.font[fontIndex].drawCentered(g, canvasWidth / 2, images[0].getHeight() + 3 + (9 - midlet.font[fontIndex].lineHeight) / 2, labels[57 + screenState - 21]);

        // First row: separator, background and number
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0x979797);
        g.drawLine(0, images[0].getHeight() + 6 + 9, canvasWidth, images[0].getHeight() + 6 + 9);
        g.setColor(0xDFDFDF);
        // The leader row gets a grey fill and the rows below get white.
        g.fillRect(0, images[0].getHeight() + 6 + 1 + 9, canvasWidth, 21);
        midlet.font[fontIndex].drawString(g, padding, images[0].getHeight() + 6 + 1 + (21 - midlet.font[fontIndex].lineHeight) / 2 + 9, "1.");

        // Set clip for left icon column
        g.setClip(padding + midlet.font[fontIndex].getStringWidth("22."), images[0].getHeight() + 6 + 1 + 5 + 9, 16, 11);

        // Icon and name for the first row
        switch (screenState) {
            case 21:
                // The first row always shows entry 0 whatever listOffset is, so the leader stays
                // pinned while the rows below it scroll.
                g.drawImage(images[10], padding + midlet.font[fontIndex].getStringWidth("22.") - 16 * GameData.teamFlags[raceOrder[0]], images[0].getHeight() + 6 + 1 + 5 + 9, 20);
                label = riders[raceOrder[0]].title;
                break;
            case 22:
                g.drawImage(images[10], padding + midlet.font[fontIndex].getStringWidth("22.") - 16 * GameData.teamFlags[pref.timeRanking[0]], images[0].getHeight() + 6 + 1 + 5 + 9, 20);
                label = riders[pref.timeRanking[0]].title;
                break;
            case 23:
                g.drawImage(images[10], padding + midlet.font[fontIndex].getStringWidth("22.") - 16 * GameData.teamFlags[pointsOrder[0]], images[0].getHeight() + 6 + 1 + 5 + 9, 20);
                label = riders[pointsOrder[0]].title;
                break;
            case 24:
                g.drawImage(images[10], padding + midlet.font[fontIndex].getStringWidth("22.") - 16 * GameData.teamFlags[pref.pointsRanking[0]], images[0].getHeight() + 6 + 1 + 5 + 9, 20);
                label = riders[pref.pointsRanking[0]].title;
                break;
            case 25:
                g.drawImage(images[10], padding + midlet.font[fontIndex].getStringWidth("22.") - 16 * GameData.teamFlags[mountainsOrder[0]], images[0].getHeight() + 6 + 1 + 5 + 9, 20);
                label = riders[mountainsOrder[0]].title;
                break;
            case 26:
                g.drawImage(images[10], padding + midlet.font[fontIndex].getStringWidth("22.") - 16 * GameData.teamFlags[pref.mountainsRanking[0]], images[0].getHeight() + 6 + 1 + 5 + 9, 20);
                label = riders[pref.mountainsRanking[0]].title;
                break;
            default:
                break;
        }
        midlet.font[fontIndex].drawString(g, padding + midlet.font[fontIndex].getStringWidth("22.") + 16, images[0].getHeight() + 6 + 1 + (21 - midlet.font[fontIndex].lineHeight) / 2 + 9, " " + label);

        // Value column for the first row
        switch (screenState) {
            case 21:
                // stageTime is in seconds and seconds are not zero-padded. For example, 125
                // becomes "2'5''".
                label = (riders[raceOrder[0]].stageTime / 60L) + "'" + (riders[raceOrder[0]].stageTime % 60L) + "''";
                // rowRider is the entry id for this row. The jersey and the highlight below read it,
                // so this switch must run before them.
                rowRider = raceOrder[0];
                break;
            case 22:
                // For the best time, hours are split off first. For example, 3725 gives "2'5''"
                // here, and the next step prefixes "1h".
                label = (pref.overallTimes[pref.timeRanking[0]] % 3600L / 60L) + "'" + (pref.overallTimes[pref.timeRanking[0]] % 60L) + "''";
                if (pref.overallTimes[pref.timeRanking[0]] / 3600L > 0L) {
                    label = (pref.overallTimes[pref.timeRanking[0]] / 3600L) + "h" + label;
                }
                rowRider = pref.timeRanking[0];
                break;
            case 23:
                label = riders[pointsOrder[0]].points + labels[64];
                rowRider = pointsOrder[0];
                break;
            case 24:
                label = pref.overallPoints[pref.pointsRanking[0]] + labels[64];
                rowRider = pref.pointsRanking[0];
                break;
            case 25:
                label = riders[mountainsOrder[0]].mountainPoints + labels[64];
                rowRider = mountainsOrder[0];
                break;
            case 26:
                label = pref.overallMountains[pref.mountainsRanking[0]] + labels[64];
                rowRider = pref.mountainsRanking[0];
                break;
            default:
                break;
        }

        midlet.font[fontIndex].drawString(g, canvasWidth - padding - midlet.font[fontIndex].getStringWidth(label), images[0].getHeight() + 6 + 1 + (21 - midlet.font[fontIndex].lineHeight) / 2 + 9, label + " ");

        // Jersey column; its position depends on whether the value is a time or points
        String sample = screenState != 21 && screenState != 22 ? "000PTS" : "0h00'00''";
        // The clip is one 26x19 cell of the images[8] sheet. Shifting the image left and up picks
        // which cell shows through.
        g.setClip(canvasWidth - padding - midlet.font[fontIndex].getStringWidth(sample) - 26, images[0].getHeight() + 6 + 1 + 1 + 9, 26, 19);
        if (playerIndex == 0 && pref.yellowJersey[rowRider]) {
            // Leader jerseys are only shown when playerIndex is 0. Yellow, green and polka dots are cells at x
            // offsets 78, 104 and 130 in the third row (y - 38). The checks run in that order, so
            // yellow wins if several flags are set.
            g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].getStringWidth(sample) - 78, images[0].getHeight() + 6 + 1 + 1 + 9 - 38, 20);
        } else if (playerIndex == 0 && pref.greenJersey[rowRider]) {
            g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].getStringWidth(sample) - 104, images[0].getHeight() + 6 + 1 + 1 + 9 - 38, 20);
        } else if (playerIndex == 0 && pref.polkaDotJersey[rowRider]) {
            g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].getStringWidth(sample) - 130, images[0].getHeight() + 6 + 1 + 1 + 9 - 38, 20);
        } else {
            // Otherwise the cell follows the rowRider's index, ten cells per row. For example, index
            // 13 gives an x offset of 26 * 4 = 104 and a y offset of 19.
            g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].getStringWidth(sample) - 26 * (riders[rowRider].index % 10 + 1), images[0].getHeight() + 6 + 1 + 1 + 9 - 19 * (riders[rowRider].index / 10), 20);
        }

        // Selection highlight rectangle around active row
        if (rowRider == pref.playerUnits[playerIndex]) {
            // The clip is still the jersey cell, so it is reset first or the outline would be cut
            // to 26x19.
            g.setColor(0xFF);
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.drawRect(0, images[0].getHeight() + 6 + 1 + 9, canvasWidth - 1, 20);
        }

        // Draw remaining visible rows starting after the first item
        for (int i = 1; i < visibleRows; i++) {
            // This drops the previous row's jersey clip before drawing the separator and fill.
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(0x979797);
            // Each row is 22 pixels: a 1-pixel separator line, then a 21-pixel fill. With a
            // 20-pixel header image, row 0's line is at y 35 and row 1's line is at y 57.
            g.drawLine(0, images[0].getHeight() + 6 + i * 22 + 9, canvasWidth, images[0].getHeight() + 6 + i * 22 + 9);
            g.setColor(GameConfig.whiteColor);
            g.fillRect(0, images[0].getHeight() + 6 + i * 22 + 1 + 9, canvasWidth, 21);

            // Item index number
            midlet.font[fontIndex].drawString(g, padding, images[0].getHeight() + 6 + i * 22 + 1 + (21 - midlet.font[fontIndex].lineHeight) / 2 + 9, (listOffset + i + 1) + ".");

            // Clip region for the left icon on this row
            g.setClip(padding + midlet.font[fontIndex].getStringWidth("22."), images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 16, 11);

            // Draw item-specific icon
            switch (screenState) {
                case 21:
                    g.drawImage(images[10], padding + midlet.font[fontIndex].getStringWidth("22.") - 16 * GameData.teamFlags[raceOrder[listOffset + i]], images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 20);
                    label = riders[raceOrder[listOffset + i]].title;
                    break;
                case 22:
                    g.drawImage(images[10], padding + midlet.font[fontIndex].getStringWidth("22.") - 16 * GameData.teamFlags[pref.timeRanking[listOffset + i]], images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 20);
                    label = riders[pref.timeRanking[listOffset + i]].title;
                    break;
                case 23:
                    g.drawImage(images[10], padding + midlet.font[fontIndex].getStringWidth("22.") - 16 * GameData.teamFlags[pointsOrder[listOffset + i]], images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 20);
                    label = riders[pointsOrder[listOffset + i]].title;
                    break;
                case 24:
                    g.drawImage(images[10], padding + midlet.font[fontIndex].getStringWidth("22.") - 16 * GameData.teamFlags[pref.pointsRanking[listOffset + i]], images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 20);
                    label = riders[pref.pointsRanking[listOffset + i]].title;
                    break;
                case 25:
                    g.drawImage(images[10], padding + midlet.font[fontIndex].getStringWidth("22.") - 16 * GameData.teamFlags[mountainsOrder[listOffset + i]], images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 20);
                    label = riders[mountainsOrder[listOffset + i]].title;
                    break;
                case 26:
                    g.drawImage(images[10], padding + midlet.font[fontIndex].getStringWidth("22.") - 16 * GameData.teamFlags[pref.mountainsRanking[listOffset + i]], images[0].getHeight() + 6 + i * 22 + 1 + 5 + 9, 20);
                    label = riders[pref.mountainsRanking[listOffset + i]].title;
                    break;
                default:
                    break;
            }
            midlet.font[fontIndex].drawString(g, padding + midlet.font[fontIndex].getStringWidth("22.") + 16, images[0].getHeight() + 6 + i * 22 + 1 + (21 - midlet.font[fontIndex].lineHeight) / 2 + 9, " " + label);

            // Right-side value column; times below the first row are shown as the gap to the leader
            switch (screenState) {
                case 21:
                    if (listOffset + i == 0) {
                        label = (riders[raceOrder[listOffset + i]].stageTime / 60L) + "'" + (riders[raceOrder[listOffset + i]].stageTime % 60L) + "''";
                    } else {
                        // Rows below the leader show how far they trail entry 0, prefixed by
                        // labels[63]. A gap of 75 shows as "1'15''", and a gap of 42 shows only
                        // "42''".
                        long gap = riders[raceOrder[listOffset + i]].stageTime - riders[raceOrder[0]].stageTime;
                        label = gap >= 60L ? labels[63] + " " + (gap / 60L) + "'" + (gap % 60L) + "''" : labels[63] + " " + (gap % 60L) + "''";
                    }
                    rowRider = raceOrder[listOffset + i];
                    break;
                case 22:
                    if (listOffset + i == 0) {
                        label = (pref.overallTimes[pref.timeRanking[listOffset + i]] / 60L) + "'" + (pref.overallTimes[pref.timeRanking[listOffset + i]] % 60L) + "''";
                    } else {
                        // The gap is taken against the best time of timeRanking[0], which is the
                        // pinned first row.
                        long gap = pref.overallTimes[pref.timeRanking[listOffset + i]] - pref.overallTimes[pref.timeRanking[0]];
                        label = gap >= 60L ? labels[63] + " " + (gap / 60L) + "'" + (gap % 60L) + "''" : labels[63] + " " + (gap % 60L) + "''";
                    }
                    rowRider = pref.timeRanking[listOffset + i];
                    break;
                case 23:
                    label = riders[pointsOrder[listOffset + i]].points + labels[64];
                    rowRider = pointsOrder[listOffset + i];
                    break;
                case 24:
                    label = pref.overallPoints[pref.pointsRanking[listOffset + i]] + labels[64];
                    rowRider = pref.pointsRanking[listOffset + i];
                    break;
                case 25:
                    label = riders[mountainsOrder[listOffset + i]].mountainPoints + labels[64];
                    rowRider = mountainsOrder[listOffset + i];
                    break;
                case 26:
                    label = pref.overallMountains[pref.mountainsRanking[listOffset + i]] + labels[64];
                    rowRider = pref.mountainsRanking[listOffset + i];
                    break;
                default:
                    break;
            }

            midlet.font[fontIndex].drawString(g, canvasWidth - padding - midlet.font[fontIndex].getStringWidth(label), images[0].getHeight() + 6 + i * 22 + 1 + (21 - midlet.font[fontIndex].lineHeight) / 2 + 9, label + " ");

            // This resets sample for every row. The jersey position below depends on it.
            sample = screenState != 21 && screenState != 22 ? "000PTS" : "0h00'00''";
            g.setClip(canvasWidth - padding - midlet.font[fontIndex].getStringWidth(sample) - 26, images[0].getHeight() + 6 + i * 22 + 1 + 1 + 9, 26, 19);
            if (playerIndex == 0 && pref.yellowJersey[rowRider]) {
                g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].getStringWidth(sample) - 78, images[0].getHeight() + 6 + i * 22 + 1 + 1 + 9 - 38, 20);
            } else if (playerIndex == 0 && pref.greenJersey[rowRider]) {
                g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].getStringWidth(sample) - 104, images[0].getHeight() + 6 + i * 22 + 1 + 1 + 9 - 38, 20);
            } else if (playerIndex == 0 && pref.polkaDotJersey[rowRider]) {
                g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].getStringWidth(sample) - 130, images[0].getHeight() + 6 + i * 22 + 1 + 1 + 9 - 38, 20);
            } else {
                g.drawImage(images[8], canvasWidth - padding - midlet.font[fontIndex].getStringWidth(sample) - 26 * (riders[rowRider].index % 10 + 1), images[0].getHeight() + 6 + i * 22 + 1 + 1 + 9 - 19 * (riders[rowRider].index / 10), 20);
            }

            if (rowRider == pref.playerUnits[playerIndex]) {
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

    private void paintHallOfFame(Graphics g) {
        // Rows are 22 px (a 1 px rule plus a 21 px band), capped at 5. For example, canvasHeight
        // 208, a header image 40 px high and softKeyHeight 20 leave (208-40-20-29)/22 = 5 rows.
        visibleRows = Math.min(5, (canvasHeight - images[0].getHeight() - softKeyHeight - 12 - 9 - 8) / 22);
        // Centers the block of rows vertically between the header and footer images.
        int top = 12 + images[0].getHeight() + (canvasHeight - (images[0].getHeight() + images[3].getHeight() + 22 * visibleRows + 9)) / 2;
        drawScreenFrame(g, labels[106]);
        // title row with a marker on each side
        g.setClip(padding, top - 9 - 3, 8, 9);
        // The 8x9 clip with a -16 offset cuts one 8 px piece from a 16 px wide strip; the right
        // marker below shows the other half.
        g.drawImage(images[1], padding, -16 + top - 9 - 3, Graphics.LEFT | Graphics.TOP);
        g.setClip(canvasWidth - padding - 8, top - 9 - 3, 8, 9);
        g.drawImage(images[1], canvasWidth - padding - 16, -16 + top - 9 - 3, Graphics.LEFT | Graphics.TOP);
        // screenState counts from 32 here; the same screenState - 32 selects the rank table rows
        // below.
        this.midlet.font[fontIndex].drawCentered(g, canvasWidth / 2, top - 9 - 3 + (9 - this.midlet.font[fontIndex].lineHeight) / 2, labels[84 + screenState - 32]);
        for (int row = 0; row < visibleRows; row++) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            g.setColor(9934743);
            g.drawLine(0, top + row * 22, canvasWidth, top + row * 22);
            // alternating row background
            if ((listOffset + row) % 2 == 0) {
                g.setColor(14671839);
            } else {
                g.setColor(GameConfig.whiteColor);
            }
            g.fillRect(0, top + row * 22 + 1, canvasWidth, 21);
            this.midlet.font[fontIndex].drawString(g, padding, top + row * 22 + 1 + (21 - this.midlet.font[fontIndex].lineHeight) / 2, (listOffset + row + 1) + ".");
            // Both the flag and the name start after the width of "5.", so names line up whatever
            // the rank number.
            g.setClip(padding + this.midlet.font[fontIndex].getStringWidth("5."), top + row * 22 + 1 + 5, 16, 11);
            g.drawImage(images[10], padding + this.midlet.font[fontIndex].getStringWidth("5.") - 16 * GameData.teamFlags[pref.recordTeams[screenState - 32][listOffset + row]], top + row * 22 + 1 + 5, Graphics.LEFT | Graphics.TOP);
            label = pref.recordNames[screenState - 32][listOffset + row];
            this.midlet.font[fontIndex].drawString(g, padding + this.midlet.font[fontIndex].getStringWidth("5.") + 16, top + row * 22 + 1 + (21 - this.midlet.font[fontIndex].lineHeight) / 2, " " + label);
            String minutesPad = "";
            String secondsPad = "";
            // Times are whole seconds, shown as h, zero-padded minutes and zero-padded seconds:
            // 3725 gives "1h02'05''".
            if (pref.recordTimes[screenState - 32][listOffset + row] % 3600 / 60 < 10) {
                minutesPad = "0";
            }
            if (pref.recordTimes[screenState - 32][listOffset + row] % 60 < 10) {
                secondsPad = "0";
            }
            label = pref.recordTimes[screenState - 32][listOffset + row] / 3600 + "h" + minutesPad
                    + pref.recordTimes[screenState - 32][listOffset + row] % 3600 / 60 + "'" + secondsPad
                    + pref.recordTimes[screenState - 32][listOffset + row] % 60 + "''";
            teamIndex = pref.recordTeams[screenState - 32][listOffset + row];
            this.midlet.font[fontIndex].drawString(g, canvasWidth - padding - this.midlet.font[fontIndex].getStringWidth(label), top + row * 22 + 1 + (21 - this.midlet.font[fontIndex].lineHeight) / 2, label + " ");
            // The clip is sized to the widest time "0h00'00''" rather than the actual label, so
            // jerseys form one column.
            g.setClip(canvasWidth - padding - this.midlet.font[fontIndex].getStringWidth("0h00'00''") - 26, top + row * 22 + 1 + 1, 26, 19);
            // Jersey sheet of 26x19 cells, 10 per row: team 13 selects column 3 of row 1.
            g.drawImage(images[8], canvasWidth - padding - this.midlet.font[fontIndex].getStringWidth("0h00'00''") - 26 * (teamIndex % 10 + 1), top + row * 22 + 1 + 1 - 19 * (teamIndex / 10), Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(9934743);
        g.drawLine(0, top + visibleRows * 22, canvasWidth, top + visibleRows * 22);
    }

    private void paintRace(Graphics g) {
        // The abandon question wins over the race menu, and the menu over the race; only one of the three is
        // drawn per frame.
        if (abandonAsked) {
            menuTop = abandonMenuTop;
            paintQuestion(g, 41);
            return;
        }
        if (gamePaused) {
            menuTop = raceMenuTop;
            paintRaceMenu(g);
            return;
        }
        // The race layers paint back to front, so reordering these calls hides whatever is drawn
        // earlier.
        if (racing) {
            paintBackground(g);
            paintHills(g);
            paintLayers(g);
            drawTrack(g);
            paintOverlay(g);
            paintProfileBar(g);
            paintHud(g);
        }
    }

    public final void paintBackground(Graphics g) {
        g.drawImage(images[0], 0, GameConfig.profileBarHeight, Graphics.LEFT | Graphics.TOP);
    }

    public final void paintHills(Graphics g) {
        // hillsX is used as the horizontal scroll of the hill strip; lastRowLeft is its bottom
        // edge.
        g.drawImage(images[1], layout.hillsX, lastRowLeft, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(images[1], layout.hillsX - images[1].getWidth(), lastRowLeft, Graphics.LEFT | Graphics.BOTTOM);
        if (layout.hillsX < 0) {
            // Adds tiles to the right until the visible width is covered when the strip is
            // scrolled left.
            int tiles = (layout.hillsX * -1 + canvasWidth) / images[1].getWidth();
            for (int tile = 1; tile <= tiles; tile++) {
                g.drawImage(images[1], layout.hillsX + tile * images[1].getWidth(), lastRowLeft, Graphics.LEFT | Graphics.BOTTOM);
            }
        } else if (layout.hillsX >= 0) {
            int tiles = (layout.hillsX + canvasWidth) / images[1].getWidth();
            for (int tile = 1; tile <= tiles; tile++) {
                g.drawImage(images[1], layout.hillsX - tile * images[1].getWidth(), lastRowLeft, Graphics.LEFT | Graphics.BOTTOM);
            }
            // With a positive offset the second tile is to the left, so the gap on the right is
            // filled here.
            if (layout.hillsX < images[1].getWidth()) {
                g.drawImage(images[1], layout.hillsX + images[1].getWidth(), lastRowLeft, Graphics.LEFT | Graphics.BOTTOM);
            }
        }
        // Palette entry 6 of the stage's type fills everything below the hills.
        g.setColor(layout.colorPalettesAlt[GameData.stageTypes[gameState.stage]][6]);
        g.fillRect(0, lastRowLeft, canvasWidth, canvasHeight - lastRowLeft);
    }

    public final void paintProfileBar(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.drawImage(iconImages[4], 0, 0, Graphics.LEFT | Graphics.TOP);
        // Any exception aborts the rest of the course overlay silently; the clip reset after the
        // catch still runs.
        try {
            // Stage type 0 shows only the player's marker.
            if (GameData.stageTypes[gameState.stage] != 0) {
                // markers of the riders at race order 9 and at the head of the race
                this.markerX = this.riders[this.raceOrder[9]].distance * GameData.profiles[gameState.stage][0] * 1000L / GameData.stageLengths[gameState.stage] / 1000L / 2L;
                if (this.markerX < 0) {
                    this.markerX = 0;
                } else if (this.markerX >= GameData.profiles[gameState.stage][0] / 2) {
                    this.markerX = (GameData.profiles[gameState.stage][0] / 2 - 1);
                }
                g.setColor(GameConfig.blackColor);
                g.drawLine(((canvasWidth - GameData.profiles[gameState.stage][0] / 2) / 2) + ((int) this.markerX), GameConfig.profileBarHeight - 11, ((canvasWidth - GameData.profiles[gameState.stage][0] / 2) / 2) + ((int) this.markerX), GameConfig.profileBarHeight - 11 - (GameData.profiles[gameState.stage][(((int) this.markerX) * 2) + 2] / 2));
                // Uses raceOrder[0] unless that rider is the player's, in which case raceOrder[1].
                this.markerX = this.riders[this.raceOrder[this.raceOrder[0] == this.pref.playerUnits[this.playerIndex] ? 1 : 0]].distance * GameData.profiles[gameState.stage][0] * 1000L / GameData.stageLengths[gameState.stage] / 1000L / 2L;
                if (this.markerX < 0) {
                    this.markerX = 0;
                } else if (this.markerX >= GameData.profiles[gameState.stage][0] / 2) {
                    this.markerX = (GameData.profiles[gameState.stage][0] / 2 - 1);
                }
                g.setColor(GameConfig.blackColor);
                g.drawLine(((canvasWidth - GameData.profiles[gameState.stage][0] / 2) / 2) + ((int) this.markerX), GameConfig.profileBarHeight - 11, ((canvasWidth - GameData.profiles[gameState.stage][0] / 2) / 2) + ((int) this.markerX), GameConfig.profileBarHeight - 11 - (GameData.profiles[gameState.stage][(((int) this.markerX) * 2) + 2] / 2));
            }
            // the player's own marker
            this.markerX = this.riders[this.pref.playerUnits[this.playerIndex]].distance * GameData.profiles[gameState.stage][0] * 1000L / GameData.stageLengths[gameState.stage] / 1000L / 2L;
            if (this.markerX < 0) {
                this.markerX = 0;
            } else if (this.markerX >= GameData.profiles[gameState.stage][0] / 2) {
                this.markerX = (GameData.profiles[gameState.stage][0] / 2 - 1);
            }
            g.setColor(16711680);
            g.drawLine(((canvasWidth - GameData.profiles[gameState.stage][0] / 2) / 2) + ((int) this.markerX), GameConfig.profileBarHeight - 11, ((canvasWidth - GameData.profiles[gameState.stage][0] / 2) / 2) + ((int) this.markerX), GameConfig.profileBarHeight - 11 - (GameData.profiles[gameState.stage][(((int) this.markerX) * 2) + 2] / 2));
            this.midlet.font[fontIndex].drawString(g, 2 + GameConfig.profileIconSize, GameConfig.profileBarHeight - GameConfig.profileIconSize, " " + GameData.gradients[this.terrainCodes[0]] + "%");
            // Remaining distance is divided by 1000 and never shown negative.
            this.midlet.font[fontIndex].drawRight(g, this.canvasWidth - 2, GameConfig.profileBarHeight - GameConfig.profileIconSize, " " + Math.max(0L, (GameData.stageLengths[gameState.stage] - this.riders[this.pref.playerUnits[this.playerIndex]].distance) / 1000L) + " km");
            // Only minutes and seconds are shown; whole hours are dropped by the % 3600.
            this.minutesText = "" + this.riders[this.pref.playerUnits[this.playerIndex]].stageTime % 3600L / 60L;
            this.secondsText = "" + this.riders[this.pref.playerUnits[this.playerIndex]].stageTime % 60L;
            if (this.riders[this.pref.playerUnits[this.playerIndex]].stageTime % 3600L / 60L < 10L) {
                this.minutesText = "0" + this.minutesText;
            }
            if (this.riders[this.pref.playerUnits[this.playerIndex]].stageTime % 60L < 10L) {
                this.secondsText = "0" + this.secondsText;
            }
            this.midlet.font[fontIndex].drawCentered(g, this.canvasWidth / 2, GameConfig.profileBarHeight - GameConfig.profileIconSize, " " + this.minutesText + ":" + this.secondsText);
        } catch (Exception e) {
        }
        g.setClip(0, 0, this.canvasWidth, canvasHeight);
    }

    public final void paintHud(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.drawImage(images[2], 0, canvasHeight - 50, Graphics.LEFT | Graphics.TOP);
        // This changes the static fontIndex for every later paint, including paintTipsText and
        // paintProfileBar.
        fontIndex = GameData.numberFont;
        if (this.zones[0] != 3) {
            // key hints "5" and "8"
            g.setClip(255 + 10, canvasHeight - 50 + 7, 21, 18);
            g.drawImage(images[60], 255 + 10, canvasHeight - 50 + 7, Graphics.LEFT | Graphics.TOP);
            this.midlet.font[fontIndex].drawCentered(g, 255 + 10, canvasHeight - 50, "5");
            g.setClip(255 + 10, canvasHeight - 18 - 5, 21, 18);
            g.drawImage(images[60], 255 + 10, (canvasHeight - 18 - 5) - 18, Graphics.LEFT | Graphics.TOP);
            this.midlet.font[fontIndex].drawCentered(g, 255 + 10, canvasHeight - this.midlet.font[fontIndex].lineHeight, "8");
        }
        // Centers the three gauges across the width; on narrow screens the margin is clamped to 0.
        int margin = Math.max((canvasWidth - (((canvasWidth - 251) + ((this.iconImages[0].getWidth() / 5) * 3) + 48 + 80))) / 2, 0);
        int speedX = margin + (this.iconImages[0].getWidth() / 5);
        g.setClip(speedX, canvasHeight - 50 + 12, 24, 24);
        g.drawImage(images[51], speedX, canvasHeight - 50 + 12, Graphics.LEFT | Graphics.TOP);
        this.midlet.font[GameData.numberFont].drawSpacedCentered(g, speedX + 12, (canvasHeight - 50 + 12 + 12) - this.midlet.font[GameData.numberFont].lineHeight, String.valueOf(riders[this.pref.playerUnits[this.playerIndex]].computeSpeed()));
        this.midlet.font[GameData.defaultFont].drawCentered(g, speedX + 12, (canvasHeight - 50 + 12) + 12, labels[47]);
        int effortX = speedX + (this.iconImages[0].getWidth() / 5 + 24);
        g.setClip(effortX, canvasHeight - 50 + 12, 24, 24);
        // Effort frames are 24 px; tier picks frames 1 to 3, capped at 3.
        g.drawImage(images[51], effortX - (24 * Math.min(riders[this.pref.playerUnits[this.playerIndex]].tier + 1, 3)), canvasHeight - 50 + 12, Graphics.LEFT | Graphics.TOP);
        // hudTicks advances on every HUD paint and drives the blink and sweep animations below.
        this.hudTicks++;
        // A 4 px window slides over the gauge, cycling through 20 px.
        g.setClip(effortX + (this.hudTicks % 20), canvasHeight - 50 + 12, 4, 24);
        g.drawImage(images[52], effortX - (24 * Math.min(riders[this.pref.playerUnits[this.playerIndex]].tier + 1, 3)), canvasHeight - 50 + 12, Graphics.LEFT | Graphics.TOP);
        int energyX = effortX + (this.iconImages[0].getWidth() / 5 + 24);
        this.midlet.font[GameData.defaultFont].drawString(g, energyX, (canvasHeight - 25) - this.padding - this.midlet.font[GameData.defaultFont].lineHeight, labels[45]);
        // Lane 5 or above in zone 2 flashes the full bar, switching sprite rows every 3 paints.
        if (riders[this.pref.playerUnits[this.playerIndex]].lane >= 5 && this.zones[0] == 2) {
            g.setClip(energyX, (canvasHeight - 25) + this.padding, 80, 9);
            int tile = 0;
            while (tile < 8) {
                g.drawImage(images[12], energyX + (tile * 10), ((canvasHeight - 25) + this.padding) - (9 * ((this.hudTicks / 3) % 2)), Graphics.LEFT | Graphics.TOP);
                tile++;
            }
        } else {
            // Energy is taken as a percentage of the 80 px bar (8 tiles of 10 px): energy 50 fills
            // 40 px, and the rest is drawn from the row 9 px lower.
            g.setClip(energyX, (canvasHeight - 25) + this.padding, (riders[this.pref.playerUnits[this.playerIndex]].energy * 80) / 100, 9);
            for (int tile = 0; tile < 8; tile++) {
                g.drawImage(images[12], energyX + (tile * 10), (canvasHeight - 25) + this.padding, Graphics.LEFT | Graphics.TOP);
            }
            g.setClip(energyX + ((riders[this.pref.playerUnits[this.playerIndex]].energy * 80) / 100), (canvasHeight - 25) + this.padding, 80 - ((riders[this.pref.playerUnits[this.playerIndex]].energy * 80) / 100), 9);
            for (int tile = 0; tile < 8; tile++) {
                g.drawImage(images[12], energyX + (tile * 10), ((canvasHeight - 25) + this.padding) - 9, Graphics.LEFT | Graphics.TOP);
            }
        }
        if (this.zones[0] != 3) {
            paintCrank(g);
        } else {
            paintClimbPedals(g);
        }
    }

    /**
     * crankPosition selects one of 16 crank positions; the other pedal is always half a turn ahead,
     * at (crankPosition + 8) % 16.
     */
    public final void paintCrank(Graphics g) {
        g.setClip(251 + GameConfig.crankArmXs[this.crankPosition] + GameConfig.pedalXOffsets[this.crankPosition], ((canvasHeight - 50) + 11) + GameConfig.crankArmYs[this.crankPosition] + GameConfig.pedalYOffsets[this.crankPosition], 12, 3);
        g.drawImage(images[16], (251 + GameConfig.crankArmXs[this.crankPosition] + GameConfig.pedalXOffsets[this.crankPosition]) - 18, (((canvasHeight - 50) + 11) + GameConfig.crankArmYs[this.crankPosition] + GameConfig.pedalYOffsets[this.crankPosition]) - 36, Graphics.LEFT | Graphics.TOP);
        g.setClip(251 + GameConfig.crankArmXs[this.crankPosition], ((canvasHeight - 50) + 11) + GameConfig.crankArmYs[this.crankPosition], GameConfig.crankArmWidths[this.crankPosition % 8], GameConfig.crankArmHeights[this.crankPosition % 8]);
        // 2 * crankPosition / 16 is 0 for slots 0 to 7 and 1 for 8 to 15, choosing the sprite row;
        // the opposite arm below uses 1 minus that.
        g.drawImage(images[16], (251 + GameConfig.crankArmXs[this.crankPosition]) - GameConfig.crankArmFrameXs[this.crankPosition % 8], (((canvasHeight - 50) + 11) + GameConfig.crankArmYs[this.crankPosition]) - (2 * this.crankPosition / 16 * GameConfig.crankArmHeights[this.crankPosition % 8]), Graphics.LEFT | Graphics.TOP);
        g.setClip(251, (canvasHeight - 50) + 11, 29, 29);
        // The center piece has 4 frames of 29 px, chosen by crankPosition % 4.
        g.drawImage(images[16], 251 - (29 * (this.crankPosition % 4)), ((canvasHeight - 50) + 11) + 29, Graphics.LEFT | Graphics.BOTTOM);
        g.setClip(251 + GameConfig.crankArmXs[(this.crankPosition + 8) % 16], ((canvasHeight - 50) + 11) + GameConfig.crankArmYs[(this.crankPosition + 8) % 16], GameConfig.crankArmWidths[this.crankPosition % 8], GameConfig.crankArmHeights[this.crankPosition % 8]);
        g.drawImage(images[16], (251 + GameConfig.crankArmXs[(this.crankPosition + 8) % 16]) - GameConfig.crankArmFrameXs[this.crankPosition % 8], (((canvasHeight - 50) + 11) + GameConfig.crankArmYs[(this.crankPosition + 8) % 16]) - ((1 - 2 * this.crankPosition / 16) * GameConfig.crankArmHeights[this.crankPosition % 8]), Graphics.LEFT | Graphics.TOP);
        g.setClip(251 + GameConfig.crankArmXs[(this.crankPosition + 8) % 16] + GameConfig.pedalXOffsets[(this.crankPosition + 8) % 16], ((canvasHeight - 50) + 11) + GameConfig.crankArmYs[(this.crankPosition + 8) % 16] + GameConfig.pedalYOffsets[(this.crankPosition + 8) % 16], 12, 3);
        g.drawImage(images[16], (251 + GameConfig.crankArmXs[(this.crankPosition + 8) % 16] + GameConfig.pedalXOffsets[(this.crankPosition + 8) % 16]) - 18, (((canvasHeight - 50) + 11) + GameConfig.crankArmYs[(this.crankPosition + 8) % 16] + GameConfig.pedalYOffsets[(this.crankPosition + 8) % 16]) - 36, Graphics.LEFT | Graphics.TOP);
        if (this.isHover) {
            g.setClip(0, 0, canvasWidth, canvasHeight);
            // Centers the hover image on the opposite pedal tip, whose clip is 12x3.
            g.drawImage(images[19], ((251 + GameConfig.crankArmXs[(this.crankPosition + 8) % 16] + GameConfig.pedalXOffsets[(this.crankPosition + 8) % 16]) + 6) - (images[19].getWidth() / 2), (((canvasHeight - 50) + 11) + GameConfig.crankArmYs[(this.crankPosition + 8) % 16] + GameConfig.pedalYOffsets[(this.crankPosition + 8) % 16]) + 1 - (images[19].getHeight() / 2), Graphics.LEFT | Graphics.TOP);
        }
    }

    public final void paintClimbPedals(Graphics g) {
        int pedalX = canvasWidth - 54;
        int pedalY = canvasHeight - 50 + 10;
        g.setClip(pedalX - 19, pedalY, 19, 30);
        // Indicator sheets use 19x30 cells, 4 frames per row, with the row taken from climbFrame /
        // 4.
        g.drawImage(images[47], pedalX - (19 * (1 + this.climbFrame % 4)), pedalY - ((this.climbFrame / 4) * 30), Graphics.LEFT | Graphics.TOP);
        g.setClip(pedalX, pedalY, 19, 30);
        if (this.climbFrame < 4) {
            g.drawImage(images[48], pedalX - (19 * ((this.climbFrame + 4) % 4)), pedalY - ((this.climbFrame / 4) * 30), Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(images[48], pedalX - (19 * (this.climbFrame - 4)), pedalY - ((this.climbFrame / 4) * 30), Graphics.LEFT | Graphics.TOP);
        }
        // The key hint blinks only on the end frames of each direction: "1" at 0 or 7, "3" at 4 or
        // 8.
        if (this.climbFoot == 1) {
            if (this.climbFrame == 0 || this.climbFrame == 7) {
                this.midlet.font[GameData.numberFont].drawRight(g, (canvasWidth - 54) - 9, (canvasHeight - 25) - (this.midlet.font[GameData.numberFont].lineHeight / 2), "1");
            }
        } else if (this.climbFrame == 4 || this.climbFrame == 8) {
            this.midlet.font[GameData.numberFont].drawString(g, (canvasWidth - 54) + 9, (canvasHeight - 25) - (this.midlet.font[GameData.numberFont].lineHeight / 2), "3");
        }
    }

    public final void paintLayers(Graphics g) {
        g.setClip(0, 0, canvasWidth, canvasHeight);
        // Seven horizontal bands; bands in zone 1 or 2 use palette 1 instead of the stage-type
        // palette.
        for (int band = 0; band < 7; band++) {
            if (this.zones[band] == 2 || this.zones[band] == 1) {
                g.setColor(this.layout.colorPalettes[1][band]);
            } else {
                g.setColor(this.layout.colorPalettesAlt[GameData.stageTypes[gameState.stage]][band]);
            }
            // Band height comes from the row table for the band's terrain kind.
            g.fillRect(0, (this.layout.roadBaseY - this.bandEndRows[band]) + 1, canvasWidth, GameConfig.bandRows[GameData.terrainKind[this.terrainCodes[band]]][band]);
        }
    }

    // Draws the track rows from back to front, with their sprites, effects and riders.
    public final void drawTrack(Graphics graphics) {
        // These walk indices are fields, so each call must reset them. On every row the order is
        // track line, sprite, effects, then riders.
        this.riderIndex = 0;
        postIndex = postRows.size() - 1;
        effectIndex = effects.size() - 1;
        postType = 0;
        graphics.setColor(layout.colorPalettes[2][rowBands[0]]);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // This fills the 10 px below roadBaseY in row 0's colour.
        graphics.fillRect(0, layout.roadBaseY, canvasWidth, 10);
        // riders in band -2 are not drawn
        while (riders[raceOrder[this.riderIndex]].band == -2) {
            this.riderIndex++;
        }
        for (int row = rowLefts.length - 1; row >= 0; row--) {
            graphics.setColor(layout.colorPalettes[2][rowBands[row]]);
            // The clip is reset each row because the sprite, effect and rider draws leave it
            // narrowed to their last window.
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            // Row r is a one-pixel line at roadBaseY - r, so row 0 is the bottom. Drawing from the
            // highest row down lets nearer rows and their contents cover farther ones.
            graphics.drawLine(rowLefts[row], layout.roadBaseY - row, rowLefts[row] + rowWidths[row], layout.roadBaseY - row);
            graphics.setColor(layout.edgeColor);
            // The end caps are rowWidths * 10 / 210 px wide, multiplied first to keep precision: a
            // 210 px row gets 10 px caps, and a 105 px row gets 5 px.
            graphics.drawLine(rowLefts[row], layout.roadBaseY - row, rowLefts[row] + rowWidths[row] * 10 / 210, layout.roadBaseY - row);
            graphics.drawLine(rowLefts[row] + rowWidths[row] - rowWidths[row] * 10 / 210, layout.roadBaseY - row,
                    rowLefts[row] + rowWidths[row], layout.roadBaseY - row);
            if (postIndex >= 0 && postIndex < postRows.size() && postIndex < postKinds.size()) {
                try {
                    // Only one sprite is taken per row. The walk starts at the last entry on the
                    // farthest row, so postRows must ascend with at most one entry per row. A
                    // second entry for the same row never matches a lower row, and every sprite
                    // before it stays undrawn.
                    if (((Integer) postRows.elementAt(postIndex)).intValue() == row) {
                        postType = ((Integer) postKinds.elementAt(postIndex)).intValue();
                        // Kind 2 reuses the type 1 tables and kind 3 the type 0 ones. The left
                        // halves use images 6 and 8, and the right halves use 5 and 7.
                        if (postType == 2) {
                            postType = 1;
                        }
                        if (postType == 3) {
                            postType = 0;
                        }
                        // left half of the pair
                        graphics.setClip(((Integer) postX.elementAt(postIndex * 2)).intValue(),
                                layout.roadBaseY - ((Integer) postRows.elementAt(postIndex)).intValue()
                                        - GameConfig.postHeights[postType],
                                GameConfig.postWidths[postType], GameConfig.postHeights[postType]);
                        // The strip is anchored bottom-right (40) at postX + (frame + 1) *
                        // postWidths, so the clip window shows the frame-th cell counted from the
                        // strip's right end. With postWidths 12 and frame 2, the strip's right edge
                        // sits 36 px right of postX.
                        graphics.drawImage(images[5 + 2 * postType + 1],
                                ((Integer) postX.elementAt(postIndex * 2)).intValue()
                                        + (((Integer) postFrames.elementAt(postIndex)).intValue() + 1)
                                                * GameConfig.postWidths[postType],
                                layout.roadBaseY - ((Integer) postRows.elementAt(postIndex)).intValue(), 40);
                        // right half of the pair
                        graphics.setClip(((Integer) postX.elementAt(postIndex * 2 + 1)).intValue(),
                                layout.roadBaseY - ((Integer) postRows.elementAt(postIndex)).intValue()
                                        - GameConfig.postHeights[postType],
                                GameConfig.postWidths[postType], GameConfig.postHeights[postType]);
                        // This half is anchored bottom-left (36) and shifted left by frame *
                        // postWidths, so it reads the frame-th cell from the strip's left end. The
                        // two halves step through their strips in opposite directions.
                        graphics.drawImage(images[5 + 2 * postType],
                                ((Integer) postX.elementAt(postIndex * 2 + 1)).intValue()
                                        - ((Integer) postFrames.elementAt(postIndex)).intValue()
                                                * GameConfig.postWidths[postType],
                                layout.roadBaseY - ((Integer) postRows.elementAt(postIndex)).intValue(), 36);
                        postIndex--;
                    }
                } catch (Exception e) {
                    // A failing entry is printed and skipped, and the row goes on with its effects
                    // and riders. The index stays on that sprite.
                    e.printStackTrace();
                }
            }
            // Like the sprites, effects must ascend by row, but any number may share a row. Within
            // a row, later entries draw first, so earlier entries end up on top.
            while (effectIndex >= 0 && ((Effect) effects.elementAt(effectIndex)).row == row) {
                effect = (Effect) effects.elementAt(effectIndex);
                // Kinds 0, 16, 17, 21 and 22 are centred markers drawn from images[17]. Every
                // other kind sits beside a row edge.
                if (effect.kind != 0 && effect.kind != 16 && effect.kind != 17 && effect.kind != 21 && effect.kind != 22) {
                    if (effect.kind == 1) {
                        if (effect.side == 0) {
                            // offset is measured outward from the row edge. Side 0 places the
                            // clip that far left of rowLefts, and side 1 places it that far right
                            // of the row end.
                            graphics.setClip(rowLefts[effect.row] - effect.offset - GameConfig.treeWidths[effect.frame],
                                    layout.roadBaseY - effect.row - GameConfig.treeHeights[effect.frame],
                                    GameConfig.treeWidths[effect.frame], GameConfig.treeHeights[effect.frame]);
                            graphics.drawImage(images[20], rowLefts[effect.row] - effect.offset - GameConfig.treeWidths[effect.frame],
                                    layout.roadBaseY - effect.row - GameConfig.treeYOffsets[effect.frame]
                                            - GameConfig.treeHeights[effect.frame], 20);
                        }
                        if (effect.side == 1) {
                            graphics.setClip(rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                    layout.roadBaseY - effect.row - GameConfig.treeHeights[effect.frame],
                                    GameConfig.treeWidths[effect.frame], GameConfig.treeHeights[effect.frame]);
                            graphics.drawImage(images[20], rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                    layout.roadBaseY - effect.row - GameConfig.treeYOffsets[effect.frame]
                                            - GameConfig.treeHeights[effect.frame], 20);
                        }
                    } else if (effect.kind == 3) {
                        if (effect.side == 0) {
                            graphics.setClip(rowLefts[effect.row] - effect.offset - GameConfig.baleWidths[effect.frame],
                                    layout.roadBaseY - effect.row - GameConfig.baleHeights[effect.frame],
                                    GameConfig.baleWidths[effect.frame], GameConfig.baleHeights[effect.frame]);
                            graphics.drawImage(images[21], rowLefts[effect.row] - effect.offset - GameConfig.baleWidths[effect.frame],
                                    layout.roadBaseY - effect.row - GameConfig.baleYOffsets[effect.frame]
                                            - GameConfig.baleHeights[effect.frame], 20);
                        }
                        if (effect.side == 1) {
                            graphics.setClip(rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                    layout.roadBaseY - effect.row - GameConfig.baleHeights[effect.frame],
                                    GameConfig.baleWidths[effect.frame], GameConfig.baleHeights[effect.frame]);
                            graphics.drawImage(images[21], rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                    layout.roadBaseY - effect.row - GameConfig.baleYOffsets[effect.frame]
                                            - GameConfig.baleHeights[effect.frame], 20);
                        }
                    } else if (effect.kind == 6) {
                        if (effect.side == 0) {
                            graphics.setClip(rowLefts[effect.row] - effect.offset - GameConfig.tuftWidths[effect.frame],
                                    layout.roadBaseY - effect.row - GameConfig.tuftHeights[effect.frame],
                                    GameConfig.tuftWidths[effect.frame], GameConfig.tuftHeights[effect.frame]);
                            graphics.drawImage(images[24], rowLefts[effect.row] - effect.offset - GameConfig.tuftWidths[effect.frame],
                                    layout.roadBaseY - effect.row - GameConfig.tuftYOffsets[effect.frame]
                                            - GameConfig.tuftHeights[effect.frame], 20);
                        }
                        if (effect.side == 1) {
                            graphics.setClip(rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                    layout.roadBaseY - effect.row - GameConfig.tuftHeights[effect.frame],
                                    GameConfig.tuftWidths[effect.frame], GameConfig.tuftHeights[effect.frame]);
                            graphics.drawImage(images[24], rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                    layout.roadBaseY - effect.row - GameConfig.tuftYOffsets[effect.frame]
                                            - GameConfig.tuftHeights[effect.frame], 20);
                        }
                    } else if (effect.kind == 7) {
                        // kind 7 is drawn on the inner side of the row edge
                        if (effect.side == 0) {
                            graphics.setClip(rowLefts[effect.row] + effect.offset,
                                    layout.roadBaseY - effect.row - GameConfig.stainHeights[effect.frame],
                                    GameConfig.stainWidths[effect.frame], GameConfig.stainHeights[effect.frame]);
                            graphics.drawImage(images[25], rowLefts[effect.row] + effect.offset,
                                    layout.roadBaseY - effect.row - GameConfig.stainYOffsets[effect.frame]
                                            - GameConfig.stainHeights[effect.frame], 20);
                        }
                        if (effect.side == 1) {
                            graphics.setClip(rowLefts[effect.row] + rowWidths[effect.row] - effect.offset - GameConfig.stainWidths[effect.frame],
                                    layout.roadBaseY - effect.row - GameConfig.stainHeights[effect.frame],
                                    GameConfig.stainWidths[effect.frame], GameConfig.stainHeights[effect.frame]);
                            graphics.drawImage(images[25],
                                    rowLefts[effect.row] + rowWidths[effect.row] - effect.offset - GameConfig.stainWidths[effect.frame],
                                    layout.roadBaseY - effect.row - GameConfig.stainYOffsets[effect.frame]
                                            - GameConfig.stainHeights[effect.frame], 20);
                        }
                    } else if (effect.kind != 9 && effect.kind != 10 && effect.kind != 11 && effect.kind != 12
                            && effect.kind != 13 && effect.kind != 14 && effect.kind != 15) {
                        if (effect.kind == 8) {
                            if (effect.side == 0) {
                                graphics.setClip(rowLefts[effect.row] - effect.offset - GameConfig.brushWidths[effect.frame],
                                        layout.roadBaseY - effect.row - GameConfig.brushHeights[effect.frame],
                                        GameConfig.brushWidths[effect.frame], GameConfig.brushHeights[effect.frame]);
                                graphics.drawImage(images[49], rowLefts[effect.row] - effect.offset - GameConfig.brushWidths[effect.frame],
                                        layout.roadBaseY - effect.row - GameConfig.brushYOffsets[effect.frame]
                                                - GameConfig.brushHeights[effect.frame], 20);
                            }
                            if (effect.side == 1) {
                                graphics.setClip(rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                        layout.roadBaseY - effect.row - GameConfig.brushHeights[effect.frame],
                                        GameConfig.brushWidths[effect.frame], GameConfig.brushHeights[effect.frame]);
                                graphics.drawImage(images[49], rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                        layout.roadBaseY - effect.row - GameConfig.brushYOffsets[effect.frame]
                                                - GameConfig.brushHeights[effect.frame], 20);
                            }
                        } else if (effect.kind == 18) {
                            if (effect.side == 0) {
                                graphics.setClip(rowLefts[effect.row] - effect.offset - GameConfig.poleWidths[effect.frame],
                                        layout.roadBaseY - effect.row - GameConfig.poleHeights[effect.frame],
                                        GameConfig.poleWidths[effect.frame], GameConfig.poleHeights[effect.frame]);
                                graphics.drawImage(images[53], rowLefts[effect.row] - effect.offset - GameConfig.poleWidths[effect.frame],
                                        layout.roadBaseY - effect.row - GameConfig.poleYOffsets[effect.frame]
                                                - GameConfig.poleHeights[effect.frame], 20);
                            }
                            if (effect.side == 1) {
                                graphics.setClip(rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                        layout.roadBaseY - effect.row - GameConfig.poleHeights[effect.frame],
                                        GameConfig.poleWidths[effect.frame], GameConfig.poleHeights[effect.frame]);
                                graphics.drawImage(images[53], rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                        layout.roadBaseY - effect.row - GameConfig.poleYOffsets[effect.frame]
                                                - GameConfig.poleHeights[effect.frame], 20);
                            }
                        } else if (effect.kind == 19) {
                            if (effect.side == 0) {
                                graphics.setClip(rowLefts[effect.row] - effect.offset - GameConfig.boardWidths[effect.frame],
                                        layout.roadBaseY - effect.row - GameConfig.boardHeights[effect.frame],
                                        GameConfig.boardWidths[effect.frame], GameConfig.boardHeights[effect.frame]);
                                graphics.drawImage(images[54], rowLefts[effect.row] - effect.offset - GameConfig.boardWidths[effect.frame],
                                        layout.roadBaseY - effect.row - GameConfig.boardYOffsets[effect.frame]
                                                - GameConfig.boardHeights[effect.frame], 20);
                            }
                            if (effect.side == 1) {
                                graphics.setClip(rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                        layout.roadBaseY - effect.row - GameConfig.boardHeights[effect.frame],
                                        GameConfig.boardWidths[effect.frame], GameConfig.boardHeights[effect.frame]);
                                graphics.drawImage(images[54], rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                        layout.roadBaseY - effect.row - GameConfig.boardYOffsets[effect.frame]
                                                - GameConfig.boardHeights[effect.frame], 20);
                            }
                        } else if (effect.kind == 20) {
                            if (effect.side == 0) {
                                graphics.setClip(rowLefts[effect.row] - effect.offset - GameConfig.cowWidths[effect.frame],
                                        layout.roadBaseY - effect.row - GameConfig.cowHeights[effect.frame],
                                        GameConfig.cowWidths[effect.frame], GameConfig.cowHeights[effect.frame]);
                                graphics.drawImage(images[41], rowLefts[effect.row] - effect.offset - GameConfig.cowWidths[effect.frame],
                                        layout.roadBaseY - effect.row - GameConfig.cowYOffsets[effect.frame]
                                                - GameConfig.cowHeights[effect.frame], 20);
                            }
                            if (effect.side == 1) {
                                graphics.setClip(rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                        layout.roadBaseY - effect.row - GameConfig.cowHeights[effect.frame],
                                        GameConfig.cowWidths[effect.frame], GameConfig.cowHeights[effect.frame]);
                                graphics.drawImage(images[41], rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                        layout.roadBaseY - effect.row - GameConfig.cowYOffsets[effect.frame]
                                                - GameConfig.cowHeights[effect.frame], 20);
                            }
                        } else if (effect.kind == 5) {
                            // Kind 5 has no side test and is always clipped past the right end of
                            // the row.
                            graphics.setClip(rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                    layout.roadBaseY - effect.row - GameConfig.feedHeights[effect.frame],
                                    GameConfig.feedWidths[effect.frame], GameConfig.feedHeights[effect.frame]);
                            graphics.drawImage(images[43], rowLefts[effect.row] + rowWidths[effect.row] + GameConfig.feedWidths[effect.frame],
                                    layout.roadBaseY - effect.row - GameConfig.feedYOffsets[effect.frame]
                                            - GameConfig.feedHeights[effect.frame], 24);
                        }
                    } else {
                        // kinds 9 to 15 share one table, each with a left and a right image
                        if (effect.side == 0) {
                            graphics.setClip(rowLefts[effect.row] - effect.offset - GameConfig.fanWidths[effect.kind - 9][effect.frame],
                                    layout.roadBaseY - effect.row - GameConfig.fanHeights[effect.kind - 9][effect.frame],
                                    GameConfig.fanWidths[effect.kind - 9][effect.frame],
                                    GameConfig.fanHeights[effect.kind - 9][effect.frame]);
                            // Band selection works as for riders: the strip top sits fanYOffsets
                            // above the clip top, so with offset 30 and height 15, strip rows
                            // 30–44 show. Side 0 anchors top-left (20) and shows the strip's
                            // leftmost columns.
                            graphics.drawImage(images[26 + 2 * (effect.kind - 9)],
                                    rowLefts[effect.row] - effect.offset - GameConfig.fanWidths[effect.kind - 9][effect.frame],
                                    layout.roadBaseY - effect.row - GameConfig.fanYOffsets[effect.kind - 9][effect.frame]
                                            - GameConfig.fanHeights[effect.kind - 9][effect.frame], 20);
                        }
                        if (effect.side == 1) {
                            graphics.setClip(rowLefts[effect.row] + rowWidths[effect.row] + effect.offset,
                                    layout.roadBaseY - effect.row - GameConfig.fanHeights[effect.kind - 9][effect.frame],
                                    GameConfig.fanWidths[effect.kind - 9][effect.frame],
                                    GameConfig.fanHeights[effect.kind - 9][effect.frame]);
                            // Side 1 anchors top-right (24) at the clip's right edge, so the
                            // rightmost columns of the odd image show. Kind 9 uses images 26 and
                            // 27, and kind 15 uses images 38 and 39.
                            graphics.drawImage(images[27 + 2 * (effect.kind - 9)],
                                    rowLefts[effect.row] + rowWidths[effect.row] + effect.offset
                                            + GameConfig.fanWidths[effect.kind - 9][effect.frame],
                                    layout.roadBaseY - effect.row - GameConfig.fanYOffsets[effect.kind - 9][effect.frame]
                                            - GameConfig.fanHeights[effect.kind - 9][effect.frame], 24);
                        }
                    }
                } else {
                    // centred marker with an optional text label
                    graphics.setClip(rowLefts[effect.row] + rowWidths[effect.row] / 2 - GameConfig.bannerWidths[effect.frame] / 2,
                            layout.roadBaseY - effect.row - GameConfig.bannerHeights[effect.frame],
                            GameConfig.bannerWidths[effect.frame], GameConfig.bannerHeights[effect.frame]);
                    graphics.drawImage(images[17], rowLefts[effect.row] + rowWidths[effect.row] / 2 - GameConfig.bannerWidths[effect.frame] / 2,
                            layout.roadBaseY - effect.row - GameConfig.bannerHeights[effect.frame]
                                    - GameConfig.bannerYOffsets[effect.frame], 20);
                    // For marker captions, frame 0 draws no text, frame 1 draws the label as
                    // stored, frames 2 and 3 draw it in lower case, and frame 4 and up build no
                    // caption.
                    if (effect.frame < 4) {
                        if (effect.kind == 16) {
                            // Kind 16 names the current player. Kind 17 falls through to the last
                            // branch and uses labels[49].
                            caption = TDFCanvas.labels[50] + " "
                                    + pref.playerNames[playerIndex] + "!";
                        } else if (effect.kind == 0) {
                            caption = TDFCanvas.labels[48];
                        } else if (effect.kind == 21) {
                            caption = TDFCanvas.labels[51];
                        } else if (effect.kind == 22) {
                            caption = TDFCanvas.labels[52];
                        } else {
                            caption = TDFCanvas.labels[49];
                        }
                        if (effect.frame > 1) {
                            caption = caption.toLowerCase();
                        }
                        if (effect.frame > 0) {
                            midlet.font[GameData.titleFont].drawCentered(graphics, rowLefts[effect.row] + rowWidths[effect.row] / 2,
                                    layout.roadBaseY - effect.row - GameConfig.bannerHeights[effect.frame]
                                            + GameConfig.markerLabelOffsetY[effect.frame], caption);
                        }
                    }
                }
                effectIndex--;
            }
            // raceOrder must list riders by descending row, with band -1 riders after all visible
            // ones. The walk stops at the first rider whose row or band doesn't fit, and
            // riderIndex carries over to the next, nearer row.
            while (this.riderIndex < this.riderCount && riders[raceOrder[this.riderIndex]].row == row
                    && riders[raceOrder[this.riderIndex]].band > -1) {
                // in stage type 0 only the player's own rider is drawn
                if (GameData.stageTypes[gameState.stage] == 0 && raceOrder[this.riderIndex] == pref.playerUnits[playerIndex]
                        || GameData.stageTypes[gameState.stage] != 0) {
                    Unit rider = riders[raceOrder[this.riderIndex]];
                    graphics.setClip(rowLefts[rider.row] + rider.laneX,
                            layout.roadBaseY - GameConfig.riderHeights[rider.band] - rider.row,
                            GameConfig.riderWidths[rider.band], GameConfig.riderHeights[rider.band]);
                    // The clip top is riderHeight above the base and the strip top is riderYOffsets
                    // above it, so riderYOffsets picks the band's vertical strip and frame picks
                    // the column. With riderYOffsets 40, riderHeights 20, riderWidths 16 and
                    // frame 3, strip rows 20–39 and columns 48–63 show.
                    graphics.drawImage(images[3],
                            rowLefts[rider.row] + rider.laneX + -rider.frame * GameConfig.riderWidths[rider.band],
                            layout.roadBaseY - GameConfig.riderYOffsets[rider.band] - rider.row, 20);
                    paintJersey(graphics, raceOrder[this.riderIndex], rowLefts[rider.row] + rider.laneX,
                            layout.roadBaseY - GameConfig.riderHeights[rider.band] - rider.row, rider.band);
                }
                // The index also advances past riders hidden by stage type 0, so they don't
                // stall the walk.
                this.riderIndex++;
            }
        }
        // When the stage type is 0, band -1 riders are never drawn.
        if (GameData.stageTypes[gameState.stage] != 0) {
            // riders in band -1 are drawn on the front row
            for (int index = this.riderIndex; index < this.riderCount; index++) {
                if (riders[raceOrder[index]].band == -1) {
                    graphics.setClip(rowLefts[0] + riders[raceOrder[index]].laneX,
                            layout.roadBaseY - GameConfig.riderHeights[0] - riders[raceOrder[index]].row,
                            GameConfig.riderWidths[0], GameConfig.riderHeights[0]);
                    // This uses the band 0 sizes with the strip top at the clip top, so the top
                    // band of the strip shows. x comes from the front row's left edge, while y
                    // still follows the rider's own row.
                    graphics.drawImage(images[3],
                            rowLefts[0] + riders[raceOrder[index]].laneX
                                    + -riders[raceOrder[index]].frame * GameConfig.riderWidths[0],
                            layout.roadBaseY - GameConfig.riderHeights[0] - riders[raceOrder[index]].row, 20);
                    paintJersey(graphics, raceOrder[index], rowLefts[0] + riders[raceOrder[index]].laneX,
                            layout.roadBaseY - GameConfig.riderHeights[0] - riders[raceOrder[index]].row, 0);
                }
            }
        }
    }


    public final void paintOverlay(Graphics g) {

        // descentBlink alternates frames. When the condition holds, the overlay is drawn and descentBlink
        // becomes false, so the next frame takes the else branch and sets it true again. The
        // overlay therefore blinks on every other frame.
        if ( descentBlink &&(terrainCodes[0] == 6 || terrainCodes[0] == 5) && riders[pref.playerUnits[playerIndex]].computeSpeed() >= riders[pref.playerUnits[playerIndex]].stats[terrainCodes[0]] - 1) {

            g.setClip(0, 0, canvasWidth, canvasHeight);
            // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, which pins the two images to opposite
            // screen edges.
            g.drawImage(images[55], 0, GameConfig.profileBarHeight, 20);
            g.drawImage(images[56], canvasWidth, GameConfig.profileBarHeight, 24);
            descentBlink = false;
        } else {
            descentBlink = true;
        }

        if (riders[pref.playerUnits[playerIndex]].stageTime < 10L) {
            // A 15 by 10 window shows one frame of a horizontal strip. animCounter / 4 picks the
            // frame, so animCounter 9 shows frame 2, offset 30 pixels.
            g.setClip(rowLefts[riders[pref.playerUnits[playerIndex]].row] + riders[pref.playerUnits[playerIndex]].laneX + 
                (GameConfig.riderWidths[0] - 15) / 2, layout.roadBaseY - GameConfig.riderHeights[riders[pref.playerUnits[playerIndex]].band] - riders[pref.playerUnits[playerIndex]].row - 10, 15, 10);
                
            g.drawImage(images[50], rowLefts[riders[pref.playerUnits[playerIndex]].row] + riders[pref.playerUnits[playerIndex]].laneX + 
                (GameConfig.riderWidths[0] - 15) / 2 - (animCounter / 4) * 15, layout.roadBaseY - GameConfig.riderHeights[riders[pref.playerUnits[playerIndex]].band]- riders[pref.playerUnits[playerIndex]].row - 10, 20);
        }

        if(zones[0] == 2){
            if(riders[pref.playerUnits[playerIndex]].lane >=5 ){
                g.setClip((canvasWidth - (34) - 72), (canvasHeight - 50 - 18 - (GameConfig.riderHeights[0])), 34, 18);
                // animCounter % 3 picks one of three 18-pixel rows behind the 34 by 18 clip.
                g.drawImage(images[42], (canvasWidth - (34) - 72), (canvasHeight - 50 - 18*(1+animCounter%3) - (GameConfig.riderHeights[0])), 20);
            }

            g.setClip(canvasWidth - images[59].getWidth() - 72, canvasHeight - 50 - 13, 60, 26);
            // Anchor 24 is TOP|RIGHT, so the image's right edge sits at canvasWidth - 72, and the
            // clip starts one image width further left.
            g.drawImage(images[59], canvasWidth - 72, canvasHeight - 50 - 13*(animCounter/4+1), 24);
        }
        if(inSignedLane == false){
            switch ( roadSign ){
                case 0:
                    g.setClip(102, canvasHeight - 50 - 13, 30, 13);
                    g.drawImage(images[23], 72, canvasHeight - 50 - 13*(animCounter/4+1), 20);

                    g.setClip(72, canvasHeight - 50 - 13, 30, 13);
                    g.drawImage(images[23], 72, canvasHeight - 50 - 13*(animCounter/4+1), 20);
                    break;

                case 1:
                    g.setClip(72, canvasHeight - 50 - 13, 30, 13);
                    g.drawImage(images[23], 72, canvasHeight - 50 - 13*(animCounter/4+1), 20);
                    break;

                case 2:
                    g.setClip(canvasWidth - 60 - 72, canvasHeight - 50 - 13, 30, 13);
                    g.drawImage(images[23], canvasWidth - 72 - 60*2, canvasHeight - 50 - 13*(animCounter/4+1), 20);
                case 3:
                    g.setClip(canvasWidth - 30 - 72, canvasHeight - 50 - 13, 30, 13);
                    g.drawImage(images[23], canvasWidth - 72 - 60*2, canvasHeight - 50 - 13*(animCounter/4+1), 20);
                    break;
            }

        }

        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(GameConfig.blackColor);
        
        g.fillRect(canvasWidth - (34), GameConfig.profileBarHeight + GameConfig.profileIconSize, 34, 18);
        midlet.font[fontIndex].drawRight(g, canvasWidth - (25 - midlet.font[fontIndex].getStringWidth("" + riders[pref.playerUnits[playerIndex]].rank)) / 3, (GameConfig.profileBarHeight + GameConfig.profileIconSize) + ((18 - midlet.font[fontIndex].lineHeight) / 2),  "" + riders[pref.playerUnits[playerIndex]].rank);

        g.setClip((canvasWidth - (34)) + (25 - midlet.font[fontIndex].getStringWidth("" + riders[pref.playerUnits[playerIndex]].rank)) / 3, (GameConfig.profileBarHeight + GameConfig.profileIconSize) + 4, 9, 9);
        // facing picks a 9-pixel row of images[44]. The x offset matches the clip on the line
        // above, and both depend on the width of the rank text.
        g.drawImage(images[44], (canvasWidth - (34)) + (25 - midlet.font[fontIndex].getStringWidth("" + riders[pref.playerUnits[playerIndex]].rank)) / 3, (GameConfig.profileBarHeight + GameConfig.profileIconSize) + 4 - facing * 9, 20);

        // A roadSign value of -1 hides the icon. Otherwise roadSign picks a 24-pixel column of images[13].
        if (roadSign != -1) {
            g.setClip((canvasWidth - 24) / 2, GameConfig.profileBarHeight + 1, 24, 24);
            g.drawImage(images[13], (canvasWidth - 24) / 2 - 24*roadSign, GameConfig.profileBarHeight + 1, 20);
        }

        // frame column advances every second, row cycles every third of a second
        if (riders[pref.playerUnits[playerIndex]].distance <= 1000L) {


            // The clip is exactly one cell of images[46], a quarter of its width by a third of its
            // height. Width/8 is half a cell, which centres the cell horizontally.
            g.setClip(canvasWidth / 2 - images[46].getWidth() / 8, canvasHeight / 3, images[46].getWidth() / 4, images[46].getHeight() / 3);
            // The sheet is 4 cells across and 3 down. With 1500 ms elapsed, the column is
            // 1500/1000 = 1 and the row is (1500/333) % 3 = 4 % 3 = 1, so the image shifts left
            // one quarter width and up one third height.
            g.drawImage(images[46], (canvasWidth / 2 - images[46].getWidth() / 8) - (int) ((System.currentTimeMillis() - countdownStart) / 1000L) * (images[46].getWidth() / 4), canvasHeight / 3 - (int) ((System.currentTimeMillis() - countdownStart) / 333L % 3L) * (images[46].getHeight() / 3), 20);

        }
    }

    public final void paintJersey(Graphics g, int unitId, int riderX, int riderY, int band) {

        // Only bands 0 to 3 are drawn, because the GameConfig arrays are indexed by band.
        if( band < 4){
            if(band == 0){
                // For band 0, units whose state is not 0, -1 or 2 shift left by riderWidths[0]
                // times (frame - 4). Idle units are not shifted.
                jerseyOffsetX = ( riders[unitId].state != 0 && riders[unitId].state != -1 && riders[unitId].state != 2)? (GameConfig.riderWidths[0]*(riders[unitId].frame - 5 + 1) ):0;
            }else{
                if(band == 1) {
                    jerseyOffsetX = ( riders[unitId].state != 0 && riders[unitId].state != -1 && riders[unitId].state != 2)? GameConfig.riderWidths[1]:0;
                }else{
                    jerseyOffsetX = GameConfig.jerseyXOffsets[band];
                }
            }
            g.setClip(riderX, riderY + GameConfig.speedSteps[band], GameConfig.riderWidths[band], GameConfig.jerseyHeights[band]);

            // each sprite row is 20 pixels high
            if(playerIndex == 0 && pref.yellowJersey[unitId]){
                // Only player 0 gets the jersey sprites. The first jersey wins over the second and the
                // second over the third, and they select rows 0, 1 and 2 of images[14].
                g.drawImage(images[14], riderX - this.jerseyOffsetX, riderY + GameConfig.speedSteps[band] - GameConfig.jerseyYOffsets[band], 20);
            }else if(playerIndex == 0 && pref.greenJersey[unitId]){
                g.drawImage(images[14], riderX - this.jerseyOffsetX, riderY + GameConfig.speedSteps[band] - GameConfig.jerseyYOffsets[band] - 20, 20);
            }else if(playerIndex == 0 && pref.polkaDotJersey[unitId]){
                g.drawImage(images[14], riderX - this.jerseyOffsetX, riderY + GameConfig.speedSteps[band] - GameConfig.jerseyYOffsets[band] - 40, 20);
            }else{
                // Unit ids 0 to 10 use 20-pixel rows of images[22], and ids 11 and above use
                // images[45] counted from 11. For example, unit 13 draws row 2 of images[45].
                if (unitId >= 11){
                    g.drawImage(images[45], riderX - this.jerseyOffsetX, riderY + GameConfig.speedSteps[band] - GameConfig.jerseyYOffsets[band] - (unitId - 11) * 20, 20);
                }else
                    g.drawImage(images[22], riderX - this.jerseyOffsetX, riderY + GameConfig.speedSteps[band] - GameConfig.jerseyYOffsets[band] - unitId * 20, 20);
            }

        }
    }

    public final void addPost(int rowLeft, int row, int rowWidth, int band, int kind){

        // Each call adds two entries to postX but one to postRows, postFrames and postKinds, so
        // postX entries 2i and 2i+1 belong with entry i of the other three vectors. Keep all
        // four additions together.
        postX.addElement(new Integer(rowLeft - GameConfig.postWidths[kind]));
        postX.addElement(new Integer(rowLeft + rowWidth));

        postRows.addElement(new Integer(row));
        postFrames.addElement(new Integer(band));
        postKinds.addElement(new Integer(kind));

    }

    public final void addEffect(int kind, int row, int offset, int side) {
        effects.addElement(new Effect(kind, row, offset, 6, side));
    }

    public final void updateEffects() {

        for (int i=0; i<effects.size(); i++) {
            effect = (Effect)effects.elementAt(i);
            effect.row -= layout.rowsPerTick;

            // An effect is removed once it has moved more than bandLengths[0] past zero. Rows
            // from 0 down to that limit still count as frame 0.
            if(effect.row < -GameConfig.bandLengths[0]) {

                // Expiring an effect of type 16, 21 or 22 also clears the banner flag that belongs
                // to it.
                if(effect.kind == 16) fanBannerPlaced = false;
                if(effect.kind == 21) sprintBannerPlaced = false;
                if(effect.kind == 22) climbBannerPlaced = false;

                effects.removeElement(effect);
                // The next effect has moved down into index i.
                i--;

            }else{

                if(effect.row>=0) {
                    // The frame becomes the first j whose bandEndRows[j] exceeds the row.
                    // Setting j to 7 ends the loop. If no edge matches, the frame keeps its
                    // previous value, and bandEndRows needs at least 7 entries.
                    for(int j=0; j<7; j++) {
                        if(effect.row < bandEndRows[j]) {
                            effect.frame = j;
                            j = 7;
                        }
                    }
                }else{
                    effect.frame = 0;
                }
            }
        }
    }

    private void paintQuestion(Graphics g, int labelIndex) {
        // fontIndex is static and shared by every drawing call, so it is saved in savedFont and must
        // be restored after the small-font drawing.
        savedFont = fontIndex;
        fontIndex = GameData.smallFont;

        drawHeader(g, labels[labelIndex], menuTop - midlet.font[GameData.smallFont].lineHeight - padding * 2);


        drawMenu(g, iconImages[1], layout.noYesLabels, menuTop, menuCursor, highlightStyle);
        fontIndex = savedFont;
    }

    private void paintRaceMenu(Graphics g) {
        savedFont = fontIndex;
        fontIndex = GameData.smallFont;
        drawMenu(g, iconImages[1], layout.raceMenuLabels, menuTop, menuCursor, highlightStyle);
        fontIndex = savedFont;
    }


    private void handleStageSelectKey(int keyCode) {

        // Each key matches either its number key or the game action stored in gameAction.
        if(keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT){               //left

            // Choices wrap across 21 values, 0 to 20, in both directions.
            if(choices[playerIndex]==0) {           //wrap around

                choices[playerIndex] = 20;
            } else {
                choices[playerIndex] = choices[playerIndex] - 1;
            }
            buildBarImage();
        }else if(keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {  //right

            if(choices[playerIndex]==20) {
                choices[playerIndex] = 0;
            } else {
                choices[playerIndex] = choices[playerIndex] + 1;
            }
            buildBarImage();
        }else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE){ //select

            // Player 0 can only start the choice equal to pref.stagesDone. Player 1 can start any
            // choice.
            if (playerIndex == 1 || choices[0] == pref.stagesDone){
                if (playerIndex == 0 && choices[0] == 0 && pref.saved == false){
                    startNewTour();
                }else if( playerIndex == 1){
                    initUnits();
                }
                beginStage();
            }

        }

        updateSlots();      //update slot display
    }

    private void handleTeamSelectKey(int keyCode) {

        if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE){ //select
            setState(27);
            return;
        }else if(keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT){
            //right
            if(((pref.chosenTeam[playerIndex])%9)<8) pref.chosenTeam[playerIndex]++;
        }
        else if(keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT){
            //left
            if(((pref.chosenTeam[playerIndex])%9)>0) pref.chosenTeam[playerIndex]--;
        }
        else if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP){
            //up
            if((pref.chosenTeam[playerIndex]/9)>0) pref.chosenTeam[playerIndex]-=9;

        }
        else if(keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN){
            //down
            if((pref.chosenTeam[playerIndex]/9)<2) pref.chosenTeam[playerIndex]+=9;
        }

        // The grid is 9 cells wide and has 3 rows, but the third row ends at index 21. Moving down
        // from column 4 or later of the second row lands past the end and is clamped back, for
        // example 15 + 9 = 24 becomes 21.
        if(pref.chosenTeam[playerIndex]>21) pref.chosenTeam[playerIndex] = 21;      //third row is shorter
    }

    private void handleTutorialKey(int keyCode) {
        if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE){                   //enter
            // Each FIRE press counts up until tutorialPage reaches 4, and the next press moves to
            // state 9.
            if(tutorialPage == 4) {
                setState(9);
            } else {
                tutorialPage++;
            }
        }
    }

    public final void startNewTour() {
        initUnits();
        TDFMidlet.instance.pref.saved = true;
    }

    private void beginStage() {
        // GameState receives a 1-based stage, while choices holds 0 to 20.
        gameState = new GameState( choices[playerIndex] + 1);

        initStage();
        resetUnits();
        // loadingStage is true only for the duration of this image load.
        loadingStage = true;
        loadSceneImages(1, 14);
        loadingStage = false;

        crankPosition = 4;
        buildBarImage();
        startRace();
    }

    private void handleRecordsKey(int keyCode) {

        // up and down are ignored on this screen
        if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN){
            return;
        }

        if(keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT){           //left

            screenState--;
            // Left and right cycle the screen through 32, 33 and 34, and scrolling resets to the
            // top.
            if(screenState<32) screenState = 34;

            listOffset = 0;
        } else if(keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT){//right

            screenState++;
            if(screenState>34) screenState = 32;

            listOffset = 0;
        }
    }

    private void handleResultsKey(int keyCode) {
    if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP){           //up

            if(listOffset>0) listOffset--;

    }
    else if(keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN){//down

            // The scroll stops when the last visibleRows riders are in view.
            if(listOffset<riders.length-visibleRows) listOffset++;
    }
    else if(keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT){             //left

            if(playerIndex==0){
                if(screenState==21){
                  // Left and right step by 2, so the screen keeps its parity. Odd screens cycle
                  // 21, 23, 25 and even screens cycle 22, 24, 26. The fire handler below depends
                  // on this parity.
                  screenState = 25;
                }else if(screenState==22){
                  screenState = 26;
                }else{
                  screenState-=2;
                }

                listOffset = 0;
            }
    }
    else if(keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT){//right

            if(playerIndex==0){
                if(screenState==26){
                  screenState = 22;
                }else if(screenState==25){
                  screenState = 21;
                }else{
                  screenState+=2;
                }

                listOffset = 0;
            }
    }
    else if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE){   //center (okay or enter)

            if(playerIndex==0){
                if(!afterStage){
                    setState(27);
                }else{
                    // After a stage, odd screens lead to state 22. Even screens lead to state 30,
                    // and the result is recorded first when stagesDone is 21.
                    if(screenState%2!=0){
                        setState(22);
                    }else{
                        if(pref.stagesDone==21){
                            recordResult();
                        }
                        setState(30);
                    }
                }
            }
            else{ setState(30);
            }
    }
    }

    private void handleRaceKey(int keyCode) {
        if(abandonAsked){
            handleAbandonKey(keyCode);
        }else if(gamePaused) {
            handleRaceMenuKey(keyCode);
        }else{
            handleGameKey(keyCode);
        }
    }

    private void handleAbandonKey(int keyCode) {
        if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP){           //up

            // This menu has two entries, so up and down both toggle.
            menuCursor = (menuCursor + 1) % 2;

        }
        else if(keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN){ //down

            menuCursor = (menuCursor + 1) % 2;
        }
        else if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE){   //center (okay or enter)
            switch(menuCursor){
                // Only entry 1 saves and leaves the race. Any other entry just closes the abandon
                // question.
                case 1:
                    pref.save();
                    loadSceneImages(0, 6);
                    gamePaused = false;
                    break;
            }

            abandonAsked = false;

            updateSlots();
        }
    }

    private void handleRaceMenuKey(int keyCode) {

        if(Canvas.FIRE==gameAction || keyCode == Canvas.KEY_NUM5) {

            switch(menuCursor)
            {
                case 0:
                    gamePaused = false;
                    break;
                case 1:
                    TDFMidlet.instance.pref.soundOn = !TDFMidlet.instance.pref.soundOn;
                    if(!midlet.pref.soundOn) {
                        stopMusic();
                    }
                    break;
                case 2:
                    abandonAsked = true;
                    menuCursor = 0;
                    break;
            }

            updateSlots();

        }
        else if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP){           //up
            menuCursor--;
            // The cursor wraps across the entries of layout.raceMenuLabels.
            if(menuCursor<0) menuCursor = layout.raceMenuLabels.length-1;
        }
        else if(keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN){ //down
            menuCursor = (menuCursor + 1) % layout.raceMenuLabels.length;
        }
    }

    private void handleGameKey(int keyCode) {
        if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE){          //fire
            if(zones[0]!=3){
                pedal();

                // crankPosition cycles through 16 slots, 0 to 15. The down key walks the same ring
                // backwards.
                if(crankPosition==15){
                    crankPosition = 0;
                }else{
                    crankPosition++;
                }
            }
        }else if(keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT){ //right
            moveLaneRight();
         }else if(keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT){    //left
             moveLaneLeft();
        }
        else{

            if(keyCode == Canvas.KEY_NUM1) {

                // NUM1 switches climbFoot from 1 to 0 only on animation frames 0 or 7. NUM3 switches it
                // from 0 to 1 on frames 4 or 7. Both add 24 bonus.
                if(climbFoot==1 && (climbFrame == 0 || climbFrame == 7)){
                    climbFoot = 0;
                    addBonus(pref.playerUnits[playerIndex], 24);
                }

            }else if(keyCode == Canvas.KEY_NUM3) {

                if(climbFoot==0 && (climbFrame == 4 || climbFrame == 7)){
                    climbFoot = 1;
                    addBonus(pref.playerUnits[playerIndex], 24);
                }

            }else if(keyCode != Canvas.KEY_NUM2 && gameAction != Canvas.UP && (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN)){  //down
                if(zones[0]!=3){
                    crankPosition = (crankPosition == 0) ? 15 : crankPosition - 1;
                    brake();
                }

            }
        }
    }

    private void paintLanguageQuestion(Graphics g) {


        drawScreenFrame(g, GameConfig.languageNames[TDFPref.languageIndex]);


        fontIndex = GameData.smallFont;
        drawHeader(g, GameConfig.languageQuestions[TDFPref.languageIndex], menuTop - midlet.font[GameData.smallFont].lineHeight - padding * 2);
        drawMenu(g, iconImages[1], layout.languageLabels, menuTop, menuCursor, highlightStyle);


    }

    private void handleLanguageKey(int keyCode) {

        if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {

            // Texts are reloaded only when the language actually changes.
            if (TDFPref.languageIndex != menuCursor) {
                TDFPref.languageIndex = menuCursor;
                loadTexts(TDFPref.languageIndex);
            }

            if(menuReached) {
                setState(10);
                // After going to state 10 the cursor starts on entry 1.
                menuCursor = 1;
            }else{
                advanceState();
            }
        }
        else if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP){           //up
            menuCursor--;
            if(menuCursor<0) menuCursor = layout.languageLabels.length-1;
            initSoftKeys();
        }
        else if(keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN){ //down
            menuCursor = (menuCursor + 1) % layout.languageLabels.length;
            initSoftKeys();
        }
    }

    private void paintSoundQuestion(Graphics g)
    {
        drawScreenFrame(g, labels[53]);
        drawHeader(g, labels[layout.soundQuestionLabel], menuTop - midlet.font[GameData.smallFont].lineHeight - padding * 2);
        drawMenu(g, iconImages[1], layout.noYesLabels, menuTop, menuCursor, highlightStyle);
    }

    private void handleSoundKey(int keyCode) {
        if(keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {

            // Cursor 1 means sound on and cursor 0 means off.
            midlet.pref.soundOn = menuCursor == 1;
            if(midlet.pref.soundOn) {
                playMusic(0);
            } else {
                stopMusic();
            }

            if(menuReached) {
                setState(10);
            }else{
                setState(6);
            }
        }
        else if(keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP){           //up
            menuCursor = (menuCursor + 1) % 2;
        }
        else if(keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN){ //down
            menuCursor = (menuCursor + 1) % 2;
        }
    }
		
	public final void holdUpKey() {
		// Only the first call records the time; later calls keep the original timestamp.
		if (!upHeld) {
			upHeld = true;
			holdStartTime = System.currentTimeMillis();
		}
	}
	
	public final void holdDownKey() {
		if (!downHeld) {
			downHeld = true;
			holdStartTime = System.currentTimeMillis();
		}
	}
	
	// Sound
	public final void playMusic(int number) {
		if (TDFMidlet.instance.pref.soundOn) {
			try {
				// The previous player is released first, so only one track plays at a time.
				stopMusic();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any number other than 0 or 1 selects the third track.
			if (number==0)
				midiStream = this.getClass().
					getResourceAsStream("/midi/" + "sound1.mid");
			else if (number == 1)
				midiStream = this.getClass().
					getResourceAsStream("/midi/" + "sound2.mid");
			else 
				midiStream = this.getClass().
					getResourceAsStream("/midi/" + "sound3.mid");
			try {
				musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
				musicPlayer.addPlayerListener(new PlayerListener() {
					public final void playerUpdate(Player musicPlayer, String event, Object eventData) {
						if (TDFMidlet.instance.pref.soundOn) {
							try {
								statusText = statusText+"a";

								// Playback pauses when the device is taken away and resumes when
								// it returns, but only while sound is enabled.
								if (event.equals("deviceUnavailable")) {
									musicPlayer.stop();
								} else if (event.equals("deviceAvailable")) {
									musicPlayer.start();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				musicPlayer.realize();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Track 0 loops without end (-1). The others play once.
				if (number == 0)
					musicPlayer.setLoopCount(-1);
				else
					musicPlayer.setLoopCount(1);
				musicPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void stopMusic() {
		try {
			if (musicPlayer != null) {
				musicPlayer.stop();
				try {
					// Closing failures are caught separately so the reference is still cleared.
					// This makes repeated calls no-ops. Closing releases the player's sequencer,
					// and the track's stream is closed with it.
					musicPlayer.close();
					midiStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				musicPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void pauseGame() {
		gamePaused = true;
		updateSlots();
	}

	public final void resumeGame() {
		// Music starts only when paused and the screen is outside the listed states. The slots are
		// refreshed either way.
		if (gamePaused && !(screenState == 14 || screenState == 0 ||screenState == 1 || screenState==3|| screenState==4 || (screenState == 2) || screenState==5)) {
				playMusic(0);
			}
			updateSlots();
	}

	private void drawBackground(Graphics graphics, int bg, Image imgSrc) {
		graphics.setClip(0, 0, getWidth(), getHeight());
		graphics.setColor(bg);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.drawImage(imgSrc, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * coords is {x, y, w, h} of a cell in the sheet. The clip plus the shifted origin leave only
	 * that cell visible.
	 */
	private static final void drawSprite(Graphics graphics, Image img, int[] coords, int x, int y) {
			graphics.setClip(x, y, coords[2], coords[3]);
			graphics.drawImage(img, x - coords[0], y - coords[1], Graphics.TOP | Graphics.LEFT);
	}

	private static int boolToInt(boolean flag) {
			if (flag)
				return 1;
			else
				return 0;
	}

	private int maxTextWidth(int[] ids) {
		int max = 0;
		for (int i = 0; i < ids.length; i++)
			max = Math.max(max, midlet.font[fontIndex].getStringWidth(labels[ids[i]]));
		return max;
	}

	/**
	 * Returns a width, not a height: the widest label or the two corner widths, whichever is
	 * larger, rounded up so the middle is a whole number of edge tiles.
	 */
	private int menuWidth(int[] ids) {
		int max = Math.max(GameConfig.spriteRects[4][2] + GameConfig.spriteRects[5][2], maxTextWidth(ids));
		int extraWidth = max - (GameConfig.spriteRects[4][2] + GameConfig.spriteRects[5][2]);
		int tiles = 0;
		if (GameConfig.spriteRects[2][2] != 0)
			tiles = extraWidth / GameConfig.spriteRects[2][2] + boolToInt((extraWidth % GameConfig.spriteRects[2][2]) != 0);
		return tiles * GameConfig.spriteRects[2][2] + GameConfig.spriteRects[4][2] + GameConfig.spriteRects[5][2];
	}

	private static void drawFrame(Graphics graphics, Image img, int x, int y, int width, int rows) {
			// Total height is one menuRowHeight-high row per item plus the top and bottom corner
			// heights.
			int height = rows * menuRowHeight + GameConfig.spriteRects[4][3] + GameConfig.spriteRects[6][3];
			// Integer division drops any partial tile. The extra pieces drawn against the right
			// corner cover the remaining gap.
			int tiles = (width - GameConfig.spriteRects[4][2] - GameConfig.spriteRects[5][2]) / GameConfig.spriteRects[2][2];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < tiles; j++)
					drawSprite(graphics, img, GameConfig.spriteRects[14], x + GameConfig.spriteRects[4][2] + j * GameConfig.spriteRects[14][2], y + GameConfig.spriteRects[4][3] + i * GameConfig.spriteRects[14][3]);

				drawSprite(graphics, img, GameConfig.spriteRects[14], (x + width -
					GameConfig.spriteRects[1][2] - GameConfig.spriteRects[14][2]), y + GameConfig.spriteRects[4][3] + i * GameConfig.spriteRects[14][3]);
			}

			for (int i = 0; i < rows; i++) {
				drawSprite(graphics, img, GameConfig.spriteRects[0], x, y + GameConfig.spriteRects[4][3] + i * GameConfig.spriteRects[0][3]);
				drawSprite(graphics, img, GameConfig.spriteRects[1], (x + width - GameConfig.spriteRects[1][2]), y + GameConfig.spriteRects[5][3] + i * GameConfig.spriteRects[1][3]);
			}

			for (int i = 0; i < tiles; i++) {
				drawSprite(graphics, img, GameConfig.spriteRects[2], x + GameConfig.spriteRects[4][2] + i * GameConfig.spriteRects[2][2], y);
				drawSprite(graphics, img, GameConfig.spriteRects[3], x + GameConfig.spriteRects[4][2] + i * GameConfig.spriteRects[3][2], y + height - GameConfig.spriteRects[3][3]);
			}

			drawSprite(graphics, img, GameConfig.spriteRects[2], x + width - GameConfig.spriteRects[1][2] - GameConfig.spriteRects[3][2], y);
			drawSprite(graphics, img, GameConfig.spriteRects[3], x + width - GameConfig.spriteRects[1][2] - GameConfig.spriteRects[3][2], y + height - GameConfig.spriteRects[3][3]);
			drawSprite(graphics, img, GameConfig.spriteRects[4], x, y);
			drawSprite(graphics, img, GameConfig.spriteRects[5], x + width - GameConfig.spriteRects[5][2], y);
			drawSprite(graphics, img, GameConfig.spriteRects[6], x, y + height - GameConfig.spriteRects[6][3]);
			drawSprite(graphics, img, GameConfig.spriteRects[7], x + width - GameConfig.spriteRects[7][2], y + height - GameConfig.spriteRects[7][3]);
	}

	private void drawMenu(Graphics graphics, Image imgSrc, int[] ids, int top, int selected,int highlightStyle) {
			// The frame width is kept in frameWidth and reused for centring the highlight below.
			frameWidth = menuWidth(ids);
			graphics.setClip(0, 0, getWidth(), getHeight());
			drawFrame(graphics, imgSrc, (getWidth() - frameWidth) / 2, top, frameWidth, ids.length);
			for (int i = 0; i < ids.length; i++) {
				int fontId;
				if (i == selected) {
					if (highlightStyle == 0) {
						graphics.setClip(0, 0, this.getWidth(), this.getHeight());
						graphics.setColor(GameConfig.menuHighlightColor);
						graphics.fillRect((getWidth() - this.frameWidth) / 2 + GameConfig.spriteRects[4][2], top + menuRowHeight * i + GameConfig.spriteRects[4][3], this.frameWidth - GameConfig.spriteRects[4][2] - GameConfig.spriteRects[5][2], menuRowHeight);
						graphics.setColor(GameConfig.shadowColor);
						graphics.drawLine(((this.getWidth() - this.frameWidth) / 2 + GameConfig.spriteRects[4][2]), top + menuRowHeight * i + GameConfig.spriteRects[4][3], ((this.getWidth() - this.frameWidth) / 2 + GameConfig.spriteRects[4][2]) + this.frameWidth - (GameConfig.spriteRects[4][2] + GameConfig.spriteRects[5][2]) - 1, top + menuRowHeight * i + GameConfig.spriteRects[4][3]);
						graphics.drawLine(((this.getWidth() - this.frameWidth) / 2 + GameConfig.spriteRects[4][2]), top + menuRowHeight * i + GameConfig.spriteRects[4][3] + menuRowHeight, ((this.getWidth() - this.frameWidth) / 2 + GameConfig.spriteRects[4][2]) + this.frameWidth - (GameConfig.spriteRects[4][2] + GameConfig.spriteRects[5][2]) - 1, top + menuRowHeight * i + GameConfig.spriteRects[4][3] + menuRowHeight);
					} else if (highlightStyle == 1) {
						drawSprite(graphics, iconImages[1], GameConfig.spriteRects[15], (getWidth() - frameWidth) / 2, top + menuRowHeight * i + GameConfig.spriteRects[4][3]);
						for (int j = 0; j <= frameWidth - GameConfig.spriteRects[15][2] - GameConfig.spriteRects[16][2]; j += GameConfig.spriteRects[17][2])
							drawSprite(graphics, iconImages[1], GameConfig.spriteRects[17], j + (getWidth() - frameWidth) / 2 + GameConfig.spriteRects[15][2], top + menuRowHeight * i + GameConfig.spriteRects[4][3]);

						drawSprite(graphics, iconImages[1], GameConfig.spriteRects[16], (getWidth() - (getWidth() - frameWidth) / 2 - GameConfig.spriteRects[16][2]), top + menuRowHeight * i + GameConfig.spriteRects[4][3]);
					}					

					fontId = GameData.fontHighlight;
				} else {
					fontId = GameData.fontNormal;
				}

				// fontIndex is static, so it stays set to the last item's font after the menu is
				// drawn.
				fontIndex = fontId;
				// On screen 14 the second item also shows the sound on/off label.
				if (screenState == 14 && gamePaused && !abandonAsked && i == 1) {
					if (TDFMidlet.instance.pref.soundOn)
						midlet.font[fontIndex].drawCentered(graphics, getWidth() / 2, top +
								menuRowHeight * i + (menuRowHeight -
									midlet.font[fontIndex].lineHeight) / 2 + GameConfig.spriteRects[4][3], labels[(ids[i])] + " : " + labels[3]);
					else
						midlet.font[fontIndex].drawCentered(graphics, getWidth() / 2, top +
								menuRowHeight * i + (menuRowHeight -
									midlet.font[fontIndex].lineHeight) / 2 + GameConfig.spriteRects[4][3], labels[(ids[i])] + " : " + labels[4]);
					

				} else {
					midlet.font[fontIndex].drawCentered(graphics, getWidth() / 2, top +
						menuRowHeight * i + (menuRowHeight -
							midlet.font[fontIndex].lineHeight) / 2 + GameConfig.spriteRects[4][3], labels[(ids[i])]);
				}
			}
		}

	private int drawHeader(Graphics g, String s, int y) {
			fontIndex = GameData.smallFont;
			return drawWrappedText(g, s, y);
	}

	private int drawWrappedText(Graphics g, String s, int y) {
			// The line count is kept in headerLines. The returned height adds padding above and below: 3
			// lines of 12 px with padding 3 gives 42.
			headerLines = midlet.font[fontIndex].countLines(getWidth(), s);
			midlet.font[fontIndex].drawWrapped(
				g,
				getWidth() >> 1,
				y + padding, getWidth(), 1, headerLines, s, true);
			g.setClip(0, 0, getWidth(), getHeight());
			return midlet.font[fontIndex].lineHeight * headerLines + 2 * padding;
	}
	
	private void initScroll(int height, int textId) {
			textLineCount = midlet.font[GameData.fontHighlight]
					.countLines(this.getWidth() - 2 * textMargin, labels[(textId)]);
			textViewHeight = height;
			// Number of whole lines that fit in the given height: 100 px at 12 px per line gives
			// 8.
			linesInView = (textViewHeight - 1) / midlet.font[GameData.fontHighlight].lineHeight;
			scrollOffset = 1;
			lastVisibleLine = linesInView;
	}

	private void drawScrollText(Graphics graphics, int height, int textId, final int firstLine, int lastLine, int visibleLines, int totalLines) {
		textBoxHeight = (canvasHeight - images[0].getHeight() - 30);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(GameConfig.whiteColor);
		graphics.fillRect(0, images[0].getHeight() + textBoxOffset + padding, canvasWidth, textBoxHeight - padding * 2);
		graphics.setColor(GameConfig.blackColor);
		graphics.drawRect(0, images[0].getHeight() + textBoxOffset + padding, canvasWidth - 1, textBoxHeight - padding * 2);
		textBoxHeight = height;
		midlet.font[fontIndex].drawWrapped(graphics, textMargin, images[0].getHeight() + textBoxOffset + padding,
			getWidth() - textMargin - GameConfig.spriteRects[10][3] - padding, firstLine,lastLine, labels[textId], false);
		// Restores the track height that the scroll bar below is sized from.
		textBoxHeight = (canvasHeight - images[0].getHeight() - 30);
		if (totalLines > visibleLines) {
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(GameConfig.shadowColor);
			graphics.drawLine(getWidth() - GameConfig.spriteRects[10][2] / 2 - 2,
					images[0].getHeight() + this.textBoxOffset + this.padding, getWidth() - GameConfig.spriteRects[10][2] / 2 - 2,
							images[0].getHeight() + this.textBoxOffset - this.padding + textBoxHeight - 1);
			graphics.setColor(GameConfig.shadowColor);
			graphics.fillRect(getWidth() - GameConfig.spriteRects[10][2] / 2 - 3,
					images[0].getHeight() + this.textBoxOffset + this.padding + GameConfig.spriteRects[10][3] +
							(textBoxHeight - 2 * GameConfig.spriteRects[10][3] - 2 * this.padding) * ((firstLine - 1) * 100 / (totalLines - visibleLines + 1)) / 100, 3,
					Math.max(1, (textBoxHeight - 2 * GameConfig.spriteRects[10][3] - 2 * this.padding) / (totalLines - visibleLines + 1)));
			graphics.setClip(getWidth() - GameConfig.spriteRects[10][2] - 1, images[0].getHeight() + this.textBoxOffset +
				this.padding, GameConfig.spriteRects[10][2],
					GameConfig.spriteRects[10][3]);
			graphics.drawImage(iconImages[1], getWidth() - GameConfig.spriteRects[10][2] - GameConfig.spriteRects[10][0] - 1,
				images[0].getHeight() + this.textBoxOffset + this.padding - GameConfig.spriteRects[10][1], Graphics.TOP
					| Graphics.LEFT);
			graphics.setClip(getWidth() - GameConfig.spriteRects[11][2] - 1, images[0].getHeight() + this.textBoxOffset
				- this.padding + textBoxHeight - GameConfig.spriteRects[11][3], GameConfig.spriteRects[11][2],
					GameConfig.spriteRects[11][3]);
			graphics.drawImage(iconImages[1], getWidth() - GameConfig.spriteRects[11][2] - GameConfig.spriteRects[11][0] - 1,
					images[0].getHeight() + this.textBoxOffset - this.padding + textBoxHeight - GameConfig.spriteRects[11][3]
							- GameConfig.spriteRects[11][1], Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
	}	

	private void drawScreenFrame(Graphics g,String title) {
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		
        g.drawImage(iconImages[3], this.getWidth()/2, (this.getHeight()-iconImages[3].getHeight())/2, Graphics.TOP|Graphics.HCENTER);
        g.setClip(0, 0, getWidth(), getHeight());        
		// 17 is Graphics.HCENTER | Graphics.TOP.
		g.drawImage(images[0], getWidth() / 2, 0, 17);
		this.fontIndex = GameData.fontNormal;
        TDFMidlet.instance.font[fontIndex].drawCentered(g, this.canvasWidth / 2, 24, title);    
        this.fontIndex = GameData.fontHighlight;
        
        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		g.drawImage(images[3], (this.canvasWidth/2), (this.canvasHeight-30), 17);
		
	}   	
		
	
	public final void loadTexts(int language) {
		labels = layout.loadStrings(language);
	}
	
	// Main logic point
	public final void updateRace() {
		// Any exception ends this frame's update after printing. The remaining steps are skipped
		// until the next call.
		try {
			updateEffects();
			
			updatePlayerState();
			updateRiders();
			// The road and the hills advance only while the player's unit has positive speed.
			if (riders[pref.playerUnits[playerIndex]].computeSpeed() > 0) 
			{
				buildRoad();
				countRows();
				scrollHills();
			}
			layoutRiders();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Store the player's result in entry 5 of its difficulty's records, then sort them
	public final void recordResult() {
		// Column 5 of the selected row holds this player's entry until sortRecords reorders it.
		pref.recordTeams[pref.difficulty[0]][5]=pref.playerUnits[playerIndex];
		pref.recordNames[pref.difficulty[0]][5]=riders[pref.playerUnits[playerIndex]].title;
		pref.recordTimes[pref.difficulty[0]][5]=(int)pref.overallTimes[pref.playerUnits[playerIndex]];
		sortRecords();
    }
	
	// End of a stage: times, points, rankings and jerseys
	public final void finishStage() {
		  // Only the first player index advances the stage count.
		  if (playerIndex==0) { pref.stagesDone++; }
		  
		  // Scale the times of units still running to the stage's length
	      for (int l=1; l<riders.length; l++) {
	    	  if (!riders[raceOrder[l]].finished) {
	    		  // Rescales each still-running unit's time to the stage length, using integer
	    		  // division.
	    		  riders[raceOrder[l]].stageTime = (riders[raceOrder[l]].stageTime * GameData.stageLengths[gameState.stage]) / riders[raceOrder[l]].distance;
		    	  // Clamps to the previous unit in raceOrder so times never decrease along that
		    	  // order. raceOrder[0] is left as it is.
		    	  if (riders[raceOrder[l]].stageTime < riders[raceOrder[l-1]].stageTime)
		    		  riders[raceOrder[l]].stageTime = riders[raceOrder[l-1]].stageTime;
	    	  }
	      }
	      
	      // Random variation		
	      if (GameData.stageTypes[gameState.stage]==0) {
	    	for (int p=0; p<riders.length; p++) {
	    	  if (p!=pref.playerUnits[playerIndex]) {    		  
	    		// nextInt() can be negative, so each other unit shifts by -4 to 4. The player's
	    		// own unit is skipped.
	    		riders[p].stageTime += random.nextInt()%5;
		      }
	    	}  
		  }
		        
		  // Check for positions
	      assignRanksByTime();

	      // Totals, rewards and snapshots are updated only once per stage, under player index 0.
	      if (playerIndex==0) {
		      for (int p=0; p<riders.length; p++) {
		    	pref.overallTimes[p] += riders[p].stageTime;
		      }	    	  

	          // Winners
	          for (int w=0; w<GameData.finishAwards[GameData.stageTypes[gameState.stage]][0]; w++) {
	        	riders[raceOrder[w]].points = riders[raceOrder[w]].points + GameData.finishAwards[GameData.stageTypes[gameState.stage]][w+1];
	        	pref.overallPoints[raceOrder[w]] += GameData.finishAwards[GameData.stageTypes[gameState.stage]][w+1];
	          }
	          
	          sortStagePoints();
		      sortStageMountains();
		      // Snapshots come from the sorts only after the first stage. In stage one the current
		      // orders are copied directly. Both paths read riderCount entries, so every array
		      // involved needs at least that many.
		      if (pref.stagesDone>1) {
		    	   sortOverallTimes();
		    	   sortOverallPoints();
			       sortOverallMountains();
		      }
		      else {
		    	 for(int i=0; i<riderCount; i++) {
		    	   pref.timeRanking[i] = raceOrder[i];
		    	   pref.pointsRanking[i] = pointsOrder[i];
		    	   pref.mountainsRanking[i] = mountainsOrder[i];
		    	 }
		      }
		      
		      // Clears all jerseys before the markers below are set again.
		      for (int r=0; r<riders.length; r++) { pref.polkaDotJersey[r]=false; pref.greenJersey[r]=false; pref.yellowJersey[r]=false; }
		      // ranks is 1-based: the first entry in timeRanking gets 1.
		      for(int i=0; i<riderCount; i++) {    pref.ranks[pref.timeRanking[i]]=(i+1);  }
		      
		      // The leader of timeRanking gets yellow. The first of pointsRanking not already
		      // in yellow gets green, where only the top two are looked at.
		      pref.yellowJersey[pref.timeRanking[0]] = true;
		      if (pref.yellowJersey[pref.pointsRanking[0]]) { pref.greenJersey[pref.pointsRanking[1]] = true; }
		      else { pref.greenJersey[pref.pointsRanking[0]] = true; }
		      // The first of mountainsRanking's top two that has neither yellow nor green gets
		      // the polka dots. Otherwise the third gets them without any check.
		      if ((!pref.yellowJersey[pref.mountainsRanking[0]]) && (!pref.greenJersey[pref.mountainsRanking[0]])) { pref.polkaDotJersey[pref.mountainsRanking[0]] = true; }
		      else if ((!pref.yellowJersey[pref.mountainsRanking[1]]) && (!pref.greenJersey[pref.mountainsRanking[1]])) { pref.polkaDotJersey[pref.mountainsRanking[1]] = true; }
		      else { pref.polkaDotJersey[pref.mountainsRanking[2]] = true; }
		      
	      }
	}

    // Advances every rider by one tick: pacing of the computer riders, stage events for the player
    // and lane changes.
    public final void updateRiders()
    {
        playerFinished = false;
        for(int i = 0; i < riderCount; i++)
        {
            if(riders[raceOrder[i]].distance < GameData.stageLengths[gameState.stage])
            {
                terrain = gameState.terrainAt(riders[raceOrder[i]].segment);
                if(raceOrder[i] != pref.playerUnits[playerIndex])
                {
                    // The computer rider slows when its baseSpeed is above the terrain's stat,
                    // paces randomly when equal and speeds up when below.
                    if(riders[raceOrder[i]].baseSpeed > riders[raceOrder[i]].stats[terrain])
                        slowDown(raceOrder[i], 1);
                    else
                    if(riders[raceOrder[i]].baseSpeed >= riders[raceOrder[i]].stats[terrain])
                    {
                        // In the last 20000 of the stage, computer riders surge at 1 in 10 rather
                        // than 1 in 30 and never take the random slow-downs. nextInt() may be
                        // negative, but a zero remainder still comes up about once per modulus.
                        if(GameData.stageLengths[gameState.stage] - riders[raceOrder[i]].distance < 20000L)
                        {
                            if(riders[raceOrder[i]].surging)
                            {
                                if(random.nextInt() % 15 == 0)
                                    riders[raceOrder[i]].surging = false;
                                else
                                    speedUp(raceOrder[i], 1);
                            } else
                            if(random.nextInt() % 10 == 0)
                            {
                                speedUp(raceOrder[i], 3);
                                riders[raceOrder[i]].surging = true;
                            }
                        } else
                        {
                            if(riders[raceOrder[i]].surging)
                            {
                                if(random.nextInt() % 15 == 0)
                                    riders[raceOrder[i]].surging = false;
                                else
                                    speedUp(raceOrder[i], 1);
                            } else
                            if(random.nextInt() % 30 == 0)
                            {
                                // The remainder lies in -2..2, so this adds 1 to 3.
                                speedUp(raceOrder[i], Math.abs(random.nextInt() % 3) + 1);
                                riders[raceOrder[i]].surging = true;
                            }
                            if(riders[raceOrder[i]].easing)
                            {
                                if(random.nextInt() % 10 == 0)
                                    riders[raceOrder[i]].easing = false;
                                else
                                    slowDown(raceOrder[i], 1);
                            } else
                            if(random.nextInt() % 50 == 0)
                            {
                                slowDown(raceOrder[i], Math.abs(random.nextInt() % 3) + 1);
                                riders[raceOrder[i]].easing = true;
                            }
                        }
                        // The last rider in raceOrder gets one extra increase each tick.
                        if(i == riders.length - 1)
                            speedUp(raceOrder[i], 1);
                    } else
                    {
                        speedUp(raceOrder[i], 1);
                    }
                    // Between 80000 and 20000 before the stage end, an upgraded rider whose kind
                    // matches the stage type (1→1, 2→2, 3→0) and who trails the player by more
                    // than 60 gets a baseSpeed one above the player's speed. This happens only if
                    // the player's speed has reached the rider's current baseSpeed.
                    if(GameData.stageLengths[gameState.stage] - riders[raceOrder[i]].distance < 80000L && GameData.stageLengths[gameState.stage] - riders[raceOrder[i]].distance > 20000L && riders[raceOrder[i]].upgraded && riders[pref.playerUnits[playerIndex]].distance - 60L > riders[raceOrder[i]].distance && riders[pref.playerUnits[playerIndex]].computeSpeed() >= riders[raceOrder[i]].baseSpeed && (GameData.stageTypes[gameState.stage] == 1 && riders[raceOrder[i]].kind == 1 || GameData.stageTypes[gameState.stage] == 2 && riders[raceOrder[i]].kind == 2 || GameData.stageTypes[gameState.stage] == 3 && riders[raceOrder[i]].kind == 0))
                        riders[raceOrder[i]].baseSpeed = riders[pref.playerUnits[playerIndex]].computeSpeed() + 1;
                } else
                {
                    if(riders[raceOrder[i]].baseSpeed > riders[raceOrder[i]].stats[terrain])
                        slowDown(pref.playerUnits[playerIndex], 1);
                    else
                    if(riders[raceOrder[i]].baseSpeed < riders[raceOrder[i]].stats[terrain])
                        speedUp(pref.playerUnits[playerIndex], 1);
                    updateUnit(pref.playerUnits[playerIndex]);
                    // A stage event fires once the player passes the next event's position, and
                    // only while no banner is up (roadSign -1). Its code minus 7 becomes the banner
                    // id. For ids below 4, every other rider is sent to lane 0–1 (id 0–1) or 5–6
                    // (id 2–3).
                    if(riders[pref.playerUnits[playerIndex]].nextLaneChange < gameState.laneChanges.size() && riders[pref.playerUnits[playerIndex]].distance > ((Palette)gameState.laneChanges.elementAt(riders[pref.playerUnits[playerIndex]].nextLaneChange)).position && roadSign == -1)
                    {
                        roadSign = ((Palette)gameState.laneChanges.elementAt(riders[pref.playerUnits[playerIndex]].nextLaneChange)).code - 7;
                        roadSignTicks = 200;
                        riders[pref.playerUnits[playerIndex]].nextLaneChange++;
                        inSignedLane = false;
                        if(roadSign < 4)
                        {
                            for(int j = 0; j < riders.length; j++)
                                if(j != pref.playerUnits[playerIndex])
                                {
                                    if(roadSign < 2)
                                        riders[j].lane = Math.abs(random.nextInt() % 2);
                                    else
                                        riders[j].lane = 5 + Math.abs(random.nextInt() % 2);
                                }

                        }
                    }
                    // The flag banner opens 500 before flagDistances * 100. Once that point is
                    // passed, flagPassed keeps it from opening again.
                    if(roadSign == 4 && riders[pref.playerUnits[playerIndex]].distance > GameData.flagDistances[gameState.stage] * 100)
                    {
                        flagPassed = true;
                        roadSignTicks = 0;
                        roadSign = -1;
                    } else
                    if(riders[pref.playerUnits[playerIndex]].distance > GameData.flagDistances[gameState.stage] * 100 - 500 && !flagPassed && roadSign == -1)
                    {
                        roadSign = 4;
                        roadSignTicks = 200;
                        playMusic(2);
                    }
                    // sprintTable[stage][0] is the number of sprints, and entry sprintIndex + 1 is
                    // the next sprint position in hundreds. For example, an entry of 300 pays out
                    // past distance 30000, and its banner (roadSign 5) opens at 28000. Awards go to the
                    // first sprintAwards.length riders in raceOrder.
                    if(sprintIndex < GameData.sprintTable[gameState.stage][0] && roadSign == 5 && riders[pref.playerUnits[playerIndex]].distance > GameData.sprintTable[gameState.stage][sprintIndex + 1] * 100)
                    {
                        roadSignTicks = 0;
                        for(int k = 0; k < GameData.sprintAwards.length; k++)
                        {
                            riders[raceOrder[k]].points += GameData.sprintAwards[k];
                            // Tour totals in prefs are only credited when playerIndex is 0, so
                            // the same stage never adds to them twice.
                            if(playerIndex == 0)
                                pref.overallPoints[raceOrder[k]] += GameData.sprintAwards[k];
                            if(raceOrder[k] == pref.playerUnits[playerIndex])
                                playMusic(1);
                        }

                        sprintIndex++;
                    } else
                    if(sprintIndex < GameData.sprintTable[gameState.stage][0] && riders[pref.playerUnits[playerIndex]].distance > GameData.sprintTable[gameState.stage][sprintIndex + 1] * 100 - 2000 && roadSign == -1)
                    {
                        roadSign = 5;
                        roadSignTicks = 200;
                    }
                    // climbTable[stage] holds a count at index 0, then pairs from index 1: a
                    // position at 2*k+1 and a category at 2*k+2. For example, climbIndex 1 reads
                    // its position from index 3 and its category from index 4. The award row is
                    // climbAwards[category - 1]: element 0 is the number of places paid and
                    // elements 1.. are the points. roadSign 8 stays up until the point is passed.
                    if(climbIndex < GameData.climbTable[gameState.stage][0] && roadSign == 8 && riders[pref.playerUnits[playerIndex]].distance > GameData.climbTable[gameState.stage][2 * climbIndex + 1] * 100)
                    {
                        roadSignTicks = 0;
                        for(int l = 0; l < GameData.climbAwards[GameData.climbTable[gameState.stage][2 * climbIndex + 2] - 1][0]; l++)
                        {
                            riders[raceOrder[l]].mountainPoints += GameData.climbAwards[GameData.climbTable[gameState.stage][2 * climbIndex + 2] - 1][l + 1];
                            if(playerIndex == 0)
                                pref.overallMountains[raceOrder[l]] += GameData.climbAwards[GameData.climbTable[gameState.stage][2 * climbIndex + 2] - 1][l + 1];
                            if(raceOrder[l] == pref.playerUnits[playerIndex])
                                playMusic(1);
                        }

                        climbIndex++;
                    } else
                    if(climbIndex < GameData.climbTable[gameState.stage][0] && riders[pref.playerUnits[playerIndex]].distance > GameData.climbTable[gameState.stage][2 * climbIndex + 1] * 100 - 2000 && roadSign == -1)
                    {
                        roadSign = 8;
                        roadSignTicks = 200;
                    }
                    // A player left in state -1 is restarted as soon as it has speed again.
                    if(riders[pref.playerUnits[playerIndex]].state == -1 && riders[pref.playerUnits[playerIndex]].computeSpeed() > 0)
                        riders[pref.playerUnits[playerIndex]].prepare();
                    if(riders[raceOrder[riders.length - 2]].finished && riders[pref.playerUnits[playerIndex]].stageTime - riders[raceOrder[riders.length - 2]].stageTime > 30L)
                    {
                        racing = false;
                        loadSceneImages(0, 29);
                    }
                }
                // Terrain 2 and 3 force a climb. On 5 and 6 a rider coasts unless its speed beats
                // the terrain's stat. On 0, 1 and 4 it returns to the prepared state.
                switch(terrain)
                {
                default:
                    break;

                case 2:
                case 3:
                    if(!riders[raceOrder[i]].isClimbing())
                        riders[raceOrder[i]].climb();
                    break;

                case 5:
                case 6:
                    if(riders[raceOrder[i]].computeSpeed() > riders[raceOrder[i]].stats[terrain])
                    {
                        if(riders[raceOrder[i]].isClimbing() || riders[raceOrder[i]].isCoasting())
                            riders[raceOrder[i]].prepare();
                    } else
                    {
                        riders[raceOrder[i]].coast();
                    }
                    break;

                case 0:
                case 1:
                case 4:
                    if(riders[raceOrder[i]].isClimbing() || riders[raceOrder[i]].isCoasting())
                        riders[raceOrder[i]].prepare();
                    break;
                }
                // Overlap blocking applies only to stage types other than 0, and only to riders
                // with someone ahead in raceOrder.
                if(i > 0 && GameData.stageTypes[gameState.stage] != 0)
                    resolveOverlap(i);
                if(riders[raceOrder[i]].state != -1)
                    riders[raceOrder[i]].advance();
                riders[raceOrder[i]].stageTime = elapsedMillis / 1000L;
                // While the leading rider's distance is still negative, the clock reference keeps
                // being reset to now.
                if(riders[raceOrder[0]].distance < 0L)
                    startTime = System.currentTimeMillis();
            } else
            {
                riders[raceOrder[i]].finished = true;
                if(riders[raceOrder[i]].distance > GameData.stageLengths[gameState.stage] + 2000)
                    riders[raceOrder[i]].reset();
                else
                if(riders[raceOrder[i]].distance > GameData.stageLengths[gameState.stage] + 1500)
                    riders[raceOrder[i]].coast();
                if(riders[raceOrder[i]].state != -1)
                    riders[raceOrder[i]].advance();
                if(riders[pref.playerUnits[playerIndex]].distance > GameData.stageLengths[gameState.stage] + 1500)
                {
                    racing = false;
                    playerFinished = true;
                }
            }
            // One tick may cross several segments, so this loop steps segment until distance
            // lies inside the current segment.
            for(; riders[raceOrder[i]].distance > gameState.segmentEnd(riders[raceOrder[i]].segment); riders[raceOrder[i]].segment++);
        }

        // Lane changes run as a second pass after every rider has moved. The first rider in the
        // order is never nudged, because nudgeLane reads the rider at i - 1.
        for(int i = 0; i < riderCount; i++)
            if(raceOrder[i] != pref.playerUnits[playerIndex])
                if(riders[raceOrder[i]].blocked)
                    settleLane(i);
                else
                if(i > 0 && Math.abs(random.nextInt() % 22) == 0)
                    nudgeLane(i);

        // The stage is finished only after both passes, so every rider's state is final for this
        // tick.
        if(playerFinished)
        {
            finishStage();
            afterStage = true;
            loadSceneImages(0, 21);
        }
    }

    public final void resolveOverlap(int i)
    {
        for(int j = 0; j < i; j++)
        {
            // Both flags are cleared on every pass and set only just before the break. What is
            // left afterwards reflects only the first blocking rider ahead on the same lane, or
            // nothing at all.
            riders[raceOrder[i]].blocked = false;
            riders[raceOrder[i]].drafting = false;
            if(riders[raceOrder[j]].lane != riders[raceOrder[i]].lane)
                continue;
            // A rider catches the rider ahead when its distance plus its speed plus 20 reaches that
            // rider's distance. A faster rider then has its baseSpeed capped at the leader's speed. It
            // is marked blocked, so the second pass moves it aside, one time in ten or while it is
            // still more than 5 faster.
            if(riders[raceOrder[i]].distance + riders[raceOrder[i]].computeSpeed() + 20L >= riders[raceOrder[j]].distance)
            {
                riders[raceOrder[i]].drafting = true;
                if(riders[raceOrder[i]].computeSpeed() > riders[raceOrder[j]].computeSpeed())
                {
                    riders[raceOrder[i]].baseSpeed = riders[raceOrder[j]].computeSpeed();
                    riders[raceOrder[i]].bonus = (riders[raceOrder[j]].computeSpeed() - riders[raceOrder[i]].baseSpeed) / 25;
                    if(Math.abs(random.nextInt() % 10) == 0 || riders[raceOrder[i]].computeSpeed() > riders[raceOrder[j]].computeSpeed() + 5)
                    {
                        riders[raceOrder[i]].blocked = true;
                        riders[raceOrder[i]].drafting = true;
                    }
                }
                break;
            }
            // Only the player gets this warning, and only with no banner showing. The window is
            // wider (speed + 40) than the blocking test above.
            if(roadSign == -1 && raceOrder[i] == pref.playerUnits[playerIndex] && riders[raceOrder[i]].distance + riders[raceOrder[i]].computeSpeed() + 40L >= riders[raceOrder[j]].distance)
            {
                roadSign = 6;
                roadSignTicks = 5;
            }
        }

    }

    public final void moveLaneLeft()
    {
        if(riders[pref.playerUnits[playerIndex]].lane > 0)
        {
            // Lanes run 0..6. On stage types other than 0, a move is refused while any rider in
            // the target lane is within 20 metres.
            if(GameData.stageTypes[gameState.stage] != 0)
            {
                for(int i = 0; i < riders.length; i++)
                    if(riders[i].lane == riders[pref.playerUnits[playerIndex]].lane - 1 && Math.abs(riders[i].distance - riders[pref.playerUnits[playerIndex]].distance) <= 20L)
                        return;

            }
            riders[pref.playerUnits[playerIndex]].lane--;
        }
    }

    public final void moveLaneRight()
    {
        if(riders[pref.playerUnits[playerIndex]].lane < 6)
        {
            if(GameData.stageTypes[gameState.stage] != 0)
            {
                for(int i = 0; i < riders.length; i++)
                    if(riders[i].lane == riders[pref.playerUnits[playerIndex]].lane + 1 && Math.abs(riders[i].distance - riders[pref.playerUnits[playerIndex]].distance) <= 20L)
                        return;

            }
            riders[pref.playerUnits[playerIndex]].lane++;
        }
    }

    public final void settleLane(int i)
    {
        // higherLaneFree means the lane above (lane + 1) is free within 20 metres, and lowerLaneFree
        // means the lane below is free. Riders in lane 3 or lower try to go up first, and higher
        // ones try to go down first.
        higherLaneFree = true;
        lowerLaneFree = true;
        for(int j = 0; j < riders.length; j++)
            if(j != i && Math.abs(riders[raceOrder[j]].distance - riders[raceOrder[i]].distance) <= 20L)
            {
                if(riders[raceOrder[j]].lane == riders[raceOrder[i]].lane - 1)
                    lowerLaneFree = false;
                if(riders[raceOrder[j]].lane == riders[raceOrder[i]].lane + 1)
                    higherLaneFree = false;
            }

        if(riders[raceOrder[i]].lane <= 3)
        {
            if(higherLaneFree && riders[raceOrder[i]].lane < 6)
                riders[raceOrder[i]].lane++;
            else
            if(lowerLaneFree && riders[raceOrder[i]].lane > 0)
                riders[raceOrder[i]].lane--;
        } else
        if(lowerLaneFree && riders[raceOrder[i]].lane > 0)
            riders[raceOrder[i]].lane--;
        else
        if(higherLaneFree && riders[raceOrder[i]].lane < 6)
            riders[raceOrder[i]].lane++;
    }

    public final void nudgeLane(int i)
    {
        higherLaneFree = true;
        lowerLaneFree = true;
        for(int j = 0; j < riders.length; j++)
            if(j != i && Math.abs(riders[raceOrder[j]].distance - riders[raceOrder[i]].distance) <= 20L)
            {
                if(riders[raceOrder[j]].lane == riders[raceOrder[i]].lane - 1)
                    lowerLaneFree = false;
                if(riders[raceOrder[j]].lane == riders[raceOrder[i]].lane + 1)
                    higherLaneFree = false;
            }

        // The rider steps one lane towards the rider ahead of it, and only into a free lane.
        if(riders[raceOrder[i]].lane < riders[raceOrder[i - 1]].lane)
        {
            if(higherLaneFree)
                riders[raceOrder[i]].lane++;
        } else
        if(riders[raceOrder[i]].lane > riders[raceOrder[i - 1]].lane && lowerLaneFree)
            riders[raceOrder[i]].lane--;
    }

    // Maps each rider's gap to the player onto a screen row and eases its lateral position
    // towards its lane.
    public final void layoutRiders()
    {
        // Any exception abandons the rest of this frame's layout, and the next call starts over.
        try
        {
            for(int i = 0; i < riderCount; i++)
                if(i != pref.playerUnits[playerIndex])
                {
                    // band -2 marks the rider as off screen unless a band below claims it.
                    riders[i].band = -2;
                    riders[i].gap = (int)(riders[i].distance - riders[pref.playerUnits[playerIndex]].distance);
                    // A rider is drawn when 0 <= gap < bandEnds[bandCount - 1]. The first
                    // band j with gap < bandEnds[j] sets band. row is interpolated between
                    // bandEndRows[j - 1] and bandEndRows[j]. For example, in band 0 with
                    // bandEnds[0] = 100 and bandEndRows[0] = 40, a gap of 50 gives row 20.
                    if(riders[i].gap >= 0 && riders[i].gap < GameConfig.bandEnds[bandCount - 1])
                    {
                        for(int j = 0; j < 7; j++)
                            if(riders[i].gap < GameConfig.bandEnds[j])
                            {
                                riders[i].band = j;
                                if(j == 0)
                                    riders[i].row = riders[i].gap * bandEndRows[j] / GameConfig.bandEnds[j];
                                else
                                    riders[i].row = bandEndRows[j - 1] + ((riders[i].gap - GameConfig.bandEnds[j - 1]) * (bandEndRows[j] - bandEndRows[j - 1])) / GameConfig.bandLengths[j];
                                // laneX -1 means not yet placed, so the rider snaps into place.
                                // The target centres seven lanes of width riderWidths[band] in
                                // rowWidths[row] and places the rider by its lane. For example, with rowWidths
                                // 100 and width 10: (100 - 70) / 2 = 15, and lane 3 gives 45.
                                if(riders[i].laneX == -1)
                                    riders[i].laneX = (rowWidths[riders[i].row] - 7 * GameConfig.riderWidths[riders[i].band]) / 2 + GameConfig.riderWidths[riders[i].band] * riders[i].lane;
                                else
                                {
                                    targetX = (rowWidths[riders[i].row] - 7 * GameConfig.riderWidths[riders[i].band]) / 2 + GameConfig.riderWidths[riders[i].band] * riders[i].lane;
                                    if(targetX - riders[i].laneX > 0)
                                    {
                                        // The rider eases by a quarter lane width per frame and is
                                        // clamped so it never overshoots the target.
                                        riders[i].laneX += GameConfig.riderWidths[riders[i].band] / 4;
                                        if(targetX - riders[i].laneX < 0)
                                            riders[i].laneX = targetX;
                                    } else
                                    if(targetX - riders[i].laneX < 0)
                                    {
                                        riders[i].laneX -= GameConfig.riderWidths[riders[i].band] / 4;
                                        if(targetX - riders[i].laneX > 0)
                                            riders[i].laneX = targetX;
                                    }
                                    // laneX is kept at least one lane width inside the row.
                                    if(riders[i].laneX > rowWidths[riders[i].row] - GameConfig.riderWidths[riders[i].band])
                                        riders[i].laneX = rowWidths[riders[i].row] - GameConfig.riderWidths[riders[i].band];
                                }
                                // Setting j to 7 ends the band search at the first match.
                                j = 7;
                            }

                    } else
                    if(riders[i].gap < 0 && -riders[i].gap < GameConfig.bandLengths[0] * 2)
                    {
                        riders[i].band = -1;
                        riders[i].row = riders[i].gap * bandEndRows[0] / GameConfig.bandEnds[0];
                        if(riders[i].laneX == -1)
                            riders[i].laneX = (rowWidths[0] - 7 * GameConfig.riderWidths[0]) / 2 + GameConfig.riderWidths[0] * riders[i].lane;
                        else
                        {
                            targetX = (rowWidths[0] - 7 * GameConfig.riderWidths[0]) / 2 + GameConfig.riderWidths[0] * riders[i].lane;
                            if(targetX - riders[i].laneX > 0)
                            {
                                riders[i].laneX += GameConfig.riderWidths[0] / 4;
                                if(targetX - riders[i].laneX < 0)
                                    riders[i].laneX = targetX;
                            } else
                            if(targetX - riders[i].laneX < 0)
                            {
                                riders[i].laneX -= GameConfig.riderWidths[0] / 4;
                                if(targetX - riders[i].laneX > 0)
                                    riders[i].laneX = targetX;
                            }
                        }
                    }
                } else
                if(riders[pref.playerUnits[playerIndex]].laneX == -1)
                    riders[pref.playerUnits[playerIndex]].laneX = (rowWidths[0] - 7 * GameConfig.riderWidths[0]) / 2 + GameConfig.riderWidths[0] * riders[pref.playerUnits[playerIndex]].lane;
                else
                {
                    targetX = (rowWidths[0] - 7 * GameConfig.riderWidths[0]) / 2 + GameConfig.riderWidths[0] * riders[pref.playerUnits[playerIndex]].lane;
                    if(targetX - riders[pref.playerUnits[playerIndex]].laneX > 0)
                    {
                        riders[pref.playerUnits[playerIndex]].laneX += GameConfig.riderWidths[0] / 4;
                        if(targetX - riders[pref.playerUnits[playerIndex]].laneX < 0)
                            riders[pref.playerUnits[playerIndex]].laneX = targetX;
                    } else
                    if(targetX - riders[pref.playerUnits[playerIndex]].laneX < 0)
                    {
                        riders[pref.playerUnits[playerIndex]].laneX -= GameConfig.riderWidths[0] / 4;
                        if(targetX - riders[pref.playerUnits[playerIndex]].laneX > 0)
                            riders[pref.playerUnits[playerIndex]].laneX = targetX;
                    }
                }

            // Ranks are only reassigned while the player is still racing.
            if(!riders[pref.playerUnits[playerIndex]].finished)
                assignRanksByPosition();
            // Facing follows the direction of the player's last horizontal move and is unchanged
            // when it did not move.
            if(lastPlayerX < riders[pref.playerUnits[playerIndex]].laneX)
                facing = 1;
            else
            if(lastPlayerX > riders[pref.playerUnits[playerIndex]].laneX)
                facing = 0;
            lastPlayerX = riders[pref.playerUnits[playerIndex]].laneX;
            // animCounter cycles 15 down to 0.
            if(animCounter > 0)
                animCounter--;
            else
                animCounter = 0xf;
        }
        catch(Exception ignored) { }
    }

    public final void buildRoad() {
        for (int i = 0; i < 7; ++i) {
            // Indices only move forward here, so each call resumes from where the last one
            // stopped.
            while (riders[pref.playerUnits[playerIndex]].distance + GameConfig.bandEnds[i]
                    > gameState.curveEnd(curveSegments[i])) {
                ++curveSegments[i];
            }
            curveCodes[i] = gameState.curveAt(curveSegments[i]);
        }
        // For roadSign 0..3 this is curveCodes[0] == roadSign + 7. When it holds, the pending delay is
        // cancelled so updatePlayerState acts on its next call.
        if (curveCodes[0] == 8 && roadSign == 1 || curveCodes[0] == 7 && roadSign == 0 || curveCodes[0] == 10
                && roadSign == 3 || curveCodes[0] == 9 && roadSign == 2) {
            roadSignTicks = 0;
        }
        for (int i = 0; i < 7; ++i) {
            while (riders[pref.playerUnits[playerIndex]].distance + GameConfig.bandEnds[i]
                    > gameState.segmentEnd(terrainSegments[i])) {
                ++terrainSegments[i];
            }
            terrainCodes[i] = gameState.terrainAt(terrainSegments[i]);
            zones[i] = gameState.zoneAt(terrainSegments[i]);
        }
        rowCount = 0;
        // bandEndRows[i] is the running row count up to and including segment i: rows 3, 2, 4 give
        // edges 3, 5, 9. While segment 0 has terrain kind 2, segments of kind 0 add no rows and
        // get edge 0.
        bandEndRows = new int[7];
        for (int i = 0; i < 7; ++i) {
            if (GameData.terrainKind[terrainCodes[0]] == 2 && GameData.terrainKind[terrainCodes[i]] == 0) {
                bandEndRows[i] = 0;
                continue;
            }
            rowCount += GameConfig.bandRows[GameData.terrainKind[terrainCodes[i]]][i];
            bandEndRows[i] = rowCount;
        }
        if (terrainCodes[0] == 3 || terrainCodes[0] == 2) {
            layout.selectedIndex = (canvasHeight * 2) / 3;
        } else if (terrainCodes[0] == 0 || terrainCodes[0] == 1) {
            layout.selectedIndex = (3 * canvasHeight) / 5;
        } else {
            layout.selectedIndex = canvasHeight / 2;
        }
        // This reads rowsPerTick from the previous call, since it is recomputed only below; moving
        // that line above this one changes the post spacing.
        postPhase = postPhase <= 0 ? postPhase + 30 : postPhase - layout.rowsPerTick;
        postX.removeAllElements();
        postRows.removeAllElements();
        postFrames.removeAllElements();
        postKinds.removeAllElements();
        // This is at least 1 for any non-negative speed: speed 44 gives 3.
        layout.rowsPerTick = riders[pref.playerUnits[playerIndex]].computeSpeed() / 15 + 1;
        rowLefts = new int[rowCount];
        rowWidths = new int[rowCount];
        rowBands = new int[rowCount];
        rowInsets = new int[rowCount];
        rowIndex = 0;
        bandLeft = layout.roadLeft;
        // Rows start 210 wide at the front, each narrowing by twice its inset; rowWidths holds each row's
        // width.
        boxY = 210;
        bandCount = 0;
        // This loop must skip exactly the segments skipped above, or rowIndex would run past
        // rowCount, which sized the arrays.
        for (int i = 0; i < 7; ++i) {
            for (int k = 0; k < GameConfig.bandRows[GameData.terrainKind[terrainCodes[i]]][i]; ++k) {
                if (GameData.terrainKind[terrainCodes[0]] == 2 && GameData.terrainKind[terrainCodes[i]] == 0) continue;
                bandCount = i + 1;
                rowInsets[rowIndex] = GameConfig.rowInsets[GameData.terrainKind[terrainCodes[i]]];
                // shift / rows is integer division done before multiplying by k: shift 7 over 3
                // rows adds 2 per row, not 7/3.
                lastRowLeft = bandLeft + k * rowInsets[rowIndex] + GameData.curveShifts[curveCodes[i]] / GameConfig.bandRows[GameData.terrainKind[terrainCodes[i]]][i] * k;
                rowLefts[rowIndex] = lastRowLeft;
                rowWidths[rowIndex] = boxY - 2 * rowInsets[rowIndex];
                rowBands[rowIndex] = i;
                // A post pair lands every 30 rows, shifted by postPhase: with postPhase 12 it
                // lands at rows 12, 42 and so on.
                if ((-this.postPhase + rowIndex) % 30 == 0) {
                    addPost(rowLefts[rowIndex], rowIndex, rowWidths[rowIndex], i, zones[i]);
                }
                boxY -= 2 * rowInsets[rowIndex];
                ++rowIndex;
            }
            // The last segment has no successor, so curveCodes[i + 1] must not be read for it.
            if (i >= 6) continue;
            // Start of the next band depends on the curves of this and the following band
            if (GameData.curveShifts[curveCodes[i + 1]] < 0) {
                if (GameData.curveShifts[curveCodes[i]] < 0) {
                    bandLeft = lastRowLeft;
                } else if (GameData.curveShifts[curveCodes[i]] > 0) {
                    bandLeft = lastRowLeft + GameConfig.rowInsets[GameData.terrainKind[terrainCodes[i]]];
                } else {
                    bandLeft = lastRowLeft;
                }
            } else if (GameData.curveShifts[curveCodes[i + 1]] > 0) {
                if (GameData.curveShifts[curveCodes[i]] < 0) {
                    bandLeft = lastRowLeft;
                } else if (GameData.curveShifts[curveCodes[i]] > 0) {
                    bandLeft = lastRowLeft + 2 * GameConfig.rowInsets[GameData.terrainKind[terrainCodes[i]]];
                } else {
                    bandLeft = lastRowLeft;
                }
            } else if (GameData.curveShifts[curveCodes[i]] < 0) {
                bandLeft = lastRowLeft;
            } else if (GameData.curveShifts[curveCodes[i]] > 0) {
                bandLeft = lastRowLeft + 2 * GameConfig.rowInsets[GameData.terrainKind[terrainCodes[i]]];
            } else {
                bandLeft = lastRowLeft + GameConfig.rowInsets[GameData.terrainKind[terrainCodes[i]]];
            }
        }
        // Each check fires when its mark falls between segments 5 and 6 and its flag is still
        // clear. The return allows one effect per call, so earlier checks take priority.
        if (riders[pref.playerUnits[playerIndex]].distance + GameConfig.bandEnds[5] < 0L
                && riders[pref.playerUnits[playerIndex]].distance + GameConfig.bandEnds[6] > 0L && !startBannerPlaced) {
            addEffect(0, bandEndRows[6], 0, 0);
            startBannerPlaced = true;
            playMusic(2);
            return;
        }
        if (riders[pref.playerUnits[playerIndex]].distance + GameConfig.bandEnds[5] < GameData.stageLengths[gameState.stage]
                && riders[pref.playerUnits[playerIndex]].distance + GameConfig.bandEnds[6] > GameData.stageLengths[gameState.stage]
                && !finishBannerPlaced) {
            addEffect(17, bandEndRows[6], 0, 0);
            finishBannerPlaced = true;
            playMusic(2);
            return;
        }
        // Entry 0 holds the sprint count. Sprints start at index 1 and are scaled by 100. sprintIndex is
        // not advanced in this method.
        if (sprintIndex < GameData.sprintTable[gameState.stage][0]
                && riders[pref.playerUnits[playerIndex]].distance + GameConfig.bandEnds[5] < GameData.sprintTable[gameState.stage][sprintIndex + 1] * 100
                && riders[pref.playerUnits[playerIndex]].distance + GameConfig.bandEnds[6] > GameData.sprintTable[gameState.stage][sprintIndex + 1] * 100
                && !sprintBannerPlaced) {
            addEffect(21, bandEndRows[6], 0, 0);
            sprintBannerPlaced = true;
            return;
        }
        // Entries come in pairs after the count, so climb n is read at 2n + 1.
        if (climbIndex < GameData.climbTable[gameState.stage][0]
                && riders[pref.playerUnits[playerIndex]].distance + GameConfig.bandEnds[5] < GameData.climbTable[gameState.stage][2 * climbIndex + 1] * 100
                && riders[pref.playerUnits[playerIndex]].distance + GameConfig.bandEnds[6] > GameData.climbTable[gameState.stage][2 * climbIndex + 1] * 100
                && !climbBannerPlaced) {
            addEffect(22, bandEndRows[6], 0, 0);
            climbBannerPlaced = true;
            return;
        }
        // Random effect for the farthest segment, chosen by its zone
        if (zones[6] == 0 || zones[6] == 3) {
            // nextInt() % 30 ranges over -29..29, and negative rolls match no case. Math.abs after
            // the modulo keeps offsets in 0..29.
            roll = random.nextInt() % 30;
            if ((roll == 0 || roll == 20) && zones[6] != 3) {
                addEffect(1, bandEndRows[6], Math.abs(random.nextInt() % 30), 0);
                return;
            }
            if ((roll == 1 || roll == 21) && zones[6] != 3) {
                addEffect(1, bandEndRows[6], Math.abs(random.nextInt() % 30), 1);
                return;
            }
            if (roll == 2) {
                addEffect(3, bandEndRows[6], Math.abs(random.nextInt() % 30), 0);
                return;
            }
            if (roll == 3) {
                addEffect(3, bandEndRows[6], Math.abs(random.nextInt() % 30), 1);
                return;
            }
            if (roll == 4 || roll == 14) {
                addEffect(6, bandEndRows[6], Math.abs(random.nextInt() % 30), 0);
                return;
            }
            if (roll == 5) {
                addEffect(6, bandEndRows[6], Math.abs(random.nextInt() % 30), 1);
                return;
            }
            if (roll == 10) {
                addEffect(8, bandEndRows[6], Math.abs(random.nextInt() % 30), 0);
                return;
            }
            if (roll == 11 || roll == 15) {
                addEffect(8, bandEndRows[6], Math.abs(random.nextInt() % 30), 1);
                return;
            }
            if (roll == 6 || roll == 7) {
                addEffect(7, bandEndRows[6], Math.abs(random.nextInt() % 30), 0);
                return;
            }
            if (roll == 8 || roll == 9) {
                addEffect(7, bandEndRows[6], Math.abs(random.nextInt() % 30), 1);
                return;
            }
            // Terrains 2 and 3 return here, so later checks apply only to the other terrains.
            if (gameState.terrainAt(riders[pref.playerUnits[playerIndex]].segment) == 3
                    || gameState.terrainAt(riders[pref.playerUnits[playerIndex]].segment) == 2) {
                if (roll > 27) {
                    addEffect(9 + Math.abs(random.nextInt() % 6), bandEndRows[6], Math.abs(random.nextInt() % 5), 0);
                    return;
                }
                if (roll > 25) {
                    addEffect(9+Math.abs(random.nextInt()%6), bandEndRows[6], Math.abs(random.nextInt()%5), 1);
                    return;
                }
                return;
            }
            if (gameState.terrainAt(riders[pref.playerUnits[playerIndex]].segment) != 0
                    && gameState.terrainAt(riders[pref.playerUnits[playerIndex]].segment) != 1) {
                if (roll == 13) {
                    addEffect(20, bandEndRows[6], Math.abs(random.nextInt() % 30) + 22, 0);
                    return;
                }
                if (roll == 12) {
                    addEffect(20, bandEndRows[6], Math.abs(random.nextInt() % 30) + 22, 1);
                    return;
                }
                return;
            }
            if (roll == 13 && !fanBannerPlaced) {
                addEffect(16, bandEndRows[6], 0, 0);
                fanBannerPlaced = true;
                return;
            }
            return;
        }
        if (zones[6] == 1) {
            // The range is -49..49; 46..49 and 41..45 take the two branches below.
            roll = random.nextInt()%50;
            if (roll > 45) {
                addEffect(9+Math.abs(random.nextInt()%6), bandEndRows[6], Math.abs(random.nextInt()%5), 0);
                return;
            }
            if (roll > 40) {
                addEffect(9+Math.abs(random.nextInt()%6), bandEndRows[6], Math.abs(random.nextInt()%5), 1);
                return;
            }
            if (roll == 0 || roll == 10) {
                addEffect(1, bandEndRows[6], 30, 0);
                return;
            }
            if (roll == 1 || roll == 11) {
                addEffect(1, bandEndRows[6], 30, 1);
                return;
            }
            if (roll == 3) {
                addEffect(19, bandEndRows[6], 10, 1);
                return;
            }
            if (roll == 6) {
                addEffect(18, bandEndRows[6], 10, 0);
                return;
            }
            return;
        }
        if (zones[6] != 2) {
            return;
        }
        roll = random.nextInt()%100;
        if (roll > 90) {
            addEffect(9+Math.abs(random.nextInt()%6), bandEndRows[6], Math.abs(random.nextInt()%5), 0);
            return;
        }
        if (roll > 80) {
            addEffect(5, bandEndRows[6], Math.abs(random.nextInt()%5), 1);
            return;
        }
        if (roll == 0 || roll == 10) {
            addEffect(1, bandEndRows[6], 30, 0);
            return;
        }
        if (roll == 1 || roll == 11) {
            addEffect(1, bandEndRows[6], 30, 1);
            return;
        }
        if (roll == 3) {
            addEffect(18, bandEndRows[6], 10, 1);
            return;
        }
        if (roll == 6) {
            addEffect(19, bandEndRows[6], 10, 0);
            return;
        }
        if (roll == 7) {
            addEffect(19, bandEndRows[6], 10, 1);
        }
    }

    public final void updatePlayerState() {
        if (zones[0] == 3) {
            if (climbFoot == 0) {
                if (climbFrame >= 4) {
                    if (climbFrame == 7) {
                        climbFrame = 0;
                    } else if (climbFrame == 6) {
                        ++climbFrame;
                    }
                } else {
                    ++climbFrame;
                }
            } else if (climbFrame >= 7) {
                if (climbFrame == 3) {
                    climbFrame = 0;
                } else if (climbFrame == 2) {
                    ++climbFrame;
                }
            } else {
                ++climbFrame;
            }
        }
        // While the delay runs, roadSign is kept so the request is handled once it reaches zero.
        if (roadSignTicks != 0) {
            --roadSignTicks;
            return;
        }
        // Any value outside 0..3 means no request; -1 marks idle.
        if (roadSign < 0 || roadSign >= 4) {
            roadSign = -1;
            return;
        }
        // inSignedLane is set when the rider is already in the lanes the bend asks for, the ones the
        // other riders were sent to when the request came: lanes 0-1, 0, 5-6 and 6 for codes 0-3.
        switch (roadSign) {
            case 0: {
                if (riders[pref.playerUnits[playerIndex]].lane > 1) break;
                inSignedLane = true;
                break;
            }
            case 1: {
                if (riders[pref.playerUnits[playerIndex]].lane != 0) break;
                inSignedLane = true;
                break;
            }
            case 2: {
                if (riders[pref.playerUnits[playerIndex]].lane < 5) break;
                inSignedLane = true;
                break;
            }
            case 3: {
                if (riders[pref.playerUnits[playerIndex]].lane != 6) break;
                inSignedLane = true;
            }
        }
        if (!inSignedLane) {
            // A rider in the wrong lane pays 375 bonus and runs wide: codes 0 and 1 raise lane up
            // to 6; codes 2 and 3 lower it down to 0.
            riders[pref.playerUnits[playerIndex]].bonus -= 375;
            switch (roadSign) {
                case 0:
                case 1: {
                    if (riders[pref.playerUnits[playerIndex]].lane >= 6) break;
                    riders[pref.playerUnits[playerIndex]].lane++;
                    break;
                }
                case 2: 
                case 3: {
                    if (riders[pref.playerUnits[playerIndex]].lane <= 0) break;
                    riders[pref.playerUnits[playerIndex]].lane--;
                }
            }
            // This centres seven slots below rowWidths[0]: rowWidths[0] 190 and riderWidths 10 give (190 -
            // 70) / 2 = 60, and lane 3 gives 90.
            riders[pref.playerUnits[playerIndex]].laneX = (rowWidths[0] - GameConfig.riderWidths[0] * 7) / 2 + GameConfig.riderWidths[0] * riders[pref.playerUnits[playerIndex]].lane;
        }
        roadSign = -1;
    }

    /**
     * Curve code 4 adds 1, 5 to 8 add 2, 1 subtracts 1, and 2, 3, 9 and 10 subtract 2; others
     * leave it. The offset moves only while speed is positive.
     */
    public final void scrollHills() {
        if (riders[pref.playerUnits[playerIndex]].computeSpeed() > 0) {
            if (curveCodes[curveCodes.length - 1] == 4) {
                layout.hillsX = layout.hillsX + 1;
            } else if (curveCodes[curveCodes.length - 1] == 5 || curveCodes[curveCodes.length - 1] == 7
                    || curveCodes[curveCodes.length - 1] == 6 || curveCodes[curveCodes.length - 1] == 8) {
                layout.hillsX = layout.hillsX + 2;
            } else if (curveCodes[curveCodes.length - 1] == 1) {
                layout.hillsX = layout.hillsX - 1;
            } else if (curveCodes[curveCodes.length - 1] == 2 || curveCodes[curveCodes.length - 1] == 9
                    || curveCodes[curveCodes.length - 1] == 3 || curveCodes[curveCodes.length - 1] == 10) {
                layout.hillsX = layout.hillsX - 2;
            }
            // Java % keeps the sign, so a negative offset stays within minus width to 0.
            layout.hillsX %= this.images[1].getWidth();
        }
    }

    /**
     * This gives the same total as rowCount in buildRoad, with the same skip rule.
     */
    public final void countRows() {
        rowTotal = 0;
        for (int i = 0; i < 7; ++i) {
            if (GameData.terrainKind[terrainCodes[0]] == 2 && GameData.terrainKind[terrainCodes[i]] == 0) continue;
            rowTotal += GameConfig.bandRows[GameData.terrainKind[terrainCodes[i]]][i];
        }
    }

    public final void initStage() {
        // buildRoad indexes entries 0..6, so bandLengths must have at least 7 entries.
        this.curveCodes = new int[GameConfig.bandLengths.length];
        this.terrainCodes = new int[GameConfig.bandLengths.length];
        this.curveSegments = new int[GameConfig.bandLengths.length];
        this.terrainSegments = new int[GameConfig.bandLengths.length];
        this.zones = new int[GameConfig.bandLengths.length];
        this.postX = new Vector();
        this.postRows = new Vector();
        this.postFrames = new Vector();
        this.postKinds = new Vector();
        this.effects = new Vector();
        for (int i = 0; i < this.terrainCodes.length; ++i) {
            this.terrainCodes[i] = 0;
            this.curveCodes[i] = 0;
        }
        // baseHeight keeps this starting value; buildRoad overwrites selectedIndex each call.
        this.layout.selectedIndex = this.canvasHeight - 50 - GameConfig.defaultSpeedA;
        this.baseHeight = this.layout.selectedIndex;
        this.rowCount = 0;
        this.bandEndRows = new int[7];
        for (int i = 0; i < 7; ++i) {
            if (GameData.terrainKind[this.terrainCodes[0]] == 2 && GameData.terrainKind[this.terrainCodes[i]] == 0) {
                this.bandEndRows[i] = 0;
                continue;
            }
            this.rowCount += GameConfig.bandRows[GameData.terrainKind[this.terrainCodes[i]]][i];
            this.bandEndRows[i] = this.rowCount;
        }
        this.rowLefts = new int[this.rowCount];
        this.rowWidths = new int[this.rowCount];
        this.rowBands = new int[this.rowCount];
        this.crankPosition = 8;
        // Clearing these flags lets each one-shot effect in buildRoad fire once per stage.
        this.startBannerPlaced = false;
        this.finishBannerPlaced = false;
        this.sprintBannerPlaced = false;
        this.climbBannerPlaced = false;
        this.fanBannerPlaced = false;
        // The banner, sprint, climb and flag state starts afresh on every stage.
        this.roadSign = -1;
        this.sprintIndex = 0;
        this.climbIndex = 0;
        this.flagPassed = false;
        this.inSignedLane = false;
        this.facing = 1;
        resetCounters();
    }

    /**
     * Allocates the units for this stage. A saved game for playerIndex 0 keeps the pref arrays as
     * stored. A new game for playerIndex 0 rebuilds them with identity order and zero scores.
     * Other indexes never touch those pref arrays.
     */
    public final void initUnits() {

        if (pref.saved && playerIndex == 0) {

            riders = new Unit[riderCount];

            raceOrder = new int[riderCount];


            pointsOrder = new int[riderCount];
            mountainsOrder = new int[riderCount];

            for (int i = 0; i < riderCount; i++) {
                riders[i] = new Unit(i);
            }

            // resta un punto a los stats 1 a 3 de la unidad del jugador



            if (pref.difficulty[playerIndex] > 0) {
                // One level gives stats 1 to 3 a -1. Two or more levels give stats 0 to 3 a
                // further -1, so difficulty 2 leaves stat 0 at -1 and stats 1 to 3 at -2.
                riders[pref.playerUnits[playerIndex]].stats[1] = riders[pref.playerUnits[playerIndex]].stats[1] - 1;
                riders[pref.playerUnits[playerIndex]].stats[2] = riders[pref.playerUnits[playerIndex]].stats[2] - 1;
                riders[pref.playerUnits[playerIndex]].stats[3] = riders[pref.playerUnits[playerIndex]].stats[3] - 1;
            }


            if (pref.difficulty[playerIndex] > 1) {
                // a partir del segundo nivel se resta un punto mas a los stats 0 a 3
                riders[pref.playerUnits[playerIndex]].stats[0] = riders[pref.playerUnits[playerIndex]].stats[0] - 1;
                riders[pref.playerUnits[playerIndex]].stats[1] = riders[pref.playerUnits[playerIndex]].stats[1] - 1;
                riders[pref.playerUnits[playerIndex]].stats[2] = riders[pref.playerUnits[playerIndex]].stats[2] - 1;
                riders[pref.playerUnits[playerIndex]].stats[3] = riders[pref.playerUnits[playerIndex]].stats[3] - 1;
            }
        } else if (playerIndex == 0) {
            riders = new Unit[riderCount];
            raceOrder = new int[riderCount];
            pref.timeRanking = new int[riderCount];
            pointsOrder = new int[riderCount];
            pref.pointsRanking = new int[riderCount];
            mountainsOrder = new int[riderCount];

            pref.mountainsRanking = new int[riderCount];           

            // On a new game, the player's slot goes back to its initial slot before the penalty
            // below uses it.
            pref.playerUnits[playerIndex] = pref.chosenTeam[playerIndex];

            pref.overallTimes = new long[riderCount];
            pref.yellowJersey = new boolean[riderCount];
            pref.greenJersey = new boolean[riderCount];
            pref.polkaDotJersey = new boolean[riderCount];
            pref.overallPoints = new int[riderCount];
            pref.overallMountains = new int[riderCount];
            pref.ranks = new int[riderCount];

            for (int i = 0; i < riderCount; i++) {
                riders[i] = new Unit(i);
                pref.overallTimes[i] = 0;
                pref.timeRanking[i] = i;
                pref.mountainsRanking[i] = i;
                pref.pointsRanking[i] = i;
            }

            // resta un punto a los stats 1 a 3 de la unidad del jugador

            if (pref.difficulty[playerIndex] > 0) {
                riders[pref.playerUnits[playerIndex]].stats[1] = riders[pref.playerUnits[playerIndex]].stats[1] - 1;
                riders[pref.playerUnits[playerIndex]].stats[2] = riders[pref.playerUnits[playerIndex]].stats[2] - 1;
                riders[pref.playerUnits[playerIndex]].stats[3] = riders[pref.playerUnits[playerIndex]].stats[3] - 1;
            }

            if (pref.difficulty[playerIndex] > 1) {
            // a partir del segundo nivel se resta un punto mas a los stats 0 a 3
            riders[pref.playerUnits[playerIndex]].stats[0] = riders[pref.playerUnits[playerIndex]].stats[0] - 1;
            riders[pref.playerUnits[playerIndex]].stats[1] = riders[pref.playerUnits[playerIndex]].stats[1] - 1;
            riders[pref.playerUnits[playerIndex]].stats[2] = riders[pref.playerUnits[playerIndex]].stats[2] - 1;
            riders[pref.playerUnits[playerIndex]].stats[3] = riders[pref.playerUnits[playerIndex]].stats[3] - 1;
            }

        } else {
            pref.playerUnits[playerIndex] = pref.chosenTeam[playerIndex];
            riders = new Unit[riderCount];
            raceOrder = new int[riderCount];
            pointsOrder = new int[riderCount];
            mountainsOrder = new int[riderCount];
            for (int i = 0; i < riderCount; i++) {
                riders[i] = new Unit(i);
            }

            // resta un punto a los stats 1 a 3 de la unidad del jugador
            if (pref.difficulty[playerIndex] > 0) {
                riders[pref.playerUnits[playerIndex]].stats[1] = riders[pref.playerUnits[playerIndex]].stats[1] - 1;
                riders[pref.playerUnits[playerIndex]].stats[2] = riders[pref.playerUnits[playerIndex]].stats[2] - 1;
                riders[pref.playerUnits[playerIndex]].stats[3] = riders[pref.playerUnits[playerIndex]].stats[3] - 1;
            }

            if (pref.difficulty[playerIndex] > 1) {
            // a partir del segundo nivel se resta un punto mas a los stats 0 a 3
            riders[pref.playerUnits[playerIndex]].stats[0] = riders[pref.playerUnits[playerIndex]].stats[0] - 1;
            riders[pref.playerUnits[playerIndex]].stats[1] = riders[pref.playerUnits[playerIndex]].stats[1] - 1;
            riders[pref.playerUnits[playerIndex]].stats[2] = riders[pref.playerUnits[playerIndex]].stats[2] - 1;
            riders[pref.playerUnits[playerIndex]].stats[3] = riders[pref.playerUnits[playerIndex]].stats[3] - 1;
            }
        }
    }

    /**
     * Needs initUnits first. For playerIndex 0, pref.timeRanking, pref.pointsRanking and pref.mountainsRanking
     * must hold at least riderCount entries.
     */
    public final void resetUnits() {

        for (int i = 0; i < riderCount; i++) {


            if (playerIndex == 0) {
                raceOrder[i] = pref.timeRanking[i];
                pointsOrder[i] = pref.pointsRanking[i];
                mountainsOrder[i] = pref.mountainsRanking[i];
            } else {
                raceOrder[i] = i;
            }

            // The lines below address units through raceOrder[i], while the rest of the loop uses
            // riders[i] directly. Lane cycles 0 to 6, so index 15 gets lane 1.
            riders[raceOrder[i]].lane = i % 7;
            riders[raceOrder[i]].segment = -1;

            if (i >= 0 && i < 7) {
                // Each block of 7 positions gets one start offset, less 2000. The first 7 use
                // startOffsets[3] and later blocks use lower indexes. With riderCount 22, the last block
                // holds only position 21.
                riders[raceOrder[i]].distance = GameConfig.startOffsets[3] - 2000;
            }
            if (i >= 7 && i < 14) {
                riders[raceOrder[i]].distance = GameConfig.startOffsets[2] - 2000;
            }
            if (i >= 14 && i < 21) {
                riders[raceOrder[i]].distance = GameConfig.startOffsets[1] - 2000;
            }
            if (i >= 21 && i < 28) {
                riders[raceOrder[i]].distance = GameConfig.startOffsets[0] - 2000;
            }

            // This runs before the stats are reloaded from GameData.unitStats below. baseSpeed
            // therefore keeps stats[0] as initUnits left it, including the difficulty penalties. Moving
            // it after the reload would drop those penalties from the base.
            riders[i].baseSpeed = riders[i].stats[0];



            riders[i].stageTime = 0;
            riders[i].finished = false;

            riders[i].bonus = 0;
            riders[i].energy = 100;
            riders[i].tier = 0;

            riders[i].frame = i % 5;

            riders[i].course = gameState;
            riders[i].surging = false;
            riders[i].easing = false;
            riders[i].nextLaneChange = 0;

            riders[i].nextLaneChange = 0;

            riders[i].energyCheckedAt = 0;
            riders[i].band = 0;


            // ======================================================
            // INICIO DE PARTIDA: REINICIA STATS
            // ======================================================

            for (int stat = 0; stat < riders[i].stats.length; stat++) {
                riders[i].stats[stat] = GameData.unitStats[riders[i].kind][stat];
            }


            // ===============================
            // STATS EXTRA DE LOS RIVALES SEGUN EL MODO
            // ===============================
            if (i != pref.playerUnits[playerIndex]) {

                // The bonuses for each stage type apply only to rivals. The player's own slot is skipped
                // by the check above.
                if (GameData.rivalProfiles[gameState.stageType] == 1) {

                    if (riders[i].kind == 1) {
                        riders[i].stats[0]++;
                        riders[i].stats[1] = riders[i].stats[1] + 2;
                        riders[i].stats[4] = riders[i].stats[4] + 2;
                    } else if (riders[i].kind == 2) {
                        riders[i].stats[2]++;
                        riders[i].stats[4] = riders[i].stats[4] + 1;
                    }

                } else if (GameData.rivalProfiles[gameState.stageType] == 0) {
                    // segun la clase suma stats
                    if (riders[i].kind == 2)
                    {
                        riders[i].stats[0]++;
                    } else if (riders[i].kind == 1) {
                        riders[i].stats[0] = riders[i].stats[0] + 2;
                        riders[i].stats[1] = riders[i].stats[1] + 2;
                        riders[i].stats[2] = riders[i].stats[2] + 2;
                    }
                }
                else if (GameData.rivalProfiles[gameState.stageType] == 3) {

                    if (riders[i].kind == 0) {
                        riders[i].stats[3] = riders[i].stats[3] + 2;
                        riders[i].stats[2] = riders[i].stats[2] + 1;
                        riders[i].stats[1] = riders[i].stats[1] + 1;
                    }
                } else if (GameData.rivalProfiles[gameState.stageType] == 2) {

                    if (riders[i].kind == 0) {
                        riders[i].stats[3]++;
                        riders[i].stats[2]++;
                    }
                    if (riders[i].kind == 2) {
                        riders[i].stats[4]++;
                        riders[i].stats[1] = riders[i].stats[1] + 1;
                        riders[i].stats[2] = riders[i].stats[2] + 1;
                        riders[i].stats[3]++;
                    }
                }

                // After this, upgraded is true only for rivals that received the random upgrade.
                riders[i].upgraded = false;
                // mejora aleatoria con probabilidad 1 de 4; segura para ciertas unidades segun el modo
                int odds = 4;
                if ((GameData.rivalProfiles[gameState.stageType] == 1 && riders[raceOrder[i]].index == 14)
                    || (GameData.rivalProfiles[gameState.stageType] == 2 && riders[raceOrder[i]].index == 13)
                    || (GameData.rivalProfiles[gameState.stageType] == 3 && riders[raceOrder[i]].index == 1)) {
                    odds = 1;
                }

                // nextInt() can be negative, but x % 4 is still 0 exactly for multiples of 4, so
                // the chance stays about 1 in 4. With odds 1, x % 1 is always 0, so the upgrade
                // always happens.
                if (random.nextInt() % odds == 0) {

                    if (riders[i].kind == 0) {

                        riders[i].stats[3]++;
                    } else if (riders[i].kind == 1) {

                        riders[i].stats[1]++;
                    } else if (riders[i].kind == 2) {

                        riders[i].stats[2]++;

                        riders[i].stats[5]++;
                    }
                    riders[i].upgraded = true;
                }
            }
            riders[i].mountainPoints = 0;
            riders[i].points = 0;
        }

        // startRank takes the player's rank as it stands after the reset.
        startRank = riders[pref.playerUnits[playerIndex]].rank;
    }

    public final void resetCounters() {
        energyRefilled = false;
        isDefeated = true;
        scrollOffset = 0;
        option = 0;
    }

    public final void startRace() {

        // countdownStart restarts here, so any time measured from it begins after the units are
        // prepared.
        racing = true;
        for (int i = 0; i < riderCount; i++) {
            riders[i].prepare();
        }

        countdownStart = System.currentTimeMillis();
    }

    /**
     * Bubble sort, putting the largest distance first. The strict comparison keeps ties in their
     * current order. Finished units are skipped when ranks are given, so they keep their old rank and
     * leave a gap in the numbering 1 to riderCount.
     */
    public final void assignRanksByPosition() {
        int n = raceOrder.length;
        while (n > 1) {
            --n;
            for (int j = 0; j < n; ++j) {
                if (riders[raceOrder[j]].distance
                    < riders[raceOrder[j + 1]].distance) {
                    int swap = raceOrder[j];
                    raceOrder[j] = raceOrder[j + 1];
                    raceOrder[j + 1] = swap;
                }
            }
        }
        for (int place = 0; place < riderCount; place++) {

            if (!riders[raceOrder[place]].finished) {

                riders[raceOrder[place]].rank = place + 1;
            }
        }
    }

    /**
     * Sorts by smallest stageTime first, and on equal stageTime the larger distance goes first.
     * Every unit gets a rank, finished ones included.
     */
    public final void assignRanksByTime() {
        int n = raceOrder.length;
        while (n > 1) {

            --n;
            for (int j = 0; j < n; ++j) {
                if (riders[raceOrder[j]].stageTime
                    > riders[raceOrder[j + 1]].stageTime
                    || (riders[raceOrder[j]].stageTime
                    == riders[raceOrder[j + 1]].stageTime
                    && riders[raceOrder[j]].distance
                    < riders[raceOrder[j + 1]].distance)) {
                    int swap = raceOrder[j];
                    raceOrder[j] = raceOrder[j + 1];
                    raceOrder[j + 1] = swap;
                }
            }
        }
        for (int place = 0; place < riderCount; place++) {
            riders[raceOrder[place]].rank = place + 1;
        }
    }

    /**
     * Sorts ascending by the long overallTimes. The swap needs pref.timeRanking to be a permutation of unit
     * indexes.
     */
    public final void sortOverallTimes() {
        int n = pref.timeRanking.length;
        while (n > 1) {
            --n;
            for (int j = 0; j < n; ++j) {
                if (pref.overallTimes[pref.timeRanking[j]] > pref.overallTimes[pref.timeRanking[j + 1]]) {
                    int swap = pref.timeRanking[j];
                    pref.timeRanking[j] = pref.timeRanking[j + 1];
                    pref.timeRanking[j + 1] = swap;
                }
            }
        }
    }

  /**
   * Sorts only the first 6 entries of the row chosen by difficulty[0], ascending. recordTeams and
   * recordNames are swapped alongside recordTimes so each entry stays together.
   */
  public final void sortRecords() {
    int i;
    int j;
    int swap;
    String s;

    i = 6;
    while (i > 1) {
      i--;
      j = 0;

      while (j < i) {

        if (pref.recordTimes[pref.difficulty[0]][j]
          > pref.recordTimes[pref.difficulty[0]][j + 1]) {

          swap = pref.recordTimes[pref.difficulty[0]][j];
          pref.recordTimes[pref.difficulty[0]][j] =
            pref.recordTimes[pref.difficulty[0]][j + 1];

          pref.recordTimes[pref.difficulty[0]][j + 1] = swap;

          swap = pref.recordTeams[pref.difficulty[0]][j];
          pref.recordTeams[pref.difficulty[0]][j] =
            pref.recordTeams[pref.difficulty[0]][j + 1];

          pref.recordTeams[pref.difficulty[0]][j + 1] = swap;

          s = pref.recordNames[pref.difficulty[0]][j];
          pref.recordNames[pref.difficulty[0]][j] =
            pref.recordNames[pref.difficulty[0]][j + 1];

          pref.recordNames[pref.difficulty[0]][j + 1] = s;
        }
        j++;
      }
    }
  }

    /**
     * Orders from the highest points down. sortStageMountains, sortOverallMountains and sortOverallPoints below follow
     * the same pattern with their own key and index array.
     */
    public final void sortStagePoints() {
        int i;
        int j;
        int swap;

        i = pointsOrder.length;
        while (i > 1) {
            i--;
            j = 0;
            while (j < i) {
                if (riders[pointsOrder[j]].points
                    < riders[pointsOrder[j + 1]].points) {
                    swap = pointsOrder[j];
                    pointsOrder[j] = pointsOrder[j + 1];
                    pointsOrder[j + 1] = swap;
                }
                j++;
            }
        }
    }

    public final void sortOverallPoints() {
        int i;
        int j;
        int swap;

        i = pref.pointsRanking.length;
        while (i > 1) {
            i--;
            j = 0;
            while (j < i) {
                if (pref.overallPoints[pref.pointsRanking[j]]
                    < pref.overallPoints[pref.pointsRanking[j + 1]]) {
                    swap = pref.pointsRanking[j];
                    pref.pointsRanking[j] = pref.pointsRanking[j + 1];
                    pref.pointsRanking[j + 1] = swap;
                }
                j++;
            }
        }
    }

    public final void sortStageMountains() {
        int i;
        int j;
        int swap;

        i = mountainsOrder.length;
        while (i > 1) {
            i--;
            j = 0;
            while (j < i) {
                if (riders[mountainsOrder[j]].mountainPoints
                    < riders[mountainsOrder[j + 1]].mountainPoints) {
                    swap = mountainsOrder[j];
                    mountainsOrder[j] = mountainsOrder[j + 1];
                    mountainsOrder[j + 1] = swap;
                }
                j++;
            }
        }
    }

    public final void sortOverallMountains() {
        int i;
        int j;
        int swap;

        i = pref.mountainsRanking.length;
        while (i > 1) {
            i--;
            j = 0;
            while (j < i) {
                if (pref.overallMountains[pref.mountainsRanking[j]]
                    < pref.overallMountains[pref.mountainsRanking[j + 1]]) {
                    swap = pref.mountainsRanking[j];
                    pref.mountainsRanking[j] = pref.mountainsRanking[j + 1];
                    pref.mountainsRanking[j + 1] = swap;
                }
                j++;
            }
        }
    }

    /**
     * The tier comes from how far computeSpeed() exceeds baseSpeed. With baseSpeed 10, tierLimit 3
     * and tierBonus 2: speed 16 or more gives tier 3, 14 to 15 gives tier 2, 11 to 13 gives tier
     * 1, and 10 or less gives tier 0. Energy is lost or recovered only when distance is more than
     * 1000 past energyCheckedAt. energyCheckedAt then jumps to distance, so any excess is not carried over.
     */
    public final void updateUnit(int rider) {
        // el tier depende de cuanto supera la potencia al valor base;
        // cada kilometro se aplica danio (tier > 0) o recuperacion (tier 0)
        if (riders[rider].computeSpeed() > riders[rider].baseSpeed
            + GameData.tierLimit[gameState.segmentFor(riders[rider].segment)]
            + GameData.tierBonus[gameState.segmentFor(riders[rider].segment)]) {
            riders[rider].tier = 3;
            if (riders[rider].distance - riders[rider].energyCheckedAt > 1000) {
                riders[rider].loseEnergy(gameState.stageType);
                riders[rider].energyCheckedAt = riders[rider].distance;
            }
        } else if (riders[rider].computeSpeed() > riders[rider].baseSpeed
            + GameData.tierLimit[gameState.segmentFor(riders[rider].segment)]) {
            riders[rider].tier = 2;
            if (riders[rider].distance - riders[rider].energyCheckedAt > 1000) {
                riders[rider].loseEnergy(gameState.stageType);
                riders[rider].energyCheckedAt = riders[rider].distance;
            }
        } else if (riders[rider].computeSpeed() > riders[rider].baseSpeed) {
            riders[rider].tier = 1;
            if (riders[rider].distance - riders[rider].energyCheckedAt > 1000) {
                riders[rider].loseEnergy(gameState.stageType);
                riders[rider].energyCheckedAt = riders[rider].distance;
            }
        } else {
            riders[rider].tier = 0;
            if (riders[rider].distance - riders[rider].energyCheckedAt > 1000) {
                riders[rider].recoverEnergy();
                riders[rider].energyCheckedAt = riders[rider].distance;
            }
        }


        // sin moral y cerca del limite del stat: pierde bonus
        if (riders[rider].energy == 0) {
            // With no energy, the unit loses 24 bonus once speed is within 4 of the stat picked by
            // terrainCodes[0]. For a stat of 20, that means speed 17 or more.
            if (riders[rider].computeSpeed() > riders[rider].stats[terrainCodes[0]] - 4) {
                spendBonus(rider, 24);
            }
        }
        // la unidad del jugador con bonus lo va gastando
        if (riders[pref.playerUnits[playerIndex]].bonus > 0) {
            // This drains the player's unit on every call, whatever rider is, as long as its bonus is
            // above zero.
            spendBonus(pref.playerUnits[playerIndex], GameData.bonusDrain[terrainCodes[0]]);
        }

        // With zones[0] equal to 2, units in lane 5 or above get full energy on every update, and
        // energyRefilled is raised.
        if (riders[rider].lane >= 5) {
            if (zones[0] == 2)
            {
                riders[rider].energy = 100;
                energyRefilled = true;
            }
        }
    }

    public final void speedUp(int rider, int incr) {
        // The change is all or nothing. If it would push speed past the segment's upper limit,
        // baseSpeed stays as it is.
        if (riders[rider].computeSpeed() + incr <= GameData.upperLimit[gameState.segmentFor(riders[rider].segment)]) {

            riders[rider].baseSpeed = riders[rider].baseSpeed + incr;
        }
    }

    public final void slowDown(int rider, int decr) {
        // This mirrors speedUp against the segment's lower limit.
        if (riders[rider].computeSpeed() - decr >= GameData.lowerLimit[gameState.segmentFor(riders[rider].segment)]) {
            riders[rider].baseSpeed = riders[rider].baseSpeed - decr;
        }

    }

    public final void addBonus(int rider, int amount) {
        // cada 25 puntos de bonus equivalen a 1 punto de offset
        if (riders[rider].baseSpeed + ((amount + riders[rider].bonus) / 25)
            <= GameData.upperLimit[gameState.segmentFor(riders[rider].segment)]) {
            riders[rider].bonus += amount;
        }
    }

    public final void spendBonus(int rider, int amount) {

        // The spend is allowed while the result stays at zero or above. Java division truncates
        // toward zero, so a small overdraw still passes: baseSpeed 0, bonus 10 and amount 24 give (10
        // - 24) / 25 = 0, which is above -1, and bonus becomes -14.
        if (riders[rider].baseSpeed
            + ((riders[rider].bonus - amount) / 25) > -1) {

            riders[rider].bonus -= amount;
        }
    }
}
