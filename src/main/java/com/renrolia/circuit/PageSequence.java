/*
 * Drives the game's startup as numbered states: a splash screen (1), a language menu (2), a menu
 * built from soundRows (3), an eight-page animated picture intro (4) and a closing scene with
 * scrolling ribbons (5). enterState prepares a state once, updateState advances it every frame and
 * render draws it; the three share their data only through the static fields at the end of the
 * class. In state 4, stage selects the current page: updateState times each page against
 * GameState.pauseOffset, builds the next page's motion paths two seconds before the switch, and
 * drawLayer paints a page for render. Most positions are fixed point with 8 fractional bits and
 * are shifted right by 8 before drawing.
 */
package com.renrolia.circuit;

import unnamed.CanvasPainter;
import unnamed.PixelImage;

public final class PageSequence {

	/**
	 * Runs the one-time setup for the given state, then stores it in GameState.state and keeps the
	 * old value in previousState; a value with no case only does that bookkeeping. State 5 calls
	 * releaseImages, which reads pageImages, so loadImages must have run before it.
	 */
	static void enterState( int state ) {

		switch ( state ) {

			case 1:
				// Rebuilds the sprite list from scratch and asks Sprites to load it; updateState
				// waits until Sprites.images[0] is non-null before it times the splash.
				Sprites.clearSprites();

				Sprites.addSprite( 0 );
				Sprites.addSprite( 1 );
				Sprites.addSprite( 7 );
				Sprites.addSprite( 6 );
				Sprites.addSprite( 13 );
				Sprites.addSprite( 19 );
				Sprites.addSprite( 24 );
				Sprites.addSprite( 5 );
				Sprites.addSprite( 29 );
				Sprites.addSprite( 30 );

				Sprites.loadRequested( true );
				// Marks the splash start; updateState sets it again if it is still zero when the
				// first image appears.
				splashTime = System.currentTimeMillis();
				GameState.s_loadLeavePoint = 0;
				break;

			case 2:
				// languageNames is read as two halves, so the number of languages is half its
				// length.
				int languageCount = GameState.languageNames.length >> 1;
				Background.setRows( Background.languageRows, null );
				// Moves focus down one entry with wrap-around: with itemCount 5 and focusedItem 4
				// the result is (5 + 4 + 1) % 5 = 0. itemCount must be above zero for the modulus.
				OptionMenu.focusedItem = ( byte ) ( ( OptionMenu.itemCount + OptionMenu.focusedItem + 1 ) % OptionMenu.itemCount );



				// Scrolling only matters when the list has more items than visible rows. Wrapping
				// to item 0 jumps back to the top; otherwise the window moves down one row once
				// focus reaches its last visible row, but never past itemCount - visibleRows.
				if ( OptionMenu.visibleRows < OptionMenu.itemCount ) {
					if ( OptionMenu.focusedItem == 0 ) {
						OptionMenu.scrollOffset = 0;
					} else if ( OptionMenu.focusedItem - OptionMenu.scrollOffset >= OptionMenu.visibleRows - 1
							&& OptionMenu.scrollOffset < OptionMenu.itemCount - OptionMenu.visibleRows ) {
						OptionMenu.scrollOffset++;
					}
				}

				// If all languages stacked at the half height of image 13 would exceed 140 pixels,
				// the title switches to the first entry of the second half of languageNames and
				// option 0 is selected. Example: 12 names give 6 languages, and at a half height
				// of 25 that is 150, above 140.
				if ( languageCount * Sprites.images[ 13 ].getHalfHeight() > 140 ) {
					OptionMenu.titleIndex = GameState.languageNames.length / 2;
					OptionMenu.selectedOptions[ 0 ] = 0;
				}
				break;


			case 3:
				// Builds a menu from the two soundRows rows with the loaded language strings,
				// placed around the screen center 64, 80 in the large font, with focus restored
				// from OptionMenu.lastFocus.
				OptionMenu.setupMenu( GameState.languageStrings, soundRows, null, ( byte ) 2, ( short ) 64,
						( short ) 80, 0, soundRows.length, 3, 0, GameState.FONT_LARGE, OptionMenu.lastFocus );
				break;


			case 4:
				// Resets everything the intro pages read. center is the top-left corner at which a
				// bgWidth by bgHeight frame sits centered on the 128 by 160 screen: a 100 by 100
				// frame gives (14, 30).
				slideOffset = 0;
				slideX = 0;
				center = new int[ 2 ];
				center[ 0 ] = 64 - ( bgWidth >> 1 );
				center[ 1 ] = 80 - ( bgHeight >> 1 );
				// pauseOffset serves as the start time of the current page; updateState compares
				// it with stageDurations and resets it at every page switch.
				GameState.pauseOffset = System.currentTimeMillis();
				// The effect object supplies the ball offsets and the timed flags that pages 1, 3
				// and 5 test; it is given a top 12 pixels above the frame and a height 24 pixels
				// taller than the frame.
				effect = new Flicker( 10, 512, 2000, center[ 1 ] - 12, bgHeight + 24 );
				// sceneHeight is the height the exit band shrinks to, and state 5 places its
				// ribbons around it; it comes from column 4 of the info row of the first listed
				// sprite.
				sceneHeight = Sprites.spriteInfo[ Sprites.spriteIndex[ 0 ] ][ 4 ];
				slideDepth = 0;
				// speed divides the per-frame steps of the curtains and the exit band and is also
				// the step argument given to Flicker on pages 6 and 7, so it must stay above zero.
				speed = 3;
				phase = 2;
				thickness = 4;
				flashed = false;
				hasSparks = false;
				stageEntered = false;
				exiting = false;
				skipLines = false;
				break;


			case 5:
				// Leaving the intro frees every page image from page 0 through the current stage
				// and drops all path and position arrays, so the memory can be reclaimed before
				// the next scene; effect is only dropped once Flicker reports ready.
				CircuitGame.introStartTime = System.currentTimeMillis();
				releaseImages();

				if ( Flicker.isReady() && effect != null ) {
					effect = null;
				}

				pageImages = null;
				center = null;
				layer5Pos = null;
				layer1Pos = null;
				layer2Pos = null;
				layer3Pos = null;
				layer4Pos = null;
				ballPos = null;
				leftStart = null;
				rightStart = null;
				leftPos = null;
				rightPos = null;
				captionPos = null;
				waveTable = null;
				sparkPath = null;
				sparkPos = null;
				birdPos = null;
				birdPath = null;
				birdBase = null;
				layer6Path1 = null;
				layer6Path2 = null;
				layer6Path3 = null;
				layer6Path4 = null;
				layer6Path5 = null;
				layer6Pos1 = null;
				layer6Pos2 = null;
				layer6Pos3 = null;
				layer6Pos4 = null;
				layer6Pos5 = null;
				layer7Path = null;
				layer7Pos = null;
				layer7Path2 = null;
				layer7Pos2 = null;
				layer7Pos3 = null;
				System.gc();

				scene5Start = System.currentTimeMillis();
				// ribbonY1 and ribbonY2 are the midpoints of the margins above and below a
				// sceneHeight-tall band centered at y 80. With sceneHeight 100 the band spans 30
				// to 130, so ribbonY1 = 80 - (160 - 30) / 2 = 15 and ribbonY2 = 130 + (160 - 130)
				// / 2 = 145.
				ribbonY1 = 80 - ( 160 - ( 80 - ( sceneHeight >> 1 ) ) >> 1 );
				ribbonY2 = 80 + ( sceneHeight >> 1 ) + ( 160 - ( 80 + ( sceneHeight >> 1 ) ) >> 1 );

				// The ribbons stay hidden until updateState sees CircuitGame.introPhase reach 2.
				ribbonActive = false;
				break;
		}

		GameState.previousState = GameState.state;
		GameState.state = state;
	}


	/**
	 * Nulls the images of every page from 0 up to the current stage and asks for garbage
	 * collection. updateState calls it before stage is incremented, so the next page, which is not
	 * yet counted in stage, keeps its images. pageImages must be non-null here.
	 */
	private static void releaseImages() {
		for ( int i = 0; i <= stage; ++i ) {
			for ( int j = 0; j < pageImages[i].length; ++j )
				pageImages[i][j] = null;
		}
		System.gc();
	}

	/**
	 * Loads page 0 synchronously and returns the state to request next: 4 to start the intro, or 5
	 * to skip past it when any page 0 image fails to load. The outer array gets one row per page
	 * with six slots; row 0 is replaced by one sized to its path list, and the other rows start
	 * empty until updateState starts a Preloader for them.
	 */
	private static byte loadImages() {
		stage = 0;
		pageImages = new PixelImage[ imagePaths.length ][ 6 ];
		pageImages[ stage ] = new PixelImage[ imagePaths[ stage ].length ];

		for ( int i = 0; i < pageImages[ stage ].length; ++i ) {
			try {
				pageImages[ stage ][ i ] = PixelImage.load( imagePaths[ stage ][ i ] );
			} catch ( Exception e ) {

				return 5;
			}
		}

		// Image 6 of page 0 is the frame, and its size fixes bgWidth and bgHeight for the layout
		// of all later pages.
		bgWidth = pageImages[ stage ][ 6 ].getWidth();
		bgHeight = pageImages[ stage ][ 6 ].getHeight();

		return 4;
	}


	/**
	 * Per-frame logic for the current GameState.state; moves to another state by calling
	 * GameState.requestState rather than enterState.
	 */
	static void updateState() {
		switch ( GameState.state ) {
			case 1:
				// Nothing happens until the splash image has loaded; the 3000 ms timer then runs
				// from that moment if enterState had not already set it.
				if ( Sprites.images[ 0 ] != null ) {
					if ( splashTime == 0 ) {
						splashTime = System.currentTimeMillis();
					}
					if ( ( System.currentTimeMillis() - splashTime ) > 3000L ) {
						Loader.accessStore( "CIRCUITSYS", 1 );
						Circuit.checkLanguage();

						// A lastSelection of -1 means no language has been chosen yet. The device
						// language is matched against languageFiles first with its country, then
						// alone: language es with country MX tries "/es-MX.lng" and then
						// "/es.lng". When nothing matches, the language menu, state 2, is
						// requested.
						if ( GameState.lastSelection == -1 ) {
							Circuit.checkLanguage();
							GameState.lastSelection = 0;
							if ( Circuit.ms_zLanguage == null || Circuit.ms_zLanguage.equals( "" ) ) {
								GameState.requestState( 2 );
							} else {
								GameState.lastSelection = -1;
								for ( int i = 0; i < GameState.languageFiles.length; i++ ) {
									if ( ( "/" + Circuit.ms_zLanguage + "-" + Circuit.ms_zCountry + ".lng" ).equals( GameState.languageFiles[ i ] ) ) {
										GameState.lastSelection = i;
										break;
									}
								}
								if ( GameState.lastSelection == -1 ) {
									for ( int i = 0; i < GameState.languageFiles.length; i++ ) {
										if ( ( "/" + Circuit.ms_zLanguage + ".lng" ).equals( GameState.languageFiles[ i ] ) ) {
											GameState.lastSelection = i;
											break;
										}
									}
								}
								if ( GameState.lastSelection == -1 ) {
									GameState.requestState( 2 );
								}
							}

							Loader.accessStore( "CIRCUITSYS", 0 );
						}
						// Still unresolved, so stay here and leave the choice to the language
						// menu; otherwise load the chosen strings and request the intro, or state
						// 5 if page 0 fails to load.
						if ( GameState.lastSelection == -1 ) {
							break;
						}
						Loader.loadStrings( GameState.languageFiles[ GameState.lastSelection ], 0, GameState.languageStrings );

						GameState.requestState( loadImages() );
					}
				}
				break;


			case 2:
				// Keys 5, 4 and 15 or a tap on button 0 confirm the current entry at once.
				if ( GameState.consumeKey( ( byte ) 5, true ) || GameState.consumeKey( ( byte ) 4, true )
						|| GameState.consumeKey( ( byte ) 15, true )
						|| GameState.isButtonTapped( 0 ) ) {
					// With a single menu row the language comes from that row's selected option,
					// otherwise from the focused row; column 0 of a languageRows row is the index
					// into languageFiles.
					if ( OptionMenu.itemCount == 1 ) {
						GameState.lastSelection = Background.languageRows[ OptionMenu.selectedOptions[ 0 ] ][ 0 ];
					} else {
						GameState.lastSelection = Background.languageRows[ OptionMenu.focusedItem ][ 0 ];
					}
					Loader.loadStrings( GameState.languageFiles[ GameState.lastSelection ], 0, GameState.languageStrings );
					Loader.accessStore( "CIRCUITSYS", 0 );
					GameState.requestState( loadImages() );
					return;
				}

				OptionMenu.updateMenu();

				// In single-row mode the title follows the option: titleIndex points into the
				// second half of languageNames at offset selectedOptions[0], and titleShown is
				// cleared.
				if ( OptionMenu.itemCount == 1 && ( OptionMenu.optionChanged || OptionMenu.selectionMade ) ) {
					OptionMenu.titleIndex = ( byte ) ( ( GameState.languageNames.length >> 1 ) + OptionMenu.selectedOptions[ 0 ] );
					OptionMenu.titleShown = false;
				}
				// A selection made inside the menu takes the same path as the confirm keys above.
				if ( OptionMenu.selectionMade ) {
					if ( OptionMenu.itemCount == 1 ) {
						GameState.lastSelection = Background.languageRows[ OptionMenu.selectedOptions[ 0 ] ][ 0 ];
					} else {
						GameState.lastSelection = Background.languageRows[ OptionMenu.focusedItem ][ 0 ];
					}
					Loader.loadStrings( GameState.languageFiles[ GameState.lastSelection ], 0, GameState.languageStrings );
					Loader.accessStore( "CIRCUITSYS", 0 );

					GameState.requestState( loadImages() );
				}
				break;


			case 4: {
				// Any confirm key or tap starts the exit animation and stops the opening curtains
				// of page 0 from being drawn. slideOffset is zeroed only on the first press, so
				// further presses do not restart the closing curtains.
				if ( GameState.consumeKey( ( byte ) 5, true ) || GameState.consumeKey( ( byte ) 4, true )
						|| GameState.consumeKey( ( byte ) 15, true ) || GameState.consumePointerTap( true, false ) ) {
					if ( !exiting ) {
						slideOffset = 0;
					}
					exiting = true;
					skipLines = true;
					return;
				}

				// Any exception thrown during this frame's update is caught at the end of the
				// block and the rest of the frame's update is abandoned.
				try {

					// start loading the next page in the background
					if ( stage < 7 ) {
						// currentPage names the page to fetch and can be read through
						// getCurrentPage; a Preloader is started on each frame while that page's
						// first image is still null.
						currentPage = stage + 1;
						if ( pageImages[ currentPage ][ 0 ] == null ) {
							Preloader loadThread = new Preloader();
							loadThread.start();
						}
					}

					if ( !exiting ) {
						// prepare the next page's paths two seconds before the page switch
						if ( GameState.pauseOffset + stageDurations[ stage ] - 2000 < System.currentTimeMillis() ) {
							// Pages 3, 4, 5 and 7 end without the strip wipe that render draws; on
							// the other pages revealing turns it on.
							if ( stage != 3 && stage != 4 && stage != 5 && stage != 7 ) {
								revealing = true;
							}
							// Only pages 2, 3, 4, 6 and 7 have paths to build. Each path array
							// holds a start point in its first two entries and an end point in its
							// last two, and its position array begins at the start point.
							switch ( stage + 1 ) {
								case 2:
									leftStart = new int[ 4 ];
									// Page 2's two images slide along the frame's top edge from
									// its left and right sides to x 51 and x 74. Example: bgWidth
									// 100 gives start x 14 and 114, stored as 14 << 8 = 3584 and
									// 114 << 8 = 29184.
									leftStart[ 0 ] = ( 64 - ( bgWidth >> 1 ) ) << 8;
									leftStart[ 1 ] = ( 80 - ( bgHeight >> 1 ) ) << 8;
									leftStart[ 2 ] = 51 << 8;
									leftStart[ 3 ] = ( 80 - ( bgHeight >> 1 ) ) << 8;
									rightStart = new int[ 4 ];
									rightStart[ 0 ] = ( 64 + ( bgWidth >> 1 ) ) << 8;
									rightStart[ 1 ] = ( 80 - ( bgHeight >> 1 ) ) << 8;
									rightStart[ 2 ] = 74 << 8;
									rightStart[ 3 ] = ( 80 - ( bgHeight >> 1 ) ) << 8;
									leftPos = new int[ 2 ];
									leftPos[ 0 ] = leftStart[ 0 ];
									leftPos[ 1 ] = leftStart[ 1 ];
									rightPos = new int[ 2 ];
									rightPos[ 0 ] = rightStart[ 0 ];
									rightPos[ 1 ] = rightStart[ 1 ];
									captionPos = new int[ 2 ];
									// captionPos is kept in whole pixels, unlike the fixed-point
									// paths, and drawLayer uses it without a shift.
									captionPos[ 0 ] = 84;
									captionPos[ 1 ] = textBase[ 1 ];
									break;


								case 3:
									sparkPath = new int[ 4 ];
									// The image travels along y 76 from one frame width left of
									// the screen center to the frame's left edge, center[0].
									sparkPath[ 0 ] = ( 64 - bgWidth ) << 8;
									sparkPath[ 1 ] = 76 << 8;
									sparkPath[ 2 ] = center[ 0 ] << 8;
									sparkPath[ 3 ] = 76 << 8;
									sparkPos = new int[ 2 ];
									sparkPos[ 0 ] = sparkPath[ 0 ];
									sparkPos[ 1 ] = sparkPath[ 1 ];
									break;


								case 4:
									// birdBase is a pixel position used directly by drawLayer;
									// birdPath below is fixed point.
									birdBase = new int[ 2 ];
									birdBase[ 0 ] = 49;
									birdBase[ 1 ] = 80;

									birdPath = new int[ 4 ];
									// Shift binds looser than addition, so this is (bgWidth + 128
									// - bgWidth) << 8, which is 128 << 8 for any bgWidth, the
									// right screen edge; birdPath[2] likewise is (64 + bgWidth /
									// 4) << 8.
									birdPath[ 0 ] = bgWidth + ( 128 - bgWidth ) << 8;
									birdPath[ 1 ] = ( 80 + 5 * bgHeight / 100 ) << 8;
									birdPath[ 2 ] = 64 + ( bgWidth >> 2 ) << 8;
									birdPath[ 3 ] = 80 << 8;
									birdPos = new int[ 2 ];
									birdPos[ 0 ] = birdPath[ 0 ];
									birdPos[ 1 ] = birdPath[ 1 ];
									break;


								case 6:

									// nextImageWidth is read from page 6's first image only when
									// that image is loaded and otherwise keeps its old value;
									// drawLayer uses it for the clips of page 6.
									if ( pageImages[ stage + 1 ][ 0 ] != null ) {
										nextImageWidth = pageImages[ stage + 1 ][ 0 ].getWidth();
									}
									layer6Path1 = new int[ 4 ];
									// By the same precedence this is (64 + 1.5 * bgWidth) << 8,
									// 214 pixels for bgWidth 100, off the right edge;
									// layer6Path1[3] is ((80 - bgHeight) >> 1) << 8, which is -10
									// << 8 = -2560 for bgHeight 100.
									layer6Path1[ 0 ] = 64 + bgWidth + ( bgWidth >> 1 ) << 8;
									layer6Path1[ 1 ] = 80 << 8;
									layer6Path1[ 2 ] = 32 - ( bgWidth >> 4 ) << 8;
									layer6Path1[ 3 ] = 80 - bgHeight >> 1 << 8;

									layer6Path2 = new int[ 4 ];
									// Reads pageImages[6][1], so page 6 must already be loaded
									// when this runs; a null image throws, and the catch below
									// abandons the frame.
									layer6Path2[ 0 ] = 64 + bgWidth + ( bgWidth >> 1 ) + ( pageImages[ 6 ][ 1 ].getWidth() >> 1 ) << 8;
									layer6Path2[ 1 ] = 67 << 8;
									layer6Path2[ 2 ] = 38 << 8;
									layer6Path2[ 3 ] = 67 << 8;
									layer6Pos2 = new int[ 2 ];
									layer6Pos2[ 0 ] = layer6Path2[ 0 ];
									layer6Pos2[ 1 ] = layer6Path2[ 1 ];

									layer6Path3 = new int[ 4 ];
									layer6Path3[ 0 ] = 64 << 8;
									// Layer 3 comes down from just above the top edge and layer 4
									// rises from below the bottom edge, both ending at y 80.
									layer6Path3[ 1 ] = ( -( bgHeight >> 1 ) - 1 ) << 8;
									layer6Path3[ 2 ] = 64 << 8;
									layer6Path3[ 3 ] = 80 << 8;

									layer6Path4 = new int[ 4 ];
									layer6Path4[ 0 ] = 96 + ( bgWidth >> 4 ) << 8;
									layer6Path4[ 1 ] = 160 + ( bgHeight >> 1 ) << 8;
									layer6Path4[ 2 ] = 96 + ( bgWidth >> 4 ) << 8;
									layer6Path4[ 3 ] = 80 << 8;

									layer6Pos1 = new int[ 2 ];
									layer6Pos1[ 0 ] = layer6Path1[ 0 ];
									layer6Pos1[ 1 ] = layer6Path1[ 1 ];

									layer6Pos3 = new int[ 2 ];
									layer6Pos3[ 0 ] = layer6Path3[ 0 ];
									layer6Pos3[ 1 ] = layer6Path3[ 1 ];

									layer6Pos4 = new int[ 2 ];
									layer6Pos4[ 0 ] = layer6Path4[ 0 ];
									layer6Pos4[ 1 ] = layer6Path4[ 1 ];

									layer6Path5 = new int[ 4 ];
									layer6Path5[ 0 ] = 87 << 8;
									layer6Path5[ 1 ] = ( center[ 1 ] - ( bgHeight >> 1 ) ) << 8;
									layer6Path5[ 2 ] = 5701632;
									layer6Path5[ 3 ] = 64 << 8;
									layer6Pos5 = new int[ 2 ];
									layer6Pos5[ 0 ] = layer6Path5[ 0 ];
									layer6Pos5[ 1 ] = layer6Path5[ 1 ];
									break;


								case 7:
									layer7Path = new int[ 4 ];
									// Page 7's main image slides along the frame's top edge from
									// one frame width left of the screen center to x 64 + bgWidth
									// / 2.
									layer7Path[ 0 ] = ( 64 - bgWidth ) << 8;
									layer7Path[ 1 ] = ( 80 - ( bgHeight >> 1 ) ) << 8;
									layer7Path[ 2 ] = ( 64 + ( bgWidth >> 1 ) ) << 8;
									layer7Path[ 3 ] = ( 80 - ( bgHeight >> 1 ) ) << 8;

									layer7Pos = new int[ 2 ];
									layer7Pos[ 0 ] = layer7Path[ 0 ];
									layer7Pos[ 1 ] = layer7Path[ 1 ];

									layer7Path2 = new int[ 4 ];
									// Layers 2 and 3 of page 7 share one path from beyond the
									// right edge to x 46 at y 73; layer7Pos3 moves separately
									// because drawLayer uses it as the clip origin.
									layer7Path2[ 0 ] = ( 64 + bgWidth + ( pageImages[ stage + 1 ][ 2 ].getWidth() >> 1 ) ) << 8;
									layer7Path2[ 1 ] = 73 << 8;
									layer7Path2[ 2 ] = 46 << 8;
									layer7Path2[ 3 ] = 73 << 8;
									layer7Pos2 = new int[ 2 ];
									layer7Pos2[ 0 ] = layer7Path2[ 0 ];
									layer7Pos2[ 1 ] = layer7Path2[ 1 ];

									layer7Pos3 = new int[ 2 ];
									layer7Pos3[ 0 ] = layer7Path2[ 0 ];
									layer7Pos3[ 1 ] = layer7Path2[ 1 ];
									break;
							}
						}

						// Page switch: pauseOffset restarts for the new page, and the images of
						// the finished page and all earlier ones are freed before stage
						// increments. Page 4 starts with vibrate(1000), page 5 frees sprite 0 and
						// page 7 resets slideOffset; after page 7 the exit animation starts
						// instead.
						if ( ( GameState.pauseOffset + stageDurations[ stage ] ) < System.currentTimeMillis() ) {
							GameState.pauseOffset = System.currentTimeMillis();
							revealing = false;
							if ( stage < 7 ) {
								releaseImages();
								stage++;
								if ( stage == 4 ) {
									GameState.vibrate( 1000 );
								} else if ( stage == 5 ) {
									Sprites.freeSprite( 0 );
								} else if ( stage == 7 ) {
									slideOffset = 0;
								}
							} else {
								exiting = true;
							}
						}
					}

					if ( !exiting ) {
						switch ( stage ) {

							case 0:
								// Page 0: after 200 ms layers 1 to 4 ease toward the end points of
								// their key arrays, with 16 or 24 as Flicker's step argument;
								// layer 5 waits until 15 * (8500 / 100) = 1275 ms have passed.
								if ( ( GameState.pauseOffset + 200 ) < System.currentTimeMillis() ) {
									layer1Pos = Flicker.interpolatePoint( layer1Pos[ 0 ], layer1Pos[ 1 ], keysLayer1[ 0 ], keysLayer1[ 1 ], keysLayer1[ 2 ], keysLayer1[ 3 ], 16, false );
									layer2Pos = Flicker.interpolatePoint( layer2Pos[ 0 ], layer2Pos[ 1 ], keysLayer2[ 0 ], keysLayer2[ 1 ], keysLayer2[ 2 ], keysLayer2[ 3 ], 24, false );
									layer3Pos = Flicker.interpolatePoint( layer3Pos[ 0 ], layer3Pos[ 1 ], keysLayer3[ 0 ], keysLayer3[ 1 ], keysLayer3[ 2 ], keysLayer3[ 3 ], 24, false );
									layer4Pos = Flicker.interpolatePoint( layer4Pos[ 0 ], layer4Pos[ 1 ], keysLayer4[ 0 ], keysLayer4[ 1 ], keysLayer4[ 2 ], keysLayer4[ 3 ], 24, false );
									if ( ( GameState.pauseOffset + 15 * ( stageDurations[ stage ] / 100 ) ) < System.currentTimeMillis() ) {
										layer5Pos = Flicker.interpolatePoint( layer5Pos[ 0 ], layer5Pos[ 1 ], keysLayer5[ 0 ], keysLayer5[ 1 ], keysLayer5[ 2 ], keysLayer5[ 3 ], 18, false );
									}
								}

								// In the last two seconds of page 0 the ball starts: s is the time
								// into that window, and e covers that window plus all of page 1,
								// 5500 + 2000 = 7500 ms, so one ball timeline spans the page
								// switch.
								if ( ( System.currentTimeMillis() - GameState.pauseOffset ) > stageDurations[ stage ] - 2000 ) {
									int s = ( int ) ( System.currentTimeMillis() - GameState.pauseOffset ) - ( stageDurations[ stage ] - 2000 );
									int e = stageDurations[ stage + 1 ] + 2000;
									ballPos = effect.computeOffsets( s, e, bgWidth );
								}
								if ( !stageEntered ) {
									stageEntered = true;
								}
								break;


							case 1: {
								// Continues the ball timeline from page 0 by adding the 2000 ms
								// already spent there. From 3500 ms on, the caption moves from x
								// 84 to 44 over 9000 ms, page 2's length plus this two-second
								// lead, and bobs through waveTable, advancing one entry every
								// three blink counts.
								int s = ( int ) ( ( System.currentTimeMillis() - GameState.pauseOffset ) + 2000 );
								int e = stageDurations[ stage ] + 2000 + 1;
								ballPos = effect.computeOffsets( s, e, bgWidth );
								if ( ( System.currentTimeMillis() - GameState.pauseOffset ) > ( stageDurations[ stage ] - 2000 ) ) {
									captionPos[ 0 ] = ( int ) Flicker.interpolateLong( 84, 44,
											System.currentTimeMillis() - GameState.pauseOffset - ( stageDurations[ stage ] - 2000 ),
											stageDurations[ 2 ] + 2000 );
									captionPos[ 1 ] = textBase[ 1 ] + 2 + waveTable[ ( GameState.blinkCounter / 3 ) % waveTable.length ];
								}
							}
							break;


							case 2:
								// Page 2: both side images slide over the whole 7000 ms, and the
								// caption's time gets the 2000 ms lead from page 1 added so its
								// motion carries on without a jump.
								leftPos[ 0 ] = ( int ) Flicker.interpolateLong( leftStart[ 0 ], leftStart[ 2 ],
										System.currentTimeMillis() - GameState.pauseOffset,
										stageDurations[ stage ] );
								rightPos[ 0 ] = ( int ) Flicker.interpolateLong( rightStart[ 0 ], rightStart[ 2 ],
										System.currentTimeMillis() - GameState.pauseOffset,
										stageDurations[ stage ] );
								captionPos[ 0 ] = ( int ) Flicker.interpolateLong( 84, 44,
										System.currentTimeMillis() - GameState.pauseOffset + 2000,
										stageDurations[ 2 ] + 2000 );
								captionPos[ 1 ] = textBase[ 1 ] + 2 + waveTable[ ( GameState.blinkCounter / 3 ) % waveTable.length ];
								break;


							case 3: {
								// Page 3: totalTime rises from 0 to 63 across the page, mediumTime
								// and fastTime at a half and a third of it; at 4500 ms of 9000
								// they are 31, 15 and 10. The bounds passed to randomBelow fall
								// with them, from 65, 32 and 22 at the start to 2, 1 and 1 at the
								// end. The page switch check above runs first, so elapsed time
								// never exceeds the duration here and the bounds stay positive.
								effect.updateInterval( phase, 1, 20, 500, true );
								hasSparks = effect.isActive( 1 );
								int y = center[ 1 ];
								int totalTime = ( int ) ( 63L * ( System.currentTimeMillis() - GameState.pauseOffset ) ) / stageDurations[ stage ];
								int mediumTime = totalTime / 2;
								int fastTime = totalTime / 3;
								for ( int i = 0; i < 6; i++ ) {
									if ( GameState.randomBelow( 64 - totalTime + 1 ) == 0 ) {
										int x = GameState.randomRange( 0, 144 );
										// Each group starts its particles at a random x from 0 to
										// 144 on the frame's top edge, and the third and fourth
										// arguments double from group to group: with thickness 4
										// they are -4 and 8, then -8 and 16, then -16 and 32,
										// shifted into fixed point.
										Sprites.spawnParticle(
												x << 8,
												y << 8,
												-( thickness ) << 8,
												( thickness << 1 ) << 8,
												( byte ) 0,
												-7502690 );
									}
								}
								for ( int i = 0; i < 4; i++ ) {
									if ( GameState.randomBelow( 32 - mediumTime ) == 0 ) {
										int x = GameState.randomRange( 0, 144 );
										Sprites.spawnParticle(
												x << 8,
												center[ 1 ] << 8,
												-( thickness << 1 ) << 8,
												( thickness << 2 ) << 8,
												( byte ) 0,
												-6054991 );
									}
								}
								for ( int i = 0; i < 2; i++ ) {
									if ( GameState.randomBelow( 21 - fastTime + 1 ) == 0 ) {
										int x = GameState.randomRange( 0, 144 );
										Sprites.spawnParticle(
												x << 8,
												center[ 1 ] << 8,
												-( thickness << 2 ) << 8,
												( thickness << 3 ) << 8,
												( byte ) 0,
												-2566943 );
									}
								}

								// The image on sparkPath starts moving after 10% of the page, 900
								// ms.
								if ( ( GameState.pauseOffset + stageDurations[ stage ] * 10 / 100 ) < System.currentTimeMillis() ) {
									sparkPos = Flicker.interpolateStep( sparkPos[ 0 ], sparkPos[ 1 ], sparkPath[ 0 ], sparkPath[ 1 ], sparkPath[ 2 ], sparkPath[ 3 ], 36, ( byte ) 3, false );
								}
							}
							break;


							case 4:
								// flashed only records that 20% of page 4, 1200 ms, has passed;
								// birdVisible, cleared after one second, is what ends the white
								// flash in drawLayer.
								if ( !flashed && ( GameState.pauseOffset + 20 * ( stageDurations[ stage ] / 100 ) ) < System.currentTimeMillis() ) {
									flashed = true;
								}

								effect.adjustCounter( phase, 0 );

								if ( ( GameState.pauseOffset + 1000 ) < System.currentTimeMillis() ) {

									birdVisible = false;
									birdPos = Flicker.interpolatePoint( birdPos[ 0 ], birdPos[ 1 ], birdPath[ 0 ], birdPath[ 1 ], birdPath[ 2 ], birdPath[ 3 ], 12, false );
								}
								break;


							case 5:
								// After 40% of page 5, 2800 ms, effect starts timing flag 2; while
								// the flag is off, six white particles of type 1 are spawned per
								// frame. nextInt() % 1536 keeps the sign of nextInt(), so x lies
								// from -1535 to 1535 before the shift, and y from -959 to 959.
								if ( ( GameState.pauseOffset + 40 * ( stageDurations[ stage ] / 100 ) ) < System.currentTimeMillis() ) {
									effect.updateInterval( phase, 2, 20, 25, true );
								}

								if ( !effect.isActive( 2 ) ) {
									for ( int i = 0; i < 6; i++ ) {
										Sprites.spawnParticle(
												( ( GameState.random.nextInt() % 1536 ) ) << 8,
												( ( GameState.random.nextInt() % 960 ) ) << 8,
												3072,
												3072,
												( byte ) 1,
												0xFFFFFFFF );
									}
								}
								break;


							case 6:
								// Page 6 runs in legs: layers 1 and 2 slide in until layer 1's
								// whole-pixel x reaches its target, after which wingOpen sends
								// layer 2 from its path end to endTarget (51, 64). Layer 3 waits
								// for 30% of the page, 2250 ms; layer 4 waits for 60%, 4500 ms,
								// and once it reaches its end y, tailOpen hands the motion over to
								// layer 5.
								if ( !wingOpen ) {
									layer6Pos1 = Flicker.interpolateStep( layer6Pos1[ 0 ], layer6Pos1[ 1 ], layer6Path1[ 0 ], layer6Path1[ 1 ], layer6Path1[ 2 ], layer6Path1[ 3 ], speed, ( byte ) 2, false );
									layer6Pos2 = Flicker.interpolateStep( layer6Pos2[ 0 ], layer6Pos2[ 1 ], layer6Path2[ 0 ], layer6Path2[ 1 ], layer6Path2[ 2 ], layer6Path2[ 3 ], speed, ( byte ) 2, false );
								} else {
									layer6Pos2 = Flicker.interpolateStep( layer6Pos2[ 0 ], layer6Pos2[ 1 ], layer6Path2[ 2 ], layer6Path2[ 3 ], endTarget[ 0 ], endTarget[ 1 ], 36, ( byte ) 3, false );
								}

								if ( ( layer6Pos1[ 0 ] >> 8 ) == layer6Path1[ 2 ] >> 8 && !wingOpen ) {
									wingOpen = true;
								}

								if ( ( GameState.pauseOffset + stageDurations[ stage ] * 30 / 100 ) < System.currentTimeMillis() ) {
									layer6Pos3 = Flicker.interpolateStep( layer6Pos3[ 0 ], layer6Pos3[ 1 ], layer6Path3[ 0 ], layer6Path3[ 1 ], layer6Path3[ 2 ], layer6Path3[ 3 ], speed, ( byte ) 1, false );
								}

								if ( !tailOpen ) {
									if ( ( GameState.pauseOffset + stageDurations[ stage ] * 60 / 100 ) < System.currentTimeMillis() ) {
										layer6Pos4 = Flicker.interpolateStep( layer6Pos4[ 0 ], layer6Pos4[ 1 ], layer6Path4[ 0 ], layer6Path4[ 1 ], layer6Path4[ 2 ], layer6Path4[ 3 ], speed, ( byte ) 0, false );
									}
								} else {
									layer6Pos5 = Flicker.interpolateStep( layer6Pos5[ 0 ], layer6Pos5[ 1 ], layer6Path5[ 0 ], layer6Path5[ 1 ], layer6Path5[ 2 ], layer6Path5[ 3 ], 18, ( byte ) 1, false );
								}

								if ( ( layer6Pos4[ 1 ] >> 8 ) == ( layer6Path4[ 3 ] >> 8 ) && !tailOpen ) {
									tailOpen = true;
								}
								break;


							case 7:
								// Page 7: the main image moves at once, and layers 2 and 3 start
								// together after 20%, 1700 ms, on the same path and step, so they
								// stay aligned.
								layer7Pos = Flicker.interpolateStep( layer7Pos[ 0 ], layer7Pos[ 1 ], layer7Path[ 0 ], layer7Path[ 1 ], layer7Path[ 2 ], layer7Path[ 3 ], speed, ( byte ) 3, false );
								if ( ( GameState.pauseOffset + stageDurations[ stage ] * 20 / 100 ) < System.currentTimeMillis() ) {
									layer7Pos2 = Flicker.interpolateStep( layer7Pos2[ 0 ], layer7Pos2[ 1 ], layer7Path2[ 0 ], layer7Path2[ 1 ], layer7Path2[ 2 ], layer7Path2[ 3 ], speed, ( byte ) 3, false );
									layer7Pos3 = Flicker.interpolateStep( layer7Pos3[ 0 ], layer7Pos3[ 1 ], layer7Path2[ 0 ], layer7Path2[ 1 ], layer7Path2[ 2 ], layer7Path2[ 3 ], speed, ( byte ) 3, false );
								}
								break;
						}

					} else {

						// closing curtains, then slide the remaining band off to the right
						if ( !slideDone ) {
							// With speed 3 the curtains grow 5 pixels per frame, and afterwards
							// the remaining band moves 21 pixels per frame.
							slideOffset += 16 / speed;
						} else {
							slideX += 64 / speed;
						}

						// Once the curtains pass three quarters of the frame height, 75 for a
						// 100-pixel frame, the band starts to shrink: slideDepth grows until
						// bgHeight + center[1] / 2 - 2 * slideDepth is no more than sceneHeight,
						// slideDone then switches to sliding, and state 5 is requested once slideX
						// passes 128.
						if ( slideOffset > ( bgHeight >> 1 ) + ( bgHeight >> 2 ) && !slideDone ) {
							slideStarted = true;
						}

						if ( slideStarted ) {
							if ( ( bgHeight + ( center[ 1 ] >> 1 ) - ( slideDepth << 1 ) ) > sceneHeight ) {
								slideDepth += 16 / speed;
							} else {
								slideDone = true;

							}
						}

						if ( slideX > 128 ) {
							GameState.requestState( 5 );
						}
					}
				} catch ( Exception e ) {
				}
				break;
			}


			case 5:
				// Skipping or waiting 6000 ms both call Loader.accessStore for "CIRCUITPLY" with 1
				// and request state 6; the timeout path does not return, so the rest of this frame
				// still runs.
				if ( GameState.consumeKey( ( byte ) 5, true ) || GameState.consumeKey( ( byte ) 4, true )
						|| GameState.consumeKey( ( byte ) 15, true )
						|| GameState.isButtonTapped( 0 ) ) {
					Loader.accessStore( "CIRCUITPLY", 1 );
					GameState.requestState( 6 );
					return;
				}

				if ( System.currentTimeMillis() - scene5Start > 6000 ) {
					Loader.accessStore( "CIRCUITPLY", 1 );
					GameState.requestState( 6 );
				}

				if ( ribbonActive ) {
					// ribbonOffset advances 2 pixels per frame and wraps by one width of image 29:
					// with width 40 it goes 38, 40, then 42 - 40 = 2.
					if ( ( ribbonOffset += 2 ) > Sprites.images[ 29 ].getWidth() ) {
						ribbonOffset = ribbonOffset - Sprites.images[ 29 ].getWidth();
					}
				}

				CircuitGame.updateSparks();
				if ( CircuitGame.introPhase == 2 ) {
					ribbonActive = true;
				}
				break;
		}
	}


	/**
	 * Paints one intro page into the current clip. render calls it once per frame, or up to four
	 * times per page during the strip wipe, each time with a different clip; any exception is
	 * caught so a missing image only cuts that page's drawing short.
	 */
	private static void drawLayer( CanvasPainter g, int layer ) {
		try {
			switch ( layer ) {

				case 0:
					// Yellow fill and rays behind the frame area; the rays' center is x 48 and the
					// vertical middle of the frame.
					g.setArgbColor( 0xffffeb32 );
					g.fillRect( center[ 0 ], center[ 1 ], pageImages[ layer ][ 6 ].getWidth(), pageImages[ layer ][ 6 ].getHeight() );
					Sprites.drawRays( g, 0xfff26509, 48, center[ 1 ] + ( pageImages[ layer ][ 6 ].getHeight() >> 1 ), 32,
							center[ 0 ], center[ 1 ], pageImages[ layer ][ 6 ].getWidth(), pageImages[ layer ][ 6 ].getHeight() );

					// Page 0's layers are clipped to the frame's column from the screen top down
					// to the frame's bottom.
					g.saveClip();
					g.intersectClip( center[ 0 ], 0, pageImages[ layer ][ 6 ].getWidth(), center[ 1 ] + pageImages[ layer ][ 6 ].getHeight() );

					g.drawImageAnchored(
							pageImages[ layer ][ 0 ],
							hudPos[ 0 ],
							hudPos[ 1 ],
							3
					);
					// Here center[0] is added to the fixed-point value before the whole sum is
					// shifted right by 8.
					g.drawImageAnchored(
							pageImages[ layer ][ 1 ],
							center[ 0 ] + layer1Pos[ 0 ] >> 8,
							layer1Pos[ 1 ] >> 8,
							3
					);
					g.drawImageAnchored(
							pageImages[ layer ][ 2 ],
							center[ 0 ] + layer2Pos[ 0 ] >> 8,
							layer2Pos[ 1 ] >> 8,
							0
					);
					g.drawImageAnchored(
							pageImages[ layer ][ 3 ],
							center[ 0 ] + layer3Pos[ 0 ] >> 8,
							layer3Pos[ 1 ] >> 8,
							0
					);
					g.drawImageAnchored(
							pageImages[ layer ][ 4 ],
							center[ 0 ] + layer4Pos[ 0 ] >> 8,
							layer4Pos[ 1 ] >> 8,
							0
					);
					g.drawImageAnchored(
							pageImages[ layer ][ 5 ],
							center[ 0 ] + layer5Pos[ 0 ] >> 8,
							layer5Pos[ 1 ] >> 8,
							0
					);

					// The frame image, entry 6, is drawn last over the layers, clipped to its
					// column.
					g.restoreClip();
					g.intersectClip( center[ 0 ], 0, 128, 160 );
					g.drawImageAnchored(
							pageImages[ layer ][ 6 ],
							center[ 0 ], center[ 1 ],
							0
					);
					g.restoreClip();

					// opening curtains
					if ( !skipLines ) {
						// Two black bands start overlapping over the frame and pull apart as
						// slideOffset grows. With bgHeight 100 and center[1] 30 each band is 65 -
						// slideOffset tall, one starting at y 23 and the other at y 73 +
						// slideOffset.
						g.setRGB( 0, 0, 0 );
						g.fillRect( 0, center[ 1 ] - ( center[ 1 ] >> 2 ),
								128,
								( ( bgHeight >> 1 ) + ( center[ 1 ] >> 1 ) - slideOffset ) );
						g.fillRect( 0, center[ 1 ] + ( bgHeight >> 1 ) - ( center[ 1 ] >> 2 ) + slideOffset,
								128,
								( ( bgHeight >> 1 ) + ( center[ 1 ] >> 1 ) - slideOffset ) );
					}
					// Before the exit starts this is the only place slideOffset grows, by 9 /
					// speed, 3 per call, until it reaches bgHeight; it grows once per call, so a
					// frame that draws page 0 several times moves it further.
					if ( slideOffset < bgHeight ) {
						slideOffset += 9 / speed;
					} else {
						return;
					}
					break;


				case 1: {
					g.drawImageAnchored(
							pageImages[ layer ][ 0 ],
							center[ 0 ],
							center[ 1 ],
							0
					);

					g.setArgbColor( 0xfffe5e12 );
					// effect.scale acts as a factor with 8 fractional bits: 256 gives a ball as
					// wide as image 1, 128 half as wide. The ball is centered on ballPos, which is
					// used in whole pixels.
					int ballSize = ( pageImages[ layer ][ 1 ].getWidth() * effect.scale ) >> 8;
					g.fillRoundRect( ballPos[ 0 ] - ( ballSize >> 1 ), ballPos[ 1 ] - ( ballSize >> 1 ), ballSize, ballSize );
					g.setArgbColor( 0xff000000 );
					g.strokeRoundRect( ballPos[ 0 ] - ( ballSize >> 1 ), ballPos[ 1 ] - ( ballSize >> 1 ), ballSize, ballSize );
				}
				break;


				case 2:
					g.drawImageAnchored(
							pageImages[ layer ][ 0 ],
							center[ 0 ],
							center[ 1 ],
							0
					);

					g.saveClip();
					// Page 2's moving images are clipped to the frame, and the frame image, entry
					// 4, is drawn over them afterwards.
					g.intersectClip( center[ 0 ], center[ 1 ], bgWidth, bgHeight );

					g.drawImageAnchored(
							pageImages[ layer ][ 1 ],
							( leftPos[ 0 ] >> 8 ),
							leftPos[ 1 ] >> 8,
							24
					);

					g.drawImageAnchored(
							pageImages[ layer ][ 2 ],
							( rightPos[ 0 ] >> 8 ),
							rightPos[ 1 ] >> 8,
							20
					);
					g.drawImageAnchored(
							pageImages[ layer ][ 3 ],
							captionPos[ 0 ],
							captionPos[ 1 ],
							3
					);
					g.intersectClip( center[ 0 ], 0, 128, 160 );
					g.drawImageAnchored(
							pageImages[ layer ][ 4 ],
							center[ 0 ], center[ 1 ],
							0
					);
					g.restoreClip();
					break;


				case 3:
					g.drawImageAnchored(
							pageImages[ layer ][ 0 ],
							center[ 0 ],
							center[ 1 ],
							0
					);
					// Image 1 is drawn only while effect flag 1 is active, the same flag
					// updateState copies into hasSparks.
					if ( effect.isActive( 1 ) ) {
						g.drawImageAnchored(
								pageImages[ layer ][ 1 ],
								center[ 0 ],
								center[ 1 ],
								0
						);
					}
					g.saveClip();
					g.intersectClip( center[ 0 ], center[ 1 ], bgWidth, bgHeight );
					g.drawImageAnchored(
							pageImages[ layer ][ 2 ],
							( sparkPos[ 0 ] >> 8 ),
							sparkPos[ 1 ] >> 8,
							20
					);

					Sprites.drawParticles( g, 0, true );
					g.restoreClip();
					break;


				case 4:

					g.drawImageAnchored(
							pageImages[ layer ][ 0 ],
							center[ 0 ], center[ 1 ],
							0
					);
					g.saveClip();
					// The moving image is clipped to everything left of the page background's
					// right edge, so it appears as it slides in from x 128.
					g.intersectClip( 0, 0, center[ 0 ] + pageImages[ layer ][ 0 ].getWidth(), 160 );
					g.drawImageAnchored(
							pageImages[ layer ][ 1 ],
							( ( center[ 0 ] + birdPos[ 0 ] ) >> 8 ), birdPos[ 1 ] >> 8,
							0
					);
					g.restoreClip();
					// Images 2 and 3 alternate every 250 ms of nextFrameTime and jitter around
					// birdBase: nextInt() % 2 adds -1, 0 or 1 to x, and (nextInt() % 160) >> 6
					// adds -3 to 2 to y, since the shift rounds negative values down.
					g.drawImageAnchored(
							pageImages[ layer ][ GameState.nextFrameTime % 500 < 250 ? 2 : 3 ],
							( birdBase[ 0 ] + GameState.random.nextInt() % 2 ),
							birdBase[ 1 ] + ( GameState.random.nextInt() % 160 >> 6 ),
							3
					);
					// Translucent white over the frame on even blink counts makes a flash until
					// updateState clears birdVisible after one second.
					if ( birdVisible && ( GameState.blinkCounter % 2 ) == 0 ) {
						g.setArgbColor( 0x88ffffff );
						g.fillRect( center[ 0 ], center[ 1 ], bgWidth, bgHeight );
						g.setArgbColor( 0xffffffff );
					}
					break;


				case 5:
					// Page 5 shows its picture and the type-1 particles while effect flag 2 is
					// off, and a translucent white veil while it is on.
					g.saveClip();
					g.intersectClip( center[ 0 ], center[ 1 ], bgWidth, bgHeight );
					if ( !effect.isActive( 2 ) ) {
						g.drawImageAnchored(
								pageImages[ layer ][ 0 ], 64, 80, 3
						);
						g.restoreClip();
						g.intersectClip( center[ 0 ], center[ 1 ], bgWidth, bgHeight );
						Sprites.drawParticles( g, 1, true );
					}
					if ( effect.isActive( 2 ) ) {
						g.setArgbColor( 0x88ffffff );
						g.fillRect( center[ 0 ], center[ 1 ], bgWidth, bgHeight );
						g.setArgbColor( 0xffffffff );
					}
					g.restoreClip();
					break;


				case 6:
					g.saveClip();
					g.drawImageAnchored(
							pageImages[ layer ][ 0 ],
							layer6Pos1[ 0 ] >> 8,
							layer6Pos1[ 1 ] >> 8,
							3
					);
					// Layer 1 shows only inside a band as wide as layer 0 whose left edge is half
					// of nextImageWidth left of layer 0's x, so the band moves with layer 0.
					g.intersectClip(
							( layer6Pos1[ 0 ] >> 8 ) - ( nextImageWidth >> 1 ),
							0,
							pageImages[ layer ][ 0 ].getWidth(),
							160
					);
					g.drawImageAnchored(
							pageImages[ layer ][ 1 ],
							layer6Pos2[ 0 ] >> 8,
							layer6Pos2[ 1 ] >> 8,
							3
					);
					g.restoreClip();
					g.drawImageAnchored(
							pageImages[ layer ][ 2 ],
							layer6Pos3[ 0 ] >> 8,
							layer6Pos3[ 1 ] >> 8,
							3
					);
					g.drawImageAnchored(
							pageImages[ layer ][ 3 ],
							layer6Pos4[ 0 ] >> 8,
							layer6Pos4[ 1 ] >> 8,
							3
					);
					g.restoreClip();

					// Layer 4 shows only below the frame's top and left of layer 3's path x plus
					// half of nextImageWidth.
					g.intersectClip( 0, center[ 1 ], 96 + ( bgWidth >> 4 ) + ( nextImageWidth >> 1 ), 160 );
					g.drawImageAnchored(
							pageImages[ layer ][ 4 ],
							layer6Pos5[ 0 ] >> 8,
							layer6Pos5[ 1 ] >> 8,
							0
					);
					g.restoreClip();
					break;


				case 7:
					g.drawImageAnchored(
							pageImages[ layer ][ 0 ],
							layer7Pos[ 0 ] >> 8,
							layer7Pos[ 1 ] >> 8,
							24
					);

					// A yellow box and rays the size of image 2 sit at layer7Pos2; then the clip
					// is set to image 2's rectangle at layer7Pos3, image 1 is drawn near its
					// bottom and image 2 on top. The clip is left set, and render resets it
					// afterwards.
					g.setArgbColor( 0xffffeb32 );
					g.fillRect( layer7Pos2[ 0 ] >> 8,
							center[ 0 ] + layer7Pos2[ 1 ] >> 8,
							pageImages[ layer ][ 2 ].getWidth(),
							pageImages[ layer ][ 2 ].getHeight() );

					Sprites.drawRays( g, 0xfff26509,
							( layer7Pos2[ 0 ] >> 8 ) + ( pageImages[ layer ][ 2 ].getWidth() >> 1 ),
							( layer7Pos2[ 1 ] >> 8 ) + ( pageImages[ layer ][ 2 ].getHeight() >> 1 ),
							8,
							center[ 0 ] + layer7Pos2[ 0 ] >> 8,
							layer7Pos2[ 1 ] >> 8,
							pageImages[ layer ][ 2 ].getWidth(),
							pageImages[ layer ][ 2 ].getHeight() );

					g.setClip( layer7Pos3[ 0 ] >> 8,
							layer7Pos3[ 1 ] >> 8,
							pageImages[ layer ][ 2 ].getWidth(),
							pageImages[ layer ][ 2 ].getHeight() );

					g.drawImageAnchored(
							pageImages[ layer ][ 1 ],
							( layer7Pos2[ 0 ] >> 8 ) + ( pageImages[ layer ][ 1 ].getWidth() >> 1 ),
							( layer7Pos2[ 1 ] >> 8 ) + ( pageImages[ layer ][ 2 ].getHeight() - ( pageImages[ layer ][ 1 ].getHeight() >> 1 ) ),
							3
					);

					g.drawImageAnchored(
							pageImages[ layer ][ 2 ],
							layer7Pos3[ 0 ] >> 8,
							layer7Pos3[ 1 ] >> 8,
							0
					);
					break;
			}
		} catch ( Exception e ) {
		}
	}


	/**
	 * Draws the current state on the 128 by 160 screen, whose center is 64, 80.
	 */
	static void render( CanvasPainter g ) {
		switch ( GameState.state ) {

			case 1:
				// The screen stays untouched until the splash image has loaded; it is then filled
				// and the image drawn at the center.
				if ( Sprites.images[ 0 ] != null ) {
					g.setArgbColor( 0xFFFFFF );
					g.setClip( 0, 0, 128, 160 );
					g.fillRect( 0, 0, 128, 160 );
					g.drawImageRegion(
							Sprites.images[ 0 ],
							0,
							0,
							Sprites.images[ 0 ].getWidth(),
							Sprites.images[ 0 ].getHeight(),
							0,
							64,
							80,
							3
					);
				}
				break;


			case 2:
				g.setClip( 0, 0, 128, 160 );
				Background.paintBackground( g );
				GameState.drawSlideScreen( g, 0, -1 );
				Sprites.drawAll( g, true );
				OptionMenu.drawMenu( g, true );
				break;


			// The menu here draws the slide screen after the menu, while state 2 draws it before.
			case 3:
				Background.paintBackground( g );
				Sprites.drawAll( g, true );
				OptionMenu.drawMenu( g, true );
				GameState.drawSlideScreen( g, 0, -1 );
				break;


			case 4: {
				CanvasPainter ctx = g;
				try {
					Background.paintBackground( ctx );
					// Until the exit band starts shrinking, a black band is drawn first, covering
					// the frame plus a quarter of center[1] above and below it; the page is then
					// drawn over it.
					if ( !slideStarted ) {
						ctx.setArgbColor( 0xff000000 );
						ctx.fillRect(
								0,
								center[ 1 ] - ( center[ 1 ] >> 2 ),
								128,
								( bgHeight + ( center[ 1 ] >> 1 ) ) );
					}

					// wipe from the current page to the next one in four vertical strips
					if ( revealing ) {
						// revealTime counts from two seconds before the page switch. Strip i is 33
						// pixels wide at x 33 * i and starts 250 ms after strip i - 1; its
						// next-page part is 33 * t / 2000 rounded down, then doubled. At
						// revealTime 600 strip 1 gets 33 * 350 / 2000 = 5, doubled to 10 pixels of
						// the next page and 23 of the current one; each strip is fully replaced by
						// about 1780 ms, before the switch.
						int revealTime = ( int ) ( System.currentTimeMillis()
								- ( GameState.pauseOffset + ( stageDurations[ stage ] - 2000 ) ) );
						for ( int i = 0; i < 4; i++ ) {
							int wipePx = Math.max( 0, 33 * ( revealTime - ( i * 500 ) / 2 ) / 2000 ) * 2;
							if ( wipePx > 0 && !slideStarted ) {
								ctx.setClip( i * 33, 0, wipePx, 160 );
								drawLayer( ctx, stage + 1 );
							}
							if ( wipePx < 33 && !slideStarted ) {
								ctx.setClip( i * 33 + wipePx, 0, 33 - wipePx, 160 );
								drawLayer( ctx, stage );
							}
						}

						ctx.setClip( 0, 0, 128, 160 );
					} else if ( !slideStarted ) {
						drawLayer( ctx, stage );
					}

					// Two bands of height slideOffset close in from the top and bottom of the
					// black area; once slideStarted is set, a single band inset by slideDepth at
					// top and bottom is drawn shifted right by slideX.
					if ( exiting ) {
						ctx.setClip( 0, 0, 128, 160 );
						ctx.setRGB( 0, 0, 0 );
						if ( !slideStarted ) {
							ctx.fillRect( 0, ( center[ 1 ] - ( center[ 1 ] >> 2 ) ), 128, slideOffset );
							ctx.fillRect( 0, ( center[ 1 ] + ( center[ 1 ] >> 2 ) + bgHeight ) - slideOffset, 128, slideOffset );
						} else {
							ctx.fillRect( slideX, ( center[ 1 ] - ( center[ 1 ] >> 2 ) ) + slideDepth, 128,
									( ( bgHeight + ( center[ 1 ] >> 1 ) ) - ( slideDepth << 1 ) ) );
						}
					}
				} catch ( Exception e ) {}
				// Resets the clip that the page drawing may have left set, so the slide screen
				// covers the whole screen.
				g.setClip( 0, 0, 128, 160 );
				GameState.drawSlideScreen( g, 0, -1 );
				break;
			}


			case 5:
				g.setClip( 0, 0, 128, 160 );
				Background.paintBackground( g );

				// The two ribbon rows scroll in opposite directions: the top row of image 29
				// starts one width left of the screen and moves right by ribbonOffset, the bottom
				// row of image 30 starts at 0 and moves left. Both loops draw enough copies to
				// cover all 128 pixels for any offset from 0 to the width.
				if ( ribbonActive ) {
					int ribbonWidth = Sprites.images[ 29 ].getWidth();
					for ( int x = -( ribbonWidth ); x < 128; x += ribbonWidth ) {
						g.drawImageAnchored(
								Sprites.images[ 29 ],
								x + ribbonOffset,
								ribbonY1,
								2
						);
					}
					for ( int x = 0; x < ribbonWidth + 128; x += ribbonWidth ) {
						g.drawImageAnchored(
								Sprites.images[ 30 ],
								x - ribbonOffset,
								ribbonY2,
								2
						);
					}
				}

				CircuitGame.drawIntro( g );
				GameState.drawSlideScreen( g, 0, -1 );
				break;
		}
	}


	/**
	 * These getters return the shared arrays themselves, not copies, so changes made by a caller
	 * are seen here.
	 */
	static PixelImage[][] getPageImages() {
		return pageImages;
	}

	static int getCurrentPage() {
		return currentPage;
	}

	static String[][] getImagePaths() {
		return imagePaths;
	}


	/**
	 * Runs from the static block at the end of the class, after every field initializer above it,
	 * so waveTable is already allocated. The index (i << 6) % 512 steps through 0, 64, ..., 448
	 * and repeats every eight values, so the 64 entries hold one eight-entry cycle eight times
	 * over; endTarget is layer 2's final point on page 6.
	 */
	private static void classInit() {
		for ( int i = 0; i < 32; ++i ) {
			waveTable[ i ] = ( byte ) ( 2 * Sprites.sin[ ( ( i << 6 ) % 512 ) ] >> 16 );
			waveTable[ i + 32 ] = ( byte ) ( 2 * Sprites.sin[ ( ( i << 6 ) % 512 ) ] >> 16 );
		}
		endTarget = new int[] {
			51 << 8,
			64 << 8
		};
	}


	/**
	 * Not instantiable; all state and behavior are static.
	 */
	private PageSequence() {
	}


	/**
	 * Rows given to OptionMenu.setupMenu for state 3.
	 */
	private static byte[][]		soundRows	= { { 8, 9, 10 }, { 7 } };

	/**
	 * Length of each of the eight pages in milliseconds, indexed by stage, 59,000 ms in all; the
	 * percentage thresholds in updateState are taken from these values.
	 */
	private static final int[]	stageDurations	= { 8500, 5500, 7000, 9000, 6000, 7000, 7500, 8500 };
	/**
	 * -1 until loadImages sets 0, then counts pages 0 to 7.
	 */
	private static int			stage			= -1;

	private static boolean		flashed			= false;
	private static boolean		hasSparks		= false;
	private static boolean		stageEntered;

	private static boolean		exiting;

	/**
	 * Shared by the opening curtains of page 0 and the closing curtains of the exit.
	 */
	private static int			slideOffset;
	private static int			slideX;
	private static boolean		slideDone		= false;
	private static boolean		slideStarted	= false;
	private static int			sceneHeight;
	private static int			slideDepth;

	/**
	 * Timing object created in enterState(4) and read on pages 0 to 5.
	 */
	private static Flicker		effect;
	private static int			speed;
	private static int			phase;
	private static int			thickness;
	private static boolean		wingOpen		= false;
	private static boolean		tailOpen		= false;
	private static boolean		paused			= false;
	private static boolean		revealing;


	/**
	 * One row per page, indexed like stage; drawLayer picks images by their position in a row, so
	 * reordering a row changes what is drawn. Entry 6 of row 0 is the frame whose size sets
	 * bgWidth and bgHeight.
	 */
	private static final String[][] imagePaths = {
		{
			"/page_1/v1_dogkit.png",
			"/page_1/v1_tapa.png",
			"/page_1/v1_confetiA.png",
			"/page_1/v1_confetiB.png",
			"/page_1/v1_confetiC.png",
			"/page_1/v1_nene.png",
			"/marco.png"//0			
		},
		{
			"/page_2/v2_fondo.png",
			"/page_2/v2_ball.png",//1

		},
		{
			"/page_3/v3_fondo.png",
			"/page_3/v3_nube1.png",
			"/page_3/v3_nube2.png",
			"/page_3/v3_nene.png",
			"/marco.png"//2

		},
		{
			"/page_4/v4_fondo.png",
			"/page_4/v4_relampago.png",
			"/page_4/v4_dogkit.png"//3

		},
		{
			"/page_5/v5_fondo.png",
			"/page_5/v5_nene.png",
			"/page_5/v5_dogkit1.png",
			"/page_5/v5_dogkit2.png"//4

		},
		{
			"/page_6/v6_fondo.png"//5

		},
		{
			"/page_7/v7_a.png",
			"/page_7/v7_a_hand.png",
			"/page_7/v7_b.png",
			"/page_7/v7_c.png",
			"/page_7/v7_c_hand.png"//6

		},
		{
			"/page_8/v8_fondo.png",
			"/page_8/v8_detalle.png",
			"/page_8/v8_marco.png"//7

		}
	};


	private static PixelImage[][] pageImages;
	private static boolean		birdVisible		= true;

	private static int			bgHeight;
	private static int			bgWidth;
	private static int			nextImageWidth;

	/**
	 * Top-left corner of the frame centered on the screen, in whole pixels; built in
	 * enterState(4).
	 */
	private static int[]		center;


	//page-specific positioning
	private static final int[]	hudPos			= { 48, 76 };
	/**
	 * Each key array holds a start point and then an end point, read the same way as the path
	 * arrays.
	 */
	private static final int[]	keysLayer5		= { 0x6a00, 0x5e00, 0x3d00, 0x3000 };
	private static final int[]	keysLayer1		= { 33 << 8, 70 << 8, 15 << 8, 83 << 8 };
	private static final int[]	keysLayer2		= { 12 << 8, 0x154000, -512 << 8, 25 << 8 };
	private static final int[]	keysLayer3		= { 19 << 8, 49 << 8, 25 << 8, 28 << 8 };
	private static final int[]	keysLayer4		= { 49 << 8, 0x3400, 0x4b00, 0x2000 };

	/**
	 * Each layer position starts at the start point of its key array, set once when the class
	 * loads.
	 */
	private static int[]		layer5Pos		= { keysLayer5[ 0 ], keysLayer5[ 1 ] };
	private static int[]		layer1Pos		= { keysLayer1[ 0 ], keysLayer1[ 1 ] };
	private static int[]		layer2Pos		= { keysLayer2[ 0 ], keysLayer2[ 1 ] };
	private static int[]		layer3Pos		= { keysLayer3[ 0 ], keysLayer3[ 1 ] };
	private static int[]		layer4Pos		= { keysLayer4[ 0 ], keysLayer4[ 1 ] };


	/**
	 * Ball center in whole pixels, replaced by effect.computeOffsets from the last two seconds of
	 * page 0 on.
	 */
	private static int[]		ballPos			= { -1, -1 };


	/**
	 * Only entry 1 is read: the caption's y is textBase[1] plus 2 plus the current waveTable
	 * value.
	 */
	private static final int[]	textBase		= { 74, 83 };
	private static int[]		leftStart;
	private static int[]		rightStart;
	private static int[]		leftPos;
	private static int[]		rightPos;
	private static int[]		captionPos;
	/**
	 * 64 entries filled by classInit; updateState indexes it modulo its length.
	 */
	private static byte[]		waveTable		= new byte[ 64 ];
	private static int[]		sparkPath;
	private static int[]		sparkPos;


	private static int[]		birdBase;
	private static int[]		birdPath;
	private static int[]		birdPos;
	private static int[]		endTarget;

	private static int[]		layer6Path1;
	private static int[]		layer6Path2;
	private static int[]		layer6Path3;
	private static int[]		layer6Path4;
	private static int[]		layer6Path5;

	private static int[]		layer6Pos1;
	private static int[]		layer6Pos2;
	private static int[]		layer6Pos3;
	private static int[]		layer6Pos4;
	private static int[]		layer6Pos5;

	private static int[]		layer7Path;
	private static int[]		layer7Pos;
	private static int[]		layer7Path2;
	private static int[]		layer7Pos2;
	private static int[]		layer7Pos3;

	private static int			currentPage;
	private static boolean		skipLines;

	/**
	 * Ribbon scroll offset in pixels, kept from 0 up to the width of image 29.
	 */
	private static int			ribbonOffset;
	private static int			ribbonY1;
	private static int			ribbonY2;
	private static boolean		ribbonActive;
	/**
	 * Start times of the splash and of state 5, in System.currentTimeMillis() milliseconds.
	 */
	private static long			splashTime;
	private static long			scene5Start;


	static {
		// Must stay after all field initializers, since classInit writes into waveTable.
		classInit();
	}
}
