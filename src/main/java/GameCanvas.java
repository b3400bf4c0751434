import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
   public static MusicPlayer musicPlayer;
   public static int[] slotScores = new int[10];
   public static int[] slotTimes = new int[10];
   public static int[] slotCounts = new int[10];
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
   public static int[] codeKeys = {42, 35, 49, 51};
   public static int codeIndex = 0;
   public static int bonusMode = 0;
   public static int messageIndex = 0;
   public static int flashTimer5 = 0;
   public static int[][] actorStates = new int[4][20];
   public static int[][] mons = {{0, 5, 1}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
   public static int bannerOffset = -40;
   public static boolean bannerFlag = false;
   public static int bossPhase = -1;
   public static boolean bonusActive = false;
   public static int lastBlock = -1;
   public static boolean bonusFlag = false;
   public static int bonusCount = 0;
   public static int bonusY2 = 0;
   public static int bonusX = 0;
   public static int barHeight = 0;
   public static int monsterPic = 8;
   public static int[] fillPad = new int[320];
   public static int[][] cellGrid = new int[Config.boardCols][Config.boardRows];
   public static boolean levelDone;
   public static int[][] board = new int[9][9];
   public static boolean firstRun = true;
   public static boolean isActive = true;
   public static int boardOffsetY = 0;
   public static boolean hasBonus = false;
   public static int cursorX = 0;
   public static int cursorY = 0;
   public static int spawnTimer = 0;
   public static int pointerShift = 0;
   public static int rowCount = 0;
   public static int targetRow = 0;
   public static boolean paused = false;
   public static int performanceCursor = 0;
   public static boolean dismissed = false;
   public static boolean cursorHidden = false;
   public static boolean hasSaveFile;
   public static int bestScoreNow = 0;
   public static int blackCount = 0;
   public static int bestFromX = -1;
   public static int bestFromY = -1;
   public static int aimCol = -1;
   public static int activeSlot = -1;
   public static boolean soundEnabled = true;
   public static boolean helpShown = false;
   public static int hintLimit = 16;
   public static Image cellImage;
   public static Image distantImage;
   public static Image selectedImage;
   public static Image hiddenImage;
   public static Image backgroundImage3;
   public static int cellSize = 8;
   public static int stateTimer = 0;
   public static boolean wasPressed = false;
   public static boolean diagonalBonus = false;
   public static boolean moveLocked = false;
   public static int dragStartX = 0;
   public static int baseSpeed = 0;
   public static int xp = 0;
   public static int yp = 0;
   public static int[] blockX = new int[Config.maxItems];
   public static int[] blockY = new int[Config.maxItems];
   public static int[] frameIndex = new int[Config.maxItems];
   public static int[] itemImageIndex = new int[Config.maxItems];
   public static int[] itemType = new int[Config.maxItems];
   public static int[] angles = new int[Config.maxItems];
   public static int[] lifetimes = new int[Config.maxItems];
   public static int blockCount2 = 0;
   public static int fillRow;
   public static int fillColumn;
   public static int flashTimer3;
   public static int[][] cellFrame = new int[Config.gridWidth][Config.gridHeight];
   public static int[][] cellFlags = new int[Config.gridWidth][Config.gridHeight];
   public static int[][] cellState = new int[Config.gridWidth][Config.gridHeight];
   public static Image backImage;
   public static Image[] brickImages = new Image[7];
   public static Image boardImage;
   public static Image fontImage;
   public static Image dustImage;
   public static int panelInner = Config.panelInnerDefault;
   public static int optionStart = Config.optionStartDefault;
   public static boolean flipped = false;
   public static boolean isLoaded = false;
   public static int headerLeft = -1;
   public static int lastLevel = 0;
   public static int fallTicks = 0;
   public static int halfBar = Config.halfBarDefault;
   public static int gameMode = 0;
   public static int counterX = 0;
   public static int matchPoints = 0;
   public static int bonusTotal = 0;
   public static int dropCount = 0;
   public static int comboCount = 0;
   public static int clearedCount = 0;
   public static int pieceTotal = 5;
   public static int dropsLeft = 30;
   public static int dropY = 0;
   public static boolean isSelected = false;
   public static int chainState = 0;
   public static int animPhase = 0;
   public static int blockCount3 = 0;
   public static int[][] cellScore = new int[Config.gridWidth][Config.gridHeight];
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
   public static short[] noteFrequencies = {585, 512, 683};
   public static boolean canAct = true;
   public static boolean vibrateOn = true;
   public static boolean aborted = false;
   public static boolean isFinished;
   public static int leftCount;
   public static int blockLimit;
   public static int cellsX;
   public static int cycleIndex;
   public static int centerX;
   public static int centerY;
   public static int comboLevel;
   public static int flashTimer2;
   public static int levelIndex = 0;
   public static int lootDelay = 0;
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
   public static int lastSpawn = -1;
   public static int shakeX = 0;
   public static int shakeY = 0;
   public static int bottomY2 = 0;
   public static long bestTimeMs = 0L;
   public static long bestScoreMs = 0L;
   public static long pauseStart = 0L;
   public static int bestLevelReached = 0;
   public static int bufferHead = 0;
   public static long elapsedMs = 0L;
   public static long lastTick = 0L;
   public static long keyStamp = 0L;
   public static int highestLevel = 0;
   public static int lastRank = 0;
   public static String[] names = new String[Config.highScoreCount];
   public static int[] highScores = new int[Config.highScoreCount];
   public int bestScore = 0;
   public int keyTicks;
   public static int lastKey = -1;
   public static int letterStep = 0;
   public static char[] gridChars = new char[Config.hoverOffset];
   public static int charIndex = 0;
   /**
    * Instance field, unlike most state here, so each canvas keeps its own copy.
    */
   public int[] columnWeights = {3, 3, 3, 3, 3, 4, 3, 4};
   public static int rankCount;
   public static int lastX;
   public static int cellTop;
   public static int scrollSpeed;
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
   public static int[] angleCache = new int[12];
   public static int[] clearY = new int[12];
   public static boolean hasRecord;
   public static boolean isTouch;
   public static AcornAvalanche host;
   public static String[] messages;
   public static String[] helpLines;
   public static byte[] keyBytes = {0, 0, 0, 0};
   public static MenuScreen keys;
   public static boolean hasLoaded = false;
   public static boolean isInitialized = false;
   public static int gameState2;
   public static Image crossImage;
   public static Image coinImage;
   public static Image hitEffectImage;
   public static Image highScoreImage;
   public static Image logoImage;
   public static Image iconImage;
   public static Image cloudImage1;
   public static Image cloudImage2;
   public static Image bonusesImage;
   public static Image altSpriteSheet;
   public static Image baseballImage;
   public static Image foxyPfImage;
   public static Image foxyImage;
   public static Image badgeImage;
   public static Image postImage;
   public static Image bcImage;
   public static Image boardBackground;
   public static Image emotionImage1;
   public static int textPos = 0;
   public static int[] levelThresholds = {0, 10, 20, 30, 40};
   public static Graphics graphics;
   public static int boardColumn;
   public static int gridLeft;
   public static int bottomY;
   public static int currentLevel;
   public static Random random = new Random();
   public long frameStart;
   public static int frameCounter = 0;
   /**
    * The last dimension holds two values per cell; the border marking in loadResources uses only
    * index 0.
    */
   public static int[][][] cellGrid2 = new int[Config.boardCols][Config.boardRows][2];
   public static int[] blockX2 = new int[320];
   public static int[] blockY2 = new int[320];
   public static int[] blockColor = new int[320];
   public static int[] moveType = new int[320];
   public static int[] xOffsets = new int[16];
   public static int[] bonusY = new int[16];
   public static int[] bitTable = {0, 1, 2, 1, 3, 2, 3, 2, 3, 1, 4, 5};
   /**
    * Eleven entries, each a list of one to five value pairs.
    */
   public static int[][][] spawnTable = {{{9, 6}}, {{7, 6}, {11, 6}}, {{9, 6}}, {{9, 4}, {7, 6}, {11, 6}}, {{8, 5}, {10, 7}},
         {{7, 4}, {11, 4}, {9, 6}}, {{7, 6}, {11, 6}}, {{5, 6}, {9, 6}, {13, 6}}, {{9, 6}},
         {{7, 4}, {11, 6}, {5, 6}, {13, 6}}, {{5, 4}, {13, 4}, {9, 6}, {5, 8}, {13, 8}}};
   public static Image backgroundImage;
   public static Image toAdvanceImage;
   public static Image bannerImage;
   public static Image digitImage;
   public static int blockCount;
   public static int bannerY;
   public static int bonusLevelIndex;
   public static int statusY;
   public static boolean actionPending = false;
   public static int keyCode;
   public static int nextState;
   public static Image acornsImage;
   public static Image bgImage;
   public static boolean isRunning;
   public int hoverIndex;
   /**
    * Six offsets where a step within the same row moves x by 2 and a step to the row above or
    * below moves x by 1 and y by 1.
    */
   public static int[][] neighborOffsets = {{-1, -1}, {1, -1}, {-2, 0}, {2, 0}, {-1, 1}, {1, 1}};
   public static int[][] firstCells = new int[3][2];
   public static int slideSpeed;
   public static int clearedCount2;
   public static int blinkTimer;
   public static int cellCount;
   public static int bonusValue;
   public static int fallHeight;
   public static int bonusTimer;
   public static int choiceLimit;
   public static int moveIndex;
   public static int[][] arrowPositions = new int[6][2];
   public static int currentMap = -1;
   public static int pendingCount;
   public static int[] pieceBuffer = new int[10];
   /**
    * The number of offsets in neighborDirs[k] equals pieceSizes[k] (2, 3, 4, 3, 4, 6), so the two
    * tables must change together.
    */
   public static int[][][] neighborDirs = {{{-1, 0}, {1, 0}}, {{0, -1}, {-1, 1}, {1, 1}}, {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}},
         {{0, -2}, {0, 0}, {0, 2}}, {{0, -2}, {-1, 0}, {1, 0}, {0, 2}},
         {{-2, -1}, {0, -1}, {2, -1}, {-2, 1}, {0, 1}, {2, 1}}};
   public static int[] moveDeltas = {0, 1, 1, 2, 2, 1, 1};
   /**
    * Must stay the same length and order as neighborDirs.
    */
   public static int[] pieceSizes = {2, 3, 4, 3, 4, 6};
   public static BitmapFont bitmapFont;
   public static Font font;
   public static Font smallFont;
   public Sprite birdSprite;
   public Sprite leafSprite;
   public Sprite butterflySprite;
   public Sprite trackSprite;
   public Sprite chrysalisSprite;
   public static Sprite chickenSprite;
   public long startTime;
   public Image offscreenImage = null;

   /**
    * Fields used by the thread are all assigned before start() at the end, so run sees host,
    * logoImage and gameState2 already set.
    */
   public GameCanvas(AcornAvalanche avalanche) {
      this.offscreenImage = null;
      host = avalanche;

      try {
         // A missing or unreadable logo is swallowed here, so logoImage can stay null and anything
         // drawing it must allow for that.
         logoImage = Image.createImage("/logo.png");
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
      for(i = 0; i < Config.hoverOffset; ++i) {
         gridChars[i] = '.';
      }

      for(i = 0; i < 20; ++i) {
         actorStates[0][i] = 0;
      }

      bitmapFont = new BitmapFont("/screentype");
      // Proportional bold medium face; smallFont below is the same face at small size.
      font = Font.getFont(64, 1, 0);
      smallFont = Font.getFont(64, 1, 8);

      // Any image that fails to load ends this whole block, so later images, messages, gameData
      // and sprites are skipped and loadStep stops short of 100.
      try {
         crossImage = Image.createImage("/expl.png");
         coinImage = Image.createImage("/coin.png");
         backgroundImage3 = Image.createImage("/I_bg.png");
         cellImage = Image.createImage("/cell.png");
         loadStep = 10;
         this.repaint();
         distantImage = Image.createImage("/distant.png");
         selectedImage = Image.createImage("/selected.png");
         hiddenImage = Image.createImage("/near.png");
         highScoreImage = Image.createImage("/high_score.png");
         hitEffectImage = Image.createImage("/streamer.png");
         acornsImage = Image.createImage("/acorns.png");
         bgImage = Image.createImage("/bg.png");
         loadStep = 20;
         this.repaint();
         backgroundImage = Image.createImage("/level.png");
         bannerImage = Image.createImage("/score.png");
         toAdvanceImage = Image.createImage("/to_advance.png");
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
         postImage = Image.createImage("/post.png");
         bcImage = Image.createImage("/bc.png");
         loadStep = 40;
         this.repaint();
         boardBackground = Image.createImage("/emotion.png");
         emotionImage1 = Image.createImage("/emotion1.png");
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
            this.birdSprite = new Sprite("bird");
            this.leafSprite = new Sprite("leaf");
            this.butterflySprite = new Sprite("batterfly");
            this.trackSprite = new Sprite("track");
            this.chrysalisSprite = new Sprite("chrysalis");
            chickenSprite = new Sprite("chicken");
            // The chicken gets a fixed start position from Config; the other sprites keep whatever
            // their constructor gives.
            chickenSprite.x = Config.posX;
            chickenSprite.y = Config.posY;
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
      for(i = Config.boardCols; --i >= 0; cellGrid2[i][Config.boardRows - 1][0] = 15) {
      }

      // Every row gets 15 in the two leftmost and the two rightmost columns, so the side walls are
      // two cells thick, while the loop above marks only the bottom row. Only layer 0 of cellGrid2
      // is written; layer 1 is left as it was.
      for(i = Config.boardRows; --i >= 0; cellGrid2[Config.boardCols - 1][i][0] = 15) {
         cellGrid2[0][i][0] = 15;
         cellGrid2[1][i][0] = 15;
         cellGrid2[Config.boardCols - 2][i][0] = 15;
      }

      keys = new MenuScreen();

      // helpLines is only checked after this call, so the records step must come before the header
      // position is worked out.
      persistRecords(true);
      if (helpLines != null) {
         // Centers helpLines[3] in the screen width, e.g. screen 176 and text 100 wide give
         // headerX 38.
         Config.headerX = (Config.screenWidth - font.stringWidth(helpLines[3])) / 2;
      }

      // Runs even when helpLines is null, so headerY follows whatever headerX holds; with headerX
      // 38 it is 13.
      Config.headerY = Config.headerX - 25;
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

}
