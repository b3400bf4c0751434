import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose state lives in static fields. gameState2 selects the active screen, and
 * nextState selects the step within a stage.
 */
public class GameCanvas extends FullCanvas implements Runnable {
    public static int[] effectDurations = new int[10];
    /**
     * Row 0 holds the countdown read as unsigned and row 1 holds levelParam, one entry per level
     * 1..55.
     */
    public static byte[][] levelTable = new byte[2][55];
    public static boolean bonusRound;
    public static int comboStreak = 0;
    public static int animTick = 0;
    public static int bonusX = 0;
    public static int barHeight = 0;
    public static int tileSize = 8;
    public static int[] pendingValues = new int[320];
    public static int[][] cellGrid = new int[ScreenLayout.cols][ScreenLayout.rows];
    public static int[][] board = new int[9][9];
    public static boolean firstRun = true;
    public static boolean isActive = true;
    public static int boardOffsetY = 0;
    public static boolean hasBonus = false;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int spawnTimer = 0;
    public static int scoreDisplay = 0;
    public static int targetRow = 0;
    public static int cellsX = 0;
    public static boolean paused = false;
    public static int frame = 0;
    public static boolean dismissed = false;
    public static boolean cursorHidden = false;
    public static boolean hasSaveFile;
    public static int aimCol = -1;
    public static int activeSlot = -1;
    public static boolean soundEnabled = true;
    public static boolean helpShown = false;
    public static int cellOffsetX = 16;
    public static Image cellImage;
    public static int frameInState = 0;
    public static boolean clearFlag = false;
    public static boolean bonusFlag2 = false;
    public static boolean bonusFlag3 = false;
    public static int baseSpeed = 0;
    public static int[] blockX = new int[ScreenLayout.maxBlocks];
    public static int[] angles = new int[ScreenLayout.maxBlocks];
    public static int blockCount2 = 0;
    public static int fillRow;
    public static int fillColumn;
    public static int[][] cellFlags = new int[ScreenLayout.gridRows][ScreenLayout.gridCols];
    public static int[][] cellState = new int[ScreenLayout.gridRows][ScreenLayout.gridCols];
    public static Image boardImage;
    public static int backgroundX = ScreenLayout.backgroundStart;
    public static boolean levelFlagA = false;
    public static boolean gameOver = false;
    public static int comboTimer = 0;
    public static int bottomY = ScreenLayout.startColumn;
    public static int gameMode = 0;
    public static int bonusTotal = 0;
    public static int frameCount = 0;
    public static int clearedCount = 0;
    public static int barWidth = 0;
    public static int bonusCounter = 0;
    public static boolean isSelected = false;
    public static int animPhase = 0;
    public static int infectedCount = 0;
    public static int[][] cellScore = new int[ScreenLayout.gridRows][ScreenLayout.gridCols];
    public static int dropDelay = 0;
    public static int dropBlock;
    public static int dropChoice;
    public static int dropCol;
    public static int dropRow;
    public static boolean canMove = false;
    public static boolean animating2 = false;
    public static boolean inMenu = false;
    /**
     * Spawn interval in frames, indexed by gameMode - 1.
     */
    public static int[] dropDelays = {40, 35, 35, 35, 30};
    public static boolean aborted = false;
    public static boolean isFinished;
    public static int infoScreen;
    public static int previousState = -1;
    public static int statCounter = 0;
    public static int roundCounter = 0;
    public static int bestLevelReached = 0;
    public static long lastTickTime = 0L;
    public static int highestLevel = 0;
    /**
     * Slots 0..4 hold the normal table and slots 5..9 the bonus-round table, so the array needs at
     * least 10 entries.
     */
    public static int[] highScores = new int[ScreenLayout.highScoreCount];
    public static int rankCount;
    public static int levelParam;
    public static int fallRateFrac;
    public static int bestLevel = 0;
    public static int retryLimit = 5;
    public static int difficulty = 0;
    public static int countdownLeft = 0;
    public static boolean hasRecord;
    public static boolean isTouch;
    public static MenuScreen keys;
    public static int gameState2;
    public static Image spriteImage;
    public static Image gameOverImage;
    public static Image titleImage;
    public static Image altSpriteSheet;
    public static Image boardImage2;
    public static Image boardOverlay;
    public static Image overlayImage;
    public static int currentLevel;
    public static int frameCounter = 0;
    public static int[][][] cellGrid2 = new int[ScreenLayout.cols][ScreenLayout.rows][2];
    public static int[] blockY = new int[320];
    public static int[] blockX2 = new int[320];
    public static int[] blockColor = new int[320];
    public static int blockCount;
    public static int firstBlock;
    public static int bonusLevelIndex;
    public static boolean actionPending = false;
    public static int keyCode;
    public static int nextState;
    public static boolean stateFlag;
    public static int countdown;
    public static int bonusTimer;
    public static int choiceLimit;
    public static int score;
    public static Sprite chickenSpecies;
    public Image offscreenImage = null;

    /**
     * Derives per-level rules from currentLevel and records the best level reached, tracked
     * separately for normal and bonus rounds.
     */
    private void updateLevelParams() {
        int levelBlock = (currentLevel - 1) / 5; //ziskame blok pravidiel hry po kazdych 5 levelov
        bonusTimer = 5;
        choiceLimit = 6;

        if (!bonusRound) { //treba zapamatat najvyssi episode level
            if (bestLevelReached < currentLevel) {
                bestLevelReached = currentLevel;
            }
            // Rules repeat every 15 levels: levels 1-5 give 4, 6-10 give 5, 11-15 give 6, and 16
            // starts again at 4. When bonusTimer is 4, choiceLimit drops to 3.
            bonusTimer = 4 + levelBlock % 3;
            choiceLimit = bonusTimer;
            if (choiceLimit == 4) {
                choiceLimit--;
            }
        } else if (highestLevel < currentLevel) {
            highestLevel = currentLevel;
        }
        levelParam = levelTable[1][currentLevel - 1];
        // The table holds bytes, so the mask reads countdown as 0..255. levelParam is not masked
        // and stays signed. Both rows are indexed by currentLevel - 1, so currentLevel must be
        // 1..55.
        countdown = levelTable[0][currentLevel - 1] & 0xff;

        bonusLevelIndex = 0;
        // Level 31 takes index 7, so multiples of 5 from 35 on are shifted up by one. Levels 5..30
        // give 1..6 and levels 35..50 give 8..11, e.g. level 40 gives 9. Multiples of 5 above 50
        // keep 0.
        if (currentLevel == 31) {
            bonusLevelIndex = 7;
        }
        if (currentLevel <= 50 && currentLevel % 5 == 0) {
            if (currentLevel / 5 >= 7) {
                bonusLevelIndex = currentLevel / 5 + 1;
            } else {
                bonusLevelIndex = currentLevel / 5;
            }
        }

        firstBlock = blockCount = 0;
    }

    private void resetLevel() {
        retryLimit = 5;
        switch (difficulty) {
            case 0:
                bonusTimer = 5;
                choiceLimit = 6;
                levelParam = 6;
                countdown = 50;
                bonusLevelIndex = 0;
                blockCount = firstBlock = 0;
                break;
            case 1:
                //pridaj pevne 8 kusov
                //8+x kockac moze byt hore na dva kusy pod sebou
                int index = 0;
                // Eight fixed blocks of value 13 on the second-to-last row at blockY 3, 5, ...,
                // 17. Each block fills blockY and blockY + 1, so cellGrid2 needs at least 19
                // columns.
                for (int k = 0; k < 8; k++) {
                    blockY[index] = 2 * (k + 1) + 1;
                    blockX2[index] = ScreenLayout.rows - 2;
                    blockColor[index] = 13;
                    cellGrid2[blockY[index]][blockX2[index]][0] = 13;
                    cellGrid2[blockY[index] + 1][blockX2[index]][0] = 13;
                    index++;
                }
                for (int k = 0; k < 8; k++) {
                    // Blocks placed one row higher at blockY 2, 4, ..., 16, each only when the
                    // roll exceeds 2. Up to 16 blocks can be placed in total.
                    if (randomInt(7) > 2) {
                        blockY[index] = 2 * (k + 1);
                        blockX2[index] = ScreenLayout.rows - 3;
                        blockColor[index] = 13;
                        cellGrid2[blockY[index]][blockX2[index]][0] = 13;
                        cellGrid2[blockY[index] + 1][blockX2[index]][0] = 13;
                        index++;
                    }
                }
                firstBlock = blockCount = index;
                bonusTimer = 5;
                choiceLimit = 6;
                levelParam = 6;
                // The countdown equals the number of blocks actually placed.
                countdown = index;
                bonusLevelIndex = 0;
                break;
            case 2:
                countdownLeft = randomInt(5) + 1;
                bonusTimer = 5;
                choiceLimit = 6;
                levelParam = 6;
                countdown = 20;
                bonusLevelIndex = 0;
                firstBlock = blockCount = 0;
                break;
            // Any other difficulty keeps the previous level values but still starts the
            // transition.
            default:
                break;
        }
        gameState2 = 14;
        infoScreen = 7;
        keys.setScreen(31 + difficulty);
        isFinished = true;        //initialize transition
        aborted = false;
    }

    private void handleTimeoutEnd() {
        if (actionPending && frameCounter > 40) {
            SoundManager.stopMusic();
            gameState2 = 3;
        }
    }

    private void handleWinOrPenalty() {
        if (actionPending && frameCounter > 40) {
            // Uses the non-short-circuit | so both halves are always evaluated. It advances when
            // neither item 2 nor item 4 is enabled and bestLevel is below 4, or when the two are
            // not both enabled and bestLevel is below 2. Example: with both items enabled it never
            // advances and adds 100000 to the score instead; with only one enabled and bestLevel
            // at 2 it also adds the score.
            boolean advance = (!MenuScreen.itemEnabled[2] && !MenuScreen.itemEnabled[4] && bestLevel < 4)
                    | !(MenuScreen.itemEnabled[2] && MenuScreen.itemEnabled[4] || bestLevel >= 2);
            if (advance) {
                bestLevel++;
            } else {
                score += 100000;
            }

            SoundManager.stopMusic();
            gameState2 = 3;
        }
    }

    private void checkTimerBonus() {
        isTouch = true;
        if (frameCounter >= ScreenLayout.aimRadius) {
            frameCounter = 0;
            actionPending = false;
            gameState2 = 7;
            isTouch = false;
        }
        // A key press ends the wait early, just as the timer does.
        if (actionPending) {
            frameCounter = 0;
            actionPending = false;
            gameState2 = 7;
            isTouch = false;
        }
        // On these levels the track is requested on every call while this state runs.
        if (currentLevel == 11 || currentLevel == 21 || currentLevel == 31 || currentLevel == 41) {
            SoundManager.requestTrack(21);
        }
    }

    private void handleMenuEvent() {
        switch (keys.handleInput()) {
            case 10:
                gameState2 = previousState;
                break;
            case 12:
                gameState2 = 1;
                keys.setScreen(0);
                break;
            case 13:
                keys.setScreen(20);
                break;
            case 14:
                keys.setScreen(1);
                break;
            case 999:
                gameState2 = 15;
                break;
            default:
                break;
        }
    }

    private int checkHighScore(int rank) {
        if (frameCounter >= 40) {
            if (!bonusRound) {
                // Counts leading entries below the score and stops at the first one that is not
                // below it. A score equal to the first entry therefore does not qualify.
                for (rank = 0; rank < 5 && highScores[rank] < score; rank++) {
                    ; //calc player position in hi-scores
                }
                rankCount = rank;
                if (rank > 0) {
                    gameState2 = 13;
                } else {
                    SoundManager.stopMusic();
                    keys.setScreen(0);
                    gameState2 = 1;
                }
            } else {
                // Slots 5..9 hold the bonus-round table, so a rank above 5 means an entry was
                // beaten.
                for (rank = 5; rank < 10 && highScores[rank] < score; rank++) {
                    ;
                }
                rankCount = rank;
                if (rank > 5) {
                    gameState2 = 13;
                } else {
                    SoundManager.stopMusic();
                    keys.setScreen(0);
                    gameState2 = 1;
                }

            }
        } else {
            // Requested on every call until 40 frames have passed.
            SoundManager.requestTrack(17);
        }
        return rank;
    }

    private void loadTitleAndGameOver() {
        if (frameCounter == 0) {
            loadResources();
            // Frees memory before the title image is allocated. A failed load leaves the image
            // null.
            System.gc();
            try {
                titleImage = Image.createImage("/title.png");
            } catch (Exception _ex) {
            }
            SoundManager.requestTrack(22);
        }
        if (frameCounter == 110) {
            titleImage = null;
        }
        if (frameCounter >= 110) {
            // The old image is dropped first so it can be collected before the new one is loaded.
            gameOverImage = null;
            System.gc();
            try {
                gameOverImage = Image.createImage("/gameover.png");
            } catch (Exception _ex) {
            }
            keys.setScreen(0);
            gameState2 = 1;
        }
    }

    private int updateCellAges() {
        // fills one new cell per call, column by column
        if (fillColumn >= 0) {
            if (fillRow == 0) {
                fillColumn--;
                fillRow = ScreenLayout.fillCols;
            }
            fillRow--;
            if (fillColumn >= 0) {
                bonusTotal += 10;
                cellScore[fillRow][fillColumn] = 1;
            }
        }
        int counter = 0; //counter represents live cells for this scene
        int col = ScreenLayout.gridCols;
        while (--col >= 0) {
            int row = ScreenLayout.gridRows;
            while (--row >= 0) {
                if (cellState[col][row] == 7) {
                    continue;
                }
                int age = cellScore[col][row];
                if (age > 0) {
                    // A cell starts at age 1 and gains 1 per call. It is marked finished (state 7)
                    // on the call after it reaches 7 and is never counted again.
                    if (age > 6) {
                        cellState[col][row] = 7;
                        continue;
                    }
                    cellScore[col][row]++;
                    counter++;
                }
            }
        }
        // Once no cell is still ageing, the state returns to 0.
        if (counter == 0) {
            nextState = 0;
        }
        // Always returns -1, the exit value of the column loop.
        return col;
    }

    private void updateRandomSpawn() {
        // Ends the stage: modes 1-3 when enough cells are cleared, mode 4 when all three flags are
        // set, and mode 5 after more than 100 bonus ticks. It only triggers while canMove is set
        // and no menu is open. The drop logic below still runs on this call.
        if ((gameMode < 4 && clearedCount >= barWidth
                || gameMode == 4 && bonusFlag2 && clearFlag && bonusFlag3
                || gameMode == 5 && bonusCounter > 100) && canMove && !inMenu) {
            fillRow = 0;
            fillColumn = ScreenLayout.gridRows;
            nextState = 4;
            SoundManager.requestTrack(4);
        }
        if (dropDelay == 0) {
            if (randomInt(50) == 0) {
                dropChoice = randomInt(4);
                if (infectedCount > 0 && dropChoice != 0) {
                    // Retries until it hits a flagged cell in state 5 among the sampled rows, so
                    // at least one such cell must exist there. Otherwise the loop does not end.
                    do {
                        dropCol = randomInt(ScreenLayout.gridCols);
                        // Only the first infectedCount / gridCols + 1 rows are sampled, e.g. 25
                        // infected cells over 10 columns samples rows 0..2. The check below keeps
                        // a result equal to gridRows inside the array.
                        dropRow = randomInt(infectedCount / ScreenLayout.gridCols + 1);
                        if (dropRow == ScreenLayout.gridRows) {
                            dropRow--;
                        }
                    } while (cellFlags[dropRow][dropCol] == 0
                            || cellState[dropRow][dropCol] != 5);
                    dropDelay = 10;
                } else if (blockCount2 > 0 && dropChoice == 0) {
                    dropBlock = randomInt(blockCount2);
                    if (dropBlock == blockCount2) {
                        dropBlock--;
                    }
                    dropDelay = 10;
                }
            }
        } else {
            dropDelay--;
        }
    }

    private int updateShift() {
        bottomY = (backgroundX - ScreenLayout.panelTop) / ScreenLayout.labelHeight;
        int i;
        for (i = 0; i < blockCount2; i++) {
            if (angles[i] == 2) {
                blockX[i] = backgroundX + ScreenLayout.focusWidth;
            }
        }
        // gameMode must be 1..5 to index dropDelays. Mode 1 spawns every 40 frames, modes 2-4
        // every 35 and mode 5 every 30. isSelected forces one immediate spawn, which startLevel
        // uses so a block appears at once.
        if ((frameCounter % dropDelays[gameMode - 1] == 0 || isSelected)
                && !animating2 && !inMenu) {
            isSelected = false;
            spawnBlock();
        }
        return i;
    }

    private void moveRight() {
        if (comboTimer < ScreenLayout.scrollLimit) {
            comboTimer += ScreenLayout.columnGap;
            backgroundX += ScreenLayout.columnGap;
            if (backgroundX > ScreenLayout.panelBottom) {
                backgroundX = ScreenLayout.panelBottom;
                gameOver = false;
            }
        } else {
            // Once comboTimer has passed scrollLimit, the overshoot is undone one unit at a time
            // and the scroll ends. For example, with a step of 8 and a limit of 20, three steps
            // reach 24, and then backgroundX goes back 4 for a net move of 20.
            for (; comboTimer > ScreenLayout.scrollLimit; comboTimer--) {
                backgroundX--;
            }
            gameOver = false;
        }
    }

    private void moveLeft() {
        if (comboTimer < ScreenLayout.scrollLimit) {
            comboTimer += ScreenLayout.columnGap;
            backgroundX -= ScreenLayout.columnGap;
            // Reaching the edge clamps the position and also ends the leftward scroll.
            if (backgroundX < ScreenLayout.panelTop) {
                backgroundX = ScreenLayout.panelTop;
                levelFlagA = false;
            }
        } else {
            for (; comboTimer > ScreenLayout.scrollLimit; comboTimer--) {
                backgroundX++;
            }
            levelFlagA = false;
        }
    }

    private void startLevel() {
        resetBoard();
        keys.setScreen(47 + gameMode - 1);
        gameState2 = 14;
        animPhase = 25;
        nextState = 2;
        infoScreen = 11;
        isFinished = true;        //initialize transition
        isSelected = true;
    }

    private void initGameStart() {
        if (isActive) {
            keys.setScreen(17);
            gameState2 = 14;
            infoScreen = 11;
            isFinished = true;        //initialize transition
            baseSpeed = 0;
            frameCount = 0;
            bonusTotal = 0;
            nextState = 0;
            isActive = false;
        }
    }

    private void processTimerSwap() {
        if (cellOffsetX <= 0) {
            if (soundEnabled) {
                soundEnabled = false;
                helpShown = true;
                if (!paused && !hasBonus) {
                    // A two-step action. If the first call succeeds, the follow-up (-6 or 6) runs
                    // at once. Otherwise helpShown stays set and the follow-up runs on the next
                    // expiry of cellOffsetX.
                    if (applyAction(aimCol, activeSlot, 0) != 0) {
                        helpShown = false;
                        applyAction(0, 0, -6);
                        soundEnabled = true;
                        nextState = 3;
                    } else {
                        try {
                            // Blocks the calling thread for 100 ms.
                            Thread.sleep(100L);
                        } catch (Exception _ex) {
                        }
                    }
                } else if (applyAction(cursorX, cursorY, -1) != 0) {
                    helpShown = false;
                    applyAction(0, 0, 6);
                    soundEnabled = true;
                    nextState = 3;
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception _ex) {
                    }
                }
                cellOffsetX = 16;
            } else if (helpShown) {
                helpShown = false;
                if (!paused && !hasBonus) {
                    applyAction(0, 0, -6);
                    soundEnabled = true;
                } else {
                    applyAction(0, 0, 6);
                    soundEnabled = true;
                }
                cellOffsetX = 16;
                nextState = 3;
            }
        }
    }

    private void updateTransition() {
        if (frameInState == 0) {
            if (hasBonus) {
                SoundManager.requestTrack(16);
            } else {
                SoundManager.requestTrack(17);
            }
        }
        repaint();
        // Leaves after 41 counted frames, on the 42nd call.
        if (frameInState > 40) {
            frameInState = 0;
            gameState2 = 1;
            keys.setScreen(0);
        } else {
            frameInState++;
        }
    }

    private void countdownTick() {
        if (frameInState > 40) {
            frameInState = 0;
            keys.setScreen(0);
            gameState2 = 1;
        } else {
            frameInState++;
        }
    }

    private void handleInputChoice() {
        switch (applyAction(0, 0, 4)) {
            case 0:
                switch (applyAction(0, 0, 5)) {
                    case 1:
                        dismissed = true;
                        hasSaveFile = true;
                        break;
                    case 2:
                        cursorHidden = true;
                        break;
                    default:
                        break;
                }
                // paused means it is the negative side's turn. The cursor goes back to that side's
                // last recorded piece; otherwise it goes to the positive side's piece.
                if (paused) {
                    if (!cursorHidden) {
                        nextState = 2;
                    } else {
                        nextState = 1;
                    }
                    cursorX = targetRow;
                    cursorY = cellsX;
                } else {
                    if (!dismissed) {
                        nextState = 1;
                    } else {
                        nextState = 2;
                    }
                    cursorX = spawnTimer;
                    cursorY = scoreDisplay;
                }
                break;
            case 1:
                nextState = 4;
                SoundManager.requestTrack(14);
                dismissed = false;
                cursorHidden = false;
                break;
            case 2:
                nextState = 5;
                dismissed = false;
                cursorHidden = false;
                break;
            case 3:
                nextState = 6;
                dismissed = false;
                cursorHidden = false;
                break;
            default:
                break;
        }
    }

    private void handleSelectKey() {
        if (!actionPending) {
            return;
        }
        // Negative codes are the FullCanvas arrow and middle soft keys. 48..57 are the digit keys
        // '0'..'9', giving 2/8/4/6 for moves, 5 for select and 1/3/7/9 for diagonals.
        switch (keyCode) {
            case -1:
            case 50:
                moveSelection(cursorX, cursorY, 0, -1);
                break;
            case -2:
            case 56:
                moveSelection(cursorX, cursorY, 0, 1);
                break;
            case -3:
            case 52:
                moveSelection(cursorX, cursorY, -1, 0);
                break;
            case -4:
            case 54:
                moveSelection(cursorX, cursorY, 1, 0);
                break;
            case -5:
            case 53:
                // The board is indexed by row first, so cursorY picks the row. This handler only
                // reacts to negative pieces; handleActionKey mirrors it for positive ones.
                switch (board[cursorY][cursorX]) {
                    case -3:
                        applyAction(cursorX, cursorY, 2);
                        if (applyAction(cursorX, cursorY, 3) == 0) {
                            board[cursorY][cursorX] = -2;
                        }
                        break;

                    case -2:
                        applyAction(cursorX, cursorY, 2);
                        break;

                    case -1:
                        board[cursorY][cursorX] = -5;
                        applyAction(cursorX, cursorY, -5);
                        targetRow = cursorX;
                        cellsX = cursorY;
                        nextState = 7;
                        break;
                    case 1:
                        board[cursorY][cursorX] = -5;
                        applyAction(cursorX, cursorY, -5);
                        targetRow = cursorX;
                        cellsX = cursorY;
                        nextState = 7;
                        break;
                    default:
                        break;
                }
                break;
            case 49:
                moveSelection(cursorX, cursorY, -1, -1);
                break;
            case 51:
                moveSelection(cursorX, cursorY, 1, -1);
                break;
            case 55:
                moveSelection(cursorX, cursorY, -1, 1);
                break;
            case 57:
                moveSelection(cursorX, cursorY, 1, 1);
                break;
            default:
                break;
        }
        // Runs after every key, and clearing actionPending makes each press act exactly once.
        applyAction(cursorX, cursorY, -3);
        actionPending = false;
    }

    private void handleActionKey() {
        if (!actionPending) {
            return;
        }
        switch (keyCode) {
            case -1:
            case 50:
                moveSelection(cursorX, cursorY, 0, -1);
                break;
            case -2:
            case 56:
                moveSelection(cursorX, cursorY, 0, 1);
                break;
            case -3:
            case 52:
                moveSelection(cursorX, cursorY, -1, 0);
                break;
            case -4:
            case 54:
                moveSelection(cursorX, cursorY, 1, 0);
                break;
            case -5:
            case 53:
                switch (board[cursorY][cursorX]) {
                    case -1:
                        SoundManager.requestTrack(4);
                        board[cursorY][cursorX] = 5;
                        applyAction(cursorX, cursorY, -5);
                        spawnTimer = cursorX;
                        scoreDisplay = cursorY;
                        nextState = 7;
                        break;

                    case 1:
                        SoundManager.requestTrack(4);
                        board[cursorY][cursorX] = 5;
                        applyAction(cursorX, cursorY, -5);
                        spawnTimer = cursorX;
                        scoreDisplay = cursorY;
                        nextState = 7;
                        break;

                    case 2:
                        applyAction(cursorX, cursorY, 2);
                        break;
                    case 3:
                        applyAction(cursorX, cursorY, 2);
                        if (applyAction(cursorX, cursorY, 3) == 0) {
                            board[cursorY][cursorX] = 2;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 49:
                moveSelection(cursorX, cursorY, -1, -1);
                break;
            case 51:
                moveSelection(cursorX, cursorY, 1, -1);
                break;
            case 55:
                moveSelection(cursorX, cursorY, -1, 1);
                break;
            case 57:
                moveSelection(cursorX, cursorY, 1, 1);
                break;
            default:
                break;
        }
        applyAction(cursorX, cursorY, -3);
        actionPending = false;
    }

    private int loadLevelFromResource(int row) {
        // The row parameter is only used as the loop variable, and the index it reached is
        // returned.
        frameInState = 0;
        chickenSpecies.posX = ScreenLayout.trackWidth;
        chickenSpecies.posY = ScreenLayout.trackBottom;
        boardOffsetY = 0;
        Object holder = null;
        try {
            InputStream resourceAsStream = getClass().getResourceAsStream("infection.bin");
            // pick one of the stored boards at random
            resourceAsStream.skip(randomInt(9) * ScreenLayout.scoreX * ScreenLayout.scoreY);
            for (row = 0; row < ScreenLayout.scoreX; row++) {
                for (int col = 0; col < ScreenLayout.scoreY; col++) {
                    board[row][col] = resourceAsStream.read();
                    // stored as signed bytes
                    if (board[row][col] > 127) {
                        board[row][col] = board[row][col] - 256;
                    }
                    // Cell 3 marks the start of the positive side and -3 the start of the negative
                    // side. Their column and row become the cursor positions that
                    // handleInputChoice restores.
                    if (board[row][col] == 3) {
                        spawnTimer = col;
                        scoreDisplay = row;
                    }
                    if (board[row][col] == -3) {
                        targetRow = col;
                        cellsX = row;
                    }
                }
            }
            resourceAsStream.close();
        } catch (Exception exception) {
        }
        paused = false;

        // The intro screen is shown only on the first board loaded.
        if (firstRun) {
            keys.setScreen(18);
            gameState2 = 14;
            infoScreen = 10;
            isFinished = true; //initialize transition
            firstRun = false;
            hasSaveFile = false;
        }
        nextState = 3;
        dismissed = cursorHidden = false;
        return row;
    }

    private void resetAfterDelay() {
        if (frameCounter >= 9) {
            frameCounter = 0;
            hasRecord = false;
            animTick = 0;
            nextState = 4;
        }
    }

    private void showDeathScreen() {
        if (frameCounter >= 9) {
            nextState = 11;
        }
        SoundManager.requestTrack(6);
    }

    private void updateBoardFill() {
        // Each cycle starts by rolling a new value from 1..bonusTimer for every block. Both cells
        // of a block always get the same value.
        if (barHeight == 0) {
            if (blockCount > 0) {
                int index = 0;
                do {
                    int bonusOrValue = randomInt(bonusTimer) + 1;
                    // Only values up to 6 are rerolled, so the fixed blocks of value 13 placed by
                    // resetLevel keep their value.
                    if (cellGrid2[blockY[index]][blockX2[index]][0] <= 6) {
                        cellGrid[blockY[index]][blockX2[index]] = bonusOrValue;
                        cellGrid[blockY[index] + 1][blockX2[index]] = bonusOrValue;
                        pendingValues[index] = bonusOrValue;
                    }
                    index++;
                } while (index < blockCount);
            }
            barHeight += tileSize;
        } else if (barHeight >= ScreenLayout.cellHeight) {
            tileSize--;
            barHeight = 0;
            // tileSize loses 1 per full bar. Starting from 8, the roll settles when it reaches 1,
            // after which the pending values are committed and play moves to state 4.
            if (tileSize <= 1) {
                tileSize = 8;
                int index = 0;
                // This do-while runs its body once even when blockCount is 0, touching entry 0.
                do {
                    if (cellGrid2[blockY[index]][blockX2[index]][0] <= 6) {
                        blockColor[index] = pendingValues[index];
                        cellGrid2[blockY[index]][blockX2[index]][0] = cellGrid[blockY[index]][blockX2[index]];
                        cellGrid2[blockY[index] + 1][blockX2[index]][0] = cellGrid[blockY[index] + 1][blockX2[index]];
                    }
                    index++;
                } while (index < blockCount);
                frameCounter = 0;
                hasRecord = false;
                animTick = 0;
                nextState = 4;
            } else {
                int index = 0;
                do {
                    if (cellGrid2[blockY[index]][blockX2[index]][0] <= 6) {
                        int bonusOrValue = randomInt(bonusTimer) + 1;
                        blockColor[index] = pendingValues[index];
                        pendingValues[index] = bonusOrValue;
                        cellGrid2[blockY[index]][blockX2[index]][0] = cellGrid[blockY[index]][blockX2[index]];
                        cellGrid[blockY[index]][blockX2[index]] = bonusOrValue;
                        cellGrid2[blockY[index] + 1][blockX2[index]][0] = cellGrid[blockY[index] + 1][blockX2[index]];
                        cellGrid[blockY[index] + 1][blockX2[index]] = bonusOrValue;
                    }
                    index++;
                } while (index < blockCount);
            }
        } else {
            // The bar grows by half of tileSize per call: 4 per call at tileSize 8, down to 1 at
            // tileSize 2. This makes each cycle slower than the one before.
            barHeight += tileSize >> 1;
            if (barHeight > ScreenLayout.cellHeight) {
                barHeight = ScreenLayout.cellHeight;
            }
        }
    }

}
