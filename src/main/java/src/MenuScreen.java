/*
 * Draws and drives a set of up to eight list menus, each a row of itemTable holding text ids that
 * BrakCanvas.getString turns into labels. handleKey moves the cursor and, on select, acts on the
 * chosen item's id: it opens a submenu, toggles a saved setting, loads a language, or calls
 * startGame, which stops sounds, frees resources and sets game state 128. Entering a submenu
 * records its parent menu and cursor in parentMenu and parentCursor, and going back restores them.
 * paint draws the title, the window of items that scrollOffset selects, the cursor icon and the
 * scroll arrows. While BrakCanvas.musicOn is set, paint shows the overlay image with a blinking
 * prompt instead, and the next key press clears it.
 */
package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen{
    private BrakCanvas game;
    // item ids double as text ids for BrakCanvas.getString
    private int[][] itemTable = new int[8][8];
    /**
     * Number of used entries in each itemTable row; key 6 stops the cursor at count - 1.
     */
    private int[] itemCounts = new int[8];
    /**
     * Index into itemTable, itemCounts, titleIds, parentMenu and parentCursor.
     */
    public int currentMenu;
    public int cursor;
    /**
     * Menu to return to on back, indexed by the child menu.
     */
    private int[] parentMenu = new int[8];
    private int[] parentCursor = new int[8];
    /**
     * Only counted down in paint; while it is positive, scrolling text 137 replaces the item list.
     */
    private int scrollDelay = 0;
    /**
     * Title text id for each menu index.
     */
    private int[] titleIds = {13, 27, 19, 15, 51, 10, 5, 70};

    public Image overlayImage;
    public Image backgroundImage;
    long lastBlinkTime = System.currentTimeMillis();
    boolean blinkOn = false;

    public MenuScreen(BrakCanvas game){
        this.game = game;
        // Backing out of the main menu leads to menu 5 (items 39 and 40), where 40 returns to menu
        // 0.
        parentMenu[0] = 5;
        overlayImage = BrakCanvas.loadImage(BrakCanvas.splashKey,0);
        backgroundImage = BrakCanvas.loadImage(BrakCanvas.menuKey,0);
        initItems();
    }

    public final void releaseImages(){
        overlayImage = null;
        backgroundImage = null;
        System.gc();
    }

    /**
     * Rebuilds the rows from the current flags. Row 3's first label and row 4's length depend on
     * menuFlags[0] and itemCount.
     */
    public final void initItems(){
        //Main
        itemTable[0][0] = 27;
        itemTable[0][1] = 19;
        itemTable[0][2] = 15;
        itemTable[0][3] = 16;
        itemTable[0][4] = 17;
        itemTable[0][5] = 11;
        itemCounts[0] = 6;
        int p = 0;
        // Example: with menuFlags[6] set, row 1 is {59, 18, 43} with count 3; otherwise it is {18,
        // 43} with count 2.
        if(BrakCanvas.menuFlags[6] != 0){
          itemTable[1][p++] = 59;
        }
        itemTable[1][p++] = 18;
        itemTable[1][p++] = 43;

        itemCounts[1] = p;

        // Row 2 gets ids 20..26, then 43, for a count of 8.
        for(p=0;p<7;p++){
            itemTable[2][p] = 20+p;
        }
        itemTable[2][p++] = 43;
        itemCounts[2] = p;

        p =0;
        // The id is 28 when menuFlags[0] is 0 and 29 when it is 1.
        itemTable[3][p++] = 28 + BrakCanvas.menuFlags[0];
        if(BrakCanvas.itemCount > 1)itemTable[3][p++] = 51;
        itemTable[3][p++] = 43;
        itemCounts[3] = p;

        for(p = 0; p < BrakCanvas.itemCount; p++){
            itemTable[4][p] = 33 + p;
        }
        itemCounts[4] = p;


        itemTable[5][0] = 39;
        itemTable[5][1] = 40;
        itemCounts[5] = 2;

        itemTable[6][0] = 6;
        itemTable[6][1] = 7;
        itemCounts[6] = 2;
        itemTable[7][0] = 62;
        itemTable[7][1] = 63;
        itemCounts[7] = 2;
    }

    /**
     * Mode 2 leaves GameScene.menuFlag as it is; other modes set it to 2 when menuFlags[6] is set,
     * else to 1.
     */
    private final void startGame(int mode){

        BrakCanvas.stopAllSounds();
        BrakCanvas.releaseAll();
        BrakCanvas.screenMode = mode;

        if(mode != 2){
            if(BrakCanvas.menuFlags[6] != 0)
                GameScene.menuFlag = 2;
            else
                GameScene.menuFlag = 1;
        }

        game.setState(128);

    }

    public final void handleKey(int key){

        // While the overlay is shown, any key only dismisses it and drops its image.
        if(BrakCanvas.musicOn){

            BrakCanvas.musicOn = false;
             overlayImage = null;
            return;
        }

        int prevMenu = 0;
        int item = 0;

        switch(key){
            case 1:
              // At either end of the list the key falls through to break and does nothing, so the
              // cursor does not wrap.
              if(cursor > 0){
                  cursor--;
                  return;
              }
              break;
            case 6:
              if(cursor < itemCounts[currentMenu] - 1){
                  cursor++;
                  return;
              }
              break;
            case 8:
            case -50:

                prevMenu = currentMenu;
                item = itemTable[prevMenu][cursor];
                // Item 43 behaves as back, by re-entering with key -51.
                if(item == 43){
                    handleKey(-51);
                    return;
                }
                if(item == 27){
                    currentMenu = 1;
                }else if(item == 19){
                    currentMenu = 2;
                }else if(item == 15){
                    currentMenu = 3;
                }else if(item == 17){
                    game.setState(66);
                }else if(item == 16){
                    game.setState(65);

                }else if(item == 11){
                    currentMenu = 5;
                }
                else if(item == 28 || item == 29){
                    // XOR flips the flag between 0 and 1, and the label is rewritten in place, so
                    // the row shows the new state without calling initItems.
                    BrakCanvas.menuFlags[0] ^= 1;
                    itemTable[prevMenu][cursor] = 28 + BrakCanvas.menuFlags[0];
                    BrakCanvas.saveConfig(false);

                    if(BrakCanvas.menuFlags[0] != 0) BrakCanvas.playSound(1, true);
                    else BrakCanvas.stopAllSounds();

                }
                else if(item == 31 || item == 32){
                    BrakCanvas.menuFlags[3] ^= 1;
                    itemTable[3][cursor] = 31 + BrakCanvas.menuFlags[3];
                    BrakCanvas.saveConfig(false);

                }else if(item == 72){
                    // Cycles 0, 1, 2, 0.
                    BrakCanvas.optionMode = (BrakCanvas.optionMode + 1) % 3;
                    BrakCanvas.saveConfig(false);
                }else if(item == 51){
                    currentMenu = 4;
                }else if(item >= 33 && item < 33 + BrakCanvas.itemCount){//language
                    // Row 4 holds 33 + index, so the cursor is the language index. Setting item to
                    // 43 then sends the menu back to its parent below.
                    BrakCanvas.loadLanguage(cursor);
                    BrakCanvas.saveConfig(false);
                    item = 43;
                }


                else if(item == 59){
                    startGame(0);

                }else if(item == 18){
                    if(BrakCanvas.menuFlags[6] != 0)
                        currentMenu = 7;
                    else
                        currentMenu = 6;
                    
                }else if(currentMenu == 6){
                    // && binds tighter than ||, so this runs for cursor 0, for cursor 1 when
                    // menuFlags[9] is set, or for any cursor when debugFlag1 is set. The chosen
                    // entry is kept in menuFlags[8].
                    if(cursor == 0 || cursor == 1 && BrakCanvas.menuFlags[9] != 0 || BrakCanvas.debugFlag1){
                        BrakCanvas.menuFlags[6] = 0;
                        BrakCanvas.menuFlags[5] = 0;
                        BrakCanvas.menuFlags[7] = 0;
                        for(int i = 0; i < 8; i++){
                            BrakCanvas.actorFlags[i] = 0;
                        }
                        BrakCanvas.menuFlags[8] = cursor;
                        startGame(0);
                    }
                }else if(currentMenu == 7){
                    // 62 opens menu 6; any other item here acts as back.
                    if(item == 62){
                        currentMenu = 6;
                    }else{
                        handleKey(-51);
                        return;
                    }
                }else if(currentMenu == 2){

                    // Ids 20..26 map to levels 1..7; for example, id 22 gives level 3.
                    BrakCanvas.selectedLevel = (item - 20) + 1;
                    startGame(2);
                }else if(item == 39){
                    game.shutdown();
                }else if(item == 40){
                    currentMenu = 0;
                }


                if(item == 43){
                    cursor = parentCursor[currentMenu];
                    currentMenu = parentMenu[currentMenu];
                }

                // When a new menu has been entered, this records where to return. Example: main
                // menu, cursor 2 (id 15) gives currentMenu 3, parentMenu[3] = 0, parentCursor[3] =
                // 2, and cursor 0.
                int t = currentMenu;
                if(t != prevMenu && item != 43){
                    parentMenu[currentMenu] = prevMenu;
                    parentCursor[t] = cursor;
                    cursor = 0;

                }
                return;


            case -51:
                // Back from menu 6 always goes to menu 1 with main as its parent, not to the
                // recorded parent, which is 7 when menu 6 was reached through item 62.
                if(currentMenu == 6){
                    cursor = 0;
                    currentMenu = 1;
                    parentCursor[currentMenu] = 0;
                    parentMenu[currentMenu] = 0;
                    return;
                }

                // Starts the parent's list at the top; paint then moves the window to the restored
                // cursor.
                scrollOffset = 0;

                cursor = parentCursor[currentMenu];
                currentMenu = parentMenu[currentMenu];
                return;
        }
    }

    int scrollOffset=0;
    public final void paint(Graphics g){

        g.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
        g.drawImage(backgroundImage,0,0,Graphics.TOP|Graphics.LEFT);
        if(BrakCanvas.musicOn){
            g.drawImage(overlayImage,0,BrakCanvas.bottomY-overlayImage.getHeight(),Graphics.TOP|Graphics.LEFT);
            // Toggles the prompt every 500 ms.
            if(System.currentTimeMillis() - lastBlinkTime > 500){
                blinkOn = !blinkOn;
                lastBlinkTime = System.currentTimeMillis();
            }
            if(blinkOn){
                // Prompt y is screenHeight minus 3/8 of centerY.
                BrakCanvas.drawText(g, BrakCanvas.getString(12),BrakCanvas.centerX,BrakCanvas.screenHeight - ((BrakCanvas.centerY>>2) + (BrakCanvas.centerY>>3)),Graphics.HCENTER);
            }
            return;
        }

        BrakCanvas.setFontSet(BrakCanvas.listFontSet);
        // The title sits a quarter of centerX in from the left and half a row above centerY.
        int sx = BrakCanvas.centerX>>2;
        int sy = BrakCanvas.centerY - (BrakCanvas.rowHeight >> 1);
        // Menu 7's title is drawn in the cursor font, and the list font is restored afterwards.
        if(currentMenu == 7){

            BrakCanvas.setFontSet(BrakCanvas.cursorFontSet);
            BrakCanvas.setFontIndex(0);
        }
        BrakCanvas.drawText(g, BrakCanvas.getString(titleIds[currentMenu]),sx,sy,0);
        if(currentMenu == 7){
            BrakCanvas.setFontSet(BrakCanvas.listFontSet);
            BrakCanvas.setFontIndex(0);
        }
        sx+=BrakCanvas.iconWidth>>1;
        sy+= BrakCanvas.rowHeight >>1;
        BrakCanvas.setFontSet(BrakCanvas.cursorFontSet);
        // Rows spaced 3/4 rowHeight that fit above the footer, less one. Example: bottomY 300,
        // footerHeight 20, sy 150, rowHeight 20 gives step 15, 130/15 = 8, so n = 7.
        int n = (BrakCanvas.bottomY - game.footerHeight - sy)/(BrakCanvas.rowHeight - (BrakCanvas.rowHeight>>2));

        n--;
        // Keeps the cursor inside the window [scrollOffset, scrollOffset + n - 1]; with n = 7,
        // cursor 9 gives scrollOffset 3.
        if(cursor > (scrollOffset + n - 1)){
            scrollOffset = cursor - (n - 1);
        }else if(cursor < scrollOffset){
            scrollOffset = cursor;
        }
        // If n is 0 or less, the offset can go negative, so both are reset to 0.
        if(scrollOffset < 0){
            scrollOffset = 0;
            cursor = 0;
        }

        // Up arrow when items lie above the window.
        if(scrollOffset > 0){
            g.setClip(0, 0, BrakCanvas.rightX, BrakCanvas.bottomY);
            g.setColor(0xffffff);
            g.drawLine(BrakCanvas.rightX-10,sy + BrakCanvas.rowHeight - (BrakCanvas.rowHeight >>2)+2,BrakCanvas.rightX-10 + 4,sy + BrakCanvas.rowHeight - (BrakCanvas.rowHeight >>2) + 6);
            g.drawLine(BrakCanvas.rightX-10,sy + BrakCanvas.rowHeight - (BrakCanvas.rowHeight >>2)+2,BrakCanvas.rightX-10 - 4,sy + BrakCanvas.rowHeight - (BrakCanvas.rowHeight >>2) + 6);
        }
        if(scrollDelay > 0){
            scrollDelay -= game.frameDelta;
            BrakCanvas.drawScrollingText(g, BrakCanvas.getString(137),5,BrakCanvas.bottomY - (BrakCanvas.rowHeight <<2), BrakCanvas.rightX - 10,1);
        }
        else{
            for(int i = scrollOffset; i < scrollOffset + n; i++){
                if(i >= itemCounts[currentMenu]) continue;
                sy += BrakCanvas.rowHeight - (BrakCanvas.rowHeight >>2);
                BrakCanvas.drawText(g, BrakCanvas.getString(itemTable[currentMenu][i]),sx+3,sy,0);
                // Compares ids rather than indexes, so the row whose id matches the cursor's entry
                // gets icon frame 7.
                if(itemTable[currentMenu][i] == itemTable[currentMenu][cursor]){
                    g.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
                     game.drawIconFrame(g, 7,sx-16,sy+1);
                }
            }
        }
        game.drawBackdrop(g);

        game.drawSoftKeys(g,5,4);

        // Down arrow below the last drawn row when items lie past the window.
        if(itemCounts[currentMenu] > scrollOffset + n){
            g.setClip(0, 0, BrakCanvas.rightX, BrakCanvas.bottomY);
            g.setColor(0xffffff);
            g.drawLine(BrakCanvas.rightX-10,sy + (BrakCanvas.rowHeight>>1)+6,BrakCanvas.rightX-10 + 4,sy+ (BrakCanvas.rowHeight>>1) +2);
            g.drawLine(BrakCanvas.rightX-10,sy + (BrakCanvas.rowHeight>>1)+6,BrakCanvas.rightX-10 - 4,sy+ (BrakCanvas.rowHeight>>1) +2);
        }


        // Menu 6's second entry while menuFlags[9] is 0 shows text 137, the case in which
        // selecting it does nothing unless debugFlag1 is set.
        if(currentMenu == 6 && cursor == 1 && BrakCanvas.menuFlags[9] ==0){

             BrakCanvas.drawScrollingText(g, BrakCanvas.getString(137),10,BrakCanvas.bottomY - (BrakCanvas.rowHeight<<2), BrakCanvas.rightX - 20,1);
        }
    }
}
