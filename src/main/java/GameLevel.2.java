import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevel
{
	/**
	 * Reset to 0 on a new level; raised only by retryLevel.
	 */
	public static int levelIndex;
	public static int retryCount;
	public static int score;
	/**
	 * Score restored by restartLevel, so a restart drops whatever was earned since it was stored.
	 */
	public static int checkpointScore;
	public static int lives;
	public static long timeMark;
	public static boolean busy;
	public static short spareShort;
	public static short auxShort;
	public static short extraShort;
	public static int auxValue;
	public static int frameTime;
	public static final int FADE_SPEED;
	public static final int SCROLL_SPEED;
	public static final int LETTER_SPIN_SPEED;
	public static final int LETTER_ADD_SPEED;
	public static final int HIGHLIGHT_SPEED;
	public static final int SLIDE_SPEED;
	public static int extraValue;
	public static String caption;
	public static int screenId;
	public static int state;
	public static int softKeyMode;
	public static int previousScreenId;
	public static int completeCounter;
	public static boolean canSkip;
	private static GameView view;
	public static int screenTimer;
	private static long currentTime;
	public static Image menuImage;
	public static long deadlineTime;
	public static boolean scrollingUp;
	public static boolean scrollingDown;
	public static boolean cheatUnlocked;
	public static int completeTextY;
	public static int completeTextBottom;
	public static boolean bonusUnlocked;
	public static int storyTextY;
	public static int storyTextBottom;
	public static String storyText;
	public static char currentLetter;
	public static int letterAngle;
	public static StringBuffer nameBuffer;
	public static char pendingLetter;
	/**
	 * 0 means no letter is animating; otherwise it counts up to 100, and then pendingLetter is
	 * appended.
	 */
	public static int letterAddProgress;
	public static int menuIndex;
	public static int targetMenuIndex;
	public static int menuTextY;
	public static int optionSelection;
	public static int menuHighlight;
	/**
	 * 64 means the menu item is centred; during a slide it runs past 0 or 128 before the next item
	 * comes in.
	 */
	public static int transitionPos;
	public static int transitionStep;
	public static int menuTextBottom;
	// key sequence that unlocks every level
	private static final int[] unlockCode;
	private static int unlockCodeIndex;
	// key sequence that sets cheatUnlocked
	private static final int[] cheatCode;
	private static int cheatCodeIndex;
	public static String[] lines;

	public static final void updateLevelComplete() {
		// Each screen counts GameView.fade down from 64 to 0 to fade in and back up to 64 to fade
		// out, scaled by frameTime so the speed does not depend on frame rate.
		switch (state) {
			case 0:
				{
					GameSystem.stopAllSounds();
					System.out.println(new StringBuffer("1:").append(state).toString());
					completeCounter = 0;
					resetLevel();
					GameSystem.saveLevelProgress(levelIndex);
					if (!GameSystem.galleryUnlocked && GameSystem.maxLevel > 20) {
						GameSystem.galleryUnlocked = true;
						bonusUnlocked = true;
					} else {
						bonusUnlocked = false;
					}
					GameSystem.saveProfile();
					completeTextY = 50;
					// 999 is above the 73 limit, so scrolling up is not blocked before a real
					// bottom is stored.
					completeTextBottom = 999;
					setScreen(-1, -1, true);
					state = 1;
					GameView.fade = 64;
				}
				// falls through
			case 1:
				System.out.println(new StringBuffer("2:").append(state).toString());
				view.renderFrame();
				GameView.fade -= GameSystem.fixedToInt(GameSystem.fixedMul(FADE_SPEED, frameTime));
				if (GameView.fade < 0) {
					GameView.fade = 0;
					state = 2;
					return;
				}
				break;
			case 2:
				System.out.println(new StringBuffer("3:").append(state).toString());
				view.renderFrame();
				scrollingUp = false;
				scrollingDown = false;
				if ((GameView.keysPressed & 2) != 0 && completeTextBottom > 73) {
					// Screen 9 scrolls by whole text lines and stops once the last line would rise
					// above 50; with 10 lines and a 12 px font, Y stops at -58 or lower.
					if (screenId == 9) {
						if (completeTextY + (lines.length - 1) * Font.getDefaultFont().getHeight() > 50) {
							completeTextY -= Font.getDefaultFont().getHeight();
						}
					} else {
						completeTextY -= GameSystem.fixedToInt(GameSystem.fixedMul(SCROLL_SPEED, frameTime));
					}
					scrollingUp = true;
				}
				if ((GameView.keysPressed & 1) != 0) {
					if (screenId == 9) {
						if (completeTextY < 50) {
							completeTextY += Font.getDefaultFont().getHeight();
						}
					} else {
						completeTextY += GameSystem.fixedToInt(GameSystem.fixedMul(SCROLL_SPEED, frameTime));
					}
					scrollingDown = true;
				}
				if (completeTextY > 50) {
					completeTextY = 50;
				}
				if ((GameView.keysPressed & 0x40) != 0) {
					state = 3;
					return;
				}
				break;
			case 3:
				System.out.println(new StringBuffer("4:").append(state).toString());
				GameView.fade += GameSystem.fixedToInt(GameSystem.fixedMul(FADE_SPEED, frameTime));
				if (GameView.fade > 64) {
					GameView.fade = 64;
				}
				view.renderFrame();
				if (GameView.fade == 64) {
					System.gc();
					// Level 10 leads back to screen 5; otherwise the next level is entered only if
					// maxLevel allows it.
					if (levelIndex == 10) {
						setScreen(5, 5, false);
					} else if (levelIndex + 1 <= GameSystem.maxLevel) {
						levelIndex++;
						retryCount = 0;
						canSkip = false;
						setScreen(8, 8, false);
					} else {
						setScreen(7, 7, false);
					}
					GameView.fade = 0;
				}
				break;
			default:
				break;
		}
	}

	public static final void updateStory() {
		switch (state) {
			case 0:
				storyTextY = 50;
				storyTextBottom = 999;
				setScreen(-1, -1, true);
				state = 1;
				GameView.fade = 64;
				// The story text is texts[173 + level], texts[208] and texts[233 + level] joined,
				// so both ranges need an entry for every level.
				storyText = new StringBuffer(String.valueOf(GameSystem.texts[173 + levelIndex])).append(GameSystem.texts[208]).append(GameSystem.texts[233 + levelIndex]).toString();
				// falls through
			case 1:
				view.renderFrame();
				GameView.fade -= GameSystem.fixedToInt(GameSystem.fixedMul(FADE_SPEED, frameTime));
				if (GameView.fade < 0) {
					GameView.fade = 0;
					state = 2;
					return;
				}
				break;
			case 2:
				view.renderFrame();
				scrollingUp = false;
				scrollingDown = false;
				if ((GameView.keysPressed & 2) != 0 && storyTextBottom > 73) {
					storyTextY -= GameSystem.fixedToInt(GameSystem.fixedMul(SCROLL_SPEED, frameTime));
					scrollingUp = true;
				}
				if ((GameView.keysPressed & 1) != 0) {
					storyTextY += GameSystem.fixedToInt(GameSystem.fixedMul(SCROLL_SPEED, frameTime));
					scrollingDown = true;
				}
				if (storyTextY > 50) {
					storyTextY = 50;
				}
				if ((GameView.keysPressed & 0x40) != 0) {
					state = 3;
				}
				// lastKeyCode is cleared so the same key is not handled again on the next screen.
				if (canSkip && GameView.lastKeyCode == -7) {
					GameView.lastKeyCode = 0;
					state = 4;
					return;
				}
				break;
			case 3:
				// The text is released before the next screen loads.
				storyText = null;
				System.gc();
				setScreen(14, 13, false);
				return;
			case 4:
				GameView.fade += GameSystem.fixedToInt(GameSystem.fixedMul(FADE_SPEED, frameTime));
				if (GameView.fade > 64) {
					GameView.fade = 64;
				}
				view.renderFrame();
				if (GameView.fade == 64) {
					System.gc();
					setScreen(7, 7, false);
					GameView.fade = 0;
				}
				break;
			default:
				break;
		}
	}

	public static final void updateGameOver() {
		System.out.println("gameOverState");
		switch (state) {
			case 0:
				GameSystem.stopAllSounds();
				// Both outcomes wait in the shared case below; the state only records whether the
				// score is a high score.
				if (GameSystem.isHighScore(score)) {
					state = 1;
				} else {
					state = 2;
				}
				view.renderFrame();
				deadlineTime = System.currentTimeMillis() + 2000L;
				// falls through
			case 1:
			case 2:
				if (currentTime > deadlineTime) {
					setScreen(5, 5, false);
				}
				break;
			default:
				break;
		}
		System.out.println("gameOVerState end");
	}

	public static final void restartLevel() {
		GameSystem.stopAllSounds();
		retryCount = 0;
		score = checkpointScore;
		setScreen(14, 13, false);
	}

	public static final void retryLevel() {
		GameSystem.stopAllSounds();
		retryCount++;
		setScreen(14, 13, false);
	}

	public static final void updateNameEntry() {
		// letterStep is 360/26, about 13.85 degrees per letter, and spinStep covers one letter
		// every LETTER_SPIN_SPEED of frame time.
		int restAngle = GameSystem.intToFixed(0);
		// angle between two letters on the wheel
		int letterStep;
		int spinStep = GameSystem.fixedDiv(letterStep = GameSystem.fixedDiv(GameSystem.intToFixed(360), GameSystem.intToFixed(26)), GameSystem.fixedDiv(LETTER_SPIN_SPEED, frameTime));
		switch (state) {
			case 0:
				setScreen(-1, -1, true);
				state = 1;
				letterAngle = restAngle;
				currentLetter = 'A';
				nameBuffer = new StringBuffer(6);
				GameView.fade = 64;
				GameSystem.playSound(0, 0, GameSystem.intToFixed(1));
				// falls through
			case 1:
				view.renderFrame();
				GameView.fade -= GameSystem.fixedToInt(GameSystem.fixedMul(FADE_SPEED, frameTime));
				if (GameView.fade < 0) {
					GameView.fade = 0;
					state = 2;
				}
				break;
			case 2:
				view.renderFrame();
				if ((GameView.keysHeld & 4) != 0) {
					state = 3;
				}
				if ((GameView.keysHeld & 8) != 0) {
					state = 4;
				}
				// A letter is queued only while none is animating, and the length check keeps the
				// name at most 6 characters.
				if ((GameView.keysPressed & 0x10) != 0 && nameBuffer.length() < 6 && letterAddProgress == 0) {
					pendingLetter = currentLetter;
					letterAddProgress = 1;
				}
				if ((GameView.keysPressed & 0x80) != 0) {
					// Back removes the last letter; with an empty name it leaves the entry screen.
					if (nameBuffer.length() > 0) {
						nameBuffer.deleteCharAt(nameBuffer.length() - 1);
					} else {
						state = 6;
					}
				}
				// Confirming waits for a queued letter, so the saved name always includes it.
				if ((GameView.keysPressed & 0x40) != 0 && nameBuffer.length() != 0 && letterAddProgress == 0) {
					state = 5;
				}
				break;
			case 3:
				view.renderFrame();
				letterAngle += spinStep;
				// The wheel keeps turning until a full letter step is reached, so releasing the
				// key always stops on a whole letter; up steps backwards with wrap from A to Z.
				if (letterAngle > letterStep + restAngle) {
					letterAngle = restAngle;
					currentLetter--;
					if (currentLetter < 'A') {
						currentLetter = 'Z';
					}
					if ((GameView.keysHeld & 4) == 0) {
						state = 2;
					}
				}
				break;
			case 4:
				view.renderFrame();
				letterAngle -= spinStep;
				if (letterAngle < restAngle - letterStep) {
					letterAngle = restAngle;
					currentLetter++;
					if (currentLetter > 'Z') {
						currentLetter = 'A';
					}
					if ((GameView.keysHeld & 8) == 0) {
						state = 2;
					}
				}
				break;
			case 5:
				GameView.fade += GameSystem.fixedToInt(GameSystem.fixedMul(FADE_SPEED, frameTime));
				if (GameView.fade > 64) {
					GameView.fade = 64;
				}
				view.renderFrame();
				if (GameView.fade == 64) {
					System.out.println("here set traing level or ???");
					System.gc();
					GameView.fade = 0;
					levelIndex = 1;
					retryCount = 0;
					lives = 5;
					score = 0;
					canSkip = false;
					setScreen(8, 8, false);
					GameSystem.playerName = new String(nameBuffer);
					GameSystem.hasProfile = true;
					GameSystem.saveProfile();
				}
				break;
			case 6:
				System.gc();
				setScreen(5, 5, false);
				break;
			default:
				break;
		}
		// the chosen letter is appended once its animation has finished
		if (letterAddProgress != 0) {
			letterAddProgress += GameSystem.fixedToInt(GameSystem.fixedMul(LETTER_ADD_SPEED, frameTime));
			if (letterAddProgress >= 100) {
				letterAddProgress = 0;
				nameBuffer.append(pendingLetter);
			}
		}
	}

	public static final void updateMainMenu() {
		switch (state) {
			case 0:
				if (menuImage == null) {
					byte[] data;
					menuImage = Image.createImage(data = GameSystem.loadResource("menuScreen.png"), 0, data.length);
				}
				menuIndex = 0;
				targetMenuIndex = -1;
				transitionPos = 64;
				transitionStep = 0;
				optionSelection = 0;
				unlockCodeIndex = 0;
				setScreen(-1, -1, true);
				GameSystem.stopMusic();
				GameSystem.loadMusic(0);
				GameSystem.playMusic(0);
				state = 1;
				// falls through
			case 1:
				{
					boolean unlockEntered = false;
					int expectedKey = unlockCode[unlockCodeIndex];
					// A key code advances only while the expected key is pressed; any other key
					// restarts it from the first entry.
					if ((GameView.keysPressed & expectedKey) != 0) {
						unlockCodeIndex++;
						if (unlockCodeIndex == unlockCode.length) {
							unlockEntered = true;
							unlockCodeIndex = 0;
						}
					} else {
						int otherKeys = ~unlockCode[unlockCodeIndex];
						if ((GameView.keysPressed & otherKeys) != 0) {
							unlockCodeIndex = 0;
						}
					}
					if (unlockEntered) {
						GameSystem.maxLevel = 10;
						GameSystem.survivalUnlocked = true;
						GameSystem.extrasUnlocked = true;
						GameSystem.galleryUnlocked = true;
						// levelCompleted needs at least 11 entries.
						for (int level = 0; level < 11; level++) {
							GameSystem.levelCompleted[level] = true;
						}
						GameSystem.playerName = new String("TEST");
						GameSystem.hasProfile = true;
						GameSystem.saveProfile();
					}
					int cheatKey = cheatCode[cheatCodeIndex];
					if ((GameView.keysPressed & cheatKey) != 0) {
						cheatCodeIndex++;
						if (cheatCodeIndex == cheatCode.length) {
							cheatUnlocked = true;
							cheatCodeIndex = 0;
						}
					} else {
						int otherKeys = ~cheatCode[cheatCodeIndex];
						if ((GameView.keysPressed & otherKeys) != 0) {
							cheatCodeIndex = 0;
						}
					}
					if ((GameView.keysHeld & 4) != 0) {
						// There are 6 menu items, 0 to 5, and up and down wrap around.
						targetMenuIndex = menuIndex - 1;
						if (targetMenuIndex < 0) {
							targetMenuIndex = 5;
						}
						startTransition(1);
						transitionPos = 64;
						state = 2;
					}
					if ((GameView.keysHeld & 8) != 0) {
						targetMenuIndex = menuIndex + 1;
						if (targetMenuIndex > 5) {
							targetMenuIndex = 0;
						}
						startTransition(-1);
						transitionPos = 64;
						state = 2;
					}
					switch (menuIndex) {
						case 0:
							if ((GameView.keysPressed & 0x10) != 0 || GameView.lastKeyCode == -6) {
								GameView.lastKeyCode = 0;
								GameSystem.loadProfile();
								if (!GameSystem.hasProfile) {
									GameSystem.resetProfile();
									setScreen(6, 6, false);
								} else {
									setScreen(7, 7, false);
								}
							}
							break;
						case 1:
						case 4:
							scrollingDown = false;
							scrollingUp = false;
							if ((GameView.keysPressed & 2) != 0 && menuTextBottom > 58) {
								menuTextY -= GameSystem.fixedToInt(GameSystem.fixedMul(SCROLL_SPEED, frameTime));
								scrollingUp = true;
							}
							if ((GameView.keysPressed & 1) != 0) {
								menuTextY += GameSystem.fixedToInt(GameSystem.fixedMul(SCROLL_SPEED, frameTime));
								scrollingDown = true;
							}
							if (menuTextY > 20) {
								menuTextY = 20;
							}
							break;
						case 2:
							menuHighlight -= GameSystem.fixedToInt(GameSystem.fixedMul(HIGHLIGHT_SPEED, frameTime));
							if (menuHighlight < 0) {
								menuHighlight = 0;
							}
							break;
						case 3:
							if ((GameView.keysPressed & 0x10) != 0 || (GameView.keysPressed & 0x40) != 0) {
								// Selection 0 toggles music and 1 toggles sound; music is stopped
								// first and only reloaded when it is switched back on.
								switch (optionSelection) {
									case 0:
										GameSystem.stopMusic();
										if (GameSystem.musicEnabled) {
											GameSystem.musicEnabled = false;
											break;
										}
										GameSystem.musicEnabled = true;
										GameSystem.loadMusic(0);
										GameSystem.playMusic(0);
										break;
									case 1:
										if (GameSystem.soundEnabled) {
											GameSystem.soundEnabled = false;
											break;
										}
										GameSystem.soundEnabled = true;
										break;
									default:
										break;
								}
								GameSystem.saveProfile();
							}
							break;
						case 5:
							if ((GameView.keysPressed & 0x10) != 0 || (GameView.keysPressed & 0x40) != 0) {
								state = 3;
							}
							break;
						default:
							break;
					}
					break;
				}
			case 2:
				// While targetMenuIndex is set the current item is sliding out; afterwards the new
				// one slides towards 64 from the edge it entered at.
				if (targetMenuIndex != -1) {
					transitionPos += transitionStep;
					if (transitionPos > 128 || transitionPos < 0) {
						// the old item has slid out, bring the new one in from the other side
						menuIndex = targetMenuIndex;
						targetMenuIndex = -1;
						if (transitionStep > 0) {
							// The step is recalculated from the current frameTime and keeps its
							// direction, so the new item enters from the opposite side.
							startTransition(1);
							transitionPos = 0;
						} else {
							startTransition(-1);
							transitionPos = 128;
						}
						switch (menuIndex) {
							case 0:
								optionSelection = 0;
								break;
							case 1:
							case 4:
								menuTextY = 20;
								menuTextBottom = 999;
								break;
							case 2:
								menuHighlight = 100;
								break;
							case 3:
								optionSelection = 0;
								break;
							case 5:
								optionSelection = 0;
								break;
							default:
								break;
						}
					}
					break;
				}
				// Coming in from 0 the position rises to 64; coming in from 128 it falls to 64, so
				// either way it ends centred and hands input back to state 1.
				if (transitionPos < 64) {
					transitionPos += transitionStep;
					if (transitionPos >= 64) {
						transitionPos = 64;
						state = 1;
						transitionStep = 0;
					}
					break;
				}
				transitionPos += transitionStep;
				if (transitionPos < 64) {
					transitionPos = 64;
					state = 1;
					transitionStep = 0;
				}
				break;
			case 3:
				// Selection is clamped to 0 or 1; 0 returns to the menu and 1 leaves for screen
				// 13.
				if ((GameView.keysPressed & 2) != 0) {
					optionSelection++;
				}
				if ((GameView.keysPressed & 1) != 0) {
					optionSelection--;
				}
				if (optionSelection > 1) {
					optionSelection = 1;
				}
				if (optionSelection < 0) {
					optionSelection = 0;
				}
				if ((GameView.keysPressed & 0x10) == 0 && (GameView.keysPressed & 0x40) == 0) {
					break;
				}
				if (optionSelection == 0) {
					state = 1;
					break;
				}
				setScreen(13, 12, false);
				break;
			case 4:
				if ((GameView.keysPressed & 2) != 0) {
					optionSelection++;
				}
				if ((GameView.keysPressed & 1) != 0) {
					optionSelection--;
				}
				// Selection 1 resets the profile and opens screen 6; 0 opens screen 7. Back
				// returns to the menu.
				if ((GameView.keysPressed & 0x80) != 0) {
					state = 1;
				}
				if (optionSelection > 1) {
					optionSelection = 1;
				}
				if (optionSelection < 0) {
					optionSelection = 0;
				}
				if ((GameView.keysPressed & 0x40) != 0) {
					if (optionSelection == 1) {
						GameSystem.resetProfile();
						setScreen(6, 6, false);
						break;
					}
					setScreen(7, 7, false);
				}
				break;
			default:
				break;
		}
		view.renderFrame();
		// the menu background is only kept while the menu is shown
		if (screenId != 5) {
			menuImage = null;
			System.gc();
		}
	}

	public static final void startTransition(int direction) {
		// The step is scaled by frameTime, and the sign of direction sets which way the item
		// slides.
		transitionStep = GameSystem.fixedToInt(GameSystem.fixedMul(SLIDE_SPEED, frameTime));
		transitionStep *= direction;
	}

	public static final void drawArrow(Graphics graphics, int direction, int size, int x, int y, int color) {
		int length = size;
		int px = x;
		int py = y;
		graphics.setColor(color);
		switch (direction) {
			case 0:
				{
					// The tip is at (x, y + 2) and each row widens by one pixel on each side.
					int row = y + 2;
					for (int width = 0; width <= length; width += 2) {
						graphics.drawLine(px, row, px + width, row);
						px--;
						row++;
					}
					return;
				}
			case 1:
				{
					// Starts with the full width at y - size and narrows to a point at (x, y -
					// size/2).
					int left = x - (length >> 1);
					int row = y - length;
					for (int width = length; width >= 0; width -= 2) {
						graphics.drawLine(left, row, left + width, row);
						left++;
						row++;
					}
					return;
				}
			case 2:
				{
					int top = y + (length >> 1);
					for (int height = 0; height <= length; height += 2) {
						graphics.drawLine(px, top, px, top + height);
						px++;
						top--;
					}
					return;
				}
			case 3:
				for (int height = length; height >= 0; height -= 2) {
					graphics.drawLine(px, py, px, py + height);
					px++;
					py++;
				}
				break;
			default:
				break;
		}
	}

	// -1 keeps the current screen or mode
	public static final void setScreen(int newScreen, int mode, boolean redraw) {
		// state is reset to 0 only when the screen changes, so passing -1 just redraws without
		// restarting the current screen.
		if (mode != -1) {
			softKeyMode = mode;
		}
		if (newScreen != -1) {
			previousScreenId = screenId;
			screenId = newScreen;
			state = 0;
		}
		GameView.fullRedraw = redraw;
		// Screen 10 keeps its running timer; every other new screen restarts it at 1.
		if (newScreen != 10 && newScreen != -1) {
			screenTimer = GameSystem.intToFixed(1);
		}
		switch (mode) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 13:
				GameView.flags |= 1;
				return;
			case 10:
				// Only mode 10 clears flag bit 1 and the idle timer; modes 4, 12 and -1 leave the
				// flags as they are.
				GameView.flags &= ~1;
				GameView.idleTimer = 0;
				break;
			default:
				break;
		}
	}

	// splits text into lines no wider than maxWidth; '\n' and '|' force a break
	public static final String[] wrapText(String text, Font font, int maxWidth) {
		String[] result = null;
		if (text != null) {
			Vector vector = new Vector();
			int next;
			// end is where the line's text stops and next is where the following line starts; a
			// new line starts only when 'next' moves, so trailing spaces stay on the line.
			for (int start = 0; start < text.length(); start = next) {
				boolean inSpace = false;
				int width = 0;
				int end = 0;
				next = 0;
				int pos = start;
				while (pos < text.length()) {
					char ch;
					// A forced break drops the separator, and spaces just before it are not kept
					// on the line.
					if ((ch = text.charAt(pos)) == '\n' || ch == '|') {
						if (!inSpace) {
							end = pos;
						}
						next = pos + 1;
						break;
					}
					if (ch == ' ') {
						end = pos;
						next = pos;
						inSpace = true;
					} else {
						// The first letter after spaces becomes the break point, so the spaces
						// stay at the end of the earlier line.
						if (inSpace) {
							end = pos;
							next = pos;
						}
						inSpace = false;
					}
					// Spaces never cause a break, so a run of spaces may exceed maxWidth. With 6
					// px characters and maxWidth 18, "ab cd" becomes "ab " and "cd".
					if ((width += font.charWidth(ch)) <= maxWidth || ch == ' ') {
						pos++;
						continue;
					}
					// A word with no earlier break point is cut at the character that overflows.
					if (end == 0) {
						end = pos;
					}
					if (next == 0) {
						next = pos;
					}
					break;
				}
				// Reaching the end of the text takes the rest as the last line; null text returns
				// null and empty text returns an empty array.
				if (pos == text.length()) {
					end = pos;
					next = pos;
				}
				vector.addElement(text.substring(start, end));
			}
			result = new String[vector.size()];
			for (int index = 0; index < vector.size(); index++) {
				result[index] = (String) vector.elementAt(index);
			}
			return result;
		}
		return result;
	}
}
