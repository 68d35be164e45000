package tdf;

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.GameState;
import unnamed.Unit;
import unnamed.GameData;
import unnamed.Effect;
import unnamed.GameConfig;

public class TDFCanvas extends FullCanvas implements Runnable {

    public String message = "";
    public boolean hasAppUrl = false;
    private int idTopLeft;
    private int idBottomRight;
    private int bottomY;
    private TDFMidlet midlet;
    public String statusText = "";
    private int screenState = 0;
    private Vector items;
    public int currentIndex;

    /**
     * This is read once, when the class loads, so later changes to valueTable do not reach it.
     */
    public static int defaultCount = GameConfig.valueTable[17][3];
    private int padding = 3;

    private boolean dirty3 = false;

    public int speed = 1;

    public int score;
    public int ammo;

    private int menuCursor = 0;

    public static int fontIndex = GameData.defaultFont;

    public int cursorY;

    private Image[] iconImages;
    private Image[] images;

    private long startTime = System.currentTimeMillis();
    private long startTime2 = System.currentTimeMillis();
    private boolean active = true;
    private boolean paused = false;

    public int frameDelay = 2000;
    private int lastKey = -10000;
    public int canvasWidth;
    public int canvasHeight;

    public boolean dirty;

    public GameConfig layout = new GameConfig();
    public GameState gameState;
    public Unit[] players;
    public int[] orderIndices;
    public int[] history;
    public boolean autoplay = false;
    public boolean bonusActive;
    public boolean bonusShield;
    public boolean bonusSpeed;
    public int[] enemyY;
    public int[] modes;
    public Vector effectX;
    public Vector effectY;
    public Vector bullets;
    public Vector effectKind;
    public Vector effects;
    public int[] columnWidths;
    public int barTop;
    public int barRight;
    public int stepCount;
    public int[] laneEdges;
    public int tickCount;
    public int mana;
    public int cursorX2;
    public int anchorY;
    public boolean baseY;
    public int cursor;
    public int animCounter;
    public int bonus;
    public int boxY;
    public String caption;
    public int mapCols;
    public int visibleRows;
    public int[] choices = {0, 0};
    public int playerIndex;
    public int bonusCount;
    public int cursorColumn = 0;
    public Effect cell;
    public int focusY;
    public int cursorSlot;
    public int animFrame;
    public int spareCount;
    public boolean hasTarget;
    public boolean isSelected;
    public int facing;
    public int actionTicks;
    public TDFPref prefs;

    public static String labels[] = new String[110];


    public final void paintHud2(Graphics graphics2) {

        // baseY alternates frames. When the condition holds, the overlay is drawn and baseY
        // becomes false, so the next frame takes the else branch and sets it true again. The
        // overlay therefore blinks on every other frame.
        if ( baseY &&(enemyY[0] == 6 || enemyY[0] == 5) && players[prefs.playerOrder[playerIndex]].computePower() >= players[prefs.playerOrder[playerIndex]].stats[enemyY[0]] - 1) {

            graphics2.setClip(0, 0, canvasWidth, canvasHeight);
            // Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT, which pins the two images to opposite
            // screen edges.
            graphics2.drawImage(images[55], 0, GameConfig.baseEnergy, 20);
            graphics2.drawImage(images[56], canvasWidth, GameConfig.baseEnergy, 24);
            baseY = false;
        } else {
            baseY = true;
        }

        if (players[prefs.playerOrder[playerIndex]].startTime < 10L) {
            // A 15 by 10 window shows one frame of a horizontal strip. animCounter / 4 picks the
            // frame, so animCounter 9 shows frame 2, offset 30 pixels.
            graphics2.setClip(columnWidths[players[prefs.playerOrder[playerIndex]].slotQ] + players[prefs.playerOrder[playerIndex]].slotP + 
                (GameConfig.restSpeeds[0] - 15) / 2, layout.bonusCount - GameConfig.energyCurve[players[prefs.playerOrder[playerIndex]].counter] - players[prefs.playerOrder[playerIndex]].slotQ - 10, 15, 10);
                
            graphics2.drawImage(images[50], columnWidths[players[prefs.playerOrder[playerIndex]].slotQ] + players[prefs.playerOrder[playerIndex]].slotP + 
                (GameConfig.restSpeeds[0] - 15) / 2 - (animCounter / 4) * 15, layout.bonusCount - GameConfig.energyCurve[players[prefs.playerOrder[playerIndex]].counter]- players[prefs.playerOrder[playerIndex]].slotQ - 10, 20);
        }

        if(modes[0] == 2){
            if(players[prefs.playerOrder[playerIndex]].level >=5 ){
                graphics2.setClip((canvasWidth - (34) - 72), (canvasHeight - 50 - 18 - (GameConfig.energyCurve[0])), 34, 18);
                // animCounter % 3 picks one of three 18-pixel rows behind the 34 by 18 clip.
                graphics2.drawImage(images[42], (canvasWidth - (34) - 72), (canvasHeight - 50 - 18*(1+animCounter%3) - (GameConfig.energyCurve[0])), 20);
            }

            graphics2.setClip(canvasWidth - images[59].getWidth() - 72, canvasHeight - 50 - 13, 60, 26);
            // Anchor 24 is TOP|RIGHT, so the image's right edge sits at canvasWidth - 72, and the
            // clip starts one image width further left.
            graphics2.drawImage(images[59], canvasWidth - 72, canvasHeight - 50 - 13*(animCounter/4+1), 24);
        }
        if(hasTarget == false){
            switch ( mana ){
                case 0:
                    graphics2.setClip(102, canvasHeight - 50 - 13, 30, 13);
                    graphics2.drawImage(images[23], 72, canvasHeight - 50 - 13*(animCounter/4+1), 20);

                    graphics2.setClip(72, canvasHeight - 50 - 13, 30, 13);
                    graphics2.drawImage(images[23], 72, canvasHeight - 50 - 13*(animCounter/4+1), 20);
                    break;

                case 1:
                    graphics2.setClip(72, canvasHeight - 50 - 13, 30, 13);
                    graphics2.drawImage(images[23], 72, canvasHeight - 50 - 13*(animCounter/4+1), 20);
                    break;

                case 2:
                    graphics2.setClip(canvasWidth - 60 - 72, canvasHeight - 50 - 13, 30, 13);
                    graphics2.drawImage(images[23], canvasWidth - 72 - 60*2, canvasHeight - 50 - 13*(animCounter/4+1), 20);
                case 3:
                    graphics2.setClip(canvasWidth - 30 - 72, canvasHeight - 50 - 13, 30, 13);
                    graphics2.drawImage(images[23], canvasWidth - 72 - 60*2, canvasHeight - 50 - 13*(animCounter/4+1), 20);
                    break;
            }

        }

        graphics2.setClip(0, 0, canvasWidth, canvasHeight);
        graphics2.setColor(0);
        
        graphics2.fillRect(canvasWidth - (34), GameConfig.baseEnergy + GameConfig.laneCount, 34, 18);
        midlet.font[fontIndex].drawText(graphics2, canvasWidth - (25 - midlet.font[fontIndex].textWidth(new StringBuffer().append("").append(players[prefs.playerOrder[playerIndex]].slotB).toString())) / 3, (GameConfig.baseEnergy + GameConfig.laneCount) + ((18 - midlet.font[fontIndex].lineHeight) / 2),  new StringBuffer().append("").append(players[prefs.playerOrder[playerIndex]].slotB).toString());

        graphics2.setClip((canvasWidth - (34)) + (25 - midlet.font[fontIndex].textWidth(new StringBuffer().append("").append(players[prefs.playerOrder[playerIndex]].slotB).toString())) / 3, (GameConfig.baseEnergy + GameConfig.laneCount) + 4, 9, 9);
        // facing picks a 9-pixel row of images[44]. The x offset matches the clip on the line
        // above, and both depend on the width of the slotB text.
        graphics2.drawImage(images[44], (canvasWidth - (34)) + (25 - midlet.font[fontIndex].textWidth(new StringBuffer().append("").append(players[prefs.playerOrder[playerIndex]].slotB).toString())) / 3, (GameConfig.baseEnergy + GameConfig.laneCount) + 4 - facing * 9, 20);

        // A mana value of -1 hides the icon. Otherwise mana picks a 24-pixel column of images[13].
        if (mana != -1) {
            graphics2.setClip((canvasWidth - 24) / 2, GameConfig.baseEnergy + 1, 24, 24);
            graphics2.drawImage(images[13], (canvasWidth - 24) / 2 - 24*mana, GameConfig.baseEnergy + 1, 20);
        }

        // frame column advances every second, row cycles every third of a second
        if (players[prefs.playerOrder[playerIndex]].totalTime <= 1000L) {


            // The clip is exactly one cell of images[46], a quarter of its width by a third of its
            // height. Width/8 is half a cell, which centres the cell horizontally.
            graphics2.setClip(canvasWidth / 2 - images[46].getWidth() / 8, canvasHeight / 3, images[46].getWidth() / 4, images[46].getHeight() / 3);
            // The sheet is 4 cells across and 3 down. With 1500 ms elapsed, the column is
            // 1500/1000 = 1 and the row is (1500/333) % 3 = 4 % 3 = 1, so the image shifts left
            // one quarter width and up one third height.
            graphics2.drawImage(images[46], (canvasWidth / 2 - images[46].getWidth() / 8) - (int) ((System.currentTimeMillis() - startTime2) / 1000L) * (images[46].getWidth() / 4), canvasHeight / 3 - (int) ((System.currentTimeMillis() - startTime2) / 333L % 3L) * (images[46].getHeight() / 3), 20);

        }
    }

    public final void paintUnit(Graphics graphics2, int unitId, int laneTop, int laneRight, int laneIndex) {

        // Only lanes 0 to 3 are drawn, because the GameConfig arrays are indexed by laneIndex.
        if( laneIndex < 4){
            if(laneIndex == 0){
                // For lane 0, units whose state is not 0, -1 or 2 shift left by restSpeeds[0]
                // times (lane - 4). Idle units are not shifted.
                anchorY = ( players[unitId].state != 0 && players[unitId].state != -1 && players[unitId].state != 2)? (GameConfig.restSpeeds[0]*(players[unitId].lane - 5 + 1) ):0;
            }else{
                if(laneIndex == 1) {
                    anchorY = ( players[unitId].state != 0 && players[unitId].state != -1 && players[unitId].state != 2)? GameConfig.restSpeeds[1]:0;
                }else{
                    anchorY = GameConfig.startPositions[laneIndex];
                }
            }
            graphics2.setClip(laneTop, laneRight + GameConfig.speedSteps[laneIndex], GameConfig.restSpeeds[laneIndex], GameConfig.rollingValues[laneIndex]);

            // each sprite row is 20 pixels high
            if(playerIndex == 0 && prefs.flagsFirst[unitId]){
                // Only player 0 gets the flag sprites. The first flag wins over the second and the
                // second over the third, and they select rows 0, 1 and 2 of images[14].
                graphics2.drawImage(images[14], laneTop - this.anchorY, laneRight + GameConfig.speedSteps[laneIndex] - GameConfig.gearRatios[laneIndex], 20);
            }else if(playerIndex == 0 && prefs.flagsSecond[unitId]){
                graphics2.drawImage(images[14], laneTop - this.anchorY, laneRight + GameConfig.speedSteps[laneIndex] - GameConfig.gearRatios[laneIndex] - 20, 20);
            }else if(playerIndex == 0 && prefs.flagsThird[unitId]){
                graphics2.drawImage(images[14], laneTop - this.anchorY, laneRight + GameConfig.speedSteps[laneIndex] - GameConfig.gearRatios[laneIndex] - 40, 20);
            }else{
                // Unit ids 0 to 10 use 20-pixel rows of images[22], and ids 11 and above use
                // images[45] counted from 11. For example, unit 13 draws row 2 of images[45].
                if (unitId >= 11){
                    graphics2.drawImage(images[45], laneTop - this.anchorY, laneRight + GameConfig.speedSteps[laneIndex] - GameConfig.gearRatios[laneIndex] - (unitId - 11) * 20, 20);
                }else
                    graphics2.drawImage(images[22], laneTop - this.anchorY, laneRight + GameConfig.speedSteps[laneIndex] - GameConfig.gearRatios[laneIndex] - unitId * 20, 20);
            }

        }
    }

    public final void addEffectPoint(int laneLeft, int laneRight, int column, int action, int mode){

        // Each call adds two entries to effectX but one to effectY, bullets and effectKind, so
        // effectX entries 2i and 2i+1 belong with entry i of the other three vectors. Keep all
        // four additions together.
        effectX.addElement(new Integer(laneLeft - GameConfig.sprintBonus[mode]));
        effectX.addElement(new Integer(laneLeft + column));

        effectY.addElement(new Integer(laneRight));
        bullets.addElement(new Integer(action));
        effectKind.addElement(new Integer(mode));

    }

    public final void addEffect(int xPos, int yPos, int height, int effectType) {
        effects.addElement(new Effect(xPos, yPos, height, 6, effectType));
    }

    public final void updateEffects() {

        for (int i=0; i<effects.size(); i++) {
            cell = (Effect)effects.elementAt(i);
            cell.distance -= layout.currentLap;

            // An effect is removed once it has moved more than timeSteps[0] past zero. Distances
            // from 0 down to that limit still count as column 0.
            if(cell.distance < -GameConfig.timeSteps[0]) {

                // Expiring an effect of type 16, 21 or 22 also clears the bonus flag that belongs
                // to it.
                if(cell.type == 16) bonusSpeed = false;
                if(cell.type == 21) bonusActive = false;
                if(cell.type == 22) bonusShield = false;

                effects.removeElement(cell);

            }else{

                if(cell.distance>=0) {
                    // The column becomes the first j whose laneEdges[j] exceeds the distance.
                    // Setting j to 7 ends the loop. If no edge matches, the column keeps its
                    // previous value, and laneEdges needs at least 7 entries.
                    for(int j=0; j<7; j++) {
                        if(cell.distance < laneEdges[j]) {
                            cell.column = j;
                            j = 7;
                        }
                    }
                }else{
                    cell.column = 0;
                }
            }
        }
    }

    private void paintTitle(Graphics graphics2, int labelIndex) {
        // fontIndex is static and shared by every drawing call, so it is saved in cursorY and must
        // be restored after the small-font drawing.
        cursorY = fontIndex;
        fontIndex = GameData.smallFont;

        drawHeader(graphics2, labels[labelIndex], idTopLeft - midlet.font[GameData.smallFont].lineHeight - padding * 2);


        drawFrame(graphics2, iconImages[1], layout.stageOrderA, idTopLeft, menuCursor, speed);
        fontIndex = cursorY;
    }

    private void paintSubtitle(Graphics graphics2) {
        cursorY = fontIndex;
        fontIndex = GameData.smallFont;
        drawFrame(graphics2, iconImages[1], layout.playerStats, idTopLeft, menuCursor, speed);
        fontIndex = cursorY;
    }


    private void handleMenuKey(int keyCode) {

        // Each key matches either its number key or the game action stored in lastKey.
        if(keyCode == Canvas.KEY_NUM4 || lastKey == Canvas.LEFT){               //left

            // Choices wrap across 21 values, 0 to 20, in both directions.
            if(choices[playerIndex]==0) {           //wrap around

                choices[playerIndex] = 20;
            } else {
                choices[playerIndex] = choices[playerIndex] - 1;
            }
            buildBarImage();
        }else if(keyCode == Canvas.KEY_NUM6 || lastKey == Canvas.RIGHT) {  //right

            if(choices[playerIndex]==20) {
                choices[playerIndex] = 0;
            } else {
                choices[playerIndex] = choices[playerIndex] + 1;
            }
            buildBarImage();
        }else if (keyCode == Canvas.KEY_NUM5 || lastKey == Canvas.FIRE){ //select

            // Player 0 can only start the choice equal to prefs.levelIndex. Player 1 can start any
            // choice.
            if (playerIndex == 1 || choices[0] == prefs.levelIndex){
                if (playerIndex == 0 && choices[0] == 0 && prefs.saved == false){
                    markSaved();
                }else if( playerIndex == 1){
                    initUnits();
                }
                beginRound();
            }

        }

        updateSlots();      //update slot display
    }

    private void handleSelectKey(int keyCode) {

        if(keyCode == Canvas.KEY_NUM5 || lastKey == Canvas.FIRE){ //select
            setState(27);
            return;
        }else if(keyCode == Canvas.KEY_NUM6 || lastKey == Canvas.RIGHT){
            //right
            if(((prefs.gridPos[playerIndex])%9)<8) prefs.gridPos[playerIndex]++;
        }
        else if(keyCode == Canvas.KEY_NUM4 || lastKey == Canvas.LEFT){
            //left
            if(((prefs.gridPos[playerIndex])%9)>0) prefs.gridPos[playerIndex]--;
        }
        else if(keyCode == Canvas.KEY_NUM2 || lastKey == Canvas.UP){
            //up
            if((prefs.gridPos[playerIndex]/9)>0) prefs.gridPos[playerIndex]-=9;

        }
        else if(keyCode == Canvas.KEY_NUM8 || lastKey == Canvas.DOWN){
            //down
            if((prefs.gridPos[playerIndex]/9)<2) prefs.gridPos[playerIndex]+=9;
        }

        // The grid is 9 cells wide and has 3 rows, but the third row ends at index 21. Moving down
        // from column 4 or later of the second row lands past the end and is clamped back, for
        // example 15 + 9 = 24 becomes 21.
        if(prefs.gridPos[playerIndex]>21) prefs.gridPos[playerIndex] = 21;      //third row is shorter
    }

    private void handleCountKey(int keyCode) {
        if(keyCode == Canvas.KEY_NUM5 || lastKey == Canvas.FIRE){                   //enter
            // Each FIRE press counts up until actionTicks reaches 4, and the next press moves to
            // state 9.
            if(actionTicks == 4) {
                setState(9);
            } else {
                actionTicks++;
            }
        }
    }

    public final void markSaved() {
        initUnits();
        TDFMidlet.instance.pref.saved = true;
    }

    private void beginRound() {
        // GameState receives a 1-based level, while choices holds 0 to 20.
        gameState = new GameState( choices[playerIndex] + 1);

        initLevel();
        resetUnits();
        // isSelected is true only for the duration of this image load.
        isSelected = true;
        loadLevelImages(1, 14);
        isSelected = false;

        cursorSlot = 4;
        buildBarImage();
        refreshUnits();
    }

    private void handleScrollKey(int keyCode) {

        // up and down are ignored on this screen
        if(keyCode == Canvas.KEY_NUM2 || lastKey == Canvas.UP || keyCode == Canvas.KEY_NUM8 || lastKey == Canvas.DOWN){
            return;
        }

        if(keyCode == Canvas.KEY_NUM4 || lastKey == Canvas.LEFT){           //left

            screenState--;
            // Left and right cycle the screen through 32, 33 and 34, and scrolling resets to the
            // top.
            if(screenState<32) screenState = 34;

            mapCols = 0;
        } else if(keyCode == Canvas.KEY_NUM6 || lastKey == Canvas.RIGHT){//right

            screenState++;
            if(screenState>34) screenState = 32;

            mapCols = 0;
        }
    }

    private void handleActionKey(int keyCode) {
    if(keyCode == Canvas.KEY_NUM2 || lastKey == Canvas.UP){           //up

            if(mapCols>0) mapCols--;

    }
    else if(keyCode == Canvas.KEY_NUM8 || lastKey == Canvas.DOWN){//down

            // The scroll stops when the last visibleRows players are in view.
            if(mapCols<players.length-visibleRows) mapCols++;
    }
    else if(keyCode == Canvas.KEY_NUM4 || lastKey == Canvas.LEFT){             //left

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

                mapCols = 0;
            }
    }
    else if(keyCode == Canvas.KEY_NUM6 || lastKey == Canvas.RIGHT){//right

            if(playerIndex==0){
                if(screenState==26){
                  screenState = 22;
                }else if(screenState==25){
                  screenState = 21;
                }else{
                  screenState+=2;
                }

                mapCols = 0;
            }
    }
    else if(keyCode == Canvas.KEY_NUM5 || lastKey == Canvas.FIRE){   //center (okay or enter)

            if(playerIndex==0){
                if(!autoplay){
                    setState(27);
                }else{
                    // In autoplay, odd screens lead to state 22. Even screens lead to state 30,
                    // and the result is recorded first when levelIndex is 21.
                    if(screenState%2!=0){
                        setState(22);
                    }else{
                        if(prefs.levelIndex==21){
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

    private void handleKeyDispatch(int keyCode) {
        if(paused){
            handleOptionsKey(keyCode);
        }else if(active) {
            handleMainMenuKey(keyCode);
        }else{
            handleGameKey(keyCode);
        }
    }

    private void handleOptionsKey(int keyCode) {
        if(keyCode == Canvas.KEY_NUM2 || lastKey == Canvas.UP){           //up

            // This menu has two entries, so up and down both toggle.
            menuCursor = (menuCursor + 1) % 2;

        }
        else if(keyCode == Canvas.KEY_NUM8 || lastKey == Canvas.DOWN){ //down

            menuCursor = (menuCursor + 1) % 2;
        }
        else if(keyCode == Canvas.KEY_NUM5 || lastKey == Canvas.FIRE){   //center (okay or enter)
            switch(menuCursor){
                // Only entry 1 saves and leaves the menu. Any other entry just closes the pause
                // menu.
                case 1:
                    prefs.save();
                    loadLevelImages(0, 6);
                    active = false;
                    break;
            }

            paused = false;

            updateSlots();
        }
    }

    private void handleMainMenuKey(int keyCode) {

        if(Canvas.FIRE==lastKey || keyCode == Canvas.KEY_NUM5) {

            switch(menuCursor+0 )
            {
                case 0:
                    active = false;
                    break;
                case 1:
                    TDFMidlet.instance.pref.soundOn = !TDFMidlet.instance.pref.soundOn;
                    if(!midlet.pref.soundOn) {
                        stopMusic();
                    }
                    break;
                case 2:
                    paused = true;
                    menuCursor = 0;
                    break;
            }

            updateSlots();

        }
        else if(keyCode == Canvas.KEY_NUM2 || lastKey == Canvas.UP){           //up
            menuCursor--;
            // The cursor wraps across the entries of layout.playerStats.
            if(menuCursor<0) menuCursor = layout.playerStats.length-1;
        }
        else if(keyCode == Canvas.KEY_NUM8 || lastKey == Canvas.DOWN){ //down
            menuCursor = (menuCursor + 1) % layout.playerStats.length;
        }
    }

    private void handleGameKey(int keyCode) {
        if(keyCode == Canvas.KEY_NUM5 || lastKey == Canvas.FIRE){          //fire
            if(modes[0]!=3){
                drawSlotTop();

                // cursorSlot cycles through 16 slots, 0 to 15. The down key walks the same ring
                // backwards.
                if(cursorSlot==15){
                    cursorSlot = 0;
                }else{
                    cursorSlot++;
                }
            }
        }else if(keyCode == Canvas.KEY_NUM6 || lastKey == Canvas.RIGHT){ //right
            moveLaneDown();
         }else if(keyCode == Canvas.KEY_NUM4 || lastKey == Canvas.LEFT){    //left
             moveLaneUp();
        }
        else{

            if(keyCode == Canvas.KEY_NUM1) {

                // NUM1 switches focusY from 1 to 0 only on animation frames 0 or 7. NUM3 sets it
                // to 1 on frames 4 or 7. Both award 24 experience.
                if(focusY==1 && (animFrame == 0 || animFrame == 7)){
                    focusY = 0;
                    addExperience(prefs.playerOrder[playerIndex], 24);
                }

            }else if(keyCode == Canvas.KEY_NUM3) {

                if(animFrame == 4 || animFrame == 7){
                    focusY = 1;
                    addExperience(prefs.playerOrder[playerIndex], 24);
                }

            }else if(keyCode != Canvas.KEY_NUM2 && lastKey != Canvas.UP && (keyCode == Canvas.KEY_NUM8 || lastKey == Canvas.DOWN)){  //down
                if(modes[0]!=3){
                    cursorSlot = (cursorSlot == 0) ? 15 : cursorSlot - 1;
                    drawSlotBottom();
                }

            }
        }
    }

    private void paintOptions(Graphics graphics2) {


        drawLoading(graphics2, GameConfig.languageNames[TDFPref.languageIndex]);


        fontIndex = GameData.smallFont;
        drawHeader(graphics2, GameConfig.languageQuestions[TDFPref.languageIndex], idTopLeft - midlet.font[GameData.smallFont].lineHeight - padding * 2);
        drawFrame(graphics2, iconImages[1], layout.pointValues, idTopLeft, menuCursor, speed);


    }

    private void handleLevelKey(int keyCode) {

        if(keyCode == Canvas.KEY_NUM5 || lastKey == Canvas.FIRE) {

            // Texts are reloaded only when the language actually changes.
            if (TDFPref.languageIndex != menuCursor) {
                TDFPref.languageIndex = menuCursor;
                loadTexts(TDFPref.languageIndex);
            }

            if(dirty3) {
                setState(10);
                // After going to state 10 the cursor starts on entry 1.
                menuCursor = 1;
            }else{
                advanceState();
            }
        }
        else if(keyCode == Canvas.KEY_NUM2 || lastKey == Canvas.UP){           //up
            menuCursor--;
            if(menuCursor<0) menuCursor = layout.pointValues.length-1;
            initState();
        }
        else if(keyCode == Canvas.KEY_NUM8 || lastKey == Canvas.DOWN){ //down
            menuCursor = (menuCursor + 1) % layout.pointValues.length;
            initState();
        }
    }

    private void paintAbout(Graphics graphics2)
    {
        drawLoading(graphics2, labels[53]);
        drawHeader(graphics2, labels[layout.startStage], idTopLeft - midlet.font[GameData.smallFont].lineHeight - padding * 2);
        drawFrame(graphics2, iconImages[1], layout.stageOrderA, idTopLeft, menuCursor, speed);
    }

    private void handleSoundKey(int keyCode) {
        if(keyCode == Canvas.KEY_NUM5 || lastKey == Canvas.FIRE) {

            // Cursor 1 means sound on and cursor 0 means off.
            midlet.pref.soundOn = menuCursor == 1;
            if(midlet.pref.soundOn) {
                playMusic(0);
            } else {
                stopMusic();
            }

            if(dirty3) {
                setState(10);
            }else{
                setState(6);
            }
        }
        else if(keyCode == Canvas.KEY_NUM2 || lastKey == Canvas.UP){           //up
            menuCursor = (menuCursor + 1) % 2;
        }
        else if(keyCode == Canvas.KEY_NUM8 || lastKey == Canvas.DOWN){ //down
            menuCursor = (menuCursor + 1) % 2;
        }
    }

    
  }
