package tdf;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Effect;
import unnamed.GameConfig;
import unnamed.GameData;
import unnamed.GameState;
import unnamed.Unit;

/**
 * A full-screen canvas holding the race view state. drawTrack paints the track rows, roadside
 * effects and riders.
 */
public class TDFCanvas extends FullCanvas implements Runnable {
    public String statusText = "";
    private TDFMidlet midlet;
    public String message = "";
    private Vector queue;
    /**
     * This is read once, when the class loads.
     */
    public static int defaultCount = GameConfig.spriteRects[17][3];
    private boolean busy = false;
    public int speed = 1;
    public int cursor;
    public int action;
    public static int fontIndex = GameData.defaultFont;
    private Image[] images;
    private boolean active = true;
    private boolean downHeld = false;
    public int frameDelay = 2000;
    /**
     * countdown takes frameDelay's starting value of 2000. Later changes to frameDelay don't carry
     * over.
     */
    public int countdown = frameDelay;
    public int canvasWidth;
    public int canvasHeight;
    public boolean paused;
    public GameConfig layout = new GameConfig();
    /**
     * This bounds the rider walk, so laneOrder needs at least this many entries, each a valid
     * index into players.
     */
    public int riderCount = 22;
    public GameState gameState;
    public boolean dirty = false;
    public Unit[] players;
    public int[] laneOrder;
    public int[] history;
    public int spriteIndex;
    /**
     * Each sprite has two x values here: index 2i for the left half and 2i + 1 for the right.
     */
    public Vector spriteX;
    /**
     * The row for each sprite, ascending, with at most one entry per row.
     */
    public Vector spriteRow;
    public Vector spriteFrame;
    public Vector spriteKind;
    public Vector effects;
    public int[] rowColors;
    public int[] rowLeft;
    public int[] rowWidth;
    public boolean canBuild;
    public int riderIndex;
    public int stepCount;
    public int tickCount;
    public int ammo;
    public int score;
    public int bonus;
    public boolean dragging;
    public int bonusCount;
    public int highScore;
    public int focusX;
    public int focusY;
    public String caption;
    public int cursorSlot;
    public int cursorColumn;
    public int playerIndex;
    public int hoverIndex;
    public int animFrame = 0;
    public Effect cell;
    public int effectIndex;
    public int animCounter;
    public int scrollY;
    public int barLeft;
    public int barTop;
    public int barRight;
    public int boxY;
    public int anchorY;
    public int spriteType;
    public TDFPref prefs;
    /**
     * There are 110 label slots, and drawTrack reads entries 48 to 52.
     */
    public static String[] labels = new String[110];

    // Draws the track rows from back to front, with their sprites, effects and riders.
    public final void drawTrack(Graphics graphics) {
        // These walk indices are fields, so each call must reset them. On every row the order is
        // track line, sprite, effects, then riders.
        this.riderIndex = 0;
        spriteIndex = spriteRow.size() - 1;
        effectIndex = effects.size() - 1;
        spriteType = 0;
        graphics.setColor(layout.palette[2][rowColors[0]]);
        graphics.setClip(0, 0, canvasWidth, canvasHeight);
        // This fills the 10 px below baseY in row 0's colour.
        graphics.fillRect(0, layout.baseY, canvasWidth, 10);
        // riders with pose -2 are not drawn
        while (players[laneOrder[this.riderIndex]].pose == -2) {
            this.riderIndex++;
        }
        for (int row = rowLeft.length - 1; row >= 0; row--) {
            graphics.setColor(layout.palette[2][rowColors[row]]);
            // The clip is reset each row because the sprite, effect and rider draws leave it
            // narrowed to their last window.
            graphics.setClip(0, 0, canvasWidth, canvasHeight);
            // Row r is a one-pixel line at baseY - r, so row 0 is the bottom. Drawing from the
            // highest row down lets nearer rows and their contents cover farther ones.
            graphics.drawLine(rowLeft[row], layout.baseY - row, rowLeft[row] + rowWidth[row], layout.baseY - row);
            graphics.setColor(layout.edgeColor);
            // The end caps are rowWidth * 10 / 210 px wide, multiplied first to keep precision: a
            // 210 px row gets 10 px caps, and a 105 px row gets 5 px.
            graphics.drawLine(rowLeft[row], layout.baseY - row, rowLeft[row] + rowWidth[row] * 10 / 210, layout.baseY - row);
            graphics.drawLine(rowLeft[row] + rowWidth[row] - rowWidth[row] * 10 / 210, layout.baseY - row,
                    rowLeft[row] + rowWidth[row], layout.baseY - row);
            if (spriteIndex >= 0 && spriteIndex < spriteRow.size() && spriteIndex < spriteKind.size()) {
                try {
                    // Only one sprite is taken per row. The walk starts at the last entry on the
                    // farthest row, so spriteRow must ascend with at most one entry per row. A
                    // second entry for the same row never matches a lower row, and every sprite
                    // before it stays undrawn.
                    if (((Integer) spriteRow.elementAt(spriteIndex)).intValue() == row) {
                        spriteType = ((Integer) spriteKind.elementAt(spriteIndex)).intValue();
                        // Kind 2 reuses the type 1 tables and kind 3 the type 0 ones. The left
                        // halves use images 6 and 8, and the right halves use 5 and 7.
                        if (spriteType == 2) {
                            spriteType = 1;
                        }
                        if (spriteType == 3) {
                            spriteType = 0;
                        }
                        // left half of the pair
                        graphics.setClip(((Integer) spriteX.elementAt(spriteIndex * 2)).intValue(),
                                layout.baseY - ((Integer) spriteRow.elementAt(spriteIndex)).intValue()
                                        - GameConfig.pairHeight[spriteType],
                                GameConfig.pairWidth[spriteType], GameConfig.pairHeight[spriteType]);
                        // The strip is anchored bottom-right (40) at spriteX + (frame + 1) *
                        // pairWidth, so the clip window shows the frame-th cell counted from the
                        // strip's right end. With pairWidth 12 and frame 2, the strip's right edge
                        // sits 36 px right of spriteX.
                        graphics.drawImage(images[5 + 2 * spriteType + 1],
                                ((Integer) spriteX.elementAt(spriteIndex * 2)).intValue()
                                        + (((Integer) spriteFrame.elementAt(spriteIndex)).intValue() + 1)
                                                * GameConfig.pairWidth[spriteType],
                                layout.baseY - ((Integer) spriteRow.elementAt(spriteIndex)).intValue(), 40);
                        // right half of the pair
                        graphics.setClip(((Integer) spriteX.elementAt(spriteIndex * 2 + 1)).intValue(),
                                layout.baseY - ((Integer) spriteRow.elementAt(spriteIndex)).intValue()
                                        - GameConfig.pairHeight[spriteType],
                                GameConfig.pairWidth[spriteType], GameConfig.pairHeight[spriteType]);
                        // This half is anchored bottom-left (36) and shifted left by frame *
                        // pairWidth, so it reads the frame-th cell from the strip's left end. The
                        // two halves step through their strips in opposite directions.
                        graphics.drawImage(images[5 + 2 * spriteType],
                                ((Integer) spriteX.elementAt(spriteIndex * 2 + 1)).intValue()
                                        - ((Integer) spriteFrame.elementAt(spriteIndex)).intValue()
                                                * GameConfig.pairWidth[spriteType],
                                layout.baseY - ((Integer) spriteRow.elementAt(spriteIndex)).intValue(), 36);
                        spriteIndex--;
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
                cell = (Effect) effects.elementAt(effectIndex);
                // Kinds 0, 16, 17, 21 and 22 are centred markers drawn from images[17]. Every
                // other kind sits beside a row edge.
                if (cell.kind != 0 && cell.kind != 16 && cell.kind != 17 && cell.kind != 21 && cell.kind != 22) {
                    if (cell.kind == 1) {
                        if (cell.side == 0) {
                            // distance is measured outward from the row edge. Side 0 places the
                            // clip that far left of rowLeft, and side 1 places it that far right
                            // of the row end.
                            graphics.setClip(rowLeft[cell.row] - cell.distance - GameConfig.type1Width[cell.frame],
                                    layout.baseY - cell.row - GameConfig.type1Height[cell.frame],
                                    GameConfig.type1Width[cell.frame], GameConfig.type1Height[cell.frame]);
                            graphics.drawImage(images[20], rowLeft[cell.row] - cell.distance - GameConfig.type1Width[cell.frame],
                                    layout.baseY - cell.row - GameConfig.type1OffsetY[cell.frame]
                                            - GameConfig.type1Height[cell.frame], 20);
                        }
                        if (cell.side == 1) {
                            graphics.setClip(rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                    layout.baseY - cell.row - GameConfig.type1Height[cell.frame],
                                    GameConfig.type1Width[cell.frame], GameConfig.type1Height[cell.frame]);
                            graphics.drawImage(images[20], rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                    layout.baseY - cell.row - GameConfig.type1OffsetY[cell.frame]
                                            - GameConfig.type1Height[cell.frame], 20);
                        }
                    } else if (cell.kind == 3) {
                        if (cell.side == 0) {
                            graphics.setClip(rowLeft[cell.row] - cell.distance - GameConfig.type3Width[cell.frame],
                                    layout.baseY - cell.row - GameConfig.type3Height[cell.frame],
                                    GameConfig.type3Width[cell.frame], GameConfig.type3Height[cell.frame]);
                            graphics.drawImage(images[21], rowLeft[cell.row] - cell.distance - GameConfig.type3Width[cell.frame],
                                    layout.baseY - cell.row - GameConfig.type3OffsetY[cell.frame]
                                            - GameConfig.type3Height[cell.frame], 20);
                        }
                        if (cell.side == 1) {
                            graphics.setClip(rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                    layout.baseY - cell.row - GameConfig.type3Height[cell.frame],
                                    GameConfig.type3Width[cell.frame], GameConfig.type3Height[cell.frame]);
                            graphics.drawImage(images[21], rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                    layout.baseY - cell.row - GameConfig.type3OffsetY[cell.frame]
                                            - GameConfig.type3Height[cell.frame], 20);
                        }
                    } else if (cell.kind == 6) {
                        if (cell.side == 0) {
                            graphics.setClip(rowLeft[cell.row] - cell.distance - GameConfig.type6Width[cell.frame],
                                    layout.baseY - cell.row - GameConfig.type6Height[cell.frame],
                                    GameConfig.type6Width[cell.frame], GameConfig.type6Height[cell.frame]);
                            graphics.drawImage(images[24], rowLeft[cell.row] - cell.distance - GameConfig.type6Width[cell.frame],
                                    layout.baseY - cell.row - GameConfig.type6OffsetY[cell.frame]
                                            - GameConfig.type6Height[cell.frame], 20);
                        }
                        if (cell.side == 1) {
                            graphics.setClip(rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                    layout.baseY - cell.row - GameConfig.type6Height[cell.frame],
                                    GameConfig.type6Width[cell.frame], GameConfig.type6Height[cell.frame]);
                            graphics.drawImage(images[24], rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                    layout.baseY - cell.row - GameConfig.type6OffsetY[cell.frame]
                                            - GameConfig.type6Height[cell.frame], 20);
                        }
                    } else if (cell.kind == 7) {
                        // kind 7 is drawn on the inner side of the row edge
                        if (cell.side == 0) {
                            graphics.setClip(rowLeft[cell.row] + cell.distance,
                                    layout.baseY - cell.row - GameConfig.type7Height[cell.frame],
                                    GameConfig.type7Width[cell.frame], GameConfig.type7Height[cell.frame]);
                            graphics.drawImage(images[25], rowLeft[cell.row] + cell.distance,
                                    layout.baseY - cell.row - GameConfig.type7OffsetY[cell.frame]
                                            - GameConfig.type7Height[cell.frame], 20);
                        }
                        if (cell.side == 1) {
                            graphics.setClip(rowLeft[cell.row] + rowWidth[cell.row] - cell.distance - GameConfig.type7Width[cell.frame],
                                    layout.baseY - cell.row - GameConfig.type7Height[cell.frame],
                                    GameConfig.type7Width[cell.frame], GameConfig.type7Height[cell.frame]);
                            graphics.drawImage(images[25],
                                    rowLeft[cell.row] + rowWidth[cell.row] - cell.distance - GameConfig.type7Width[cell.frame],
                                    layout.baseY - cell.row - GameConfig.type7OffsetY[cell.frame]
                                            - GameConfig.type7Height[cell.frame], 20);
                        }
                    } else if (cell.kind != 9 && cell.kind != 10 && cell.kind != 11 && cell.kind != 12
                            && cell.kind != 13 && cell.kind != 14 && cell.kind != 15) {
                        if (cell.kind == 8) {
                            if (cell.side == 0) {
                                graphics.setClip(rowLeft[cell.row] - cell.distance - GameConfig.type8Width[cell.frame],
                                        layout.baseY - cell.row - GameConfig.type8Height[cell.frame],
                                        GameConfig.type8Width[cell.frame], GameConfig.type8Height[cell.frame]);
                                graphics.drawImage(images[49], rowLeft[cell.row] - cell.distance - GameConfig.type8Width[cell.frame],
                                        layout.baseY - cell.row - GameConfig.type8OffsetY[cell.frame]
                                                - GameConfig.type8Height[cell.frame], 20);
                            }
                            if (cell.side == 1) {
                                graphics.setClip(rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                        layout.baseY - cell.row - GameConfig.type8Height[cell.frame],
                                        GameConfig.type8Width[cell.frame], GameConfig.type8Height[cell.frame]);
                                graphics.drawImage(images[49], rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                        layout.baseY - cell.row - GameConfig.type8OffsetY[cell.frame]
                                                - GameConfig.type8Height[cell.frame], 20);
                            }
                        } else if (cell.kind == 18) {
                            if (cell.side == 0) {
                                graphics.setClip(rowLeft[cell.row] - cell.distance - GameConfig.type18Width[cell.frame],
                                        layout.baseY - cell.row - GameConfig.type18Height[cell.frame],
                                        GameConfig.type18Width[cell.frame], GameConfig.type18Height[cell.frame]);
                                graphics.drawImage(images[53], rowLeft[cell.row] - cell.distance - GameConfig.type18Width[cell.frame],
                                        layout.baseY - cell.row - GameConfig.type18OffsetY[cell.frame]
                                                - GameConfig.type18Height[cell.frame], 20);
                            }
                            if (cell.side == 1) {
                                graphics.setClip(rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                        layout.baseY - cell.row - GameConfig.type18Height[cell.frame],
                                        GameConfig.type18Width[cell.frame], GameConfig.type18Height[cell.frame]);
                                graphics.drawImage(images[53], rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                        layout.baseY - cell.row - GameConfig.type18OffsetY[cell.frame]
                                                - GameConfig.type18Height[cell.frame], 20);
                            }
                        } else if (cell.kind == 19) {
                            if (cell.side == 0) {
                                graphics.setClip(rowLeft[cell.row] - cell.distance - GameConfig.type19Width[cell.frame],
                                        layout.baseY - cell.row - GameConfig.type19Height[cell.frame],
                                        GameConfig.type19Width[cell.frame], GameConfig.type19Height[cell.frame]);
                                graphics.drawImage(images[54], rowLeft[cell.row] - cell.distance - GameConfig.type19Width[cell.frame],
                                        layout.baseY - cell.row - GameConfig.type19OffsetY[cell.frame]
                                                - GameConfig.type19Height[cell.frame], 20);
                            }
                            if (cell.side == 1) {
                                graphics.setClip(rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                        layout.baseY - cell.row - GameConfig.type19Height[cell.frame],
                                        GameConfig.type19Width[cell.frame], GameConfig.type19Height[cell.frame]);
                                graphics.drawImage(images[54], rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                        layout.baseY - cell.row - GameConfig.type19OffsetY[cell.frame]
                                                - GameConfig.type19Height[cell.frame], 20);
                            }
                        } else if (cell.kind == 20) {
                            if (cell.side == 0) {
                                graphics.setClip(rowLeft[cell.row] - cell.distance - GameConfig.type20Width[cell.frame],
                                        layout.baseY - cell.row - GameConfig.type20Height[cell.frame],
                                        GameConfig.type20Width[cell.frame], GameConfig.type20Height[cell.frame]);
                                graphics.drawImage(images[41], rowLeft[cell.row] - cell.distance - GameConfig.type20Width[cell.frame],
                                        layout.baseY - cell.row - GameConfig.type20OffsetY[cell.frame]
                                                - GameConfig.type20Height[cell.frame], 20);
                            }
                            if (cell.side == 1) {
                                graphics.setClip(rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                        layout.baseY - cell.row - GameConfig.type20Height[cell.frame],
                                        GameConfig.type20Width[cell.frame], GameConfig.type20Height[cell.frame]);
                                graphics.drawImage(images[41], rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                        layout.baseY - cell.row - GameConfig.type20OffsetY[cell.frame]
                                                - GameConfig.type20Height[cell.frame], 20);
                            }
                        } else if (cell.kind == 5) {
                            // Kind 5 has no side test and is always clipped past the right end of
                            // the row.
                            graphics.setClip(rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                    layout.baseY - cell.row - GameConfig.type5Height[cell.frame],
                                    GameConfig.type5Width[cell.frame], GameConfig.type5Height[cell.frame]);
                            graphics.drawImage(images[43], rowLeft[cell.row] + rowWidth[cell.row] + GameConfig.type5Width[cell.frame],
                                    layout.baseY - cell.row - GameConfig.type5OffsetY[cell.frame]
                                            - GameConfig.type5Height[cell.frame], 24);
                        }
                    } else {
                        // kinds 9 to 15 share one table, each with a left and a right image
                        if (cell.side == 0) {
                            graphics.setClip(rowLeft[cell.row] - cell.distance - GameConfig.seriesWidth[cell.kind - 9][cell.frame],
                                    layout.baseY - cell.row - GameConfig.seriesHeight[cell.kind - 9][cell.frame],
                                    GameConfig.seriesWidth[cell.kind - 9][cell.frame],
                                    GameConfig.seriesHeight[cell.kind - 9][cell.frame]);
                            // Band selection works as for riders: the strip top sits seriesOffsetY
                            // above the clip top, so with offset 30 and height 15, strip rows
                            // 30–44 show. Side 0 anchors top-left (20) and shows the strip's
                            // leftmost columns.
                            graphics.drawImage(images[26 + 2 * (cell.kind - 9)],
                                    rowLeft[cell.row] - cell.distance - GameConfig.seriesWidth[cell.kind - 9][cell.frame],
                                    layout.baseY - cell.row - GameConfig.seriesOffsetY[cell.kind - 9][cell.frame]
                                            - GameConfig.seriesHeight[cell.kind - 9][cell.frame], 20);
                        }
                        if (cell.side == 1) {
                            graphics.setClip(rowLeft[cell.row] + rowWidth[cell.row] + cell.distance,
                                    layout.baseY - cell.row - GameConfig.seriesHeight[cell.kind - 9][cell.frame],
                                    GameConfig.seriesWidth[cell.kind - 9][cell.frame],
                                    GameConfig.seriesHeight[cell.kind - 9][cell.frame]);
                            // Side 1 anchors top-right (24) at the clip's right edge, so the
                            // rightmost columns of the odd image show. Kind 9 uses images 26 and
                            // 27, and kind 15 uses images 38 and 39.
                            graphics.drawImage(images[27 + 2 * (cell.kind - 9)],
                                    rowLeft[cell.row] + rowWidth[cell.row] + cell.distance
                                            + GameConfig.seriesWidth[cell.kind - 9][cell.frame],
                                    layout.baseY - cell.row - GameConfig.seriesOffsetY[cell.kind - 9][cell.frame]
                                            - GameConfig.seriesHeight[cell.kind - 9][cell.frame], 24);
                        }
                    }
                } else {
                    // centred marker with an optional text label
                    graphics.setClip(rowLeft[cell.row] + rowWidth[cell.row] / 2 - GameConfig.markerWidth[cell.frame] / 2,
                            layout.baseY - cell.row - GameConfig.markerHeight[cell.frame],
                            GameConfig.markerWidth[cell.frame], GameConfig.markerHeight[cell.frame]);
                    graphics.drawImage(images[17], rowLeft[cell.row] + rowWidth[cell.row] / 2 - GameConfig.markerWidth[cell.frame] / 2,
                            layout.baseY - cell.row - GameConfig.markerHeight[cell.frame]
                                    - GameConfig.markerOffsetY[cell.frame], 20);
                    // For marker captions, frame 0 draws no text, frame 1 draws the label as
                    // stored, frames 2 and 3 draw it in lower case, and frame 4 and up build no
                    // caption.
                    if (cell.frame < 4) {
                        if (cell.kind == 16) {
                            // Kind 16 names the current player. Kind 17 falls through to the last
                            // branch and uses labels[49].
                            caption = new StringBuffer().append(TDFCanvas.labels[50]).append(" ")
                                    .append(prefs.playerNames[playerIndex]).append("!").toString();
                        } else if (cell.kind == 0) {
                            caption = TDFCanvas.labels[48];
                        } else if (cell.kind == 21) {
                            caption = TDFCanvas.labels[51];
                        } else if (cell.kind == 22) {
                            caption = TDFCanvas.labels[52];
                        } else {
                            caption = TDFCanvas.labels[49];
                        }
                        if (cell.frame > 1) {
                            caption = caption.toLowerCase();
                        }
                        if (cell.frame > 0) {
                            midlet.font[GameData.titleFont].drawText(graphics, rowLeft[cell.row] + rowWidth[cell.row] / 2,
                                    layout.baseY - cell.row - GameConfig.markerHeight[cell.frame]
                                            + GameConfig.markerLabelOffsetY[cell.frame], caption);
                        }
                    }
                }
                effectIndex--;
            }
            // laneOrder must list riders by descending row, with pose -1 riders after all visible
            // ones. The walk stops at the first rider whose row or pose doesn't fit, and
            // riderIndex carries over to the next, nearer row.
            while (this.riderIndex < this.riderCount && players[laneOrder[this.riderIndex]].row == row
                    && players[laneOrder[this.riderIndex]].pose > -1) {
                // without the stage flag only the player's own rider is drawn
                if (GameData.stageFlags[gameState.stage] == 0 && laneOrder[this.riderIndex] == prefs.riderIds[playerIndex]
                        || GameData.stageFlags[gameState.stage] != 0) {
                    Unit rider = players[laneOrder[this.riderIndex]];
                    graphics.setClip(rowLeft[rider.row] + rider.offsetX,
                            layout.baseY - GameConfig.riderHeight[rider.pose] - rider.row,
                            GameConfig.riderWidth[rider.pose], GameConfig.riderHeight[rider.pose]);
                    // The clip top is riderHeight above the base and the strip top is riderOffsetY
                    // above it, so riderOffsetY picks the pose's vertical band and animFrame picks
                    // the column. With riderOffsetY 40, riderHeight 20, riderWidth 16 and
                    // animFrame 3, strip rows 20–39 and columns 48–63 show.
                    graphics.drawImage(images[3],
                            rowLeft[rider.row] + rider.offsetX + -rider.animFrame * GameConfig.riderWidth[rider.pose],
                            layout.baseY - GameConfig.riderOffsetY[rider.pose] - rider.row, 20);
                    drawRiderOverlay(graphics, laneOrder[this.riderIndex], rowLeft[rider.row] + rider.offsetX,
                            layout.baseY - GameConfig.riderHeight[rider.pose] - rider.row, rider.pose);
                }
                // The index also advances past riders hidden by the stage flag, so they don't
                // stall the walk.
                this.riderIndex++;
            }
        }
        // When the stage flag is 0, pose -1 riders are never drawn.
        if (GameData.stageFlags[gameState.stage] != 0) {
            // riders with pose -1 are drawn on the front row
            for (int index = this.riderIndex; index < this.riderCount; index++) {
                if (players[laneOrder[index]].pose == -1) {
                    graphics.setClip(rowLeft[0] + players[laneOrder[index]].offsetX,
                            layout.baseY - GameConfig.riderHeight[0] - players[laneOrder[index]].row,
                            GameConfig.riderWidth[0], GameConfig.riderHeight[0]);
                    // This uses the pose 0 sizes with the strip top at the clip top, so the top
                    // band of the strip shows. x comes from the front row's left edge, while y
                    // still follows the rider's own row.
                    graphics.drawImage(images[3],
                            rowLeft[0] + players[laneOrder[index]].offsetX
                                    + -players[laneOrder[index]].animFrame * GameConfig.riderWidth[0],
                            layout.baseY - GameConfig.riderHeight[0] - players[laneOrder[index]].row, 20);
                    drawRiderOverlay(graphics, laneOrder[index], rowLeft[0] + players[laneOrder[index]].offsetX,
                            layout.baseY - GameConfig.riderHeight[0] - players[laneOrder[index]].row, 0);
                }
            }
        }
    }
}
