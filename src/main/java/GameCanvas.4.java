import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//define game canvas
public class GameCanvas extends FullCanvas implements Runnable {

  /**
   * Percent of the loading bar to fill; paintLoading scales screen width by comboStreak / 100, so
   * 50 fills half the width.
   */
  public static int comboStreak = 0;
  public static int bonusValue;
  public static int currentLevel;
  public static int defaultRank;
  //声明游戏所用的动画部件
  public static Image backImage, boardImage, dustImage, backgroundImage, rightCounterImage, bannerImage, digitImage2, acornsImage, gameOverImage,
      iconImage, cloudImage1, cloudImage2, boardBackground, boardOverlay;
  public static Image[] brickImages = new Image[7];

  //声明游戏中用到的精灵部件
  public Sprite bannerSprite;
  public Sprite actorSprite;
  public Sprite butterflySpecies;
  public Sprite boatSprite;
  public Sprite chrysalisSpecies;
  public static Sprite chickenSpecies;

  public static int gameMode = 0;
  public static boolean animating = false;

  //每个要素的坐标
  public static int backgroundX = ScreenLayout.panelInnerY, backgroundY = ScreenLayout.optionX;
  public static int barWidth = 0, animPhase = 0, animFrame;
  public static boolean animating2 = false;

  public static boolean gameOver = false;
  /**
   * One slot per character of the entry shown in paintHelp; a '.' marks an empty slot, and
   * charIndex must stay below this length.
   */
  public static char[] gridChars = new char[ScreenLayout.hoverOffset];
  public static int charIndex = 0;
  public static boolean actionPending = false;
  public static int keyCode;

  public long splashStartMillis; //积木画面时间
  public static int dropsLeft = 5, countdownLeft = 0, bonusCounter = 0;
  public Image offscreenImage = null;
  public static Image popupImage;
  public static BitmapFont screenLayout;
  public static MenuScreen keys;
  public static Font font;
  public static int gameState2; //游戏开始状态 0
  public static int difficulty = 0;
  public static int matchPoints = 0, dropDelay = 0, clearedCount = 0;
  public static int dropRow, dropChoice, dropCol;
  public static int bonusTotal = 0, chainState = 0, keyRepeat = 0;
  public static boolean chainEnabled;
  public static long elapsedMillis;
  public static int frameCounter = 0; //动画帧序列

  //blockCount is object size array size;
  public static int blockCount2 = 0;
  public static int tileSize = 8;

  /**
   * Row 0 marks a slot active when positive, rows 1 and 2 hold x and y, row 3 the animation frame
   * 0 to 18; there are 20 slots.
   */
  public static int[][] actorStates = new int[4][20]; // 4 state
  public static int nextState;
  public static String[] messages;
  // store help info
  public static String[] helpLines;

  /**
   * Row 0 is a horizontal band: anything with x strictly between the first two values is pushed by
   * the third, here x 1 to 4 moves 1 right.
   */
  public static int[][] actorBounds = new int[][]{{0, 5, 1}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
  /**
   * Only values above -40 make updateBanner draw anything.
   */
  public static int bannerOffset = -40; // 燕子的初始位置
  public static boolean bannerFlag = false; // 燕子向左向右？
  public static int bossPhase = -1;
  public static boolean bonusFlag = false;
  public static int bonusCount = 0;
  public static int bonusY2 = 0;
  public static int bonusX = 0;
  public static long lastTick = 0;

  public static boolean hasSaveFile;
  public static int dragStartX = 0;
  public static int baseSpeed = 0;
  public static int scoreColumn = 0;
  public static int scoreRow = 0;

  public static int[] blockX = new int[ScreenLayout.barLength];
  public static int[] itemY = new int[ScreenLayout.barLength];
  public static int[] frameIndex = new int[ScreenLayout.barLength];
  public static int[] itemImageIndex = new int[ScreenLayout.barLength]; // block的图片标号
  public static int[] itemType = new int[ScreenLayout.barLength]; // block类型

  /**
   * Board grids are indexed [col][row]; in paintBoard col sets the vertical position and row the
   * horizontal one.
   */
  public static int[][] cellFrame = new int[ScreenLayout.barPadding][ScreenLayout.barHeight];
  public static int[][] cellFlags = new int[ScreenLayout.barPadding][ScreenLayout.barHeight];
  public static int[][] cellState = new int[ScreenLayout.barPadding][ScreenLayout.barHeight];
  public static int[][] cellScore = new int[ScreenLayout.barPadding][ScreenLayout.barHeight];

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
                graphics.drawImage(dustImage, spriteX + ScreenLayout.spriteOffsetX - (cellFxState - 1 >> 1) * ScreenLayout.spriteWidth, spriteY + ScreenLayout.spriteOffsetX, 0);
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
    if ((System.currentTimeMillis() - splashStartMillis) > 2500L || (actionPending && keyCode != 0)) {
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
      g.fillRect(0, ScreenLayout.bottomRowY, ScreenLayout.screenWidth * comboStreak / 100, ScreenLayout.tileSize);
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
    drawCounterNumber(defaultRank, ScreenLayout.buttonRight, ScreenLayout.textPadding);

    g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
    g.drawImage(backgroundImage, ScreenLayout.buttonX, ScreenLayout.msgTop, Graphics.TOP | Graphics.HCENTER);
    drawCounterNumber(currentLevel, ScreenLayout.buttonX, ScreenLayout.msgMid);

    g.setClip(0, 0, ScreenLayout.screenWidth, ScreenLayout.screenHeight);
    g.drawImage(rightCounterImage, ScreenLayout.buttonX, ScreenLayout.msgBottom, Graphics.TOP | Graphics.HCENTER);
    drawCounterNumber(bonusValue, ScreenLayout.buttonX, ScreenLayout.msgEnd);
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
}
