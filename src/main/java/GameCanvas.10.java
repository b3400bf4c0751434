import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

// GameCanvas handles the full game loop, key input, and rendering.
public class GameCanvas extends FullCanvas implements Runnable {
    static public boolean gameLost = false;
    static public boolean wasPaused = false;
    static public boolean hasSaveFile;

    /**
     * The seven per-item arrays are parallel and index-aligned, with blockCount2 live items.
     */
    static public int[] blockX = new int[ScreenLayout.barLength]; // horizontal position of each item
    static public int[] itemY = new int[ScreenLayout.barLength]; // vertical position of each item
    static public int[] frameIndex = new int[ScreenLayout.barLength]; // animation frame of each item
    static public int[] itemImageIndex = new int[ScreenLayout.barLength]; // image of each item
    static public int[] itemType = new int[ScreenLayout.barLength]; // 1 or 2; type 2 cycles its image
    /**
     * Item state: 0 falling, 1 restarting at dropY, 2 caught, 3 missed, 4 to be removed.
     */
    static public int[] angles = new int[ScreenLayout.barLength]; // state
    static public int[] lifetimes = new int[ScreenLayout.barLength]; // how much falling items will be moved in a move
    static public int blockCount2 = 0; // number of items
    static public int flashTimer3;

    /**
     * Grid cells are indexed [slot][column].
     */
    static public int[][] cellFrame = new int[ScreenLayout.barPadding][ScreenLayout.barHeight];
    static public int[][] cellFlags = new int[ScreenLayout.barPadding][ScreenLayout.barHeight]; // type
    /**
     * 4 emptied, 5 just placed, 6 vanishing, 7 ready to collapse.
     */
    static public int[][] cellState = new int[ScreenLayout.barPadding][ScreenLayout.barHeight]; // state

    static public int backgroundX = ScreenLayout.panelInnerY; // horizontal position of the catcher
    static public int backgroundY = ScreenLayout.optionX; // vertical position of the catcher

    static public boolean levelFlagA = false; // set on a move to the left
    static public boolean gameOver = false; // set on a move to the right
    static public int selectedIndex = -1; // the caught item to be moved
    static public int comboTimer = 0;
    static public int gameTimer = 0; // number of caught items
    static public int bottomY = ScreenLayout.barHalf; // grid column the caught items are dropped into
    static public int gameMode = 0; // game level
    static public int bonusTotal = 0;
    static public int frameCount = 0;
    static public int dropsLeft = 5; // items that may still be lost

    static public int dropY = 30; // position at which items are put back
    static public int bonusCounter = 0; // number of spawned items
    static public int chainState = 0;
    static public int animPhase = 0; // for the animation of destroying some items
    public static int blockCount3 = 0; // number of filled grid cells
    static public int[][] cellScore = new int[ScreenLayout.barPadding][ScreenLayout.barHeight]; // vanish counter of
                                                                                                // each grid cell
    static public int currentFrame, nextFrame;
    static public boolean canMove = false; // set when no grid match is pending
    static public boolean animating2 = false; // set while grid cells vanish
    static public boolean inMenu = false; // a match check is pending
    /**
     * Indexed by gameMode - 1 and multiplied by 8 in spawnBlock.
     */
    static public int[] dropDelays = { 40, 35, 35, 35, 30 }; // interval of type 2 items per level

    static public int previousState = -1;

    static public long lastTick = 0;
    static public String[] names = new String[ScreenLayout.lineSpacing];
    static public int[] highScores = new int[ScreenLayout.lineSpacing];

    static public int rankCount;
    static public String[] helpLines;

    static public byte effectIds[] = { 0, 0, 0, 0 };
    static public MenuScreen menuScreen;

    static public boolean animating = false;
    static public int gameState2;
    static public int[] levelThresholds = { 0, 10, 20, 30, 40 };
    static public int frameCounter = 0; // frame counter used for timing
    static public boolean actionPending = false;
    static public int keyCode; // code of the pressed key
    static public int nextState;
    static public int defaultRank;

    public Image offscreenImage = null;

    public void handleKey() {

        // Keys are handled only while an action is pending or during state 3. Leaving through a
        // soft key or the end key keeps gameState2 in previousState.
        if (actionPending || (nextState == 3)) {
            if ((keyCode == -7) || (keyCode == -11)) { // right soft key or end key
                MusicPlayer.stopMusic();
                previousState = gameState2;
                menuScreen.setScreen(1);
                gameState2 = 2;
                return;
            }
            if (keyCode == -6) { // left soft key
                MusicPlayer.stopMusic();
                previousState = gameState2;
                menuScreen.setScreen(10);
                gameState2 = 2;
                return;
            }
            switch (nextState) {
                case 1:
                case 5:
                case 6:
                    if (keyCode == -5 || keyCode == 53) {
                        // Ranks bonusTotal against highScores[10] to [14], so highScores needs at
                        // least 15 entries. Beating highScores[10] gives rankCount above 10 and
                        // moves to state 13; otherwise the game returns to the menu. For example,
                        // highScores[10] = 100 and bonusTotal = 80 keep rankCount at 10.
                        int j = 10;
                        while ((j < 15) && (highScores[j] < bonusTotal)) {
                            j++;
                        }
                        rankCount = j;

                        if (rankCount > 10) {
                            gameLost = true;
                            gameState2 = 13;
                            break;
                        } else {
                            MusicPlayer.stopMusic();
                            menuScreen.setScreen(0);
                            gameState2 = 1;
                        }
                    }
                    break;

                case 2:
                    if (keyCode == -3 || keyCode == 52) { // left
                        // A move is accepted only when none is in progress, and comboTimer
                        // restarts with it.
                        if (!levelFlagA && !gameOver) {
                            comboTimer = 0;
                            levelFlagA = true;
                        }
                        break;
                    }
                    if (keyCode == -4 || keyCode == 54) { // right
                        if (!levelFlagA && !gameOver) {
                            comboTimer = 0;
                            gameOver = true;
                        }
                        break;
                    }

                    // up: put the selected item back among the falling ones
                    if (keyCode == -1 || keyCode == 50) {
                        actionPending = false;
                        if (selectedIndex >= 0) {
                            boolean flaga = false;
                            dropY = 30;
                            int j = dropY;
                            int k = dropY - ScreenLayout.iconHeight;
                            int l = backgroundY + ScreenLayout.focusGap - gameTimer * ScreenLayout.labelGap;
                            int dir = 1;
                            // search up and down for a free place above the catcher
                            while (!flaga && dropY >= 0 && dropY + ScreenLayout.iconHeight < l) {
                                flaga = true;
                                for (int i = 0; i < blockCount2; i++) {
                                    if (selectedIndex == i || angles[i] != 0)
                                        continue;
                                    if (Math.abs(backgroundX - blockX[i]) < ScreenLayout.iconHalfWidth) {
                                        int difKolw = itemY[i] - dropY;
                                        if (Math.abs(difKolw) < ScreenLayout.iconHeight) {
                                            if (dir < 0 && k >= 0) {
                                                k = k - ScreenLayout.iconHeight + difKolw;
                                                dropY = j;
                                            } else {
                                                j = j + ScreenLayout.iconHeight + difKolw;
                                                dropY = k;
                                            }
                                            dir *= -1;
                                            flaga = false;
                                            break;
                                        }
                                    }
                                }
                                if (dropY < 0 || dropY + ScreenLayout.iconHeight > l) {
                                    flaga = false;
                                    break;
                                }
                            }

                            if (flaga) {
                                // These values are read before removeBlock, which shifts the slots
                                // and reselects the caught item.
                                int mode = itemImageIndex[selectedIndex];
                                int ile = itemType[selectedIndex];
                                int qwe = blockX[selectedIndex];

                                removeBlock(selectedIndex);
                                chainState = gameTimer - 1;
                                if (chainState < 0)
                                    chainState = 0;
                                // The catcher and the remaining caught items rise by labelGap, and
                                // the item rejoins the falling list at dropY with speed 2.
                                backgroundY -= ScreenLayout.labelGap;
                                // przesu falling -------------------------------------------
                                for (int i = 0; i < blockCount2; i++) {
                                    if (angles[i] == 2) {
                                        itemY[i] -= ScreenLayout.labelGap;
                                    }
                                }
                                int indeks = insertSorted(dropY);
                                angles[indeks] = 0;
                                lifetimes[indeks] = 2;
                                itemY[indeks] = dropY;
                                itemImageIndex[indeks] = mode;
                                itemType[indeks] = ile;
                                blockX[indeks] = qwe - ScreenLayout.focusWidth;
                                frameIndex[indeks] = currentFrame;
                                blockCount2++;
                            }
                        }
                    }
                    // down: speeding
                    if ((keyCode == -2 || keyCode == 56) && !animating2 && !inMenu) {
                        for (int i = 0; i < blockCount2; i++) {
                            if (angles[i] == 0) {
                                if (itemY[i] + ScreenLayout.iconHeight > ScreenLayout.iconHalfHeight)
                                    itemY[i] += 10;
                            }
                        }
                    }
                    if ((keyCode != -5) && (keyCode != 53)) {
                        break;
                    }
                    // fire: drop the selected item into the grid
                    actionPending = false;
                    // Firing with nothing caught does nothing.
                    if (gameTimer == 0)
                        break;

                    // gdzie counts occupied slots in column bottomY. Columns fill from slot 0
                    // upward and close gaps downward, so this is the first free slot. A full
                    // column plays track 4 and keeps the item.
                    int gdzie = 0;
                    for (int i = 0; i < ScreenLayout.barPadding; i++) {
                        if (cellFlags[i][bottomY] != 0) {
                            gdzie++;
                        }
                    }
                    if (gdzie >= ScreenLayout.barPadding) {
                        MusicPlayer.requestTrack(4);
                        break;
                    }
                    // Image 6 takes an ordinary random image and starts state 3, which cycles the
                    // images of type 1 cells before returning to state 2.
                    if (itemImageIndex[selectedIndex] == 6) {
                        itemImageIndex[selectedIndex] = randomInt(6);
                        flashTimer3 = 6;
                        nextState = 3;
                    }
                    cellFlags[gdzie][bottomY] = itemType[selectedIndex];
                    if ((cellFlags[gdzie][bottomY] == 1) || (cellFlags[gdzie][bottomY] == 2)) {
                        cellFrame[gdzie][bottomY] = itemImageIndex[selectedIndex];
                    }

                    cellState[gdzie][bottomY] = 5;
                    MusicPlayer.requestTrack(14);
                    if (removeBlock(selectedIndex)) {
                        backgroundY -= ScreenLayout.labelGap;
                    }
                    // przesu falling -------------------------------------------
                    for (int i = 0; i < blockCount2; i++) {
                        if (angles[i] == 2) {
                            itemY[i] -= ScreenLayout.labelGap;
                        }
                    }
                    // While cells are vanishing, the match check is deferred through inMenu.
                    // updateBlocks picks it up once the collapse finishes.
                    if (animating2) {
                        inMenu = true;
                    } else if (!matchAt(bottomY, gdzie)) {
                        // speeding -------------
                        chainState = gameTimer - 1;
                        int n;
                        if ((n = (blockCount3 / ScreenLayout.barPadding)) == 5)
                            n--;
                        if (n > chainState) {
                            chainState = n;
                        }
                        int k = 0;
                        for (int i = 0; i < ScreenLayout.barPadding; i++) {
                            for (int j = 0; j < ScreenLayout.barHeight; j++) {
                                if (cellFlags[i][j] != 0) {
                                    k++;
                                }
                            }
                        }
                        // A full grid ends the round through state 6, which handleKey treats like
                        // state 1.
                        if (k == (ScreenLayout.barPadding * ScreenLayout.barHeight)) { // grid is full
                            nextState = 6;
                            MusicPlayer.requestTrack(18 + effectIds[1]);
                        }
                    } else {
                        MusicPlayer.requestTrack(4);
                        animPhase = 25;
                    }
                    MusicPlayer.requestTrack(14);
                    break;

                case 3:
                    // Images step only on even values, so six ticks (6, 4, 2) give three steps
                    // before state 2 returns.
                    if (((flashTimer3 & 1) == 0)) {
                        for (int i = ScreenLayout.barHeight; --i >= 0;) {
                            for (int j = ScreenLayout.barPadding; --j >= 0;) {
                                if (cellFlags[i][j] == 1) {
                                    cellFrame[i][j]++;
                                    cellFrame[i][j] = cellFrame[i][j] % 6;
                                }
                            }
                        }
                    }
                    if (--flashTimer3 <= 0) {
                        nextState = 2;
                    }
                    break;

                default:
                    break;
            } // switch
        }
    }

    public void spawnBlock() {
        if (animating2) {
            return;
        }
        // Spawns only while the list has room and no cells are vanishing.
        if (blockCount2 < ScreenLayout.barLength) {
            int i, j, m = 0, n = 0;
            // count the items still waiting above the screen
            for (i = 0; i < ScreenLayout.labelX; i++) {
                for (j = 0; j < blockCount2; j++) {

                    if (blockX[j] == blockX[i]) {
                        if (itemY[j] <= 0) {
                            n++;
                            break;
                        }
                    }
                }
            }
            // Waits while each of the first labelX slots shares its x with an item still at or
            // above y 0, unless the list is empty.
            if (n == ScreenLayout.labelX) {
                if (blockCount2 > 0) {
                    return;
                }
            }
            bonusCounter++;
            // pick a column for the new item
            do {
                i = randomInt(ScreenLayout.barHeight);
                for (j = 0; j < blockCount2; j++) {
                    if (blockX[j] == i && itemY[j] < 0) {
                        if (angles[j] == 0) {
                            m = 1;
                            break;
                        }
                    }
                }
            } while (m != 0);
            // Column i maps to x = hudTop + i * labelHeight. The item starts at -iconHeight, just
            // above the top edge.
            blockX[blockCount2] = ScreenLayout.hudTop + (i * ScreenLayout.labelHeight);
            itemY[blockCount2] = -ScreenLayout.iconHeight;
            int mode = randomInt(6);
            itemImageIndex[blockCount2] = mode;
            frameIndex[blockCount2] = currentFrame;

            // A type 2 item may spawn when frameCounter is a multiple of eight times the level's
            // interval, e.g. 320 at level 1, so gameMode must be 1 to 5. It becomes type 1 while
            // any type 2 exists in the grid or the list.
            if (frameCounter % (dropDelays[gameMode - 1] * 8) == 0) {
                itemType[blockCount2] = 2;

                for (i = 0; i < ScreenLayout.barPadding; i++) {
                    for (j = 0; j < ScreenLayout.barHeight; j++) {
                        if (cellFlags[i][j] == 2) {
                            itemType[blockCount2] = 1;
                            break;
                        }
                    }
                }
                for (i = 0; i < blockCount2; i++) {
                    if (itemType[i] == 2) {
                        itemType[blockCount2] = 1;
                        break;
                    }
                }
            } else {
                itemType[blockCount2] = 1;
                // Otherwise the special image 6 is used when randomInt(20) returns 0.
                i = randomInt(20);
                if (i == 0) {
                    itemImageIndex[blockCount2] = 6;
                }
            }

            angles[blockCount2] = 0; // fall
            lifetimes[blockCount2] = 2; // increase in the y axis
            blockCount2++;
        }
    }

    public void advanceBlocks() {

        for (int i = 0; i < blockCount2; i++) {
            // Falling items move only while the grid is idle; missed items keep falling. Each
            // moves by its lifetimes value every smallGap ticks.
            if (((angles[i] == 0) && !animating2 && !inMenu) || angles[i] == 3) {
                if (frameCounter % ScreenLayout.smallGap == 0) {
                    itemY[i] += lifetimes[i];
                }
            }
        }
    }

    public boolean removeBlock(int nr) {
        int m, k, l;
        if (nr > blockCount2 || nr < 0 || blockCount2 == 0)
            return false;
        // Removing a caught item also lowers gameTimer, which keeps it in step with the number of
        // items in state 2.
        if (angles[nr] == 2)
            gameTimer--;
        // ------------------------
        for (m = nr; m < blockCount2; m++) {
            blockX[m] = blockX[m + 1];
            itemY[m] = itemY[m + 1];
            itemImageIndex[m] = itemImageIndex[m + 1];
            frameIndex[m] = frameIndex[m + 1];
            itemType[m] = itemType[m + 1];
            angles[m] = angles[m + 1];
            lifetimes[m] = lifetimes[m + 1];
        }
        blockCount2--;

        // select the highest caught item
        selectedIndex = -1;
        l = 0;
        for (m = blockCount2 - 1; m >= 0; m--) {
            if (angles[m] == 2) {
                selectedIndex = m;
                l = itemY[m];
                break;
            }
        }
        for (k = blockCount2 - 1; k >= 0; k--) {
            if (angles[k] == 2) {
                if (itemY[k] < l) {
                    selectedIndex = k;
                    l = itemY[k];
                }
            }
        }
        return true;
    }

    /**
     * Opens a gap for a new item, assuming the list is ordered by decreasing itemY. The item goes
     * before the first item lying above nowe, or at the end when none does. This only moves data:
     * the caller fills slot indeks and increments blockCount2, and the arrays need room for
     * blockCount2 + 1 items.
     */
    public int insertSorted(int nowe) {
        int m;
        int indeks = blockCount2;
        boolean flaga = false;
        for (m = 0; m < blockCount2; m++) {
            if (itemY[m] < nowe) {
                flaga = true;
                indeks = m;
                break;
            }
        }
        if (!flaga)
            return indeks;
        // ------------------------
        m = blockCount2 + 1;
        // Walks from the end down to indeks, copying each slot one place up; m trails k, so slot k
        // lands in k + 1.
        for (int k = blockCount2; k >= indeks; k--) {
            blockX[m] = blockX[k];
            itemY[m] = itemY[k];
            itemImageIndex[m] = itemImageIndex[k];
            frameIndex[m] = frameIndex[k];
            itemType[m] = itemType[k];
            angles[m] = angles[k];
            lifetimes[m] = lifetimes[k];
            m = k;
        }
        for (int j = blockCount2; j >= 0; j--) {
            if (angles[j] == 2) {
                selectedIndex = j;
                break;
            }
        }
        return indeks;
    }

    /**
     * Exchanges every per-item field. A field added to the item arrays must also be added here, in
     * removeBlock and in insertSorted.
     */
    public void swapBlocks(int nr1, int nr2) {
        int qwer = itemImageIndex[nr1];
        int ile = itemType[nr1];
        int qwe = blockX[nr1];
        int koly = itemY[nr1];
        int stan = angles[nr1];
        int mode = lifetimes[nr1];
        int fr = frameIndex[nr1];
        // 1 = 2
        angles[nr1] = angles[nr2];
        lifetimes[nr1] = lifetimes[nr2];
        itemY[nr1] = itemY[nr2];
        itemImageIndex[nr1] = itemImageIndex[nr2];
        itemType[nr1] = itemType[nr2];
        blockX[nr1] = blockX[nr2];
        frameIndex[nr1] = frameIndex[nr2];
        // 2 = old 1
        angles[nr2] = stan;
        lifetimes[nr2] = mode;
        itemY[nr2] = koly;
        itemImageIndex[nr2] = qwer;
        itemType[nr2] = ile;
        blockX[nr2] = qwe;
        frameIndex[nr2] = fr;
    }

    public void updateBlocks() {
        int i, j, k, l, n, m;
        i = 0;
        while (i < blockCount2) {
            switch (angles[i]) {
                case 0:
                    // l is the top of the caught stack, and each caught item raises it by
                    // labelGap. A falling item is caught when its bottom edge reaches l while it
                    // is within iconHalfWidth of the catcher and fewer than barTop items are held.
                    l = backgroundY + ScreenLayout.focusGap - gameTimer * ScreenLayout.labelGap;
                    if (itemY[i] + ScreenLayout.iconHeight >= l) { // the item reached the catcher
                        if ((Math.abs(backgroundX - blockX[i]) < ScreenLayout.iconHalfWidth)
                                && gameTimer < ScreenLayout.barTop) {
                            // catches the item
                            selectedIndex = i;
                            // Caught items are shifted by focusWidth; putting one back subtracts
                            // the same amount to restore its column.
                            blockX[i] = backgroundX + ScreenLayout.focusWidth;
                            itemY[i] = backgroundY + ScreenLayout.focusGap - gameTimer * ScreenLayout.labelGap;
                            frameIndex[i] = 5;
                            angles[i] = 2; // stays caught
                            gameTimer++;
                            backgroundY += ScreenLayout.labelGap;

                            // przesu falling -------------------------------------------
                            for (m = 0; m < blockCount2; m++) {
                                if (angles[m] == 2) {
                                    itemY[m] += ScreenLayout.labelGap;
                                }
                            }
                            chainState = gameTimer - 1;
                            MusicPlayer.requestTrack(4);
                            // sorting the list
                            for (k = 0; k < blockCount2; k++) {
                                n = 0;
                                for (j = k; j < blockCount2; j++) {

                                    if (angles[j] == 2) {
                                        n = j;
                                        break;
                                    }
                                }
                                if (n + 1 < blockCount2) {
                                    for (j = n + 1; j < blockCount2; j++) {

                                        if (angles[j] == 2) {
                                            m = j;
                                            if (itemY[m] > itemY[n]) {
                                                swapBlocks(n, m);
                                                n = m;
                                                frameIndex[n] = 5;
                                                frameIndex[m] = 5;
                                            }
                                        }
                                    }
                                }
                            }
                            // select the last caught item
                            for (m = blockCount2 - 1; m >= 0; m--) {
                                if (angles[m] == 2) {
                                    selectedIndex = m;
                                    break;
                                }
                            }
                        } else { // the item missed the catcher
                            // A miss turns the item into state 3, which falls at speed 10 until it
                            // passes screenHeight. State 4 then removes it and costs one drop.
                            chainState = 4;
                            animPhase = 25;
                            MusicPlayer.requestTrack(10);
                            angles[i] = 3; // vanishing item
                        }
                    }
                    break;
                case 1:
                    angles[i] = 0;
                    lifetimes[i] = 2;
                    itemY[i] = dropY;
                    break;
                case 2:
                    lifetimes[i] = 0; // no vertical displacement
                    break;
                case 3:
                    if ((itemY[i] + ScreenLayout.iconHeight) > ScreenLayout.screenHeight) {
                        angles[i] = 4;
                    }
                    lifetimes[i] = 10;
                    break;
                case 4:
                    removeBlock(i);
                    dropsLeft--;
                    // dropsLeft starts at 5, so five misses end the round. State 1 is handled in
                    // handleKey.
                    if (dropsLeft == 0) {
                        bonusTotal = frameCount;
                        nextState = 1;
                    }
                    break;
                default:
                    break;
            }

            // blocks blinking -------------------
            if (itemType[i] == 2 && frameCounter % 10 == 0) {
                itemImageIndex[i]++;
                if (itemImageIndex[i] >= 6) {
                    itemImageIndex[i] = 0;
                }
            }

            // frames --------------------------
            if (frameCounter % 3 == 0 && angles[i] != 2 && !animating2 && !inMenu) {
                // Falling items step through frames 0 to 5 every third tick. currentFrame keeps
                // the last one, so new and put-back items start in step.
                frameIndex[i]++;
                if (frameIndex[i] == 6) {
                    frameIndex[i] = 0;
                }
                currentFrame = frameIndex[i];
            }
            i++;
        }

        n = 0;
        blockCount3 = 0;
        for (k = 0; k < ScreenLayout.barPadding; k++) {
            for (j = 0; j < ScreenLayout.barHeight; j++) {
                switch (cellState[k][j]) {
                    // A vanishing cell blocks moves and counts up for seven ticks (cellScore 0 to
                    // 6) before it collapses.
                    case 6:
                        animating2 = true;
                        canMove = false;
                        cellScore[k][j]++;
                        if (cellScore[k][j] > 6) {
                            cellState[k][j] = 7;
                            cellScore[k][j] = 0;
                        }
                        break;
                    case 7:
                        // Cells above slide down one slot until an empty one is met. The freed top
                        // slot is cleared with frame -1 and state 4, and n marks that something
                        // moved so the grid is checked again.
                        cellScore[k][j] = 0;
                        m = k;
                        while (true) {
                            if ((m + 1) < ScreenLayout.barPadding) {
                                if (cellFlags[m + 1][j] != 0) {
                                    cellFlags[m][j] = cellFlags[m + 1][j];
                                    cellState[m][j] = cellState[m + 1][j];
                                    cellFrame[m][j] = cellFrame[m + 1][j];
                                } else {
                                    break;
                                }
                            } else {
                                break;
                            }
                            m++;
                            n = 1;
                        }
                        cellFlags[m][j] = 0;
                        cellFrame[m][j] = -1;
                        cellState[m][j] = 4;
                        canMove = true;
                        animating2 = false;
                        break;
                    default:
                        break;
                }

                // *********************
                if (cellFlags[k][j] == 2 && frameCounter % 10 == 0) {
                    cellFrame[k][j]++;
                    if (cellFrame[k][j] >= 6) {
                        cellFrame[k][j] = 0;
                    }
                }

                // *********************
                if (cellFlags[k][j] != 0) {
                    blockCount3++;
                }
            }
        }

        // check the grid for new matches
        if ((n != 0) || (inMenu && !animating2)) {
            inMenu = false;
            canMove = false;
            n = 0;
            for (k = 0; k < ScreenLayout.barPadding; k++) {
                for (j = 0; j < ScreenLayout.barHeight; j++) {
                    if (matchAt(k, j)) {
                        animPhase = 25;
                        n = 1;
                        break;
                    }
                }
            }
            if (n == 0)
                canMove = true;
        }
    }

}
