import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most game state lives in static fields shared by the helpers below.
 */
public class GameCanvas
  extends FullCanvas
  implements Runnable
{
  public static boolean hardMode;
  public static boolean gameLost = false;
  public static boolean hasCaptured;
  public static int[][] actorStates = new int[4][20];
  public static int[][] actorBounds = { { 0, 5, 1 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 } };
  public static int bannerOffset = -40;
  public static boolean bannerFlag = false;
  public static int bossPhase = -1;
  public static boolean bonusActive = false;
  public static int bonusStep = -1;
  public static boolean bonusFlag = false;
  public static int bonusCount = 0;
  public static int bonusY2 = 0;
  public static int bonusX = 0;
  public static int[][] board = new int[9][9];
  public static boolean hasBonus = false;
  public static int frameCounter = 0;
  public static boolean paused = false;
  public static int whiteCount = 0;
  public static int blackCount = 0;
  public static Image hiddenImage;
  public static Image backImage;
  public static Image backgroundImage2;
  public static int savedScore = 0;
  public static int scratchValue;
  public static boolean optionFlag = false;
  public static boolean canAct = true;
  public static boolean aborted = false;
  public static boolean isFinished;
  public static int dropCooldown;
  public static int cellsX;
  public static int flashTimer2;
  public static int currentLevel = 0;
  public static int levelIndex = 0;
  public static int flashTimer = 0;
  public static int blinkCounter = 0;
  public static int blinkIndex;
  public static int previousState = -1;
  public static long elapsedMillis;
  public static int bufferHead = 0;
  public static long lastTick = 0L;
  public static int bonusPoints = 0;
  public static String[] names = new String[ScreenLayout.lineSpacing];
  public static int[] highScores = new int[ScreenLayout.lineSpacing];
  public int keyTicks;
  public static int lastKey = -1;
  public static int letterStep = 0;
  public static char[] gridChars = new char[ScreenLayout.nameLength];
  public static int charIndex = 0;
  public int[] letterRanges = { 3, 3, 3, 3, 3, 4, 3, 4 };
  public static int rankCount;
  public static int dropLimit;
  public static boolean chainEnabled;
  public static int difficulty = 0;
  public static int pendingClearCount;
  public static int[] clearX = new int[12];
  public static int[] clearY = new int[12];
  public static byte[] effectIds = { 0, 0, 0, 0 };
  public static MenuScreen keys;
  public static int gameState2;
  public static int[] levelThresholds = { 0, 10, 20, 30, 40 };
  public static Graphics graphics;
  public static int boardColumn;
  public static int padX;
  public static int recursionDepth;
  public static int gameLevel;
  public static Random random = new Random();
  public static int[][][] cellGrid2 = new int[ScreenLayout.boardCols][ScreenLayout.boardRows][2];
  public static int[] blockX2 = new int[320];
  public static int[] blockY = new int[320];
  public static int[] blockColor = new int[320];
  public static int[] moveType = new int[320];
  public static Image digitImage2;
  public static int blockCount;
  public static int focusIndex;
  public static int hudY;
  public static boolean actionPending = false;
  public static int keyCode;
  public static int nextState;
  public static boolean turnFlag;
  public static int[][] neighborOffsets = { { -1, -1 }, { 1, -1 }, { -2, 0 }, { 2, 0 }, { -1, 1 }, { 1, 1 } };
  public static int[][] firstCells = new int[3][2];
  public static int matchCount;
  public static int targetColor;
  public static int cellCount;
  public static int bonusValue;
  public static int bonusTimer;
  public static int choiceLimit;
  public static int defaultRank;
  public static int[][] arrowPositions = new int[6][2];
  public static int pieceRow = -1;
  public static int pieceCount;
  public static int[] enemyFrames = new int[10];
  public static int[] levelCycle = { 0, 1, 1, 2, 2, 1, 1 };
  public static int[] pieceSizes = { 2, 3, 4, 3, 4, 6 };
  public static Font font;
  public Sprite bannerSprite;
  public Sprite boatSprite;
  public Sprite chrysalisSpecies;
  public Image offscreenImage = null;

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
        if ((focusIndex > 0) && (randomInt(100) == 0))
        {
          blinkCounter = 10;
          blinkIndex = randomInt(focusIndex);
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
      // focusIndex is positive.
      if ((bannerOffset <= -40) && (focusIndex > 0) && (randomInt(1) == 0))
      {
        bannerOffset = 140;
        bannerFlag = false;
        bannerSprite.posY = (ScreenLayout.progressY + randomInt(40));
        if (randomInt(2) != 0)
          bannerFlag = true;
      }
      for (int i = 0; i < 20; i++)
        if ((actorStates[0][i] == 0) && (focusIndex > 0) && (randomInt(800) == 0))
        {
          actorStates[0][i] = 1;
          actorStates[1][i] = (ScreenLayout.screenWidth / 20 * i - 70);
          actorStates[2][i] = 0;
          actorStates[3][i] = randomInt(18);
        }
    }
    // With the thresholds {0, 10, 20, 30, 40}, a blockCount of 25 steps down to level 2. The 0
    // threshold stops the loop at level 0. In the skipped states the level stays 4.
    currentLevel = 4;
    if ((nextState != 9) && (nextState != 15) && ((nextState != 12) || (hudY < 3)))
    {
      while (blockCount < levelThresholds[currentLevel])
        --currentLevel;
      if ((currentLevel == 4) && (flashTimer > 0))
        MusicPlayer.requestTrack(10);
    }
    // A level change starts a 25-step flash.
    if (currentLevel != levelIndex)
      flashTimer = 25;
    levelIndex = currentLevel;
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
    pieceRow = randomInt(choiceLimit);
    if (pieceRow >= 0)
    {
      pieceCount = pieceSizes[pieceRow];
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
    if (hardMode)
      ++bonusPoints;
    else
      ++bufferHead;
    turnFlag = false;
    boolean i = false;
    boardColumn = (ScreenLayout.halfBallSize - 1);
    padX = levelCycle[pieceRow];
    int j = pieceCount;
    while (--j >= 0)
    {
      arrowPositions[j][0] = neighborDirs[pieceRow][j][0];
      arrowPositions[j][1] = neighborDirs[pieceRow][j][1];
    }
    j = 0;
    do
    {
      int k = boardColumn + arrowPositions[j][0];
      int m = padX + arrowPositions[j][1];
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
    if ((!chainEnabled) && (gameLevel >= 3) && (bonusValue <= dropLimit) && (dropCooldown == 0))
    {
      // Picks one of the last pieceCount entries: with blockCount 10 and pieceCount 3, index 7, 8
      // or 9 becomes the special color 13.
      blockColor[(blockCount - randomInt(pieceCount) - 1)] = 13;
      MusicPlayer.requestTrack(1);
      if ((effectIds[3] == 0) && (gameLevel == 3))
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
    if ((keyTicks >= 20) && (gridChars[charIndex] != '.') && (charIndex < ScreenLayout.nameLength - 1))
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
        // Key '2' maps to 0. letterRanges gives 3 or 4 letters per key (26 in all), so the first
        // press of '7' in the first slot gives 'A' + 15 = 'P', and a second press gives 'Q'.
        int i = keyCode - 50;
        if ((lastKey != keyCode) && (gridChars[charIndex] != '.'))
        {
          letterStep = 0;
          charIndex += 1;
          // On the last slot a different key overwrites it instead of moving on.
          if (charIndex == ScreenLayout.nameLength)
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
      }
      else if ((keyCode == -6) || (keyCode == -5))
      {
        // Pad the name out to a fixed number of characters with spaces
        if (names[(rankCount - 1)].length() < ScreenLayout.nameLength)
          for (paramInt = 0; paramInt < ScreenLayout.nameLength; paramInt++)
          {
            names[(rankCount - 1)] = (names[(rankCount - 1)] + " ");
            if (names[(rankCount - 1)].length() == ScreenLayout.nameLength)
              break;
          }
        int i = 0;
        int k = defaultRank;
        // The table is split by mode: normal entries from 0, hard mode from 5, lost games from 10.
        // The entry at that start index is dropped, later ones move down one, and the new name
        // goes in at rankCount - 1.
        if (gameLost)
        {
          i = 10;
          k = savedScore;
        }
        else if (hardMode)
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
        gameLost = false;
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
    // a targetColor below 16, so it is not visited twice.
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
      if (m != targetColor)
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
}
