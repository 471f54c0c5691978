package com.renrolia.circuit;

import unnamed.CanvasPainter;

public final class Background {
	private static boolean started = false;
	private static boolean initialized = false;
	private static int[] durations = new int[30];
	public static byte[][] levelStates = new byte[6][20];
	public static byte[] unlocked = new byte[6];
	public static int pageIndex = 0;
	public static int selectedIndex = 0;

	static {
		int[] cycle = { 0, 1, 2, 3, 0, 1, 2, 3, 0, 1, 2, 3 };
		(new short[1][])[0] = new short[] { 0 };
	}

	static void enterState(int nuevoEstado) {
		if ((GameState.previousState < 6) || (GameState.previousState >= 40)) {
			GameState.state = nuevoEstado;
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
		switch (nuevoEstado) {
		case 6:
			setRows(menuRows, menuKeys);
			break;
		case 7:
			setRows(ruleRows, ruleKeys);
			break;
		case 8:
			setRows(pageNumbers, null);
			break;
		case 10:

			pagePos = 0;
			GameState.pauseOffset = GameState.lastFrameTime;

			pageLayout = GameState.pointerEnabled ? layoutB : layoutA;
			pageCount = pageLayout.length;
			String[] arrayOfString = new String[pageLayout[pagePos].length];

			for (int i = 0; i < pageLayout[pagePos].length; i++) {
				arrayOfString[i] = GameState.languageStrings[pageLayout[pagePos][i]];
			}
			FontManager.lineCount = FontManager.wrapText(arrayOfString, 120, 1);
			listBuilt = true;
			break;
		case 11:
			setRows(helpRows, null);
			break;
		case 12:
			animator = null;
			timer = 80;
			phase = 0;
			unlocked[0] = 1;
			levelStates[0][0] = 1;
			updateLevelTotals();
			setRows(emptyRows, emptyBytes);

			int i = Sprites.spriteInfo[Sprites.digitSprites[0]][3];
			int j = FontManager.measureText(0, new StringBuffer().append(GameState.languageStrings[13]).append(" 0").toString());
			int k = Sprites.spriteInfo[Sprites.digitSprites[2]][3];
			int m = FontManager.measureText(0, "00:00");
			// spare width shared out between the four columns
			int n = (Layout.bounds[2] - (i + j + k + m)) / 5;
			int i1 = i + (n + (n >> 1));
			int i2 = j + (n - (n >> 1));
			int i3 = k + (n - (n >> 1));
			int i4 = m + (n + (n >> 1));
			stepX = OptionMenu.menuCenterX + (i1 >> 1) + (n >> 1);
			stepY = OptionMenu.menuCenterX + i1 + (i2 >> 1) + (n >> 1);
			scoreX = OptionMenu.menuCenterX + i1 + i2 + i3 + (n >> 1);
			scoreY = OptionMenu.menuCenterX + i1 + i2 + i3 + (i4 >> 1) + (n >> 1);
			scoreX = OptionMenu.menuCenterX + i1 + i2 + i3 - (Sprites.spriteInfo[Sprites.digitSprites[2]][5] >> 1) + (n >> 1);
			break;
		case 13:
			fadeAlpha = 64;
			offsetX = startX;
			offsetY = startY;
			subPhase = 0;
			subTimer = 0;
			if ((GameState.state != 12) && (GameState.state == 13)) {
				baseX = 64;
				baseY = 80;
				rightX = 0;
				rightY = 0;
				unusedA = 128;
				unusedC = 160;
			}

			int listWidth = Sprites.spriteInfo[0][3] - 8;
			int listHeight = Sprites.spriteInfo[0][4] - 20 - 5;
			int boxX = baseX - Sprites.spriteInfo[Sprites.spriteIndex[0]][5] + 4;
			int boxY = baseY - Sprites.spriteInfo[Sprites.spriteIndex[0]][6] + 10;
			if (animator == null) {
				animator = new Animator(boxX, boxY, listWidth, listHeight, 1, 0);

				int labelIndex = 15;
				// fall back to the shorter label when the long one does not fit
				if (listWidth - (FontManager.measureText(0,
						new StringBuffer().append(GameState.languageStrings[15]).append(" 100").toString())
						+ Sprites.spriteInfo[Sprites.digitSprites[2]][3] * 3
						+ Sprites.spriteInfo[Sprites.digitSprites[0]][3]) < 6) {
					labelIndex = 61;
				}
				for (int n2 = 0; n2 < 20; n2++) {
					boolean currentDone = false;
					if (levelStates[selectedIndex][n2] > 0) {
						currentDone = true;
					}
					animator.addItem(currentDone,
							new StringBuffer().append(GameState.languageStrings[labelIndex]).append(" ").append(n2 + 1).toString(),
							levelRatings[selectedIndex][n2]);
				}
			}
			OptionMenu.rowHeight += Sprites.spriteInfo[4][4] >> 1;

			boxWidth = Sprites.spriteInfo[Sprites.spriteIndex[0]][3] * 90 / 100;
			boxHeight = Sprites.spriteInfo[Sprites.spriteIndex[0]][4] * 90 / 100;
			curWidth = boxWidth;
			curHeight = boxHeight;
			break;
		default:
			break;
		}
		GameState.state = nuevoEstado;
	}

	static void setRows(byte[][] fileNames, byte[] keys) {
		int n;
		int rowCount = fileNames.length;
		int i;
		switch (GameState.state) {
		case 2:
		case 8:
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
			int rowCount2 = rows.length;
			OptionMenu.setupMenu(GameState.languageNames, rows, null,
					commands[GameState.state], (short) 64,
					(short) 80, 0, rowCount2, 3, 0,
					GameState.FONT_LARGE, OptionMenu.lastFocus);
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
			rowCount = fileNames.length;

			if ((!GameState.vibrationSupported) && (GameState.languageFiles.length <= 1)) {
				rowCount--;
			}
			rows = new byte[rowCount][];
			currentKeys = new byte[rowCount];
			int rowIdx = 0;

			rows[0] = fileNames[0];
			currentKeys[0] = keys[0];
			rowIdx++;
			if ((GameState.vibrationSupported) || (GameState.languageFiles.length > 1)) {
				rows[1] = fileNames[1];
				currentKeys[1] = keys[1];
				rowIdx++;
			}
			rows[rowIdx] = fileNames[3];
			currentKeys[rowIdx] = keys[3];
			rowIdx++;
			rows[rowIdx] = fileNames[2];
			currentKeys[rowIdx] = keys[2];
			rowIdx++;
			rows[rowIdx] = fileNames[4];
			currentKeys[rowIdx] = keys[4];
			rowIdx++;
			int rowCount6 = rowIdx;
			OptionMenu.setupMenu(GameState.languageStrings, rows, null,
					commands[GameState.state], (short) 64,
					(short) 80, lastMenuFocus, rowCount6, 3, 0,
					GameState.FONT_LARGE, OptionMenu.lastFocus);
			OptionMenu.cyclesOptions = true;
			break;
		case 7:
			int k = 0;
			if (GameState.vibrationSupported) {
				k++;
			}
			if (GameState.languageFiles.length > 1) {
				k++;
			}
			rows = new byte[k][];
			currentKeys = new byte[k];
			int arrLen = k;
			byte[] arr = new byte[arrLen];

			int idx2 = 0;
			if (GameState.vibrationSupported) {
				arr[0] = rowKeys[1];
				rows[0] = fileNames[1];
				currentKeys[0] = keys[1];
				idx2++;
			}
			if (GameState.languageFiles.length > 1) {
				arr[idx2] = -1;
				rows[idx2] = fileNames[2];
				currentKeys[idx2] = keys[2];
				idx2++;
			}
			OptionMenu.setupMenu(GameState.languageStrings,
					rows, arr, commands[GameState.state],
					(short) 64, (short) 80, 0, idx2, 3, 0,
					GameState.FONT_LARGE, OptionMenu.lastFocus);
			OptionMenu.cyclesOptions = true;
			int i3 = 0;
			if (GameState.vibrationSupported) {
				OptionMenu.setSelectedOption(0, GameState.vibrationEnabled ? 0 : 1);
				i3++;
			}
			if (GameState.previousState == 8) {
				OptionMenu.focusedItem = i3;
			}
			break;
		case 11:
			rowCount = fileNames.length;
			rows = fileNames;
			OptionMenu.setupMenu(GameState.languageStrings, rows, null,
					commands[GameState.state], (short) 64,
					(short) 80, 1, rowCount, 3, 0,
					GameState.FONT_LARGE, OptionMenu.lastFocus);
			OptionMenu.cyclesOptions = true;
			break;
		case 12:
			OptionMenu.focusedItem = selectedIndex;

			rows = new byte[6][1];
			OptionMenu.itemOptions = rows;
			OptionMenu.scrollOffset = 0;
			OptionMenu.selectionMade = false;
			OptionMenu.focusChanged = false;
			OptionMenu.optionChanged = false;
			OptionMenu.tickCount = 0;

			OptionMenu.itemCount = 6;

			OptionMenu.itemCount = levelStates.length;

			OptionMenu.rowHeight = Layout.bounds[3] / 7;

			OptionMenu.menuTopY = 160 - Sprites.images[16].getHeight() + Layout.bounds[1]
					+ FontManager.displayHeights[0];
			OptionMenu.menuCenterX = 64 - Sprites.images[16].getHalfWidth() + Layout.bounds[0];
			break;
		default:
			rows = fileNames;
			if (keys != null) {
				currentKeys = keys;
			}
			OptionMenu.setupMenu(GameState.languageStrings, rows, null,
					commands[GameState.state], (short) 64,
					(short) 80, 0, rowCount, 3, 0, GameState.FONT_LARGE, OptionMenu.lastFocus);
			OptionMenu.cyclesOptions = true;
			break;
		}
	}

	static void paintState(CanvasPainter g) {
		switch (GameState.state) {
		case 6:
			paintBackground(g);
			if (Sprites.images[14] != null) {
				int x = 0;
				int y = 160;
				int anch = 32;
				g.drawImageAnchored(Sprites.images[14], x, y, anch);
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
			int k = FontManager.getLineHeight(0);
			int m = 80 - (k * Layout.labels.length >> 1);
			for (int i = 0; i < Layout.labels.length; i++) {
				FontManager.drawText(g, 1, Layout.labels[i], 64, m, 3, -1);
				m += k;
			}
			GameState.drawSlideScreen(g, -1, 2);
			return;
		case 10:
			int i1 = FontManager.measureText(1,
					new StringBuffer().append(pagePos + 1).append(" / ").append(pageCount).toString());
			int i2 = FontManager.getLineHeight(1);
			paintBackground(g);

			FontManager.drawWrappedText(g, 1, GameState.languageStrings,
					pageLayout[pagePos], 64, 80, 120,
					FontManager.getLineHeight(1), 65, 2, revealedChars, false);
			listBuilt = true;

			FontManager.drawText(g, 1,
					new StringBuffer().append(pagePos + 1).append(" / ").append(pageCount).toString(), 64,
					160 - i2, 3, -1);

			g.setArgbColor(-5647148);
			if ((pagePos > 0) && (GameState.frameCount % 7 > 3)) {
				g.fillTriangle(64 - i1 - (i2 >> 1), 160 - i2,
						64 - i1, 160 - i2 - (i2 >> 1), 64 - i1,
						160 - (i2 >> 1));
			}
			if ((pagePos < pageLayout.length - 1) && (GameState.frameCount % 7 > 3)) {
				g.fillTriangle(64 + i1, 160 - i2 - (i2 >> 1),
						64 + i1 + (i2 >> 1), 160 - i2, 64 + i1,
						160 - (i2 >> 1));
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
				int xK = 0;
				int yK = 160;
				int anchK = 32;

				g.drawImageAnchored(Sprites.images[14], xK, yK, anchK);
			}
			paintLabels(g, -timer);
			paintLevelList(g, timer);
			int leftOffset = Sprites.spriteInfo[Sprites.spriteIndex[0]][4];
			Sprites.drawSprite(7 + (GameState.leftButtonDown ? 0 : 1), 2, GameState.panelBaseline - leftOffset + timer, 0);
			Sprites.drawSprite(7 + (GameState.rightButtonDown ? 2 : 3), 128 - Sprites.spriteInfo[7][3] - 2, GameState.panelBaseline - leftOffset + timer, 0);
			GameState.drawSlideScreen(g, -1, -1);
			return;
		case 13:
			int i5;

			if (((i5 = (GameState.stateFrames << 1) * 30 / 15) < 16) || (subPhase == 2)) {
				paintBackground(g);
			}
			if ((subPhase == 0) || (subPhase == 1)) {
				Sprites.drawRays(g, new int[] { -2302943, -3947746 }, 64, 80, 0, 16, 16, 0, 0, 128, 160, i5);
			} else if (subTimer < 7) {
				int gradientSteps = 16 - 16 * subTimer / 7;
				int blend = (subTimer << 8) / 7;
				Sprites.drawRays(g, new int[] {
						CanvasPainter.blendColors(-2302943, 1724265, blend),
						CanvasPainter.blendColors(-3947746, 1724265, blend) }, 64, 80, 0, 16, 16, 0, 0, 128, 160, gradientSteps);
			}
			Sprites.drawSprite(Sprites.spriteIndex[0], baseX + fadeAlpha, baseY, 0);
			Sprites.drawSprite(Sprites.spriteIndex[1], 0 - offsetX, 0 - offsetY, 0);
			if (subPhase == 1) {
				animator.draw(g, 0);
			} else if ((subPhase == 2) && (subTimer < 7)) {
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
			Sprites.drawSprite(Sprites.spriteIndex[3], unusedA + offsetX, unusedC + offsetY, 0);
			Sprites.drawSprite(Sprites.spriteIndex[4], unusedA + offsetX, unusedC + offsetY, 0);
			GameState.drawSlideScreen(g, 0, 2);
			break;
		default:
			break;
		}
	}

	static void updateState() {
		switch (GameState.state) {
		case 6:
			OptionMenu.updateMenu();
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
					int indexdummy0 = 0;
					if (GameState.vibrationSupported) {
						if (OptionMenu.focusedItem == 0) {
							GameState.vibrationEnabled = OptionMenu.selectedOptions[0] == 0;
							if (GameState.vibrationEnabled)
								GameState.vibrate(150);
							Loader.accessStore("CIRCUITSYS", 0);
						}
						indexdummy0++;
					}
					if (OptionMenu.focusedItem == indexdummy0) {
						if (OptionMenu.optionAdvanced) {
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
				if ((!GameState.consumeKey((byte) 5, true))
						&& (!GameState.consumeKey((byte) 4, true))
						&& (!GameState.isButtonTapped(0))) {
					OptionMenu.updateMenu();
					if ((OptionMenu.itemCount == 1) && ((OptionMenu.optionChanged) || (OptionMenu.selectionMade))) {
						OptionMenu.titleIndex = (byte) ((GameState.languageNames.length >> 1) + OptionMenu.selectedOptions[0]);

						OptionMenu.titleShown = false;
					}
					if (OptionMenu.selectionMade) {
						if (OptionMenu.itemCount == 1) {
							GameState.lastSelection = pageNumbers[OptionMenu.selectedOptions[0]][0];
						} else {
							GameState.lastSelection = pageNumbers[OptionMenu.focusedItem][0];
						}
						Loader.loadStrings(GameState.languageFiles[GameState.lastSelection], 0, GameState.languageStrings);
						Loader.accessStore("CIRCUITSYS", 0);

						GameState.requestState(7);
					}
				} else {
					if (OptionMenu.itemCount == 1) {
						GameState.lastSelection = pageNumbers[OptionMenu.selectedOptions[0]][0];
					} else {
						GameState.lastSelection = pageNumbers[OptionMenu.focusedItem][0];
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
				if (revealedChars < FontManager.totalWrapChars) {
					// show the whole page at once
					GameState.pauseOffset = (GameState.lastFrameTime - 9999L);
				} else if (pagePos + 1 < pageLayout.length) {
					pagePos += 1;
					listBuilt = false;
					GameState.pauseOffset = GameState.lastFrameTime;
				} else {
					GameState.requestState(GameState.previousState);
				}
			}
			if (((GameState.consumeKey((byte) 2, true)) || (GameState.consumeKey((byte) 14, true)))
					&& (pagePos > 0)) {
				pagePos -= 1;
				listBuilt = false;
				GameState.pauseOffset = GameState.lastFrameTime;
			}
			if (((GameState.consumeKey((byte) 3, true)) || (GameState.consumeKey((byte) 16, true)))
					&& (pagePos + 1 < pageLayout.length)) {
				pagePos += 1;
				listBuilt = false;
				GameState.pauseOffset = GameState.lastFrameTime;
			}
			if (!listBuilt) {
				String[] arrayOfString = new String[pageLayout[pagePos].length];
				for (int i1 = 0; i1 < pageLayout[pagePos].length; i1++) {
					arrayOfString[i1] = GameState.languageStrings[pageLayout[pagePos][i1]];
				}
				FontManager.lineCount = FontManager.wrapText(arrayOfString, 120, 1);
				listBuilt = true;
			}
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
			if (phase == 0) {
				// slide the level list in
				timer -= (timer >> 2) + 1;
				timer -= (timer >> 2) + 1;
				if (timer <= 0) {
					timer = 0;
					phase = 1;
				}
			} else if (phase == 1) {
				OptionMenu.updateMenu();
				if (OptionMenu.selectionMade) {
					if (unlocked[OptionMenu.focusedItem] == 1) {
						selectedIndex = OptionMenu.focusedItem;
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
				// slide the level list out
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
				int i1 = startX + 1;
				int i2 = startY + 1;
				offsetX = startX - i1 * subTimer / 3;
				offsetY = startY - i2 * subTimer / 3;
				if ((fadeAlpha = 64 - 64 * subTimer / 3) < 0) {
					offsetX = -8;
					offsetY = -10;
					fadeAlpha = 0;
					subPhase = 1;
					subTimer = 0;
				}
			} else if (subPhase == 1) {
				offsetX = 0;
				offsetY = 0;
				animator.update();
				if (animator.done) {
					if (levelStates[selectedIndex][animator.currentIndex()] == 1) {
						pageIndex = animator.currentIndex();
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
					if (subTimer < 3) {
						curHeight = Math.max(1, boxHeight - boxHeight * subTimer / 3);
					} else {
						curHeight = 1;
						curWidth = Math.max(1, boxWidth - boxWidth * (subTimer - 3) / 3);
					}
				} else {
					offsetX = 2 + startX * (subTimer - 7) / 7;
					offsetY = 2 + startY * (subTimer - 7) / 7;
					if ((fadeAlpha += 16) > 128) {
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

	public static void updateLevelTotals() {
		int i1;
		for (int i = 0; i < levelStates.length; i++) {
			lastLevel[i] = 0;
			for (i1 = 0; i1 < levelStates[i].length; i1++) {
				lastLevel[i] = ((byte) (lastLevel[i] + levelRatings[i][i1]));
				if (!initialized) {
					maxScores[i] += 3;
				}
				if ((levelStates[i][levelStates[i].length - 1] == 1) && (i < levelStates.length - 1) && (pageIndex + 1 >= 20)
						&& (CircuitGame.completedCount == CircuitGame.completed.length)) {
					unlocked[(i + 1)] = 1;
					levelStates[(i + 1)][0] = 1;
				}
			}
		}
		initialized = true;
	}

	private static void paintLevelList(CanvasPainter g, int i) {
		g.setArgbColor(-15642784);
		g.fillRect(64 - Sprites.images[16].getHalfWidth() + Layout.bounds[0],
				160 - Sprites.images[16].getHeight() + Layout.bounds[1] + i, Layout.bounds[2], Layout.bounds[3]);
		g.drawImageAnchored(Sprites.images[16], 64, 160 + i, 33);
		int j = (OptionMenu.rowHeight >> 1) + (OptionMenu.rowHeight >> 2);
		for (int k = 0; k < levelStates.length; k++) {
			int m = OptionMenu.menuTopY + OptionMenu.rowHeight * k - (OptionMenu.rowHeight >> 3);
			m += (j >> 1) + i;
			if (k == OptionMenu.focusedItem) {
				g.setArgbColor(-14155777);
				g.fillRect(64 - Sprites.images[16].getHalfWidth() + Layout.bounds[0] + 1, m - (j >> 1),
						Layout.bounds[2] - 2, j);
			}
			int n = k == OptionMenu.focusedItem ? 0 : 1;
			Sprites.drawSprite(Sprites.digitSprites[(unlocked[k] == 1 ? 1 : 0)], stepX, m, 0);
			FontManager.drawText(g, n,
					new StringBuffer().append(GameState.languageStrings[13]).append(" ").append(k + 1).toString(), stepY, m, 3, -1);

			Sprites.drawSprite(Sprites.digitSprites[3], scoreX, m, 0);
			FontManager.drawText(g, n,
					new StringBuffer().append(lastLevel[k]).append("/").append(maxScores[k]).toString(), scoreY, m, 3, -1);
		}
		if (durations[0] < levelStates.length) {
			durations[0] += 1;
		}
		g.setClip(0, 0, 128, 160);
	}

	public static void paintBackground(CanvasPainter g) {
		g.drawImageAnchored(Sprites.images[1], 0, 0, 0);
	}

	private static void paintLabels(CanvasPainter g, int i) {
		if (Sprites.images[15] != null) {
			int j = 64;
			int k = i;
			g.drawImageAnchored(Sprites.images[15], j, k, 1);
			labelY = (Sprites.images[15].getHeight() >> 1);
			Sprites.drawSprite(Sprites.layerIds[0], labelX, labelY + i, 0);
			for (int m = 0; m < levelStates.length - 1; m++) {
				if ((levelStates[OptionMenu.focusedItem][(levelStates[OptionMenu.focusedItem].length - 1)] == 1)
						&& (OptionMenu.focusedItem != 5)) {
					if (OptionMenu.focusedItem == m) {
						if (GameState.frameCount % 14 >= 7) {
							Sprites.drawSprite(Sprites.layerIds[(OptionMenu.focusedItem + 1)], labelX, labelY + i, 0);
						}
					} else {
						Sprites.drawSprite(Sprites.layerIds[(m + 1)], labelX, labelY + i, 0);
					}
				} else if (OptionMenu.focusedItem == 5) {
					if (GameState.frameCount % 14 >= 7) {
						Sprites.drawSprite(Sprites.layerIds[1], labelX, labelY + i, 0);
						Sprites.drawSprite(Sprites.layerIds[2], labelX, labelY + i, 0);
						Sprites.drawSprite(Sprites.layerIds[3], labelX, labelY + i, 0);
						Sprites.drawSprite(Sprites.layerIds[4], labelX, labelY + i, 0);
						Sprites.drawSprite(Sprites.layerIds[5], labelX, labelY + i, 0);
					}
				} else if ((OptionMenu.focusedItem == m) && (GameState.frameCount % 14 >= 7)) {
					Sprites.drawSprite(Sprites.layerIds[(m + 1)], labelX, labelY + i, 0);
				}
			}
		}
	}

	static Animator animator;
	private static int unusedA = 128;
	private static int unusedC = 160;
	static int pendingAccentIndex = 0;
	private static int baseX = 0;
	private static int baseY = 0;
	private static int rightX = 0;
	private static int rightY = 0;
	private static int labelX = 64 + (Sprites.spriteInfo[Sprites.layerIds[0]][2] >> 1);
	private static int labelY;
	private static int timer;
	private static int phase;
	private static int stepX;
	private static int stepY;
	private static int scoreX;
	private static int scoreY;
	private static int subPhase;
	private static int subTimer;
	private static int nextState;
	private static int fadeAlpha;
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
	private static boolean listBuilt;

	private static byte[] commands = { 0xffffffff, 0xffffffff, 0xffffffff, 2, 0xffffffff, 0xffffffff, 0xffffffff, 0x18, 0xffffffff, 0xffffffff, 0xffffffff, 1, 12, 14 };

	private static final byte[][] ruleRows = { { 7, 8, 9, 10 }, { 6, 7 }, { 26 } };

	private static byte[] maxScores = new byte[6];
	public static byte[][] levelRatings = new byte[6][20];
	public static byte[] lastLevel = new byte[6];

	private static final byte[] rowKeys = { 25, 21, 26 };

	static final byte[][] pageNumbers = { { 0 }, { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 7 } };
	private static final byte[][] menuRows = { { 11 }, { 24 }, { 28 }, { 29 }, { 52 } };

	private static byte[][] rows;
	private static final byte[] menuKeys = { 12, 7, 9, 10, 11 };
	private static byte[][] emptyRows = new byte[0][];
	private static final byte[] emptyBytes = new byte[0];
	private static final byte[][] helpRows = { { 4 }, { 5 } };
	private static final byte[] ruleKeys = { -1, -1, 8 };
	private static byte[] currentKeys;
	private static int[][] pageLayout;

	private static final int[][] layoutA = { { 30, 0, 31, 32 }, { 30, 0, 33, 34 }, { 35, 0, 36, 37 }, { 35, 0, 38, 39 }, { 42, 0, 43, 44 }, { 42, 0, 45, 46 }, { 42, 0, 47 } };

	private static final int[][] layoutB = { { 30, 0, 31, 32 }, { 30, 0, 33, 34 }, { 35, 0, 40, 41 }, { 42, 0, 48, 49 }, { 42, 0, 50, 51 } };
}
