/*
 * Runs the whole game as one static state machine. runMainLoop polls screenId on every pass and
 * calls that screen's handler: loading, logo, sound prompt, main menu, name entry, level select,
 * story, play, results and game over. It then paces the frame and eases frameScale toward the
 * measured frame rate. setScreen is the single switch point. It records previousScreenId, resets
 * state to 0 and picks paintMode, so each handler does its setup in state 0 and falls through into
 * its running state, while paintScreen draws whatever paintMode names. During play, updateGame
 * layers pause, shop, revive and purchase overlays over resetGame's step of level script, sprites
 * and tiles, and many sprite behaviour routines (movement, firing, drops, targets, bosses, HUD
 * panels, popups) share the static fields below. Per-frame rates are multiplied by frameScale and
 * tick counts are divided by it, so game speed stays steady when the frame rate changes.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is one game session and methods talk to each other only through
 * these fields. A field added here is visible to every screen and keeps its value across screens
 * unless some setup code resets it.
 */
public final class GameLevel {

	/**
	 * Flat list of short pairs read by lookupPair. Even indexes are keys and each following odd
	 * index is that key's value, so the length must stay even.
	 */
	public static final short[] pairTable = {
			0x0000, 0x0003, 0x0009, 0x0018, 0x0014, 0x0005, 0x0018, 0x0028, 0x001b, 0x0048, 0x0021, 0x0028,
			0x0024, 0x0080, 0x002a, 0x0080, 0x002f, 0x0008, 0x002c, 0x0018, 0x0031, 0x0080, 0x0033, 0x0100,
			0x000f, 0x0018, 0x0012, 0x0048, 0x0035, 0x0019, 0x003a, 0x0003, 0x003d, 0x0005, 0x0040, 0x0100,
			0x0042, 0x0048, 0x0006, 0x0080, 0x0038, 0x0018, 0x0028, 0x0080, 0x000d, 0x0080, 0x0045, 0x0018,
			0x004b, 0x0019, 0x004f, 0x0003, 0x0052, 0x0080, 0x0054, 0x0003, 0x0057, 0x0048, 0x005a, 0x0018,
			0x005c, 0x0408, 0x005e, 0x0005, 0x0060, 0x0028, 0x0063, 0x0080, 0x0065, 0x0100, 0x006f, 0x0001,
			0x0072, 0x004d, 0x0076, 0x0003
	};

	/**
	 * Current level number. Level 0 has its own title text, and many switches below key their
	 * behaviour on particular values up to 21.
	 */
	public static int levelIndex;
	/**
	 * Sub-part of the current level. restartLevel sets it to 0, retryLevel increments it before
	 * reloading, and level 14 treats 1 as its second part in setupLevel and buildObjectiveText.
	 */
	public static int subLevel;
	public static int score;
	/**
	 * Score that restartLevel copies back into score, so a restart discards points earned in the
	 * failed attempt.
	 */
	public static int levelStartScore;
	/**
	 * Lives left. explodePlayer turns 0 into the revive dialog, paintHud slides the lives box in
	 * whenever the value differs from lastLives, and a new run from the level select or name entry
	 * resets it to 5.
	 */
	public static int lives;
	/**
	 * Per-level counter whose meaning depends on the level. setupLevel seeds it, announceCountdown
	 * counts it down per qualifying kill, and recordLevelVisit and the check timers read 0 or 1 as
	 * success markers.
	 */
	public static int levelTimer;
	/**
	 * Wall-clock start of the level clock in ms. Time left is always timeLimit minus (now -
	 * startTime - pauseElapsed - pausedDuration).
	 */
	public static long startTime;
	/**
	 * Length of the level clock in ms, set per level by setupLevel and extended by 30000 per
	 * purchased time item.
	 */
	public static long timeLimit;
	/**
	 * While true, updatePlayer hides both the player and the companion. The alt-stage cutscene in
	 * updateStage(int) sets and clears it.
	 */
	public static boolean paused;
	/**
	 * Bullets fired by the player, raised by fireSpread. The result screen divides shotsHit by it
	 * for accuracy and shows 100 when it is 0.
	 */
	public static short shotsFired;
	public static short shotsHit;
	/**
	 * Enemies counted by countKill (types 9, 15, 24, 33 and 96 only). The kill percentage divides
	 * killCount by it, guarded against 0.
	 */
	public static short enemyTotal;
	public static short killCount;
	/**
	 * Live group-1 enemy shots. fireWeapon and fireAttack refuse new group-1 shots once it reaches
	 * 9, and decrementCount lowers it.
	 */
	public static int group1ShotCount;
	/**
	 * Index into effectIds chosen at random by clearSlot, which selects the bonus text shown by
	 * the third floating popup.
	 */
	public static int effect3TextIndex;
	/**
	 * Live group-2 shots. updateTurn and updateRotation stop firing while it is 10 or more, and
	 * fireBurst and fireAt raise it.
	 */
	public static int group2ShotCount;

	/** Frame-time scale factor (fixed-point), eased towards the measured frame rate */
	public static int frameScale = GameSystem.scaleDecimal(1, 0);

	// ======== Menu / UI Constants ========
	public static final int fadeInStep = GameSystem.intToFixed(6);
	/**
	 * Scroll distance of one font line per frame at frameScale 1.0. Every text screen multiplies
	 * it by frameScale while a scroll key is held.
	 */
	public static final int SCROLL_STEP = GameSystem.intToFixed(TextRenderer.fontHeight);
	/**
	 * Level select slide speed is slideBaseSpeed + slideSpeedBonus × slideAccel, scaled by
	 * frameScale, giving 25 px per frame at 1.0 while slideAccel is 0.
	 */
	public static final int slideBaseSpeed = GameSystem.intToFixed(25);
	public static final int slideSpeedBonus = GameSystem.intToFixed(5);
	/**
	 * Frames, at frameScale 1.0, the name wheel needs to turn by one letter. updateNameEntry
	 * divides the letter angle by it to get the per-frame spin.
	 */
	public static final int letterSpinFrames = GameSystem.scaleDecimal(49, 1);
	/**
	 * Percentage of the letter flight added per frame. At frameScale 1.0 a letter goes from 1 past
	 * 100 in seven frames.
	 */
	public static final int letterAddStep = GameSystem.intToFixed(15);
	public static final int PAUSE_SLIDE_SPEED = GameSystem.intToFixed(25);
	public static final int SCORE_SLIDE_STEP = GameSystem.intToFixed(10);
	public static final int menuSlideStep = GameSystem.intToFixed(10);
	/**
	 * Percentage by which the pause box grows or shrinks per frame, so it opens or closes in five
	 * frames at frameScale 1.0.
	 */
	public static final int pauseBoxStep = GameSystem.intToFixed(20);

	/**
	 * frameTick at which the "+value" popup started. paintScreen draws it only while fewer than
	 * popupFrames frames have passed.
	 */
	public static int effect2StartTick;
	/**
	 * Turn phases used by updateReversibleScroll: 0 none, 1 and 2 turning after reaching the top,
	 * 3 and 4 turning after reaching the bottom.
	 */
	public static int edgeTurnPhase;
	/**
	 * Percentage size of the pause box, 0 to 100. drawMessageBox scales the box about the screen
	 * centre by it.
	 */
	public static int pauseBoxScale;
	/**
	 * Player logic branch chosen in updatePlayer: 0 flying, 1 respawning, 2 waiting out endDelay
	 * before game over.
	 */
	public static int playerState;
	public static int respawnTimer;

	/** Whether the game loop is currently running */
	private static boolean running;

	/** Loading steps done so far, out of loadStepTotal */
	public static int loadStepsDone;
	/** Loading bar 85..255; the loader thread waits on it while the view thread paints it */
	public static volatile int displayedProgress;
	/**
	 * Denominator of the loading bar: 12 steps for startup, 255 for a level. It must be nonzero
	 * while paint mode 0 or 13 is drawn.
	 */
	public static int loadStepTotal;
	/**
	 * Frames of invulnerability left. updateRespawn sets it to 100/frameScale, and while it runs
	 * the player blinks and interacts as type 2.
	 */
	public static int invulnTicks;
	/**
	 * Amount each fire-rate pickup removes from fireDelay. initStage takes it from the normal or
	 * alt set.
	 */
	public static int fireDelayStep;
	public static boolean hitFlag = false;
	/**
	 * Cleared to false each frame the player must be hidden. updatePlayer then sets sprite flag 32
	 * on the player.
	 */
	public static boolean playerVisible = false;
	/**
	 * Title drawn at the top of the pause box and under the loading bar in paint mode 13.
	 */
	public static String titleText;
	/**
	 * Objective text scrolled in the pause box, rebuilt by buildObjectiveText every time play is
	 * paused.
	 */
	public static String bodyText;

	/**
	 * Screen handler runMainLoop calls on each pass. Only setScreen changes it, and setScreen
	 * resets state when it does.
	 */
	public static int screenId;
	/**
	 * Sub-state of the current screen or the pause menu. Each handler treats 0 as "set up and fall
	 * through", and setScreen resets it.
	 */
	public static int state;
	public static int bonusCount;

	/** Screen the level select was entered from */
	public static int previousScreenId = 0;
	/**
	 * Slider state for bar index 0 in drawSlider: a fixed-point x position, bounced between the
	 * given bounds.
	 */
	public static int cursorRow;
	public static int sliderPos;
	/**
	 * While nonzero, limitFrameRate stops advancing frameTick, which freezes every timer keyed on
	 * frameTick.
	 */
	public static int frameTickHold;
	/**
	 * When true during play, updateGame opens the shop as if the key had been pressed. A purchase
	 * outcome and togglePause clear it.
	 */
	public static boolean hasTarget;
	/**
	 * Bitmask of pickup hint popups already shown this level. Each bit stops its popup from being
	 * queued again.
	 */
	public static int pickupHintsShown;
	public static int effect2VelX;
	/**
	 * Total ms of finished pauses. updateCountdown and the menuType 5 branch of updateGame add
	 * each pause to it when the pause ends.
	 */
	public static long pausedDuration;
	/**
	 * Length in ms of the pause in progress, recomputed every paused frame from pauseStart and
	 * cleared when the pause ends.
	 */
	public static long pauseElapsed;
	/**
	 * Time a pause began, stamped by togglePause or by the popup hold in updateGame.
	 */
	public static long pauseStart;
	/**
	 * Cleared to false when the companion sprite (tag 2) must be hidden. updatePlayer copies it
	 * into that sprite's flag 32.
	 */
	public static boolean companionVisible;

	/** GameView reference */
	private static GameView display;

	/**
	 * Shared random source for spawns, drops and target picks. Callers take Math.abs of the
	 * remainder to get non-negative ranges.
	 */
	public static Random random;
	/**
	 * Frame counter advanced by limitFrameRate. Blink cycles, popup lifetimes, fire intervals and
	 * respawns are measured against it.
	 */
	public static int frameTick;
	/**
	 * Fixed-point 360, used to wrap headings in updateMovement.
	 */
	public static int angleRange = GameSystem.intToFixed(360);
	/**
	 * Base speed multiplier for frameScale during play. setScreen resets it to 1 for every screen
	 * other than 10.
	 */
	public static int levelSpeed;

	/**
	 * FPS estimate over the last ten frames, clamped to 15..60 before frameScale uses it.
	 */
	private static short fpsEstimate;
	/**
	 * Time at the end of the previous limitFrameRate. Timed screens compare it with deadlineTime,
	 * so they only advance once per frame.
	 */
	private static long currentTime;
	private static long nowMillis;
	private static long frameDeltaMillis;

	/**
	 * Player sprite, stored by updatePlayer each frame. Enemy steering, targeting and the HUD read
	 * it.
	 */
	public static Sprite player;
	public static byte levelScript;

	public static Image menuImage = null;
	public static Image loadingImage;

	/** Time/deadline */
	public static long deadlineTime;

	/**
	 * Set for the frame a scroll key moves text down. The matching scroll arrow is then drawn
	 * white instead of red.
	 */
	public static boolean scrollingDown;
	public static boolean scrollingUp;
	/**
	 * Fixed-point world point the compass arrow points at, set by findNearestTarget, updateTargets
	 * or updateTargetFocus.
	 */
	public static int targetX;
	public static int targetY;
	public static int curTick;
	/**
	 * Position of the floating score-value popup. Its velocity is stored at 100 times the
	 * per-frame step and decays each frame.
	 */
	public static int effect1X;
	public static int effect1Y;
	public static int offsetX;
	public static int offsetY;
	public static int pauseTextBottom;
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
	/**
	 * Popup lifetime in frames at frameScale 1.0. paintScreen divides it by frameScale, giving 20
	 * frames at 1.0 and 10 at 2.0.
	 */
	public static final int cycleLength = GameSystem.intToFixed(20);
	/**
	 * textStrings indexes for the bonus text popup. clearSlot picks one at random via
	 * effect3TextIndex.
	 */
	public static final short[] effectIds = {259, 260, 261};
	public static boolean sliderFallingAlt = false;

	/** Frame timestamp ring buffer for FPS calculation (10 entries) */
	public static long[] frameTimes;
	/**
	 * Next slot of the frameTimes ring. It wraps from 10 back to 0, so it always points at the
	 * oldest entry.
	 */
	public static int frameTimeIndex = 0;

	// ======== Level select ========
	public static int shownLevel;
	/**
	 * Level being slid to on the level select, or -1 when no slide is running.
	 */
	public static int targetLevel;
	/**
	 * Signed slide speed in px per frame. Positive moves the name right, toward a lower level, and
	 * negative moves it left.
	 */
	public static int slideSpeed;
	/**
	 * x position of the level name. 64 is centred, and a slide runs it out to beyond 228 or below
	 * -100 before the name changes.
	 */
	public static int slideOffset;
	public static int slideAccel;

	public static int listCount;
	public static int dragMinIndex;
	/**
	 * True when the current level has a compass target. The compass is drawn only while both this
	 * and compassVisible are true.
	 */
	public static boolean hasCompass;
	public static int dragMaxIndex;
	/**
	 * Text id of a popup waiting for the visible one to leave, or -1. reset and updatePopup clear
	 * it to -1.
	 */
	public static int queuedPopupId;
	public static String popupPrefix;
	/**
	 * Letter at the top of the name wheel, the one a press of bit 0x10 adds.
	 */
	public static char currentLetter;
	/**
	 * Fixed-point wheel rotation. It moves up to one letter step away from 0 and snaps back when
	 * currentLetter changes.
	 */
	public static int letterAngle;
	/**
	 * Name being typed, capped at 6 letters by updateNameEntry.
	 */
	public static StringBuffer nameBuffer;
	public static char pendingLetter;
	/**
	 * 0 when no letter is flying; otherwise 1..99 gives how far pendingLetter has flown toward the
	 * name.
	 */
	public static int letterAddProgress;
	/**
	 * textStrings index of each main menu item's title, indexed by menuIndex 0..5.
	 */
	public static short[] hudIndexMap = {3, 4, 5, 6, 7, 8};
	public static int healthMax;
	public static int manaValue;
	public static int menuTextY;
	public static int goldValue;
	public static int attackValue;
	public static int defenseValue;
	public static int currentStop;
	public static int menuTextBottom;

	/**
	 * Key bits that must be pressed in this order on the main menu to run cheat A. cheatPosA is
	 * the next expected position.
	 */
	private static final int[] cheatSeqA = {2, 1, 1, 4, 1, 2};
	private static int cheatPosA;
	/**
	 * Second key sequence. Completing it sets cheatUnlocked.
	 */
	private static final int[] cheatSeqB = {1, 2, 2, 8, 2, 1};
	private static int cheatPosB;

	/**
	 * Title image drawn on the loading screen, loaded on first use by paintScreen.
	 */
	public static Image buttonImage = null;
	/**
	 * Spark streak state for up to 25 streaks. These arrays exist only between initSparks and
	 * freeSparks.
	 */
	private static short[] sparkX;
	private static short[] sparkY;
	private static boolean[] sparkActive;

	// Particle system state
	private static int[] particleX;
	/**
	 * Background particle state for up to 100 particles, in fixed-point coordinates of a space
	 * moving 1.4 times as fast as the camera.
	 */
	private static int[] particleY;
	private static byte[] particleSpeed;
	private static boolean[] particleActive;
	/**
	 * False until drawParticles has scattered the first 50 particles, so the screen starts already
	 * filled.
	 */
	private static boolean particlesInitialized;

	/**
	 * Degree angles driving the bob of the horizontal, down and up arrows, advanced 10 per frame
	 * at frameScale 1.0 and wrapped at 360.
	 */
	public static int arrowAngleA;
	public static int arrowAngleB;
	public static int arrowAngleC;

	/** Whether the unlock prompt is shown on the level select screen */
	public static boolean continuePrompt = false;
	/**
	 * Label drawn at the left soft key position on the level select, result, story and menu
	 * screens.
	 */
	public static String confirmText = "\u786e\u5b9a";
	/**
	 * Wrapped result text. drawStageResultScreen fills it, and updateLevelComplete reads its
	 * length to limit scrolling.
	 */
	public static String[] lines = null;
	/**
	 * Set once the first-play notice has been shown. Each level load clears it, so every level
	 * shows it again.
	 */
	public static boolean introShown = false;
	/**
	 * False until the first-play notice is dismissed. While false, a pause draws the notice
	 * instead of the pause box.
	 */
	public static boolean isOptionsOpen = false;
	/**
	 * True while the shop is open. It stops bits 0x40 and 0x80 from reopening the shop every
	 * frame.
	 */
	public static boolean isHelpOpen = false;
	/**
	 * y of the top line of the scrolling dialog text. It starts at 108 and falls 3 px per paint,
	 * restarting once all lines have left.
	 */
	public static int dialogTimeout = 0;
	public static boolean purchasePending = false;
	/**
	 * Whether the shop detail view offers its confirm label and sends a request. It is recomputed
	 * per item and level while the detail is painted.
	 */
	public static boolean confirmEnabled = true;
	/**
	 * When true, the HUD draws bannerImage and the count of targets left while the energy bar is
	 * hidden.
	 */
	public static boolean hasArrows;
	public static boolean isNetworkOn;
	/**
	 * Whether a compass target exists right now. findNearestTarget clears it when every target is
	 * hit.
	 */
	public static boolean compassVisible;
	public static Image arrowsImage;
	public static Image bannerImage;
	/**
	 * textStrings index of the visible popup's text.
	 */
	public static int popupTextId;
	/**
	 * Priority of the visible popup. A new popup with a lower value replaces the queue and forces
	 * this one out.
	 */
	public static int popupDelay;
	/**
	 * When true, paintTimer shows the level clock while neither HUD panel is on screen.
	 */
	public static boolean hasCountdown;
	/**
	 * When true, paintHud runs the barrier panel, and setupLevel loads fleetBarImage.
	 */
	public static boolean hasFleetBar;
	public static boolean msgPauseEnabled;
	public static Image energyBarImage;
	public static Image livesBoxImage;
	public static Image fleetBarImage;

	/**
	 * Energy panel state: 0 hidden, 1 sliding in, 2 shown, 3 sliding out. energyY is its y.
	 */
	public static int energyState;
	public static int energyY;
	/**
	 * Ticks the shown energy panel stays up. It restarts at 30 every frame health changes.
	 */
	public static int energyBarHold;
	/**
	 * Health value the bar currently draws. It moves toward player.health and never overshoots.
	 */
	public static int healthShown;
	public static int energyStep;
	/**
	 * Player health at the end of the previous paintHud, used to spot a change that should bring
	 * the energy bar in.
	 */
	public static int lastHealth;
	/**
	 * Barrier panel state with the same meanings as energyState. barrierBarX is its x.
	 */
	public static int barrierBarState;
	public static int barrierBarX;
	public static int barrierBarHold;
	public static int barrierShown;
	public static int barrierStep;
	/**
	 * Current barrier value. The boss routines set it from the boss's health, and handleBarrierHit
	 * lowers it per hit.
	 */
	public static int barrierHealth;
	public static int lastBarrierHealth;
	/**
	 * Full-scale barrier value, set when the barrier or boss starts. paintBarrierBar divides by
	 * it, and handleBarrierHit warns at its half and quarter.
	 */
	public static int barrierStart;
	/**
	 * Lives box state with the same meanings as energyState. livesBoxY is its y.
	 */
	public static int livesBoxState;
	public static int livesBoxY;
	public static int livesBoxHold;
	public static int livesShown;
	public static int lastLives;
	/**
	 * Ticks after the lives box arrives before livesShown takes the new lives value.
	 */
	public static int livesShowDelay;
	public static int columnCount2;
	/**
	 * Popup state: 0 none, 1 waiting, 2 sliding in, 3 scrolling text, 4 holding, 5 sliding out.
	 */
	public static int popupState;
	public static int queuedDelay;
	public static int stagedWait;
	/**
	 * Ticks the popup waits in state 1 before showing, already divided by frameScale.
	 */
	public static int popupWait;
	/**
	 * Prefix, wait and hold flag set by setText, setWait and setFlag. The next queuePopup call
	 * takes and clears them.
	 */
	public static String stagedPrefix;
	/**
	 * Settings of the popup queued behind the visible one. updatePopup stages them again once the
	 * visible popup is gone.
	 */
	public static String queuedPrefix;
	public static String infoText;
	public static int queuedWait;
	public static int popupWidth;
	public static int popupTimer;
	/**
	 * When true, the visible popup switches menuType to 3 as it appears and to 5 as it leaves,
	 * holding play in between.
	 */
	public static boolean popupHoldsPlay;
	public static boolean queuedHoldsPlay;
	public static boolean isDialogOpen;

	/**
	 * Frames left to hold before the text scrolls (state 3) or before sliding out (state 4).
	 */
	private static int popupPause;
	/**
	 * Fixed-point x of the popup text. It starts at 28 and decreases while long text scrolls.
	 */
	private static int popupOffset;
	/**
	 * Right end of the popup text as last drawn. Scrolling stops once it is inside 128.
	 */
	private static int popupTextEndX;
	private static int columnOffset;
	private static int animSpeed;

	/** The radio icon drawn beside a popup message */
	private static Image radioIconImage;

	/**
	 * Popup rates in fixed point per frame at frameScale 1.0: text scrolls 2 px, the panel rises 2
	 * px and falls 4 px, holds last 20 frames.
	 */
	private static final int popupScrollStep = GameSystem.intToFixed(2);
	private static final int fadeInRate = GameSystem.intToFixed(2);
	private static final int fadeOutRate = GameSystem.intToFixed(4);
	private static final int holdTicks = GameSystem.intToFixed(20);

	/**
	 * Sideways and vertical ship steps per frame in the scrolling modes, multiplied by frameScale.
	 */
	public static final int playerStepX = GameSystem.intToFixed(3);
	public static final int playerStepY = GameSystem.intToFixed(2);
	/**
	 * Frames between player volleys in the scrolling modes (A) and free flight (B), with each
	 * set's lower limit and pickup step.
	 */
	public static final int FIRE_DELAY_A = GameSystem.intToFixed(14);
	public static final int fireDelayMinA = GameSystem.intToFixed(8);
	public static final int fireDelayStepA = GameSystem.scaleDecimal(15, 1);
	public static final int FIRE_DELAY_B = GameSystem.intToFixed(10);
	public static final int fireDelayMinB = GameSystem.intToFixed(7);
	public static final int fireDelayStepB = GameSystem.scaleDecimal(15, 1);
	/**
	 * Initial, maximum and per-pickup values of boost, the speed given to the player's shots.
	 */
	public static final int boostStart = GameSystem.intToFixed(7);
	public static final int boostMax = GameSystem.intToFixed(11);
	public static final int boostRate = GameSystem.scaleDecimal(15, 1);
	/**
	 * Energy boost runs for 200 frames at frameScale 1.0. Its ring level rises 3 per frame while
	 * it runs and falls 15 per frame afterward.
	 */
	public static final int energyBoostDuration = GameSystem.intToFixed(200);
	public static final int energyBoostFall = GameSystem.intToFixed(15);
	public static final int energyBoostRise = GameSystem.intToFixed(3);
	/**
	 * Length of the speed boost in frames at frameScale 1.0. applySpeedMod mode 2 shortens it by 5
	 * percent per call.
	 */
	public static int mineCooldownBase = GameSystem.intToFixed(40);

	/**
	 * Fixed-point top-left of the 128 px view in world coordinates. The movement routines keep it
	 * within the map.
	 */
	public static int cameraX;
	public static int cameraY;
	/**
	 * Frames until the next auto-fire volley. When it goes below 0 it reloads from fireDelay /
	 * frameScale.
	 */
	public static int reloadTicks;
	/**
	 * Auto-fire toggle, flipped with fireMask by key bit 0x10.
	 */
	public static int autoFire;
	/**
	 * Current player fire interval in fixed point. Pickups shrink it down to fireDelayMin.
	 */
	public static int fireDelay;
	public static int fireDelayMin;
	public static int queueTail;
	public static int queueLimit;
	/**
	 * In free flight, the speed smoothed toward s.speed for the camera lead. In the forward modes,
	 * the resting camera x set by initStage.
	 */
	public static int queueMark;
	/**
	 * Ship tilt, 0..8. Half of it, 0..4, is the sprite frame, and 4 is level.
	 */
	public static int tiltLevel;
	public static byte stageMode;
	/**
	 * Frames updateDelay waits before opening the game-over screen.
	 */
	public static int endDelay;
	/**
	 * Frames of energy boost left. processPickups sets it, and updatePlayer counts it down.
	 */
	public static int energyBoostTicks;
	public static int speedX;
	public static int speedY;
	/**
	 * Scroll speed to return to after an edge turn in updateReversibleScroll: the speed before the
	 * turn, mirrored.
	 */
	public static int resumeSpeed;
	public static int heading;
	public static int turnRate;
	public static int throttle;
	public static int thrust;
	/**
	 * Speed-boost rate, its cap, and the free-flight input steps in fixed point. Each is applied
	 * per frame and scaled by frameScale where the code multiplies it in.
	 */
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
	public static final int headingStep = GameSystem.intToFixed(10);
	public static final int speedStep = GameSystem.intToFixed(1);
	public static final int brakeStep = GameSystem.intToFixed(1);
	/**
	 * Free-flight speed floor and reverse cap. Speed above minSpeed decays back to it when neither
	 * the boost nor thrust applies.
	 */
	public static final int minSpeed = GameSystem.scaleDecimal(30, 1);
	public static final int maxReverse = GameSystem.scaleDecimal(30, 1);
	/**
	 * Camera lead factor. updateMovement places the view about 20 times the smoothed speed ahead
	 * of the ship.
	 */
	public static final int cameraLeadScale = GameSystem.intToFixed(20);
	public static final int leadSmoothStep = GameSystem.scaleDecimal(1, 1);
	/**
	 * Per-frame change of scrollSpeed during reversible-mode turns, and the speeds at which a turn
	 * flips direction.
	 */
	public static final int accel = GameSystem.scaleDecimal(3, 1);
	public static final int liftMin = GameSystem.scaleDecimal(20, 1);
	public static final int liftMax = GameSystem.scaleDecimal(21, 1);
	public static final int cameraStep = GameSystem.intToFixed(6);
	/**
	 * Scatter widths in px for spawnDebris. Each must be nonzero because it is used as a remainder
	 * divisor.
	 */
	public static int debrisSpreadX;
	public static int debrisSpreadY;

	/**
	 * Enemies spawned by fireVolley in the current wave. A disabled call lowers it by one.
	 */
	private static int volleyCount;
	private static boolean dropsEnabled;
	/**
	 * Cumulative drop thresholds out of 1000 built by rollDropTable. A zero disables that entry.
	 */
	private static int dropCutoff0;
	private static int dropCutoff1;
	private static int dropCutoff2;
	private static int dropCutoff3;
	private static int dropCutoff4;
	private static int dropCutoff5;
	private static int dropCutoff6;
	/**
	 * Attempts left in the alt stage of updateStage(int). It starts at 3, and each failed round
	 * uses one.
	 */
	private static int livesLeft;
	/**
	 * Phase of updateStage(int), 0 to 13.
	 */
	private static int altStage;

	/**
	 * Sprite tags updateTargets may choose from. candidateAlive marks which are still alive.
	 */
	public static int[] candidateIds = {4, 5, 6, 7, 8};
	public static boolean[] candidateAlive;
	public static int targetPickTimer;
	/**
	 * Tag of the chosen candidate, or -1 before a pick.
	 */
	public static int chosenId;
	/**
	 * Target pick phase: 0 arm the timer, 1 count down and pick, 2 chosen, 3 idle countdown before
	 * ending the level.
	 */
	public static int targetPickStage;

	/**
	 * Range of the random delay before a candidate is picked, and the idle wait once none is left,
	 * in frames at frameScale 1.0.
	 */
	public static final int minTargetDelay = GameSystem.intToFixed(100);
	public static final int maxTargetDelay = GameSystem.intToFixed(300);
	public static final int idleDelay = GameSystem.intToFixed(100);

	/**
	 * Frames between bonus bursts. It shrinks from 60 toward 30 at frameScale 1.0 as the level
	 * clock runs down.
	 */
	private static int burstInterval;
	/**
	 * Barrier warnings given: 0 none, 1 the half-health popup, 2 the quarter-health popup.
	 */
	private static int barrierStage;
	/**
	 * Wall-clock ms at which the current alt-stage phase may advance.
	 */
	private static long phaseDeadline;
	/**
	 * frameTick of the last barrier hit, so the barrier takes damage at most once per 20 frames.
	 */
	private static int lastHitTick;
	private static int shakeTimer;
	private static int shakeOffset;
	/**
	 * True once the last-minute gun drop has been handed out.
	 */
	private static boolean lastMinuteDropGiven;

	// Fog state
	public static int fogLevel;
	/**
	 * True once the fog discs have reached 100 percent, the point at which updateStage(int)
	 * changes the scene underneath them.
	 */
	public static boolean isFogOn;
	/**
	 * True while paintTransition draws the fog. It clears only when the fog has shrunk back to 0.
	 */
	public static boolean transitionActive;

	// The circles that drawFadeCircles draws as an entity vanishes
	public static int circleFadeLevel = 128;
	/**
	 * True once the fade circles reach 100 percent and start shrinking.
	 */
	public static boolean circleFadePeaked = false;

	/**
	 * Width and height pairs for drawPulseRing in free flight, indexed by 2 × sizeIndex.
	 */
	private static byte[] ringSizes = {20, 25, 19, 24, 18, 22, 16, 21, 15, 20, 16, 19, 18, 17, 19, 16, 20, 15, 21, 16,
			23, 18, 24, 19, 25, 20, 24, 21, 22, 23, 21, 24};

	/**
	 * Blue ring shade, bouncing between 128 and 255 in steps of 10.
	 */
	public static int ringShade = 0;
	public static boolean ringBrightening = false;

	/**
	 * Tile values whose map positions become target entries for levels 2, 4 and 19, 6, 6 again and
	 * 13. initTarget locates each value.
	 */
	private static int[] levelTargetsA = {3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	private static int[] levelTargetsB = {2, 3, 4, 5, 6};
	private static int[] levelTargetsC = {3, 4, 5, 6, 7, 8, 9};
	private static int[] levelTargetsD = {20, 21, 22, 23, 24, 25};
	private static int[] levelTargetsE = {20, 21, 22, 23, 24, 25, 26, 27};

	/**
	 * Per-group target arrays, one row per group.
	 */
	public static int[][] targetXs;
	public static int[][] targetYs;
	public static boolean[][] targetHit;
	public static int[] targetTotals;
	public static int[] targetHits;
	public static short[] targetTypes;
	public static int[][] targetRefs;
	/**
	 * Ring of the last ten frameTick values recorded by trackFrameTrend.
	 */
	public static int[] frameHistory;
	public static int historyHead;
	public static int historyTail;
	public static int historyCount;
	/**
	 * Consecutive trackFrameTrend calls whose ten entries span fewer than 300 ticks.
	 */
	public static int fastFrameStreak;

	/**
	 * Entity ids in four groups of four, with one 4-bit live mask per group.
	 */
	private static short[] slotGroupIds;
	private static byte[] slotGroupMasks;
	private static int slotGroupNext;

	public static final int followSpeedMin = GameSystem.intToFixed(1);
	public static final int followSpeedMax = GameSystem.intToFixed(4);

	// Map dimensions and offsets
	private static int mapColumns;
	/**
	 * Sway state reused by updateSway: mapColumns and swayNextY hold the next position, mapRows
	 * and swayPrevY the previous one, mapStride the progress 0..1000.
	 */
	private static int mapRows;
	private static int swayNextY;
	private static int swayPrevY;
	private static int mapStride;
	/**
	 * Targeting source set by setTargetSource: mode, sprite tag and pixel point.
	 */
	private static short targetSourceTag;
	private static int targetPointX;
	private static int targetPointY;
	private static byte targetSourceMode;

	/**
	 * Fixed speeds, acceleration and turn rate used by updateReturn to send a sprite home.
	 */
	public static final int returnSpeed = GameSystem.intToFixed(2);
	public static final int returnAccel = GameSystem.scaleDecimal(5, 2);
	public static final int returnTurnSpeed = GameSystem.intToFixed(2);

	/**
	 * Main game loop
	 */
	public static final void runMainLoop() {
		// Largest change frameScale may make per pass. It starts from the same expression
		// frameScale is initialised with.
		int driftStep = GameSystem.scaleDecimal(1, 0);
		// Zeroed entries mark slots not yet filled. limitFrameRate skips the FPS estimate until
		// the ring has wrapped once.
		frameTimes = new long[10];
		random = new Random();
		frameTick = 0;

		running = true;
		frameTickHold = 0;
		hasTarget = false;

		// Get GameView reference
		display = BSG.gameView;
		// Set before the first screen runs, and cleared after the loop so nothing else treats the
		// view as ready.
		GameView.ready = true;

		// Starts on the logo. Cases 1 to 3 show it for 1000 ms and then switch to screen 0 with
		// paint mode 0, the startup loading screen.
		setScreen(1, 1, false);
		// Seeds the frame timer, so the first limitFrameRate measures only the first pass.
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
				// Logo screens 1 to 3 all move on to screen 0 after 1000 ms.
				showTimedImage("infusioLogo.png", 1000, 0, 0);
				break;

			case 4:
				showMainMenu();
				break;

			case 5:
				updateMainMenu();
				break;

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
					// Play updates and renders only while the view is visible, so a hidden view
					// freezes the game instead of running it blind.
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
				// Screen 13 is the exit path from the main menu. It shows the logo for 1000 ms and
				// then goes to screen 16, which ends the loop.
				showTimedImage("infusioLogo.png", 1000, 16, 14);
				break;
			case 15:
				retryLevel();
				break;
			default:
				break;
			}

			// Runs after the handler, so its sleep pads out whatever time the handler's work left.
			limitFrameRate();

			// Ease the frame-time scale towards 30 / measured FPS
			short convertedFps = fpsEstimate;

			// Clamping to 15..60 bounds the speed scale to 0.5..2.0: 30/15 gives 2 and 30/60 gives
			// 0.5. A measured 20 FPS gives 1.5.
			if (convertedFps > 60)
				convertedFps = 60;

			if (convertedFps < 15)
				convertedFps = 15;

			int speedScale = GameSystem.fixedDivide(GameSystem.intToFixed(30), GameSystem.intToFixed(convertedFps));
			// levelSpeed multiplies the target, and setScreen keeps it at 1 outside play.
			int target = GameSystem.fixedMultiply(levelSpeed, speedScale);

			// frameScale moves towards target by at most driftStep per pass and never overshoots,
			// so a sudden change in frame rate changes movement speeds gradually.
			if (frameScale < target) {
				frameScale += driftStep;

				if (frameScale > target)
					frameScale = target;
			} else {
				frameScale -= driftStep;

				if (frameScale < target)
					frameScale = target;
			}
		}

		// Release resources
		GameView.ready = false;
		// Called only after screen 16 has stopped the loop.
		GameSystem.releaseGameData();
	}

	/**
	 * Frame rate limiter - keeps a frame at least 16 ms and calculates the actual FPS.
	 */
	public static final void limitFrameRate() {
		// nowMillis is taken before the sleep, so the FPS estimate counts whole frame periods
		// including the previous sleep.
		nowMillis = System.currentTimeMillis();

		// The slot about to be overwritten holds the time from ten frames ago, so 10000 over the
		// elapsed ms is ten frames' rate. Ten frames in 333 ms give 30.
		if (frameTimes[frameTimeIndex] != 0L)
			fpsEstimate = (short) (10000 / (int) (nowMillis - frameTimes[frameTimeIndex]));

		// Time since currentTime was stamped at the end of the last call, which is this frame's
		// work time before any sleep.
		frameDeltaMillis = (int) (nowMillis - currentTime);

		long recordTime = nowMillis;
		// A frame over 66 ms is recorded as exactly 66 ms after the previous entry, so one stall
		// cannot drag the estimate below about 15 FPS. A 200 ms frame after an entry at 1000
		// records 1066.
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

		// Frames shorter than 16 ms sleep for the rest, capping play at about 62 passes per
		// second. 10 ms of work sleeps 6 ms.
		if (frameDeltaMillis < 16L) {
			try {
				Thread.currentThread().sleep(16L - frameDeltaMillis);
			} catch (Exception _ex) {
			}
		} else {
			Thread.yield();
		}

		// frameTick only advances while frameTickHold is 0.
		if (frameTickHold == 0)
			frameTick++;

		// Stamped after the sleep, so the next call's delta measures only that frame's work.
		currentTime = System.currentTimeMillis();
	}

	/**
	 * Show the loading screen while loading in the background, then switch to the next screen.
	 */
	public static final void enterScreen(int screen) {
		// Texts are loaded only on startup. Level loads reuse them.
		if (screen == 0) {
			GameSystem.initTexts();
		}

		// Keeps the current screen and mode and only sets the redraw flag. The target screen is
		// set after loading.
		setScreen(-1, -1, true);

		loadStepsDone = 0;
		// The bar starts at 85, the value paintScreen's formula gives when no steps are done.
		displayedProgress = 85;

		switch (screen) {
		case 0:
			loadStepTotal = 12;
			break;
		case 14:
			GameSystem.stopAllSounds();
			// 255 steps for a level. The title shown under the bar uses the same level naming as
			// setupLevel.
			loadStepTotal = 255;

			if (levelIndex == 0) {
				titleText = GameSystem.textStrings[31];
			} else if (isBonusLevel(levelIndex)) {
				titleText = GameSystem.textStrings[32] + (levelIndex - 20);
			} else {
				titleText = GameSystem.textStrings[30] + levelIndex;
			}
			break;
		}

		// The view object runs on its own high-priority thread during the load. paintScreen
		// advances displayedProgress toward the loaded fraction, while this thread does the
		// loading.
		Thread worker = new Thread(display);
		worker.setPriority(Thread.MAX_PRIORITY);
		worker.start();

		switch (screen) {
		case 0:
			GameSystem.initGame();
			break;
		case 14:
			// Runs on this thread and returns when the level is loaded.
			GameSystem.loadLevel(levelIndex, subLevel);
		}

		// Wait until the loading screen reports completion
		while (true) {
			if (displayedProgress >= 255) {
				switch (screen) {
				case 0:
					// Startup always goes on to the sound prompt, screen 4.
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
				// Tells the view thread to stop, then spins until it has exited before collecting
				// garbage.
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
	public static final void showTimedImage(String imageName, int delay, int nextScreenId, int nextMode) {
		switch (state) {
		case 0:
			try {
				// The leading slash loads the image from the root of the application's resources.
				loadingImage = Image.createImage("/" + imageName);
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			// The image is loaded once in state 0. Sub 1 renders it every frame until currentTime,
			// updated in limitFrameRate, passes the deadline. If loading fails, loadingImage keeps
			// its previous value and the timer still runs.
			deadlineTime = System.currentTimeMillis() + delay;
			// Only screen 13, the exit logo, also asks GameSystem to bring sound volume target 0
			// down to 0 while the logo shows.
			if (screenId == 13) {
				GameSystem.setSoundVolumeTarget(0, 0, GameSystem.intToFixed(1));
			}
			setScreen(-1, -1, true);

			state = 1;
			// fall through
		case 1:
			display.renderFrame();

			if (currentTime > deadlineTime) {
				// nextMode becomes paintMode. The image is dropped so it is not kept during play.
				setScreen(nextScreenId, nextMode, false);
				loadingImage = null;
				System.gc();
			}
			break;
		}
	}

	/** Sound on/off menu over the menu background image */
	public static final void showMainMenu() {
		// The background is loaded once and dropped again once a choice is made.
		if (menuImage == null) {
			byte data[] = GameSystem.readResource("menuScreen.png");
			menuImage = Image.createImage(data, 0, data.length);
		}
		setScreen(-1, -1, true);

		display.renderFrame();

		boolean choiceMade = false;

		// Bit 64 chooses sound on and bit 128 sound off. Either choice saves settings and opens
		// the main menu, screen 5.
		if ((GameView.gameKeys & 64) != 0) {
			GameView.resetKeyState();
			GameSystem.soundEnabled = true;
			choiceMade = true;
		}

		if ((GameView.gameKeys & 128) != 0) {
			GameSystem.soundEnabled = false;
			choiceMade = true;
		}

		if (choiceMade) {
			GameSystem.saveSettings();

			setScreen(5, 5, false);

			// updateMainMenu loads the image again in its own state 0.
			menuImage = null;
		}
	}

	/**
	 * Level select screen: fade in, slide between unlocked levels, offer unlocking the next level, start a level.
	 */
	public static final void updateStage() {
		// States: 0 init, 1 fade in, 2 input, 3 slide, 4 fade out and start, 5 back to the main
		// menu.
		switch (state) {
		case 0:
			// The select opens on the highest unlocked level.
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
			// The step is scaled by frameScale so the fade takes about the same time at any frame
			// rate. It runs from 64 down past 0, then input is enabled in state 2.
			GameView.clipInset -= GameSystem.fixedToInt(GameSystem.fixedMultiply(fadeInStep, frameScale));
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
				// The counter advances once per frame, so about 300 frames without a reply count
				// as a failure, state 3.
				if (PurchaseTask.timer++ > 300) {
					PurchaseTask.timer = 0;
					PurchaseTask.state = 3;
				}
				return;
			}
			// Purchase succeeded: unlock the next level
			if (PurchaseTask.state == 2) {
				// The success status stays up for about 100 frames before the next level is
				// unlocked, saved and shown.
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
				// The failure status also stays up for about 100 frames, then input returns with
				// nothing unlocked.
				if (PurchaseTask.timer++ > 100) {
					PurchaseTask.timer = 0;
					PurchaseTask.state = 0;
					purchasePending = false;
					hasTarget = false;
				}
				return;
			}
			// While the unlock prompt is up, key code -7 cancels and -6 sends the purchase request
			// on a new thread. Other keys do nothing.
			if (continuePrompt) {
				if (GameView.lastKey == -7) {
					GameView.lastKey = 0;
					continuePrompt = false;
					return;
				}
				if (GameView.lastKey == -6) {
					GameView.lastKey = 0;
					PurchaseTask task = PurchaseTask.getInstance();
					// The message body is built from the first product code, game id and channel
					// plus a fixed suffix.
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
				// Bit 4 slides to the previous level, never below 1. A positive slideSpeed moves
				// the current name out to the right.
				if ((GameView.gameKeys & 4) != 0 && shownLevel > 1) {
					GameView.gameKeys &= ~4;
					int speedBonus = slideSpeedBonus * slideAccel;
					targetLevel = shownLevel - 1;
					slideSpeed = GameSystem.fixedToInt(GameSystem.fixedMultiply(slideBaseSpeed + speedBonus, frameScale));
					slideOffset = 64;
					slideAccel++;
					if (slideAccel > 6) {
						slideAccel = 6;
					}
					state = 3;
					slideAccel = 0;
				}
				// A stageLevel of 1 is raised to 2 here, so level 2 can always be reached from the
				// select.
				if (GameSystem.stageLevel == 1) {
					GameSystem.stageLevel = 2;
				}
				// Bit 8 slides to the next level only while it is unlocked. A negative speed moves
				// the name out to the left.
				if ((GameView.gameKeys & 8) != 0 && shownLevel < GameSystem.stageLevel) {
					GameView.gameKeys &= ~8;
					continuePrompt = false;
					int speedBonus = slideSpeedBonus * slideAccel;
					targetLevel = shownLevel + 1;
					slideSpeed = -GameSystem.fixedToInt(GameSystem.fixedMultiply(slideBaseSpeed + speedBonus, frameScale));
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
					// The prompt is offered only below level 10, and its text starts scrolling
					// from y 108.
					if (!continuePrompt && shownLevel < 10) {
						continuePrompt = true;
						dialogTimeout = 108;
					}
				}
				// -6 starts the shown level. -7 returns to the menu only when the select was
				// entered from screen 5 or 8.
				if (GameView.lastKey == -6) {
					GameView.lastKey = 0;
					state = 4;
				}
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
			// First half of a slide, at 25 px per frame: 64 runs 89, 114 … 239, which passes 228,
			// so shownLevel changes and the name re-enters from -100 when moving right or 228 when
			// moving left.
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
			GameView.clipInset += GameSystem.fixedToInt(GameSystem.fixedMultiply(fadeInStep, frameScale));
			if (GameView.clipInset > 64) {
				GameView.clipInset = 64;
			}
			display.renderFrame();
			// The level starts only once the fade reaches exactly 64, which the clamp above
			// guarantees. A new run always starts with 5 lives and a score of 0.
			if (GameView.clipInset == 64) {
				System.gc();
				levelIndex = shownLevel;
				subLevel = 0;
				lives = 5;
				score = 0;
				// canSkip lets the story screen return to the level select with -7. New games from
				// name entry clear it.
				canSkip = true;
				setScreen(8, 8, false);
				GameView.clipInset = 0;
				return;
			}
			break;
		case 5:
			System.gc();
			// Back to the main menu, which resets its own state.
			setScreen(5, 5, false);
			break;
		default:
			break;
		}
	}


	public static int paintMode;
	public static int completeCounter;
	public static boolean canSkip;
	public static boolean cheatUnlocked;
	public static int completeTextY;
	public static int completeTextBottom;
	public static boolean bonusUnlocked;
	public static int storyTextY;
	public static int storyTextBottom;
	public static String storyText;
	public static int menuIndex;
	public static int targetMenuIndex;
	public static int optionSelection;
	public static int scoreSlideOffset;
	public static int transitionPos;
	public static int transitionStep;

	/**
	 * Level completion screen: records success and unlocks, fades in the scrollable result text,
	 * and on bit 0x40 fades out to the next level, the level select or the menu.
	 */
	public static final void updateLevelComplete() {
		// Each screen counts GameView.clipInset down from 64 to 0 to fade in and back up to 64 to fade
		// out, scaled by frameScale so the speed does not depend on frame rate.
		switch (state) {
			case 0:
				{
					// Sounds are stopped before the result is recorded and saved.
					GameSystem.stopAllSounds();
					System.out.println("1:" + state);
					completeCounter = 0;
					// Must run before saveSettings so the unlocked level is stored.
					recordLevelVisit();
					GameSystem.updateUnlocks(levelIndex);
					// This class's bonusUnlocked is true only on the completion that first sets
					// GameSystem.bonusUnlocked, so the result text adds its extra line once.
					if (!GameSystem.bonusUnlocked && GameSystem.stageLevel > 20) {
						GameSystem.bonusUnlocked = true;
						bonusUnlocked = true;
					} else {
						bonusUnlocked = false;
					}
					GameSystem.saveSettings();
					// The text starts at y 50, the top. 999 keeps the completeTextBottom > 73 test
					// true, so the scroll limit comes from the line count.
					completeTextY = 50;
					completeTextBottom = 999;
					setScreen(-1, -1, true);
					state = 1;
					GameView.clipInset = 64;
				}
				// falls through
			case 1:
				System.out.println("2:" + state);
				display.renderFrame();
				GameView.clipInset -= GameSystem.fixedToInt(GameSystem.fixedMultiply(fadeInStep, frameScale));
				if (GameView.clipInset < 0) {
					GameView.clipInset = 0;
					state = 2;
					return;
				}
				break;
			case 2:
				System.out.println("3:" + state);
				display.renderFrame();
				scrollingUp = false;
				scrollingDown = false;
				// Bit 2 scrolls up. On screen 9 it moves a whole font line and stops once the last
				// line would rise above y 50; elsewhere it steps by SCROLL_STEP scaled by
				// frameScale.
				if ((GameView.gameKeysPressed & 2) != 0 && completeTextBottom > 73) {
					// lines is filled by drawStageResultScreen, so the frame rendered above must
					// have run at least once.
					if (screenId == 9) {
						if (completeTextY + (lines.length - 1) * Font.getDefaultFont().getHeight() > 50) {
							completeTextY -= Font.getDefaultFont().getHeight();
						}
					} else {
						completeTextY -= GameSystem.fixedToInt(GameSystem.fixedMultiply(SCROLL_STEP, frameScale));
					}
					scrollingUp = true;
				}
				// Bit 1 scrolls down, by one line on screen 9. The clamp below keeps y 50 as the
				// top.
				if ((GameView.gameKeysPressed & 1) != 0) {
					if (screenId == 9) {
						if (completeTextY < 50) {
							completeTextY += Font.getDefaultFont().getHeight();
						}
					} else {
						completeTextY += GameSystem.fixedToInt(GameSystem.fixedMultiply(SCROLL_STEP, frameScale));
					}
					scrollingDown = true;
				}
				if (completeTextY > 50) {
					completeTextY = 50;
				}
				// Bit 0x40 leaves the screen through the fade-out in state 3.
				if ((GameView.gameKeysPressed & 0x40) != 0) {
					state = 3;
					return;
				}
				break;
			case 3:
				System.out.println("4:" + state);
				GameView.clipInset += GameSystem.fixedToInt(GameSystem.fixedMultiply(fadeInStep, frameScale));
				if (GameView.clipInset > 64) {
					GameView.clipInset = 64;
				}
				display.renderFrame();
				if (GameView.clipInset == 64) {
					System.gc();
					// Level 10 leads back to screen 5; otherwise the next level is entered only if
					// stageLevel allows it.
					if (levelIndex == 10) {
						setScreen(5, 5, false);
					} else if (levelIndex + 1 <= GameSystem.stageLevel) {
						levelIndex++;
						subLevel = 0;
						canSkip = false;
						setScreen(8, 8, false);
					} else {
						// When the next level is still locked, play goes to the level select,
						// screen 7.
						setScreen(7, 7, false);
					}
					GameView.clipInset = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Story screen before a level: fades in the story text, lets it scroll, then loads the level
	 * on bit 0x40 or, when canSkip, returns to the level select on -7.
	 */
	public static final void updateStory() {
		// States: 0 init, 1 fade in, 2 read, 3 load the level, 4 fade back to the level select.
		switch (state) {
			case 0:
				storyTextY = 50;
				storyTextBottom = 999;
				setScreen(-1, -1, true);
				state = 1;
				GameView.clipInset = 64;
				// The story text is textStrings[173 + level], textStrings[208] and textStrings[233 + level] joined,
				// so both ranges need an entry for every level.
				storyText = GameSystem.textStrings[173 + levelIndex] + GameSystem.textStrings[208] + GameSystem.textStrings[233 + levelIndex];
				// falls through
			case 1:
				display.renderFrame();
				// At frameScale 1.0 the step is 6, so the fade from 64 passes 0 after 11 frames.
				GameView.clipInset -= GameSystem.fixedToInt(GameSystem.fixedMultiply(fadeInStep, frameScale));
				if (GameView.clipInset < 0) {
					GameView.clipInset = 0;
					state = 2;
					return;
				}
				break;
			case 2:
				display.renderFrame();
				scrollingUp = false;
				scrollingDown = false;
				// storyTextBottom comes from drawStageStatusScreen's last paint. Scrolling up
				// stops once the text bottom is at 73 or above.
				if ((GameView.gameKeysPressed & 2) != 0 && storyTextBottom > 73) {
					storyTextY -= GameSystem.fixedToInt(GameSystem.fixedMultiply(SCROLL_STEP, frameScale));
					scrollingUp = true;
				}
				if ((GameView.gameKeysPressed & 1) != 0) {
					storyTextY += GameSystem.fixedToInt(GameSystem.fixedMultiply(SCROLL_STEP, frameScale));
					scrollingDown = true;
				}
				if (storyTextY > 50) {
					storyTextY = 50;
				}
				if ((GameView.gameKeysPressed & 0x40) != 0) {
					state = 3;
				}
				// lastKey is cleared so the same key is not handled again on the next screen.
				if (canSkip && GameView.lastKey == -7) {
					GameView.lastKey = 0;
					state = 4;
					return;
				}
				break;
			case 3:
				storyText = null;
				System.gc();
				// Screen 14 is the level loader, shown with paint mode 13: the loading bar plus
				// the level title.
				setScreen(14, 13, false);
				return;
			case 4:
				GameView.clipInset += GameSystem.fixedToInt(GameSystem.fixedMultiply(fadeInStep, frameScale));
				if (GameView.clipInset > 64) {
					GameView.clipInset = 64;
				}
				display.renderFrame();
				if (GameView.clipInset == 64) {
					System.gc();
					setScreen(7, 7, false);
					GameView.clipInset = 0;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Game over: submits the score, then returns to the main menu two seconds later.
	 */
	public static final void updateGameOver() {
		System.out.println("gameOverState");
		switch (state) {
			case 0:
				GameSystem.stopAllSounds();
				// State 1 means the score entered the table and state 2 that it did not. Paint
				// mode 11 shows the second line only in state 1.
				if (GameSystem.submitHighScore(score)) {
					state = 1;
				} else {
					state = 2;
				}
				display.renderFrame();
				// deadlineTime uses the wall clock and is compared with currentTime, which
				// limitFrameRate refreshes every pass.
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

	/**
	 * Restart after a failed level or from the pause menu: back to the loader with subLevel 0 and
	 * the score from the level's start.
	 */
	public static final void restartLevel() {
		GameSystem.stopAllSounds();
		subLevel = 0;
		score = levelStartScore;
		setScreen(14, 13, false);
	}

	/**
	 * Reloads the level with subLevel advanced by one, so loadLevel receives the next sub-part.
	 */
	public static final void retryLevel() {
		GameSystem.stopAllSounds();
		subLevel++;
		setScreen(14, 13, false);
	}

	/**
	 * Name entry: a wheel of A to Z turned with bits 4 and 8, letters added with 0x10, deleted
	 * with 0x80, and the name accepted with 0x40.
	 */
	public static final void updateNameEntry() {
		// letterStep is 360/26, about 13.85 degrees per letter, and spinStep covers one letter
		// every letterSpinFrames of frame time.
		int restAngle = GameSystem.intToFixed(0);
		// angle between two letters on the wheel
		int letterStep = GameSystem.fixedDivide(GameSystem.intToFixed(360), GameSystem.intToFixed(26));
		// At frameScale 1.0 this is about 13.85 / 4.9 ≈ 2.83 degrees per frame, so one letter turn
		// takes about five frames. A larger frameScale turns faster.
		int spinStep = GameSystem.fixedDivide(letterStep, GameSystem.fixedDivide(letterSpinFrames, frameScale));
		switch (state) {
			case 0:
				setScreen(-1, -1, true);
				state = 1;
				letterAngle = restAngle;
				currentLetter = 'A';
				// A fresh buffer each time the screen opens, so an abandoned name is not kept.
				nameBuffer = new StringBuffer(6);
				GameView.clipInset = 64;
				GameSystem.setSoundVolumeTarget(0, 0, GameSystem.intToFixed(1));
				// falls through
			case 1:
				display.renderFrame();
				GameView.clipInset -= GameSystem.fixedToInt(GameSystem.fixedMultiply(fadeInStep, frameScale));
				if (GameView.clipInset < 0) {
					GameView.clipInset = 0;
					state = 2;
				}
				break;
			case 2:
				display.renderFrame();
				// Holding bit 4 turns the wheel one way and bit 8 the other. States 3 and 4 finish
				// a whole letter before checking the key again.
				if ((GameView.gameKeys & 4) != 0) {
					state = 3;
				}
				if ((GameView.gameKeys & 8) != 0) {
					state = 4;
				}
				// Starts flying the current letter only when the name has fewer than 6 letters and
				// no letter is already flying.
				if ((GameView.gameKeysPressed & 0x10) != 0 && nameBuffer.length() < 6 && letterAddProgress == 0) {
					pendingLetter = currentLetter;
					letterAddProgress = 1;
				}
				// Deletes the last letter, or leaves to the main menu (state 6) when the name is
				// already empty.
				if ((GameView.gameKeysPressed & 0x80) != 0) {
					if (nameBuffer.length() > 0) {
						nameBuffer.deleteCharAt(nameBuffer.length() - 1);
					} else {
						state = 6;
					}
				}
				// Accepts only a non-empty name and never while a letter is still flying, so that
				// letter is not lost.
				if ((GameView.gameKeysPressed & 0x40) != 0 && nameBuffer.length() != 0 && letterAddProgress == 0) {
					state = 5;
				}
				break;
			case 3:
				display.renderFrame();
				letterAngle += spinStep;
				// After a full letter step the wheel snaps back to rest and the previous letter
				// becomes current, wrapping A to Z. Releasing the key stops after that letter.
				if (letterAngle > letterStep + restAngle) {
					letterAngle = restAngle;
					currentLetter--;
					if (currentLetter < 'A') {
						currentLetter = 'Z';
					}
					if ((GameView.gameKeys & 4) == 0) {
						state = 2;
					}
				}
				break;
			case 4:
				display.renderFrame();
				letterAngle -= spinStep;
				// Mirror of state 3: the next letter becomes current, wrapping Z to A.
				if (letterAngle < restAngle - letterStep) {
					letterAngle = restAngle;
					currentLetter++;
					if (currentLetter > 'Z') {
						currentLetter = 'A';
					}
					if ((GameView.gameKeys & 8) == 0) {
						state = 2;
					}
				}
				break;
			case 5:
				GameView.clipInset += GameSystem.fixedToInt(GameSystem.fixedMultiply(fadeInStep, frameScale));
				if (GameView.clipInset > 64) {
					GameView.clipInset = 64;
				}
				display.renderFrame();
				if (GameView.clipInset == 64) {
					System.out.println("here set traing level or ???");
					System.gc();
					GameView.clipInset = 0;
					// A new name always starts a fresh game at level 1 with 5 lives, score 0, and
					// a story that cannot be skipped.
					levelIndex = 1;
					subLevel = 0;
					lives = 5;
					score = 0;
					canSkip = false;
					setScreen(8, 8, false);
					// The name is stored and saved only once the fade has finished.
					GameSystem.playerName = new String(nameBuffer);
					GameSystem.saveSettings();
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
			letterAddProgress += GameSystem.fixedToInt(GameSystem.fixedMultiply(letterAddStep, frameScale));
			// At frameScale 1.0 a letter starting at 1 reaches 106 after seven steps of 15, and is
			// then appended.
			if (letterAddProgress >= 100) {
				letterAddProgress = 0;
				nameBuffer.append(pendingLetter);
			}
		}
	}

	/**
	 * Main menu of six items browsed sideways with bits 4 and 8. It also watches for the two cheat
	 * sequences and runs the continue/new and exit confirmations.
	 */
	public static final void updateMainMenu() {
		// States: 0 init, 1 browse, 2 slide between items, 3 exit confirmation, 4 continue or new
		// game.
		switch (state) {
			case 0:
				if (menuImage == null) {
					byte[] data = GameSystem.loadResource("menuScreen.png");
					menuImage = Image.createImage(data, 0, data.length);
				}
				menuIndex = 0;
				// -1 means no slide is running.
				targetMenuIndex = -1;
				transitionPos = 64;
				transitionStep = 0;
				optionSelection = 0;
				cheatPosA = 0;
				GameView.lastKey = 0;
				setScreen(-1, -1, true);
				GameSystem.stopAllSounds();
				// Restarts the menu music: every sound is stopped, then sound 0 plays again.
				GameSystem.clearSoundFade(0);
				GameSystem.playSoundEffect(0);
				state = 1;
				// falls through
			case 1:
				{
					boolean unlockEntered = false;
					// Cheat A advances on each press that contains the next expected bit and
					// restarts on a press of any other key. Six right presses in a row complete
					// it.
					int expectedKey = cheatSeqA[cheatPosA];
					if ((GameView.gameKeysPressed & expectedKey) != 0) {
						cheatPosA++;
						if (cheatPosA == cheatSeqA.length) {
							unlockEntered = true;
							cheatPosA = 0;
						}
					} else {
						int otherKeys = ~cheatSeqA[cheatPosA];
						if ((GameView.gameKeysPressed & otherKeys) != 0) {
							cheatPosA = 0;
						}
					}
					if (unlockEntered) {
						// Completing sequence A unlocks levels up to 10, sets every cleared and
						// bonus flag, names the player and saves.
						GameSystem.stageLevel = 10;
						GameSystem.stage20Cleared = true;
						GameSystem.stage10Cleared = true;
						GameSystem.bonusUnlocked = true;
						// unlockedLevels needs at least 11 entries.
						for (int level = 0; level < 11; level++) {
							GameSystem.unlockedLevels[level] = true;
						}
						GameSystem.playerName = new String("TEST");
						GameSystem.saveSettings();
					}
					// Sequence B only sets cheatUnlocked, which lets bit 0x40 during play jump
					// straight to the result screen (updateGame).
					int cheatKey = cheatSeqB[cheatPosB];
					if ((GameView.gameKeysPressed & cheatKey) != 0) {
						cheatPosB++;
						if (cheatPosB == cheatSeqB.length) {
							cheatUnlocked = true;
							cheatPosB = 0;
						}
					} else {
						int otherKeys = ~cheatSeqB[cheatPosB];
						if ((GameView.gameKeysPressed & otherKeys) != 0) {
							cheatPosB = 0;
						}
					}
					// Bits 4 and 8 slide to the previous or next of six items, wrapping between 0
					// and 5. Item 0 slides in from one side and item 5 from the other.
					if ((GameView.gameKeys & 4) != 0) {
						targetMenuIndex = menuIndex - 1;
						if (targetMenuIndex < 0) {
							targetMenuIndex = 5;
						}
						startTransition(1);
						transitionPos = 64;
						state = 2;
					}
					if ((GameView.gameKeys & 8) != 0) {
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
							// Item 0 starts play. With no saved name it resets progress and opens
							// name entry; otherwise it asks continue or new (state 4).
							if ((GameView.gameKeysPressed & 0x10) != 0 || GameView.lastKey == -6) {
								GameView.lastKey = 0;
								GameSystem.loadSettings();
								if (GameSystem.playerName == null || GameSystem.playerName.length() == 0) {
									GameSystem.resetProgress();
									setScreen(6, 6, false);
								} else {
									state = 4;
								}
							}
							break;
						case 1:
						case 4:
							scrollingDown = false;
							scrollingUp = false;
							// Text items 1 and 4 scroll between y 20 at the top and the point
							// where menuTextBottom reaches 58.
							if ((GameView.gameKeysPressed & 2) != 0 && menuTextBottom > 58) {
								menuTextY -= GameSystem.fixedToInt(GameSystem.fixedMultiply(SCROLL_STEP, frameScale));
								scrollingUp = true;
							}
							if ((GameView.gameKeysPressed & 1) != 0) {
								menuTextY += GameSystem.fixedToInt(GameSystem.fixedMultiply(SCROLL_STEP, frameScale));
								scrollingDown = true;
							}
							if (menuTextY > 20) {
								menuTextY = 20;
							}
							break;
						case 2:
							// The high score table slides in from an offset of 100, 10 px per
							// frame at frameScale 1.0.
							scoreSlideOffset -= GameSystem.fixedToInt(GameSystem.fixedMultiply(SCORE_SLIDE_STEP, frameScale));
							if (scoreSlideOffset < 0) {
								scoreSlideOffset = 0;
							}
							break;
						case 3:
							if ((GameView.gameKeysPressed & 0x10) != 0 || (GameView.gameKeysPressed & 0x40) != 0) {
								// Selection 0 is the sound row the options item shows: sounds are
								// stopped first and the music only restarts when it is switched on.
								switch (optionSelection) {
									case 0:
										GameSystem.stopAllSounds();
										if (GameSystem.soundEnabled) {
											GameSystem.soundEnabled = false;
											break;
										}
										GameSystem.soundEnabled = true;
										GameSystem.clearSoundFade(0);
										GameSystem.playSoundEffect(0);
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
								GameSystem.saveSettings();
							}
							break;
						case 5:
							// Item 5 opens the exit confirmation in state 3.
							if ((GameView.gameKeysPressed & 0x10) != 0 || (GameView.gameKeysPressed & 0x40) != 0) {
								state = 3;
							}
							break;
						default:
							break;
					}
					break;
				}
			case 2:
				// Same two-part slide as the level select: the old item runs until it leaves
				// 0..128, then the new one enters from the other side and stops at 64.
				if (targetMenuIndex != -1) {
					transitionPos += transitionStep;
					if (transitionPos > 128 || transitionPos < 0) {
						// the old item has slid out, bring the new one in from the other side
						menuIndex = targetMenuIndex;
						targetMenuIndex = -1;
						if (transitionStep > 0) {
							// The step is recalculated from the current frameScale and keeps its
							// direction, so the new item enters from the opposite side.
							startTransition(1);
							transitionPos = 0;
						} else {
							startTransition(-1);
							transitionPos = 128;
						}
						// Entering an item resets its own view: the option selection, the text
						// scroll, or the score slide from 100.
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
								scoreSlideOffset = 100;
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
				// Second half of the slide, from below 64 or from above it, always stopping
				// exactly at 64 and returning to browsing.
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
				// Bits 2 and 1 move the choice between 0 and 1. Confirming 0 returns to browsing,
				// and 1 goes to screen 13, the exit logo.
				if ((GameView.gameKeysPressed & 2) != 0) {
					optionSelection++;
				}
				if ((GameView.gameKeysPressed & 1) != 0) {
					optionSelection--;
				}
				if (optionSelection > 1) {
					optionSelection = 1;
				}
				if (optionSelection < 0) {
					optionSelection = 0;
				}
				if ((GameView.gameKeysPressed & 0x10) == 0 && (GameView.gameKeysPressed & 0x40) == 0) {
					break;
				}
				if (optionSelection == 0) {
					state = 1;
					break;
				}
				setScreen(13, 12, false);
				break;
			case 4:
				// Continue or new: 0 continues to the level select, 1 resets progress and opens
				// name entry, and bit 0x80 goes back to browsing.
				if ((GameView.gameKeysPressed & 2) != 0) {
					optionSelection++;
				}
				if ((GameView.gameKeysPressed & 1) != 0) {
					optionSelection--;
				}
				if ((GameView.gameKeysPressed & 0x80) != 0) {
					state = 1;
				}
				if (optionSelection > 1) {
					optionSelection = 1;
				}
				if (optionSelection < 0) {
					optionSelection = 0;
				}
				if ((GameView.gameKeysPressed & 0x40) != 0) {
					GameView.lastKey = 0;
					if (optionSelection == 1) {
						GameSystem.resetProgress();
						setScreen(6, 6, false);
						break;
					}
					setScreen(7, 7, false);
				}
				break;
			default:
				break;
		}
		// A screen this one hands over to draws from its own first pass.
		if (screenId == 5) display.renderFrame();
		// the menu background is only kept while the menu is shown
		if (screenId != 5) {
			menuImage = null;
			System.gc();
		}
	}

	public static final void startTransition(int direction) {
		// The step is scaled by frameScale, and the sign of direction sets which way the item
		// slides.
		transitionStep = GameSystem.fixedToInt(GameSystem.fixedMultiply(menuSlideStep, frameScale));
		transitionStep *= direction;
	}

	/**
	 * Draws a solid arrowhead as size/2 + 1 lines, each 2 px longer or shorter than the last. Size
	 * 8 draws five lines.
	 */
	public static final void drawArrow(Graphics graphics, int direction, int size, int x, int y, int color) {
		int px = x;
		int py = y;
		graphics.setColor(color);
		// Direction 0 widens downward and so points up, 1 narrows downward and points down, 2
		// grows rightward and points left, 3 shrinks rightward and points right.
		switch (direction) {
			case 0:
				{
					int row = y + 2;
					for (int width = 0; width <= size; width += 2) {
						graphics.drawLine(px, row, px + width, row);
						px--;
						row++;
					}
					return;
				}
			case 1:
				{
					int left = x - (size >> 1);
					int row = y - size;
					for (int width = size; width >= 0; width -= 2) {
						graphics.drawLine(left, row, left + width, row);
						left++;
						row++;
					}
					return;
				}
			case 2:
				{
					int top = y + (size >> 1);
					for (int height = 0; height <= size; height += 2) {
						graphics.drawLine(px, top, px, top + height);
						px++;
						top--;
					}
					return;
				}
			case 3:
				for (int height = size; height >= 0; height -= 2) {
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
		// -1 leaves paintMode unchanged.
		if (mode != -1) {
			paintMode = mode;
		}
		if (newScreen != -1) {
			// previousScreenId lets the level select know whether it came from the menu or the
			// story.
			previousScreenId = screenId;
			screenId = newScreen;
			// Every real screen change restarts the new handler at its state 0 setup.
			state = 0;
		}
		GameView.noBlit = redraw;
		// Leaving play resets levelSpeed to 1, so frameScale eases back to 30/FPS outside play.
		if (newScreen != 10 && newScreen != -1) {
			levelSpeed = GameSystem.intToFixed(1);
		}
		// The modes listed first set render flag bit 1 and return. Mode 10, play, clears it and
		// stops any screen shake.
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
				GameView.renderFlags |= 1;
				return;
			case 10:
				GameView.renderFlags &= ~1;
				GameView.shakeAmount = 0;
				break;
			default:
				break;
		}
	}

	// splits text into lines no wider than maxWidth; '\n' and '|' force a break
	public static final String[] wrapText(String text, Font font, int maxWidth) {
		// Returns null for null text. Otherwise each pass of the outer loop cuts one line from
		// start to end and continues at next.
		String[] result = null;
		if (text != null) {
			Vector vector = new Vector();
			int next;
			for (int start = 0; start < text.length(); start = next) {
				boolean inSpace = false;
				int width = 0;
				int end = 0;
				next = 0;
				int pos = start;
				// Each line breaks after its last space. For "ab cd" with room for three
				// characters the lines are "ab " and "cd": the 'c' after the space marks end and
				// next at 3, and the 'd' overflows.
				while (pos < text.length()) {
					char ch = text.charAt(pos);
					if (ch == '\n' || ch == '|') {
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
						if (inSpace) {
							end = pos;
							next = pos;
						}
						inSpace = false;
					}
					// Spaces never force a break, so trailing spaces stay on the line even past
					// maxWidth.
					if ((width += font.charWidth(ch)) <= maxWidth || ch == ' ') {
						pos++;
						continue;
					}
					// A line with no space breaks mid-word at the overflowing character.
					if (end == 0) {
						end = pos;
					}
					if (next == 0) {
						next = pos;
					}
					break;
				}
				// Reaching the end of the text takes everything that is left as the last line.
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



  // ==================== Field declarations (types only) ====================
  public static int effect2Value;
  public static int effect3VelY;   public static int effect3StartTick;
  // ==================== Main Rendering Dispatcher ====================

  /** Top-level paint dispatcher: routes paintScreen call to the correct
   *  state-specific drawing function based on s_paintState. */
  public static final void paintScreen(Graphics g) {
    // Every paint mode other than play also prints its number to the console.
    if (paintMode != 10) System.out.println("s_paintState="+paintMode);
    switch (paintMode) {

      case 0: // Title screen
      case 13: {
        // Loaded on the first loading-screen paint and kept afterward.
        if(buttonImage==null){
            try { buttonImage=Image.createImage("/title.png");}
                    catch(Exception e){e.printStackTrace();}
        }

        GameView.setFullClip(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
		// Anchor 17 is HCENTER | TOP, so the title is centred horizontally at the top.
		g.drawImage(buttonImage,64,2,17);
        // loadStepTotal must be non-zero or this division throws. displayedProgress climbs 25 per
        // paint and is clamped at targetProgress, e.g. loadStepsDone 50 and loadStepTotal 100 give a target of
        // 85 + 85 = 170.
        int targetProgress= (loadStepsDone * 170 / loadStepTotal)+85;
        if (displayedProgress < targetProgress) {
          displayedProgress += 25;
          if (displayedProgress > targetProgress) displayedProgress = targetProgress;
        }

        // The loading caption is drawn in both modes 0 and 13.
        GameSystem.font.drawAligned(g,GameSystem.textStrings[0], 64, 64, (byte) 1);

        if (paintMode == 13) {
          // Mode 13, the level loader, also shows the level title set by enterScreen.
          GameSystem.font.drawWrapped(g,titleText, 64,64 + TextRenderer.fontHeight + 10, 0, 128,(byte) 1);
         }
        break;
      }

      case 1:
      case 2:
      case 3:
      case 12:
        GameView.setFullClip(g);
		g.setColor(16777215);
        g.fillRect(0, 0, 128, 128);
        // Anchor 3 is HCENTER | VCENTER, centring the logo on a white screen.
        g.drawImage(loadingImage, 64, 64,3); break;

      case 4:
        GameView.setFullClip(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, 128, 128);
        // Mode 4 is the sound prompt answered in showMainMenu.
        GameSystem.font.drawAligned(g,GameSystem.textStrings[1], 64, 64, (byte) 1);
        // Softkeys
         GameSystem.font.drawAligned(g, GameSystem.textStrings[34], 5, 128 - TextRenderer.fontHeight - 2, (byte) 4);
        GameSystem.font.drawAligned(g, GameSystem.textStrings[35], 123,  128 - TextRenderer.fontHeight - 2, (byte) 2);
        break;

      case 5: paintMenu(g); break;
      case 6: drawNameEntryScreen(g); break;
      case 7: drawSmsStatus(g); break;
      case 8: drawStageStatusScreen(g); break;
      case 9: drawStageResultScreen(g); break;

      case 10: { /* In-game loop */
        // The first-play notice over the paused game, until the left soft key
        if (introShown && menuType == 1 && !isOptionsOpen) {
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            g.setColor(0, 255, 0);
            // Anchor 17 centres each line at x 64. The label at 2,126 uses anchor 36, BOTTOM |
            // LEFT.
            g.drawString("游戏中按左软键购", 64, 14, 17);
            g.drawString("买相应的功能，飞", 64, 34, 17);
            g.drawString("机将获得强大的火", 64, 54, 17);
            g.drawString("力，可以试试哦～！", 64, 74, 17);
            g.drawString("确定", 2, 126, 36);
            return;
        }
        // SMS sending status
        if(PurchaseTask.state==1){
          g.setColor(0x000000);
          g.fillRect(0, 0, 128, 128);
          g.setColor(0,255,0);
          g.drawString("短信发送中...",64, 64, Graphics.HCENTER | Graphics.BOTTOM);
          return;
        }else if(PurchaseTask.state==2){
          g.setColor(0x000000);
          g.fillRect(0, 0, 128, 128);
          g.setColor(0,255,0);
          g.drawString("短信发送成功.",64, 64, Graphics.HCENTER | Graphics.BOTTOM);
          return;
        }else if(PurchaseTask.state==3){
          g.setColor(0x000000);
          g.fillRect(0, 0, 128, 128);
          g.setColor(0,255,0);
          g.drawString("短信发送失败.",64, 64, Graphics.HCENTER | Graphics.BOTTOM);
          return;
        }

        // Check if player died (menuType==7 means death)
        if (menuType == 7) {
          // Death screen
          g.setColor(0x000000);
          g.fillRect(0, 0, 128, 128);
          g.setColor(0,255,0);
          String contex = "真可惜，您死亡了，但没关系，您可以选择复活继续游戏，复活2元。";
          g.setClip(0,0,128,108);
          // Text wraps at 88 px and is drawn 20 px per line from dialogTimeout. It restarts at 108
          // once the last line has left the 108 px clip; four lines restart below -80.
          String [] contexs = wrapText(contex,Font.getDefaultFont(),88);
          for(int i=0;i<contexs.length;i++){
              g.drawString(contexs[i], 64, i * 20 + dialogTimeout, Graphics.HCENTER | Graphics.TOP);
          }
          try{
            // The 100 ms sleep inside the paint slows the scroll to at most about 30 px per
            // second.
            Thread.sleep(100);
          }catch(Exception e){}
          dialogTimeout -= 3;
          if ( dialogTimeout < 0-contexs.length*20) {
              dialogTimeout = 108;
          }

          g.setClip(0,0,128,128);
          g.drawString("复活", 2,126, Graphics.LEFT|Graphics.BOTTOM);
          g.drawString("返回 ", 126,126, Graphics.RIGHT|Graphics.BOTTOM);
          return;
        }

        // Check if in shop
        if (menuType == 6) {

          if(!helpShowDetail){

              g.setClip(0,0,128,128);

              // Draw background
              g.setColor(0x000000);
              g.fillRect(0, 0, 128, 128);
              g.setColor(0,255,0);
              final int lineHeight = Font.getDefaultFont().getHeight()+2;

              // Seven line heights are centred for six items. With a 14 px line, hlineTop is (128
              // - 98) / 2 = 15.
              int hlineTop = (128-lineHeight*7)/2;
              g.drawString("1.购买火力",64,hlineTop,Graphics.HCENTER|Graphics.TOP);
              g.drawString("2.购买炸弹",64,hlineTop+lineHeight,Graphics.HCENTER|Graphics.TOP);
              g.drawString("3.增加飞行速度",64,hlineTop+lineHeight*2,Graphics.HCENTER|Graphics.TOP);
              g.drawString("4.增加关卡时间",64,hlineTop+lineHeight*3,Graphics.HCENTER|Graphics.TOP);
              g.drawString("5.一键过关",64,hlineTop+lineHeight*4,Graphics.HCENTER|Graphics.TOP);
              g.drawString("6.增加生命",64,hlineTop+lineHeight*5,Graphics.HCENTER|Graphics.TOP);

              g.drawString("确定", 2,126, Graphics.LEFT|Graphics.BOTTOM);
              g.drawString("返回 ", 126,126, Graphics.RIGHT|Graphics.BOTTOM);
              // Draw selection cursor
              g.setColor(0xFF0000);
              int start = 0;
              // The cursor is placed 8 px left of the centred item text: item 3's text width is
              // used for items 3 and 4, item 1's for the rest.
              if(helpItem==3||helpItem==4){
                  start = (128-Font.getDefaultFont().stringWidth("3.增加飞行速度"))/2-8;
              }else{
                  start = (128-Font.getDefaultFont().stringWidth("1.购买火力"))/2-8;
              }
              // Centres the 5 px triangle on line helpItem - 1.
              int top = hlineTop + (Font.getDefaultFont().getHeight() - 5) / 2;
              top += lineHeight * (helpItem-1);
              g.fillTriangle(start, top, start, top+5, start+5, top+2);
          }else{

              g.setColor(0x000000);
              g.fillRect(0, 0, 128, 128);
              g.setColor(0,255,0);
              g.setClip(0,0,128,108);
              String contex = null;
              if(helpItem==1){
                  contex = "火力太弱了？您可以选择直接购买火力哦，让您轻松的消灭敌人，试试吧！增强火力只在本关有效，2元！";
              }else if(helpItem==2){
                  contex = "敌人太难打了？武器弹药又不够了？购买超级炸弹吧，威力无穷，瞬间消灭敌人，试试吧！炸弹数量增加5，只在第2、4、5、9关当关有效，2元。";
              }else if(helpItem==3){
                  contex = "“毒蛇”飞得太慢了，试试增加飞行速度吧，让您瞬间摆脱敌人，继续在蓝天翱翔，游刃有余，增加飞行速度，只在第2、4、9关当关有效,2元。";
              }else if(helpItem==4){
                  contex = "时间好紧张啊，总是没有充足的时间完成任务，试试增加关卡时间吧，您将会有充足的时间去完成任务，消灭敌人哦，增加时间30秒，只在第2、4、6、8、9关当关有效，2元。";
              }else if(helpItem==5){
                  contex = "游戏太难了？您可以选择直接过关哦，更多的乐趣都隐藏在后面的关卡中哦，试试吧！只在第1、2、3、4、5、6、7、8、9关当关有效，2元！";
              }else if(helpItem==6){
                  contex = "生命数用光了？？？不能继续游戏了？？试试增加生命吧，让您瞬间增加3个生命数量，继续流畅的进行游戏，增加生命数量3，2元！";
              }

              String [] contexs = wrapText(contex,Font.getDefaultFont(),88);
              for(int i=0;i<contexs.length;i++){
                  g.drawString(contexs[i], 64, i * 20 + dialogTimeout, Graphics.HCENTER | Graphics.TOP);
              }
              try{
                Thread.sleep(100);
              }catch(Exception e){}
              dialogTimeout -= 3;
              if ( dialogTimeout < 0-contexs.length*20) {
                  dialogTimeout = 108;
              }

              // Offer confirm only where the item applies to the current level
              switch(helpItem){
                case 1:
                    confirmEnabled = true;
                    break;
                case 2:
                    // Each item's detail offers confirm only on the levels where that item
                    // applies.
                    if(levelIndex==2||levelIndex==4||levelIndex==5||levelIndex==9) confirmEnabled = true; else confirmEnabled = false;
                    break;
                case 3:
                    if(levelIndex==2||levelIndex==4||levelIndex==9) confirmEnabled = true; else confirmEnabled = false;
                    break;
                case 4:
                    if(levelIndex==2||levelIndex==4||levelIndex==6||levelIndex==8||levelIndex==9) confirmEnabled = true; else confirmEnabled = false;
                    break;
                case 5:
                    if(levelIndex<10) confirmEnabled = true; else confirmEnabled = false;
                    break;
                case 6:
                    confirmEnabled = true;
                    break;
             }

              g.setClip(0,0,128,128);
              if(confirmEnabled){
                  g.drawString("确定", 2,126, Graphics.LEFT|Graphics.BOTTOM);
              }
              g.drawString("返回 ", 126,126, Graphics.RIGHT|Graphics.BOTTOM);
          }
          return;
        }


        // Draw game elements in order
        GameSystem.drawEventQueues(g);
        // The flag bits are set by initSparks and initParticles for the levels that use them.
        if ((stateFlags & 0x2000000) != 0) drawSparks(g);
        if ((stateFlags & 0x4000000) != 0) drawParticles(g);

        // Floating value popup
        int popupFrames = GameSystem.fixedToInt(GameSystem.fixedDivide(cycleLength, frameScale));
        int valueElapsed = frameTick - effect1StartTick;
        // The frameTick > popupFrames test stops popups whose start tick is still 0 from showing
        // during the first frames of a session.
        if (valueElapsed < popupFrames && frameTick > popupFrames) {
          // Velocity is kept at 100 times the per-frame step and decays to 95 percent each frame,
          // so the popup drifts out and slows.
          effect1X += effect1VelX / 100;
          effect1Y += effect1VelY / 100;
          effect1VelX = effect1VelX * 95 / 100;
          effect1VelY = effect1VelY * 95 / 100;
          int drawX = GameSystem.fixedToInt(effect1X - cameraX);
          int drawY = GameSystem.fixedToInt(effect1Y - cameraY);
          GameView.resetClip(g);
          GameSystem.font.drawAligned(g, String.valueOf( effect1Value), drawX, drawY, (byte) 1);
        }

        // Floating "+" bonus popup
        int plusElapsed = frameTick - effect2StartTick;

        // A effect2Value of 0 suppresses a "+0" popup.
        if (plusElapsed < popupFrames && effect2Value != 0 && frameTick > popupFrames) {
          // Same motion for the "+value" popup.
          effect2X += effect2VelX / 100;
          effect2Y += effect2VelY / 100;
          effect2VelX = effect2VelX * 95 / 100;
          effect2VelY = effect2VelY * 95 / 100;
          int drawX = GameSystem.fixedToInt(effect2X - cameraX);
          int drawY = GameSystem.fixedToInt(effect2Y - cameraY);
          GameView.resetClip(g);

          GameSystem.font.drawAligned(g,"+"+ String.valueOf( effect2Value), drawX, drawY, (byte) 1);
        }

        // Floating bonus text popup
        int textElapsed = frameTick - effect3StartTick;
        if (textElapsed < popupFrames && frameTick > popupFrames) {
          effect3X += effect3VelX / 100;
          effect3Y += effect3VelY / 100;
          effect3VelX = effect3VelX * 95 / 100;
          effect3VelY =  effect3VelY* 95 / 100;
          int drawX = GameSystem.fixedToInt(effect3X - cameraX);
          int drawY = GameSystem.fixedToInt(effect3Y - cameraY);
          GameView.resetClip(g);

        // effect3TextIndex must index effectIds, and its entry must index textStrings.
        GameSystem.font.drawAligned(g, GameSystem.textStrings[effectIds[effect3TextIndex]], drawX, drawY, (byte) 1);
        }

        // Fog transition, HUD, text popup and then the pause box are drawn in that order, so the
        // pause box ends on top.
        paintTransition(g);
        paintHud(g);

        paint(g);

        // The pause box is drawn while paused (1) and while shrinking away (2).
        if ((menuType == 1) || (menuType == 2)) { drawMessageBox(g);  }
        break;
      }

      case 11: { // Popup dialog
        GameView.setFullClip(g);
        g.setColor(0x000000);
        // Dialog background
        g.fillRoundRect(4, 44, 120, 50, 10, 10);
        g.setColor(0xFFFFFF);
        g.drawRoundRect(4, 44, 120, 50, 10, 10);
        // State 1 of updateGame Over means the score made the table, and the second line is drawn.
        if (state == 1) {

          GameSystem.font.drawAligned(g, GameSystem.textStrings[38], 64, 54, (byte) 1);
          GameSystem.font.drawAligned(g, GameSystem.textStrings[39], 64, 74, (byte) 1);
        } else {

          GameSystem.font.drawAligned(g,GameSystem.textStrings[38], 64, 64, (byte) 1);
        }
        break;
      }

    }
  }

  // ==================== Sparkle effect ====================

  /** Initialize sparkle particle array (25 particles). */
  public static final void initSparks() {
    sparkX = new short[25];
    sparkY = new short[25];
    sparkActive = new boolean[25];
    for (int i = 0; i < 25; i++) sparkActive[i] = false;
    // Makes paintScreen call drawSparks on every play frame.
    stateFlags |= 0x2000000;
  }

  /** Release sparkle particle arrays. */
  public static final void freeSparks() {
    sparkY = null; sparkX = null; sparkActive = null;
  }

  /** Update and draw sparkle particles. */
  public static final void drawSparks(Graphics g) {
    // Sparks spawn and move only during normal play (menuType 0). In a pause they freeze but are
    // still drawn.
    if (menuType == 0) spawnSpark();
    g.setColor(200, 200, 200);
    for (int j = 0; j < 25; j++) {
      if (sparkActive[j]) {
        if (menuType == 0) {
          // Each spark moves 6 px right and 4 px down per frame and is drawn as an 8 × 4 diagonal
          // streak. It is freed once past 128 on either axis.
          sparkX[j] = (short) (sparkX[j] + 6);
          sparkY[j] = (short) (sparkY[j] + 4);
        }
        if ((sparkX[j] > 128) || (sparkY[j] > 128)) {
          sparkActive[j] = false;
        } else {
          g.drawLine(sparkX[j], sparkY[j], sparkX[j] + 8, sparkY[j] + 4);
        }
      }
    }
  }

  /** Activate the first free sparkle slot at the top or left screen edge. */
   public static final void spawnSpark() {
    // Takes the first free slot. When all 25 are busy nothing spawns.
    boolean foundFree = false;
    int slotIdx = 0;
    while (!foundFree && slotIdx < 25) {
      if (!sparkActive[slotIdx]) {
        foundFree = true;
      } else {
        slotIdx++;
      }
    }

    if (foundFree) {
      // Starts on the top edge at a random x or on the left edge at a random y, so every streak
      // crosses the screen diagonally.
      switch (Math.abs(random.nextInt() % 2)) {
		  case 0:
        sparkX[slotIdx] = (short)(Math.abs(random.nextInt() % 128));
        sparkY[slotIdx] = 0;
		break;
		  case 1:
		  sparkX[slotIdx] = 0;
        sparkY[slotIdx] = (short)(Math.abs(random.nextInt() % 128));
		break;
      }
      sparkActive[slotIdx] = true;
    }
  }

  /**
   * Allocates 100 background particles and turns on their drawing. The first draw scatters 50 of
   * them over the screen.
   */
  public static final void initParticles() {
    particleX = new int[100];
    particleY = new int[100];
    particleSpeed = new byte[100];
    particleActive = new boolean[100];
    for (int i = 0; i < 100; i++) particleActive[i] = false;
    particlesInitialized = false;
    stateFlags |= 0x4000000;
  }

  /** Release background particle arrays. */
  public static final void freeParticles() {
    particleY = null; particleX = null;
    particleSpeed = null; particleActive = null;
  }

/** Update and draw background particles. */
  public static final void drawParticles(Graphics g) {
	 // Particles live in a space moving 1.4 times as fast as the camera, for parallax. camX and
	 // camY are the camera in pixels in that space.
	 int shift=GameSystem.scaleDecimal(14,1);
    int camX = GameSystem.fixedToInt(GameSystem.fixedMultiply(cameraX,shift)), camY = GameSystem.fixedToInt(GameSystem.fixedMultiply(cameraY,shift));
    int screenRight = camX + 128;
    int screenBottom = camY + 128;
    if (!particlesInitialized) {
      for (int i = 0; i < 50; i++) { spawnParticle(camX, camY, true); }
      particlesInitialized = true;
    }
    if (menuType == 0) {
      // Two new particles per frame enter at the top or left edge while play runs.
      spawnParticle(camX, camY, false);
      spawnParticle(camX, camY, false);
    }
    g.setColor(200, 200, 200);
    GameView.resetClip(g);
    for (int j = 0; j < 100; j++) {
      if (particleActive[j]) {
        if (menuType == 0) {
          // Each particle moves 30000/speed right and 18000/speed down in fixed point per frame:
          // 3000 units at speed 10, about 275 at speed 109.
          particleX[j] = particleX[j] + 30000 / particleSpeed[j];
          particleY[j] = particleY[j] + 18000 / particleSpeed[j];
        }
        int screenPX = GameSystem.fixedToInt(particleX[j]);
        int screenPY = GameSystem.fixedToInt(particleY[j]);

        // Particles outside the 128 px window of that space are freed for reuse.
        if ((screenPX < camX) || (screenPY < camY) || (screenPX > screenRight) || (screenPY > screenBottom)) {
          particleActive[j] = false;
        } else {
          int drawX = screenPX - camX;
          int drawY = screenPY - camY;
          g.drawLine(drawX, drawY, drawX, drawY);
        }
      }
    }

  }

  /** Activate the first free particle slot, anywhere on screen or at the top or left edge. */
   public static final void spawnParticle(int camX,int camY,boolean screenBased) {
    boolean foundFree = false;
    int slotIdx = 0;
    while (!foundFree && slotIdx < 100) {
      if (!particleActive[slotIdx]) {
        foundFree = true;
      } else {
        slotIdx++;
      }
    }

    if (foundFree) {
      if (screenBased) {
        // The initial scatter places particles anywhere in the window; later ones enter along the
        // top or left edge.
        particleX[slotIdx] = GameSystem.intToFixed(Math.abs(random.nextInt() % 128) + camX);
        particleY[slotIdx] = GameSystem.intToFixed(Math.abs(random.nextInt() % 128) + camY);
     } else {
	  switch (Math.abs(random.nextInt() % 2)) {
		  case 0:
          particleX[slotIdx] = GameSystem.intToFixed(Math.abs(random.nextInt() % 128) + camX);
          particleY[slotIdx] = GameSystem.intToFixed(camY);
		  break;
		  case 1:
          particleX[slotIdx] = GameSystem.intToFixed(camX);
          particleY[slotIdx] = GameSystem.intToFixed(Math.abs(random.nextInt() % 128) + camY);
		  break;
		  }
      }
      // Speed is 10..109 and divides the step, so lower values move faster.
      particleSpeed[slotIdx] = (byte) (Math.abs(random.nextInt() % 100) + 10);
      particleActive[slotIdx] = true;
    }
  }


   public static int sliderPosAlt;
   public static boolean sliderFalling;

   // Glowing red bar that bounces between minVal and maxVal; barIndex selects which stored bar state is used.
   public static final void drawSlider(Graphics g, int color, int minVal, int maxVal, int y, int height, int baseSpeed, int barIndex) {
      int minF = GameSystem.intToFixed(minVal);
      int maxF = GameSystem.intToFixed(maxVal);
      // Speed is baseSpeed scaled by the fixed-point frameScale. sliderPos and sliderPosAlt hold
      // fixed-point positions, and sliderFalling and sliderFallingAlt hold the matching directions.
      int speed = GameSystem.fixedMultiply(GameSystem.intToFixed(baseSpeed), frameScale);
      boolean falling = true;
      int valF;
      if(barIndex != 0) {
         falling = sliderFallingAlt;
         valF = sliderPosAlt;
      } else {
         falling = sliderFalling;
         valF = sliderPos;
      }

      if(valF < minF) {
         valF = minF;
         falling = false;
      }

      if(valF > maxF) {
         valF = maxF;
         falling = true;
      }

      int position = GameSystem.fixedToInt(valF);
      g.setColor(color, 0, 0);
      // position is the x coordinate.
      g.fillRect(position, y, 2, height);

      // Nine 2 px strips on each side fade from 90 to 10 percent of color, giving a glow about 38
      // px wide.
      for(int strip = 1; strip < 10; ++strip) {
         g.setColor(color *(10 - strip) / 10, 0, 0);
         g.fillRect(position - strip * 2, y, 2, height);
         g.fillRect(position + strip * 2, y, 2, height);
      }

      // When falling is false the value grows by speed, and when true it shrinks. The flag flips
      // once a bound is reached, so the bar bounces between minF and maxF.
      if(!falling) {
         valF += speed;
         if(valF >= maxF) {
            falling = true;
         }
      } else {
         valF -= speed;
         if(valF <= minF) {
            falling = false;
         }
      }

      // Only indexes 0 and 1 store the updated state. Any other nonzero index reads the second bar's
      // state on every call but never writes it back, so that bar stays still.
      if(barIndex == 0) {
         sliderFalling = falling;
         sliderPos = valF;
      } else if(barIndex == 1) {
         sliderFallingAlt = falling;
         sliderPosAlt = valF;
      }

   }

   public static final void drawBlinkArrowsH(Graphics g, int centerX, int halfGap, int centerY) {
      // The left bar moves right as the right bar moves left, by up to 4 px, so the pair pulses in
      // and out.
      int amplitude = GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.sinFixed(arrowAngleA), GameSystem.intToFixed(4)));
      // Each arrow keeps its own angle, advanced by 10 scaled by frameScale and wrapped at 360, so
      // the arrows bob independently within about 4 px.
      arrowAngleA += GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(10), frameScale));
      arrowAngleA %= 360;
      g.setColor(16711680);
      g.fillRect(centerX - halfGap - 3 + amplitude, centerY + 2, 5, 2);
      g.fillRect(centerX + halfGap - amplitude, centerY + 2, 5, 2);
   }

   public static final void drawScrollArrowDown(Graphics g, int x, int y, int color) {
      int amplitude = GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.sinFixed(arrowAngleB), GameSystem.intToFixed(4)));
      arrowAngleB += GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(10), frameScale));
      arrowAngleB %= 360;
      // The last argument goes on to drawArrow, and callers pass a color in it.
      drawArrow(g, 1, 8, x, y + amplitude + 7, color);
   }

   public static final void drawScrollArrowUp(Graphics g, int x, int y, int color) {
      int amplitude = GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.sinFixed(arrowAngleC), GameSystem.intToFixed(4)));
      arrowAngleC += GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(10), frameScale));
      arrowAngleC %= 360;
      // Direction 0 points up. Without the extra 7 px offset the down arrow uses, it sits at y +
      // amplitude.
      drawArrow(g, 0, 8, x, y + amplitude, color);
   }

   public static final void drawMessageBox(Graphics g) {
      // pauseBoxScale is a percentage that scales the box about (64,64). At 100 it is 126x126 at (1,1),
      // and at 50 it is 63x63 at (33,33).
      int boxW = 126 * pauseBoxScale / 100;
      int boxH = 126 * pauseBoxScale / 100;
      int boxX = 64 - 63 * pauseBoxScale / 100;
      int boxY = 64 - 63 * pauseBoxScale / 100;
      GameView.resetClip(g);
      g.setColor(0);
      g.fillRoundRect(boxX, boxY, boxW, boxH, 10, 10);
      g.setColor(16777215);
      g.drawRoundRect(boxX, boxY, boxW, boxH, 10, 10);
      g.setClip(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
      // The title is drawn at y 3 inside the box clip, so a small box cuts it off while the box
      // grows.
      GameSystem.font.drawWrapped(g, titleText, 64, 3, 0, 128, (byte)1);
      // The body scrolls inside y 71..106, and scrollY is its top, where 71 means unscrolled.
      g.clipRect(0, 71, 128, 35);
      // drawWrapped returns the text's bottom y. updatePauseMenu compares it with 106 to allow
      // scrolling further.
      pauseTextBottom = GameSystem.font.drawWrapped(g, bodyText, 64, scrollY, 61, 116, (byte)1);
      g.setClip(boxX + 2, boxY + 2, boxW - 4, boxH - 4);
      if(scrollY != 71) {
         drawScrollArrowUp(g, 64, 61, scrollingDown?16777215:16711680);
      }

      if(pauseTextBottom > 106) {
         drawScrollArrowDown(g, 64, 119, scrollingUp?16777215:16711680);
      }

      // A side arrow turns white only when pauseSlideStep points its way and pauseNextEntry is not -1.
      drawArrow(g, 2, 6, 14, 27, pauseSlideStep > 0 && pauseNextEntry != -1?16777215:16711680);
      drawArrow(g, 3, 6, 114, 27, pauseSlideStep < 0 && pauseNextEntry != -1?16777215:16711680);
      // Labels are clipped to 19..109 by 19..64, so a sliding label vanishes before reaching the
      // box sides.
      g.clipRect(19, 19, 90, 45);
      // Each label is drawn at pauseLabelX, so it slides with the marker. An unknown menuMode draws no
      // label.
      switch(menuMode) {
      case 0:
         GameSystem.font.drawWrapped(g, GameSystem.textStrings[262], pauseLabelX, 25, 0, 128, (byte)1);
         break;
      case 1:
         GameSystem.font.drawWrapped(g, GameSystem.textStrings[36], pauseLabelX, 25, 0, 128, (byte)1);
         break;
      case 2:
         if(GameSystem.soundEnabled) {
            GameSystem.font.drawWrapped(g, GameSystem.textStrings[13] + "|" + GameSystem.textStrings[11] + "|", pauseLabelX, 25, 0, 128, (byte)1);
         } else {
            GameSystem.font.drawWrapped(g, GameSystem.textStrings[13] + "|" + GameSystem.textStrings[12] + "|", pauseLabelX, 25, 0, 128, (byte)1);
         }

         drawBlinkArrowsH(g, pauseLabelX, 18, 43);
         break;
      case 3:
         if(GameSystem.vibrationEnabled) {
            GameSystem.font.drawWrapped(g, GameSystem.textStrings[14] + "|" + GameSystem.textStrings[11] + "|", pauseLabelX, 25, 0, 128, (byte)1);
         } else {
            GameSystem.font.drawWrapped(g, GameSystem.textStrings[14] + "|" + GameSystem.textStrings[12] + "|", pauseLabelX, 25, 0, 128, (byte)1);
         }

         drawBlinkArrowsH(g, pauseLabelX, 18, 40);
         break;
      case 4:
         GameSystem.font.drawAligned(g, GameSystem.textStrings[37], pauseLabelX, 25, (byte)1);
         break;
      default:
         break;
      }

      GameView.resetClip(g);
   }

   /**
    * Paints name entry: a blue gradient, the typed name, a ring of 26 letters turned by
    * letterAngle, and the letter flying toward the name.
    */
   public static final void drawNameEntryScreen(Graphics g) {
      int radiusX = GameSystem.intToFixed(50);
      int radiusY = GameSystem.intToFixed(45);
      char letter = currentLetter;
      int angleEnd = GameSystem.intToFixed(360);
      int angleStep = GameSystem.fixedDivide(GameSystem.intToFixed(360), GameSystem.intToFixed(26));
      GameView.setFullClip(g);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      GameView.setInsetClip(g);
      int centerX = 64;
      int centerY = 60;
      // Runs vertically from dark blue (0, 0, 70) to full blue.
      drawGradient(g, 0, 0, 70, 0, 0, 255);
      GameSystem.font.drawWrapped(g, "登记", 2, 2, 0, 128, (byte)4);
      if(nameBuffer.length() > 0) {
         GameSystem.font.drawAligned(g, GameSystem.textStrings[43], 5, 128 - TextRenderer.fontHeight - 2, (byte)4);
         GameSystem.font.drawAligned(g, GameSystem.textStrings[42], 123, 128 - TextRenderer.fontHeight - 2, (byte)2);
      } else {
         GameSystem.font.drawAligned(g, GameSystem.textStrings[15], 123, 128 - TextRenderer.fontHeight - 2, (byte)2);
      }

      GameView.setInsetClip(g);
      g.setColor(16777215);
      // Box around the top of the letter ring, where currentLetter is drawn when letterAngle is 0.
      g.drawRect(centerX - 3, centerY - 49, 11, 15);
      String nameText = nameBuffer.toString();
      GameSystem.font.drawAligned(g, nameText, 64, 60, (byte)1);
      // The blinking bars sit 8 px beyond half the name's width on each side.
      drawBlinkArrowsH(g, 64, (GameSystem.font.getStringWidth(nameText) >> 1) + 8, centerY + 2);
      // The ring starts at currentLetter at letterAngle, and each next letter sits 360/26 degrees
      // further. Angle 0 puts a letter at (64, 15), the top of the ellipse.
      int curAngle = letterAngle;

      // Letters A..Z laid out on an ellipse around the entered name
      for(int i = 0; i < 26; ++i) {
         int angle = GameSystem.fixedToInt(curAngle);
         int arcX = GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.sinFixed(angle), radiusX));
         int arcY = GameSystem.fixedToInt(GameSystem.fixedMultiply(-GameSystem.cosFixed(angle), radiusY));
         String letterStr = String.valueOf(letter);
         GameSystem.font.drawString(g, letterStr, centerX + arcX, 60 + arcY - 5);
         // 90 is 'Z' and 65 is 'A', so the ring wraps from Z to A.
         if(++letter > 90) {
            letter = 65;
         }

         if((curAngle += angleStep) > angleEnd) {
            curAngle -= angleEnd;
         }
      }

      // Chosen letter flying towards the end of the name
      if(letterAddProgress != 0) {
         centerX += GameSystem.font.getStringWidth(nameBuffer.toString()) >> 1;
         // letterAddProgress moves the letter from (60,9) to the end of the name at y 60. With a
         // 20-px name and 50 percent it is drawn at (67,34).
         int flyX = (centerX - 60) * letterAddProgress / 100 + 60;
         int flyY = 51 * letterAddProgress / 100 + 9;
         GameSystem.font.drawString(g, String.valueOf(pendingLetter), flyX, flyY);
      }

   }

   // Vertical color gradient from (startRed, startGreen, startBlue) to (endRed, endGreen, endBlue)
   public static final void drawGradient(Graphics g, int startRed, int startGreen, int startBlue, int endRed, int endGreen, int endBlue) {
      // Each of the 128 rows is interpolated linearly. Blue from 70 to 255 gives 70 at row 0 and
      // 70 + 185 × 64 / 128 = 162 at row 64.
      for(int i = 0; i < 128; ++i) {
         g.setColor((endRed - startRed) * i / 128 + startRed, (endGreen - startGreen) * i / 128 + startGreen, (endBlue - startBlue) * i / 128 + startBlue);
         g.drawLine(0, i, 128, i);
      }

   }

   /**
    * Paints the level select, or over it the purchase status or the unlock prompt, depending on
    * PurchaseTask.state and continuePrompt.
    */
   public static final void drawSmsStatus(Graphics g) {
      int W = 128;
      int H = 128;
      if(PurchaseTask.state == 1) {
         g.setColor(0);
         g.fillRect(0, 0, W, H);
         g.setColor(0, 255, 0);
         // Anchor 1 | 32 is HCENTER | BOTTOM.
         g.drawString("短信发送中...", W >> 1, H >> 1, 1 | 32);
      } else if(PurchaseTask.state == 2) {
         g.setColor(0);
         g.fillRect(0, 0, W, H);
         g.setColor(0, 255, 0);
         g.drawString("短信发送成功.", W >> 1, H >> 1, 1 | 32);
      } else if(PurchaseTask.state == 3) {
         g.setColor(0);
         g.fillRect(0, 0, W, H);
         g.setColor(0, 255, 0);
         g.drawString("短信发送失败.", W >> 1, H >> 1, 1 | 32);
      } else if(continuePrompt) {
         g.setColor(0);
         g.fillRect(0, 0, W, H);
         g.setColor(0, 255, 0);
         int clipHeight = 108;
         g.setClip(0, 0, W, clipHeight);
         // Same scrolling dialog as the revive text: wrapped at 88 px, 20 px per line, 3 px per
         // paint, restarting at the 108 px clip height.
         String[] wrapped = wrapText("想要继续挑战吗？后面的关卡更精彩，它将带给您无穷的快乐，试试吧！关卡开启2元！", Font.getDefaultFont(), 88);

         for(int i = 0; i < wrapped.length; ++i) {
            g.drawString(wrapped[i], W >> 1, dialogTimeout + i * 20, 1 | 16);
         }

         try {
            Thread.sleep(100L);
         } catch (Exception e) {
         }

         // Scroll the text upwards and restart once it has left the screen
         dialogTimeout -= 3;
         if(dialogTimeout < 0 - wrapped.length * 20) {
            dialogTimeout = clipHeight;
         }

         g.setClip(0, 0, W, H);
         g.drawString("关卡开启", 2, H - 2, 32 | 4);
         g.drawString("返回 ", W - 2, H - 2, 32 | 8);

      } else {
         GameView.setFullClip(g);
         g.setColor(0);
         g.fillRect(0, 0, W, H);
         if(GameView.setInsetClip(g)) {
            drawGradient(g, 0, 0, 70, 0, 0, 255);
            GameSystem.font.drawAligned(g, GameSystem.textStrings[25], W >> 1, 10, (byte)1);
            // The left arrow is hidden at level 1 and the right arrow from level 10. Each lights
            // white while a slide runs its way.
            if(shownLevel != 1) {
               drawArrow(g, 2, 6, 10, 50, slideSpeed > 0 && targetLevel != -1?16777215:16711680);
            }

            if(shownLevel < 10) {
               drawArrow(g, 3, 6, 112, 50, slideSpeed < 0 && targetLevel != -1?16777215:16711680);
            }

            // Level name textStrings[150 + shownLevel], drawn at slideOffset so it moves during
            // slides.
            GameSystem.font.drawWrapped(g, GameSystem.textStrings[150 + shownLevel], slideOffset, 45, 0, 128, (byte)1);
            // Soft key labels appear only when the select was entered from the menu or the story,
            // matching the keys updateStage accepts.
            if(previousScreenId == 5 || previousScreenId == 8) {
               GameSystem.font.drawAligned(g, confirmText, 5, 128 - TextRenderer.fontHeight - 2, (byte)4);
               GameSystem.font.drawAligned(g, GameSystem.textStrings[15], 123, 128 - TextRenderer.fontHeight - 2, (byte)2);
            }

         }
      }
   }

   /**
    * Paints the level result: a background, a title, and the result text assembled here and
    * clipped to two scrollable lines.
    */
   public static final void drawStageResultScreen(Graphics g) {
      String result = null;
      GameView.setFullClip(g);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      GameView.setInsetClip(g);
      boolean isBonusLevel = false;
      if(isBonusLevel(levelIndex)) {
         drawSlider(g, 255, 0, 128, 0, 128, 6, 0);
         isBonusLevel = true;
      } else {
         drawGradient(g, 0, 0, 70, 0, 0, 255);
      }

      switch(state) {
      case 1:
      case 2:
      case 3:
         GameSystem.font.drawAligned(g, confirmText, 5, 128 - TextRenderer.fontHeight - 2, (byte)4);
         // Level 10 shows only textStrings[205]. Other levels build a summary from several text
         // entries.
         if(levelIndex == 10) {
            result = GameSystem.textStrings[205];
         } else {
            GameSystem.font.drawAligned(g, GameSystem.textStrings[196], 64, 10, (byte)1);
            String summary = levelIndex == 20? GameSystem.textStrings[199] : (isBonusLevel? GameSystem.textStrings[198] : GameSystem.textStrings[197]);
            if(bonusUnlocked) {
               summary = summary + GameSystem.textStrings[201];
            }

            if(!GameSystem.bonusUnlocked && GameSystem.stage20Cleared) {
               summary = summary + GameSystem.textStrings[200];
            }

            result = summary + GameSystem.textStrings[207] + GameSystem.textStrings[258] + "|" + GameSystem.textStrings[208];
            // The listed levels always append entry 256. Others append 258 or 257 depending on
            // unlockedLevels, which recordLevelVisit sets.
            switch(levelIndex) {
            case 0:
            case 7:
            case 10:
            case 12:
            case 13:
            case 18:
            case 21:
               result = result + GameSystem.textStrings[256];
               break;
            default:
               if(GameSystem.unlockedLevels[levelIndex]) {
                  result = result + GameSystem.textStrings[258];
               } else {
                  result = result + GameSystem.textStrings[257];
               }
            }

            // These levels also append kill and accuracy percentages, shown as 100 when nothing
            // was counted. 30 kills of 40 show 75.
            switch(levelIndex) {
            case 1:
            case 3:
            case 5:
            case 12:
            case 17:
            case 18:
            case 20:
            case 21:
               int percent = 100;
               if(enemyTotal != 0) {
                  percent = killCount * 100 / enemyTotal;
               }

               String suffix = levelIndex == 21?GameSystem.textStrings[203]:GameSystem.textStrings[202];
               result = result + "||" + String.valueOf(percent) + suffix;
               percent = 100;
               if(shotsFired != 0) {
                  percent = shotsHit * 100 / shotsFired;
               }

               result = result + "|" + String.valueOf(percent) + GameSystem.textStrings[204];
            default:
            }
         }

         // The result is clipped to two lines of the default font starting at y 50. completeTextY scrolls
         // it, and 50 means the top.
         g.clipRect(0, 50, 128, Font.getDefaultFont().getHeight() * 2);
         // Re-wrapped on every paint, and the result is kept in lines for updateLevelComplete's
         // scroll limit.
         lines = wrapText(result, Font.getDefaultFont(), 128);
         g.setFont(Font.getDefaultFont());

         for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 64, completeTextY + i * Font.getDefaultFont().getHeight(), Graphics.HCENTER | Graphics.TOP);
         }

         GameView.setInsetClip(g);
         if(completeTextY != 50) {
            drawScrollArrowUp(g, 64, 37, scrollingDown?16777215:16711680);
         }

         // The down arrow uses the same limit as the scroll code in updateLevelComplete.
         if(completeTextBottom > 73 && completeTextY + (lines.length - 1) * Font.getDefaultFont().getHeight() > 50) {
            drawScrollArrowDown(g, 64, 86, scrollingUp?16777215:16711680);
         }

         return;
      default:
      }
   }

   /**
    * Paints the story screen: a background, a level header, the story text clipped to y 50..81,
    * and scroll arrows.
    */
   public static final void drawStageStatusScreen(Graphics g) {
      String headerText = null;
      GameView.setFullClip(g);
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      GameView.setInsetClip(g);
      boolean isBonusLevel = false;
      if(isBonusLevel(levelIndex)) {
         drawSlider(g, 255, 0, 128, 0, 128, 6, 0);
         isBonusLevel = true;
      } else {
         drawGradient(g, 0, 0, 70, 0, 0, 255);
      }

      switch(state) {
      case 1:
      case 2:
      case 4:
         // Level 0 uses header 27. Other levels use header 28 followed by the level number, or 29
         // with levelIndex - 20 for bonus levels.
         if(levelIndex == 0) {
            headerText = GameSystem.textStrings[27];
         } else if(isBonusLevel) {
            headerText = GameSystem.textStrings[29] + (levelIndex - 20);
         } else {
            headerText = GameSystem.textStrings[28] + levelIndex;
         }

         GameSystem.font.drawWrapped(g, headerText, 64, 10, 0, 128, (byte)1);
         GameSystem.font.drawWrapped(g, GameSystem.textStrings[23], 64, 93, 0, 128, (byte)1);
         // The -7 label is shown only when canSkip lets the key work.
         if(canSkip) {
            GameSystem.font.drawAligned(g, GameSystem.textStrings[15], 123, 128 - TextRenderer.fontHeight - 2, (byte)2);
         }

         GameSystem.font.drawAligned(g, confirmText, 5, 128 - TextRenderer.fontHeight - 2, (byte)4);
         g.clipRect(0, 50, 128, 31);
         // storyTextY is the title's scroll y, where 50 means the top. The returned value decides
         // the down arrow.
         storyTextBottom = GameSystem.font.drawWrapped(g, storyText, 64, storyTextY, 40, 83, (byte)1);
         GameView.setInsetClip(g);
         if(storyTextY != 50) {
            drawScrollArrowUp(g, 64, 37, scrollingDown?16777215:16711680);
         }

         if(storyTextBottom > 73) {
            drawScrollArrowDown(g, 64, 86, scrollingUp?16777215:16711680);
         }
      default:
      }
   }


	public static long timestamp;
	public static int scaleFactor, phase;

	public static boolean stagedHoldsPlay;
	private static int popupHeight;
	private static int dismissedPopupId;

	// Slides the barrier panel in, follows the value while it changes, then slides it out.
	public static final void updateBarrierPanel() {
		// Called by paintHud each frame while the barrier panel is not hidden and play is not
		// paused.
		switch (barrierBarState) {
		case 1:
			// Slides in 6 px per tick from -30 and locks at x 5 after six ticks, with a 30-tick
			// hold.
			barrierBarX += 6;
			if (barrierBarX >= 5) {
				barrierBarX = 5;
				barrierBarState = 2;
				barrierBarHold = 30;
				return;
			}
			break;
		// Panel states: 0 hidden, 1 sliding in, 2 shown, 3 sliding out. The timer restarts while
		// barrierHealth differs from lastBarrierHealth, so the panel stays up until the value is full
		// again.
		case 2:
			if (barrierHealth != lastBarrierHealth)
				barrierBarHold = 30;
			// The displayed value falls by barrierStep and rises by 30 per tick, and never
			// overshoots barrierHealth.
			if (barrierShown > barrierHealth) {
				barrierShown -= barrierStep;
				if (barrierShown < barrierHealth)
					barrierShown = barrierHealth;
			}
			if (barrierShown < barrierHealth) {
				barrierShown += 30;
				if (barrierShown > barrierHealth)
					barrierShown = barrierHealth;
			}
			barrierBarHold--;
			if (barrierBarHold == 0) {
				barrierBarState = 3;
				return;
			}
			break;
		case 3:
			if (barrierHealth != lastBarrierHealth) {
				barrierBarState = 1;
				barrierBarHold = 30;
			}
			// Slides out 6 px per tick and hides once past -30.
			barrierBarX -= 6;
			if (barrierBarX < -30)
				barrierBarState = 0;
			break;
		default:
			break;
		}
	}

	// Slides the energy panel in, follows the player's health while it changes, then slides it out.
	public static final void updateEnergyPanel() {
		switch (energyState) {
		case 1:
			// Slides down 3 px per tick from -20 and locks at y 5 after nine ticks.
			energyY += 3;
			if (energyY >= 5) {
				energyY = 5;
				energyState = 2;
				energyBarHold = 30;
				return;
			}
			break;
		case 2:
			// Same state machine as the barrier panel, with lastHealth as the health reference and energyStep
			// as the falling step.
			if (player.health != lastHealth)
				energyBarHold = 30;
			if (healthShown > player.health) {
				healthShown -= energyStep;
				if (healthShown < player.health)
					healthShown = player.health;
			}
			if (healthShown < player.health) {
				healthShown += 30;
				if (healthShown > player.health)
					healthShown = player.health;
			}
			energyBarHold--;
			if (energyBarHold == 0) {
				energyState = 3;
				return;
			}
			break;
		case 3:
			if (player.health != lastHealth) {
				energyState = 1;
				energyBarHold = 30;
			}
			// Slides up 3 px per tick and hides once above -20.
			energyY -= 3;
			if (energyY < -20)
				energyState = 0;
			break;
		default:
			break;
		}
	}

	// Slides the lives box in, shows the new count after a short delay, then slides it out.
	public static final void updateLivesBox() {
		switch (livesBoxState) {
		case 1:
			livesBoxY += 3;
			if (livesBoxY >= 5) {
				livesBoxY = 5;
				livesBoxState = 2;
				livesBoxHold = 30;
				livesShowDelay = 15;
				return;
			}
			break;
		case 2:
			if (lives != lastLives)
				livesBoxHold = 30;
			// The old count stays on screen for 15 ticks after the box arrives, then livesShown
			// jumps to lives, so the change is seen.
			if (livesShowDelay > 0)
				livesShowDelay--;
			if (livesShowDelay == 0)
				livesShown = lives;
			livesBoxHold--;
			if (livesBoxHold == 0) {
				livesBoxState = 3;
				return;
			}
			break;
		case 3:
			// A change of lives while sliding out restarts the slide-in and the delay.
			if (lives != lastLives) {
				livesBoxState = 1;
				livesBoxHold = 30;
				livesShowDelay = 15;
			}
			livesBoxY -= 3;
			if (livesBoxY < -20)
				livesBoxState = 0;
			break;
		default:
			break;
		}
	}

	/**
	 * Clears all popup state before a level runs and loads the radio icon once. Later popups draw
	 * that icon, so this must run first.
	 */
	public static final void reset() {
		popupState = 0;
		queuedPopupId = -1;
		if (radioIconImage == null)
			radioIconImage = GameSystem.loadImageWithPalette("radioIcon.png", 0);
		stagedPrefix = null;
		popupPrefix = null;
		queuedPrefix = null;
		queuedWait = 0;
		popupWait = 0;
		stagedWait = 0;
		queuedHoldsPlay = false;
		stagedHoldsPlay = false;
		// -1 means the player has not dismissed the visible popup.
		dismissedPopupId = -1;
	}

	public static final void setText(String txt) {
		// setText, setWait and setFlag only stage values. The next queuePopup call takes them and
		// clears them, whether or not that popup is shown.
		stagedPrefix = txt;
	}

	public static final void setWait(int n) {
		// Durations are divided by frameScale and rates multiplied by it, so the bigger frameScale
		// is, the faster everything runs. This value becomes the wait ticks of state 1.
		stagedWait = GameSystem.fixedToInt(GameSystem.fixedDivide(GameSystem.intToFixed(n), frameScale));
	}

	public static final void setFlag() {
		// A staged popup held this way sets menuType 3 when it appears and 5 when it leaves,
		// pausing the level clock in between.
		stagedHoldsPlay = true;
	}

	// Shows a popup now, or queues it behind the visible one when its delay is shorter.
	public static final void queuePopup(int textId, int delay) {
		if (popupState != 0) {
			// While a popup is up, a new one wins only when its delay is lower than the visible
			// popup's. It then replaces any queued popup and forces the visible one to slide out.
			// Otherwise it is dropped.
			if (delay < popupDelay) {
				queuedPopupId = textId;
				queuedDelay = delay;
				queuedPrefix = stagedPrefix;
				queuedWait = stagedWait;
				queuedHoldsPlay = stagedHoldsPlay;
				popupState = 5;
			}
			stagedPrefix = null;
			stagedWait = 0;
			stagedHoldsPlay = false;
			return;
		}
		popupTextId = textId;
		popupDelay = delay;
		popupPrefix = stagedPrefix;
		popupWait = stagedWait;
		popupHoldsPlay = stagedHoldsPlay;
		stagedPrefix = null;
		stagedWait = 0;
		stagedHoldsPlay = false;
		popupHeight = 0;
		popupState = 1;
		// Text starts at x 28, just right of the icon. The panel starts at 0 height.
		popupOffset = GameSystem.intToFixed(28);
	}

	public static final void paint(Graphics g) {
		// Popups do not advance while paused (menuType 1), so their timers freeze with the game.
		if (menuType != 1)
			updatePopup();
		// State 1 is only a wait, so nothing is drawn until the panel starts rising.
		if (popupState != 0 && popupState != 1)
			paintPopup(g);
	}

	public static final void paintPopup(Graphics g) {
		// A black panel popupHeight px tall rises from the bottom with two red lines along its
		// top.
		int popupH = GameSystem.fixedToInt(popupHeight);
		int sy = 128 - popupH;
		int ty = sy + 5;
		GameView.resetClip(g);
		g.setColor(0);
		g.fillRect(0, sy, 128, popupH);
		g.setColor(255, 0, 0);
		g.drawLine(0, sy, 128, 128 - popupH);
		g.drawLine(0, sy + 2, 128, 128 - popupH + 2);
		sy -= 5;
		// With state flag 0x200000, which setupLevel sets for bonus levels, a glowing slider box
		// replaces the radio icon.
		if ((stateFlags & 0x200000) != 0) {
			g.setColor(0);
			g.fillRect(2, sy, 23, 23);
			g.setColor(255, 0, 0);
			g.drawRect(2, sy, 23, 23);
			g.clipRect(3, sy + 1, 22, 22);
			drawSlider(g, 255, 3, 22, sy + 1, 22, 2, 0);
			GameView.resetClip(g);
		} else {
			g.drawImage(radioIconImage, 2, sy, Graphics.TOP | Graphics.LEFT);
		}
		g.clipRect(28, ty, 128, 128);
		String text;
		if (popupPrefix == null)
			text = GameSystem.textStrings[popupTextId];
		else
			text = popupPrefix + GameSystem.textStrings[popupTextId];
		// drawAligned returns the text's right end, which updatePopup uses to tell when scrolling
		// can stop.
		popupTextEndX = GameSystem.font.drawAligned(g, text, GameSystem.fixedToInt(popupOffset), ty, (byte) 4);
		// Key bit 0x400 dismisses the visible popup. updatePopup then slides it out from state 3
		// or 4.
		if ((GameView.gameKeys & 0x400) != 0)
			dismissedPopupId = popupTextId;
	}

	// Popup states: 1 wait, 2 slide in, 3 scroll text, 4 hold, 5 slide out.
	public static final void updatePopup() {
		switch (popupState) {
		case 1:
			if (popupWait > 0) {
				popupWait--;
				return;
			}
			// A play-holding popup sets menuType 3, which updateGame turns into 4 and stamps
			// pauseStart, so the clock stops while it shows.
			if (popupHoldsPlay)
				menuType = 3;
			popupState = 2;
			return;
		case 2:
			popupHeight += GameSystem.fixedMultiply(fadeInRate, frameScale);
			// The panel grows 2 px per frame at frameScale 1.0 up to 25 px, about 13 frames.
			if (popupHeight >= GameSystem.intToFixed(25)) {
				popupHeight = GameSystem.intToFixed(25);
				popupState = 3;
				// Holds 20 frames at frameScale 1.0 before long text starts to scroll.
				popupPause = GameSystem.fixedToInt(GameSystem.fixedDivide(holdTicks, frameScale));
				return;
			}
			break;
		case 3:
			if (popupPause > 0)
				popupPause--;
			else if (popupTextEndX < 128) {
				popupState = 4;
				popupPause = GameSystem.fixedToInt(GameSystem.fixedDivide(holdTicks, frameScale));
			} else
				popupOffset -= GameSystem.fixedMultiply(popupScrollStep, frameScale);
			if (dismissedPopupId != -1) {
				popupState = 5;
				return;
			}
			break;
		case 4:
			if (popupPause > 0)
				popupPause--;
			else
				popupState = 5;
			if (dismissedPopupId != -1) {
				popupState = 5;
				return;
			}
			break;
		case 5:
			// Shrinks at twice the speed it grew, about seven frames from 25 px.
			popupHeight -= GameSystem.fixedMultiply(fadeOutRate, frameScale);
			if (popupHeight <= 0) {
				popupState = 0;
				dismissedPopupId = -1;
				if (popupHoldsPlay)
					menuType = 5;
				if (queuedPopupId != -1) {
					// The queued popup is staged again and shown at once, since popupState is now
					// 0.
					setText(queuedPrefix);
					// The stored wait is already divided by frameScale.
					stagedWait = queuedWait;
					if (queuedHoldsPlay)
						setFlag();
					queuePopup(queuedPopupId, queuedDelay);
					queuedPopupId = -1;
				}
				return;
			}
			break;
		default:
			break;
		}
	}

	public static int mineTimer;

	/**
	 * Player behaviour, run once per frame for the player sprite: initialisation on the first
	 * update, invulnerability blink, pickups, energy boost, the state machine, and visibility of
	 * the player and companion.
	 */
	public static final void updatePlayer(Sprite s) {
		player = s;
		// initStage runs on the first update after spawn, when frameTick is one past the spawn
		// tick.
		if (frameTick == s.spawnTick + 1)
			initStage(s);
		companionVisible = true;
		playerVisible = true;
		// Bit 0x10000 freezes all player logic. The alt-stage cutscene sets it together with
		// 0x40000.
		if ((stateFlags & 0x10000) == 0) {
			// -3073 clears 0x400 and 0x800, the movement bits the scroll routines set again this
			// frame.
			stateFlags &= -3073;
			// Sprite flag 0x100 sets health to 0, and updatePlayerFlying then explodes the player.
			if ((s.flags & 0x100) != 0)
				s.health = 0;
			if (invulnTicks > 0) {
				invulnTicks--;
				// blink while invulnerable
				if (frameTick % 10 > 5) {
					companionVisible = false;
					playerVisible = false;
				}
				// interact is 2 while invulnerable and 6 otherwise. State bit 0x8000000 mirrors
				// invulnerability.
				s.interact = 2;
				stateFlags |= 0x8000000;
			} else {
				s.interact = 6;
				stateFlags &= -134217729;
			}
			// Once either end flag (0x100 or 0x8000) is set, the player no longer interacts.
			if ((stateFlags & 0x8100) != 0)
				s.interact = 0;
			// 0x1c0207a covers every pickup bit processPickups handles: 2, 8, 16, 32, 64, 0x2000,
			// 0x400000, 0x800000 and 0x1000000.
			if ((stateFlags & 0x1c0207a) != 0)
				processPickups(s);
			// The ring level rises 3 per frame to 100 while the boost lasts, then falls 15 per
			// frame.
			if (energyBoostTicks > 0) {
				energyBoostLevel += GameSystem.fixedToInt(GameSystem.fixedMultiply(energyBoostRise, frameScale));
				if (energyBoostLevel > 100)
					energyBoostLevel = 100;
				energyBoostTicks--;
			} else {
				energyBoostLevel -= GameSystem.fixedToInt(GameSystem.fixedMultiply(energyBoostFall, frameScale));
				// energyBoostLevel is not clamped at 0. Going negative only clears bit 0x4.
				if (energyBoostLevel < 0)
					stateFlags &= -5;
			}
			switch (playerState) {
			case 0:
				updatePlayerFlying(s);
				break;
			case 1:
				updateRespawn(s);
				break;
			case 2:
				updateDelay();
				break;
			}
		}
		if ((stateFlags & 0x40000) != 0)
			s.interact = 0;
		if (paused) {
			companionVisible = false;
			playerVisible = false;
		}
		// Sprite flag 32 is set on the player whenever playerVisible is false.
		if (playerVisible)
			s.flags &= -33;
		else
			s.flags |= 32;
		// The type-2 sprite follows companionVisible the same way the player follows playerVisible: bit 32
		// is set when the value is false.
		Sprite companion = Sprite.findByTag((short) 2);
		if (companionVisible) {
			if (companion != null)
				companion.flags &= -33;
		} else if (companion != null)
			companion.flags |= 32;
	}

	/**
	 * One frame of live flying: explode at zero health, move under the current control scheme,
	 * scroll the tile map, then bombs and auto-fire.
	 */
	public static final void updatePlayerFlying(Sprite s) {
		if (s.health == 0)
			explodePlayer(s);
		// pendingType picks the control scheme: 1 free flight, 3 vertical reversible scroll, 0 and
		// 2 forward scroll, where 0 also allows vertical moves.
		switch (pendingType) {
		case 1:
			updateMovement(s);
			break;
		case 3:
			updateReversibleScroll(s);
			break;
		case 0:
		case 2:
			updateForwardScroll(s);
			break;
		}
		// The tile map follows the camera the movement routine just placed.
		TileMap.scrollTo(cameraX, cameraY);
		if ((stateFlags & 0x8100) == 0) {
			// Bit 0x100 fires bomb A and bit 0x200 bomb B, each along the player's angle and
			// launched 24 px out.
			if ((GameView.gameKeysPressed & 0x100) != 0 && bombCountA > 0) {
				spawnShot(61, 160, s.posX, s.posY, s.angle, s.angle, GameSystem.intToFixed(3), 24, 3);
				bombCountA--;
			}
			if ((GameView.gameKeysPressed & 0x200) != 0 && bombCountB > 0) {
				spawnShot(94, 197, s.posX, s.posY, s.angle, s.angle, GameSystem.intToFixed(3), 24, 3);
				bombCountB--;
			}
			// Bit 0x10 toggles auto-fire rather than firing once.
			if ((GameView.gameKeysPressed & 0x10) != 0)
				autoFire ^= fireMask;
			// Fires only when auto-fire is toggled on, the reload counter is at 0 and no mine
			// boost is running. When the counter drops below 0 it reloads from fireDelay.
			if ((autoFire & fireMask) != 0 && reloadTicks == 0 && mineTimer == 0)
				fireSpread(s);
			// With fireDelay 14 at frameScale 1.0 the counter runs 0 (fire), -1 reload to 14, 13 …
			// 0 (fire), so a volley goes out every 15 frames.
			reloadTicks--;
			if (reloadTicks < 0)
				reloadTicks = GameSystem.fixedToInt(GameSystem.fixedDivide(fireDelay, frameScale));
		}
	}

	public static final void fireSpread(Sprite s) {
		int angle;
		// Free flight aims at the angle Sprite.findNearestAngle returns. The other schemes shoot
		// along the ship's angle.
		if (pendingType == 1)
			angle = Sprite.findNearestAngle(s, 128, 15, 48);
		else
			angle = s.angle;
		int sideDistance = 0;
		int centreDistance = 0;
		// Bonus levels (0x200000) launch shots closer to the ship.
		if ((stateFlags & 0x200000) != 0) {
			sideDistance = 8;
			centreDistance = 10;
		} else {
			sideDistance = 12;
			centreDistance = 24;
		}
		// Gun level n fires n + 1 bullets, and all of them count toward accuracy.
		shotsFired += gunLevel + 1;
		switch (gunLevel) {
		default:
			break;
		case 0:
			spawnShot(20, 124, s.posX, s.posY, angle, s.angle, boost, centreDistance, 3);
			break;
		case 1: {
			// Level 1 launches two shots 30 degrees either side of the ship, both aimed along
			// angle. Level 2 adds a centre shot and turns the side shots' aim 7 degrees outward.
			int sideAngle = s.angle - 30;
			if (sideAngle < 0)
				sideAngle += 360;
			spawnShot(20, 124, s.posX, s.posY, angle, sideAngle, boost, sideDistance, 3);
			sideAngle = s.angle + 30;
			if (sideAngle > 360)
				sideAngle -= 360;
			spawnShot(20, 124, s.posX, s.posY, angle, sideAngle, boost, sideDistance, 3);
			break;
		}
		case 2:
			spawnShot(20, 124, s.posX, s.posY, angle, s.angle, boost, centreDistance, 3);
			int sideAngle = s.angle - 30;
			if (sideAngle < 0)
				sideAngle += 360;
			int sideAim = angle - 7;
			if (sideAim < 0)
				sideAim += 360;
			spawnShot(20, 124, s.posX, s.posY, sideAim, sideAngle, boost, sideDistance, 3);
			sideAngle = s.angle + 30;
			if (sideAngle > 360)
				sideAngle -= 360;
			sideAim = angle + 7;
			if (sideAim > 360)
				sideAim -= 360;
			spawnShot(20, 124, s.posX, s.posY, sideAim, sideAngle, boost, sideDistance, 3);
			break;
		}
	}

	/**
	 * Hides the player while endDelay runs out, then opens the game-over screen with paint mode
	 * 11.
	 */
	public static final void updateDelay() {
		companionVisible = false;
		playerVisible = false;
		if (endDelay > 0) {
			endDelay--;
			return;
		}
		setScreen(11, 11, true);
	}

	/**
	 * Free-flight movement: heading and speed from keys, a temporary speed boost on bit 0x200,
	 * then a camera that leads the ship and stays inside the map.
	 */
	public static final void updateMovement(Sprite s) {
		Sprite trail;
		// Bit 0x200 uses one charge when none is active and runs the boost for mineCooldownBase /
		// frameScale frames.
		if ((GameView.gameKeysPressed & 0x200) != 0 && mineCount > 0 && mineTimer == 0) {
			mineCount--;
			mineTimer = GameSystem.fixedToInt(GameSystem.fixedDivide(mineCooldownBase, frameScale));
		}
		// Bits 4 and 8 turn by headingStep per frame, scaled by frameScale.
		int turnAmount = GameSystem.fixedMultiply(headingStep, frameScale);
		if ((GameView.gameKeys & 4) != 0)
			s.heading -= turnAmount;
		if ((GameView.gameKeys & 8) != 0)
			s.heading += turnAmount;
		// Thrust and brake work only while no boost runs.
		if ((GameView.gameKeys & 1) != 0 && mineTimer == 0)
			s.targetSpeed += speedStep;
		if ((GameView.gameKeys & 2) != 0 && mineTimer == 0)
			s.targetSpeed -= brakeStep;
		if (mineTimer > 0) {
			// During the boost the target speed rises to maxSpeed and a type-40 sprite is left at
			// the ship every frame.
			s.targetSpeed += accelStep;
			if (s.targetSpeed > maxSpeed)
				s.targetSpeed = maxSpeed;
			mineTimer--;
			trail = Sprite.spawn((short) 40, GameSystem.fixedToInt(s.posX), GameSystem.fixedToInt(s.posY),
					Resources.layerIds[4], (short) 3, (short) -1);
			trail.setResourceValues(0, (short) 207, (short) 1, (short) 0, (short) 0, (short) 0, (short) 0);
		} else {
			// Without the boost, speed above minSpeed decays by brakeStep per frame, and reverse
			// speed is capped at -maxReverse.
			if (s.targetSpeed > minSpeed) {
				s.targetSpeed -= brakeStep;
				if (s.targetSpeed < minSpeed)
					s.targetSpeed = minSpeed;
			}
			if (s.targetSpeed < -maxReverse)
				s.targetSpeed = -maxReverse;
		}
		// Wraps the heading into 0..360 in fixed point.
		if (s.heading < 0)
			s.heading += angleRange;
		if (s.heading >= angleRange)
			s.heading -= angleRange;
		s.targetHeading = s.heading;
		// Speed changes take effect at once; only the camera lead is smoothed.
		s.speed = s.targetSpeed;
		int lead;
		// queueMark trails s.speed by at most leadSmoothStep per tick. It sets only the camera
		// lead, not the movement.
		if (queueMark < s.speed) {
			queueMark += leadSmoothStep;
			if (queueMark > s.speed)
				queueMark = s.speed;
		} else {
			queueMark -= leadSmoothStep;
			if (queueMark < s.speed)
				queueMark = s.speed;
		}
		lead = GameSystem.fixedMultiply(queueMark, frameScale);
		// The lead is |queueMark| × frameScale × cameraLeadScale / frameScale, about 20 times the
		// smoothed speed. A speed of 3 heading right gives 60 px, capped below to 44.
		int dx = GameSystem.fixedMultiply(
				GameSystem.sinFixed(GameSystem.fixedToInt(s.heading)),
				Math.abs(lead));
		int dy = GameSystem.fixedMultiply(
				-GameSystem.cosFixed(GameSystem.fixedToInt(s.heading)),
				Math.abs(lead));
		int leadScale = GameSystem.fixedDivide(cameraLeadScale, frameScale);
		dx = GameSystem.fixedMultiply(dx, leadScale);
		dy = GameSystem.fixedMultiply(dy, leadScale);
		int maxLead;
		if (dx > 0) {
			maxLead = GameSystem.intToFixed(44);
			if (dx > maxLead)
				dx = maxLead;
		} else {
			maxLead = GameSystem.intToFixed(44);
			if (dx < -maxLead)
				dx = -maxLead;
		}
		if (dy > 0) {
			maxLead = GameSystem.intToFixed(44);
			if (dy > maxLead)
				dy = maxLead;
		} else {
			maxLead = GameSystem.intToFixed(44);
			if (dy < -maxLead)
				dy = -maxLead;
		}
		// The camera target puts the ship 64 px from the view's left and top plus the lead, and
		// the camera moves 35 percent of the way there each frame.
		int camTargetX = s.posX + dx - GameSystem.intToFixed(64);
		if (camTargetX < 0)
			camTargetX = 0;
		int camTargetY = s.posY + dy - GameSystem.intToFixed(64);
		if (camTargetY < 0)
			camTargetY = 0;
		int easeFactor = GameSystem.scaleDecimal(35, 2);
		cameraX = GameSystem.fixedMultiply(camTargetX - cameraX, easeFactor) + cameraX;
		cameraY = GameSystem.fixedMultiply(camTargetY - cameraY, easeFactor) + cameraY;
		// The ship is kept 20 px inside the map, and the camera within the map less one 128 px
		// screen.
		int edgeMargin = GameSystem.intToFixed(20);
		if (cameraX < 0)
			cameraX = 0;
		if (s.posX < edgeMargin)
			s.posX = edgeMargin;
		if (cameraY < 0)
			cameraY = 0;
		if (s.posY < edgeMargin)
			s.posY = edgeMargin;
		int mapLimit = GameSystem.intToFixed(TileMap.mapWidths[TileMap.mainLayer] * TileMap.tileWidth);
		if (s.posX > mapLimit - edgeMargin)
			s.posX = mapLimit - edgeMargin;
		mapLimit -= GameSystem.intToFixed(128);
		if (cameraX > mapLimit)
			cameraX = mapLimit;
		mapLimit = GameSystem.intToFixed(TileMap.mapHeights[TileMap.mainLayer] * TileMap.tileHeight);
		if (s.posY > mapLimit - edgeMargin)
			s.posY = mapLimit - edgeMargin;
		mapLimit -= GameSystem.intToFixed(128);
		if (cameraY > mapLimit)
			cameraY = mapLimit;
		// The companion is hidden while braking or stopped.
		if ((GameView.gameKeys & 2) != 0 || s.speed <= 0)
			companionVisible = false;
	}


    public static short sectionId;
    public static int group0ShotCount;
    public static int hudMode;
    public static int stateFlags;
    public static int bottomClamp;
    public static int boost;
    public static int boostLimit;
    public static int boostStep;
    public static byte pendingType;
    public static int maxScrollSpeed;
    public static int scrollSpeed;            // vertical scroll speed, sign gives direction
    public static int subState;
    public static int turnAroundStep;            // turn-around animation step
    public static int respawnTicks;
    public static int energyBoostLevel;
    public static int gunLevel;
    public static int bombCountA;
    public static int bombCountB;
    public static int mineCount;

    /**
     * Vertical scrolling that reverses at the map ends. The ship flies up or down, turns
     * automatically near an edge or on request, and flips its sprite through a two-animation turn.
     */
    public static final void updateReversibleScroll( Sprite p )
    {
        // No movement once the level has ended or failed.
        if ( ( stateFlags & 0x8100 ) != 0 )
        {
            return;
        }

        int margin = GameSystem.intToFixed( 60 );

        // A positive scrollSpeed moves the player up, since y decreases.
        p.posY -= GameSystem.fixedMultiply( scrollSpeed, frameScale );

        // The camera aims 78 px above the ship when moving up and 50 px when moving down, and
        // chases that point by cameraStep × frameScale per frame.
        int targetY;
        if ( scrollSpeed > 0 )
        {
            targetY = p.posY - GameSystem.intToFixed( 78 );
        }
        else
        {
            targetY = p.posY - GameSystem.intToFixed( 50 );
        }

        if ( targetY < 0 )
        {
            targetY = 0;
        }

        if ( cameraY < targetY )
        {
            cameraY += GameSystem.fixedMultiply( cameraStep, frameScale );
            if ( cameraY > targetY )
            {
                cameraY = targetY;
            }
        }
        else
        {
            cameraY -= GameSystem.fixedMultiply( cameraStep, frameScale );
            if ( cameraY < targetY )
            {
                cameraY = targetY;
            }
        }

        // The camera slides sideways only when the ship is within 60 px of a view edge, and stays
        // inside the map.
        if ( p.posX - cameraX < margin )
        {
            cameraX -= GameSystem.fixedMultiply( playerStepX, frameScale );
            if ( cameraX < 0 )
            {
                cameraX = 0;
            }
        }

        if ( cameraX + GameSystem.intToFixed( 128 ) - p.posX < margin )
        {
            cameraX += GameSystem.fixedMultiply( playerStepX, frameScale );
            int mapWidth = GameSystem.intToFixed( TileMap.mapWidths[ TileMap.mainLayer ] * TileMap.tileWidth );
            int maxCameraX = mapWidth - GameSystem.intToFixed( 128 );
            if ( cameraX > maxCameraX )
            {
                cameraX = maxCameraX;
            }
        }

        // reached the top: turn around and head down
        if ( cameraY < GameSystem.intToFixed( 50 ) && scrollSpeed > 0 && edgeTurnPhase == 0 )
        {
            edgeTurnPhase = 1;
            resumeSpeed = -scrollSpeed;
        }

        // Top turn: phase 1 slows by accel until under liftMin, jumps to -liftMax and starts the
        // turn animation; phase 2 speeds downward until it reaches resumeSpeed, the old speed
        // mirrored.
        if ( edgeTurnPhase == 1 )
        {
            scrollSpeed -= accel;
            if ( scrollSpeed < liftMin )
            {
                scrollSpeed = -liftMax;
                turnAroundStep = 1;
                edgeTurnPhase = 2;
            }
        }

        if ( edgeTurnPhase == 2 )
        {
            scrollSpeed -= accel;
            if ( scrollSpeed < resumeSpeed )
            {
                scrollSpeed = resumeSpeed;
                edgeTurnPhase = 0;
            }
        }

        int mapHeight = GameSystem.intToFixed( TileMap.mapHeights[ TileMap.mainLayer ] * TileMap.tileHeight );

        // reached the bottom: turn around and head up
        if ( cameraY > mapHeight - GameSystem.intToFixed( 128 ) - GameSystem.intToFixed( 50 ) && scrollSpeed < 0 && edgeTurnPhase == 0 )
        {
            edgeTurnPhase = 3;
            resumeSpeed = -scrollSpeed;
        }

        // Bottom turn, mirroring phases 1 and 2 upward.
        if ( edgeTurnPhase == 3 )
        {
            scrollSpeed += accel;
            if ( scrollSpeed > -liftMin )
            {
                scrollSpeed = liftMax;
                turnAroundStep = 1;
                edgeTurnPhase = 4;
            }
        }

        if ( edgeTurnPhase == 4 )
        {
            scrollSpeed += accel;
            if ( scrollSpeed > resumeSpeed )
            {
                scrollSpeed = resumeSpeed;
                edgeTurnPhase = 0;
            }
        }

        // Holding key bit 1 only works while the camera is more than 200 px below the map top.
        // When already heading up it accelerates, capped at maxScrollSpeed, and sets 0x400. When
        // heading down it brakes and snaps to +liftMax once within liftMin, starting the
        // turn animation without using edgeTurnPhase, and sets 0x800.
        if ( ( GameView.gameKeys & 1 ) != 0 && cameraY > GameSystem.intToFixed( 200 ) )
        {
            if ( scrollSpeed > 0 )
            {
                scrollSpeed += accel;
                if ( scrollSpeed > maxScrollSpeed )
                {
                    scrollSpeed = maxScrollSpeed;
                }
                stateFlags |= 0x400;
            }
            else
            {
                scrollSpeed += accel;
                if ( scrollSpeed > -liftMin )
                {
                    scrollSpeed = liftMax;
                    turnAroundStep = 1;
                }
                stateFlags |= 0x800;
            }
        }

        // Bit 2 mirrors bit 1 and works only while the camera is more than 200 px above the map
        // bottom.
        if ( ( GameView.gameKeys & 2 ) != 0 && cameraY < mapHeight - GameSystem.intToFixed( 128 ) - GameSystem.intToFixed( 200 ) )
        {
            if ( scrollSpeed > 0 )
            {
                scrollSpeed -= accel;
                if ( scrollSpeed < liftMin )
                {
                    scrollSpeed = -liftMax;
                    turnAroundStep = 1;
                }
                stateFlags |= 0x800;
            }
            else
            {
                scrollSpeed -= accel;
                if ( scrollSpeed < -maxScrollSpeed )
                {
                    scrollSpeed = -maxScrollSpeed;
                }
                stateFlags |= 0x400;
            }
        }

        // Facing: heading 0 with sprite flag 0x80 clear when moving up; heading 180 with 0x80 and
        // state bit 0x1000 set when moving down. The companion's 0x80 follows.
        Sprite companion = Sprite.findByTag( ( short ) 2 );
        if ( scrollSpeed > 0 )
        {
            p.flags &= ~0x80;
            stateFlags &= ~0x1000;
            if ( companion != null )
            {
                companion.flags &= ~0x80;
            }
            p.targetHeading = 0;
            p.heading = 0;
        }
        else
        {
            p.flags |= 0x80;
            stateFlags |= 0x1000;
            if ( companion != null )
            {
                companion.flags |= 0x80;
            }
            p.heading = p.targetHeading = GameSystem.intToFixed( 180 );
        }

        // tiltLevel ranges 0–8, and frame = tiltLevel / 2 gives 0–4, with 4 → frame 2 as the
        // neutral pose.
        if ( ( GameView.gameKeys & 4 ) != 0 )
        {
            p.posX -= GameSystem.fixedMultiply( playerStepX, frameScale );
            if ( scrollSpeed > 0 )
            {
                tiltLevel--;
                if ( tiltLevel < 0 )
                {
                    tiltLevel = 0;
                }
            }
            else
            {
                tiltLevel++;
                if ( tiltLevel > 8 )
                {
                    tiltLevel = 8;
                }
            }
        }

        if ( ( GameView.gameKeys & 8 ) != 0 )
        {
            p.posX += GameSystem.fixedMultiply( playerStepX, frameScale );
            if ( scrollSpeed < 0 )
            {
                tiltLevel--;
                if ( tiltLevel < 0 )
                {
                    tiltLevel = 0;
                }
            }
            else
            {
                tiltLevel++;
                if ( tiltLevel > 8 )
                {
                    tiltLevel = 8;
                }
            }
        }

        // With neither side key held, tilt returns one step per frame toward level 4.
        if ( ( GameView.gameKeys & 0xc ) == 0 )
        {
            if ( tiltLevel < 4 )
            {
                tiltLevel++;
            }
            if ( tiltLevel > 4 )
            {
                tiltLevel--;
            }
        }

        // turnAroundStep runs 1 → 2 → 3 → 0. Step 1 starts animation 3, step 2 waits for it to finish
        // and starts animation 4, and step 3 waits again and restores the walk animation with the
        // frame centred. While it runs, the 0x80 flag set above from the direction is overridden
        // each frame. In steps 1–2 it is the inverse of the 0x1000 bit, and in step 3 it matches
        // it.
        if ( turnAroundStep == 0 )
        {
            p.frame = ( byte ) ( tiltLevel / 2 );
        }
        else
        {
            companionVisible = false;
            if ( turnAroundStep == 1 )
            {
                p.setAnim( ( short ) 3, ( byte ) 1, ( byte ) 2, ( short ) 1, true );
                if ( ( stateFlags & 0x1000 ) != 0 )
                {
                    p.flags &= ~0x80;
                }
                else
                {
                    p.flags |= 0x80;
                }
                turnAroundStep = 2;
            }
            else if ( turnAroundStep == 2 )
            {
                if ( ( stateFlags & 0x1000 ) != 0 )
                {
                    p.flags &= ~0x80;
                }
                else
                {
                    p.flags |= 0x80;
                }
                if ( p.loopCount == 0 )
                {
                    p.setAnim( ( short ) 4, ( byte ) 1, ( byte ) 2, ( short ) 1, true );
                    if ( ( stateFlags & 0x1000 ) != 0 )
                    {
                        p.flags |= 0x80;
                    }
                    else
                    {
                        p.flags &= ~0x80;
                    }
                    turnAroundStep = 3;
                }
            }
            else
            {
                if ( ( stateFlags & 0x1000 ) != 0 )
                {
                    p.flags |= 0x80;
                }
                else
                {
                    p.flags &= ~0x80;
                }
                if ( p.loopCount == 0 )
                {
                    p.setAnim( ( short ) 1, ( byte ) 1, ( byte ) 0, ( short ) -1, false );
                    tiltLevel = 4;
                    p.frame = ( byte ) ( tiltLevel / 2 );
                    turnAroundStep = 0;
                }
            }
        }

        // The ship is kept 14 px inside every edge of the view.
        int right = cameraX + GameSystem.intToFixed( 128 );
        int bottom = cameraY + GameSystem.intToFixed( 128 );
        int edge = GameSystem.intToFixed( 14 );

        if ( p.posX > right - edge )
        {
            p.posX = right - edge;
        }
        if ( p.posX < cameraX + edge )
        {
            p.posX = cameraX + edge;
        }
        if ( p.posY > bottom - edge )
        {
            p.posY = bottom - edge;
        }
        if ( p.posY < cameraY + edge )
        {
            p.posY = cameraY + edge;
        }
    }

    /**
     * Forward scroll: the view moves up at maxScrollSpeed every frame, the ship moves sideways
     * within it, and the camera drifts back to its resting column when no side key pushes it.
     */
    public static final void updateForwardScroll( Sprite p )
    {
        int margin = GameSystem.intToFixed( 20 );
        // The ship moves up with the view, so it keeps its screen position.
        int scroll = GameSystem.fixedMultiply( maxScrollSpeed, frameScale );
        int edge = GameSystem.intToFixed( 14 );

        cameraY -= scroll;
        p.posY -= scroll;

        // drift the camera back to its resting column
        if ( ( GameView.gameKeys & 4 ) == 0 && cameraX < queueMark )
        {
            // p.posX moves with the camera so the drift does not shift the player on screen.
            // queueMark is set by initStage.
            cameraX += GameSystem.fixedMultiply( GameSystem.intToFixed( 1 ), frameScale );
            if ( cameraX > queueMark )
            {
                cameraX = queueMark;
            }
            p.posX += GameSystem.fixedMultiply( GameSystem.intToFixed( 1 ), frameScale );
        }

        if ( ( GameView.gameKeys & 8 ) == 0 && cameraX > queueMark )
        {
            cameraX -= GameSystem.fixedMultiply( GameSystem.intToFixed( 1 ), frameScale );
            if ( cameraX < queueMark )
            {
                cameraX = queueMark;
            }
            p.posX -= GameSystem.fixedMultiply( GameSystem.intToFixed( 1 ), frameScale );
        }

        // Holding left within 20 px of the view's left edge pushes the camera 2 px per frame, not
        // below 0. The right side mirrors this up to the map width.
        if ( p.posX - cameraX < margin && ( GameView.gameKeys & 4 ) != 0 )
        {
            cameraX -= GameSystem.fixedMultiply( GameSystem.intToFixed( 2 ), frameScale );
            if ( cameraX < 0 )
            {
                cameraX = 0;
            }
        }

        if ( cameraX + GameSystem.intToFixed( 128 ) - p.posX < margin && ( GameView.gameKeys & 8 ) != 0 )
        {
            cameraX += GameSystem.fixedMultiply( GameSystem.intToFixed( 2 ), frameScale );
            int mapWidth = GameSystem.intToFixed( TileMap.mapWidths[ TileMap.mainLayer ] * TileMap.tileWidth );
            int maxCameraX = mapWidth - GameSystem.intToFixed( 128 );
            if ( cameraX > maxCameraX )
            {
                cameraX = maxCameraX;
            }
        }

        if ( ( GameView.gameKeys & 4 ) != 0 )
        {
            p.posX -= GameSystem.fixedMultiply( playerStepX, frameScale );
            tiltLevel--;
            if ( tiltLevel < 0 )
            {
                tiltLevel = 0;
            }
        }

        if ( ( GameView.gameKeys & 8 ) != 0 )
        {
            p.posX += GameSystem.fixedMultiply( playerStepX, frameScale );
            tiltLevel++;
            if ( tiltLevel > 8 )
            {
                tiltLevel = 8;
            }
        }

        // Only pendingType 0 allows vertical moves. Bits 0x400 and 0x800 record them.
        if ( ( GameView.gameKeys & 1 ) != 0 && pendingType == 0 )
        {
            p.posY -= GameSystem.fixedMultiply( playerStepY, frameScale );
            stateFlags |= 0x400;
        }

        if ( ( GameView.gameKeys & 2 ) != 0 && pendingType == 0 )
        {
            p.posY += GameSystem.fixedMultiply( playerStepY, frameScale );
            stateFlags |= 0x800;
        }

        if ( ( GameView.gameKeys & 0xc ) == 0 )
        {
            if ( tiltLevel < 4 )
            {
                tiltLevel++;
            }
            if ( tiltLevel > 4 )
            {
                tiltLevel--;
            }
        }

        // Bonus levels keep frame 0 with no tilt.
        if ( ( stateFlags & 0x200000 ) != 0 )
        {
            p.frame = 0;
        }
        else
        {
            p.frame = ( byte ) ( tiltLevel / 2 );
        }

        int right = cameraX + GameSystem.intToFixed( 128 );
        int bottom = cameraY + GameSystem.intToFixed( 128 );

        if ( p.posX > right - edge )
        {
            p.posX = right - edge;
        }
        if ( p.posX < cameraX + edge )
        {
            p.posX = cameraX + edge;
        }
        if ( p.posY > bottom - edge )
        {
            p.posY = bottom - edge;
        }
        if ( p.posY < cameraY + edge )
        {
            p.posY = cameraY + edge;
        }

        // With bottomClamp set, a ship more than 93 px below the view top is pushed back up by
        // playerStepY each frame.
        if ( bottomClamp != 0 )
        {
            int limitY = cameraY + GameSystem.intToFixed( 93 );
            if ( p.posY > limitY )
            {
                p.posY -= GameSystem.fixedMultiply( playerStepY, frameScale );
            }
        }
    }

    /**
     * Kills the player: scatters debris, starts the 40-tick respawn, takes a life, and opens the
     * revive dialog when lives reach 0.
     */
    public static final void explodePlayer( Sprite p )
    {
        int centerX = GameSystem.fixedToInt( p.posX );
        int centerY = GameSystem.fixedToInt( p.posY );

        // Fifteen debris sprites within ±7 px of the ship, each given its index × 2.
        for ( int n = 0; n < 15; n++ )
        {
            Sprite s = Sprite.spawn( ( short ) 42, centerX + ( Math.abs( random.nextInt() ) % 15 - 7 ), centerY + ( Math.abs( random.nextInt() ) % 15 - 7 ), Resources.layerIds[ 5 ], ( short ) 3, p.serial );
            s.setResourceValues( 0, ( short ) 136, ( short ) ( n << 1 ), ( short ) 0, ( short ) 0, ( short ) 0, ( short ) 0 );
        }

        playerState = 1;
        respawnTicks = 40;
        // Reaching zero ends play with menuType 7 and a 108-tick dialogTimeout.
        lives--;
        // Ends any energy boost.
        stateFlags &= ~4;
        p.hitState = 0;
        p.hitTimer = 0;

        if ( lives == 0 )
        {
            // togglePause with menuType 0 sets up the pause first. menuType 7 then turns it into
            // the revive dialog.
            togglePause();
            menuType = 7;
            dialogTimeout = 108;
        }
    }

    /**
     * Counts down the respawn with the player hidden, refilling health near the end and granting
     * invulnerability on return.
     */
    public static final void updateRespawn( Sprite p )
    {
        p.hitState = 0;

        // Health refills 10 ticks before the respawn ends.
        if ( respawnTicks == 10 )
        {
            p.health = 600;
        }

        respawnTicks--;

        if ( respawnTicks == 0 )
        {
            playerState = 0;

            switch ( pendingType )
            {
            case 0:
            case 2:
                // The scrolling modes put the ship back at 64, 78 in the view. Other modes respawn
                // it where it died.
                p.posX = cameraX + GameSystem.intToFixed( 64 );
                p.posY = cameraY + GameSystem.intToFixed( 78 );
                tiltLevel = 4;
                break;
            default:
                break;
            }
            // Per-frame steps are multiplied by frameScale, so durations are divided by it to keep
            // the same real time. At a bias of 1.0 this gives 100 ticks; at 2.0 it gives 50.
            invulnTicks = GameSystem.fixedToInt( GameSystem.fixedDivide( GameSystem.intToFixed( 100 ), frameScale ) );
            return;
        }

        companionVisible = false;
        playerVisible = false;
    }

    /**
     * Applies every pickup request bit set in stateFlags and queues each pickup's hint popup the
     * first time.
     */
    public static final void processPickups( Sprite p )
    {
        // Each stateFlags bit here is a one-shot pickup request and is cleared once applied.
        // Several pickups can be applied in the same frame. A pickupHintsShown bit is set with each popup
        // so each popup is queued only once.
        if ( ( stateFlags & 2 ) != 0 )
        {
            // The boost lasts energyBoostDuration / frameScale frames, 200 at 1.0, and restarts
            // the ring from 0. Bit 4 marks it active.
            energyBoostTicks = GameSystem.fixedToInt( GameSystem.fixedDivide( energyBoostDuration, frameScale ) );
            stateFlags &= ~2;
            energyBoostLevel = 0;
            stateFlags |= 4;
            if ( ( pickupHintsShown & 2 ) == 0 )
            {
                queuePopup( 48, 2 );
                pickupHintsShown |= 2;
            }
        }

        if ( ( stateFlags & 8 ) != 0 )
        {
            // An extra life is added with no upper limit.
            lives++;
            stateFlags &= ~8;
            if ( ( pickupHintsShown & 4 ) == 0 )
            {
                queuePopup( 50, 2 );
                pickupHintsShown |= 4;
            }
        }

        if ( ( stateFlags & 16 ) != 0 )
        {
            // If health and lastHealth both read 600, lastHealth is set to 599 before healing.
            if ( p.health == 600 && lastHealth == 600 )
            {
                lastHealth = 599;
            }

            // Adds 200 health up to 600, so 500 becomes 600.
            p.health += 200;
            if ( p.health > 600 )
            {
                p.health = 600;
            }
            stateFlags &= ~16;
            if ( ( pickupHintsShown & 8 ) == 0 )
            {
                queuePopup( 49, 2 );
                pickupHintsShown |= 8;
            }
        }

        if ( ( stateFlags & 8192 ) != 0 )
        {
            // Each bomb pickup adds three bomb A charges.
            bombCountA += 3;
            stateFlags &= ~8192;
            if ( ( pickupHintsShown & 1 ) == 0 )
            {
                queuePopup( 51, 2 );
                pickupHintsShown |= 1;
            }
        }

        // gunLevel is only ever raised, never lowered, by these two pickups. Both show popup
        // 52 but track it with separate pickupHintsShown bits, 16 and 32.
        if ( ( stateFlags & 32 ) != 0 )
        {
            if ( gunLevel < 1 )
            {
                gunLevel = 1;
            }
            stateFlags &= ~32;
            if ( ( pickupHintsShown & 16 ) == 0 )
            {
                queuePopup( 52, 2 );
                pickupHintsShown |= 16;
            }
        }

        if ( ( stateFlags & 64 ) != 0 )
        {
            if ( gunLevel < 2 )
            {
                gunLevel = 2;
            }
            stateFlags &= ~64;
            if ( ( pickupHintsShown & 32 ) == 0 )
            {
                queuePopup( 52, 2 );
                pickupHintsShown |= 32;
            }
        }

        if ( ( stateFlags & 8388608 ) != 0 )
        {
            // Shot speed grows by boostStep up to boostLimit.
            boost += boostStep;
            if ( boost > boostLimit )
            {
                boost = boostLimit;
            }
            stateFlags &= ~8388608;
            if ( ( pickupHintsShown & 64 ) == 0 )
            {
                queuePopup( 53, 2 );
                pickupHintsShown |= 64;
            }
        }

        // fireDelay shrinks by fireDelayStep per pickup and never goes below fireDelayMin. initStage
        // picks all three values from the normal or alt set.
        if ( ( stateFlags & 4194304 ) != 0 )
        {
            fireDelay -= fireDelayStep;
            if ( fireDelay < fireDelayMin )
            {
                fireDelay = fireDelayMin;
            }
            stateFlags &= ~4194304;
            if ( ( pickupHintsShown & 128 ) == 0 )
            {
                queuePopup( 54, 2 );
                pickupHintsShown |= 128;
            }
        }

        if ( ( stateFlags & 16777216 ) != 0 )
        {
            // Each pickup adds one boost charge for updateMovement.
            mineCount++;
            stateFlags &= ~16777216;
            if ( ( pickupHintsShown & 256 ) == 0 )
            {
                queuePopup( 55, 2 );
                pickupHintsShown |= 256;
            }
        }
    }

    /**
     * Sets up the camera, fire rate and counters for the current control scheme. It runs on the
     * player's first update.
     */
    public static final void initStage( Sprite p )
    {
        switch ( pendingType )
        {
        // The forward modes centre the camera: queueMark = map width / 2 - 64 px, the column
        // updateForwardScroll returns to. A 512 px map gives 192.
        case 0:
        case 2:
            cameraY = p.posY - GameSystem.intToFixed( 78 );
            fireDelay = FIRE_DELAY_A;
            fireDelayMin = fireDelayMinA;
            fireDelayStep = fireDelayStepA;
            queueMark = TileMap.mapWidths[ TileMap.mainLayer ] * TileMap.tileWidth;
            queueMark >>= 1;
            queueMark -= 64;
            queueMark = GameSystem.intToFixed( queueMark );
            cameraX = queueMark;
            p.posX = cameraX + GameSystem.intToFixed( 64 );
            break;
        case 1:
            // Free flight centres the camera on the ship.
            cameraX = p.posX - GameSystem.intToFixed( 64 );
            cameraY = p.posY - GameSystem.intToFixed( 64 );
            fireDelay = FIRE_DELAY_B;
            fireDelayMin = fireDelayMinB;
            fireDelayStep = fireDelayStepB;
            subState = 0;
            break;
        case 3:
            cameraX = p.posX - GameSystem.intToFixed( 64 );
            cameraY = p.posY - GameSystem.intToFixed( 78 );
            fireDelay = FIRE_DELAY_A;
            fireDelayMin = fireDelayMinA;
            fireDelayStep = fireDelayStepA;
            // The reversible mode starts moving up at liftMin speed with no turn in
            // progress.
            scrollSpeed = liftMin;
            edgeTurnPhase = 0;
            turnAroundStep = 0;
            break;
        default:
            break;
        }

        // Shot speed and its limits start from the same constants in every mode.
        boost = boostStart;
        boostLimit = boostMax;
        boostStep = boostRate;

        // Clamps so a ship near the map's top or left edge does not leave the camera outside the
        // map.
        if ( cameraX < 0 )
        {
            cameraX = 0;
        }

        if ( cameraY < 0 )
        {
            cameraY = 0;
        }

        GameView.ready = true;
        reloadTicks = 0;
        autoFire = 0;
        tiltLevel = 4;
        playerState = 0;
        invulnTicks = 0;
        gunLevel = 0;
        // Level 11 starts with six bomb A charges, every other level with none.
        if ( levelIndex == 11 )
        {
            bombCountA = 6;
        }
        else
        {
            bombCountA = 0;
        }
        bombCountB = 0;
        mineCount = 0;
    }

    /**
     * Places the sprite behind the target sprite with tag targetId, at a distance depending on the
     * target type.
     */
    public static final void attachTo( Sprite p, int targetId )
    {
        Sprite target = Sprite.findByTag( ( short ) targetId );
        int offsetKind;
        int flip = 0;

        // With the target gone, flag 2 is set, as in linkToSprite.
        if ( target == null )
        {
            p.flags |= 2;
            return;
        }

        // Types 9 and 15 use kind 0 (15 px) and others kind 1 (10 px). The bonus flag 0x200000
        // swaps the two.
        switch ( target.type )
        {
        case 9:
        case 15:
            offsetKind = 0;
            break;
        default:
            offsetKind = 1;
            break;
        }

        if ( ( stateFlags & 2097152 ) != 0 )
        {
            flip = 1;
        }

        offsetKind ^= flip;
        int offset = 10;
        switch ( offsetKind )
        {
        case 0:
            offset = 15;
            break;
        case 1:
            offset = 10;
            break;
        default:
            break;
        }

        // Angle 0 points up, so this puts the sprite offset px on the opposite side, behind the
        // target.
        p.posX = target.posX + ( GameSystem.sinFixed( target.angle ) * -offset );
        p.posY = target.posY + ( GameSystem.cosFixed( target.angle ) * offset );

        // Flag 2 is also set when a type 9 or 15 target lacks flag 4.
        if ( ( target.type == 9 || target.type == 15 ) && ( target.flags & 4 ) == 0 )
        {
            p.flags |= 2;
        }
    }

    /**
     * Keeps an attached sprite's visibility in step with the player (phases 0, 1) or the companion
     * (phase 3), and hides it over an empty collision tile.
     */
    public static final void updateFlagState( Sprite p, int flagPhase )
    {
        int tile;
        // Starts visible each call; each check below can only hide it.
        p.flags &= ~0x20;
        Sprite companion;
        switch ( flagPhase )
        {
        case 1:
            // Phase 1 also copies the player's frame.
            p.frame = player.frame;
            // falls through
        case 0:
            if ( ( player.flags & 32 ) != 0 )
            {
                p.flags |= 32;
            }
            break;
        case 3:
            companion = Sprite.findByTag( ( short ) 2 );
            if ( companion != null )
            {
                if ( ( companion.flags & 32 ) != 0 )
                {
                    p.flags |= 32;
                }
            }

            // Phase 3 also flips (0x80) to match the scroll direction.
            if ( scrollSpeed > 0 )
            {
                p.flags &= ~0x80;
            }
            else
            {
                p.flags |= 128;
            }
            break;
        default:
            break;
        }

        // State bit 0x20000, set in the alt stage failure path, hides all these sprites.
        if ( ( stateFlags & 131072 ) != 0 )
        {
            p.flags |= 32;
        }

        // Over a tile whose collision value is 0 the sprite is hidden.
        if ( TileMap.collisionLayer != -1 )
        {
            tile = TileMap.tileAt( ( byte ) TileMap.collisionLayer, GameSystem.fixedToInt( p.posX ) / TileMap.tileWidth, GameSystem.fixedToInt( p.posY ) / TileMap.tileHeight );
            if ( tile == 0 )
            {
                p.flags |= 32;
            }
        }
    }

    /**
     * Copies frame and visibility from the target sprite while that target has flag 4. Otherwise
     * sets flag 2 on this sprite.
     */
    public static final void linkToSprite( Sprite p, short targetId )
    {
        int tile;
        Sprite sTarget = Sprite.findByTag( targetId );

        if ( sTarget != null )
        {
            if ( ( sTarget.flags & 4 ) != 0 )
            {
                p.frame = sTarget.frame;
                p.flags &= ~0x20;

                if ( TileMap.collisionLayer != -1 )
                {
                    tile = TileMap.tileAt( ( byte ) TileMap.collisionLayer, GameSystem.fixedToInt( p.posX ) / TileMap.tileWidth, GameSystem.fixedToInt( p.posY ) / TileMap.tileHeight );
                    if ( tile == 0 )
                    {
                        p.flags |= 32;
                    }
                }

                // Level 8 also hides it in alt stages 10 and 11.
                if ( levelIndex == 8 && ( altStage == 10 || altStage == 11 ) )
                {
                    p.flags |= 32;
                }

                if ( sTarget.mode != 10 )
                {
                    p.flags |= 32;
                }
                return;
            }
        }

        p.flags |= 2;
    }

    /**
     * Hides the sprite over an empty collision tile and sets flag 2 once the sprite with targetId
     * is gone.
     */
    public static final void updateAim( Sprite p, short targetId )
    {
        int tile;
        Sprite sTarget;
        p.flags &= ~0x20;
        if ( TileMap.collisionLayer != - 1 )
        {
            tile = TileMap.tileAt( ( byte ) TileMap.collisionLayer, GameSystem.fixedToInt( p.posX ) / TileMap.tileWidth, GameSystem.fixedToInt( p.posY ) / TileMap.tileHeight );

            if ( tile == 0 )
            {
                p.flags |= 32;
            }
        }

        sTarget = Sprite.findByTag( targetId );

        if ( sTarget == null )
        {
            p.flags |= 2;
        }
    }

    /**
     * Lowers the live shot count of the group a shot belonged to. Types other than 0 to 2 change
     * nothing.
     */
    public static final void decrementCount( int countType )
    {
        switch ( countType )
        {
        case 0:
            group0ShotCount--;
            return;
        case 1:
            group1ShotCount--;
            return;
        case 2:
            group2ShotCount--;
            break;
        default:
            break;
        }
    }

    /**
     * Spawns a shot sprite and counts it in its group.
     */
    public static final void spawnShot( int spriteType, int behaviour, int originX, int originY, int angle, int launchAngle, int speed, int launchDistance, int countType )
    {
        // These counts are raised here and lowered by decrementCount with the same countType, so
        // the two calls must pair up.
        switch ( countType )
        {
        case 0:
            group0ShotCount++;
            break;
        case 1:
            group1ShotCount++;
            break;
        case 2:
            group2ShotCount++;
            break;
        default:
            break;
        }

        // Angles wrap to 0..359 for non-negative input.
        angle %= 360;
        launchAngle %= 360;

        int sin = GameSystem.sinFixed( launchAngle );
        // Angle 0 points up, toward negative y. The spawn point is (originX, originY) plus
        // launchDistance along launchAngle.
        int cos = -GameSystem.cosFixed( launchAngle );

        // sin and cos are fixed point, so multiplying by the integer distance stays in fixed
        // point. launchAngle 90 and distance 24 place the shot 24 px right of the origin.
        int x = GameSystem.fixedToInt( originX + ( sin * launchDistance ) );
        int y = GameSystem.fixedToInt( originY + ( cos * launchDistance ) );

        Sprite s = Sprite.spawn( ( short ) spriteType, x, y, Resources.layerIds[ 5 ], ( short ) 3, ( short ) -1 );

        // The sprite receives its behaviour, travel angle, speed and group, which decrementCount
        // needs later.
        s.setResourceValues( 0, ( short ) behaviour, ( short ) angle, ( short ) speed, ( short ) countType, ( short ) 0, ( short ) 0 );
    }

    /**
     * Turret behaviour: turns toward its target by a step per call and fires when roughly aligned
     * and reloaded. aiValue holds the turret angle and aiCounter the reload count.
     */
    public static final void updateTurn( Sprite p, int[] nodes, int factor, boolean aimAtNearest )
    {
        Sprite target;
        int targetAngle;
        int angleDiff;
        int turretAngle = p.aiValue;
        int count = p.aiCounter;

        // nodes is rewritten in place, so the caller's array holds the scaled values afterwards.
        // nodes[1], the turn step, is multiplied by frameScale and then by factor. nodes[2], the
        // reload delay, is divided by frameScale and then by factor with truncation. For example, 30
        // at a bias of 1.0 with factor 4 gives 7.
        nodes[ 1 ] = GameSystem.fixedMultiply( GameSystem.intToFixed( nodes[ 1 ] ), frameScale );
        nodes[ 2 ] = GameSystem.fixedDivide( GameSystem.intToFixed( nodes[ 2 ] ), frameScale );
        nodes[ 2 ] = GameSystem.fixedToInt( nodes[ 2 ] );
        nodes[ 1 ] *= factor;
        nodes[ 2 ] /= factor;

        // aimAtNearest aims at whatever Sprite.findNearestAngle reports. Otherwise the player is
        // the target.
        if ( aimAtNearest )
        {
            p.angle = ( short ) p.aiValue;
            Sprite.findNearestAngle( p, 128, 180, 16 );

            if ( Sprite.targetFound )
            {
                target = Sprite.nearestTarget;
            }
            else
            {
                target = null;
            }
        }
        else
        {
            target = player;
        }

        if ( target != null )
        {
            targetAngle = GameSystem.atan2Degrees( target.posX - p.posX, target.posY - p.posY );
            if ( targetAngle < 0 )
            {
                targetAngle += 360;
            }

            // The turret turns toward targetAngle by at most nodes[1] per call, wrapping through
            // 0/360.
            turretAngle = GameSystem.fixedToInt( GameSystem.moveTowardWrapped( GameSystem.intToFixed( turretAngle ), GameSystem.intToFixed( targetAngle ), nodes[ 1 ] ) );
            // Sixteen frames of 22.5 degrees each, so 100 degrees gives frame 4.
            p.frame = ( byte ) ( turretAngle * 16 / 360 );
            if ( p.frame == 16 )
            {
                p.frame = 0;
            }

            angleDiff = Math.abs( targetAngle - turretAngle );

            if ( angleDiff > 180 )
            {
                angleDiff = 360 - angleDiff;
            }
        }
        else
        {
            // With no target the difference counts as 180, so the turret never fires.
            angleDiff = 180;
        }

        // Fires when reloaded, within 40 degrees of the target, and while fewer than 10 group-2
        // shots exist, then reloads to nodes[2].
        if ( count == 0 && angleDiff < 40 && group2ShotCount < 10 )
        {
            fireBurst( p, nodes[ 3 ], aimAtNearest );
            count = nodes[ 2 ];
        }
        else if ( count > 0 )
        {
            count--;
        }

        p.aiValue = turretAngle;
        p.aiCounter = count;
    }

    /**
     * Fires one shot along the turret's frame direction, from 10 px in front of it.
     */
    public static final void fireBurst( Sprite p, int speed, boolean aimAtNearest )
    {
        Sprite s;

        int x;
        int y;

        int sinFixed;
        int cosFixed;
        // Frame 4 gives 90 degrees.
        int shotAngle = p.frame * 360 / 16;

        if ( shotAngle > 360 )
        {
            shotAngle -= 360;
        }

        sinFixed = GameSystem.sinFixed( shotAngle );
        cosFixed = -GameSystem.cosFixed( shotAngle );

        // speed is a percentage turned into a fixed-point fraction; 150 becomes 1.5.
        speed = GameSystem.fixedDivide( GameSystem.intToFixed( speed ), GameSystem.intToFixed( 100 ) );

        int spriteType;
        int behaviour;

        // Shots aimed at the nearest target use a different sprite type and behaviour from those
        // aimed at the player.
        if ( aimAtNearest )
        {
            spriteType = 114;
            behaviour = 209;
        }
        else
        {
            spriteType = 27;
            behaviour = 127;
        }

        x = GameSystem.fixedToInt( p.posX + ( sinFixed * 10 ) );
        y = GameSystem.fixedToInt( p.posY + ( cosFixed * 10 ) );

        s = Sprite.spawn( ( short ) spriteType, x, y, Resources.layerIds[ 5 ], ( short ) 3, ( short ) -1 );

        s.setResourceValues( 0, ( short ) behaviour, ( short ) shotAngle, ( short ) speed, ( short ) 2, ( short ) 0, ( short ) 0 );
        // Like spawnShot with type 2, each shot adds to group2ShotCount, which the fire routines cap at
        // 10.
        group2ShotCount++;
    }

    /**
     * Spinning emitter: turns its heading by nodes[1] every call and fires along p.angle whenever
     * its reload count in aiValue reaches 0.
     */
    public static final void updateRotation( Sprite p, int[] nodes )
    {
        int count = p.aiValue;
        int fullTurn = GameSystem.intToFixed( 360 );

        nodes[ 1 ] = GameSystem.fixedMultiply( GameSystem.intToFixed( nodes[ 1 ] ), frameScale );
        nodes[ 2 ] = GameSystem.fixedDivide( GameSystem.intToFixed( nodes[ 2 ] ), frameScale );
        nodes[ 2 ] = GameSystem.fixedToInt( nodes[ 2 ] );

        // A fixed factor of 5: the step is multiplied by 5 and the delay divided by 5, so a delay
        // of 30 at frameScale 1.0 gives 6.
        int stepFactor = 5;
        int delayFactor = 5;

        nodes[ 1 ] *= stepFactor;
        nodes[ 2 ] /= delayFactor;

        p.targetHeading += nodes[ 1 ];

        if ( p.targetHeading >= fullTurn )
        {
            p.targetHeading -= fullTurn;
        }

        if ( p.targetHeading < 0 )
        {
            p.targetHeading += fullTurn;
        }

        p.heading = p.targetHeading;

        // Shares the group-2 cap of 10 live shots with updateTurn.
        if ( count == 0 && group2ShotCount < 10 )
        {
            fireAt( p, nodes[ 3 ] );
            count = nodes[ 2 ];
        }
        else if ( count > 0 )
        {
            count--;
        }
        p.aiValue = count;
    }

    /**
     * Fires one shot along p.angle from 10 px out. speed is a percentage, as in fireBurst.
     */
    public static final void fireAt( Sprite p, int speed )
    {
        short shotAngle;

        Sprite s;

        int sinFixed;
        int cosFixed;
        int x;
        int y;

        shotAngle = p.angle;

        sinFixed = GameSystem.sinFixed( shotAngle );
        cosFixed = -GameSystem.cosFixed( shotAngle );

        speed = GameSystem.fixedDivide( GameSystem.intToFixed( speed ), GameSystem.intToFixed( 100 ) );

        int spriteType = 27;
        int behaviour = 127;

        x = GameSystem.fixedToInt( p.posX + ( sinFixed * 10 ) );
        y = GameSystem.fixedToInt( p.posY + ( cosFixed * 10 ) );

        s = Sprite.spawn( ( short ) spriteType, x, y, Resources.layerIds[ 5 ], ( short ) 3, ( short ) -1 );

        s.setResourceValues( 0, ( short ) behaviour, shotAngle, ( short ) speed, ( short ) 2, ( short ) 0, ( short ) 0 );
        group2ShotCount++;
    }

    /**
     * Spawns nodes[3] debris sprites around the point offset by nodes[1], nodes[2] px from the
     * sprite.
     */
    public static final void spawnDebris( Sprite p, int[] nodes )
    {
        Sprite s;
        int xPosition;
        int yPosition;
        int free;
        byte layer = Resources.layerIds[ 5 ];

        xPosition = GameSystem.fixedToInt( p.posX ) + nodes[ 1 ];
        yPosition = GameSystem.fixedToInt( p.posY ) + nodes[ 2 ];

        for ( int n = 0; n < nodes[ 3 ]; n++ )
        {
            // stop when the sprite pool is nearly full
            free = GameSystem.eventCapacities[ layer ] - GameSystem.eventCounts[ layer ];

            if ( free < 10 )
            {
                return;
            }

            // Scatter is centred on the point. A debrisSpreadX of 16 gives x offsets −8..7.
            s = Sprite.spawn( ( short ) 42, xPosition + ( Math.abs( random.nextInt() ) % debrisSpreadX - ( debrisSpreadX >> 1 ) ), yPosition + ( Math.abs( random.nextInt() ) % debrisSpreadY - ( debrisSpreadY >> 1 ) ), layer, ( short ) 3, p.serial );
            s.setResourceValues( 0, ( short ) 136, ( short ) ( n << 1 ), ( short ) 0, ( short ) 0, ( short ) 0, ( short ) 0 );
        }
    }


  public static int BASE_HEIGHT;
  
  private static int dropCutoff7;
  
  private static int dropCutoff8;
  
  /**
   * Spawns nine type-49 sprites 40 degrees apart on a circle of radius params[1] around s, each
   * told its index.
   */
  public static final void spawnRing(Sprite s, int[] params) {
    int iStep = GameSystem.fixedDivide(GameSystem.intToFixed(360), GameSystem.intToFixed(9));
    int iAngle = 0;
    int iRadius = GameSystem.intToFixed(params[1]);
    for (int iNum = 0; iNum < 9; iNum++) {
      int iDeg = GameSystem.fixedToInt(iAngle);
      int dX = GameSystem.fixedMultiply(GameSystem.sinFixed(iDeg), iRadius);
      int dY = GameSystem.fixedMultiply(-GameSystem.cosFixed(iDeg), iRadius);
      Sprite newSlave = Sprite.spawn((short)49, GameSystem.fixedToInt(s.posX + dX), GameSystem.fixedToInt(s.posY + dY), Resources.layerIds[5], (short)3, s.serial);
      newSlave.setResourceValues(0, (short)142, (short)iNum, (short)0, (short)0, (short)0, (short)0);
      iAngle += iStep;
    } 
  }
  
  /**
   * Spawns one enemy per enabled call from a random view edge until times are out. A call with
   * state 0 starts a new wave, and a disabled call lowers the count by one.
   */
  public static final void fireVolley(boolean enabled, int state, int volleyKind, int times) {
    if (enabled && state == 0)
      volleyCount = 0; 
    if (enabled) {
      if (volleyCount < times) {
        int iEdge = Math.abs(random.nextInt() % 4);
        int iPosX = 0;
        int iPosY = 0;
        int iViewX = GameSystem.fixedToInt(TileMap.cameraX[TileMap.cameraIndex]);
        int iViewY = GameSystem.fixedToInt(TileMap.cameraY[TileMap.cameraIndex]);
        // The base angle is 0..179 and each edge adds an offset, so the heading always points into
        // the view. From the top it is 90..269, centred on 180, straight down.
        int iAng = Math.abs(random.nextInt()) % 180;
        int iMargin = 0;
        int iKind = 0;
        int iAnim = 0;
        int iWay = 0;
        switch (volleyKind) {
          case 0:
            iMargin = 12;
            iKind = 66;
            iAnim = 162;
            break;
          case 1:
            iMargin = 20;
            iKind = 69;
            iAnim = 192;
            iWay = Math.abs(random.nextInt() % 5);
            break;
        } 
        // enter from a random edge of the 128x128 view
        switch (iEdge) {
          case 0:
            iPosY = iViewY - iMargin;
            iPosX = iViewX + Math.abs(random.nextInt() % 128);
            iAng += 90;
            break;
          case 1:
            iPosY = iViewY + 128 + iMargin;
            iPosX = iViewX + Math.abs(random.nextInt() % 128);
            iAng += 270;
            break;
          case 2:
            iPosX = iViewX - iMargin;
            iPosY = iViewY + Math.abs(random.nextInt() % 128);
            break;
          case 3:
            iPosX = iViewX + 128 + iMargin;
            iPosY = iViewY + Math.abs(random.nextInt() % 128);
            iAng += 180;
            break;
        } 
        iAng %= 360;
        int iSpeed;
        // Level 19 enemies move faster than the rest.
        switch (levelIndex) {
          case 19:
            iSpeed = GameSystem.scaleDecimal(15, 1);
            break;
          default:
            iSpeed = GameSystem.scaleDecimal(5, 1);
            break;
        } 
        (Sprite.spawn((short)iKind, iPosX, iPosY, Resources.layerIds[4], (short)3, (short)-1))
          .setResourceValues(0, (short)iAnim, (short)iAng, (short)iSpeed, (short)iWay, (short)0, (short)0);
        volleyCount++;
      } 
    } else {
      volleyCount--;
    } 
  }
  
  /**
   * Breaks up a destroyed sprite: debris by size, 1 to 3 type-69 sprites for the two largest
   * sizes, then a drop roll.
   */
  public static final void emitSparks(Sprite s, int size) {
    burstParticles(s, size);
    switch (size) {
      case 0:
      case 1:
        int iCount = Math.abs(random.nextInt()) % 3 + 1;
        for (int iNum = 0; iNum < iCount; iNum++) {
          int iAng = Math.abs(random.nextInt()) % 360;
          int iSpeed = GameSystem.scaleDecimal(7, 1);
          Sprite newSlave = Sprite.spawn((short)69, GameSystem.fixedToInt(s.posX), GameSystem.fixedToInt(s.posY), Resources.layerIds[4], (short)3, s.serial);
          int iWay = Math.abs(random.nextInt()) % 2 + 3;
          newSlave.setResourceValues(0, (short)192, (short)iAng, (short)iSpeed, (short)iWay, (short)1, (short)0);
        } 
        break;
    } 
    rollDrop(s.posX, s.posY);
  }
  
  /**
   * After this, rollDrop yields nothing until rollDropTable runs again.
   */
  public static final void stopDrops() {
    dropsEnabled = false;
  }
  
  public static final void rollDropTable(int source) {
    int iSum = 0;
    // The nine weights are read in this order, so the first short read sets dropCutoff0 and the
    // last sets dropCutoff8.
    short iWeight0 = GameSystem.readShort(source);
    short iWeight1 = GameSystem.readShort(source);
    short iWeight2 = GameSystem.readShort(source);
    short iWeight3 = GameSystem.readShort(source);
    short iWeight4 = GameSystem.readShort(source);
    short iWeight5 = GameSystem.readShort(source);
    short iWeight6 = GameSystem.readShort(source);
    short iWeight7 = GameSystem.readShort(source);
    short iWeight8 = GameSystem.readShort(source);
    dropsEnabled = true;
    // cutoffs are running totals out of 1000; a zero weight disables the entry
    if (iWeight0 > 0) {
      // Weights 100, 0, 50 give cutoffs 100, 0, 150. rollDrop tests them in order, so a roll of
      // 120 skips the zeroed entry and matches the third.
      dropCutoff0 = iSum += iWeight0;
    } else {
      dropCutoff0 = 0;
    } 
    if (iWeight1 > 0) {
      dropCutoff1 = iSum += iWeight1;
    } else {
      dropCutoff1 = 0;
    } 
    if (iWeight2 > 0) {
      dropCutoff2 = iSum += iWeight2;
    } else {
      dropCutoff2 = 0;
    } 
    if (iWeight3 > 0) {
      dropCutoff3 = iSum += iWeight3;
    } else {
      dropCutoff3 = 0;
    } 
    if (iWeight4 > 0) {
      dropCutoff4 = iSum += iWeight4;
    } else {
      dropCutoff4 = 0;
    } 
    if (iWeight5 > 0) {
      dropCutoff5 = iSum += iWeight5;
    } else {
      dropCutoff5 = 0;
    } 
    if (iWeight6 > 0) {
      dropCutoff6 = iSum += iWeight6;
    } else {
      dropCutoff6 = 0;
    } 
    if (iWeight7 > 0) {
      dropCutoff7 = iSum += iWeight7;
    } else {
      dropCutoff7 = 0;
    } 
    if (iWeight8 > 0) {
      dropCutoff8 = iSum + iWeight8;
    } else {
      dropCutoff8 = 0;
    } 
  }
  
  /**
   * Rolls 0..999 against the cutoffs and spawns the first matching pickup, if any.
   */
  public static final void rollDrop(int iPosX, int iPosY) {
    int iPackId = -1;
    int iKey = 3;
    int iVal = 0;
    if (!dropsEnabled)
      return; 
    int iRoll = Math.abs(random.nextInt() % 1000);
    if (iRoll < dropCutoff0) {
      iPackId = 107;
      // Each value is the stateFlags bit of a pickup processPickups handles, for example 8192 for
      // bomb A charges and 2 for the energy boost.
      iVal = 8192;
    } else if (iRoll < dropCutoff1) {
      iPackId = 102;
      iVal = 2;
    } else if (iRoll < dropCutoff2) {
      iPackId = 103;
      iVal = 8;
    } else if (iRoll < dropCutoff3) {
      iPackId = 104;
      iVal = 16;
    } else if (iRoll < dropCutoff4) {
      iPackId = 105;
      iVal = 32;
    } else if (iRoll < dropCutoff5) {
      iPackId = 106;
      iVal = 64;
    } else if (iRoll < dropCutoff6) {
      iPackId = 108;
      iVal = 8388608;
    } else if (iRoll < dropCutoff7) {
      iPackId = 109;
      iVal = 4194304;
      iKey = 1;
    } else if (iRoll < dropCutoff8) {
      iPackId = 110;
      iVal = 16777216;
    } 
    if (iPackId != -1)
      spawnDrop(iPosX, iPosY, (short)iPackId, (short)iKey, iVal); 
  }
  
  public static final void spawnDrop(int iPosX, int iPosY, short iPackId, short iKey, int iVal) {
    Sprite popup = Sprite.spawn((short)101, GameSystem.fixedToInt(iPosX), GameSystem.fixedToInt(iPosY), Resources.layerIds[4], (short)3, (short)-1);
    // index of the highest set bit of iVal
    short iBitIndex = -1;
    while (iVal != 0) {
      iVal >>= 1;
      iBitIndex++;
    } 
    // The pickup's bit index is stored, so 8192 gives 13 and 2 gives 1.
    popup.setResourceValues(0, (short)206, (short)1, (short)0, iPackId, iKey, iBitIndex);
  }
  
  public static final void blinkSprite(Sprite s, short timeLeft) {
    // Blinks only in the last 80 ticks, hidden for 6 of every 14 frames.
    if (timeLeft > 80)
      return; 
    if (frameTick % 14 > 7) {
      s.flags |= 0x20;
    } else {
      s.flags &= 0xFFFFFFDF;
    } 
  }
  
  /**
   * Spawns debris around a sprite: 6 pieces within ±15 px for sizes 0 and 1, 4 within ±10 for size
   * 2, 2 within ±5 otherwise.
   */
  public static final void burstParticles(Sprite s, int size) {
    int iCount;
    int iSpread;
    int iCurX = GameSystem.fixedToInt(s.posX);
    int iCurY = GameSystem.fixedToInt(s.posY);
    switch (size) {
      case 0:
      case 1:
        iCount = 6;
        iSpread = 30;
        break;
      case 2:
        iCount = 4;
        iSpread = 20;
        break;
      default:
        iCount = 2;
        iSpread = 10;
        break;
    } 
    for (int iCol = 0; iCol < iCount; iCol++) {
      // Offsets fall in -spread/2 .. spread/2 - 1, e.g. -15..14 for the largest size.
      Sprite newSlave = Sprite.spawn((short)42, iCurX + (Math.abs(random.nextInt()) % iSpread - (iSpread >> 1)), iCurY + (Math.abs(random.nextInt()) % iSpread - (iSpread >> 1)), Resources.layerIds[5], (short)3, s.serial);
      newSlave.setResourceValues(0, (short)136, (short)(iCol << 1), (short)0, (short)0, (short)0, (short)0);
    } 
  }
  
  public static final void updateTargets(int mode, int id) {
    // Mode 0 marks every candidate alive and re-arms. Mode 1 runs the pick timer each frame. Mode
    // 2 reports the candidate with id destroyed.
    if (mode == 0) {
      candidateAlive = new boolean[candidateIds.length];
      for (int iIdx = 0; iIdx < candidateIds.length; iIdx++)
        candidateAlive[iIdx] = true; 
      targetPickStage = 0;
      chosenId = -1;
    } 
    if (mode == 1)
      switch (targetPickStage) {
        case 0:
          int maxTicks = GameSystem.fixedToInt(GameSystem.fixedDivide(maxTargetDelay, frameScale));
          int minTicks = GameSystem.fixedToInt(GameSystem.fixedDivide(minTargetDelay, frameScale));
          // maxTicks must differ from minTicks or the remainder is taken by zero and throws. When
          // maxTicks is larger, the countdown lands in minTicks..maxTicks-1.
          targetPickTimer = Math.abs(random.nextInt() % (maxTicks - minTicks)) + minTicks;
          targetPickStage = 1;
          hasCompass = false;
          compassVisible = false;
          break;
        case 1:
          targetPickTimer--;
          if (targetPickTimer == 0) {
            int iEnemyCount = 0;
            for (int iIdx = 0; iIdx < candidateAlive.length; iIdx++) {
              if (candidateAlive[iIdx])
                iEnemyCount++; 
            } 
            if (iEnemyCount > 0) {
              // pick a random remaining candidate
              int iRand = Math.abs(random.nextInt() % iEnemyCount) + 1;
              int iSlot = 0;
              while (iRand > 0) {
                if (candidateAlive[iSlot] == true)
                  iRand--; 
                iSlot++;
              } 
              iSlot--;
              chosenId = candidateIds[iSlot];
              Sprite chosen = Sprite.findByTag((short)chosenId);
              // The chosen sprite's resource gets byte 10 in slot 0 and three quarters of its
              // distance from the player in short slot 1.
              Resources.setByteParam(chosen.resourceHandles[0], 0, (byte)10);
              int iDistH = Math.abs(player.posX - chosen.posX);
              int iDistV = Math.abs(player.posY - chosen.posY);
              int iAng = GameSystem.atan2Degrees(iDistH, iDistV);
              int iSin = GameSystem.sinFixed(iAng);
              int iOffset = 0;
              // Distance is the horizontal gap divided by sin of the bearing, or the vertical gap
              // from 175 degrees on.
              if (iAng < 175) {
                iOffset = GameSystem.fixedToInt(GameSystem.fixedDivide(iDistH, iSin));
              } else {
                iOffset = GameSystem.fixedToInt(iDistV);
              } 
              Resources.setShortParam(chosen.resourceHandles[0], 1, (short)((iOffset >> 2) * 3));
              targetX = chosen.posX;
              targetY = chosen.posY;
              hasCompass = true;
              compassVisible = true;
              targetPickStage = 2;
              break;
            } 
            // With no candidates left the stage waits idleDelay frames and then sets 0x100, ending
            // the level.
            targetPickStage = 3;
            targetPickTimer = GameSystem.fixedToInt(GameSystem.fixedDivide(idleDelay, frameScale));
          } 
          break;
        case 3:
          if (targetPickTimer == 0) {
            stateFlags |= 0x100;
            break;
          } 
          targetPickTimer--;
          break;
      }  
    if (mode == 2) {
      boolean found = false;
      int iIdx = 0;
      // The continue re-tests !found, so the loop ends at the first match. An unknown id changes
      // nothing.
      while (!found && iIdx < candidateIds.length) {
        if (candidateIds[iIdx] == id) {
          candidateAlive[iIdx] = false;
          // Destroying the chosen candidate re-arms the pick for another one.
          if (id == chosenId)
            targetPickStage = 0; 
          found = true;
          continue;
        } 
        iIdx++;
      } 
    } 
  }
  
  public static final void updateStage(int mode) {
    // milliseconds left on the level clock
    int remainder = (int)(timeLimit - (System.currentTimeMillis() - startTime - pauseElapsed - pausedDuration));
    // Mode 0 starts a 120-second round with three attempts and spawners 2 to 9 off.
    if (mode == 0) {
      livesLeft = 3;
      altStage = 0;
      timeLimit = 120000L;
      for (int i = 2; i <= 9; i++) {
        TileMap.spawnFlags[0][i] = 0;
        TileMap.spawnCounters[0][i] = 0;
      } 
    } 
    if (mode == 1)
      switch (altStage) {
        case 0:
          // Under 20 seconds left, a play-holding popup appears and spawners 2 to 9 switch on.
          if (remainder < 20000) {
            setFlag();
            queuePopup(89, 1);
            altStage = 1;
            for (int i = 2; i <= 9; i++)
              TileMap.spawnFlags[0][i] = 1; 
          } 
          break;
        case 1:
          // Within sqrt(300), about 17 px, of marker 2 or 3 counts as reaching it. Play then
          // freezes (0x10000 | 0x40000), sprites aim at point 0, 0, and the spawners stop.
          TileMap.locateMarker(2);
          int dx = TileMap.markerX - GameSystem.fixedToInt(player.posX);
          int dy = TileMap.markerY - GameSystem.fixedToInt(player.posY);
          int d1 = dx * dx + dy * dy;
          TileMap.locateMarker(3);
          dx = TileMap.markerX - GameSystem.fixedToInt(player.posX);
          dy = TileMap.markerY - GameSystem.fixedToInt(player.posY);
          int d2 = dx * dx + dy * dy;
          if (d1 < 300 || d2 < 300) {
            queuePopup(90, 0);
            phaseDeadline = System.currentTimeMillis() + 2000L;
            paused = true;
            stateFlags |= 327680;
            altStage = 2;
            setTargetSource((byte)2, (short)0, 0, 0);
            for (int i = 2; i <= 9; i++) {
              TileMap.spawnFlags[0][i] = 0;
              TileMap.spawnCounters[0][i] = 0;
            } 
          } else if (remainder <= 0) {
            queuePopup(90, 0);
            phaseDeadline = System.currentTimeMillis() + 2000L;
            altStage = 8;
            for (int i = 2; i <= 9; i++) {
              TileMap.spawnFlags[0][i] = 0;
              TileMap.spawnCounters[0][i] = 0;
            } 
          } 
          break;
        case 2:
          if (System.currentTimeMillis() > phaseDeadline) {
            // Each scene change starts the fog, waits until it fully covers (isFogOn), and only
            // then changes things underneath.
            startTransition();
            altStage = 3;
          } 
          break;
        case 3:
          if (isFogOn) {
            // Under cover, layer 4 is shown, input stops, four enemy types are removed and tile
            // values 40 to 52 are hidden.
            TileMap.showLayer((byte)4, (byte)1);
            TileMap.inputEnabled = false;
            altStage = 4;
            phaseDeadline = System.currentTimeMillis() + 4000L;
            hasCountdown = false;
            Sprite.removeType((short)27);
            Sprite.removeType((short)9);
            Sprite.removeType((short)13);
            Sprite.removeType((short)40);
            for (int i = 40; i <= 52; i++)
              TileMap.hideTileValue(i); 
          } 
          break;
        case 4:
          if (System.currentTimeMillis() > phaseDeadline) {
            startTransition();
            altStage = 5;
          } 
          break;
        case 5:
          if (isFogOn) {
            TileMap.hideLayer((byte)4, (byte)1);
            TileMap.inputEnabled = true;
            paused = false;
            // Uncovering uses up an attempt. With attempts left the tiles return and play resumes;
            // otherwise the stage ends at phase 12.
            livesLeft--;
            setTargetSource((byte)1, (short)1, 0, 0);
            // 0xFFFAFFFF clears 0x50000, unfreezing the player.
            stateFlags &= 0xFFFAFFFF;
            if (livesLeft > 0) {
              for (int i = 40; i <= 52; i++)
                TileMap.showTileValue(i); 
              altStage = 6;
            } else {
              altStage = 12;
            } 
          } 
          break;
        case 6:
          // transitionActive clears only when paintTransition has faded back to zero, so the clock
          // restarts after the screen is clear.
          if (!transitionActive) {
            queuePopup(91, 1);
            altStage = 7;
            phaseDeadline = System.currentTimeMillis() + 3000L;
            timeLimit = 120000L;
            startTime = System.currentTimeMillis();
            pausedDuration = 0L;
            hasCountdown = true;
            // Keeps lastHealth from equalling 600 after the refill when hp was already 600.
            if (player.health == 600 && lastHealth == 600)
              lastHealth = 599; 
            player.health = 600;
          } 
          break;
        case 7:
          if (System.currentTimeMillis() > phaseDeadline) {
            // Back to phase 0 for another round.
            queuePopup(92, 1);
            altStage = 0;
          } 
          break;
        case 8:
          if (System.currentTimeMillis() > phaseDeadline) {
            startTransition();
            altStage = 9;
          } 
          break;
        case 9:
          if (isFogOn) {
            TileMap.showLayer((byte)4, (byte)1);
            TileMap.inputEnabled = false;
            altStage = 10;
            phaseDeadline = System.currentTimeMillis() + 3000L;
            hasCountdown = false;
            // State bit 0x20000 hides the sprites updateFlagState manages.
            stateFlags |= 0x20000;
          } 
          break;
        case 10:
          if (System.currentTimeMillis() > phaseDeadline) {
            queuePopup(93, 0);
            phaseDeadline = System.currentTimeMillis() + 4000L;
            altStage = 11;
          } 
          break;
        case 11:
          // Screen 12 runs restartLevel.
          if (System.currentTimeMillis() > phaseDeadline)
            setScreen(12, -1, true); 
          break;
        case 12:
          if (!transitionActive) {
            queuePopup(94, 0);
            altStage = 13;
            phaseDeadline = System.currentTimeMillis() + 5000L;
          } 
          break;
        case 13:
          // After the final round, the result screen.
          if (System.currentTimeMillis() > phaseDeadline)
            setScreen(9, 9, false); 
          break;
      }  
  }
  
  /**
   * Bonus-level spawner: drops type-69 sprites from above the view at an interval that shortens as
   * the clock runs down, and ends the level on time-out unless the barrier was broken.
   */
  public static final void updateBonusShots(int mode) {
    int remainder = (int)(timeLimit - (System.currentTimeMillis() - startTime - pauseElapsed - pausedDuration));
    // 60 and 30 frames at frameScale 1.0.
    int startInterval = GameSystem.fixedDivide(GameSystem.intToFixed(60), frameScale);
    int endInterval = GameSystem.fixedDivide(GameSystem.intToFixed(30), frameScale);
    if (mode == 0) {
      burstInterval = GameSystem.fixedToInt(startInterval);
      barrierStage = 0;
      lastHitTick = frameTick;
      lastMinuteDropGiven = false;
      barrierShown = 800;
      lastBarrierHealth = 800;
      barrierHealth = 800;
      barrierStart = 800;
    } 
    // Every burstInterval frames while more than 8 seconds remain, one sprite appears 20 px above
    // the view at a random x, heading 130 to 229 degrees.
    if (frameTick % burstInterval == 0 && remainder > 8000) {
      int viewX = GameSystem.fixedToInt(TileMap.cameraX[TileMap.cameraIndex]);
      int viewY = GameSystem.fixedToInt(TileMap.cameraY[TileMap.cameraIndex]);
      int iAng = Math.abs(random.nextInt()) % 100 + 130;
      int iUnit = GameSystem.scaleDecimal(12, 1);
      int dX = GameSystem.fixedMultiply(GameSystem.sinFixed(iAng), iUnit);
      int dY = -GameSystem.fixedMultiply(GameSystem.cosFixed(iAng), iUnit);
      Sprite newSlave = Sprite.spawn((short)69, viewX + Math.abs(random.nextInt() % 128), viewY - 20, Resources.layerIds[4], (short)3, (short)-1);
      int iWay = Math.abs(random.nextInt()) % 5;
      newSlave.setResourceValues(0, (short)173, (short)iWay, (short)dX, (short)dY, (short)0, (short)0);
      // interval shrinks from startInterval towards endInterval as the clock runs down
      int remainderFraction = GameSystem.fixedDivide(GameSystem.intToFixed(remainder), GameSystem.intToFixed(120000));
      burstInterval = GameSystem.fixedToInt(GameSystem.fixedMultiply(startInterval - endInterval, remainderFraction) + endInterval);
    } 
    // Time-out without a broken barrier (0x8000) ends the level with 0x100.
    if (remainder <= 0 && 
      (stateFlags & 0x8000) == 0)
      stateFlags |= 0x100; 
  }
  
  /**
   * Mode 0: a sprite that got past the view bottom damages the barrier. Mode 1: a destroyed sprite
   * breaks up and may drop a pickup.
   */
  public static final void handleBarrierHit(Sprite s, int mode, int size) {
    if (mode == 0) {
      int viewBottom = GameSystem.fixedToInt(TileMap.cameraY[TileMap.cameraIndex]) + 128;
      // Damage is applied at most once per 20 frames and shakes the screen.
      if (GameSystem.fixedToInt(s.posY) > viewBottom && frameTick - lastHitTick > 20) {
        GameView.shakeAmount = 30;
        lastHitTick = frameTick;
        switch (size) {
          case 0:
            barrierHealth -= 150;
            break;
          case 1:
            barrierHealth -= 100;
            break;
          case 2:
            barrierHealth -= 75;
            break;
          case 3:
          case 4:
            barrierHealth -= 50;
            break;
        } 
        if (barrierHealth < 0)
          barrierHealth = 0; 
        // levelTimer 1 shows popup 46 once.
        if (levelTimer == 1) {
          queuePopup(46, 1);
          levelTimer = 0;
        } 
        // Warnings at half and quarter of barrierStart: popup 105 below half unless already under
        // a quarter, 106 below a quarter unless at 0. From 800, they fall under 400 and under 200.
        if (barrierStage == 0 && barrierHealth < barrierStart >> 1) {
          if (barrierHealth >= barrierStart >> 2)
            queuePopup(105, 2); 
          barrierStage = 1;
        } 
        if (barrierStage == 1 && barrierHealth < barrierStart >> 2) {
          if (barrierHealth >= 1)
            queuePopup(106, 2); 
          barrierStage = 2;
        } 
        if (barrierHealth == 0)
          stateFlags |= 0x8000; 
      } 
      // The sprite always gets flag 2 in mode 0, whether or not it caused damage.
      s.flags |= 0x2;
    } else if (mode == 1) {
      burstParticles(s, size);
      int remainder = (int)(timeLimit - (System.currentTimeMillis() - startTime - pauseElapsed - pausedDuration));
      // Under 60 seconds left, the first destroyed sprite drops a gun pickup (bit 32) instead of a
      // random roll.
      if (remainder < 60000 && !lastMinuteDropGiven) {
        spawnDrop(s.posX, s.posY, (short)105, (short)3, 32);
        lastMinuteDropGiven = true;
      } else {
        rollDrop(s.posX, s.posY);
      } 
      if (size == 0 || size == 1) {
        int iCount = Math.abs(random.nextInt()) % 3 + 1;
        for (int iNum = 0; iNum < iCount; iNum++) {
          int iAng = Math.abs(random.nextInt()) % 100 + 130;
          int iUnit = GameSystem.scaleDecimal(12, 1);
          int dX = GameSystem.fixedMultiply(GameSystem.sinFixed(iAng), iUnit);
          int dY = -GameSystem.fixedMultiply(GameSystem.cosFixed(iAng), iUnit);
          Sprite newSlave = Sprite.spawn((short)69, GameSystem.fixedToInt(s.posX), GameSystem.fixedToInt(s.posY), Resources.layerIds[4], (short)3, s.serial);
          int iWay = Math.abs(random.nextInt()) % 2 + 3;
          newSlave.setResourceValues(0, (short)173, (short)iWay, (short)dX, (short)dY, (short)0, (short)0);
        } 
      } 
    } 
  }
  
  /**
   * Targets the last of tags 9 to 16 that has flag 4, since every match overwrites the previous
   * one. With none, it targets tag 1.
   */
  public static final void dismissFlagged(int unused) {
    Sprite popup = null;
    boolean found = false;
    short i = 9;
    while (i <= 16) {
      popup = Sprite.findByTag(i);
      if (popup != null && (popup.flags & 0x4) != 0) {
        setTargetSource((byte)1, i, 0, 0);
        found = true;
      } 
      i++;
    } 
    if (!found)
      setTargetSource((byte)1, (short)1, 0, 0); 
  }
  
  /**
   * Mode 1 gives one bomb B charge. Mode 2 shortens mineCooldownBase by 5 percent per call, so 40
   * becomes 38.
   */
  public static final void applySpeedMod(int mode) {
    switch (mode) {
      case 0:
        return;
      case 1:
        bombCountB = 1;
        return;
      case 2:
        mineCooldownBase *= 95;
        mineCooldownBase /= 100;
        break;
    } 
  }
  
  /**
   * Points the compass at tag 29 while it exists with a nonzero mode; otherwise hides it.
   */
  public static final void updateTargetFocus() {
    Sprite target = Sprite.findByTag((short)29);
    if (target != null && target.mode != 0) {
      targetX = target.posX;
      targetY = target.posY;
      hasCompass = true;
      compassVisible = true;
    } else {
      hasCompass = false;
      compassVisible = false;
    } 
  }
  
  /**
   * Stops spawners 2 to 9 and clears their counters.
   */
  public static final void resetSpawnCounters() {
    for (int i = 2; i <= 9; i++) {
      TileMap.spawnFlags[0][i] = 0;
      TileMap.spawnCounters[0][i] = 0;
    } 
  }
  
  /**
   * Starts the fog: paintTransition grows the discs to 100, sets isFogOn, then shrinks them and
   * clears transitionActive.
   */
  public static final void startTransition() {
    fogLevel = 0;
    isFogOn = false;
    transitionActive = true;
  }
  
  public static final void paintTransition(Graphics g) {
    if (transitionActive) {
      int discHalfW = 0;
      int discHalfH = 0;
      int discW = 0;
      int discH = 0;
      // fogLevel is a percentage moved by 10 * frameScale per frame. The sizes below use the value
      // from before this frame's step.
      int step = GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(10), frameScale));
      int halfW = 96 * fogLevel / 100;
      int halfH = 96 * fogLevel / 100;
      int fullW = 192 * fogLevel / 100;
      int fullH = 192 * fogLevel / 100;
      if (isFogOn) {
        fogLevel -= step;
        if (fogLevel <= 0) {
          transitionActive = false;
          return;
        } 
      } else {
        fogLevel += step;
        if (fogLevel >= 100) {
          fogLevel = 100;
          isFogOn = true;
        } 
      } 
      GameView.resetClip(g);
      // concentric discs, lighter towards the centre
      int i = 5;
      while (i >= 1) {
        // Five discs from the largest and darkest (shade 204) to the smallest and lightest (255).
        // At fogLevel 100 the outer one is 192 px, wider than the screen.
        int shade = 192 + 63 * (6 - i) / 5;
        g.setColor(shade, shade, shade);
        discHalfW = halfW * i / 5;
        discHalfH = halfH * i / 5;
        discW = fullW * i / 5;
        discH = fullH * i / 5;
        g.fillArc(64 - discHalfW, 64 - discHalfH, discW, discH, 0, 360);
        i--;
      } 
    } 
  }


    public static int spareCounter;

    public static boolean levelFlag; 

    public static boolean hasCompassTarget; 

    /**
     * Eases the sprite toward targetX/targetY and picks a new point on a circle of the given radius
     * around home once it is close. pathSegments must not be zero, because it is a divisor.
     */
    public static final void wander(Sprite sprite,int moveFlag, int pathSegments, int radius)
    {
        int nearX, nearY;
        int dx, dy=0;
       
        // moveFlag 0 makes the current position both home and destination, so the next call at
        // once picks a point around home.
        if(moveFlag == 0){
            sprite.targetX = sprite.baseX = sprite.posX;
            sprite.targetY = sprite.baseY = sprite.posY;
        }
        dx = sprite.targetX - sprite.posX;
        // Moves 1/pathSegments of the remaining gap each call, slowing as it nears the point.
        sprite.posX += (dx/pathSegments);
        dy = sprite.targetY - sprite.posY;
        sprite.posY += (dy/pathSegments);
       
        // Thresholds in fixed-point units on each axis.
        nearX = 0x1400;
        nearY = 0x1400;

        // close enough to the current destination: pick a new random point around home
        if(Math.abs(dx) < nearX && Math.abs(dy) < nearY) {
            int angle;
            angle = Math.abs(random.nextInt());
            angle = angle%360;
            sprite.targetX = sprite.baseX + GameSystem.sinFixed(angle)*radius;
            sprite.targetY = sprite.baseY - GameSystem.cosFixed(angle)*radius;
        }
    }
    
    /**
     * Draws a pulsing double ellipse scaled to energyBoostLevel percent and steps its shade by 10 per call.
     */
    public static final void drawPulseRing(Graphics g,int poX,int poY, byte sizeIndex)
    {
        // Free flight reads sizes from ringSizes; other schemes use a fixed 13 × 18 ring.
        int width;
        int    height;
        int    arcWidth;
        int    arcHeight;
        switch(GameLevel.pendingType) {
            case 1:
            // sizeIndex selects a width/height pair, so ringSizes needs at least 2*sizeIndex+2
            // entries.
            width   = ringSizes[sizeIndex<<1];
            height  = ringSizes[(sizeIndex<<1)+1];
            arcWidth  = 40;
            break;
            default:
            width   = 13;
            height  = 18;
            arcWidth  = 26;
            break;
        }
        
         // energyBoostLevel acts as a percentage, so at 50 the default width of 13 becomes 6 under integer
         // division.
         width   = (width*(energyBoostLevel))/100;
         height  = (height*(energyBoostLevel))/100;
         arcWidth  = (arcWidth*(energyBoostLevel))/100;
         arcHeight  = (40*(energyBoostLevel))/100;

         GameView.resetClip(g);
         // The color runs from (128, 128, 255) to white and back.
         g.setColor(ringShade,ringShade, 0xff);
         g.drawArc(poX-width,poY-height,arcWidth,arcHeight,0,360);
         g.drawArc(poX-(width-1),poY-(height-1),arcWidth-2,arcHeight-2,0,360);
         
         if (ringBrightening){
            ringShade+=10;
               
            if (ringShade > 0xff)
               {
                  ringShade = 0xff;
                  ringBrightening=false;
                  return;
               }
         }
         else {      
            ringShade -= 10;

            if (ringShade < 0x80)
               {
                  ringShade = 0x80;
                  ringBrightening=true;
               }
         }

    }

    /**
     * Starts the fade circles from 0. Sprite flag 0x200 stays set until drawFadeCircles has faded
     * them back out.
     */
    public static final void hideEntity(Sprite sprite)
    {
      circleFadePeaked= false;
      circleFadeLevel = 0;
      sprite.flags |= 0x00000200;
    }

    public static final void drawFadeCircles(Graphics g,Sprite sprite ,int poX, int poY)
    {
        int outerWidth, outerHeight, shade, halfWidth, halfHeight;
        // The per-frame fade step is 10 scaled by frameScale, so the fade speed follows that bias.
        int step = GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(10),GameLevel.frameScale));

        int width_stepSize=30;
        int height_starSize=20;
        int height_stepSize=40;

        int w=6,z=5;
        int r=192;
        // The offsets are half the drawn sizes, so every ellipse stays centred on poX,poY. At
        // circleFadeLevel 100 the outer one is 100 by 40 with offsets 50 and 20.
        halfWidth = (width_stepSize*circleFadeLevel)/60;
        halfHeight = (height_starSize*circleFadeLevel)/100;

        outerWidth = (60*circleFadeLevel)/60;
        outerHeight = (height_stepSize*circleFadeLevel)/100;

        if (circleFadePeaked){ 
            circleFadeLevel -= step;

            if (circleFadeLevel <= 0)
            {
                // Clears 0x200 once faded out, ending the hide.
                sprite.flags &= ~0x00000200;
                return;
            }
        }
        else {
            circleFadeLevel += step;

            if (circleFadeLevel >= 100)
            {
                circleFadeLevel = 100;
                circleFadePeaked= true;
            }
        }

        GameView.resetClip(g);

        // Same five-disc shading as paintTransition: the outer disc 204, the inner 255.
        for (int i=z;i>0;--i)
            {
                int x,y;
                shade = r+(63*(w-i))/z;
                g.setColor(shade,shade,shade);
                x=(halfWidth*i)/z;
                y=(halfHeight*i)/z;
                g.fillArc(poX - x  ,poY - y  , outerWidth*i/z
                        ,outerHeight*i/z
                        ,0,360);
            }


    }

    /**
     * Reuses baseX as the animation phase and baseY as its size. Phase 0 grows a three-pixel
     * crosshair, phase 1 a framed square with ticks, and any other phase draws nothing.
     */
    public static final void drawTargetMarker(Graphics g, Sprite sprite ,int poX, int poY)
    {
        GameView.resetClip(g);
        switch(sprite.baseX) {
        case 0:
            for(int i=-1;i<=1;i++) {
                if (i == 0) g.setColor(0xff,0,0);
                else g.setColor(0x0,0x0,0x0);
                g.drawLine(poX+i,poY - sprite.baseY,poX+i,poY + sprite.baseY);
                g.drawLine(poX - sprite.baseY,poY+i,poX + sprite.baseY,poY+i);
            }
           // Phase 0 grows 2 px per call. Past 10 it switches to phase 1, whose square grows 1 px
           // per call up to 7.
           sprite.baseY += 2;
            
            if (sprite.baseY > 10) {
                sprite.baseX = 1;
                sprite.baseY = 0;
                return;
            }
            break;
        case 1:
            g.setColor(0xff,0,0);
            g.drawRect(poX - sprite.baseY, poY - sprite.baseY,sprite.baseY<<1,sprite.baseY<<1);
            g.setColor(0x0,0x0,0x0);
            g.drawRect(poX - sprite.baseY - 1, poY - sprite.baseY - 1,(sprite.baseY<<1)+2,(sprite.baseY<<1)+2);
            for(int i=-1;i<=1;i++) {
                if (i == 0) g.setColor(0xff,0,0);
                else g.setColor(0x0,0x0,0x0);
                g.drawLine(poX+i, poY - 10 - sprite.baseY, poX+i, poY - sprite.baseY - 1);
                g.drawLine(poX+i, poY + sprite.baseY + 1, poX+i, poY + 10 + sprite.baseY);
                g.drawLine(poX - 10 - sprite.baseY, poY+i, poX - sprite.baseY - 1, poY+i);
                g.drawLine(poX + sprite.baseY + 1, poY+i, poX + 10 + sprite.baseY, poY+i);
            }
            sprite.baseY++;
            
            if (sprite.baseY > 7) {
                sprite.baseY = 7;
            }
            break;
        }
    }
    /**
     * Per-level setup before play: HUD features, targets, clocks and the levelTimer values the
     * checks and countdowns read.
     */
    public static final void setupLevel()
    {
        boolean arrowsRequired = false;

        // Everything is reset first, so a feature is on only for the levels that turn it on below.
        hasCompassTarget  = false;
        hasArrows  = false;
        hasCountdown  = false;
        hasCompass  = false;
        compassVisible = false;
        hasFleetBar  = false;
        transitionActive = false;
        GameLevel.paused = false;
        TileMap.mapMode = 0;
        switch(GameLevel.levelIndex) {
        	case 1:
                // levelTimer holds the count announceCountdown decrements, or a 0/1 marker for
                // objective levels.
                levelTimer = 90;
				break;
            case 2:
                allocateTargets(1);
                initTarget(levelTargetsA,(short)51,0);
                timeLimit = 120000;
                hasCompassTarget=true;
                hasArrows = true;
                hasCountdown = true;
                hasCompass = true;
                arrowsRequired = true;
                levelTimer = 0;
                bannerImage = GameSystem.loadImageWithPalette("supplies.png",0);
                break;
			case 4:
                initParticles();
                // level 4 continues with the setup shared with level 19
     		case 19:
                allocateTargets(1);
                arrowsRequired = true;
                initTarget(levelTargetsB,(short)53,0);
                if (levelIndex == 4){
                    timeLimit = 90000;
                    TileMap.mapMode = 16;
                } 
                else timeLimit = 120000;
                hasCompassTarget=true;
                hasArrows = true;
                hasCountdown = true;
                hasCompass = true;
                levelTimer = 0;
                bannerImage = GameSystem.loadImageWithPalette("civilianShipIcon.png",0);
                break;
            case 5:
            case 12:
                hasFleetBar = true;
                break;                    
            case 6:
                allocateTargets(2);
                arrowsRequired = true;
                initTarget(levelTargetsC,(short)51,0);
                initTarget(levelTargetsD,(short)64,1);                
                timeLimit = 180000;
                hasCompassTarget=true;
                hasArrows = true;
                hasCountdown = true;
                hasCompass = true;
                levelTimer = 0;
                bannerImage = GameSystem.loadImageWithPalette("supplies.png",0);
                break;
            case 7: 
                levelTimer = 1;
                arrowsRequired = true;
                break;
            case 9:
                hasCountdown = true;
                levelTimer = 17;
                timeLimit = 180000;
                break;
            case 10:
                levelTimer = 19;
                break;
            case 14:
                if (subLevel == 0) {
                    timeLimit = 180000;
                    hasCountdown = true;
                    levelTimer = 1;
                    arrowsRequired = true;
                }
                else {
                    hasFleetBar = true;
                }
                break;
            case 16:
                timeLimit = 120000;
                hasCountdown = true;
                levelTimer = 17;
                break;
            case 15:
                timeLimit = 180000;
                hasCountdown = true;
                levelTimer = 31;
                break;
     		case 18:
                initSparks();
                break;
     		case 20:
                hasFleetBar = true;
                levelTimer = 9;
                break;
            case 8:
                hasCountdown = true;
                levelTimer = 50;
                break;
     		case 11:
                timeLimit = 120000;
                levelTimer = 1;
                hasFleetBar = true;
                break;
     		case 13:
                initParticles();
                allocateTargets(1);
                initTarget(levelTargetsE,(short)75,0);
                timeLimit = 90000;
                hasCountdown = true;
                hasCompassTarget=true;
                hasCompass = true;
                arrowsRequired = true;
                hasArrows = true;
                bannerImage = GameSystem.loadImageWithPalette("npcViperIcon.png",0);
                TileMap.mapMode = 16;
                break;
     		case 17:
             	levelTimer = 40;
                break;
        }

        // HUD images are loaded only once and kept across levels until releaseLevelData.
        if (arrowsRequired && arrowsImage==null)
            {
                arrowsImage = GameSystem.loadImageWithPalette("arrows.png",0);
            }



        if (hasFleetBar && fleetBarImage==null)
            {
                fleetBarImage = GameSystem.loadImageWithPalette("fleetBar.png",0);
            }

        if (GameLevel.levelIndex==0) {
            GameLevel.titleText = GameSystem.textStrings[31];
        }
        else if (isBonusLevel(GameLevel.levelIndex)) {         
            GameLevel.titleText = GameSystem.textStrings[32] 
                + (GameLevel.levelIndex-20);
            // Bonus levels set 0x200000, which changes firing, attachment and the popup icon.
            stateFlags|= 0x00200000;
        }
        else {
            GameLevel.titleText=GameSystem.textStrings[30]+GameLevel.levelIndex;
        }

        // Shot counters reset so the caps in the fire routines start from zero.
        GameLevel.group2ShotCount = 0;

        GameLevel.group0ShotCount = 0;
        GameLevel.group1ShotCount   = 0;
        
    }
    /**
     * Builds the pause-box objective text: an intro, the level's goal, per-level progress counts,
     * and a status suffix.
     */
    public static final void buildObjectiveText()
    {
        boolean mainLevel=true;

        // The body is textStrings[207] plus objective [209 + level]. The second part of level 14
        // uses 232 and skips the main-level suffix.
        int textIndex = 209+GameLevel.levelIndex;


        if (GameLevel.levelIndex == 14 && subLevel==1){
            textIndex = 232;
            mainLevel=false;
        }

        GameLevel.bodyText=null;
        GameLevel.bodyText = GameSystem.textStrings[206+1]
            + GameSystem.textStrings[textIndex];


        switch(GameLevel.levelIndex) {
            case 9:
            case 15:
            case 16:
                {
                    // Levels 9, 15 and 16 replace the last character with the remaining count and
                    // textStrings[44].
                    GameLevel.bodyText = GameLevel.bodyText.substring(0,GameLevel.bodyText.length()-1);
                    GameLevel.bodyText = GameLevel.bodyText + "(" + GameLevel.levelTimer
                        + GameSystem.textStrings[44] + ")||";
                }
		break;
        }

        if (mainLevel) {
          	// Main levels append [208] and [233 + level], then drop the last character before the
          	// status suffix.
          	GameLevel.bodyText = GameLevel.bodyText + GameSystem.textStrings[208]
                + GameSystem.textStrings[233+GameLevel.levelIndex];
          	GameLevel.bodyText = GameLevel.bodyText.substring(0,GameLevel.bodyText.length()-1);

            switch(GameLevel.levelIndex) {
                case 2:
                case 3:
                case 4:
                case 5:
                case 9:
                case 10:
                case 15:
                case 16:
                case 19:
                        // 0x200 is the time-out flag set by the check timers, and it appends
                        // textStrings[45].
                        if ((GameLevel.stateFlags & 0x00000200) != 0)
                            GameLevel.bodyText = GameLevel.bodyText + GameSystem.textStrings[45];
			break;
                case 11:
                    if (GameLevel.levelTimer == 0) {
                        GameLevel.bodyText = GameLevel.bodyText + GameSystem.textStrings[45];
                    }
                        break;
                case 20:
                    if (GameLevel.levelTimer == 0) {
                        GameLevel.bodyText = GameLevel.bodyText + "(" + GameSystem.textStrings[258]
                            + ")";
                    }
                        break;
                case 14:
                    if (GameLevel.subLevel== 0
                        && ((GameLevel.stateFlags & 0x00000200) != 0))
                        GameLevel.bodyText = GameLevel.bodyText + GameSystem.textStrings[45];
                    break;
                // Level 6 shows how many group-1 targets are left.
                case 6:
                    {
                        GameLevel.bodyText = GameLevel.bodyText + "("
                            + (GameLevel.targetTotals[1]-GameLevel.targetHits[1])
                            + GameSystem.textStrings[44] + ")";
                    }
                        break;
                case 1:
                case 8:
                case 17:
                    {
                        if (GameLevel.levelTimer == 0) 
                            GameLevel.bodyText = GameLevel.bodyText + "("
                                + GameSystem.textStrings[258] + ")";
                        else
                            GameLevel.bodyText = GameLevel.bodyText + "(" + GameLevel.levelTimer
                            + GameSystem.textStrings[44] + ")";
                    }
                        break;
            }            
        } 
    }

     
    /**
     * Drops every per-level array and HUD image so the next level reloads what it needs.
     */
    public static final void releaseLevelData()
    {
        GameLevel.targetXs    = null;
        GameLevel.targetYs    = null;
        GameLevel.targetHit    = null;
        GameLevel.targetTotals    = null;
        GameLevel.targetHits    = null;
        GameLevel.targetRefs    = null;
        GameLevel.candidateAlive    = null;

        GameLevel.arrowsImage= null;
        GameLevel.fleetBarImage= null;
        GameLevel.bannerImage= null;
        GameLevel.freeSparks();
        GameLevel.freeParticles();
    }
    
    /**
     * Parallel per-group target arrays, one row per group from allocateTargets: targetXs and
     * targetYs hold fixed-point X and Y, targetHit marks entries hit, targetTotals is the entry
     * count, targetHits the hit count, targetTypes the sprite type and targetRefs the refs.
     */
    private static void allocateTargets(int entries)
    {
        // Allocates one row per group; initTarget fills each row.
        targetXs = new int[entries][];
        targetYs = new int[entries][];
        targetHit = new boolean[entries][];
        targetTotals = new int[entries];
        targetHits = new int[entries];
        targetRefs = new int[entries][];
        targetTypes = new short[entries];
    }
    private static void initTarget(int[] data, short type, int index)
    {
        // Each target's position is the pixel origin of the tile locateTile finds for its ref
        // value.
        int numElements=data.length ;
        
        targetTotals[index] = numElements;
        targetHits[index]  = 0;
        targetTypes[index]  = type;
        targetXs[index]  = new int[numElements];
        targetYs[index]  = new int[numElements];
        targetHit[index]  = new boolean[numElements];
        // targetRefs keeps the caller's array itself, not a copy.
        targetRefs[index]  = data;
        for(int i=0;i<numElements;i++) {
            TileMap.locateTile((byte)TileMap.mainLayer,data[i]);
            targetXs[index][i]  = GameSystem.intToFixed(TileMap.tileColumn*TileMap.tileWidth);
            targetYs[index][i]  = GameSystem.intToFixed(TileMap.tileRow*TileMap.tileHeight);
            targetHit[index][i]  = false;
        }
    }

    /**
     * Moves only the first entry in group groupIndex whose ref equals refNo. When nothing matches,
     * nothing changes.
     */
    private static void updateTarget(int refNo,int groupIndex,int x, int y)
    {
        for(int i=0;i<GameLevel.targetTotals[groupIndex];i++) {
            if (targetRefs[groupIndex][i] == refNo) {
                targetXs[groupIndex][i]=x;
                targetYs[groupIndex][i]=y;
                break;
            }
        }
    }

   
    public static final void markTargetHit(Sprite sprite,int refCode)
    {
        int     index;
        boolean typeFound=false;
          index=0;
       
        // This loop ends only on a match, so sprite.type must equal one of the group types.
        // Otherwise the index runs past targetTypes.
        for(int i=0;typeFound==false;i++) {
            if ((GameLevel.targetTypes[i]==sprite.type)) {
                index = i;
                typeFound=true;
                break;
            }
        }

        for(int i=0;i<GameLevel.targetTotals[index];i++) {
            if (targetRefs[index][i]==refCode) {
                targetHit[index][i]=true;
                // The hit count rises on every call that finds the ref, even if that entry was
                // already marked. checkCollectTimer and the other checks compare this count with
                // targetTotals.
                targetHits[index]+=1;
                // Type 51 targets are shifted by the tile map offset and get flag 0x40.
                if (sprite.type==51){
                	sprite.posX=sprite.posX-TileMap.offsetX;
                    sprite.posY=sprite.posY-TileMap.offsetY;
                    sprite.flags |=0x00000040;
                }
                break;
            }
        }

    }


    public static final void findNearestTarget()
    {
        int shortestDistance;
        int nearest;
        boolean found=false;

        // Only group 0 is searched, and hit entries are skipped. The compass hides once every
        // target is hit.
        if (!hasCompassTarget) return;
        if (GameLevel.player==null) {
            GameLevel.compassVisible=false;
            return;
        }

        shortestDistance = 9999999;
        nearest = -1;

        int playerX = GameSystem.fixedToInt(GameLevel.player.posX);
        int playerY = GameSystem.fixedToInt(GameLevel.player.posY);
        for(int i=0;i<targetTotals[0];i++) {
            int y;
            int x;
            x=GameSystem.fixedToInt(targetXs[0][i]);
            y=GameSystem.fixedToInt(targetYs[0][i]);
            
            // Squared pixel distance, enough to compare without a root.
            int distance = (playerX - x)*(playerX - x)+(playerY - y)*(playerY - y);
            if (distance < shortestDistance && !targetHit[0][i]) {
                shortestDistance = distance;
                nearest = i;
                found=true;
            }
        }
        if (found) {
            compassVisible=true;
            GameLevel.targetX = targetXs[0][nearest];
            GameLevel.targetY = targetYs[0][nearest];
        }
        else {
            compassVisible=false;
        }
    }


    public static final void jitterEntity(Sprite sprite)
    {
        int fraction = GameSystem.fixedMultiply(GameSystem.scaleDecimal(15,2),frameScale);
        // Moves each coordinate the fraction of the way toward the fixed-point position
        // 15,12.
        sprite.posX=GameSystem.fixedMultiply(GameSystem.intToFixed(15) - sprite.posX,fraction)+sprite.posX;
        sprite.posY=GameSystem.fixedMultiply(GameSystem.intToFixed(12) - sprite.posY,fraction)+sprite.posY;
    }
    public static final boolean isBonusLevel(int levelNo) 
    {
        return false;
    }
    /**
     * Counts qualifying kills: type 9 on levels 1, 8, 9, 10, 15, 16 and 17, or types 24 and 33 on
     * level 20.
     */
    public static final void onEntityTouched(Sprite sprite)
    {
        boolean found=false;

        switch(GameLevel.levelIndex) {
            case 1:
            case 8:
            case 9:
            case 10:
            case 15:
            case 16:
            case 17:
                if (sprite.type==9) 
                    found=true;
                break;
            case 20:
                if (sprite.type==24 || sprite.type==33) 
                    found=true;
                break;
        }
        if (found) announceCountdown();
    }
    public static final void announceCountdown()
    {
        boolean above=false;
        boolean below=false;
        boolean end=false ;  
        // Decrements levelTimer and announces chosen remaining counts per level: popup 57 for
        // "above" levels, 58 or 59 for the last one on "below" levels, 60 or 61 on level 10.
        if (levelTimer>0 ) {
            levelTimer--;
             
            if (GameLevel.levelIndex==1 && 
                (levelTimer==50 || levelTimer==20 || levelTimer==10 )) above=true; 
            if (GameLevel.levelIndex==8 &&
                (levelTimer==25 || levelTimer==10 )) above=true;
            if (GameLevel.levelIndex==9 &&
                (levelTimer==10 || levelTimer==5 || levelTimer==1 )) below=true;
            if (GameLevel.levelIndex==10 &&
                (levelTimer==10 || levelTimer==5 || levelTimer==1 )) end=true;
            if (GameLevel.levelIndex==15 &&
                (levelTimer==10 || levelTimer==5 || levelTimer==1 )) below=true;
            if (GameLevel.levelIndex==16 &&
                (levelTimer==10 || levelTimer==5 || levelTimer==1 )) below=true;
            if (GameLevel.levelIndex==17 &&
                (levelTimer==20 || levelTimer==10)) above=true;
            
            if (above){
                setText(levelTimer + " ");
                queuePopup(57,2);
            }
            if (below){
                setText(levelTimer + " ");
                if (levelTimer==1)
                    queuePopup(59,2);
                else
                    queuePopup(58,2);
            }
            if (end){
                setText(levelTimer + " ");
                if (levelTimer==1)
                    queuePopup(61,2);
                else
                    queuePopup(60,2);
            }
            // Reaching 0 shows popup 47, except on the survival levels 9, 15 and 16.
            if (levelTimer==0 
                && levelIndex!=9 && levelIndex!=15 && levelIndex!=16) {
                queuePopup(47,1);
            }
      	}
    }
 
    public static final void recordLevelVisit()
    {
        boolean success=false;
        System.out.println("s_levelNo:" + levelIndex);
        // Success depends on the level's rule: levelTimer 0 (count reached), levelTimer 1
        // (objective done in time), or the time-out flag 0x200 never set. Other levels always
        // succeed.
        switch(levelIndex) {
      		case  1:
     		case  8:
     		case 17:
     		case 20:
        		if (levelTimer==0) success=true;
        		break;
     		case  2:
    		case  4:
    		case  6:
     		case 11:
     		case 14:
     		case 19:
        		if (levelTimer==1) success=true;
        		break;
    		case  3:
    		case  5:
    		case  9:
    		case 10:
     		case 15:
     		case 16:
        		if ((stateFlags & 0x00000200)==0)
                    success=true;
        		break;
     		default:
        		success=true;
			break;
        }
        
        // A success marks the level in unlockedLevels, which the result screen reads.
        if (!GameSystem.unlockedLevels[levelIndex] && success==true){
            GameSystem.unlockedLevels[levelIndex]=true;
        }
    }
   public static final void checkLevelTimer()
   {  
        long now = System.currentTimeMillis();
        // Time left is the limit minus the wall time since startTime, less pauseElapsed and
        // pausedDuration. With a limit of 120000, a start 30000 ms ago and 5000 ms paused, rem is
        // 95000.
        int rem = (int)(GameLevel.timeLimit - (now - GameLevel.startTime - GameLevel.pauseElapsed - GameLevel.pausedDuration));

        switch(GameLevel.levelIndex) {
            case 6:
                checkLevel6Timer(rem);
                break;
            case 2:
            case 4:
            case 19:
                checkCollectTimer(rem);
                break;
            case 9:
            case 15:
            case 16:
                checkSurvivalTimer(rem);
                break;
            case 13:
                checkCaptureTimer(rem);
                break;
            case 10:
                if (GameLevel.levelTimer==0) 
                    GameLevel.stateFlags |= 0x00000100;
                break;
            case 14:
                checkLevel14Timer(rem);
                break;
       }
   }

   public static final void checkCaptureTimer(int rem) {
       // Only while neither end flag is set: all group-0 targets hit ends the level (0x100);
       // otherwise a time-out fails it (0x8000).
       if ((GameLevel.stateFlags & 0x8100)==0) {
           if (GameLevel.targetHits[0]==GameLevel.targetTotals[0]) 
               {
                   stateFlags|=0x00000100;
                   return;
               }
           if (rem <= 0)
               stateFlags |= 0x00008000;
       }
   }
   
   public static final void checkCollectTimer(int rem) {
       // All collected sets 0x100, and levelTimer 1 records that it happened in time. Otherwise a
       // time-out shows popup 46 once, guarded by 0x200.
       if (GameLevel.targetHits[0] == GameLevel.targetTotals[0]) 
           {
               GameLevel.stateFlags|=0x00000100;
               if (rem > 0)
                   GameLevel.levelTimer = 1;
           } 
       else {
           if (rem <= 0 && ((GameLevel.stateFlags & 0x00000200)==0)) {
               queuePopup(46,1);
               GameLevel.stateFlags |= 0x00000200;
           }
       }
   }

   public static final void checkLevel6Timer(int rem) {
       if ((GameLevel.stateFlags & 0x8100)==0) {
           // Both groups done ends the level with levelTimer 1. Group 0 done at time-out ends it
           // with levelTimer 0. Group 0 unfinished at time-out fails it.
           if (GameLevel.targetHits[0]==GameLevel.targetTotals[0]
               && GameLevel.targetHits[1]==GameLevel.targetTotals[1]) 
               {
                   stateFlags|=0x00000100;
                   GameLevel.levelTimer = 1;
               }
           if (targetHits[0]==targetTotals[0]
               && rem <= 0)
               {
                   stateFlags|=0x00000100;
                   GameLevel.levelTimer = 0;
               } else {
                   if (targetHits[0] != targetTotals[0]
                       && rem <=0) {
                       stateFlags |= 0x00008000;
                   }
                   
               }
       }
   }

   public static final void checkSurvivalTimer(int rem) {
       // A countdown finished ends the level. A time-out only shows popup 46 once.
       if (GameLevel.levelTimer ==0) {
           GameLevel.stateFlags |= 0x100;
       }
       else {
           if (rem <= 0 && ((GameLevel.stateFlags & 0x00000200)==0)) {
               queuePopup(46,1);
               GameLevel.stateFlags |= 0x00000200;
           }
       }
   }
   
   public static final void checkLevel14Timer(int rem) {
       // 0x300 covers 0x100 and 0x200, so the time-out popup fires once in the first part of level
       // 14 and only before the level has ended.
       if (GameLevel.subLevel==0 && ((GameLevel.stateFlags & 0x00000300)==0)
           && rem <= 0) {
           queuePopup(46,1);
           GameLevel.stateFlags |= 0x00000200;
           GameLevel.levelTimer = 0;
       }
   }


   public static final void countKill(short type)
   { 
        switch(type) {
            case 9:
            case 15:
            case 24:
            case 33:
            case 96:
                enemyTotal++;
                break;
        }
   }
    /**
     * Ring of ten frame ticks with head and tail indexes and the streak counter used by
     * trackFrameTrend.
     */
    public static final void initFrameHistory()
    {
      frameHistory    = new int[10];
      historyTail     = 0;
      historyHead     = 0;
      fastFrameStreak         = 0;
      historyCount    = 0;
    }

    public static final void clearFrameHistory()
    {
      frameHistory    = null;
    }

    // Ring buffer of the last ten frame ticks; counts consecutive calls where
    // those ten entries span less than 300 ticks.
    public static final int trackFrameTrend()
    {
        frameHistory[historyHead++] = GameLevel.frameTick;
        
        if (historyHead == 10) historyHead = 0;

        // When head catches tail the oldest entry is dropped, so tail always indexes the oldest of
        // the ten.
        if (historyTail == historyHead) {
            historyTail++;
            if (historyTail == 10) historyTail = 0;
        }

        historyCount++;
        if (historyCount<10) return 0;

        // Ten recorded calls within 299 ticks raise the streak on every call; a wider span resets
        // it.
        if ((frameTick - frameHistory[historyTail]) < 300) fastFrameStreak++;
        else fastFrameStreak=0;

        return fastFrameStreak;
    }


    /**
     * Four groups of four slots, all marked empty with -1.
     */
    public static final void initSlotTable()
    {
        slotGroupIds = new short [16];
        slotGroupMasks = new byte  [4];
        for(int i=0;i<16;i++) slotGroupIds[i] = -1;
        slotGroupNext = 0;
    }

    
    public static final void releaseSlotTable()
    {
        slotGroupIds = null;
        slotGroupMasks = null;
    }


    public static int 			count2;
    public static int 			textAlpha;
    public static int 			animTick;

    // Stores a group of four entity ids; each bit of the group's mask marks a live entry (-1 = empty)
    public static final void registerSlotGroup(short id1, short id2, short id3, short id4)
    {
        // Group g fills slotGroupIds[4g..4g+3]; bit k of slotGroupMasks[g] belongs to slotGroupIds[4g+k].
        int index = slotGroupNext << 2;
        slotGroupIds[index++] = id1;
        slotGroupIds[index++] = id2;
        slotGroupIds[index++] = id3;
        slotGroupIds[index] = id4;
        byte mask = 0;
        if (id1 != -1)
        {
            mask = 1;
        }
        if (id2 != -1)
        {
            mask |= 2;
        }
        if (id3 != -1)
        {
            mask |= 4;
        }
        if (id4 != -1)
        {
            mask |= 8;
        }
        slotGroupMasks[slotGroupNext++] = mask;
        // Only four groups exist, so a fifth registration overwrites group 0.
        if (slotGroupNext == 4)
        {
            slotGroupNext = 0;
        }
    }

    // Clears the entity's bit in its group; when the whole group is gone a bonus is released
    public static final void clearSlot(Sprite sprite)
    {
        int index = 0,angle = 0,found = 0;
        final short id = sprite.tag;
        while (index < 16 && found == 0)
            if (slotGroupIds[index] == id)
                found = 1;
            else
                ++index;
        if (found != 0)
        {
            final int group = index >> 2;
            // Index 6 is group 1, bit 2.
            slotGroupMasks[group] &= ~(byte)(1 << index - (group << 2));
            if (slotGroupMasks[group] == 0)
            {
                // With the whole group cleared, a bonus text popup starts at the last entity with
                // a random velocity × 250, and a drop is rolled.
                effect3X = sprite.posX;
                effect3Y = sprite.posY;
                effect3StartTick = frameTick;
                effect3VelX = GameSystem.cosFixed(angle = (Math.abs(random.nextInt()) % 360)) * 250;
                effect3VelY = -GameSystem.sinFixed(angle) * 250;
                effect3TextIndex = Math.abs(random.nextInt() % effectIds.length);
                rollDrop(sprite.posX, sprite.posY);
            }
        }
    }

    public static final void randomizeHeading(final Sprite sprite, final int n)
    {
        // Turns toward the angle Sprite.findNearestAngle returns for range 200 and cone 360, at
        // turn speed 6.
        sprite.targetHeading = GameSystem.intToFixed(Sprite.findNearestAngle(sprite,200,360,n));
        sprite.turnSpeed = GameSystem.intToFixed(6);
    }

    public static final void steerTowardPlayer(final Sprite sprite)
    {
        int dx = Math.abs(player.posX - sprite.posX);
        int dy = Math.abs(player.posY - sprite.posY);
        int angle;
        // Straight-line distance from the horizontal gap and the bearing, falling back to the
        // vertical gap from 175 degrees on.
        int cos = GameSystem.cosFixed(angle = GameSystem.atan2Degrees(dx, dy));
        int distance;
        if (angle < 175)
        {
            distance = GameSystem.fixedToInt(GameSystem.fixedDivide(dx,cos));
        }
        else    distance = GameSystem.fixedToInt(dy);

        final int roll = Sprite.findNearestAngle(sprite,300,30,8);
        // Within 60 px it copies the player's heading and speed, and swerves to a found target
        // when the returned angle is under 30.
        if (distance < 60)
        {
            sprite.targetHeading=player.targetHeading;
            sprite.speed=player.speed;
            if(Sprite.targetFound&&roll<30)
            {
                sprite.targetHeading=GameSystem.intToFixed(GameSystem.atan2Degrees(Sprite.nearestTarget.posX-sprite.posX,Sprite.nearestTarget.posY-sprite.posY));
            }
        }
        else
        {
            int heading = GameSystem.atan2Degrees(player.posX - sprite.posX,player.posY - sprite.posY);
            sprite.targetHeading = GameSystem.intToFixed(heading);
            int turn;
            if ((turn = heading - GameSystem.fixedToInt(sprite.heading)) < 0) turn = -turn;
            if (turn > 180) turn = 360 - turn;
            if (turn < 25) sprite.targetHeading = sprite.heading;
            // Capping at 120 keeps the ratio at most 1; at 90 the ratio is 0.5 and speed lands
            // halfway between followSpeedMin and followSpeedMax.
            if (distance > 120) distance = 120;
            // speed scales from followSpeedMin to followSpeedMax over distances 60..120
            int ratio = GameSystem.fixedDivide(GameSystem.intToFixed(distance-60),GameSystem.intToFixed(60));
            sprite.speed = GameSystem.fixedMultiply(followSpeedMax - followSpeedMin, ratio) + followSpeedMin;
        }
        // Fires only while the lure is active, once every toInt(FIRE_DELAY_B) frames.
        if (frameTick % GameSystem.fixedToInt(FIRE_DELAY_B) == 0 && Sprite.targetFound)
        {
            spawnShot(20,124,sprite.posX,sprite.posY,sprite.angle,sprite.angle,GameSystem.intToFixed(7),24,3);
        }
    }

    public static final void applyStateFlags(Sprite sprite,int id)
    {
        Sprite source = Sprite.findByTag((short)id);
        // Without a source sprite, frame and flags stay as they were.
        if(source==null)
            return;
        sprite.frame=source.frame;
        sprite.flags &= ~32;
        if(TileMap.collisionLayer!=-1
            && TileMap.tileAt((byte)TileMap.collisionLayer,GameSystem.fixedToInt(sprite.posX)/TileMap.tileWidth,GameSystem.fixedToInt(sprite.posY)/TileMap.tileHeight)==0)
        {
            sprite.flags|=32;
        }
    }

    /**
     * Roaming target sprite: wanders between random map points, updates its compass entry, and is
     * caught once the player comes within 60 px.
     */
    public static final void updateWander(final Sprite sprite,int flag,int id)
    {
        int tX,tY;
        Sprite linked;
        // Flag 0 picks a random destination at least 50 px inside the map.
        if(flag==0)
        {
            tX=TileMap.mapWidths[TileMap.mainLayer]*TileMap.tileWidth-100;
            tY=TileMap.mapHeights[TileMap.mainLayer]*TileMap.tileHeight-100;
            sprite.targetX=GameSystem.intToFixed(Math.abs(random.nextInt()%tX)+50);
            sprite.targetY=GameSystem.intToFixed(Math.abs(random.nextInt()%tY)+50);
            sprite.mode=0;
        }
        if(flag==1)
        {
            // Every frame moves this sprite's entry in target group 0, so the compass follows it.
            updateTarget(sprite.tag,0,sprite.posX,sprite.posY);
            switch(sprite.mode)
            {
                case 0 :
                {
                    tX=sprite.targetX-sprite.posX;
                    tY=sprite.targetY-sprite.posY;
                    int heading=GameSystem.atan2Degrees(tX,tY);
                    int turn=heading-GameSystem.fixedToInt(sprite.heading);
                    if (turn < 0) turn = -turn;
                    if (turn > 180) turn = 360 - turn;
                    // small deviations keep the current heading
                    if (turn >= 25) sprite.targetHeading=GameSystem.intToFixed(heading);
                    tX=GameSystem.fixedToInt(tX);
                    tY=GameSystem.fixedToInt(tY);
                    // Within 100 px of the destination, a new one is picked.
                    if(tX*tX+tY*tY<10000)
                    {
                        tX=TileMap.mapWidths[TileMap.mainLayer]*TileMap.tileWidth-100;
                        tY=TileMap.mapHeights[TileMap.mainLayer]*TileMap.tileHeight-100;
                        sprite.targetX=GameSystem.intToFixed(Math.abs(random.nextInt()%tX)+50);
                        sprite.targetY=GameSystem.intToFixed(Math.abs(random.nextInt()%tY)+50);
                    }
                    tX=player.posX-sprite.posX;
                    tY=player.posY-sprite.posY;
                    tX=GameSystem.fixedToInt(tX);tY=GameSystem.fixedToInt(tY);
                    tX=tX*tX+tY*tY;
                    // The player within 60 px catches it: the target is marked hit, fade circles
                    // start, a sound and popup 115 play, the linked sprite is removed, and the
                    // sprite stops in state 1.
                    if(tX<60*60)
                    {
                        markTargetHit(sprite,sprite.tag);
                        hideEntity(sprite);
                        GameSystem.playSoundEffect(1);
                        queuePopup(115,1);
                        if((linked=Sprite.findByTag((short)id))!=null)
                            linked.remove();
                        sprite.mode=1;
                        sprite.flags|=1<<11;
                        sprite.aiValue=0;
                        sprite.flags&=~8;
                        sprite.speed=0;sprite.targetSpeed=0;
                        return;
                    }
                    break;
                }
                case 1 :
                {
                    // State 1 waits for circleFadePeaked, then plays animation 77 and moves to state 2,
                    // which sets flag 2 unless flag 512 is set.
                    if(circleFadePeaked)
                    {
                        sprite.setAnim((short)77,(byte)1,(byte)1,(short)-1,false);
                        sprite.mode=2;
                        return;
                    }
                    break;
                }
                case 2 :
                {
                    if((sprite.flags&512)==0)
                        sprite.flags|=2;
                    break;
                }
                default:
                    break;
            }
        }
    }

    public static final void setupSpawn(Sprite sprite,int side,int barrier)
    {
        // With frameScale at fixed-point 1, step is 4 for side 0 and 5 otherwise, so a leg takes
        // 250 or 200 frames; a larger bias moves faster.
        int step=GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(side==0?4:5),frameScale));
        // These fields carry the path between frames: targetX is the leg's start X, targetY
        // its end X, baseX the start height, baseY the end height, and progress the progress
        // 0..1000.
        int startX=sprite.targetX;
        int endX=sprite.targetY;
        int startY=sprite.baseX;
        int endY=sprite.baseY;
        int progress=sprite.progress;
        if(frameTick==sprite.spawnTick+1)
        {
            progress=1000;
            endY=GameSystem.intToFixed(30);
            // The first end x is a quarter of the map width for side 0 and three quarters
            // otherwise.
            endX=GameSystem.intToFixed(TileMap.mapWidths[TileMap.mainLayer]*TileMap.tileWidth)>>1;
            if(side==0)endX>>=1;
            else endX+=endX>>1;
            barrierShown=barrier;
            lastBarrierHealth=barrier;
            barrierHealth=barrier;
            barrierStart=barrier;
        }
        // barrierHealth follows the sprite's health down but never back up here.
        if(barrierHealth>sprite.health)
            barrierHealth=sprite.health;
        // progress runs 0..1000 between the previous and the next random position
        if(progress==1000)
        {
            startX=endX;startY=endY;
            switch(levelIndex)
            {
                case 12:
                    // Level 12 picks a new x 10 to 95 px to one side of the map centre.
                    endX=GameSystem.intToFixed(TileMap.mapWidths[TileMap.mainLayer]*TileMap.tileWidth)>>1;
                    int offset=GameSystem.intToFixed(48+38);
                    offset=Math.abs(random.nextInt()%offset);
                    if(side==0)
                        endX=endX-GameSystem.intToFixed(10)-offset;
                    else
                        endX=endX+GameSystem.intToFixed(10)+offset;
                    break;
                case 20:
                    int width=TileMap.mapWidths[TileMap.mainLayer]*TileMap.tileWidth;
                    // Level 20 picks a new x within the centre 172 px.
                    endX=Math.abs(random.nextInt()%(96+76));
                    endX+=width-(96+76)>>1;
                    endX=GameSystem.intToFixed(endX);
                    break;
                default:
                break;
            }
            // New height 0 up to under 60 px in fixed point.
            endY=random.nextInt()%GameSystem.intToFixed(60);
            if(endY<0)endY=-endY;
            progress=0;
        }
        sprite.posX=(endX-startX)*progress/1000+startX;
        int height=(endY-startY)*progress/1000+startY;
        // Height is measured up from 10 px above the view bottom.
        sprite.posY=cameraY+GameSystem.intToFixed(128)-height-GameSystem.intToFixed(10);
        progress+=step;
        if(progress>1000)progress=1000;
        sprite.targetX=startX;sprite.targetY=endX;
        sprite.baseX=startY;sprite.baseY=endY;
        sprite.progress=progress;
    }

    public static final void updateDrift(Sprite sprite,int barrier)
    {
        if(sprite.shotTimer==0)
        {
            Sprite.findNearestAngle(sprite,300,15,8);
            if(Sprite.targetFound)
                spawnShot(20,124,sprite.posX,sprite.posY,0,sprite.angle,GameSystem.intToFixed(7),2,3);
            // A larger frameScale shortens the wait between shots.
            sprite.shotTimer=GameSystem.fixedToInt(GameSystem.fixedDivide(FIRE_DELAY_A<<1,frameScale));
        }
        else sprite.shotTimer--;
        // At frameScale fixed-point 1, steps of 6 make a leg last about 167 frames.
        int step=GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(6),frameScale));
        int startX=sprite.targetX;
        int endX=sprite.targetY;
        int startY=sprite.baseX;
        int endY=sprite.baseY;
        int progress=sprite.progress;
        if(frameTick==sprite.spawnTick+1)
        {
            progress=1000;
            endY=GameSystem.intToFixed(30);
            endX=GameSystem.intToFixed(TileMap.mapWidths[TileMap.mainLayer]*TileMap.tileWidth)>>1;
            endX=endX>>1;
            barrierShown=barrier;
            lastBarrierHealth=barrier;
            barrierHealth=barrier;
            barrierStart=barrier;
            // Zeroing shotTimer makes the next frame fire.
            sprite.shotTimer=0;
        }
        if(progress==1000)
        {
            int width=TileMap.mapWidths[TileMap.mainLayer]*TileMap.tileWidth;
            startX=endX;startY=endY;
            endX=Math.abs(random.nextInt()%(96+76));
            endX+=width-(96+76)>>1;endX=GameSystem.intToFixed(endX);
            endY=random.nextInt()%GameSystem.intToFixed(60);
            if(endY<0)endY=-endY;
            progress=0;
        }
        // barrierHealth mirrors the sprite's health every frame.
        barrierHealth=sprite.health;
        sprite.posX=(endX-startX)*progress/1000+startX;
        int height=(endY-startY)*progress/1000+startY;
        // This boss sits on the view bottom without the 10 px margin setupSpawn uses.
        sprite.posY=cameraY+GameSystem.intToFixed(128)-height;
        progress+=step;
        if(progress>1000)progress=1000;
        sprite.targetX=startX;sprite.targetY=endX;
        sprite.baseX=startY;sprite.baseY=endY;
        sprite.progress=progress;
    }

    public static final void updateSway(final Sprite sprite,int barrier)
    {
        // 4 progress per frame at frameScale 1.0, 250 frames per leg.
        int step=GameSystem.fixedToInt(GameSystem.fixedMultiply(GameSystem.intToFixed(4),frameScale));
        if(frameTick==sprite.spawnTick+1)
        {
            mapStride=1000;
            swayNextY=0;
            mapColumns=GameSystem.intToFixed(TileMap.mapWidths[TileMap.mainLayer]*TileMap.tileWidth)>>1;
            barrierShown=barrier;
            lastBarrierHealth=barrier;
            barrierHealth=barrier;
            barrierStart=barrier;
        }
        // mapColumns/swayNextY hold the next position, mapRows/swayPrevY the previous one
        if(mapStride==1000)
        {
            int width=TileMap.mapWidths[TileMap.mainLayer]*TileMap.tileWidth;
            mapRows=mapColumns;
            swayPrevY=swayNextY;
            // A new x within the centre 192 px. The y offset is within ±2047 fixed-point units of
            // the view bottom.
            mapColumns=Math.abs(random.nextInt()%192);
            mapColumns+=width-192>>1;
            mapColumns=GameSystem.intToFixed(mapColumns);
            swayNextY=random.nextInt()%2048;
            mapStride=0;
        }
        sprite.posX=(mapColumns-mapRows)*mapStride/1000+mapRows;
        int offsetY=(swayNextY-swayPrevY)*mapStride/1000+swayPrevY;
        sprite.posY=cameraY+GameSystem.intToFixed(128)+offsetY;
        mapStride+=step;
        if(mapStride>1000)
        {
            mapStride=1000;
        }
        barrierHealth=sprite.health;
        // Above 500 health no debris. Below that, debris every 30, 20, 15 or 9 frames as health
        // falls.
        if(sprite.health>500)
            return;
        int period;
        if(sprite.health>400)period=30;
        else
        if(sprite.health>300)period=20;
        else
        if(sprite.health>200)period=15;
        else period=9;
        if(frameTick%period==0)
        {
            int px=GameSystem.fixedToInt(sprite.posX);
            int py=GameSystem.fixedToInt(sprite.posY);
            Sprite debris=Sprite.spawn((short)42,px+(Math.abs(random.nextInt()%40)-20),py+(Math.abs(random.nextInt()%40)-30),
                    Resources.layerIds[5],(short)3,sprite.serial);
            debris.setResourceValues(0,(short)136,(short)0,(short)0,(short)0,(short)0,(short)0);
        }
    }

    public static final void updateChase(final Sprite sprite,int maxHealth,int spreadX,int spreadY)
    {
        // At full health there is no smoke and the timer is reset.
        if(sprite.health==maxHealth)
        {
            sprite.debrisTimer=0;
            return;
        }
        if(sprite.debrisTimer==0)
        {
            // Type 79 puts its debris on layer index 3, others on 5.
            int kind=sprite.type==79?3:5;
            int x = GameSystem.fixedToInt(sprite.posX);
            int y = GameSystem.fixedToInt(sprite.posY);
            spreadX=Math.abs(random.nextInt()%spreadX)-(spreadX>>1);
            spreadY=Math.abs(random.nextInt()%spreadY)-(spreadY>>1);
            Sprite debris=Sprite.spawn((short)42,x+spreadX,y+spreadY,Resources.layerIds[kind],(short)3,sprite.serial);
            debris.setResourceValues(0,(short)136,(short)0,(short)0,(short)0,(short)0,(short)0);
            // The interval is proportional to remaining health plus 0 to 4, so half health gives
            // 25 to 29 frames.
            sprite.debrisTimer=sprite.health*50/maxHealth;
            sprite.debrisTimer+=Math.abs(random.nextInt()%5);
        }
        else
            sprite.debrisTimer--;
    }

    /**
     * Phase 0 disables targeting, 1 follows the sprite with id tag, and 2 aims at the pixel point
     * x,y.
     */
    public static final void setTargetSource(byte phase, short tag, int x, int y)
    {
        targetSourceMode = phase;
        targetSourceTag = tag;
        targetPointX = x;
        targetPointY = y;
    }

    public static final void updateTargeting(final Sprite sprite, int type)
    {
        int x = 0, y = 0;
        short targetType = 0;
        Sprite target = null;
        switch (targetSourceMode)
        {
        case 0:
            return;
        case 1:
            // Tag mode does nothing while the tag is missing. Only behaviour type 0 aims.
            if ((target = Sprite.findByTag(targetSourceTag)) == null)
            {
                return;
            }
            x = target.posX;
            y = target.posY;
            targetType = target.type;
            break;
        case 2:
            x = GameSystem.intToFixed(targetPointX);
            y = GameSystem.intToFixed(targetPointY);
            break;
        }
        switch (type)
        {
        case 0:
            aimAt(sprite, x, y, targetType);
            break;
        }
    }

    public static final void aimAt(final Sprite sprite,int x, int y, short targetType)
    {
        int rotation = GameSystem.atan2Degrees(x - sprite.posX, y - sprite.posY);    // Rotation (deg)
        // Smallest angle between the bearing and the sprite's facing, 0..180.
        int difference = Math.abs((short) rotation - sprite.angle);
        if (difference > 180)
            difference = 360 - difference;
        int coneSpan;                    // half-span of the firing arc, in degrees
        switch (sprite.weaponType)
        {
        case 0:
        case 1:
        case 2:
            coneSpan = 40;              // narrow cone for weapon types 0-2
            break;
        default:
            coneSpan = 180;             // full-circle fire
            break;
        }
        
        // Here cooldown holds the frame at which the next shot is allowed (updateDrift counts its
        // own shotTimer down); delay is the 8.8 fire interval (updateChase uses debrisTimer).
        if (frameTick >= sprite.cooldown && difference < coneSpan)
        {
            fireWeapon(sprite, x, y, sprite.weaponType, sprite.shotSpeed);
            // A larger frameScale shortens the interval between shots.
            sprite.cooldown = frameTick +
                        GameSystem.fixedToInt(GameSystem.fixedDivide(sprite.delay, frameScale));
        }
        
        // Mode 0 approaches and mode 1 returns home; any other mode only fires.
        switch(sprite.mode)
        {
            case 0: 
                updateApproach(sprite, x, y, targetType);
                return;
            case 1: 
                updateReturn(sprite, x, y);
                break;
        }
    }

    public static final void updateReturn(final Sprite sprite,int x,int y)
    {
        // Heads back toward base at the fixed return speed, acceleration and turn rate.
        int dx = sprite.baseX - sprite.posX;
        int dy = sprite.baseY - sprite.posY;
        sprite.targetHeading = GameSystem.intToFixed((short) GameSystem.atan2Degrees(dx, dy));
        sprite.turnSpeed = returnTurnSpeed;
        sprite.speed = returnSpeed;
        sprite.accel = returnAccel;

        // A target back inside 80 percent of the home box resumes the approach.
        int radius = sprite.homeRadius * 4 / 5;
        // Resume the approach once the target is back inside the home area
        if (x > sprite.baseX - radius && x < sprite.baseX + radius
            && y > sprite.baseY - radius && y < sprite.baseY + radius)
        {
            sprite.mode = 0;
        }
        x = GameSystem.fixedToInt(dx);
        y = GameSystem.fixedToInt(dy);
        // Within 40 percent of homeRadius of home, and without flag 4, it enters mode 2.
        radius = GameSystem.fixedToInt(sprite.homeRadius) * 2 / 5;
        if (x * x + y * y < radius * radius && (sprite.flags & 4) == 0)
        {
            sprite.mode = 2;
        }
    }

    
    public static final void updateApproach(final Sprite sprite,int x,int y,short targetType)
    {
        int dx = x - sprite.posX;
        int dy = y - sprite.posY;
        short rotation = (short) GameSystem.atan2Degrees(dx, dy);    // Rotation (deg)
        sprite.targetHeading = GameSystem.intToFixed(rotation);
        
        int turn = rotation - GameSystem.fixedToInt(sprite.heading);
        if (turn < 0) turn = -turn;
        if (turn > 180) turn = 360 - turn;
        if (turn < 25) 
        {
        	sprite.targetHeading = sprite.heading;
        }	// Smooth turning at small angles
        sprite.turnSpeed = sprite.baseTurnSpeed;
        
        sprite.speed=sprite.baseSpeed;
        sprite.accel = GameSystem.intToFixed(1);
        int distX = GameSystem.fixedToInt(dx);
        int distY = GameSystem.fixedToInt(dy);
        int distance = distX * distX + distY * distY;
        // Speed scales with squared distance capped at 5000, so the sprite slows near the target
        // and stops inside magnetDistance. 50 px away (2500) runs at half baseSpeed.
        if (distance > 5000)
        {
            distance = 5000;
        }
        // squared stop distance; larger when following an entity of type 53
        int magnetDistance = (targetSourceMode == 1 && targetType == 53) ? 3500 : 500;
        if (distance < magnetDistance)
        {
            distance = 0;
        }
        sprite.speed = (sprite.speed * distance) / 5000;
        // A target leaving the home box sends the sprite home in mode 1.
        if (x < sprite.baseX - sprite.homeRadius || x > sprite.baseX + sprite.homeRadius
        	|| y < sprite.baseY - sprite.homeRadius || y > sprite.baseY + sprite.homeRadius)
        {
        	sprite.mode = 1;
        }
    }

    public static final void fireWeapon(final Sprite sprite,int x,int y,byte type,int speed)
        {
            int angle = 0;
            int group = -1;
            // Type picks direction and group: 0 to 2 along the sprite's angle, 7 to 9 aimed at x,
            // y, 10 a rotating spiral, 3 a ring; 11 belongs to no capped group.
            switch(type)
            {
                case 3:
                group=1;
                break;
                case 0:
                case 1:
                case 2:
                angle=sprite.angle;
                group=0;
                break;
                case 11:
                angle=sprite.angle;
                break;
                case 7:
                case 8:
                case 9:
                angle=(short)GameSystem.atan2Degrees(x-sprite.posX,y-sprite.posY);
                group=0;
                break;
                case 10:
                // spiralAngle holds a rotating angle, advancing 40 degrees per shot and kept
                // in 0..359.
                sprite.spiralAngle+=40;
                sprite.spiralAngle%=360;
                angle=sprite.spiralAngle;
                group=1;
            }
            // group 0 and group 1 shots have separate caps
            switch(group)
            {
                case 0:if(group0ShotCount>=8)return;break;
                case 1:if(group1ShotCount>=9)return;
            }
            int offsetAngle=0,offset=0;
            // On bonus levels shots launch 24 px out along the sprite's angle.
            if((stateFlags&2097152)!=0)
            {
                offset=24;
                offsetAngle=sprite.angle;
            }
            emitShot(type,angle,sprite,offsetAngle,speed,offset,group);
        }
        public static final void fireAttack(final Sprite sprite,int type)
        {
        	int angle=0,speed=0,group=-1;
            // Like fireWeapon but with built-in directions and speeds: 180, straight down, for
            // most types, and aimed at the player for 7 to 9.
            switch(type)
            {
            case 3:group=1;speed=GameSystem.intToFixed(2);break;
            case 4:
            case 5:
            case 6:angle=180;speed=GameSystem.intToFixed(2);group=0;break;
            case 11:angle=180;speed=GameSystem.intToFixed(3);break;
            case 10:
                sprite.spiralAngle+=40;
                sprite.spiralAngle%=360;
                angle=sprite.spiralAngle;
                group=1;break;
            case 0:
            case 1:
            case 2:
                angle=180;speed=GameSystem.intToFixed(3);group=0;break;
            case 7:
            case 8:
            case 9:
                angle=(short)GameSystem.atan2Degrees(player.posX-sprite.posX,player.posY-sprite.posY);
                speed=GameSystem.scaleDecimal(25,1);group=0;
            }
            switch(group)
            {
                case 0:
                if(group0ShotCount>=8)
                return;
                break;
                case 1:
                if(group1ShotCount>=9)
                return;
            }
            // On bonus levels shots launch 24 px out along the sprite's angle; otherwise they
            // start at its centre.
            int offset=0,offsetAngle=sprite.angle;
            if((stateFlags&2097152)!=0)
                offset=24;
            else offsetAngle=0;
            emitShot(type,angle,sprite,offsetAngle,speed,offset,group);
        }
    public static final void emitShot(int type,int angle,final Sprite sprite,int offsetAngle,int speed,int offset,int group)
    {
        // Types 0, 4 and 7 fire one shot; 1, 5 and 8 two; 2, 6 and 9 three; 3 a ring; 10 one
        // spiral shot; 11 one shot only while the sprite has flag 4.
        switch(type)
        {
            case 0:
            case 4:
            case 7:
                spawnShot(27,127,sprite.posX,sprite.posY,angle,offsetAngle,speed,offset,group);
            return;
            case 1:
            case 5:
            case 8:
                emitSpread(angle,sprite.posX,sprite.posY,offsetAngle,speed,offset,group);
            return;
            case 2:
            case 6:
            case 9:
                emitWideSpread(angle,sprite.posX,sprite.posY,offsetAngle,speed,offset,group);
            return;
            case 3:
                emitRing(sprite.posX,sprite.posY,speed,group);
            return;
            case 10:
	            spawnShot(27,127,sprite.posX,sprite.posY,angle,0,GameSystem.intToFixed(2),0,group);
	            return;
            case 11:
	            if((sprite.flags&4)!=0)
	            spawnShot(87,188,sprite.posX,sprite.posY,angle,angle,GameSystem.intToFixed(3),0,group);
	            return;
        }
    }

    // Nine shots spaced 40 degrees apart from a random start angle
    public static final void emitRing(int x,int y,int speed,int group)
    {
        int angle=Math.abs(random.nextInt()%360);
        for(int shot=0;shot<9;shot++)
        {
            spawnShot(27,127,x,y,angle,0,speed,0,group);
            if((angle+=360/9)>=360)angle-=360;
        }
    }

    public static final void emitSpread(int angle,int x,int y,int offsetAngle,int speed,int offset,int group)
    {
        int shotAngle;
        // Two shots 7 degrees either side of angle.
        if((shotAngle=angle-7)<0)shotAngle+=360;
        spawnShot(27,127,x,y,shotAngle,offsetAngle,speed,offset,group);
        if((shotAngle=angle+7)>=360)shotAngle-=360;
        spawnShot(27,127,x,y,shotAngle,offsetAngle,speed,offset,group);
    }

    public static final void emitWideSpread(int angle,int x,int y,int offsetAngle,int speed,int offset,int group)
    {
        int shotAngle;
        // A centre shot plus two shots 10 degrees either side.
        spawnShot(27,127,x,y,angle,offsetAngle,speed,offset,group);
        if((shotAngle=angle-10)<0)shotAngle+=360;
        spawnShot(27,127,x,y,shotAngle,offsetAngle,speed,offset,group);
        if((shotAngle=angle+10)>=360)shotAngle-=360;
        spawnShot(27,127,x,y,shotAngle,offsetAngle,speed,offset,group);
    }


    public static int menuMode;
    public static int pauseLabelX;
    public static int pauseSlideStep;
    public static int pauseNextEntry;
    public static int menuType;
    public static int scrollY;
    public static int helpItem;
    public static boolean helpShowDetail;

    public static final void paintMenu(Graphics g) {
        // Baseline for the item title and side arrows, one font line above the bottom.
        int bottomY = 128 - GameSystem.fontLineHeight - 1;
        boolean paintArrows = true;

        GameView.setFullClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);

        switch (menuIndex) {
            case 0:
                {
                    // The continue or new dialog in state 4 replaces item 0's normal text and
                    // hides the side arrows.
                    if (state == 4) {
                        GameSystem.font.drawAligned(g, GameSystem.textStrings[20], 64, 31, (byte)1);
                        int arrowY;
                        // optionSelection is the highlighted option, and it moves the arrows between
                        // the two choices.
                        if (optionSelection == 0) {
                            arrowY = 50;
                        } else {
                            arrowY = 72;
                        }
                        drawBlinkArrowsH(g, 64, 60, arrowY);
                        String text = GameSystem.textStrings[21] + "|" + GameSystem.textStrings[22] + "|";
                        GameSystem.font.drawWrapped(g, text, 64, 48, 0, 128, (byte)1);
                        paintArrows = false;
                        break;
                    }
                    GameSystem.font.drawWrapped(g, GameSystem.textStrings[23], 64, 23, 0, 128, (byte)1);
                    GameSystem.font.drawWrapped(g, GameSystem.textStrings[24], 64, 48, 0, 128, (byte)1);
                    break;
                }
            case 1:
            case 4:
                {
                    String text;
                    if (menuIndex == 1) {
                        text = GameSystem.textStrings[9];
                    } else {
                        text = GameSystem.textStrings[10];
                    }

                    // Option text scrolls inside the band y 20..66. menuTextY 20 is the top
                    // position, so the up arrow appears once it has moved.
                    g.setClip(0, 20, 128, 46);
                    menuTextBottom = GameSystem.font.drawWrapped(g, text, 64, menuTextY, 10, 68, (byte)1);
                    GameView.setFullClip(g);

                    if (menuTextY != 20) {
                        drawScrollArrowUp(g, 64, 7, scrollingDown ? 16777215 : 16711680);
                    }
                    if (menuTextBottom > 58) {
                        drawScrollArrowDown(g, 64, 71, scrollingUp ? 16777215 : 16711680);
                    }
                    break;
                }
            case 2:
                {
                    int lineY = 10;

                    for (int index = 0; index < 6; index++) {
                        // scoreSlideOffset pushes names left and scores right together. The loop reads
                        // six entries from rankIds and highScores.
                        GameSystem.font.drawAligned(g, GameSystem.highScoreNames[GameSystem.rankIds[index]], 20 - scoreSlideOffset, lineY, (byte)4);
                        GameSystem.font.drawAligned(g, String.valueOf(GameSystem.highScores[index]), 108 + scoreSlideOffset, lineY, (byte)2);
                        lineY += (GameSystem.fontLineHeight + 2);
                    }

                    break;
                }
            case 3:
                {
                    String text;
                    if (GameSystem.soundEnabled) {
                        text = GameSystem.textStrings[11];
                    } else {
                        text = GameSystem.textStrings[12];
                    }

                    // Options: the sound label, its on/off value marked by arrows when selected,
                    // the second row's arrows, then help text.
                    GameSystem.font.drawAligned(g, GameSystem.textStrings[13], 64, 14, (byte)1);
                    int newY = 14 + (GameSystem.fontLineHeight + 2);
                    if (optionSelection == 0) {
                        drawBlinkArrowsH(g, 64, 20, newY + 2);
                    }
                    GameSystem.font.drawAligned(g, text, 64, newY, (byte)1);
                    newY += (GameSystem.fontLineHeight + 8);

                    newY += (GameSystem.fontLineHeight + 2);
                    if (optionSelection == 1) {
                        drawBlinkArrowsH(g, 64, 20, newY + 2);
                    }
                    newY += (GameSystem.fontLineHeight + 12);

                    GameSystem.font.drawWrapped(g, GameSystem.textStrings[17], 64, newY, 0, 128, (byte)1);
                    break;
                }
            case 5:
                {
                    // The exit confirmation in state 3 replaces item 5's text and hides the side
                    // arrows.
                    if (state == 3) {
                        int arrowY;
                        if (optionSelection == 0) {
                            arrowY = 50;
                        } else {
                            arrowY = 68;
                        }
                        drawBlinkArrowsH(g, 64, 18, arrowY);
                        GameSystem.font.drawWrapped(g, GameSystem.textStrings[18], 64, 18, 0, 128, (byte)1);
                        String text = GameSystem.textStrings[35] + "|" + GameSystem.textStrings[34];
                        GameSystem.font.drawWrapped(g, text, 64, 48, 0, 128, (byte)1);
                        paintArrows = false;
                        break;
                    }
                    GameSystem.font.drawWrapped(g, GameSystem.textStrings[19], 64, 58, 0, 128, (byte)1);
                    break;
                }
            default:
                break;
        }

        if (menuIndex == 0 && state == 4) {
            GameView.setFullClip(g);
            GameSystem.font.drawAligned(g, confirmText, 5, 128 - TextRenderer.fontHeight - 2, (byte)4);
            GameSystem.font.drawAligned(g, GameSystem.textStrings[15], 123, 128 - TextRenderer.fontHeight - 2, (byte)2);
        } else {
            g.setClip(15, 0, 103, 128);
            // hudIndexMap needs an entry for every menuIndex value. transitionPos is used as the x
            // position of this title.
            GameSystem.font.drawAligned(g, GameSystem.textStrings[hudIndexMap[menuIndex]], transitionPos, bottomY, (byte)1);
        }

        GameView.setFullClip(g);

        if (paintArrows) {
            GameView.setFullClip(g);
            int leftColor;
            // The side arrows are white (0xFFFFFF) when enabled and red (0xFF0000) otherwise. The
            // sign of transitionStep picks the lit side, and targetMenuIndex -1 disables both.
            if (transitionStep > 0 && targetMenuIndex != -1) {
                leftColor = 16777215;
            } else {
                leftColor = 16711680;
            }

            drawArrow(g, 2, 6, 8, bottomY + 2, leftColor);

            int rightColor;
            if (transitionStep < 0 && targetMenuIndex != -1) {
                rightColor = 16777215;
            } else {
                rightColor = 16711680;
            }

            drawArrow(g, 3, 6, 120, bottomY + 2, rightColor);
        }
    }

    /**
     * Called from runMainLoop before the screen handler on every screen except 0 to 3 while the
     * view is visible.
     */
    public static final void updateKeyEdgesAndGame() {
        GameView.updateKeyEdges();
        GameSystem.updateSoundFades();
    }

    /**
     * One play pass: cheat skip, first-play notice, shop shortcuts, then the branch for menuType.
     */
    public static final void updateGame() {
        // With cheatUnlocked, bit 0x40 skips straight to the level result screen.
        if (cheatUnlocked && (GameView.gameKeysPressed & 0x40) != 0) {
            System.out.println("KEYPRESSED ?");
            setScreen(9, 9, false);
            return;
        }

        // Shown once, only during play. togglePause runs first so the game is paused under the
        // notice, which paintScreen draws until the left soft key.
        if (!introShown && menuType == 0) {
            introShown = true;
            togglePause();
            return;
        }
        // Bit 0x40, or a pending hasTarget, during normal play pauses and opens the shop at item 1
        // in its list view.
        if (!isHelpOpen && ((GameView.gameKeysPressed & 0x40) != 0 || hasTarget) && menuType == 0) {
            GameView.gameKeysPressed &= ~0x40;
            isHelpOpen = true;
            helpItem = 1;
            helpShowDetail = false;
            togglePause();
            menuType = 6;
            return;
        }
        // Bit 0x80 opens the same shop.
        if (!isHelpOpen && ((GameView.gameKeysPressed & 0x80) != 0 || hasTarget) && menuType == 0) {
            GameView.gameKeysPressed &= ~0x40;
            isHelpOpen = true;
            helpItem = 1;
            helpShowDetail = false;
            togglePause();
            menuType = 6;
            return;
        }
        // menuType: 0 play, 1 paused, 2 unpausing, 3, 4 and 5 the start, run and end of a popup
        // hold, 6 shop, 7 revive dialog.
        switch (menuType) {
            case 0:
                // resetGame is the actual play step.
                resetGame();
                return;
            case 1:
                if (isOptionsOpen) {
                    updateRunning();
                    return;
                }
                // The first pause shows the notice while isOptionsOpen is false. Bit 0x40 then
                // starts unpausing and sets isOptionsOpen, so later pauses run the pause menu.
                if ((GameView.gameKeysPressed & 0x40) != 0) {
                    menuType = 2;
                    isOptionsOpen = true;
                    return;
                }
                break;
            case 2:
                updateCountdown();
                return;
            case 3:
                menuType = 4;
                // A popup hold stamps the pause start, and menuType 4 keeps pauseElapsed current
                // until the hold ends.
                pauseStart = System.currentTimeMillis();
                return;
            case 4:
                pauseElapsed = System.currentTimeMillis() - pauseStart;
                return;
            case 5:
                menuType = 0;
                // Same hand-over as in updateCountdown: the finished pause is added to
                // pausedDuration before pauseElapsed is cleared.
                pausedDuration = pausedDuration + System.currentTimeMillis() - pauseStart;
                pauseElapsed = 0L;
                break;
            case 6:
                updateOptionsMenu();
                return;
            case 7:
                // payment states: 1 waiting for a reply, 2 paid, 3 failed
                if (PurchaseTask.state == 1) {
                    if (PurchaseTask.timer++ > 300) {
                        PurchaseTask.timer = 0;
                        PurchaseTask.state = 3;
                    }
                    return;
                }
                if (PurchaseTask.state == 2) {
                    if (PurchaseTask.timer++ > 100) {
                        PurchaseTask.timer = 0;
                        PurchaseTask.state = 0;
                        menuType = 1;
                        // A paid revive gives one life and returns to the pause, menuType 1.
                        lives++;
                        hasTarget = false;
                    }
                    return;
                }
                if (PurchaseTask.state == 3) {
                    if (PurchaseTask.timer++ > 100) {
                        PurchaseTask.timer = 0;
                        PurchaseTask.state = 0;
                        // A failed payment unpauses and ends play through playerState 2,
                        // updateDelay.
                        menuType = 2;
                        playerState = 2;
                        hasTarget = false;
                        playerState = 2;
                    }
                    return;
                }
                // Bit 0x80 declines the revive and ends play the same way.
                if ((GameView.gameKeysPressed & 0x80) != 0) {
                    GameView.gameKeysPressed &= ~0x80;
                    menuType = 2;
                    playerState = 2;
                    return;
                }
                if ((GameView.gameKeysPressed & 0x40) != 0) {
                    GameView.gameKeysPressed &= ~0x40;
                    GameView.gameKeysPressed &= ~0x10;
                    // The request runs on its own thread so the game loop keeps running. The
                    // PurchaseTask.state checks above pick up the result on later frames.
                    PurchaseTask smsStatus = PurchaseTask.getInstance();
                    smsStatus.send(BSG.appCode, BSG.productCodes[0] + " " + BSG.smsGameId + BSG.smsChannel + " IF5");
                    Thread smsThread = new Thread(smsStatus);
                    smsThread.start();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shop input and purchase results: moves between six items, opens and closes their details,
     * sends a request on confirm, and grants the item when a request succeeds.
     */
    public static final void updateOptionsMenu() {
        if (PurchaseTask.state == 1) {
            if (PurchaseTask.timer++ > 300) {
                PurchaseTask.timer = 0;
                PurchaseTask.state = 3;
            }
            return;
        }
        if (PurchaseTask.state == 2) {
            if (PurchaseTask.timer++ > 100) {
                PurchaseTask.timer = 0;
                PurchaseTask.state = 0;
                helpShowDetail = false;
                hasTarget = false;

                // hand out the purchased item
                if (helpItem == 1) {
                    // Item 1 is granted only while the gun level is below 2, so it never goes past 2.
                    if (gunLevel < 2) {
                        gunLevel++;
                        return;
                    }
                } else {
                    if (helpItem == 2) {
                        bombCountA += 5;
                        return;
                    }
                    if (helpItem == 3) {
                        // Item 3 sets the boost charges to 1000.
                        mineCount = 1000;
                        return;
                    }
                    if (helpItem == 4) {
                        timeLimit += 30000L;
                        return;
                    }
                    if (helpItem == 5) {
                        // Item 5 marks the level cleared and jumps to the result screen.
                        GameSystem.unlockedLevels[levelIndex] = true;
                        setScreen(9, 9, false);
                        return;
                    }
                    if (helpItem == 6) {
                        lives += 3;
                    }
                }
            }
            return;
        }
        if (PurchaseTask.state == 3) {
            if (PurchaseTask.timer++ > 100) {
                PurchaseTask.timer = 0;
                PurchaseTask.state = 0;
                helpShowDetail = false;
                hasTarget = false;
            }
            return;
        }
        // Bits 2 and 1 move the cursor between items 1 and 6 in the list view.
        if ((GameView.gameKeysPressed & 2) != 0 && !helpShowDetail) {
            if (helpItem < 6) {
                helpItem++;
                return;
            }
        } else if ((GameView.gameKeysPressed & 1) != 0 && !helpShowDetail) {
            if (helpItem > 1) {
                helpItem--;
                return;
            }
        } else {
            // number keys pick an item directly
            if ((GameView.keyState & 2) != 0 && !helpShowDetail) {
                helpItem = 1;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            if ((GameView.keyState & 4) != 0 && !helpShowDetail) {
                helpItem = 2;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            if ((GameView.keyState & 8) != 0 && !helpShowDetail) {
                helpItem = 3;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            if ((GameView.keyState & 0x10) != 0 && !helpShowDetail) {
                helpItem = 4;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            if ((GameView.keyState & 0x20) != 0 && !helpShowDetail) {
                helpItem = 5;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            if ((GameView.keyState & 0x40) != 0 && !helpShowDetail) {
                helpItem = 6;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            // Back from the list closes the shop and returns to the pause, menuType 1.
            if ((GameView.gameKeysPressed & 0x80) != 0 && !helpShowDetail) {
                GameView.gameKeysPressed &= ~0x80;
                GameView.gameKeysPressed &= ~0x40;
                menuType = 1;
                isHelpOpen = false;
                System.out.println("back");
                return;
            }
            // Back from a detail returns to the list, but not while a request is running.
            if ((GameView.gameKeysPressed & 0x80) != 0 && helpShowDetail && PurchaseTask.state == 0) {
                GameView.gameKeysPressed &= ~0x80;
                helpShowDetail = false;
                return;
            }
            if (((GameView.gameKeysPressed & 0x10) != 0 || (GameView.gameKeysPressed & 0x40) != 0) && !helpShowDetail) {
                GameView.gameKeysPressed &= ~0x40;
                GameView.gameKeysPressed &= ~0x10;
                helpShowDetail = true;
                dialogTimeout = 108;
                return;
            }
            if (((GameView.gameKeysPressed & 0x10) != 0 || (GameView.gameKeysPressed & 0x40) != 0) && helpShowDetail && PurchaseTask.state == 0) {
                GameView.resetKeyState();
                if (confirmEnabled) {
                    PurchaseTask smsStatus = PurchaseTask.getInstance();
                    smsStatus.send(BSG.appCode, BSG.productCodes[0] + " " + BSG.smsGameId + BSG.smsChannel + " IF12");
                    Thread smsThread = new Thread(smsStatus);
                    smsThread.start();
                }
            }
        }
    }

    /**
     * Pause menu frame: grows the box, updates the pause clock, then handles input (state 0) or a
     * label slide (state 1).
     */
    public static final void updateRunning() {
        // Fades pauseBoxScale up by a fixed-point step scaled by frameScale, capped at 100.
        pauseBoxScale += GameSystem.fixedToInt(GameSystem.fixedMultiply(pauseBoxStep, frameScale));
        if (pauseBoxScale > 100) {
            pauseBoxScale = 100;
        }

        pauseElapsed = System.currentTimeMillis() - pauseStart;

        // state 0 takes input and state 1 slides the label. Both share the screen's state field.
        switch (state) {
            case 0:
                updatePauseMenu();
                return;
            case 1:
                animateSlide();
                break;
            default:
                break;
        }
    }

    public static final void animateSlide() {
        // pauseNextEntry other than -1 means a slide to a new entry is under way. pauseLabelX moves by
        // pauseSlideStep until it leaves 0..128, then menuMode switches and pauseLabelX restarts from
        // the opposite edge. Example with +8 from 64: 72 … 136, switch, then 0, 8 … 64.
        if (pauseNextEntry != -1) {
            pauseLabelX += pauseSlideStep;
            if (pauseLabelX > 128 || pauseLabelX < 0) {
                menuMode = pauseNextEntry;
                pauseNextEntry = -1;
                if (pauseSlideStep > 0) {
                    pauseLabelX = 0;
                    return;
                }
                pauseLabelX = 128;
                return;
            }
        } else if (pauseLabelX < 64) {
            pauseLabelX += pauseSlideStep;

            if (pauseLabelX >= 64) {
                pauseLabelX = 64;
                state = 0;
                pauseSlideStep = 0;
                return;
            }
        } else {
            pauseLabelX += pauseSlideStep;

            if (pauseLabelX < 64) {
                pauseLabelX = 64;
                state = 0;
                pauseSlideStep = 0;
            }
        }
    }

    public static final void updatePauseMenu() {
        // entry 3 is skipped when moving sideways
        if ((GameView.gameKeys & 4) != 0) {
            pauseNextEntry = menuMode - 1;
            if (pauseNextEntry < 0) {
                pauseNextEntry = 4;
            }
            if (pauseNextEntry == 3) {
                pauseNextEntry--;
            }
            pauseSlideStep = GameSystem.fixedToInt(GameSystem.fixedMultiply(PAUSE_SLIDE_SPEED, frameScale));
            pauseLabelX = 64;
            state = 1;
        }
        if ((GameView.gameKeys & 8) != 0) {
            pauseNextEntry = menuMode + 1;
            if (pauseNextEntry > 4) {
                pauseNextEntry = 0;
            }
            if (pauseNextEntry == 3) {
                pauseNextEntry++;
            }
            pauseSlideStep = -GameSystem.fixedToInt(GameSystem.fixedMultiply(PAUSE_SLIDE_SPEED, frameScale));
            pauseLabelX = 64;
            state = 1;
        }

        scrollingDown = false;
        scrollingUp = false;
        // Scrolling one way is allowed only while pauseTextBottom is above 106 (togglePause sets it to
        // 999). Only the upper limit of 71 is enforced.
        if ((GameView.gameKeysPressed & 2) != 0 && pauseTextBottom > 106) {
            scrollY -= GameSystem.fixedToInt(GameSystem.fixedMultiply(SCROLL_STEP, frameScale));
            scrollingUp = true;
        }
        if ((GameView.gameKeysPressed & 1) != 0) {
            scrollY += GameSystem.fixedToInt(GameSystem.fixedMultiply(SCROLL_STEP, frameScale));
            scrollingDown = true;
        }

        if (scrollY > 71) {
            scrollY = 71;
        }

        // Bit 0x40 runs the entry: 0 resume with the countdown, 1 restart via screen 12, 2 sound
        // toggle, 3 vibration toggle, 4 quit to the menu.
        if ((GameView.gameKeysPressed & 0x40) != 0) {
            System.out.println("key pressed in pause menu");

            GameView.gameKeysPressed &= ~0x40;
            switch (menuMode) {
                case 0:
                    System.out.println("resume game");
                    menuType = 2;
                    isHelpOpen = false;
                    return;
                case 1:
                    menuType = 0;
                    setScreen(12, -1, true);
                    return;
                case 2:
                    {
                        if (GameSystem.soundEnabled) {
                            GameSystem.soundEnabled = false;
                        } else {
                            GameSystem.soundEnabled = true;
                        }

                        GameSystem.saveSettings();
                        return;
                    }
                case 3:
                    {
                        if (GameSystem.vibrationEnabled) {
                            GameSystem.vibrationEnabled = false;
                        } else {
                            GameSystem.vibrationEnabled = true;
                        }

                        GameSystem.saveSettings();
                        return;
                    }
                case 4:
                    menuType = 0;
                    GameSystem.loadMenuResources();
                    setScreen(5, 5, false);
                    break;
                default:
                    break;
            }
        }
    }

    public static final void resetGame() {
        // One play step: compass, level script, sprites, tiles, then the level end checks.
        findNearestTarget();
        Resources.applyResource(levelScript, null);
        Sprite.updateAll();
        TileMap.updateTiles();
        checkLevelTimer();
    }

    public static final void updateCountdown() {
        pauseElapsed = System.currentTimeMillis() - pauseStart;
        // The box shrinks by pauseBoxStep per frame, so from 100 with a step of 20 it takes six
        // frames to go below 0.
        pauseBoxScale -= GameSystem.fixedToInt(GameSystem.fixedMultiply(pauseBoxStep, frameScale));

        if (pauseBoxScale < 0) {
            menuType = 0;
            // The finished pause is moved into pausedDuration and pauseElapsed is cleared at the
            // same moment. If they were not updated together, paintTimer would count that pause
            // twice or not at all.
            pausedDuration = pausedDuration + System.currentTimeMillis() - pauseStart;
            pauseElapsed = 0L;
        }
    }

    public static final void togglePause() {
        // Paused with no pending shop request: start unpausing.
        if (menuType == 1 && !hasTarget) {
            System.out.println("handlePauseKeyPressed():PAUSEMODE_UNPAUSE");
            menuType = 2;
        } else if (menuType == 0) {
            System.out.println("handlePauseKeyPressed():PAUSEMODE_PAUSED");
            menuType = 1;
            menuMode = 0;
            pauseLabelX = 64;
            pauseSlideStep = 0;
            pauseBoxScale = 0;
            pauseTextBottom = 999;
            scrollY = 71;
            state = 0;
            // The objective text is rebuilt each pause, so its counts are current.
            buildObjectiveText();
            // Stamps the start of this pause. updateRunning and updateCountdown measure
            // pauseElapsed from it.
            pauseStart = System.currentTimeMillis();
        }

        // Any call drops a pending shop request.
        hasTarget = false;
    }

    public static final short lookupPair(short key) {
        int len = pairTable.length;
        // Returns 0 when the key is not in the table.
        for (int i = 0; i < len; i += 2) {
            if (pairTable[i] == key) {
                return pairTable[i + 1];
            }
        }
        return 0;
    }

    public static final void loadHud() {
        if (energyBarImage == null) {
            energyBarImage = GameSystem.loadImageWithPalette("energyBar.png", 0);
        }

        if (livesBoxImage == null) {
            livesBoxImage = GameSystem.loadImageWithPalette("noLives.png", 0);
        }

        // Both panel states start nonzero, so the energy bar and lives box show as soon as play
        // begins. lastHealth and healthShown start at the full scale of 600.
        energyState = 2;
        energyY = 5;
        energyBarHold = 30;
        lastHealth = 600;
        healthShown = 600;
        barrierBarState = 0;
        livesBoxState = 2;
        livesBoxY = 5;
        livesBoxHold = 30;
        livesShowDelay = 0;
        lastLives = 5;
        livesShown = 5;
    }

    public static final void unloadHud() {
        energyBarImage = null;
        livesBoxImage = null;
    }

    /**
     * Draws the HUD: lives box, score, energy bar, barrier bar, compass, target counter and clock,
     * bringing panels in when their values change.
     */
    public static final void paintHud(Graphics g) {
        if (menuType != 1) {
            // A lives change while the box is hidden slides it in from -20 showing the old count.
            if (livesBoxState == 0) {
                if (lives != lastLives) {
                    livesBoxState = 1;
                    livesShown = lastLives;
                    livesBoxY = -20;
                }
            } else {
                updateLivesBox();
            }
        }

        if (livesBoxState != 0) {
            paintLivesBox(g);
        }

        // The score is drawn at the top right every frame.
        GameSystem.drawNumber(g, 118, 7, score, true);

        if (player != null) {
            if (menuType != 1) {
                if (energyState == 0) {
                    if (player.health != lastHealth) {
                        energyState = 1;
                        healthShown = lastHealth;
                        energyY = -20;
                        // energyStep is one twelfth of the gap. Example: target 600 and health 480 give
                        // 10.
                        energyStep = (healthShown - player.health) / 12;
                    }
                } else {
                    updateEnergyPanel();
                }
            }

            if (energyState != 0) {
                paintEnergyBar(g);
            }
        }

        if (menuType != 1 && hasFleetBar) {
            if (barrierBarState == 0) {
                if (barrierHealth != lastBarrierHealth) {
                    barrierBarState = 1;
                    barrierShown = lastBarrierHealth;
                    barrierBarX = -30;
                    // barrierStep is one twelfth of the gap between the old and new barrier values.
                    // Integer division makes it 0 for gaps under 12.
                    barrierStep = (barrierShown - barrierHealth) / 12;
                }
            } else {
                updateBarrierPanel();
            }
        }

        if (barrierBarState != 0) {
            paintBarrierBar(g);
        }

        if (hasCompass && compassVisible) {
            paintCompass(g);
        }

        // The banner and target count share the energy bar's spot, so they show only while it is
        // hidden.
        if (hasArrows && energyState == 0) {
            GameView.resetClip(g);
            g.drawImage(bannerImage, 15, 12, Graphics.HCENTER | Graphics.VCENTER);
            GameSystem.drawNumber(g, 33, 7, targetTotals[0] - targetHits[0], false);
        }

        // The countdown is hidden while the energy bar or the lives box is on screen, because they
        // would overlap it.
        boolean inView = energyState == 0 && livesBoxState == 0;

        if (hasCountdown && inView) {
            paintTimer(g);
        }

        // These copies must stay after the checks above. They are the previous values against
        // which the next frame spots a change in health, barrierHealth or lives.
        if (player != null) {
            lastHealth = player.health;
        }
        lastBarrierHealth = barrierHealth;
        lastLives = lives;
    }

    public static final void paintBarrierBar(Graphics g) {
        // Same two-half drawing as paintEnergyBar, scaled by barrierStart, which must not be 0.
        // barrierBarX is used as the x position here.
        int width = fleetBarImage.getWidth() * barrierShown / barrierStart;

        // filled part from the upper half of the image, empty part from the lower half
        g.setClip(barrierBarX, 25, width, fleetBarImage.getHeight() >> 1);
        g.drawImage(fleetBarImage, barrierBarX, 25, Graphics.LEFT | Graphics.TOP);

        g.setClip(barrierBarX + width, 25, fleetBarImage.getWidth() - width, fleetBarImage.getHeight() >> 1);
        g.drawImage(fleetBarImage, barrierBarX, 25 - (fleetBarImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
    }

    public static final void paintEnergyBar(Graphics g) {
        // 600 is the full scale, matching the 600 set in loadHud. Example: a 60 px wide image at
        // healthShown 300 fills 30 px.
        int width = energyBarImage.getWidth() * healthShown / 600;

        g.setClip(5, energyY, width, energyBarImage.getHeight() >> 1);
        g.drawImage(energyBarImage, 5, energyY, Graphics.LEFT | Graphics.TOP);

        g.setClip(5 + width, energyY, energyBarImage.getWidth() - width, energyBarImage.getHeight() >> 1);
        g.drawImage(energyBarImage, 5, energyY - (energyBarImage.getHeight() >> 1), Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws the lives box image with the count 10 px into it.
     */
    public static final void paintLivesBox(Graphics g) {
        GameView.resetClip(g);
        g.drawImage(livesBoxImage, 63, livesBoxY, Graphics.LEFT | Graphics.TOP);
        GameSystem.drawNumber(g, 73, livesBoxY + 2, livesShown, false);
    }

    public static final void paintCompass(Graphics g) {
        int realDegree = GameSystem.atan2Degrees(targetX - player.posX, targetY - player.posY);

        // round to one of eight directions in tenths of a degree
        int direction = realDegree * 10;
        // Rounds the bearing to the nearest of eight 45-degree directions in tenths: 100 degrees
        // gives (1000 + 225) / 450 = 2, and 350 gives 8, wrapped to 0.
        direction += 225;
        direction = direction / 450;
        if (direction == 8) {
            direction = 0;
        }

        // The directions sit four per row in arrowsImage. The 16 × 16 clip at 100, 21 shows one of
        // them.
        int row = direction / 4;
        int column = direction % 4;
        g.setClip(100, 21, 16, 16);
        g.drawImage(arrowsImage, 100 - column * 16, 5 - row * 16 + 16, Graphics.LEFT | Graphics.TOP);
    }

    public static final void paintTimer(Graphics g) {
        // pauseElapsed (the pause in progress) and pausedDuration (finished pauses) are both
        // subtracted, so paused time never uses up timeLimit. Example: 90500 ms left is shown as 1
        // : 30.
        int timeLeft = (int)(timeLimit - (System.currentTimeMillis() - startTime - pauseElapsed - pausedDuration));

        if (timeLeft < 0) {
            timeLeft = 0;
        }

        // 90500 ms gives 1 minute and 30 seconds.
        int minutes = timeLeft / 60000;
        int seconds = timeLeft % 60000 / 1000;
        String text = ":";

        // blink during the last ten seconds
        if (timeLeft > 10000 || frameTick % 30 > 15) {
            GameSystem.drawNumber(g, 2, 25, minutes, false);
            GameView.resetClip(g);
            GameSystem.font.drawAligned(g, text, 9, 19, (byte)4);

            // Seconds under 10 are padded with a leading zero.
            if (seconds < 10) {
                GameSystem.drawNumber(g, 15, 25, 0, false);
                GameSystem.drawNumber(g, 22, 25, seconds, false);
                return;
            }
            GameSystem.drawNumber(g, 15, 25, seconds, false);
        }
    }
}
