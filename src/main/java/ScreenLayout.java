/**
 * Holds the game's screen layout as public static fields, most derived from screenWidth and
 * screenHeight with integer arithmetic, plus the gameOver and soundOff flags; MusicPlayer checks
 * soundOff first and does nothing while it is set. Static initializers and field initializers run
 * in the order they appear, so each value may use only fields above it, and a field moved below
 * its users would be read as 0. Proportional values are written as n * screenWidth / 176 or n *
 * screenHeight / 208, so at the reference size they equal n.
 */
public class ScreenLayout {
    public static boolean gameOver = false;
    public static boolean soundOff = false;

    // Canvas metrics for the 176x208 reference layout.
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static int loadBarHeight = 10;
    public static int bottomRowY;
    static {
        // Gives 208 - 10 = 198, and relies on screenHeight being initialized above.
        bottomRowY = screenHeight - loadBarHeight;
    }

    public static int centerX;
    public static int panelHeight;
    public static int cellWidth;
    public static int cellHeight;
    public static int cellHalfWidth;
    public static int cellQuarterWidth;
    public static int cellHalfHeight;
    public static int cellQuarterHeight;
    public static int streamerWidth;
    public static int streamerHeight;
    public static int streamerHalfWidth;
    public static int shotWidth;
    public static int shotHeight;
    public static int highScoreCount;
    public static int boardCols;
    public static int bonusColumnChoices;
    public static int boardRows;
    public static int maxRows;
    public static int halfBoardCols;
    public static int boardWidth;
    public static int boardHeightOffset;
    public static int boardLeft;
    public static int boardTop;
    public static int levelIntroFrames;
    public static int isoOriginX;
    public static int isoOriginY;
    public static int isoStep;
    public static int boardGameCols;
    public static int boardGameRows;
    static {
        centerX = screenWidth / 2;
        panelHeight = 50;
        cellWidth = 16;
        cellHeight = 16;
        cellHalfWidth = cellWidth / 2;
        cellQuarterWidth = cellWidth / 4;
        cellHalfHeight = cellHeight / 2;
        cellQuarterHeight = cellHeight / 4;
        streamerWidth = 20;
        streamerHeight = 20;
        streamerHalfWidth = streamerWidth / 2;
        shotWidth = 16;
        shotHeight = 16;
        highScoreCount = 15;
        boardCols = 20;
        // 20 / 2 - 2 = 8.
        bonusColumnChoices = boardCols / 2 - 2;
        boardRows = 12;
        // 12 * 2 = 24; halfBoardCols below is 10.
        maxRows = boardRows * 2;
        halfBoardCols = boardCols / 2;
        // (20 - 2) / 2 = 9 cells of 16, so boardWidth is 144; boardHeightOffset below is 11 * 16 =
        // 176.
        boardWidth = ((boardCols - 2) / 2) * cellWidth;
        boardHeightOffset = (boardRows - 1) * cellHeight;
        // (176 - 144) / 2 - 8 = 8, and boardTop is 208 - 176 - 12 = 20.
        boardLeft = (screenWidth - boardWidth) / 2 - 8;
        boardTop = screenHeight - boardHeightOffset - 12;
        levelIntroFrames = 20;
        // Derived from screenHeight: 208 / 2 - 22 = 82.
        isoOriginX = screenHeight / 2 - 22;
        isoOriginY = 59;
        isoStep = 14;
        boardGameCols = 9;
        boardGameRows = 9;
    }

    public static int positiveFrameShift;
    public static int negativeFrameShift;
    public static int blackIconX;
    public static int blackIconY;
    public static int blackCountX;
    public static int blackCountY;
    public static int whiteIconX;
    public static int whiteIconY;
    static {
        // -27 * 16 = -432; negativeFrameShift is -26 * 16 = -416.
        positiveFrameShift = -27 * cellWidth;
        negativeFrameShift = -26 * cellWidth;
        // 176 - 16 - 3 = 157; blackCountX is 176 - 30 = 146.
        blackIconX = screenWidth - cellWidth - 3;
        blackIconY = 3;
        blackCountX = screenWidth - 30;
        blackCountY = 7;
        whiteIconX = 3;
        whiteIconY = 3;
    }

    public static int whiteCountX;
    public static int whiteCountY;
    public static int menuLineHeight;
    public static int gridCols;
    public static int gridRows;
    /**
     * Declared final with no initializer, so the static block below is its only assignment.
     */
    public static final int fallInterval;
    static {
        whiteCountX = 30;
        whiteCountY = 7;
        menuLineHeight = 20;
        gridCols = 5;
        gridRows = 5;
        // 20 / 10 = 2.
        fallInterval = menuLineHeight / 10;
    }

    public static int iconWidth = 26;
    public static int iconHeight = 12;
    public static int spriteWidth = 29;
    public static int spriteHeight = 20;
    /**
     * The subtraction binds tighter than the shift, so this is (26 - 29) >> 1 = -2, because an
     * arithmetic shift rounds -1.5 down; spriteOffsetY is (12 - 20) >> 1 = -4.
     */
    public static int spriteOffsetX = iconWidth - spriteWidth >> 1;
    public static int spriteOffsetY = iconHeight - spriteHeight >> 1;
    public static int iconHalfWidth = iconWidth >> 1;
    public static int iconHalfHeight = iconHeight >> 1;

    public static int gridLeft;
    public static int hudMidX;
    public static int infoTop;
    public static int labelX;
    public static int gridBottom;
    public static int columnWidth;
    public static int rowHeight;
    public static int labelBaselineY;
    public static int maxCaught;
    public static int maxItems;
    public static int catcherStartColumn;
    public static int carryOffsetX;
    public static int carryOffsetY;
    public static int catcherMoveDistance;
    public static int catcherMoveStep;
    public static int catcherMinX;
    public static int catcherMaxX;
    public static int catcherStartX;
    static {
        gridLeft = 9;
        hudMidX = 100;
        infoTop = 114;
        labelX = gridLeft;
        gridBottom = screenHeight;
        columnWidth = 22;
        rowHeight = 9;
        // Evaluates left to right as 9 + (22 * 5) / 2 = 9 + 55 = 64.
        labelBaselineY = gridLeft + columnWidth * gridCols / 2;
        maxCaught = gridCols;
        // 5 * 100 / 12 = 41 after integer division, and adding maxCaught 5 gives 46.
        maxItems = gridCols * hudMidX / iconHeight + maxCaught;
        // 5 >> 1 = 2, the middle of five columns counted from 0.
        catcherStartColumn = gridCols >> 1;
        carryOffsetX = 1;
        carryOffsetY = 3;
        catcherMoveDistance = columnWidth;
        catcherMoveStep = 11;
        catcherMinX = gridLeft;
        // 9 + 114 - 26 = 97, and catcherStartX is 9 + 44 = 53.
        catcherMaxX = catcherMinX + infoTop - iconWidth;
        catcherStartX = catcherMinX + 44;
    }

    public static int catcherStartY = 97;
    public static int optionY = 9;
    public static int optionGap = 9;
    /**
     * Multiplying before dividing keeps precision: at 176 wide this is exactly 149, and at 240
     * wide it becomes 149 * 240 / 176 = 203.
     */
    public static int catchHudX = 149 * screenWidth / 176;
    public static int catchScoreY = 25 * screenHeight / 208;
    public static int dropsLeftY = 54 * screenHeight / 208;
    public static int stageCountY = 83 * screenHeight / 208;
    public static int titleY = 80 * screenHeight / 208;

    public static int emotionFrameWidth = 38;
    public static int emotionFrameHeight = 48;

    public static int titleX = 40 * screenWidth / 176;
    public static int titleGap = 10;
    /**
     * 9 * 176 / 10 = 158, minus 8 gives 150.
     */
    public static int previewX = 9 * screenWidth / 10 - 8;
    public static int previewY = 40;
    public static int hudColumnX = 151 * screenWidth / 176;
    public static int scoreValueX = 153 * screenWidth / 176;
    public static int scoreLabelY = 2;

    public static int scoreValueY = 15;
    /**
     * 88 + 17 = 105.
     */
    public static int timerX = centerX + 17;
    public static int timerY = scoreValueY;
    public static int levelLabelY = 73;
    /**
     * The chain gives 85, then 95, 107 and 117, and targetIconX is 151 - 8 = 143.
     */
    public static int levelValueY = levelLabelY + 12;
    public static int advanceLabelY = levelValueY + titleGap;
    public static int advanceValueY = advanceLabelY + 12;
    public static int targetIconX = hudColumnX - 8;
    public static int targetIconY = advanceValueY + titleGap;

    public static int markerWidth = 9;
    public static int markerHeight = 9;

    public static int valueX = 119 * screenWidth / 176;
    /**
     * Scaled by screenWidth, as are emotionY and the other emotion values below; at 176 wide this
     * gives 55.
     */
    public static int valueY = 55 * screenWidth / 176;
    public static int highScoreLabelY = 2;

    public static int highScoreX;
    public static int highScoreValueY;
    public static int chickenStartX;
    public static int chickenStartY;
    public static int trackSpacing;
    public static int cloud1X;
    public static int cloud1Y;
    public static int cloud2X;
    public static int cloud2Y;
    public static int popupClipHeight;
    public static int infoTextY;
    public static int infoTextX;
    public static int foxyPfOffsetX;
    public static int foxyPfY;
    public static int foxyOffsetX;
    public static int foxyY;
    public static int badgeOffsetX;
    static {
        highScoreX = 40 * screenWidth / 176;
        highScoreValueY = 15;
        // 15 * 176 / 20 = 132, and chickenStartY is 7 * 208 / 10 + 5 = 145 + 5 = 150.
        chickenStartX = 15 * screenWidth / 20;
        chickenStartY = 7 * screenHeight / 10 + 5;
        trackSpacing = 40;
        cloud1X = 5 * screenWidth / 176;
        cloud1Y = 79 * screenHeight / 208;
        cloud2X = 116 * screenWidth / 176;
        cloud2Y = 125 * screenHeight / 208;
        popupClipHeight = 30 * screenHeight / 208;
        infoTextY = 50 * screenHeight / 208;
        infoTextX = 76 * screenWidth / 176;
        foxyPfOffsetX = -39;
        foxyPfY = 8;
        foxyOffsetX = -39;
        foxyY = 1;
        badgeOffsetX = 0;
    }

    public static int badgeY = 48;

    public static int frameLeft = 8;
    public static int frameTop = 4;
    /**
     * 124 and 170 at the reference size; frameRight and frameBottom below sit 7 pixels inside the
     * far edges.
     */
    public static int frameWidth = 124 * screenWidth / 176;
    public static int frameHeight = 170 * screenHeight / 208;
    /**
     * 8 + 124 - 7 = 125, and frameBottom is 4 + 170 - 7 = 167.
     */
    public static int frameRight = frameLeft + frameWidth - 7;
    public static int frameBottom = frameTop + frameHeight - 7;
    public static int innerLeft = frameLeft + 4;
    public static int innerTop = frameTop + 10;
    /**
     * 124 - 16 = 108 wide and 170 - 12 = 158 high at the reference size.
     */
    public static int innerWidth = frameWidth - 16 * screenWidth / 176;
    public static int innerHeight = frameHeight - 12 * screenHeight / 208;
    /**
     * 12 + 108 / 2 = 66, and innerBottom is 14 + 158 = 172.
     */
    public static int innerCenterX = innerLeft + innerWidth / 2;
    public static int innerBottom = innerTop + innerHeight;

    public static int emotionX = 135 * screenWidth / 176;
    public static int emotionY = 115 * screenWidth / 176;
    public static int emotionOverlayX = 161 * screenWidth / 176;
    public static int emotionOverlayY = 144 * screenWidth / 176;

    public static int frameImageY = 100 * screenHeight / 208;
    public static int bannerMinY = 50 * screenHeight / 208;
    public static int bannerMinX = 4 * screenWidth / 176;
    public static int bannerMaxX = 127 * screenWidth / 176;
    public static int trackStartX = 121 * screenWidth / 176;
    public static int trackStartRise = 32 * screenHeight / 208;

    public static int crossWidth = 25;
    public static int crossHeight = 25;
    /**
     * 25 >> 1 = 12, dropping the odd pixel.
     */
    public static int crossHalfWidth = crossWidth >> 1;
    public static int crossHalfHeight = crossHeight >> 1;
    public static int menuIconSize = 22;
    public static int menuItemHeight = 22;
    public static int cardWidth = 48;
    public static int cardHeight = 20;
    public static int cardGap = 16;
    public static int pieceSize = 48;
    public static int optionLineOffset = 16;
    public static int keyRepeatDelay = 3;
    public static int keyActionDelay = 5;
    public static int menuTop = 12;
    public static int titledMenuTop = 56;
    /**
     * 208 - 21 = 187, so menuHeight = 175 and loweredMenuTop = 12 + 87 - 22 - 10 = 67.
     */
    public static int menuBottom = screenHeight - 21;
    public static int menuHeight = menuBottom - menuTop;
    public static int loweredMenuTop = menuTop + menuHeight / 2 - menuItemHeight - 10;
    public static int menuScrollSpeed = 4;

    /**
     * Adds half of any width beyond 176, so a 240-wide screen gives 32 + 32 = 64; cursorIconX
     * moves the same way.
     */
    public static int headerX = 32 + (screenWidth - 176) / 2;
    public static int headerPad = 12;
    public static int cursorIconX = 12 + (screenWidth - 176) / 2;

    public static int textWrapWidth = 119;
    public static int nameCursorX = 40;
    public static int nameEntryTop = 30;

    public static int nameLineHeight = 20;
    public static int nameLength = 8;
    public static int softKeyInset = 5;
    /**
     * 208 - 20 = 188.
     */
    public static int bottomBarY = screenHeight - 20;
    public static int digitWidth = 6;
    public static int digitHeight = 6;
    public static int slotCount = 10;
    public static int frameMillis = 50;
}
