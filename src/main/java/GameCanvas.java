import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.io.IOException;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
   public static MusicPlayer musicPlayer;
   public static int[] effectX = new int[10];
   public static int[] effectY = new int[10];
   public static int[] comboCounts = new int[10];
   /**
    * Two records of 55 bytes, filled in order from gameData.bin by loadResources.
    */
   public static byte[][] gameData = new byte[2][55];
   public static boolean bonusRound;
   public static boolean isCompleted = false;
   public static boolean musicOn = false;
   public static int loadStep = 0;
   public static boolean hasCaptured;
   public static boolean paused3 = false;
   // Key codes: '*', '#', '1', '3'
   public static int[] cheatKeys = {42, 35, 49, 51};
   public static int codeIndex = 0;
   public static int codeValue = 0;
   public static int selectedLevel = 0;
   public static int flashTimer5 = 0;
   public static int[][] actorStates = new int[4][20];
   public static int[][] actorBounds = {{0, 5, 1}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
   public static int bannerOffset = -40;
   public static boolean bannerFlag = false;
   public static int bossPhase = -1;
   public static boolean bonusActive = false;
   public static int bonusStep = -1;
   public static boolean bonusFlag = false;
   public static int bonusCount = 0;
   public static int bonusY2 = 0;
   public static int bonusX = 0;
   public static int barHeight = 0;
   public static int monsterPic = 8;
   public static int[] pendingValues = new int[320];
   public static int[][] cellGrid = new int[ScreenLayout.boardCols][ScreenLayout.boardRows];
   public static boolean paused2;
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
   public static int stepCount = 0;
   public static boolean paused = false;
   public static int frame = 0;
   public static boolean dismissed = false;
   public static boolean cursorHidden = false;
   public static boolean hasSaveFile;
   public static int whiteCount = 0;
   public static int blackCount = 0;
   public static int bestFromX = -1;
   public static int bestFromY = -1;
   public static int aimCol = -1;
   public static int activeSlot = -1;
   public static boolean soundEnabled = true;
   public static boolean helpShown = false;
   public static int cellOffsetX = 16;
   public static Image cellImage;
   public static Image distantImage;
   public static Image backgroundImage2;
   public static Image hiddenImage;
   public static Image backgroundImage3;
   public static int cellSize = 8;
   public static int frameInState = 0;
   public static boolean wasPressed = false;
   public static boolean diagonalBonus = false;
   public static boolean moveLocked = false;
   public static int dragStartX = 0;
   public static int baseSpeed = 0;
   public static int scoreColumn = 0;
   public static int scoreRow = 0;
   public static int[] blockX = new int[ScreenLayout.barLength];
   public static int[] itemY = new int[ScreenLayout.barLength];
   public static int[] frameIndex = new int[ScreenLayout.barLength];
   public static int[] itemImageIndex = new int[ScreenLayout.barLength];
   public static int[] itemType = new int[ScreenLayout.barLength];
   public static int[] angles = new int[ScreenLayout.barLength];
   public static int[] lifetimes = new int[ScreenLayout.barLength];
   public static int blockCount2 = 0;
   public static int fillRow;
   public static int fillColumn;
   public static int flashTimer3;
   public static int[][] cellFrame = new int[ScreenLayout.barPadding][ScreenLayout.barHeight];
   public static int[][] cellFlags = new int[ScreenLayout.barPadding][ScreenLayout.barHeight];
   public static int[][] cellState = new int[ScreenLayout.barPadding][ScreenLayout.barHeight];
   public static Image backImage;
   public static Image[] brickImages = new Image[7];
   public static Image boardImage;
   public static Image fontImage;
   public static Image dustImage;
   public static int backgroundX = ScreenLayout.panelInnerY;
   public static int backgroundY = ScreenLayout.optionX;
   public static boolean levelFlagA = false;
   public static boolean gameOver = false;
   public static int selectedIndex = -1;
   public static int comboTimer = 0;
   public static int gameTimer = 0;
   public static int bottomY = ScreenLayout.barHalf;
   public static int gameMode = 0;
   public static int counterX = 0;
   public static int matchPoints = 0;
   public static int bonusTotal = 0;
   public static int frameCount = 0;
   public static int comboCount = 0;
   public static int clearedCount = 0;
   public static int dropsLeft = 5;
   public static int dropY = 30;
   public static int bonusCounter = 0;
   public static boolean isSelected = false;
   public static int chainState = 0;
   public static int animPhase = 0;
   public static int blockCount3 = 0;
   public static int[][] cellScore = new int[ScreenLayout.barPadding][ScreenLayout.barHeight];
   public static int dropDelay = 0;
   public static int dropRow;
   public static int dropChoice;
   public static int dropCol;
   public static int animFrame;
   public static int currentFrame;
   public static boolean canMove = false;
   public static boolean animating2 = false;
   public static boolean inMenu = false;
   /**
    * Five delay values, the first one higher than the rest.
    */
   public static int[] dropDelays = {40, 35, 35, 35, 30};
   public static Image popupImage;
   public static short[] speedFactors = {585, 512, 683};
   public static boolean canAct = true;
   public static boolean vibrateOn = true;
   public static boolean aborted = false;
   public static boolean isFinished;
   public static int dropCooldown;
   public static int bonusCooldown;
   public static int cellsX;
   public static int countdown;
   public static int centerX;
   public static int centerY;
   public static int comboLevel;
   public static int flashTimer2;
   public static int levelIndex = 0;
   public static int flashTimer = 0;
   public static int frameTracker = 0;
   public static int blinkCounter = 0;
   public static int focusIndex;
   public static int cursorIndex = 0;
   public static int hintIndex = 0;
   public static int flashTimer4 = 0;
   public static int lastHint = 0;
   public static int previousState = -1;
   public static long previousFrameTime;
   public static long elapsedMillis;
   public static long splashStartMillis;
   public static int focusedIndex = -1;
   public static int mode = 0;
   public static int pendingLevel = 0;
   public static int savedRounds = 0;
   public static long bestTimeMs = 0L;
   public static long bestScoreMs = 0L;
   public static long pauseStart = 0L;
   public static int bestLevelReached = 0;
   public static int bufferHead = 0;
   public static long elapsedMs = 0L;
   public static long lastTick = 0L;
   public static long keyStamp = 0L;
   public static int highestLevel = 0;
   public static int bonusPoints = 0;
   public static String[] names = new String[ScreenLayout.lineSpacing];
   public static int[] highScores = new int[ScreenLayout.lineSpacing];
   public int bestScore = 0;
   public int keyTicks;
   public static int lastKey = -1;
   public static int letterStep = 0;
   public static char[] gridChars = new char[ScreenLayout.hoverOffset];
   public static int charIndex = 0;
   /**
    * Instance field, unlike most state here, so each canvas keeps its own copy.
    */
   public int[] letterRanges = {3, 3, 3, 3, 3, 4, 3, 4};
   public static int rankCount;
   public static int tempo;
   public static int fallRateWhole;
   public static int fallRateFrac;
   public static int fallAccumWhole;
   public static int fallAccumFrac;
   public static int bestLevel = 0;
   public static boolean hasChain;
   public static int retryLimit = 5;
   public static int dropLimit;
   public static boolean chainEnabled;
   public static int difficulty = 0;
   public static int countdownLeft = 0;
   public static int pendingClearCount;
   public static int chainCount;
   // floodFill visits a cell once per scan and queues each of its six neighbours that holds 13.
   public static int[] clearX = new int[ScreenLayout.boardCols * ScreenLayout.boardRows * 6];
   public static int[] clearY = new int[ScreenLayout.boardCols * ScreenLayout.boardRows * 6];
   public static boolean hasRecord;
   public static boolean isTouch;
   public static AcornAvalanche host;
   public static String[] messages;
   public static String[] helpLines;
   public static byte[] effectIds = {0, 0, 0, 0};
   public static MenuScreen keys;
   public static boolean hasLoaded = false;
   public static boolean isInitialized = false;
   public static int gameState2;
   public static Image crossImage;
   public static Image blowImage;
   public static Image hitEffectImage;
   public static Image boardImage2;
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
   public static Image boardBackground;
   public static Image boardOverlay;
   public static int textPos = 0;
   public static int[] levelThresholds = {0, 10, 20, 30, 40};
   public static Graphics graphics;
   public static int boardColumn;
   public static int pieceRow;
   public static int recursionDepth;
   public static int currentLevel;
   public static Random random = new Random();
   public long frameStart;
   public static int frameCounter = 0;
   /**
    * The last dimension holds two values per cell; the border marking in loadResources uses only
    * index 0.
    */
   public static int[][][] cellGrid2 = new int[ScreenLayout.boardCols][ScreenLayout.boardRows][2];
   public static int[] blockX2 = new int[320];
   public static int[] blockY = new int[320];
   public static int[] blockColor = new int[320];
   public static int[] moveType = new int[320];
   public static int[] bonusX2 = new int[16];
   public static int[] bonusY = new int[16];
   public static int[] bitTable = {0, 1, 2, 1, 3, 2, 3, 2, 3, 1, 4, 5};
   /**
    * Eleven entries, each a list of one to five value pairs.
    */
   public static int[][][] spawnTable = {{{9, 6}}, {{7, 6}, {11, 6}}, {{9, 6}}, {{9, 4}, {7, 6}, {11, 6}}, {{8, 5}, {10, 7}},
         {{7, 4}, {11, 4}, {9, 6}}, {{7, 6}, {11, 6}}, {{5, 6}, {9, 6}, {13, 6}}, {{9, 6}},
         {{7, 4}, {11, 6}, {5, 6}, {13, 6}}, {{5, 4}, {13, 4}, {9, 6}, {5, 8}, {13, 8}}};
   public static Image backgroundImage;
   public static Image rightCounterImage;
   public static Image bannerImage;
   public static Image digitImage2;
   public static int blockCount;
   public static int firstBlock;
   public static int bonusLevelIndex;
   public static int scenery;
   public static boolean actionPending = false;
   public static int keyCode;
   public static int nextState;
   public static Image acornsImage;
   public static Image backBuffer;
   public static boolean fastDrop;
   public int blocksMoving;
   /**
    * Six offsets where a step within the same row moves x by 2 and a step to the row above or
    * below moves x by 1 and y by 1.
    */
   public static int[][] neighborOffsets = {{-1, -1}, {1, -1}, {-2, 0}, {2, 0}, {-1, 1}, {1, 1}};
   public static int[][] firstCells = new int[3][2];
   public static int matchCount;
   public static int clearedCount2;
   public static int currentType;
   public static int cellCount;
   public static int bonusValue;
   public static int levelTargets;
   public static int bonusTimer;
   public static int choiceLimit;
   public static int defaultRank;
   public static int[][] arrowPositions = new int[6][2];
   public static int currentMap = -1;
   public static int pieceCount;
   public static int[] enemyFrames = new int[10];
   /**
    * The number of offsets in neighborDirs[k] equals pieceSizes[k] (2, 3, 4, 3, 4, 6), so the two
    * tables must change together.
    */
   public static int[][][] neighborDirs = {{{-1, 0}, {1, 0}}, {{0, -1}, {-1, 1}, {1, 1}}, {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}},
         {{0, -2}, {0, 0}, {0, 2}}, {{0, -2}, {-1, 0}, {1, 0}, {0, 2}},
         {{-2, -1}, {0, -1}, {2, -1}, {-2, 1}, {0, 1}, {2, 1}}};
   public static int[] levelCycle = {0, 1, 1, 2, 2, 1, 1};
   /**
    * Must stay the same length and order as neighborDirs.
    */
   public static int[] pieceSizes = {2, 3, 4, 3, 4, 6};
   public static BitmapFont screenLayout;
   public static Font font;
   public static Font smallFont;
   public Sprite bannerSprite;
   public Sprite actorSprite;
   public Sprite butterflySpecies;
   public Sprite boatSprite;
   public Sprite chrysalisSpecies;
   public static Sprite chickenSpecies;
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
   public static int tileSize = 8;
   public static boolean animating = false;
   public static int barWidth = 0;
   public static int keyRepeat = 0;
   public static boolean gameJustStarted = false;
   public static int extraCount = 0;
   public static int gridStep = 8;
   public static Image spriteImage;
   public static boolean selectionActive = false;
   public static boolean confirmShown = false;
   public static boolean saveRequested = false;
   public static int menuOffset = 0;
   /**
    * One entry per save slot, sized from ScreenLayout.slotCount.
    */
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
   public static boolean clearFlag = false;
   public static boolean bonusFlag2 = false;
   public static boolean bonusFlag3 = false;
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
   static public boolean wasPaused = false; // vanish counter of
                                                                        // each grid cell
   static public int nextFrame;

   /**
    * Fields used by the thread are all assigned before start() at the end, so run sees host,
    * gameOverImage and gameState2 already set.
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

      gameState2 = -1;
      this.startTime = System.currentTimeMillis();
      (new Thread(this)).start();
   }

   /**
    * Loads fonts, images, text, gameData and sprites in stages, raising loadStep from 5 to 100 and
    * requesting a repaint after each stage so progress can be drawn while this runs.
    */
   public void loadResources() {
      musicPlayer = new MusicPlayer();
      loadStep = 5;
      this.repaint();

      int i;
      for(i = 0; i < ScreenLayout.hoverOffset; ++i) {
         gridChars[i] = '.';
      }

      for(i = 0; i < 20; ++i) {
         actorStates[0][i] = 0;
      }

      screenLayout = new BitmapFont("/screentype");
      // Proportional bold medium face; smallFont below is the same face at small size.
      font = Font.getFont(64, 1, 0);
      smallFont = Font.getFont(64, 1, 8);

      // Any image that fails to load ends this whole block, so later images, messages, gameData
      // and sprites are skipped and loadStep stops short of 100.
      try {
         crossImage = Image.createImage("/expl.png");
         blowImage = Image.createImage("/coin.png");
         backgroundImage3 = Image.createImage("/I_bg.png");
         cellImage = Image.createImage("/cell.png");
         loadStep = 10;
         this.repaint();
         distantImage = Image.createImage("/distant.png");
         backgroundImage2 = Image.createImage("/selected.png");
         hiddenImage = Image.createImage("/near.png");
         boardImage2 = Image.createImage("/high_score.png");
         hitEffectImage = Image.createImage("/streamer.png");
         acornsImage = Image.createImage("/acorns.png");
         backBuffer = Image.createImage("/bg.png");
         loadStep = 20;
         this.repaint();
         backgroundImage = Image.createImage("/level.png");
         bannerImage = Image.createImage("/score.png");
         rightCounterImage = Image.createImage("/to_advance.png");
         digitImage2 = Image.createImage("/digits.png");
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
         boardBackground = Image.createImage("/emotion.png");
         boardOverlay = Image.createImage("/emotion1.png");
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
         backImage = Image.createImage("/shovel.png");
         boardImage = Image.createImage("/bgPolly.png");
         fontImage = Image.createImage("/fontPolly.png");
         dustImage = Image.createImage("/dust.png");
         loadStep = 70;
         this.repaint();

         // A failure in this inner block is printed, skips the remaining steps up to loadStep 100
         // and still lets the board borders and records setup below run.
         try {
            messages = new String[68];
            loadStrings(messages, "/hlp2.txt");
            loadStep = 80;
            this.repaint();
            // getResourceAsStream returns null when the file is absent, and the read below then
            // throws into the inner catch.
            InputStream resourceAsStream = this.getClass().getResourceAsStream("/gamedata.bin");
            // Order matters: the first block of the stream goes to gameData[0] and the next to
            // gameData[1], 55 bytes each at most.
            resourceAsStream.read(gameData[0]);
            resourceAsStream.read(gameData[1]);
            resourceAsStream.close();
            resourceAsStream = null;
            loadStep = 90;
            this.repaint();
            this.bannerSprite = new Sprite("bird");
            this.actorSprite = new Sprite("leaf");
            this.butterflySpecies = new Sprite("batterfly");
            this.boatSprite = new Sprite("track");
            this.chrysalisSpecies = new Sprite("chrysalis");
            chickenSpecies = new Sprite("chicken");
            // The chicken gets a fixed start position from ScreenLayout; the other sprites keep whatever
            // their constructor gives.
            chickenSpecies.posX = ScreenLayout.trackWidth;
            chickenSpecies.posY = ScreenLayout.trackBottom;
            // Requests collection once all loading is done so the memory freed during loading can
            // be reclaimed.
            System.gc();
            loadStep = 100;
            this.repaint();
         } catch (Exception e) {
            e.printStackTrace();
         }
      } catch (Exception e) {
      }

      // Mark the border cells of the board
      for(i = ScreenLayout.boardCols; --i >= 0; cellGrid2[i][ScreenLayout.boardRows - 1][0] = 15) {
      }

      // Every row gets 15 in the two leftmost and the two rightmost columns, so the side walls are
      // two cells thick, while the loop above marks only the bottom row. Only layer 0 of cellGrid2
      // is written; layer 1 is left as it was.
      for(i = ScreenLayout.boardRows; --i >= 0; cellGrid2[ScreenLayout.boardCols - 1][i][0] = 15) {
         cellGrid2[0][i][0] = 15;
         cellGrid2[1][i][0] = 15;
         cellGrid2[ScreenLayout.boardCols - 2][i][0] = 15;
      }

      keys = new MenuScreen();

      // helpLines is only checked after this call, so the records step must come before the header
      // position is worked out.
      persistRecords(true);
      if (helpLines != null) {
         // Centers helpLines[3] in the screen width, e.g. screen 176 and text 100 wide give
         // headerX 38.
         ScreenLayout.headerX = (ScreenLayout.screenWidth - font.stringWidth(helpLines[3])) / 2;
      }

      // Runs even when helpLines is null, so headerY follows whatever headerX holds; with headerX
      // 38 it is 13.
      ScreenLayout.headerY = ScreenLayout.headerX - 25;
   }

   /**
    * Only the latest key is kept: two presses before the game loop reads keyCode leave just the
    * second one.
    */
   public void keyPressed(int keyCode) {
      actionPending = true;
      GameCanvas.keyCode = keyCode;
   }

   public void keyReleased(int keyCode) {
      // Clears the pending flag whichever key is released, so releasing any key cancels a press
      // that has not been handled yet.
      actionPending = false;
   }


   @Override
   public void paint(Graphics g) {
      if (paused2) {
         return;
      }
      graphics = g;
      // while the main game is finished, the previous screen is painted instead
      int paintState = gameState2;
      // State 14 is an overlay, and cellsX holds the screen beneath it. Screens 10 and 11 are
      // painted here directly, so the switch must not paint them again through case 14.
      if (gameState2 == 14) {
         if (isFinished) {
            paintState = cellsX;
         }
         if (cellsX == 11) {
            paintBoard(g);
         }
         if (cellsX == 10) {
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
      // For any other cellsX, this falls through on purpose, so the game board is drawn under
      // the overlay.
      case 14:
         if (cellsX == 11 || cellsX == 10) {
            break;
         }
      case 4:
      case 5:
      case 6:
      case 7: {
         g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         // vẽ back buffer ra MH
         g.drawImage(backBuffer, 0, 0, 0);
         updateBanner();
         updateBoss();
         updateActors();
         // This draws indices pieceCount-1 down to 0; zero draws nothing. currentMap starts at
         // -1, so it must be a valid map before pieceCount becomes positive.
         int arrowIndex = pieceCount;
         while (--arrowIndex >= 0) {
            int destX = ScreenLayout.titleRight + ScreenLayout.cellHalfWidth * neighborDirs[currentMap][arrowIndex][0] - 5;
            int destY = ScreenLayout.buttonWidth + ScreenLayout.cellHalfHeight * neighborDirs[currentMap][arrowIndex][1];
            g.setClip(destX, destY, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
            // Sprite strips are drawn shifted left inside a one-cell clip. With enemyFrames 2,
            // frame 7 shows, offset by 7 * cellWidth.
            g.drawImage(acornsImage, destX - ScreenLayout.cellWidth * (enemyFrames[arrowIndex] + 5), destY, 0);
         }
         paintCounters(g);
         paintTimer(g);

         g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         g.drawImage(boardImage2, ScreenLayout.trackX, ScreenLayout.trackStep, Graphics.HCENTER | Graphics.TOP);
         drawNumber2(this.bestScore, ScreenLayout.trackX, ScreenLayout.trackHeight);
         // The same Sprite also paints chainState in the overlay, so its index is set
         // before every paint.
         chickenSpecies.frame = levelIndex;
         chickenSpecies.paint();

         // bitTable gives the number of bonus markers for each bonusLevelIndex. bonusLevelIndex must stay
         // in 0..11, and the largest entry, 5, fits the 16 bonus slots.
         arrowIndex = bitTable[bonusLevelIndex];
         g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         while (--arrowIndex >= 0) {
            // Bonus and block x values are stored in half-cell units starting at 2, so an x of
            // 2 lands on boardLeft.
            g.drawImage(bcImage, 1 + ScreenLayout.boardLeft + ScreenLayout.cellHalfWidth * (bonusX2[arrowIndex] - 2) + ScreenLayout.cellQuarterWidth, 1
                  + ScreenLayout.boardBottom + ScreenLayout.cellHeight * bonusY[arrowIndex] + ScreenLayout.cellQuarterHeight, 0);
         }
         if (gameState2 != 5 && gameState2 != 6) {
            // The flash is hidden when chains are enabled at difficulty 2.
            if (flashTimer > 0 && (!chainEnabled || difficulty != 2)) {
               g.setClip(ScreenLayout.buttonY, ScreenLayout.buttonRowY, ScreenLayout.gridSize, ScreenLayout.gridSpan);
               g.drawImage(boardBackground, ScreenLayout.buttonY - ScreenLayout.gridSize * levelIndex, ScreenLayout.buttonRowY, 0);
               g.drawImage(boardOverlay, ScreenLayout.lifeX, ScreenLayout.lifeY, 0);
            }

            // A value of -1 means there is no blow sprite. Only scenery 5 sets it, and it is
            // drawn after the blocks so it stays on top.
            int blowX = -1;
            int blowY = -1;
            if (nextState == 9 || nextState == 10 || nextState == 11 || nextState == 12 || nextState == 13) {
               int x = ScreenLayout.cellHalfWidth * (boardColumn - 1) + ScreenLayout.boardLeft - ScreenLayout.ballRadius;
               int y = ScreenLayout.cellHeight * (pieceRow - 1) + ScreenLayout.boardBottom;
               if (hasRecord) {
                  g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                  int yy = frameCounter;
                  if (nextState == 10) {
                     // State 10 plays the foxy frames in reverse: frameCounter 2 becomes 9,
                     // which shows the badge. Values below 3 show the pf image, 3..5 the
                     // foxy image, and 6 or more add the badge.
                     yy = 11 - yy;
                  }
                  if (yy < 3) {
                     g.drawImage(foxyPfImage, x + ScreenLayout.scrollOffset, ScreenLayout.scrollStep, 0);
                  } else {
                     g.drawImage(foxyImage, x + ScreenLayout.scrollMin, ScreenLayout.direction, 0);
                     if (yy >= 6) {
                        g.drawImage(badgeImage, x + ScreenLayout.zeroOffset, ScreenLayout.tileWidthHalf, 0);
                     }
                  }
               }
               // States 9..11 draw only foxy. States 12 and 13 also draw the moving piece.
               if (nextState != 9 && nextState != 10 && nextState != 11) {
                  if (nextState == 12) {
                     y += fallAccumWhole;
                     // Score modes 3, 4 and 5 fall at twice the accumulated distance.
                     if (scenery == 4 || scenery == 5 || scenery == 3) {
                        y += fallAccumWhole;
                     }
                  } else {
                     // State 13 bobs the piece through 0..3 quarter cells.
                     y += ScreenLayout.cellQuarterHeight * (frameCounter & 3);
                  }
                  switch (scenery) {
                  case 0:
                     x += 2;
                     y += 2;
                     g.setClip(x, y, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                     g.drawImage(acornsImage, x - ScreenLayout.cellWidth * countdown, y, 0);
                     break;
                  case 4:
                     g.setClip(x, y, ScreenLayout.bubbleSize, ScreenLayout.ballSize);
                     g.drawImage(hitEffectImage, x - ScreenLayout.bubbleSize * 6, y, 0);
                     break;
                  case 5:
                     blowX = x + 2;
                     blowY = y - 3;
                     break;
                  default:
                     g.setClip(x, y, ScreenLayout.bubbleSize, ScreenLayout.ballSize);
                     // The shift applies to (scenery - 1). Modes 1..3 alternate between
                     // frame pairs 0-1, 2-3 and 4-5 by frameCounter parity, so scenery 3
                     // on an odd tick uses frame 5. Mode 4 uses the fixed frame 6 above.
                     g.drawImage(hitEffectImage, x - ScreenLayout.bubbleSize * ((scenery - 1 << 1) + (frameCounter & 1)), y, 0);
                     break;
                  }
               }
            }

            int i = 0;
            // This guard is needed because both block loops are do-while and would otherwise
            // touch slot 0 when blockCount is 0.
            if (blockCount > 0) {
               do {
                  int type = moveType[i];
                  int x = ScreenLayout.boardLeft + ScreenLayout.cellHalfWidth * (blockX2[i] - 2);
                  int y = ScreenLayout.boardBottom + ScreenLayout.cellHeight * blockY[i];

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
                  // In state 2, moving blocks shake by type. Types 3 and 4 only shift
                  // sideways by half steps, odd types shift the other way, and zoomIndex
                  // picks the sprite row.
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
                     // Each sprite row holds six colours. With zoomIndex 1 and colour 3,
                     // the frame is 8. Colours above 6 use one-frame images instead, and
                     // colour 13 uses the baseball image.
                     int frame = 6 * zoomIndex + blockColor[i] - 1;
                     if (blockColor[i] > 6) {
                        imgToDraw = altSpriteSheet;
                        if (blockColor[i] == 13) {
                           imgToDraw = baseballImage;
                        }
                        frame = 0;
                     }
                     // Settled blocks showing a row-1 frame (6..11) flash while their
                     // cellGrid2 counter is positive: odd counts add 18 frames. Painting
                     // decrements the counter every third frameCounter tick, so how long
                     // the flash lasts depends on how often paint runs.
                     if (i < firstBlock && frame > 5 && frame < 12 && cellGrid2[blockX2[i]][blockY[i]][1] > 0) {
                        frame += (cellGrid2[blockX2[i]][blockY[i]][1] & 1) * 18;
                        if (frameCounter % 3 == 0) {
                           cellGrid2[blockX2[i]][blockY[i]][1]--;
                        }
                     }
                     g.drawImage(imgToDraw, x - ScreenLayout.cellWidth * frame, y, 0);
                  }
                  // In state 16, frame 11 is drawn one pixel taller than the sticker, so a
                  // one-pixel line of it shows below the growing bar. A negative sticker
                  // colour uses frame 30.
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
                        g.drawImage(imgToDraw, x - ScreenLayout.cellWidth * (11 + (cellGrid2[blockX2[i]][blockY[i]][1] & 1) * 18), y, 0);
                        g.setClip(x, y, ScreenLayout.cellWidth, barHeight);
                        g.drawImage(imgToDraw, x - ScreenLayout.cellWidth * stickerFrame, y, 0);
                     }
                  }
                  i++;
               } while (i < blockCount);

               // Crosses are drawn in a second pass so that, being larger than a cell and
               // offset by 5, they overlap neighbouring blocks already drawn.
               i = 0;
               do {
                  if (blockColor[i] < 0) {
                     int x = ScreenLayout.boardLeft + ScreenLayout.cellHalfWidth * (blockX2[i] - 2) - 5;
                     int y = ScreenLayout.boardBottom + ScreenLayout.cellHeight * blockY[i] - 5;
                     g.setClip(x, y, ScreenLayout.thumbSize, ScreenLayout.thumbHeight);
                     int fx = 35;
                     if (nextState != 13) {
                        fx += animTick;
                     }
                     g.drawImage(crossImage, x - ScreenLayout.thumbSize * (fx - 35), y, 0);
                  }
                  i++;
               } while (i < blockCount);
            }

            if (blinkCounter > 0) {
               int x = ScreenLayout.cellHalfWidth * (blockX2[focusIndex] - 2) + ScreenLayout.boardLeft;
               int y = ScreenLayout.cellHeight * blockY[focusIndex] + ScreenLayout.boardBottom;
               g.setClip(x, y, ScreenLayout.frameRight, ScreenLayout.cursorY);
               // When bit 1 is clear, the image shifts left so the second half of the popup
               // shows in the clip.
               if ((blinkCounter & 2) == 0) {
                  x -= ScreenLayout.frameRight;
               }
               g.drawImage(popupImage, x, y, 0);
            }

            if (flashTimer2 > 0 && comboLevel > 1) {
               g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
               // The combo text rises as flashTimer2 counts down, and only from x2 upward.
               int drawY = centerY + flashTimer2 - 30;
               String comboStr = 'x' + String.valueOf(comboLevel);
               g.setFont(smallFont);
               g.setColor(0xffff00);
               // Yellow, then red one pixel down and right, gives the two-tone text used
               // throughout.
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
                  int soffset = comboCounts[index];
                  if (comboCounts[index] != 0) {
                     // Effect positions are kept in the low byte, 0..255. A zero
                     // comboCounts entry marks a free slot.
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
               // cellSize works as an 8-step countdown for the blow sprite, one step per
               // paint: values 8..5 show the first frame and 4..1 the second, then it resets
               // to 8.
               if (cellSize > 4) {
                  g.drawImage(blowImage, blowX, blowY, 0);
                  cellSize--;
               } else {
                  g.drawImage(blowImage, blowX - ScreenLayout.shotWidth, blowY, 0);
                  cellSize--;
               }
               if (cellSize <= 0) {
                  cellSize = 8;
               }
            }

            if (isTouch) {
               boolean plainFont = false;
               String title = messages[27].concat(String.valueOf(currentLevel));
               int firstLine = 28;
               int lineCount = 3;
               int lineHeight = screenLayout.imageHeight;
               if (plainFont) {
                  int textY = ScreenLayout.cursorHeight;
                  g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                  g.setFont(font);
                  g.setColor(0xFFDF00);
                  g.drawString(title, ScreenLayout.cursorEnd, textY, Graphics.HCENTER | Graphics.TOP);
                  g.setColor(0xFF1000);
                  g.drawString(title, ScreenLayout.cursorEnd + 1, textY + 1, Graphics.HCENTER | Graphics.TOP);
                  int lineY = textY + (3 * lineHeight >> 1);
                  int line = 0;
                  do {
                     String text = messages[firstLine + line];
                     g.setColor(0xFFDF00);
                     g.drawString(text, ScreenLayout.cursorEnd, lineY, Graphics.HCENTER | Graphics.TOP);
                     g.setColor(0xFF1000);
                     g.drawString(text, ScreenLayout.cursorEnd + 1, lineY + 1, Graphics.HCENTER | Graphics.TOP);
                     lineY += lineHeight;
                  } while (++line < lineCount);
               } else {
                  g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                  int lineStep = 25;
                  // This centres the text: a width of 60 gives drawX = messageX - 30.
                  screenLayout.drawX = ScreenLayout.cursorEnd - (screenLayout.measureString(title) >> 1);
                  screenLayout.drawY = ScreenLayout.cursorHeight;
                  screenLayout.drawString(title);
                  // 3 * 25 >> 1 = 37 pixels, leaving a gap of one and a half lines after the
                  // title.
                  screenLayout.drawY += 3 * lineStep >> 1;
                  int line = 0;
                  do {
                     String text = messages[firstLine + line];
                     // Only the first line carries the bonus value.
                     if (line == 0) {
                        text = text.concat(String.valueOf(bonusValue));
                     }
                     screenLayout.drawX = ScreenLayout.cursorEnd - (screenLayout.measureString(text) >> 1);
                     screenLayout.drawString(text);
                     screenLayout.drawY += lineStep;
                  } while (++line < lineCount);
               }
            }
         } else {
            int lineHeight = screenLayout.imageHeight;
            String title = "";
            int firstLine = 0;
            int lineCount = 0;
            boolean plainFont = false;
            switch (gameState2) {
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
               int textY = ScreenLayout.cursorHeight;
               if (gameState2 == 5 || gameState2 == 6) {
                  textY = ScreenLayout.labelBaselineY;
               }
               g.setFont(font);
               g.setColor(0xFFDF00);
               g.drawString(title, ScreenLayout.cursorEnd, textY, Graphics.HCENTER | Graphics.TOP);
               g.setColor(0xFF1000);
               g.drawString(title, ScreenLayout.cursorEnd + 1, textY + 1, Graphics.HCENTER | Graphics.TOP);
               int lineStep = 20;
               int lineY = textY + lineStep;
               int line = 0;
               do {
                  String text = messages[firstLine + line];
                  g.setColor(0xFFDF00);
                  g.drawString(text, ScreenLayout.cursorEnd, lineY, Graphics.HCENTER | Graphics.TOP);
                  g.setColor(0xFF1000);
                  g.drawString(text, ScreenLayout.cursorEnd + 1, lineY + 1, Graphics.HCENTER | Graphics.TOP);
                  lineY += lineStep;
               } while (++line < lineCount);
            } else {
               screenLayout.drawX = ScreenLayout.cursorEnd - (screenLayout.measureString(title) >> 1);
               screenLayout.drawY = ScreenLayout.cursorHeight;
               screenLayout.drawString(title);
               screenLayout.drawY += 3 * lineHeight >> 1;
               int line = 0;
               do {
                  String text = messages[firstLine + line];
                  if (line == 0) {
                     text = text.concat(String.valueOf(bonusValue));
                  }
                  screenLayout.drawX = ScreenLayout.cursorEnd - (screenLayout.measureString(text) >> 1);
                  screenLayout.drawString(text);
                  screenLayout.drawY += lineHeight;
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
         paintHelp(g);
         break;
      default:
         break;
      }

      // Two brown outlines at insets 0 and 2 with a yellow one at inset 1 make a three-line
      // border.
      if (gameState2 == 14) {
         g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         g.setColor(0x66A0D2);
         g.fillRoundRect(ScreenLayout.pad, ScreenLayout.padTop, ScreenLayout.frameWidth, ScreenLayout.frameHeight, 8, 8);

         g.setColor(0x68521C);
         g.drawRoundRect(ScreenLayout.pad, ScreenLayout.padTop, ScreenLayout.frameWidth, ScreenLayout.frameHeight, 8, 8);
         g.drawRoundRect(ScreenLayout.pad + 2, ScreenLayout.padTop + 2, ScreenLayout.frameWidth - 4, ScreenLayout.frameHeight - 4, 8, 8);

         g.setColor(0xF0EE02);
         g.drawRoundRect(ScreenLayout.pad + 1, ScreenLayout.padTop + 1, ScreenLayout.frameWidth - 2, ScreenLayout.frameHeight - 2, 8, 8);

         g.drawImage(frameImage, ScreenLayout.frameBottom, ScreenLayout.progressX, 0);
         if (cellsX != 7) {
            chickenSpecies.frame = chainState;
            chickenSpecies.paint();
         }
         // isFinished lasts for one paint only. Later paints take the case 14 path again.
         isFinished = false;
      }

      if (gameState2 == 14) {
         g.setColor(0x66A0D2);
         g.fillRect(ScreenLayout.innerLeft, ScreenLayout.innerTop, ScreenLayout.innerWidth + 8, ScreenLayout.innerHeight);
         g.setColor(0x66A0D2);
         g.fillRect(ScreenLayout.pad + ScreenLayout.frameWidth / 2 - 5, ScreenLayout.padTop + 5, 10, 10);
         // Soft keys go last so they sit on top of the overlay.
         keys.paint(g);
         return;
      }
   }

   // Rendering: draws background, board tiles, pointer and overlays
   private void render(Graphics graphics) {

                  int y, q, x, z;
                  int frameShift, sheetX1, sheetX2;

                  // Local alias for the sprite sheet that every windowed frame below draws
                  // from.
                  Image tm = acornsImage;

                  graphics.setFont(smallFont);

                  // The background takes boardOffsetY like every board cell, so it moves
                  // with the board. It is drawn first because everything after paints over
                  // it.
                  graphics.drawImage(backgroundImage3, -42 + boardOffsetY, 0, Graphics.TOP | Graphics.LEFT);

                  // whiteCount number
                  graphics.setColor(0, 127, 0);
                  drawNumber(whiteCount, ScreenLayout.buttonHeight, ScreenLayout.menuGap);

                  // blackCount number, shifted left when it has two digits
                  graphics.setColor(127, 0, 127);
                  z = 0;
                  // Counts of 10 or more start 7 pixels further left. Values of 100 and
                  // above get the same single 7-pixel shift.
                  if (blackCount >=10)
                     z = 7;
                  drawNumber(blackCount, ScreenLayout.rightMargin - z, ScreenLayout.countX);

                  // Two fixed frames from the sprite sheet
                  graphics.setClip(ScreenLayout.countY, ScreenLayout.dotSize, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                  graphics.drawImage(tm, ScreenLayout.leftWall + ScreenLayout.countY, ScreenLayout.dotSize, Graphics.TOP | Graphics.LEFT);
                  graphics.setClip(ScreenLayout.wallRight, ScreenLayout.borderWidth, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                  graphics.drawImage(tm, ScreenLayout.rightWall + ScreenLayout.wallRight, ScreenLayout.borderWidth, Graphics.TOP | Graphics.LEFT);
                  // The full-screen clip is restored here because the -4 cells below are
                  // drawn without setting a clip of their own. Otherwise they would be
                  // confined to the last sheet window.
                  graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);

                  // Cells marked -4
                  for (x = 0; x < ScreenLayout.scoreX; x++) {
                        for (y = 0; y < ScreenLayout.scoreY; y++) {
                              // Isometric placement. Column minus row sets the
                              // horizontal step, and column plus row sets a half step
                              // down. Example with pointerOffset 8: x=2 and y=1 land
                              // (2-1)*8 = 8 pixels right and (2+1)*8/2 = 12 pixels down
                              // from the board origin. The product is formed before
                              // halving, so only an odd product loses its last half
                              // pixel.
                              if (board[y][x] == -4) graphics.drawImage(cellImage, (x - y) * ScreenLayout.pointerOffset + ScreenLayout.aimY + boardOffsetY - 6,
                                    ScreenLayout.launchX + (x + y) * ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                        }
                  }

                  // Game cursor box
                  if (!cursorHidden){
                        graphics.setColor(0, 0, 200);
                        // The cursor tile goes down before the units so that units cover
                        // it. Its clip begins one row above the image (+3 against +4) and
                        // is 2*pointerOffset+1 wide by pointerOffset+1 high.
                        graphics.setClip(ScreenLayout.aimY + (cursorX-cursorY) * ScreenLayout.pointerOffset + boardOffsetY - 6,
                              ScreenLayout.launchX + (cursorY+cursorX) * ScreenLayout.pointerOffset/2 + 3,
                              ScreenLayout.pointerOffset * 2 +1, ScreenLayout.pointerOffset + 1);
                        graphics.drawImage(backgroundImage2, ScreenLayout.aimY + (cursorX-cursorY) * ScreenLayout.pointerOffset + boardOffsetY - 6,
                              ScreenLayout.launchX + (cursorY+cursorX) * ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                  }

                  // Units and specials
                  for (x = 0; x < ScreenLayout.scoreX; x++) {
                        for (y = 0; y < ScreenLayout.scoreY; y++) {
                              q = x - y;
                              z = x + y;
                              switch (board[y][x]) {

                                    case 3:
                                          graphics.setClip(ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset -1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                                          // Sprite-sheet pattern used by most codes. The clip
                                          // frames one cell-sized window at the cell, and the
                                          // whole sheet is drawn offset by leftWall so that
                                          // the wanted frame falls inside it. Clip and image
                                          // share the same -1 nudge, so the frame's position
                                          // in the sheet is set by leftWall alone.
                                          graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + ScreenLayout.leftWall - 1,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          break;
                                    case 1:
                                          graphics.setClip(ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 + 4, ScreenLayout.pointerOffset * 2 +1, ScreenLayout.pointerOffset + 1);
                                          graphics.drawImage(distantImage, ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                                          // Cells holding 1 or -1 paint over the cursor tile
                                          // that was drawn before this loop. The tile is drawn
                                          // again on top when the cursor stands here; without
                                          // this step, the cursor vanishes on those cells.
                                          if((cursorX==x) && (cursorY==y)){
                                                graphics.setClip(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                      ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4, ScreenLayout.pointerOffset * 2 + 1, ScreenLayout.pointerOffset + 1);
                                                graphics.drawImage(backgroundImage2, ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                      ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                                          }
                                          break;
                                    case 4:
                                          // Code 4 uses a window one pixel narrower and
                                          // shorter than codes 1 and -1, since it has no +1.
                                          graphics.setClip(ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 + 4, ScreenLayout.pointerOffset * 2, ScreenLayout.pointerOffset);
                                          graphics.drawImage(backgroundImage2, ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                                          break;
                                    case -1:
                                          graphics.setClip(ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 + 4, ScreenLayout.pointerOffset * 2 +1, ScreenLayout.pointerOffset + 1);
                                          graphics.drawImage(hiddenImage, ScreenLayout.aimY + q*ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                                          if ((cursorX==x) && (cursorY==y)){
                                                graphics.setClip(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                      ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4, ScreenLayout.pointerOffset * 2 + 1, ScreenLayout.pointerOffset + 1);
                                                graphics.drawImage(backgroundImage2, ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 6,
                                                      ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4, Graphics.TOP | Graphics.LEFT);
                                          }
                                          break;

                                    case 2:
                                          if (frame < 2){
                                                // The 2 and -2 windows are cellWidth square rather
                                                // than cellWidth by cellHeight. They start one pixel
                                                // right and lower than the image's -1 nudge, so the
                                                // frame's first column and row fall outside the
                                                // clip.
                                                graphics.setClip(ScreenLayout.aimY + q*ScreenLayout.pointerOffset + boardOffsetY, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2,
                                                      ScreenLayout.cellWidth, ScreenLayout.cellWidth);
                                                graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q*ScreenLayout.pointerOffset + ScreenLayout.leftWall - 1,
                                                      ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);

                                          }
                                          // frame is shared by every 2 and -2 cell and steps
                                          // down once per such cell drawn, not once per paint,
                                          // cycling 4, 3, 2, 1, 0 and back to 4. A cell shows
                                          // only while frame is 1 or 0. With a single blinking
                                          // cell it appears on two paints out of five. With
                                          // several, the phase each one sees depends on how
                                          // many came before it in the scan.
                                          frame --;
                                          if (frame < 0) frame = 4;
                                          break;

                                    case 5:
                                          // Same shortened window as code 6: cellOffsetX rows
                                          // are taken off the bottom, and nothing shows once
                                          // it reaches cellHeight.
                                          graphics.setClip(ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset -1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                 ScreenLayout.cellWidth, ScreenLayout.cellHeight - cellOffsetX);
                                          graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + ScreenLayout.leftWall - 1,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          break;

                                    case 6:
                                          // Bit 1 of cellOffsetX selects the frame in the sprite sheet
                                          frameShift = cellOffsetX >> 1;
                                          frameShift &= 1;
                                          frameShift *= ScreenLayout.cellWidth*6;

                                           sheetX1 = ScreenLayout.leftWall - frameShift;
                                           sheetX2 = ScreenLayout.leftWall - frameShift;

                                          graphics.setClip(ScreenLayout.aimY  + boardOffsetY + q * ScreenLayout.pointerOffset -1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                                          graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + sheetX2 - 1,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);

                                          // The clip is cellHeight - cellOffsetX tall, so a
                                          // larger cellOffsetX cuts more rows off the bottom
                                          // of the window. Once cellOffsetX reaches
                                          // cellHeight, the height is zero or less and the
                                          // clip is empty, so nothing from this draw appears.
                                          graphics.setClip(ScreenLayout.aimY + boardOffsetY + q*ScreenLayout.pointerOffset -1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight - cellOffsetX);
                                          graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + sheetX1 - 1,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          break;

                                    case 7:
                                          // Code 7 draws backgroundImage2 without the -6 and
                                          // +4 nudges and clips it to a pointerOffset square.
                                          // The tile therefore sits higher and further right
                                          // than the cursor tile, and only its top-left part
                                          // shows.
                                          graphics.setClip(ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2, ScreenLayout.pointerOffset, ScreenLayout.pointerOffset);
                                          graphics.drawImage(backgroundImage2, ScreenLayout.aimY + q * ScreenLayout.pointerOffset + boardOffsetY,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2, Graphics.TOP | Graphics.LEFT);
                                          break;

                                    case 0: break;

                                    case -5:
                                          graphics.setClip(ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset-1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight - cellOffsetX);
                                          // Negative codes -5, -2 and -3 take their frame
                                          // through the rightWall offset, where 5, 2 and 3 use
                                          // leftWall.
                                          graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + ScreenLayout.rightWall - 1,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          break;

                                    case -2:
                                          if (frame < 2){
                                                graphics.setClip(ScreenLayout.aimY + q*ScreenLayout.pointerOffset + boardOffsetY, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2,
                                                      ScreenLayout.cellWidth, ScreenLayout.cellWidth);
                                                graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q*ScreenLayout.pointerOffset + ScreenLayout.rightWall - 1,
                                                      ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          }
                                          // Same shared countdown as code 2, so 2 and -2 cells
                                          // draw the counter down together.
                                          frame --;
                                          if (frame<0) frame = 4;
                                          break;

                                    case -3:
                                          graphics.setClip(ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset-1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                                          graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + ScreenLayout.rightWall - 1,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          break;

                                    case -6:
                                          frameShift = cellOffsetX >> 1;
                                          frameShift &= 1;
                                          frameShift *= ScreenLayout.cellWidth*6;
                                          sheetX1 = ScreenLayout.rightWall - frameShift;
                                          sheetX2 = ScreenLayout.rightWall - frameShift;

                                          graphics.setClip(ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset-1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight);
                                          graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + sheetX1 - 1,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);

                                          graphics.setClip(ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset-1, ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1,
                                                ScreenLayout.cellWidth, ScreenLayout.cellHeight - cellOffsetX);
                                          graphics.drawImage(tm, ScreenLayout.aimY + boardOffsetY + q * ScreenLayout.pointerOffset + sheetX2 - 1,
                                                ScreenLayout.launchX + z * ScreenLayout.pointerOffset/2 - 1, Graphics.TOP | Graphics.LEFT);
                                          break;
                              }
                        }
                  }

                  // Overlays for the current screen state, painted after the board so they
                  // sit on top. Values not listed here add nothing.
                  switch (nextState) {

                        case 0:
                              // State 0 only resets the font and draws no overlay.
                              graphics.setFont(smallFont);
                              break;

                        case 1:
                              // The sprite frame follows the counters: 4 when blackCount
                              // leads, 0 when it trails, 2 on a tie. States 3 and 7
                              // repeat the same rule while paused.
                              chickenSpecies.frame = 2;
                              if (blackCount > whiteCount) chickenSpecies.frame = 4;
                              if (blackCount < whiteCount) chickenSpecies.frame = 0;
                              chickenSpecies.paint();

                              graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                              // Only the outline respects cursorHidden. The chicken
                              // sprite above is painted in every case.
                              if (!cursorHidden){
                                    graphics.setColor(0, 0, 255);
                                    graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                                    // Cursor diamond outline, with X and Y the left
                                    // corner and p = pointerOffset. The corners are left
                                    // (X, Y), top (X+p, Y-p/2), right (X+2p, Y) and
                                    // bottom (X+p, Y+p/2). The edges run left-bottom,
                                    // left-top, top-right, then right-bottom.
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 + ScreenLayout.pointerOffset/2);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 - ScreenLayout.pointerOffset/2);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 - ScreenLayout.pointerOffset/2,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 + ScreenLayout.pointerOffset/2);
                                    // The same diamond again in green, one row lower
                                    // than the blue one, giving a two-colour edge.
                                    graphics.setColor(0, 255, 0);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 + ScreenLayout.pointerOffset/2);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 - ScreenLayout.pointerOffset/2);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 - ScreenLayout.pointerOffset/2,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 + ScreenLayout.pointerOffset/2);
                              }
                              break;

                        case 2:
                              // The foxyImage window is 80 by 51, centred horizontally,
                              // and starts 11 rows above the screen, so only its lower
                              // 40 rows show. On a 176-pixel-wide screen, x = 88 - 40 =
                              // 48.
                              graphics.setClip((ScreenLayout.screenWidth>>1) - 40, -11, 80, 51);
                              graphics.drawImage(foxyImage, (ScreenLayout.screenWidth>>1) - 40, -11, Graphics.TOP | Graphics.LEFT);
                              // In this state the cursor outline appears only while
                              // hasBonus is set and dismissed is clear. Either flag
                              // alone leaves just the banner.
                              if (hasBonus && (!dismissed)){
                                    graphics.setColor(0, 0, 255);
                                    // The clip must be widened here, because the banner
                                    // above left it at the 80 by 51 window and the
                                    // outline would otherwise be cut to that box.
                                    graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 + ScreenLayout.pointerOffset/2);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 - ScreenLayout.pointerOffset/2);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 - ScreenLayout.pointerOffset/2,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 3 + ScreenLayout.pointerOffset/2);
                                    graphics.setColor(0, 255, 0);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 + ScreenLayout.pointerOffset/2);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 - ScreenLayout.pointerOffset/2);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 - ScreenLayout.pointerOffset/2,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4);
                                    graphics.drawLine(ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset*2,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4,
                                          ScreenLayout.aimY + (cursorX-cursorY)*ScreenLayout.pointerOffset + boardOffsetY - 7 + ScreenLayout.pointerOffset,
                                          ScreenLayout.launchX + (cursorY+cursorX)*ScreenLayout.pointerOffset/2 + 4 + ScreenLayout.pointerOffset/2);
                              }
                              break;

                        case 3:
                              // While paused, the comparison sprite shows; otherwise the
                              // foxyImage banner takes its place, clipped to the same
                              // window as state 2.
                              if (paused){
                                    chickenSpecies.frame = 2;
                                    if (blackCount > whiteCount) chickenSpecies.frame = 4;
                                    if (blackCount < whiteCount) chickenSpecies.frame = 0;
                                    chickenSpecies.paint();
                              }else{
                                    graphics.setClip((ScreenLayout.screenWidth>>1) - 40, -11, 80, 51);
                                    graphics.drawImage(foxyImage, (ScreenLayout.screenWidth>>1) - 40, -11, Graphics.TOP | Graphics.LEFT);
                              }
                              break;

                        case 7:
                              // Identical to state 3: paused shows the sprite, otherwise
                              // the banner.
                              if (paused){
                                    chickenSpecies.frame = 2;
                                    if (blackCount > whiteCount) chickenSpecies.frame = 4;
                                    if (blackCount < whiteCount) chickenSpecies.frame = 0;
                                    chickenSpecies.paint();
                              }else{
                                    graphics.setClip((ScreenLayout.screenWidth>>1) - 40, -11, 80, 51);
                                    graphics.drawImage(foxyImage, (ScreenLayout.screenWidth>>1) - 40, -11, Graphics.TOP | Graphics.LEFT);
                              }
                              break;

                        case 4:

                              // The clip is reset before text because the board loop
                              // leaves it at the window of the last cell drawn, which
                              // would cut the message.
                              graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                              if (hasBonus){
                                    String stringWin2 = messages[60];
                                    // Centred by halves: a 176-pixel screen and a
                                    // 60-pixel string give drawX = 88 - 30 = 58. drawX
                                    // and drawY are fields on screenLayout, so each must
                                    // be set before every drawString.
                                    screenLayout.drawX = (ScreenLayout.screenWidth>>1) - (screenLayout.measureString(stringWin2)>>1);
                                    // With the bonus, the single line is raised by the
                                    // font's imageHeight above the middle.
                                    screenLayout.drawY = (ScreenLayout.screenHeight >>1) - screenLayout.imageHeight;
                                    screenLayout.drawString(stringWin2);
                              }else{
                                    String stringWin1 = messages[58];
                                    screenLayout.drawX = (ScreenLayout.screenWidth >> 1) - (screenLayout.measureString(stringWin1) >> 1);
                                    // Without the bonus, two lines sit titleGap above
                                    // and below the vertical middle, so their spacing is
                                    // 2*titleGap.
                                    screenLayout.drawY = (ScreenLayout.screenHeight >>1) - ScreenLayout.titleGap;
                                    screenLayout.drawString(stringWin1);

                                    String stringWin2 = messages[59];
                                    screenLayout.drawX = (ScreenLayout.screenWidth >> 1) - (screenLayout.measureString(stringWin2) >> 1);
                                    screenLayout.drawY = (ScreenLayout.screenHeight >>1) + ScreenLayout.titleGap;
                                    screenLayout.drawString(stringWin2);
                              }
                              break;

                        case 6:

                              // messages must hold at least 63 entries, since this reads
                              // index 62. States 4 and 5 also read 57 to 61.
                              // Same clip reset as state 4, for the same reason.
                              graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                              String stringWin3 = messages[62];
                              screenLayout.drawX = (ScreenLayout.screenWidth >> 1) - (screenLayout.measureString(stringWin3) >> 1);
                              screenLayout.drawY = ScreenLayout.screenHeight >>1;
                              screenLayout.drawString(stringWin3);
                              break;


                        case 5:

                              // Same reset as state 4, for the same reason.
                              graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                              if (hasBonus){
                                    String stringWin4 = messages[61];
                                    screenLayout.drawX = (ScreenLayout.screenWidth>>1) - (screenLayout.measureString(stringWin4)>>1);
                                    screenLayout.drawY = ScreenLayout.screenHeight >>1;
                                    screenLayout.drawString(stringWin4);
                              }else{
                                    String stringWin5 = messages[57];
                                    screenLayout.drawX = (ScreenLayout.screenWidth >> 1) - (screenLayout.measureString(stringWin5) >> 1);
                                    screenLayout.drawY = ScreenLayout.screenHeight >>1;
                                    screenLayout.drawString(stringWin5);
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
      chickenSpecies.frame = chainState;
      chickenSpecies.paint();
      if (animPhase > 0) {
         //erase动画区域
         graphics.setClip(ScreenLayout.buttonY, ScreenLayout.buttonRowY, ScreenLayout.gridSize, ScreenLayout.gridSpan);
         // The clip shows one gridSize-wide frame; shifting the strip left by gridSize per chainState
         // selects that frame.
         graphics.drawImage(boardBackground, ScreenLayout.buttonY - ScreenLayout.gridSize * chainState, ScreenLayout.buttonRowY, 0);

         graphics.drawImage(boardOverlay, ScreenLayout.lifeX, ScreenLayout.lifeY, 0);

      }
      drawNumber(bonusTotal, ScreenLayout.logoX, ScreenLayout.logoY);
      drawNumber(dropsLeft, ScreenLayout.logoX, ScreenLayout.logoBottom);
      if (gameMode == 4) {
         drawNumber(clearedCount, ScreenLayout.logoX, ScreenLayout.logoWidth);
      } else if (gameMode == 5) {
         // The remaining count is clamped so it never shows below zero.
         if (barWidth >= bonusCounter) {
            drawNumber(barWidth - bonusCounter, ScreenLayout.logoX, ScreenLayout.logoWidth);
         } else {
            drawNumber(0, ScreenLayout.logoX, ScreenLayout.logoWidth);
         }
      } else {
         if (barWidth >= clearedCount) {
            drawNumber(barWidth - clearedCount, ScreenLayout.logoX, ScreenLayout.logoWidth);
         } else {
            drawNumber(0, ScreenLayout.logoX, ScreenLayout.logoWidth);
         }
      }
      // States 0, 1 and 5 leave the grid, items, marker and popups undrawn; only the board frame and
      // counters appear.
      if (nextState == 1 || nextState == 0 || nextState == 5) {
      } else {
 //绘制eliminated方块
         for (int col = 0; col < ScreenLayout.barPadding; col++) {
            // Rows are walked from last to first, so lower rows are painted over higher ones where
            // cells overlap.
            for (int row = ScreenLayout.barHeight - 1; row >= 0; row--) {
               switch (cellFlags[col][row]) {
                  case 1:
                  case 2:
                     // This reduces to labelX + row * labelHeight, so cells sit labelHeight apart; with
                     // labelX 10 and labelHeight 12, row 3 is at x 46.
                     int cellX = ScreenLayout.labelX + row * ScreenLayout.iconWidth - row * (ScreenLayout.iconWidth - ScreenLayout.labelHeight);
                     // This reduces to labelY - iconHeight - col * labelGap, so col 0 ends at labelY and
                     // each higher col moves up by labelGap.
                     int cellY = ScreenLayout.labelY - (col + 1) * ScreenLayout.iconHeight + col * (ScreenLayout.iconHeight - ScreenLayout.labelGap);

                     // Cells in state 7 are skipped entirely.
                     if (cellState[col][row] == 7) {
                        break;
                     }
                     int cellFxState = cellScore[col][row];
                     if (cellFxState > 0) {
                        // 消除动画
                        int offset = ScreenLayout.spriteOffsetX;
                        int spriteX = cellX + offset;
                        int height = ScreenLayout.spriteOffsetY;
                        int spriteY = cellY + height;

                        graphics.setClip(spriteX + ScreenLayout.spriteOffsetX, spriteY + ScreenLayout.spriteOffsetY, ScreenLayout.spriteWidth, ScreenLayout.spriteHeight);
                        // Each dust frame is held for two steps: values 1 and 2 show frame 0, 3 and 4 show
                        // frame 1.
                        graphics.drawImage(dustImage, spriteX + ScreenLayout.spriteOffsetX - (cellFxState - 1 >> 1) * ScreenLayout.spriteWidth, spriteY + ScreenLayout.spriteOffsetY, 0);
                        //draw +10 score
                        if (nextState == 4) {
                           // Four yellow copies around the red one form an outline; the text rises one
                           // pixel per step.
                           graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
                           graphics.setColor(0xFFFF00);
                           graphics.drawString("+10", spriteX, spriteY - cellFxState + 2, Graphics.TOP | Graphics.HCENTER);
                           graphics.drawString("+10", spriteX + 2, spriteY - cellFxState + 2, Graphics.TOP | Graphics.HCENTER);
                           graphics.drawString("+10", spriteX + 1, spriteY - cellFxState + 1, Graphics.TOP | Graphics.HCENTER);
                           graphics.drawString("+10", spriteX + 1, spriteY - cellFxState + 3, Graphics.TOP | Graphics.HCENTER);
                           graphics.setColor(0xFF0000);
                           graphics.drawString("+10", spriteX + 1, spriteY - cellFxState + 2, Graphics.TOP | Graphics.HCENTER);
                           // This shares the popup counter with the score popup below, draining it every
                           // other frame.
                           if (frameCounter % 2 == 0) {
                              dragStartX--;
                           }
                        }
                     } else {
                        //draw square   cellX, cellY 画布内部方块坐标
                        graphics.setClip(cellX, cellY, ScreenLayout.iconWidth, ScreenLayout.iconHeight);
                        // Board cells always use frame 5 of their brick strip.
                        graphics.drawImage(brickImages[cellFrame[col][row]], cellX - 5 * ScreenLayout.iconWidth, cellY, 0);
                     }
                     break;
               }
            }
         }
         graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         graphics.drawImage(backImage, backgroundX, backgroundY, 0);
         //draw item
         for (int i = 0; i < blockCount2; i++) {
            graphics.setClip(blockX[i], itemY[i], ScreenLayout.iconWidth, ScreenLayout.iconHeight);
            switch (itemType[i]) {
               case 1:
               case 2:
                  // Items take their strip frame from frameIndex instead of a fixed frame.
                  graphics.drawImage(brickImages[itemImageIndex[i]], blockX[i] - (frameIndex[i]) * ScreenLayout.iconWidth, itemY[i], 0);
                  break;
            }
         }
         //draw blinking marker
         if (dropDelay > 0) {
            int temp3 = 0;
            int offsetY = 0;
            if (dropChoice == 0) {
               if (dropRow < blockCount2) {
                  temp3 = blockX[dropRow];
                  offsetY = itemY[dropRow];
               }
            } else {
               temp3 = ScreenLayout.labelX + dropCol * ScreenLayout.labelHeight;
               offsetY = ScreenLayout.labelY - (animFrame + 1) * ScreenLayout.labelGap;
            }
            // Nothing is drawn when dropRow is out of range, even when the target is a board cell.
            if (dropRow < blockCount2) {
               graphics.setClip(temp3, offsetY, ScreenLayout.numberX, ScreenLayout.numberY);
               // Bit 1 of dropDelay flips every two counts, so the marker blinks between two frames as
               // the delay runs down.
               temp3 = ((dropDelay & 2) == 0) ? temp3 - ScreenLayout.numberX : temp3;
               graphics.drawImage(popupImage, temp3, offsetY, 0);
            }
         }

         //draw score popup
         if (dragStartX > 0) {
            // Adding dragStartX makes the popup climb as the counter falls.
            int popupX = scoreColumn * ScreenLayout.labelHeight + ScreenLayout.labelHeight;
            int popupY = ScreenLayout.screenHeight - (scoreRow + 2) * ScreenLayout.labelGap - ScreenLayout.labelGap + dragStartX;
            String score = "+" + matchPoints;
            graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
            graphics.setColor(0xFFFF00);
            graphics.drawString(score, popupX, popupY, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(0xFF0000);
            graphics.drawString(score, popupX + 1, popupY + 1, Graphics.TOP | Graphics.HCENTER);
            // Decrementing on even frames only keeps the popup up for about twice dragStartX frames;
            // at zero baseSpeed is reset.
            if (frameCounter % 2 == 0) {
               dragStartX--;
            }
         } else {
            baseSpeed = 0;
         }
      }
      // State 1 shows message 57, state 6 message 42 and state 5 message 59, so messages needs at
      // least 60 entries.
      if (nextState == 1 || nextState == 6 || nextState == 5) {
         int temp4 = screenLayout.imageHeight;
         String text = "";
         int term = 0;
         if (nextState == 1) {
            term = 57;
         }
         if (nextState == 6) {
            term = 42;
         }
         if (nextState == 5) {
            term = 59;
         }
         text = messages[term];
         screenLayout.drawX = ScreenLayout.titleX;
         screenLayout.drawY = ScreenLayout.logoHeight;
         graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
         screenLayout.drawString(text);
      }
   }

   private void paintSplash(Graphics g) {
      // The splash ends after 2.5 seconds or on a pending key with a nonzero code; leaving resets
      // gameState2 and frameCounter and consumes the key.
      if ((System.currentTimeMillis() - startTime) > 2500L || (actionPending && keyCode != 0)) {
         offscreenImage = null;
         gameState2 = 0;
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
         font = Font.getFont(64, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
         int offsetX = (ScreenLayout.screenWidth - font.stringWidth(helpLines[9])) / 2;
         int offsetY = ScreenLayout.bottomRowY - 20;
         g.setFont(font);
         // The caption is drawn twice, the second one pixel down and right in another colour, giving
         // a shadow.
         g.setColor(16768768);
         g.drawString(helpLines[9], offsetX, offsetY, 0);
         g.setColor(16715776);
         g.drawString(helpLines[9], offsetX + 1, offsetY + 1, 0);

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
         // The splash is centred and painted only on the call that loads it.
         g.drawImage(offscreenImage, (ScreenLayout.screenWidth - offscreenImage.getWidth()) / 2, (ScreenLayout.screenHeight - offscreenImage.getHeight()) / 2, 0);
      }
   }

   /**
    * Only frame 0 clears the screen and draws bar and caption; other frames draw iconImage at 0,0
    * since the offsets stay zero.
    */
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
         g.fillRect(0, ScreenLayout.bottomRowY, ScreenLayout.screenWidth * loadStep / 100, ScreenLayout.tileSize);
         if (helpLines == null) {
            helpLines = new String[10];
            loadStrings(helpLines, "/hlp3.txt");
         }
         // font is not set here; it comes from paintSplash.
         int offsetX2 = (ScreenLayout.screenWidth - font.stringWidth(helpLines[9])) / 2;
         int offsetY2 = ScreenLayout.bottomRowY - 20;
         g.setFont(font);
         g.setColor(16768768);
         g.drawString(helpLines[9], offsetX2, offsetY2, 0);
         g.setColor(16715776);
         g.drawString(helpLines[9], offsetX2 + 1, offsetY2 + 1, 0);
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
      graphics.drawImage(cloudImage1, ScreenLayout.trackInset, ScreenLayout.trackY, 0);
      graphics.drawImage(cloudImage2, ScreenLayout.trackEndX, ScreenLayout.trackEndY, 0);
      keys.paint(graphics);
   }

   private void paintCounters(Graphics g) {
      g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      g.drawImage(bannerImage, ScreenLayout.buttonX, ScreenLayout.playerCount, Graphics.TOP | Graphics.HCENTER);
      drawNumber2(defaultRank, ScreenLayout.buttonRight, ScreenLayout.textPadding);

      g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      g.drawImage(backgroundImage, ScreenLayout.buttonX, ScreenLayout.msgTop, Graphics.TOP | Graphics.HCENTER);
      drawNumber2(currentLevel, ScreenLayout.buttonX, ScreenLayout.msgMid);

      g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      g.drawImage(rightCounterImage, ScreenLayout.buttonX, ScreenLayout.msgBottom, Graphics.TOP | Graphics.HCENTER);
      drawNumber2(bonusValue, ScreenLayout.buttonX, ScreenLayout.msgEnd);
   }

   private void paintTimer(Graphics g) {
      if (chainEnabled) {
         int remainingMs;
         // Difficulty 2 allows 180 seconds and draws acorn strip frame countdownLeft - 1; other
         // levels allow 120 seconds.
         if (difficulty == 2) {
            // draw acorns time line
            g.setClip(ScreenLayout.msgX, ScreenLayout.msgRight, ScreenLayout.cellWidth, ScreenLayout.cellHeight);
            g.drawImage(acornsImage, ScreenLayout.msgX - ScreenLayout.cellWidth * (countdownLeft - 1), ScreenLayout.msgRight, 0);
            remainingMs = (int) (180000 - elapsedMillis);
         } else if (difficulty == 1) {
            remainingMs = (int) (120000 - elapsedMillis);
         } else {
            remainingMs = (int) (120000 - elapsedMillis);
         }

         int remainingSeconds = remainingMs / 1000;
         // Time past the limit shows as zero instead of negative digits.
         if (remainingSeconds < 0) {
            remainingSeconds = 0;
         }
         //显示时间
         g.setClip(ScreenLayout.textX, ScreenLayout.textLineHeight, ScreenLayout.fadeSteps, ScreenLayout.fadeStep);
         // Under a one-digit clip, shifting the strip left by n widths shows frame n; digits go right
         // to left: units, tens, frame 11, minutes.
         g.drawImage(digitImage2, ScreenLayout.textX - (remainingSeconds % 10 * ScreenLayout.fadeSteps), ScreenLayout.textLineHeight, 0);
         remainingSeconds /= 10;
         g.setClip(ScreenLayout.textX - ScreenLayout.fadeSteps, ScreenLayout.textLineHeight, ScreenLayout.fadeSteps, ScreenLayout.fadeStep);
         // Tens of seconds run 0 to 5. For 125 s: units 5, tens 12 % 6 = 2, minutes 2.
         g.drawImage(digitImage2, ScreenLayout.textX - (remainingSeconds % 6 + 1) * ScreenLayout.fadeSteps, ScreenLayout.textLineHeight, 0);
         remainingSeconds /= 6;
         g.setClip(ScreenLayout.textX - (ScreenLayout.fadeSteps << 1), ScreenLayout.textLineHeight, ScreenLayout.fadeSteps, ScreenLayout.fadeStep);
         g.drawImage(digitImage2, ScreenLayout.textX - 13 * ScreenLayout.fadeSteps, ScreenLayout.textLineHeight, 0);
         g.setClip(ScreenLayout.textX - 3 * ScreenLayout.fadeSteps, ScreenLayout.textLineHeight, ScreenLayout.fadeSteps, ScreenLayout.fadeStep);
         // Minutes are not wrapped; the limits above keep them at 3 or less.
         g.drawImage(digitImage2, ScreenLayout.textX - (remainingSeconds + 3) * ScreenLayout.fadeSteps, ScreenLayout.textLineHeight, 0);
      }
   }

   /**
    * Moves and paints each active actor, dropping it once x passes 150 or y passes 208.
    */
   private void updateActors() {
      for (int i = 0; i < 20; i++) {
         if (actorStates[0][i] > 0) {
            if ((actorStates[1][i] > 150) || (actorStates[2][i] > 208)) {
               actorStates[0][i] = 0;
            } else {
               if (actorStates[1][i] > actorBounds[0][0] && actorStates[1][i] < actorBounds[0][1]) {
                  actorStates[1][i] += actorBounds[0][2];
                  actorStates[2][i] += 2;
               }
               // The frame picks the step: frames 4-7 move up 2, 11-15 down 2, 0-3 and 15-18 right 2,
               // 7-11 left 2, with 1-pixel moves between.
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
               // Frames advance only on odd frameCounter values, so a 19-frame cycle takes 38 ticks.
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
    * bossPhase picks one of three animations; -1 draws nothing.
    */
   private void updateBoss() {
      if (bossPhase == 0) {
         boatSprite.frame = bonusCount;
         boatSprite.posY = bonusY2;
         boatSprite.paint();
         if (bonusFlag) {
            // Phase 0 counts 0 up to 3 and back, one step per third tick; y only moves up, 2 per
            // downward step plus 2 more at step 2.
            if (frameCounter % 3 == 0) {
               bonusCount--;
               bonusY2 -= 2;
               if (bonusCount == 2) {
                  bonusY2 -= 2;
               }
               if (bonusCount <= 0) {
                  bonusFlag = false;
               }
            }
         } else if (frameCounter % 3 == 0) {
            bonusCount++;
            if (bonusCount >= 3) {
               bonusFlag = true;
            }
         }
      }
      if (bossPhase == 1) {
         chrysalisSpecies.frame = bonusCount;
         chrysalisSpecies.posY = bonusY2;
         chrysalisSpecies.paint();
         if (frameCounter % 4 == 0) {
            bonusCount++;
         }
         // Phase 1 stops at frame 11: reaching 12 is undone in the same call.
         if (bonusCount >= 12) {
            bonusCount--;
         }
      }
      if (bossPhase == 2) {
         bonusX -= 3;
         // A count of 3 always advances; otherwise randomInt(3) decides between flapping and
         // drifting.
         if (randomInt(3) > 0 || bonusCount == 3) {
            bonusCount++;
            if (bonusCount > 5) {
               bonusCount = 0;
            }
            if ((bonusCount == 0) || (bonusCount == 4) || (bonusCount == 5)) {
               bonusY2 += randomInt(8);
            }
            if ((bonusCount >= 1) && (bonusCount <= 3)) {
               bonusY2 -= randomInt(10);
            }
         } else {
            if (bonusCount == 0 || bonusCount == 3) {
               bonusY2 += randomInt(6);
            } else {
               bonusY2 += randomInt(3);
            }
         }
         // Same band push as actorBounds gives actors.
         if (bonusX > actorBounds[0][0] && bonusX < actorBounds[0][1]) {
            bonusX += actorBounds[0][2];
         }
         // Counts 4 and 5 fold back to frames 2 and 1, so six counts play 0,1,2,3,2,1.
         if (bonusCount > 3) {
            butterflySpecies.frame = 6 - bonusCount;
         } else {
            butterflySpecies.frame = bonusCount;
         }
         butterflySpecies.posX = bonusX;
         butterflySpecies.posY = bonusY2;
         butterflySpecies.paint();
      }
   }

   private void updateBanner() {
      int direction;
      if (bannerOffset > -40) {
         bannerSprite.visible = true;
         direction = 1;
         int posY = bannerSprite.posY;
         // Without bannerFlag the position is mirrored as 140 - bannerOffset, so the banner crosses
         // the other way.
         bannerSprite.posX = 140 - bannerOffset;
         if (bannerFlag) {
            direction = -1;
            bannerSprite.posX = bannerOffset;
         }
         // Seven copies form a trail; each copy's frame is one tick later, and only copies inside the
         // progress band are painted.
         for (int i = 0; i < 7; i++) {
            if (bannerSprite.posX > ScreenLayout.progressInset && bannerSprite.posX < ScreenLayout.progressWidth) {
               // (frameCounter + i) % 12 / 2 gives 0 to 5, folded to 0,1,2,3,2,1.
               bannerSprite.frame = (frameCounter + i) % 12 / 2;
               if (bannerSprite.frame > 3) {
                  bannerSprite.frame = 6 - bannerSprite.frame;
               }
               bannerSprite.paint();
            }
            if ((i % 2) == 0) {
               // y offsets alternate and grow, -0, +2, -4, +6 and on, so the trail zigzags wider.
               bannerSprite.posX -= 10 * direction;
               bannerSprite.posY -= 2 * i;
            } else {
               bannerSprite.posX -= 2 * direction;
               bannerSprite.posY += 2 * i;
            }
         }
         // posY and visibility are restored so the trail leaves the sprite unchanged.
         bannerSprite.visible = false;
         bannerSprite.posY = posY;
      }
   }

   private void paintHelp(Graphics graphics) {
      graphics.setColor(6593484);
      graphics.fillRect(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      graphics.drawImage(cloudImage1, ScreenLayout.trackInset, ScreenLayout.trackY, 0);
      graphics.drawImage(cloudImage2, ScreenLayout.trackEndX, ScreenLayout.trackEndY, 0);

      screenLayout.drawY = ScreenLayout.helpGap;
      String text = "";
      for (int i = 0; i < 3; i++) {
         // Messages 52 to 54 form the heading.
         text = messages[52 + i];
         screenLayout.drawX = (ScreenLayout.screenWidth - screenLayout.measureString(text)) / 2;
         screenLayout.drawString(text);
         screenLayout.drawY += ScreenLayout.hoverSize;
      }
      // The entry is centred on its full width, empty slots included.
      int LX = (ScreenLayout.screenWidth - screenLayout.measureChars(gridChars, 0, gridChars.length)) / 2;
      int cursorX = ScreenLayout.helpY;
      int filled = 0;
      int progress = ScreenLayout.hoverOffset;
      int cursorStartX = LX;
      graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      screenLayout.drawX = cursorStartX;
      screenLayout.drawY += ScreenLayout.hoverSize;
      // Reads up to charIndex inclusive; progress ends as the count of unfilled slots.
      for (int i = 0; i <= charIndex; i++) {
         if (gridChars[i] != '.') {
            if (i == charIndex) {
            }
            screenLayout.drawChars(gridChars, 0, (i + 1));
            cursorStartX += screenLayout.measureChars(gridChars, i, 1);
            cursorX += screenLayout.measureChars(gridChars, i, 1);
            progress--;
         }
      }

      // underline each character still to be entered
      for (int j = 0; j < progress; j++) {
         graphics.setClip(cursorX + j * 11, screenLayout.drawY + ScreenLayout.hoverSize, cursorX + j * 11 + 20, screenLayout.drawY - ScreenLayout.hoverSize);

         graphics.setColor(0x0000FF);    //blue
         // Each underline is 9 pixels wide on an 11-pixel pitch, three one-pixel lines in blue, green
         // and red.
         graphics.drawLine(cursorX + 1 + j * 11, screenLayout.drawY + ScreenLayout.hoverSize, cursorX + j * 11 + 9, screenLayout.drawY + ScreenLayout.hoverSize);

         graphics.setColor(0x00FF00);  // green
         graphics.drawLine(cursorX + 1 + j * 11, screenLayout.drawY + ScreenLayout.hoverSize + 1, cursorX + j * 11 + 9, screenLayout.drawY + ScreenLayout.hoverSize + 1);

         graphics.setColor(0xFF0000);   //red
         graphics.drawLine(cursorX + 1 + j * 11, screenLayout.drawY + ScreenLayout.hoverSize + 2, cursorX + j * 11 + 9, screenLayout.drawY + ScreenLayout.hoverSize + 2);
      }

      screenLayout.drawX = ScreenLayout.flickerRate;
      screenLayout.drawY = ScreenLayout.bottomBarY;
      text = messages[55];
      graphics.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
      screenLayout.drawString(text);

      text = messages[56];
      // The second label is right-aligned with the same flickerRate inset as the first one on the
      // left.
      screenLayout.drawX = (ScreenLayout.screenWidth - screenLayout.measureString(text)) - ScreenLayout.flickerRate;
      screenLayout.drawY = ScreenLayout.bottomBarY;
      screenLayout.drawString(text);
   }

   /**
    * Main game loop: runs the current state once per frame until the exit state is reached.
    */
   public void run()
   {
      // A suspended game sleeps and skips whole frames without drawing or counting them.
      while (gameState2 < 15)
      {
         if (paused2)
         {
            try
            {
               Thread.sleep(50L);
            }
            catch (Exception e)
            {
            }
            continue;
         }
         if (gameState2 == 7)
            MusicPlayer.requestTrack(18 + effectIds[1]);

         MusicPlayer.startPending();

         previousFrameTime = frameStart;
         frameStart = System.currentTimeMillis();

         // Play time is counted only while the previous and current states are both 7.
         if (previousState == 7 && gameState2 == 7)
         {
            long elapsed = frameStart - previousFrameTime;
            elapsedMillis += elapsed;
            splashStartMillis += elapsed;
            if (bonusRound)
            {
               if (splashStartMillis > lastTick)
                  lastTick = splashStartMillis;
            }
            else if (splashStartMillis > bestScoreMs)
            {
               bestScoreMs = splashStartMillis;
            }
            if (bonusRound)
               keyStamp += elapsed;
            else
               pauseStart += elapsed;
         }

         if (bannerOffset > -40)
         {
            bannerOffset--;
         }

         switch (gameState2)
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
                              keys.setScreen(13);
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

               int action = keys.handleInput();
               emptyStep();
               MusicPlayer.reset();

               // Actions 10 and 11 start a new game. 13 opens the puzzle mode (state 10), 12
               // opens the side-scrolling mode (state 11), 2 continues the saved game, and
               // 999 ends the loop.
               if (action != 10 && action != 11)
               {
                  emptyStep();
                  if (action == 13)
                  {
                     frameInState = 0;
                     for (int row = 0; row < ScreenLayout.scoreY; row++)
                     {
                        for (int col = 0; col < ScreenLayout.scoreX; col++)
                        {
                           board[row][col] = 0;
                        }
                     }
                     firstRun = true;
                     boardOffsetY = 0;
                     cursorX = 0;
                     cursorY = 0;
                     spawnTimer = 0;
                     scoreDisplay = 0;
                     targetRow = 0;
                     stepCount = 0;
                     paused = false;
                     frame = 0;
                     dismissed = false;
                     cursorHidden = false;
                     hasSaveFile = false;
                     whiteCount = 0;
                     blackCount = 0;
                     bestFromX = -1;
                     bestFromY = -1;
                     aimCol = -1;
                     activeSlot = -1;
                     soundEnabled = true;
                     helpShown = false;
                     cellOffsetX = 16;
                     cellSize = 8;
                     firstRun = true;
                     gameState2 = 10;
                     nextState = 0;
                     frameCounter = 0;
                     break;
                  }

                  emptyStep();
                  if (action == 12)
                  {
                     isActive = true;
                     chickenSpecies.posY = ScreenLayout.trackBottom;
                     chickenSpecies.posX = ScreenLayout.trackWidth;
                     gameState2 = 11;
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
                     bonusRound = focusedIndex == 1;
                     currentLevel = mode;
                     defaultRank = pendingLevel;
                     retryLimit = savedRounds;
                     gameJustStarted = true;
                     gameState2 = 3;
                  }

                  emptyStep();
                  if (action == 999)
                  {
                     gameState2 = 15;
                  }
                  break;
               }

               // New game in one of the two modes
               bonusRound = action == 11;
               currentLevel = selectedLevel;
               defaultRank = 0;
               splashStartMillis = 0L;
               frameCounter = 0;
               blockCount = 0;
               gameJustStarted = true;
               gameState2 = 3;
               break;
            }

            case 2:
               handleMenuEvent();
               break;

            case 3:
            {
               chickenSpecies.posY = ScreenLayout.trackBottom;
               chickenSpecies.posX = ScreenLayout.trackWidth;
               bestScore = 0;
               if (bonusRound)
               {
                  // Bonus rounds compare against the second third of the table, and normal
                  // games against the first.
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
               hasChain = false;
               dropCooldown = 0;
               bonusCooldown = 0;
               levelStartDelay = 25;
               pendingClearCount = 0;
               hasRecord = false;
               moveType = new int[320];
               blockX2 = new int[320];
               blockY = new int[320];
               for (int row = 0; row < ScreenLayout.boardRows; row++)
               {
                  for (int col = 0; col < ScreenLayout.boardCols; col++)
                  {
                     cellGrid2[col][row][0] = 0;
                  }
               }
               cellGrid2 = new int[ScreenLayout.boardCols][ScreenLayout.boardRows][2];

               // Wall cells along the bottom row and the two outer columns on each side
               int col = ScreenLayout.boardCols;
               while (--col >= 0)
               {
                  cellGrid2[col][ScreenLayout.boardRows - 1][0] = 15;
               }
               int row = ScreenLayout.boardRows;
               while (--row >= 0)
               {
                  cellGrid2[0][row][0] = 15;
                  cellGrid2[1][row][0] = 15;
                  cellGrid2[ScreenLayout.boardCols - 2][row][0] = 15;
                  cellGrid2[ScreenLayout.boardCols - 1][row][0] = 15;
               }
               tempo = 0;

               // Every fifth level is followed by a special level
               chainEnabled = !gameJustStarted && currentLevel > 0 && currentLevel % 5 == 0 && !chainEnabled;
               if (chainEnabled)
                  difficulty = randomInt(3);
               gameJustStarted = false;

               if (chainEnabled)
               {
                  resetLevel();
               }
               else
               {
                  currentLevel++;
                  // Finishing level 55 ends the game. The break skips prepareLevel.
                  if (currentLevel > 55)
                  {
                     gameState2 = 14;
                     cellsX = 7;
                     keys.setScreen(22);
                     paused3 = true;
                     isFinished = true;
                     aborted = false;
                     break;
                  }
                  updateLevelParams();
               }
               prepareLevel();
               break;
            }

            case 4:
               checkTimerBonus();
            case 5:
               handleWinOrPenalty();
               break;

            case 6:
               handleTimeoutEnd();
               break;

            case 7:
               // The same key sequence during play skips straight to the next level setup,
               // and state 3 resets codeIndex.
               if (actionPending && codeIndex < 4 && keyCode == cheatKeys[codeIndex] && ++codeIndex == 4)
               {
                  gameState2 = 3;
               }

               updateFrame();

               switch (nextState)
               {
                  case 0:
                  {
                     // A true result means the next piece cannot enter. The state then
                     // moves to 15, which clears the board and leads to game over.
                     if (advancePiece())
                     {
                        frameCounter = 0;
                        nextState = 15;
                        if (chainEnabled)
                        {
                           actionPending = false;
                           gameState2 = 6;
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
                        // The piece drops two half rows, one board row, per step. It lands
                        // when the cell under either of its two columns is occupied.
                        pieceRow += 2;
                        // This do-while assumes the current piece has at least one block
                        // (firstBlock < blockCount).
                        do
                        {
                           int x = blockX2[block];
                           int y = blockY[block] >> 1;
                           emptyStep();
                           if (cellGrid2[x][y + 1][0] > 0 || cellGrid2[x + 1][y + 1][0] > 0)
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
                              cellGrid2[blockX2[placed]][blockY[placed]][0] = blockColor[placed];
                              cellGrid2[blockX2[placed] + 1][blockY[placed]][0] = blockColor[placed];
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
                        if (hasChain)
                        {
                           nextState = 8;
                           hasChain = false;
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
                        // Matches are resolved first, so the level counts as cleared only
                        // once the board has settled with no matches left.
                        if (bonusValue <= 0)
                        {
                           nextState = 14;
                           frameCounter = 0;
                           if (chainEnabled)
                           {
                              actionPending = false;
                              gameState2 = 5;
                              MusicPlayer.requestTrack(16);
                           }
                        }
                        else if (hasChain)
                        {
                           nextState = 8;
                           hasChain = false;
                        }
                        else
                        {
                           emptyStep();
                           if (!chainEnabled && currentLevel >= 4 && bonusCooldown <= 0)
                           {
                              frameCounter = 0;
                              // Doubling and adding 2 keeps the column even and past the
                              // two left wall columns; a random 3 gives column 8.
                              boardColumn = (randomInt(ScreenLayout.ballOffset) << 1) + 2;
                              hasRecord = true;
                              nextState = 9;
                              MusicPlayer.requestTrack(0);
                              bonusCooldown = 400;
                              // One-time hint the first time the bonus appears
                              if (canAct && effectIds[3] == 0 && currentLevel == 4)
                              {
                                 keys.setScreen(16);
                                 gameState2 = 14;
                                 cellsX = 7;
                                 isFinished = true;
                                 canAct = false;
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
                     resetGame();
                     break;

                  case 9:
                     showDeathScreen();
                     break;

                  case 10:
                     resetAfterDelay();
                     break;

                  case 11:
                     spawnNextPiece();
                     break;

                  case 12:
                  {
                     boolean dropped = tickFallTimer(fastDrop);
                     int steps = 1;
                     emptyStep();
                     // Shapes 3, 4 and 5 move two steps per frame instead of one.
                     if (scenery == 4 || scenery == 5 || scenery == 3)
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
                        if (comboCounts[index] > 0)
                        {
                           comboCounts[index]--;
                           active++;
                        }
                     }
                     // The level ends only when the board is empty and all ten effect
                     // countdowns have reached zero.
                     if (blockCount == 0 && active == 0)
                     {
                        gameState2 = 3;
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
                        gameState2 = 12;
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
                     updateBoardFill();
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
                  dismissed = false;
                  cursorHidden = false;
               }
               // Soft keys open the in-game menus
               if (actionPending && (keyCode == -7 || keyCode == -11))
               {
                  MusicPlayer.stopMusic();
                  // Remembered so the menu can return to this mode.
                  previousState = gameState2;
                  keys.setScreen(1);
                  gameState2 = 2;
               }
               if (actionPending && keyCode == -6)
               {
                  MusicPlayer.stopMusic();
                  previousState = gameState2;
                  keys.setScreen(10);
                  gameState2 = 2;
               }

               // Keep the cursor on screen by shifting the view
               if (ScreenLayout.aimY + (cursorX - cursorY) * ScreenLayout.pointerOffset + boardOffsetY < 20)
               {
                  boardOffsetY += 6;
                  if (boardOffsetY > 42)
                     boardOffsetY = 42;
               }
               if (ScreenLayout.aimY + (cursorX - cursorY) * ScreenLayout.pointerOffset + boardOffsetY > ScreenLayout.screenWidth - 30)
               {
                  boardOffsetY -= 6;
                  if (boardOffsetY < -42)
                     boardOffsetY = -42;
               }

               switch (nextState)
               {
                  case 0:
                  {
                     loadLevelFromResource(0);
                     break;
                  }

                  case 1:
                     MusicPlayer.requestTrack(18 + effectIds[1]);
                     if (cursorHidden)
                     {
                        findBestMove(3);
                        board[activeSlot][aimCol] = 3;
                        repaint();
                        applyAction(cursorX, cursorY, -3);
                        nextState = 3;
                     }
                     else
                     {
                        hasSaveFile = false;
                        handleActionKey();
                     }
                     paused = true;
                     break;

                  case 2:
                     MusicPlayer.requestTrack(18 + effectIds[1]);
                     if (hasBonus)
                     {
                        if (dismissed)
                        {
                           findBestMove(-3);
                           board[bestFromY][bestFromX] = -3;
                           repaint();
                           board[activeSlot][aimCol] = -3;
                           paused = false;
                           nextState = 3;
                        }
                        else
                        {
                           handleSelectKey();
                        }
                        paused = false;
                        break;
                     }
                     if (dismissed)
                     {
                        findBestMove(-3);
                        board[bestFromY][bestFromX] = -2;
                        repaint();
                        if (!hasSaveFile)
                        {
                           // These sleeps run on the game thread and lengthen the frame
                           // beyond frameMillis.
                           try
                           {
                              Thread.sleep(200L);
                           }
                           catch (Exception e)
                           {
                           }
                        }
                        board[bestFromY][bestFromX] = -3;
                        board[activeSlot][aimCol] = 4;
                        repaint();
                        if (!hasSaveFile)
                        {
                           try
                           {
                              Thread.sleep(100L);
                           }
                           catch (Exception e)
                           {
                           }
                        }
                        board[activeSlot][aimCol] = -3;
                        paused = false;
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
                        board[activeSlot][aimCol] = 4;
                     }
                     if (frameInState == 25)
                     {
                        board[bestFromY][bestFromX] = -2;
                        board[activeSlot][aimCol] = -5;
                        applyAction(aimCol, activeSlot, -2);
                        paused = false;
                        nextState = 7;
                        frameInState = -1;
                     }
                     frameInState++;
                     repaint();
                     break;

                  case 3:
                     MusicPlayer.requestTrack(18 + effectIds[1]);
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
                     MusicPlayer.requestTrack(18 + effectIds[1]);
                     processTimerSwap();
                     cellOffsetX -= 2;
                     if (hasCaptured)
                        MusicPlayer.requestTrack(13);
                     break;

                  default:
                     break;
               }
               break;

            case 11:
               // A failure in this mode only skips the rest of the frame
               try
               {
                  emptyStep();
                  // The flash stays on while the two values differ and for 24 frames after
                  // they match.
                  if (shownValue != trackedValue)
                     valueFlashTimer = 25;
                  if (valueFlashTimer > 0)
                     valueFlashTimer--;
                  handleKey();
                  switch (nextState)
                  {
                     case 0:
                        dragStartX = 0;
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
                        MusicPlayer.requestTrack(18 + effectIds[1]);
                        if (levelFlagA)
                           moveLeft();
                        else if (gameOver)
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
               keys.handleInput();
               break;
            }

            default:
               break;
         }

         repaint();
         serviceRepaints();
         frameCounter++;

         // Sleeps for the rest of the frame budget. With a 60 ms budget and 45 ms of work, it
         // sleeps 15 ms; a frame that overran does not sleep at all.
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
      // Records are written once, after the loop ends.
      persistRecords(false);
      AcornAvalanche.quit();
   }

   /**
    * Resets the drop timing, targets and bonus cooldown for a level and places its bonus items.
    * It always returns -1, the value left by the item loop.
    */
   private int prepareLevel()
   {
      fallAccumFrac = 0;
      fallAccumWhole = 0;

      // Fall speed in 8.8 fixed point
      int fallRate = speedFactors[effectIds[2]] * tempo / 4;
      fallRateWhole = fallRate >> 8;
      fallRateFrac = fallRate & 0xff;

      bonusValue = levelTargets;
      // Four fifths of the targets; 20 targets give 16.
      dropLimit = (bonusValue << 2) / 5;
      bonusCooldown = 400;

      // A pattern is picked only when none is set, so it carries over between levels. Each of
      // its values lies in 1..valueRange.
      if (currentMap < 0)
      {
         currentMap = randomInt(choiceLimit);
         if (currentMap >= 0)
         {
            pieceCount = pieceSizes[currentMap];
            int slot = pieceCount;
            while (--slot >= 0)
            {
               enemyFrames[slot] = randomInt(bonusTimer) + 1;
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
         bonusX2[item] = x;
         bonusY[item] = y;
         cellGrid2[x][y][0] = 14;
         cellGrid2[x + 1][y][0] = 14;
      }

      frameCounter = 0;
      actionPending = false;
      // Leaves a pending message screen (state 14) in place instead of starting the intro.
      if (gameState2 != 14)
         gameState2 = 4;
      countdown = 0;
      return item;
   }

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
      tempo = gameData[1][currentLevel - 1];
      // The table holds bytes, so the mask reads countdown as 0..255. tempo is not masked
      // and stays signed. Both rows are indexed by currentLevel - 1, so currentLevel must be
      // 1..55.
      levelTargets = gameData[0][currentLevel - 1] & 0xff;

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
            tempo = 6;
            levelTargets = 50;
            bonusLevelIndex = 0;
            blockCount = firstBlock = 0;
            break;
         case 1:
            //pridaj pevne 8 kusov
            //8+x kockac moze byt hore na dva kusy pod sebou
            int index = 0;
            // Eight fixed blocks of value 13 on the second-to-last row at blockX2 3, 5, ...,
            // 17. Each block fills blockX2 and blockX2 + 1, so cellGrid2 needs at least 19
            // columns.
            for (int k = 0; k < 8; k++) {
               blockX2[index] = 2 * (k + 1) + 1;
               blockY[index] = ScreenLayout.boardRows - 2;
               blockColor[index] = 13;
               cellGrid2[blockX2[index]][blockY[index]][0] = 13;
               cellGrid2[blockX2[index] + 1][blockY[index]][0] = 13;
               index++;
            }
            for (int k = 0; k < 8; k++) {
               // Blocks placed one row higher at blockX2 2, 4, ..., 16, each only when the
               // roll exceeds 2. Up to 16 blocks can be placed in total.
               if (randomInt(7) > 2) {
                  blockX2[index] = 2 * (k + 1);
                  blockY[index] = ScreenLayout.boardRows - 3;
                  blockColor[index] = 13;
                  cellGrid2[blockX2[index]][blockY[index]][0] = 13;
                  cellGrid2[blockX2[index] + 1][blockY[index]][0] = 13;
                  index++;
               }
            }
            firstBlock = blockCount = index;
            bonusTimer = 5;
            choiceLimit = 6;
            tempo = 6;
            // The countdown equals the number of blocks actually placed.
            levelTargets = index;
            bonusLevelIndex = 0;
            break;
         case 2:
            countdownLeft = randomInt(5) + 1;
            bonusTimer = 5;
            choiceLimit = 6;
            tempo = 6;
            levelTargets = 20;
            bonusLevelIndex = 0;
            firstBlock = blockCount = 0;
            break;
         // Any other difficulty keeps the previous level values but still starts the
         // transition.
         default:
            break;
      }
      gameState2 = 14;
      cellsX = 7;
      keys.setScreen(31 + difficulty);
      isFinished = true;        //initialize transition
      aborted = false;
   }

   private void handleTimeoutEnd() {
      if (actionPending && frameCounter > 40) {
         MusicPlayer.stopMusic();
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
            defaultRank += 100000;
         }

         MusicPlayer.stopMusic();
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
         MusicPlayer.requestTrack(21);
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
            for (rank = 0; rank < 5 && highScores[rank] < defaultRank; rank++) {
               ; //calc player position in hi-scores
            }
            rankCount = rank;
            if (rank > 0) {
               gameState2 = 13;
            } else {
               MusicPlayer.stopMusic();
               keys.setScreen(0);
               gameState2 = 1;
            }
         } else {
            // Slots 5..9 hold the bonus-round table, so a rank above 5 means an entry was
            // beaten.
            for (rank = 5; rank < 10 && highScores[rank] < defaultRank; rank++) {
               ;
            }
            rankCount = rank;
            if (rank > 5) {
               gameState2 = 13;
            } else {
               MusicPlayer.stopMusic();
               keys.setScreen(0);
               gameState2 = 1;
            }

         }
      } else {
         // Requested on every call until 40 frames have passed.
         MusicPlayer.requestTrack(17);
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
            iconImage = Image.createImage("/title.png");
         } catch (Exception _ex) {
         }
         MusicPlayer.requestTrack(22);
      }
      if (frameCounter == 110) {
         iconImage = null;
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
            fillRow = ScreenLayout.barPadding;
         }
         fillRow--;
         if (fillColumn >= 0) {
            bonusTotal += 10;
            cellScore[fillRow][fillColumn] = 1;
         }
      }
      int counter = 0; //counter represents live cells for this scene
      int col = ScreenLayout.barHeight;
      while (--col >= 0) {
         int row = ScreenLayout.barPadding;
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
         fillColumn = ScreenLayout.barPadding;
         nextState = 4;
         MusicPlayer.requestTrack(4);
      }
      if (dropDelay == 0) {
         if (randomInt(50) == 0) {
            dropChoice = randomInt(4);
            if (blockCount3 > 0 && dropChoice != 0) {
               // Retries until it hits a flagged cell in state 5 among the sampled rows, and gives
               // up after 100 tries: while the only cells there are vanishing, none is settled.
               int tries = 100;
               do {
                  dropCol = randomInt(ScreenLayout.barHeight);
                  // Only the first blockCount3 / gridCols + 1 rows are sampled, e.g. 25
                  // infected cells over 10 columns samples rows 0..2. The check below keeps
                  // a result equal to gridRows inside the array.
                  animFrame = randomInt(blockCount3 / ScreenLayout.barHeight + 1);
                  if (animFrame == ScreenLayout.barPadding) {
                     animFrame--;
                  }
               } while ((cellFlags[animFrame][dropCol] == 0
                     || cellState[animFrame][dropCol] != 5) && --tries > 0);
               dropDelay = 10;
            } else if (blockCount2 > 0 && dropChoice == 0) {
               dropRow = randomInt(blockCount2);
               if (dropRow == blockCount2) {
                  dropRow--;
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
      if (comboTimer < ScreenLayout.labelRowHeight) {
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
         for (; comboTimer > ScreenLayout.labelRowHeight; comboTimer--) {
            backgroundX--;
         }
         gameOver = false;
      }
   }

   private void moveLeft() {
      if (comboTimer < ScreenLayout.labelRowHeight) {
         comboTimer += ScreenLayout.columnGap;
         backgroundX -= ScreenLayout.columnGap;
         // Reaching the edge clamps the position and also ends the leftward scroll.
         if (backgroundX < ScreenLayout.panelTop) {
            backgroundX = ScreenLayout.panelTop;
            levelFlagA = false;
         }
      } else {
         for (; comboTimer > ScreenLayout.labelRowHeight; comboTimer--) {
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
      cellsX = 11;
      isFinished = true;        //initialize transition
      isSelected = true;
   }

   private void initGameStart() {
      if (isActive) {
         keys.setScreen(17);
         gameState2 = 14;
         cellsX = 11;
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
            MusicPlayer.requestTrack(16);
         } else {
            MusicPlayer.requestTrack(17);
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
               cursorY = stepCount;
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
            MusicPlayer.requestTrack(14);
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
                  stepCount = cursorY;
                  nextState = 7;
                  break;
               case 1:
                  board[cursorY][cursorX] = -5;
                  applyAction(cursorX, cursorY, -5);
                  targetRow = cursorX;
                  stepCount = cursorY;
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
                  MusicPlayer.requestTrack(4);
                  board[cursorY][cursorX] = 5;
                  applyAction(cursorX, cursorY, -5);
                  spawnTimer = cursorX;
                  scoreDisplay = cursorY;
                  nextState = 7;
                  break;

               case 1:
                  MusicPlayer.requestTrack(4);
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
                  stepCount = row;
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
         cellsX = 10;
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
      MusicPlayer.requestTrack(6);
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
               if (cellGrid2[blockX2[index]][blockY[index]][0] <= 6) {
                  cellGrid[blockX2[index]][blockY[index]] = bonusOrValue;
                  cellGrid[blockX2[index] + 1][blockY[index]] = bonusOrValue;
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
            while (index < blockCount) {
               if (cellGrid2[blockX2[index]][blockY[index]][0] <= 6) {
                  blockColor[index] = pendingValues[index];
                  cellGrid2[blockX2[index]][blockY[index]][0] = cellGrid[blockX2[index]][blockY[index]];
                  cellGrid2[blockX2[index] + 1][blockY[index]][0] = cellGrid[blockX2[index] + 1][blockY[index]];
               }
               index++;
            }
            frameCounter = 0;
            hasRecord = false;
            animTick = 0;
            nextState = 4;
         } else {
            int index = 0;
            while (index < blockCount) {
               if (cellGrid2[blockX2[index]][blockY[index]][0] <= 6) {
                  int bonusOrValue = randomInt(bonusTimer) + 1;
                  blockColor[index] = pendingValues[index];
                  pendingValues[index] = bonusOrValue;
                  cellGrid2[blockX2[index]][blockY[index]][0] = cellGrid[blockX2[index]][blockY[index]];
                  cellGrid[blockX2[index]][blockY[index]] = bonusOrValue;
                  cellGrid2[blockX2[index] + 1][blockY[index]][0] = cellGrid[blockX2[index] + 1][blockY[index]];
                  cellGrid[blockX2[index] + 1][blockY[index]] = bonusOrValue;
               }
               index++;
            }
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

   private int stepDown(int currentDrops) {
      // Runs only every fourth frame; it clears colours 1..13 under the piece and kills blocks
      // touching a cleared cell.
      if ((frameCounter & 3) == 0) {
         if (cellGrid2[boardColumn][pieceRow][0] > 0 && cellGrid2[boardColumn][pieceRow][0] < 14) {
            cellGrid2[boardColumn][pieceRow][0] = -1;
         }
         if (cellGrid2[boardColumn + 1][pieceRow][0] > 0 && cellGrid2[boardColumn + 1][pieceRow][0] < 14) {
            cellGrid2[boardColumn + 1][pieceRow][0] = -1;
         }
         // The post-increment compares the row before the move, so the state changes once the
         // piece has reached boardRows-2.
         if (pieceRow++ >= ScreenLayout.boardRows - 2) {
            nextState = 4;
            frameCounter = 0;
            animTick = 0;
         }
         for (currentDrops = blockCount; --currentDrops >= 0;) {
            // A block covers cells x and x+1, so it dies if either cell was cleared.
            if ((cellGrid2[blockX2[currentDrops]][blockY[currentDrops]][0] < 0) || (cellGrid2[blockX2[currentDrops] + 1][blockY[currentDrops]][0] < 0)) {
               blockColor[currentDrops] = -1;
            }
         }
      }
      return currentDrops;
   }

   private boolean tickFallTimer(boolean fallenStep) {
      if (!fallenStep) {
         if (scenery > 3) {
            fallAccumWhole += fallRateWhole + (fallRateWhole >> 1);
            fallAccumFrac += fallRateFrac + (fallRateFrac >> 1);
         } else {
            fallAccumWhole += fallRateWhole;
            fallAccumFrac += fallRateFrac;
         }
         // Fall speed is fixed point with 8 fraction bits. For example, frac 200 plus rate 100
         // gives 300, which carries 1 and leaves 44. Only one carry happens per call, so
         // fallRateFrac must stay below 256.
         if (fallAccumFrac >= 256) {
            fallAccumWhole += 1;
            fallAccumFrac -= 256;
         }
         // The piece drops one row per cellHeight of accumulated distance, and the remainder
         // carries into the next row.
         if (fallAccumWhole >= ScreenLayout.cellHeight) {
            fallenStep = true;
            fallAccumWhole -= ScreenLayout.cellHeight;
         }
      }
      return fallenStep;
   }

   private int dropPiece(int currentDrops, boolean fallenStep, int framesLeft) {
      if (fallenStep) {
         while (--framesLeft >= 0) {
            if (scenery == 5) { // 在上方留下一个随机颜色的块
               int tempColor = randomInt(bonusTimer) + 1;
               cellGrid2[boardColumn][pieceRow - 1][0] = tempColor;
               cellGrid2[boardColumn + 1][pieceRow - 1][0] = tempColor;
               blockX2[blockCount] = boardColumn;
               blockY[blockCount] = pieceRow - 1;
               blockColor[blockCount++] = tempColor;
            }
            int belowLeft = cellGrid2[boardColumn][pieceRow + 1][0];
            int belowRight = cellGrid2[boardColumn + 1][pieceRow + 1][0];
            if (belowLeft <= 0 && belowRight <= 0) {
               pieceRow++;
               if (!fastDrop) {
                  countdown++;
                  // countdown cycles 0..channelCount-1 while the piece falls, and scenery 0
                  // clears colour countdown+1. bonusTimer must not be 0, because % by zero
                  // throws ArithmeticException.
                  countdown = countdown % bonusTimer;
               }
            } else if (belowLeft != 14 && belowRight != 14) {
               currentDrops = applyPieceEffect(currentDrops, belowLeft, belowRight);
               frameCounter = 0;
               if (hasRecord) {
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
                  belowLeft = cellGrid2[boardColumn][pieceRow + 1][0];
                  belowRight = cellGrid2[boardColumn + 1][pieceRow + 1][0];
               }
            }
         }
      }
      return currentDrops;
   }

   private int applyPieceEffect(int currentDrops, int belowLeft, int belowRight) {
      switch (scenery) {
         case 0:
            for (currentDrops = blockCount; --currentDrops >= 0;) {
               if (blockColor[currentDrops] == countdown + 1) {
                  blockColor[currentDrops] = -1;
               }
            }
            break;
         case 1:
            pieceRow++;
            frameCounter = 0;
            nextState = 13;
            break;
         case 2:
            // When both cells below are above 12, the effect is skipped and the piece still
            // lands.
            if (belowLeft > 12 && belowRight > 12) {
               break;
            }
            int centerCol = boardColumn;
            int centerRow = pieceRow + 1;
            // The centre column is shifted so (column + row) is odd. The cleared area then
            // lines up with the staggered two-cell blocks.
            if ((centerCol + centerRow & 1) == 0) {
               centerCol--;
            }
            for (int j = -1; j <= 1; j++) {
               int cellRow = centerRow + j;
               if (cellRow < 0 || cellRow >= ScreenLayout.boardRows) {
                  continue;
               }
               // The centre row spans 6 columns (centerCol-3 .. centerCol+2), and the rows
               // above and below span 8. Only colours 1..12 are affected.
               int span = ((j >= 0) ? j : -j) + 3;
               for (int cellCol = centerCol - span; cellCol < centerCol + span; cellCol++) {
                  if (cellCol < 0 || cellCol >= ScreenLayout.boardCols || cellGrid2[cellCol][cellRow][0] <= 0 || cellGrid2[cellCol][cellRow][0] > 12) {
                     continue;
                  }
                  cellGrid2[cellCol][cellRow][0] = -1;
               }
            }
            for (currentDrops = blockCount; --currentDrops >= 0;) {
               if (cellGrid2[blockX2[currentDrops]][blockY[currentDrops]][0] < 0) {
                  blockColor[currentDrops] = -1;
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
                  if (cellCol < 0 || cellCol >= ScreenLayout.boardCols || cellGrid2[cellCol][cellRow][0] <= 0 || cellGrid2[cellCol][cellRow][0] > 12) {
                     continue;
                  }
                  // Cells are recoloured to 7 rather than cleared, and blocks standing on
                  // those cells take colour 7 to match.
                  cellGrid2[cellCol][cellRow][0] = 7;
               }
            }
            for (currentDrops = blockCount; --currentDrops >= 0;) {
               if (cellGrid2[blockX2[currentDrops]][blockY[currentDrops]][0] == 7) {
                  blockColor[currentDrops] = 7;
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
      return currentDrops;
   }

   private void handleSideMove() {
      if (actionPending && (scenery == 0 || scenery == 1 || scenery == 2)) {
         switch (keyCode) {
            case -3:
            case 52:
               // A side move checks both cells the piece would enter, in its row and the row
               // above. The piece covers boardColumn and boardColumn + 1.
               if (cellGrid2[boardColumn - 2][pieceRow - 1][0] == 0
                     && cellGrid2[boardColumn - 1][pieceRow - 1][0] == 0
                     && cellGrid2[boardColumn - 2][pieceRow][0] == 0
                     && cellGrid2[boardColumn - 1][pieceRow][0] == 0) {
                  boardColumn -= 2;
               }
               actionPending = false;
               break;
            case -4:
            case 54:
               if (cellGrid2[boardColumn + 2][pieceRow - 1][0] == 0
                     && cellGrid2[boardColumn + 3][pieceRow - 1][0] == 0
                     && cellGrid2[boardColumn + 2][pieceRow][0] == 0
                     && cellGrid2[boardColumn + 3][pieceRow][0] == 0) {
                  boardColumn += 2;
               }
               actionPending = false;
               break;
            case -2:
            case 56:
               // dioxin stops countdown from cycling in dropPiece; shown is not cleared here.
               fastDrop = true;
               break;
         }
      }
   }

   private void spawnNextPiece() {
      fastDrop = false;
      pieceRow = 2;
      scenery = 3 + randomInt(3);
      
      nextState = 12;
   }

   private void resetGame() {
      countdown = 0;
      fastDrop = false;
      // The piece covers boardColumn and boardColumn + 1, so starting one left of centre puts it
      // across the middle.
      boardColumn = ScreenLayout.halfBallSize - 1;
      pieceRow = 2;
      scenery = randomInt(3);
      MusicPlayer.requestTrack(13);
      frameCounter = 0;
      nextState = 12;
   }

   private int removeDeadBlocks(int currentDrops) {
      // Waits five ticks before removing, so the -1 marks stay visible; animTick still counts up
      // on each call.
      if (animTick++ < 5) {
         return currentDrops;
      }
      centerX = 0;
      centerY = 0;
      int removed = 0;
      clearedCount2 = 0;
      // Removal swaps the last block into the freed slot. Counting down means that last block
      // has already been checked and is live, so every block is examined once.
      for (currentDrops = blockCount; --currentDrops >= 0;) {
         int x = blockX2[currentDrops], y = blockY[currentDrops];
         if (blockColor[currentDrops] < 0) {
            centerX += x;
            centerY += y;
            ++removed;
            cellGrid2[x][y][0] = 0;
            cellGrid2[x + 1][y][0] = 0;
            // 用最后一个块填补空位
            --blockCount;
            int x2 = blockX2[blockCount], y2 = blockY[blockCount];
            blockX2[currentDrops] = x2;
            blockY[currentDrops] = y2;
            // The colour is reread from the grid with & 0xFF so the moved block drops any -1
            // mark left in its old slot.
            blockColor[currentDrops] = cellGrid2[x2][y2][0] & 0xFF;
            ++clearedCount2;
            if (chainEnabled) {
               switch (difficulty) {
                  case 0:
                     --bonusValue;
                     break;
                  case 1:
                     // In difficulty 1, bonusValue only falls while chainCount from the
                     // last match remain.
                     if (chainCount > 0) {
                        --chainCount;
                        --bonusValue;
                     }
                     break;
                  default:
                     break;
               }
            } else {
               --bonusValue;
            }
            MusicPlayer.requestTrack(14);
         }
      }
      if (removed > 0) {
         // The centre is the average grid cell of the removed blocks, converted to pixels.
         // Blocks at x 2 and 4 give 3*cellWidth + cellWidth + boardLeft.
         centerX /= removed;
         centerY /= removed;
         centerX *= ScreenLayout.cellWidth;
         centerY *= ScreenLayout.cellHeight;
         centerX += ScreenLayout.cellWidth + ScreenLayout.boardLeft;
         centerY += ScreenLayout.cellHalfHeight + ScreenLayout.boardBottom;
         flashTimer2 = 30;
      }
      // Removing n blocks adds 500*(n-3); five removed gives 1000. Below three removals the
      // addition is negative, and only defaultRank guards against that.
      comboLevel = clearedCount2 - 3;
      int addition = 500 * comboLevel;
      if (addition > 0) {
         defaultRank += addition;
      }
      if (bonusCooldown > 0) {
         bonusCooldown -= addition;
      }
      nextState = 2;
      return currentDrops;
   }

   private void showClearEffect() {
      if ((frameCounter & 1) == 0) {
         // Frame 0 marks the last block without dropping it; each later even frame drops one
         // block and marks the next.
         if (frameCounter != 0 && blockCount > 0) {
            --blockCount;
         }
         if (blockCount > 0) {
            blockColor[blockCount - 1] = -1;
            defaultRank += 50;
            // Effect slots form a ring of ten, one per even frame. frameCounter 24 uses slot
            // 2.
            int effectIndex = (frameCounter >> 1) % 10;
            effectX[effectIndex] = ScreenLayout.cellWidth * blockX2[blockCount - 1] + ScreenLayout.boardLeft;
            effectY[effectIndex] = ScreenLayout.cellHeight * blockY[blockCount - 1] + ScreenLayout.boardBottom - 15;
            comboCounts[effectIndex] = 10;
         }
      }
   }

   private int markMatches(int currentDrops) {
      for (; --currentDrops >= 0;) {
         int x = blockX2[currentDrops], y = blockY[currentDrops];
         // x + 1 is also written, so x must stop one short of boardCols.
         if (x < 0 || x >= ScreenLayout.boardCols - 1 || y < 0 || y >= ScreenLayout.boardRows) {
            continue;
         }
         int currentType = cellGrid2[x][y][0] & 0xFF;
         if ((currentType & 15) > 6) {
            continue;// 该位置没有普通颜色的块
         }
         final int FEROX_TYPE = 10;
         // The high nibble is a tag that scanMatches sets to 11 for groups of three or fewer.
         // (tag - 1) < 10 turns the cell into -1 for clearing. An untagged colour has tag 0,
         // and -1 < 10, so it is cleared. 0xB3 gives 11 - 1 = 10, so it keeps colour 3.
         int typeMark = (currentType >> 4) - 1 < FEROX_TYPE ? -1 : currentType & 15;
         cellGrid2[x][y][0] = typeMark;
         cellGrid2[x + 1][y][0] = typeMark;
         blockColor[currentDrops] = typeMark;
      }
      if (pendingClearCount > 0) {
         int pix = pendingClearCount;
         chainCount = 0;
         while (--pix >= 0) {
            int x = clearX[pix], y = clearY[pix];
            if (x < 0 || x >= ScreenLayout.boardCols - 1 || y < 0 || y >= ScreenLayout.boardRows) {
               continue;
            }
            if (cellGrid2[x][y][0] == -1) {
               // The cx/cy list may hold the same cell twice; an already cleared cell is not
               // counted again.
               continue;// 防止重复计数
            }
            cellGrid2[x][y][0] = -1;
            cellGrid2[x + 1][y][0] = -1;
            ++chainCount;
         }
         
         for (pix = blockCount; --pix >= 0;) {
            int x = blockX2[pix], y = blockY[pix];
            if (x < 0 || x >= ScreenLayout.boardCols - 1 || y < 0 || y >= ScreenLayout.boardRows) {
               continue;
            }
            if (cellGrid2[x][y][0] < 0) {
               blockColor[pix] = -1;
            }
         }

         if (!chainEnabled) {
            hasChain = true;
         }
      }
      // Resets the per-block move kinds that placeBlock fills in for the next settling pass.
      for (currentDrops = blockCount; --currentDrops >= 0;) {
         moveType[currentDrops] = 0;
      }
      return currentDrops;
   }

   private void scanMatches(int currentDrops) {
      // 扫描所有的块，并标记需要消掉的块
      for (; --currentDrops >= 0;) {
         int x = blockX2[currentDrops], y = blockY[currentDrops];
         if (x < 0 || x >= ScreenLayout.boardCols || y < 0 || y >= ScreenLayout.boardRows) {
            continue;
         }
         int type = cellGrid2[x][y][0] & 0xFF;
         if (type > 6) {
            continue;// 该位置没有普通颜色的块
         }
         cellCount = 0;
         currentType = type;
         int oriCnt = pendingClearCount;
         floodFill(x, y);
         // floodFill fills cellCount; a group needs at least four cells to count. In difficulty
         // 2 only groups of countdownLeft count down bonusValue.
         if (cellCount > 3 && chainEnabled && difficulty == 2 && currentType == countdownLeft) {
            bonusValue -= cellCount;
         }
         if (cellCount > 3) {// 超过3个连续的块表示有消除
            ++matchCount;
         } else {
            // Restoring pendingClearCount discards the cells floodFill recorded for a group too
            // small to clear. firstCells has three rows, which fits because this branch only
            // runs when cellCount is at most 3.
            pendingClearCount = oriCnt;
            for (int i = cellCount; --i >= 0;) {
               int cw = firstCells[i][0], ch = firstCells[i][1];
               if (cw < 0 || cw >= ScreenLayout.boardCols || ch < 0 || ch >= ScreenLayout.boardRows) {
                  continue;
               }
               int colori = cellGrid2[cw][ch][0] & 0xF;
               // The low nibble keeps the colour and the high nibble gets 11. The value is
               // then above 6, so later scans in this pass skip the cell, and markMatches
               // keeps it.
               cellGrid2[cw][ch][0] = colori | (11 << 4);
            }
         }
      }
   }

   /**
    * Tries straight down (5), then down-left (1), then down-right (2). Only when (x1 + y1) is
    * even does it try a one-cell slide left (3) or right (4). Cells that receive the block get
    * [1] = 4. The grid must hold x1-1, x1+2 and y1+1.
    */
   private int placeBlock(int index, int moved) {
      int moveType = 0;
      int x1 = blockX2[index];
      int y1 = blockY[index];
      int color = blockColor[index];
      if (cellGrid2[x1][y1 + 1][0] == 0 && cellGrid2[x1 + 1][y1 + 1][0] == 0) {
         cellGrid2[x1][y1][0] = 0;
         cellGrid2[x1 + 1][y1][0] = 0;
         cellGrid2[x1][y1 + 1][0] = color;
         cellGrid2[x1 + 1][y1 + 1][0] = color;
         cellGrid2[x1][y1 + 1][1] = 4;
         cellGrid2[x1 + 1][y1 + 1][1] = 4;
         ++moved;
         moveType = 5;
      } else if (cellGrid2[x1 - 1][y1 + 1][0] == 0 && cellGrid2[x1][y1 + 1][0] == 0) {
         cellGrid2[x1][y1][0] = 0;
         cellGrid2[x1 + 1][y1][0] = 0;
         cellGrid2[x1 - 1][y1 + 1][0] = color;
         cellGrid2[x1][y1 + 1][0] = color;
         cellGrid2[x1 - 1][y1 + 1][1] = 4;
         cellGrid2[x1][y1 + 1][1] = 4;
         ++moved;
         moveType = 1;
      } else if (cellGrid2[x1 + 1][y1 + 1][0] == 0 && cellGrid2[x1 + 2][y1 + 1][0] == 0) {
         cellGrid2[x1][y1][0] = 0;
         cellGrid2[x1 + 1][y1][0] = 0;
         cellGrid2[x1 + 1][y1 + 1][0] = color;
         cellGrid2[x1 + 2][y1 + 1][0] = color;
         cellGrid2[x1 + 1][y1 + 1][1] = 4;
         cellGrid2[x1 + 2][y1 + 1][1] = 4;
         ++moved;
         moveType = 2;
      } else if (((x1 + y1) & 1) == 0 && cellGrid2[x1 - 1][y1][0] == 0) {
         cellGrid2[x1 + 1][y1][0] = 0;
         cellGrid2[x1 - 1][y1][0] = color;
         cellGrid2[x1 - 1][y1][1] = 4;
         ++moved;
         moveType = 3;
      } else if (((x1 + y1) & 1) == 0 && cellGrid2[x1 + 2][y1][0] == 0) {
         cellGrid2[x1][y1][0] = 0;
         cellGrid2[x1 + 2][y1][0] = color;
         cellGrid2[x1 + 2][y1][1] = 4;
         ++moved;
         moveType = 4;
      }
      GameCanvas.moveType[index] = moveType;
      return moved;
   }

   /**
    * Replays each block's recorded move from placeBlock on its coordinates, from index through
    * blockCount-1. A blocksMoving of 0 ends the pass and switches to state 3.
    */
   private void moveBlocks(int index) {
      while (true) {
         int type = moveType[index];
         switch (type) {
            case 5:
               ++blockY[index];
               break;
            case 2:
               ++blockX2[index];
               ++blockY[index];
               MusicPlayer.requestTrack(9);
               break;
            case 1:
               --blockX2[index];
               ++blockY[index];
               MusicPlayer.requestTrack(9);
               break;
            case 4:
               ++blockX2[index];
               break;
            case 3:
               --blockX2[index];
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
         int x = blockX2[index];
         // blockY is in half rows here, so it is shifted down one bit before indexing the grid.
         int y = blockY[index] >> 1;
         if (cellGrid2[x][y + 1][0] > 0
               || cellGrid2[x + 1][y + 1][0] > 0) {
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
         boolean s1 = true;
         switch (keyCode) {
            case 50:
            case -1:
               // 判定是否可旋转
               for (index = blockCount; --index >= firstBlock;) {
                  int vd = index - firstBlock;
                  // This is the position after a quarter turn, (a0, a1) to (-a1, a0). For
                  // example (1, 0) becomes (0, 1), then (-1, 0). All blocks must fit before
                  // any of them moves.
                  int ofx = boardColumn - arrowPositions[vd][1];
                  int ofy = pieceRow + arrowPositions[vd][0];
                  if (ofx < 0 || ofx >= ScreenLayout.boardCols || ofy < 0 || ofy >= ScreenLayout.maxRows) {
                     s1 = false;
                     break;
                  } else if (cellGrid2[ofx][ofy >> 1][0] > 0
                        || cellGrid2[ofx + 1][ofy >> 1][0] > 0) {
                     s1 = false;
                     break;
                  }
               }
               if (s1) {
                  for (index = blockCount; --index >= firstBlock;) {
                     int vd = index - firstBlock;
                     int rx = arrowPositions[vd][0];
                     arrowPositions[vd][0] = -arrowPositions[vd][1];
                     arrowPositions[vd][1] = rx;
                     blockX2[index] = boardColumn + arrowPositions[vd][0];
                     blockY[index] = pieceRow + arrowPositions[vd][1];
                  }
               }
               break;
            case 52:
            case -3:
               for (index = blockCount; --index >= firstBlock;) {
                  // Moves are two cells, one block width; the checked cells are the two
                  // beside the block on that side.
                  if (cellGrid2[blockX2[index] - 2][blockY[index] >> 1][0] > 0
                        || cellGrid2[blockX2[index] - 1][blockY[index] >> 1][0] > 0) {
                     s1 = false;
                     break;
                  }
               }
               if (s1) {
                  for (index = blockCount; --index >= firstBlock;) {
                     blockX2[index] -= 2;
                  }
                  boardColumn -= 2;
               }
               break;
            case -4:
            case 54:
               for (index = blockCount; --index >= firstBlock;) {
                  if (cellGrid2[blockX2[index] + 2][blockY[index] >> 1][0] > 0
                        || cellGrid2[blockX2[index] + 3][blockY[index] >> 1][0] > 0) {
                     s1 = false;
                     break;
                  }
               }
               if (s1) {
                  for (index = blockCount; --index >= firstBlock;) {
                     blockX2[index] += 2;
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
         // Any key press is used up, even a blocked move.
         actionPending = false;
      }
      return index;
   }

   private void updateFrame()
   {
      previousState = 7;
      if (flashTimer2 > 0)
         --flashTimer2;
      if (actorBounds[0][0] > 176)
      {
         actorBounds[0][1] = 0;
         // [0][1] is zeroed first, so the actor restarts 25 to 149 pixels left of 0, with a new speed
         // of 1 to 5.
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
               focusIndex = randomInt(firstBlock);
            }
         }
         else
            --blinkCounter;
         if (!bonusActive)
         {
            if (randomInt(1000) == 0)
            {
               boatSprite.posX = ScreenLayout.progressEnd;
               bossPhase = 0;
               bonusY2 = (ScreenLayout.screenHeight - ScreenLayout.progressHeight);
               bonusCount = 0;
               bonusFlag = false;
               bonusActive = true;
            }
         }
         else
         {
            if (bossPhase == 0)
            {
               if (bonusY2 < -15)
                  bonusActive = false;
               if ((bonusCount == 0) && (randomInt(30) == 0) && (bonusY2 < 150))
               {
                  bossPhase = 1;
                  chrysalisSpecies.posX = ScreenLayout.progressEnd;
                  bonusStep = 0;
               }
            }
            if ((bossPhase == 1) && (bonusCount >= 11))
            {
               bonusCount = 0;
               bonusStep = 0;
               bossPhase = 2;
               bonusX = (ScreenLayout.progressEnd + 7);
               bonusY2 += 15;
            }
            if ((bossPhase == 2) && ((bonusX < -15) || (bonusX > 191) || (bonusY2 < -10) || (bonusY2 > 218)))
               bonusActive = false;
         }
         // randomInt(1) is always 0, so the banner restarts whenever it has moved to -40 or less and
         // firstBlock is positive.
         if ((bannerOffset <= -40) && (firstBlock > 0) && (randomInt(1) == 0))
         {
            bannerOffset = 140;
            bannerFlag = false;
            bannerSprite.posY = (ScreenLayout.progressY + randomInt(40));
            if (randomInt(2) != 0)
               bannerFlag = true;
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
      // With the thresholds {0, 10, 20, 30, 40}, a blockCount of 25 steps down to level 2. The 0
      // threshold stops the loop at level 0. In the skipped states the level stays 4.
      dangerLevel = 4;
      if ((nextState != 9) && (nextState != 15) && ((nextState != 12) || (scenery < 3)))
      {
         while (blockCount < levelThresholds[dangerLevel])
            --dangerLevel;
         if ((dangerLevel == 4) && (flashTimer > 0))
            MusicPlayer.requestTrack(10);
      }
      // A level change starts a 25-step flash.
      if (dangerLevel != levelIndex)
         flashTimer = 25;
      levelIndex = dangerLevel;
      if (flashTimer > 0)
         --flashTimer;
      // previousState keeps the state to return to when the screen opened here is left.
      if ((actionPending) && ((keyCode == -7) || (keyCode == -11)))
      {
         MusicPlayer.stopMusic();
         previousState = gameState2;
         keys.setScreen(1);
         gameState2 = 2;
      }
      if ((actionPending) && (keyCode == -6))
      {
         MusicPlayer.stopMusic();
         previousState = gameState2;
         keys.setScreen(10);
         gameState2 = 2;
      }
   }

   private int startRound(int paramInt)
   {
      // aborted is set by advancePiece, and consuming it here clears it again.
      if (aborted)
      {
         canAct = false;
         gameState2 = 14;
         cellsX = 7;
         keys.setScreen(15);
         isFinished = true;
         aborted = false;
      }
      // choiceLimit must be 1 to 6 so the index stays inside pieceSizes.
      currentMap = randomInt(choiceLimit);
      if (currentMap >= 0)
      {
         pieceCount = pieceSizes[currentMap];
         paramInt = pieceCount;
         // Each block of the piece gets a color from 1 to bonusTimer. The loop leaves paramInt at -1,
         // which is returned.
         while (--paramInt >= 0)
            enemyFrames[paramInt] = (randomInt(bonusTimer) + 1);
      }
      nextState = 1;
      return paramInt;
   }

   private boolean advancePiece()
   {
      if (bonusRound)
         ++bonusPoints;
      else
         ++bufferHead;
      fastDrop = false;
      boolean i = false;
      boardColumn = (ScreenLayout.halfBallSize - 1);
      pieceRow = levelCycle[currentMap];
      int j = pieceCount;
      while (--j >= 0)
      {
         arrowPositions[j][0] = neighborDirs[currentMap][j][0];
         arrowPositions[j][1] = neighborDirs[currentMap][j][1];
      }
      j = 0;
      do
      {
         int k = boardColumn + arrowPositions[j][0];
         int m = pieceRow + arrowPositions[j][1];
         blockX2[blockCount] = k;
         blockY[blockCount] = m;
         blockColor[(blockCount++)] = enemyFrames[j];
         // m >> 1 turns the block's row into a grid row. A block needs both column k and k + 1 free,
         // and the first occupied one stops placement and returns true. The block is appended before
         // this check.
         if ((m <= ScreenLayout.boardRows) && ((cellGrid2[k][(m >> 1)][0] > 0) || (cellGrid2[(k + 1)][(m >> 1)][0] > 0)))
         {
            i = true;
            break;
         }
         j++;
      }
      while (j < pieceCount);
      if (dropCooldown > 0)
         --dropCooldown;
      if ((!chainEnabled) && (currentLevel >= 3) && (bonusValue <= dropLimit) && (dropCooldown == 0))
      {
         // Picks one of the last pieceCount entries: with blockCount 10 and pieceCount 3, index 7, 8
         // or 9 becomes the special color 13.
         blockColor[(blockCount - randomInt(pieceCount) - 1)] = 13;
         MusicPlayer.requestTrack(1);
         if ((effectIds[3] == 0) && (currentLevel == 3))
         {
            aborted = canAct;
            canAct = false;
         }
         // After a special block, dropCooldown needs four more calls to return to 0, so no special
         // block comes in the next three pieces.
         dropCooldown = 4;
      }
      // In chain mode the round also ends after two minutes (difficulty 0 or 1) or three (difficulty
      // 2).
      if (chainEnabled)
         switch (difficulty)
         {
         case 0:
            if (elapsedMillis > 120000L)
               i = true;
            break;
         case 1:
            if (elapsedMillis > 120000L)
               i = true;
            break;
         case 2:
            if (elapsedMillis > 180000L)
               i = true;
            break;
         default:
            break;
         }
      return i;
   }

   private int handleNameInput(int paramInt)
   {
      keyTicks += 1;
      // After 20 calls with no key the cursor moves on, but only past a filled slot ('.' marks an
      // empty one) and never past the last slot.
      if ((keyTicks >= 20) && (gridChars[charIndex] != '.') && (charIndex < ScreenLayout.hoverOffset - 1))
      {
         charIndex += 1;
         letterStep = 0;
         keyTicks = 0;
      }
      if (actionPending)
      {
         actionPending = false;
         // Keys 2 to 9 cycle through the letters printed on them
         if ((keyCode >= 50) && (keyCode <= 57) && (charIndex < ScreenLayout.hoverOffset))
         {
            // Key '2' maps to 0. letterRanges gives 3 or 4 letters per key (26 in all), so the first
            // press of '7' in the first slot gives 'A' + 15 = 'P', and a second press gives 'Q'.
            int i = keyCode - 50;
            if ((lastKey != keyCode) && (gridChars[charIndex] != '.'))
            {
               letterStep = 0;
               charIndex += 1;
               // On the last slot a different key overwrites it instead of moving on.
               if (charIndex == ScreenLayout.hoverOffset)
                  charIndex -= 1;
            }
            gridChars[charIndex] = 'a';
            if (charIndex == 0)
               gridChars[charIndex] = 'A';
            for (paramInt = 0; paramInt < i; paramInt++)
               gridChars[charIndex] += letterRanges[paramInt];
            gridChars[charIndex] += letterStep;
            letterStep += 1;
            if (letterStep >= letterRanges[i])
               letterStep = 0;
            keyTicks = 0;
            lastKey = keyCode;
         }
         else if (keyCode == -7)
         {
            if ((charIndex > 0) && (gridChars[charIndex] == '.'))
               --charIndex;
            gridChars[charIndex] = '.';
            // The next key starts again at its first letter.
            letterStep = 0;
         }
         else if ((keyCode == -6) || (keyCode == -5))
         {
            // Pad the name out to a fixed number of characters with spaces
            if (names[(rankCount - 1)].length() < ScreenLayout.hoverOffset)
               for (paramInt = 0; paramInt < ScreenLayout.hoverOffset; paramInt++)
               {
                  names[(rankCount - 1)] = (names[(rankCount - 1)] + " ");
                  if (names[(rankCount - 1)].length() == ScreenLayout.hoverOffset)
                     break;
               }
            int i = 0;
            int k = defaultRank;
            // The table is split by mode: normal entries from 0, hard mode from 5, lost games from 10.
            // The entry at that start index is dropped, later ones move down one, and the new name
            // goes in at rankCount - 1.
            if (isCompleted)
            {
               i = 10;
               k = bonusTotal;
            }
            else if (bonusRound)
            {
               i = 5;
            }
            for (int m = i; m < rankCount - 1; m++)
            {
               names[m] = names[(m + 1)];
               highScores[m] = highScores[(m + 1)];
            }
            names[(rankCount - 1)] = null;
            names[(rankCount - 1)] = new String(gridChars);
            highScores[(rankCount - 1)] = k;
            keys.setScreen(0);
            gameState2 = 1;
            MusicPlayer.stopMusic();
            isCompleted = false;
            persistRecords(false);
            for (int m = 0; m < gridChars.length; m++)
               gridChars[m] = '.';
            charIndex = 0;
            letterStep = 0;
         }
      }
      return paramInt;
   }

   private void emptyStep()
   {
   }

   // Marks every cell connected to (x, y) that has the target color
   public static void floodFill(int paramInt1 , int paramInt2)
   {
      // + binds tighter than <<, so the mark is (matchCount + 1) << 4; with matchCount 2 the cell
      // gets 48 OR'd in. The low four bits keep the color, and once marked the cell no longer equals
      // a currentType below 16, so it is not visited twice.
      cellGrid2[paramInt1][paramInt2][0] |= matchCount + 1 << 4;
      // Only the first three cells of a match are recorded, since firstCells holds three entries;
      // cellCount keeps counting past that.
      if (cellCount < 3)
      {
         firstCells[cellCount][0] = paramInt1;
         firstCells[cellCount][1] = paramInt2;
      }
      cellCount += 1;
      // Six hex neighbours: x steps by 2 within a row and by 1 into the rows above and below.
      int i = 6;
      while (--i >= 0)
      {
         int j = paramInt1 + neighborOffsets[i][0];
         int k = paramInt2 + neighborOffsets[i][1];
         if ((j < 0) || (j >= ScreenLayout.boardCols) || (k < 0) || (k >= ScreenLayout.boardRows))
            continue;
         int m = cellGrid2[j][k][0];
         // Color 13 is the special block that advancePiece puts into a piece. Touching ones are
         // queued in clearX/clearY whether or not they match, and a cell touched from several sides
         // is queued once per side.
         if (m == 13)
         {
            clearX[pendingClearCount] = j;
            clearY[(pendingClearCount++)] = k;
         }
         if (m != currentType)
            continue;
         floodFill(j, k);
      }
   }

   public static int randomInt(int paramInt)
   {
      // Result is 0 to paramInt - 1, and a paramInt of 0 throws ArithmeticException.
      return Math.abs(random.nextInt()) % paramInt;
   }

   private void quickSort(int paramInt1 , int paramInt2)
   {
      recursionDepth += 1;
      int i = paramInt1;
      int j = paramInt2;
      // Sorts the four parallel block arrays by blockY, ascending, around the middle element. Every
      // swap moves all four so each block's fields stay together.
      int k = blockY[(i + j >> 1)];
      int m = 0;
      while (i <= j)
      {
         while ((i < paramInt2) && (blockY[i] < k))
            i += 1;
         while ((j > paramInt1) && (blockY[j] > k))
            j -= 1;
         if (i <= j)
         {
            m = blockX2[i];
            blockX2[i] = blockX2[j];
            blockX2[j] = m;
            m = blockY[i];
            blockY[i] = blockY[j];
            blockY[j] = m;
            m = blockColor[i];
            blockColor[i] = blockColor[j];
            blockColor[j] = m;
            m = moveType[i];
            moveType[i] = moveType[j];
            moveType[j] = m;
            i += 1;
            j -= 1;
         }
      }
      if (paramInt1 < j)
         quickSort(paramInt1, j);
      if (i < paramInt2)
         quickSort(i, paramInt2);
      recursionDepth -= 1;
   }

   public void drawNumber2(int paramInt1 , int paramInt2 , int paramInt3)
   {
      // Negative values draw as 0. Zero still draws one digit because both loops run at least once.
      if (paramInt1 < 0)
         paramInt1 = 0;
      int i = 1;
      int j = 0;
      int k = paramInt1;
      do
      {
         k /= 10;
         j++;
         i++;
      }
      while (k > 0);
      i = 1;
      // Starts half the number's width to the right of x, so digits are centred on x. Three digits
      // with fadeSteps 8 land at x+4, x-4 and x-12.
      int m = paramInt2 + (ScreenLayout.fadeSteps * j >> 1);
      do
      {
         m -= ScreenLayout.fadeSteps;
         int n = paramInt1 % 10;
         // Before the 4th, 7th and later digits a glyph from slot 10 of the strip is drawn one pixel
         // lower with a pixel of space on each side, giving 1,234,567.
         if ((i > 1) && (i % 3 == 1))
         {
            m++;
            graphics.setClip(m, paramInt3 + 1, ScreenLayout.fadeSteps, ScreenLayout.fadeStep);
            graphics.drawImage(digitImage2, m - ScreenLayout.fadeSteps * 10, paramInt3 + 1, 0);
            m++;
            m -= ScreenLayout.fadeSteps;
         }
         graphics.setClip(m, paramInt3, ScreenLayout.fadeSteps, ScreenLayout.fadeStep);
         // The digit strip holds each glyph fadeSteps wide at offset fadeSteps * n, and the clip
         // shows just one glyph.
         graphics.drawImage(digitImage2, m - ScreenLayout.fadeSteps * n, paramInt3, 0);
         paramInt1 /= 10;
         i++;
      }
      while (paramInt1 > 0);
   }

   // Updates the board around (x, y) for the given action and returns a result code
   private int applyAction(int paramInt1 , int paramInt2 , int paramInt3)
   {
      int i = 0;
      int j = 0;
      int k = 0;
      int m = 1;
      int n = 1;
      int i1 = -1;
      for (int i2 = 0; i2 < ScreenLayout.scoreX; i2++)
         for (int i3 = 0; i3 < ScreenLayout.scoreY; i3++)
            switch (paramInt3)
            {
            case -6:
               if (board[i3][i2] == -6)
                  board[i3][i2] = -3;
               break;
            case -5:
               if ((hasBonus) && (!paused))
               {
                  if (board[i3][i2] == -2)
                  {
                     // Squared distance below 4 is the 3x3 block around (x, y), diagonals included. Below
                     // 8 (cases 1 and 3) is the 5x5 block without its corners, because 2*2 + 2*2 = 8.
                     if ((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 4)
                     {
                        board[i3][i2] = -3;
                        break;
                     }
                     board[i3][i2] = 0;
                  }
                  break;
               }
               if (board[i3][i2] == 2)
               {
                  if ((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 4)
                  {
                     board[i3][i2] = 3;
                     break;
                  }
                  board[i3][i2] = 0;
               }
               break;
            case -3:
               if ((hasBonus) && (!paused))
               {
                  if (((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 4) && (board[i3][i2] == 3))
                  {
                  }
                  break;
               }
               if (((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 4) && (board[i3][i2] == -3))
               {
               }
               break;
            case -2:
               if (board[i3][i2] == -2)
               {
                  if ((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 4)
                  {
                     board[i3][i2] = -3;
                     break;
                  }
                  board[i3][i2] = 0;
               }
               break;
            case -1:
               if ((board[i3][i2] == -1) || (board[i3][i2] == 1))
                  board[i3][i2] = 0;
               if ((hasBonus) && (!paused))
               {
                  if ((board[i3][i2] == 3) && ((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 4))
                  {
                     board[i3][i2] = -6;
                     hasCaptured = true;
                     i1 = 0;
                  }
                  // board is indexed [row][column]: paramInt2 is the row and paramInt1 the column.
                  board[paramInt2][paramInt1] = -3;
                  break;
               }
               if ((board[i3][i2] == -3) && ((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 4))
               {
                  board[i3][i2] = 6;
                  hasCaptured = true;
                  i1 = 0;
               }
               board[paramInt2][paramInt1] = 3;
               break;
            case 0:
               if ((board[i3][i2] == -1) || (board[i3][i2] == 1))
                  board[i3][i2] = 0;
               if ((board[i3][i2] == 3) && ((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 4))
               {
                  board[i3][i2] = -6;
                  hasCaptured = true;
                  i1 = 0;
               }
               if (board[i3][i2] == -2)
               {
                  if ((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 4)
                     board[i3][i2] = -3;
                  else
                     board[i3][i2] = 0;
               }
               board[paramInt2][paramInt1] = -3;
               break;
            case 1:
               if (((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 4) && (board[i3][i2] == 0))
               {
                  board[i3][i2] = -1;
                  k = 1;
               }
               if (((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 8) && (board[i3][i2] == 0))
               {
                  board[i3][i2] = 1;
                  k = 1;
               }
               board[paramInt2][paramInt1] = -2;
               break;
            case 2:
               if ((board[i3][i2] == -1) || (board[i3][i2] == 1))
                  board[i3][i2] = 0;
               if ((hasBonus) && (!paused))
               {
                  if (board[i3][i2] == -2)
                     board[i3][i2] = -3;
                  break;
               }
               if (board[i3][i2] == 2)
                  board[i3][i2] = 3;
               break;
            case 3:
               if (((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 4) && (board[i3][i2] == 0))
               {
                  board[i3][i2] = -1;
                  k = 1;
               }
               if (((i2 - paramInt1) * (i2 - paramInt1) + (i3 - paramInt2) * (i3 - paramInt2) < 8) && (board[i3][i2] == 0))
               {
                  board[i3][i2] = 1;
                  k = 1;
               }
               break;
            case 4:
               if (board[i3][i2] == 0)
                  k = 1;
               if (board[i3][i2] == -3)
                  ++j;
               if (board[i3][i2] == 3)
                  ++i;
               break;
            case 5:
               if (board[i3][i2] == 0)
                  for (int i4 = 0; i4 < ScreenLayout.scoreX; i4++)
                     for (int i5 = 0; i5 < ScreenLayout.scoreY; i5++)
                        if ((i4 - i2) * (i4 - i2) + (i5 - i3) * (i5 - i3) < 8)
                        {
                           if (board[i5][i4] == -3)
                              n = 0;
                           if (board[i5][i4] == 3)
                              m = 0;
                        }
               // m and n start at 1 and are never reset, so once any empty cell has a -3 or 3 within
               // reach they stay 0 for the rest of the scan.
               if (m != 0)
                  i1 = 1;
               if (n != 0)
                  i1 = 2;
               if ((n == 0) && (m == 0))
               {
                  i1 = 0;
                  k = 1;
               }
               break;
            case 6:
               if ((hasBonus) && (!paused))
               {
                  if (board[i3][i2] == -6)
                  {
                     board[i3][i2] = -3;
                     i1 = 0;
                  }
                  break;
               }
               if (board[i3][i2] == 6)
               {
                  board[i3][i2] = 3;
                  i1 = 0;
               }
               break;
            default:
               break;
            }
      // Counting: more -3 cells returns 2, more 3 cells returns 1, equal returns 3. Any empty cell
      // seen sets k, which forces 0 below.
      if (paramInt3 == 4)
      {
         blackCount = j;
         whiteCount = i;
         if (j == i)
            i1 = 3;
         if (j > i)
            i1 = 2;
         if (j < i)
            i1 = 1;
      }
      if (k != 0)
         i1 = 0;
      return i1;
   }

   // Moves the cursor one step in the given direction; cells holding -4 are skipped over.
   private void moveSelection(int col, int row, int kx, int ky) {
      // The recursion keeps stepping the same way across -4 cells. If it hits the edge before
      // reaching another cell, the cursor stays where it was. Depth is bounded by the board
      // size.
      switch (kx) { 
         case -1:
            switch(ky) {
               case -1:
                  col--;
                  row--;
                  if(col < 0 || row < 0) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, kx, ky);
                     break;
                  }
                  cursorX = col;
                  cursorY = row;
                  break;
               case 0:
                  col--;
                  if(col < 0) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, kx, ky);
                     break;
                  }
                  cursorX = col;
                  break;
               case 1:
                  col--;
                  row++;
                  // The column limit is ScreenLayout.scoreX and the row limit is
                  // ScreenLayout.scoreY. Both must be at most 9 to stay inside board.
                  if(col < 0 || row >= ScreenLayout.scoreY) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, kx, ky);
                     break;
                  }
                  cursorX = col;
                  cursorY = row;
                  break;
            }
            break;
         case 0:
            switch(ky) {
               case -1:
                  row--;
                  if(row < 0) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, kx, ky);
                     break;
                  }
                  cursorY = row;
                  break;
               case 1:
                  row++;
                  if(row >= ScreenLayout.scoreY) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, kx, ky);
                     break;
                  }
                  cursorY = row;
                  break;
            }
            break;
         case 1:
            switch(ky) {
               case -1:
                  col++;
                  row--;
                  if(col >= ScreenLayout.scoreX || row < 0) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, kx, ky);
                     break;
                  }
                  cursorX = col;
                  cursorY = row;
                  break;
               case 0:
                  col++;
                  if(col >= ScreenLayout.scoreX) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, kx, ky);
                     break;
                  }
                  cursorX = col;
                  break;
               case 1:
                  col++;
                  row++;
                  if(col >= ScreenLayout.scoreX || row >= ScreenLayout.scoreY) return;
                  if(board[row][col] == -4) {
                     moveSelection(col, row, kx, ky);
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
      // uj holds the score of the move accepted so far. It starts at -1, so the first candidate
      // is always taken.
      int uj = -1, uk = 0;

      for (int j = 0; j < ScreenLayout.scoreX; j++)
         for(int k=0;k < ScreenLayout.scoreY;k++)
            if (board[k][j] == color) {
               int mj = 0;
               for (int u = 0; u < ScreenLayout.scoreX; u++)
                  for (int v = 0; v < ScreenLayout.scoreY; v++)
                     if ( ((j-u)*(j-u) + (k-v)*(k-v) < 8) && (board[v][u] == 0) ) {
                        int m = 0;
                        // A squared distance below 4 means the target is one of the 8
                        // cells touching the piece, and that earns one bonus point.
                        if( (j-u)*(j-u) + (k-v)*(k-v) < 4 ) m++;

                        for(int l=0;l<ScreenLayout.scoreX;l++)
                           for(int o=0;o<ScreenLayout.scoreY;o++)
                                if( ((u-l)*(u-l) + (v-o)*(v-o) < 4) && ( board[o][l] == -color) )
                                {
                                    m ++;
                                    // mj is set per source piece and stays 1 for all
                                    // later targets of that same piece.
                                    mj = 1;
                                }

                        // A higher score always wins. A tie wins when mj is set, or
                        // otherwise when randomInt(10) returns 1. A score of 8 or more can
                        // also win on that same random draw, even against a higher uj.
                        if( ((m >= 8) && (randomInt(10) == 1)) || (uj < m) || ((uj == m) && (mj != 0))
                              || ((uj == m) && (randomInt(10) == 1) && (mj == 0)) )
                        {
                              uj = m;
                              bestFromX = j;
                              bestFromY = k;
                              aimCol = u;
                              activeSlot = v;
                        }
                     }
            }

      return;
   }

   public static void persistRecords(boolean retrieve) {
      int recOffset = 0;
      // The buffer holds 4 header bytes, then 15 entries of ScreenLayout.hoverOffset name bytes
      // plus a 4-byte score, then 71 more bytes. That makes 135 + 15 * hoverOffset bytes in all,
      // so hoverOffset can be at most 11 to fit in 300.
      byte rec[] = new byte[300];
      RecordStore store = null;
      if (retrieve) {
         try {
            store = RecordStore.openRecordStore("hs4", false);
            // The record is read into a fixed 300-byte buffer. A missing store, a missing
            // record 1 or a longer record throws and falls through to the defaults below.
            store.getRecord(1, rec, 0);
            effectIds[0] = rec[recOffset];
            recOffset++;
            effectIds[1] = rec[recOffset];
            recOffset++;
            effectIds[2] = rec[recOffset];
            recOffset++;
            effectIds[3] = rec[recOffset];
            recOffset++;
            for (int rp = 0; rp < 15; rp++) {
               names[rp] = new String(rec, recOffset, ScreenLayout.hoverOffset);
               recOffset += ScreenLayout.hoverOffset;
               // Multi-byte values are little-endian, lowest byte first. For example, a score
               // of 1500 (0x05DC) is stored as DC 05 00 00.
               highScores[rp] = (int)(rec[recOffset] & 0xff);
               recOffset++;
               highScores[rp] |= (int)(rec[recOffset] & 0xff) << 8;
               recOffset++;
               highScores[rp] |= (int)(rec[recOffset] & 0xff) << 16;
               recOffset++;
               highScores[rp] |= (int)(rec[recOffset] & 0xff) << 24;
               recOffset ++;
            }
            focusedIndex = rec[recOffset];
            recOffset++;
            mode = rec[recOffset];
            recOffset++;
            pendingLevel = (int)(rec[recOffset] & 0xff);
            recOffset++;
            pendingLevel |= (int)(rec[recOffset] & 0xff) << 8;
            recOffset++;
            pendingLevel |= (int)(rec[recOffset] & 0xff) << 16;
            recOffset++;
            pendingLevel |= (int)(rec[recOffset] & 0xff) << 24;
            recOffset++;
            animating = (rec[recOffset] == 1);
            recOffset++;
            for (int rp = 0; rp < 6; rp++) {
               MenuScreen.itemEnabled[rp] = (rec[recOffset] == 1);
               recOffset++;
            }
            bestLevel = rec[recOffset];
            recOffset++;
            savedRounds = rec[recOffset];
            recOffset++;
            bestTimeMs = (long)(rec[recOffset] & 0xff);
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
            bestScoreMs = (long)(rec[recOffset] & 0xff);
            recOffset++;
            bestScoreMs |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            bestScoreMs |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            bestScoreMs |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            bestScoreMs |= (rec[recOffset] & 0xff) << 32;
            recOffset++;
            bestScoreMs |= (rec[recOffset] & 0xff) << 40;
            recOffset++;
            bestScoreMs |= (rec[recOffset] & 0xff) << 48;
            recOffset++;
            bestScoreMs |= (rec[recOffset] & 0xff) << 56;
            recOffset++;
            pauseStart = (long)(rec[recOffset] & 0xff);
            recOffset++;
            pauseStart |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            pauseStart |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            pauseStart |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            pauseStart |= (rec[recOffset] & 0xff) << 32;
            recOffset++;
            pauseStart |= (rec[recOffset] & 0xff) << 40;
            recOffset++;
            pauseStart |= (rec[recOffset] & 0xff) << 48;
            recOffset++;
            pauseStart |= (rec[recOffset] & 0xff) << 56;
            recOffset++;
            bestLevelReached = (int)(rec[recOffset] & 0xff);
            recOffset++;
            bestLevelReached |= (int)(rec[recOffset] & 0xff) << 8;
            recOffset++;
            bestLevelReached |= (int)(rec[recOffset] & 0xff) << 16;
            recOffset++;
            bestLevelReached |= (int)(rec[recOffset] & 0xff) << 24;
            recOffset++;
            bufferHead = (int)(rec[recOffset] & 0xff);
            recOffset++;
            bufferHead |= (int)(rec[recOffset] & 0xff) << 8;
            recOffset++;
            bufferHead |= (int)(rec[recOffset] & 0xff) << 16;
            recOffset++;
            bufferHead |= (int)(rec[recOffset] & 0xff) << 24;
            recOffset++;
            elapsedMs = (long)(rec[recOffset] & 0xff);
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
            lastTick = (long)(rec[recOffset] & 0xff);
            recOffset++;
            lastTick |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            lastTick |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            lastTick |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            lastTick |= (rec[recOffset] & 0xff) << 32;
            recOffset++;
            lastTick |= (rec[recOffset] & 0xff) << 40;
            recOffset++;
            lastTick |= (rec[recOffset] & 0xff) << 48;
            recOffset++;
            lastTick |= (rec[recOffset] & 0xff) << 56;
            recOffset++;
            keyStamp = (long)(rec[recOffset] & 0xff);
            recOffset++;
            keyStamp |= (rec[recOffset] & 0xff) << 8;
            recOffset++;
            keyStamp |= (rec[recOffset] & 0xff) << 16;
            recOffset++;
            keyStamp |= (rec[recOffset] & 0xff) << 24;
            recOffset++;
            keyStamp |= (rec[recOffset] & 0xff) << 32;
            recOffset++;
            keyStamp |= (rec[recOffset] & 0xff) << 40;
            recOffset++;
            keyStamp |= (rec[recOffset] & 0xff) << 48;
            recOffset++;
            keyStamp |= (rec[recOffset] & 0xff) << 56;
            recOffset++;
            highestLevel = (int)(rec[recOffset] & 0xff);
            recOffset++;
            highestLevel |= (int)(rec[recOffset] & 0xff) << 8;
            recOffset++;
            highestLevel |= (int)(rec[recOffset] & 0xff) << 16;
            recOffset++;
            highestLevel |= (int)(rec[recOffset] & 0xff) << 24;
            recOffset++;
            bonusPoints = (int)(rec[recOffset] & 0xff);
            recOffset++;
            bonusPoints |= (int)(rec[recOffset] & 0xff) << 8;
            recOffset++;
            bonusPoints |= (int)(rec[recOffset] & 0xff) << 16;
            recOffset++;
            bonusPoints |= (int)(rec[recOffset] & 0xff) << 24;
            recOffset++;
         } catch(Exception e) {
            // The first setting byte becomes 0 when the default sound flag is set and 2 when
            // it is not.
            effectIds[0] = (byte)(AcornAvalanche.defaultSound? 0 : 2);
            effectIds[1] = 0;
            effectIds[2] = 0;
            effectIds[3] = 0;
            initHighScores();
            animating = false;
         }
      } else {
         // The write order below must match the read order above field for field, because the
         // record has no tags or lengths. Inserting, removing or resizing one field shifts
         // every later offset.
         rec[recOffset] = effectIds[0];
         recOffset++;
         rec[recOffset] = effectIds[1];
         recOffset++;
         rec[recOffset] = effectIds[2];
         recOffset++;
         rec[recOffset] = effectIds[3];
         recOffset++;
         for (int rp = 0; rp < 15; rp++) {
            // Each name must encode to at least hoverOffset bytes, or the copy below runs past
            // tempBuf. The default names set by initHighScores are 8 characters long.
            byte tempBuf[] = names[rp].getBytes();
            for (int rcp = 0; rcp < ScreenLayout.hoverOffset; rcp++) {
               rec[recOffset] = tempBuf[rcp];
               recOffset++;
            }
            rec[recOffset] = (byte)(highScores[rp] & (1 << 8) - 1);
            recOffset++;
            rec[recOffset] = (byte)((highScores[rp] & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
            recOffset++;
            rec[recOffset] = (byte)((highScores[rp] & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
            recOffset++;
            rec[recOffset] = (byte)((highScores[rp] & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
            recOffset ++;
         }
         rec[recOffset] = (byte)focusedIndex;
         recOffset++;
         rec[recOffset] = (byte)mode;
         recOffset++;
         rec[recOffset] = (byte)(pendingLevel & (1 << 8) - 1);
         recOffset++;
         rec[recOffset] = (byte)((pendingLevel & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((pendingLevel & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((pendingLevel & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(animating ? 1 : 0);
         recOffset++;
         for (int rp = 0; rp < 6; rp++) {
            rec[recOffset] = (byte)(MenuScreen.itemEnabled[rp] ? 1 : 0);
            recOffset++;
         }
         rec[recOffset] = (byte)bestLevel;
         recOffset++;
         rec[recOffset] = (byte)savedRounds;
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
         rec[recOffset] = (byte)(bestScoreMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((bestScoreMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((bestScoreMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((bestScoreMs & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(bestScoreMs & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((bestScoreMs & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
         recOffset++;
         rec[recOffset] = (byte)((bestScoreMs & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
         recOffset++;
         rec[recOffset] = (byte)((bestScoreMs & ~(((long)1 << 24) - 1)) >> 56);
         recOffset++;
         rec[recOffset] = (byte)(pauseStart & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((pauseStart & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((pauseStart & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((pauseStart & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(pauseStart & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((pauseStart & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
         recOffset++;
         rec[recOffset] = (byte)((pauseStart & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
         recOffset++;
         rec[recOffset] = (byte)((pauseStart & ~(((long)1 << 24) - 1)) >> 56);
         recOffset++;
         rec[recOffset] = (byte)(bestLevelReached & (1 << 8) - 1);
         recOffset++;
         rec[recOffset] = (byte)((bestLevelReached & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((bestLevelReached & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((bestLevelReached & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(bufferHead & (1 << 8) - 1);
         recOffset++;
         rec[recOffset] = (byte)((bufferHead & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((bufferHead & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((bufferHead & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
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
         rec[recOffset] = (byte)(lastTick & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((lastTick & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((lastTick & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((lastTick & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(lastTick & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((lastTick & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
         recOffset++;
         rec[recOffset] = (byte)((lastTick & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
         recOffset++;
         rec[recOffset] = (byte)((lastTick & ~(((long)1 << 24) - 1)) >> 56);
         recOffset++;
         rec[recOffset] = (byte)(keyStamp & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((keyStamp & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((keyStamp & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((keyStamp & (((long)1 << 32) - 1 - (((long)1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(keyStamp & ((long)(1 << 8) - 1));
         recOffset++;
         rec[recOffset] = (byte)((keyStamp & (((long)(1 << 16) - 1) - ((long)(1 << 8) - 1))) >> 40);
         recOffset++;
         rec[recOffset] = (byte)((keyStamp & (((long)(1 << 24) - 1) - ((long)(1 << 16) - 1))) >> 48);
         recOffset++;
         rec[recOffset] = (byte)((keyStamp & ~(((long)1 << 24) - 1)) >> 56);
         recOffset++;
         rec[recOffset] = (byte)(highestLevel & (1 << 8) - 1);
         recOffset++;
         rec[recOffset] = (byte)((highestLevel & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((highestLevel & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((highestLevel & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
         recOffset++;
         rec[recOffset] = (byte)(bonusPoints & (1 << 8) - 1);
         recOffset++;
         rec[recOffset] = (byte)((bonusPoints & ((1 << 16) - 1 - ((1 << 8) - 1))) >> 8);
         recOffset++;
         rec[recOffset] = (byte)((bonusPoints & ((1 << 24) - 1 - ((1 << 16) - 1))) >> 16);
         recOffset++;
         rec[recOffset] = (byte)((bonusPoints & ((1 << 32) - 1 - ((1 << 24) - 1))) >> 24);
         recOffset++;
         try {
            // Deleting and recreating the store keeps the single record at id 1, the id the
            // reader asks for. Any failure here is ignored, so a save can be lost without
            // notice.
            try {
               RecordStore.deleteRecordStore("hs4");
            } catch(Exception e) {}
            store = RecordStore.openRecordStore("hs4", true);
            store.addRecord(rec, 0, 300);
         } catch (Exception e) { }
      }
      // store is still null if opening failed or if neither branch opened it. The resulting
      // exception is swallowed here.
      try {
         store.closeRecordStore();
      } catch(Exception e) { }
      rec = null;
      store = null;
      // rec and store are nulled before the collection request so that neither the 300-byte
      // buffer nor the store keeps the request from reclaiming them.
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
      // Slots 0 to 9 get 1000 up to 10000, and slots 10 to 14 get 100 up to 500. For example, v
      // = 10 gives 100 and v = 14 gives 500.
      for (int v = 0; v < 15; v++) {
         int value = (v + 1) * 1000;
         if (v >= 10)
            value = (v - 9) * 100;
         highScores[v] = value;
      }
   }

   public void hideNotify() {
      // Hiding stops both music channels and sets paused2. Any pending action is dropped rather
      // than run while hidden.
      actionPending = false;
      paused2 = true;
      MusicPlayer.stopMusic();
      MusicPlayer.stopSpecial();
   }

   public void showNotify() {
      paused2 = false;
      // When the canvas comes back in states 7 to 11, music stays off, the state is saved in
      // previousState, and the game switches to menu screen 1 in state 2.
      if(gameState2 >= 7 && gameState2 < 12) {
         MusicPlayer.stopMusic();
         previousState = gameState2;
         keys.setScreen(1);
         gameState2 = 2;
      }
   }

   public void handleKey() {

      // Keys are handled only while an action is pending or during state 3. Leaving through a
      // soft key or the end key keeps gameState2 in previousState.
      if (actionPending || (nextState == 3)) {
         if ((keyCode == -7) || (keyCode == -11)) { // right soft key or end key
            MusicPlayer.stopMusic();
            previousState = gameState2;
            keys.setScreen(1);
            gameState2 = 2;
            return;
         }
         if (keyCode == -6) { // left soft key
            MusicPlayer.stopMusic();
            previousState = gameState2;
            keys.setScreen(10);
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
                     isCompleted = true;
                     gameState2 = 13;
                     break;
                  } else {
                     MusicPlayer.stopMusic();
                     keys.setScreen(0);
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
                  for (int i = ScreenLayout.barPadding; --i >= 0;) {
                     for (int j = ScreenLayout.barHeight; --j >= 0;) {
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
            m = 0;
            i = randomInt(ScreenLayout.barHeight);
            for (j = 0; j < blockCount2; j++) {
               if (blockX[j] == ScreenLayout.hudTop + (i * ScreenLayout.labelHeight) && itemY[j] < 0) {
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
      for (m = nr; m < blockCount2 - 1; m++) {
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
      m = blockCount2;
      // Walks from the end down to indeks, copying each slot one place up; m trails k, so slot k
      // lands in k + 1.
      for (int k = blockCount2 - 1; k >= indeks; k--) {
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

      // check the grid for new matches; a vanishing cell (state 6) was scored with its line
      if ((n != 0) || (inMenu && !animating2)) {
         inMenu = false;
         canMove = false;
         n = 0;
         for (k = 0; k < ScreenLayout.barPadding; k++) {
            for (j = 0; j < ScreenLayout.barHeight; j++) {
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
      // Any exception, including an index past the board edge, ends the whole check at once and
      // returns what was matched so far; directions not yet reached are not checked.
      try {
         // Vertical line
         boolean vRetry = false;
         // A wildcard takes its vertical color from the piece above, or else from the piece
         // below; with neither, it starts no vertical run.
         int colorValue = cellFrame[row][col];
         if (cellFlags[row][col] == 2) {
            if (row > 0 && (cellFlags[row - 1][col] == 1 || cellFlags[row - 1][col] == 2)) {
               // The retry reads row + 1, so it is only enabled when that row exists.
               if (row < ScreenLayout.barPadding - 1) {
                  vRetry = true;
               }
               colorValue = cellFrame[row - 1][col];
            } else if (cellFlags[row + 1][col] != 1 && cellFlags[row + 1][col] != 2) {
               vHasColor = false;
            } else {
               colorValue = cellFrame[row + 1][col];
            }
         }
         if (vHasColor) {
            // A wildcard cell extends the run whatever its frame, while a normal cell must
            // match the chosen color. The start cell is counted once, by the second loop.
            for (int i = row + 1; i < ScreenLayout.barPadding && (cellFrame[i][col] == colorValue && cellFlags[i][col] == 1 || cellFlags[i][col] == 2); i++) {
               vCount++;
               lastRow = i;
            }
            for (int i = row; i >= 0 && (cellFrame[i][col] == colorValue && cellFlags[i][col] == 1 || cellFlags[i][col] == 2); i--) {
               vCount++;
               firstRow = i;
            }
            // When the color above gives fewer than three, the column is recounted with the
            // color below, so a wildcard between two colors can complete either one.
            if (cellFlags[row][col] == 2 && vCount < 3 && vRetry) {
               vCount = 0;
               int otherColor = cellFrame[row + 1][col];
               for (int i = row + 1; i < ScreenLayout.barPadding && (cellFrame[i][col] == otherColor && cellFlags[i][col] == 1 || cellFlags[i][col] == 2); i++) {
                  vCount++;
                  lastRow = i;
               }
               for (int i = row; i >= 0 && (cellFrame[i][col] == otherColor && cellFlags[i][col] == 1 || cellFlags[i][col] == 2); i--) {
                  vCount++;
                  firstRow = i;
               }
            }
            if (vCount >= 3) {
               scoreColumn = col;
               scoreRow = lastRow + 1;
               for (int i = lastRow; i >= firstRow; i--) {
                  cellState[i][col] = 6;
                  cellScore[i][col] = 0;
               }
               // A vertical run of exactly 3 scores 100, a run as long as ScreenLayout.barHeight
               // scores 500, and any other length scores 1000.
               if (vCount == 3)
                  matchPoints = 100;
               else if (vCount == ScreenLayout.barHeight)
                  matchPoints = 500;
               else
                  matchPoints = 1000;
               if (gameMode == 4)
                  clearFlag = true;
               dragStartX = 10;
               // Each completed line adds to baseSpeed and bonusTotal, but overwrites
               // matchPoints, comboCount and chainState, so after several lines only the last
               // one's values remain.
               baseSpeed += matchPoints;
               // One more per piece beyond three: a run of 5 gives 3.
               comboCount = vCount - 3 + 1;
               bonusTotal += matchPoints;
               // Which modes set chainState to 1 instead of adding to clearedCount differs by
               // direction: 2 and 3 here, 1 and 2 for horizontal, 1 and 3 for the diagonal
               // scans below.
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
         int hColor = cellFrame[row][col];
         if (cellFlags[row][col] == 2) {
            // The right neighbor's color is tried first. hRetry needs col > 0, so the later
            // read of col - 1 stays on the board.
            if (col + 1 < ScreenLayout.barHeight && (cellFlags[row][col + 1] == 1 || cellFlags[row][col + 1] == 2)) {
               if (col > 0) {
                  hRetry = true;
               }
               hColor = cellFrame[row][col + 1];
            } else if (col > 0 && (cellFlags[row][col - 1] == 1 || cellFlags[row][col - 1] == 2)) {
               hColor = cellFrame[row][col - 1];
            } else {
               hHasColor = false;
            }
         }
         int firstCol = col;
         int lastCol = col;
         if (hHasColor) {
            for (int i = col; i >= 0 && (cellFrame[row][i] == hColor && cellFlags[row][i] == 1 || cellFlags[row][i] == 2); i--) {
               hCount++;
               firstCol = i;
            }
            for (int i = col + 1; i < ScreenLayout.barHeight && (cellFrame[row][i] == hColor && cellFlags[row][i] == 1 || cellFlags[row][i] == 2); i++) {
               hCount++;
               lastCol = i;
            }
            // With pieces on both sides and another color on the left, a run in the right
            // neighbor's color is scored here, then the row is recounted in the left neighbor's
            // color and may score again below.
            if (cellFlags[row][col] == 2 && hRetry && cellFrame[row][col - 1] != hColor) {
               if (hCount >= 3) {
                  scoreColumn = firstCol + 1;
                  scoreRow = row;
                  for (int i = firstCol; i <= lastCol; i++) {
                     cellState[row][i] = 6;
                     cellScore[row][i] = 0;
                  }
                  if (hCount == 3)
                     matchPoints = 500;
                  else if (hCount == ScreenLayout.barHeight)
                     matchPoints = 5000;
                  else
                     matchPoints = 2500;
                  if (gameMode == 4)
                     bonusFlag2 = true;
                  comboCount = hCount - 3 + 1;
                  bonusTotal += matchPoints;
                  dragStartX = 10;
                  baseSpeed += matchPoints;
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
               int otherColor = cellFrame[row][col - 1];
               for (int i = col; i >= 0 && (cellFrame[row][i] == otherColor && cellFlags[row][i] == 1 || cellFlags[row][i] == 2); i--) {
                  hCount++;
                  firstCol = i;
               }
               for (int i = col + 1; i < ScreenLayout.barHeight
                     && (cellFrame[row][i] == otherColor && cellFlags[row][i] == 1 || cellFlags[row][i] == 2); i++) {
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
                  cellScore[row][i] = 0;
               }
               if (hCount == 3)
                  matchPoints = 500;
               else if (hCount == ScreenLayout.barHeight)
                  matchPoints = 5000;
               else
                  matchPoints = 2500;
               if (gameMode == 4)
                  bonusFlag2 = true;
               comboCount = hCount - 3 + 1;
               bonusTotal += matchPoints;
               dragStartX = 10;
               baseSpeed += matchPoints;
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
         int dColor = cellFrame[row][col];
         if (cellFlags[row][col] == 2) {
            if (col + 1 < ScreenLayout.barHeight && row + 1 < ScreenLayout.barPadding && (cellFlags[row + 1][col + 1] == 1 || cellFlags[row + 1][col + 1] == 2)) {
               if (col > 0 && row > 0) {
                  dRetry = true;
               }
               dColor = cellFrame[row + 1][col + 1];
            } else if (col > 0 && row > 0 && (cellFlags[row - 1][col - 1] == 1 || cellFlags[row - 1][col - 1] == 2)) {
               dColor = cellFrame[row - 1][col - 1];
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
                  && (cellFrame[j][i] == dColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j--, i--) {
               dCount++;
               dFirstCol = i;
               dFirstRow = j;
            }
            for (int j = row + 1, i = col + 1; j < ScreenLayout.barPadding && i < ScreenLayout.barHeight
                  && (cellFrame[j][i] == dColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j++, i++) {
               dCount++;
               dLastCol = i;
               dLastRow = j;
            }
            if (cellFlags[row][col] == 2 && dCount < 3 && dRetry) {
               if (dCount >= 3) {
                  scoreColumn = dFirstCol + 1;
                  scoreRow = row;
                  for (int i = dFirstCol; i <= dLastCol; i++) {
                     cellState[row][i] = 6;
                     cellScore[row][i] = 0;
                  }
                  if (dCount == 3)
                     matchPoints = 1000;
                  else if (dCount == ScreenLayout.barHeight)
                     matchPoints = 7500;
                  else
                     matchPoints = 5000;
                  if (gameMode == 4)
                     bonusFlag3 = true;
                  comboCount = dCount - 3 + 1;
                  bonusTotal += matchPoints;
                  dragStartX = 10;
                  baseSpeed += matchPoints;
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
               int otherColor = cellFrame[row - 1][col - 1];
               for (int j = row, i = col; j >= 0 && i >= 0
                     && (cellFrame[j][i] == otherColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j--, i--) {
                  dCount++;
                  dFirstCol = i;
                  dFirstRow = j;
               }
               for (int j = row + 1, i = col + 1; j < ScreenLayout.barPadding && i < ScreenLayout.barHeight
                     && (cellFrame[j][i] == otherColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j++, i++) {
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
                  cellScore[j][i] = 0;
               }
               if (dCount == 3)
                  matchPoints = 1000;
               else if (dCount == ScreenLayout.barHeight)
                  matchPoints = 7500;
               else
                  matchPoints = 5000;
               if (gameMode == 4)
                  bonusFlag3 = true;
               comboCount = dCount - 3 + 1;
               bonusTotal += matchPoints;
               dragStartX = 10;
               baseSpeed += matchPoints;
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
         int aColor = cellFrame[row][col];
         if (cellFlags[row][col] == 2) {
            if (col > 0 && row < ScreenLayout.barPadding - 1 && (cellFlags[row + 1][col - 1] == 1 || cellFlags[row + 1][col - 1] == 2)) {
               aColor = cellFrame[row + 1][col - 1];
            } else if (row > 0 && col < ScreenLayout.barHeight - 1 && (cellFlags[row - 1][col + 1] == 1 || cellFlags[row - 1][col + 1] == 2)) {
               aColor = cellFrame[row - 1][col + 1];
            } else {
               aHasColor = false;
            }
         }
         if (aHasColor) {
            int aFirstCol = col;
            int aLastCol = col;
            int aBottomRow = row;
            int aTopRow = row;
            // This scan walks up and right from the start cell and counts it; the next one
            // walks down and left.
            for (int j = row, i = col; j >= 0 && i < ScreenLayout.barHeight
                  && (cellFrame[j][i] == aColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j--, i++) {
               aCount++;
               aLastCol = i;
               aTopRow = j;
            }
            for (int j = row + 1, i = col - 1; j < ScreenLayout.barPadding && i >= 0
                  && (cellFrame[j][i] == aColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j++, i--) {
               aCount++;
               aFirstCol = i;
               aBottomRow = j;
            }
            if (cellFlags[row][col] == 2 && col + 1 < ScreenLayout.barHeight && row - 1 >= 0 && aCount < 3) {
               if (aCount >= 3) {
                  scoreColumn = aFirstCol + 1;
                  scoreRow = row;
                  for (int i = aFirstCol; i <= aLastCol; i++) {
                     cellState[row][i] = 6;
                     cellScore[row][i] = 0;
                  }
                  if (aCount == 3)
                     matchPoints = 1000;
                  else if (aCount == ScreenLayout.barHeight)
                     matchPoints = 7500;
                  else
                     matchPoints = 5000;
                  if (gameMode == 4)
                     bonusFlag3 = true;
                  comboCount = aCount - 3 + 1;
                  bonusTotal += matchPoints;
                  dragStartX = 10;
                  baseSpeed += matchPoints;
                  if (gameMode != 1 && gameMode != 2) {
                     chainState = 0;
                     clearedCount += comboCount;
                  } else {
                     chainState = 1;
                  }
                  matched = true;
               }
               aCount = 0;
               int otherColor = cellFrame[row - 1][col + 1];
               aFirstCol = col;
               aLastCol = col;
               aBottomRow = row;
               aTopRow = row;
               for (int j = row, i = col; j >= 0 && i < ScreenLayout.barHeight
                     && (cellFrame[j][i] == otherColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j--, i++) {
                  aCount++;
                  aLastCol = i;
                  aTopRow = j;
               }
               for (int j = row + 1, i = col - 1; j < ScreenLayout.barPadding && i >= 0
                     && (cellFrame[j][i] == otherColor && cellFlags[j][i] == 1 || cellFlags[j][i] == 2); j++, i--) {
                  aCount++;
                  aFirstCol = i;
                  aBottomRow = j;
               }
            }
            if (aCount >= 3) {
               scoreColumn = aFirstCol + 1;
               scoreRow = aBottomRow + 1;
               // Marks from the bottom-left end up to the top-right end.
               for (int j = aBottomRow, i = aFirstCol; j >= aTopRow && i <= aLastCol; j--, i++) {
                  cellState[j][i] = 6;
                  cellScore[j][i] = 0;
               }
               if (aCount == 3)
                  matchPoints = 1000;
               else if (aCount == ScreenLayout.barHeight)
                  matchPoints = 7500;
               else
                  matchPoints = 5000;
               if (gameMode == 4)
                  bonusFlag3 = true;
               comboCount = aCount - 3 + 1;
               bonusTotal += matchPoints;
               dragStartX = 10;
               baseSpeed += matchPoints;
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
    * Empties every item slot and board cell for a new round. bonusTotal is kept, and
    * frameCount records its value at this point.
    */
   public void resetBoard() {
      for (int i = 0; i < ScreenLayout.barLength; i++) {
         blockX[i] = -1;
         itemY[i] = -1;
         itemImageIndex[i] = -1;
         angles[i] = -1;
         itemType[i] = -1;
         lifetimes[i] = 0;
         frameIndex[i] = 0;
      }
      gameTimer = 0;
      blockCount2 = 0;
      currentFrame = 0;
      for (int r = 0; r < ScreenLayout.barPadding; r++) {
         for (int c = 0; c < ScreenLayout.barHeight; c++) {
            cellFrame[r][c] = 0;
            cellState[r][c] = -1;
            cellFlags[r][c] = 0;
            cellScore[r][c] = 0;
         }
      }
      backgroundX = ScreenLayout.panelInnerY;
      backgroundY = ScreenLayout.optionX;
      levelFlagA = false;
      clearFlag = bonusFlag2 = bonusFlag3 = false;
      gameOver = false;
      comboTimer = 0;
      selectedIndex = -1;
      bottomY = ScreenLayout.barHalf;
      comboCount = 0;
      clearedCount = 0;
      // Mode 5 starts barWidth at 100, every other mode at 5.
      if (gameMode != 5)
         barWidth = 5;
      else
         barWidth = 100;
      matchPoints = 0;
      frameCount = bonusTotal;
      dropsLeft = 5;
      bonusCounter = 0;
      chainState = 0;
      animPhase = 0;
      canMove = false;
      animating2 = false;
   }

   // Draws the number centered on x, one digit at a time from the digit strip image.
   public void drawNumber(int number, int x, int y) {
      // Negative numbers are drawn as 0. The do-while loops give 0 one digit.
      if (number < 0)
         number = 0;
      int digits = 0;
      int rest = number;
      do {
         rest /= 10;
         digits++;
      } while (rest > 0);
      // Starts half the total width right of x and steps left per digit: with 305 and a width of
      // 8 the digits land at x+4, x-4 and x-12.
      int drawX = x + (ScreenLayout.fadeSteps * digits >> 1);
      do {
         drawX -= ScreenLayout.fadeSteps;
         int digit = number % 10;
         // Only one digit cell is visible; the strip is shifted left by digit × digitWidth so
         // that digit's glyph falls in the clip. The clip is left on the last digit when the
         // method returns.
         graphics.setClip(drawX, y, ScreenLayout.fadeSteps, ScreenLayout.fadeStep);
         graphics.drawImage(digitImage2,
               drawX - ScreenLayout.fadeSteps * digit, y, 0);
         number /= 10;
      } while (number > 0);
   }

   /**
    * Fills exactly outArray.length entries. Each entry is an ignored length, a byte count, that
    * many UTF-8 bytes, then 2 skipped bytes.
    */
   public void loadStrings(String[] outArray, String resourcePath) {
      try {
         // A null array reads nothing. A missing resource gives a null stream, whose exception
         // is printed, leaving the array unchanged.
         if (outArray != null) {
            InputStream inputStream = this.getClass().getResourceAsStream(resourcePath);
            // The first 3 bytes of the resource come before the first entry.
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
         // An IOException gives 0. At end of stream the byte stays 0, so 0 is returned too.
         return 0;
      }
   }
}
