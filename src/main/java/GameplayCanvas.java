/*
 * Runs a full-screen shooting game on a canvas. A worker thread started by start or startThread
 * ticks every frameDelayMs, and while no pause or end flag is set it advances the view turn,
 * camera, fireball, bat swarm and pickup, then repaints and waits for paint. Key callbacks set
 * scrollDir, launch the shot or fire a power orb, and advance the text screens. Bats are held as
 * an angle in degrees plus a radius that shrinks as they close in, and integer sine and cosine
 * tables scaled by 1000 turn these into screen offsets. The flags levelDone, levelFailed,
 * gameOver, gameWon and showInstructions decide whether a tick updates anything and which screen
 * paint draws.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Serves as the body of its own game thread; the thread field names the one live loop, and
 * clearing or replacing it ends an older loop at that loop's next check.
 */
public class GameplayCanvas extends FullCanvas implements Runnable {

  /**
   * Work modes for ScreenLoader, whose run method reads the state to choose between a plain image
   * load and a purge, reload and level restart.
   */
  private static final int    LOADER_IDLE = 0;
  private static final int    LOADER_LOAD_RESOURCES = 1;
  private static final int    LOADER_RELOAD_LEVEL = 2;

  /**
   * Prefixed to every name passed to loadImage, so all images are read as resources under this
   * folder.
   */
  private static final String IMAGE_PATH = "/icarus/";

  // Colors
  private static final int COLOR_DARK = 0x317910;

  // Labels
  private static final String LABEL_MENU   = "Menu";
  private static final String LABEL_PAUSE  = "Pause";
  private static final String LABEL_RESUME = "Resume";

  // Scoring
  private static final int    SCORE_UNIT = 100;

  // Game
  public int score = 0;

  // Ground bands
  private static final int[] BAND_HEIGHTS = {1, 2, 3, 4, 5, 5, 5, 6, 7, 7, 8, 12, 18, 25, 35};
  /**
   * Stripe palettes for the ground. paint uses row bandSet and gives each band the colour
   * abs(bandOffset + band index) modulo the row length, so lowering bandOffset each frame makes
   * the stripes appear to travel. The rows hold 4, 8, 12 and 16 entries, so with bandSet 1 the
   * colour pattern repeats every 8 bands.
   */
  private static final int[][] BAND_COLORS = {
    {COLOR_DARK, 0x2D700F, 0x2D700F, COLOR_DARK},
    {COLOR_DARK, COLOR_DARK, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F, COLOR_DARK, COLOR_DARK},
    {COLOR_DARK, COLOR_DARK, COLOR_DARK, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F, COLOR_DARK, COLOR_DARK, COLOR_DARK},
    {COLOR_DARK, COLOR_DARK, COLOR_DARK, COLOR_DARK, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F, 0x2D700F, COLOR_DARK, COLOR_DARK, COLOR_DARK, COLOR_DARK}
  };
  /**
   * Phase of the stripe colour cycle; paint lowers it once per unpaused frame and lets it go
   * negative, which is why paint takes its absolute value.
   */
  private int bandOffset = 0;
  private int bandSet = 1;

  // Menu
  private GameListener listener = null;

  // Game Resources
  private Image skyImage;
  private Image mountainsImage;
  private Image sightImage;
  private Image radarImage;
  private Image[] arthurImages = new Image[4];
  private Image healthImage;
  private Image fireballImage;

  private Image batApproachImage;
  private Image batDivebombImage;
  /**
   * Frame table for the approach sprite sheet. Frame k is approachW[k] by approachH[k] pixels and
   * starts approachYOffset[k] rows down the sheet, each offset being the previous one plus that
   * frame's height plus a 1-pixel gap (0, 0 + 11 + 1 = 12, 12 + 9 + 1 = 22). Index 0 is the
   * largest frame and is used for the nearest bats.
   */
  private int[] approachW      = {58, 47, 42, 38, 33, 28, 23, 18, 6};
  private int[] approachH      = {11, 9, 8, 7, 6, 5, 4, 3, 2};
  private int[] approachYOffset = {0, 12, 22, 31, 39, 46, 52, 57, 61};

  private Image batApproachFlapImage;
  /**
   * Flap-sheet frames laid out the same way, e.g. offsets 0, 0 + 15 + 1 = 16 and 16 + 13 + 1 = 30.
   */
  private int[] flapW        = {44, 38, 33, 30, 25, 22, 19, 16, 11};
  private int[] flapH        = {15, 13, 11, 10, 9, 8, 6, 5, 3};
  private int[] flapYOffset  = {0, 16, 30, 42, 53, 63, 72, 79, 85};

  private Image batFallImage;
  /**
   * Falling-sheet frames with the same sizes and offsets as the approach table, used while a shot
   * bat drops.
   */
  private int[]fallW        = {58, 47, 42, 38, 33, 28, 23, 18, 6};
  private int[]fallH        = {11, 9, 8, 7, 6, 5, 4, 3, 2};
  private int[]fallYOffset  = {0, 12, 22, 31, 39, 46, 52, 57, 61};

  private Image splatImage;
  private Image meshRedImage;
  private Image meshWhiteImage;
  private Image meshWhite2Image;
  private Image blasterImage;
  private Image powerUpImage;

  // Sine / Cosine table
  private int[] SIN_TABLE = {
    0,
    17,
    35,
    52,
    70,
    87,
    105,
    122,
    139,
    156,
    174,
    191,
    208,
    225,
    242,
    259,
    276,
    292,
    309,
    326,
    342,
    358,
    375,
    391,
    407,
    423,
    438,
    454,
    469,
    485,
    500,
    515,
    530,
    545,
    559,
    574,
    588,
    602,
    616,
    629,
    643,
    656,
    669,
    682,
    695,
    707,
    719,
    731,
    743,
    755,
    766,
    777,
    788,
    799,
    809,
    819,
    829,
    839,
    848,
    857,
    866,
    875,
    883,
    891,
    899,
    906,
    914,
    921,
    927,
    934,
    940,
    946,
    951,
    956,
    961,
    966,
    970,
    974,
    978,
    982,
    985,
    988,
    990,
    993,
    995,
    996,
    998,
    999,
    999,
    1000,
    1000,
    1000,
    999,
    999,
    998,
    996,
    995,
    993,
    990,
    988,
    985,
    982,
    978,
    974,
    970,
    966,
    961,
    956,
    951,
    946,
    940,
    934,
    927,
    921,
    914,
    906,
    899,
    891,
    883,
    875,
    866,
    857,
    848,
    839,
    829,
    819,
    809,
    799,
    788,
    777,
    766,
    755,
    743,
    731,
    719,
    707,
    695,
    682,
    669,
    656,
    643,
    629,
    616,
    602,
    588,
    574,
    559,
    545,
    530,
    515,
    500,
    485,
    469,
    454,
    438,
    423,
    407,
    391,
    375,
    358,
    342,
    326,
    309,
    292,
    276,
    259,
    242,
    225,
    208,
    191,
    174,
    156,
    139,
    122,
    105,
    87,
    70,
    52,
    35,
    17, 
    0,
    -17,
    -35,
    -52,
    -70,
    -87,
    -105,
    -122,
    -139,
    -156,
    -174,
    -191,
    -208,
    -225,
    -242,
    -259,
    -276,
    -292,
    -309,
    -326,
    -342,
    -358,
    -375,
    -391,
    -407,
    -423,
    -438,
    -454,
    -469,
    -485,
    -500,
    -515,
    -530,
    -545,
    -559,
    -574,
    -588,
    -602,
    -616,
    -629,
    -643,
    -656,
    -669,
    -682,
    -695,
    -707,
    -719,
    -731,
    -743,
    -755,
    -766,
    -777,
    -788,
    -799,
    -809,
    -819,
    -829,
    -839,
    -848,
    -857,
    -866,
    -875,
    -883,
    -891,
    -899,
    -906,
    -914,
    -921,
    -927,
    -934,
    -940,
    -946,
    -951,
    -956,
    -961,
    -966,
    -970,
    -974,
    -978,
    -982,
    -985,
    -988,
    -990,
    -993,
    -995,
    -996,
    -998,
    -999,
    -999,
    -1000,
    -1000,
    -1000,
    -999,
    -999,
    -998,
    -996,
    -995,
    -993,
    -990,
    -988,
    -985,
    -982,
    -978,
    -974,
    -970,
    -966,
    -961,
    -956,
    -951,
    -946,
    -940,
    -934,
    -927,
    -921,
    -914,
    -906,
    -899,
    -891,
    -883,
    -875,
    -866,
    -857,
    -848,
    -839,
    -829,
    -819,
    -809,
    -799,
    -788,
    -777,
    -766,
    -755,
    -743,
    -731,
    -719,
    -707,
    -695,
    -682,
    -669,
    -656,
    -643,
    -629,
    -616,
    -602,
    -588,
    -574,
    -559,
    -545,
    -530,
    -515,
    -500,
    -485,
    -469,
    -454,
    -438,
    -423,
    -407,
    -391,
    -375,
    -358,
    -342,
    -326,
    -309,
    -292,
    -276,
    -259,
    -242,
    -225,
    -208,
    -191,
    -174,
    -156,
    -139,
    -122,
    -105,
    -87,
    -70,
    -52,
    -35,
    -17
  };
  /**
   * Filled by the constructor as SIN_TABLE shifted by 90 degrees. SIN_TABLE holds one entry per
   * whole degree from 0 to 359, the sine scaled by 1000 (entry 30 is 500 and entry 90 is 1000), so
   * any product with either table is divided by 1000 afterwards.
   */
  private int[] COS_TABLE = new int[360];

  // Background

  private int   heading = 0;
  /**
   * Degrees the view turns per tick while left or right is held; bat angles, the horizon position
   * and the fireball's X shift by the same amount.
   */
  private int   turnStep = 2;
  private Random random = new Random();

  private int width;
  private int height;

  private int centerX;
  private int centerY;

  /**
   * Stops the game updates in run and freezes the bat animation, the sight and the ground stripes
   * in paint; while it is set keyPressed ignores every key except key 5 on end screens and the
   * soft keys.
   */
  private boolean paused = false;

  /**
   * The current loop thread; run keeps looping only while this still refers to it, so stop sets it
   * to null and start or startThread replace it.
   */
  private Thread thread = null;

  /**
   * Milliseconds the loop waits after each repaint, so a tick lasts this long plus the update and
   * paint time.
   */
  private int frameDelayMs = 30;

  private boolean screenCleared = false;

  private int frameCount = 0;

  /**
   * Direction held now: 0 none, 1 left, 2 right, 3 up, 4 down. keyPressed sets it and keyReleased
   * resets it to 0. Values 1 and 2 turn the view and swing the camera sideways; 3 and 4 only move
   * the camera.
   */
  private int scrollDir = 0;

  /**
   * paint draws the sky and the mountains twice, at x and at x + width, so any value within one
   * screen width left of 0 covers the screen.
   */
  private int skyX;
  private int mountainX;
  private int mountainY;
  private int groundY;
  /**
   * Depth at which updateSprites respawns a particle, measured from the top of the ground area
   * down to the screen bottom.
   */
  private int bottomLimit;

  /**
   * Particle sets in three sizes, moved by updateSprites. A negative Y means the item is still
   * waiting above the top; it moves down one pixel per tick until it reaches 0.
   */
  private int   smallCount = 10;
  private int[] smallX = new int[smallCount];
  private int[] smallY = new int[smallCount];

  private int   mediumCount = 2;
  private int[] mediumX = new int[mediumCount];
  private int[] mediumY = new int[mediumCount];

  private int   largeCount = 5;
  private int[] largeX = new int[largeCount];
  private int[] largeY = new int[largeCount];

  /**
   * Per-bat state, indexed 0 to batCount - 1, of which only the first levels[levelIndex][1] are
   * updated, drawn and hit-tested. batRadius is batFullRadius far out and 0 when the bat reaches
   * the player.
   */
  private int   batCount = 5;
  private int[] batOffsetX = new int[batCount];
  private int[] batOffsetY = new int[batCount];
  private int[] batX = new int[batCount];
  private int[] batY = new int[batCount];
  /**
   * Vertical spread picked at spawn, 0 to batJitterRange - 1, that sets an orbiting bat's fixed
   * height around centerY.
   */
  private int[] batJitter = new int[batCount];
  private int[] batAngle = new int[batCount];
  private int[] batRadius = new int[batCount];
  private int[] batHits = new int[batCount];
  /**
   * True while a bat is circling in or approaching; false while it retreats after a dive or after
   * swinging too far round.
   */
  private boolean[] batPatrolling = new boolean[batCount];
  private int[] batFrame = new int[batCount];
  /**
   * -1 for a live bat; after a kill it counts down the ticks of the fall.
   */
  private int[] batDeadTimer = new int[batCount];
  private int[] batFallSpeed = new int[batCount];

  /**
   * Ticks a shot bat falls before it respawns; its fall speed is chosen so it reaches the screen
   * bottom in about this many ticks.
   */
  private int deathFrames = 15;

  /**
   * -1 when a bat is not diving; otherwise the ticks left in a dive toward the bottom centre, with
   * diveStepX and diveStepY as the per-tick move.
   */
  private int[] divePhase = new int[batCount];
  private int[] diveStepX = new int[batCount];
  private int[] diveStepY = new int[batCount];
  /**
   * With 1, the whole dive distance is covered in one step.
   */
  private int diveSteps = 1; 
  /**
   * Far orbit radius. paintBats draws only bats inside it, and a size index is taken in steps of a
   * ninth of it.
   */
  private int batFullRadius = 1200;
  private int batJitterRange = 60;
  private int batMaxHits = 5;
  /**
   * Half-width, in degrees, of the front arc in which bats are drawn: from 315 through 0 to 45.
   */
  private int batVisibleAngle = 45;

  /**
   * Limit of camX and camY in either direction. The sky is drawn camRange above the top, so with
   * camY held within plus or minus camRange the sky's top edge stays at or above the screen top.
   */
  private int camRange = 20;

  private int sightOriginX = 0;
  private int sightOriginY = 0;
  private int camX = 0;
  private int camY = 0;

  /**
   * One fireball slot, so the fire key does nothing until the previous shot has aged shotDuration
   * ticks.
   */
  private int shotCount = 1;
  /**
   * Ticks a fireball takes to reach the sight. An age equal to it marks the slot free, and the hit
   * test runs on the tick the age reaches it.
   */
  private int shotDuration = 6;
  private int[] shotAge = new int[shotCount];
  /**
   * Per-tick travel of the shot, multiplied by 100 to keep integer precision.
   */
  private int[] shotDx = new int[shotCount];
  private int[] shotDy = new int[shotCount];
  private int[] shotX = new int[shotCount];
  private int[] shotY = new int[shotCount];

  private int shotStartX;
  private int shotStartY;
  /**
   * Hit marker position and frames left; paint draws it while splatFrames is above 0 and counts it
   * down.
   */
  private int splatX;
  private int splatY;
  private int splatFrames;

  /**
   * Horizon position from 0 to 719; turning moves it turnStep per tick, so a full turn takes 360
   * ticks, and caveX is derived from it.
   */
  private int scrollPos = 0;
  private int caveX = 0;

  /**
   * Ticks still needed with the cave on screen before the level is done; starts at the level's
   * column 0.
   */
  private int distanceLeft = 0;

  private Image caveImage;
  private Image distanceImage;

  private int arthurX;
  private int arthurY;

  /**
   * Player health, capped at 170; the HUD bar is scaled by health / 170, and run sets gameOver
   * once it drops to 0 or below.
   */
  private int health = 170;

  /**
   * Power orbs left, at most 3; key 1 spends one, and resetLevel and the orb pickup each add one.
   */
  private int ammo = 3;

  /**
   * Flash countdown set to 8 by an orb or the Super Nova pickup; run lowers it once per loop and
   * paint picks the flash frame from flashTimer >> 1.
   */
  private int flashTimer = 0;

  /**
   * Damage ticks left after a dive; each tick in updateBats takes the level's column 3 from
   * health, and paint covers the screen with the red mesh.
   */
  private int redFlash = 0;

  private Icarus owner = null;

  /**
   * One row per level. Column 0 is the ticks the cave must stay in view, column 1 the number of
   * active bats (it bounds loops over the per-bat arrays, so it must not exceed batCount), column
   * 2 the radius lost per approach tick, column 3 the health lost per damage tick, and column 4
   * the bat hit points.
   */
  public int[][] levels = {
      {1200, 3, 4, 3, 3, 2, 2},
      {1500, 4, 6, 3, 5, 3, 3},
      {1700, 5, 8, 3, 6, 5, 4},
      {2000, 5, 9, 4, 6, 6, 5}
  };

  public boolean levelDone = false;
  public boolean gameWon = false;
  public boolean retryLevel = false;
  public boolean showInstructions = false;

  /**
   * Row of levels in play. updateScroll increments it the moment a level is finished, so during
   * the story screen it already names the next row, and after the last level it equals
   * levels.length.
   */
  public int levelIndex = 0;


  /**
   * Entry 0 is the instructions. Entry n is shown after level n is finished, because levelIndex
   * has already moved on when paint reads it.
   */
  private static String[] storyTexts = {
      "Instructions\n\nSteer Arthur with the 2/4/6 & 8 keys and fire arrows by pressing 5. Use a 'Power Orb' by pressing 1. Defeat the evil bats to reach the caves and your destiny!\nPress Any Key",
      "Sir Gareth Rescued!\n\nHe tells you Sir Percival is being held captive by a Warlock in the Dark Caves.\n\nPress 5 to\nContinue your quest!", 
      "Sir Percival Rescued!\n\nSir Lamorak has been captured by an Orc Lord and is being held in deep in the Caves of Gundor.\n\nPress 5 to\nContinue your quest!", 
      "Sir Lamorak Rescued!\n\nHe tells you Sir Tristan is being held in the Caves of Mordred... an arduous journey awaits!\n\nPress 5 to\nContinue your quest!", 
      "Sir Tristan Rescued!\n\nYou have rescued the knights and conquered the Caves of Mordred!\n\nYour quest is over\n...for now.\n\nPress 5 To Continue"
  };
  /**
   * Set through showLevelFailed; paint then shows RETRY_TEXT, and key 5 calls continueLevel.
   */
  private boolean levelFailed = false;
  private static String RETRY_TEXT = "Game Over\n\nDo you want to continue your game from the start of the current level?\n\nPress 5 to Continue";
  private static String WIN_TEXT = "You've completed Episode 1: The Caves of Mordred. The saga continues in Episodes 2 and 3... \n\nDo you think you can do better, play again for more points, see how high you can go!\n\nPress 5 To Continue";

  public boolean gameOver = false;
  private static String GAME_OVER_TEXT = "Game Over\n\nYour quest has come to an end. You have failed to reunite the Knights of the Round Table!\n\nPress 5 To Continue";

  /**
   * Indexed by pickupType, in the same order as the switch in updateShots: three point bonuses,
   * Super Nova, Power Orb and Health Bonus.
   */
  private String[] rewardNames = {
      "2,000 pts",
      "4,000 pts",
      "6,000 pts",
      "Super Nova",
      "Power Orb",
      "Health Bonus"
  };

  /**
   * Ticks until the pickup next appears. It is 0 while the pickup is on screen, which updateShots
   * takes as the condition for a pickup hit.
   */
  private int pickupDelay = 100;
  private int pickupType = 0;

  /**
   * Left edge of the pickup. run moves it right one pixel per tick from -40, and updateBats shifts
   * it one more pixel on each turning tick.
   */
  private int pickupX = -100;
  private int pickupY = 40;
  private boolean pickupVisible = false;

  private Image powerUpsImage = null;

  /**
   * Rising reward label. powerUpsImage holds the labels in 9-pixel rows in pickupType order;
   * rewardY lines the chosen row up with the clip window, and paint moves both up together for
   * rewardFrames frames.
   */
  private int rewardFrames = 0;
  private int rewardX = 0;
  private int rewardY = 0;
  private int rewardClipX = 0;
  private int rewardClipY = 0;

  /**
   * Set by drawWrappedText; true while lines remain below the text box, which lets the down key
   * scroll.
   */
  private boolean textHasMore = false;

  /**
   * Number of wrapped lines skipped at the top of a text screen; reset to 0 whenever a text screen
   * is left.
   */
  private int scrollOffset = 0;


  /**
   * Images are loaded first because the layout below reads their sizes.
   */
  public GameplayCanvas(GameListener listener, Icarus owner) {
    loadResources();

    this.owner = owner;

    this.listener = listener;
    // quarter starts at 90 and is set to -1 after index 359 is read, so the next increment wraps
    // it to 0: COS_TABLE[269] is SIN_TABLE[359] and COS_TABLE[270] is SIN_TABLE[0], which is 0.
    for(int i = 0, quarter = 90; i < 360; i++, quarter++) {
        COS_TABLE[i] = SIN_TABLE[quarter];
        if(quarter >= 359) {
            quarter = -1;
        }
    }

    paused = false;
    width = getWidth();
    centerX = (width / 2);
    height = getHeight();
    centerY = (height / 2);

    // The mountain bottom sits 5 pixels below groundY, overlapping the first stripes; groundY is
    // where the sky ends, since the sky is drawn camRange pixels above the top.
    mountainY = skyImage.getHeight() - camRange - mountainsImage.getHeight() + 5;
    groundY = skyImage.getHeight() - camRange;

    bottomLimit = height - groundY;

    sightOriginX = (width - sightImage.getWidth()) / 2;
    sightOriginY = (height - sightImage.getHeight()) / 2;

    arthurX = (width - arthurImages[0].getWidth()) / 2;
    // Three quarters of Arthur's image height is on screen and the bottom quarter hangs below the
    // edge; for a 40-pixel image y is height - 30.
    arthurY = height - ((arthurImages[0].getHeight() / 4) * 3); 

    // Each particle starts at a random column up to 99 pixels above the screen, so the particles
    // enter at staggered times.
    for(int i = 0; i < smallCount; i++) {
        smallX[i] = randomInt(width);
        smallY[i] = -randomInt(100);
    }
    for(int i = 0; i < mediumCount; i++) {
        mediumX[i] = randomInt(width);
        mediumY[i] = -randomInt(100);
    }
    for(int i = 0; i < largeCount; i++) {
        largeX[i] = randomInt(width);
        largeY[i] = -randomInt(100);
    }
    // Initialize bat swarm
    for(int i = 0; i < batCount; i++) {
        // Every bat starts far out at a random angle, patrolling, not diving and alive. These
        // offsets are unscaled; updateBats recomputes them each tick with its /8 and /1000
        // scaling.
        batJitter[i] = randomInt(batJitterRange);
        batAngle[i] = randomInt(360);
        batRadius[i] = batFullRadius;      
        batOffsetX[i] = (SIN_TABLE[batAngle[i]] * batRadius[i]);
        batOffsetY[i] = (COS_TABLE[batAngle[i]] * batRadius[i]);

        batPatrolling[i] = true;

        batHits[i] = batMaxHits;

        divePhase[i] = -1;
        batDeadTimer[i] = -1;
    } 
    for(int i = 0; i < shotCount; i++) {
        // An age equal to shotDuration marks the slot free.
        shotAge[i] = shotDuration;
    }
    // Launch point of every fireball, near the bottom centre.
    shotStartX = centerX - 1;
    shotStartY = height - 20;
  }

  /**
   * Assigns every image field from its file and sets only slot 0 of arthurImages, the only slot
   * paint draws. A file that fails to load leaves its field null.
   */
  public void loadResources() {
    System.out.println("IcarusCanvas.loadResources()");
    skyImage = loadImage("sky.png");
    mountainsImage = loadImage("mountains.png");
    arthurImages[0] = loadImage("icarus0.png");
    meshWhiteImage = loadImage("mesh_white.png");
    meshWhite2Image = loadImage("mesh_white2.png");
    meshRedImage = loadImage("mesh_red.png");
    radarImage = loadImage("radar.png");
    batApproachImage = loadImage("bats/approach.png");
    batApproachFlapImage = loadImage("bats/approach_flap.png");
    batFallImage = loadImage("bats/fall.png");
    batDivebombImage = loadImage("bats/divebomb.png");
    sightImage = loadImage("sight.png");
    healthImage = loadImage("health.png");
    caveImage = loadImage("cave.png");
    distanceImage = loadImage("distance.png");
    fireballImage = loadImage("fireball.png");
    splatImage = loadImage("splat.png");
    blasterImage = loadImage("blaster_on.png");
    powerUpImage = loadImage("power_up.png");
    powerUpsImage = loadImage("power_ups.png");
  }

  /**
   * Drops each image reference and asks for garbage collection; paint cannot draw the game screen
   * again until loadResources has run.
   */
  public void purgeResources() {
    System.out.println("IcarusCanvas.purgeResources()");
    skyImage = null;
    mountainsImage = null;
    arthurImages[0] = null;
    meshWhiteImage = null;
    meshWhite2Image = null;
    meshRedImage = null;
    radarImage = null;
    batApproachImage = null;
    batApproachFlapImage = null;
    batFallImage = null;
    batDivebombImage = null;
    sightImage = null;
    healthImage = null;
    caveImage = null;
    distanceImage = null;
    fireballImage = null;
    splatImage = null;
    blasterImage = null;
    powerUpImage = null;
    powerUpsImage = null;
    System.gc();
  }

  /**
   * When createImage throws, prints the file name and returns null instead of passing the
   * exception on.
   */
  public Image loadImage(String fileName) {
    Image image = null;
    try {
      image = Image.createImage(IMAGE_PATH + fileName);
    } catch(Exception e) {
      System.out.println("Unable to load " + fileName);
    }
    return image;
  }

  /**
   * Resets the whole game to level 0 and starts a fresh loop thread. The health doubling and orb
   * increment in resetLevel change nothing here, because health and ammo were just set to their
   * caps.
   */
  public void start(boolean showInstructions) {
    levelIndex = 0;
    ammo = 3;
    health = 170;
    score = 0;
    levelFailed = false;
    gameOver = false;
    levelDone = false;
    gameWon = false;
    retryLevel = false;
    this.showInstructions = showInstructions;
    resetLevel();
    thread = new Thread(this);
    thread.start();
  }
                     
  /**
   * Restarts the current level after a failure with full health, three orbs and a score of 0; if
   * retryLevel is set it first steps back one level. Bats start at radius 1200 to 1499, outside
   * the drawn range, so they fly in.
   */
  public void continueLevel() {
    paused = false;
    if(retryLevel) {
      levelIndex--;
    }
    System.out.println("Continuing level " + levelIndex + " ...");
    retryLevel = false;
    scrollDir = 0;
    skyX = 0;
    mountainX = 0;
    frameCount = 0;
    caveX = centerX;
    scrollPos = 0;
    score = 0;
    redFlash = 0;
    health = 170;
    // Reads the row after any step back above.
    distanceLeft = levels[levelIndex][0];
    ammo = 3;
    levelDone = false;
    levelFailed = false;
    gameOver = false;
    showInstructions = false;
    for(int i = 0; i < batCount; i++) {
        batJitter[i] = randomInt(batJitterRange);
        batAngle[i] = randomInt(360);
        batRadius[i] = batFullRadius + randomInt(batFullRadius / 4);
        batOffsetX[i] = (SIN_TABLE[batAngle[i]] * batRadius[i]);
        batOffsetY[i] = (COS_TABLE[batAngle[i]] * batRadius[i]);
        batPatrolling[i] = true;
        batHits[i] = levels[levelIndex][4];
        divePhase[i] = -1;
    } 
    for(int i = 0; i < shotCount; i++) {
        shotAge[i] = shotDuration;
    }  
  }

  // After a won game, plays on from the first level with the score kept.
  public void continueGame() {
    gameWon = false;
    levelIndex = 0;
    // resetLevel leaves score alone, which is how the score carries into the new run.
    resetLevel();
  }

  /**
   * Prepares the level in levelIndex and keeps the score. Health doubles up to 170 (60 becomes
   * 120, 100 becomes 170) and one orb is restored up to 3. The pickup comes back after 300 to 599
   * ticks with a random type.
   */
  public void resetLevel() {
    paused = false;
    scrollDir = 0;
    skyX = 0;
    mountainX = 0;
    frameCount = 0;
    redFlash = 0;
    caveX = centerX;
    distanceLeft = levels[levelIndex][0];
    scrollPos = 0;
    pickupDelay = 300 + randomInt(300);
    pickupVisible = false;
    pickupType = randomInt(rewardNames.length);

    health *= 2;
    if (health > 170) { health = 170; }
    if (ammo < 3) { ammo++; }

    retryLevel = false;
    levelDone = false;

    for(int i = 0; i < batCount; i++) {
      batJitter[i] = randomInt(batJitterRange);
      batAngle[i] = randomInt(360);
      batRadius[i] = batFullRadius + randomInt(batFullRadius / 4);
      batOffsetX[i] = (SIN_TABLE[batAngle[i]] * batRadius[i]);
      batOffsetY[i] = (COS_TABLE[batAngle[i]] * batRadius[i]);
      batPatrolling[i] = true;
      batHits[i] = levels[levelIndex][4];
      divePhase[i] = -1;
    } 
    for(int i = 0; i < shotCount; i++) {
      shotAge[i] = shotDuration;
    }
  }

  public void showLevelFailed() {
    levelFailed = true;
    repaint();
  }

  /**
   * The game state advances only while no flag blocks it, but health is checked, flashTimer
   * counted down and the screen repainted on every loop, so pause and text screens still refresh.
   */
  public void run() {
    Thread thisThread = Thread.currentThread();
    // The loop ends once thread no longer refers to this thread, either set to null by stop
    // or replaced by a new start. wait releases the monitor for frameDelayMs between frames.
    while(thisThread == thread)  {
      synchronized(this) {
        try {
          if(!paused && !showInstructions && !levelDone && !gameWon && !gameOver && !levelFailed) {
            frameCount++;
            updateScroll();
            // updateScroll may have just set levelDone and advanced levelIndex; skipping the rest
            // keeps that tick from using the next row, which after the last level would be past
            // the end of levels.
            if(!levelDone){
            updateCamera();
            updateShots();
            updateBats();
            }
            // Pickup cycle: count pickupDelay down, show the pickup at x = -40, move it one pixel
            // right per tick until it passes the right edge, then hide it and schedule the next
            // one 300 to 699 ticks ahead.
            if(pickupDelay > 0) {
              pickupDelay--;
            } else if(!pickupVisible) {
              pickupX = -40;
              pickupVisible = true;
            } else if(pickupX > getWidth()) {
              pickupVisible = false;
              pickupDelay = 300 + randomInt(400);
            } else {
              pickupX += 1;        
            }
          }
          if(health <= 0) {
            gameOver = true;
          }
          if(flashTimer > 0) {
              flashTimer--;
          }
          repaint();
          // serviceRepaints makes this frame's paint finish before the loop waits.
          serviceRepaints();
          wait(frameDelayMs);
        } catch(InterruptedException e) {}
      }
    }
    System.out.println("IcarusCanvas.run(): Terminated");
  }

  /**
   * Stops updates and makes paint clear the screen once, so the paused overlay starts from black.
   */
  public void pause() {
    paused = true;
    screenCleared = false;
  }

  /**
   * After stop the thread field is null and the old loop has ended, so a new thread is started;
   * otherwise the running loop simply goes on unpaused.
   */
  public void resume() {
    if(thread == null) {
      startThread();
    } else {
      paused = false;
      screenCleared = false;
    }
  }

  /**
   * Clearing thread ends the loop at its next check, and paused keeps the state frozen until
   * startThread.
   */
  public void stop() {
    thread = null;
    paused = true;
  }

  public void startThread() {
    thread = new Thread(this);
    thread.start();
    paused = false;
  }

  /**
   * While left or right is held, turns the heading, shifts the sky one pixel and the mountains two
   * for parallax, and moves scrollPos round a 720-unit horizon. It then counts distanceLeft down
   * on every tick the cave is on screen, whether the view is turning or not.
   */
  private void updateScroll() {
    if(scrollDir == 1) { // scroll view right
        heading -= turnStep;
        if(heading < 0) {
            heading = 359;
        }
        // Keeps skyX within one screen width left of 0; paint tiles the sky at skyX and skyX +
        // width.
        skyX += 1;
        if(skyX >= 0) {
            skyX = -width;
        }
        mountainX += 2;
        if(mountainX >= 0) {
            mountainX = -width;
        }
        scrollPos += turnStep;
        // Wraps scrollPos into 0 to 719 in both directions.
        if(scrollPos <= -1) {
            scrollPos = 719;
        }
        if(scrollPos >= 720) {
            scrollPos = 0;
        }
        // cave appears / disappears at the horizon wrap
        if(scrollPos >= (720 - centerX - caveImage.getWidth())) {
            caveX = centerX - (720 - scrollPos);
        } else {
            if(scrollPos <= centerX) {
                caveX = centerX + scrollPos;
            } else {
                caveX = -100;
            }
        }
    } else 
    if(scrollDir == 2) { // scroll view left
        heading += turnStep;
        if(heading > 359) {
            heading = 0;
        }
        skyX -= 1;
        if(skyX <= -width) {
            skyX = 0;
        }
        mountainX -= 2;
        if(mountainX <= -width) {
            mountainX = 0;
        }
        scrollPos -= turnStep;
        if(scrollPos <= -1) {
            scrollPos = 719;
        }
        if(scrollPos >= 720) {
            scrollPos = 0;
        }
        // Same cave mapping as for the other turn direction.
        if(scrollPos >= (720 - centerX - caveImage.getWidth())) {
            caveX = centerX - (720 - scrollPos);
        } else {
            if(scrollPos <= centerX) {
                caveX = centerX + scrollPos;
            } else {
                caveX = -100;
            }
        }
    }
    // Check for level completion
    if(caveX >= 0 && caveX <= width) {
      distanceLeft--;
      if(distanceLeft == 0) {
        levelDone = true;
        levelIndex++;
      }
    }
  }

  /**
   * Moves the particles as if flying past. Depth Y grows by 1 plus about a sixteenth of itself
   * each tick, and X is pushed away from the centre by (offset from centre × Y) >> 8; for x 40,
   * centre 64 and Y 32 that is 24 × 32 >> 8 = 3, giving 37. Turning shifts each particle sideways
   * by Y / 2.
   */
  private void updateSprites() {
    if(scrollDir == 1) {
        for(int i = 0; i < smallCount; i++) {
            if(smallY[i] > 0) {
                smallX[i] += (smallY[i] >> 1);
            }
        }
        for(int i = 0; i < mediumCount; i++) {
            if(mediumY[i] > 0) {
                mediumX[i] += (mediumY[i] >> 1);
            }
        }
        for(int i = 0; i < largeCount; i++) {
            if(largeY[i] > 0) {
                largeX[i] += (largeY[i] >> 1);
            }
        }
    } else if(scrollDir == 2) {
        for(int i = 0; i < smallCount; i++) {
            if(smallY[i] > 0) {
                smallX[i] -= (smallY[i] >> 1);
            }
        }
        for(int i = 0; i < mediumCount; i++) {
            if(mediumY[i] > 0) {
                mediumX[i] -= (mediumY[i] >> 1);
            }
        }
        for(int i = 0; i < largeCount; i++) {
            if(largeY[i] > 0) {
                largeX[i] -= (largeY[i] >> 1);
            }
        }
    }
    for(int i = 0; i < smallCount; i++) {
        smallY[i] += 1;
        if(smallY[i] > 0) {
            smallY[i] += (smallY[i] >> 4);
            int d = ((width >> 1) - smallX[i]);
            smallX[i] -= ((d * smallY[i]) >> 8);
        }
        // Respawns once past bottomLimit or off either side; small particles restart just above
        // the top, the larger ones up to 99 pixels above.
        if(smallY[i] > bottomLimit || smallX[i] < -5 || smallX[i] > width) {
            smallX[i] = randomInt(width);
            smallY[i] = -5;
        }
    }
    for(int i = 0; i < mediumCount; i++) {
        mediumY[i] += 1;
        if(mediumY[i] > 0) {
            mediumY[i] += (mediumY[i] >> 4);
            int d = (centerX - mediumX[i]);
            mediumX[i] -= ((d * mediumY[i]) >> 8);
        }
        if(mediumY[i] > bottomLimit || mediumX[i] < -5 || mediumX[i] > width) {
            mediumX[i] = randomInt(width);
            mediumY[i] = -randomInt(100);
        }
    }
    for(int i = 0; i < largeCount; i++) {
        largeY[i] += 1;
        if(largeY[i] > 0) {
            largeY[i] += (largeY[i] >> 4);
            int d = (centerX - largeX[i]);
            largeX[i] -= ((d * largeY[i]) >> 8);
        }     
        if(largeY[i] > bottomLimit || largeX[i] < -5 || largeX[i] > width) {
            largeX[i] = randomInt(width);
            largeY[i] = -randomInt(100);
        }
    }
  }

  /**
   * Moves the camera one pixel per tick toward the held direction, clamped to plus or minus
   * camRange; the right key (2) raises camX and the left key lowers it.
   */
  public void updateCamera() {
    if(scrollDir == 2) { // move cam right
        if(camX < camRange) {
            camX ++;
        }
    } else if(scrollDir == 1) { // move cam left
        if(camX > -camRange) {
            camX --;
        }
    } else if(scrollDir == 3) { // move cam up
        if(camY > -camRange) {
            camY --;
        }
    } else if(scrollDir == 4) { // move cam down
        if(camY < camRange) {
            camY ++;
        }
    }
  }

  /**
   * Applies pending dive damage and turns the active bats with the view. It then runs each bat's
   * state (falling after a kill, approaching, or retreating to the far orbit) and finally turns
   * angle and radius into a screen position.
   */
  public void updateBats() {
    if(redFlash > 0) {
      // Five damage ticks follow a dive, costing 15 health on the first level (column 3 is 3) and
      // 20 on the last.
      health -= levels[levelIndex][3];
      redFlash--;
    }
    if(scrollDir == 1) { // bats slide left
        for(int i = 0; i < levels[levelIndex][1]; i++) {
            batAngle[i] += turnStep;
        }
        // Moves the pickup with the view so it keeps its place in the scene.
        pickupX++;
    } else if(scrollDir == 2) { // bats slide right
        for(int i = 0; i < levels[levelIndex][1]; i++) {
            batAngle[i] -= turnStep;
        }
        pickupX--;
    }
    for(int i = 0; i < levels[levelIndex][1]; i++) {
        if(batDeadTimer[i] >= 0) { // Handle bat death spiral
            batDeadTimer[i]--;
            // At the end of the fall the bat respawns at full radius with a random angle and
            // height and the level's hit points.
            if(batDeadTimer[i] == -1) {
                batRadius[i] = batFullRadius;
                batAngle[i] = randomInt(360);
                batHits[i] = levels[levelIndex][4]; // reset bat hit points
                batJitter[i] = randomInt(batJitterRange);
                batDeadTimer[i] = -1;
            }
        } else if(batPatrolling[i]) {
            /* Bat approaching: turn it towards the front and close in,
             * diving once it reaches the player.
             */
            if(batAngle[i] > 10 && batAngle[i] < 350) {
                if(batAngle[i] > 60 && batAngle[i] < 300) {
                    batPatrolling[i] = false;
                } else if(batAngle[i] <= 180) {
                    batAngle[i] -= 1;
                } else {
                    batAngle[i] += 1;
                }
            } else {
                batRadius[i] -= levels[levelIndex][2];
            }
            // Radius 0 starts a dive from the bat's current screen position to the bottom centre,
            // split into diveSteps steps.
            if(batRadius[i] <= 0) {
                if(divePhase[i] == -1) {
                    divePhase[i] = diveSteps;
                    diveStepX[i] = (centerX - batX[i]) / diveSteps;
                    diveStepY[i] = (height - batY[i]) / diveSteps;
                }
                // When the dive ends, the player is hurt only if the bat is still inside the front
                // window; the bat then flips 180 degrees to the far side and retreats.
                if(divePhase[i] == 0) {
                    if(batAngle[i] <= 10 || batAngle[i] >= 350) {
                        redFlash = 5;
                    }
                    batPatrolling[i] = false;
                    if(batAngle[i] >= 180) {
                        batAngle[i] -= 180;
                    } else {
                        batAngle[i] += 180;
                    }
                    divePhase[i] = -1;
                } else {
                    divePhase[i]--;
                }
            }
        } else {
            /* Bat retreating: move it back out to full radius
             * and round the orbit before it approaches again.
             */
            if(batRadius[i] < batFullRadius) {
                // Retreat grows the radius 4 per tick, 300 ticks from 0 to 1200, while the angle
                // steps one degree toward 0; at full radius the bat patrols again.
                batRadius[i] += 4;
            }
            if(batAngle[i] <= 180) {
                batAngle[i] -= 1;
            } else {
                batAngle[i] += 1;
            }
            if(batRadius[i] >= batFullRadius) {
                batPatrolling[i] = true;
            }
        }
        // Ensure "batAngle" contained in 0-359
        if(batAngle[i] <= -1) {
            // Snaps instead of wrapping modulo: -2 becomes 359 and 361 becomes 0. This relies on
            // each tick moving an angle by only a few degrees.
            batAngle[i] = 359; 
        }
        if(batAngle[i] >= 360) {
            batAngle[i] = 0;
        }
        // Calculate bat X+Y offset position for orbit
        batOffsetX[i] = (SIN_TABLE[batAngle[i]] * (batRadius[i] / 8)) / 1000;
        batOffsetY[i] = (COS_TABLE[batAngle[i]] * (batRadius[i] / 8)) / 1000;
        // Update the x,y position for current bat
        if(divePhase[i] >= 0) { // Bat divebombing
            batX[i] += diveStepX[i];
            batY[i] += diveStepY[i];
        } else if(batDeadTimer[i] >= 0) { // Bat falling
            batY[i] += batFallSpeed[i];
            // A falling bat's radius grows 5 per tick, shrinking its sprite as it drops, but stops
            // below full radius so the bat stays drawn.
            if((batRadius[i] + 5) < batFullRadius) {
                batRadius[i] += 5;
            }
        } else { // Bat orbiting screen
            // Orbiting bats sit at twice the X offset from centre (17 becomes 34 pixels) at a
            // fixed height set by their jitter; the Y offset is used only by the radar.
            batX[i] = centerX + ((batOffsetX[i] * 2));
            batY[i] = centerY - (batJitterRange >> 1) + batJitter[i];
        }
    }
  }

  /**
   * Moves the fireball in a straight line from the launch point over shotDuration ticks. On its
   * last tick it resolves at most one bat hit and a possible pickup grab at the centre of the
   * sight.
   */
  public void updateShots() {
    // Centre of the sight in screen coordinates, the point a shot hits.
    int sightDrawX = sightOriginX + camX + (sightImage.getWidth() / 2);
    int sightDrawY = sightOriginY + camY + (sightImage.getHeight() / 2);
    for(int i = 0; i < shotCount; i++) {
        if(scrollDir == 1) { // scroll view right
            shotX[i] += turnStep;
        } else if(scrollDir == 2) { // scroll view left
            shotX[i] -= turnStep;
        }
        if(shotAge[i] < shotDuration) {
            // Age shot
            shotAge[i]++;
            // Calculate shots X,Y
            shotX[i] = shotStartX + (shotAge[i] * shotDx[i]) / 100;
            shotY[i] = shotStartY - (shotAge[i] * shotDy[i]) / 100;
            // Check for shot/bat and shot/power orb collision once the shot
            // has completed its travel to the sight.
            if(shotAge[i] == shotDuration) {
                /* Only the nearest bat under the sight can be hit,
                 * so check the bats in order of closeness.
                 */
                boolean []batChecked = new boolean[levels[levelIndex][1]];
                // Set up record of bats already checked for collision (none)
                for(int j = 0; j < levels[levelIndex][1]; j++) {
                  batChecked[j] = false;
                }
                // Each pass takes the unchecked bat with the smallest radius; the break after a
                // hit ends the search, so one shot damages one bat and a farther bat is hit only
                // if every nearer one was missed.
                for(int j = 0; j < levels[levelIndex][1]; j++) {
                  int nearestRadius = 100000;
                  int nearestBat = -1;
                  // Find next closest bat
                  for(int z = 0; z < levels[levelIndex][1]; z++) {
                        if(batChecked[z]) {
                            continue;
                        } else if(batRadius[z] < nearestRadius || batChecked[0] == false && nearestBat == -1) {
                            nearestBat = z;
                            nearestRadius = batRadius[z];
                        }
                    }
                    // Flag next bat found already been checked
                    batChecked[nearestBat] = true;
                    // Get bat image size for collision checking
                    int batSize = (nearestRadius / (batFullRadius / approachW.length)) - 1;
                    if(batSize < 0) {
                        batSize = 0;
                    }
                    if(batSize < approachW.length) {
                        int halfW = approachW[batSize] >> 1;
                        int halfH = approachH[batSize] >> 1;
                        // Hit box: within half the frame width across and a full frame height
                        // above or below, shifted by the camera, and only for live bats within 60
                        // degrees of the front.
                        if((sightDrawX >= batX[nearestBat] - halfW && sightDrawX <= batX[nearestBat] + halfW) && 
                                (sightDrawY >= batY[nearestBat] - approachH[batSize] - camY && sightDrawY <= batY[nearestBat] + approachH[batSize] - camY) &&
                                (batAngle[nearestBat] < 60 || batAngle[nearestBat] > 300) && batDeadTimer[nearestBat] == -1) {
                            // Hit!
                            score += SCORE_UNIT;
                            splatX = sightDrawX - (splatImage.getWidth() >> 1);
                            splatY = sightDrawY - (splatImage.getHeight() >> 1);
                            splatFrames = 3;
                            // The last hit point starts the death fall with a speed that brings
                            // the bat to the bottom edge in deathFrames ticks; otherwise one point
                            // is taken.
                            if(batHits[nearestBat] == 1) {
                                // Bat shot dead
                                batDeadTimer[nearestBat] = deathFrames;
                                batFallSpeed[nearestBat] = (height - batY[nearestBat]) / deathFrames;
                            } else {
                                // Bat shot damaged
                                batHits[nearestBat]--;
                            }
                            break;
                        }
                    }
                }
                // Check for collision with rewards
                if(pickupDelay == 0 && (sightDrawX >= pickupX && sightDrawX <= pickupX + powerUpImage.getWidth()) && (sightDrawY >= pickupY - camY && sightDrawY <= pickupY + powerUpImage.getHeight() - camY)) {
                  System.out.println(rewardNames[pickupType] + " given");
                  // Swaps rewards that would do nothing: an orb with full ammo becomes Super Nova,
                  // and a health bonus at full health becomes 4,000 points.
                  if(pickupType == 4 && ammo >= 3) {
                    pickupType = 3;
                  }
                  if (health == 170 && pickupType == 5) {
                    pickupType = 1;
                  }
                  switch(pickupType) {
                    case 0:
                      score += 2000;
                      break;
                    case 1:
                      score += 4000;
                      break;
                    case 2:
                      score += 6000;
                      break;
                    case 3:
                      // Super Nova acts like an orb without spending one: each active bat scores
                      // and falls over deathFrames + 5 ticks.
                      flashTimer = 8;
                      for (int x = 0; x < levels[levelIndex][1]; x++) {
                        score += SCORE_UNIT;
                        batDeadTimer[x] = deathFrames + 5;
                        batFallSpeed[x] = (height - batY[x]) / (deathFrames + 5);
                      }
                      break;
                    case 4:
                      if (ammo < 3) {
                        ammo++;
                      }
                      break;
                    case 5:
                      health += 40;
                      if (health > 170) { health = 170; }
                      break;
                    default:
                      break;
                  }
                  // Starts the rising label; rewardY moves up 9 pixels per type so that type's row
                  // lines up with the 9-pixel clip window at the sight.
                  rewardFrames = 15;
                  rewardX = sightDrawX - (powerUpsImage.getWidth() / 2);
                  rewardY = sightDrawY - (9 * pickupType);
                  rewardClipX = rewardX;
                  rewardClipY = sightDrawY;
                  pickupVisible = false;
                  // The next pickup comes 300 to 899 ticks later with a fresh random type.
                  pickupDelay = 300 + randomInt(600);
                  pickupType = randomInt(rewardNames.length);
                }
            }
        }
    }
  }

  public void paint(Graphics g) {
    // screenCleared false forces one full black clear. pause, resume, showNotify and hideNotify reset
    // it so leftovers from other screens are wiped.
    if(!screenCleared) {
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      screenCleared = true;
    }
    // Draws the play scene back to front (sky, stripes, mountains, cave, pickup, bats, sight,
    // fireball, splat, Arthur, flashes, HUD, labels), or a text screen once a level or the game
    // has ended. bandOffset, rewardFrames and splatFrames advance here, so they move at the paint
    // rate.
    if(!levelDone && !gameOver && !levelFailed && !gameWon) {
      // The scene moves against camY, so looking up (negative camY) pushes it down; Arthur moves
      // only half the camera offset, for depth.
      int dy = -camY;
      g.drawImage(skyImage, skyX, -camRange + dy, g.TOP | g.LEFT);
      g.drawImage(skyImage, skyX + width, -camRange + dy, g.TOP | g.LEFT);
      int bandY = groundY + dy;
      // Bands run downward from groundY, 143 pixels in all, and the loop stops once past the
      // bottom edge.
      for(int i = 0; i < BAND_HEIGHTS.length; i++) {
          // Java's % keeps the sign of a negative bandOffset, hence Math.abs: with bandOffset -3,
          // band 0 takes colour 3 of the 8-entry row.
          int ci = Math.abs(bandOffset + i) % BAND_COLORS[bandSet].length;
          g.setColor(BAND_COLORS[bandSet][ci]);
          g.fillRect(0, bandY, width, BAND_HEIGHTS[i]);
          bandY += BAND_HEIGHTS[i];
          if(bandY > height) {
            break; // no reason to draw rest of bands off screen anyway!
          }
      }
      if(!paused) {
        bandOffset--;
      }
      g.drawImage(mountainsImage, mountainX, mountainY + dy, g.TOP | g.LEFT);
      g.drawImage(mountainsImage, mountainX + width, mountainY + dy, g.TOP | g.LEFT);
      g.drawImage(caveImage, caveX, groundY + dy - caveImage.getHeight(), g.TOP | g.LEFT);

      // The instructions are painted over a black fill, and the rest of the scene is not drawn.
      if(showInstructions) {
        paintTitle(g);
        return;
      }

      if(pickupVisible) {
        g.drawImage(powerUpImage, pickupX, pickupY - camY, g.TOP | g.LEFT);
      }

      if(rewardFrames > 0) {
        // Clips to one 9-pixel label row, then restores the full-screen clip that later drawing
        // relies on.
        g.setClip(rewardClipX, rewardClipY, powerUpsImage.getWidth(), 9);
        g.drawImage(powerUpsImage, rewardX, rewardY, g.TOP | g.LEFT);
        rewardY--;
        rewardClipY--;
        rewardFrames--;
        g.setClip(0, 0, getWidth(), getHeight());
      }

      paintBats(g);

      if(!paused) {
          g.drawImage(sightImage, sightOriginX + camX, sightOriginY + camY, g.TOP | g.LEFT);
      }
      for(int i = 0; i < shotCount; i++) {
        if(shotAge[i] < shotDuration) {
            g.drawImage(fireballImage, shotX[i], shotY[i], g.TOP | g.LEFT);
        }
      }
      if(splatFrames > 0) {
        g.drawImage(splatImage, splatX, splatY, g.TOP | g.LEFT);
        splatFrames--;
      }
      g.drawImage(arthurImages[0], arthurX + (camX>>1), arthurY + (camY>>1), g.TOP | g.LEFT);

      if(flashTimer > 0) {
        // flashTimer >> 1 picks the frame as the timer falls from 8: at 7 and 6 a white fill, at 5
        // and 4 meshWhiteImage, at 3 and 2 meshWhite2Image, at 8 and 1 nothing. Both meshes are
        // tiled using meshWhiteImage's size.
        if((flashTimer >> 1 == 1) || (flashTimer >> 1 == 2)) {
          int meshWidth = meshWhiteImage.getWidth();
          int meshHeight = meshWhiteImage.getHeight();
          int meshY = 0;
          while(meshY < height) {
              int meshX = 0;
              while(meshX < width) {
                  if(flashTimer >> 1 == 1) {
                    g.drawImage(meshWhite2Image, meshX, meshY, g.TOP | g.LEFT);
                  } else {
                    g.drawImage(meshWhiteImage, meshX, meshY, g.TOP | g.LEFT);
                  }
                  meshX += meshWidth;
              }
              meshY += meshHeight;
          }
        } else if(flashTimer >> 1 == 3) {
          g.setColor(0xffffff);
          g.fillRect(0, 0, getWidth(), getHeight());
        }
      }


      paintHud(g);

      // While damage ticks remain, the red mesh covers the screen and the soft-key labels are left
      // out.
      if(redFlash > 0) {
        int meshWidth = meshRedImage.getWidth();
        int meshHeight = meshRedImage.getHeight();
        int meshY = 0;
        while(meshY < height) {
            int meshX = 0;
            while(meshX < width) {
                g.drawImage(meshRedImage, meshX, meshY, g.TOP | g.LEFT);
                meshX += meshWidth;
            }
            meshY += meshHeight;
        }
      } else {
        if(paused) {
            // Shift binds looser than subtraction, so this is (width - text width) >> 1, which
            // centres the text.
            owner.font.drawString(g, "Paused!", width - owner.font.stringWidth("Paused!") >> 1, height - owner.font.getHeight() >> 1);
            owner.font.drawString(g, LABEL_MENU, 3, height - owner.font.getHeight() - 2);
            owner.font.drawString(g, LABEL_RESUME, width - owner.font.stringWidth(LABEL_RESUME) - 3, height - owner.font.getHeight() - 2);
        } else {
            owner.font.drawString(g, LABEL_MENU, 3, height - owner.font.getHeight() - 2);
            owner.font.drawString(g, LABEL_PAUSE, width - owner.font.stringWidth(LABEL_PAUSE) - 3, height - owner.font.getHeight() - 2);
        }
      }
    } else {
      // Text screens in priority order: won, failed, game over, level done; the story entry comes
      // from the already advanced levelIndex.
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      // Get background image
      int y = 0;
      if(owner.scrollImage != null) {
          y = (getHeight() - owner.scrollImage.getHeight()) / 2;
          g.drawImage(owner.scrollImage, 0, y, g.TOP | g.LEFT);
      }
      if(gameWon == true) {
        drawWrappedText(g, WIN_TEXT, y + 29, 135);
      } else if(levelFailed == true) {
        drawWrappedText(g, RETRY_TEXT, y + 29, 105);
        owner.font.drawString(g, LABEL_MENU, 5, getHeight() - 15);        
      } else if(gameOver == true) {
        drawWrappedText(g, GAME_OVER_TEXT, y + 29, 135);
      } else if(levelDone) {
        drawWrappedText(g, storyTexts[levelIndex], y + 29, 135);
      } 
    }
  }

  /**
   * Draws active bats farthest first so nearer ones overlap them, and only bats inside the full
   * radius and within batVisibleAngle of the front. Each sheet frame is cut out with a clip that
   * is restored afterwards.
   */
  public void paintBats(Graphics g) {
    g.setColor(0xff0000);
    boolean []batDrawn = new boolean[levels[levelIndex][1]];
    for(int i = 0; i < levels[levelIndex][1]; i++) {
      batDrawn[i] = false;
    }
    // draw bats from farthest to nearest so nearer ones are on top
    for(int n = 0; n < levels[levelIndex][1]; n++) {
        int farthestRadius = -1;
        int farthestBat = -1;
        for(int z = 0; z < levels[levelIndex][1]; z++) {
            if(batDrawn[z]) {
                continue;
            } else if(batRadius[z] > farthestRadius || (farthestBat == -1 && batDrawn[z] == false)) {
                farthestBat = z;
                farthestRadius = batRadius[z];
            }
        }
        batDrawn[farthestBat] = true;
        if(batRadius[farthestBat] < batFullRadius) {
            if ((batAngle[farthestBat] >= 360 - batVisibleAngle) || (batAngle[farthestBat] <= batVisibleAngle)) {
                // Same size index as in updateShots.
                int batSize = (batRadius[farthestBat] / (batFullRadius / approachW.length)) - 1;
                if(batSize < 0) {
                    batSize = 0;
                }
                if(batPatrolling[farthestBat] == false) {
                    if(batDeadTimer[farthestBat] >= 0) {
                        int x = batX[farthestBat] - (fallW[batSize] >> 1);
                        int y = batY[farthestBat] - (fallH[batSize] >> 1) - camY;
                        g.setClip(x, y, fallW[batSize], fallH[batSize]);
                        g.drawImage(batFallImage, x, y - fallYOffset[batSize], g.TOP | g.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                    } else if(batFrame[farthestBat] > (approachYOffset.length / 2)) {
                        int x = batX[farthestBat] - (flapW[batSize] >> 1);
                        int y = batY[farthestBat] - (flapH[batSize] >> 1) - camY;
                        g.setClip(x, y, flapW[batSize], flapH[batSize]);
                        g.drawImage(batApproachFlapImage, x, y - flapYOffset[batSize], g.TOP | g.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                        if(!paused) {
                            batFrame[farthestBat]++;
                        }
                        if(batFrame[farthestBat] > 8) {
                            batFrame[farthestBat] = 0;
                        }
                    } else {
                        int x = batX[farthestBat] - (approachW[batSize] >> 1);
                        int y = batY[farthestBat] - (approachH[batSize] >> 1) - camY;
                        g.setClip(x, y, approachW[batSize], approachH[batSize]);
                        g.drawImage(batApproachImage, x, y - approachYOffset[batSize], g.TOP | g.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                        if(!paused) {
                            batFrame[farthestBat]++;
                        }
                    }
                } else {
                    // Only patrolling bats show the divebomb image while diving.
                    if(divePhase[farthestBat] >= 0) {
                        g.drawImage(batDivebombImage, batX[farthestBat] - (batDivebombImage.getWidth() >> 1), batY[farthestBat] - (batDivebombImage.getHeight() >> 1) - camY, g.TOP | g.LEFT);
                    } else if(batDeadTimer[farthestBat] >= 0) {
                        int x = batX[farthestBat] - (fallW[batSize] >> 1);
                        int y = batY[farthestBat] - (fallH[batSize] >> 1) - camY;
                        g.setClip(x, y, fallW[batSize], fallH[batSize]);
                        g.drawImage(batFallImage, x, y - fallYOffset[batSize], g.TOP | g.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                    } else if(batFrame[farthestBat] > (approachYOffset.length / 2)) {
                        int x = batX[farthestBat] - (flapW[batSize] >> 1);
                        int y = batY[farthestBat] - (flapH[batSize] >> 1) - camY;
                        g.setClip(x, y, flapW[batSize], flapH[batSize]);
                        g.drawImage(batApproachFlapImage, x, y - flapYOffset[batSize], g.TOP | g.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                        if(!paused) {
                            batFrame[farthestBat]++;
                        }
                        if(batFrame[farthestBat] > 8) {
                            batFrame[farthestBat] = 0;
                        }
                    } else {
                        int x = batX[farthestBat] - (approachW[batSize] >> 1);
                        int y = batY[farthestBat] - (approachH[batSize] >> 1) - camY;
                        g.setClip(x, y, approachW[batSize], approachH[batSize]);
                        g.drawImage(batApproachImage, x, y - approachYOffset[batSize], g.TOP | g.LEFT);
                        g.setClip(0, 0, getWidth(), getHeight());
                        if(!paused) {
                            batFrame[farthestBat]++;
                        }
                    }
                    if(batDeadTimer[farthestBat] < 0) {
                        // Health bar over live patrolling bats: an 11 by 3 outline with a fill of
                        // healthPercent / 10 pixels; with 3 hit points and 2 left, (100 / 3) × 2 =
                        // 66 gives a 6-pixel fill.
                        int healthBarY = batY[farthestBat] - (approachH[batSize] >> 1) - camY - 5;
                        g.setColor(0x000000);
                        g.drawRect(batX[farthestBat] - 5, healthBarY, 11, 3);
                        int healthPercent = (100 / levels[levelIndex][4]) * batHits[farthestBat];
                        g.setColor(0xff0000);
                        g.fillRect(batX[farthestBat] - 4, healthBarY + 1, healthPercent / 10, 2);
                    }
                }
            }
        }
    }
  }

  /**
   * Draws the radar with one dot per active bat, the health and distance bars as clipped images,
   * the score, and one icon per orb.
   */
  public void paintHud(Graphics g) {
    // Draw radar background for details of bats on screen
    int radarCenterX = 15;
    int radarCenterY = 16;
    int radarStep = 13;
    g.drawImage(radarImage, 0, 0, g.TOP | g.LEFT);
    g.setColor(0x000);
    for(int i = 0; i < levels[levelIndex][1]; i++) {
        if(batRadius[i] <= batFullRadius) {
            // Offsets are scaled by 13 / 150, so a bat at full radius lands 13 pixels from the
            // radar centre; Y is subtracted so angle 0, where the cosine is largest, plots above
            // the centre.
            g.fillRect(radarCenterX + ((batOffsetX[i] * radarStep) / (batFullRadius / 8)), radarCenterY - ((batOffsetY[i] * radarStep) / (batFullRadius / 8)), 2, 2);
        }
    }
    // Width is image width × health / 170, worked in thousandths for integer precision: a 34-pixel
    // image at health 85 gives 34000 / 170 = 200, then × 85 / 1000 = 17.
    g.setClip(62, 3, healthImage.getWidth() * 1000 / 170 * health / 1000, 3);
    g.drawImage(healthImage, 62, 3, g.TOP | g.LEFT);
    // With 1200 ticks needed and 600 left: 600 × 1000 / 1200 / 10 = 50; a 30-pixel image gives 50
    // × 300 / 1000 = 15 pixels.
    g.setClip(62, 11, (levels[levelIndex][0] - distanceLeft) * 1000 / levels[levelIndex][0] / 10 * (distanceImage.getWidth() * 1000 / 100) / 1000, 3);
      // progress as a percentage of the level distance, scaled to the bar width
    g.drawImage(distanceImage, 62, 11, g.TOP | g.LEFT);
    g.setClip(0, 0, width, height);
    owner.font.drawString(g, Integer.toString(score), 61, 17);
    for (int x = 0; x < ammo; x++) {
      g.drawImage(blasterImage, 98 + ( x * (blasterImage.getWidth() + 1)), 17, g.TOP | g.LEFT);
    } 
  }

  public void paintTitle(Graphics g) {
    int y = 0;

    g.setColor(0);
    g.fillRect(0, 0, getWidth(), getHeight());
    // Get background image
    if(owner.scrollImage != null) {
        y = (getHeight() - owner.scrollImage.getHeight()) / 2;
        g.drawImage(owner.scrollImage, 0, y, g.TOP | g.LEFT);
    }

    // Draw instructions
    if(showInstructions) {
      drawWrappedText(g, storyTexts[0], y + 25, 132);
    }
  }

  /**
   * Splits the wrapped message into lines, skips the first scrollOffset of them and draws the rest
   * centred until the box height is used. textHasMore starts true and is cleared once a line among
   * the last two is drawn.
   */
  public void drawWrappedText(Graphics g, String message, int startY, int boxHeight) {
    Vector lines = BitmapFont.split("\n", owner.font.wrap(message, 100).trim());
    int lineY = startY;
    textHasMore = true;
    for(int i = 0; i < lines.size(); i++) {
        if(i < scrollOffset) {
            continue;
        }
        if((lineY) < (startY + boxHeight)) {
            String line = (String) lines.elementAt(i);
            owner.font.drawString(g, line, (width - owner.font.stringWidth(line)) / 2, lineY);
            lineY += owner.font.getLineHeight();

            if(i >= lines.size() - 2) {
              textHasMore = false;
            }
        }
    }
  }

  /**
   * Keys are handled in priority order: any key dismisses the instructions, key 5 advances end
   * screens, soft keys open the menu or toggle pause, nothing else acts while paused, and key 1
   * fires an orb. After that come direction and fire keys during play, or up and down to scroll a
   * text screen.
   */
  public void keyPressed(int keyCode) {
    // Cancel instructions if displayed
    if(showInstructions == true) {
        showInstructions = false;
        scrollOffset = 0;
        return;
    }
    // Handle end of text screens
    if(keyCode == KEY_NUM5) {
      if(gameWon) {
        scrollOffset = 0;
        owner.checkHighScore();
        return;
      } else if (levelFailed) {
        scrollOffset = 0;
        continueLevel();
        return;
      } else if (gameOver) {
        scrollOffset = 0;
        owner.checkHighScore();
        return;
      } else if (levelDone) {
        levelDone = false;
        scrollOffset = 0;
        // levelIndex has already moved past the finished level, so equality with levels.length
        // means the last level is done.
        if(levelIndex == levels.length) {
          gameWon = true;
          repaint();
          return;
        }
        resetLevel();
        return;
      }
    }
    // Soft keys: menu and pause/resume
    if((!owner.altKeyMode && keyCode == KEY_SOFT_LEFT) || (owner.altKeyMode && (keyCode == -21 || keyCode == 21))) {
      listener.onGameEnded(this, 0);
    } else if((!owner.altKeyMode && keyCode == KEY_SOFT_RIGHT) || (owner.altKeyMode && (keyCode == -22 || keyCode == 22))) {
      if(!paused) {
        pause();
      } else {
        resume();
      }
    }
    // Handle all other key handling events
    if(paused) {
      return;
    }
    if(keyCode == KEY_NUM1) {
        // Ignored on end screens or with no orbs left; otherwise each active bat scores SCORE_UNIT
        // and falls over deathFrames + 5 ticks while the 8-tick flash plays.
        if(ammo > 0 && !levelDone && !gameWon && !gameOver) {
          ammo--;
          flashTimer = 8;
          for(int i = 0; i < levels[levelIndex][1]; i++) {
            score += SCORE_UNIT;
            batDeadTimer[i] = deathFrames + 5;
            batFallSpeed[i] = (height - batY[i]) / (deathFrames + 5);
          }
          repaint();
        }
        return;
    } 
    int kind = getGameAction(keyCode);
    // During play, direction keys set scrollDir until released; on other screens up and down
    // scroll the text.
    if(!levelDone && !gameWon && !showInstructions) {
      if(kind == LEFT || keyCode == KEY_NUM4) {
        scrollDir = 1;
      } else if(kind == RIGHT || keyCode == KEY_NUM6) {
          scrollDir = 2;
      } else if(kind == UP || keyCode == KEY_NUM2) {
          scrollDir = 3;
      } else if(kind == DOWN || keyCode == KEY_NUM8) {
          scrollDir = 4;
      } else if(kind == FIRE || keyCode == KEY_NUM5) {
          // Fires only if the single slot is free.
          int freeShot = -1;
          for(int i = 0; i < shotCount; i++) {
            if(shotAge[i] >= shotDuration) {
                freeShot = i;
                break;
            }
          }
          if(freeShot >= 0) {
            shotAge[freeShot] = 0;
            shotX[freeShot] = centerX;
            shotY[freeShot] = height;
            // Per-tick steps stored × 100 for precision: camX 12 gives 12 × 100 / 6 = 200.
            shotDx[freeShot] = (camX) * 100 / shotDuration;
            shotDy[freeShot] = (sightOriginY - camY) * 100 / shotDuration;
          }
      }
    } else {
      if (kind == UP && scrollOffset > 0) {
        scrollOffset--;
      } else if (kind == DOWN && textHasMore) {
        scrollOffset++;
      }
      repaint();
    }
  }

  /**
   * Releasing any direction key stops movement, even while another direction key is still held.
   */
  public void keyReleased(int keyCode) {
    int kind = getGameAction(keyCode);
     if(kind == LEFT || keyCode == KEY_NUM4) {
      scrollDir = 0;
    } else if(kind == RIGHT || keyCode == KEY_NUM6) {
        scrollDir = 0;
    } else if(kind == UP || keyCode == KEY_NUM2) {
        scrollDir = 0;
    } else if(kind == DOWN || keyCode == KEY_NUM8) {
        scrollDir = 0;
    }
  }

  public void showNotify() {
    screenCleared = false;
  }

  /**
   * Pauses so the game does not advance while another screen is shown.
   */
  public void hideNotify() {
    pause();
    screenCleared = false;
  }

  /**
   * Returns 0 to value - 1 from the absolute remainder; value must be positive, since 0 makes %
   * throw ArithmeticException.
   */
  private int randomInt(int value) {
    return (Math.abs(random.nextInt() % value));
  }

  /**
   * Shows the loading canvas, then on a new thread loads images and switches the display back to
   * the game canvas; the method that started it sets state to pick the work.
   */
  public class ScreenLoader implements Runnable {
    private int state = LOADER_IDLE;
    private GameplayCanvas canvas;
    private Icarus game;

    public ScreenLoader(GameplayCanvas canvas, Icarus game) {
        this.canvas = canvas;
        state = LOADER_IDLE;
        this.game = game;
    }

    public void loadResourcesAsync() {
        state = LOADER_LOAD_RESOURCES;
        game.display.setCurrent(game.loadingCanvas);
        new Thread(this).start();
    }

    public void reloadLevelAsync() {
        state = LOADER_RELOAD_LEVEL;
        game.display.setCurrent(game.loadingCanvas);
        new Thread(this).start();
    }

    public void run() {
        if(state == LOADER_LOAD_RESOURCES) {
            canvas.loadResources();
            game.display.setCurrent(canvas);
        } else if(state == LOADER_RELOAD_LEVEL) {
            // The reload path first purges the owner's resources, then reloads images and restarts
            // the level through continueLevel before showing the canvas.
            game.purgeResources();
            canvas.loadResources();
            canvas.continueLevel();
            game.display.setCurrent(canvas);
        }
    }
  }
}
