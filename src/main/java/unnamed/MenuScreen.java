/*
 * Draws the menu-style screens and turns key input into the next screen state. step reads
 * GameCanvas.state to pick the screen and GameCanvas.pendingState to pick a row of menuOptions. It
 * returns the state to use next, and the caller must store it. graphics must be assigned before
 * step or drawFrame runs. selection and lastSelection persist between calls so the option list is
 * repainted only when it changes, and drawCredits advances scrollY and walkX each frame for the
 * credit roll.
 */
package unnamed;

import BelviDor.BelviDor_2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuScreen {

	/**
	 * Y of the first credit line. It starts at height / 2 and drops 3 pixels per frame until the
	 * roll ends.
	 */
	public int scrollY;

	/**
	 * Static, so the highlighted option survives switching between menuOptions rows and MenuScreen
	 * instances.
	 */
	public static int selection = 0;

	public int frameCounter;

	/**
	 * X of the walking sprite drawn after the credits stop scrolling. It starts at -32, off the
	 * left edge.
	 */
	public int walkX = -32;

	/**
	 * Zero-based level choice, shown to the player as selectedLevel + 1 and kept within
	 * 0..BelviDor_2.highestLevel.
	 */
	public int selectedLevel;

	/**
	 * -1 forces the option list to be repainted on the next step.
	 */
	public int lastSelection = -1;

	public Graphics graphics;

	public int width;

	public int height;

	/**
	 * Each entry is an index into buttonLabels and is also the action code that step tests.
	 * Columns 3 to 5 are overwritten on every main-menu step with the current sound, vibration and
	 * help labels.
	 */
	public int[][] menuOptions = {
		{ 1, 4, 5, -1, -1, -1, 2 }, 
		{ 0, 4, 5, -1, -1, -1, 3 } 
	};

	/**
	 * The index of each label is the action code handled in step; for example 6, "Sound on", turns
	 * sound off when chosen.
	 */
	public String[] buttonLabels = {
		"Start", "Return", "to Main Menu", "Exit", 
		"Controls", "About", "Sound on",
		"Sound off", "Vibration on", 
		"Vibration off", "Help on", "Help off"
	};

	public String[] itemNames = {
		"Exit", "Time", "Skates",
		"Winged boots", "Eggs", "Freeze",
		"Life", "Hammer", "Gift", "Mirror",
		"Orange", "Lemon", "Tomato", "Watermelon",
		"Carrot", "Immunity"
	};

	/**
	 * Lines for the level-select screen; entry 1 gets " < n >" appended with the level number.
	 */
	public String[] levelSelectLines = {
		"To initiate in", "level",
		"It uses left side", "and right hand"
	};

	public String[] itemDescriptions = {
		"Exit", "Time: you have extra time",
		"Skates: the oil and the water do not affect you",
		"Winged boots: you will walk more rapidly",
		"Eggs: I shoot in 4 directions",
		"To freeze: your shots freeze!",
		"Life: extra life!", "Hammer: Your shots destroy rocks",
		"",
		"Mirror: the control is inverted!",
		"Orange: points extra!",
		"Lemon: points extra!", "Tomato: points extra!",
		"Watermelon: points extra!", "Carrot: points extra!",
		"Immunity: it gives you temporary immunity",
		"Dynamite: destroy everything what this one surrounds!",
		"Bomb: it eliminates all the enemies",
		"Hole: with shots you go to the exit of the tunnel",
		"Freeze: it freezes the enemies"
	};

	/**
	 * Each entry takes a 15-pixel row; empty entries take their row but are not drawn.
	 */
	public String[] creditLines = {
		"",
		"Poyo's Garden",
		"",
		"",
		"Graphics by",
		"   Marta Vidal",
		"   Pau Serra",
		"",
		"",
		"Programmed by",
		"   Nil Costa",
		"",
		"",
		"Sound by",
		"   Roger Bosch",
		"",
		"",
		"Produced for",
		"Example Studio",
		"",
		"",
		"",
		"",
		"   studio.example",
		"           2003"
	};
	
	public String[] keyHelp = {
		"2 = Up",
		"8 = Down",
		"4 = Left",
		"6 = Right",
		"5 = Action",
		"* = Men\u00fa"
	};

	public String scoreTableTitle = "score";

	public static String[] highScoreTitles = {
		"Congratulations!",
		"Your score is one of the best 5. Please write your initials"
	};
	
	public String[] savedMessage = {
		"Saved!", " forest!", "Now the poyos",
		"can live", "healthy and free."
	};
	
	public String[] hudLabels = {
		"Level", "Time", "Points"
	};

	
	public MenuScreen(int width, int height) {
		
		this.width = width;
		this.height = height;
	}
	
	/**
	 * Leaves the colour set to brown, so text drawn right after uses it.
	 */
	public void drawFrame() {

		graphics.setClip(0, 0, width, height);
		graphics.setColor(240, 160, 48);
		graphics.fillRoundRect(0, 3, width, height - 6, 32, 32);
		graphics.setColor(240, 112, 0);
		graphics.drawRoundRect(0, 3, width, height - 6, 32, 32);
		graphics.setColor(0x804000);
	}
	
	
	// Draws the current menu screen, handles input and returns the resulting state
	public int step(int shortPress, boolean update) {
		
		// Set on every call, so the clip height stays 128 whatever the previous screen used.
		GameCanvas.clipHeight = 128;
		
		int currentState = GameCanvas.state;
		int nextState = GameCanvas.pendingState;

		graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));

		frameCounter++;

		switch (currentState) {

			case -1:
				
				// State -1 only redirects to the main menu; nothing is drawn this frame.
				currentState = 4;
				break;
	
			case 3:
				
				drawFrame();
				drawCredits(graphics, width, height);

				if (update) {
					
					// Leaving the credits restores scrollY and walkX so the roll starts again from
					// the top on its next showing.
					if (shortPress == Canvas.FIRE || GameCanvas.keyCode == -6 || GameCanvas.keyCode == -7) {
								
						currentState = 4;
						scrollY = height / 2;						
						GameCanvas.lastKey = 0;
						walkX = -32;
					}
				}
				
				break;
				
			case 4:
				
				scrollY = height / 2;

				// The label shows the current setting, and choosing it toggles that setting: with
				// sound on the entry is 6 ("Sound on"), whose action turns sound off.
				if (BelviDor_2.soundOn) {
					menuOptions[0][3] = 6;//Sounds ON
				} else {
					menuOptions[0][3] = 7;//Sounds OFF
				}

				if (BelviDor_2.vibrationOn) {
					menuOptions[0][4] = 8;//Vibration ON
				} else {
					menuOptions[0][4] = 9;//Vibration OFF
				}

				if (BelviDor_2.helpOn) {
					menuOptions[0][5] = 10;//Help ON
				} else {
					menuOptions[0][5] = 11;//Help OFF
				}

				// Row 1 mirrors the toggles so both rows show the same settings.
				menuOptions[1][3] = menuOptions[0][3];
				menuOptions[1][4] = menuOptions[0][4];
				menuOptions[1][5] = menuOptions[0][5];

				if (selection != lastSelection) {

					drawFrame();
					
					for (int j = 0; j < menuOptions[nextState].length; j++) {
					
						if (selection == j) {
							graphics.setColor(0xFFEE3E);//Yellow
						} else {
							graphics.setColor(0x804000);//Brown
						}
							
						// Options are spaced 15 pixels apart from y 11; option 3 sits at 56.
						graphics.drawString(buttonLabels[menuOptions[nextState][j]], width / 2, 11 + j * 15, Graphics.HCENTER | Graphics.TOP);
					}
				}

				lastSelection = selection;
				
				if (update) {
					GameCanvas.checkSecretCode();

					if (shortPress == Canvas.UP) {
						
						// UP and DOWN wrap around: UP on option 0 moves to the last option, which
						// is index 6 in both rows.
						if (selection > 0) {
							selection--;
						}else {
							selection = menuOptions[nextState].length - 1;
						}
					}
					if (shortPress == Canvas.DOWN) {
						
						if (selection < menuOptions[nextState].length - 1) {
							selection++;
						}else {
							selection = 0;
						}
					}
					if (shortPress == Canvas.KEY_POUND && nextState == 1) {
						
						currentState = 3;
					}
					if (shortPress == Canvas.FIRE || GameCanvas.keyCode == -7) {

						// The action code is the selected label index, so the tests run in label
						// order and at most one matches.
						int previousState = currentState;

						if (menuOptions[nextState][selection] == 0) {
							
							currentState = 44;
							selectedLevel = BelviDor_2.highestLevel;
						}
						if (menuOptions[nextState][selection] == 1) {
							
							currentState  = nextState;
						}
						if (menuOptions[nextState][selection] == 2) {
							
							currentState = 1;
							GameCanvas.pendingState = 1;
						}
						if (menuOptions[nextState][selection] == 3 ) {
							
							currentState  = 6;
						}
						if (menuOptions[nextState][selection] == 4 ) {
							
							currentState  = 5;//keyHelpScreen
						}
						if (menuOptions[nextState][selection] == 5) {
							
							currentState  = 3;//creditScreen
						}
						if (menuOptions[nextState][selection] == 6) {
							
							BelviDor_2.soundOn = false;
							GameCanvas.stopSound();
							// Resetting lastSelection repaints the list so the new toggle label
							// appears at once.
							lastSelection = -1;
						}
						if (menuOptions[nextState][selection] == 7) {
							
							BelviDor_2.soundOn = true;
							lastSelection = -1;
						}

						if (menuOptions[nextState][selection] == 8) {
							
							BelviDor_2.vibrationOn = false;
							lastSelection = -1;
						}
						if (menuOptions[nextState][selection] == 9) {
							
							BelviDor_2.vibrationOn = true;
							lastSelection = -1;
						}
						if (menuOptions[nextState][selection] == 10) {
							
							BelviDor_2.helpOn = false;
							lastSelection = -1;
						}
						if (menuOptions[nextState][selection] == 11) {
							
							BelviDor_2.helpOn = true;
							lastSelection = -1;
						}

						// A screen change also forces a repaint when the menu is shown again.
						if (currentState != previousState) {
							lastSelection = -1;
						}
					}
					
					// Key state is cleared after each update so one press is not handled twice.
					GameCanvas.lastKey = 0;
					GameCanvas.keyHeld = false;
					GameCanvas.keyCode = 0;
				}
				
				break;
		
			case 5:
				
				drawFrame();
				graphics.setClip(12, 12, width - 12, height - 12);
				
				for (int i = 0; i < keyHelp.length; i++) {
					// The block is centred vertically: with 6 lines and height 128 the first line
					// is at 64 - 45 = 19.
					graphics.drawString(keyHelp[i], 16, -(keyHelp.length * 15 / 2) + height / 2 + i * 15, Graphics.LEFT | Graphics.TOP);
				}
				
				if (update) {
					
					// Any key leaves this screen: to the main menu when the menu row is 0,
					// otherwise to the credits.
					if (shortPress != 0) {

						currentState = 3;

						if (nextState == 0) {
							currentState = 4;
						}

						GameCanvas.lastKey = 0;
						GameCanvas.keyHeld = false;
					}
				}
				break;

			case 44:	//levelSelectScreen
			
				drawFrame();

				GameCanvas.drawText(128, 64, 0, levelSelectLines[0], width / 2, height / 2 - 30, Graphics.HCENTER);
				GameCanvas.drawText(255, 238, 62, levelSelectLines[1] + " < " + (selectedLevel + 1) + " >", width / 2, height / 2, Graphics.HCENTER);
				GameCanvas.drawText(128, 64, 0, levelSelectLines[2], width / 2, height / 2 + 30, Graphics.HCENTER);
				GameCanvas.drawText(128, 64, 0, levelSelectLines[3], width / 2, height / 2 + 45, Graphics.HCENTER);

				if (update) {
					
					if (shortPress == Canvas.LEFT) {
						
						if (selectedLevel > 0) {
							selectedLevel--;
						}
					}

					if (shortPress == Canvas.RIGHT) {
						
						// RIGHT stops at the highest level reached, so only unlocked levels can be
						// picked.
						if (selectedLevel < BelviDor_2.highestLevel) {
							selectedLevel++;
						}
					}

					// Confirming returns state 2 and stores the chosen level in GameCanvas.level.
					if (shortPress == Canvas.FIRE || GameCanvas.keyCode == -7) {

						currentState = 2;
						GameCanvas.level = selectedLevel;
					}

					GameCanvas.lastKey = 0;
					GameCanvas.keyHeld = false;
				}
				
				break;
			
			case 70://levelResultScreen
				
				drawFrame();

				GameCanvas.drawText(128, 64, 0, hudLabels[0] + " " + (GameCanvas.level + 1), width / 2, height / 2 - 45, Graphics.HCENTER);
				GameCanvas.drawText(128, 64, 0, hudLabels[1] + " " + GameCanvas.timeLeft, width / 2, height / 2 - 15, Graphics.HCENTER);
				GameCanvas.drawText(128, 64, 0, hudLabels[2] + " " + GameCanvas.score, width / 2, height / 2 + 15, Graphics.HCENTER);

				// The level counter advances in the same call that draws the summary. Levels below
				// 15 lead to state 71, and the last leads to 72.
				if (update) {
					
					GameCanvas.level++;

					if (GameCanvas.level < 15) {
						currentState = 71;
					}else {
						currentState = 72;
					}
				}
				
				break;
		}

		return currentState;
	}
	
	public void drawCredits(Graphics g, int width, int height) {

		// Outside the credits state, the frame counter is advanced here too and the text is white
		// instead of brown.
		if (GameCanvas.state != 3) {
			
			frameCounter++;
			g.setColor(0xFFFFFF);
		}
		
		// The sound starts only while the roll is at its starting position.
		if (scrollY == height / 2) {
			GameCanvas.playSound(8, 0, false);
		}
		
		for (int i = 0; i < creditLines.length; i++) {
			
			g.setClip(12, 12, width - 12, height - 24);

			// Only lines between y -3 and height - 15 are drawn, so rows fade in and out at the
			// clip edges.
			if (scrollY + 15 * i > -3 && scrollY + 15 * i < height - 15 && creditLines[i] != "") {
				g.drawString(creditLines[i], 12, scrollY + 15 * i, Graphics.LEFT | Graphics.TOP);
			}
		}

		int d = 0;

		for (int i = 12; i < width - 28; i += 16) {
			
			// d runs 0,1,2,3,4,21 and repeats, giving each sprite a frame base of d * 4.
			// frameCounter % 128 / 32 adds 0, 20, 40 or 60, switching the set every 32 frames.
			GameCanvas.drawSpriteFrames(GameCanvas.allImage, i, height - 30, d * 4 + frameCounter % 4 + frameCounter % 128 / 32 * 20, GameCanvas.spriteData, 3);
			
			if (++d == 5) {
				d = 21;
			}
			if (d == 22) {
				d = 0;
			}
		}
		
		// Scrolling stops once the last line reaches mid-height: with 25 lines and height 128 that
		// is at scrollY -296.
		if (scrollY > -(creditLines.length - 1) * 15 + height / 2) {
			scrollY -= 3;
		}else {
			
			if (GameCanvas.state == 3) {
				
				g.setColor(0xEF9A21);//Orange
				g.setClip(12, 12, width - 12, height - 24);
				// The orange bar ends 10 pixels right of walkX and follows the walker across the
				// middle row.
				g.fillRect(walkX - 150, height / 2 - 15, 160, 15);
			}
			
			walkX += 2;
			
			if (walkX < width - 32) {
				GameCanvas.drawSpriteFrames(GameCanvas.allImage, walkX, height / 2 - 15 - 8, 132 + (frameCounter / 2) % 3, GameCanvas.spriteData, 3);
				
			}else {	
				
				// Past width - 32 the walker speeds up to 6 pixels per frame. Two other sprites
				// are drawn trailing it, the first held no further left than width - 32.
				walkX += 4;
				GameCanvas.drawSpriteFrames(GameCanvas.allImage, Math.max((width - 32), walkX - width  - 8), height / 2 - 15 - 8, 92 + frameCounter % 2, GameCanvas.spriteData, 3);
				GameCanvas.drawSpriteFrames(GameCanvas.allImage, walkX - width - 24, height / 2 - 15 - 8, 136 + frameCounter % 4, GameCanvas.spriteData, 3);
			}
		}
	}
}
