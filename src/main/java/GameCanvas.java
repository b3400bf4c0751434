/*
 * Runs a whole phone game on one full-screen canvas. A thread started by the constructor loops in
 * run: each pass advances the current gameState once and then repaints, and paint draws whatever
 * screen that state names. Three games share the loop: a falling-piece puzzle on boardCells (state
 * 7, set up by states 3 to 6), a turn-based board game on board (state 10) and a catch-and-stack
 * game on the item arrays and grid (state 11). Almost all fields are static and shared by the loop
 * thread, paint and the key callbacks, which only record the last key. Menus and overlays go
 * through menuScreen and state 14, and persistRecords loads settings and scores on start and saves
 * them on exit and after a name is entered.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
   /**
    * Created in loadResources. The loop itself calls MusicPlayer's static methods and never goes
    * through this instance.
    */
   public static MusicPlayer musicPlayer;
   /**
    * Ten slots for the +10 texts of the level-clear sequence. showClearEffect writes pixel
    * positions and a timer of 10, run counts each timer down in sub-state 14, and paint draws a
    * slot while its timer is nonzero.
    */
   public static int[] effectX = new int[10];
   public static int[] effectY = new int[10];
   public static int[] effectTimers = new int[10];
   /**
    * Two rows of 55 per-level bytes read from /gamedata.bin. Row 0 gives levelTargets and row 1
    * gives tempo, and both are indexed by currentLevel - 1 in updateLevelParams.
    */
   public static byte[][] gameData = new byte[2][55];
   /**
    * Set for a game started with menu action 11 or continued from a saved bonus round. It selects
    * highScores slots 5 to 9 instead of 0 to 4 and the bonus statistics instead of the normal
    * ones.
    */
   public static boolean bonusRound;
   /**
    * Set in handleKey when a catch-game score qualifies, so handleNameInput files catchScore into
    * slots 10 to 14. It is cleared after the name is saved.
    */
   public static boolean isCompleted = false;
   public static boolean musicOn = false;
   /**
    * Loading progress from 0 to 100, raised in steps by loadResources. paintLoading draws the bar
    * screenWidth * loadStep / 100 pixels wide.
    */
   public static int loadStep = 0;
   /**
    * Cleared before each processTimerSwap call in board-game sub-state 7 and set by applyAction
    * when a capture is marked, so run can request track 13 on that frame.
    */
   public static boolean hasCaptured;
   public static boolean allLevelsCleared = false;
   // Key codes: '*', '#', '1', '3'
   public static int[] cheatKeys = {42, 35, 49, 51};
   /**
    * Progress through a cheat sequence. Values 0 to 3 count matched cheatKeys, and on the main
    * menu 4 and 5 count the two level digits that follow. State 3 resets it for every level.
    */
   public static int codeIndex = 0;
   public static int codeValue = 0;
   /**
    * Zero-based start level for a new game. State 3 raises currentLevel before setting up, so
    * selectedLevel 6 starts play on level 7.
    */
   public static int selectedLevel = 0;
   public static int flashTimer5 = 0;
   /**
    * Twenty drifting actors, one column each. Row 0 is an active flag, rows 1 and 2 hold the x and
    * y position, and row 3 holds a frame from 0 to 18 that also steers the motion in updateActors.
    */
   public static int[][] actorStates = new int[4][20];
   /**
    * Only row 0 is read: a moving band from [0][0] to [0][1] that updateFrame shifts right by
    * [0][2] each frame. Actors and the butterfly inside the band are carried along by the same
    * amount.
    */
   public static int[][] actorBounds = {{0, 5, 1}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
   /**
    * Banner position counter. updateFrame starts it at 140, and run lowers it by one per frame
    * until it is back at -40, where updateBanner draws nothing.
    */
   public static int bannerOffset = -40;
   public static boolean bannerMovesLeft = false;
   /**
    * -1 while no creature shows. updateFrame moves it from 0 (track) to 1 (chrysalis) to 2
    * (butterfly), and updateCreature animates the current phase.
    */
   public static int creaturePhase = -1;
   public static boolean creatureActive = false;
   public static int bonusStep = -1;
   public static boolean creatureCountingDown = false;
   public static int creatureFrame = 0;
   public static int creatureY = 0;
   public static int creatureX = 0;
   public static int barHeight = 0;
   public static int monsterPic = 8;
   /**
    * Per-block colour rolled during sub-state 16, index-aligned with blockX. rollBlockColors
    * commits it into blockColor, and paint shows it inside the growing bar.
    */
   public static int[] pendingValues = new int[320];
   /**
    * Per-cell copy of the rolled colours for both columns of each block, later written into layer
    * 0 of boardCells.
    */
   public static int[][] rolledCells = new int[ScreenLayout.boardCols][ScreenLayout.boardRows];
   /**
    * Set by hideNotify and cleared by showNotify. While it is set, paint returns at once and run
    * only sleeps.
    */
   public static boolean suspended;
   /**
    * Board-game grid indexed [row][column]. Codes used here: 0 empty, 3 and -3 the two sides'
    * pieces, -4 a blocked square, 2 and -2 a selected source, -1 and 1 highlighted targets one and
    * two steps away, 5 and -5 a newly placed piece, 6 and -6 pieces being captured, and 4 a
    * transient target marker.
    */
   public static int[][] board = new int[9][9];
   /**
    * Makes loadLevelFromResource show overlay screen 18 before the first board-game level. It is
    * cleared after that.
    */
   public static boolean firstRun = true;
   public static boolean catchIntroPending = true;
   /**
    * Horizontal pan of the board game. run keeps it within -42 to 42, in steps of 6, so that the
    * cursor square stays on screen.
    */
   public static int boardScrollX = 0;
   /**
    * When set, both sides of the board game take their moves from the keys. Otherwise the negative
    * side's moves come from findBestMove.
    */
   public static boolean twoPlayerMode = false;
   public static int cursorX = 0;
   public static int cursorY = 0;
   /**
    * Last square chosen or loaded for each side. The cursor jumps to the moving side's square at
    * each turn change.
    */
   public static int positiveCursorX = 0;
   public static int positiveCursorY = 0;
   public static int negativeCursorX = 0;
   public static int negativeCursorY = 0;
   /**
    * True while the negative side, whose pieces are coded -3, is to move.
    */
   public static boolean negativeSideTurn = false;
   public static int frame = 0;
   /**
    * Set by handleInputChoice when a side has no piece within reach of an empty square. The other
    * side then keeps moving and fills squares without animation until the board is full.
    */
   public static boolean positiveSideStuck = false;
   public static boolean negativeSideStuck = false;
   /**
    * Set together with positiveSideStuck, so the automatic fills skip their 200 ms and 100 ms
    * sleeps.
    */
   public static boolean skipMoveDelays;
   /**
    * Piece counts for codes 3 and -3, refreshed by applyAction action 4 and drawn by render.
    */
   public static int whiteCount = 0;
   public static int blackCount = 0;
   /**
    * Output of findBestMove: the source square and the target square of the chosen move. All four
    * are -1 before any search.
    */
   public static int bestFromX = -1;
   public static int bestFromY = -1;
   public static int bestToX = -1;
   public static int bestToY = -1;
   /**
    * Two-phase move completion used by processTimerSwap. The capture phase runs first, and when it
    * marked a capture, the flip phase runs on the next timer expiry.
    */
   public static boolean awaitingCapture = true;
   public static boolean awaitingFlip = false;
   /**
    * Counts from 16 down by 2 on each board-game frame in sub-state 7. processTimerSwap acts when
    * it reaches 0 and reloads 16, and render uses it to grow new pieces and to pick the flip
    * frame.
    */
   public static int cellAnimTimer = 16;
   public static Image cellImage;
   public static Image distantImage;
   public static Image selectedImage;
   public static Image nearImage;
   public static Image boardGameBackground;
   public static int blowTimer = 8;
   /**
    * Frame counter within the current board-game sub-state. It times the animated automatic move
    * and the end screens.
    */
   public static int frameInState = 0;
   public static boolean wasPressed = false;
   public static boolean diagonalBonus = false;
   public static boolean moveLocked = false;
   /**
    * Frames left for the catch-game score popup. paintBoard lowers it on even frames and also adds
    * it to the popup's y.
    */
   public static int popupTimer = 0;
   public static int popupPoints = 0;
   /**
    * Grid column and row near which the score popup appears. matchAt sets them from an end of the
    * scored line.
    */
   public static int scoreColumn = 0;
   public static int scoreRow = 0;
   /**
    * Parallel arrays for the catch game's items, valid up to itemCount. itemState 0 means falling,
    * 1 waiting to restart at dropY, 2 held on the catcher, 3 missed and falling fast, and 4 ready
    * to be removed.
    */
   public static int[] itemX = new int[ScreenLayout.maxItems];
   public static int[] itemY = new int[ScreenLayout.maxItems];
   public static int[] frameIndex = new int[ScreenLayout.maxItems];
   public static int[] itemImageIndex = new int[ScreenLayout.maxItems];
   public static int[] itemType = new int[ScreenLayout.maxItems];
   public static int[] itemState = new int[ScreenLayout.maxItems];
   public static int[] itemSpeed = new int[ScreenLayout.maxItems];
   public static int itemCount = 0;
   /**
    * Sweep position for updateCellAges at the end of a stage. updateRandomSpawn starts it at row
    * 0, one past the last column.
    */
   public static int fillRow;
   public static int fillColumn;
   /**
    * Frames left for catch-game sub-state 3, in which every type-1 grid cell changes its colour on
    * even counts.
    */
   public static int imageCycleTimer;
   /**
    * Catch-game grid indexed [row][column], with row 0 at the bottom. cellType is 0 for empty, 1
    * for a coloured piece or 2 for a piece that matches any colour. cellState is 5 settled, 6
    * vanishing, 7 ready to collapse and 4 just emptied.
    */
   public static int[][] cellImageIndex = new int[ScreenLayout.gridRows][ScreenLayout.gridCols];
   public static int[][] cellType = new int[ScreenLayout.gridRows][ScreenLayout.gridCols];
   public static int[][] cellState = new int[ScreenLayout.gridRows][ScreenLayout.gridCols];
   public static Image catcherImage;
   public static Image[] brickImages = new Image[7];
   public static Image boardImage;
   public static Image fontImage;
   public static Image dustImage;
   /**
    * Catcher position. It moves sideways in whole steps and moves by rowHeight as items are caught
    * or put back.
    */
   public static int catcherX = ScreenLayout.catcherStartX;
   public static int catcherY = ScreenLayout.catcherStartY;
   public static boolean movingLeft = false;
   public static boolean movingRight = false;
   /**
    * The held item that fire drops into the grid, which is the one with the smallest itemY among
    * items in state 2, or -1 when none is held.
    */
   public static int selectedIndex = -1;
   /**
    * Pixels moved so far in the current catcher step.
    */
   public static int moveProgress = 0;
   /**
    * Number of items in state 2. updateBlocks stops catching at maxCaught.
    */
   public static int caughtCount = 0;
   /**
    * Grid column under the catcher, recomputed from catcherX every frame by updateShift.
    */
   public static int catcherColumn = ScreenLayout.catcherStartColumn;
   /**
    * Catch-game stage from 1 to 5, raised each time nextState returns to 0. It indexes dropDelays
    * and decides which kinds of line count toward clearedCount.
    */
   public static int gameMode = 0;
   public static int counterX = 0;
   /**
    * Points of the last line scored by matchAt, shown in the popup.
    */
   public static int matchPoints = 0;
   /**
    * Catch-game score. When all drops are lost, it is reset to roundStartScore, the value it had
    * when the stage began.
    */
   public static int catchScore = 0;
   public static int roundStartScore = 0;
   /**
    * comboCount is the last scored line's length minus 2. clearedCount adds it up for the lines
    * that count in the current stage, and is compared with stageTarget.
    */
   public static int comboCount = 0;
   public static int clearedCount = 0;
   /**
    * Misses left in the stage. Each missed item that leaves the screen costs one, and zero ends
    * the game with sub-state 1.
    */
   public static int dropsLeft = 5;
   /**
    * Working y used when a held item is put back. It is reset to 30 before each search.
    */
   public static int dropY = 30;
   /**
    * Spawn counter. Stage 5 ends once it passes 100, and paintBoard shows stageTarget minus this
    * count.
    */
   public static int bonusCounter = 0;
   public static boolean spawnNow = false;
   /**
    * Frame for chickenSprite and the emotion strip in the catch game: caughtCount - 1 while items
    * are held, 4 after a miss, and 0 or 1 after a scored line.
    */
   public static int chainState = 0;
   /**
    * A nonzero value shows the emotion strip in paintBoard. Misses and matches set it to 25, and
    * resetBoard clears it.
    */
   public static int animPhase = 0;
   /**
    * Occupied grid cells, recounted by updateBlocks. It limits the rows the sparkle search samples
    * and feeds the chainState check after a drop.
    */
   public static int occupiedCellCount = 0;
   /**
    * Per-cell animation age. Vanishing cells count from 0 to 6 before they collapse, and during
    * the end-of-stage sweep marked cells count from 1 to 7 while paintBoard draws dust.
    */
   public static int[][] cellAge = new int[ScreenLayout.gridRows][ScreenLayout.gridCols];
   /**
    * Ticks left for the blinking marker. sparkleTarget 0 marks item sparkleItem, and any other
    * value marks grid cell sparkleRow, sparkleColumn.
    */
   public static int sparkleTimer = 0;
   public static int sparkleItem;
   public static int sparkleTarget;
   public static int sparkleColumn;
   public static int sparkleRow;
   public static int currentFrame;
   /**
    * canMove is false while a collapse or a match check is in progress. cellsVanishing is set
    * while any cell is in state 6, and it stops spawning, falling and item animation.
    * matchCheckPending holds back a drop's match check until the collapse ends.
    */
   public static boolean canMove = false;
   public static boolean cellsVanishing = false;
   public static boolean matchCheckPending = false;
   /**
    * Frames between spawns for stages 1 to 5, indexed by gameMode - 1.
    */
   public static int[] dropDelays = {40, 35, 35, 35, 30};
   public static Image popupImage;
   /**
    * Fall speed multipliers chosen by optionValues[2]. prepareLevel multiplies one by tempo and
    * divides by 4 to get a per-frame rate in 8.8 fixed point. For example, 585 with tempo 6 gives
    * 877, which is 3 whole pixels and 109/256.
    */
   public static short[] speedFactors = {585, 512, 683};
   /**
    * One-shot flag for the help overlays shown at levels 3 and 4 while optionValues[3] is 0.
    */
   public static boolean hintAvailable = true;
   public static boolean vibrateOn = true;
   public static boolean specialHintPending = false;
   /**
    * Set when an overlay opens, so that the next paint draws the screen underneath through the
    * normal path once. paint clears it.
    */
   public static boolean overlayJustOpened;
   /**
    * Pieces to wait before advancePiece may insert another special block.
    */
   public static int dropCooldown;
   /**
    * Counts toward the next fox visit. It is set to 400 at level start and at each visit, and each
    * removal's score addition is taken off it. A visit can start once it is at or below zero.
    */
   public static int bonusCooldown;
   /**
    * The gameState the overlay in state 14 sits on: 7, 10 or 11.
    */
   public static int stateUnderOverlay;
   /**
    * Colour index, from 0 to colorCount - 1, that bonus piece type 0 shows and clears. It changes
    * with each row the piece falls unless fastDrop is set.
    */
   public static int pieceColorIndex;
   /**
    * Pixel centre of the last removed blocks, where paint draws the combo text.
    */
   public static int centerX;
   public static int centerY;
   /**
    * comboLevel is removedCount - 3 from the last removal. comboTextTimer runs 30 frames down in
    * updateFrame.
    */
   public static int comboLevel;
   public static int comboTextTimer;
   /**
    * lastDangerLevel is the previous frame's danger level, from 0 to 4, based on blockCount.
    * flashTimer runs for 25 frames after that level changes.
    */
   public static int lastDangerLevel = 0;
   public static int flashTimer = 0;
   public static int frameTracker = 0;
   /**
    * Frames left for the sparkle on block blinkBlock. updateFrame picks the block at random among
    * the settled ones.
    */
   public static int blinkCounter = 0;
   public static int blinkBlock;
   public static int cursorIndex = 0;
   public static int hintIndex = 0;
   public static int flashTimer4 = 0;
   public static int lastHint = 0;
   /**
    * gameState to go back to from the in-game menu. updateFrame sets it to 7 during play, and run
    * counts play time only while it is 7.
    */
   public static int previousState = -1;
   /**
    * previousFrameTime is the start of the previous loop pass. elapsedMillis is play time on the
    * current level, and gameTimeMs is play time in the current game.
    */
   public static long previousFrameTime;
   public static long elapsedMillis;
   public static long gameTimeMs;
   /**
    * Saved-game values read by persistRecords and restored by menu action 2. savedBonusRound is 1
    * for a bonus round.
    */
   public static int savedBonusRound = -1;
   public static int savedLevel = 0;
   public static int savedScore = 0;
   public static int savedRetryLimit = 0;
   /**
    * Statistics kept across sessions by persistRecords. The bonus versions are updated while
    * bonusRound is set.
    */
   public static long bestTimeMs = 0L;
   public static long longestGameMs = 0L;
   public static long totalPlayMs = 0L;
   public static int bestLevelReached = 0;
   public static int piecesDropped = 0;
   public static long elapsedMs = 0L;
   public static long longestBonusGameMs = 0L;
   public static long totalBonusPlayMs = 0L;
   public static int bestBonusLevel = 0;
   public static int bonusPiecesDropped = 0;
   /**
    * High-score names. persistRecords and initHighScores use slots 0 to 14 as three tables of
    * five: 0-4 for normal games, 5-9 for bonus rounds and 10-14 for the catch game, each with its
    * lowest score first.
    */
   public static String[] names = new String[ScreenLayout.highScoreCount];
   public static int[] highScores = new int[ScreenLayout.highScoreCount];
   /**
    * Highest score in the current mode's table. State 3 finds it, and it is drawn during play.
    */
   public int bestScore = 0;
   /**
    * Frames since the last name-entry key. At 20, handleNameInput moves on to the next character.
    */
   public int keyTicks;
   public static int lastKey = -1;
   /**
    * Presses of the current key so far, wrapping at that key's letter count.
    */
   public static int letterStep = 0;
   /**
    * Name being typed, with '.' marking empty slots.
    */
   public static char[] nameChars = new char[ScreenLayout.nameLength];
   public static int charIndex = 0;
   /**
    * Letters on keys 2 to 9. Their running sum gives each key's first letter, so key 7 (index 5)
    * starts at 'a' + 15 = 'p' and has four letters.
    */
   public int[] letterRanges = {3, 3, 3, 3, 3, 4, 3, 4};
   /**
    * One-based slot where the new high score goes, set by checkHighScore or handleKey.
    */
   public static int rankCount;
   /**
    * tempo is the level's speed byte. fallRateWhole and fallRateFrac make up the per-frame fall
    * rate, and the accumulators collect it until a whole cell has passed.
    */
   public static int tempo;
   public static int fallRateWhole;
   public static int fallRateFrac;
   public static int fallAccumWhole;
   public static int fallAccumFrac;
   /**
    * Persisted value that handleWinOrPenalty raises and the level code 00 sets to 4. paint and
    * handleWinOrPenalty use it to choose their branch.
    */
   public static int bestLevel = 0;
   /**
    * Set by markMatches when a match took special blocks with it outside special levels. The next
    * free turn then drops a bonus piece.
    */
   public static boolean bonusPieceEarned;
   /**
    * Set to 5 on special levels and lowered each time a level is cleared. It is also saved with
    * the game.
    */
   public static int retryLimit = 5;
   /**
    * Four fifths of the level's targets. Once targetsLeft falls to it, advancePiece starts
    * inserting special blocks.
    */
   public static int dropLimit;
   /**
    * specialLevel marks the extra level after every fifth one. specialLevelKind, from 0 to 2,
    * selects its rules, and targetColor is the colour that counts on kind 2.
    */
   public static boolean specialLevel;
   public static int specialLevelKind = 0;
   public static int targetColor = 0;
   /**
    * Entries queued in clearX and clearY by floodFill: special blocks next to the groups being
    * scanned.
    */
   public static int pendingClearCount;
   /**
    * Special blocks cleared by the last markMatches. On special levels of kind 1, each removal
    * lowers it together with targetsLeft.
    */
   public static int specialsCleared;
   // floodFill visits a cell once per scan and queues each of its six neighbours that holds 13.
   public static int[] clearX = new int[ScreenLayout.boardCols * ScreenLayout.boardRows * 6];
   public static int[] clearY = new int[ScreenLayout.boardCols * ScreenLayout.boardRows * 6];
   /**
    * foxyActive is set while a fox visit runs, from sub-state 9 until the fox's piece has acted.
    * showingLevelIntro is set while state 4 draws the level title.
    */
   public static boolean foxyActive;
   public static boolean showingLevelIntro;
   public static AcornAvalanche host;
   /**
    * messages holds 68 strings from /hlp2.txt and helpLines holds 10 strings from /hlp3.txt, both
    * read by loadStrings.
    */
   public static String[] messages;
   public static String[] helpLines;
   /**
    * Four persisted settings. [0] is set to 0 or 2 from AcornAvalanche.defaultSound when no record
    * exists, [1] offsets the play music from track 18, [2] picks the speedFactors entry, and [3]
    * turns the help overlays off when nonzero.
    */
   public static byte[] optionValues = {0, 0, 0, 0};
   public static MenuScreen menuScreen;
   public static boolean hasLoaded = false;
   public static boolean isInitialized = false;
   /**
    * Top-level state that run dispatches on: -1 splash, 0 loading, 1 main menu, 2 in-game menu, 3
    * level setup, 4 level intro, 5 and 6 special-level endings, 7 puzzle play, 10 board game, 11
    * catch game, 12 game over, 13 name entry, 14 overlay, 15 exit.
    */
   public static int gameState;
   public static Image crossImage;
   public static Image blowImage;
   public static Image hitEffectImage;
   public static Image highScoreImage;
   public static Image gameOverImage;
   public static Image iconImage;
   public static Image cloudImage1;
   public static Image cloudImage2;
   public static Image bonusesImage;
   public static Image altSpriteSheet;
   public static Image baseballImage;
   public static Image foxyPfImage;
   public static Image foxyImage;
   public static Image badgeImage;
   public static Image frameImage;
   public static Image bcImage;
   public static Image emotionImage;
   public static Image emotionOverlayImage;
   public static int textPos = 0;
   /**
    * dangerLevel is the highest index whose threshold blockCount reaches, so 25 blocks give 2 and
    * 40 or more give 4.
    */
   public static int[] levelThresholds = {0, 10, 20, 30, 40};
   /**
    * The Graphics of the current paint, kept so that drawNumber and drawGroupedNumber can draw
    * without a parameter.
    */
   public static Graphics graphics;
   /**
    * Column and row of the bonus or fox piece. It covers boardColumn and boardColumn + 1.
    */
   public static int boardColumn;
   public static int pieceRow;
   /**
    * Current quickSort depth, counted up on entry and down on return.
    */
   public static int recursionDepth;
   public static int currentLevel;
   public static Random random = new Random();
   public long frameStart;
   /**
    * Loop frame count, raised after every repaint. Many steps reset it to time their own phases.
    */
   public static int frameCounter = 0;
   /**
    * Puzzle board indexed [column][row][layer], where each block covers two neighbouring columns.
    * Layer 0 holds 0 for empty, colours 1 to 6 (with a floodFill mark in the high nibble during a
    * scan), 7 frozen, 13 special, 14 bonus marker, 15 wall and -1 for a cell being cleared. Layer
    * 1 is a flash counter.
    */
   public static int[][][] boardCells = new int[ScreenLayout.boardCols][ScreenLayout.boardRows][2];
   /**
    * Parallel block list up to blockCount, with the falling piece in [firstBlock, blockCount).
    * While a piece falls, its blockY counts half rows.
    */
   public static int[] blockX = new int[320];
   public static int[] blockY = new int[320];
   public static int[] blockColor = new int[320];
   public static int[] moveType = new int[320];
   /**
    * Cells of the level's bonus markers, filled by prepareLevel from spawnTable.
    */
   public static int[] bonusX = new int[16];
   public static int[] bonusY = new int[16];
   /**
    * Number of bonus markers for each bonusLevelIndex from 0 to 11.
    */
   public static int[] bitTable = {0, 1, 2, 1, 3, 2, 3, 2, 3, 1, 4, 5};
   /**
    * Marker cells for bonusLevelIndex 1 to 11, stored at index bonusLevelIndex - 1. Each row has
    * as many cells as bitTable gives for that index.
    */
   public static int[][][] spawnTable = {{{9, 6}}, {{7, 6}, {11, 6}}, {{9, 6}}, {{9, 4}, {7, 6}, {11, 6}}, {{8, 5}, {10, 7}},
         {{7, 4}, {11, 4}, {9, 6}}, {{7, 6}, {11, 6}}, {{5, 6}, {9, 6}, {13, 6}}, {{9, 6}},
         {{7, 4}, {11, 6}, {5, 6}, {13, 6}}, {{5, 4}, {13, 4}, {9, 6}, {5, 8}, {13, 8}}};
   public static Image levelImage;
   public static Image rightCounterImage;
   public static Image bannerImage;
   public static Image digitImage;
   /**
    * blockCount is the number of live blocks. Blocks before firstBlock are settled.
    */
   public static int blockCount;
   public static int firstBlock;
   /**
    * bonusLevelIndex selects the marker layout. bonusPieceType is 0 to 2 for a bonus piece and 3
    * to 5 for a piece the fox drops.
    */
   public static int bonusLevelIndex;
   public static int bonusPieceType;
   /**
    * Last key press, set by keyPressed. Each handler that acts on it clears actionPending.
    */
   public static boolean actionPending = false;
   public static int keyCode;
   /**
    * Sub-state within the current gameState. Each game numbers its sub-states in its own way.
    */
   public static int nextState;
   public static Image acornsImage;
   public static Image backgroundImage;
   /**
    * Set by the down key. tryShift then ignores further keys for the falling piece, and the bonus
    * piece stops changing its colour.
    */
   public static boolean fastDrop;
   /**
    * Number of blocks placeBlock moved on the last settle pass. When it is 0, the next pass ends
    * settling.
    */
   public int blocksMoving;
   /**
    * The six neighbours in the staggered layout. A block spans two columns, so side neighbours are
    * two columns away and the rows above and below are offset by one column.
    */
   public static int[][] neighborOffsets = {{-1, -1}, {1, -1}, {-2, 0}, {2, 0}, {-1, 1}, {1, 1}};
   /**
    * Cells of the first three blocks floodFill visits, used to re-mark a group that is too small.
    */
   public static int[][] firstCells = new int[3][2];
   /**
    * matchCount counts groups of four or more in the current scan. removedCount counts blocks
    * removed by the last removeDeadBlocks. currentType is the colour floodFill follows, and
    * cellCount is the size of the group it found.
    */
   public static int matchCount;
   public static int removedCount;
   public static int currentType;
   public static int cellCount;
   /**
    * targetsLeft counts blocks still to clear on the level, starting from levelTargets. colorCount
    * and choiceLimit bound the colours and piece types that get rolled.
    */
   public static int targetsLeft;
   public static int levelTargets;
   public static int colorCount;
   public static int choiceLimit;
   /**
    * Puzzle score. Combos, the level-clear sequence and one special-level ending add to it.
    */
   public static int score;
   /**
    * Offsets of the falling piece's blocks from boardColumn and pieceRow. tryShift rotates them in
    * place.
    */
   public static int[][] pieceOffsets = new int[6][2];
   /**
    * Type of the next piece, rolled ahead so it can be previewed. pieceCount and pieceColors
    * belong to that same piece.
    */
   public static int pieceType = -1;
   public static int pieceCount;
   public static int[] pieceColors = new int[10];
   /**
    * The number of offsets in pieceShapes[k] equals pieceSizes[k] (2, 3, 4, 3, 4, 6), so the two
    * tables must change together.
    */
   public static int[][][] pieceShapes = {{{-1, 0}, {1, 0}}, {{0, -1}, {-1, 1}, {1, 1}}, {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}},
         {{0, -2}, {0, 0}, {0, 2}}, {{0, -2}, {-1, 0}, {1, 0}, {0, 2}},
         {{-2, -1}, {0, -1}, {2, -1}, {-2, 1}, {0, 1}, {2, 1}}};
   public static int[] pieceStartRows = {0, 1, 1, 2, 2, 1, 1};
   /**
    * Must stay the same length and order as pieceShapes.
    */
   public static int[] pieceSizes = {2, 3, 4, 3, 4, 6};
   public static BitmapFont screenFont;
   public static Font font;
   public static Font smallFont;
   public Sprite bannerSprite;
   public Sprite actorSprite;
   public Sprite butterflySprite;
   public Sprite trackSprite;
   public Sprite chrysalisSprite;
   public static Sprite chickenSprite;
   public long startTime;
   public Image offscreenImage = null;
   public static int tickCount = 0;
   public static boolean ready;
   public static int animTick = 0;
   public static int speed = 8;
   public static int[][] grid = new int[ScreenLayout.boardCols][ScreenLayout.boardRows];
   public static int startX = 0;
   public static int startY = 0;
   public static boolean dragging = false;
   public static boolean selecting = false;
   public static boolean locked;
   public static int limit = 16;
   public static Image logoImage;
   public static int posX = 0;
   public static int posY = 0;
   public static int selection;
   public static boolean waiting = false;
   public static boolean started = false;
   public static int hintTimer = 0;
   public static long lastTime = 0L;
   public static int stage;
   public static boolean soundPlaying = false;
   public int offY;
   public static int rollSpeed = 8;
   public static boolean savedGameExists = false;
   public static int stageTarget = 0;
   public static int keyRepeat = 0;
   public static boolean gameJustStarted = false;
   public static int extraCount = 0;
   public static int gridStep = 8;
   public static Image spriteImage;
   public static boolean selectionActive = false;
   public static boolean confirmShown = false;
   public static boolean saveRequested = false;
   public static int menuOffset = 0;
   public static int[] levelStates = new int[ScreenLayout.slotCount];
   public static Image tilesImage;
   public static int menuIndex = 0;
   public static int pageIndex = 0;
   public static int shownValue = 0;
   public static int valueFlashTimer = 0;
   public static int selectionColor;
   public static boolean redrawAll = false;
   public static int[] columnWidths = {40, 35, 35, 35, 30};
   public static int lastAction;
   public static int trackedValue = 0;
   public static int levelStartDelay = 0;
   public static Image menuImage;
   public static Image cursorImage;
   public static Image pieceImage;
   public static int[] effectDurations = new int[10];
   public static boolean verticalLineMade = false;
   public static boolean horizontalLineMade = false;
   public static boolean diagonalLineMade = false;
   public static int statCounter = 0;
   public static int roundCounter = 0;
   public static long lastTickTime = 0L;
   public static Image overlayImage;
   public static int baseCount = 8;
   public static int[] slotValues = new int[ScreenLayout.slotCount];
   public static int counter = 0;
   public static int[] speedTable = {40, 35, 35, 35, 30};
   public static int scratchValue;
   public static boolean optionFlag = false;
   public static int dangerLevel = 0;
   static public boolean wasPaused = false;
   static public int nextFrame;

   /**
    * Fields used by the thread are all assigned before start() at the end, so run sees host,
    * gameOverImage and gameState already set.
    */
   public GameCanvas(AcornAvalanche avalanche) {
      this.offscreenImage = null;
      host = avalanche;

      try {
         // A missing or unreadable logo is swallowed here, so gameOverImage can stay null and anything
         // drawing it must allow for that.
         gameOverImage = Image.createImage("/logo.png");
      } catch (Exception e) {
      }

      gameState = -1;
      this.startTime = System.currentTimeMillis();
      (new Thread(this)).start();
   }

   public void loadResources() {
      musicPlayer = new MusicPlayer();
      loadStep = 5;
      this.repaint();

      int i;
      for(i = 0; i < ScreenLayout.nameLength; ++i) {
         nameChars[i] = '.';
      }

      for(i = 0; i < 20; ++i) {
         actorStates[0][i] = 0;
      }

      screenFont = new BitmapFont("/screentype");
      font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

      try {
         crossImage = Image.createImage("/expl.png");
         blowImage = Image.createImage("/coin.png");
         boardGameBackground = Image.createImage("/I_bg.png");
         cellImage = Image.createImage("/cell.png");
         loadStep = 10;
         this.repaint();
         distantImage = Image.createImage("/distant.png");
         selectedImage = Image.createImage("/selected.png");
         nearImage = Image.createImage("/near.png");
         highScoreImage = Image.createImage("/high_score.png");
         hitEffectImage = Image.createImage("/streamer.png");
         acornsImage = Image.createImage("/acorns.png");
         backgroundImage = Image.createImage("/bg.png");
         loadStep = 20;
         this.repaint();
         levelImage = Image.createImage("/level.png");
         bannerImage = Image.createImage("/score.png");
         rightCounterImage = Image.createImage("/to_advance.png");
         digitImage = Image.createImage("/digits.png");
         cloudImage1 = Image.createImage("/cloud1.png");
         cloudImage2 = Image.createImage("/cloud2.png");
         bonusesImage = Image.createImage("/bonuses.png");
         loadStep = 30;
         this.repaint();
         altSpriteSheet = Image.createImage("/frozen.png");
         baseballImage = Image.createImage("/baseball.png");
         foxyPfImage = Image.createImage("/foxy_pf.png");
         foxyImage = Image.createImage("/foxy.png");
         badgeImage = Image.createImage("/paw.png");
         frameImage = Image.createImage("/post.png");
         bcImage = Image.createImage("/bc.png");
         loadStep = 40;
         this.repaint();
         emotionImage = Image.createImage("/emotion.png");
         emotionOverlayImage = Image.createImage("/emotion1.png");
         popupImage = Image.createImage("/star.png");
         brickImages[0] = Image.createImage("/brick1.png");
         brickImages[1] = Image.createImage("/brick2.png");
         loadStep = 50;
         this.repaint();
         brickImages[2] = Image.createImage("/brick3.png");
         brickImages[3] = Image.createImage("/brick4.png");
         brickImages[4] = Image.createImage("/brick5.png");
         brickImages[5] = Image.createImage("/brick6.png");
         loadStep = 60;
         this.repaint();
         brickImages[6] = Image.createImage("/brick7.png");
         catcherImage = Image.createImage("/shovel.png");
         boardImage = Image.createImage("/bgPolly.png");
         fontImage = Image.createImage("/fontPolly.png");
         dustImage = Image.createImage("/dust.png");
         loadStep = 70;
         this.repaint();

         try {
            messages = new String[68];
            loadStrings(messages, "/hlp2.txt");
            loadStep = 80;
            this.repaint();
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/gamedata.bin");
            resourceAsStream.read(gameData[0]);
            resourceAsStream.read(gameData[1]);
            resourceAsStream.close();
            resourceAsStream = null;
            loadStep = 90;
            this.repaint();
            this.bannerSprite = new Sprite("bird");
            this.actorSprite = new Sprite("leaf");
            this.butterflySprite = new Sprite("batterfly");
            this.trackSprite = new Sprite("track");
            this.chrysalisSprite = new Sprite("chrysalis");
            chickenSprite = new Sprite("chicken");
            // The chicken gets a fixed start position from ScreenLayout; the other sprites keep whatever
            // their constructor gives.
            chickenSprite.posX = ScreenLayout.chickenStartX;
            chickenSprite.posY = ScreenLayout.chickenStartY;
            System.gc();
            loadStep = 100;
            this.repaint();
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (Exception e) {
      }

      // Mark the border cells of the board
      for(i = ScreenLayout.boardCols; --i >= 0; boardCells[i][ScreenLayout.boardRows - 1][0] = 15) {
      }

      // Every row gets 15 in the two leftmost and the two rightmost columns, so the side walls are
      // two cells thick, while the loop above marks only the bottom row. Only layer 0 of boardCells
      // is written; layer 1 is left as it was.
      for(i = ScreenLayout.boardRows; --i >= 0; boardCells[ScreenLayout.boardCols - 1][i][0] = 15) {
         boardCells[0][i][0] = 15;
         boardCells[1][i][0] = 15;
         boardCells[ScreenLayout.boardCols - 2][i][0] = 15;
      }

      menuScreen = new MenuScreen();

      persistRecords(true);
      if (helpLines != null) {
         ScreenLayout.headerX = (ScreenLayout.screenWidth - font.stringWidth(helpLines[3])) / 2;
      }

      // Runs even when helpLines is null, so cursorIconX follows whatever headerX holds; with headerX
      // 38 it is 13.
      ScreenLayout.cursorIconX = ScreenLayout.headerX - 25;
   }

   public void keyPressed(int keyCode) {
      actionPending = true;
      GameCanvas.keyCode = keyCode;
   }

   public void keyReleased(int keyCode) {
      actionPending = false;
   }


   @Override
   public void paint(Graphics g) {
      if (suspended) {
         return;
      }
      graphics = g;
      // while the main game is finished, the previous screen is painted instead
      int paintState = gameState;
      // State 14 is an overlay, and stateUnderOverlay holds the screen beneath it. Screens 10 and 11 are
      // painted here directly, so the switch must not paint them again through case 14.
      if (gameState == 14) {
         if (overlayJustOpened) {
            paintState = stateUnderOverlay;
         }
         if (stateUnderOverlay == 11) {
            paintBoard(g);
         }
         if (stateUnderOverlay == 10) {
            render(g);
         }
      }

      switch (paintState) {
      case -1:
         paintSplash(g);
         break;
      case 0:
         paintLoading(g);
         break;
      case 1:
      case 2:
         paintMenu(g);
         break;
      // For any other stateUnderOverlay, this falls through on purpose, so the game board is drawn under
      // the overlay.
      case 14:
         if (stateUnderOverlay == 11 || stateUnderOverlay == 10) {
            break;
         }
      case 4:
      case 5:
      case 6:
      case 7: {
         g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         // vẽ back buffer ra MH
         g.drawImage(backgroundImage, 0, 0, 0);
         updateBanner();
         updateCreature();
         updateActors();
         // This draws indices pieceCount-1 down to 0; zero draws nothing. pieceType starts at
         // -1, so it must be a valid piece type before pieceCount becomes positive.
         int arrowIndex = pieceCount;
         while (--arrowIndex >= 0) {
            int destX = ScreenLayout.previewX + ScreenLayout.cellHalfWidth * pieceShapes[pieceType][arrowIndex][0] - 5;
            int destY = ScreenLayout.previewY + ScreenLayout.cellHalfHeight * pieceShapes[pieceType][arrowIndex][1];
            g.setClip(destX, destY, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
            // Sprite strips are drawn shifted left inside a one-cell clip. With pieceColors 2,
            // frame 7 shows, offset by 7 * cellWidth.
            g.drawImage(acornsImage, destX - ScreenLayout.cellWidth * (pieceColors[arrowIndex] + 5), destY, 0);
         }
         paintCounters(g);
         paintTimer(g);

         g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         g.drawImage(highScoreImage, ScreenLayout.highScoreX, ScreenLayout.highScoreLabelY, Graphics.HCENTER | Graphics.TOP);
         drawGroupedNumber(this.bestScore, ScreenLayout.highScoreX, ScreenLayout.highScoreValueY);
         // The same Sprite also paints chainState in the overlay, so its index is set
         // before every paint.
         chickenSprite.frame = lastDangerLevel;
         chickenSprite.paint();

         // bitTable gives the number of bonus markers for each bonusLevelIndex. bonusLevelIndex must stay
         // in 0..11, and the largest entry, 5, fits the 16 bonus slots.
         arrowIndex = bitTable[bonusLevelIndex];
         g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         while (--arrowIndex >= 0) {
            g.drawImage(bcImage, 1 + ScreenLayout.boardLeft + ScreenLayout.cellHalfWidth * (bonusX[arrowIndex] - 2) + ScreenLayout.cellQuarterWidth, 1
                  + ScreenLayout.boardTop + ScreenLayout.cellHeight * bonusY[arrowIndex] + ScreenLayout.cellQuarterHeight, 0);
         }
         if (gameState != 5 && gameState != 6) {
            // The flash is hidden on special levels of kind 2.
            if (flashTimer > 0 && (!specialLevel || specialLevelKind != 2)) {
               g.setClip(ScreenLayout.emotionX, ScreenLayout.emotionY, ScreenLayout.emotionFrameWidth, ScreenLayout.emotionFrameHeight);
               g.drawImage(emotionImage, ScreenLayout.emotionX - ScreenLayout.emotionFrameWidth * lastDangerLevel, ScreenLayout.emotionY, 0);
               g.drawImage(emotionOverlayImage, ScreenLayout.emotionOverlayX, ScreenLayout.emotionOverlayY, 0);
            }

            // A value of -1 means there is no blow sprite. Only bonusPieceType 5 sets it, and it is
            // drawn after the blocks so it stays on top.
            int blowX = -1;
            int blowY = -1;
            if (nextState == 9 || nextState == 10 || nextState == 11 || nextState == 12 || nextState == 13) {
               int x = ScreenLayout.cellHalfWidth * (boardColumn - 1) + ScreenLayout.boardLeft - ScreenLayout.streamerHalfWidth;
               int y = ScreenLayout.cellHeight * (pieceRow - 1) + ScreenLayout.boardTop;
               if (foxyActive) {
                  g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                  int yy = frameCounter;
                  if (nextState == 10) {
                     yy = 11 - yy;
                  }
                  if (yy < 3) {
                     g.drawImage(foxyPfImage, x + ScreenLayout.foxyPfOffsetX, ScreenLayout.foxyPfY, 0);
                  } else {
                     g.drawImage(foxyImage, x + ScreenLayout.foxyOffsetX, ScreenLayout.foxyY, 0);
                     if (yy >= 6) {
                        g.drawImage(badgeImage, x + ScreenLayout.badgeOffsetX, ScreenLayout.badgeY, 0);
                     }
                  }
               }
               if (nextState != 9 && nextState != 10 && nextState != 11) {
                  if (nextState == 12) {
                     y += fallAccumWhole;
                     if (bonusPieceType == 4 || bonusPieceType == 5 || bonusPieceType == 3) {
                        y += fallAccumWhole;
                     }
                  } else {
                     y += ScreenLayout.cellQuarterHeight * (frameCounter & 3);
                  }
                  switch (bonusPieceType) {
                  case 0:
                     x += 2;
                     y += 2;
                     g.setClip(x, y, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                     g.drawImage(acornsImage, x - ScreenLayout.cellWidth * pieceColorIndex, y, 0);
                     break;
                  case 4:
                     g.setClip(x, y, ScreenLayout.streamerWidth, ScreenLayout.streamerHeight);
                     g.drawImage(hitEffectImage, x - ScreenLayout.streamerWidth * 6, y, 0);
                     break;
                  case 5:
                     blowX = x + 2;
                     blowY = y - 3;
                     break;
                  default:
                     g.setClip(x, y, ScreenLayout.streamerWidth, ScreenLayout.streamerHeight);
                     // The shift applies to (bonusPieceType - 1). Modes 1..3 alternate between
                     // frame pairs 0-1, 2-3 and 4-5 by frameCounter parity, so bonusPieceType 3
                     // on an odd tick uses frame 5. Mode 4 uses the fixed frame 6 above.
                     g.drawImage(hitEffectImage, x - ScreenLayout.streamerWidth * ((bonusPieceType - 1 << 1) + (frameCounter & 1)), y, 0);
                     break;
                  }
               }
            }

            int i = 0;
            if (blockCount > 0) {
               do {
                  int type = moveType[i];
                  int x = ScreenLayout.boardLeft + ScreenLayout.cellHalfWidth * (blockX[i] - 2);
                  int y = ScreenLayout.boardTop + ScreenLayout.cellHeight * blockY[i];

                  int zoomIndex = 1;
                  // Blocks from firstBlock onward are new. Before state 2 they sit at half
                  // their y, and in state 1 they fall by fallAccumWhole until fastDrop.
                  if (i >= firstBlock && nextState < 2) {
                     zoomIndex = 1;
                     y >>= 1;
                     if (nextState == 1 && !fastDrop) {
                        y += fallAccumWhole;
                     }
                  }
                  if (nextState == 2 && type > 0) {
                     int num = frameCounter & 3;
                     if (type != 3 && type != 4) {
                        y += ScreenLayout.cellQuarterHeight * num;
                     }
                     if (type < 5) {
                        if ((type & 1) != 0) {
                           num = -num;
                        }
                        if (type < 3) {
                           zoomIndex = (num & 3) + 1;
                        } else {
                           num /= 2;
                        }
                        if (type != 3 && type != 4) {
                           if ((type & 1) == 0) {
                              if (zoomIndex == 4) {
                                 zoomIndex = 5;
                              } else if (zoomIndex == 1) {
                                 zoomIndex = 1;
                              } else if (zoomIndex == 2) {
                                 zoomIndex = 0;
                              } else if (zoomIndex == 3) {
                                 zoomIndex = 3;
                              }
                           } else if (zoomIndex == 4) {
                              zoomIndex = 5;
                           } else if (zoomIndex == 1) {
                              zoomIndex = 4;
                           } else if (zoomIndex == 2) {
                              zoomIndex = 0;
                           } else if (zoomIndex == 3) {
                              zoomIndex = 2;
                           }
                        } else if (zoomIndex == 1) {
                           zoomIndex = 0;
                        }
                        x += ScreenLayout.cellQuarterWidth * num;
                     }
                  }

                  g.setClip(x, y, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                  int fx = 35;
                  if (nextState != 13) {
                     int animatedFx = fx + (frameCounter & 1);
                  }
                  Image imgToDraw = acornsImage;
                  if (blockColor[i] >= 0) {
                     int frame = 6 * zoomIndex + blockColor[i] - 1;
                     if (blockColor[i] > 6) {
                        imgToDraw = altSpriteSheet;
                        if (blockColor[i] == 13) {
                           imgToDraw = baseballImage;
                        }
                        frame = 0;
                     }
                     // Settled blocks showing a row-1 frame (6..11) flash while their
                     // boardCells counter is positive: odd counts add 18 frames. Painting
                     // decrements the counter every third frameCounter tick, so how long
                     // the flash lasts depends on how often paint runs.
                     if (i < firstBlock && frame > 5 && frame < 12 && boardCells[blockX[i]][blockY[i]][1] > 0) {
                        frame += (boardCells[blockX[i]][blockY[i]][1] & 1) * 18;
                        if (frameCounter % 3 == 0) {
                           boardCells[blockX[i]][blockY[i]][1]--;
                        }
                     }
                     g.drawImage(imgToDraw, x - ScreenLayout.cellWidth * frame, y, 0);
                  }
                  if (nextState == 16) {
                     boolean isBoss = false;
                     int stickerFrame = 30;
                     if (pendingValues[i] >= 0) {
                        stickerFrame = 6 * zoomIndex + pendingValues[i] - 1;
                        if (pendingValues[i] > 6) {
                           isBoss = true;
                        }
                     }
                     if (!isBoss) {
                        g.setClip(x, y, ScreenLayout.cellWidth, barHeight + 1);
                        g.drawImage(imgToDraw, x - ScreenLayout.cellWidth * (11 + (boardCells[blockX[i]][blockY[i]][1] & 1) * 18), y, 0);
                        g.setClip(x, y, ScreenLayout.cellWidth, barHeight);
                        g.drawImage(imgToDraw, x - ScreenLayout.cellWidth * stickerFrame, y, 0);
                     }
                  }
                  i++;
               } while (i < blockCount);

               i = 0;
               do {
                  if (blockColor[i] < 0) {
                     int x = ScreenLayout.boardLeft + ScreenLayout.cellHalfWidth * (blockX[i] - 2) - 5;
                     int y = ScreenLayout.boardTop + ScreenLayout.cellHeight * blockY[i] - 5;
                     g.setClip(x, y, ScreenLayout.crossWidth, ScreenLayout.crossHeight);
                     int fx = 35;
                     if (nextState != 13) {
                        fx += animTick;
                     }
                     g.drawImage(crossImage, x - ScreenLayout.crossWidth * (fx - 35), y, 0);
                  }
                  i++;
               } while (i < blockCount);
            }

            if (blinkCounter > 0) {
               int x = ScreenLayout.cellHalfWidth * (blockX[blinkBlock] - 2) + ScreenLayout.boardLeft;
               int y = ScreenLayout.cellHeight * blockY[blinkBlock] + ScreenLayout.boardTop;
               g.setClip(x, y, ScreenLayout.frameRight, ScreenLayout.popupClipHeight);
               if ((blinkCounter & 2) == 0) {
                  x -= ScreenLayout.frameRight;
               }
               g.drawImage(popupImage, x, y, 0);
            }

            if (comboTextTimer > 0 && comboLevel > 1) {
               g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
               // The combo text rises as comboTextTimer counts down, and only from x2 upward.
               int drawY = centerY + comboTextTimer - 30;
               String comboStr = 'x' + String.valueOf(comboLevel);
               g.setFont(smallFont);
               g.setColor(0xffff00);
               g.drawString(comboStr, centerX, drawY, Graphics.HCENTER | Graphics.TOP);
               g.setColor(0xff0000);
               g.drawString(comboStr, centerX + 1, drawY + 1, Graphics.HCENTER | Graphics.TOP);
            }

            if (nextState == 14) {
               g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
               g.setFont(smallFont);
               int index = 10;
               String comboStr = "+10";
               while (--index >= 0) {
                  int soffset = effectTimers[index];
                  if (effectTimers[index] != 0) {
                     // Effect positions are kept in the low byte, 0..255. A zero
                     // effectTimers entry marks a free slot.
                     int x = effectX[index] & 0xFF;
                     int y = (effectY[index] & 0xFF) + soffset;
                     g.setColor(0xffff00);
                     g.drawString(comboStr, x, y, Graphics.HCENTER | Graphics.TOP);
                     g.setColor(0xff0000);
                     g.drawString(comboStr, x + 1, y + 1, Graphics.HCENTER | Graphics.TOP);
                  }
               }
            }

            if (blowY >= 0) {
               g.setClip(blowX, blowY, ScreenLayout.shotWidth, ScreenLayout.shotHeight);
               // blowTimer works as an 8-step countdown for the blow sprite, one step per
               // paint: values 8..5 show the first frame and 4..1 the second, then it resets
               // to 8.
               if (blowTimer > 4) {
                  g.drawImage(blowImage, blowX, blowY, 0);
                  blowTimer--;
               } else {
                  g.drawImage(blowImage, blowX - ScreenLayout.shotWidth, blowY, 0);
                  blowTimer--;
               }
               if (blowTimer <= 0) {
                  blowTimer = 8;
               }
            }

            if (showingLevelIntro) {
               boolean plainFont = false;
               String title = messages[27].concat(String.valueOf(currentLevel));
               int firstLine = 28;
               int lineCount = 3;
               int lineHeight = screenFont.imageHeight;
               if (plainFont) {
                  int textY = ScreenLayout.infoTextY;
                  g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                  g.setFont(font);
                  g.setColor(0xFFDF00);
                  g.drawString(title, ScreenLayout.infoTextX, textY, Graphics.HCENTER | Graphics.TOP);
                  g.setColor(0xFF1000);
                  g.drawString(title, ScreenLayout.infoTextX + 1, textY + 1, Graphics.HCENTER | Graphics.TOP);
                  int lineY = textY + (3 * lineHeight >> 1);
                  int line = 0;
                  do {
                     String text = messages[firstLine + line];
                     g.setColor(0xFFDF00);
                     g.drawString(text, ScreenLayout.infoTextX, lineY, Graphics.HCENTER | Graphics.TOP);
                     g.setColor(0xFF1000);
                     g.drawString(text, ScreenLayout.infoTextX + 1, lineY + 1, Graphics.HCENTER | Graphics.TOP);
                     lineY += lineHeight;
                  } while (++line < lineCount);
               } else {
                  g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                  int lineStep = 25;
                  screenFont.drawX = ScreenLayout.infoTextX - (screenFont.measureString(title) >> 1);
                  screenFont.drawY = ScreenLayout.infoTextY;
                  screenFont.drawString(title);
                  screenFont.drawY += 3 * lineStep >> 1;
                  int line = 0;
                  do {
                     String text = messages[firstLine + line];
                     if (line == 0) {
                        text = text.concat(String.valueOf(targetsLeft));
                     }
                     screenFont.drawX = ScreenLayout.infoTextX - (screenFont.measureString(text) >> 1);
                     screenFont.drawString(text);
                     screenFont.drawY += lineStep;
                  } while (++line < lineCount);
               }
            }
         } else {
            int lineHeight = screenFont.imageHeight;
            String title = "";
            int firstLine = 0;
            int lineCount = 0;
            boolean plainFont = false;
            switch (gameState) {
            case 5:
               if ((!MenuScreen.itemEnabled[2] && !MenuScreen.itemEnabled[4] && bestLevel < 4)
                     | !(MenuScreen.itemEnabled[2] && MenuScreen.itemEnabled[4] || bestLevel >= 2)) {
                  title = messages[45];
                  plainFont = true;
                  firstLine = 34;
                  lineCount = 2;
                  break;
               }
               title = messages[45];
               plainFont = true;
               firstLine = 36;
               lineCount = 3;
               break;
            case 6:
               title = messages[46];
               plainFont = true;
               firstLine = 39;
               lineCount = 2;
               break;
            default:
               break;
            }
            if (plainFont) {
               int textY = ScreenLayout.infoTextY;
               if (gameState == 5 || gameState == 6) {
                  textY = ScreenLayout.labelBaselineY;
               }
               g.setFont(font);
               g.setColor(0xFFDF00);
               g.drawString(title, ScreenLayout.infoTextX, textY, Graphics.HCENTER | Graphics.TOP);
               g.setColor(0xFF1000);
               g.drawString(title, ScreenLayout.infoTextX + 1, textY + 1, Graphics.HCENTER | Graphics.TOP);
               int lineStep = 20;
               int lineY = textY + lineStep;
               int line = 0;
               do {
                  String text = messages[firstLine + line];
                  g.setColor(0xFFDF00);
                  g.drawString(text, ScreenLayout.infoTextX, lineY, Graphics.HCENTER | Graphics.TOP);
                  g.setColor(0xFF1000);
                  g.drawString(text, ScreenLayout.infoTextX + 1, lineY + 1, Graphics.HCENTER | Graphics.TOP);
                  lineY += lineStep;
               } while (++line < lineCount);
            } else {
               screenFont.drawX = ScreenLayout.infoTextX - (screenFont.measureString(title) >> 1);
               screenFont.drawY = ScreenLayout.infoTextY;
               screenFont.drawString(title);
               screenFont.drawY += 3 * lineHeight >> 1;
               int line = 0;
               do {
                  String text = messages[firstLine + line];
                  if (line == 0) {
                     text = text.concat(String.valueOf(targetsLeft));
                  }
                  screenFont.drawX = ScreenLayout.infoTextX - (screenFont.measureString(text) >> 1);
                  screenFont.drawString(text);
                  screenFont.drawY += lineHeight;
               } while (++line < lineCount);
            }
         }
         break;
      }
      case 10:
         render(g);
         break;
      case 11:
         paintBoard(g);
         break;
      case 12:
         g.setColor(0xff0000);
         g.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         g.drawImage(gameOverImage, (ScreenLayout.screenWidth - gameOverImage.getWidth()) / 2,
               (ScreenLayout.screenHeight - gameOverImage.getHeight()) / 2, 0);
         break;
      case 13:
         paintNameEntry(g);
         break;
      default:
         break;
      }

      if (gameState == 14) {
         g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         g.setColor(0x66A0D2);
         g.fillRoundRect(ScreenLayout.frameLeft, ScreenLayout.frameTop, ScreenLayout.frameWidth, ScreenLayout.frameHeight, 8, 8);

         g.setColor(0x68521C);
         g.drawRoundRect(ScreenLayout.frameLeft, ScreenLayout.frameTop, ScreenLayout.frameWidth, ScreenLayout.frameHeight, 8, 8);
         g.drawRoundRect(ScreenLayout.frameLeft + 2, ScreenLayout.frameTop + 2, ScreenLayout.frameWidth - 4, ScreenLayout.frameHeight - 4, 8, 8);

         g.setColor(0xF0EE02);
         g.drawRoundRect(ScreenLayout.frameLeft + 1, ScreenLayout.frameTop + 1, ScreenLayout.frameWidth - 2, ScreenLayout.frameHeight - 2, 8, 8);

         g.drawImage(frameImage, ScreenLayout.frameBottom, ScreenLayout.frameImageY, 0);
         if (stateUnderOverlay != 7) {
            chickenSprite.frame = chainState;
            chickenSprite.paint();
         }
         // overlayJustOpened lasts for one paint only. Later paints take the case 14 path again.
         overlayJustOpened = false;
      }

      if (gameState == 14) {
         g.setColor(0x66A0D2);
         g.fillRect(ScreenLayout.innerLeft, ScreenLayout.innerTop, ScreenLayout.innerWidth + 8, ScreenLayout.innerHeight);
         g.setColor(0x66A0D2);
         g.fillRect(ScreenLayout.frameLeft + ScreenLayout.frameWidth / 2 - 5, ScreenLayout.frameTop + 5, 10, 10);
         menuScreen.paint(g);
         return;
      }
   }

   // Rendering: draws background, board tiles, pointer and overlays
   private void render(Graphics graphics) {

                  int y, q, x, z;
                  int frameShift, sheetX;

                  Image sheet = acornsImage;

                  graphics.setFont(smallFont);

                  // The background takes boardScrollX like every board cell, so it moves
                  // with the board. It is drawn first because everything after paints over
                  // it.
                  graphics.drawImage(boardGameBackground, -42 + boardScrollX, 0, Graphics.TOP | Graphics.LEFT);

                  // whiteCount number
                  graphics.setColor(0, 127, 0);
                  drawNumber(whiteCount, ScreenLayout.whiteCountX, ScreenLayout.whiteCountY);

                  // blackCount number, shifted left when it has two digits
                  graphics.setColor(127, 0, 127);
                  z = 0;
                  if (blackCount >=10)
                     z = 7;
                  drawNumber(blackCount, ScreenLayout.blackCountX - z, ScreenLayout.blackCountY);

                  // Two fixed frames from the sprite sheet
                  graphics.setClip(ScreenLayout.whiteIconX, ScreenLayout.whiteIconY, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                  graphics.drawImage(sheet, ScreenLayout.positiveFrameShift + ScreenLayout.whiteIconX, ScreenLayout.whiteIconY, Graphics.TOP | Graphics.LEFT);
                  graphics.setClip(ScreenLayout.blackIconX, ScreenLayout.blackIconY, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                  graphics.drawImage(sheet, ScreenLayout.negativeFrameShift + ScreenLayout.blackIconX, ScreenLayout.blackIconY, Graphics.TOP | Graphics.LEFT);
                  graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);

                  // Cells marked -4
                  for (x = 0; x < ScreenLayout.boardGameCols; x++) {
                        for (y = 0; y < ScreenLayout.boardGameRows; y++) {
                              // Isometric placement. Column minus row sets the
                              // horizontal step, and column plus row sets a half step
                              // down. Example with isoStep 14: x=2 and y=1 land
                              // (2-1)*14 = 14 pixels right and (2+1)*14/2 = 21 pixels down
                              // from the board origin. The product is formed before
                              // halving, so only an odd product loses its last half
                              // pixel.
                              if (board[y][x] == -4) graphics.drawImage(cellImage, (x - y) * ScreenLayout.isoStep + ScreenLayout.isoOriginX + boardScrollX - 6,
                                    ScreenLayout.isoOriginY + (x + y) * ScreenLayout.isoStep/2 + 4, Graphics.TOP | Graphics.LEFT);
                        }
                  }

                  // Game cursor box
                  if (!negativeSideStuck){
                        graphics.setColor(0, 0, 200);
                        // The cursor tile goes down before the units so that units cover
                        // it. Its clip begins one row above the image (+3 against +4) and
                        // is 2*isoStep+1 wide by isoStep+1 high.
                        graphics.setClip(ScreenLayout.isoOriginX + (cursorX-cursorY) * ScreenLayout.isoStep + boardScrollX - 6,
                              ScreenLayout.isoOriginY + (cursorY+cursorX) * ScreenLayout.isoStep/2 + 3,
                              ScreenLayout.isoStep * 2 +1, ScreenLayout.isoStep + 1);
                        graphics.drawImage(selectedImage, ScreenLayout.isoOriginX + (cursorX-cursorY) * ScreenLayout.isoStep + boardScrollX - 6,
                              ScreenLayout.isoOriginY + (cursorY+cursorX) * ScreenLayout.isoStep/2 + 4, Graphics.TOP | Graphics.LEFT);
                  }

                  // Units and specials
                  for (x = 0; x < ScreenLayout.boardGameCols; x++) {
                        for (y = 0; y < ScreenLayout.boardGameRows; y++) {
                              q = x - y;
                              z = x + y;
                              switch (board[y][x]) {

                                    case 3:
                                          graphics.setClip(ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep -1, ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                                          // Sprite-sheet pattern used by most codes. The clip
                                          // frames one cell-sized window at the cell, and the
                                          // whole sheet is drawn offset by positiveFrameShift so that
                                          // the wanted frame falls inside it. Clip and image
                                          // share the same -1 nudge, so the frame's position
                                          // in the sheet is set by positiveFrameShift alone.
                                          graphics.drawImage(sheet, ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep + ScreenLayout.positiveFrameShift - 1,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          break;
                                    case 1:
                                          graphics.setClip(ScreenLayout.isoOriginX + q * ScreenLayout.isoStep + boardScrollX - 6,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 + 4, ScreenLayout.isoStep * 2 +1, ScreenLayout.isoStep + 1);
                                          graphics.drawImage(distantImage, ScreenLayout.isoOriginX + q * ScreenLayout.isoStep + boardScrollX - 6,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 + 4, Graphics.TOP | Graphics.LEFT);
                                          if((cursorX==x) && (cursorY==y)){
                                                graphics.setClip(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 6,
                                                      ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4, ScreenLayout.isoStep * 2 + 1, ScreenLayout.isoStep + 1);
                                                graphics.drawImage(selectedImage, ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 6,
                                                      ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4, Graphics.TOP | Graphics.LEFT);
                                          }
                                          break;
                                    case 4:
                                          graphics.setClip(ScreenLayout.isoOriginX + q * ScreenLayout.isoStep + boardScrollX - 6,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 + 4, ScreenLayout.isoStep * 2, ScreenLayout.isoStep);
                                          graphics.drawImage(selectedImage, ScreenLayout.isoOriginX + q * ScreenLayout.isoStep + boardScrollX - 6,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 + 4, Graphics.TOP | Graphics.LEFT);
                                          break;
                                    case -1:
                                          graphics.setClip(ScreenLayout.isoOriginX + q * ScreenLayout.isoStep + boardScrollX - 6,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 + 4, ScreenLayout.isoStep * 2 +1, ScreenLayout.isoStep + 1);
                                          graphics.drawImage(nearImage, ScreenLayout.isoOriginX + q*ScreenLayout.isoStep + boardScrollX - 6,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 + 4, Graphics.TOP | Graphics.LEFT);
                                          if ((cursorX==x) && (cursorY==y)){
                                                graphics.setClip(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 6,
                                                      ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4, ScreenLayout.isoStep * 2 + 1, ScreenLayout.isoStep + 1);
                                                graphics.drawImage(selectedImage, ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 6,
                                                      ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4, Graphics.TOP | Graphics.LEFT);
                                          }
                                          break;

                                    case 2:
                                          if (frame < 2){
                                                graphics.setClip(ScreenLayout.isoOriginX + q*ScreenLayout.isoStep + boardScrollX, ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2,
                                                      ScreenLayout.cellWidth, ScreenLayout.cellWidth);
                                                graphics.drawImage(sheet, ScreenLayout.isoOriginX + boardScrollX + q*ScreenLayout.isoStep + ScreenLayout.positiveFrameShift - 1,
                                                      ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1, Graphics.TOP | Graphics.LEFT);

                                          }
                                          frame --;
                                          if (frame < 0) frame = 4;
                                          break;

                                    case 5:
                                          // Same shortened window as code 6: cellAnimTimer rows
                                          // are taken off the bottom, and nothing shows once
                                          // it reaches cellHeight.
                                          graphics.setClip(ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep -1, ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1,
                                                 ScreenLayout.cellWidth, ScreenLayout.cellHeight - cellAnimTimer);
                                          graphics.drawImage(sheet, ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep + ScreenLayout.positiveFrameShift - 1,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          break;

                                    case 6:
                                          // Bit 1 of cellAnimTimer selects the frame in the sprite sheet
                                          frameShift = cellAnimTimer >> 1;
                                          frameShift &= 1;
                                          frameShift *= ScreenLayout.cellWidth*6;

                                           sheetX = ScreenLayout.positiveFrameShift - frameShift;

                                          graphics.setClip(ScreenLayout.isoOriginX  + boardScrollX + q * ScreenLayout.isoStep -1, ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                                          graphics.drawImage(sheet, ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep + sheetX - 1,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1, Graphics.TOP | Graphics.LEFT);

                                          // The clip is cellHeight - cellAnimTimer tall, so a
                                          // larger cellAnimTimer cuts more rows off the bottom
                                          // of the window. Once cellAnimTimer reaches
                                          // cellHeight, the height is zero or less and the
                                          // clip is empty, so nothing from this draw appears.
                                          graphics.setClip(ScreenLayout.isoOriginX + boardScrollX + q*ScreenLayout.isoStep -1, ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight - cellAnimTimer);
                                          graphics.drawImage(sheet, ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep + sheetX - 1,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          break;

                                    case 7:
                                          // Code 7 draws selectedImage without the -6 and
                                          // +4 nudges and clips it to an isoStep square.
                                          // The tile therefore sits higher and further right
                                          // than the cursor tile, and only its top-left part
                                          // shows.
                                          graphics.setClip(ScreenLayout.isoOriginX + q * ScreenLayout.isoStep + boardScrollX,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2, ScreenLayout.isoStep, ScreenLayout.isoStep);
                                          graphics.drawImage(selectedImage, ScreenLayout.isoOriginX + q * ScreenLayout.isoStep + boardScrollX,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2, Graphics.TOP | Graphics.LEFT);
                                          break;

                                    case 0: break;

                                    case -5:
                                          graphics.setClip(ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep-1, ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight - cellAnimTimer);
                                          // Negative codes -5, -2 and -3 take their frame
                                          // through the negativeFrameShift offset, where 5, 2 and 3 use
                                          // positiveFrameShift.
                                          graphics.drawImage(sheet, ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep + ScreenLayout.negativeFrameShift - 1,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          break;

                                    case -2:
                                          if (frame < 2){
                                                graphics.setClip(ScreenLayout.isoOriginX + q*ScreenLayout.isoStep + boardScrollX, ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2,
                                                      ScreenLayout.cellWidth, ScreenLayout.cellWidth);
                                                graphics.drawImage(sheet, ScreenLayout.isoOriginX + boardScrollX + q*ScreenLayout.isoStep + ScreenLayout.negativeFrameShift - 1,
                                                      ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          }
                                          frame --;
                                          if (frame<0) frame = 4;
                                          break;

                                    case -3:
                                          graphics.setClip(ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep-1, ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                                          graphics.drawImage(sheet, ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep + ScreenLayout.negativeFrameShift - 1,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          break;

                                    case -6:
                                          frameShift = cellAnimTimer >> 1;
                                          frameShift &= 1;
                                          frameShift *= ScreenLayout.cellWidth*6;
                                          sheetX = ScreenLayout.negativeFrameShift - frameShift;

                                          graphics.setClip(ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep-1, ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                                          graphics.drawImage(sheet, ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep + sheetX - 1,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1, Graphics.TOP | Graphics.LEFT);

                                          graphics.setClip(ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep-1, ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight - cellAnimTimer);
                                          graphics.drawImage(sheet, ScreenLayout.isoOriginX + boardScrollX + q * ScreenLayout.isoStep + sheetX - 1,
                                                ScreenLayout.isoOriginY + z * ScreenLayout.isoStep/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          break;
                              }
                        }
                  }

                  switch (nextState) {

                        case 0:
                              graphics.setFont(smallFont);
                              break;

                        case 1:
                              // The sprite frame follows the counters: 4 when blackCount
                              // leads, 0 when it trails, 2 on a tie. States 3 and 7
                              // repeat the same rule on the negative side's turn.
                              chickenSprite.frame = 2;
                              if (blackCount > whiteCount) chickenSprite.frame = 4;
                              if (blackCount < whiteCount) chickenSprite.frame = 0;
                              chickenSprite.paint();

                              graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                              // Only the outline respects negativeSideStuck. The chicken
                              // sprite above is painted in every case.
                              if (!negativeSideStuck){
                                    graphics.setColor(0, 0, 255);
                                    graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                                    // Cursor diamond outline, with X and Y the left
                                    // corner and p = isoStep. The corners are left
                                    // (X, Y), top (X+p, Y-p/2), right (X+2p, Y) and
                                    // bottom (X+p, Y+p/2). The edges run left-bottom,
                                    // left-top, top-right, then right-bottom.
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3 + ScreenLayout.isoStep/2);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3 - ScreenLayout.isoStep/2);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3 - ScreenLayout.isoStep/2,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep*2,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep*2,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3 + ScreenLayout.isoStep/2);
                                    graphics.setColor(0, 255, 0);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4 + ScreenLayout.isoStep/2);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4 - ScreenLayout.isoStep/2);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4 - ScreenLayout.isoStep/2,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep*2,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep*2,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4 + ScreenLayout.isoStep/2);
                              }
                              break;

                        case 2:
                              graphics.setClip((ScreenLayout.screenWidth>>1) - 40, -11, 80, 51);
                              graphics.drawImage(foxyImage, (ScreenLayout.screenWidth>>1) - 40, -11, Graphics.TOP | Graphics.LEFT);
                              // In this state the cursor outline appears only while
                              // twoPlayerMode is set and positiveSideStuck is clear. Either flag
                              // alone leaves just the banner.
                              if (twoPlayerMode && (!positiveSideStuck)){
                                    graphics.setColor(0, 0, 255);
                                    graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3 + ScreenLayout.isoStep/2);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3 - ScreenLayout.isoStep/2);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3 - ScreenLayout.isoStep/2,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep*2,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep*2,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 3 + ScreenLayout.isoStep/2);
                                    graphics.setColor(0, 255, 0);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4 + ScreenLayout.isoStep/2);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4 - ScreenLayout.isoStep/2);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4 - ScreenLayout.isoStep/2,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep*2,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4);
                                    graphics.drawLine(ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep*2,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4,
                                          ScreenLayout.isoOriginX + (cursorX-cursorY)*ScreenLayout.isoStep + boardScrollX - 7 + ScreenLayout.isoStep,
                                          ScreenLayout.isoOriginY + (cursorY+cursorX)*ScreenLayout.isoStep/2 + 4 + ScreenLayout.isoStep/2);
                              }
                              break;

                        case 3:
                              // On the negative side's turn, the comparison sprite shows; otherwise the
                              // foxyImage banner takes its place, clipped to the same
                              // window as state 2.
                              if (negativeSideTurn){
                                    chickenSprite.frame = 2;
                                    if (blackCount > whiteCount) chickenSprite.frame = 4;
                                    if (blackCount < whiteCount) chickenSprite.frame = 0;
                                    chickenSprite.paint();
                              }else{
                                    graphics.setClip((ScreenLayout.screenWidth>>1) - 40, -11, 80, 51);
                                    graphics.drawImage(foxyImage, (ScreenLayout.screenWidth>>1) - 40, -11, Graphics.TOP | Graphics.LEFT);
                              }
                              break;

                        case 7:
                              // Identical to state 3: the negative side's turn shows the sprite, otherwise
                              // the banner.
                              if (negativeSideTurn){
                                    chickenSprite.frame = 2;
                                    if (blackCount > whiteCount) chickenSprite.frame = 4;
                                    if (blackCount < whiteCount) chickenSprite.frame = 0;
                                    chickenSprite.paint();
                              }else{
                                    graphics.setClip((ScreenLayout.screenWidth>>1) - 40, -11, 80, 51);
                                    graphics.drawImage(foxyImage, (ScreenLayout.screenWidth>>1) - 40, -11, Graphics.TOP | Graphics.LEFT);
                              }
                              break;

                        case 4:

                              graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                              if (twoPlayerMode){
                                    String stringWin2 = messages[60];
                                    // Centred by halves: a 176-pixel screen and a
                                    // 60-pixel string give drawX = 88 - 30 = 58. drawX
                                    // and drawY are fields on screenFont, so each must
                                    // be set before every drawString.
                                    screenFont.drawX = (ScreenLayout.screenWidth>>1) - (screenFont.measureString(stringWin2)>>1);
                                    screenFont.drawY = (ScreenLayout.screenHeight >>1) - screenFont.imageHeight;
                                    screenFont.drawString(stringWin2);
                              }else{
                                    String stringWin1 = messages[58];
                                    screenFont.drawX = (ScreenLayout.screenWidth >> 1) - (screenFont.measureString(stringWin1) >> 1);
                                    screenFont.drawY = (ScreenLayout.screenHeight >>1) - ScreenLayout.titleGap;
                                    screenFont.drawString(stringWin1);

                                    String stringWin2 = messages[59];
                                    screenFont.drawX = (ScreenLayout.screenWidth >> 1) - (screenFont.measureString(stringWin2) >> 1);
                                    screenFont.drawY = (ScreenLayout.screenHeight >>1) + ScreenLayout.titleGap;
                                    screenFont.drawString(stringWin2);
                              }
                              break;

                        case 6:

                              // messages must hold at least 63 entries, since this reads
                              // index 62. States 4 and 5 also read 57 to 61.
                              // Same clip reset as state 4, for the same reason.
                              graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                              String stringWin3 = messages[62];
                              screenFont.drawX = (ScreenLayout.screenWidth >> 1) - (screenFont.measureString(stringWin3) >> 1);
                              screenFont.drawY = ScreenLayout.screenHeight >>1;
                              screenFont.drawString(stringWin3);
                              break;


                        case 5:

                              graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                              if (twoPlayerMode){
                                    String stringWin4 = messages[61];
                                    screenFont.drawX = (ScreenLayout.screenWidth>>1) - (screenFont.measureString(stringWin4)>>1);
                                    screenFont.drawY = ScreenLayout.screenHeight >>1;
                                    screenFont.drawString(stringWin4);
                              }else{
                                    String stringWin5 = messages[57];
                                    screenFont.drawX = (ScreenLayout.screenWidth >> 1) - (screenFont.measureString(stringWin5) >> 1);
                                    screenFont.drawY = ScreenLayout.screenHeight >>1;
                                    screenFont.drawString(stringWin5);
                              }
                              break;
                  }


      }

   //绘图
   private void paintBoard(Graphics graphics) {
      graphics.setColor(0);
      graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      graphics.drawImage(boardImage, 0, 0, 0);
      // draw character for bottom
      chickenSprite.frame = chainState;
      chickenSprite.paint();
      if (animPhase > 0) {
         //erase动画区域
         graphics.setClip(ScreenLayout.emotionX, ScreenLayout.emotionY, ScreenLayout.emotionFrameWidth, ScreenLayout.emotionFrameHeight);
         // The clip shows one emotionFrameWidth-wide frame; shifting the strip left by emotionFrameWidth per chainState
         // selects that frame.
         graphics.drawImage(emotionImage, ScreenLayout.emotionX - ScreenLayout.emotionFrameWidth * chainState, ScreenLayout.emotionY, 0);

         graphics.drawImage(emotionOverlayImage, ScreenLayout.emotionOverlayX, ScreenLayout.emotionOverlayY, 0);

      }
      drawNumber(catchScore, ScreenLayout.catchHudX, ScreenLayout.catchScoreY);
      drawNumber(dropsLeft, ScreenLayout.catchHudX, ScreenLayout.dropsLeftY);
      if (gameMode == 4) {
         drawNumber(clearedCount, ScreenLayout.catchHudX, ScreenLayout.stageCountY);
      } else if (gameMode == 5) {
         if (stageTarget >= bonusCounter) {
            drawNumber(stageTarget - bonusCounter, ScreenLayout.catchHudX, ScreenLayout.stageCountY);
         } else {
            drawNumber(0, ScreenLayout.catchHudX, ScreenLayout.stageCountY);
         }
      } else {
         if (stageTarget >= clearedCount) {
            drawNumber(stageTarget - clearedCount, ScreenLayout.catchHudX, ScreenLayout.stageCountY);
         } else {
            drawNumber(0, ScreenLayout.catchHudX, ScreenLayout.stageCountY);
         }
      }
      if (nextState == 1 || nextState == 0 || nextState == 5) {
      } else {
 //绘制eliminated方块
         for (int row = 0; row < ScreenLayout.gridRows; row++) {
            // Columns are walked from last to first, so left columns are painted over right ones where
            // cells overlap.
            for (int col = ScreenLayout.gridCols - 1; col >= 0; col--) {
               switch (cellType[row][col]) {
                  case 1:
                  case 2:
                     // This reduces to gridLeft + col * columnWidth, so cells sit columnWidth apart; with
                     // gridLeft 9 and columnWidth 22, col 3 is at x 75.
                     int cellX = ScreenLayout.gridLeft + col * ScreenLayout.iconWidth - col * (ScreenLayout.iconWidth - ScreenLayout.columnWidth);
                     // This reduces to gridBottom - iconHeight - row * rowHeight, so row 0 ends at gridBottom and
                     // each higher row moves up by rowHeight.
                     int cellY = ScreenLayout.gridBottom - (row + 1) * ScreenLayout.iconHeight + row * (ScreenLayout.iconHeight - ScreenLayout.rowHeight);

                     if (cellState[row][col] == 7) {
                        break;
                     }
                     int cellFxState = cellAge[row][col];
                     if (cellFxState > 0) {
                        // 消除动画
                        int offset = ScreenLayout.spriteOffsetX;
                        int spriteX = cellX + offset;
                        int height = ScreenLayout.spriteOffsetY;
                        int spriteY = cellY + height;

                        graphics.setClip(spriteX + ScreenLayout.spriteOffsetX, spriteY + ScreenLayout.spriteOffsetY, ScreenLayout.spriteWidth, ScreenLayout.spriteHeight);
                        graphics.drawImage(dustImage, spriteX + ScreenLayout.spriteOffsetX - (cellFxState - 1 >> 1) * ScreenLayout.spriteWidth, spriteY + ScreenLayout.spriteOffsetY, 0);
                        //draw +10 score
                        if (nextState == 4) {
                           graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                           graphics.setColor(0xFFFF00);
                           graphics.drawString("+10", spriteX, spriteY - cellFxState + 2, Graphics.TOP | Graphics.HCENTER);
                           graphics.drawString("+10", spriteX + 2, spriteY - cellFxState + 2, Graphics.TOP | Graphics.HCENTER);
                           graphics.drawString("+10", spriteX + 1, spriteY - cellFxState + 1, Graphics.TOP | Graphics.HCENTER);
                           graphics.drawString("+10", spriteX + 1, spriteY - cellFxState + 3, Graphics.TOP | Graphics.HCENTER);
                           graphics.setColor(0xFF0000);
                           graphics.drawString("+10", spriteX + 1, spriteY - cellFxState + 2, Graphics.TOP | Graphics.HCENTER);
                           if (frameCounter % 2 == 0) {
                              popupTimer--;
                           }
                        }
                     } else {
                        //draw square   cellX, cellY 画布内部方块坐标
                        graphics.setClip(cellX, cellY, ScreenLayout.iconWidth, ScreenLayout.iconHeight);
                        graphics.drawImage(brickImages[cellImageIndex[row][col]], cellX - 5 * ScreenLayout.iconWidth, cellY, 0);
                     }
                     break;
               }
            }
         }
         graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         graphics.drawImage(catcherImage, catcherX, catcherY, 0);
         //draw item
         for (int i = 0; i < itemCount; i++) {
            graphics.setClip(itemX[i], itemY[i], ScreenLayout.iconWidth, ScreenLayout.iconHeight);
            switch (itemType[i]) {
               case 1:
               case 2:
                  graphics.drawImage(brickImages[itemImageIndex[i]], itemX[i] - (frameIndex[i]) * ScreenLayout.iconWidth, itemY[i], 0);
                  break;
            }
         }
         //draw blinking marker
         if (sparkleTimer > 0) {
            int markerX = 0;
            int markerY = 0;
            if (sparkleTarget == 0) {
               if (sparkleItem < itemCount) {
                  markerX = itemX[sparkleItem];
                  markerY = itemY[sparkleItem];
               }
            } else {
               markerX = ScreenLayout.gridLeft + sparkleColumn * ScreenLayout.columnWidth;
               markerY = ScreenLayout.gridBottom - (sparkleRow + 1) * ScreenLayout.rowHeight;
            }
            // Nothing is drawn when sparkleItem is out of range, even when the target is a board cell.
            if (sparkleItem < itemCount) {
               graphics.setClip(markerX, markerY, ScreenLayout.markerWidth, ScreenLayout.markerHeight);
               // Bit 1 of sparkleTimer flips every two counts, so the marker blinks between two frames as
               // the delay runs down.
               markerX = ((sparkleTimer & 2) == 0) ? markerX - ScreenLayout.markerWidth : markerX;
               graphics.drawImage(popupImage, markerX, markerY, 0);
            }
         }

         //draw score popup
         if (popupTimer > 0) {
            // Adding popupTimer makes the popup climb as the counter falls.
            int popupX = scoreColumn * ScreenLayout.columnWidth + ScreenLayout.columnWidth;
            int popupY = ScreenLayout.screenHeight - (scoreRow + 2) * ScreenLayout.rowHeight - ScreenLayout.rowHeight + popupTimer;
            String popupText = "+" + matchPoints;
            graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            graphics.setColor(0xFFFF00);
            graphics.drawString(popupText, popupX, popupY, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xFF0000);
            graphics.drawString(popupText, popupX + 1, popupY + 1, Graphics.TOP | Graphics.HCENTER);
            // Decrementing on even frames only keeps the popup up for about twice popupTimer frames;
            // at zero popupPoints is reset.
            if (frameCounter % 2 == 0) {
               popupTimer--;
            }
         } else {
            popupPoints = 0;
         }
      }
      if (nextState == 1 || nextState == 6 || nextState == 5) {
         String text = "";
         int messageIndex = 0;
         if (nextState == 1) {
            messageIndex = 57;
         }
         if (nextState == 6) {
            messageIndex = 42;
         }
         if (nextState == 5) {
            messageIndex = 59;
         }
         text = messages[messageIndex];
         screenFont.drawX = ScreenLayout.titleX;
         screenFont.drawY = ScreenLayout.titleY;
         graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         screenFont.drawString(text);
      }
   }

   private void paintSplash(Graphics g) {
      // The splash ends after 2.5 seconds or on a pending key with a nonzero code; leaving resets
      // gameState and frameCounter and consumes the key.
      if ((System.currentTimeMillis() - startTime) > 2500L || (actionPending && keyCode != 0)) {
         offscreenImage = null;
         gameState = 0;
         frameCounter = -1;
         if (actionPending) {
            actionPending = false;
         }
         if (gameOverImage != null) {
            g.drawImage(gameOverImage, ScreenLayout.screenWidth / 2, ScreenLayout.screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
         }

         if (helpLines == null) {
            helpLines = new String[10];
            loadStrings(helpLines, "/hlp3.txt");
         }
         font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         int captionX = (ScreenLayout.screenWidth - font.stringWidth(helpLines[9])) / 2;
         int captionY = ScreenLayout.bottomRowY - 20;
         g.setFont(font);
         g.setColor(16768768);
         g.drawString(helpLines[9], captionX, captionY, 0);
         g.setColor(16715776);
         g.drawString(helpLines[9], captionX + 1, captionY + 1, 0);

         return;
      }

      // the splash is drawn once, when its image is loaded
      if (offscreenImage == null) {
         try {
            offscreenImage = Image.createImage("/5wan.png");
         } catch (Exception ex) {
            ex.printStackTrace();
         }
         g.setColor(0xFFFFFF);
         g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         g.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         g.drawImage(offscreenImage, (ScreenLayout.screenWidth - offscreenImage.getWidth()) / 2, (ScreenLayout.screenHeight - offscreenImage.getHeight()) / 2, 0);
      }
   }

   private void paintLoading(Graphics g) {
      g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      int offsetX = 0;
      int offsetY = 0;
      if (frameCounter == 0) {
         offsetX = ScreenLayout.screenWidth / 2;
         offsetY = ScreenLayout.screenHeight / 2;
         g.setColor(0xFFFFFF);
         g.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         g.setColor(0xFF0000);
         g.fillRect(0, ScreenLayout.bottomRowY, ScreenLayout.screenWidth * loadStep / 100, ScreenLayout.loadBarHeight);
         if (helpLines == null) {
            helpLines = new String[10];
            loadStrings(helpLines, "/hlp3.txt");
         }
         int captionX = (ScreenLayout.screenWidth - font.stringWidth(helpLines[9])) / 2;
         int captionY = ScreenLayout.bottomRowY - 20;
         g.setFont(font);
         g.setColor(16768768);
         g.drawString(helpLines[9], captionX, captionY, 0);
         g.setColor(16715776);
         g.drawString(helpLines[9], captionX + 1, captionY + 1, 0);
      }
      if (frameCounter > 0) {
         g.drawImage(iconImage, offsetX, offsetY, 0);
      } else if (gameOverImage != null) {
         g.drawImage(gameOverImage, offsetX, offsetY, Graphics.VCENTER | Graphics.HCENTER);
      }
   }

   private void paintMenu(Graphics graphics) {
      graphics.setColor(6593484);
      graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      graphics.drawImage(cloudImage1, ScreenLayout.cloud1X, ScreenLayout.cloud1Y, 0);
      graphics.drawImage(cloudImage2, ScreenLayout.cloud2X, ScreenLayout.cloud2Y, 0);
      menuScreen.paint(graphics);
   }

   private void paintCounters(Graphics g) {
      g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      g.drawImage(bannerImage, ScreenLayout.hudColumnX, ScreenLayout.scoreLabelY, Graphics.TOP | Graphics.HCENTER);
      drawGroupedNumber(score, ScreenLayout.scoreValueX, ScreenLayout.scoreValueY);

      g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      g.drawImage(levelImage, ScreenLayout.hudColumnX, ScreenLayout.levelLabelY, Graphics.TOP | Graphics.HCENTER);
      drawGroupedNumber(currentLevel, ScreenLayout.hudColumnX, ScreenLayout.levelValueY);

      g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      g.drawImage(rightCounterImage, ScreenLayout.hudColumnX, ScreenLayout.advanceLabelY, Graphics.TOP | Graphics.HCENTER);
      drawGroupedNumber(targetsLeft, ScreenLayout.hudColumnX, ScreenLayout.advanceValueY);
   }

   private void paintTimer(Graphics g) {
      if (specialLevel) {
         int remainingMs;
         // Special levels of kind 2 allow 180 seconds and draw acorn strip frame targetColor - 1; other
         // kinds allow 120 seconds.
         if (specialLevelKind == 2) {
            // draw acorns time line
            g.setClip(ScreenLayout.targetIconX, ScreenLayout.targetIconY, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
            g.drawImage(acornsImage, ScreenLayout.targetIconX - ScreenLayout.cellWidth * (targetColor - 1), ScreenLayout.targetIconY, 0);
            remainingMs = (int) (180000 - elapsedMillis);
         } else if (specialLevelKind == 1) {
            remainingMs = (int) (120000 - elapsedMillis);
         } else {
            remainingMs = (int) (120000 - elapsedMillis);
         }

         int remainingSeconds = remainingMs / 1000;
         if (remainingSeconds < 0) {
            remainingSeconds = 0;
         }
         //显示时间
         g.setClip(ScreenLayout.timerX, ScreenLayout.timerY, ScreenLayout.digitWidth, ScreenLayout.digitHeight);
         g.drawImage(digitImage, ScreenLayout.timerX - (remainingSeconds % 10 * ScreenLayout.digitWidth), ScreenLayout.timerY, 0);
         remainingSeconds /= 10;
         g.setClip(ScreenLayout.timerX - ScreenLayout.digitWidth, ScreenLayout.timerY, ScreenLayout.digitWidth, ScreenLayout.digitHeight);
         g.drawImage(digitImage, ScreenLayout.timerX - (remainingSeconds % 6 + 1) * ScreenLayout.digitWidth, ScreenLayout.timerY, 0);
         remainingSeconds /= 6;
         g.setClip(ScreenLayout.timerX - (ScreenLayout.digitWidth << 1), ScreenLayout.timerY, ScreenLayout.digitWidth, ScreenLayout.digitHeight);
         g.drawImage(digitImage, ScreenLayout.timerX - 13 * ScreenLayout.digitWidth, ScreenLayout.timerY, 0);
         g.setClip(ScreenLayout.timerX - 3 * ScreenLayout.digitWidth, ScreenLayout.timerY, ScreenLayout.digitWidth, ScreenLayout.digitHeight);
         g.drawImage(digitImage, ScreenLayout.timerX - (remainingSeconds + 3) * ScreenLayout.digitWidth, ScreenLayout.timerY, 0);
      }
   }

   private void updateActors() {
      for (int i = 0; i < 20; i++) {
         if (actorStates[0][i] > 0) {
            if ((actorStates[1][i] > 150) || (actorStates[2][i] > ScreenLayout.screenHeight)) {
               actorStates[0][i] = 0;
            } else {
               if (actorStates[1][i] > actorBounds[0][0] && actorStates[1][i] < actorBounds[0][1]) {
                  actorStates[1][i] += actorBounds[0][2];
                  actorStates[2][i] += 2;
               }
               if (((actorStates[3][i] >= 0) && (actorStates[3][i] <= 2)) || (actorStates[3][i] == 9)) {
                  actorStates[2][i] -= 0;
               }
               if ((actorStates[3][i] == 3) || (actorStates[3][i] == 8)) {
                  actorStates[2][i] -= 1;
               }
               if ((actorStates[3][i] == 10) || ((actorStates[3][i] >= 16) && (actorStates[3][i] <= 18))) {
                  actorStates[2][i] += 1;
               }
               if ((actorStates[3][i] >= 4) && (actorStates[3][i] <= 7)) {
                  actorStates[2][i] -= 2;
               }
               if ((actorStates[3][i] >= 11) && (actorStates[3][i] <= 15)) {
                  actorStates[2][i] += 2;
               }
               if (((actorStates[3][i] >= 0) && (actorStates[3][i] <= 3)) || ((actorStates[3][i] >= 15) && (actorStates[3][i] <= 18))) {
                  actorStates[1][i] += 2;
               }
               if ((actorStates[3][i] >= 7) && (actorStates[3][i] <= 11)) {
                  actorStates[1][i] -= 2;
               }
               if ((actorStates[3][i] == 4) || (actorStates[3][i] == 14)) {
                  actorStates[1][i] += 1;
               }
               if ((actorStates[3][i] == 6) || (actorStates[3][i] == 12)) {
                  actorStates[1][i] -= 1;
               }
               if ((actorStates[3][i] == 5) || (actorStates[3][i] == 13)) {
                  actorStates[1][i] += 0;
               }
               actorSprite.frame = actorStates[3][i];
               actorSprite.posX = actorStates[1][i];
               actorSprite.posY = actorStates[2][i];
               actorSprite.paint();
               if (frameCounter % 2 == 1) {
                  actorStates[3][i] += 1;
               }
               if (actorStates[3][i] > 18) {
                  actorStates[3][i] = 0;
               }
            }
         }
      }
   }

   /**
    * creaturePhase picks one of three animations; -1 draws nothing.
    */
   private void updateCreature() {
      if (creaturePhase == 0) {
         trackSprite.frame = creatureFrame;
         trackSprite.posY = creatureY;
         trackSprite.paint();
         if (creatureCountingDown) {
            if (frameCounter % 3 == 0) {
               creatureFrame--;
               creatureY -= 2;
               if (creatureFrame == 2) {
                  creatureY -= 2;
               }
               if (creatureFrame <= 0) {
                  creatureCountingDown = false;
               }
            }
         } else if (frameCounter % 3 == 0) {
            creatureFrame++;
            if (creatureFrame >= 3) {
               creatureCountingDown = true;
            }
         }
      }
      if (creaturePhase == 1) {
         chrysalisSprite.frame = creatureFrame;
         chrysalisSprite.posY = creatureY;
         chrysalisSprite.paint();
         if (frameCounter % 4 == 0) {
            creatureFrame++;
         }
         if (creatureFrame >= 12) {
            creatureFrame--;
         }
      }
      if (creaturePhase == 2) {
         creatureX -= 3;
         if (randomInt(3) > 0 || creatureFrame == 3) {
            creatureFrame++;
            if (creatureFrame > 5) {
               creatureFrame = 0;
            }
            if ((creatureFrame == 0) || (creatureFrame == 4) || (creatureFrame == 5)) {
               creatureY += randomInt(8);
            }
            if ((creatureFrame >= 1) && (creatureFrame <= 3)) {
               creatureY -= randomInt(10);
            }
         } else {
            if (creatureFrame == 0 || creatureFrame == 3) {
               creatureY += randomInt(6);
            } else {
               creatureY += randomInt(3);
            }
         }
         if (creatureX > actorBounds[0][0] && creatureX < actorBounds[0][1]) {
            creatureX += actorBounds[0][2];
         }
         if (creatureFrame > 3) {
            butterflySprite.frame = 6 - creatureFrame;
         } else {
            butterflySprite.frame = creatureFrame;
         }
         butterflySprite.posX = creatureX;
         butterflySprite.posY = creatureY;
         butterflySprite.paint();
      }
   }

   private void updateBanner() {
      int direction;
      if (bannerOffset > -40) {
         bannerSprite.visible = true;
         direction = 1;
         int savedPosY = bannerSprite.posY;
         // Without bannerMovesLeft the position is mirrored as 140 - bannerOffset, so the banner crosses
         // the other way.
         bannerSprite.posX = 140 - bannerOffset;
         if (bannerMovesLeft) {
            direction = -1;
            bannerSprite.posX = bannerOffset;
         }
         // Seven copies form a trail; each copy's frame is one tick later, and only copies between
         // bannerMinX and bannerMaxX are painted.
         for (int i = 0; i < 7; i++) {
            if (bannerSprite.posX > ScreenLayout.bannerMinX && bannerSprite.posX < ScreenLayout.bannerMaxX) {
               bannerSprite.frame = (frameCounter + i) % 12 / 2;
               if (bannerSprite.frame > 3) {
                  bannerSprite.frame = 6 - bannerSprite.frame;
               }
               bannerSprite.paint();
            }
            if ((i % 2) == 0) {
               bannerSprite.posX -= 10 * direction;
               bannerSprite.posY -= 2 * i;
            } else {
               bannerSprite.posX -= 2 * direction;
               bannerSprite.posY += 2 * i;
            }
         }
         bannerSprite.visible = false;
         bannerSprite.posY = savedPosY;
      }
   }

   private void paintNameEntry(Graphics graphics) {
      graphics.setColor(6593484);
      graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      graphics.drawImage(cloudImage1, ScreenLayout.cloud1X, ScreenLayout.cloud1Y, 0);
      graphics.drawImage(cloudImage2, ScreenLayout.cloud2X, ScreenLayout.cloud2Y, 0);

      screenFont.drawY = ScreenLayout.nameEntryTop;
      String text = "";
      for (int i = 0; i < 3; i++) {
         text = messages[52 + i];
         screenFont.drawX = (ScreenLayout.screenWidth - screenFont.measureString(text)) / 2;
         screenFont.drawString(text);
         screenFont.drawY += ScreenLayout.nameLineHeight;
      }
      int cursorStartX = (ScreenLayout.screenWidth - screenFont.measureChars(nameChars, 0, nameChars.length)) / 2;
      int underlineX = ScreenLayout.nameCursorX;
      int emptySlots = ScreenLayout.nameLength;
      graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      screenFont.drawX = cursorStartX;
      screenFont.drawY += ScreenLayout.nameLineHeight;
      // Reads up to charIndex inclusive; emptySlots ends as the count of unfilled slots.
      for (int i = 0; i <= charIndex; i++) {
         if (nameChars[i] != '.') {
            if (i == charIndex) {
            }
            screenFont.drawChars(nameChars, 0, (i + 1));
            cursorStartX += screenFont.measureChars(nameChars, i, 1);
            underlineX += screenFont.measureChars(nameChars, i, 1);
            emptySlots--;
         }
      }

      // underline each character still to be entered
      for (int j = 0; j < emptySlots; j++) {
         graphics.setClip(underlineX + j * 11, screenFont.drawY + ScreenLayout.nameLineHeight, underlineX + j * 11 + 20, screenFont.drawY - ScreenLayout.nameLineHeight);

         graphics.setColor(0x0000FF);    //blue
         graphics.drawLine(underlineX + 1 + j * 11, screenFont.drawY + ScreenLayout.nameLineHeight, underlineX + j * 11 + 9, screenFont.drawY + ScreenLayout.nameLineHeight);

         graphics.setColor(0x00FF00);  // green
         graphics.drawLine(underlineX + 1 + j * 11, screenFont.drawY + ScreenLayout.nameLineHeight + 1, underlineX + j * 11 + 9, screenFont.drawY + ScreenLayout.nameLineHeight + 1);

         graphics.setColor(0xFF0000);   //red
         graphics.drawLine(underlineX + 1 + j * 11, screenFont.drawY + ScreenLayout.nameLineHeight + 2, underlineX + j * 11 + 9, screenFont.drawY + ScreenLayout.nameLineHeight + 2);
      }

      screenFont.drawX = ScreenLayout.softKeyInset;
      screenFont.drawY = ScreenLayout.bottomBarY;
      text = messages[55];
      graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      screenFont.drawString(text);

      text = messages[56];
      // The second label is right-aligned with the same softKeyInset as the first one on the
      // left.
      screenFont.drawX = (ScreenLayout.screenWidth - screenFont.measureString(text)) - ScreenLayout.softKeyInset;
      screenFont.drawY = ScreenLayout.bottomBarY;
      screenFont.drawString(text);
   }

   /**
    * Main game loop: runs the current state once per frame until the exit state is reached.
    */
   public void run()
   {
      while (gameState < 15)
      {
         if (suspended)
         {
            try
            {
               Thread.sleep(ScreenLayout.frameMillis);
            }
            catch (Exception e)
            {
            }
            continue;
         }
         if (gameState == 7)
            MusicPlayer.requestTrack(18 + optionValues[1]);

         MusicPlayer.startPending();

         previousFrameTime = frameStart;
         frameStart = System.currentTimeMillis();

         if (previousState == 7 && gameState == 7)
         {
            long elapsed = frameStart - previousFrameTime;
            elapsedMillis += elapsed;
            gameTimeMs += elapsed;
            if (bonusRound)
            {
               if (gameTimeMs > longestBonusGameMs)
                  longestBonusGameMs = gameTimeMs;
            }
            else if (gameTimeMs > longestGameMs)
            {
               longestGameMs = gameTimeMs;
            }
            if (bonusRound)
               totalBonusPlayMs += elapsed;
            else
               totalPlayMs += elapsed;
         }

         if (bannerOffset > -40)
         {
            bannerOffset--;
         }

         switch (gameState)
         {
            case 0:
               loadTitleAndGameOver();
               break;

            case 1:
            {
               if (actionPending)
               {
                  // Cheat entry: four code keys, then a two-digit start level
                  if (codeIndex < 4)
                  {
                     if (keyCode == cheatKeys[codeIndex])
                     {
                        codeIndex++;
                        actionPending = false;
                     }
                  }
                  else if (codeIndex < 6 && keyCode >= '0' && keyCode <= '9')
                  {
                     codeValue *= 10;
                     codeValue += keyCode - '0';
                     // Two digits end the entry. "07" selects level index 6, and the result
                     // must fall in 01..55. Anything else, including "00", falls back to
                     // level 0, and "00" also sets bestLevel to 4.
                     if (++codeIndex == 6)
                     {
                        if (codeValue == 0)
                        {
                           bestLevel = 4;
                           if (MenuScreen.screen == 13)
                           {
                              menuScreen.setScreen(13);
                           }
                        }
                        selectedLevel = codeValue - 1;
                        if (selectedLevel < 0 || selectedLevel >= 55)
                        {
                           selectedLevel = 0;
                        }
                        codeIndex = 0;
                     }
                     actionPending = false;
                  }
               }

               int action = menuScreen.handleInput();
               emptyStep();
               MusicPlayer.reset();

               // Actions 10 and 11 start a new game. 13 opens the puzzle savedLevel (state 10), 12
               // opens the side-scrolling savedLevel (state 11), 2 continues the saved game, and
               // 999 ends the loop.
               if (action != 10 && action != 11)
               {
                  emptyStep();
                  if (action == 13)
                  {
                     frameInState = 0;
                     for (int row = 0; row < ScreenLayout.boardGameRows; row++)
                     {
                        for (int col = 0; col < ScreenLayout.boardGameCols; col++)
                        {
                           board[row][col] = 0;
                        }
                     }
                     firstRun = true;
                     boardScrollX = 0;
                     cursorX = 0;
                     cursorY = 0;
                     positiveCursorX = 0;
                     positiveCursorY = 0;
                     negativeCursorX = 0;
                     negativeCursorY = 0;
                     negativeSideTurn = false;
                     frame = 0;
                     positiveSideStuck = false;
                     negativeSideStuck = false;
                     skipMoveDelays = false;
                     whiteCount = 0;
                     blackCount = 0;
                     bestFromX = -1;
                     bestFromY = -1;
                     bestToX = -1;
                     bestToY = -1;
                     awaitingCapture = true;
                     awaitingFlip = false;
                     cellAnimTimer = 16;
                     blowTimer = 8;
                     firstRun = true;
                     gameState = 10;
                     nextState = 0;
                     frameCounter = 0;
                     break;
                  }

                  emptyStep();
                  if (action == 12)
                  {
                     catchIntroPending = true;
                     chickenSprite.posY = ScreenLayout.chickenStartY;
                     chickenSprite.posX = ScreenLayout.chickenStartX;
                     gameState = 11;
                     nextState = 7;
                     gameMode = 0;
                     frameCounter = 0;
                     saveRequested = false;
                     confirmShown = false;
                     selectionActive = false;
                     break;
                  }

                  emptyStep();
                  if (action == 2)
                  {
                     // Continue a saved game
                     bonusRound = savedBonusRound == 1;
                     currentLevel = savedLevel;
                     score = savedScore;
                     retryLimit = savedRetryLimit;
                     gameJustStarted = true;
                     gameState = 3;
                  }

                  emptyStep();
                  if (action == 999)
                  {
                     gameState = 15;
                  }
                  break;
               }

               // New game in one of the two modes
               bonusRound = action == 11;
               currentLevel = selectedLevel;
               score = 0;
               gameTimeMs = 0L;
               frameCounter = 0;
               blockCount = 0;
               gameJustStarted = true;
               gameState = 3;
               break;
            }

            case 2:
               handleMenuEvent();
               break;

            case 3:
            {
               chickenSprite.posY = ScreenLayout.chickenStartY;
               chickenSprite.posX = ScreenLayout.chickenStartX;
               bestScore = 0;
               if (bonusRound)
               {
                  for (int index = highScores.length / 3; index < highScores.length * 2 / 3; index++)
                  {
                     if (bestScore < highScores[index])
                        bestScore = highScores[index];
                  }
               }
               else
               {
                  for (int index = 0; index < highScores.length / 3; index++)
                  {
                     if (bestScore < highScores[index])
                        bestScore = highScores[index];
                  }
               }
               codeIndex = 0;
               elapsedMillis = 0L;
               bonusPieceEarned = false;
               dropCooldown = 0;
               bonusCooldown = 0;
               levelStartDelay = 25;
               pendingClearCount = 0;
               foxyActive = false;
               moveType = new int[320];
               blockX = new int[320];
               blockY = new int[320];
               for (int row = 0; row < ScreenLayout.boardRows; row++)
               {
                  for (int col = 0; col < ScreenLayout.boardCols; col++)
                  {
                     boardCells[col][row][0] = 0;
                  }
               }
               boardCells = new int[ScreenLayout.boardCols][ScreenLayout.boardRows][2];

               // Wall cells along the bottom row and the two outer columns on each side
               int col = ScreenLayout.boardCols;
               while (--col >= 0)
               {
                  boardCells[col][ScreenLayout.boardRows - 1][0] = 15;
               }
               int row = ScreenLayout.boardRows;
               while (--row >= 0)
               {
                  boardCells[0][row][0] = 15;
                  boardCells[1][row][0] = 15;
                  boardCells[ScreenLayout.boardCols - 2][row][0] = 15;
                  boardCells[ScreenLayout.boardCols - 1][row][0] = 15;
               }
               tempo = 0;

               // Every fifth level is followed by a special level
               specialLevel = !gameJustStarted && currentLevel > 0 && currentLevel % 5 == 0 && !specialLevel;
               if (specialLevel)
                  specialLevelKind = randomInt(3);
               gameJustStarted = false;

               if (specialLevel)
               {
                  resetLevel();
               }
               else
               {
                  currentLevel++;
                  if (currentLevel > 55)
                  {
                     gameState = 14;
                     stateUnderOverlay = 7;
                     menuScreen.setScreen(22);
                     allLevelsCleared = true;
                     overlayJustOpened = true;
                     specialHintPending = false;
                     break;
                  }
                  updateLevelParams();
               }
               prepareLevel();
               break;
            }

            case 4:
               showLevelIntro();
            case 5:
               handleWinOrPenalty();
               break;

            case 6:
               handleTimeoutEnd();
               break;

            case 7:
               if (actionPending && codeIndex < 4 && keyCode == cheatKeys[codeIndex] && ++codeIndex == 4)
               {
                  gameState = 3;
               }

               updateFrame();

               switch (nextState)
               {
                  case 0:
                  {
                     if (advancePiece())
                     {
                        frameCounter = 0;
                        nextState = 15;
                        if (specialLevel)
                        {
                           actionPending = false;
                           gameState = 6;
                           MusicPlayer.requestTrack(15);
                        }
                        break;
                     }
                     startRound(0);
                     break;
                  }

                  case 1:
                  {
                     if (checkLanding(fastDrop))
                     {
                        int block = firstBlock;
                        boolean landed = false;
                        pieceRow += 2;
                        do
                        {
                           int x = blockX[block];
                           int y = blockY[block] >> 1;
                           emptyStep();
                           if (boardCells[x][y + 1][0] > 0 || boardCells[x + 1][y + 1][0] > 0)
                           {
                              landed = true;
                              break;
                           }
                           block++;
                        }
                        while (block < blockCount);
                        emptyStep();
                        if (landed)
                        {
                           // Commit the piece to the board
                           int placed = firstBlock;
                           do
                           {
                              blockY[placed] >>= 1;
                              boardCells[blockX[placed]][blockY[placed]][0] = blockColor[placed];
                              boardCells[blockX[placed] + 1][blockY[placed]][0] = blockColor[placed];
                              placed++;
                           }
                           while (placed < blockCount);
                           blocksMoving = 1;
                           nextState = 2;
                           break;
                        }
                        int falling = firstBlock;
                        do
                        {
                           blockY[falling] += 2;
                           falling++;
                        }
                        while (falling < blockCount);
                     }
                     tryShift(0);
                     break;
                  }

                  case 2:
                     if (blockCount == 0)
                     {
                        firstBlock = blockCount;
                        nextState = 0;
                        if (bonusPieceEarned)
                        {
                           nextState = 8;
                           bonusPieceEarned = false;
                        }
                        break;
                     }
                     // Loose blocks settle every fourth frame
                     if ((frameCounter & 3) == 0)
                     {
                        int moving = 0;
                        if (blockCount > 0)
                        {
                           recursionDepth = 0;
                           quickSort(0, blockCount - 1);
                           moveBlocks(0);
                           if (blocksMoving == 0)
                           {
                              nextState = 3;
                           }
                           else
                           {
                              int block = 0;
                              do
                              {
                                 moving = placeBlock(block, moving);
                                 block++;
                              }
                              while (block < blockCount);
                              blocksMoving = moving;
                           }
                        }
                        else
                        {
                           nextState = 3;
                        }
                     }
                     break;

                  case 3:
                  {
                     matchCount = 0;
                     int count = blockCount;
                     pendingClearCount = 0;
                     scanMatches(count);
                     markMatches(blockCount);
                     frameCounter = 0;
                     blocksMoving = 1;
                     animTick = 0;
                     nextState = 4;
                     if (matchCount == 0)
                     {
                        firstBlock = blockCount;
                        nextState = 0;
                        if (targetsLeft <= 0)
                        {
                           nextState = 14;
                           frameCounter = 0;
                           if (specialLevel)
                           {
                              actionPending = false;
                              gameState = 5;
                              MusicPlayer.requestTrack(16);
                           }
                        }
                        else if (bonusPieceEarned)
                        {
                           nextState = 8;
                           bonusPieceEarned = false;
                        }
                        else
                        {
                           emptyStep();
                           if (!specialLevel && currentLevel >= 4 && bonusCooldown <= 0)
                           {
                              frameCounter = 0;
                              boardColumn = (randomInt(ScreenLayout.bonusColumnChoices) << 1) + 2;
                              foxyActive = true;
                              nextState = 9;
                              MusicPlayer.requestTrack(0);
                              bonusCooldown = 400;
                              // One-time hint the first time the bonus appears
                              if (hintAvailable && optionValues[3] == 0 && currentLevel == 4)
                              {
                                 menuScreen.setScreen(16);
                                 gameState = 14;
                                 stateUnderOverlay = 7;
                                 overlayJustOpened = true;
                                 hintAvailable = false;
                              }
                           }
                        }
                     }
                     break;
                  }

                  case 4:
                  {
                     removeDeadBlocks(0);
                     break;
                  }

                  case 8:
                     spawnBonusPiece();
                     break;

                  case 9:
                     foxyArrives();
                     break;

                  case 10:
                     foxyLeaves();
                     break;

                  case 11:
                     spawnFoxyPiece();
                     break;

                  case 12:
                  {
                     boolean dropped = tickFallTimer(fastDrop);
                     int steps = 1;
                     emptyStep();
                     if (bonusPieceType == 4 || bonusPieceType == 5 || bonusPieceType == 3)
                     {
                        emptyStep();
                        steps++;
                     }
                     dropPiece(0, dropped, steps);
                     handleSideMove();
                     break;
                  }

                  case 13:
                  {
                     stepDown(0);
                     break;
                  }

                  case 14:
                  {
                     int active = 0;
                     int index = 10;
                     while (--index >= 0)
                     {
                        if (effectTimers[index] > 0)
                        {
                           effectTimers[index]--;
                           active++;
                        }
                     }
                     if (blockCount == 0 && active == 0)
                     {
                        gameState = 3;
                        retryLimit--;
                        frameCounter = 0;
                        break;
                     }
                     showClearEffect();
                     MusicPlayer.requestTrack(4);
                     break;
                  }

                  case 15:
                     if (blockCount == 0)
                     {
                        gameState = 12;
                        frameCounter = 0;
                        break;
                     }
                     // Remove one block every other frame
                     if ((frameCounter & 1) == 0)
                     {
                        MusicPlayer.requestTrack(14);
                        if (frameCounter != 0)
                           blockCount--;
                        if (blockCount != 0)
                           blockColor[blockCount - 1] = -1;
                     }
                     break;

                  case 16:
                     rollBlockColors();
                     break;

                  default:
                     break;
               }
               break;

            case 10:
               if (actionPending && codeIndex < 4 && keyCode == cheatKeys[codeIndex] && ++codeIndex == 4)
               {
                  nextState = 4;
                  MusicPlayer.requestTrack(14);
                  positiveSideStuck = false;
                  negativeSideStuck = false;
               }
               // Soft keys open the in-game menus
               if (actionPending && (keyCode == -7 || keyCode == -11))
               {
                  MusicPlayer.stopMusic();
                  // Remembered so the menu can return to this savedLevel.
                  previousState = gameState;
                  menuScreen.setScreen(1);
                  gameState = 2;
               }
               if (actionPending && keyCode == -6)
               {
                  MusicPlayer.stopMusic();
                  previousState = gameState;
                  menuScreen.setScreen(10);
                  gameState = 2;
               }

               // Keep the cursor on screen by shifting the view
               if (ScreenLayout.isoOriginX + (cursorX - cursorY) * ScreenLayout.isoStep + boardScrollX < 20)
               {
                  boardScrollX += 6;
                  if (boardScrollX > 42)
                     boardScrollX = 42;
               }
               if (ScreenLayout.isoOriginX + (cursorX - cursorY) * ScreenLayout.isoStep + boardScrollX > ScreenLayout.screenWidth - 30)
               {
                  boardScrollX -= 6;
                  if (boardScrollX < -42)
                     boardScrollX = -42;
               }

               switch (nextState)
               {
                  case 0:
                  {
                     loadLevelFromResource(0);
                     break;
                  }

                  case 1:
                     MusicPlayer.requestTrack(18 + optionValues[1]);
                     if (negativeSideStuck)
                     {
                        findBestMove(3);
                        board[bestToY][bestToX] = 3;
                        repaint();
                        applyAction(cursorX, cursorY, -3);
                        nextState = 3;
                     }
                     else
                     {
                        skipMoveDelays = false;
                        handleActionKey();
                     }
                     negativeSideTurn = true;
                     break;

                  case 2:
                     MusicPlayer.requestTrack(18 + optionValues[1]);
                     if (twoPlayerMode)
                     {
                        if (positiveSideStuck)
                        {
                           findBestMove(-3);
                           board[bestFromY][bestFromX] = -3;
                           repaint();
                           board[bestToY][bestToX] = -3;
                           negativeSideTurn = false;
                           nextState = 3;
                        }
                        else
                        {
                           handleSelectKey();
                        }
                        negativeSideTurn = false;
                        break;
                     }
                     if (positiveSideStuck)
                     {
                        findBestMove(-3);
                        board[bestFromY][bestFromX] = -2;
                        repaint();
                        if (!skipMoveDelays)
                        {
                           try
                           {
                              Thread.sleep(200L);
                           }
                           catch (Exception e)
                           {
                           }
                        }
                        board[bestFromY][bestFromX] = -3;
                        board[bestToY][bestToX] = 4;
                        repaint();
                        if (!skipMoveDelays)
                        {
                           try
                           {
                              Thread.sleep(100L);
                           }
                           catch (Exception e)
                           {
                           }
                        }
                        board[bestToY][bestToX] = -3;
                        negativeSideTurn = false;
                        nextState = 3;
                        break;
                     }
                     // Animated move: start, midpoint and end frames
                     if (frameInState == 0)
                     {
                        findBestMove(-3);
                        applyAction(bestFromX, bestFromY, 1);
                        cursorX = bestFromX;
                        cursorY = bestFromY;
                     }
                     if (frameInState == 15)
                     {
                        board[bestFromY][bestFromX] = -3;
                        board[bestToY][bestToX] = 4;
                     }
                     if (frameInState == 25)
                     {
                        board[bestFromY][bestFromX] = -2;
                        board[bestToY][bestToX] = -5;
                        applyAction(bestToX, bestToY, -2);
                        negativeSideTurn = false;
                        nextState = 7;
                        frameInState = -1;
                     }
                     frameInState++;
                     repaint();
                     break;

                  case 3:
                     MusicPlayer.requestTrack(18 + optionValues[1]);
                     handleInputChoice();
                     break;

                  case 4:
                     MusicPlayer.requestTrack(16);
                     repaint();
                     countdownTick();
                     break;

                  case 5:
                     updateTransition();
                     break;

                  case 6:
                     countdownTick();
                     break;

                  case 7:
                     hasCaptured = false;
                     MusicPlayer.requestTrack(18 + optionValues[1]);
                     processTimerSwap();
                     cellAnimTimer -= 2;
                     if (hasCaptured)
                        MusicPlayer.requestTrack(13);
                     break;

                  default:
                     break;
               }
               break;

            case 11:
               // A failure in this savedLevel only skips the rest of the frame
               try
               {
                  emptyStep();
                  if (shownValue != trackedValue)
                     valueFlashTimer = 25;
                  if (valueFlashTimer > 0)
                     valueFlashTimer--;
                  handleKey();
                  switch (nextState)
                  {
                     case 0:
                        popupTimer = 0;
                        gameMode++;
                        // startLevel runs for stages 1 through 5, then the end screen (5) follows.
                        if (gameMode > 5)
                        {
                           nextState = 5;
                           break;
                        }
                        startLevel();
                        break;

                     case 1:
                     case 5:
                     case 6:
                        actionPending = false;
                        frameCounter = 0;
                        break;

                     case 2:
                     {
                        MusicPlayer.requestTrack(18 + optionValues[1]);
                        if (movingLeft)
                           moveLeft();
                        else if (movingRight)
                           moveRight();
                        advanceBlocks();
                        updateRandomSpawn();
                        updateBlocks();
                        updateShift();
                        break;
                     }

                     case 4:
                     {
                        updateCellAges();
                        break;
                     }

                     case 7:
                        initGameStart();
                        break;

                     default:
                        break;
                  }
               }
               catch (Exception e)
               {
               }
               break;

            case 12:
            {
               checkHighScore(0);
               break;
            }

            case 13:
            {
               handleNameInput(0);
               break;
            }

            case 14:
            {
               menuScreen.handleInput();
               break;
            }

            default:
               break;
         }

         repaint();
         serviceRepaints();
         frameCounter++;

         long sleepTime = ScreenLayout.frameMillis - System.currentTimeMillis() + frameStart;
         if (sleepTime > 0L)
         {
            try
            {
               Thread.sleep(sleepTime);
            }
            catch (Exception e)
            {
            }
         }
      }

      MusicPlayer.stopMusic();
      persistRecords(false);
      AcornAvalanche.quit();
   }

   private int prepareLevel()
   {
      fallAccumFrac = 0;
      fallAccumWhole = 0;

      // Fall speed in 8.8 fixed point
      int fallRate = speedFactors[optionValues[2]] * tempo / 4;
      fallRateWhole = fallRate >> 8;
      fallRateFrac = fallRate & 0xff;

      targetsLeft = levelTargets;
      dropLimit = (targetsLeft << 2) / 5;
      bonusCooldown = 400;

      if (pieceType < 0)
      {
         pieceType = randomInt(choiceLimit);
         if (pieceType >= 0)
         {
            pieceCount = pieceSizes[pieceType];
            int slot = pieceCount;
            while (--slot >= 0)
            {
               pieceColors[slot] = randomInt(colorCount) + 1;
            }
         }
      }

      nextState = 0;

      // Place the level's bonus items on the board
      int kindIndex = bonusLevelIndex - 1;
      int item = bitTable[bonusLevelIndex];
      while (--item >= 0)
      {
         int x = spawnTable[kindIndex][item][0];
         int y = spawnTable[kindIndex][item][1];
         bonusX[item] = x;
         bonusY[item] = y;
         boardCells[x][y][0] = 14;
         boardCells[x + 1][y][0] = 14;
      }

      frameCounter = 0;
      actionPending = false;
      if (gameState != 14)
         gameState = 4;
      pieceColorIndex = 0;
      return item;
   }

   private void updateLevelParams() {
      int levelBlock = (currentLevel - 1) / 5; //ziskame blok pravidiel hry po kazdych 5 levelov
      colorCount = 5;
      choiceLimit = 6;

      if (!bonusRound) { //treba zapamatat najvyssi episode level
         if (bestLevelReached < currentLevel) {
            bestLevelReached = currentLevel;
         }
         // Rules repeat every 15 levels: levels 1-5 give 4, 6-10 give 5, 11-15 give 6, and 16
         // starts again at 4. When colorCount is 4, choiceLimit drops to 3.
         colorCount = 4 + levelBlock % 3;
         choiceLimit = colorCount;
         if (choiceLimit == 4) {
            choiceLimit--;
         }
      } else if (bestBonusLevel < currentLevel) {
         bestBonusLevel = currentLevel;
      }
      tempo = gameData[1][currentLevel - 1];
      // The table holds bytes, so the mask reads levelTargets as 0..255. tempo is not masked
      // and stays signed. Both rows are indexed by currentLevel - 1, so currentLevel must be
      // 1..55.
      levelTargets = gameData[0][currentLevel - 1] & 0xff;

      bonusLevelIndex = 0;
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
      switch (specialLevelKind) {
         case 0:
            colorCount = 5;
            choiceLimit = 6;
            tempo = 6;
            levelTargets = 50;
            bonusLevelIndex = 0;
            blockCount = firstBlock = 0;
            break;
         case 1:
            //pridaj pevne 8 kusov
            //8+x kockac moze byt hore na dva kusy pod sebou
            int index = 0;
            // Eight fixed blocks of value 13 on the second-to-last row at blockX 3, 5, ...,
            // 17. Each block fills blockX and blockX + 1, so boardCells needs at least 19
            // columns.
            for (int k = 0; k < 8; k++) {
               blockX[index] = 2 * (k + 1) + 1;
               blockY[index] = ScreenLayout.boardRows - 2;
               blockColor[index] = 13;
               boardCells[blockX[index]][blockY[index]][0] = 13;
               boardCells[blockX[index] + 1][blockY[index]][0] = 13;
               index++;
            }
            for (int k = 0; k < 8; k++) {
               // Blocks placed one row higher at blockX 2, 4, ..., 16, each only when the
               // roll exceeds 2. Up to 16 blocks can be placed in total.
               if (randomInt(7) > 2) {
                  blockX[index] = 2 * (k + 1);
                  blockY[index] = ScreenLayout.boardRows - 3;
                  blockColor[index] = 13;
                  boardCells[blockX[index]][blockY[index]][0] = 13;
                  boardCells[blockX[index] + 1][blockY[index]][0] = 13;
                  index++;
               }
            }
            firstBlock = blockCount = index;
            colorCount = 5;
            choiceLimit = 6;
            tempo = 6;
            levelTargets = index;
            bonusLevelIndex = 0;
            break;
         case 2:
            targetColor = randomInt(5) + 1;
            colorCount = 5;
            choiceLimit = 6;
            tempo = 6;
            levelTargets = 20;
            bonusLevelIndex = 0;
            firstBlock = blockCount = 0;
            break;
         // Any other specialLevelKind keeps the previous level values but still starts the
         // transition.
         default:
            break;
      }
      gameState = 14;
      stateUnderOverlay = 7;
      menuScreen.setScreen(31 + specialLevelKind);
      overlayJustOpened = true;        //initialize transition
      specialHintPending = false;
   }

   private void handleTimeoutEnd() {
      if (actionPending && frameCounter > 40) {
         MusicPlayer.stopMusic();
         gameState = 3;
      }
   }

   private void handleWinOrPenalty() {
      if (actionPending && frameCounter > 40) {
         boolean advance = (!MenuScreen.itemEnabled[2] && !MenuScreen.itemEnabled[4] && bestLevel < 4)
               | !(MenuScreen.itemEnabled[2] && MenuScreen.itemEnabled[4] || bestLevel >= 2);
         if (advance) {
            bestLevel++;
         } else {
            score += 100000;
         }

         MusicPlayer.stopMusic();
         gameState = 3;
      }
   }

   private void showLevelIntro() {
      showingLevelIntro = true;
      if (frameCounter >= ScreenLayout.levelIntroFrames) {
         frameCounter = 0;
         actionPending = false;
         gameState = 7;
         showingLevelIntro = false;
      }
      if (actionPending) {
         frameCounter = 0;
         actionPending = false;
         gameState = 7;
         showingLevelIntro = false;
      }
      if (currentLevel == 11 || currentLevel == 21 || currentLevel == 31 || currentLevel == 41) {
         MusicPlayer.requestTrack(21);
      }
   }

   private void handleMenuEvent() {
      switch (menuScreen.handleInput()) {
         case 10:
            gameState = previousState;
            break;
         case 12:
            gameState = 1;
            menuScreen.setScreen(0);
            break;
         case 13:
            menuScreen.setScreen(20);
            break;
         case 14:
            menuScreen.setScreen(1);
            break;
         case 999:
            gameState = 15;
            break;
         default:
            break;
      }
   }

   private int checkHighScore(int rank) {
      if (frameCounter >= 40) {
         if (!bonusRound) {
            for (rank = 0; rank < 5 && highScores[rank] < score; rank++) {
               ; //calc player position in hi-scores
            }
            rankCount = rank;
            if (rank > 0) {
               gameState = 13;
            } else {
               MusicPlayer.stopMusic();
               menuScreen.setScreen(0);
               gameState = 1;
            }
         } else {
            for (rank = 5; rank < 10 && highScores[rank] < score; rank++) {
               ;
            }
            rankCount = rank;
            if (rank > 5) {
               gameState = 13;
            } else {
               MusicPlayer.stopMusic();
               menuScreen.setScreen(0);
               gameState = 1;
            }

         }
      } else {
         MusicPlayer.requestTrack(17);
      }
      return rank;
   }

   private void loadTitleAndGameOver() {
      if (frameCounter == 0) {
         loadResources();
         System.gc();
         try {
            iconImage = Image.createImage("/title.png");
         } catch (Exception _ex) {
         }
         MusicPlayer.requestTrack(22);
      }
      if (frameCounter == 110) {
         iconImage = null;
      }
      if (frameCounter >= 110) {
         gameOverImage = null;
         System.gc();
         try {
            gameOverImage = Image.createImage("/gameover.png");
         } catch (Exception _ex) {
         }
         menuScreen.setScreen(0);
         gameState = 1;
      }
   }

   private int updateCellAges() {
      // fills one new cell per call, column by column
      if (fillColumn >= 0) {
         if (fillRow == 0) {
            fillColumn--;
            fillRow = ScreenLayout.gridRows;
         }
         fillRow--;
         if (fillColumn >= 0) {
            catchScore += 10;
            cellAge[fillRow][fillColumn] = 1;
         }
      }
      int liveCells = 0; //liveCells represents live cells for this scene
      int row = ScreenLayout.gridRows;
      while (--row >= 0) {
         int col = ScreenLayout.gridCols;
         while (--col >= 0) {
            if (cellState[row][col] == 7) {
               continue;
            }
            int age = cellAge[row][col];
            if (age > 0) {
               if (age > 6) {
                  cellState[row][col] = 7;
                  continue;
               }
               cellAge[row][col]++;
               liveCells++;
            }
         }
      }
      if (liveCells == 0) {
         nextState = 0;
      }
      // Always returns -1, the exit value of the row loop.
      return row;
   }

   private void updateRandomSpawn() {
      // Ends the stage: modes 1-3 when enough cells are cleared, savedLevel 4 when all three flags are
      // set, and savedLevel 5 after more than 100 bonus ticks. It only triggers while canMove is set
      // and no menu is open. The drop logic below still runs on this call.
      if ((gameMode < 4 && clearedCount >= stageTarget
            || gameMode == 4 && horizontalLineMade && verticalLineMade && diagonalLineMade
            || gameMode == 5 && bonusCounter > 100) && canMove && !matchCheckPending) {
         fillRow = 0;
         fillColumn = ScreenLayout.gridCols;
         nextState = 4;
         MusicPlayer.requestTrack(4);
      }
      if (sparkleTimer == 0) {
         if (randomInt(50) == 0) {
            sparkleTarget = randomInt(4);
            if (occupiedCellCount > 0 && sparkleTarget != 0) {
               // Retries until it hits a flagged cell in state 5 among the sampled rows, and gives
               // up after 100 tries: while the only cells there are vanishing, none is settled.
               int tries = 100;
               do {
                  sparkleColumn = randomInt(ScreenLayout.gridCols);
                  // Only the first occupiedCellCount / gridCols + 1 rows are sampled, e.g. 10
                  // occupied cells over 5 columns samples rows 0..2. The check below keeps
                  // a result equal to gridRows inside the array.
                  sparkleRow = randomInt(occupiedCellCount / ScreenLayout.gridCols + 1);
                  if (sparkleRow == ScreenLayout.gridRows) {
                     sparkleRow--;
                  }
               } while ((cellType[sparkleRow][sparkleColumn] == 0
                     || cellState[sparkleRow][sparkleColumn] != 5) && --tries > 0);
               sparkleTimer = 10;
            } else if (itemCount > 0 && sparkleTarget == 0) {
               sparkleItem = randomInt(itemCount);
               if (sparkleItem == itemCount) {
                  sparkleItem--;
               }
               sparkleTimer = 10;
            }
         }
      } else {
         sparkleTimer--;
      }
   }

   private int updateShift() {
      catcherColumn = (catcherX - ScreenLayout.catcherMinX) / ScreenLayout.columnWidth;
      int i;
      for (i = 0; i < itemCount; i++) {
         if (itemState[i] == 2) {
            itemX[i] = catcherX + ScreenLayout.carryOffsetX;
         }
      }
      // gameMode must be 1..5 to index dropDelays. Mode 1 spawns every 40 frames, modes 2-4
      // every 35 and savedLevel 5 every 30. spawnNow forces one immediate spawn, which startLevel
      // uses so a block appears at once.
      if ((frameCounter % dropDelays[gameMode - 1] == 0 || spawnNow)
            && !cellsVanishing && !matchCheckPending) {
         spawnNow = false;
         spawnBlock();
      }
      return i;
   }

   private void moveRight() {
      if (moveProgress < ScreenLayout.catcherMoveDistance) {
         moveProgress += ScreenLayout.catcherMoveStep;
         catcherX += ScreenLayout.catcherMoveStep;
         if (catcherX > ScreenLayout.catcherMaxX) {
            catcherX = ScreenLayout.catcherMaxX;
            movingRight = false;
         }
      } else {
         // Once moveProgress has passed catcherMoveDistance, the overshoot is undone one unit at a time
         // and the scroll ends. For example, with a step of 8 and a limit of 20, three steps
         // reach 24, and then catcherX goes back 4 for a net move of 20.
         for (; moveProgress > ScreenLayout.catcherMoveDistance; moveProgress--) {
            catcherX--;
         }
         movingRight = false;
      }
   }

   private void moveLeft() {
      if (moveProgress < ScreenLayout.catcherMoveDistance) {
         moveProgress += ScreenLayout.catcherMoveStep;
         catcherX -= ScreenLayout.catcherMoveStep;
         if (catcherX < ScreenLayout.catcherMinX) {
            catcherX = ScreenLayout.catcherMinX;
            movingLeft = false;
         }
      } else {
         for (; moveProgress > ScreenLayout.catcherMoveDistance; moveProgress--) {
            catcherX++;
         }
         movingLeft = false;
      }
   }

   private void startLevel() {
      resetBoard();
      menuScreen.setScreen(47 + gameMode - 1);
      gameState = 14;
      animPhase = 25;
      nextState = 2;
      stateUnderOverlay = 11;
      overlayJustOpened = true;        //initialize transition
      spawnNow = true;
   }

   private void initGameStart() {
      if (catchIntroPending) {
         menuScreen.setScreen(17);
         gameState = 14;
         stateUnderOverlay = 11;
         overlayJustOpened = true;        //initialize transition
         popupPoints = 0;
         roundStartScore = 0;
         catchScore = 0;
         nextState = 0;
         catchIntroPending = false;
      }
   }

   private void processTimerSwap() {
      if (cellAnimTimer <= 0) {
         if (awaitingCapture) {
            awaitingCapture = false;
            awaitingFlip = true;
            if (!negativeSideTurn && !twoPlayerMode) {
               // A two-step action. If the first call succeeds, the follow-up (-6 or 6) runs
               // at once. Otherwise awaitingFlip stays set and the follow-up runs on the next
               // expiry of cellAnimTimer.
               if (applyAction(bestToX, bestToY, 0) != 0) {
                  awaitingFlip = false;
                  applyAction(0, 0, -6);
                  awaitingCapture = true;
                  nextState = 3;
               } else {
                  try {
                     Thread.sleep(100L);
                  } catch (Exception _ex) {
                  }
               }
            } else if (applyAction(cursorX, cursorY, -1) != 0) {
               awaitingFlip = false;
               applyAction(0, 0, 6);
               awaitingCapture = true;
               nextState = 3;
            } else {
               try {
                  Thread.sleep(100L);
               } catch (Exception _ex) {
               }
            }
            cellAnimTimer = 16;
         } else if (awaitingFlip) {
            awaitingFlip = false;
            if (!negativeSideTurn && !twoPlayerMode) {
               applyAction(0, 0, -6);
               awaitingCapture = true;
            } else {
               applyAction(0, 0, 6);
               awaitingCapture = true;
            }
            cellAnimTimer = 16;
            nextState = 3;
         }
      }
   }

   private void updateTransition() {
      if (frameInState == 0) {
         if (twoPlayerMode) {
            MusicPlayer.requestTrack(16);
         } else {
            MusicPlayer.requestTrack(17);
         }
      }
      repaint();
      if (frameInState > 40) {
         frameInState = 0;
         gameState = 1;
         menuScreen.setScreen(0);
      } else {
         frameInState++;
      }
   }

   private void countdownTick() {
      if (frameInState > 40) {
         frameInState = 0;
         menuScreen.setScreen(0);
         gameState = 1;
      } else {
         frameInState++;
      }
   }

   private void handleInputChoice() {
      switch (applyAction(0, 0, 4)) {
         case 0:
            switch (applyAction(0, 0, 5)) {
               case 1:
                  positiveSideStuck = true;
                  skipMoveDelays = true;
                  break;
               case 2:
                  negativeSideStuck = true;
                  break;
               default:
                  break;
            }
            // On the negative side's turn the cursor goes back to that side's
            // last recorded piece; otherwise it goes to the positive side's piece.
            if (negativeSideTurn) {
               if (!negativeSideStuck) {
                  nextState = 2;
               } else {
                  nextState = 1;
               }
               cursorX = negativeCursorX;
               cursorY = negativeCursorY;
            } else {
               if (!positiveSideStuck) {
                  nextState = 1;
               } else {
                  nextState = 2;
               }
               cursorX = positiveCursorX;
               cursorY = positiveCursorY;
            }
            break;
         case 1:
            nextState = 4;
            MusicPlayer.requestTrack(14);
            positiveSideStuck = false;
            negativeSideStuck = false;
            break;
         case 2:
            nextState = 5;
            positiveSideStuck = false;
            negativeSideStuck = false;
            break;
         case 3:
            nextState = 6;
            positiveSideStuck = false;
            negativeSideStuck = false;
            break;
         default:
            break;
      }
   }

   private void handleSelectKey() {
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
                  negativeCursorX = cursorX;
                  negativeCursorY = cursorY;
                  nextState = 7;
                  break;
               case 1:
                  board[cursorY][cursorX] = -5;
                  applyAction(cursorX, cursorY, -5);
                  negativeCursorX = cursorX;
                  negativeCursorY = cursorY;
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
                  MusicPlayer.requestTrack(4);
                  board[cursorY][cursorX] = 5;
                  applyAction(cursorX, cursorY, -5);
                  positiveCursorX = cursorX;
                  positiveCursorY = cursorY;
                  nextState = 7;
                  break;

               case 1:
                  MusicPlayer.requestTrack(4);
                  board[cursorY][cursorX] = 5;
                  applyAction(cursorX, cursorY, -5);
                  positiveCursorX = cursorX;
                  positiveCursorY = cursorY;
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
      frameInState = 0;
      chickenSprite.posX = ScreenLayout.chickenStartX;
      chickenSprite.posY = ScreenLayout.chickenStartY;
      boardScrollX = 0;
      try {
         InputStream resourceAsStream = getClass().getResourceAsStream("infection.bin");
         // pick one of the stored boards at random
         resourceAsStream.skip(randomInt(9) * ScreenLayout.boardGameCols * ScreenLayout.boardGameRows);
         for (row = 0; row < ScreenLayout.boardGameRows; row++) {
            for (int col = 0; col < ScreenLayout.boardGameCols; col++) {
               board[row][col] = resourceAsStream.read();
               // stored as signed bytes
               if (board[row][col] > 127) {
                  board[row][col] = board[row][col] - 256;
               }
               if (board[row][col] == 3) {
                  positiveCursorX = col;
                  positiveCursorY = row;
               }
               if (board[row][col] == -3) {
                  negativeCursorX = col;
                  negativeCursorY = row;
               }
            }
         }
         resourceAsStream.close();
      } catch (Exception exception) {
      }
      negativeSideTurn = false;

      if (firstRun) {
         menuScreen.setScreen(18);
         gameState = 14;
         stateUnderOverlay = 10;
         overlayJustOpened = true; //initialize transition
         firstRun = false;
         skipMoveDelays = false;
      }
      nextState = 3;
      positiveSideStuck = negativeSideStuck = false;
      return row;
   }

   private void foxyLeaves() {
      if (frameCounter >= 9) {
         frameCounter = 0;
         foxyActive = false;
         animTick = 0;
         nextState = 4;
      }
   }

   private void foxyArrives() {
      if (frameCounter >= 9) {
         nextState = 11;
      }
      MusicPlayer.requestTrack(6);
   }

   private void rollBlockColors() {
      // Each cycle starts by rolling a new value from 1..colorCount for every block. Both cells
      // of a block always get the same value.
      if (barHeight == 0) {
         if (blockCount > 0) {
            int index = 0;
            do {
               int rolledColor = randomInt(colorCount) + 1;
               if (boardCells[blockX[index]][blockY[index]][0] <= 6) {
                  rolledCells[blockX[index]][blockY[index]] = rolledColor;
                  rolledCells[blockX[index] + 1][blockY[index]] = rolledColor;
                  pendingValues[index] = rolledColor;
               }
               index++;
            } while (index < blockCount);
         }
         barHeight += rollSpeed;
      } else if (barHeight >= ScreenLayout.cellHeight) {
         rollSpeed--;
         barHeight = 0;
         // rollSpeed loses 1 per full bar. Starting from 8, the roll settles when it reaches 1,
         // after which the pending values are committed and play moves to state 4.
         if (rollSpeed <= 1) {
            rollSpeed = 8;
            int index = 0;
            while (index < blockCount) {
               if (boardCells[blockX[index]][blockY[index]][0] <= 6) {
                  blockColor[index] = pendingValues[index];
                  boardCells[blockX[index]][blockY[index]][0] = rolledCells[blockX[index]][blockY[index]];
                  boardCells[blockX[index] + 1][blockY[index]][0] = rolledCells[blockX[index] + 1][blockY[index]];
               }
               index++;
            }
            frameCounter = 0;
            foxyActive = false;
            animTick = 0;
            nextState = 4;
         } else {
            int index = 0;
            while (index < blockCount) {
               if (boardCells[blockX[index]][blockY[index]][0] <= 6) {
                  int rolledColor = randomInt(colorCount) + 1;
                  blockColor[index] = pendingValues[index];
                  pendingValues[index] = rolledColor;
                  boardCells[blockX[index]][blockY[index]][0] = rolledCells[blockX[index]][blockY[index]];
                  rolledCells[blockX[index]][blockY[index]] = rolledColor;
                  boardCells[blockX[index] + 1][blockY[index]][0] = rolledCells[blockX[index] + 1][blockY[index]];
                  rolledCells[blockX[index] + 1][blockY[index]] = rolledColor;
               }
               index++;
            }
         }
      } else {
         // The bar grows by half of rollSpeed per call: 4 per call at rollSpeed 8, down to 1 at
         // rollSpeed 2. This makes each cycle slower than the one before.
         barHeight += rollSpeed >> 1;
         if (barHeight > ScreenLayout.cellHeight) {
            barHeight = ScreenLayout.cellHeight;
         }
      }
   }

   private int stepDown(int block) {
      if ((frameCounter & 3) == 0) {
         if (boardCells[boardColumn][pieceRow][0] > 0 && boardCells[boardColumn][pieceRow][0] < 14) {
            boardCells[boardColumn][pieceRow][0] = -1;
         }
         if (boardCells[boardColumn + 1][pieceRow][0] > 0 && boardCells[boardColumn + 1][pieceRow][0] < 14) {
            boardCells[boardColumn + 1][pieceRow][0] = -1;
         }
         if (pieceRow++ >= ScreenLayout.boardRows - 2) {
            nextState = 4;
            frameCounter = 0;
            animTick = 0;
         }
         for (block = blockCount; --block >= 0;) {
            if ((boardCells[blockX[block]][blockY[block]][0] < 0) || (boardCells[blockX[block] + 1][blockY[block]][0] < 0)) {
               blockColor[block] = -1;
            }
         }
      }
      return block;
   }

   private boolean tickFallTimer(boolean fallenStep) {
      if (!fallenStep) {
         if (bonusPieceType > 3) {
            fallAccumWhole += fallRateWhole + (fallRateWhole >> 1);
            fallAccumFrac += fallRateFrac + (fallRateFrac >> 1);
         } else {
            fallAccumWhole += fallRateWhole;
            fallAccumFrac += fallRateFrac;
         }
         if (fallAccumFrac >= 256) {
            fallAccumWhole += 1;
            fallAccumFrac -= 256;
         }
         if (fallAccumWhole >= ScreenLayout.cellHeight) {
            fallenStep = true;
            fallAccumWhole -= ScreenLayout.cellHeight;
         }
      }
      return fallenStep;
   }

   private int dropPiece(int block, boolean fallenStep, int stepsLeft) {
      if (fallenStep) {
         while (--stepsLeft >= 0) {
            if (bonusPieceType == 5) { // 在上方留下一个随机颜色的块
               int color = randomInt(colorCount) + 1;
               boardCells[boardColumn][pieceRow - 1][0] = color;
               boardCells[boardColumn + 1][pieceRow - 1][0] = color;
               blockX[blockCount] = boardColumn;
               blockY[blockCount] = pieceRow - 1;
               blockColor[blockCount++] = color;
            }
            int belowLeft = boardCells[boardColumn][pieceRow + 1][0];
            int belowRight = boardCells[boardColumn + 1][pieceRow + 1][0];
            if (belowLeft <= 0 && belowRight <= 0) {
               pieceRow++;
               if (!fastDrop) {
                  pieceColorIndex++;
                  // pieceColorIndex cycles 0..colorCount-1 while the piece falls, and
                  // bonusPieceType 0 clears colour pieceColorIndex+1. colorCount must not be 0,
                  // because % by zero throws ArithmeticException.
                  pieceColorIndex = pieceColorIndex % colorCount;
               }
            } else if (belowLeft != 14 && belowRight != 14) {
               block = applyPieceEffect(block, belowLeft, belowRight);
               frameCounter = 0;
               if (foxyActive) {
                  if (nextState != 16) {
                     nextState = 10;
                  }
               } else if (nextState != 13) {
                  animTick = 0;
                  nextState = 4;
               }
               break;
            } else {
               // 遇到14号块时横向滑开
               int shiftDir = (belowRight == 14) ? -1 : 1;
               while (belowLeft == 14 || belowRight == 14) {
                  boardColumn += shiftDir;
                  belowLeft = boardCells[boardColumn][pieceRow + 1][0];
                  belowRight = boardCells[boardColumn + 1][pieceRow + 1][0];
               }
            }
         }
      }
      return block;
   }

   private int applyPieceEffect(int block, int belowLeft, int belowRight) {
      switch (bonusPieceType) {
         case 0:
            for (block = blockCount; --block >= 0;) {
               if (blockColor[block] == pieceColorIndex + 1) {
                  blockColor[block] = -1;
               }
            }
            break;
         case 1:
            pieceRow++;
            frameCounter = 0;
            nextState = 13;
            break;
         case 2:
            if (belowLeft > 12 && belowRight > 12) {
               break;
            }
            int centerCol = boardColumn;
            int centerRow = pieceRow + 1;
            if ((centerCol + centerRow & 1) == 0) {
               centerCol--;
            }
            for (int j = -1; j <= 1; j++) {
               int cellRow = centerRow + j;
               if (cellRow < 0 || cellRow >= ScreenLayout.boardRows) {
                  continue;
               }
               int span = ((j >= 0) ? j : -j) + 3;
               for (int cellCol = centerCol - span; cellCol < centerCol + span; cellCol++) {
                  if (cellCol < 0 || cellCol >= ScreenLayout.boardCols || boardCells[cellCol][cellRow][0] <= 0 || boardCells[cellCol][cellRow][0] > 12) {
                     continue;
                  }
                  boardCells[cellCol][cellRow][0] = -1;
               }
            }
            for (block = blockCount; --block >= 0;) {
               if (boardCells[blockX[block]][blockY[block]][0] < 0) {
                  blockColor[block] = -1;
               }
            }
            break;
         case 3:
            if (belowLeft > 12 && belowRight > 12) {
               break;
            }
            
            MusicPlayer.requestTrack(0);
            
            centerCol = boardColumn;
            centerRow = pieceRow + 1;
            if ((centerCol + centerRow & 1) == 0) {
               centerCol--;
            }
            for (int j = -1; j <= 1; j++) {
               int cellRow = centerRow + j;
               if (cellRow < 0 || cellRow >= ScreenLayout.boardRows) {
                  continue;
               }
               int span = ((j >= 0) ? j : -j) + 3;
               for (int cellCol = centerCol - span; cellCol < centerCol + span; cellCol++) {
                  if (cellCol < 0 || cellCol >= ScreenLayout.boardCols || boardCells[cellCol][cellRow][0] <= 0 || boardCells[cellCol][cellRow][0] > 12) {
                     continue;
                  }
                  boardCells[cellCol][cellRow][0] = 7;
               }
            }
            for (block = blockCount; --block >= 0;) {
               if (boardCells[blockX[block]][blockY[block]][0] == 7) {
                  blockColor[block] = 7;
               }
            }
            break;
         case 4:
            if (belowLeft > 12 && belowRight > 12) {
               break;
            }
            frameCounter = 0;
            nextState = 16;
            break;
         default:
            break;
      }
      return block;
   }

   private void handleSideMove() {
      if (actionPending && (bonusPieceType == 0 || bonusPieceType == 1 || bonusPieceType == 2)) {
         switch (keyCode) {
            case -3:
            case 52:
               // A side move checks both cells the piece would enter, in its row and the row
               // above. The piece covers boardColumn and boardColumn + 1.
               if (boardCells[boardColumn - 2][pieceRow - 1][0] == 0
                     && boardCells[boardColumn - 1][pieceRow - 1][0] == 0
                     && boardCells[boardColumn - 2][pieceRow][0] == 0
                     && boardCells[boardColumn - 1][pieceRow][0] == 0) {
                  boardColumn -= 2;
               }
               actionPending = false;
               break;
            case -4:
            case 54:
               if (boardCells[boardColumn + 2][pieceRow - 1][0] == 0
                     && boardCells[boardColumn + 3][pieceRow - 1][0] == 0
                     && boardCells[boardColumn + 2][pieceRow][0] == 0
                     && boardCells[boardColumn + 3][pieceRow][0] == 0) {
                  boardColumn += 2;
               }
               actionPending = false;
               break;
            case -2:
            case 56:
               // fastDrop stops pieceColorIndex from cycling in dropPiece.
               fastDrop = true;
               break;
         }
      }
   }

   private void spawnFoxyPiece() {
      fastDrop = false;
      pieceRow = 2;
      bonusPieceType = 3 + randomInt(3);
      
      nextState = 12;
   }

   private void spawnBonusPiece() {
      pieceColorIndex = 0;
      fastDrop = false;
      boardColumn = ScreenLayout.halfBoardCols - 1;
      pieceRow = 2;
      bonusPieceType = randomInt(3);
      MusicPlayer.requestTrack(13);
      frameCounter = 0;
      nextState = 12;
   }

   private int removeDeadBlocks(int block) {
      if (animTick++ < 5) {
         return block;
      }
      centerX = 0;
      centerY = 0;
      int removed = 0;
      removedCount = 0;
      for (block = blockCount; --block >= 0;) {
         int x = blockX[block], y = blockY[block];
         if (blockColor[block] < 0) {
            centerX += x;
            centerY += y;
            ++removed;
            boardCells[x][y][0] = 0;
            boardCells[x + 1][y][0] = 0;
            // 用最后一个块填补空位
            --blockCount;
            int lastX = blockX[blockCount], lastY = blockY[blockCount];
            blockX[block] = lastX;
            blockY[block] = lastY;
            blockColor[block] = boardCells[lastX][lastY][0] & 0xFF;
            ++removedCount;
            if (specialLevel) {
               switch (specialLevelKind) {
                  case 0:
                     --targetsLeft;
                     break;
                  case 1:
                     // On special levels of kind 1, targetsLeft only falls while specialsCleared from the
                     // last match remain.
                     if (specialsCleared > 0) {
                        --specialsCleared;
                        --targetsLeft;
                     }
                     break;
                  default:
                     break;
               }
            } else {
               --targetsLeft;
            }
            MusicPlayer.requestTrack(14);
         }
      }
      if (removed > 0) {
         centerX /= removed;
         centerY /= removed;
         centerX *= ScreenLayout.cellWidth;
         centerY *= ScreenLayout.cellHeight;
         centerX += ScreenLayout.cellWidth + ScreenLayout.boardLeft;
         centerY += ScreenLayout.cellHalfHeight + ScreenLayout.boardTop;
         comboTextTimer = 30;
      }
      // Removing n blocks adds 500*(n-3); five removed gives 1000. Below three removals the
      // addition is negative, and only score guards against that.
      comboLevel = removedCount - 3;
      int addition = 500 * comboLevel;
      if (addition > 0) {
         score += addition;
      }
      if (bonusCooldown > 0) {
         bonusCooldown -= addition;
      }
      nextState = 2;
      return block;
   }

   private void showClearEffect() {
      if ((frameCounter & 1) == 0) {
         if (frameCounter != 0 && blockCount > 0) {
            --blockCount;
         }
         if (blockCount > 0) {
            blockColor[blockCount - 1] = -1;
            score += 50;
            int effectIndex = (frameCounter >> 1) % 10;
            effectX[effectIndex] = ScreenLayout.cellWidth * blockX[blockCount - 1] + ScreenLayout.boardLeft;
            effectY[effectIndex] = ScreenLayout.cellHeight * blockY[blockCount - 1] + ScreenLayout.boardTop - 15;
            effectTimers[effectIndex] = 10;
         }
      }
   }

   private int markMatches(int block) {
      for (; --block >= 0;) {
         int x = blockX[block], y = blockY[block];
         if (x < 0 || x >= ScreenLayout.boardCols - 1 || y < 0 || y >= ScreenLayout.boardRows) {
            continue;
         }
         int cellValue = boardCells[x][y][0] & 0xFF;
         if ((cellValue & 15) > 6) {
            continue;// 该位置没有普通颜色的块
         }
         final int CLEAR_TAG_LIMIT = 10;
         int typeMark = (cellValue >> 4) - 1 < CLEAR_TAG_LIMIT ? -1 : cellValue & 15;
         boardCells[x][y][0] = typeMark;
         boardCells[x + 1][y][0] = typeMark;
         blockColor[block] = typeMark;
      }
      if (pendingClearCount > 0) {
         int entry = pendingClearCount;
         specialsCleared = 0;
         while (--entry >= 0) {
            int x = clearX[entry], y = clearY[entry];
            if (x < 0 || x >= ScreenLayout.boardCols - 1 || y < 0 || y >= ScreenLayout.boardRows) {
               continue;
            }
            if (boardCells[x][y][0] == -1) {
               continue;// 防止重复计数
            }
            boardCells[x][y][0] = -1;
            boardCells[x + 1][y][0] = -1;
            ++specialsCleared;
         }
         
         for (entry = blockCount; --entry >= 0;) {
            int x = blockX[entry], y = blockY[entry];
            if (x < 0 || x >= ScreenLayout.boardCols - 1 || y < 0 || y >= ScreenLayout.boardRows) {
               continue;
            }
            if (boardCells[x][y][0] < 0) {
               blockColor[entry] = -1;
            }
         }

         if (!specialLevel) {
            bonusPieceEarned = true;
         }
      }
      for (block = blockCount; --block >= 0;) {
         moveType[block] = 0;
      }
      return block;
   }

   private void scanMatches(int block) {
      // 扫描所有的块，并标记需要消掉的块
      for (; --block >= 0;) {
         int x = blockX[block], y = blockY[block];
         if (x < 0 || x >= ScreenLayout.boardCols || y < 0 || y >= ScreenLayout.boardRows) {
            continue;
         }
         int type = boardCells[x][y][0] & 0xFF;
         if (type > 6) {
            continue;// 该位置没有普通颜色的块
         }
         cellCount = 0;
         currentType = type;
         int savedClearCount = pendingClearCount;
         floodFill(x, y);
         // floodFill fills cellCount; a group needs at least four cells to count. On special levels of
         // kind 2 only groups of targetColor count down targetsLeft.
         if (cellCount > 3 && specialLevel && specialLevelKind == 2 && currentType == targetColor) {
            targetsLeft -= cellCount;
         }
         if (cellCount > 3) {// 超过3个连续的块表示有消除
            ++matchCount;
         } else {
            // Restoring pendingClearCount discards the cells floodFill recorded for a group too
            // small to clear. firstCells has three rows, which fits because this branch only
            // runs when cellCount is at most 3.
            pendingClearCount = savedClearCount;
            for (int i = cellCount; --i >= 0;) {
               int cellX = firstCells[i][0], cellY = firstCells[i][1];
               if (cellX < 0 || cellX >= ScreenLayout.boardCols || cellY < 0 || cellY >= ScreenLayout.boardRows) {
                  continue;
               }
               int color = boardCells[cellX][cellY][0] & 0xF;
               boardCells[cellX][cellY][0] = color | (11 << 4);
            }
         }
      }
   }

   /**
    * Tries straight down (5), then down-left (1), then down-right (2). Only when (x + y) is
    * even does it try a one-cell slide left (3) or right (4). Cells that receive the block get
    * [1] = 4. The grid must hold x-1, x+2 and y+1.
    */
   private int placeBlock(int index, int moved) {
      int move = 0;
      int x = blockX[index];
      int y = blockY[index];
      int color = blockColor[index];
      if (boardCells[x][y + 1][0] == 0 && boardCells[x + 1][y + 1][0] == 0) {
         boardCells[x][y][0] = 0;
         boardCells[x + 1][y][0] = 0;
         boardCells[x][y + 1][0] = color;
         boardCells[x + 1][y + 1][0] = color;
         boardCells[x][y + 1][1] = 4;
         boardCells[x + 1][y + 1][1] = 4;
         ++moved;
         move = 5;
      } else if (boardCells[x - 1][y + 1][0] == 0 && boardCells[x][y + 1][0] == 0) {
         boardCells[x][y][0] = 0;
         boardCells[x + 1][y][0] = 0;
         boardCells[x - 1][y + 1][0] = color;
         boardCells[x][y + 1][0] = color;
         boardCells[x - 1][y + 1][1] = 4;
         boardCells[x][y + 1][1] = 4;
         ++moved;
         move = 1;
      } else if (boardCells[x + 1][y + 1][0] == 0 && boardCells[x + 2][y + 1][0] == 0) {
         boardCells[x][y][0] = 0;
         boardCells[x + 1][y][0] = 0;
         boardCells[x + 1][y + 1][0] = color;
         boardCells[x + 2][y + 1][0] = color;
         boardCells[x + 1][y + 1][1] = 4;
         boardCells[x + 2][y + 1][1] = 4;
         ++moved;
         move = 2;
      } else if (((x + y) & 1) == 0 && boardCells[x - 1][y][0] == 0) {
         boardCells[x + 1][y][0] = 0;
         boardCells[x - 1][y][0] = color;
         boardCells[x - 1][y][1] = 4;
         ++moved;
         move = 3;
      } else if (((x + y) & 1) == 0 && boardCells[x + 2][y][0] == 0) {
         boardCells[x][y][0] = 0;
         boardCells[x + 2][y][0] = color;
         boardCells[x + 2][y][1] = 4;
         ++moved;
         move = 4;
      }
      moveType[index] = move;
      return moved;
   }

   /**
    * Replays each block's recorded move from placeBlock on its coordinates, from index through
    * blockCount-1. A blocksMoving of 0 ends the pass and switches to state 3.
    */
   private void moveBlocks(int index) {
      while (true) {
         switch (moveType[index]) {
            case 5:
               ++blockY[index];
               break;
            case 2:
               ++blockX[index];
               ++blockY[index];
               MusicPlayer.requestTrack(9);
               break;
            case 1:
               --blockX[index];
               ++blockY[index];
               MusicPlayer.requestTrack(9);
               break;
            case 4:
               ++blockX[index];
               break;
            case 3:
               --blockX[index];
               break;
         }
         if (blocksMoving == 0) {
            nextState = 3;
            MusicPlayer.stopSpecial();
            break;
         }
         ++index;
         if (index >= blockCount) {
            break;
         }
      }
   }

   private boolean checkLanding(boolean landed) {
      int index = firstBlock;// 检查落地
      // The loop body always runs once, so firstBlock must be below blockCount.
      do {
         int x = blockX[index];
         int y = blockY[index] >> 1;
         if (boardCells[x][y + 1][0] > 0
               || boardCells[x + 1][y + 1][0] > 0) {
            landed = true;
            break;
         }
         ++index;
      } while (index < blockCount);
      if (!landed) {
         fallAccumWhole += fallRateWhole;
         fallAccumFrac += fallRateFrac;
         if (fallAccumFrac >= 256) {
            fallAccumWhole += 1;
            fallAccumFrac -= 256;
         }
         if (fallAccumWhole >= ScreenLayout.cellHeight) {
            landed = true;
            fallAccumWhole -= ScreenLayout.cellHeight;
         }
      }
      return landed;
   }

   private int tryShift(int index) {
      // 移动左右位置或旋转
      if (actionPending && !fastDrop) {
         boolean fits = true;
         switch (keyCode) {
            case 50:
            case -1:
               // 判定是否可旋转
               for (index = blockCount; --index >= firstBlock;) {
                  int slot = index - firstBlock;
                  int newX = boardColumn - pieceOffsets[slot][1];
                  int newY = pieceRow + pieceOffsets[slot][0];
                  if (newX < 0 || newX >= ScreenLayout.boardCols || newY < 0 || newY >= ScreenLayout.maxRows) {
                     fits = false;
                     break;
                  } else if (boardCells[newX][newY >> 1][0] > 0
                        || boardCells[newX + 1][newY >> 1][0] > 0) {
                     fits = false;
                     break;
                  }
               }
               if (fits) {
                  for (index = blockCount; --index >= firstBlock;) {
                     int slot = index - firstBlock;
                     int oldX = pieceOffsets[slot][0];
                     pieceOffsets[slot][0] = -pieceOffsets[slot][1];
                     pieceOffsets[slot][1] = oldX;
                     blockX[index] = boardColumn + pieceOffsets[slot][0];
                     blockY[index] = pieceRow + pieceOffsets[slot][1];
                  }
               }
               break;
            case 52:
            case -3:
               for (index = blockCount; --index >= firstBlock;) {
                  if (boardCells[blockX[index] - 2][blockY[index] >> 1][0] > 0
                        || boardCells[blockX[index] - 1][blockY[index] >> 1][0] > 0) {
                     fits = false;
                     break;
                  }
               }
               if (fits) {
                  for (index = blockCount; --index >= firstBlock;) {
                     blockX[index] -= 2;
                  }
                  boardColumn -= 2;
               }
               break;
            case -4:
            case 54:
               for (index = blockCount; --index >= firstBlock;) {
                  if (boardCells[blockX[index] + 2][blockY[index] >> 1][0] > 0
                        || boardCells[blockX[index] + 3][blockY[index] >> 1][0] > 0) {
                     fits = false;
                     break;
                  }
               }
               if (fits) {
                  for (index = blockCount; --index >= firstBlock;) {
                     blockX[index] += 2;
                  }
                  boardColumn += 2;
               }
               break;
            case 56:
            case -2:
               fastDrop = true;
               break;
            default:
               break;
         }
         actionPending = false;
      }
      return index;
   }

   private void updateFrame()
   {
      previousState = 7;
      if (comboTextTimer > 0)
         --comboTextTimer;
      if (actorBounds[0][0] > ScreenLayout.screenWidth)
      {
         actorBounds[0][1] = 0;
         actorBounds[0][0] = (actorBounds[0][1] - 25 - randomInt(125));
         actorBounds[0][2] = (randomInt(5) + 1);
      }
      else
      {
         actorBounds[0][1] += actorBounds[0][2];
         actorBounds[0][0] += actorBounds[0][2];
      }
      if ((nextState != 1) && (nextState != 12))
      {
         blinkCounter = 0;
      }
      else
      {
         if (blinkCounter == 0)
         {
            if ((firstBlock > 0) && (randomInt(100) == 0))
            {
               blinkCounter = 10;
               blinkBlock = randomInt(firstBlock);
            }
         }
         else
            --blinkCounter;
         if (!creatureActive)
         {
            if (randomInt(1000) == 0)
            {
               trackSprite.posX = ScreenLayout.trackStartX;
               creaturePhase = 0;
               creatureY = (ScreenLayout.screenHeight - ScreenLayout.trackStartRise);
               creatureFrame = 0;
               creatureCountingDown = false;
               creatureActive = true;
            }
         }
         else
         {
            if (creaturePhase == 0)
            {
               if (creatureY < -15)
                  creatureActive = false;
               if ((creatureFrame == 0) && (randomInt(30) == 0) && (creatureY < 150))
               {
                  creaturePhase = 1;
                  chrysalisSprite.posX = ScreenLayout.trackStartX;
                  bonusStep = 0;
               }
            }
            if ((creaturePhase == 1) && (creatureFrame >= 11))
            {
               creatureFrame = 0;
               bonusStep = 0;
               creaturePhase = 2;
               creatureX = (ScreenLayout.trackStartX + 7);
               creatureY += 15;
            }
            if ((creaturePhase == 2) && ((creatureX < -15) || (creatureX > 191) || (creatureY < -10) || (creatureY > 218)))
               creatureActive = false;
         }
         // randomInt(1) is always 0, so the banner restarts whenever it has moved to -40 or less and
         // firstBlock is positive.
         if ((bannerOffset <= -40) && (firstBlock > 0) && (randomInt(1) == 0))
         {
            bannerOffset = 140;
            bannerMovesLeft = false;
            bannerSprite.posY = (ScreenLayout.bannerMinY + randomInt(40));
            if (randomInt(2) != 0)
               bannerMovesLeft = true;
         }
         for (int i = 0; i < 20; i++)
            if ((actorStates[0][i] == 0) && (firstBlock > 0) && (randomInt(800) == 0))
            {
               actorStates[0][i] = 1;
               actorStates[1][i] = (ScreenLayout.screenWidth / 20 * i - 70);
               actorStates[2][i] = 0;
               actorStates[3][i] = randomInt(18);
            }
      }
      dangerLevel = 4;
      if ((nextState != 9) && (nextState != 15) && ((nextState != 12) || (bonusPieceType < 3)))
      {
         while (blockCount < levelThresholds[dangerLevel])
            --dangerLevel;
         if ((dangerLevel == 4) && (flashTimer > 0))
            MusicPlayer.requestTrack(10);
      }
      if (dangerLevel != lastDangerLevel)
         flashTimer = 25;
      lastDangerLevel = dangerLevel;
      if (flashTimer > 0)
         --flashTimer;
      if ((actionPending) && ((keyCode == -7) || (keyCode == -11)))
      {
         MusicPlayer.stopMusic();
         previousState = gameState;
         menuScreen.setScreen(1);
         gameState = 2;
      }
      if ((actionPending) && (keyCode == -6))
      {
         MusicPlayer.stopMusic();
         previousState = gameState;
         menuScreen.setScreen(10);
         gameState = 2;
      }
   }

   private int startRound(int index)
   {
      // specialHintPending is set by advancePiece, and consuming it here clears it again.
      if (specialHintPending)
      {
         hintAvailable = false;
         gameState = 14;
         stateUnderOverlay = 7;
         menuScreen.setScreen(15);
         overlayJustOpened = true;
         specialHintPending = false;
      }
      pieceType = randomInt(choiceLimit);
      if (pieceType >= 0)
      {
         pieceCount = pieceSizes[pieceType];
         index = pieceCount;
         // Each block of the piece gets a color from 1 to colorCount. The loop leaves index at -1,
         // which is returned.
         while (--index >= 0)
            pieceColors[index] = (randomInt(colorCount) + 1);
      }
      nextState = 1;
      return index;
   }

   private boolean advancePiece()
   {
      if (bonusRound)
         ++bonusPiecesDropped;
      else
         ++piecesDropped;
      fastDrop = false;
      boolean roundOver = false;
      boardColumn = (ScreenLayout.halfBoardCols - 1);
      pieceRow = pieceStartRows[pieceType];
      int j = pieceCount;
      while (--j >= 0)
      {
         pieceOffsets[j][0] = pieceShapes[pieceType][j][0];
         pieceOffsets[j][1] = pieceShapes[pieceType][j][1];
      }
      j = 0;
      do
      {
         int col = boardColumn + pieceOffsets[j][0];
         int row = pieceRow + pieceOffsets[j][1];
         blockX[blockCount] = col;
         blockY[blockCount] = row;
         blockColor[(blockCount++)] = pieceColors[j];
         // row >> 1 turns the block's row into a grid row. A block needs both column col and col + 1 free,
         // and the first occupied one stops placement and returns true. The block is appended before
         // this check.
         if ((row <= ScreenLayout.boardRows) && ((boardCells[col][(row >> 1)][0] > 0) || (boardCells[(col + 1)][(row >> 1)][0] > 0)))
         {
            roundOver = true;
            break;
         }
         j++;
      }
      while (j < pieceCount);
      if (dropCooldown > 0)
         --dropCooldown;
      if ((!specialLevel) && (currentLevel >= 3) && (targetsLeft <= dropLimit) && (dropCooldown == 0))
      {
         blockColor[(blockCount - randomInt(pieceCount) - 1)] = 13;
         MusicPlayer.requestTrack(1);
         if ((optionValues[3] == 0) && (currentLevel == 3))
         {
            specialHintPending = hintAvailable;
            hintAvailable = false;
         }
         dropCooldown = 4;
      }
      // On special levels the round also ends after two minutes (kind 0 or 1) or three (kind
      // 2).
      if (specialLevel)
         switch (specialLevelKind)
         {
         case 0:
            if (elapsedMillis > 120000L)
               roundOver = true;
            break;
         case 1:
            if (elapsedMillis > 120000L)
               roundOver = true;
            break;
         case 2:
            if (elapsedMillis > 180000L)
               roundOver = true;
            break;
         default:
            break;
         }
      return roundOver;
   }

   private int handleNameInput(int index)
   {
      keyTicks += 1;
      if ((keyTicks >= 20) && (nameChars[charIndex] != '.') && (charIndex < ScreenLayout.nameLength - 1))
      {
         charIndex += 1;
         letterStep = 0;
         keyTicks = 0;
      }
      if (actionPending)
      {
         actionPending = false;
         // Keys 2 to 9 cycle through the letters printed on them
         if ((keyCode >= 50) && (keyCode <= 57) && (charIndex < ScreenLayout.nameLength))
         {
            int key = keyCode - 50;
            if ((lastKey != keyCode) && (nameChars[charIndex] != '.'))
            {
               letterStep = 0;
               charIndex += 1;
               if (charIndex == ScreenLayout.nameLength)
                  charIndex -= 1;
            }
            nameChars[charIndex] = 'a';
            if (charIndex == 0)
               nameChars[charIndex] = 'A';
            for (index = 0; index < key; index++)
               nameChars[charIndex] += letterRanges[index];
            nameChars[charIndex] += letterStep;
            letterStep += 1;
            if (letterStep >= letterRanges[key])
               letterStep = 0;
            keyTicks = 0;
            lastKey = keyCode;
         }
         else if (keyCode == -7)
         {
            if ((charIndex > 0) && (nameChars[charIndex] == '.'))
               --charIndex;
            nameChars[charIndex] = '.';
            // The next key starts again at its first letter.
            letterStep = 0;
         }
         else if ((keyCode == -6) || (keyCode == -5))
         {
            // Pad the name out to a fixed number of characters with spaces
            if (names[(rankCount - 1)].length() < ScreenLayout.nameLength)
               for (index = 0; index < ScreenLayout.nameLength; index++)
               {
                  names[(rankCount - 1)] = (names[(rankCount - 1)] + " ");
                  if (names[(rankCount - 1)].length() == ScreenLayout.nameLength)
                     break;
               }
            int tableStart = 0;
            int entryScore = score;
            // The table is split by savedLevel: normal entries from 0, hard savedLevel from 5, lost games from 10.
            // The entry at that start index is dropped, later ones move down one, and the new name
            // goes in at rankCount - 1.
            if (isCompleted)
            {
               tableStart = 10;
               entryScore = catchScore;
            }
            else if (bonusRound)
            {
               tableStart = 5;
            }
            for (int m = tableStart; m < rankCount - 1; m++)
            {
               names[m] = names[(m + 1)];
               highScores[m] = highScores[(m + 1)];
            }
            names[(rankCount - 1)] = new String(nameChars);
            highScores[(rankCount - 1)] = entryScore;
            menuScreen.setScreen(0);
            gameState = 1;
            MusicPlayer.stopMusic();
            isCompleted = false;
            persistRecords(false);
            for (int m = 0; m < nameChars.length; m++)
               nameChars[m] = '.';
            charIndex = 0;
            letterStep = 0;
         }
      }
      return index;
   }

   private void emptyStep()
   {
   }

   // Marks every cell connected to (x, y) that has the target color
   public static void floodFill(int x , int y)
   {
      // + binds tighter than <<, so the mark is (matchCount + 1) << 4; with matchCount 2 the cell
      // gets 48 OR'd in. The low four bits keep the color, and once marked the cell no longer equals
      // a currentType below 16, so it is not visited twice.
      boardCells[x][y][0] |= matchCount + 1 << 4;
      if (cellCount < 3)
      {
         firstCells[cellCount][0] = x;
         firstCells[cellCount][1] = y;
      }
      cellCount += 1;
      int dir = neighborOffsets.length;
      while (--dir >= 0)
      {
         int nx = x + neighborOffsets[dir][0];
         int ny = y + neighborOffsets[dir][1];
         if ((nx < 0) || (nx >= ScreenLayout.boardCols) || (ny < 0) || (ny >= ScreenLayout.boardRows))
            continue;
         int cell = boardCells[nx][ny][0];
         if (cell == 13)
         {
            clearX[pendingClearCount] = nx;
            clearY[(pendingClearCount++)] = ny;
         }
         if (cell != currentType)
            continue;
         floodFill(nx, ny);
      }
   }

   public static int randomInt(int bound)
   {
      // Result is 0 to bound - 1, and a bound of 0 throws ArithmeticException.
      return Math.abs(random.nextInt()) % bound;
   }

   private void quickSort(int low , int high)
   {
      recursionDepth += 1;
      int i = low;
      int j = high;
      int pivot = blockY[(i + j >> 1)];
      int swap = 0;
      while (i <= j)
      {
         while ((i < high) && (blockY[i] < pivot))
            i += 1;
         while ((j > low) && (blockY[j] > pivot))
            j -= 1;
         if (i <= j)
         {
            swap = blockX[i];
            blockX[i] = blockX[j];
            blockX[j] = swap;
            swap = blockY[i];
            blockY[i] = blockY[j];
            blockY[j] = swap;
            swap = blockColor[i];
            blockColor[i] = blockColor[j];
            blockColor[j] = swap;
            swap = moveType[i];
            moveType[i] = moveType[j];
            moveType[j] = swap;
            i += 1;
            j -= 1;
         }
      }
      if (low < j)
         quickSort(low, j);
      if (i < high)
         quickSort(i, high);
      recursionDepth -= 1;
   }

   public void drawGroupedNumber(int number , int x , int y)
   {
      if (number < 0)
         number = 0;
      int i = 1;
      int digits = 0;
      int rest = number;
      do
      {
         rest /= 10;
         digits++;
         i++;
      }
      while (rest > 0);
      i = 1;
      // Starts half the number's width to the right of x, so digits are centred on x. Three digits
      // with digitWidth 6 land at x+3, x-3 and x-9.
      int drawX = x + (ScreenLayout.digitWidth * digits >> 1);
      do
      {
         drawX -= ScreenLayout.digitWidth;
         int digit = number % 10;
         if ((i > 1) && (i % 3 == 1))
         {
            drawX++;
            graphics.setClip(drawX, y + 1, ScreenLayout.digitWidth, ScreenLayout.digitHeight);
            graphics.drawImage(digitImage, drawX - ScreenLayout.digitWidth * 10, y + 1, 0);
            drawX++;
            drawX -= ScreenLayout.digitWidth;
         }
         graphics.setClip(drawX, y, ScreenLayout.digitWidth, ScreenLayout.digitHeight);
         // The digit strip holds each glyph digitWidth wide at offset digitWidth * digit, and the clip
         // shows just one glyph.
         graphics.drawImage(digitImage, drawX - ScreenLayout.digitWidth * digit, y, 0);
         number /= 10;
         i++;
      }
      while (number > 0);
   }

   // Updates the board around (col, row) for the given action and returns a result code
   private int applyAction(int col , int row , int action)
   {
      int whites = 0;
      int blacks = 0;
      int emptySeen = 0;
      int whiteStuck = 1;
      int blackStuck = 1;
      int result = -1;
      for (int x = 0; x < ScreenLayout.boardGameCols; x++)
         for (int y = 0; y < ScreenLayout.boardGameRows; y++)
            switch (action)
            {
            case -6:
               if (board[y][x] == -6)
                  board[y][x] = -3;
               break;
            case -5:
               if ((twoPlayerMode) && (!negativeSideTurn))
               {
                  if (board[y][x] == -2)
                  {
                     // Squared distance below 4 is the 3x3 block around (col, row), diagonals included. Below
                     // 8 (cases 1 and 3) is the 5x5 block without its corners, because 2*2 + 2*2 = 8.
                     if ((x - col) * (x - col) + (y - row) * (y - row) < 4)
                     {
                        board[y][x] = -3;
                        break;
                     }
                     board[y][x] = 0;
                  }
                  break;
               }
               if (board[y][x] == 2)
               {
                  if ((x - col) * (x - col) + (y - row) * (y - row) < 4)
                  {
                     board[y][x] = 3;
                     break;
                  }
                  board[y][x] = 0;
               }
               break;
            case -3:
               if ((twoPlayerMode) && (!negativeSideTurn))
               {
                  if (((x - col) * (x - col) + (y - row) * (y - row) < 4) && (board[y][x] == 3))
                  {
                  }
                  break;
               }
               if (((x - col) * (x - col) + (y - row) * (y - row) < 4) && (board[y][x] == -3))
               {
               }
               break;
            case -2:
               if (board[y][x] == -2)
               {
                  if ((x - col) * (x - col) + (y - row) * (y - row) < 4)
                  {
                     board[y][x] = -3;
                     break;
                  }
                  board[y][x] = 0;
               }
               break;
            case -1:
               if ((board[y][x] == -1) || (board[y][x] == 1))
                  board[y][x] = 0;
               if ((twoPlayerMode) && (!negativeSideTurn))
               {
                  if ((board[y][x] == 3) && ((x - col) * (x - col) + (y - row) * (y - row) < 4))
                  {
                     board[y][x] = -6;
                     hasCaptured = true;
                     result = 0;
                  }
                  // board is indexed [row][column].
                  board[row][col] = -3;
                  break;
               }
               if ((board[y][x] == -3) && ((x - col) * (x - col) + (y - row) * (y - row) < 4))
               {
                  board[y][x] = 6;
                  hasCaptured = true;
                  result = 0;
               }
               board[row][col] = 3;
               break;
            case 0:
               if ((board[y][x] == -1) || (board[y][x] == 1))
                  board[y][x] = 0;
               if ((board[y][x] == 3) && ((x - col) * (x - col) + (y - row) * (y - row) < 4))
               {
                  board[y][x] = -6;
                  hasCaptured = true;
                  result = 0;
               }
               if (board[y][x] == -2)
               {
                  if ((x - col) * (x - col) + (y - row) * (y - row) < 4)
                     board[y][x] = -3;
                  else
                     board[y][x] = 0;
               }
               board[row][col] = -3;
               break;
            case 1:
               if (((x - col) * (x - col) + (y - row) * (y - row) < 4) && (board[y][x] == 0))
               {
                  board[y][x] = -1;
                  emptySeen = 1;
               }
               if (((x - col) * (x - col) + (y - row) * (y - row) < 8) && (board[y][x] == 0))
               {
                  board[y][x] = 1;
                  emptySeen = 1;
               }
               board[row][col] = -2;
               break;
            case 2:
               if ((board[y][x] == -1) || (board[y][x] == 1))
                  board[y][x] = 0;
               if ((twoPlayerMode) && (!negativeSideTurn))
               {
                  if (board[y][x] == -2)
                     board[y][x] = -3;
                  break;
               }
               if (board[y][x] == 2)
                  board[y][x] = 3;
               break;
            case 3:
               if (((x - col) * (x - col) + (y - row) * (y - row) < 4) && (board[y][x] == 0))
               {
                  board[y][x] = -1;
                  emptySeen = 1;
               }
               if (((x - col) * (x - col) + (y - row) * (y - row) < 8) && (board[y][x] == 0))
               {
                  board[y][x] = 1;
                  emptySeen = 1;
               }
               break;
            case 4:
               if (board[y][x] == 0)
                  emptySeen = 1;
               if (board[y][x] == -3)
                  ++blacks;
               if (board[y][x] == 3)
                  ++whites;
               break;
            case 5:
               if (board[y][x] == 0)
                  for (int nx = 0; nx < ScreenLayout.boardGameCols; nx++)
                     for (int ny = 0; ny < ScreenLayout.boardGameRows; ny++)
                        if ((nx - x) * (nx - x) + (ny - y) * (ny - y) < 8)
                        {
                           if (board[ny][nx] == -3)
                              blackStuck = 0;
                           if (board[ny][nx] == 3)
                              whiteStuck = 0;
                        }
               // whiteStuck and blackStuck start at 1 and are never reset, so once any empty cell has a -3 or 3 within
               // reach they stay 0 for the rest of the scan.
               if (whiteStuck != 0)
                  result = 1;
               if (blackStuck != 0)
                  result = 2;
               if ((blackStuck == 0) && (whiteStuck == 0))
               {
                  result = 0;
                  emptySeen = 1;
               }
               break;
            case 6:
               if ((twoPlayerMode) && (!negativeSideTurn))
               {
                  if (board[y][x] == -6)
                  {
                     board[y][x] = -3;
                     result = 0;
                  }
                  break;
               }
               if (board[y][x] == 6)
               {
                  board[y][x] = 3;
                  result = 0;
               }
               break;
            default:
               break;
            }
      // Counting: more -3 cells returns 2, more 3 cells returns 1, equal returns 3. Any empty cell
      // seen sets emptySeen, which forces 0 below.
      if (action == 4)
      {
         blackCount = blacks;
         whiteCount = whites;
         if (blacks == whites)
            result = 3;
         if (blacks > whites)
            result = 2;
         if (blacks < whites)
            result = 1;
      }
      if (emptySeen != 0)
         result = 0;
      return result;
   }

   // Moves the cursor one step in the given direction; cells holding -4 are skipped over.
   private void moveSelection(int col, int row, int dx, int dy) {
      switch (dx) { 
         case -1:
            switch(dy) {
               case -1:
                  col--;
                  row--;
                  if(col < 0 || row < 0) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, dx, dy);
                     break;
                  }
                  cursorX = col;
                  cursorY = row;
                  break;
               case 0:
                  col--;
                  if(col < 0) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, dx, dy);
                     break;
                  }
                  cursorX = col;
                  break;
               case 1:
                  col--;
                  row++;
                  // The column limit is ScreenLayout.boardGameCols and the row limit is
                  // ScreenLayout.boardGameRows. Both must be at most 9 to stay inside board.
                  if(col < 0 || row >= ScreenLayout.boardGameRows) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, dx, dy);
                     break;
                  }
                  cursorX = col;
                  cursorY = row;
                  break;
            }
            break;
         case 0:
            switch(dy) {
               case -1:
                  row--;
                  if(row < 0) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, dx, dy);
                     break;
                  }
                  cursorY = row;
                  break;
               case 1:
                  row++;
                  if(row >= ScreenLayout.boardGameRows) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, dx, dy);
                     break;
                  }
                  cursorY = row;
                  break;
            }
            break;
         case 1:
            switch(dy) {
               case -1:
                  col++;
                  row--;
                  if(col >= ScreenLayout.boardGameCols || row < 0) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, dx, dy);
                     break;
                  }
                  cursorX = col;
                  cursorY = row;
                  break;
               case 0:
                  col++;
                  if(col >= ScreenLayout.boardGameCols) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, dx, dy);
                     break;
                  }
                  cursorX = col;
                  break;
               case 1:
                  col++;
                  row++;
                  if(col >= ScreenLayout.boardGameCols || row >= ScreenLayout.boardGameRows) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, dx, dy);
                     break;
                  }
                  cursorX = col;
                  cursorY = row;
                  break;
            }
            break;
      }
   }

   // Picks a move for the given color: an empty target near one of its pieces, scored by
   // closeness and by the number of opposing pieces around the target.
   private void findBestMove(int color) {
      // topScore holds the score of the move accepted so far. It starts at -1, so the first candidate
      // is always taken.
      int topScore = -1;

      for (int fromX = 0; fromX < ScreenLayout.boardGameCols; fromX++)
         for(int fromY=0;fromY < ScreenLayout.boardGameRows;fromY++)
            if (board[fromY][fromX] == color) {
               int nearOpponent = 0;
               for (int toX = 0; toX < ScreenLayout.boardGameCols; toX++)
                  for (int toY = 0; toY < ScreenLayout.boardGameRows; toY++)
                     if ( ((fromX-toX)*(fromX-toX) + (fromY-toY)*(fromY-toY) < 8) && (board[toY][toX] == 0) ) {
                        int moveScore = 0;
                        if( (fromX-toX)*(fromX-toX) + (fromY-toY)*(fromY-toY) < 4 ) moveScore++;

                        for(int x=0;x<ScreenLayout.boardGameCols;x++)
                           for(int y=0;y<ScreenLayout.boardGameRows;y++)
                                if( ((toX-x)*(toX-x) + (toY-y)*(toY-y) < 4) && ( board[y][x] == -color) )
                                {
                                    moveScore ++;
                                    // nearOpponent is set per source piece and stays 1 for all
                                    // later targets of that same piece.
                                    nearOpponent = 1;
                                }

                        // A higher score always wins. A tie wins when nearOpponent is set, or
                        // otherwise when randomInt(10) returns 1. A score of 8 or more can
                        // also win on that same random draw, even against a higher topScore.
                        if( ((moveScore >= 8) && (randomInt(10) == 1)) || (topScore < moveScore) || ((topScore == moveScore) && (nearOpponent != 0))
                              || ((topScore == moveScore) && (randomInt(10) == 1) && (nearOpponent == 0)) )
                        {
                              topScore = moveScore;
                              bestFromX = fromX;
                              bestFromY = fromY;
                              bestToX = toX;
                              bestToY = toY;
                        }
                     }
            }

      return;
   }

   public static void persistRecords(boolean retrieve) {
      int recOffset = 0;
      // The buffer holds 4 header bytes, then 15 entries of ScreenLayout.nameLength name bytes
      // plus a 4-byte score, then 71 more bytes. That makes 135 + 15 * nameLength bytes in all,
      // so nameLength can be at most 11 to fit in 300.
      byte rec[] = new byte[300];
      RecordStore store = null;
      if (retrieve) {
         try {
            store = RecordStore.openRecordStore("hs4", false);
            store.getRecord(1, rec, 0);
            optionValues[0] = rec[recOffset];
            recOffset++;
            optionValues[1] = rec[recOffset];
            recOffset++;
            optionValues[2] = rec[recOffset];
            recOffset++;
            optionValues[3] = rec[recOffset];
            recOffset++;
            for (int slot = 0; slot < 15; slot++) {
               names[slot] = new String(rec, recOffset, ScreenLayout.nameLength);
               recOffset += ScreenLayout.nameLength;
               highScores[slot] = rec[recOffset] & 0xff;
               recOffset++;
               highScores[slot] |= (rec[recOffset] & 0xff) << 8;
               recOffset++;
               highScores[slot] |= (rec[recOffset] & 0xff) << 16;
               recOffset++;
               highScores[slot] |= (rec[recOffset] & 0xff) << 24;
               recOffset ++;
            }
            savedBonusRound = rec[recOffset];
            recOffset++;
            savedLevel = rec[recOffset];
            recOffset++;
            savedScore = rec[recOffset] & 0xff;
            recOffset++;
            savedScore |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            savedScore |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            savedScore |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            savedGameExists = (rec[recOffset] == 1);
            recOffset++;
            for (int slot = 0; slot < 6; slot++) {
               MenuScreen.itemEnabled[slot] = (rec[recOffset] == 1);
               recOffset++;
            }
            bestLevel = rec[recOffset];
            recOffset++;
            savedRetryLimit = rec[recOffset];
            recOffset++;
            bestTimeMs = rec[recOffset] & 0xff;
            recOffset++;
            bestTimeMs |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            bestTimeMs |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            bestTimeMs |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            bestTimeMs |= (rec[recOffset] & 0xff) << 32;
            recOffset++;
            bestTimeMs |= (rec[recOffset] & 0xff) << 40;
            recOffset++;
            bestTimeMs |= (rec[recOffset] & 0xff) << 48;
            recOffset++;
            bestTimeMs |= (rec[recOffset] & 0xff) << 56;
            recOffset++;
            longestGameMs = rec[recOffset] & 0xff;
            recOffset++;
            longestGameMs |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            longestGameMs |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            longestGameMs |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            longestGameMs |= (rec[recOffset] & 0xff) << 32;
            recOffset++;
            longestGameMs |= (rec[recOffset] & 0xff) << 40;
            recOffset++;
            longestGameMs |= (rec[recOffset] & 0xff) << 48;
            recOffset++;
            longestGameMs |= (rec[recOffset] & 0xff) << 56;
            recOffset++;
            totalPlayMs = rec[recOffset] & 0xff;
            recOffset++;
            totalPlayMs |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            totalPlayMs |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            totalPlayMs |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            totalPlayMs |= (rec[recOffset] & 0xff) << 32;
            recOffset++;
            totalPlayMs |= (rec[recOffset] & 0xff) << 40;
            recOffset++;
            totalPlayMs |= (rec[recOffset] & 0xff) << 48;
            recOffset++;
            totalPlayMs |= (rec[recOffset] & 0xff) << 56;
            recOffset++;
            bestLevelReached = rec[recOffset] & 0xff;
            recOffset++;
            bestLevelReached |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            bestLevelReached |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            bestLevelReached |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            piecesDropped = rec[recOffset] & 0xff;
            recOffset++;
            piecesDropped |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            piecesDropped |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            piecesDropped |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            elapsedMs = rec[recOffset] & 0xff;
            recOffset++;
            elapsedMs |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            elapsedMs |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            elapsedMs |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            elapsedMs |= (rec[recOffset] & 0xff) << 32;
            recOffset++;
            elapsedMs |= (rec[recOffset] & 0xff) << 40;
            recOffset++;
            elapsedMs |= (rec[recOffset] & 0xff) << 48;
            recOffset++;
            elapsedMs |= (rec[recOffset] & 0xff) << 56;
            recOffset++;
            longestBonusGameMs = rec[recOffset] & 0xff;
            recOffset++;
            longestBonusGameMs |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            longestBonusGameMs |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            longestBonusGameMs |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            longestBonusGameMs |= (rec[recOffset] & 0xff) << 32;
            recOffset++;
            longestBonusGameMs |= (rec[recOffset] & 0xff) << 40;
            recOffset++;
            longestBonusGameMs |= (rec[recOffset] & 0xff) << 48;
            recOffset++;
            longestBonusGameMs |= (rec[recOffset] & 0xff) << 56;
            recOffset++;
            totalBonusPlayMs = rec[recOffset] & 0xff;
            recOffset++;
            totalBonusPlayMs |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            totalBonusPlayMs |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            totalBonusPlayMs |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            totalBonusPlayMs |= (rec[recOffset] & 0xff) << 32;
            recOffset++;
            totalBonusPlayMs |= (rec[recOffset] & 0xff) << 40;
            recOffset++;
            totalBonusPlayMs |= (rec[recOffset] & 0xff) << 48;
            recOffset++;
            totalBonusPlayMs |= (rec[recOffset] & 0xff) << 56;
            recOffset++;
            bestBonusLevel = rec[recOffset] & 0xff;
            recOffset++;
            bestBonusLevel |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            bestBonusLevel |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            bestBonusLevel |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            bonusPiecesDropped = rec[recOffset] & 0xff;
            recOffset++;
            bonusPiecesDropped |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            bonusPiecesDropped |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            bonusPiecesDropped |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
         } catch(Exception e) {
            optionValues[0] = (byte)(AcornAvalanche.defaultSound? 0 : 2);
            optionValues[1] = 0;
            optionValues[2] = 0;
            optionValues[3] = 0;
            initHighScores();
            savedGameExists = false;
         }
      } else {
         rec[recOffset] = optionValues[0];
         recOffset++;
         rec[recOffset] = optionValues[1];
         recOffset++;
         rec[recOffset] = optionValues[2];
         recOffset++;
         rec[recOffset] = optionValues[3];
         recOffset++;
         for (int slot = 0; slot < 15; slot++) {
            // Each name must encode to at least nameLength bytes, or the copy below runs past
            // nameBytes. The default names set by initHighScores are 8 characters long.
            byte nameBytes[] = names[slot].getBytes();
            for (int byteIndex = 0; byteIndex < ScreenLayout.nameLength; byteIndex++) {
               rec[recOffset] = nameBytes[byteIndex];
               recOffset++;
            }
            rec[recOffset] = (byte)(highScores[slot] & (1 << 8) - 1);
            recOffset++;
            rec[recOffset] = (byte)((highScores[slot] & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((highScores[slot] & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((highScores[slot] & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
            recOffset ++;
         }
         rec[recOffset] = (byte)savedBonusRound;
         recOffset++;
         rec[recOffset] = (byte)savedLevel;
         recOffset++;
         rec[recOffset] = (byte)(savedScore & (1 << 8) - 1);
         recOffset++;
         rec[recOffset] = (byte)((savedScore & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((savedScore & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((savedScore & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(savedGameExists ? 1 : 0);
         recOffset++;
         for (int slot = 0; slot < 6; slot++) {
            rec[recOffset] = (byte)(MenuScreen.itemEnabled[slot] ? 1 : 0);
            recOffset++;
         }
         rec[recOffset] = (byte)bestLevel;
         recOffset++;
         rec[recOffset] = (byte)savedRetryLimit;
         recOffset++;
         rec[recOffset] = (byte)(bestTimeMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((bestTimeMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((bestTimeMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((bestTimeMs & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(bestTimeMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((bestTimeMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
         recOffset++;
         rec[recOffset] = (byte)((bestTimeMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
         recOffset++;
         rec[recOffset] = (byte)((bestTimeMs & ~(((long)1 << 24) - 1)) >> 56);
         recOffset++;
         rec[recOffset] = (byte)(longestGameMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((longestGameMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((longestGameMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((longestGameMs & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(longestGameMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((longestGameMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
         recOffset++;
         rec[recOffset] = (byte)((longestGameMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
         recOffset++;
         rec[recOffset] = (byte)((longestGameMs & ~(((long)1 << 24) - 1)) >> 56);
         recOffset++;
         rec[recOffset] = (byte)(totalPlayMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((totalPlayMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((totalPlayMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((totalPlayMs & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(totalPlayMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((totalPlayMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
         recOffset++;
         rec[recOffset] = (byte)((totalPlayMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
         recOffset++;
         rec[recOffset] = (byte)((totalPlayMs & ~(((long)1 << 24) - 1)) >> 56);
         recOffset++;
         rec[recOffset] = (byte)(bestLevelReached & (1 << 8) - 1);
         recOffset++;
         rec[recOffset] = (byte)((bestLevelReached & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((bestLevelReached & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((bestLevelReached & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(piecesDropped & (1 << 8) - 1);
         recOffset++;
         rec[recOffset] = (byte)((piecesDropped & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((piecesDropped & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((piecesDropped & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(elapsedMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((elapsedMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((elapsedMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((elapsedMs & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(elapsedMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((elapsedMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
         recOffset++;
         rec[recOffset] = (byte)((elapsedMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
         recOffset++;
         rec[recOffset] = (byte)((elapsedMs & ~(((long)1 << 24) - 1)) >> 56);
         recOffset++;
         rec[recOffset] = (byte)(longestBonusGameMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((longestBonusGameMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((longestBonusGameMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((longestBonusGameMs & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(longestBonusGameMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((longestBonusGameMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
         recOffset++;
         rec[recOffset] = (byte)((longestBonusGameMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
         recOffset++;
         rec[recOffset] = (byte)((longestBonusGameMs & ~(((long)1 << 24) - 1)) >> 56);
         recOffset++;
         rec[recOffset] = (byte)(totalBonusPlayMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((totalBonusPlayMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((totalBonusPlayMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((totalBonusPlayMs & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(totalBonusPlayMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((totalBonusPlayMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
         recOffset++;
         rec[recOffset] = (byte)((totalBonusPlayMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
         recOffset++;
         rec[recOffset] = (byte)((totalBonusPlayMs & ~(((long)1 << 24) - 1)) >> 56);
         recOffset++;
         rec[recOffset] = (byte)(bestBonusLevel & (1 << 8) - 1);
         recOffset++;
         rec[recOffset] = (byte)((bestBonusLevel & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((bestBonusLevel & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((bestBonusLevel & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(bonusPiecesDropped & (1 << 8) - 1);
         recOffset++;
         rec[recOffset] = (byte)((bonusPiecesDropped & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((bonusPiecesDropped & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((bonusPiecesDropped & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
         recOffset++;
         try {
            try {
               RecordStore.deleteRecordStore("hs4");
            } catch(Exception e) {}
            store = RecordStore.openRecordStore("hs4", true);
            store.addRecord(rec, 0, 300);
         } catch (Exception e) { }
      }
      try {
         store.closeRecordStore();
      } catch(Exception e) { }
      rec = null;
      store = null;
      System.gc();
   }

   public static void initHighScores() {
      names[0] = "XXX.....";
      names[1] = "XXX.....";
      names[2] = "XXX.....";
      names[3] = "XXX.....";
      names[4] = "XXX.....";
      names[5] = "XXX.....";
      names[6] = "XXX.....";
      names[7] = "XXX.....";
      names[8] = "XXX.....";
      names[9] = "XXX.....";
      names[10] = "XXX.....";
      names[11] = "XXX.....";
      names[12] = "XXX.....";
      names[13] = "XXX.....";
      names[14] = "XXX.....";
      // Slots 0 to 9 get 1000 up to 10000, and slots 10 to 14 get 100 up to 500. For example, slot
      // = 10 gives 100 and slot = 14 gives 500.
      for (int slot = 0; slot < ScreenLayout.highScoreCount; slot++) {
         int value = (slot + 1) * 1000;
         if (slot >= 10)
            value = (slot - 9) * 100;
         highScores[slot] = value;
      }
   }

   public void hideNotify() {
      // Hiding stops both music channels and sets suspended. Any pending action is dropped rather
      // than run while hidden.
      actionPending = false;
      suspended = true;
      MusicPlayer.stopMusic();
      MusicPlayer.stopSpecial();
   }

   public void showNotify() {
      suspended = false;
      if(gameState >= 7 && gameState < 12) {
         MusicPlayer.stopMusic();
         previousState = gameState;
         menuScreen.setScreen(1);
         gameState = 2;
      }
   }

   public void handleKey() {

      // Keys are handled only while an action is pending or during state 3. Leaving through a
      // soft key or the end key keeps gameState in previousState.
      if (actionPending || (nextState == 3)) {
         if ((keyCode == -7) || (keyCode == -11)) { // right soft key or end key
            MusicPlayer.stopMusic();
            previousState = gameState;
            menuScreen.setScreen(1);
            gameState = 2;
            return;
         }
         if (keyCode == -6) { // left soft key
            MusicPlayer.stopMusic();
            previousState = gameState;
            menuScreen.setScreen(10);
            gameState = 2;
            return;
         }
         switch (nextState) {
            case 1:
            case 5:
            case 6:
               if (keyCode == -5 || keyCode == 53) {
                  // Ranks catchScore against highScores[10] to [14], so highScores needs at
                  // least 15 entries. Beating highScores[10] gives rankCount above 10 and
                  // moves to state 13; otherwise the game returns to the menu. For example,
                  // highScores[10] = 100 and catchScore = 80 keep rankCount at 10.
                  int rank = 10;
                  while ((rank < 15) && (highScores[rank] < catchScore)) {
                     rank++;
                  }
                  rankCount = rank;

                  if (rankCount > 10) {
                     isCompleted = true;
                     gameState = 13;
                     break;
                  } else {
                     MusicPlayer.stopMusic();
                     menuScreen.setScreen(0);
                     gameState = 1;
                  }
               }
               break;

            case 2:
               if (keyCode == -3 || keyCode == 52) { // left
                  // A move is accepted only when none is in progress, and moveProgress
                  // restarts with it.
                  if (!movingLeft && !movingRight) {
                     moveProgress = 0;
                     movingLeft = true;
                  }
                  break;
               }
               if (keyCode == -4 || keyCode == 54) { // right
                  if (!movingLeft && !movingRight) {
                     moveProgress = 0;
                     movingRight = true;
                  }
                  break;
               }

               // up: put the selected item back among the falling ones
               if (keyCode == -1 || keyCode == 50) {
                  actionPending = false;
                  if (selectedIndex >= 0) {
                     boolean spotFree = false;
                     dropY = 30;
                     int lowerY = dropY;
                     int upperY = dropY - ScreenLayout.iconHeight;
                     int stackTop = catcherY + ScreenLayout.carryOffsetY - caughtCount * ScreenLayout.rowHeight;
                     int dir = 1;
                     // search up and down for a free place above the catcher
                     while (!spotFree && dropY >= 0 && dropY + ScreenLayout.iconHeight < stackTop) {
                        spotFree = true;
                        for (int i = 0; i < itemCount; i++) {
                           if (selectedIndex == i || itemState[i] != 0)
                              continue;
                           if (Math.abs(catcherX - itemX[i]) < ScreenLayout.iconHalfWidth) {
                              int yOffset = itemY[i] - dropY;
                              if (Math.abs(yOffset) < ScreenLayout.iconHeight) {
                                 if (dir < 0 && upperY >= 0) {
                                    upperY = upperY - ScreenLayout.iconHeight + yOffset;
                                    dropY = lowerY;
                                 } else {
                                    lowerY = lowerY + ScreenLayout.iconHeight + yOffset;
                                    dropY = upperY;
                                 }
                                 dir *= -1;
                                 spotFree = false;
                                 break;
                              }
                           }
                        }
                        if (dropY < 0 || dropY + ScreenLayout.iconHeight > stackTop) {
                           spotFree = false;
                           break;
                        }
                     }

                     if (spotFree) {
                        int image = itemImageIndex[selectedIndex];
                        int type = itemType[selectedIndex];
                        int x = itemX[selectedIndex];

                        removeBlock(selectedIndex);
                        chainState = caughtCount - 1;
                        if (chainState < 0)
                           chainState = 0;
                        // The catcher and the remaining caught items rise by rowHeight, and
                        // the item rejoins the falling list at dropY with speed 2.
                        catcherY -= ScreenLayout.rowHeight;
                        // move the caught items with the catcher
                        for (int i = 0; i < itemCount; i++) {
                           if (itemState[i] == 2) {
                              itemY[i] -= ScreenLayout.rowHeight;
                           }
                        }
                        int slot = insertSorted(dropY);
                        itemState[slot] = 0;
                        itemSpeed[slot] = 2;
                        itemY[slot] = dropY;
                        itemImageIndex[slot] = image;
                        itemType[slot] = type;
                        itemX[slot] = x - ScreenLayout.carryOffsetX;
                        frameIndex[slot] = currentFrame;
                        itemCount++;
                     }
                  }
               }
               // down: speeding
               if ((keyCode == -2 || keyCode == 56) && !cellsVanishing && !matchCheckPending) {
                  for (int i = 0; i < itemCount; i++) {
                     if (itemState[i] == 0) {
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
               if (caughtCount == 0)
                  break;

               // freeSlot counts occupied slots in column catcherColumn. Columns fill from slot 0
               // upward and close gaps downward, so this is the first free slot. A full
               // column plays track 4 and keeps the item.
               int freeSlot = 0;
               for (int i = 0; i < ScreenLayout.gridRows; i++) {
                  if (cellType[i][catcherColumn] != 0) {
                     freeSlot++;
                  }
               }
               if (freeSlot >= ScreenLayout.gridRows) {
                  MusicPlayer.requestTrack(4);
                  break;
               }
               if (itemImageIndex[selectedIndex] == 6) {
                  itemImageIndex[selectedIndex] = randomInt(6);
                  imageCycleTimer = 6;
                  nextState = 3;
               }
               cellType[freeSlot][catcherColumn] = itemType[selectedIndex];
               if ((cellType[freeSlot][catcherColumn] == 1) || (cellType[freeSlot][catcherColumn] == 2)) {
                  cellImageIndex[freeSlot][catcherColumn] = itemImageIndex[selectedIndex];
               }

               cellState[freeSlot][catcherColumn] = 5;
               MusicPlayer.requestTrack(14);
               if (removeBlock(selectedIndex)) {
                  catcherY -= ScreenLayout.rowHeight;
               }
               // move the caught items with the catcher
               for (int i = 0; i < itemCount; i++) {
                  if (itemState[i] == 2) {
                     itemY[i] -= ScreenLayout.rowHeight;
                  }
               }
               // While cells are vanishing, the match check is deferred through matchCheckPending.
               // updateBlocks picks it up once the collapse finishes.
               if (cellsVanishing) {
                  matchCheckPending = true;
               } else if (!matchAt(catcherColumn, freeSlot)) {
                  // speeding -------------
                  chainState = caughtCount - 1;
                  int n;
                  if ((n = (occupiedCellCount / ScreenLayout.gridRows)) == 5)
                     n--;
                  if (n > chainState) {
                     chainState = n;
                  }
                  int k = 0;
                  for (int i = 0; i < ScreenLayout.gridRows; i++) {
                     for (int j = 0; j < ScreenLayout.gridCols; j++) {
                        if (cellType[i][j] != 0) {
                           k++;
                        }
                     }
                  }
                  if (k == (ScreenLayout.gridRows * ScreenLayout.gridCols)) { // grid is full
                     nextState = 6;
                     MusicPlayer.requestTrack(18 + optionValues[1]);
                  }
               } else {
                  MusicPlayer.requestTrack(4);
                  animPhase = 25;
               }
               MusicPlayer.requestTrack(14);
               break;

            case 3:
               if (((imageCycleTimer & 1) == 0)) {
                  for (int i = ScreenLayout.gridRows; --i >= 0;) {
                     for (int j = ScreenLayout.gridCols; --j >= 0;) {
                        if (cellType[i][j] == 1) {
                           cellImageIndex[i][j]++;
                           cellImageIndex[i][j] = cellImageIndex[i][j] % 6;
                        }
                     }
                  }
               }
               if (--imageCycleTimer <= 0) {
                  nextState = 2;
               }
               break;

            default:
               break;
         } // switch
      }
   }

   public void spawnBlock() {
      if (cellsVanishing) {
         return;
      }
      if (itemCount < ScreenLayout.maxItems) {
         int i, j, m = 0, n = 0;
         // count the items still waiting above the screen
         for (i = 0; i < ScreenLayout.labelX; i++) {
            for (j = 0; j < itemCount; j++) {

               if (itemX[j] == itemX[i]) {
                  if (itemY[j] <= 0) {
                     n++;
                     break;
                  }
               }
            }
         }
         if (n == ScreenLayout.labelX) {
            if (itemCount > 0) {
               return;
            }
         }
         bonusCounter++;
         // pick a column for the new item
         do {
            m = 0;
            i = randomInt(ScreenLayout.gridCols);
            for (j = 0; j < itemCount; j++) {
               if (itemX[j] == ScreenLayout.gridLeft + (i * ScreenLayout.columnWidth) && itemY[j] < 0) {
                  if (itemState[j] == 0) {
                     m = 1;
                     break;
                  }
               }
            }
         } while (m != 0);
         // Column i maps to x = gridLeft + i * columnWidth. The item starts at -iconHeight, just
         // above the top edge.
         itemX[itemCount] = ScreenLayout.gridLeft + (i * ScreenLayout.columnWidth);
         itemY[itemCount] = -ScreenLayout.iconHeight;
         int image = randomInt(6);
         itemImageIndex[itemCount] = image;
         frameIndex[itemCount] = currentFrame;

         if (frameCounter % (dropDelays[gameMode - 1] * 8) == 0) {
            itemType[itemCount] = 2;

            for (i = 0; i < ScreenLayout.gridRows; i++) {
               for (j = 0; j < ScreenLayout.gridCols; j++) {
                  if (cellType[i][j] == 2) {
                     itemType[itemCount] = 1;
                     break;
                  }
               }
            }
            for (i = 0; i < itemCount; i++) {
               if (itemType[i] == 2) {
                  itemType[itemCount] = 1;
                  break;
               }
            }
         } else {
            itemType[itemCount] = 1;
            i = randomInt(20);
            if (i == 0) {
               itemImageIndex[itemCount] = 6;
            }
         }

         itemState[itemCount] = 0; // fall
         itemSpeed[itemCount] = 2; // increase in the y axis
         itemCount++;
      }
   }

   public void advanceBlocks() {

      for (int i = 0; i < itemCount; i++) {
         // Falling items move only while the grid is idle; missed items keep falling. Each
         // moves by its itemSpeed value every fallInterval ticks.
         if (((itemState[i] == 0) && !cellsVanishing && !matchCheckPending) || itemState[i] == 3) {
            if (frameCounter % ScreenLayout.fallInterval == 0) {
               itemY[i] += itemSpeed[i];
            }
         }
      }
   }

   public boolean removeBlock(int index) {
      int m, k, topY;
      if (index > itemCount || index < 0 || itemCount == 0)
         return false;
      // Removing a caught item also lowers caughtCount, which keeps it in step with the number of
      // items in state 2.
      if (itemState[index] == 2)
         caughtCount--;
      // ------------------------
      for (m = index; m < itemCount - 1; m++) {
         itemX[m] = itemX[m + 1];
         itemY[m] = itemY[m + 1];
         itemImageIndex[m] = itemImageIndex[m + 1];
         frameIndex[m] = frameIndex[m + 1];
         itemType[m] = itemType[m + 1];
         itemState[m] = itemState[m + 1];
         itemSpeed[m] = itemSpeed[m + 1];
      }
      itemCount--;

      // select the highest caught item
      selectedIndex = -1;
      topY = 0;
      for (m = itemCount - 1; m >= 0; m--) {
         if (itemState[m] == 2) {
            selectedIndex = m;
            topY = itemY[m];
            break;
         }
      }
      for (k = itemCount - 1; k >= 0; k--) {
         if (itemState[k] == 2) {
            if (itemY[k] < topY) {
               selectedIndex = k;
               topY = itemY[k];
            }
         }
      }
      return true;
   }

   /**
    * Opens a gap for a new item, assuming the list is ordered by decreasing itemY. The item goes
    * before the first item lying above newY, or at the end when none does. This only moves data:
    * the caller fills slot index and increments itemCount, and the arrays need room for
    * itemCount + 1 items.
    */
   public int insertSorted(int newY) {
      int m;
      int index = itemCount;
      boolean found = false;
      for (m = 0; m < itemCount; m++) {
         if (itemY[m] < newY) {
            found = true;
            index = m;
            break;
         }
      }
      if (!found)
         return index;
      // ------------------------
      m = itemCount;
      // Walks from the end down to index, copying each slot one place up; m trails k, so slot k
      // lands in k + 1.
      for (int k = itemCount - 1; k >= index; k--) {
         itemX[m] = itemX[k];
         itemY[m] = itemY[k];
         itemImageIndex[m] = itemImageIndex[k];
         frameIndex[m] = frameIndex[k];
         itemType[m] = itemType[k];
         itemState[m] = itemState[k];
         itemSpeed[m] = itemSpeed[k];
         m = k;
      }
      for (int j = itemCount; j >= 0; j--) {
         if (itemState[j] == 2) {
            selectedIndex = j;
            break;
         }
      }
      return index;
   }

   public void swapBlocks(int first, int second) {
      int image = itemImageIndex[first];
      int type = itemType[first];
      int x = itemX[first];
      int y = itemY[first];
      int state = itemState[first];
      int speed = itemSpeed[first];
      int frame = frameIndex[first];
      // 1 = 2
      itemState[first] = itemState[second];
      itemSpeed[first] = itemSpeed[second];
      itemY[first] = itemY[second];
      itemImageIndex[first] = itemImageIndex[second];
      itemType[first] = itemType[second];
      itemX[first] = itemX[second];
      frameIndex[first] = frameIndex[second];
      // 2 = old 1
      itemState[second] = state;
      itemSpeed[second] = speed;
      itemY[second] = y;
      itemImageIndex[second] = image;
      itemType[second] = type;
      itemX[second] = x;
      frameIndex[second] = frame;
   }

   public void updateBlocks() {
      int i, j, k, stackTop, n, m;
      i = 0;
      while (i < itemCount) {
         switch (itemState[i]) {
            case 0:
               // stackTop is the top of the caught stack, and each caught item raises it by
               // rowHeight. A falling item is caught when its bottom edge reaches stackTop while it
               // is within iconHalfWidth of the catcher and fewer than maxCaught items are held.
               stackTop = catcherY + ScreenLayout.carryOffsetY - caughtCount * ScreenLayout.rowHeight;
               if (itemY[i] + ScreenLayout.iconHeight >= stackTop) { // the item reached the catcher
                  if ((Math.abs(catcherX - itemX[i]) < ScreenLayout.iconHalfWidth)
                        && caughtCount < ScreenLayout.maxCaught) {
                     // catches the item
                     selectedIndex = i;
                     // Caught items are shifted by carryOffsetX; putting one back subtracts
                     // the same amount to restore its column.
                     itemX[i] = catcherX + ScreenLayout.carryOffsetX;
                     itemY[i] = catcherY + ScreenLayout.carryOffsetY - caughtCount * ScreenLayout.rowHeight;
                     frameIndex[i] = 5;
                     itemState[i] = 2; // stays caught
                     caughtCount++;
                     catcherY += ScreenLayout.rowHeight;

                     // move the caught items with the catcher
                     for (m = 0; m < itemCount; m++) {
                        if (itemState[m] == 2) {
                           itemY[m] += ScreenLayout.rowHeight;
                        }
                     }
                     chainState = caughtCount - 1;
                     MusicPlayer.requestTrack(4);
                     // sorting the list
                     for (k = 0; k < itemCount; k++) {
                        n = 0;
                        for (j = k; j < itemCount; j++) {

                           if (itemState[j] == 2) {
                              n = j;
                              break;
                           }
                        }
                        if (n + 1 < itemCount) {
                           for (j = n + 1; j < itemCount; j++) {

                              if (itemState[j] == 2) {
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
                     for (m = itemCount - 1; m >= 0; m--) {
                        if (itemState[m] == 2) {
                           selectedIndex = m;
                           break;
                        }
                     }
                  } else { // the item missed the catcher
                     chainState = 4;
                     animPhase = 25;
                     MusicPlayer.requestTrack(10);
                     itemState[i] = 3; // vanishing item
                  }
               }
               break;
            case 1:
               itemState[i] = 0;
               itemSpeed[i] = 2;
               itemY[i] = dropY;
               break;
            case 2:
               itemSpeed[i] = 0; // no vertical displacement
               break;
            case 3:
               if ((itemY[i] + ScreenLayout.iconHeight) > ScreenLayout.screenHeight) {
                  itemState[i] = 4;
               }
               itemSpeed[i] = 10;
               break;
            case 4:
               removeBlock(i);
               dropsLeft--;
               if (dropsLeft == 0) {
                  catchScore = roundStartScore;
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
         if (frameCounter % 3 == 0 && itemState[i] != 2 && !cellsVanishing && !matchCheckPending) {
            frameIndex[i]++;
            if (frameIndex[i] == 6) {
               frameIndex[i] = 0;
            }
            currentFrame = frameIndex[i];
         }
         i++;
      }

      n = 0;
      occupiedCellCount = 0;
      for (k = 0; k < ScreenLayout.gridRows; k++) {
         for (j = 0; j < ScreenLayout.gridCols; j++) {
            switch (cellState[k][j]) {
               // A vanishing cell blocks moves and counts up for seven ticks (cellAge 0 to
               // 6) before it collapses.
               case 6:
                  cellsVanishing = true;
                  canMove = false;
                  cellAge[k][j]++;
                  if (cellAge[k][j] > 6) {
                     cellState[k][j] = 7;
                     cellAge[k][j] = 0;
                  }
                  break;
               case 7:
                  cellAge[k][j] = 0;
                  m = k;
                  while (true) {
                     if ((m + 1) < ScreenLayout.gridRows) {
                        if (cellType[m + 1][j] != 0) {
                           cellType[m][j] = cellType[m + 1][j];
                           cellState[m][j] = cellState[m + 1][j];
                           cellImageIndex[m][j] = cellImageIndex[m + 1][j];
                        } else {
                           break;
                        }
                     } else {
                        break;
                     }
                     m++;
                     n = 1;
                  }
                  cellType[m][j] = 0;
                  cellImageIndex[m][j] = -1;
                  cellState[m][j] = 4;
                  canMove = true;
                  cellsVanishing = false;
                  break;
               default:
                  break;
            }

            // *********************
            if (cellType[k][j] == 2 && frameCounter % 10 == 0) {
               cellImageIndex[k][j]++;
               if (cellImageIndex[k][j] >= 6) {
                  cellImageIndex[k][j] = 0;
               }
            }

            // *********************
            if (cellType[k][j] != 0) {
               occupiedCellCount++;
            }
         }
      }

      // check the grid for new matches; a vanishing cell (state 6) was scored with its line
      if ((n != 0) || (matchCheckPending && !cellsVanishing)) {
         matchCheckPending = false;
         canMove = false;
         n = 0;
         for (k = 0; k < ScreenLayout.gridCols; k++) {
            for (j = 0; j < ScreenLayout.gridRows; j++) {
               if (cellState[j][k] != 6 && matchAt(k, j)) {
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

   // Cell flag 1 is a normal piece, flag 2 matches any color.
   public boolean matchAt(int col, int row) {
      int vCount = 0;
      int lastRow = row;
      int firstRow = row;
      boolean matched = false;
      boolean vHasColor = true;
      try {
         // Vertical line
         boolean vRetry = false;
         int colorValue = cellImageIndex[row][col];
         if (cellType[row][col] == 2) {
            if (row > 0 && (cellType[row - 1][col] == 1 || cellType[row - 1][col] == 2)) {
               if (row < ScreenLayout.gridRows - 1) {
                  vRetry = true;
               }
               colorValue = cellImageIndex[row - 1][col];
            } else if (cellType[row + 1][col] != 1 && cellType[row + 1][col] != 2) {
               vHasColor = false;
            } else {
               colorValue = cellImageIndex[row + 1][col];
            }
         }
         if (vHasColor) {
            for (int i = row + 1; i < ScreenLayout.gridRows && (cellImageIndex[i][col] == colorValue && cellType[i][col] == 1 || cellType[i][col] == 2); i++) {
               vCount++;
               lastRow = i;
            }
            for (int i = row; i >= 0 && (cellImageIndex[i][col] == colorValue && cellType[i][col] == 1 || cellType[i][col] == 2); i--) {
               vCount++;
               firstRow = i;
            }
            if (cellType[row][col] == 2 && vCount < 3 && vRetry) {
               vCount = 0;
               int otherColor = cellImageIndex[row + 1][col];
               for (int i = row + 1; i < ScreenLayout.gridRows && (cellImageIndex[i][col] == otherColor && cellType[i][col] == 1 || cellType[i][col] == 2); i++) {
                  vCount++;
                  lastRow = i;
               }
               for (int i = row; i >= 0 && (cellImageIndex[i][col] == otherColor && cellType[i][col] == 1 || cellType[i][col] == 2); i--) {
                  vCount++;
                  firstRow = i;
               }
            }
            if (vCount >= 3) {
               scoreColumn = col;
               scoreRow = lastRow + 1;
               for (int i = lastRow; i >= firstRow; i--) {
                  cellState[i][col] = 6;
                  cellAge[i][col] = 0;
               }
               // A vertical run of exactly 3 scores 100, a run as long as ScreenLayout.gridRows
               // scores 500, and any other length scores 1000.
               if (vCount == 3)
                  matchPoints = 100;
               else if (vCount == ScreenLayout.gridRows)
                  matchPoints = 500;
               else
                  matchPoints = 1000;
               if (gameMode == 4)
                  verticalLineMade = true;
               popupTimer = 10;
               // Each completed line adds to popupPoints and catchScore, but overwrites
               // matchPoints, comboCount and chainState, so after several lines only the last
               // one's values remain.
               popupPoints += matchPoints;
               comboCount = vCount - 3 + 1;
               catchScore += matchPoints;
               if (gameMode != 2 && gameMode != 3) {
                  chainState = 0;
                  clearedCount += comboCount;
               } else {
                  chainState = 1;
               }
               matched = true;
            }
         }

         // Horizontal line
         int hCount = 0;
         boolean hRetry = false;
         boolean hHasColor = true;
         int hColor = cellImageIndex[row][col];
         if (cellType[row][col] == 2) {
            if (col + 1 < ScreenLayout.gridCols && (cellType[row][col + 1] == 1 || cellType[row][col + 1] == 2)) {
               if (col > 0) {
                  hRetry = true;
               }
               hColor = cellImageIndex[row][col + 1];
            } else if (col > 0 && (cellType[row][col - 1] == 1 || cellType[row][col - 1] == 2)) {
               hColor = cellImageIndex[row][col - 1];
            } else {
               hHasColor = false;
            }
         }
         int firstCol = col;
         int lastCol = col;
         if (hHasColor) {
            for (int i = col; i >= 0 && (cellImageIndex[row][i] == hColor && cellType[row][i] == 1 || cellType[row][i] == 2); i--) {
               hCount++;
               firstCol = i;
            }
            for (int i = col + 1; i < ScreenLayout.gridCols && (cellImageIndex[row][i] == hColor && cellType[row][i] == 1 || cellType[row][i] == 2); i++) {
               hCount++;
               lastCol = i;
            }
            // With pieces on both sides and another color on the left, a run in the right
            // neighbor's color is scored here, then the row is recounted in the left neighbor's
            // color and may score again below.
            if (cellType[row][col] == 2 && hRetry && cellImageIndex[row][col - 1] != hColor) {
               if (hCount >= 3) {
                  scoreColumn = firstCol + 1;
                  scoreRow = row;
                  for (int i = firstCol; i <= lastCol; i++) {
                     cellState[row][i] = 6;
                     cellAge[row][i] = 0;
                  }
                  if (hCount == 3)
                     matchPoints = 500;
                  else if (hCount == ScreenLayout.gridCols)
                     matchPoints = 5000;
                  else
                     matchPoints = 2500;
                  if (gameMode == 4)
                     horizontalLineMade = true;
                  comboCount = hCount - 3 + 1;
                  catchScore += matchPoints;
                  popupTimer = 10;
                  popupPoints += matchPoints;
                  if (gameMode != 1 && gameMode != 2) {
                     chainState = 0;
                     clearedCount += comboCount;
                  } else {
                     chainState = 1;
                  }
                  matched = true;
               }
               hCount = 0;
               firstCol = col;
               lastCol = col;
               int otherColor = cellImageIndex[row][col - 1];
               for (int i = col; i >= 0 && (cellImageIndex[row][i] == otherColor && cellType[row][i] == 1 || cellType[row][i] == 2); i--) {
                  hCount++;
                  firstCol = i;
               }
               for (int i = col + 1; i < ScreenLayout.gridCols
                     && (cellImageIndex[row][i] == otherColor && cellType[row][i] == 1 || cellType[row][i] == 2); i++) {
                  hCount++;
                  lastCol = i;
               }
            }
            // scoreColumn is one past the leftmost cell. Horizontal runs score 500 for 3, 5000
            // for a full row and 2500 otherwise.
            if (hCount >= 3) {
               scoreColumn = firstCol + 1;
               scoreRow = row;
               for (int i = firstCol; i <= lastCol; i++) {
                  cellState[row][i] = 6;
                  cellAge[row][i] = 0;
               }
               if (hCount == 3)
                  matchPoints = 500;
               else if (hCount == ScreenLayout.gridCols)
                  matchPoints = 5000;
               else
                  matchPoints = 2500;
               if (gameMode == 4)
                  horizontalLineMade = true;
               comboCount = hCount - 3 + 1;
               catchScore += matchPoints;
               popupTimer = 10;
               popupPoints += matchPoints;
               if (gameMode != 1 && gameMode != 2) {
                  chainState = 0;
                  clearedCount += comboCount;
               } else {
                  chainState = 1;
               }
               matched = true;
            }
         }

         // Diagonal line, top-left to bottom-right
         int dCount = 0;
         boolean dRetry = false;
         boolean dHasColor = true;
         int dColor = cellImageIndex[row][col];
         if (cellType[row][col] == 2) {
            if (col + 1 < ScreenLayout.gridCols && row + 1 < ScreenLayout.gridRows && (cellType[row + 1][col + 1] == 1 || cellType[row + 1][col + 1] == 2)) {
               if (col > 0 && row > 0) {
                  dRetry = true;
               }
               dColor = cellImageIndex[row + 1][col + 1];
            } else if (col > 0 && row > 0 && (cellType[row - 1][col - 1] == 1 || cellType[row - 1][col - 1] == 2)) {
               dColor = cellImageIndex[row - 1][col - 1];
            } else {
               dHasColor = false;
            }
         }
         if (dHasColor) {
            int dFirstCol = col;
            int dLastCol = col;
            int dFirstRow = row;
            int dLastRow = row;
            for (int j = row, i = col; j >= 0 && i >= 0
                  && (cellImageIndex[j][i] == dColor && cellType[j][i] == 1 || cellType[j][i] == 2); j--, i--) {
               dCount++;
               dFirstCol = i;
               dFirstRow = j;
            }
            for (int j = row + 1, i = col + 1; j < ScreenLayout.gridRows && i < ScreenLayout.gridCols
                  && (cellImageIndex[j][i] == dColor && cellType[j][i] == 1 || cellType[j][i] == 2); j++, i++) {
               dCount++;
               dLastCol = i;
               dLastRow = j;
            }
            if (cellType[row][col] == 2 && dCount < 3 && dRetry) {
               if (dCount >= 3) {
                  scoreColumn = dFirstCol + 1;
                  scoreRow = row;
                  for (int i = dFirstCol; i <= dLastCol; i++) {
                     cellState[row][i] = 6;
                     cellAge[row][i] = 0;
                  }
                  if (dCount == 3)
                     matchPoints = 1000;
                  else if (dCount == ScreenLayout.gridCols)
                     matchPoints = 7500;
                  else
                     matchPoints = 5000;
                  if (gameMode == 4)
                     diagonalLineMade = true;
                  comboCount = dCount - 3 + 1;
                  catchScore += matchPoints;
                  popupTimer = 10;
                  popupPoints += matchPoints;
                  if (gameMode != 1 && gameMode != 2) {
                     chainState = 0;
                     clearedCount += comboCount;
                  } else {
                     chainState = 1;
                  }
                  matched = true;
               }
               dFirstCol = col;
               dLastCol = col;
               dCount = 0;
               int otherColor = cellImageIndex[row - 1][col - 1];
               for (int j = row, i = col; j >= 0 && i >= 0
                     && (cellImageIndex[j][i] == otherColor && cellType[j][i] == 1 || cellType[j][i] == 2); j--, i--) {
                  dCount++;
                  dFirstCol = i;
                  dFirstRow = j;
               }
               for (int j = row + 1, i = col + 1; j < ScreenLayout.gridRows && i < ScreenLayout.gridCols
                     && (cellImageIndex[j][i] == otherColor && cellType[j][i] == 1 || cellType[j][i] == 2); j++, i++) {
                  dCount++;
                  dLastCol = i;
                  dLastRow = j;
               }
            }
            // scoreColumn and scoreRow are one past the upper-left end of the run.
            if (dCount >= 3) {
               scoreColumn = dFirstCol + 1;
               scoreRow = dFirstRow + 1;
               for (int j = dFirstRow, i = dFirstCol; j <= dLastRow && i <= dLastCol; j++, i++) {
                  cellState[j][i] = 6;
                  cellAge[j][i] = 0;
               }
               if (dCount == 3)
                  matchPoints = 1000;
               else if (dCount == ScreenLayout.gridCols)
                  matchPoints = 7500;
               else
                  matchPoints = 5000;
               if (gameMode == 4)
                  diagonalLineMade = true;
               comboCount = dCount - 3 + 1;
               catchScore += matchPoints;
               popupTimer = 10;
               popupPoints += matchPoints;
               if (gameMode != 1 && gameMode != 3) {
                  chainState = 0;
                  clearedCount += comboCount;
               } else {
                  chainState = 1;
               }
               matched = true;
            }
         }

         // Diagonal line, bottom-left to top-right
         int aCount = 0;
         boolean aHasColor = true;
         int aColor = cellImageIndex[row][col];
         if (cellType[row][col] == 2) {
            if (col > 0 && row < ScreenLayout.gridRows - 1 && (cellType[row + 1][col - 1] == 1 || cellType[row + 1][col - 1] == 2)) {
               aColor = cellImageIndex[row + 1][col - 1];
            } else if (row > 0 && col < ScreenLayout.gridCols - 1 && (cellType[row - 1][col + 1] == 1 || cellType[row - 1][col + 1] == 2)) {
               aColor = cellImageIndex[row - 1][col + 1];
            } else {
               aHasColor = false;
            }
         }
         if (aHasColor) {
            int aFirstCol = col;
            int aLastCol = col;
            int aBottomRow = row;
            int aTopRow = row;
            for (int j = row, i = col; j >= 0 && i < ScreenLayout.gridCols
                  && (cellImageIndex[j][i] == aColor && cellType[j][i] == 1 || cellType[j][i] == 2); j--, i++) {
               aCount++;
               aLastCol = i;
               aTopRow = j;
            }
            for (int j = row + 1, i = col - 1; j < ScreenLayout.gridRows && i >= 0
                  && (cellImageIndex[j][i] == aColor && cellType[j][i] == 1 || cellType[j][i] == 2); j++, i--) {
               aCount++;
               aFirstCol = i;
               aBottomRow = j;
            }
            if (cellType[row][col] == 2 && col + 1 < ScreenLayout.gridCols && row - 1 >= 0 && aCount < 3) {
               if (aCount >= 3) {
                  scoreColumn = aFirstCol + 1;
                  scoreRow = row;
                  for (int i = aFirstCol; i <= aLastCol; i++) {
                     cellState[row][i] = 6;
                     cellAge[row][i] = 0;
                  }
                  if (aCount == 3)
                     matchPoints = 1000;
                  else if (aCount == ScreenLayout.gridCols)
                     matchPoints = 7500;
                  else
                     matchPoints = 5000;
                  if (gameMode == 4)
                     diagonalLineMade = true;
                  comboCount = aCount - 3 + 1;
                  catchScore += matchPoints;
                  popupTimer = 10;
                  popupPoints += matchPoints;
                  if (gameMode != 1 && gameMode != 2) {
                     chainState = 0;
                     clearedCount += comboCount;
                  } else {
                     chainState = 1;
                  }
                  matched = true;
               }
               aCount = 0;
               int otherColor = cellImageIndex[row - 1][col + 1];
               aFirstCol = col;
               aLastCol = col;
               aBottomRow = row;
               aTopRow = row;
               for (int j = row, i = col; j >= 0 && i < ScreenLayout.gridCols
                     && (cellImageIndex[j][i] == otherColor && cellType[j][i] == 1 || cellType[j][i] == 2); j--, i++) {
                  aCount++;
                  aLastCol = i;
                  aTopRow = j;
               }
               for (int j = row + 1, i = col - 1; j < ScreenLayout.gridRows && i >= 0
                     && (cellImageIndex[j][i] == otherColor && cellType[j][i] == 1 || cellType[j][i] == 2); j++, i--) {
                  aCount++;
                  aFirstCol = i;
                  aBottomRow = j;
               }
            }
            if (aCount >= 3) {
               scoreColumn = aFirstCol + 1;
               scoreRow = aBottomRow + 1;
               for (int j = aBottomRow, i = aFirstCol; j >= aTopRow && i <= aLastCol; j--, i++) {
                  cellState[j][i] = 6;
                  cellAge[j][i] = 0;
               }
               if (aCount == 3)
                  matchPoints = 1000;
               else if (aCount == ScreenLayout.gridCols)
                  matchPoints = 7500;
               else
                  matchPoints = 5000;
               if (gameMode == 4)
                  diagonalLineMade = true;
               comboCount = aCount - 3 + 1;
               catchScore += matchPoints;
               popupTimer = 10;
               popupPoints += matchPoints;
               if (gameMode != 1 && gameMode != 3) {
                  chainState = 0;
                  clearedCount += comboCount;
               } else {
                  chainState = 1;
               }
               matched = true;
            }
         }
      } catch (Exception e) {
      }
      return matched;
   }

   /**
    * Empties every item slot and board cell for a new round. catchScore is kept, and
    * roundStartScore records its value at this point.
    */
   public void resetBoard() {
      for (int i = 0; i < ScreenLayout.maxItems; i++) {
         itemX[i] = -1;
         itemY[i] = -1;
         itemImageIndex[i] = -1;
         itemState[i] = -1;
         itemType[i] = -1;
         itemSpeed[i] = 0;
         frameIndex[i] = 0;
      }
      caughtCount = 0;
      itemCount = 0;
      currentFrame = 0;
      for (int r = 0; r < ScreenLayout.gridRows; r++) {
         for (int c = 0; c < ScreenLayout.gridCols; c++) {
            cellImageIndex[r][c] = 0;
            cellState[r][c] = -1;
            cellType[r][c] = 0;
            cellAge[r][c] = 0;
         }
      }
      catcherX = ScreenLayout.catcherStartX;
      catcherY = ScreenLayout.catcherStartY;
      movingLeft = false;
      verticalLineMade = horizontalLineMade = diagonalLineMade = false;
      movingRight = false;
      moveProgress = 0;
      selectedIndex = -1;
      catcherColumn = ScreenLayout.catcherStartColumn;
      comboCount = 0;
      clearedCount = 0;
      // Mode 5 starts stageTarget at 100, every other savedLevel at 5.
      if (gameMode != 5)
         stageTarget = 5;
      else
         stageTarget = 100;
      matchPoints = 0;
      roundStartScore = catchScore;
      dropsLeft = 5;
      bonusCounter = 0;
      chainState = 0;
      animPhase = 0;
      canMove = false;
      cellsVanishing = false;
   }

   // Draws the number centered on x, one digit at a time from the digit strip image.
   public void drawNumber(int number, int x, int y) {
      if (number < 0)
         number = 0;
      int digits = 0;
      int rest = number;
      do {
         rest /= 10;
         digits++;
      } while (rest > 0);
      int drawX = x + (ScreenLayout.digitWidth * digits >> 1);
      do {
         drawX -= ScreenLayout.digitWidth;
         int digit = number % 10;
         graphics.setClip(drawX, y, ScreenLayout.digitWidth, ScreenLayout.digitHeight);
         graphics.drawImage(digitImage,
               drawX - ScreenLayout.digitWidth * digit, y, 0);
         number /= 10;
      } while (number > 0);
   }

   public void loadStrings(String[] outArray, String resourcePath) {
      try {
         if (outArray != null) {
            InputStream inputStream = this.getClass().getResourceAsStream(resourcePath);
            inputStream.skip(3L);
            for (int i = 0; i < outArray.length; i++) {
               // The first length field of each entry is not used
               readLength(inputStream);
               byte[] bytes = new byte[readLength(inputStream)];
               inputStream.read(bytes);
               outArray[i] = new String(bytes, "UTF-8");
               inputStream.skip(2L);
            }
            inputStream.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   // Reads a length stored in one byte, or in two bytes when the first byte has its high bit set.
   public int readLength(InputStream stream) {
      try {
         byte[] data = new byte[1];
         stream.read(data);
         if (data[0] < 0) {
            data[0] &= 0x1F;
            int high = data[0] << 6;
            byte[] next = new byte[1];
            stream.read(next);
            next[0] &= 0x3F;
            return high + next[0];
         } else
            return data[0];
      } catch (IOException e) {
         return 0;
      }
   }
}
