/*
 * Runs the wire-connecting puzzle: enterState sets up each game state, updateScene handles its
 * input and timers every frame, and drawScene paints it, covering the guided tutorial (40), level
 * setup (101), play (102 and 103), the level-clear animation (104), the results (105), the world
 * ending (106), the credits (107) and the pause menu (110). The board is a square byte grid loaded
 * from /stgcoords.dat. Each cell value gives the cell's role: 1-8 a colour's start node, colour *
 * 10 its end node, colour * 10 + 1 a cell the selected wire may enter next, colour * 10 + 2 a wire
 * cell, colour * 10 + 5 a wire cell of a finished colour, 127 an obstacle and 0 an empty cell.
 * Every tap goes through handleTap, which edits the grid together with two per-colour cell lists:
 * wires, read when drawing and erasing, and paths, read by markAdjacentTiles to find where the
 * selected wire ends. All state is static and shared by the three entry points, so enterState(101)
 * must run before a board is updated or drawn.
 */
package com.renrolia.circuit;

import java.io.DataInputStream;
import java.io.IOException;
import unnamed.CanvasPainter;

public final class CircuitGame {
    /**
     * Reveal count passed to FontManager.drawTextLimited; drawScene recomputes it from the time
     * since GameState.pauseOffset in 50 ms units, and resuming from the tutorial pause zeroes it.
     */
    private static int textTicks;
    /**
     * Frames since the score meter last changed level; during the first 20 of them the meter
     * sprite blinks.
     */
    private static int meterBlink = 0;
    /**
     * Meter level 1, 2 or 3, chosen in drawCursorAndHud from the number of empty cells; 3 is the
     * fullest board.
     */
    private static int meterLevel = 0;
    /**
     * Level held before the last change, so the blink can tell whether the meter rose or fell.
     */
    private static int prevMeterLevel = 0;
    /**
     * Table index the needle heads for: 320 at level 1, 224 at level 2, 128 at level 3.
     */
    private static int needleTarget;
    /**
     * Current needle index into Sprites.sin; moves 5 steps toward needleTarget each drawn frame.
     */
    private static int needleAngle;
    /**
     * Order of the chips around the ending spiral; chipOrder[chip] << 6 places the seven entries
     * 64 table steps apart, one eighth of the 512-step cycle.
     */
    private static int[] chipOrder = {5, 3, 7, 1, 4, 2, 6};
    /**
     * Spiral size for the ending: both radii scale by spinAngle / 512, so at 512 the chips sit at
     * the screen edges. Level setup resets it to 512 and updateScene shrinks it during the first
     * 60 ending frames.
     */
    private static int spinAngle = 768;
    /**
     * Cleared by the spark-trail loop at the first missing point, which ends that frame's trail
     * drawing.
     */
    private static boolean trailValid = true;
    /**
     * Board cells indexed [row][col]. Rows and columns are both bounded by grid.length everywhere,
     * so the board is treated as square.
     */
    private static byte[][] grid;
    /**
     * Row and column counts saved at level setup; their product divided by 5 is the empty-cell
     * threshold shared by the meter, the rating stars and the stored rating.
     */
    private static int gridRows = 0;
    private static int gridCols = 0;
    /**
     * True while taps extend wires and false while taps cut them; key 5 or on-screen button 0
     * flips it.
     */
    private static boolean connectMode = true;
    /**
     * Fewest moves per [world][level]. A value of 0 means no record, so any finished run replaces
     * it. The count is stored as a byte.
     */
    public static byte[][] bestMoves = new byte[6][20];
    /**
     * Moves in the current attempt: one is added for each wire cell placed, and one is taken off
     * for each path slot that updatePathSlot erases.
     */
    private static int moveCount = 0;
    /**
     * Tutorial strings, filled by showMenuItems from the chosen id table; the pause dialog reads
     * entry 5 as its prompt and entries 7 and 8 as its two options.
     */
    private static final String[] tutorialTexts = new String[30];
    /**
     * One-element buffer holding the text now laid out in the tutorial panel. Comparing it with
     * the wanted string decides when to wrap the text again and resize the panel.
     */
    private static String[] textBuffer = new String[1];
    private static byte textLines = 0;
    /**
     * Rows of the level-end menu; updateScene maps row 0 to the next level, row 1 to replaying
     * this level and row 2 to state 6.
     */
    private static byte[][] levelEndMenu;
    /**
     * Option labels for the pause menu rows; showMenuItems copies only entries 0, 2 and 3.
     */
    private static byte[] pauseOptionLabels;
    /**
     * Pause menu rows; showMenuItems keeps rows 0 and 3 always, and keeps row 2 only when
     * vibration is supported.
     */
    private static byte[][] pauseMenu;
    /**
     * Tutorial string ids for pointer devices; they differ from keyTutorial only in the first two
     * entries.
     */
    private static byte[][] touchTutorial;
    private static byte[][] keyTutorial;
    /**
     * Menu title ids indexed by state - 100, so states 105 and 106 read entries 5 and 6.
     */
    private static byte[] menuTitles;
    private static byte[][] menuItems;
    /**
     * Screen points of a spark trail, drawn as a jagged polyline; drawing uses entries below
     * trailLength and stops at the first null or -1 point.
     */
    private static int[][] sparkTrail;
    private static int trailLength;
    /**
     * Per colour, the path's cell columns in [c][0] and rows in [c][1], with 50 slots each and -1
     * for empty. Slots fill in order, so the path end is the last used slot.
     */
    private static int[][][] paths;
    /**
     * Number of colours on the board: the largest non-obstacle cell value divided by 10.
     */
    private static int colorCount;
    /**
     * Colour being edited, counted from 1, or -1 for none; arrays are indexed with selectedColor -
     * 1.
     */
    private static int selectedColor;
    public static boolean[] completed;
    public static int completedCount;
    /**
     * Per colour, up to 60 [col, row] cells in the order they were laid; -1 pairs mark empty
     * slots. drawWires joins consecutive slots, and erasing cuts from a tapped slot onward.
     */
    private static int[][][] wires;
    private static boolean trailActive;
    /**
     * Cursor cell column; cursorY is its row, and row 0 is drawn at the top.
     */
    private static int cursorX;
    private static int cursorY;
    /**
     * Tutorial script position: 41-49 on pointer devices, 50-58 on key devices, and 59 for the
     * pause dialog. savedTutorialStep holds the step to resume after the dialog.
     */
    private static int tutorialStep;
    private static int savedTutorialStep;
    /**
     * Time a tutorial task was completed, or 0 while waiting for it. While it is non-zero, input
     * for the task is ignored and the step advances after a delay.
     */
    private static long stepTimer;
    /**
     * Progress through step 51's drill (up, down, right, then left); drawScene also uses it to
     * pick the hint sprites.
     */
    private static int moveStep;
    private static int textIndex;
    /**
     * 1 once the tutorial is finished or skipped; while it is 0, handleTap and the draw code react
     * to the tutorial task steps.
     */
    public static int tutorialDone;
    /**
     * Vertical offset added to tutorial pointer sprites so they bob.
     */
    private static int bobOffset;
    private static int panelTop;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Cell the selected wire was last extended to; handleTap tests whether an end node is adjacent
     * to it.
     */
    private static int lastX;
    private static int lastY;
    /**
     * Screen centre of each cell: [row][col] is (cellWidth * (col + 1), cellHeight * (row + 1)).
     */
    private static int[][][] cellPositions;
    /**
     * Diameter of an end node; start nodes pulse from this size upward as pulseSize.
     */
    private static int nodeSize;
    private static int pulseSize;
    private static int cellHeight;
    private static int cellWidth;
    /**
     * Running cell centre while the draw loops walk the grid; each loop resets it first.
     */
    private static int drawX;
    private static int drawY;
    /**
     * 0 shows the level-cleared banner and rating stars; 1 shows the level-end menu.
     */
    private static int resultPage;
    /**
     * Current outward offset of the ending's star burst; burstPattern picks which directions the
     * stars take.
     */
    private static int burstX;
    private static int burstY;
    private static int burstPattern;
    /**
     * Base colour per colour index; on even frames, finished colours draw with the matching
     * brightColors entry, so they flash.
     */
    private static int[] colors;
    private static int[] brightColors;
    /**
     * Stage of the level-clear animation: 0 grows the banner, 1 shows corner lightning with a
     * growing flash, and 2 shows the logo with side lightning.
     */
    public static int introPhase;
    private static int introWidth;
    private static int[] sparkStart;
    private static int[] sparkEnd;
    private static int sparkDrift;
    /**
     * True while the level-clear animation plays; once drawIntro clears it, updateScene moves
     * state 104 on to 105.
     */
    private static boolean introRunning;
    private static int introFrames;
    private static int phaseFrames;
    /**
     * Start time of the level-clear animation; drawIntro stops the animation 5000 ms after it.
     */
    public static long introStartTime;
    private static int sparkWidth;
    /**
     * Which screen edge the last spark came from (0-5); drawIntro also uses it to mirror its side
     * lightning.
     */
    private static int sparkSide;
    /**
     * Sprite ids shown in order as the logo animation in intro phase 2.
     */
    private static int[] logoFrames;
    /**
     * Set by an erase tap so the erase cursor plays a short flash that starts at flashStart.
     */
    private static boolean cursorFlashing;
    private static int flashStart;
    /**
     * Ending sequence stage: 0 is the chip spiral, 1 a single white frame, 2 rays and star bursts,
     * and 4 leaves the state.
     */
    private static int endingPhase;
    private static int endingFrames;
    /**
     * Credit images start at slideStartX, off the right edge, and ease toward slideTargetX.
     */
    private static int slideStartX;
    private static int slideX1;
    private static int slideX2;
    private static int slideX3;
    private static int slideTargetX;
    private static int slideEasing;
    /**
     * Number of characters of the credit line revealed so far.
     */
    private static int creditChars;
    /**
     * Half-width of the gap between the two background curtains; the board is fully shown at 64,
     * and play input waits until then.
     */
    private static int curtainOffset;
    /**
     * Path end found by markAdjacentTiles; its empty neighbours receive the hint code.
     */
    private static int pathEndX;
    private static int pathEndY;
    private static int boardRight;
    private static int boardBottom;
    /**
     * Left and top offsets of the board, used to turn pointer coordinates into cells.
     */
    private static int boardLeft;
    private static int boardTop;
    /**
     * Cell where the last tap was refused or finished a wire; -1 when cleared.
     */
    private static int blockedX;
    private static int blockedY;
    /**
     * Cells still 0 on the board, ignoring hint marks; drives the meter and the rating.
     */
    private static int emptyCells;
    private static int sparkColor;
    /**
     * Radius of the white flash; it grows by 18 and shrinks by 36 per frame in the intro and the
     * ending.
     */
    private static int flashRadius;
    /**
     * Half the socket sprite's width (spriteInfo column 3); wires are drawn this thick, with a
     * double-width outer band.
     */
    private static int wireWidth;
    /**
     * Time the last random spark was spawned; the next one is due sparkDelay ms later.
     */
    private static long lastSparkTime;
    private static long sparkDelay;
    /**
     * Up to eight pop animations: popEffects[i] holds the column, the row and a frame counter.
     */
    private static boolean[] popActive;
    private static int[][] popEffects;
    /**
     * Frame index for each counter value; every value repeats five times.
     */
    private static final byte[] popFrames;

    static {
        byte[][] shortMenu = {{17}, {18}};
        levelEndMenu = new byte[][]{{17}, {18}, {23}};
        pauseOptionLabels = new byte[]{-1, 25, 21, -1};
        pauseMenu = new byte[][]{{20}, {7, 8, 9, 10}, {4, 5}, {23}};
        byte[][] footerMenu = {{1}, {5}, {4}};
        touchTutorial = new byte[][]{{54}, {56}, {57}, {58}, {59}, {60}, {1}, {5}, {4}};
        keyTutorial = new byte[][]{{53}, {55}, {57}, {58}, {59}, {60}, {1}, {5}, {4}};
        byte[] noLabels = {-1, -1};
        menuTitles = new byte[]{-1, -1, -1, -1, -1, 15, 15};
        trailLength = 0;
        colorCount = 0;
        selectedColor = -1;
        completedCount = 0;
        trailActive = false;
        tutorialStep = 0;
        savedTutorialStep = 0;
        tutorialDone = 0;
        bobOffset = 0;
        panelTop = 40;
        panelWidth = 96;
        panelHeight = 80;
        nodeSize = 0;
        resultPage = 0;
        burstX = 0;
        burstY = 0;
        burstPattern = 0;
        // Eight base colours, one per possible colour index 0-7, matching the eight start-node
        // values.
        colors = new int[]{2105472, 16742400, 13369599, 14342103, 976142, 15219461, 1109756, 16580352};
        brightColors = new int[]{6184570, 16301964, 15576573, 16381434, 11526063, 14789273, 12908795, 16185277};
        introPhase = 0;
        introWidth = 0;
        sparkStart = new int[2];
        sparkEnd = new int[2];
        sparkDrift = 0;
        introRunning = true;
        introFrames = 0;
        phaseFrames = 0;
        introStartTime = 0L;
        sparkWidth = 0;
        sparkSide = 0;
        // Twenty logo frames; drawIntro steps two entries per frame and then holds the last one.
        logoFrames = new int[]{52, 52, 53, 53, 53, 53, 53, 52, 52, 52, 54, 54, 54, 51, 51, 51, 54, 54, 54, 51};
        cursorFlashing = false;
        flashStart = 0;
        endingPhase = 0;
        endingFrames = 0;
        curtainOffset = 0;
        sparkColor = 0;
        flashRadius = 0;
        // Taken from the socket sprite, so the wire thickness follows that sprite's size.
        wireWidth = Sprites.spriteInfo[Sprites.pieceIds[0]][3] / 2;
        popActive = new boolean[8];
        popEffects = new int[8][3];
        // drawWires advances two entries per frame, so a pop shows frames 0, 0, 0, 1, 1, 2, 2, 2,
        // 3, 3 and lasts ten frames.
        popFrames = new byte[]{0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3};
    }

    /**
     * Sets up the data a state needs: sprite sets, menus and counters for states 40, 101 and
     * 104-110. State 101 also loads and resets the whole board, then requests the state that
     * actually runs the level.
     */
    static void enterState(int state) {
        switch (state) {
            case 40:
                // The tutorial text set depends on whether pointer input is enabled.
                showMenuItems(GameState.pointerEnabled ? touchTutorial : keyTutorial);
                // The tutorial's pause dialog has exactly two options.
                OptionMenu.itemCount = 2;
                moveStep = 0;
                textIndex = 0;
                // Restarting pauseOffset restarts the typewriter reveal of the first tutorial
                // text.
                GameState.pauseOffset = GameState.lastFrameTime;
                return;
            case 101:
                {
                    // Replaces the sprite set with the ids used by the board, the HUD and the
                    // level-clear animation, then asks for them to load.
                    Sprites.clearSprites();
                    Sprites.addSprite(8);
                    Sprites.addSprite(10);
                    Sprites.addSprite(9);
                    Sprites.addSprite(17);
                    Sprites.addSprite(2);
                    Sprites.addSprite(3);
                    Sprites.addSprite(4);
                    Sprites.addSprite(7);
                    Sprites.addSprite(5);
                    Sprites.addSprite(6);
                    Sprites.addSprite(11);
                    Sprites.addSprite(13);
                    Sprites.addSprite(19);
                    Sprites.addSprite(23);
                    Sprites.addSprite(26);
                    Sprites.addSprite(27);
                    Sprites.addSprite(28);
                    Sprites.addSprite(25);
                    Sprites.addSprite(1);
                    Sprites.addSprite(24);
                    Sprites.loadRequested(true);
                    // Closes the curtains; drawScene opens them again 8 px per frame.
                    curtainOffset = 0;
                    // Reset here, so the tutorial test below depends only on the world and level.
                    tutorialDone = 0;
                    Sprites.clearParticles();
                    meterBlink = 0;
                    // The meter starts at level 3 with the needle at 320; the first HUD frame then
                    // retargets it to suit the fresh, mostly empty board.
                    meterLevel = 3;
                    prevMeterLevel = 3;
                    needleTarget = 128;
                    needleAngle = 320;
                    introPhase = 0;
                    introWidth = 0;
                    // Loads a fresh copy of the stage, so leftover wire codes from an earlier
                    // attempt cannot survive.
                    grid = loadStage(Background.worldIndex, Background.levelIndex);
                    // Finds the highest cell value other than obstacles. End nodes are coded
                    // colour * 10, so a largest value of 40 gives colorCount 4.
                    byte maxValue = 0;
                    for (int row = 0; row < grid.length; row++) {
                        for (int col = 0; col < grid[0].length; col++) {
                            if (grid[row][col] > maxValue && grid[row][col] != 127) {
                                maxValue = grid[row][col];
                            }
                        }
                    }
                    colorCount = maxValue / 10;
                    gridRows = grid.length;
                    gridCols = grid[0].length;
                    // Wire and path storage is rebuilt for the new colour count; both use -1 pairs
                    // for empty slots.
                    wires = new int[colorCount][60][2];
                    sparkTrail = new int[60][2];
                    endingPhase = 0;
                    GameState.frameCount = 0;
                    introRunning = true;
                    introFrames = 0;
                    // nodeSize is w + w / 2, plus 1 when w / 2 is odd, where w is the socket
                    // width; w = 10 gives 10 + 5 + 1 = 16, and w = 9 gives 9 + 4 = 13.
                    nodeSize = Sprites.spriteInfo[Sprites.pieceIds[0]][3] + (Sprites.spriteInfo[Sprites.pieceIds[0]][3] >> 1)
                            + (Sprites.spriteInfo[Sprites.pieceIds[0]][3] >> 1) % 2;
                    // Splits the 128 px width and 147 px height into grid.length + 1 gaps, so the
                    // outer cell centres sit one gap in from the edges; a 5-row board gives cells
                    // 21 wide and 24 high.
                    cellWidth = 128 / (grid.length + 1);
                    cellHeight = 147 / (grid.length + 1);
                    drawX = cellWidth;
                    drawY = cellHeight;
                    // Both dimensions use grid.length, matching the square-board rule; row r,
                    // column c gets centre (cellWidth * (c + 1), cellHeight * (r + 1)).
                    cellPositions = new int[grid.length][grid.length][2];
                    for (int row = 0; row < cellPositions.length; row++) {
                        for (int col = 0; col < cellPositions[row].length; col++) {
                            cellPositions[row][col][0] = drawX;
                            cellPositions[row][col][1] = drawY;
                            drawX += cellWidth;
                        }
                        drawX = cellWidth;
                        drawY += cellHeight;
                    }
                    connectMode = true;
                    cursorX = 0;
                    // The cursor starts at the bottom-left cell.
                    cursorY = grid.length - 1;
                    // Every path slot starts at -1, so markAdjacentTiles finds no path end until a
                    // wire is started.
                    paths = new int[colorCount][2][50];
                    for (int color = 0; color < paths.length; color++) {
                        for (int slot = 0; slot < paths[color][0].length; slot++) {
                            paths[color][0][slot] = -1;
                            paths[color][1][slot] = -1;
                        }
                    }
                    trailActive = false;
                    completed = new boolean[colorCount];
                    selectedColor = -1;
                    completedCount = 0;
                    lastX = 0;
                    lastY = 0;
                    spinAngle = 512;
                    endingFrames = 0;
                    burstX = 0;
                    burstY = 0;
                    moveCount = 0;
                    for (int row = 0; row < grid.length; row++) {
                        if (row < colorCount) {
                            completed[row] = false;
                        }
                        // clear every cell that is not a node end or an obstacle
                        for (int col = 0; col < grid[row].length; col++) {
                            // Only values above 10 that are not multiples of 10 and not 127 are
                            // reset; 0, start nodes, end nodes and obstacles survive, while a 31
                            // or 45 in the stage data becomes 0.
                            if (grid[row][col] > 10 && grid[row][col] % 10 != 0 && grid[row][col] != 127) {
                                grid[row][col] = 0;
                            }
                        }
                    }
                    // Empty wire slots are -1 pairs; addWireCell and drawWires rely on that
                    // marker.
                    for (int color = 0; color < wires.length; color++) {
                        for (int slot = 0; slot < wires[color].length; slot++) {
                            wires[color][slot][0] = -1;
                            wires[color][slot][1] = -1;
                        }
                    }
                    // Must run after completed, paths and the grid are reset, because
                    // countEmptyCells clears and re-marks hints from them.
                    emptyCells = countEmptyCells();
                    clearHints();
                    cursorFlashing = false;
                    pathEndX = 0;
                    pathEndY = 0;
                    boardRight = 145;
                    boardBottom = 112;
                    // Centres the board horizontally with an 8 px shift; a 5-row board with 21 px
                    // cells gives 8 + (128 - 105) / 2 = 19, and boardTop works out as 2 + (160 -
                    // 120) / 2 = 22.
                    boardLeft = 8 + (128 - cellWidth * grid.length) / 2;
                    boardTop = 2 + (160 - cellHeight * grid.length) / 2;
                    OptionMenu.selectionMade = true;
                    // Because tutorialDone was reset above, the first level of the first world
                    // always opens the tutorial, starting at step 41 or 50 depending on pointer
                    // input.
                    if (Background.worldIndex == 0 && Background.levelIndex == 0 && tutorialDone == 0) {
                        Background.levelIndex = 0;
                        tutorialStep = GameState.pointerEnabled ? 41 : 50;
                        GameState.requestState(40);
                        return;
                    }
                    // Other levels go straight to play state 102 when their levelStates entry is
                    // 1, and the tutorial is counted as done.
                    if (Background.levelStates[Background.worldIndex][Background.levelIndex] == 1) {
                        tutorialDone = 1;
                        GameState.requestState(102);
                    }
                    // The level index is then taken from the background animator's current index.
                    Background.levelIndex = Background.animator.currentIndex();
                    return;
                }
            case 104:
                // Starts the level-clear sequence: the results page is reset and introStartTime
                // starts the 5 s limit that drawIntro applies.
                resultPage = 0;
                introStartTime = System.currentTimeMillis();
                Sprites.clearParticles();
                for (int i = 0; i < 32; i++) {
                    // Spawns 32 particles from the same point with random velocities; each takes
                    // the alternate colour when randomBelow(10) is below 2.
                    Sprites.spawnParticle(16384, 20480, Sprites.random.nextInt() % 1280, Sprites.random.nextInt() % 1536, 0, 0, 10, 10, (byte) 7,
                            GameState.randomBelow(10) < 2 ? -12796429 : -1, (byte) 1);
                }
                return;
            case 105:
                // The level-end menu is laid out, then shifted 10 px down with rows 10 px shorter;
                // the player record is then written through Loader.accessStore.
                showMenuItems(levelEndMenu);
                OptionMenu.menuTopY += 10;
                OptionMenu.rowHeight -= 10;
                Loader.accessStore("CIRCUITPLY", 0);
                return;
            case 106:
                // The ending loads a smaller sprite set holding the chips and the ending images.
                Sprites.clearSprites();
                Sprites.addSprite(7);
                Sprites.addSprite(5);
                Sprites.addSprite(6);
                Sprites.addSprite(19);
                Sprites.addSprite(23);
                Sprites.addSprite(20);
                Sprites.addSprite(21);
                Sprites.addSprite(22);
                Sprites.addSprite(1);
                Sprites.loadRequested(true);
                OptionMenu.menuTopY += 10;
                OptionMenu.rowHeight -= 10;
                return;
            case 107:
                // The credits need only the three slide images and one other sprite.
                Sprites.clearSprites();
                Sprites.addSprite(1);
                Sprites.addSprite(31);
                Sprites.addSprite(32);
                Sprites.addSprite(33);
                Sprites.loadRequested(false);
                // All three slides start just off the right edge by the first image's width and
                // ease toward x = 64.
                slideX1 = slideStartX = 128 + Sprites.images[31].getWidth();
                slideX2 = slideStartX;
                slideX3 = slideStartX;
                slideTargetX = 64;
                creditChars = 0;
                // Each update moves a slide by a third of its remaining distance.
                slideEasing = 3;
                GameState.pauseOffset = System.currentTimeMillis();
                break;
            case 110:
                showMenuItems(pauseMenu);
                return;
            default:
                break;
        }
    }

    /**
     * Advances the current GameState.state by one frame: reads keys, pointer and on-screen
     * buttons, runs the tutorial script and the board input, steps the ending and credit timers
     * and acts on menu choices. Board taps all go through handleTap, and state changes are
     * requested from GameState rather than made here.
     */
    static void updateScene() {
        switch (GameState.state) {
            case 40:
                // Labelled blocks route the tutorial steps: break stepDone skips all shared code,
                // break connectPractice or break erasePractice runs the code placed after that
                // block, and a plain break from the switch runs the free-practice code after the
                // switch.
                stepDone: {
                    // steps 44 and 53: practising connections
                    connectPractice: {
                        // steps 46 and 55: practising erasing
                        erasePractice: {
                            int nextState;
                            switch (tutorialStep) {
                                // Text-only steps wait for any confirm key or button 0; textIndex
                                // then moves to the next tutorial string.
                                case 41:
                                case 43:
                                case 50:
                                case 52:
                                    if (!GameState.consumeKey((byte) 5, true) && !GameState.consumeKey((byte) 4, true) && !GameState.consumeKey((byte) 15, true) && !GameState.isButtonTapped(0)) {
                                        break stepDone;
                                    }
                                    stepTimer = 0L;
                                    tutorialStep++;
                                    textIndex++;
                                    break stepDone;
                                case 42:
                                    // Pointer movement drill: the step ends 4000 ms after the
                                    // first cursor move, because stepTimer is stamped only once.
                                    if (stepTimer > 0L && System.currentTimeMillis() - stepTimer > 4000L) {
                                        tutorialStep = 43;
                                        stepTimer = 0L;
                                        break stepDone;
                                    }
                                    // A touch inside the board moves the cursor to the nearest
                                    // cell; adding half a cell before dividing rounds to the
                                    // nearest centre, so with boardLeft 19 and 21 px cells, x = 40
                                    // gives (40 + 10 - 19) / 21 = column 1.
                                    if (GameState.pointerInRect(0, 0, 128, 140, false, true)) {
                                        if (GameState.pointerX[0] >= boardLeft && GameState.pointerX[0] <= cellWidth * grid.length && GameState.pointerY[0] >= boardTop
                                                && GameState.pointerY[0] <= cellHeight * grid.length) {
                                            cursorX = (GameState.pointerX[0] + (cellWidth >> 1) - boardLeft) / cellWidth;
                                            cursorY = (GameState.pointerY[0] + (cellHeight >> 1) - boardTop) / cellHeight;
                                            if (stepTimer == 0L) {
                                                stepTimer = System.currentTimeMillis();
                                            }
                                        }
                                        break stepDone;
                                    }
                                    // Only the first pressed direction moves the cursor, tested in
                                    // the order up, down, right, left; a press toward the board
                                    // edge drops through to the next test.
                                    if (!GameState.consumeKey((byte) 12, true) && !GameState.consumeKey((byte) 0, true) || cursorY <= 0) {
                                        if (!GameState.consumeKey((byte) 18, true) && !GameState.consumeKey((byte) 1, true) || cursorY >= grid.length - 1) {
                                            if (!GameState.consumeKey((byte) 16, true) && !GameState.consumeKey((byte) 3, true) || cursorX >= grid.length - 1) {
                                                if (!GameState.consumeKey((byte) 14, true) && !GameState.consumeKey((byte) 2, true) || cursorX <= 0) {
                                                    break stepDone;
                                                }
                                                cursorX--;
                                                if (stepTimer == 0L) {
                                                    stepTimer = System.currentTimeMillis();
                                                }
                                                break stepDone;
                                            }
                                            cursorX++;
                                            if (stepTimer == 0L) {
                                                stepTimer = System.currentTimeMillis();
                                            }
                                            break stepDone;
                                        }
                                        cursorY++;
                                        if (stepTimer == 0L) {
                                            stepTimer = System.currentTimeMillis();
                                        }
                                        break stepDone;
                                    }
                                    cursorY--;
                                    if (stepTimer == 0L) {
                                        stepTimer = System.currentTimeMillis();
                                    }
                                    break stepDone;
                                // Connect practice on pointer devices: a touched start node is
                                // selected before handleTap. The key controls after the
                                // connectPractice block then run as well.
                                case 44:
                                    if (stepTimer == 0L) {
                                        if (GameState.pointerInRect(0, 0, 128, 140, false, true)) {
                                            if (GameState.pointerX[0] >= boardLeft && GameState.pointerX[0] <= cellWidth * grid.length && GameState.pointerY[0] >= boardTop
                                                    && GameState.pointerY[0] <= cellHeight * grid.length) {
                                                cursorX = (GameState.pointerX[0] + (cellWidth >> 1) - boardLeft) / cellWidth;
                                                cursorY = (GameState.pointerY[0] + (cellHeight >> 1) - boardTop) / cellHeight;
                                                if (grid[cursorY][cursorX] != 0 && grid[cursorY][cursorX] < 10) {
                                                    selectedColor = grid[cursorY][cursorX];
                                                }
                                                handleTap();
                                            }
                                        } else {
                                            blockedX = -1;
                                            blockedY = -1;
                                        }
                                    }
                                    break connectPractice;
                                case 45:
                                case 47:
                                case 54:
                                case 56:
                                    // These steps advance only on key 5 or button 0 and flip
                                    // connectMode, so step 46 practises erasing and step 48
                                    // returns to connecting.
                                    if (!GameState.consumeKey((byte) 5, true) && !GameState.isButtonTapped(0)) {
                                        break stepDone;
                                    }
                                    tutorialStep++;
                                    connectMode = !connectMode;
                                    textIndex++;
                                    break stepDone;
                                case 46:
                                    if (stepTimer == 0L) {
                                        if (GameState.pointerInRect(0, 0, 128, 140, false, true)) {
                                            if (GameState.pointerX[0] >= boardLeft && GameState.pointerX[0] <= cellWidth * grid.length && GameState.pointerY[0] >= boardTop
                                                    && GameState.pointerY[0] <= cellHeight * grid.length) {
                                                cursorX = (GameState.pointerX[0] + (cellWidth >> 1) - boardLeft) / cellWidth;
                                                cursorY = (GameState.pointerY[0] + (cellHeight >> 1) - boardTop) / cellHeight;
                                                if (grid[cursorY][cursorX] != 0 && grid[cursorY][cursorX] < 10) {
                                                    selectedColor = grid[cursorY][cursorX];
                                                }
                                                handleTap();
                                            }
                                        } else {
                                            blockedX = -1;
                                            blockedY = -1;
                                        }
                                    }
                                    break erasePractice;
                                case 48:
                                    if (stepTimer == 0L) {
                                        if (GameState.pointerInRect(0, 0, 128, 140, false, true)) {
                                            if (GameState.pointerX[0] >= boardLeft && GameState.pointerX[0] <= cellWidth * grid.length && GameState.pointerY[0] >= boardTop
                                                    && GameState.pointerY[0] <= cellHeight * grid.length) {
                                                cursorX = (GameState.pointerX[0] + (cellWidth >> 1) - boardLeft) / cellWidth;
                                                cursorY = (GameState.pointerY[0] + (cellHeight >> 1) - boardTop) / cellHeight;
                                                if (grid[cursorY][cursorX] != 0 && grid[cursorY][cursorX] < 10) {
                                                    selectedColor = grid[cursorY][cursorX];
                                                }
                                                handleTap();
                                            }
                                        } else {
                                            blockedX = -1;
                                            blockedY = -1;
                                        }
                                    }
                                    break;
                                // Finishing the tutorial marks it done, saves the player record
                                // and starts play in state 103.
                                case 49:
                                case 58:
                                    if (!GameState.consumeKey((byte) 5, true) && !GameState.consumeKey((byte) 4, true) && !GameState.consumeKey((byte) 15, true) && !GameState.isButtonTapped(0)) {
                                        break stepDone;
                                    }
                                    tutorialDone = 1;
                                    tutorialStep = 0;
                                    Loader.accessStore("CIRCUITPLY", 0);
                                    nextState = 103;
                                    GameState.requestState(nextState);
                                    break stepDone;
                                case 51:
                                    // Each direction counts only at its own moveStep, so the
                                    // player must press up, down, right and then left; the final
                                    // left press restarts the text reveal and moves on to step 52.
                                    if ((GameState.consumeKey((byte) 12, true) || GameState.consumeKey((byte) 0, true)) && cursorY > 0 && moveStep == 0) {
                                        cursorY--;
                                        moveStep++;
                                    }
                                    if ((GameState.consumeKey((byte) 18, true) || GameState.consumeKey((byte) 1, true)) && cursorY < grid.length - 1 && moveStep == 1) {
                                        cursorY++;
                                        moveStep++;
                                    }
                                    if ((GameState.consumeKey((byte) 16, true) || GameState.consumeKey((byte) 3, true)) && cursorX < grid.length - 1 && moveStep == 2) {
                                        cursorX++;
                                        moveStep++;
                                    }
                                    if (!GameState.consumeKey((byte) 14, true) && !GameState.consumeKey((byte) 2, true) || cursorX <= 0 || moveStep != 3) {
                                        break stepDone;
                                    }
                                    cursorX--;
                                    GameState.pauseOffset = GameState.lastFrameTime;
                                    tutorialStep = 52;
                                    break stepDone;
                                case 53:
                                    break connectPractice;
                                case 55:
                                    break erasePractice;
                                case 57:
                                    break;
                                case 59:
                                    // tutorial pause dialog
                                    if (!GameState.consumeKey((byte) 6, true) && !GameState.isButtonTapped(1)) {
                                        // A confirm key acts at once on the focused option;
                                        // otherwise the menu handles navigation and may set
                                        // selectionMade.
                                        if (!GameState.consumeKey((byte) 5, true) && !GameState.isButtonTapped(0) && !GameState.consumeKey((byte) 15, true)
                                                && !GameState.consumeKey((byte) 4, true)) {
                                            OptionMenu.updateMenu();
                                            if (OptionMenu.selectionMade) {
                                                // Option 0 resumes the saved step with the text
                                                // reveal restarted.
                                                if (OptionMenu.focusedItem == 0) {
                                                    textTicks = 0;
                                                    tutorialStep = savedTutorialStep;
                                                } else if (OptionMenu.focusedItem == 1) {
                                                    // Option 1 marks the tutorial done; since
                                                    // focusedItem is 1 here, the test below picks state
                                                    // 103.
                                                    tutorialDone = 1;
                                                    tutorialStep = savedTutorialStep;
                                                    if (OptionMenu.focusedItem != 0) {
                                                        nextState = 103;
                                                        GameState.requestState(nextState);
                                                    } else {
                                                        nextState = 40;
                                                        GameState.requestState(nextState);
                                                    }
                                                }
                                            }
                                            break stepDone;
                                        }
                                        if (OptionMenu.focusedItem == 0) {
                                            textTicks = 0;
                                            tutorialStep = savedTutorialStep;
                                            break stepDone;
                                        }
                                        if (OptionMenu.focusedItem == 1) {
                                            tutorialDone = 1;
                                            tutorialStep = 0;
                                            GameState.requestState(OptionMenu.focusedItem == 0 ? 40 : 103);
                                        }
                                        break stepDone;
                                    }
                                    // The back key or button 1 closes the dialog and resumes the
                                    // saved step.
                                    textTicks = 0;
                                    tutorialStep = savedTutorialStep;
                                    break stepDone;
                                default:
                                    break stepDone;
                            }
                            // steps 48 and 57: free practice with mode switching
                            blockedX = -1;
                            blockedY = -1;
                            // While stepTimer is 0 the player may switch mode, move one cell in
                            // the first pressed direction and tap; handleTap stamps stepTimer when
                            // a colour is finished in step 48 or 57.
                            if (stepTimer == 0L) {
                                if (GameState.consumeKey((byte) 5, true) || GameState.isButtonTapped(0)) {
                                    connectMode = !connectMode;
                                }
                                if (!GameState.consumeKey((byte) 12, true) && !GameState.consumeKey((byte) 0, true) || cursorY <= 0) {
                                    if (!GameState.consumeKey((byte) 14, true) && !GameState.consumeKey((byte) 2, true) || cursorX <= 0) {
                                        if (!GameState.consumeKey((byte) 16, true) && !GameState.consumeKey((byte) 3, true) || cursorX >= grid.length - 1) {
                                            if ((GameState.consumeKey((byte) 18, true) || GameState.consumeKey((byte) 1, true)) && cursorY < grid.length - 1) {
                                                cursorY++;
                                            }
                                        } else {
                                            cursorX++;
                                        }
                                    } else {
                                        cursorX--;
                                    }
                                } else {
                                    cursorY--;
                                }
                                if (!GameState.consumeKey((byte) 15, true) && !GameState.consumeKey((byte) 4, true)) {
                                    break stepDone;
                                }
                                handleTap();
                                break stepDone;
                            }
                            // 1200 ms after the task is done the step advances, and pauseOffset
                            // restarts the text reveal.
                            if (System.currentTimeMillis() - stepTimer > 1200L) {
                                stepTimer = 0L;
                                GameState.pauseOffset = GameState.lastFrameTime;
                                tutorialStep++;
                            }
                            break stepDone;
                        }
                        // Erase practice: handleTap stamps stepTimer when a wire cell is cut in
                        // step 46 or 55. Each direction here is tested on its own, so several keys
                        // can move the cursor in one frame.
                        blockedX = -1;
                        blockedY = -1;
                        if (stepTimer == 0L) {
                            if ((GameState.consumeKey((byte) 12, true) || GameState.consumeKey((byte) 0, true)) && cursorY > 0) {
                                cursorY--;
                            }
                            if ((GameState.consumeKey((byte) 14, true) || GameState.consumeKey((byte) 2, true)) && cursorX > 0) {
                                cursorX--;
                            }
                            if ((GameState.consumeKey((byte) 16, true) || GameState.consumeKey((byte) 3, true)) && cursorX < grid.length - 1) {
                                cursorX++;
                            }
                            if ((GameState.consumeKey((byte) 18, true) || GameState.consumeKey((byte) 1, true)) && cursorY < grid.length - 1) {
                                cursorY++;
                            }
                            if (!GameState.consumeKey((byte) 15, true) && !GameState.consumeKey((byte) 4, true)) {
                                break stepDone;
                            }
                            handleTap();
                            break stepDone;
                        }
                        if (System.currentTimeMillis() - stepTimer > 1200L) {
                            stepTimer = 0L;
                            GameState.pauseOffset = GameState.lastFrameTime;
                            tutorialStep++;
                        }
                        break stepDone;
                    }
                    // Connect practice: handleTap stamps stepTimer when the first wire cell is
                    // laid on a start node in step 44 or 53. After that, input is ignored until
                    // the 1200 ms delay has passed.
                    blockedX = -1;
                    blockedY = -1;
                    if (stepTimer == 0L) {
                        if ((GameState.consumeKey((byte) 12, true) || GameState.consumeKey((byte) 0, true)) && cursorY > 0) {
                            cursorY--;
                        }
                        if ((GameState.consumeKey((byte) 14, true) || GameState.consumeKey((byte) 2, true)) && cursorX > 0) {
                            cursorX--;
                        }
                        if ((GameState.consumeKey((byte) 16, true) || GameState.consumeKey((byte) 3, true)) && cursorX < grid.length - 1) {
                            cursorX++;
                        }
                        if ((GameState.consumeKey((byte) 18, true) || GameState.consumeKey((byte) 1, true)) && cursorY < grid.length - 1) {
                            cursorY++;
                        }
                        if (GameState.consumeKey((byte) 15, true) || GameState.consumeKey((byte) 4, true)) {
                            handleTap();
                        }
                    } else if (System.currentTimeMillis() - stepTimer > 1200L) {
                        stepTimer = 0L;
                        GameState.pauseOffset = GameState.lastFrameTime;
                        tutorialStep++;
                    }
                }
                // From any scripted step, key 6 or button 1 opens the pause dialog; the menu flags
                // are reset so the dialog starts unselected on option 0.
                if (tutorialStep < 59 && (GameState.consumeKey((byte) 6, true) || GameState.isButtonTapped(1))) {
                    savedTutorialStep = tutorialStep;
                    OptionMenu.selectionMade = false;
                    OptionMenu.optionWentBack = false;
                    OptionMenu.optionChanged = false;
                    OptionMenu.focusedItem = 0;
                    tutorialStep = 59;
                }
                break;
            case 102:
            case 103:
                // Board input waits until the curtains are fully open.
                if (curtainOffset >= 64) {
                    // Touches above the bottom button bar select a cell; clamping keeps touches in
                    // the board margin on the nearest edge cell.
                    if (GameState.pointerInRect(0, 0, 128, 160 - GameState.buttonHeight, false, true)) {
                        cursorX = (GameState.pointerX[0] + (cellWidth >> 1) - boardLeft) / cellWidth;
                        cursorY = (GameState.pointerY[0] + (cellHeight >> 1) - boardTop) / cellHeight;
                        cursorX = Math.min(grid.length - 1, Math.max(0, cursorX));
                        cursorY = Math.min(grid.length - 1, Math.max(0, cursorY));
                        handleTap();
                    } else {
                        blockedX = -1;
                        blockedY = -1;
                        if (GameState.consumeKey((byte) 5, true) || GameState.isButtonTapped(0)) {
                            connectMode = !connectMode;
                        }
                        // Without a touch, keys move the cursor one cell in the first pressed
                        // direction, tested up, left, right, down.
                        if (!GameState.consumeKey((byte) 12, true) && !GameState.consumeKey((byte) 0, true) || cursorY <= 0) {
                            if (!GameState.consumeKey((byte) 14, true) && !GameState.consumeKey((byte) 2, true) || cursorX <= 0) {
                                if (!GameState.consumeKey((byte) 16, true) && !GameState.consumeKey((byte) 3, true) || cursorX >= grid.length - 1) {
                                    if ((GameState.consumeKey((byte) 18, true) || GameState.consumeKey((byte) 1, true)) && cursorY < grid.length - 1) {
                                        cursorY++;
                                    }
                                } else {
                                    cursorX++;
                                }
                            } else {
                                cursorX--;
                            }
                        } else {
                            cursorY--;
                        }
                        // Returning after a key tap skips the pause and mode checks for this
                        // frame.
                        if (GameState.consumeKey((byte) 15, true) || GameState.consumeKey((byte) 4, true)) {
                            handleTap();
                            return;
                        }
                    }
                    // The pause menu returns to previousState when resumed.
                    if (GameState.consumeKey((byte) 6, true) || GameState.isButtonTapped(1)) {
                        GameState.previousState = GameState.state;
                        GameState.requestState(110);
                    }
                    // Switching mode also drops the selection; when switching back to connecting,
                    // handleTap re-selects whatever is under the cursor.
                    if (!GameState.consumeKey((byte) 5, true) && !GameState.isButtonTapped(0)) {
                        break;
                    }
                    connectMode = !connectMode;
                    selectedColor = -1;
                    if (connectMode) {
                        handleTap();
                        return;
                    }
                }
                break;
            case 104:
                if (!introRunning) {
                    // Once the animation ends the results state is requested and the level totals
                    // are updated.
                    GameState.requestState(105);
                    Background.updateLevelTotals();
                    return;
                }
                updateSparks();
                return;
            case 105:
                // Page 0 waits for any confirm key or button 0 and then shows the menu.
                if (resultPage == 0) {
                    if (!GameState.consumeKey((byte) 5, true) && !GameState.consumeKey((byte) 4, true) && !GameState.consumeKey((byte) 15, true) && !GameState.isButtonTapped(0)) {
                        break;
                    }
                    resultPage = 1;
                    return;
                }
                if (resultPage == 1) {
                    OptionMenu.updateMenu();
                    if (OptionMenu.selectionMade) {
                        if (OptionMenu.focusedItem == 0) {
                            // The next level is played if the world has one; after the world's
                            // last level the ending state 106 runs.
                            if (Background.levelIndex + 1 < Background.levelStates[Background.worldIndex].length) {
                                Background.levelIndex++;
                                GameState.requestState(101);
                                OptionMenu.selectionMade = false;
                            } else {
                                GameState.requestState(106);
                                OptionMenu.selectionMade = false;
                            }
                        }
                        // Row 1 replays this level by running the level setup again.
                        if (OptionMenu.focusedItem == 1) {
                            GameState.requestState(101);
                        }
                        if (OptionMenu.focusedItem == 2) {
                            GameState.requestState(6);
                            return;
                        }
                    }
                }
                break;
            case 106:
                // During ending stages 1-3 any confirm key skips straight to the exit.
                if (endingPhase > 0 && endingPhase < 4 && (GameState.consumeKey((byte) 5, true) || GameState.consumeKey((byte) 4, true) || GameState.consumeKey((byte) 15, true) || GameState.isButtonTapped(0))) {
                    endingPhase = 4;
                    return;
                }
                if (++endingFrames <= 60) {
                    // Shrinks spinAngle by min(8, spinAngle / 16 + 1) * 2 during each of the first
                    // 60 frames: from 512 that is 16 per frame until spinAngle drops below 112,
                    // then the steps get smaller.
                    spinAngle -= Math.min(8, spinAngle / 16 + 1) * 30 / 15;
                }
                // At frame 60 the spiral stage ends and the white frame follows.
                if (endingFrames == 60) {
                    endingPhase++;
                }
                if (endingPhase >= 4) {
                    // World index 5 goes to the credits; other worlds go to state 12 with the next
                    // world selected, and levelIndex restarts at 0 in both cases.
                    GameState.requestState(Background.worldIndex == 5 ? 107 : 12);
                    if (Background.worldIndex < 5) {
                        Background.worldIndex++;
                    }
                    Background.levelIndex = 0;
                    return;
                }
                // Until the exit, the player record is written through Loader.accessStore every
                // ending frame.
                Loader.accessStore("CIRCUITPLY", 0);
                return;
            case 107:
                // Credits timeline measured from pauseOffset: the slides start at 0, 3.6 and 7.2
                // s, the text at 10.8 s, and the state exits at 18 s.
                if (System.currentTimeMillis() < GameState.pauseOffset + 18000L) {
                    // Integer division stops a slide once it is within 2 px of the target; from x
                    // = 188 the first step is (64 - 188) / 3 = -41, giving 147.
                    slideX1 += (slideTargetX - slideX1) / slideEasing;
                    if (System.currentTimeMillis() > GameState.pauseOffset + 3600L) {
                        slideX2 += (slideTargetX - slideX2) / slideEasing;
                    }
                    if (System.currentTimeMillis() > GameState.pauseOffset + 7200L) {
                        slideX3 += (slideTargetX - slideX3) / slideEasing;
                    }
                    // One more credit character is revealed every seventh frame.
                    if (System.currentTimeMillis() > GameState.pauseOffset + 10800L && creditChars < GameState.languageStrings[62].length() && GameState.frameCount % 7 == 1) {
                        creditChars++;
                    }
                    return;
                }
                GameState.requestState(6);
                return;
            case 110:
                // The spark background keeps running behind the pause menu.
                updateSparks();
                OptionMenu.updateMenu();
                if (OptionMenu.selectionMade) {
                    if (OptionMenu.focusedItem == 0) {
                        // Row 0 resumes the state saved when the pause was opened.
                        GameState.requestState(GameState.previousState);
                    }
                    // The last row always quits to state 6, whether or not the vibration row is
                    // present.
                    if (OptionMenu.focusedItem == OptionMenu.itemCount - 1) {
                        GameState.requestState(6);
                    }
                    OptionMenu.selectionMade = false;
                    return;
                }
                // Row 1 exists only with vibration support. Option value 0 means vibration on, so
                // turning it on also calls vibrate(150), and the system record is then saved.
                if (OptionMenu.optionChanged && GameState.vibrationSupported) {
                    if (OptionMenu.focusedItem == 1) {
                        if (GameState.vibrationEnabled = OptionMenu.selectedOptions[1] == 0) {
                            GameState.vibrate(150);
                        }
                        Loader.accessStore("CIRCUITSYS", 0);
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Paints the current state. For board states the layers are board, hints, wires, cursor and
     * HUD, spark trail, background curtains and button labels, so later layers cover earlier ones.
     * It also advances several animation counters (bobOffset, curtainOffset, burst and flash
     * values) once per drawn frame.
     */
    static void drawScene(CanvasPainter canvas) {
        switch (GameState.state) {
            case 40:
                // Every fourth frame bobOffset steps toward 4; starting from 0 it climbs 1, 2, 3,
                // 4 and then alternates between 3 and 4.
                if (bobOffset < 4 && GameState.frameCount % 4 == 0) {
                    bobOffset++;
                } else if (bobOffset > -4 && GameState.frameCount % 4 == 0) {
                    bobOffset--;
                }
                Sprites.drawAll(canvas);
                // The board layers are skipped until level setup has loaded a grid.
                if (grid != null) {
                    drawBoard(canvas);
                    if (connectMode) {
                        drawHints(canvas);
                    }
                    drawWires(canvas);
                    drawCursorAndHud(canvas);
                }
                switch (tutorialStep) {
                    case 41:
                    case 43:
                    case 45:
                    case 47:
                    case 49:
                    case 50:
                    case 52:
                    case 54:
                    case 56:
                    case 58:
                        // Text panel for the reading steps, shown once showMenuItems has filled
                        // tutorialTexts.
                        if (tutorialTexts[0] != null) {
                            // The text is wrapped again only when it changes; the panel height is
                            // the line height times one more than the line count.
                            if (!textBuffer[0].equals(tutorialTexts[textIndex])) {
                                textBuffer[0] = tutorialTexts[textIndex].toString();
                                textLines = FontManager.wrapText(textBuffer, 80, 0);
                                panelHeight = FontManager.displayHeights[0] * (textLines + 1);
                            }
                            canvas.setArgbColor(1066323);
                            canvas.fillRoundRect(16, panelTop, panelWidth, panelHeight, 15, 15);
                            // Time since pauseOffset in 50 ms ticks, capped at 9999, drives how
                            // much of the text is revealed.
                            textTicks = (int) Math.min(9999L, (GameState.lastFrameTime - GameState.pauseOffset) / 50L);
                            FontManager.drawTextLimited(canvas, 1, textBuffer, 20, panelTop + 5, panelWidth - 4, FontManager.getLineHeight(1), 4, 16, textTicks, false);
                        }
                        // Reading steps also show the pointer sprite and a button label: label 0
                        // for 41/50, 43/52 and 49/58, and otherwise the label that play shows for
                        // the current mode (10 while connecting, 9 while erasing).
                        if (tutorialStep != 41 && tutorialStep != 50 && tutorialStep != 43 && tutorialStep != 52 && tutorialStep != 49 && tutorialStep != 58) {
                            if (tutorialStep != 45 && tutorialStep != 54) {
                                if (tutorialStep != 47 && tutorialStep != 56) {
                                    break;
                                }
                                Sprites.drawSprite(Sprites.tutorialIds[1], 16, 110 + bobOffset, 0);
                                GameState.drawSlideScreen(canvas, 9, 8);
                                break;
                            }
                            Sprites.drawSprite(Sprites.tutorialIds[1], 16, 110 + bobOffset, 0);
                            GameState.drawSlideScreen(canvas, 10, 8);
                            break;
                        }
                        Sprites.drawSprite(Sprites.tutorialIds[1], 16, 110 + bobOffset, 0);
                        GameState.drawSlideScreen(canvas, 0, 8);
                        break;
                    case 42:
                    case 51:
                        // On key devices the drill shows the arrow sprites for the direction
                        // expected next, indexed by moveStep; the upper hint needs image 9 to be
                        // loaded.
                        if (!GameState.pointerEnabled) {
                            if (Sprites.images[9] != null) {
                                Sprites.drawSprite(Sprites.tutorialHintIds[moveStep], 16, 80 - Sprites.images[8].getHeight() - Sprites.images[9].getHeight() + bobOffset, 0);
                            }
                            Sprites.drawSprite(Sprites.tutorialIds[moveStep], 16, 80 - Sprites.images[8].getHeight() + bobOffset, 0);
                        }
                        // falls through
                    case 44:
                    case 48:
                    case 53:
                    case 57:
                        // Draws the spark trail from index trailLength - 1 down to 1, stopping at
                        // the first null or -1 point.
                        canvas.setArgbColor(7194847);
                        canvas.setClip(0, 0, 128, 160);
                        trailValid = true;
                        for (int i = trailLength - 1; i > 0 && trailValid; i--) {
                            if (i > 0) {
                                if (sparkTrail[i] != null && sparkTrail[i - 1] != null && sparkTrail[i][0] != -1 && sparkTrail[i - 1][0] != -1) {
                                    canvas.drawLine(sparkTrail[i][0], sparkTrail[i][1], sparkTrail[i - 1][0], sparkTrail[i - 1][1]);
                                    // Each segment gets two extra copies shifted by 1 and 2 px in
                                    // a direction chosen by i % 4, so the line looks jagged.
                                    switch (i % 4) {
                                        case 0:
                                            canvas.drawLine(sparkTrail[i][0] + 1, sparkTrail[i][1], sparkTrail[i - 1][0] + 1, sparkTrail[i - 1][1]);
                                            canvas.drawLine(sparkTrail[i][0] - 2, sparkTrail[i][1], sparkTrail[i - 1][0] - 2, sparkTrail[i - 1][1]);
                                            break;
                                        case 1:
                                            canvas.drawLine(sparkTrail[i][0] - 1, sparkTrail[i][1], sparkTrail[i - 1][0] - 1, sparkTrail[i - 1][1]);
                                            canvas.drawLine(sparkTrail[i][0], sparkTrail[i][1] + 2, sparkTrail[i - 1][0], sparkTrail[i - 1][1] + 2);
                                            break;
                                        case 2:
                                            canvas.drawLine(sparkTrail[i][0], sparkTrail[i][1] + 1, sparkTrail[i - 1][0], sparkTrail[i - 1][1] + 1);
                                            canvas.drawLine(sparkTrail[i][0], sparkTrail[i][1] - 2, sparkTrail[i - 1][0], sparkTrail[i - 1][1] - 2);
                                            break;
                                        case 3:
                                            canvas.drawLine(sparkTrail[i][0], sparkTrail[i][1] - 1, sparkTrail[i - 1][0], sparkTrail[i - 1][1] - 1);
                                            canvas.drawLine(sparkTrail[i][0] + 2, sparkTrail[i][1], sparkTrail[i - 1][0] + 2, sparkTrail[i - 1][1]);
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    trailValid = false;
                                }
                            }
                        }
                        // falls through
                    case 46:
                    case 55:
                        // The free-practice steps show the mode label; the other steps show no
                        // left label.
                        if (tutorialStep != 48 && tutorialStep != 57) {
                            GameState.drawSlideScreen(canvas, -1, 8);
                        } else {
                            GameState.drawSlideScreen(canvas, connectMode ? 10 : 9, 8);
                        }
                        break;
                    case 59:
                        {
                            // The pause dialog lays out its prompt only once per change of text,
                            // and re-centres the panel on y = 80.
                            if (!textBuffer[0].equals(tutorialTexts[5])) {
                                textBuffer[0] = tutorialTexts[5];
                                textLines = FontManager.wrapText(textBuffer, 80, 1);
                                // << binds more loosely than *, so this is the wrapped height
                                // doubled: 10 px lines and 2 wrapped lines give 10 * 3 << 1 = 60,
                                // so panelTop is 50, rows are 15 px and menuTopY is 87.
                                panelHeight = FontManager.displayHeights[0] * (textLines + 1) << 1;
                                // panelTop keeps this value afterwards, since only this branch and
                                // the static initialiser assign it.
                                panelTop = 80 - (panelHeight >> 1);
                                OptionMenu.rowHeight = panelHeight >> 2;
                                OptionMenu.menuTopY = 80 + (OptionMenu.rowHeight >> 1);
                                OptionMenu.itemCount = 2;
                            }
                            canvas.setArgbColor(1066323);
                            // The panel reaches two rows below menuTopY so both options fit inside
                            // it.
                            canvas.fillRoundRect(16, panelTop, panelWidth, OptionMenu.menuTopY + OptionMenu.rowHeight + OptionMenu.rowHeight - panelTop, 15, 15);
                            textTicks = (int) Math.min(9999L, (GameState.lastFrameTime - GameState.pauseOffset) / 50L);
                            FontManager.drawTextLimited(canvas, 1, textBuffer, 16 + (panelWidth >> 1), panelTop + (panelHeight >> 2), panelWidth - 4, FontManager.getLineHeight(1), 1, 2, textTicks++, false);
                            // The highlight bar sits on row 0 or row 1 of the dialog; with text
                            // mode 1 it is half a row tall.
                            int highlightY = OptionMenu.menuTopY + (OptionMenu.focusedItem == 1 ? OptionMenu.rowHeight : 0);
                            int highlightHeight = FontManager.getTextMode() == 1 ? OptionMenu.rowHeight >> 1 : OptionMenu.rowHeight;
                            canvas.setArgbColor(-14155777);
                            canvas.fillRect(16, highlightY - (highlightHeight >> 1), panelWidth, highlightHeight);
                            FontManager.drawText(canvas, OptionMenu.focusedItem == 1 ? 1 : 0, tutorialTexts[7], 64, OptionMenu.menuTopY, 3, -1);
                            FontManager.drawText(canvas, OptionMenu.focusedItem == 0 ? 1 : 0, tutorialTexts[8], 64, OptionMenu.menuTopY + OptionMenu.rowHeight, 3, -1);
                            GameState.drawSlideScreen(canvas, 0, 2);
                            break;
                        }
                    default:
                        break;
                }
                // opening curtains
                canvas.setClip(0, 0, 64 - curtainOffset, 160);
                Background.paintBackground(canvas);
                canvas.setClip(64 + curtainOffset, 0, 128, 160);
                Background.paintBackground(canvas);
                canvas.setClip(0, 0, 128, 160);
                if (curtainOffset < 64) {
                    curtainOffset += 8;
                }
                break;
            case 101:
                Sprites.drawAll(canvas);
                // Level setup only draws the sprite layer and the current button labels.
                GameState.drawSlideScreen(canvas, GameState.leftShown, GameState.lastRightShown);
                return;
            case 102:
            case 103:
                Sprites.drawAll(canvas);
                // Play uses the same layer order as the tutorial, then uses the mode label for the
                // left button.
                if (grid != null) {
                    drawBoard(canvas);
                }
                if (connectMode) {
                    drawHints(canvas);
                }
                drawWires(canvas);
                drawCursorAndHud(canvas);
                canvas.setArgbColor(7194847);
                canvas.setClip(0, 0, 128, 160);
                trailValid = true;
                for (int i = trailLength - 1; i > 0 && trailValid; i--) {
                    if (i > 0) {
                        if (sparkTrail[i] != null && sparkTrail[i - 1] != null && sparkTrail[i][0] != -1 && sparkTrail[i - 1][0] != -1) {
                            canvas.drawLine(sparkTrail[i][0], sparkTrail[i][1], sparkTrail[i - 1][0], sparkTrail[i - 1][1]);
                            switch (i % 4) {
                                case 0:
                                    canvas.drawLine(sparkTrail[i][0] + 1, sparkTrail[i][1], sparkTrail[i - 1][0] + 1, sparkTrail[i - 1][1]);
                                    canvas.drawLine(sparkTrail[i][0] - 2, sparkTrail[i][1], sparkTrail[i - 1][0] - 2, sparkTrail[i - 1][1]);
                                    break;
                                case 1:
                                    canvas.drawLine(sparkTrail[i][0] - 1, sparkTrail[i][1], sparkTrail[i - 1][0] - 1, sparkTrail[i - 1][1]);
                                    canvas.drawLine(sparkTrail[i][0], sparkTrail[i][1] + 2, sparkTrail[i - 1][0], sparkTrail[i - 1][1] + 2);
                                    break;
                                case 2:
                                    canvas.drawLine(sparkTrail[i][0], sparkTrail[i][1] + 1, sparkTrail[i - 1][0], sparkTrail[i - 1][1] + 1);
                                    canvas.drawLine(sparkTrail[i][0], sparkTrail[i][1] - 2, sparkTrail[i - 1][0], sparkTrail[i - 1][1] - 2);
                                    break;
                                case 3:
                                    canvas.drawLine(sparkTrail[i][0], sparkTrail[i][1] - 1, sparkTrail[i - 1][0], sparkTrail[i - 1][1] - 1);
                                    canvas.drawLine(sparkTrail[i][0] + 2, sparkTrail[i][1], sparkTrail[i - 1][0] + 2, sparkTrail[i - 1][1]);
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            trailValid = false;
                        }
                    }
                }
                // Same curtain reveal as in the tutorial: the two background strips shrink until
                // curtainOffset reaches 64.
                canvas.setClip(0, 0, 64 - curtainOffset, 160);
                Background.paintBackground(canvas);
                canvas.setClip(0, 0, 128, 160);
                canvas.setClip(64 + curtainOffset, 0, 128, 160);
                Background.paintBackground(canvas);
                canvas.setClip(0, 0, 128, 160);
                if (curtainOffset < 64) {
                    curtainOffset += 8;
                }
                GameState.drawSlideScreen(canvas, connectMode ? 10 : 9, 8);
                return;
            case 104:
                // While the animation runs the finished board stays visible under it; afterwards
                // the results panel replaces it.
                if (introRunning) {
                    Sprites.drawAll(canvas);
                    canvas.setClip(0, 0, 128, 160);
                    drawBoard(canvas);
                    drawWires(canvas);
                    drawCursorAndHud(canvas);
                    drawIntro(canvas);
                    GameState.drawSlideScreen(canvas, -1, -1);
                    return;
                }
                Background.paintBackground(canvas);
                drawResultPanel(canvas);
                return;
            case 105:
                Background.paintBackground(canvas);
                drawResultPanel(canvas);
                if (resultPage == 0) {
                    // Stars are spaced by the width of one star sprite around x = 64, below the
                    // rating sprite.
                    short starWidth = Sprites.spriteInfo[Sprites.starIds[Sprites.starIndices[2]]][3];
                    int starY = 100 + (Sprites.spriteInfo[Sprites.ratingIds[0]][4] >> 1);
                    // The same thresholds as the stored rating: on a 5 by 5 board the limit is 25
                    // / 5 = 5, so 5 or more empty cells give one starIds[3] star, at most 1 gives
                    // three, and 2 to 4 give two.
                    if (emptyCells >= gridRows * gridCols / 5) {
                        Sprites.drawSprite(Sprites.ratingIds[0], 64, 90, 0);
                        Sprites.drawSprite(Sprites.starIds[3], 64 - starWidth, starY, 0);
                        Sprites.drawSprite(Sprites.starIds[2], 64, starY, 0);
                        Sprites.drawSprite(Sprites.starIds[2], starWidth + 64, starY, 0);
                    } else if (emptyCells <= 1) {
                        Sprites.drawSprite(Sprites.ratingIds[2], 64, 90, 0);
                        Sprites.drawSprite(Sprites.starIds[3], 64 - starWidth, starY, 0);
                        Sprites.drawSprite(Sprites.starIds[3], 64, starY, 0);
                        Sprites.drawSprite(Sprites.starIds[3], starWidth + 64, starY, 0);
                    } else if (emptyCells < gridRows * gridCols / 5 && emptyCells > 1) {
                        Sprites.drawSprite(Sprites.ratingIds[1], 64, 90, 0);
                        Sprites.drawSprite(Sprites.starIds[3], 64 - starWidth, starY, 0);
                        Sprites.drawSprite(Sprites.starIds[3], 64, starY, 0);
                        Sprites.drawSprite(Sprites.starIds[2], starWidth + 64, starY, 0);
                    }
                } else if (resultPage == 1) {
                    OptionMenu.drawMenu(canvas, false);
                }
                GameState.drawSlideScreen(canvas, 0, -1);
                return;
            case 106:
                Background.paintBackground(canvas);
                if (endingPhase == 0) {
                    // chips spiral in towards the centre
                    int radiusX = 64 * spinAngle / 512;
                    int radiusY = 80 * spinAngle / 512;
                    for (int chip = 0; chip < Sprites.chipIds.length; chip++) {
                        // Each chip's angle is its chipOrder slot times 64, plus the shared
                        // spinAngle, so the chips turn together while closing in.
                        int phase = chipOrder[chip] << 6;
                        // Each offset multiplies a radius by a 512-entry table value and shifts
                        // the product right by 16; the y lookup runs 127 steps ahead, close to a
                        // quarter of the cycle.
                        int offsetX = -radiusX * Sprites.sin[(phase + spinAngle) % 512] >> 16;
                        int offsetY = -radiusY * Sprites.sin[(phase + spinAngle + 127) % 512] >> 16;
                        int chipX = 64 - offsetX;
                        int chipY = 80 - offsetY;
                        // Worlds below index 5 use chipIds and the last world uses worldChipIds.
                        if (Background.worldIndex < 5) {
                            Sprites.drawSprite(Sprites.chipIds[chip], chipX, chipY, 0);
                        } else {
                            Sprites.drawSprite(Sprites.worldChipIds[chip], chipX, chipY, 0);
                        }
                    }
                    // From frame 31 the flash grows by 18 per frame over the shrinking spiral.
                    if (endingFrames > 30) {
                        flashRadius += 18;
                        Sprites.drawFlash(canvas, 64, 80, flashRadius);
                    }
                } else if (endingPhase == 1) {
                    // Stage 1 lasts one frame: a white screen, then stage 2.
                    canvas.setClip(0, 0, 128, 160);
                    canvas.setArgbColor(16777215);
                    canvas.fillRect(0, 0, 128, 160);
                    endingPhase = 2;
                } else if (endingPhase == 2) {
                    // Stage 2 draws rotating rays whose angle follows frameCount.
                    Sprites.drawRays(canvas, new int[]{-4915201, -10103082}, 64, 80, 0, 0, 0, 0, 0, 128, 160, GameState.frameCount * 30 / 15);
                    // Pattern 0 sends three stars out along diagonals, while pattern 1 uses two
                    // axes and one diagonal; both move 5 px per frame.
                    if (burstPattern % 4 == 0) {
                        Sprites.drawStar(canvas, 64 - burstX, 80 - burstY, 8, 4, 5, GameState.frameCount * 6,
                                0xff000000 | 66 - (183 + (burstX < 183 ? burstX : 183)) << 16
                                | 16 - (114 + (burstX < 114 ? burstX : 114)) << 8);
                        Sprites.drawStar(canvas, 64 + burstX, 80 - burstY, 8, 4, 5, GameState.frameCount * 6,
                                0xff000000 | 66 - (183 + (burstX < 183 ? burstX : 183)) << 14
                                | 16 - (114 + (burstX < 114 ? burstX : 114)) << 8);
                        Sprites.drawStar(canvas, 64 + burstX, 80 + burstY, 8, 4, 5, GameState.frameCount * 6,
                                0xff000000 | 66 - (183 + (burstX < 183 ? burstX : 183)) << 16
                                | 16 - (114 + (burstX < 114 ? burstX : 114)) << 8);
                        burstX += 5;
                        burstY += 5;
                    } else if (burstPattern % 4 == 1) {
                        Sprites.drawStar(canvas, 64, 80 - burstY, 8, 4, 5, GameState.frameCount * 6,
                                0xff000000 | 66 - (183 + (burstX < 183 ? burstX : 183)) << 16
                                | 16 - (114 + (burstX < 114 ? burstX : 114)) << 8);
                        Sprites.drawStar(canvas, 64 - burstX, 80 + burstY, 8, 4, 5, GameState.frameCount * 6,
                                0xff000000 | 66 - (183 + (burstX < 183 ? burstX : 183)) << 14
                                | 16 - (114 + (burstX < 114 ? burstX : 114)) << 8);
                        Sprites.drawStar(canvas, 64 + burstX, 80, 8, 4, 5, GameState.frameCount * 6,
                                0xff000000 | 66 - (183 + (burstX < 183 ? burstX : 183)) << 16
                                | 16 - (114 + (burstX < 114 ? burstX : 114)) << 8);
                        burstX += 5;
                        burstY += 5;
                    }
                    // burstX passes 80 first, at 85 after 17 frames; both offsets then reset and
                    // burstPattern alternates 0, 1, 0.
                    if (burstX > 80 || burstY > 100) {
                        burstX = 0;
                        burstY = 0;
                        burstPattern = burstPattern % 2 <= 0 ? burstPattern + 1 : 0;
                    }
                    // The chip of the finished world sits in the centre; the last world uses image
                    // 22.
                    if (Background.worldIndex < 5) {
                        Sprites.drawSprite(Sprites.worldChipIds[Background.worldIndex], 64, 80, 0);
                    } else {
                        canvas.drawImageAnchored(Sprites.images[22], 64, 80, 3);
                    }
                    // The flash left over from stage 0 shrinks by 36 per frame.
                    if (flashRadius > 0) {
                        flashRadius -= 36;
                        Sprites.drawFlash(canvas, 64, 80, flashRadius);
                    }
                }
                GameState.drawSlideScreen(canvas, endingPhase > 0 ? 0 : -1, -1);
                return;
            case 107:
                Background.paintBackground(canvas);
                canvas.drawImageAnchored(Sprites.images[31], slideX1, 80, 3);
                canvas.drawImageAnchored(Sprites.images[32], slideX2, 80, 3);
                canvas.drawImageAnchored(Sprites.images[33], slideX3, 80, 3);
                // The credit line is centred on x = 64 and only creditChars characters are shown.
                FontManager.drawText(canvas, 1, GameState.languageStrings[62], 64 - (FontManager.measureText(1, GameState.languageStrings[62]) >> 1), 120, 64, creditChars);
                return;
            case 110:
                // The pause screen reuses the result panel frame with the menu on top.
                Sprites.drawAll(canvas);
                drawResultPanel(canvas);
                OptionMenu.drawMenu(canvas, false);
                GameState.drawSlideScreen(canvas, 0, -1);
                return;
            default:
                break;
        }
    }

    /**
     * Reads every stage in /stgcoords.dat, in world then level order, and returns the one asked
     * for, so the whole file is parsed on each call. Each stage is a width byte, a height byte and
     * then width * height cell bytes. If reading throws, the exception is dropped and any stage
     * not yet read stays null.
     */
    private static byte[][] loadStage(int world, int level) {
        DataInputStream stream = new DataInputStream(new DataInputStream(Circuit.instance.getClass()
                .getResourceAsStream("/stgcoords.dat")));
        // Fixed room for 6 worlds of 20 levels; the loop bounds come from Background.levelStates.
        byte[][][][] stages = new byte[6][20][][];
        try {
            for (int worldIndex = 0; worldIndex < Background.levelStates.length; worldIndex++) {
                for (int levelIndex = 0; levelIndex < Background.levelStates[worldIndex].length; levelIndex++) {
                    byte width = stream.readByte();
                    byte height = stream.readByte();
                    stages[worldIndex][levelIndex] = new byte[height][width];
                    // The outer loop fills the first array index up to width and the inner loop
                    // the second up to height; with the square boards this class expects, the two
                    // bounds are equal.
                    for (int x = 0; x < width; x++) {
                        for (int y = 0; y < height; y++) {
                            stages[worldIndex][levelIndex][x][y] = stream.readByte();
                        }
                    }
                }
            }
            stream.close();
        } catch (IOException ex) {}
        return stages[world][level];
    }

    /**
     * Appends the cursor cell to the selected colour's wire.
     */
    private static void addWireCell() {
        // Writes into the first -1 slot, so cells stay in the order they were laid; with all 60
        // slots used nothing is added. The method needs selectedColor to be 1 or more.
        for (int i = 0; i < wires[selectedColor - 1].length; i++) {
            if (wires[selectedColor - 1][i][0] == -1 && wires[selectedColor - 1][i][1] == -1) {
                wires[selectedColor - 1][i][0] = cursorX;
                wires[selectedColor - 1][i][1] = cursorY;
                return;
            }
        }
    }

    /**
     * Adds a cell to a colour's path (action 0) or trims the path back to a cell (action 1).
     */
    private static void updatePathSlot(int color, int x, int y, int action) {
        // Action 0 writes (x, y) into the first empty slot, skipping it when the previous slot
        // already holds the same cell. Action 1 clears slots from the end backward down to and
        // including the first match, taking one off moveCount for each non-empty slot cleared. If
        // (x, y) is not in the path, every slot is cleared. For example, the path
        // (0,0),(1,0),(2,0) trimmed at (1,0) leaves (0,0) and lowers moveCount by 2.
        switch (action) {
            case 0:
                for (int slot = 0; slot < paths[color - 1][0].length; slot++) {
                    if (slot > 0) {
                        if (paths[color - 1][0][slot] == -1 && paths[color - 1][1][slot] == -1) {
                            if (paths[color - 1][0][slot - 1] == x && paths[color - 1][1][slot - 1] == y) {
                                return;
                            }
                            paths[color - 1][0][slot] = x;
                            paths[color - 1][1][slot] = y;
                            return;
                        }
                    } else if (paths[color - 1][0][slot] == -1 && paths[color - 1][1][slot] == -1) {
                        paths[color - 1][0][slot] = x;
                        paths[color - 1][1][slot] = y;
                        return;
                    }
                }
                return;
            case 1:
                for (int slot = paths[color - 1][0].length - 1; slot >= 0; slot--) {
                    if (slot >= 0) {
                        if (paths[color - 1][0][slot] == x && paths[color - 1][1][slot] == y) {
                            if (paths[color - 1][0][slot] != -1) {
                                moveCount--;
                            }
                            paths[color - 1][0][slot] = -1;
                            paths[color - 1][1][slot] = -1;
                            return;
                        }
                        if (paths[color - 1][0][slot] != -1) {
                            moveCount--;
                        }
                        paths[color - 1][0][slot] = -1;
                        paths[color - 1][1][slot] = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Removes the hint markers (colour * 10 + 1) from the grid.
     */
    private static void clearHints() {
        // Runs only in connect mode, so hint marks stay on the grid while erasing.
        if (connectMode) {
            for (int color = 0; color < completed.length; color++) {
                for (int row = 0; row < grid.length; row++) {
                    for (int col = 0; col < grid[row].length; col++) {
                        // Only hint codes pass: 31 is odd and not a multiple of 5, so it is
                        // cleared, while 32 is even, 35 and 30 are multiples of 5, and 127 is
                        // excluded, so those stay.
                        if (grid[row][col] > 10 && grid[row][col] % 5 != 0 && grid[row][col] % 2 != 0 && grid[row][col] % 10 != 0
                                && grid[row][col] != 127) {
                            grid[row][col] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks the free cells next to the end of the selected path as valid targets.
     */
    private static void markAdjacentTiles() {
        // Works only in connect mode with a colour selected.
        if (connectMode && selectedColor > 0) {
            // The path end is the slot just before the first empty one. For an empty path, slot 0
            // is -1, so the end becomes (-1, -1) and no cell is marked. Only slots up to 47 are
            // tested; otherwise pathEndX/Y keep their old values.
            for (int slot = 0; slot < paths[selectedColor - 1][0].length; slot++) {
                if (slot + 1 < paths[selectedColor - 1][0].length - 1 && paths[selectedColor - 1][0][slot + 1] == -1) {
                    pathEndX = paths[selectedColor - 1][0][slot];
                    pathEndY = paths[selectedColor - 1][1][slot];
                    break;
                }
            }
            // Only the path-end cell triggers marking: each of its neighbours above, below, left
            // and right that holds 0 gets selectedColor * 10 + 1, for example 31 for colour 3.
            // Nodes, wires, obstacles and other hints are left alone.
            for (int row = 0; row < grid.length; row++) {
                for (int col = 0; col < grid[row].length; col++) {
                    if (col > 0 && grid[row][col - 1] == 0 && col == pathEndX && row == pathEndY) {
                        grid[row][col - 1] = (byte) (selectedColor * 10 + 1);
                    }
                    if (col < grid.length - 1 && grid[row][col + 1] == 0 && col == pathEndX && row == pathEndY) {
                        grid[row][col + 1] = (byte) (selectedColor * 10 + 1);
                    }
                    if (row > 0 && grid[row - 1][col] == 0 && col == pathEndX && row == pathEndY) {
                        grid[row - 1][col] = (byte) (selectedColor * 10 + 1);
                    }
                    if (row < grid.length - 1 && grid[row + 1][col] == 0 && col == pathEndX && row == pathEndY) {
                        grid[row + 1][col] = (byte) (selectedColor * 10 + 1);
                    }
                }
            }
            return;
        }
    }

    /**
     * Handles a tap on the cursor cell: extends wires in connect mode, removes them otherwise.
     */
    private static void handleTap() {
        // In connect mode a tap selects a colour, extends its wire or completes it. In erase mode
        // it cuts the wire at the tapped cell. Each branch keeps grid, wires, paths, moveCount and
        // the completed flags in step, and a finished board ends in the level-clear state.
        if (connectMode) {
            // An obstacle is only recorded as the blocked cell.
            if (grid[cursorY][cursorX] == 127) {
                blockedX = cursorX;
                blockedY = cursorY;
                return;
            }
            if (grid[cursorY][cursorX] == 0) {
                selectedColor = -1;
                return;
            }
            // A start node selects its colour. For an unfinished colour, lastX/lastY become the
            // last used path slot from index 1 up, and the hints are rebuilt.
            if (grid[cursorY][cursorX] < 10) {
                selectedColor = grid[cursorY][cursorX];
                if (!completed[grid[cursorY][cursorX] - 1]) {
                    for (int slot = paths[selectedColor - 1][0].length - 1; slot > 0; slot--) {
                        if (paths[selectedColor - 1][0][slot] != -1) {
                            lastX = paths[selectedColor - 1][0][slot];
                            lastY = paths[selectedColor - 1][1][slot];
                            break;
                        }
                    }
                    clearHints();
                    markAdjacentTiles();
                    selectedColor = grid[cursorY][cursorX];
                    int slot = 0;
                    // Scans the wire until it meets the tapped node or an empty slot. Only an
                    // empty slot reached first (the wire does not yet hold this node) lays the
                    // start node as the wire's first cell, so tapping a started node again just
                    // reselects it.
                    while (slot < wires[selectedColor - 1].length && (wires[selectedColor - 1][slot][0] != cursorX || wires[selectedColor - 1][slot][1] != cursorY)) {
                        if (wires[selectedColor - 1][slot][0] != -1 || wires[selectedColor - 1][slot][1] != -1) {
                            slot++;
                            continue;
                        }
                        addWireCell();
                        updatePathSlot(selectedColor, cursorX, cursorY, 0);
                        markAdjacentTiles();
                        moveCount++;
                        addPop(cursorX, cursorY);
                        // In the tutorial, laying the first cell in step 44 or 53 starts the
                        // step's exit delay, and the text reveal restarts.
                        if (tutorialDone == 0) {
                            if (tutorialStep == 53 || tutorialStep == 44) {
                                stepTimer = System.currentTimeMillis();
                            }
                            textTicks = 0;
                            return;
                        }
                        break;
                    }
                    return;
                }
            } else if (grid[cursorY][cursorX] >= 10) {
                // For an unfinished selection, lastX/lastY become the last used path slot,
                // including slot 0.
                if (selectedColor != -1 && !completed[selectedColor - 1]) {
                    for (int slot = paths[selectedColor - 1][0].length - 1; slot >= 0; slot--) {
                        if (slot >= 0 && paths[selectedColor - 1][0][slot] != -1) {
                            lastX = paths[selectedColor - 1][0][slot];
                            lastY = paths[selectedColor - 1][1][slot];
                            break;
                        }
                    }
                }
                if (Math.abs(cursorY - lastY) > 0 || Math.abs(cursorX - lastX) > 0 || Math.abs(cursorY - lastY) == 1 && Math.abs(cursorX - lastX) == 0
                        || Math.abs(cursorY - lastY) == 0 || Math.abs(cursorX - lastX) == 1) {
                    // Tapping any colour's wire cell (colour * 10 + 2) switches the selection to
                    // that colour before the checks below.
                    for (int color = 0; color < completed.length; color++) {
                        if ((color + 1) * 10 + 2 == grid[cursorY][cursorX]) {
                            selectedColor = color + 1;
                        }
                    }
                    // A hint cell of the selected colour becomes a wire cell: it is added to wires
                    // and paths, counted as a move and given a pop, and the hints then move to its
                    // free neighbours.
                    if (grid[cursorY][cursorX] == selectedColor * 10 + 1) {
                        grid[cursorY][cursorX] = (byte) (selectedColor * 10 + 2);
                        addPop(cursorX, cursorY);
                        addWireCell();
                        moveCount++;
                        clearHints();
                        lastX = cursorX;
                        lastY = cursorY;
                        updatePathSlot(selectedColor, cursorX, cursorY, 0);
                        markAdjacentTiles();
                        return;
                    }
                    // Tapping the selected wire's last cell (the next wire slot is empty) makes it
                    // the extension point again and rebuilds the hints; other cells of the wire do
                    // nothing.
                    if (grid[cursorY][cursorX] == selectedColor * 10 + 2) {
                        for (int slot = 0; slot < wires[selectedColor - 1].length; slot++) {
                            if (slot < wires[selectedColor - 1].length - 1 && wires[selectedColor - 1][slot][0] == cursorX && wires[selectedColor - 1][slot][1] == cursorY
                                    && wires[selectedColor - 1][slot + 1][0] == -1 && wires[selectedColor - 1][slot + 1][1] == -1) {
                                for (int color = 0; color < completed.length; color++) {
                                    if ((color + 1) * 10 + 2 == grid[cursorY][cursorX]) {
                                        clearHints();
                                        selectedColor = color + 1;
                                        lastX = cursorX;
                                        lastY = cursorY;
                                        markAdjacentTiles();
                                    }
                                }
                            }
                        }
                        return;
                    }
                    // A finished cell of the selected colour is ignored.
                    if (grid[cursorY][cursorX] != selectedColor * 10 + 5) {
                        // Other cells connect only if the cell is this colour's end node, the
                        // colour is unfinished and the cell is one step up, down, left or right of
                        // lastX/lastY. With last (2,3), the end at (2,4) connects, while one at
                        // (3,4) is recorded as blocked.
                        if (grid[cursorY][cursorX] != selectedColor * 10 || completed[selectedColor - 1] || (Math.abs(cursorY - lastY) != 1 || Math.abs(cursorX - lastX) != 0)
                                && (Math.abs(cursorY - lastY) != 0 || Math.abs(cursorX - lastX) != 1)) {
                            blockedX = cursorX;
                            blockedY = cursorY;
                            return;
                        }
                        // the wire reached the matching end node
                        updatePathSlot(selectedColor, cursorX, cursorY, 0);
                        addPop(cursorX, cursorY);
                        addWireCell();
                        moveCount++;
                        // Every wire cell of the colour is recoded from +2 to +5, which marks it
                        // finished for clearHints, drawBoard and erasing.
                        for (int row = 0; row < grid.length; row++) {
                            for (int col = 0; col < grid[row].length; col++) {
                                if (grid[row][col] == selectedColor * 10 + 2) {
                                    grid[row][col] = (byte) (selectedColor * 10 + 5);
                                }
                            }
                        }
                        completed[selectedColor - 1] = true;
                        completedCount++;
                        clearHints();
                        selectedColor = -1;
                        // The finished end node is left as the blocked marker, and vibrate(500)
                        // signals the connection.
                        blockedX = cursorX;
                        blockedY = cursorY;
                        GameState.vibrate(500);
                        if (tutorialDone == 0 && (tutorialStep == 57 || tutorialStep == 48)) {
                            stepTimer = System.currentTimeMillis();
                        }
                        // When every colour is done, the move record is kept if it is lower or
                        // none was stored.
                        if (completedCount == completed.length) {
                            if (bestMoves[Background.worldIndex][Background.levelIndex] > moveCount || bestMoves[Background.worldIndex][Background.levelIndex] == 0) {
                                bestMoves[Background.worldIndex][Background.levelIndex] = (byte) moveCount;
                            }
                            // emptyCells is counted again for the rating and the results screen.
                            emptyCells = countEmptyCells();
                            // A rating only changes if the level already has one or its
                            // levelStates entry is 1, and it only rises. On a 5 by 5 board the
                            // limit is 5: 5 or more empty cells rate 1, at most 1 rates 3, and 2
                            // to 4 rate 2, each written only if the stored value is not higher.
                            if (Background.levelRatings[Background.worldIndex][Background.levelIndex] > 0 || Background.levelStates[Background.worldIndex][Background.levelIndex] == 1) {
                                if (emptyCells >= gridRows * gridCols / 5) {
                                    if (Background.levelRatings[Background.worldIndex][Background.levelIndex] <= 1) {
                                        Background.levelRatings[Background.worldIndex][Background.levelIndex] = 1;
                                    }
                                } else if (emptyCells <= 1) {
                                    if (Background.levelRatings[Background.worldIndex][Background.levelIndex] <= 3) {
                                        Background.levelRatings[Background.worldIndex][Background.levelIndex] = 3;
                                    }
                                } else if (emptyCells < gridRows * gridCols / 5 && Background.levelRatings[Background.worldIndex][Background.levelIndex] <= 2) {
                                    Background.levelRatings[Background.worldIndex][Background.levelIndex] = 2;
                                }
                            }
                            // A level index below 19 unlocks the next level and saves. After the
                            // last level of a world below index 5, the next world is unlocked
                            // instead.
                            if (Background.levelIndex + 1 < 20) {
                                Background.levelStates[Background.worldIndex][Background.levelIndex + 1] = 1;
                                Loader.accessStore("CIRCUITPLY", 0);
                            } else if (Background.worldIndex < 5) {
                                Background.unlocked[Background.worldIndex + 1] = 1;
                                Background.levelStates[Background.worldIndex][0] = 1;
                            }
                            GameState.requestState(104);
                            return;
                        }
                    }
                }
            }
        } else {
            // Erase mode: the loop stops at once on an obstacle. The tapped value is matched
            // against each colour's wire, finished wire, end node and start node codes; a match
            // selects the colour, and the last three also clear its completed flag. With no match,
            // selectedColor keeps its previous value.
            for (int color = 0; color < completed.length && 127 != grid[cursorY][cursorX]; color++) {
                if ((color + 1) * 10 + 2 == grid[cursorY][cursorX]) {
                    selectedColor = color + 1;
                } else if ((color + 1) * 10 + 5 == grid[cursorY][cursorX]) {
                    selectedColor = color + 1;
                    if (completed[selectedColor - 1]) {
                        completed[selectedColor - 1] = false;
                        completedCount--;
                    }
                    // A finished wire is turned back into an unfinished one so it can be extended
                    // again.
                    for (int row = 0; row < grid.length; row++) {
                        for (int col = 0; col < grid[row].length; col++) {
                            if (grid[row][col] == selectedColor * 10 + 5) {
                                grid[row][col] = (byte) (selectedColor * 10 + 2);
                            }
                        }
                    }
                } else if ((color + 1) * 10 == grid[cursorY][cursorX]) {
                    selectedColor = color + 1;
                    if (completed[selectedColor - 1]) {
                        completed[selectedColor - 1] = false;
                        completedCount--;
                    }
                    for (int row = 0; row < grid.length; row++) {
                        for (int col = 0; col < grid[row].length; col++) {
                            if (grid[row][col] == selectedColor * 10 + 5) {
                                grid[row][col] = (byte) (selectedColor * 10 + 2);
                            }
                        }
                    }
                } else if (color + 1 == grid[cursorY][cursorX]) {
                    selectedColor = color + 1;
                    if (completed[selectedColor - 1]) {
                        completed[selectedColor - 1] = false;
                        completedCount--;
                    }
                }
            }
            if (selectedColor > 0) {
                // cut the wire from the tapped cell onwards
                for (int slot = 0; slot < wires[selectedColor - 1].length; slot++) {
                    if (wires[selectedColor - 1][slot][0] == cursorX && wires[selectedColor - 1][slot][1] == cursorY) {
                        for (int rest = slot; rest < wires[selectedColor - 1].length; rest++) {
                            if (wires[selectedColor - 1][rest][0] != -1 && wires[selectedColor - 1][rest][1] != -1 && (grid[wires[selectedColor - 1][rest][1]][wires[selectedColor - 1][rest][0]]
                                    == selectedColor * 10 + 2 || grid[wires[selectedColor - 1][rest][1]][wires[selectedColor - 1][rest][0]] == selectedColor * 10 + 5
                                    || grid[wires[selectedColor - 1][rest][1]][wires[selectedColor - 1][rest][0]] == selectedColor * 10
                                    || grid[wires[selectedColor - 1][rest][1]][wires[selectedColor - 1][rest][0]] == selectedColor)) {
                                if (grid[wires[selectedColor - 1][rest][1]][wires[selectedColor - 1][rest][0]] == selectedColor * 10 + 2
                                        || grid[wires[selectedColor - 1][rest][1]][wires[selectedColor - 1][rest][0]] == selectedColor * 10 + 5) {
                                    grid[wires[selectedColor - 1][rest][1]][wires[selectedColor - 1][rest][0]] = 0;
                                }
                                wires[selectedColor - 1][rest][0] = -1;
                                wires[selectedColor - 1][rest][1] = -1;
                                // Cutting in step 46 or 55 starts the tutorial step's exit delay.
                                if (tutorialDone == 0 && (tutorialStep == 55 || tutorialStep == 46)) {
                                    stepTimer = System.currentTimeMillis();
                                }
                                if (rest > 0) {
                                    lastX = wires[selectedColor - 1][rest - 1][0];
                                    lastY = wires[selectedColor - 1][rest - 1][1];
                                }
                            }
                        }
                    }
                }
                // The path record is trimmed to match, unless the tap hit this colour's end node
                // or a hint cell; action 1 clears back to and including the tapped cell.
                if (grid[cursorY][cursorX] != selectedColor * 10 && grid[cursorY][cursorX] != selectedColor * 10 + 1) {
                    updatePathSlot(selectedColor, cursorX, cursorY, 1);
                }
                // If the tapped cell is now empty or is a start node, the selection is dropped.
                if (grid[cursorY][cursorX] < 10 && grid[cursorY][cursorX] != -1) {
                    selectedColor = -1;
                }
                // Starts the erase cursor's flash from the current frame.
                cursorFlashing = true;
                flashStart = GameState.frameCount;
            }
        }
    }

    /**
     * Counts the grid cells not covered by any wire.
     */
    private static int countEmptyCells() {
        // Counts cells holding 0. Hints are cleared first so that hint-marked cells count as
        // empty, and they are re-marked afterwards so the grid is left as it was.
        int count = 0;
        clearHints();
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                if (grid[row][col] == 0) {
                    count++;
                }
            }
        }
        markAdjacentTiles();
        return count;
    }

    /**
     * Draws the completion icons, the nodes, the obstacles and the board sockets.
     */
    private static void drawBoard(CanvasPainter canvas) {
        // Cell centres are walked from (cellWidth, cellHeight), the same origin as cellPositions.
        drawX = cellWidth;
        drawY = cellHeight;
        // Image 10 is a strip of nine icons; iconsLeft right-aligns one icon per colour to end at
        // x = 120.
        int iconHeight = Sprites.images[10].getHeight();
        int iconWidth = Sprites.images[10].getWidth() / 9;
        int iconsLeft = 120 - iconWidth * colorCount;
        for (int color = 0; color < completed.length; color++) {
            // Each icon is clipped to its own slot. An unfinished colour shows strip frame 0; a
            // finished one shifts the strip so frame index + 1 shows, for example frame 3 for
            // colour index 2.
            canvas.setClip(iconsLeft + iconWidth * color, 0, iconWidth, iconHeight);
            if (completed[color]) {
                canvas.drawImageAnchored(Sprites.images[10], iconsLeft - iconWidth, 0, 0);
            } else {
                canvas.drawImageAnchored(Sprites.images[10], iconsLeft + iconWidth * color, 0, 0);
            }
        }
        canvas.setClip(0, 0, 128, 160);
        // Start nodes pulse from nodeSize up by (frameCount >> 1) % (nodeSize / 3) px; with
        // nodeSize 16 the size steps through 16-20, changing every two frames.
        pulseSize = nodeSize + (GameState.frameCount >> 1) % (nodeSize / 3);
        for (int row = 0; row < grid.length; row++) {
            for (int col = 0; col < grid[row].length; col++) {
                switch (grid[row][col]) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        {
                            int color = grid[row][col] - 1;
                            // Start nodes are drawn as circles; finished colours flash between
                            // bright and base colour on alternate frames.
                            canvas.setArgbColor(GameState.frameCount % 2 == 0 && completed[color] ? brightColors[color] : colors[color]);
                            canvas.fillRoundRect(drawX - (pulseSize >> 1), drawY - (pulseSize >> 1), pulseSize, pulseSize, pulseSize, pulseSize);
                            // During connect practice a pointer sprite bobs over each start node.
                            if (tutorialDone == 0 && (tutorialStep == 44 || tutorialStep == 53)) {
                                Sprites.drawSprite(Sprites.tutorialIds[1], drawX, drawY - (Sprites.images[8].getWidth() >> 2) - 10 + bobOffset, 0);
                            }
                            break;
                        }
                    case 10:
                    case 20:
                    case 30:
                    case 40:
                    case 50:
                    case 60:
                    case 70:
                    case 80:
                        {
                            int color = grid[row][col] / 10 - 1;
                            canvas.setArgbColor(GameState.frameCount % 2 == 0 && completed[color] ? brightColors[color] : colors[color]);
                            canvas.fillRoundRect(drawX - (nodeSize >> 1), drawY - (nodeSize >> 1), nodeSize, nodeSize, nodeSize, nodeSize);
                            break;
                        }
                    case 127:
                        // Obstacles pick one of three block sprites by (row + col) % 3, which
                        // varies their look.
                        Sprites.drawSprite(Sprites.blockIds[(row + col) % 3], drawX, drawY, 0);
                        break;
                    default:
                        break;
                }
                // The socket sprite is drawn over every non-obstacle cell after its node. Wire,
                // hint and empty cells get only the socket here.
                if (grid[row][col] != 127) {
                    Sprites.drawSprite(Sprites.pieceIds[0], drawX, drawY, 0);
                }
                drawX += cellWidth;
            }
            drawX = cellWidth;
            drawY += cellHeight;
        }
    }

    /**
     * Draws the cursor, the level label and the score meter.
     */
    private static void drawCursorAndHud(CanvasPainter canvas) {
        // Only the cursor cell draws; drawX is still advanced for skipped cells so the centres
        // stay aligned.
        drawX = cellWidth;
        drawY = cellHeight;
        for (int row = 0; row < grid.length; row++) {
            int col = 0;
            while (col < grid[row].length) {
                if (cursorX != col || cursorY != row) {
                    drawX += cellWidth;
                    col++;
                    continue;
                }
                // Connect mode uses image 2. After a cut, erase mode shows cursorIds[1] for 5
                // frames and cursorIds[2] for 5 more, then returns to cursorIds[0] and ends the
                // flash.
                if (connectMode) {
                    canvas.drawImageAnchored(Sprites.images[2], drawX + (Sprites.spriteInfo[Sprites.pieceIds[0]][2] >> 1), drawY + (Sprites.spriteInfo[Sprites.pieceIds[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
                } else if (!cursorFlashing) {
                    Sprites.drawSprite(Sprites.cursorIds[0], drawX + (Sprites.spriteInfo[Sprites.pieceIds[0]][2] >> 1), drawY + (Sprites.spriteInfo[Sprites.pieceIds[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
                } else if (GameState.frameCount - flashStart < 5) {
                    Sprites.drawSprite(Sprites.cursorIds[1], drawX + (Sprites.spriteInfo[Sprites.pieceIds[0]][2] >> 1), drawY + (Sprites.spriteInfo[Sprites.pieceIds[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
                } else if (GameState.frameCount - flashStart >= 5 && GameState.frameCount - flashStart < 10) {
                    Sprites.drawSprite(Sprites.cursorIds[2], drawX + (Sprites.spriteInfo[Sprites.pieceIds[0]][2] >> 1), drawY + (Sprites.spriteInfo[Sprites.pieceIds[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
                } else {
                    cursorFlashing = false;
                    flashStart = 0;
                    Sprites.drawSprite(Sprites.cursorIds[0], drawX + (Sprites.spriteInfo[Sprites.pieceIds[0]][2] >> 1), drawY + (Sprites.spriteInfo[Sprites.pieceIds[0]][2] >> 1) - Sprites.images[2].getHeight(), 0);
                }
                break;
            }
            drawX = cellWidth;
            drawY += cellHeight;
        }
        // The level label sits on image 28 at the bottom of the screen.
        canvas.drawImageAnchored(Sprites.images[28], 76, 160, 33);
        int labelY = 160 - Sprites.images[28].getHalfHeight() - (Sprites.images[28].getHalfHeight() >> 2);
        // The label is the first character of language string 63, the world number, a slash, the
        // second character and the level number; world index 0 and level index 2 give the two
        // characters followed by 1 and 3.
        FontManager.drawText(canvas, 0,
                new StringBuffer().append(GameState.languageStrings[63].substring(0, 1)).append(Background.worldIndex + 1).append("/")
                .append(GameState.languageStrings[63].substring(1, 2)).append(Background.levelIndex + 1).toString(), 76, labelY, 1, -1);
        // The meter draws only in states 101 and above, so the tutorial has none.
        if (GameState.state >= 101) {
            // Empty cells are recounted every frame; 0 gives level 3 and fewer than a fifth gives
            // level 2. When rows * cols / 5 is 0, every count falls in the first branch.
            if ((emptyCells = countEmptyCells()) >= gridRows * gridCols / 5) {
                if (meterLevel != 1) {
                    meterBlink = 0;
                    prevMeterLevel = meterLevel;
                    meterLevel = 1;
                    needleTarget = 320;
                }
                // For 20 frames after a change, frames where meterBlink % 4 is 2 or 3 show the
                // other sprite; in this branch that happens only when the level fell from 2 or 3.
                if (meterBlink < 20 && meterBlink % 4 >= 2 && prevMeterLevel > meterLevel) {
                    Sprites.drawSprite(Sprites.meterIds[1], Sprites.spriteInfo[15][3], 160, 0);
                } else {
                    Sprites.drawSprite(Sprites.meterIds[0], Sprites.spriteInfo[15][3], 160, 0);
                }
                meterBlink++;
            } else if (emptyCells == 0) {
                Sprites.drawSprite(Sprites.meterIds[2], Sprites.spriteInfo[15][3], 160, 0);
                if (meterLevel != 3) {
                    meterBlink = 0;
                    prevMeterLevel = meterLevel;
                    meterLevel = 3;
                    needleTarget = 128;
                }
                if (meterBlink < 20 && meterBlink % 4 >= 2 && prevMeterLevel < meterLevel) {
                    Sprites.drawSprite(Sprites.meterIds[1], Sprites.spriteInfo[15][3], 160, 0);
                } else {
                    Sprites.drawSprite(Sprites.meterIds[2], Sprites.spriteInfo[15][3], 160, 0);
                }
                meterBlink++;
            } else if (emptyCells <= gridRows * gridCols / 5) {
                if (meterLevel != 2) {
                    meterBlink = 0;
                    prevMeterLevel = meterLevel;
                    meterLevel = 2;
                    needleTarget = 224;
                }
                if (meterBlink < 20 && meterBlink % 4 >= 2) {
                    if (prevMeterLevel < meterLevel) {
                        Sprites.drawSprite(Sprites.meterIds[0], Sprites.spriteInfo[15][3], 160, 0);
                    } else {
                        Sprites.drawSprite(Sprites.meterIds[2], Sprites.spriteInfo[15][3], 160, 0);
                    }
                } else {
                    Sprites.drawSprite(Sprites.meterIds[1], Sprites.spriteInfo[15][3], 160, 0);
                }
                meterBlink++;
            }
            // The needle steps 5 toward the target and never stops: from 320 toward 128 it reaches
            // 130, then alternates between 125 and 130.
            if (needleAngle < needleTarget) {
                needleAngle += 5;
            } else {
                needleAngle -= 5;
            }
            // The needle length is half of image 28's height; the second lookup is 127 steps ahead
            // for the other axis.
            int needleDx = Sprites.images[28].getHalfHeight() * Sprites.sin[needleAngle] >> 16;
            int needleDy = Sprites.images[28].getHalfHeight() * Sprites.sin[needleAngle + 127] >> 16;
            int meterX = Sprites.spriteInfo[15][3] + (Sprites.spriteInfo[48][3] >> 1);
            int meterY = 160 - (Sprites.spriteInfo[Sprites.meterIds[0]][4] >> 2) - 1;
            canvas.setRGB(255, 0, 0);
            // Thin triangle with its tip at the needle end and its base a quarter-length across
            // the meter centre.
            canvas.fillTriangle(meterX + (needleDy >> 2), meterY - (needleDx >> 2), meterX + needleDx, meterY + needleDy, meterX - (needleDy >> 2), meterY + (needleDx >> 2));
        }
    }

    /**
     * Plays the level-clear animation over the finished board each drawn frame: the banner grows,
     * lightning and a flash fill the screen, then the logo animates. It also ends the animation
     * once 120 frames or 5000 ms have passed, which updateScene turns into the results state.
     */
    public static void drawIntro(CanvasPainter canvas) {
        if (introPhase == 0 || introPhase == 3 && phaseFrames > 20) {
            // Java evaluates the left operand first, so each frame w becomes w1 = w + w / 2 + 1
            // and then w1 + w1 / 2 + 1. From 0 the widths go 2, 7, 17, 40, 92, 209, so the banner
            // fills in six frames.
            introWidth = (introWidth += (introWidth >> 1) + 1) + ((introWidth >> 1) + 1);
        }
        if (introFrames <= 120 && System.currentTimeMillis() - introStartTime <= 5000L) {
            introFrames++;
            phaseFrames++;
        } else {
            introRunning = false;
        }
        // The banner width is capped at the screen width, 128, when phase 0 ends.
        if (introPhase == 0 && introWidth >= 128) {
            introPhase++;
            introWidth = 128;
        }
        canvas.setArgbColor(-15710893);
        if (introPhase == 0) {
            canvas.fillRect(0, 80 - (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 1), introWidth, Sprites.spriteInfo[Sprites.bannerIds[0]][4]);
        } else {
            canvas.fillRect(0, 80 - (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 1), 128, Sprites.spriteInfo[Sprites.bannerIds[0]][4]);
        }
        // Phase 1 draws lightning from two opposite corners to the centre, switching between the
        // two diagonals when phaseFrames % 20 crosses 10.
        if (introPhase == 1) {
            sparkEnd[0] += sparkDrift;
            sparkColor = GameState.randomBelow(10) < 2 ? -12796429 : -1;
            if (phaseFrames % 20 > 10) {
                Sprites.drawLightning(canvas, 0, 0, 64, 80, sparkWidth >> 1, 4, sparkColor);
                Sprites.drawLightning(canvas, 128, 160, 64, 80, sparkWidth >> 1, 4, sparkColor);
            } else {
                Sprites.drawLightning(canvas, 128, 0, 64, 80, sparkWidth >> 1, 4, sparkColor);
                Sprites.drawLightning(canvas, 0, 160, 64, 80, sparkWidth >> 1, 4, sparkColor);
            }
        }
        if (introPhase == 1) {
            // The flash grows by 18 per frame; from 0 it takes eight frames to reach 144, then one
            // tinted full-screen frame starts phase 2.
            if (flashRadius < 128) {
                flashRadius += 18;
                Sprites.drawFlash(canvas, 64, 80, flashRadius);
                return;
            }
            canvas.setArgbColor(-1426063361);
            canvas.fillRect(0, 0, 128, 160);
            canvas.resetAlpha(255);
            introPhase = 2;
            phaseFrames = 0;
            return;
        }
        if (introPhase == 2) {
            // Phase 2 shrinks the flash by 36 per frame, so from 144 it is gone in four frames.
            if (flashRadius > 0) {
                flashRadius -= 36;
                Sprites.drawFlash(canvas, 64, 80, flashRadius);
            }
            sparkEnd[0] += sparkDrift;
            sparkColor = GameState.randomBelow(10) < 2 ? -12796429 : -1;
            // The side lightning runs from the banner ends to the screen sides; sparkSide 1, 2, 3
            // or 5 swaps which end goes to which side.
            if (sparkSide != 1 && sparkSide != 2 && sparkSide != 3 && sparkSide != 5) {
                Sprites.drawLightning(canvas, 64 + (Sprites.spriteInfo[Sprites.bannerIds[0]][3] >> 1) - 10, 80 - (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 2), 128,
                        80 - (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 2), sparkWidth >> 1, 4, sparkColor);
                Sprites.drawLightning(canvas, 64 - (Sprites.spriteInfo[Sprites.bannerIds[0]][3] >> 1) + 10, 80 + (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 2), 0,
                        80 + (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 2), sparkWidth >> 1, 4, sparkColor);
            } else {
                Sprites.drawLightning(canvas, 64 - (Sprites.spriteInfo[Sprites.bannerIds[0]][3] >> 1) + 10, 80 - (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 2), 0,
                        80 - (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 2), sparkWidth >> 1, 4, sparkColor);
                Sprites.drawLightning(canvas, 64 + (Sprites.spriteInfo[Sprites.bannerIds[0]][3] >> 1) - 10, 80 + (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 2), 128,
                        80 + (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 2), sparkWidth >> 1, 4, sparkColor);
            }
            // The logo advances two frames per phase frame, so phaseFrames 5 shows logoFrames[10],
            // and the last frame is held from frame 10 on.
            int frame = Math.min(logoFrames.length - 1, phaseFrames * 30 / 15);
            Sprites.drawSprite(logoFrames[frame], 64, 80, 0);
            Sprites.drawAll(canvas, true);
        }
    }

    /**
     * Outlines the cells next to the selected path end where the wire can continue.
     */
    private static void drawHints(CanvasPainter canvas) {
        // Only in connect mode (the caller checks), for an unfinished selected colour, and not in
        // the tutorial steps that show other markers.
        if (selectedColor > 0 && tutorialStep != 44 && tutorialStep != 53 && tutorialStep != 45 && tutorialStep != 54 && !completed[selectedColor - 1]) {
            drawX = cellWidth;
            drawY = cellHeight;
            if (selectedColor > 0) {
                canvas.setArgbColor(GameState.frameCount % 2 == 0 ? brightColors[selectedColor - 1] : colors[selectedColor - 1]);
                // Checks the four neighbours of the cursor cell, not of the path end, and outlines
                // those holding the selected colour's hint code; outlines therefore show only
                // while the cursor is next to the wire end.
                if (cursorX > 0 && grid[cursorY][cursorX - 1] == selectedColor * 10 + 1) {
                    canvas.drawRect((cursorX - 1) * cellWidth + drawX - (nodeSize >> 1), cursorY * cellHeight + drawY - (nodeSize >> 1), nodeSize, nodeSize);
                }
                if (cursorX < grid.length - 1 && grid[cursorY][cursorX + 1] == selectedColor * 10 + 1) {
                    canvas.drawRect((cursorX + 1) * cellWidth + drawX - (nodeSize >> 1), cursorY * cellHeight + drawY - (nodeSize >> 1), nodeSize, nodeSize);
                }
                if (cursorY > 0 && grid[cursorY - 1][cursorX] == selectedColor * 10 + 1) {
                    canvas.drawRect(cursorX * cellWidth + drawX - (nodeSize >> 1), (cursorY - 1) * cellHeight + drawY - (nodeSize >> 1), nodeSize, nodeSize);
                }
                if (cursorY < grid.length - 1 && grid[cursorY + 1][cursorX] == selectedColor * 10 + 1) {
                    canvas.drawRect(cursorX * cellWidth + drawX - (nodeSize >> 1), (cursorY + 1) * cellHeight + drawY - (nodeSize >> 1), nodeSize, nodeSize);
                }
            }
        }
    }

    /**
     * Draws the wire segments, their joints and the pop effects.
     */
    private static void drawWires(CanvasPainter canvas) {
        if (selectedColor > 0) {
            canvas.setArgbColor(colors[selectedColor - 1]);
        }
        for (int color = 0; color < wires.length; color++) {
            for (int slot = 0; slot < wires[color].length; slot++) {
                // For each pair of consecutive used slots, a band twice wireWidth thick is drawn
                // in the flash colour, then a wireWidth band in the base colour on top. A -1
                // previous slot never matches, since its row is -1.
                if (wires[color][slot][0] != -1 && slot > 0) {
                    canvas.setArgbColor(0);
                    // Step to the right: the bands start at the previous cell's centre minus half
                    // the wire width and run cellWidth to the right at the row's centre height.
                    if (wires[color][slot - 1][0] < wires[color][slot][0] && wires[color][slot - 1][1] == wires[color][slot][1]) {
                        canvas.setArgbColor(GameState.frameCount % 2 == 0 && completed[color] ? brightColors[color] : colors[color]);
                        canvas.fillRect(cellPositions[wires[color][slot][1]][wires[color][slot][0] - 1][0] - (wireWidth >> 1),
                                cellPositions[wires[color][slot][1]][wires[color][slot][0]][1] - wireWidth, cellWidth, wireWidth << 1);
                        canvas.setArgbColor(colors[color]);
                        canvas.fillRect(cellPositions[wires[color][slot][1]][wires[color][slot][0] - 1][0] - (wireWidth >> 1),
                                cellPositions[wires[color][slot][1]][wires[color][slot][0]][1] - (wireWidth >> 1), cellWidth, wireWidth);
                    }
                    // Step to the left: the bands start at the current cell, the leftmost of the
                    // two.
                    if (wires[color][slot - 1][0] > wires[color][slot][0] && wires[color][slot - 1][1] == wires[color][slot][1]) {
                        canvas.setArgbColor(GameState.frameCount % 2 == 0 && completed[color] ? brightColors[color] : colors[color]);
                        canvas.fillRect(cellPositions[wires[color][slot][1]][wires[color][slot][0]][0] - (wireWidth >> 1),
                                cellPositions[wires[color][slot][1]][wires[color][slot][0]][1] - wireWidth, cellWidth, wireWidth << 1);
                        canvas.setArgbColor(colors[color]);
                        canvas.fillRect(cellPositions[wires[color][slot][1]][wires[color][slot][0]][0] - (wireWidth >> 1),
                                cellPositions[wires[color][slot][1]][wires[color][slot][0]][1] - (wireWidth >> 1), cellWidth, wireWidth);
                    }
                    // Step downward: a vertical band starts half a wire width below the previous
                    // row's centre and runs cellHeight down.
                    if (wires[color][slot - 1][0] == wires[color][slot][0] && wires[color][slot - 1][1] < wires[color][slot][1]) {
                        canvas.setArgbColor(GameState.frameCount % 2 == 0 && completed[color] ? brightColors[color] : colors[color]);
                        canvas.fillRect(cellPositions[wires[color][slot][1]][wires[color][slot][0]][0] - wireWidth,
                                cellPositions[wires[color][slot][1] - 1][wires[color][slot][0]][1] + (wireWidth >> 1), wireWidth << 1, cellHeight);
                        canvas.setArgbColor(colors[color]);
                        canvas.fillRect(cellPositions[wires[color][slot][1]][wires[color][slot][0]][0] - (wireWidth >> 1),
                                cellPositions[wires[color][slot][1] - 1][wires[color][slot][0]][1] + (wireWidth >> 1), wireWidth, cellHeight);
                    }
                    // Step upward: the vertical band starts just below the current, higher cell's
                    // centre.
                    if (wires[color][slot - 1][0] == wires[color][slot][0] && wires[color][slot - 1][1] > wires[color][slot][1]) {
                        canvas.setArgbColor(GameState.frameCount % 2 == 0 && completed[color] ? brightColors[color] : colors[color]);
                        canvas.fillRect(cellPositions[wires[color][slot][1]][wires[color][slot][0]][0] - wireWidth,
                                cellPositions[wires[color][slot][1]][wires[color][slot][0]][1] + (wireWidth >> 1), wireWidth << 1, cellHeight);
                        canvas.setArgbColor(colors[color]);
                        canvas.fillRect(cellPositions[wires[color][slot][1]][wires[color][slot][0]][0] - (wireWidth >> 1),
                                cellPositions[wires[color][slot][1]][wires[color][slot][0]][1] + (wireWidth >> 1), wireWidth, cellHeight);
                    }
                }
            }
        }
        // Second pass: a joint sprite is drawn on every used wire cell, over all the segments.
        for (int color = 0; color < wires.length; color++) {
            for (int slot = 0; slot < wires[color].length; slot++) {
                if (wires[color][slot][0] != -1) {
                    Sprites.drawSprite(Sprites.pieceIds[1], cellPositions[wires[color][slot][1]][wires[color][slot][0]][0], cellPositions[wires[color][slot][1]][wires[color][slot][0]][1], 0);
                    // During erase practice a pointer sprite bobs over each wire cell.
                    if (tutorialDone == 0 && (tutorialStep == 46 || tutorialStep == 55)) {
                        Sprites.drawSprite(Sprites.tutorialIds[1], cellPositions[wires[color][slot][1]][wires[color][slot][0]][0],
                                cellPositions[wires[color][slot][1]][wires[color][slot][0]][1] - (Sprites.images[8].getWidth() >> 2) - 10 + bobOffset, 0);
                    }
                    if (slot > 0) {
                        if (wires[color][slot - 1][0] < wires[color][slot][0] && wires[color][slot - 1][1] == wires[color][slot][1]) {
                            Sprites.drawSprite(Sprites.pieceIds[1], cellPositions[wires[color][slot][1]][wires[color][slot][0]][0],
                                    cellPositions[wires[color][slot][1]][wires[color][slot][0]][1], 0);
                        }
                        if (wires[color][slot - 1][0] > wires[color][slot][0] && wires[color][slot - 1][1] == wires[color][slot][1]) {
                            Sprites.drawSprite(Sprites.pieceIds[1], cellPositions[wires[color][slot][1]][wires[color][slot][0]][0],
                                    cellPositions[wires[color][slot][1]][wires[color][slot][0]][1], 0);
                        }
                        if (wires[color][slot - 1][0] == wires[color][slot][0] && wires[color][slot - 1][1] < wires[color][slot][1]) {
                            Sprites.drawSprite(Sprites.pieceIds[1], cellPositions[wires[color][slot][1]][wires[color][slot][0]][0],
                                    cellPositions[wires[color][slot][1]][wires[color][slot][0]][1], 0);
                        }
                        if (wires[color][slot - 1][0] == wires[color][slot][0] && wires[color][slot - 1][1] > wires[color][slot][1]) {
                            Sprites.drawSprite(Sprites.pieceIds[1], cellPositions[wires[color][slot][1]][wires[color][slot][0]][0],
                                    cellPositions[wires[color][slot][1]][wires[color][slot][0]][1], 0);
                        }
                    }
                }
            }
        }
        // Each active pop shows sprite 18 plus its frame value at its cell and advances two
        // counter steps; it ends once the counter reaches 20.
        for (int pop = 0; pop < popActive.length; pop++) {
            if (popActive[pop]) {
                byte frame = popFrames[popEffects[pop][2]];
                popEffects[pop][2] += 2;
                Sprites.drawSprite(frame + 18, cellPositions[popEffects[pop][1]][popEffects[pop][0]][0], cellPositions[popEffects[pop][1]][popEffects[pop][0]][1], 0);
                if (popEffects[pop][2] >= popFrames.length) {
                    popActive[pop] = false;
                }
            }
        }
    }

    /**
     * Builds the current state's menu from a table of language-string ids: the tutorial copies
     * strings into tutorialTexts, the level-end and ending states pass the rows to
     * OptionMenu.setupMenu, and the pause state builds a filtered list first.
     */
    private static void showMenuItems(byte[][] items) {
        switch (GameState.state) {
            case 40:
                menuItems = items;
                // Emptying the buffer forces drawScene to lay out the first tutorial text again.
                textBuffer[0] = "";
                for (int i = 0; i < items.length; i++) {
                    tutorialTexts[i] = GameState.languageStrings[items[i][0]];
                }
                break;
            case 105:
            case 106:
                {
                    int length = items.length;
                    menuItems = items;
                    // Rows share the height among the items plus two spare rows: three items give
                    // 160 / 5 = 32 px.
                    int rowHeight = 160 / (length + 2);
                    OptionMenu.setupMenu(GameState.languageStrings, menuItems, null, menuTitles[GameState.state - 100], (short) 64, (short) 80, 0, length, 3, GameState.FONT_LARGE, 0, rowHeight);
                    return;
                }
            case 110:
                {
                    // The pause menu has a resume row, a vibration row only if supported, and a
                    // quit row.
                    int count = 0;
                    count++;
                    if (GameState.vibrationSupported) {
                        count++;
                    }
                    count++;
                    menuItems = new byte[count][];
                    byte[] optionLabels = new byte[count];
                    int index = 0;
                    optionLabels[0] = pauseOptionLabels[0];
                    menuItems[0] = items[0];
                    index++;
                    if (GameState.vibrationSupported) {
                        optionLabels[1] = pauseOptionLabels[2];
                        menuItems[1] = items[2];
                        index++;
                    }
                    optionLabels[index] = pauseOptionLabels[3];
                    menuItems[index] = items[3];
                    index++;
                    // Three spare rows: two items give 160 / 5 = 32 px rows, and three give 160 /
                    // 6 = 26 px.
                    int rowHeight = 160 / (index + 3);
                    OptionMenu.setupMenu(GameState.languageStrings, menuItems, optionLabels, (byte) -1, (short) 64, (short) 80, 0, index, 3, GameState.FONT_LARGE, 0, rowHeight);
                    // Option values cycle, so the vibration row wraps between its two settings.
                    OptionMenu.cyclesOptions = true;
                    if (GameState.vibrationSupported) {
                        // Option 0 means vibration on, matching how updateScene reads
                        // selectedOptions[1].
                        OptionMenu.setSelectedOption(1, GameState.vibrationEnabled ? 0 : 1);
                        return;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Spawns a new random spark from a screen edge once the previous one has expired.
     */
    public static void updateSparks() {
        // Once the random delay since the last spark has passed, picks a new 1500-2500 ms delay
        // and an edge, aims the spark near the banner and spawns it with a random width and
        // lifetime.
        long now;
        if ((now = System.currentTimeMillis()) - lastSparkTime > sparkDelay) {
            lastSparkTime = now;
            sparkDelay = GameState.randomRange(1500, 2500);
            // Frame parity adds 3, so the edges are split between the upper-half branches 0-2 and
            // the lower-half branches 3-5.
            if ((sparkSide = GameState.randomBelow(3) + GameState.frameCount % 2 * 3) == 0) {
                sparkStart[0] = 4 + GameState.randomBelow(60);
                sparkStart[1] = 0;
                // random.nextInt() % q can be negative, so the end lands up to q - 1 px either
                // side of x = 64, with q a quarter of the banner width.
                sparkEnd[0] = 64 + GameState.random.nextInt() % (Sprites.spriteInfo[Sprites.bannerIds[0]][3] >> 2);
                sparkEnd[1] = 80 - (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 2);
            } else if (sparkSide == 1) {
                sparkStart[0] = 0;
                sparkStart[1] = 5 + GameState.randomBelow(75);
                sparkEnd[0] = 64 + GameState.random.nextInt() % (Sprites.spriteInfo[Sprites.bannerIds[0]][3] >> 2);
                sparkEnd[1] = 80 - (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 1);
            } else if (sparkSide == 2) {
                sparkStart[0] = 128;
                sparkStart[1] = 5 + GameState.randomBelow(75);
                sparkEnd[0] = 64 + GameState.random.nextInt() % (Sprites.spriteInfo[Sprites.bannerIds[0]][3] >> 2);
                sparkEnd[1] = 80 - (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 1);
            } else if (sparkSide == 3) {
                sparkStart[0] = 0;
                sparkStart[1] = 85 + GameState.randomBelow(75);
                sparkEnd[0] = 64 + GameState.random.nextInt() % (Sprites.spriteInfo[Sprites.bannerIds[0]][3] >> 2);
                sparkEnd[1] = 80 + (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 1);
            } else if (sparkSide == 4) {
                sparkStart[0] = 4 + GameState.randomBelow(60);
                sparkStart[1] = 160;
                sparkEnd[0] = 64 + GameState.random.nextInt() % (Sprites.spriteInfo[Sprites.bannerIds[0]][3] >> 2);
                sparkEnd[1] = 80 + (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 1);
            } else if (sparkSide == 5) {
                sparkStart[0] = 128;
                sparkStart[1] = 85 + GameState.randomBelow(75);
                sparkEnd[0] = 64 + GameState.random.nextInt() % (Sprites.spriteInfo[Sprites.bannerIds[0]][3] >> 2);
                sparkEnd[1] = 80 + (Sprites.spriteInfo[Sprites.bannerIds[0]][4] >> 1);
            }
            // Drift is negated when the end is right of centre, so the spark leans toward the
            // middle.
            sparkDrift = GameState.randomBelow(2);
            if (sparkEnd[0] > 64) {
                sparkDrift = -sparkDrift;
            }
            sparkWidth = GameState.randomRange(4, 6);
            Sprites.spawnSpark(sparkStart[0], sparkStart[1], sparkEnd[0], sparkEnd[1], sparkDrift, 0, sparkWidth, true, GameState.randomRange(1500, 3000));
        }
    }

    /**
     * Draws the shared result and pause panel: a filled body, the banner or the menu highlight
     * depending on page and state, the frame image 25 and two lightning bolts across its top edge.
     */
    private static void drawResultPanel(CanvasPainter canvas) {
        canvas.setArgbColor(2023911);
        // The body fill is inset 8 px at the sides, 20 px at the top and 10 px at the bottom of
        // the frame image, so the frame covers its edges.
        canvas.fillRect(64 - (Sprites.images[25].getWidth() >> 1) + 8, 80 - (Sprites.images[25].getHeight() >> 1) + 20, Sprites.images[25].getWidth() - 16,
                Sprites.images[25].getHeight() - 20 - 10);
        // Results page 0 shows the cleared level's number and a second line; the menu page and the
        // pause state show a highlight instead.
        if (resultPage != 1 && GameState.state != 110) {
            if (resultPage == 0) {
                canvas.setArgbColor(1066323);
                canvas.fillRect(16, 48, 96, 20);
                FontManager.drawText(canvas, GameState.FONT_LARGE, new StringBuffer().append("").append(GameState.languageStrings[15]).append(" ").append(Background.levelIndex + 1).toString(),
                        64, 55, 65, -1);
                FontManager.drawText(canvas, GameState.FONT_LARGE, GameState.languageStrings[16], 64, 65, 65, -1);
            }
        } else {
            canvas.setArgbColor(-15710893);
            // The highlight is half a row tall and centred on the focused row's y position.
            for (int item = 0; item < OptionMenu.itemCount; item++) {
                if (item == OptionMenu.focusedItem) {
                    canvas.fillRect(64 - (Sprites.images[25].getWidth() >> 1) + 8, OptionMenu.menuTopY + item * OptionMenu.rowHeight - (OptionMenu.rowHeight >> 2), Sprites.images[25].getWidth() - 16, OptionMenu.rowHeight >> 1);
                }
            }
        }
        canvas.drawImageAnchored(Sprites.images[25], 64, 80, 3);
        // Two bolts along the top edge, drawn in opposite directions; each takes the alternate
        // colour when randomBelow(10) is below 2.
        Sprites.drawLightning(canvas, 64 - Sprites.images[25].getHalfWidth() + 8, 80 - Sprites.images[25].getHalfHeight() + 5, 64 + Sprites.images[25].getHalfWidth() - 8, 80 - Sprites.images[25].getHalfHeight() + 5, 1, 4,
                GameState.randomBelow(10) < 2 ? -12796429 : -1);
        Sprites.drawLightning(canvas, 64 + Sprites.images[25].getHalfWidth() - 8, 80 - Sprites.images[25].getHalfHeight() + 5, 64 - Sprites.images[25].getHalfWidth() + 8, 80 - Sprites.images[25].getHalfHeight() + 5, 1, 4,
                GameState.randomBelow(10) < 2 ? -12796429 : -1);
    }

    /**
     * Starts a pop animation on a cell in the first free effect slot.
     */
    private static void addPop(int x, int y) {
        // Uses the first free of the eight slots; if all are busy, the pop is dropped.
        for (int pop = 0; pop < popActive.length; pop++) {
            if (!popActive[pop]) {
                popEffects[pop][0] = x;
                popEffects[pop][1] = y;
                popEffects[pop][2] = 0;
                popActive[pop] = true;
                return;
            }
        }
    }
}
