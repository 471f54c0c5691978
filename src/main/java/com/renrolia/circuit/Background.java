/*
 * Runs the front-end screens numbered 6 to 13 in GameState.state: a main menu, options, language
 * choice, a label screen, paged text, an exit prompt, a world list and a level list. enterState
 * prepares a screen by loading sprites, building OptionMenu rows through setRows and setting
 * layout values. After that, updateState is called each tick to read keys and request the next
 * state, and paintState draws the same state. All state is static and shared with GameState,
 * OptionMenu, Sprites and FontManager, so enterState must run before the other two methods use
 * rows, currentKeys, pageLayout, animator or the column positions. levelStates, levelRatings and
 * unlocked hold per-world progress for 6 worlds of 20 levels each, and updateLevelTotals
 * summarises it into starTotals and maxStars.
 */
package com.renrolia.circuit;

import unnamed.CanvasPainter;

public final class Background {
	/**
	 * Cleared when state 9 is left with the back key or button.
	 */
	private static boolean started = false;
	/**
	 * Guards maxStars so each world's maximum is added up on the first call to updateLevelTotals
	 * only.
	 */
	private static boolean initialized = false;
	/**
	 * Only slot 0 is touched: paintWorldList counts it up once per paint until it reaches
	 * levelStates.length (6), then holds it there.
	 */
	private static int[] durations = new int[30];
	/**
	 * Per world, per level. 1 is the only value that lets updateState start a level or count a
	 * world's last level as finished. Any positive value marks the level as done when its list
	 * item is built.
	 */
	public static byte[][] levelStates = new byte[6][20];
	/**
	 * A world can be opened from the world list only when its entry is 1. Entering state 12 always
	 * sets world 0 to 1.
	 */
	public static byte[] unlocked = new byte[6];
	/**
	 * Set to the chosen level just before state 101 is requested. updateLevelTotals also reads it.
	 */
	public static int levelIndex = 0;
	public static int worldIndex = 0;

	/**
	 * Prepares newState before it becomes current. Coming from a state below 6 or from 40 upward,
	 * it first rebuilds the sprite set and requests a load.
	 */
	static void enterState(int newState) {
		if ((GameState.previousState < 6) || (GameState.previousState >= 40)) {
			GameState.state = newState;
			Sprites.clearSprites();
			Sprites.addSprite(1);
			Sprites.addSprite(7);
			Sprites.addSprite(6);
			Sprites.addSprite(12);
			Sprites.addSprite(13);
			Sprites.addSprite(14);
			Sprites.addSprite(15);
			Sprites.addSprite(16);
			Sprites.addSprite(18);
			Sprites.addSprite(19);
			Sprites.addSprite(6);
			Sprites.loadRequested(true);
		}
		switch (newState) {
		case 6:
			setRows(menuRows, menuKeys);
			break;
		case 7:
			setRows(optionRows, optionKeys);
			break;
		case 8:
			setRows(languageRows, null);
			break;
		case 10:

			// Resets the page and the reveal clock: revealedChars counts from pauseOffset.
			pagePos = 0;
			GameState.pauseOffset = GameState.lastFrameTime;

			// Pointer devices get the five-page layoutB, others the seven-page layoutA.
			pageLayout = GameState.pointerEnabled ? layoutB : layoutA;
			pageCount = pageLayout.length;
			String[] pageText = new String[pageLayout[pagePos].length];

			for (int i = 0; i < pageLayout[pagePos].length; i++) {
				pageText[i] = GameState.languageStrings[pageLayout[pagePos][i]];
			}
			// Wraps the first page at 120 pixels in font 1. pageWrapped stops updateState from
			// wrapping it again.
			FontManager.lineCount = FontManager.wrapText(pageText, 120, 1);
			pageWrapped = true;
			break;
		case 11:
			setRows(exitRows, null);
			break;
		case 12:
			// A null animator makes state 13 build a fresh level list.
			animator = null;
			// timer 80 places the map and list off screen. Phase 0 then slides them in.
			timer = 80;
			phase = 0;
			unlocked[0] = 1;
			levelStates[0][0] = 1;
			updateLevelTotals();
			setRows(emptyRows, emptyBytes);

			// Lays out the four world-list columns (lock, name, star, score) across
			// Layout.bounds[2], using widths of the widest expected content.
			int lockWidth = Sprites.spriteInfo[Sprites.markIds[0]][3];
			int nameWidth = FontManager.measureText(0, new StringBuffer().append(GameState.languageStrings[13]).append(" 0").toString());
			int starWidth = Sprites.spriteInfo[Sprites.markIds[2]][3];
			int scoreWidth = FontManager.measureText(0, "00:00");
			// spare width shared out between the four columns
			int spare = (Layout.bounds[2] - (lockWidth + nameWidth + starWidth + scoreWidth)) / 5;
			// Lock and score get 1.5 spares, name and star get 0.5 spares, with half a spare of
			// margin on each side. Example: width 120 and widths 10+40+10+30 give spare 6, then
			// columns 19, 43, 13 and 39, and lockX = menuCenterX + 9 + 3.
			int lockColumn = lockWidth + (spare + (spare >> 1));
			int nameColumn = nameWidth + (spare - (spare >> 1));
			int starColumn = starWidth + (spare - (spare >> 1));
			int scoreColumn = scoreWidth + (spare + (spare >> 1));
			// menuCenterX is the panel's left edge, set by setRows just above. The X values are
			// column centres.
			lockX = OptionMenu.menuCenterX + (lockColumn >> 1) + (spare >> 1);
			nameX = OptionMenu.menuCenterX + lockColumn + (nameColumn >> 1) + (spare >> 1);
			starX = OptionMenu.menuCenterX + lockColumn + nameColumn + starColumn + (spare >> 1);
			scoreX = OptionMenu.menuCenterX + lockColumn + nameColumn + starColumn + (scoreColumn >> 1) + (spare >> 1);
			// starX is recomputed from the star column's right edge, minus half of the star
			// sprite's spriteInfo[5].
			starX = OptionMenu.menuCenterX + lockColumn + nameColumn + starColumn - (Sprites.spriteInfo[Sprites.markIds[2]][5] >> 1) + (spare >> 1);
			break;
		case 13:
			// The box starts 64 pixels to the right, and the corner sprites start pushed out by
			// their own width and height. subPhase 0 brings both in.
			boxSlideX = 64;
			offsetX = startX;
			offsetY = startY;
			subPhase = 0;
			subTimer = 0;
			// The whole condition holds only when GameState.state is already 13.
			if ((GameState.state != 12) && (GameState.state == 13)) {
				baseX = 64;
				baseY = 80;
				rightX = 0;
				rightY = 0;
				cornerX = 128;
				cornerY = 160;
			}

			// The list area is the frame sprite's size, less 8 pixels across and 25 down.
			int listWidth = Sprites.spriteInfo[0][3] - 8;
			int listHeight = Sprites.spriteInfo[0][4] - 20 - 5;
			int boxX = baseX - Sprites.spriteInfo[Sprites.spriteIndex[0]][5] + 4;
			int boxY = baseY - Sprites.spriteInfo[Sprites.spriteIndex[0]][6] + 10;
			// The list is built only while animator is null. Entering state 12 and leaving for
			// state 101 both clear it.
			if (animator == null) {
				animator = new Animator(boxX, boxY, listWidth, listHeight, 1, 0);

				int labelIndex = 15;
				// fall back to the shorter label when the long one does not fit
				if (listWidth - (FontManager.measureText(0,
						new StringBuffer().append(GameState.languageStrings[15]).append(" 100").toString())
						+ Sprites.spriteInfo[Sprites.markIds[2]][3] * 3
						+ Sprites.spriteInfo[Sprites.markIds[0]][3]) < 6) {
					labelIndex = 61;
				}
				// Adds one item per level: done flag, "label n" with n counted from 1, and the
				// level's rating.
				for (int level = 0; level < 20; level++) {
					boolean currentDone = false;
					if (levelStates[worldIndex][level] > 0) {
						currentDone = true;
					}
					animator.addItem(currentDone,
							new StringBuffer().append(GameState.languageStrings[labelIndex]).append(" ").append(level + 1).toString(),
							levelRatings[worldIndex][level]);
				}
			}
			// This adds to the current row height. Entering state 12 resets rowHeight to
			// Layout.bounds[3] / 7.
			OptionMenu.rowHeight += Sprites.spriteInfo[4][4] >> 1;

			// The white box starts at 90% of the frame sprite. Example: 100×80 gives 90×72.
			// subPhase 2 shrinks curWidth and curHeight from here.
			boxWidth = Sprites.spriteInfo[Sprites.spriteIndex[0]][3] * 90 / 100;
			boxHeight = Sprites.spriteInfo[Sprites.spriteIndex[0]][4] * 90 / 100;
			curWidth = boxWidth;
			curHeight = boxHeight;
			break;
		default:
			break;
		}
		GameState.state = newState;
	}

	/**
	 * Builds OptionMenu rows for the screen in GameState.state. Each row is an array of string
	 * indices, and currentKeys holds the state number that each row's selection requests.
	 */
	static void setRows(byte[][] rowOptions, byte[] keys) {
		int n;
		int rowCount = rowOptions.length;
		int i;
		switch (GameState.state) {
		case 2:
		case 8:
			// Only the first half of languageNames are labels; the second half serves as titles
			// (see titleIndex). n languages times the width of image 13 decides the shape.
			// Example: 4 languages and a 40-pixel image give 160 > 140, so there is one row of 4
			// options to cycle through; otherwise there are n rows of one option each.
			int space = (n = GameState.languageNames.length >> 1) * Sprites.images[13].getWidth();
			if (space > 140) {
				rows = new byte[1][n];
				for (i = 0; i < rows[0].length; i++) {
					rows[0][i] = (byte) i;
				}
			} else {
				rows = new byte[n][1];
				for (i = 0; i < rows.length; i++) {
					rows[i][0] = (byte) i;
				}
			}
			OptionMenu.setupMenu(GameState.languageNames, rows, null,
					titles[GameState.state], (short) 64,
					(short) 80, 0, rows.length, 3, 0,
					GameState.FONT_LARGE, OptionMenu.lastFocus);
			// In single-row mode the current language is preselected as an option and shown in the
			// title. Otherwise the focus moves to its row.
			if (OptionMenu.itemCount == 1) {
				OptionMenu.selectedOptions[0] = (byte) GameState.lastSelection;
				OptionMenu.titleIndex = (byte) ((GameState.languageNames.length >> 1) + GameState.lastSelection);
				OptionMenu.cyclesOptions = true;
			} else {
				OptionMenu.focusedItem = GameState.lastSelection;
				OptionMenu.cyclesOptions = false;
			}
			break;
		case 6:
			rowCount = rowOptions.length;

			// Without vibration and with at most one language file, the options screen would have
			// no rows, so row 1 is dropped.
			if ((!GameState.vibrationSupported) && (GameState.languageFiles.length <= 1)) {
				rowCount--;
			}
			rows = new byte[rowCount][];
			currentKeys = new byte[rowCount];
			int rowIdx = 0;

			rows[0] = rowOptions[0];
			currentKeys[0] = keys[0];
			rowIdx++;
			if ((GameState.vibrationSupported) || (GameState.languageFiles.length > 1)) {
				rows[1] = rowOptions[1];
				currentKeys[1] = keys[1];
				rowIdx++;
			}
			// Rows 3 and 2 are placed in swapped order. Each key is copied alongside its row, so a
			// selection still requests the matching state.
			rows[rowIdx] = rowOptions[3];
			currentKeys[rowIdx] = keys[3];
			rowIdx++;
			rows[rowIdx] = rowOptions[2];
			currentKeys[rowIdx] = keys[2];
			rowIdx++;
			rows[rowIdx] = rowOptions[4];
			currentKeys[rowIdx] = keys[4];
			rowIdx++;
			OptionMenu.setupMenu(GameState.languageStrings, rows, null,
					titles[GameState.state], (short) 64,
					(short) 80, lastMenuFocus, rowIdx, 3, 0,
					GameState.FONT_LARGE, OptionMenu.lastFocus);
			OptionMenu.cyclesOptions = true;
			break;
		case 7:
			int optionCount = 0;
			if (GameState.vibrationSupported) {
				optionCount++;
			}
			if (GameState.languageFiles.length > 1) {
				optionCount++;
			}
			// Only rows that apply are built: vibration when supported, and language when more
			// than one file exists. Example: vibration with one language gives a single row.
			rows = new byte[optionCount][];
			currentKeys = new byte[optionCount];
			byte[] prefixes = new byte[optionCount];

			int row = 0;
			if (GameState.vibrationSupported) {
				prefixes[0] = optionPrefixes[1];
				rows[0] = rowOptions[1];
				currentKeys[0] = keys[1];
				row++;
			}
			if (GameState.languageFiles.length > 1) {
				// -1 here means the language row gets no prefix string.
				prefixes[row] = -1;
				rows[row] = rowOptions[2];
				currentKeys[row] = keys[2];
				row++;
			}
			OptionMenu.setupMenu(GameState.languageStrings,
					rows, prefixes, titles[GameState.state],
					(short) 64, (short) 80, 0, row, 3, 0,
					GameState.FONT_LARGE, OptionMenu.lastFocus);
			OptionMenu.cyclesOptions = true;
			int languageRow = 0;
			if (GameState.vibrationSupported) {
				// Option 0 of the vibration row means on, matching updateState.
				OptionMenu.setSelectedOption(0, GameState.vibrationEnabled ? 0 : 1);
				languageRow++;
			}
			// Coming back from the language screen keeps focus on the language row.
			if (GameState.previousState == 8) {
				OptionMenu.focusedItem = languageRow;
			}
			break;
		case 11:
			rowCount = rowOptions.length;
			rows = rowOptions;
			// Focus starts on row 1, the row that returns to state 6. Row 0 quits.
			OptionMenu.setupMenu(GameState.languageStrings, rows, null,
					titles[GameState.state], (short) 64,
					(short) 80, 1, rowCount, 3, 0,
					GameState.FONT_LARGE, OptionMenu.lastFocus);
			OptionMenu.cyclesOptions = true;
			break;
		case 12:
			// The world list bypasses setupMenu and sets OptionMenu fields directly: one
			// single-option row per world, with the highlight restored to the last world used.
			OptionMenu.focusedItem = worldIndex;

			rows = new byte[6][1];
			OptionMenu.itemOptions = rows;
			OptionMenu.scrollOffset = 0;
			OptionMenu.selectionMade = false;
			OptionMenu.focusChanged = false;
			OptionMenu.optionChanged = false;
			OptionMenu.tickCount = 0;

			OptionMenu.itemCount = 6;

			OptionMenu.itemCount = levelStates.length;

			// These values must match the panel rectangle that paintWorldList draws around image
			// 16.
			OptionMenu.rowHeight = Layout.bounds[3] / 7;

			OptionMenu.menuTopY = 160 - Sprites.images[16].getHeight() + Layout.bounds[1]
					+ FontManager.displayHeights[0];
			OptionMenu.menuCenterX = 64 - Sprites.images[16].getHalfWidth() + Layout.bounds[0];
			break;
		default:
			rows = rowOptions;
			// A null keys array leaves the previous currentKeys in place.
			if (keys != null) {
				currentKeys = keys;
			}
			OptionMenu.setupMenu(GameState.languageStrings, rows, null,
					titles[GameState.state], (short) 64,
					(short) 80, 0, rowCount, 3, 0, GameState.FONT_LARGE, OptionMenu.lastFocus);
			OptionMenu.cyclesOptions = true;
			break;
		}
	}

	/**
	 * Draws the current screen. Background first, then content, then GameState.drawSlideScreen
	 * last, so it lies over everything else.
	 */
	static void paintState(CanvasPainter g) {
		switch (GameState.state) {
		case 6:
			paintBackground(g);
			if (Sprites.images[14] != null) {
				g.drawImageAnchored(Sprites.images[14], 0, 160, 32);
			}
			Sprites.drawAll(g, true);
			OptionMenu.drawMenu(g, true);
			GameState.drawSlideScreen(g, 0, -1);
			break;
		case 7:
		case 8:
			paintBackground(g);
			Sprites.drawAll(g, true);
			OptionMenu.drawMenu(g, true);
			GameState.drawSlideScreen(g, 0, 2);
			break;
		case 9:
			paintBackground(g);
			int lineHeight = FontManager.getLineHeight(0);
			// Centres the block of labels vertically around y 80.
			int lineY = 80 - (lineHeight * Layout.labels.length >> 1);
			for (int i = 0; i < Layout.labels.length; i++) {
				FontManager.drawText(g, 1, Layout.labels[i], 64, lineY, 3, -1);
				lineY += lineHeight;
			}
			GameState.drawSlideScreen(g, -1, 2);
			return;
		case 10:
			// The counter width places the page arrows on either side of the "n / m" text.
			int counterWidth = FontManager.measureText(1,
					new StringBuffer().append(pagePos + 1).append(" / ").append(pageCount).toString());
			int textHeight = FontManager.getLineHeight(1);
			paintBackground(g);

			// Only revealedChars characters of the wrapped page are drawn, so the text types
			// itself out over time.
			FontManager.drawWrappedText(g, 1, GameState.languageStrings,
					pageLayout[pagePos], 64, 80, 120,
					FontManager.getLineHeight(1), 65, 2, revealedChars, false);
			pageWrapped = true;

			FontManager.drawText(g, 1,
					new StringBuffer().append(pagePos + 1).append(" / ").append(pageCount).toString(), 64,
					160 - textHeight, 3, -1);

			g.setArgbColor(-5647148);
			// The arrows show on 3 of every 7 frames, and only when an earlier or later page
			// exists.
			if ((pagePos > 0) && (GameState.frameCount % 7 > 3)) {
				g.fillTriangle(64 - counterWidth - (textHeight >> 1), 160 - textHeight,
						64 - counterWidth, 160 - textHeight - (textHeight >> 1), 64 - counterWidth,
						160 - (textHeight >> 1));
			}
			if ((pagePos < pageLayout.length - 1) && (GameState.frameCount % 7 > 3)) {
				g.fillTriangle(64 + counterWidth, 160 - textHeight - (textHeight >> 1),
						64 + counterWidth + (textHeight >> 1), 160 - textHeight, 64 + counterWidth,
						160 - (textHeight >> 1));
			}
			g.setClip(0, 0, 128, 160);
			GameState.drawSlideScreen(g, 4, 2);
			return;
		case 11:
			paintBackground(g);
			Sprites.drawAll(g, true);
			OptionMenu.drawMenu(g, true);
			GameState.drawSlideScreen(g, 0, 2);
			return;
		case 12:
			paintBackground(g);
			if ((phase == 2) && (nextState == 6) && (Sprites.images[14] != null)) {
				g.drawImageAnchored(Sprites.images[14], 0, 160, 32);
			}
			// The map moves up and the list moves down by timer, so both slide in as timer falls
			// to 0 and out as it grows.
			paintWorldMap(g, -timer);
			paintWorldList(g, timer);
			int leftOffset = Sprites.spriteInfo[Sprites.spriteIndex[0]][4];
			// The left and right button sprites switch frames while their button is held.
			Sprites.drawSprite(7 + (GameState.leftButtonDown ? 0 : 1), 2, GameState.panelBaseline - leftOffset + timer, 0);
			Sprites.drawSprite(7 + (GameState.rightButtonDown ? 2 : 3), 128 - Sprites.spriteInfo[7][3] - 2, GameState.panelBaseline - leftOffset + timer, 0);
			GameState.drawSlideScreen(g, -1, -1);
			return;
		case 13:
			int rayAngle;

			// rayAngle is stateFrames × 4, so the background is repainted only during the first 4
			// frames and throughout subPhase 2.
			if (((rayAngle = (GameState.stateFrames << 1) * 30 / 15) < 16) || (subPhase == 2)) {
				paintBackground(g);
			}
			if ((subPhase == 0) || (subPhase == 1)) {
				Sprites.drawRays(g, new int[] { -2302943, -3947746 }, 64, 80, 0, 16, 16, 0, 0, 128, 160, rayAngle);
			} else if (subTimer < 7) {
				// Over 7 ticks the rays lose steps and blend toward a fixed colour. Example:
				// subTimer 3 gives 16 - 48/7 = 10 steps and blend 768/7 = 109 of 256.
				int gradientSteps = 16 - 16 * subTimer / 7;
				int blend = (subTimer << 8) / 7;
				Sprites.drawRays(g, new int[] {
						CanvasPainter.blendColors(-2302943, 1724265, blend),
						CanvasPainter.blendColors(-3947746, 1724265, blend) }, 64, 80, 0, 16, 16, 0, 0, 128, 160, gradientSteps);
			}
			Sprites.drawSprite(Sprites.spriteIndex[0], baseX + boxSlideX, baseY, 0);
			Sprites.drawSprite(Sprites.spriteIndex[1], 0 - offsetX, 0 - offsetY, 0);
			if (subPhase == 1) {
				animator.draw(g, 0);
			} else if ((subPhase == 2) && (subTimer < 7)) {
				// The collapsing box fades in over its first 3 ticks, then stays white. It is
				// centred on the frame sprite using curWidth × curHeight.
				if (subTimer < 3) {
					g.fadeColor(-7798785, -1, (subTimer << 8) / 3);
				} else {
					g.setArgbColor(-1);
				}
				g.fillRect(baseX - Sprites.spriteInfo[Sprites.spriteIndex[0]][5] + (Sprites.spriteInfo[Sprites.spriteIndex[0]][3] >> 1)
						- (curWidth >> 1), baseY - Sprites.spriteInfo[Sprites.spriteIndex[0]][6] + (Sprites.spriteInfo[Sprites.spriteIndex[0]][4] >> 1)
						- (curHeight >> 1), curWidth, curHeight);
			}
			Sprites.drawSprite(Sprites.spriteIndex[2], 0 - offsetX, 0 - offsetY, 0);
			Sprites.drawSprite(Sprites.spriteIndex[3], cornerX + offsetX, cornerY + offsetY, 0);
			Sprites.drawSprite(Sprites.spriteIndex[4], cornerX + offsetX, cornerY + offsetY, 0);
			GameState.drawSlideScreen(g, 0, 2);
			break;
		default:
			break;
		}
	}

	/**
	 * Advances the current screen by one tick. Key checks consume their key, so the order of
	 * checks decides which handler gets a press.
	 */
	static void updateState() {
		switch (GameState.state) {
		case 6:
			OptionMenu.updateMenu();
			// Rows whose key is -1 do not change state. lastMenuFocus restores this row the next
			// time the menu is built.
			if ((OptionMenu.selectionMade) && (currentKeys[OptionMenu.focusedItem] != -1)) {
				lastMenuFocus = OptionMenu.focusedItem;

				GameState.requestState(currentKeys[OptionMenu.focusedItem]);
			}
			break;
		case 7:
			if ((GameState.consumeKey((byte) 6, true)) || (GameState.isButtonTapped(1))) {
				GameState.requestState(6);
			} else {
				OptionMenu.updateMenu();
				if (OptionMenu.selectionMade) {
					if (currentKeys[OptionMenu.focusedItem] != -1) {
						GameState.requestState(currentKeys[OptionMenu.focusedItem]);
					}
				} else if (OptionMenu.optionChanged) {
					int languageRow = 0;
					if (GameState.vibrationSupported) {
						if (OptionMenu.focusedItem == 0) {
							// Option 0 means on. Turning vibration on gives a 150 ms pulse, and
							// the change is passed to Loader.accessStore on the CIRCUITSYS store.
							GameState.vibrationEnabled = OptionMenu.selectedOptions[0] == 0;
							if (GameState.vibrationEnabled)
								GameState.vibrate(150);
							Loader.accessStore("CIRCUITSYS", 0);
						}
						languageRow++;
					}
					if (OptionMenu.focusedItem == languageRow) {
						if (OptionMenu.optionAdvanced) {
							// Cycles through the languages and wraps at both ends. Example with 3
							// files: 2 moves forward to 0, and 0 moves back to 2.
							GameState.lastSelection = (GameState.lastSelection + 1) % GameState.languageFiles.length;
							OptionMenu.optionAdvanced = false;
						} else if (OptionMenu.optionWentBack) {
							GameState.lastSelection = (GameState.lastSelection > 0)
									? GameState.lastSelection - 1
									: GameState.languageFiles.length - 1;
							OptionMenu.optionWentBack = false;
						}
					}
				}
			}
			break;
		case 8:
			if ((GameState.consumeKey((byte) 6, true)) || (GameState.isButtonTapped(1))) {
				GameState.requestState(7);
			} else {
				// A confirm key or button 0 applies the language at once. Otherwise the menu runs,
				// and a selection applies it. Both paths load the strings, store, and return to
				// state 7.
				if ((!GameState.consumeKey((byte) 5, true))
						&& (!GameState.consumeKey((byte) 4, true))
						&& (!GameState.isButtonTapped(0))) {
					OptionMenu.updateMenu();
					if ((OptionMenu.itemCount == 1) && ((OptionMenu.optionChanged) || (OptionMenu.selectionMade))) {
						// In single-row mode the title follows the option currently shown.
						OptionMenu.titleIndex = (byte) ((GameState.languageNames.length >> 1) + OptionMenu.selectedOptions[0]);

						OptionMenu.titleShown = false;
					}
					if (OptionMenu.selectionMade) {
						if (OptionMenu.itemCount == 1) {
							GameState.lastSelection = languageRows[OptionMenu.selectedOptions[0]][0];
						} else {
							GameState.lastSelection = languageRows[OptionMenu.focusedItem][0];
						}
						Loader.loadStrings(GameState.languageFiles[GameState.lastSelection], 0, GameState.languageStrings);
						Loader.accessStore("CIRCUITSYS", 0);

						GameState.requestState(7);
					}
				} else {
					if (OptionMenu.itemCount == 1) {
						GameState.lastSelection = languageRows[OptionMenu.selectedOptions[0]][0];
					} else {
						GameState.lastSelection = languageRows[OptionMenu.focusedItem][0];
					}
					Loader.loadStrings(GameState.languageFiles[GameState.lastSelection], 0, GameState.languageStrings);
					Loader.accessStore("CIRCUITSYS", 0);

					GameState.requestState(7);
				}
			}
			break;
		case 9:
			if ((GameState.consumeKey((byte) 6, true)) || (GameState.isButtonTapped(1))) {
				started = false;
				GameState.requestState(6);
			}
			break;
		case 10:
			if ((GameState.consumeKey((byte) 6, true)) || (GameState.isButtonTapped(1))) {
				GameState.requestState(6);
			}
			if ((GameState.consumeKey((byte) 5, true)) || (GameState.consumeKey((byte) 4, true))
					|| (GameState.consumeKey((byte) 15, true)) || (GameState.isButtonTapped(0))) {
				// While text is still appearing, moving pauseOffset 9999 ms back makes this tick's
				// revealedChars 9999/50 = 199. Once the page is complete, confirm turns the page,
				// or on the last page returns to the previous state.
				if (revealedChars < FontManager.totalWrapChars) {
					// show the whole page at once
					GameState.pauseOffset = (GameState.lastFrameTime - 9999L);
				} else if (pagePos + 1 < pageLayout.length) {
					pagePos += 1;
					pageWrapped = false;
					GameState.pauseOffset = GameState.lastFrameTime;
				} else {
					GameState.requestState(GameState.previousState);
				}
			}
			// Keys 2 and 14 turn back a page, and keys 3 and 16 turn forward. Each turn restarts
			// the reveal and marks the page for rewrapping below.
			if (((GameState.consumeKey((byte) 2, true)) || (GameState.consumeKey((byte) 14, true)))
					&& (pagePos > 0)) {
				pagePos -= 1;
				pageWrapped = false;
				GameState.pauseOffset = GameState.lastFrameTime;
			}
			if (((GameState.consumeKey((byte) 3, true)) || (GameState.consumeKey((byte) 16, true)))
					&& (pagePos + 1 < pageLayout.length)) {
				pagePos += 1;
				pageWrapped = false;
				GameState.pauseOffset = GameState.lastFrameTime;
			}
			if (!pageWrapped) {
				String[] pageText = new String[pageLayout[pagePos].length];
				for (int i = 0; i < pageLayout[pagePos].length; i++) {
					pageText[i] = GameState.languageStrings[pageLayout[pagePos][i]];
				}
				FontManager.lineCount = FontManager.wrapText(pageText, 120, 1);
				pageWrapped = true;
			}
			// One character appears per 50 ms, for example 20 per second, capped at 9999.
			revealedChars = (int) Math.min(9999L, (GameState.lastFrameTime - GameState.pauseOffset) / 50L);
			break;
		case 11:
			if ((GameState.consumeKey((byte) 6, true)) || (GameState.isButtonTapped(1))) {
				GameState.requestState(6);
			}
			OptionMenu.updateMenu();
			if (OptionMenu.selectionMade) {
				if (OptionMenu.focusedItem == 0) {
					GameState.quitting = true;
				} else if (OptionMenu.focusedItem == 1) {
					GameState.requestState(6);
				}
			}
			break;
		case 12:
			// From 80, two steps per tick give 80→59→44, then 32→23, 17→12, 8→5, 3→2, 1→0. The
			// list settles in 6 ticks.
			if (phase == 0) {
				// slide the world list in
				timer -= (timer >> 2) + 1;
				timer -= (timer >> 2) + 1;
				if (timer <= 0) {
					timer = 0;
					phase = 1;
				}
			} else if (phase == 1) {
				OptionMenu.updateMenu();
				if (OptionMenu.selectionMade) {
					// Selecting a locked world does nothing. Clearing selectionMade keeps the pick
					// from repeating on later ticks.
					if (unlocked[OptionMenu.focusedItem] == 1) {
						worldIndex = OptionMenu.focusedItem;
						nextState = 13;
						phase = 2;
					}
					OptionMenu.selectionMade = false;
				}
				if ((GameState.consumeKey((byte) 6, true)) || (GameState.isButtonTapped(1))) {
					nextState = 6;
					phase = 2;
				}
			} else if (phase == 2) {
				// slide the world list out
				timer += (timer >> 1) + 1;
				timer += (timer >> 1) + 1;
				if (timer > 80) {
					GameState.requestState(nextState);
				}
			}
			break;
		case 13:
			subTimer++;
			if (subPhase == 0) {
				// Over the first ticks the box slides in: boxSlideX goes 43, 22, 0, then -21 on
				// tick 4. That last value snaps everything into place and starts subPhase 1.
				int travelX = startX + 1;
				int travelY = startY + 1;
				offsetX = startX - travelX * subTimer / 3;
				offsetY = startY - travelY * subTimer / 3;
				if ((boxSlideX = 64 - 64 * subTimer / 3) < 0) {
					offsetX = -8;
					offsetY = -10;
					boxSlideX = 0;
					subPhase = 1;
					subTimer = 0;
				}
			} else if (subPhase == 1) {
				offsetX = 0;
				offsetY = 0;
				animator.update();
				if (animator.done) {
					// Only levels with state 1 can be started. done is cleared either way, so
					// picking a locked level is ignored.
					if (levelStates[worldIndex][animator.currentIndex()] == 1) {
						levelIndex = animator.currentIndex();
						nextState = 101;
						subPhase = 2;
						subTimer = 0;
					}
					animator.done = false;
				}
				if ((GameState.consumeKey((byte) 6, true)) || (GameState.isButtonTapped(1))) {
					nextState = 12;
					subPhase = 2;
					subTimer = 0;
				}
			} else if (subPhase == 2) {
				if (subTimer < 7) {
					// collapse the selection box, first vertically then horizontally
					offsetX = 2;
					offsetY = 2;
					// Example for a 90×72 box: height goes 48, 24 over ticks 1 and 2, then 1.
					// Width goes 90, 60, 30, then 1 over ticks 3 to 6.
					if (subTimer < 3) {
						curHeight = Math.max(1, boxHeight - boxHeight * subTimer / 3);
					} else {
						curHeight = 1;
						curWidth = Math.max(1, boxWidth - boxWidth * (subTimer - 3) / 3);
					}
				} else {
					// From tick 7 the corner sprites move back out and the box slides 16 pixels
					// right per tick. It passes 128 after 9 ticks, and then nextState is
					// requested.
					offsetX = 2 + startX * (subTimer - 7) / 7;
					offsetY = 2 + startY * (subTimer - 7) / 7;
					if ((boxSlideX += 16) > 128) {
						if (nextState == 101) {
							animator = null;
						}
						GameState.requestState(nextState);
					}
				}
			}
			break;
		default:
			break;
		}

		System.gc();
	}

	/**
	 * Recomputes each world's star total from levelRatings, stored as a byte. On the first call it
	 * also sets each maxStars to 3 per level, which is 60.
	 */
	public static void updateLevelTotals() {
		int level;
		for (int world = 0; world < levelStates.length; world++) {
			starTotals[world] = 0;
			for (level = 0; level < levelStates[world].length; level++) {
				starTotals[world] = ((byte) (starTotals[world] + levelRatings[world][level]));
				if (!initialized) {
					maxStars[world] += 3;
				}
				// The next world and its first level open only when this world's last level has
				// state 1, this is not the last world, levelIndex is at least 19, and every entry
				// in CircuitGame.completed is counted.
				if ((levelStates[world][levelStates[world].length - 1] == 1) && (world < levelStates.length - 1) && (levelIndex + 1 >= 20)
						&& (CircuitGame.completedCount == CircuitGame.completed.length)) {
					unlocked[(world + 1)] = 1;
					levelStates[(world + 1)][0] = 1;
				}
			}
		}
		initialized = true;
	}

	/**
	 * Draws the world panel shifted down by offset. Each row shows a lock mark, the name, a star
	 * mark and "total/max", and the focused row gets a highlight bar and font 0.
	 */
	private static void paintWorldList(CanvasPainter g, int offset) {
		g.setArgbColor(-15642784);
		g.fillRect(64 - Sprites.images[16].getHalfWidth() + Layout.bounds[0],
				160 - Sprites.images[16].getHeight() + Layout.bounds[1] + offset, Layout.bounds[2], Layout.bounds[3]);
		g.drawImageAnchored(Sprites.images[16], 64, 160 + offset, 33);
		// The highlight is three quarters of a row. Example: rowHeight 20 gives 10 + 5 = 15.
		int highlightHeight = (OptionMenu.rowHeight >> 1) + (OptionMenu.rowHeight >> 2);
		for (int world = 0; world < levelStates.length; world++) {
			int rowY = OptionMenu.menuTopY + OptionMenu.rowHeight * world - (OptionMenu.rowHeight >> 3);
			rowY += (highlightHeight >> 1) + offset;
			if (world == OptionMenu.focusedItem) {
				g.setArgbColor(-14155777);
				g.fillRect(64 - Sprites.images[16].getHalfWidth() + Layout.bounds[0] + 1, rowY - (highlightHeight >> 1),
						Layout.bounds[2] - 2, highlightHeight);
			}
			int font = world == OptionMenu.focusedItem ? 0 : 1;
			Sprites.drawSprite(Sprites.markIds[(unlocked[world] == 1 ? 1 : 0)], lockX, rowY, 0);
			FontManager.drawText(g, font,
					new StringBuffer().append(GameState.languageStrings[13]).append(" ").append(world + 1).toString(), nameX, rowY, 3, -1);

			Sprites.drawSprite(Sprites.markIds[3], starX, rowY, 0);
			FontManager.drawText(g, font,
					new StringBuffer().append(starTotals[world]).append("/").append(maxStars[world]).toString(), scoreX, rowY, 3, -1);
		}
		if (durations[0] < levelStates.length) {
			durations[0] += 1;
		}
		// Resets the clip to the full 128×160 screen.
		g.setClip(0, 0, 128, 160);
	}

	public static void paintBackground(CanvasPainter g) {
		g.drawImageAnchored(Sprites.images[1], 0, 0, 0);
	}

	/**
	 * Draws the map image and its base sprite, then the world overlays 1 to 5. If the focused
	 * world's last level has state 1, every other overlay is drawn and the focused one blinks. If
	 * world 5 is focused, all five blink. Otherwise only the focused overlay blinks, for 7 of
	 * every 14 frames.
	 */
	private static void paintWorldMap(CanvasPainter g, int offset) {
		if (Sprites.images[15] != null) {
			g.drawImageAnchored(Sprites.images[15], 64, offset, 1);
			// The map's vertical position is half of its image height. Overlays are drawn at the
			// same point.
			mapY = (Sprites.images[15].getHeight() >> 1);
			Sprites.drawSprite(Sprites.worldMapIds[0], mapX, mapY + offset, 0);
			for (int world = 0; world < levelStates.length - 1; world++) {
				if ((levelStates[OptionMenu.focusedItem][(levelStates[OptionMenu.focusedItem].length - 1)] == 1)
						&& (OptionMenu.focusedItem != 5)) {
					if (OptionMenu.focusedItem == world) {
						if (GameState.frameCount % 14 >= 7) {
							Sprites.drawSprite(Sprites.worldMapIds[(OptionMenu.focusedItem + 1)], mapX, mapY + offset, 0);
						}
					} else {
						Sprites.drawSprite(Sprites.worldMapIds[(world + 1)], mapX, mapY + offset, 0);
					}
				} else if (OptionMenu.focusedItem == 5) {
					if (GameState.frameCount % 14 >= 7) {
						Sprites.drawSprite(Sprites.worldMapIds[1], mapX, mapY + offset, 0);
						Sprites.drawSprite(Sprites.worldMapIds[2], mapX, mapY + offset, 0);
						Sprites.drawSprite(Sprites.worldMapIds[3], mapX, mapY + offset, 0);
						Sprites.drawSprite(Sprites.worldMapIds[4], mapX, mapY + offset, 0);
						Sprites.drawSprite(Sprites.worldMapIds[5], mapX, mapY + offset, 0);
					}
				} else if ((OptionMenu.focusedItem == world) && (GameState.frameCount % 14 >= 7)) {
					Sprites.drawSprite(Sprites.worldMapIds[(world + 1)], mapX, mapY + offset, 0);
				}
			}
		}
	}

	static Animator animator;
	private static int cornerX = 128;
	private static int cornerY = 160;
	static int pendingAccentIndex = 0;
	private static int baseX = 0;
	private static int baseY = 0;
	private static int rightX = 0;
	private static int rightY = 0;
	/**
	 * This initializer and startX and startY below read Sprites.spriteInfo when the class
	 * initializes, so those tables must be filled before Background is first used.
	 */
	private static int mapX = 64 + (Sprites.spriteInfo[Sprites.worldMapIds[0]][2] >> 1);
	private static int mapY;
	private static int timer;
	private static int phase;
	private static int lockX;
	private static int nameX;
	private static int starX;
	private static int scoreX;
	private static int subPhase;
	private static int subTimer;
	private static int nextState;
	private static int boxSlideX;
	/**
	 * Corner sprites slide in from their own width and height, so they begin fully off their
	 * resting position.
	 */
	private static int startX = Sprites.spriteInfo[Sprites.spriteIndex[2]][3];
	private static int startY = Sprites.spriteInfo[Sprites.spriteIndex[3]][4];
	private static int offsetX;
	private static int offsetY;
	private static int boxWidth;
	private static int boxHeight;
	private static int curWidth;
	private static int curHeight;
	private static int pagePos = 0;
	private static int pageCount = 0;
	private static int revealedChars;
	private static int lastMenuFocus;
	private static boolean pageWrapped;

	/**
	 * Indexed by GameState.state to pick the menu title. 0xffffffff is the int -1, which fits in a
	 * byte, so those entries are -1.
	 */
	private static byte[] titles = { 0xffffffff, 0xffffffff, 0xffffffff, 2, 0xffffffff, 0xffffffff, 0xffffffff, 0x18, 0xffffffff, 0xffffffff, 0xffffffff, 1, 12, 14 };

	/**
	 * setRows reads only rows 1 and 2. Row 1 holds the two vibration choices, with index 0 meaning
	 * on.
	 */
	private static final byte[][] optionRows = { { 7, 8, 9, 10 }, { 6, 7 }, { 26 } };

	private static byte[] maxStars = new byte[6];
	public static byte[][] levelRatings = new byte[6][20];
	public static byte[] starTotals = new byte[6];

	/**
	 * Only index 1 is read, as the vibration row's prefix.
	 */
	private static final byte[] optionPrefixes = { 25, 21, 26 };

	/**
	 * Maps a row or option index to the same language index, covering 0 to 7.
	 */
	static final byte[][] languageRows = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 } };
	private static final byte[][] menuRows = { { 11 }, { 24 }, { 28 }, { 29 }, { 52 } };

	private static byte[][] rows;
	/**
	 * The state each main-menu row requests, in the same order as menuRows.
	 */
	private static final byte[] menuKeys = { 12, 7, 9, 10, 11 };
	private static byte[][] emptyRows = new byte[0][];
	private static final byte[] emptyBytes = new byte[0];
	private static final byte[][] exitRows = { { 4 }, { 5 } };
	/**
	 * -1 rows change an option in place. The language row opens state 8.
	 */
	private static final byte[] optionKeys = { -1, -1, 8 };
	private static byte[] currentKeys;
	private static int[][] pageLayout;

	/**
	 * Each inner array lists the languageStrings indices that are wrapped together as one page.
	 */
	private static final int[][] layoutA = { { 30, 0, 31, 32 }, { 30, 0, 33, 34 }, { 35, 0, 36, 37 }, { 35, 0, 38, 39 }, { 42, 0, 43, 44 }, { 42, 0, 45, 46 }, { 42, 0, 47 } };

	private static final int[][] layoutB = { { 30, 0, 31, 32 }, { 30, 0, 33, 34 }, { 35, 0, 40, 41 }, { 42, 0, 48, 49 }, { 42, 0, 50, 51 } };
}
