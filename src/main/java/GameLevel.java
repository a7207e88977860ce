import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameLevel {

	public static final short[] pairTable = {
			0x0000, 0x0003, 0x0009, 0x0018, 0x0014, 0x0005, 0x0018, 0x0028, 0x001b, 0x0048, 0x0021, 0x0028,
			0x0024, 0x0080, 0x002a, 0x0080, 0x002f, 0x0008, 0x002c, 0x0018, 0x0031, 0x0080, 0x0033, 0x0100,
			0x000f, 0x0018, 0x0012, 0x0048, 0x0035, 0x0019, 0x003a, 0x0003, 0x003d, 0x0005, 0x0040, 0x0100,
			0x0042, 0x0048, 0x0006, 0x0080, 0x0038, 0x0018, 0x0028, 0x0080, 0x000d, 0x0080, 0x0045, 0x0018,
			0x004b, 0x0019, 0x004f, 0x0003, 0x0052, 0x0080, 0x0054, 0x0003, 0x0057, 0x0048, 0x005a, 0x0018,
			0x005c, 0x0408, 0x005e, 0x0005, 0x0060, 0x0028, 0x0063, 0x0080, 0x0065, 0x0100, 0x006f, 0x0001,
			0x0072, 0x004d, 0x0076, 0x0003
	};

	public static int levelIndex;
	public static int levelFrame;
	public static int coinCount;
	public static int flashCounter;
	public static int lives;
	public static int levelTimer;
	public static long startTime;
	public static long timeLimit;
	public static boolean paused;
	public static short cursorX;
	public static short bulletDamage;
	public static short actionBits;
	public static short bombRadius;
	public static int enemyCount;
	public static int bulletCount;
	public static int menuCursor;

	/** Frame-time scale factor (fixed-point), eased towards the measured frame rate */
	public static int angleBias = GameSystem.scaleDecimal(1, 0);

	// ======== Menu / UI Constants ========
	public static final int fadeInStep = GameSystem.intToFixed(6);
	public static final int SLOT_COUNT = GameSystem.intToFixed(TextRenderer.fontHeight);
	public static final int menuTop = GameSystem.intToFixed(25);
	public static final int menuBottom = GameSystem.intToFixed(5);
	public static final int fontSize = GameSystem.scaleDecimal(49, 1);
	public static final int flashStep = GameSystem.intToFixed(15);
	public static final int ACTIVE_MASK = GameSystem.intToFixed(25);
	public static final int MAX_LIFE = GameSystem.intToFixed(10);
	public static final int pulseStep = GameSystem.intToFixed(10);
	public static final int pulsePeriod = GameSystem.intToFixed(20);

	public static int ammo;
	public static int jumpPhase;
	public static int energy;
	public static int nextScreen;
	public static int respawnTimer;

	/** Whether the game loop is currently running */
	private static boolean running;

	/** Preloading completion 0-255 */
	public static int frameCounter;
	public static int displayedProgress;
	public static int fadeLevel;
	public static int invulnTicks;
	public static int fuelRate;
	public static boolean hitFlag = false;
	public static boolean fireHeld = false;
	public static String titleText;
	public static String bodyText;

	public static int screenId;
	public static int state;
	public static int bonusCount;

	/** Screen the level select was entered from */
	public static int previousScreenId = 0;
	public static int cursorRow;
	public static int comboCount;
	public static int main;
	public static boolean hasTarget;
	public static int highScore;
	public static int bestScore;
	public static long pausedDuration;
	public static long elapsedTime;
	public static long pauseStart;
	public static boolean actionPending;

	/** GameView reference */
	private static GameView display;

	public static Random random;
	public static int frameTick;
	public static int angleRange = GameSystem.intToFixed(360);
	public static int randomSeed = GameSystem.scaleDecimal(1, 0);

	private static short fpsEstimate;
	private static long currentTime;
	private static long nowMillis;
	private static long frameDeltaMillis;

	public static Sprite player;
	public static byte difficulty;

	public static Image menuImage = null;
	public static Image loadingImage;

	/** Time/deadline */
	public static long deadlineTime;

	public static boolean downArrowEnabled;
	public static boolean isOverlay;
	public static int targetX;
	public static int targetY;
	public static int curTick;
	public static int dialogIndex;
	public static int dialogTimer;
	public static int offsetX;
	public static int offsetY;
	public static int healthValue;
	public static int effect1VelX;
	public static int effect1VelY;
	public static int effect1StartTick;
	public static int effect1Value;
	public static int effect2X;
	public static int effect2Y;
	public static int effect2VelY;
	public static int effect3X;
	public static int effect3Y;
	public static int effect3VelX;
	public static final int cycleLength = GameSystem.intToFixed(20);
	public static final short[] effectIds = {259, 260, 261};
	public static boolean isGameOver = false;

	/** Frame timestamp ring buffer for FPS calculation (10 entries) */
	public static long[] frameTimes;
	public static int frameTimeIndex = 0;

	// ======== Level select ========
	public static int shownLevel;
	public static int targetLevel;
	public static int slideSpeed;
	public static int slideOffset;
	public static int slideAccel;

	public static int listCount;
	public static int dragMinIndex;
	public static boolean hasTimer;
	public static int dragMaxIndex;
	public static int columnCount;
	public static String descText;
	public static char currentLetter;
	public static int letterOffset;
	public static StringBuffer nameBuffer;
	public static char countdownChar;
	public static int countdownPercent;
	public static short[] hudIndexMap = {3, 4, 5, 6, 7, 8};
	public static int healthMax;
	public static int manaValue;
	public static int optionScroll;
	public static int goldValue;
	public static int attackValue;
	public static int defenseValue;
	public static int currentStop;
	public static int scrollThreshold;

	private static final int[] cheatSeqA = {2, 1, 1, 4, 1, 2};
	private static int cheatPosA;
	private static final int[] cheatSeqB = {1, 2, 2, 8, 2, 1};
	private static int cheatPosB;

	public static Image buttonImage = null;
	private static short[] sparkX;
	private static short[] sparkY;
	private static boolean[] sparkActive;

	// Particle system state
	private static int[] particleX;
	private static int[] particleY;
	private static byte[] particleSpeed;
	private static boolean[] particleActive;
	private static boolean particlesInitialized;

	public static int arrowAngleA;
	public static int arrowAngleB;
	public static int arrowAngleC;

	/** Whether the unlock prompt is shown on the level select screen */
	public static boolean continuePrompt = false;
	public static String confirmText = "\u786e\u5b9a";
	public static String[] lines = null;
	public static boolean introShown = false;
	public static boolean isOptionsOpen = false;
	public static boolean isHelpOpen = false;
	public static int dialogTimeout = 0;
	public static boolean purchasePending = false;
	public static boolean confirmEnabled = true;
	public static boolean hasArrows;
	public static boolean isNetworkOn;
	public static boolean compassVisible;
	public static Image arrowsImage;
	public static Image bannerImage;
	public static int margin;
	public static int padding;
	public static boolean hasCountdown;
	public static boolean hasFleetBar;
	public static boolean msgPauseEnabled;
	public static Image energyBarImage;
	public static Image frameImage;
	public static Image fleetBarImage;

	public static int energyState;
	public static int energyY;
	public static int panelWidth;
	public static int energyTarget;
	public static int barX;
	public static int barY;
	public static int barWidth;
	public static int barHeight;
	public static int pulseTimer;
	public static int livesTarget;
	public static int livesStep;
	public static int barrierHealth;
	public static int barrierMax;
	public static int barrierStart;
	public static int buttonWidth;
	public static int buttonHeight;
	public static int coinTarget;
	public static int coinDisplay;
	public static int coinPrev;
	public static int coinOffset;
	public static int columnCount2;
	public static int popupState;
	public static int queuedDelay;
	public static int costValue;
	public static int prevTextId;
	public static String currentText;
	public static String extraText;
	public static String infoText;
	public static int queuedTextId;
	public static int popupWidth;
	public static int popupTimer;
	public static boolean isPurchased;
	public static boolean isUnlocked;
	public static boolean isDialogOpen;

	private static int popupPause;
	private static int popupOffset;
	private static int tempY;
	private static int columnOffset;
	private static int animSpeed;

	/** Cached menu bar texture */
	private static Image cachedImage;

	private static final int layoutTopPad = GameSystem.intToFixed(2);
	private static final int fadeInRate = GameSystem.intToFixed(2);
	private static final int fadeOutRate = GameSystem.intToFixed(4);
	private static final int holdTicks = GameSystem.intToFixed(20);

	public static final int playerStepX = GameSystem.intToFixed(3);
	public static final int playerStepY = GameSystem.intToFixed(2);
	public static final int SPAWN_DELAY = GameSystem.intToFixed(14);
	public static final int fuelFloorA = GameSystem.intToFixed(8);
	public static final int fuelRateA = GameSystem.scaleDecimal(15, 1);
	public static final int TICK_PERIOD = GameSystem.intToFixed(10);
	public static final int fuelFloorB = GameSystem.intToFixed(7);
	public static final int fuelRateB = GameSystem.scaleDecimal(15, 1);
	public static final int boostStart = GameSystem.intToFixed(7);
	public static final int boostMax = GameSystem.intToFixed(11);
	public static final int boostRate = GameSystem.scaleDecimal(15, 1);
	public static final int pauseDelay = GameSystem.intToFixed(200);
	public static final int slotM = GameSystem.intToFixed(15);
	public static final int slotN = GameSystem.intToFixed(3);
	public static int mineCooldownBase = GameSystem.intToFixed(40);

	public static int cameraX;
	public static int cameraY;
	public static int bufferSize;
	public static int bufferOffset;
	public static int bufferLimit;
	public static int bufferMark;
	public static int queueTail;
	public static int queueLimit;
	public static int queueMark;
	public static int animFrame2;
	public static byte stageMode;
	public static int endDelay;
	public static int energyBoostTicks;
	public static int speedX;
	public static int speedY;
	public static int targetSpeed;
	public static int heading;
	public static int turnRate;
	public static int throttle;
	public static int thrust;
	public static int posX;
	public static int posY;
	public static int velX;
	public static int velY;
	public static int jumpTimer;
	public static int jumpHeight;
	public static int shieldTimer;
	public static int dropTimer;
	public static int spawnTimer;
	public static int spawnCount;
	public static boolean actionPending2;
	public static boolean bombReady;

	public static final int accelStep = GameSystem.scaleDecimal(5, 1);
	public static final int maxSpeed = GameSystem.intToFixed(6);
	public static int fireMask = 1;
	public static final int cruiseSpeed = GameSystem.intToFixed(10);
	public static final int speedStep = GameSystem.intToFixed(1);
	public static final int brakeStep = GameSystem.intToFixed(1);
	public static final int minSpeed = GameSystem.scaleDecimal(30, 1);
	public static final int maxReverse = GameSystem.scaleDecimal(30, 1);
	public static final int climbLimit = GameSystem.intToFixed(20);
	public static final int heightSmoothStep = GameSystem.scaleDecimal(1, 1);
	public static final int accel = GameSystem.scaleDecimal(3, 1);
	public static final int liftMin = GameSystem.scaleDecimal(20, 1);
	public static final int liftMax = GameSystem.scaleDecimal(21, 1);
	public static final int cameraStep = GameSystem.intToFixed(6);
	public static int sceneIndex;
	public static int sceneCount;

	private static int sceneTimer;
	private static boolean dropsEnabled;
	private static int dropCutoff0;
	private static int dropCutoff1;
	private static int dropCutoff2;
	private static int dropCutoff3;
	private static int dropCutoff4;
	private static int dropCutoff5;
	private static int dropCutoff6;
	private static int livesLeft;
	private static int altStage;

	public static int[] candidateIds = {4, 5, 6, 7, 8};
	public static boolean[] candidateAlive;
	public static int maxLevel;
	public static int chosenId;
	public static int selectedLevel;

	public static final int maxTurns = GameSystem.intToFixed(100);
	public static final int maxDelay = GameSystem.intToFixed(300);
	public static final int idleDelay = GameSystem.intToFixed(100);

	private static int burstInterval;
	private static int barrierStage;
	private static long phaseDeadline;
	private static int lastHitTick;
	private static int shakeTimer;
	private static int shakeOffset;
	private static boolean isShaking;

	// Fog state
	public static int fogLevel;
	public static boolean isFogOn;
	public static boolean bonusReady;

	// Level transition fade
	public static int fadeLevel2 = 128;
	public static boolean fadeDone = false;

	private static byte[] ringSizes = {20, 25, 19, 24, 18, 22, 16, 21, 15, 20, 16, 19, 18, 17, 19, 16, 20, 15, 21, 16,
			23, 18, 24, 19, 25, 20, 24, 21, 22, 23, 21, 24};

	public static int snowTimer = 0;
	public static boolean isSnowOn = false;

	private static int[] levelTargetsA = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	private static int[] levelTargetsB = {2, 3, 4, 5, 6};
	private static int[] levelTargetsC = {3, 4, 5, 6, 7, 8, 9};
	private static int[] levelTargetsD = {20, 21, 22, 23, 24, 25};
	private static int[] levelTargetsE = {20, 21, 22, 23, 24, 25, 26, 27};

	public static int[][] tileGrid;
	public static int[][] tileVariants;
	public static boolean[][] tileVisited;
	public static int[] rowHeights;
	public static int[] colWidths;
	public static short[] rowIndices;
	public static int[][] colIndices;
	public static int[] frameHistory;
	public static int historyHead;
	public static int historyTail;
	public static int historyCount;
	public static int historySize;

	private static short[] cellTypes;
	private static byte[] cellFlags;
	private static int cellCount;

	public static final int rangeA = GameSystem.intToFixed(1);
	public static final int rangeB = GameSystem.intToFixed(4);

	// Map dimensions and offsets
	private static int mapColumns;
	private static int mapRows;
	private static int mapOffsetX;
	private static int mapOffsetY;
	private static int mapStride;
	private static short mapLayer;
	private static int mapSeed;
	private static int mapTick;
	private static byte mapPhase;

	public static final int pathX = GameSystem.intToFixed(2);
	public static final int pathY = GameSystem.scaleDecimal(5, 2);
	public static final int pathZ = GameSystem.intToFixed(2);

	/**
	 * Main game loop
	 */
	public static final void runMainLoop() {
		int driftStep = GameSystem.scaleDecimal(1, 0);
		frameTimes = new long[10];
		random = new Random();
		frameTick = 0;

		running = true;
		main = 0;
		hasTarget = false;

		// Get GameView reference
		display = BSG.gameView;
		GameView.ready = true;

		setScreen(1, 1, false);
		currentTime = System.currentTimeMillis();

		while (running) {
			// While the view is visible, every screen except 0 to 3 goes through updateKeyEdgesAndGame()
			// before its own handler on each pass.
			if (GameView.visible && screenId != 0 && screenId != 1 && screenId != 2
					&& screenId != 3) {
				updateKeyEdgesAndGame();
			}

			switch (screenId) {
			case 0:
			case 14:
				// Loading screen, then level init
				enterScreen(screenId);
				break;

			case 1:
			case 2:
			case 3:
				// Screens 1 to 3 show the logo for 1000 ms and then go to the loading screen 0.
				showTimedImage("infusioLogo.png", 1000, 0, 0);
				break;

			case 4:
				showMainMenu();
				break;

			case 5:
				updateMainMenu();
				break;

			// Leaving the loop marks the view not ready and releases game data.
			case 16:
				// Exit game
				running = false;
				break;

			case 6:
				updateNameEntry();
				break;
			case 7:
				updateStage();
				break;
			case 8:
				updateStory();
				break;
			case 9:
				updateLevelComplete();
				break;
			case 10:
				if (GameView.visible) {
					updateGame();
					display.renderFrame();
				}
				break;
			case 11:
				updateGameOver();
				break;
			case 12:
				restartLevel();
				break;
			case 13:
				showTimedImage("infusioLogo.png", 1000, 16, 14);
				break;
			case 15:
				retryLevel();
				break;
			default:
				break;
			}

			limitFrameRate();

			// Ease the frame-time scale towards 30 / measured FPS
			short convertedFps = fpsEstimate;

			if (convertedFps > 60)
				convertedFps = 60;

			if (convertedFps < 15)
				convertedFps = 15;

			// speedScale is 30 / fps with fps clamped to 15..60, so it runs from 2.0 at 15 fps
			// down to 0.5 at 60 fps, and is 1.0 at 30 fps.
			int speedScale = GameSystem.fixedDivide(GameSystem.intToFixed(30), GameSystem.intToFixed(convertedFps));
			int target = GameSystem.fixedMultiply(randomSeed, speedScale);

			// angleBias moves towards target by at most driftStep per pass and never overshoots,
			// so a sudden change in frame rate changes movement speeds gradually.
			if (angleBias < target) {
				angleBias += driftStep;

				if (angleBias > target)
					angleBias = target;
			} else {
				angleBias -= driftStep;

				if (angleBias < target)
					angleBias = target;
			}
		}

		// Release resources
		GameView.ready = false;
		GameSystem.releaseGameData();
	}

	/**
	 * Frame rate limiter - keeps a frame at least 16 ms and calculates the actual FPS.
	 */
	public static final void limitFrameRate() {
		nowMillis = System.currentTimeMillis();

		if (frameTimes[frameTimeIndex] != 0L)
			fpsEstimate = (short) (10000 / (int) (nowMillis - frameTimes[frameTimeIndex]));

		// currentTime is taken at the end of the previous call, so this measures only the work
		// done since then, not the previous sleep.
		frameDeltaMillis = (int) (nowMillis - currentTime);

		long recordTime = nowMillis;
		// A frame longer than 66 ms is recorded as only 66 ms after the previous one, so one stall
		// cannot pull the estimate far below 15 fps, the lower clamp used in runMainLoop.
		if (frameDeltaMillis > 66L) {
			int prevIdx = frameTimeIndex - 1;
			if (prevIdx < 0)
				prevIdx = 9;
			if (frameTimes[prevIdx] != 0L)
				recordTime = frameTimes[prevIdx] + 66L;
		}
		frameTimes[frameTimeIndex++] = recordTime;

		if (frameTimeIndex == 10)
			frameTimeIndex = 0;

		// Pads each frame to at least 16 ms of work plus sleep. A frame that took 10 ms sleeps 6
		// ms; one that took 16 ms or more only yields.
		if (frameDeltaMillis < 16L) {
			try {
				Thread.currentThread().sleep(16L - frameDeltaMillis);
			} catch (Exception _ex) {
			}
		} else {
			Thread.yield();
		}

		// frameTick only advances while main is 0.
		if (main == 0)
			frameTick++;

		currentTime = System.currentTimeMillis();
	}

	/**
	 * Show the loading screen while loading in the background, then switch to the next screen.
	 */
	public static final void enterScreen(int screen) {
		if (screen == 0) {
			// Texts must exist before anything reads GameSystem.textStrings, including the level
			// titles built for screen 14.
			GameSystem.initTexts();
		}

		setScreen(-1, -1, true);

		frameCounter = 0;
		displayedProgress = 85;

		switch (screen) {
		case 0:
			fadeLevel = 12;
			break;
		case 14:
			GameSystem.stopAllSounds();
			fadeLevel = 255;

			if (levelIndex == 0) {
				titleText = GameSystem.textStrings[31];
			} else if (isBonusLevel(levelIndex)) {
				// Bonus levels are titled with levelIndex minus 20, so level 23 is shown with 3.
				titleText = new StringBuffer(String.valueOf(GameSystem.textStrings[32])).append(levelIndex - 20).toString();
			} else {
				titleText = new StringBuffer(String.valueOf(GameSystem.textStrings[30])).append(levelIndex).toString();
			}
			break;
		}

		// The loading view runs on its own thread at Thread.MAX_PRIORITY while the data loads
		// synchronously on this thread below.
		Thread worker = new Thread(display);
		worker.setPriority(10);
		worker.start();

		switch (screen) {
		case 0:
			GameSystem.initGame();
			break;
		case 14:
			GameSystem.loadLevel(levelIndex, levelFrame);
		}

		// Wait until the loading screen reports completion
		while (true) {
			// Loading has already returned by now. This loop only waits for displayedProgress to
			// reach 255, which is never changed on this thread.
			if (displayedProgress >= 255) {
				switch (screen) {
				case 0:
					setScreen(4, 4, false);
					break;
				case 14:
					introShown = false;
					isOptionsOpen = false;
					isHelpOpen = false;
					// Start gameplay
					setScreen(10, 10, false);
					break;
				}
				// The loading thread is told to stop and then waited on, so it no longer draws
				// once the next screen starts rendering.
				display.running = false;

				while (worker.isAlive()) {
				}
				System.gc();
				return;
			}
		}
	}

	/**
	 * Show an image for the given time, then switch to the next screen
	 */
	public static final void showTimedImage(String imageName, int delay, int nextMain, int nextSub) {
		switch (state) {
		case 0:
			try {
				loadingImage = Image.createImage(new StringBuffer("/").append(imageName).toString());
			} catch (IOException ex) {
				IOException e = ex;
				e.printStackTrace();
			}

			// The image is loaded once in state 0. Sub 1 renders it every frame until currentTime,
			// updated in limitFrameRate, passes the deadline. If loading fails, loadingImage keeps
			// its previous value and the timer still runs.
			deadlineTime = System.currentTimeMillis() + delay;
			// Only screen 13, whose next screen is 16 (exit), changes the sound volume target
			// here.
			if (screenId == 13) {
				GameSystem.setSoundVolumeTarget(0, 0, GameSystem.intToFixed(1));
			}
			setScreen(-1, -1, true);

			// Falls through so the first frame is drawn in the same pass.
			state = 1;
			// fall through
		case 1:
			display.renderFrame();

			if (currentTime > deadlineTime) {
				setScreen(nextMain, nextSub, false);
				loadingImage = null;
				System.gc();
			}
			break;
		}
	}

	/** Sound on/off menu over the menu background image */
	public static final void showMainMenu() {
		if (menuImage == null) {
			byte data[] = GameSystem.readResource("menuScreen.png");
			menuImage = Image.createImage(data, 0, data.length);
		}
		setScreen(-1, -1, true);

		display.renderFrame();

		boolean pressedKeys_true = false;

		if ((GameView.gameKeys & 64) != 0) {
			GameView.resetKeyState();
			GameSystem.soundEnabled = true;
			pressedKeys_true = true;
		}

		// Checked after the sound-on key, so if both bits are set in one frame, sound ends up off.
		// Only the sound-on key clears the key state.
		if ((GameView.gameKeys & 128) != 0) {
			GameSystem.soundEnabled = false;
			pressedKeys_true = true;
		}

		if (pressedKeys_true) {
			GameSystem.saveSettings();

			setScreen(5, 5, false);

			// The menu image is released once the choice is saved; it is read again if this screen
			// is entered again.
			menuImage = null;
		}
	}

	/**
	 * Level select screen: fade in, slide between unlocked levels, offer unlocking the next level, start a level.
	 */
	public static final void updateStage() {
		switch (state) {
		case 0:
			shownLevel = GameSystem.stageLevel;
			targetLevel = -1;
			slideOffset = 64;
			slideAccel = 0;
			setScreen(-1, -1, true);
			state = 1;
			GameView.clipInset = 64;
			GameSystem.setSoundVolumeTarget(0, 0, GameSystem.intToFixed(1));
			// fall through
		case 1:
			display.renderFrame();
			// The step is scaled by angleBias so the fade takes about the same time at any frame
			// rate. It runs from 64 down past 0, then input is enabled in state 2.
			GameView.clipInset -= GameSystem.fixedToInt(GameSystem.fixedMultiply(fadeInStep, angleBias));
			if (GameView.clipInset < 0) {
				GameView.clipInset = 0;
				state = 2;
				return;
			}
			break;
		case 2:
			display.renderFrame();
			// Purchase request running, give up after a while
			if (PurchaseTask.state == 1) {
				if (PurchaseTask.timer++ > 300) {
					PurchaseTask.timer = 0;
					PurchaseTask.state = 3;
				}
				return;
			}
			// Purchase succeeded: unlock the next level
			if (PurchaseTask.state == 2) {
				// The success result is held about 100 frames, then the next level is unlocked,
				// saved and shown.
				if (PurchaseTask.timer++ > 100) {
					PurchaseTask.timer = 0;
					PurchaseTask.state = 0;
					hasTarget = false;
					GameSystem.stageLevel++;
					GameSystem.saveSettings();
					shownLevel = GameSystem.stageLevel;
				}
				return;
			}
			// Purchase failed
			if (PurchaseTask.state == 3) {
				// The failure result is also held about 100 frames before input resumes.
				if (PurchaseTask.timer++ > 100) {
					PurchaseTask.timer = 0;
					PurchaseTask.state = 0;
					purchasePending = false;
					hasTarget = false;
				}
				return;
			}
			// While the unlock prompt is open only the two soft keys are handled: -7 closes it, -6
			// sends the purchase request on its own thread.
			if (continuePrompt) {
				if (GameView.lastKey == -7) {
					GameView.lastKey = 0;
					continuePrompt = false;
					return;
				}
				if (GameView.lastKey == -6) {
					GameView.lastKey = 0;
					PurchaseTask task = PurchaseTask.getInstance();
					task.send(BSG.appCode,
							new StringBuffer(String.valueOf(BSG.productCodes[0])).append(" ").append(BSG.smsGameId)
									.append(BSG.smsChannel).append(" IF12").toString());
					Thread thread = new Thread(task);
					thread.start();
					continuePrompt = false;
				}
				return;
			}
			if (PurchaseTask.state == 0) {
				if ((GameView.gameKeys & 4) != 0 && shownLevel > 1) {
					GameView.gameKeys &= ~4;
					int speedBonus = menuBottom * slideAccel;
					targetLevel = shownLevel - 1;
					slideSpeed = GameSystem.fixedToInt(GameSystem.fixedMultiply(menuTop + speedBonus, angleBias));
					slideOffset = 64;
					slideAccel++;
					if (slideAccel > 6) {
						slideAccel = 6;
					}
					state = 3;
					slideAccel = 0;
				}
				// Level 2 is always reachable, even when only level 1 is recorded as unlocked.
				if (GameSystem.stageLevel == 1) {
					GameSystem.stageLevel = 2;
				}
				if ((GameView.gameKeys & 8) != 0 && shownLevel < GameSystem.stageLevel) {
					GameView.gameKeys &= ~8;
					continuePrompt = false;
					int speedBonus = menuBottom * slideAccel;
					targetLevel = shownLevel + 1;
					slideSpeed = -GameSystem.fixedToInt(GameSystem.fixedMultiply(menuTop + speedBonus, angleBias));
					slideOffset = 64;
					slideAccel++;
					if (slideAccel > 6) {
						slideAccel = 6;
					}
					state = 3;
					slideAccel = 0;
				}
				// Past the last unlocked level: offer unlocking the next one
				if ((GameView.gameKeys & 8) != 0 && shownLevel >= GameSystem.stageLevel) {
					GameView.gameKeys &= ~8;
					// The unlock offer is only made below level 10.
					if (!continuePrompt && shownLevel < 10) {
						continuePrompt = true;
						dialogTimeout = 108;
					}
				}
				if (GameView.lastKey == -6) {
					GameView.lastKey = 0;
					state = 4;
				}
				// Backing out is only allowed when the level select was entered from screen 5 or
				// 8.
				if (GameView.lastKey == -7 && (previousScreenId == 5 || previousScreenId == 8)) {
					GameView.lastKey = 0;
					state = 5;
					return;
				}
			}
			break;
		case 3:
			// Slide animation between levels
			display.renderFrame();
			// A slide first moves the current level off screen until slideOffset leaves -100..228,
			// then swaps in targetLevel and continues from the opposite edge. Going down a level
			// slideSpeed is positive: 64 rises past 228, jumps to -100 and climbs back to 64.
			if (targetLevel != -1) {
				slideOffset += slideSpeed;
				if (slideOffset <= 228 && slideOffset >= -100) {
					break;
				}
				shownLevel = targetLevel;
				targetLevel = -1;
				if (slideSpeed > 0) {
					slideOffset = -100;
					return;
				}
				slideOffset = 228;
				return;
			}
			// Coming in from below 64 or from above 64, the slide always stops exactly at 64 and
			// returns to state 2.
			if (slideOffset < 64) {
				slideOffset += slideSpeed;
				if (slideOffset >= 64) {
					slideOffset = 64;
					state = 2;
					slideSpeed = 0;
					return;
				}
				break;
			}
			slideOffset += slideSpeed;
			if (slideOffset < 64) {
				slideOffset = 64;
				state = 2;
				slideSpeed = 0;
				return;
			}
			break;
		case 4:
			// Fade out, then start the chosen level
			GameView.clipInset += GameSystem.fixedToInt(GameSystem.fixedMultiply(fadeInStep, angleBias));
			if (GameView.clipInset > 64) {
				GameView.clipInset = 64;
			}
			display.renderFrame();
			// The level starts only once the fade reaches exactly 64, which the clamp above
			// guarantees. A new run always starts with 5 lives and no coins.
			if (GameView.clipInset == 64) {
				System.gc();
				levelIndex = shownLevel;
				levelFrame = 0;
				lives = 5;
				score = 0;
				canSkip = true;
				setScreen(8, 8, false);
				GameView.clipInset = 0;
				return;
			}
			break;
		case 5:
			// Returns to screen 5.
			System.gc();
			setScreen(5, 5, false);
			break;
		default:
			break;
		}
	}
}
