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

public class TDFCanvas extends FullCanvas implements Runnable {
    public String mgFieldValue = "";
    public boolean mgFieldSet = false;
    private int helpScrollY;
    private int idTopLeft;
    private int idTopRight;
    private int creditsScrollY;
    private int idBottomRight;
    private int fifthBlockY;
    private int firstBlockY;
    private int bottomY;
    private int headerOffset;
    private int topY;
    private TDFMidlet midlet;
    public String statusText = "";
    private int screenState = 0;

    // Soft key icons: each entry is an icon frame index
    private Vector items;
    private int leftSoftKeyId;
    private int centerKeyId;
    private int rightSoftKeyId;
    private int fireKeyId;
    private int musicKeyId;
    public int currentIndex;
    private int leftSlot = -1;
    private int rightSlot = -1;
    public static int defaultCount = GameConfig.spriteRects[17][3];
    private int hideMargin = 3;
    private int fps = 5;
    private boolean dirty3 = false;
    public int selectedSlot = 1;
    public int score;
    public int coins;
    public int energy;
    public int ammo;
    private int enemyX = 0;
    private int enemyY = 0;
    private int count = 0;
    private int altCount = 0;
    private int stateTimer = 0;
    private int stateTimer3 = 0;
    public static int fontIndex = GameData.defaultFont;
    public int bonusCount;
    private Image[] iconImages;
    private Image[] images;
    private int loadProgress = 0;
    private int loadTotal = GameConfig.imageNames.length + 1;
    private long startTime = System.currentTimeMillis();
    private long lastFrameTime = System.currentTimeMillis();
    private long lastTickTime = startTime;
    private long elapsedTime = 0L;
    private long lastUpdateTime = startTime;
    private boolean active = true;
    private boolean waiting = false;
    public Thread gatherThread;
    public boolean running = true;
    private int curFrame = 0;
    public int timeLimit = 2000;
    public int timeLeft = timeLimit;
    private int lastKeyTime = -10000;
    public int canvasWidth;
    public int canvasHeight;
    public boolean dirty;
    public boolean isSelling;
    public long pauseTime;
    public GameConfig layout = new GameConfig();
    public int rowHeight = 22;
    public GameState gameState;
    public boolean isActive = false;
    public Unit[] units;
    public int[] unitX;
    public int[] unitY;
    public int[] unitType;
    public boolean autoplay = false;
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
    public int cursorX;
    public int cursorY;
    public int boxY;
    public int baseY;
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
    public int[] selection = {0, 0};
    public int cursorSlot;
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
    public int highScore;
    public int rank;
    public int rankCount;
    public String playerName;
    public int scoreX;
    public int scoreY;
    public boolean newRecord;
    public boolean recordShown;
    public int bonusPhase;
    public long stageStartTime;
    public int tipIndex;
    public int actionTicks;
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

    /**
     * Builds the soft-key table before reading the optional MG field property, then positions the
     * bottom panel. The worker thread is created here but not started.
     */
    public TDFCanvas(TDFMidlet midlet) {
        this.midlet = midlet;
        pref = midlet.pref;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // Must exist before initState(), which clears and refills it.
        items = new Vector();
        initState();
        // The property names a second property; a non-empty value switches to the alternate field set
        String appProperty;
        if ((appProperty = midlet.getAppProperty("EXL_MG_FIELD")) != null && !appProperty.equals("")) {
            mgFieldValue = midlet.getAppProperty(appProperty);
            if (mgFieldValue != null && !mgFieldValue.equals("")) {
                mgFieldSet = true;
                layout.fieldNames = layout.fieldNames2;
            }
        }
        gatherThread = new Thread(this);
        // Centres a 210-pixel-wide panel: on a 320-wide canvas, panelX = (320 - 210) / 2 = 55.
        layout.panelX = (canvasWidth - 210) / 2;
        // Panel is 50 pixels tall with a 3-pixel bottom margin: on a 240-high canvas, panelY = 240
        // - 50 - 3 = 187.
        layout.panelY = canvasHeight - 50 - 3;
    }

    /**
     * Losing the display always pauses the game, and regaining it re-enters the gameplay screen.
     */
    public void hideNotify() {
        pauseGame();
    }

    public void showNotify() {
        enterGameplayScreen();
    }

    /**
     * Returns the entry's position in items, which callers use as its id. A positive fontId adds
     * 1000 per font step: spriteIndex 3 with fontId 2 is stored as 2003.
     */
    public final int addEntry(int spriteIndex, int fontId) {
        if (fontId > 0) {
            spriteIndex += 1000 * fontId;
        }
        items.addElement(new Integer(spriteIndex));
        return items.size() - 1;
    }

    // Slot 0 is the left soft key, slot 2 the right one
    public final void setSlot(short slot, int itemId) {
        switch (slot) {
            case 0:
                leftSlot = itemId;
                return;
            // Slot 1 is accepted but never stored, so only the left and right slots are ever
            // drawn.
            case 1:
                return;
            case 2:
                rightSlot = itemId;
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
     * strip left by frame * frameWidth so only that frame shows. With a 100-pixel strip, frame 3
     * in the left slot is drawn at x = 2 - 60 = -58 and clipped to x 2..22.
     */
    private void drawSlots(Graphics g) {
        if (rightSlot != -1) {
            currentIndex = ((Integer) items.elementAt(rightSlot)).intValue();
            
            // The right icon sits 2 pixels in from the right and bottom edges.
            g.setClip(getWidth() - iconImages[0].getWidth() / 5 - 2, getHeight() - iconImages[0].getHeight() - 2,
                iconImages[0].getWidth() / 5, iconImages[0].getHeight());
            
            g.drawImage(iconImages[0], getWidth() - iconImages[0].getWidth() / 5 -
                iconImages[0].getWidth() / 5 * currentIndex - 2, getHeight() - iconImages[0].getHeight() - 2,
                Graphics.TOP | Graphics.LEFT);
        }
        if (leftSlot != -1) {
            currentIndex = ((Integer) items.elementAt(leftSlot)).intValue();
            
            g.setClip(2, getHeight() - iconImages[0].getHeight() -
                2, iconImages[0].getWidth() / 5, iconImages[0].getHeight());
            
            g.drawImage(iconImages[0], 2 - iconImages[0].getWidth() / 5 * currentIndex,
                getHeight() - iconImages[0].getHeight() - 2, Graphics.TOP | Graphics.LEFT);
        }

        // Restores the full-screen clip so later drawing is not cut to the last icon.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Ids are handed out in addEntry order, so they come out as 0..4 and equal the strip frame
     * numbers.
     */
    public final void initState() {
        int i = 0;
        // Slots hold positions in items, so they are cleared before items is emptied. Otherwise
        // drawSlots could look up ids that no longer exist.
        resetSlots();
        items.setSize(i);

        leftSoftKeyId = addEntry(0, 0);
        centerKeyId = addEntry(1, 0);
        rightSoftKeyId = addEntry(2, 0);
        fireKeyId = addEntry(3, 0);
        musicKeyId = addEntry(4, 0);

        updateSlots();
    }

    /**
     * The checks run in order and setSlot overwrites. For states 4 and 5, dirty3 replaces the
     * empty left slot with rightSoftKeyId while the right slot keeps centerKeyId.
     */
    public final void updateSlots() {
        resetSlots();

        if (this.screenState == 1 || this.screenState == 2 || this.screenState == 3) {
            setSlot((short) 2, fireKeyId);
        }

        if (this.screenState == 4 || this.screenState == 5 || this.screenState == 7 || this.screenState == 6
                || this.screenState == 12 || this.screenState == 13 || this.screenState == 10
                || this.screenState == 16) {
            setSlot((short) 2, centerKeyId);
        }

        if (this.screenState == 6 || this.screenState == 7) {
            setSlot((short) 0, leftSoftKeyId);
        }

        if (this.screenState == 14) {
            if (this.active) {
                setSlot((short) 2, centerKeyId);
            } else {
                setSlot((short) 0, musicKeyId);
            }
        }

        // The id placed in a slot picks the icon frame, not the key position, so rightSoftKeyId
        // can show in slot 0.
        if (this.screenState == 10 || this.screenState == 8 || this.screenState == 13 || this.screenState == 16
                || this.screenState == 12 || (this.screenState == 4 || this.screenState == 5) && this.dirty3
                || this.screenState >= 32 && this.screenState <= 34) {
            setSlot((short) 0, rightSoftKeyId);
        }

        if (this.screenState == 9) {
            setSlot((short) 0, leftSoftKeyId);
            setSlot((short) 2, fireKeyId);
        }

        if (this.screenState >= 21 && this.screenState <= 26) {
            setSlot((short) 2, centerKeyId);
            setSlot((short) 0, rightSoftKeyId);
        }

        if (this.screenState == 27) {
            // The confirm icon appears only on the second cursor slot or when the highlighted
            // choice is already the stored character.
            if (this.cursorSlot == 1 || this.selection[0] == this.pref.selectedCharacter) {
                setSlot((short) 2, centerKeyId);
            }
            setSlot((short) 0, rightSoftKeyId);
        }

        if (this.screenState == 28 || this.screenState == 29) {
            setSlot((short) 2, centerKeyId);
            setSlot((short) 0, rightSoftKeyId);
        }

        if (this.screenState == 30) {
            if (this.cursorSlot == 0 && this.pref.selectedCharacter != 21) {
                setSlot((short) 2, fireKeyId);
            } else {
                setSlot((short) 0, leftSoftKeyId);
            }
        }

        if (this.screenState == 31 || this.screenState == 15) {
            setSlot((short) 2, fireKeyId);
            setSlot((short) 0, rightSoftKeyId);
        }
    }

    /**
     * keyCode is compared against the table ids 0..4, not device key codes. The ids are distinct,
     * so at most one branch group matches.
     */
    public final void handleKey(int keyCode) {
        if (keyCode == centerKeyId) {
            if (this.screenState == 29) {
                confirmSelection();
                return;
            }
            // Outside state 29, the centre icon behaves like the 5 key.
            keyPressed(KEY_NUM5);
        }

        if (keyCode == leftSoftKeyId) {
            if (this.screenState == 30) {
                if (this.pref.selectedCharacter == 21 && this.cursorSlot == 0) {
                    this.midlet.pref.hintsEnabled = false;
                }
                this.autoplay = false;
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

        if (keyCode == rightSoftKeyId) {
            if (this.screenState == 16 || this.screenState == 4 || this.screenState == 5) {
                this.pref.save();
                setState(10);
            } else if ((this.screenState >= 32 && this.screenState <= 34)
                    || (this.screenState >= 21 && this.screenState <= 26) || this.screenState == 27) {
                this.pref.save();
                setState(6);
                this.autoplay = false;
            } else if (this.screenState == 10 || this.screenState == 8 || this.screenState == 12
                    || this.screenState == 13) {
                setState(6);
            } else if (this.screenState == 15) {
                setState(31);
                // Arms a countdown for state 31.
                this.actionTicks = 4;
            } else if (this.screenState == 28) {
                setState(13);
            } else if (this.screenState == 31) {
                // With actionTicks set to 4, four presses count it down to 0 and the fifth press
                // moves to state 9.
                if (this.actionTicks == 0) {
                    setState(9);
                } else {
                    this.actionTicks--;
                }
            }
        }

        if (keyCode == fireKeyId) {
            if (this.screenState == 1 || this.screenState == 2 || this.screenState == 3) {
                advanceState();
                return;
            }
            if (this.screenState == 30) {
                this.autoplay = false;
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

        if (keyCode == musicKeyId && this.screenState == 14) {
            this.active = true;
            // Stores the inverse of the current sound setting as option 1. active turns true,
            // which switches state 14 from the music icon to the centre icon.
            this.layout.optionValues[1] = boolToInt(!this.midlet.pref.soundEnabled);
            updateSlots();
        }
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
    public final void loadSpriteImages() {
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
        loadLevelImages(0, 4);
    }

    /**
     * Index 1 comes from a separate path first and is skipped in the loop. That extra
     * repaintAndWait() step is why loadTotal starts at imageNames.length + 1.
     */
    public final void loadImages() {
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
     * Shows state 0 while loading, then switches to phaseId. Set 1 stops music first.
     */
    public final void loadLevelImages(int imageSetId, int phaseId) {
        if (imageSetId == 1) {
            stopMusic();
        }
        setState(0);
        // Drops the previous set and requests a collection before allocating the new one, so both
        // sets need not fit in the heap at once.
        if (this.images != null) {
            for (int idx2 = 0; idx2 < this.images.length; idx2++) {
                this.images[idx2] = null;
            }
        }
        System.gc();
        this.loadTotal = GameConfig.sceneImages[imageSetId].length;
        this.loadProgress = 0;
        try {
            this.images = new Image[GameConfig.sceneImages[imageSetId].length];
            for (int idx3 = 0; idx3 < GameConfig.sceneImages[imageSetId].length; idx3++) {
                if (GameConfig.sceneImages[imageSetId][idx3] != "") {
                    this.images[idx3] = Image.createImage("/images/320x240/" + GameConfig.sceneImages[imageSetId][idx3]);
                } else if (imageSetId == 1) {
                    if (idx3 == 1) {
                        // Set 1 fills its empty names itself. Slot 1 shows the stage image, and
                        // the final stage uses labelNames[4] instead of the levelOrder entry.
                        if (gameState.stage == GameData.levelNames.length - 1) {
                            this.images[idx3] = Image.createImage("/images/320x240/" + GameData.labelNames[4] + ".png");
                        } else {
                            this.images[idx3] = Image.createImage("/images/320x240/" + GameData.labelNames[GameData.levelOrder[gameState.stage]] + ".png");
                        }
                    } else if (idx3 == 48 || idx3 == 8 || idx3 == 6 || idx3 == 27 || idx3 == 29 || idx3 == 31 || idx3 == 33 || idx3 == 35 || idx3 == 37) {
                        // These frames are built from the image listed just before them
                        this.images[idx3] = ImageLoader.loadImage("/images/320x240/" + GameConfig.sceneImages[imageSetId][idx3 - 1]);
                    } else if (idx3 == 56) {
                        // Frame 56 is frame 55 rotated 90 degrees, so it relies on 55 having
                        // loaded earlier in this same loop.
                        this.images[idx3] = Image.createImage(this.images[55], 0, 0, this.images[55].getWidth(), this.images[55].getHeight(), Sprite.TRANS_ROT90);
                    }
                }
                repaintAndWait();
            }
        } catch (Exception e) { e.printStackTrace(); }
        // Reached even after an exception, which leaves the rest of images null.
        setState(phaseId);
    }
}
