package src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu screen controller and renderer.
 *
 * <p>A tree of pages ({@code links}) drives navigation. {@code currentNode}
 * indexes the current page and {@code cursor} the highlighted entry; the
 * {@code parentNodes}/{@code parentCursors} arrays remember where each page
 * was entered from so the soft-key can step back up the tree.</p>
 */
public final class MenuPage {

    /** Index of the page currently shown (a row of {@link #links}). */
    public int currentNode;
    /** Index of the entry in {@link #currentNode} under the cursor. */
    public int cursor;

    private BrakCanvas game;             // owning canvas

    /** menu tree -- each row is a page, each value an item id (or 38 = "back") */
    private int[][] links = new int[8][8];
    /** number of valid entries in each row of {@link #links} */
    private int[] linkCounts = new int[8];
    /** {@link #links}-row index we came from, for each page (parent stack) */
    private int[] parentNodes = new int[8];
    /** cursor position we came from, for each page (parent stack) */
    private int[] parentCursors = new int[8];

    private int[] titleIds;              // string id of each page's title
    public Image background;             // full-screen menu background

    /** wall-clock time of the last blink toggle of the prompt */
    long lastBlinkTime;
    /** current blink state of the prompt */
    boolean blinkOn;
    int scrollOffset;

    public MenuPage(BrakCanvas game) {
        // One title string id per page, indexed by currentNode, so there must be an entry for each
        // of the eight rows of links.
        this.titleIds = new int[]{13, 0, 18, 14, 2, 6, 1, 42};
        this.lastBlinkTime = System.currentTimeMillis();
        this.blinkOn = false;
        this.scrollOffset = 0;
        this.game = game;
        // Page 5 offers item 25, which quits, and item 26, which returns to page 0.
        this.parentNodes[0] = 5;  // page 0 steps back to page 5

        this.background = BrakCanvas.loadImage(BrakCanvas.menuImageName, 0);
        this.initLinks();
    }

    /** Frees the background image and requests a GC. */
    public final void releaseImage() {
        this.background = null;
        System.gc();
    }

    /** Populates {@link #links} with the item lists for each page. */
    public final void initLinks() {
        // Page 0: main menu. links[0][2] depends on the sound setting.
        this.links[0][0] = 0;
        this.links[0][1] = 18;
        // The item id is 23 or 24 depending on settings[0], and the sound toggle in onKey rewrites
        // this slot the same way. A setting other than 0 or 1 would give an id the toggle branch
        // does not match.
        this.links[0][2] = 23 + BrakCanvas.settings[0];
        this.links[0][3] = 15;
        this.links[0][4] = 16;
        this.links[0][5] = 7;
        this.linkCounts[0] = 6;
        // With slot 6 set, page 1 is {34, 17, 38} and linkCounts is 3. Otherwise it is {17, 38}
        // and linkCounts is 2.
        int count;
        if (BrakCanvas.settings[6] != 0) {
            this.links[1][0] = 34;
            count = 1;
        } else {
            count = 0;
        }

        // Page 1 starts with item 34 only when settings slot 6 is set.
        int index = count + 1;
        this.links[1][count] = 17;
        count = index + 1;
        this.links[1][index] = 38;
        this.linkCounts[1] = count;

        // Page 2 holds items 19 to 22 and a back entry; onKey maps these items to
        // BrakCanvas.selectedMiniGame 1 to 4.
        for (index = 0; index < 4; ++index) {
            this.links[2][index] = 19 + index;
        }

        this.links[2][4] = 38;
        this.linkCounts[2] = 5;
        this.links[5][0] = 25;
        this.links[5][1] = 26;
        this.linkCounts[5] = 2;

        // Page 6 has the single item 57. It is entered only through item 17 or item 35, and both
        // select that item at once.
        this.links[6][0] = 57;
        this.linkCounts[6] = 1;
        this.links[7][0] = 35;
        this.links[7][1] = 36;
        this.linkCounts[7] = 2;
    }

    /** Handles key input: menu navigation, page transitions and item selection. */
    public final void onKey(int key) {
        // while the prompt is shown a key press only dismisses it
        if (BrakCanvas.promptShown) {
            BrakCanvas.promptShown = false;
            return;
        }
        // Keys 1 and 6 keep the cursor between 0 and the page's linkCounts minus 1. At either end
        // the key falls through and does nothing.
        if (key == 1 && this.cursor > 0) { // up
            --this.cursor;
            return;
        }

        if (key == 6 && this.cursor < this.linkCounts[this.currentNode] - 1) { // down
            ++this.cursor;
            return;
        }

        // Keys 8 and -50 both select the item under the cursor and -51 steps back. Any other key
        // is ignored.
        if (key != 8 && key != -50) { // enter
            if (key == -51) { // back
                if (this.currentNode == 6) {
                    // page 6 steps back to page 1 with a fresh parent
                    this.cursor = 0;
                    this.currentNode = 1;
                    this.parentCursors[this.currentNode] = 0;
                    this.parentNodes[this.currentNode] = 0;
                    return;
                }
                // Leaving a page drops its scroll, because paint rebuilds the offset from the
                // restored cursor.
                this.scrollOffset = 0;
                // The cursor is read before currentNode changes, since both arrays are indexed by
                // the page being left.
                this.cursor = this.parentCursors[this.currentNode];
                this.currentNode = this.parentNodes[this.currentNode];
            }
        } else {
            // Kept to detect a page change; only after one is the parent link recorded below.
            int previousNode = this.currentNode;
            int item = this.links[this.currentNode][this.cursor];

            // apply the action for the item under the cursor
            if (item == 38) {
                // Back reuses the -51 path, including the page 6 special case.
                this.onKey(-51);
                return;
            } else if (item == 0) {
                this.currentNode = 1;
            } else if (item == 18) {
                this.currentNode = 2;
            } else if (item == 14) {
                this.currentNode = 3;
            } else if (item == 16) {
                this.game.changeState(66);
            } else if (item == 15) {
                this.game.changeState(65);
            } else if (item == 7) {
                this.currentNode = 5;
            } else if (item == 23 || item == 24) {
                // toggle and persist sound on/off
                BrakCanvas.settings[0] ^= 1;
                // The item is rewritten in place, so the label switches without rebuilding links.
                // For example, settings[0] going from 0 to 1 turns 23 into 24.
                this.links[this.currentNode][this.cursor] = 23 + BrakCanvas.settings[0];
                BrakCanvas.saveConfig(false);
                if (BrakCanvas.settings[0] != 0) {
                    BrakCanvas.scheduleSound(1, true);
                } else {
                    BrakCanvas.stopAllSounds();
                }
            } else if (item == 34) {
                this.openScreen(0);
            } else if (item == 17) {
                // With slot 6 set, page 7 asks first. Without it, the recursive select runs on
                // page 6 with the cursor still 0, because 17 is then the first item on page 1. So
                // item 57 is chosen and the reset branch below runs.
                if (BrakCanvas.settings[6] != 0) {
                    this.currentNode = 7;
                } else {
                    this.currentNode = 6;
                    this.onKey(-50);
                    return;
                }
            } else if (this.currentNode == 6) {
                // Clears settings slots 5, 6 and 7 and all eight save slots, then opens the screen
                // with level count 0.
                BrakCanvas.settings[6] = 0;
                BrakCanvas.settings[5] = 0;
                BrakCanvas.settings[7] = 0;

                for (int slot = 0; slot < 8; ++slot) {
                    BrakCanvas.saveData[slot] = 0;  // clear all save slots
                }

                this.openScreen(0);
            } else if (this.currentNode == 7) {
                // Item 35 runs page 6's action at cursor 0, which is item 57; any other item steps
                // back.
                if (item == 35) {
                    this.currentNode = 6;
                    this.onKey(-50);
                    return;
                } else {
                    this.onKey(-51);
                    return;
                }
            } else if (this.currentNode == 2) {
                // Item 19 gives 1 and item 22 gives 4.
                BrakCanvas.selectedMiniGame = item - 19 + 1;
                this.openScreen(2);
            } else if (item == 25) {
                this.game.quit();
            } else if (item == 26) {
                this.currentNode = 0;
            }

            // "back" -- return to the parent page
            if (item == 38) {
                this.cursor = this.parentCursors[this.currentNode];
                this.currentNode = this.parentNodes[this.currentNode];
            }

            // Only a real page change records a parent: the new page remembers the page and cursor
            // it was entered from. The cursor must be stored before it is reset to 0.
            if (previousNode != this.currentNode && item != 38) {
                this.parentNodes[this.currentNode] = previousNode;
                this.parentCursors[this.currentNode] = this.cursor;
                this.cursor = 0;
            }
        }
    }

    /** Leaves the menu and switches the canvas to state 128 with the given level count. */
    private final void openScreen(int startMode) {
        // Sounds and sound slots are released before switching to state 128.
        BrakCanvas.stopAllSounds();
        BrakCanvas.unloadAllSounds();
        BrakCanvas.startMode = startMode;
        // the start mode depends on settings slot 6
        if (startMode != 2) {
            if (BrakCanvas.settings[6] != 0) {
                MapScene.pendingLoad = 2;
            } else {
                MapScene.pendingLoad = 1;
            }
        }

        this.game.changeState(128);
    }

    /**
     * Renders the menu background, page title, item list and soft-key labels.
     * While the prompt flag is set it instead draws a blinking prompt.
     */
    public final void paint(Graphics graphics) {
        // The clip is reset here because the scroll indicators narrow it to the content area.
        graphics.setClip(0, 0, BrakCanvas.screenWidth, BrakCanvas.screenHeight);
        graphics.drawImage(this.background, 0, 0, 0);

        // blinking prompt instead of the items
        if (BrakCanvas.promptShown) {
            // The prompt toggles at most once per paint and only after more than 500 ms, so one
            // on-off cycle takes at least a second.
            if (System.currentTimeMillis() - this.lastBlinkTime > 500L) {
                this.blinkOn = !this.blinkOn;
                this.lastBlinkTime = System.currentTimeMillis();
            }

            if (this.blinkOn) {
                // The prompt sits centerY/4 + centerY/8 + 3 above the bottom; with centerY 160
                // that is screenHeight - 63.
                BrakCanvas.drawText(
                    graphics,
                    BrakCanvas.getString(8),
                    BrakCanvas.centerX,
                    BrakCanvas.screenHeight - (BrakCanvas.centerY >> 2) - (BrakCanvas.centerY >> 3) - 3,
                    1
                );
            }

            // Nothing else, not even the soft keys, is drawn while the prompt is up.
            return;
        }

        int x = BrakCanvas.centerX >> 2;
        int y = BrakCanvas.centerY - (BrakCanvas.fontHeight >> 1);
        if (this.currentNode == 7) {
            BrakCanvas.setFrame(0);
        }
        BrakCanvas.drawText(graphics, BrakCanvas.getString(this.titleIds[this.currentNode]), x, y, 0);
        if (this.currentNode == 7) {
            BrakCanvas.setFrame(0);
        }

        x += BrakCanvas.charWidth >> 1;
        y += BrakCanvas.fontHeight >> 1;
        // number of menu rows that fit before the softkey bar
        int rows = (BrakCanvas.contentHeight - this.game.footerHeight - y) / BrakCanvas.fontHeight;

        // Scrolls just enough to keep the cursor within rows scrollOffset to scrollOffset + rows -
        // 1. With 4 rows and the cursor on 5, the offset becomes 2.
        if (this.cursor > this.scrollOffset + rows - 1) {
            this.scrollOffset = this.cursor - (rows - 1);
        } else if (this.cursor < this.scrollOffset) {
            this.scrollOffset = this.cursor;
        }

        // If the offset still comes out negative, the list restarts at the top and the cursor
        // follows.
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
            this.cursor = 0;
        }

        // draw the up-scroll indicator when rows were scrolled off the top
        if (this.scrollOffset > 0) {
            graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
            graphics.setColor(16777215);
            // The two strokes share an apex at contentWidth - 10 and spread 4 px each way, 4 px
            // lower, forming an upward caret.
            graphics.drawLine(
                BrakCanvas.contentWidth - 10,
                y + BrakCanvas.fontHeight - (BrakCanvas.fontHeight >> 2) + 2,
                BrakCanvas.contentWidth - 10 + 4,
                y + BrakCanvas.fontHeight - (BrakCanvas.fontHeight >> 2) + 6
            );
            graphics.drawLine(
                BrakCanvas.contentWidth - 10,
                y + BrakCanvas.fontHeight - (BrakCanvas.fontHeight >> 2) + 2,
                BrakCanvas.contentWidth - 10 - 4,
                y + BrakCanvas.fontHeight - (BrakCanvas.fontHeight >> 2) + 6
            );
        }

        // draw the visible menu rows
        for (int row = this.scrollOffset; row < this.scrollOffset + rows; ++row) {
            if (row < this.linkCounts[this.currentNode]) {
                // Rows step by three quarters of the font height; fontHeight 16 gives 12 px.
                y += BrakCanvas.fontHeight - (BrakCanvas.fontHeight >> 2);
                BrakCanvas.drawText(graphics, BrakCanvas.getString(this.links[this.currentNode][row]), x + 3, y, 0);
                // The marker compares item ids, not row numbers, so every row holding the cursor's
                // id is marked.
                if (this.links[this.currentNode][row] == this.links[this.currentNode][this.cursor]) {
                    BrakCanvas.drawText(graphics, ">", x, y, 2);
                }
            }
        }

        this.game.drawFooterBar(graphics);
        this.game.drawSoftKeys(graphics, 5, 4);

        // draw the down-scroll indicator when rows are hidden below the bottom
        if (this.linkCounts[this.currentNode] > this.scrollOffset + rows) {
            graphics.setClip(0, 0, BrakCanvas.contentWidth, BrakCanvas.contentHeight);
            graphics.setColor(16777215);
            graphics.drawLine(
                BrakCanvas.contentWidth - 10,
                y + (BrakCanvas.fontHeight >> 1) + 6,
                BrakCanvas.contentWidth - 10 + 4,
                y + (BrakCanvas.fontHeight >> 1) + 2
            );
            graphics.drawLine(
                BrakCanvas.contentWidth - 10,
                y + (BrakCanvas.fontHeight >> 1) + 6,
                BrakCanvas.contentWidth - 10 - 4,
                y + (BrakCanvas.fontHeight >> 1) + 2
            );
        }
    }
}
