package tdf;

import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import unnamed.GameState;
import unnamed.Unit;
import unnamed.GameData;
import unnamed.GameConfig;

public class TDFCanvas extends FullCanvas implements Runnable {

	// Graphics
	private Image[] images;
	private Image[] iconImages;
	public int speed = 1;
	public int frameDelay = 2000;
	public int countdown = frameDelay;
	private boolean paused = false;

	private boolean dirty3 = false;
	private boolean active = true;
	private int screenState = 0;
	public long lastKeyTime;
	public boolean dirty;
	public boolean downHeld;
	
	// Canvas information
	public int canvasHeight;
	public int canvasWidth;
	
	public int anchorY;
	public int stepCount;
	private int killCount = 0;
	private long startTime2 = System.currentTimeMillis();
	private Vector   items;

	public int ammo;
	public int highScore;
	public int score;
	public int hoverIndex;
	public int coins;
	public int energy;

	// Layout stuff
	public GameConfig layout = new GameConfig();
	public int rowHeight = 22;
	public int bonusCount;
	public int cursorColumn = 0;
	
	public int playerIndex;
	public Random random = new Random();
	
	public GameState gameState;
	public Unit players[];

	private int cursorIndex = 0;
	private int scrollOffset = 0;
	private int comboTimer = 0;
	private int comboCount = 0;
	
	public int laneOrder[];
	public int orderIndices[];
	public int history[];
	
	// Text 
	public String caption;
	public String message = "";
	
	private int padding = 3;
	private int frameLimit = 5;
	public int focusX;
	public int action;
	/**
	 * Menu row height is taken from the height of sprite 17 when the class loads.
	 */
	public static int defaultCount = GameConfig.spriteRects[17][3];
	public int cursorX2;
	public int barTop;
	public int barLeft;
	public int barBottom;
	public int barRight;
	
	// Misc
	public TDFPref prefs;
	private TDFMidlet midlet;
	public String statusText = "";
	
	public static int fontIndex = GameData.fontBody;
		
	public final void markStarted() {
		// Only the first call records the time; later calls keep the original timestamp.
		if (!dirty) {
			dirty = true;
			lastKeyTime = System.currentTimeMillis();
		}
	}
	
	public final void markFinished() {
		if (!downHeld) {
			downHeld = true;
			lastKeyTime = System.currentTimeMillis();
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
				player = Manager.createPlayer(midiStream, "audio/midi");
				player.addPlayerListener(new PlayerListener() {
					public final void playerUpdate(Player player, String event, Object eventData) {
						if (TDFMidlet.instance.pref.soundOn) {
							try {
								statusText = statusText+"a";

								// Playback pauses when the device is taken away and resumes when
								// it returns, but only while sound is enabled.
								if (event.equals("deviceUnavailable")) {
									player.stop();
								} else if (event.equals("deviceAvailable")) {
									player.start();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				player.realize();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// Track 0 loops without end (-1). The others play once.
				if (number == 0)
					player.setLoopCount(-1);
				else
					player.setLoopCount(1);
				player.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public final void stopMusic() {
		try {
			if (player != null) {
				player.stop();
				try {
					// Deallocation failures are caught separately so the reference is still
					// cleared. This makes repeated calls no-ops.
					player.deallocate();
				} catch (Exception e) {
					e.printStackTrace();
				}
				player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public InputStream midiStream;
	public Player player;

	// Text & strings
	public static String[] labels = new String[110];

	public final void markReady() {
		active = true;
		updateSlots();
	}

	public final void onEnter() {
		// Music starts only when active and the screen is outside the listed states. The slots are
		// refreshed either way.
		if (active && !(screenState == 14 || screenState == 0 ||screenState == 1 || screenState==3|| screenState==4 || (screenState == 2) || screenState==5)) {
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
			max = Math.max(max, midlet.font[fontIndex].measureWidth(labels[ids[i]]));
		return max;
	}

	/**
	 * Returns a width, not a height: the widest label or the two corner widths, whichever is
	 * larger, rounded up so the middle is a whole number of edge tiles.
	 */
	private int menuHeight(int[] ids) {
		int max;
		int textWidth = maxTextWidth(ids);
		max = Math.max(GameConfig.spriteRects[4][2] + GameConfig.spriteRects[5][2], textWidth);
		int j = max - (GameConfig.spriteRects[4][2] + GameConfig.spriteRects[5][2]);
		int i = 0;
		if (GameConfig.spriteRects[2][2] != 0)
			i = j / GameConfig.spriteRects[2][2] + boolToInt((j % GameConfig.spriteRects[2][2]) != 0);
		return i * GameConfig.spriteRects[2][2] + GameConfig.spriteRects[4][2] + GameConfig.spriteRects[5][2];
	}

	private static void drawFrame(Graphics graphics, Image img, int x, int y, int width, int count) {
			// Total height is one defaultCount-high row per item plus the top and bottom corner
			// heights.
			int height = count * defaultCount + GameConfig.spriteRects[4][3] + GameConfig.spriteRects[6][3];
			// Integer division drops any partial tile. The extra pieces drawn against the right
			// corner cover the remaining gap.
			int deco = (width - GameConfig.spriteRects[4][2] - GameConfig.spriteRects[5][2]) / GameConfig.spriteRects[2][2];
			for (int i = 0; i < count; i++) {
				for (int j = 0; j < deco; j++)
					drawSprite(graphics, img, GameConfig.spriteRects[14], x + GameConfig.spriteRects[4][2] + j * GameConfig.spriteRects[14][2], y + GameConfig.spriteRects[4][3] + i * GameConfig.spriteRects[14][3]);

				drawSprite(graphics, img, GameConfig.spriteRects[14], (x + width -
					GameConfig.spriteRects[1][2] - GameConfig.spriteRects[14][2]), y + GameConfig.spriteRects[4][3] + i * GameConfig.spriteRects[14][3]);
			}

			for (int i = 0; i < count; i++) {
				drawSprite(graphics, img, GameConfig.spriteRects[0], x, y + GameConfig.spriteRects[4][3] + i * GameConfig.spriteRects[0][3]);
				drawSprite(graphics, img, GameConfig.spriteRects[1], (x + width - GameConfig.spriteRects[1][2]), y + GameConfig.spriteRects[5][3] + i * GameConfig.spriteRects[1][3]);
			}

			for (int i = 0; i < deco; i++) {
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

	private void drawMenu(Graphics graphics, Image imgSrc, int[] itemsRef, int top, int selected,int level) {
			// The frame width is kept in energy and reused for centring the highlight below.
			energy = menuHeight(itemsRef);
			graphics.setClip(0, 0, getWidth(), getHeight());
			drawFrame(graphics, imgSrc, (getWidth() - energy) / 2, top, energy, itemsRef.length);
			for (int i = 0; i < itemsRef.length; i++) {
				int fontId;
				if (i == selected) {
					if (level == 0) {
						graphics.setClip(0, 0, this.getWidth(), this.getHeight());
						graphics.setColor(GameConfig.ROAD_COLOR);
						graphics.fillRect((getWidth() - this.energy) / 2 + GameConfig.spriteRects[4][2], top + defaultCount * i + GameConfig.spriteRects[4][3], this.energy - GameConfig.spriteRects[4][2] - GameConfig.spriteRects[5][2], defaultCount);
						graphics.setColor(GameConfig.SHADOW_COLOR);
						graphics.drawLine(((this.getWidth() - this.energy) / 2 + GameConfig.spriteRects[4][2]), top + defaultCount * i + GameConfig.spriteRects[4][3], ((this.getWidth() - this.energy) / 2 + GameConfig.spriteRects[4][2]) + this.energy - (GameConfig.spriteRects[4][2] + GameConfig.spriteRects[5][2]) - 1, top + defaultCount * i + GameConfig.spriteRects[4][3]);
						graphics.drawLine(((this.getWidth() - this.energy) / 2 + GameConfig.spriteRects[4][2]), top + defaultCount * i + GameConfig.spriteRects[4][3] + defaultCount, ((this.getWidth() - this.energy) / 2 + GameConfig.spriteRects[4][2]) + this.energy - (GameConfig.spriteRects[4][2] + GameConfig.spriteRects[5][2]) - 1, top + defaultCount * i + GameConfig.spriteRects[4][3] + defaultCount);
					} else if (level == 1) {
						drawSprite(graphics, iconImages[1], GameConfig.spriteRects[15], (getWidth() - energy) / 2, top + defaultCount * i + GameConfig.spriteRects[4][3]);
						for (int j = 0; j <= energy - GameConfig.spriteRects[15][2] - GameConfig.spriteRects[16][2]; j += GameConfig.spriteRects[17][2])
							drawSprite(graphics, iconImages[1], GameConfig.spriteRects[17], j + (getWidth() - energy) / 2 + GameConfig.spriteRects[15][2], top + defaultCount * i + GameConfig.spriteRects[4][3]);

						drawSprite(graphics, iconImages[1], GameConfig.spriteRects[16], (getWidth() - (getWidth() - energy) / 2 - GameConfig.spriteRects[16][2]), top + defaultCount * i + GameConfig.spriteRects[4][3]);
					}					

					fontId = GameData.fontHighlight;
				} else {
					fontId = GameData.fontNormal;
				}

				// fontIndex is static, so it stays set to the last item's font after the menu is
				// drawn.
				fontIndex = fontId;
				// On screen 14 the second item also shows the sound on/off label.
				if (screenState == 14 && active && !paused && i == 1) {
					if (TDFMidlet.instance.pref.soundOn)
						midlet.font[fontIndex].drawText(graphics, getWidth() / 2, top +
								defaultCount * i + (defaultCount -
									midlet.font[fontIndex].lineHeight) / 2 + GameConfig.spriteRects[4][3], labels[(itemsRef[i])] + " : " + labels[3]);
					else
						midlet.font[fontIndex].drawText(graphics, getWidth() / 2, top +
								defaultCount * i + (defaultCount -
									midlet.font[fontIndex].lineHeight) / 2 + GameConfig.spriteRects[4][3], labels[(itemsRef[i])] + " : " + labels[4]);
					

				} else {
					midlet.font[fontIndex].drawText(graphics, getWidth() / 2, top +
						defaultCount * i + (defaultCount -
							midlet.font[fontIndex].lineHeight) / 2 + GameConfig.spriteRects[4][3], labels[(itemsRef[i])]);
				}
			}
		}

	private int drawHeader(Graphics g, String s, int y) {
			fontIndex = GameData.fontTitle;
			return drawWrappedText(g, s, y);
	}

	private int drawWrappedText(Graphics g, String s, int y) {
			// The line count is kept in ammo. The returned height adds padding above and below: 3
			// lines of 12 px with padding 3 gives 42.
			ammo = midlet.font[fontIndex].measureLines(getWidth(), s);
			midlet.font[fontIndex].drawWrapped(
				g,
				getWidth() >> 1,
				y + padding, getWidth(), 1, ammo, s, true);
			g.setClip(0, 0, getWidth(), getHeight());
			return midlet.font[fontIndex].lineHeight * ammo + 2 * padding;
	}
	
	private void initScroll(int state, int id) {
			comboCount = midlet.font[GameData.fontHighlight]
					.measureLines(this.getWidth() - 2 * frameLimit, labels[(id)]);
			killCount = state;
			// Number of whole lines that fit in the given height: 100 px at 12 px per line gives
			// 8.
			comboTimer = (killCount - 1) / midlet.font[GameData.fontHighlight].lineHeight;
			scrollOffset = 1;
			cursorIndex = comboTimer;
	}

	private void drawScrollBar(Graphics graphics, int list, int id, final int lineOffset, int total, int lines, int lines2) {
		coins = (canvasHeight - images[0].getHeight() - 30);
		graphics.setClip(0, 0, canvasWidth, canvasHeight);
		graphics.setColor(0x00FFFFFF);
		graphics.fillRect(0, images[0].getHeight() + score + padding, canvasWidth, coins - padding * 2);
		graphics.setColor(0x00000000);
		graphics.drawRect(0, images[0].getHeight() + score + padding, canvasWidth - 1, coins - padding * 2);
		coins = list;
		midlet.font[fontIndex].drawWrapped(graphics, frameLimit, images[0].getHeight() + score + padding,
			getWidth() - frameLimit - GameConfig.spriteRects[10][3] - padding, lineOffset,total, labels[id], false);
		// Restores the track height that the scroll bar below is sized from.
		coins = (canvasHeight - images[0].getHeight() - 30);
		if (lines2 > lines) {
			graphics.setClip(0, 0, getWidth(), getHeight());
			graphics.setColor(GameConfig.SHADOW_COLOR);
			graphics.drawLine(getWidth() - GameConfig.spriteRects[10][2] / 2 - 2,
					images[0].getHeight() + this.score + this.padding, getWidth() - GameConfig.spriteRects[10][2] / 2 - 2,
							images[0].getHeight() + this.score - this.padding + coins - 1);
			graphics.setColor(GameConfig.SHADOW_COLOR);
			graphics.fillRect(getWidth() - GameConfig.spriteRects[10][2] / 2 - 3,
					images[0].getHeight() + this.score + this.padding + GameConfig.spriteRects[10][3] +
							(coins - 2 * GameConfig.spriteRects[10][3] - 2 * this.padding) * ((lineOffset - 1) * 100 / (lines2 - lines + 1)) / 100, 3,
					Math.max(1, (coins - 2 * GameConfig.spriteRects[10][3] - 2 * this.padding) / (lines2 - lines + 1)));
			graphics.setClip(getWidth() - GameConfig.spriteRects[10][2] - 1, images[0].getHeight() + this.score +
				this.padding, GameConfig.spriteRects[10][2],
					GameConfig.spriteRects[10][3]);
			graphics.drawImage(iconImages[1], getWidth() - GameConfig.spriteRects[10][2] - GameConfig.spriteRects[10][0] - 1,
				images[0].getHeight() + this.score + this.padding - GameConfig.spriteRects[10][1], Graphics.TOP
					| Graphics.LEFT);
			graphics.setClip(getWidth() - GameConfig.spriteRects[11][2] - 1, images[0].getHeight() + this.score
				- this.padding + coins - GameConfig.spriteRects[11][3], GameConfig.spriteRects[11][2],
					GameConfig.spriteRects[11][3]);
			graphics.drawImage(iconImages[1], getWidth() - GameConfig.spriteRects[11][2] - GameConfig.spriteRects[11][0] - 1,
					images[0].getHeight() + this.score - this.padding + coins - GameConfig.spriteRects[11][3]
							- GameConfig.spriteRects[11][1], Graphics.TOP | Graphics.LEFT);
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
	}	

	private void drawLoading(Graphics g,String msg) {
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		
        g.drawImage(iconImages[3], this.getWidth()/2, (this.getHeight()-iconImages[3].getHeight())/2, Graphics.TOP|Graphics.HCENTER);
        g.setClip(0, 0, getWidth(), getHeight());        
		// 17 is Graphics.HCENTER | Graphics.TOP.
		g.drawImage(images[0], getWidth() / 2, 0, 17);
		this.fontIndex = GameData.fontNormal;
        TDFMidlet.instance.font[fontIndex].drawCentered(g, this.canvasWidth - 20, 24, msg);    
        this.fontIndex = GameData.fontHighlight;
        
        g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
		g.drawImage(images[3], (this.canvasWidth/2), (this.canvasHeight-30), 17);
		
	}   	
		
	
	public final void loadTexts(int state) {
		labels = layout.loadStrings(state);
	}
	
	// Main logic point
	public final void refreshView() {
		// Any exception ends this frame's update after printing. The remaining steps are skipped
		// until the next call.
		try {
			updateEffects();
			
			updatePlayerState();
			updateEnemies();
			// Waves and progress advance only while the player's unit has positive power.
			if (players[prefs.playerIds[playerIndex]].computePower() > 0) 
			{
				spawnWave();
				sumRowWidths();
				updateProgress();
			}
			layoutEnemies();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Store the player's result in row 5 of the tables, then sort them
	public final void recordResult() {
		// Column 5 of the selected row holds this player's entry until sortScores reorders it.
		prefs.scoreTable[prefs.rowIndices[0]][5]=prefs.playerIds[playerIndex];
		prefs.nameTable[prefs.rowIndices[0]][5]=players[prefs.playerIds[playerIndex]].title;
		prefs.valueTable[prefs.rowIndices[0]][5]=(int)prefs.totals[prefs.playerIds[playerIndex]];
		sortScores();
    }
	
	// Next round of game
	public final void processRound() {
		  // Only the first player index advances the round count.
		  if (playerIndex==0) { prefs.roundCount++; }
		  
		  // Scale the times of units still running by the stage's speed factor
	      for (int l=1; l<players.length; l++) {
	    	  if (!players[laneOrder[l]].dead) {
	    		  // Rescales each still-running unit's time by the stage factor, using integer
	    		  // division.
	    		  players[laneOrder[l]].startTime = (players[laneOrder[l]].startTime * GameData.speedFactors[gameState.stage]) / players[laneOrder[l]].totalTime;
		    	  // Clamps to the previous unit in laneOrder so times never decrease along that
		    	  // order. laneOrder[0] is left as it is.
		    	  if (players[laneOrder[l]].startTime < players[laneOrder[l-1]].startTime)
		    		  players[laneOrder[l]].startTime = players[laneOrder[l-1]].startTime;
	    	  }
	      }
	      
	      // Random variation		
	      if (GameData.eventIndex[gameState.stage]==0) {
	    	for (int p=0; p<players.length; p++) {
	    	  if (p!=prefs.playerIds[playerIndex]) {    		  
	    		// nextInt() can be negative, so each other unit shifts by -4 to 4. The player's
	    		// own unit is skipped.
	    		players[p].startTime += random.nextInt()%5;
		      }
	    	}  
		  }
		        
		  // Check for positions
	      assignRanksByScore();

	      // Totals, rewards and snapshots are updated only once per round, under player index 0.
	      if (playerIndex==0) {
		      for (int p=0; p<players.length; p++) {
		    	prefs.totals[p] += players[p].startTime;
		      }	    	  

	          // Winners
	          for (int w=0; w<GameData.rewardTable[GameData.eventIndex[gameState.stage]][0]; w++) {
	        	players[laneOrder[w]].slotC = players[laneOrder[w]].slotC + GameData.rewardTable[GameData.eventIndex[gameState.stage]][w+1];
	        	prefs.wins[laneOrder[w]] += GameData.rewardTable[GameData.eventIndex[gameState.stage]][w+1];
	          }
	          
	          sortByCount();
		      sortByDamage();
		      // Snapshots come from the sorts only after the first round. In round one the current
		      // orders are copied directly. Both paths read rowHeight entries, so every array
		      // involved needs at least that many.
		      if (prefs.roundCount>1) {
		    	   sortPrefsByTime();
		    	   sortByBonus();
			       sortByHits();
		      }
		      else {
		    	 for(int i=0; i<rowHeight; i++) {
		    	   prefs.laneSnapshot[i] = laneOrder[i];
		    	   prefs.orderSnapshot[i] = orderIndices[i];
		    	   prefs.historySnapshot[i] = history[i];
		    	 }
		      }
		      
		      // Clears all flags before the markers below are set again.
		      for (int r=0; r<players.length; r++) { prefs.finished[r]=false; prefs.ranked[r]=false; prefs.placed[r]=false; }
		      // rankOf is 1-based: the first entry in laneSnapshot gets 1.
		      for(int i=0; i<rowHeight; i++) {    prefs.rankOf[prefs.laneSnapshot[i]]=(i+1);  }
		      
		      // The leader of laneSnapshot is placed. The first of orderSnapshot not already
		      // placed is ranked, where only the top two are looked at.
		      prefs.placed[prefs.laneSnapshot[0]] = true;
		      if (prefs.placed[prefs.orderSnapshot[0]]) { prefs.ranked[prefs.orderSnapshot[1]] = true; }
		      else { prefs.ranked[prefs.orderSnapshot[0]] = true; }
		      // The first of historySnapshot's top two that is neither placed nor ranked is
		      // finished. Otherwise the third is marked without any check.
		      if ((!prefs.placed[prefs.historySnapshot[0]]) && (!prefs.ranked[prefs.historySnapshot[0]])) { prefs.finished[prefs.historySnapshot[0]] = true; }
		      else if ((!prefs.placed[prefs.historySnapshot[1]]) && (!prefs.ranked[prefs.historySnapshot[1]])) { prefs.finished[prefs.historySnapshot[1]] = true; }
		      else { prefs.finished[prefs.historySnapshot[2]] = true; }
		      
	      }
	}
}
