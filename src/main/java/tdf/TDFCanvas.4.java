package tdf;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Unit;
import unnamed.GameData;
import unnamed.GameConfig;

public class TDFCanvas extends FullCanvas implements Runnable {

   public String message = "";

   // Midlet reference and core object references
   private TDFMidlet midlet;
   private Vector items;
   public int currentIndex;

   public static int S_DEFAULT = GameConfig.spriteRects[17][3];
   private int padding = 3; // general padding in pixels

   public static int fontIndex = GameData.defaultFont;

   private Image[] iconImages;
   private Image[] images;

   private long startTime1 = System.currentTimeMillis();

   // Input state
   private int lastKey = -10000;

   // Screen dimensions
   public int canvasWidth;
   public int canvasHeight;
   public boolean dirty;

   public GameConfig layout = new GameConfig();
   public int rowHeight = 22;

   // Game state refs
   public Unit[] players;
   public int[] standings;
   public int[] scores;

   public int result;
   public int x;
   public int y;
   public int z;
   public int size;
   public int levelIndex;

   // Selected stage per player
   public int[] stages = {0, 0};
   public int playerIndex;
   // Cursor position inside the name being edited
   public int space = 0;

   // Characters available for name entry
   public char[] alphabet = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
         'T', 'U', 'V', 'W', 'X', 'Y', 'Z', ' '};

   public int boxY;
   public int pageIndex;

   public int animTick = 0;

   public boolean editingName;
   public TDFPref prefs;

   // Labels
   public static String[] labels = new String[110];

   // Name entry and option selection input
   private void handleKey2(int keyCode) {
      // Key 5 (KEY_NUM5) or a lastKey equal to Canvas.FIRE (8) either ends name editing or,
      // outside editing, switches to state 28. The gameMode reset happens only for player 0.
      if (keyCode != 53 && lastKey != 8) {
         // Key 6 or lastKey equal to Canvas.RIGHT (5) moves the cursor right, capped at position 4
         // (five name characters), or moves down the option rows, capped at row 2.
         if (keyCode != 54 && lastKey != 5) {
            // Key 2 or Canvas.UP steps the alphabet index back. Key 8 or Canvas.DOWN (below) steps
            // it forward. Both wrap, so index 0 goes to 26 (the space).
            if (keyCode == 50 || lastKey == 1) {
               // previous character, wrapping to the last one
               if (editingName) {
                  if (prefs.nameChars[playerIndex][space] == 0) {
                     prefs.nameChars[playerIndex][space] = alphabet.length - 1;
                  } else {
                     prefs.nameChars[playerIndex][space]--;
                  }
               }
            } else if ((keyCode == 56 || lastKey == 6) && editingName) {
               // next character, wrapping to the first one
               if (prefs.nameChars[playerIndex][space] == alphabet.length - 1) {
                  prefs.nameChars[playerIndex][space] = 0;
               } else {
                  prefs.nameChars[playerIndex][space]++;
               }
            }
         } else if (editingName) {
            if (space < 4) {
               space++;
            }
         } else if (prefs.row[playerIndex] < 2) {
            prefs.row[playerIndex]++;
         }
      } else if (editingName) {
         editingName = false;
      } else {
         if (playerIndex == 0) {
            prefs.gameMode = 0;
         }
         setState(28);
      }
      // LEFT – move cursor back or previous option
      if (2 == lastKey || keyCode == 52) {
         if (editingName) {
            if (space > 0) {
               space--;
               return;
            }
         } else if (prefs.row[playerIndex] > 0) {
            prefs.row[playerIndex]--;
         }
      }
   }

   // Team selection grid with details of the selected team
   private void paintSelectedSlot(Graphics g) {
      this.drawLoading(g, labels[72]);

      int gridX;
      // 261 = 9 columns * 29 px stride. The grid is centred and pinned to 0 on narrower screens.
      if ((gridX = (this.canvasWidth - 261) / 2) < 0) {
         gridX = 0;
      }
      int startY;
      if ((startY = (this.canvasHeight - (this.images[0].getHeight() + padding * 4 + this.images[3].getHeight() + 63 + 12 + 57)) / 2) < 0) {
         startY = 0;
      }
      // locY is the top of the grid. Three rows at a 21 px stride end at 2*21+19 = 61 px, which is
      // the 57 + 4 used for detailTop below.
      int locY = this.images[0].getHeight() + padding * 2 + startY;

      // Cursor
      int selected = prefs.team[playerIndex];
      // This centres the cursor image over the 26x19 cell by shifting it by half the size
      // difference.
      g.drawImage(this.images[4], gridX + selected % 9 * 29 - (this.images[4].getWidth() - 26) / 2,
            locY + selected / 9 * 21 - (this.images[4].getHeight() - 19) / 2, 20);

      // Grid of 9 columns, icons 26x19
      for (int idx = 0; idx < rowHeight; idx++) {
         g.setClip(gridX + idx % 9 * 29, locY + idx / 9 * 21, 26, 19);
         // The sheet in images[8] has 10 frames per row but the screen grid has 9 columns, so the
         // source offset uses %10 and /10. For example, idx 12 is drawn at column 3, row 1 (+87,
         // +21) from sheet frame column 2, row 1 (-52, -19).
         g.drawImage(this.images[8], gridX + idx % 9 * 29 - idx % 10 * 26, locY + idx / 9 * 21 - idx / 10 * 19, 20);
      }

      // Detail header bar
      int detailTop = locY + 57 + 4 + padding * 2;
      g.setClip(0, detailTop, this.canvasWidth, 12);
      g.drawImage(this.images[7], this.canvasWidth / 2, detailTop, 17);

      // fontIndex is static and this assignment persists. paintTitle and paintPage draw with
      // whatever index was set last.
      fontIndex = GameData.headerFont;
      this.midlet.font[fontIndex].drawLeft(g, padding * 3, detailTop + (12 - this.midlet.font[fontIndex].height) / 2, labels[80]);

      detailTop += 12;
      g.setClip(0, detailTop, this.canvasWidth, this.canvasHeight - 3 - detailTop - iconImages[0].getHeight());

      // detail area
      g.setColor(0);
      g.fillRect(0, detailTop, this.canvasWidth, 57);

      // team picture
      int team = prefs.team[playerIndex];
      g.setClip((this.canvasWidth / 4 - 64) / 2, detailTop + 5, 64, 46);
      // The team sheet holds 6 frames of 64x46 per row. For example, team 7 shifts the sheet by
      // -64, -46.
      g.drawImage(this.images[9], (this.canvasWidth / 4 - 64) / 2 - team % 6 * 64, detailTop + 5 - team / 6 * 46, 20);

      // separator
      g.setColor(16777215);
      g.setClip(this.canvasWidth / 4, detailTop + 5, this.canvasWidth / 4, 46);
      g.drawLine(this.canvasWidth / 4, detailTop + 5, this.canvasWidth / 4, detailTop + 5 + 46);

      // text
      TDFMidlet.instance.font[fontIndex].drawLeft(g, this.canvasWidth / 3 + padding, detailTop + (57 - this.midlet.font[fontIndex].height * 3) / 2 + 0 * this.midlet.font[fontIndex].height,
            new StringBuffer().append("").append(GameData.teamNames[prefs.team[playerIndex]]).toString());
      TDFMidlet.instance.font[fontIndex].drawLeft(g, this.canvasWidth / 3 + padding, detailTop + (57 - this.midlet.font[fontIndex].height * 3) / 2 + 1 * this.midlet.font[fontIndex].height,
            new StringBuffer().append(labels[74]).append(": ").append(labels[76 + GameData.teamCountries[prefs.team[playerIndex]]]).toString());
      TDFMidlet.instance.font[fontIndex].drawLeft(g, this.canvasWidth / 3 + padding, detailTop + (57 - this.midlet.font[fontIndex].height * 3) / 2 + 2 * this.midlet.font[fontIndex].height,
            new StringBuffer().append(labels[75]).append(": ").toString());
      g.setClip(this.canvasWidth / 3 + padding + this.midlet.font[fontIndex].stringWidth(new StringBuffer().append(labels[75]).append(": ").toString()),
            detailTop + (57 - this.midlet.font[fontIndex].height * 3) / 2 + 2 * this.midlet.font[fontIndex].height + (this.midlet.font[fontIndex].height - 11) / 2, 16, 11);
      // The rating strip holds 16x11 frames side by side. The rating value selects the frame,
      // which is clipped to sit just after the "label: " text.
      g.drawImage(this.images[10], this.canvasWidth / 3 + padding + this.midlet.font[fontIndex].stringWidth(new StringBuffer().append(labels[75]).append(": ").toString()) - GameData.teamRatings[team] * 16,
            detailTop + (57 - this.midlet.font[fontIndex].height * 3) / 2 + 2 * this.midlet.font[fontIndex].height + (this.midlet.font[fontIndex].height - 11) / 2, 20);
   }

   private void paintTitle(Graphics g) {
      // centre of the content between title bar and bottom bar
      this.boxY = this.images[0].getHeight() + (this.canvasHeight - (this.images[0].getHeight() + this.images[3].getHeight())) / 2;

      this.drawLoading(g, labels[90]);

      g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      g.drawImage(this.images[12], this.canvasWidth / 2, this.boxY - padding - this.images[12].getHeight(), 17);

      // text with wrap below the picture
      this.midlet.font[fontIndex].drawWrapped(g, this.canvasWidth / 2, this.boxY + padding, this.canvasWidth * 9 / 10, 0,
            this.midlet.font[fontIndex].lineCount(this.canvasWidth * 9 / 10, labels[89]), labels[89], true);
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
      // In mode 21, player 0's rank and winner come from prefs; otherwise they come from players[]
      // and standings. Rank 1 gives a single title-font line, and any other rank adds a winner
      // line above the player's rank.
      if (prefs.gameMode == 21 && playerIndex == 0) {
         if (prefs.ranks[prefs.unitIndices[playerIndex]] != 1) {
            this.midlet.font[GameData.titleFont].drawCentered(g, this.canvasWidth / 2, top + 33,
                  new StringBuffer().append(labels[30]).append(players[prefs.standings[0]].name).append(" ")
                  .append(labels[91]).toString());
            font = this.midlet.font[GameData.infoFont];
            textY = top + 33 + this.midlet.font[GameData.titleFont].height;
            buffer = new StringBuffer().append(prefs.names[playerIndex]).append(" ").append(labels[92]).append(" ")
                  .append(prefs.ranks[prefs.unitIndices[playerIndex]]);
            labelIndex = 93;
         } else {
            font = this.midlet.font[GameData.titleFont];
            textY = top + 33 + this.midlet.font[GameData.titleFont].height / 2;
            buffer = new StringBuffer().append(labels[30]).append(prefs.names[playerIndex]).append(" ");
            labelIndex = 91;
         }
      } else if (players[prefs.unitIndices[playerIndex]].rank != 1) {
         this.midlet.font[GameData.titleFont].drawCentered(g, this.canvasWidth / 2, top + 33,
               new StringBuffer().append(labels[30]).append(players[standings[0]].name).append(" ")
               .append(labels[109]).toString());
         font = this.midlet.font[GameData.infoFont];
         textY = top + 33 + this.midlet.font[GameData.titleFont].height;
         buffer = new StringBuffer().append(prefs.names[playerIndex]).append(" ").append(labels[92]).append(" ")
               .append(players[prefs.unitIndices[playerIndex]].rank);
         labelIndex = 93;
      } else {
         font = this.midlet.font[GameData.titleFont];
         textY = top + 33 + this.midlet.font[GameData.titleFont].height / 2;
         buffer = new StringBuffer().append(labels[30]).append(prefs.names[playerIndex]).append(" ");
         labelIndex = 109;
      }
      font.drawCentered(g, this.canvasWidth / 2, textY, buffer.append(labels[labelIndex]).toString());
   }

   // Instruction page with animated picture
   private void paintPage(Graphics g) {
      drawLoading(g, labels[95]);

      g.setColor(0);

      // The free height, after the title, 30 px, the text lines, the 12 px header and the 80 px
      // picture, is split into three equal gaps.
      this.boxY = (this.canvasHeight - 30 - this.images[0].getHeight() - this.midlet.font[fontIndex].height * this.midlet.font[fontIndex].lineCount(this.canvasWidth * 9 / 10, labels[97 + 2 * pageIndex]) - 12 - 80) / 3;
      g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      // The 82 px band leaves 1 px above and below the 80 px picture, which is drawn at +1.
      g.fillRect(0, this.images[0].getHeight() + this.boxY + 12, this.canvasWidth, 82);
      g.setColor(0);
      g.fillRect(0, this.images[0].getHeight() + this.boxY, this.canvasWidth, 12);
      g.setClip((this.canvasWidth - 128) / 2, this.images[0].getHeight() + this.boxY + 12 + 1, 128, 80);
      // The frame advances every 20 ticks and cycles through 3 frames 128 px wide. For example,
      // animTick 45 gives frame 2 and an offset of -256.
      g.drawImage(this.images[14 + pageIndex], (this.canvasWidth - 128) / 2 - 128 * (animTick / 20 % 3), this.images[0].getHeight() + this.boxY + 12 + 1, 20);
      this.midlet.font[GameData.headerFont].drawLeft(g, 5, this.images[0].getHeight() + (12 - this.midlet.font[fontIndex].height) / 2 - 1 + this.boxY, labels[96 + 2 * pageIndex]);
      // Each page uses the label pair 96+2*pageIndex (header) and 97+2*pageIndex (body).
      this.midlet.font[fontIndex].drawWrapped(g, this.canvasWidth / 2, this.images[0].getHeight() + this.boxY * 2 + 12 + 80, this.canvasWidth * 9 / 10, 0,
            this.midlet.font[fontIndex].lineCount(this.canvasWidth * 9 / 10, labels[97 + 2 * pageIndex]), labels[97 + 2 * pageIndex], true);
   }

   // Stage details: number, name, picture, difficulty and length
   private void paintCountryDetail(Graphics g) {
      drawLoading(g, labels[108]);

      g.setClip(0, 0, this.canvasWidth, this.canvasHeight);

      int rest = 0;
      int gap;
      // If the content does not fit, the gaps fall back to padding rather than 0.
      if ((gap = (this.canvasHeight - (this.images[0].getHeight() + 30 + 86 + this.images[5].getHeight() / 4 + this.midlet.font[GameData.infoFont].height)) / 3) < 0) {
         gap = padding;
      }

      // background strip
      int stripY = this.images[0].getHeight() + gap;
      for (; rest < this.canvasWidth; rest += this.images[2].getWidth()) {
         g.drawImage(this.images[2], rest, stripY, 20);
      }

      // stage number
      int textY = stripY + padding;
      fontIndex = GameData.headerFont;
      this.midlet.font[fontIndex].drawCentered(g, this.canvasWidth / 2, textY,
            new StringBuffer().append(labels[65]).append(" ").append(stages[playerIndex] + 1).toString());
      textY += this.midlet.font[fontIndex].height;

      // stage name with arrows on both sides
      this.midlet.font[fontIndex].drawCentered(g, this.canvasWidth / 2, textY, GameData.stageNames[stages[playerIndex]]);
      g.setClip(padding, textY + (this.midlet.font[fontIndex].height - 9) / 2, 8, 9);
      // The arrow sheet frames are 8x9. Left uses frame (0,16) and right uses frame (8,16).
      g.drawImage(this.images[1], padding, textY + (this.midlet.font[fontIndex].height - 9) / 2 - 16, 20);
      g.setClip(this.canvasWidth - padding - 8, textY + (this.midlet.font[fontIndex].height - 9) / 2, 8, 9);
      g.drawImage(this.images[1], this.canvasWidth - padding - 8 - 8, textY + (this.midlet.font[fontIndex].height - 9) / 2 - 16, 20);

      // stage picture
      int pictureY = textY + this.midlet.font[fontIndex].height + (86 - padding - this.midlet.font[fontIndex].height * 2 - iconImages[4].getHeight()) / 2;
      g.setClip(0, 0, this.canvasWidth, this.canvasHeight);
      g.drawImage(iconImages[4], this.canvasWidth / 2, pictureY, 17);
      // This remains the static font index after painting.
      fontIndex = GameData.infoFont;

      // difficulty
      int infoY = this.images[0].getHeight() + gap * 2 + 86;
      this.midlet.font[fontIndex].drawRight(g, this.canvasWidth / 2, infoY + (this.images[5].getHeight() / 4 - this.midlet.font[fontIndex].height) / 2,
            new StringBuffer().append(labels[66]).append(": ").toString());
      g.setClip(this.canvasWidth / 2, infoY, this.images[5].getWidth(), this.images[5].getHeight() / 4);
      // images[5] stacks four frames vertically. Only difficulty values 0–3 fall inside the
      // clipped quarter.
      g.drawImage(this.images[5], this.canvasWidth / 2, infoY - GameData.stageDifficulty[stages[playerIndex]] * (this.images[5].getHeight() / 4), 20);
      infoY += this.images[5].getHeight() / 4;

      // length
      this.midlet.font[fontIndex].drawCentered(g, this.canvasWidth / 2, infoY,
            new StringBuffer().append(labels[67]).append(": ").append(GameData.stageLengths[stages[playerIndex]] / 1000).append("km").toString());
   }

}
