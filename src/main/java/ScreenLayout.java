/**
 * Layout constants for a 176x208 screen. Fields and static blocks run in textual order, so a value
 * may only use fields assigned above it.
 */
public class ScreenLayout {
    public static boolean gameOver = false;
    public static boolean soundOff = false;

    // Canvas metrics for the 176x208 reference layout.
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int tileSize = 10;
    public static int bottomRowY;
    static {
        // 208 - 10 = 198.
        bottomRowY = screenHeight - tileSize;
    }

    public static int centerX;
    public static int panelHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int cellHalfWidth;
    public static int cellQuarterWidth;
    public static int cellHalfHeight;
    public static int cellQuarterHeight;
    public static int bubbleSize;
    public static int ballSize;
    public static int ballRadius;
    public static int shotWidth;
    public static int shotHeight;
    public static int lineSpacing;
    public static int boardCols;
    public static int ballOffset;
    public static int boardRows;
    public static int maxRows;
    public static int halfBallSize;
    public static int boardWidth;
    public static int boardHeightOffset;
    public static int boardLeft;
    public static int boardBottom;
    public static int aimRadius;
    public static int aimY;
    public static int launchX;
    public static int pointerOffset;
    public static int scoreX;
    public static int scoreY;
    static {
        centerX = screenWidth / 2;
        panelHeight = 50;
        cellWidth = 16;
        cellHeight = 16;
        cellHalfWidth = cellWidth / 2;
        cellQuarterWidth = cellWidth / 4;
        cellHalfHeight = cellHeight / 2;
        cellQuarterHeight = cellHeight / 4;
        bubbleSize = 20;
        ballSize = 20;
        ballRadius = bubbleSize / 2;
        shotWidth = 16;
        shotHeight = 16;
        lineSpacing = 15;
        boardCols = 20;
        // 20 / 2 - 2 = 8.
        ballOffset = boardCols / 2 - 2;
        boardRows = 12;
        maxRows = boardRows * 2;
        // Taken from boardCols: 20 / 2 = 10.
        halfBallSize = boardCols / 2;
        // (20 - 2) / 2 * 16 = 144.
        boardWidth = ((boardCols - 2) / 2) * cellWidth;
        // (12 - 1) * 16 = 176.
        boardHeightOffset = (boardRows - 1) * cellHeight;
        // (176 - 144) / 2 - 8 = 8.
        boardLeft = (screenWidth - boardWidth) / 2 - 8;
        // 208 - 176 - 12 = 20.
        boardBottom = screenHeight - boardHeightOffset - 12;
        aimRadius = 20;
        // 104 - 22 = 82.
        aimY = screenHeight / 2 - 22;
        launchX = 59;
        pointerOffset = 14;
        scoreX = 9;
        scoreY = 9;
    }

    public static int leftWall;
    public static int rightWall;
    public static int wallRight;
    public static int borderWidth;
    public static int rightMargin;
    public static int countX;
    public static int countY;
    public static int dotSize;
    static {
        // -27 * 16 = -432; rightWall is -26 * 16 = -416.
        leftWall = -27 * cellWidth;
        rightWall = -26 * cellWidth;
        // 176 - 16 - 3 = 157.
        wallRight = screenWidth - cellWidth - 3;
        borderWidth = 3;
        rightMargin = screenWidth - 30;
        countX = 7;
        countY = 3;
        dotSize = 3;
    }

    public static int buttonHeight;
    public static int menuGap;
    public static int menuLineHeight;
    public static int barHeight;
    public static int barPadding;
    /**
     * A blank static final must be assigned exactly once, in the static block below: 20 / 10 = 2.
     */
    public static final int smallGap;
    static {
        buttonHeight = 30;
        menuGap = 7;
        menuLineHeight = 20;
        barHeight = 5;
        barPadding = 5;
        smallGap = menuLineHeight / 10;
    }

    public static int iconWidth = 26;
    public static int iconHeight = 12;
    public static int spriteWidth = 29;
    public static int spriteHeight = 20;
    /**
     * Shift binds looser than subtraction: (26 - 29) >> 1 = -3 >> 1 = -2, because an arithmetic
     * shift rounds down where / 2 would give -1. The y offset is (12 - 20) >> 1 = -4.
     */
    public static int spriteOffsetX = iconWidth - spriteWidth >> 1;
    public static int spriteOffsetY = iconHeight - spriteHeight >> 1;
    public static int iconHalfWidth = iconWidth >> 1;
    public static int iconHalfHeight = iconHeight >> 1;

    public static int hudTop;
    public static int hudMidX;
    public static int infoTop;
    public static int labelX;
    public static int labelY;
    public static int labelHeight;
    public static int labelGap;
    public static int labelBaselineY;
    public static int barTop;
    public static int barLength;
    public static int barHalf;
    public static int focusWidth;
    public static int focusGap;
    public static int labelRowHeight;
    public static int columnGap;
    public static int panelTop;
    public static int panelBottom;
    public static int panelInnerY;
    static {
        hudTop = 9;
        hudMidX = 100;
        infoTop = 114;
        labelX = hudTop;
        labelY = screenHeight;
        labelHeight = 22;
        labelGap = 9;
        // Evaluated left to right: 22 * 5 = 110, 110 / 2 = 55, plus 9 gives 64.
        labelBaselineY = hudTop + labelHeight * barHeight / 2;
        barTop = barHeight;
        // 5 * 100 = 500, 500 / 12 = 41, plus 5 gives 46.
        barLength = barHeight * hudMidX / iconHeight + barTop;
        barHalf = barHeight >> 1;
        focusWidth = 1;
        focusGap = 3;
        labelRowHeight = labelHeight;
        columnGap = 11;
        panelTop = hudTop;
        // 9 + 114 - 26 = 97.
        panelBottom = panelTop + infoTop - iconWidth;
        panelInnerY = panelTop + 44;
    }

    public static int optionX = 97;
    public static int optionY = 9;
    public static int optionGap = 9;
    /**
     * The form n * size / 176 (or / 208) scales a reference coordinate to the screen size.
     * Multiplying first keeps precision, and at the reference size the result is n, here 149.
     */
    public static int logoX = 149 * screenWidth / 176;
    public static int logoY = 25 * screenHeight / 208;
    public static int logoBottom = 54 * screenHeight / 208;
    public static int logoWidth = 83 * screenHeight / 208;
    public static int logoHeight = 80 * screenHeight / 208;

    public static int gridSize = 38;
    public static int gridSpan = 48;

    public static int titleX = 40 * screenWidth / 176;
    public static int titleGap = 10;
    /**
     * 9 * 176 = 1584, / 10 = 158, minus 8 gives 150.
     */
    public static int titleRight = 9 * screenWidth / 10 - 8;
    public static int buttonWidth = 40;
    public static int buttonX = 151 * screenWidth / 176;
    public static int buttonRight = 153 * screenWidth / 176;
    public static int playerCount = 2;

    public static int textPadding = 15;
    /**
     * 88 + 17 = 105.
     */
    public static int textX = centerX + 17;
    public static int textLineHeight = textPadding;
    public static int msgTop = 73;
    /**
     * The chain gives 85, then 95, 107 and 117, and msgX is 151 - 8 = 143.
     */
    public static int msgMid = msgTop + 12;
    public static int msgBottom = msgMid + titleGap;
    public static int msgEnd = msgBottom + 12;
    public static int msgX = buttonX - 8;
    public static int msgRight = msgEnd + titleGap;

    public static int numberX = 9;
    public static int numberY = 9;

    public static int valueX = 119 * screenWidth / 176;
    public static int valueY = 55 * screenWidth / 176;
    public static int trackStep = 2;

    public static int trackX;
    public static int trackHeight;
    public static int trackWidth;
    public static int trackBottom;
    public static int trackSpacing;
    public static int trackInset;
    public static int trackY;
    public static int trackEndX;
    public static int trackEndY;
    public static int cursorY;
    public static int cursorHeight;
    public static int cursorEnd;
    public static int scrollOffset;
    public static int scrollStep;
    public static int scrollMin;
    public static int direction;
    public static int zeroOffset;
    static {
        trackX = 40 * screenWidth / 176;
        trackHeight = 15;
        // 15 * 176 / 20 = 132. The next line gives 7 * 208 / 10 = 145, plus 5 = 150.
        trackWidth = 15 * screenWidth / 20;
        trackBottom = 7 * screenHeight / 10 + 5;
        trackSpacing = 40;
        trackInset = 5 * screenWidth / 176;
        trackY = 79 * screenHeight / 208;
        trackEndX = 116 * screenWidth / 176;
        trackEndY = 125 * screenHeight / 208;
        cursorY = 30 * screenHeight / 208;
        cursorHeight = 50 * screenHeight / 208;
        cursorEnd = 76 * screenWidth / 176;
        scrollOffset = -39;
        scrollStep = 8;
        scrollMin = -39;
        direction = 1;
        zeroOffset = 0;
    }

    public static int tileWidthHalf = 48;

    public static int pad = 8;
    public static int padTop = 4;
    public static int frameWidth = 124 * screenWidth / 176;
    public static int frameHeight = 170 * screenHeight / 208;
    /**
     * 8 + 124 - 7 = 125; frameBottom is 4 + 170 - 7 = 167.
     */
    public static int frameRight = pad + frameWidth - 7;
    public static int frameBottom = padTop + frameHeight - 7;
    public static int innerLeft = pad + 4;
    public static int innerTop = padTop + 10;
    /**
     * 124 - 16 = 108 and 170 - 12 = 158, so innerCenterX = 12 + 54 = 66 and innerBottom = 14 + 158
     * = 172.
     */
    public static int innerWidth = frameWidth - 16 * screenWidth / 176;
    public static int innerHeight = frameHeight - 12 * screenHeight / 208;
    public static int innerCenterX = innerLeft + innerWidth / 2;
    public static int innerBottom = innerTop + innerHeight;

    public static int buttonY = 135 * screenWidth / 176;
    public static int buttonRowY = 115 * screenWidth / 176;
    public static int lifeX = 161 * screenWidth / 176;
    public static int lifeY = 144 * screenWidth / 176;

    public static int progressX = 100 * screenHeight / 208;
    public static int progressY = 50 * screenHeight / 208;
    public static int progressInset = 4 * screenWidth / 176;
    public static int progressWidth = 127 * screenWidth / 176;
    public static int progressEnd = 121 * screenWidth / 176;
    public static int progressHeight = 32 * screenHeight / 208;

    public static int thumbSize = 25;
    public static int thumbHeight = 25;
    /**
     * 25 >> 1 = 12.
     */
    public static int thumbHalfSize = thumbSize >> 1;
    public static int thumbHalfHeight = thumbHeight >> 1;
    public static int menuIconSize = 22;
    public static int menuItemHeight = 22;
    public static int cardWidth = 48;
    public static int cardHeight = 20;
    public static int cardGap = 16;
    public static int pieceSize = 48;
    public static int pieceGap = 16;
    public static int shadowOffset = 3;
    public static int shadowSize = 5;
    public static int hintY = 12;
    public static int hintHeight = 56;
    /**
     * 208 - 21 = 187, so footerHeight = 175 and footerTextY = 12 + 87 - 22 - 10 = 67.
     */
    public static int footerY = screenHeight - 21;
    public static int footerHeight = footerY - hintY;
    public static int footerTextY = hintY + footerHeight / 2 - menuItemHeight - 10;
    public static int shakeAmount = 4;

    /**
     * At the reference width the term added to 32 is 0; wider screens add half the extra width.
     */
    public static int headerX = 32 + (screenWidth - 176) / 2;
    public static int headerPad = 12;
    public static int headerY = 12 + (screenWidth - 176) / 2;

    public static int helpX = 119;
    public static int helpY = 40;
    public static int helpGap = 30;

    public static int hoverSize = 20;
    public static int hoverOffset = 8;
    public static int flickerRate = 5;
    /**
     * 208 - 20 = 188.
     */
    public static int bottomBarY = screenHeight - 20;
    public static int fadeSteps = 6;
    public static int fadeStep = 6;
    public static int slotCount = 10;
    public static int frameMillis = 50;
}
