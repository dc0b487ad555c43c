/*
 * Runs a whole 128 by 128 pixel racing game on one full-screen canvas. Its integer screen field
 * picks what paint draws and which key handler runs. A shared java.util.Timer task fires every 83
 * ms to advance slide-in animations, race counters and the wipe transition, then repaints. A
 * screen change goes through switchScreen, then the cover wipe, then startScreen, whose
 * short-lived thread calls setScreen to drop images, load the next screen's data and start the
 * reveal wipe. Most game state is static, so the timer thread, the key and paint thread, and the
 * loader and network threads all read and write it. Progress is kept in SaveData, and run posts
 * the last score over HTTP.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen codes used below: 11 title, 12 main menu, 20 exit credits, 30 between screens, 31 race
 * loading, 32 score posting, 41 instructions, 42 about, 50 high scores, 70 race result, 90 race,
 * 91 car select, 92 track select, 93 tuning, 101 underground hub.
 */
public final class RaceCanvas extends FullCanvas implements Runnable
{    
    /**
     * scrollX is the main-menu skyline scroll, wrapped into 0..127, and bgX is the tiling cursor
     * for drawing it. slideInA and slideInB count timer ticks up to 8 after a left or right menu
     * move, and the skyline scrolls while either is below 8. arrowOffset is a 0..2 bob for the
     * side arrows.
     */
    public int scrollX = 0, bgX, slideInA, slideInB, arrowOffset;    
    /**
     * Wipe state. A transType of 0 is a reveal that ends with input re-enabled; any other value is
     * a cover wipe whose end opens the screen with that code. transNext is stored by
     * startTransition and passed back unchanged when setScreen starts the reveal.
     */
    public int transType, transWidth, transHeight, transNext, transFrame, transSteps;
    /**
     * Set only when a reveal ends; drawTransition stops drawing bars while it is true.
     */
    public boolean transDone;
	/**
	 * Thread running the score post in run, started when screen 32 opens.
	 */
	public Thread worker;
	
	/**
	 * Lines shown on the score-posting screen; run fills them from the server reply or from the
	 * error.
	 */
	public String loadingTitle = "", loadingText2 = "", loadingText = "";
	/**
	 * With 1, the body text is drawn 12 px higher and loadingText2 is hidden; with 2, the password
	 * is added to the posted body.
	 */
	public int textStyle = 1;
	/**
	 * Lines per page of scrolling text: 6 on the instructions and about screens, 3 on track
	 * select.
	 */
	public byte itemsPerPage = 7;
	/**
	 * menuState depends on the screen: the main menu uses 1 for the Continue or New Game prompt; a
	 * race uses 0 running, 1 pause menu and 2 paused after the canvas was hidden; car select uses
	 * 1 for the colour choice; tuning uses 1 for the buy view. selection is the highlighted index
	 * on the current screen.
	 */
	public byte menuState, selection;
	
	/**
	 * Track number 1..5; it indexes backgrounds[stage - 1] and the completion slot
	 * trackUnlocks[stage].
	 */
	public static byte stage;
    /**
     * frameCounter counts timer ticks and, in a race, drives the countdown. It wraps from 9999 to
     * 31, not 0, so the race stays past its 30-tick countdown. scrollOffset is a negative pixel
     * offset in steps of 10 px, one text line each.
     */
    public static int frameCounter, scrollOffset;
    public static Graphics graphics;
    /**
     * Index 0 marks more text above, 1 more text below, and 2 and 3 are drawn at the left and
     * right edges of the track and tuning pickers.
     */
    public static Image arrowImages[];
    public static SpriteList sprites;
    public String textLines[], mainMenuItems[], pauseMenuItems[],undergroundItems[], upgradeNames[];
    public boolean paused;
    public static boolean carSliding, braking, inputEnabled = true, hasLevel, collided;
    public MainMidlet midlet;
    /**
     * Static image slots that releaseImages empties on every screen change so that the next
     * screen's images fit in memory.
     */
    public static Image carImages[], miscImages[], sceneImages[], backgrounds[], meterImage;
    /**
     * gameMode is 100 for Quick Race or 101 for Go Underground. nitroMeter is the meter fill in
     * pixels, 0..112.
     */
    public static int slideOffset, colorIndex, gameMode, totalTime, rank, nitroMeter, difficulty, cash, finalRank;    
	/**
	 * Holds the road, the player's trackPos and speed, the steering flags and the finish line; the
	 * AI cars are placed and ranked against its trackPos.
	 */
	public static RoadRenderer player;       
    /**
     * Scratch buffers for ImageLoader.buildImage, overwritten before each image is built.
     */
    public static byte palette[], imageData[];        
    /**
     * The four AI cars, also registered in sprites by loadResources.
     */
    public static CarSprite cars[]; 
    /**
     * carStats holds the base Accel, Speed and Handling levels for each of the three car models.
     * upgradePrices[item][owned] is the cost of the next level of a tuning item. cityPoints and
     * undergroundPoints are x, y pixels for blinking window lights on the menu and hub skylines.
     */
    public static int carStats[][], upgradePrices[][], cityPoints[][], undergroundPoints[][];
    /**
     * upgradeLevels are the Accel, Speed and Handling levels, shown as 7 px per level.
     * upgradeOwned counts the levels bought (0..2) per tuning item, and its slot 0 holds the
     * chosen palette. In trackUnlocks, slot 0 is -1 with no career, 0 during a career, and above 0
     * the current championship round; slots 1..5 are set to 1 when that stage is won. raceWins
     * goes up when a championship race ends below first.
     */
    public static short upgradeLevels[], upgradeOwned[], trackUnlocks[], raceWins;       
    /**
     * slideY and panelY are set to 150 and 30 on screen entry, and the timer lowers each by 3 per
     * tick until it reaches 0. Both start values are multiples of 3, so they land exactly on 0.
     * arrowTimer counts down 5 ticks after a move, then resets steerFrame to centre.
     */
    public static int slideY, panelY, arrowTimer;
    public static Image panelImage, titleImage, coverImage, carPreview; 
    public static Image logoImage, steeringImages[];    
    /**
     * steerFrame picks steeringImages: 0 centre, 1 after a left or up move, 2 after a right or
     * down move. barAnim grows to 12 to animate the car-select stat bars.
     */
    public static byte steerFrame, barAnim;
    public SaveData profile;
    public static SoundManager sound;
    /**
     * finishState is 0 while racing, counts up from 1 during the Finish banner, and is -1 once the
     * result is settled. raceType is 102 for Free Run and 103 for Race in the hub. idleTicks
     * counts ticks since a colour change was requested.
     */
    public static int finishState, raceTime, hours, minutes, seconds, bonus, paletteIndex, carFrame, raceType, idleTicks;
    public static byte carType;
    public static Timer timer;
    public static Random random;
    public static boolean nitroOn, championshipUnlocked, visible, spareFlag, loadingCar;
    public static boolean raceComplete, resultSaved;
	public static String hourText, minuteText, secondText, rankSuffix;
	/**
	 * Current screen code; paint, keyPressed and the timer all branch on it.
	 */
	public int screen;
        
        public RaceCanvas(MainMidlet midlet) {
            
            this.midlet = midlet;
            
            // The timer is static and created only by the first construction, so its task keeps
            // ticking that first instance for the life of the program.
            if (timer == null) {
               timer = new Timer();
               
               // Fixed-delay schedule of 83 ms, about 12 ticks a second, starting at once; every
               // screen's animation speed is counted in these ticks.
               timer.schedule(new TimerTask() {
                  private final RaceCanvas canvas;

                  {
                     this.canvas = RaceCanvas.this;
                  }

                  public final void run() {
                        // No work while the canvas is hidden, so nothing advances in the
                        // background.
                        if(!RaceCanvas.visible) {
                            return;
                        }

                        // Slides the footer panel and the header bar toward their resting
                        // positions 3 px per tick.
                        if(RaceCanvas.slideY != 0) {
                            RaceCanvas.slideY -= 3;
                        }

                        if(RaceCanvas.panelY != 0) {
                            RaceCanvas.panelY -= 3;
                        }

                        if(RaceCanvas.arrowTimer != 0) {
                            RaceCanvas.arrowTimer--;                            
                        }

                        // Once the highlight timer has run out, the steering wheel returns to
                        // centre.
                        if(RaceCanvas.arrowTimer == 0) {
                            RaceCanvas.steerFrame = 0;
                        }

                        // Counts up to 8 ticks after a key reset them; drawTitle scrolls the
                        // skyline while they are below 8.
                        if(this.canvas.slideInA < 8) {
                            this.canvas.slideInA++;
                        }

                        if(this.canvas.slideInB < 8) {
                            this.canvas.slideInB++;
                        }

                        // Screen 30 is the gap between screens, so counters stop both while paused
                        // and during a screen switch.
                        if(!this.canvas.paused && this.canvas.screen != 30) {
                            // Wraps to 31 rather than 0 so that the race's countdown test (above
                            // 30) stays passed.
                            if(++RaceCanvas.frameCounter == 9999) {
                                RaceCanvas.frameCounter = 31;
                            }

                            // Requests a collection every 100 ticks, about every 8.3 s.
                            if(RaceCanvas.frameCounter % 100 == 0) {
                                System.gc();
                            }

                            if(this.canvas.screen == 90) {
                                // Rank is 1 plus the number of AI cars whose distance is beyond
                                // the player's trackPos; with two cars ahead, rank becomes 3. It
                                // stops updating once the finish line has been crossed.
                                if(RaceCanvas.finishState <= 0) {
                                    RaceCanvas.rank = 1;

                                    for(int i = 0; i <= 3; ++i) {
                                        if(RaceCanvas.player.trackPos < RaceCanvas.cars[i].distance) {
                                            RaceCanvas.rank++;
                                        }
                                    }

                                    // The nitro bar gains 1 px every 8 - difficulty ticks;
                                    // difficulty 1..3 gives every 7, 6 or 5 ticks. At difficulty 1
                                    // an empty 112 px bar takes 784 ticks, about 65 s, to fill.
                                    if(RaceCanvas.nitroMeter < 112 && RaceCanvas.frameCounter % (8 - RaceCanvas.difficulty) == 0) {
                                        RaceCanvas.nitroMeter++;
                                    }

                                    // Adds one to raceTime every 12 ticks after the countdown,
                                    // about once per second, until the finish.
                                    if(RaceCanvas.frameCounter > 30 && RaceCanvas.frameCounter % 12 == 0 && RaceCanvas.finishState == 0) {
                                        RaceCanvas.raceTime++;
                                    }
                                }

                                // AI cars only move after the 30-tick countdown.
                                if(RaceCanvas.frameCounter > 30) {
                                    RaceCanvas.sprites.update();
                                }
                            } else if(this.canvas.screen != 11 && this.canvas.screen != 50 && this.canvas.screen != 12) {
                                if(this.canvas.screen == 31) {
                                    // The splash canvas is still current while screen 31 is set at
                                    // start-up, so it is repainted here; setScreen(11) later sets
                                    // it to null.
                                    if(this.canvas.midlet.splashCanvas != null) {
                                        this.canvas.midlet.splashCanvas.repaint();
                                    }
                                } else if(this.canvas.screen == 91) {
                                    // A colour change in car select sets loadingCar, blanks input
                                    // and repaints so "Loading" shows; the next tick rebuilds the
                                    // big car image and then lets keys in again.
                                    if(RaceCanvas.loadingCar && ++RaceCanvas.idleTicks >= 1) {
                                        // Each car model's image is built with its own frame
                                        // argument, the same one loadResources and the underground
                                        // hub use.
                                        if(RaceCanvas.carType == 0) {
                                            RaceCanvas.carFrame = 18;
                                        } else if(RaceCanvas.carType == 1) {
                                            RaceCanvas.carFrame = 16;
                                        } else {
                                            RaceCanvas.carFrame = 20;
                                        }

                                        // Drops the old image before decoding so that both are not
                                        // held at once.
                                        if(RaceCanvas.carImages[RaceCanvas.carType] != null) {
                                            RaceCanvas.carImages[RaceCanvas.carType] = null;
                                        }

                                        // For carType 1 with colour 2 this reads "/Car2Big.d" and
                                        // "/Car2Pal3.p".
                                        RaceCanvas.imageData = ImageLoader.loadBytes("/Car" + (RaceCanvas.carType + 1) + "Big.d");
                                        RaceCanvas.palette = ImageLoader.loadBytes("/Car" + (RaceCanvas.carType + 1) + "Pal" + (RaceCanvas.colorIndex + 1) + ".p");
                                        RaceCanvas.carImages[RaceCanvas.carType] = ImageLoader.buildImage(75, 38, RaceCanvas.carFrame, RaceCanvas.imageData, RaceCanvas.palette, 0, 0, 0, 0);
                                        RaceCanvas.loadingCar = false;
                                        RaceCanvas.inputEnabled = true;
                                    }
                                } else if(this.canvas.screen == 20 && RaceCanvas.frameCounter++ > 60) {
                                    this.canvas.midlet.destroyApp(false);
                                    this.canvas.midlet.notifyDestroyed();
                                }
                            }
                        }

                        // stepTransition returns 1 once, when the wipe ends. The end of a reveal
                        // restarts frameCounter and lets keys in. The end of a cover opens the
                        // screen stored as transType, but not while the race loading screen is up.
                        if(this.canvas.stepTransition() == 1) {
                           if(this.canvas.transType == 0) {
                              RaceCanvas.frameCounter = 0;
                              RaceCanvas.inputEnabled = true;
                           } else if(this.canvas.screen != 31) {
                              this.canvas.startScreen(this.canvas.transType);
                           }
                        }

                        // serviceRepaints makes the paint complete within this tick instead of
                        // being merged with later requests.
                        if(!this.canvas.paused) {                           
                           this.canvas.repaint();                           
                           this.canvas.serviceRepaints();
                        }
                  }
               }, 0L, 83L);
            }

            carImages = new Image[3];
            backgrounds = new Image[5];
            player = new RoadRenderer();
            String locationNames[] = {"Las Vegas", "San Francisco", "Los Angeles", "Miami","New York"};
            // Index 0 is blank because the tuning screen only cycles its selection through 1..6.
            upgradeNames = new String[]{"", "Suspension", "Weight Reduction", "Turbo Kit", "Tires", "Exhaust", "NOS"};
            carStats = new int[][]{{2, 2, 1}, {1, 3, 1}, {2, 1, 2}};
            // Rows follow upgradeNames; the column is upgradeOwned for that item. Turbo Kit costs
            // 1000 for level 1 and 2000 for level 2.
            upgradePrices = new int[][]{{500, 500}, {1000, 2000}, {700, 1400}, {1000, 2000}, {800, 1600}, {900, 1800}, {900, 1800}};
            upgradeLevels = new short[]{0, 0, 0};
            // Slot 0 is the palette index, read back as paletteIndex; slots 1..6 are the level
            // counts of each tuning item.
            upgradeOwned = new short[]{2, 0, 0, 0, 0, 0, 0};
            cityPoints = new int[][]{{3, 61}, {28, 62}, {50, 60}, {70, 64}, {84, 60}, {103, 54}, {119, 62}};
            undergroundPoints = new int[][]{{3, 37}, {28, 38}, {50, 36}, {70, 40}, {84, 36}, {103, 30}, {119, 38}};
            // -1 in slot 0 means no career has been started, so Go Underground goes straight to
            // car select.
            trackUnlocks = new short[]{-1, 0, 0, 0, 0, 0};
            steeringImages = new Image[3];
            sceneImages = new Image[7];
            miscImages = new Image[2];
            RaceCanvas.random = new Random();
        }
        
        
    /**
     * Dispatches on screen to one draw method, then overlays the wipe and a 1 px black frame.
     * Screen 30 matches no branch and draws only the wipe.
     */
    public final void paint(Graphics graphics) {
        RaceCanvas.graphics = graphics;
        RaceCanvas.graphics.setClip(0, 0, 128, 128);

        if(this.screen == 90) {
            this.drawRace();
        } else if(this.screen != 11 && this.screen != 12) {
            if(this.screen == 31 || this.screen == 32) {
                this.drawLoading();
            } else if(this.screen != 42 && this.screen != 41) {
                if(this.screen == 50) {
                    this.drawHighScores();
                } else if(this.screen == 91) {
                    this.drawCarSelect();
                } else if(this.screen == 92) {
                    this.drawTrackSelect();
                } else if(this.screen == 101) {
                    this.drawUnderground();
                } else if(this.screen == 93) {
                    this.drawTuning();
                } else if(this.screen == 70) {
                    this.drawFinish();
                } else if(this.screen == 20) {
                    this.drawExit();
                }
            } else {
                this.drawText();
            }
        } else {
            this.drawTitle();
        }

        // The race loading screen shows no wipe bars over it.
        if(this.screen != 31) {
            this.drawTransition(RaceCanvas.graphics);
        }

        // The clip is reset because drawTrackSelect narrows it to its picture window.
        RaceCanvas.graphics.setClip(0, 0, 128, 128);
        RaceCanvas.graphics.setColor(0, 0, 0);
        RaceCanvas.graphics.drawRect(0, 0, 127, 127);
    }
        
    /**
     * Outside a race, becoming visible unpauses at once. In a race the game stays paused in
     * menuState 2 until the player picks Resume, but the music on channel 1 restarts.
     */
    public final void showNotify() {
        visible = true;

        if(screen != 90) {
            paused = false;
        } else {
            if(SoundManager.enabled) {
                sound.play(1, 50, 1, 100);
            }
        }

        repaint();
    }
        
    /**
     * Hiding always pauses. In a race it opens the small Pause state and stops channel 1, so the
     * race does not run on while the canvas is off screen.
     */
    public final void hideNotify() {
        visible = false;        
        paused = true;

        if(screen == 90) {
            menuState = 2;

            if(SoundManager.enabled) {
                sound.play(1, 0);
            }
        }     
        repaint();
    }
    
    /**
     * Keys are dropped while inputEnabled is false, which is during a cover wipe and while a
     * recoloured car image is built. Screen 30 matches no branch, so keys pressed between screens
     * do nothing.
     */
    public final void keyPressed(int keyCode) {
        if(inputEnabled) {
            if(screen == 90) {
                handleRaceKey(keyCode);
                return;
            }
            if(screen == 11 || screen == 12) {
                handleMenuKey(keyCode);
                return;
            }
            if(screen == 50) {
                // Back from high scores is -7, the right soft key.
                if(keyCode == -7) {
                    switchScreen(12);
                    return;
                }
                // -6, the left soft key, opens the login form for the online score.
                if(keyCode == -6) {
                    midlet.showLogin();
                    return;
                }
            } else {
                   if(screen == 42 || screen == 41) {
                    handleTextKey(keyCode);
                    return;
                }
                if(screen == 91) {
                    handleCarSelectKey(keyCode);
                    return;
                }
                if(screen == 92) {
                    handleTrackKey(keyCode);
                    return;
                }
                if(screen == 93) {
                    handleTuningKey(keyCode);                    
                    return;
                }
                if(screen == 101) {
                    handleUndergroundKey(keyCode);
                    return;
                }
                if(screen == 70) {
                    handleFinishKey(keyCode);
                    return;

                }
                // Cancel on the posting screen only drops the worker reference, so a post already
                // running in run goes on. startScreen skips the cover wipe.
                if(screen == 32 && keyCode == -7) {
				    worker = null;
                    startScreen(50);
                }
            }
            return;
        }
    }
    
    /**
     * Only the race reacts to releases, to end held turning, braking and nitro.
     */
    public final void keyReleased(int keyCode) {
        if(screen == 90) {
            handleKeyRelease(keyCode);
            return;
        }
    }    
    
    /**
     * Puts the four AI cars and the player back on the start line and resets all race counters.
     * The pause menu's Restart uses it, so a race can restart without reloading images.
     */
    private void resetRace() {
        menuState = 0;

        for(int i = 0; i <= 3; i++) {
            // Cars 0 and 2 get lane 57 and cars 1 and 3 get lane 68.
            if(i == 0 || i == 2) {
                cars[i].laneY = 57;
            } else {
                cars[i].laneY = 68;
            }

            cars[i].y = 57;
            // Car 0 gets 7 << 28, down to car 3 with 4 << 28.
            cars[i].throttle = 268435456 * (7 - i);
            cars[i].lateralPos = 10;
            cars[i].reset();
            // (stage + 29 - i) << 20, so on stage 1 car 0 gets 30 << 20 and car 3 gets 27 << 20;
            // later stages give faster rivals.
            cars[i].maxSpeed = (stage + 29 - i) << 13 << 7;
        }

        // In 16.16 units the starting distances are 2200, 1900, 1400 and 850. drawRace does not
        // place cars 1400 or more ahead, so only car 3 is positioned on the first frame.
        cars[0].distance = 144179200L;
        cars[1].distance = 124518400L;
        cars[2].distance = 91750400L;
        cars[3].distance = 55705600L;
        player.resetRace(stage);

        // (3 + level) << 28 would overflow int from level 5, where 8 << 28 is 2^31. Levels above 4
        // therefore take 1879048192, which is 7 << 28, the same as level 4.
        if(upgradeLevels[0] > 4) {
            player.baseZ = 1879048192;
        } else {
            player.baseZ = 268435456 * (3 + upgradeLevels[0]);
        }

        // (50 + Speed level) << 20; Speed level 2 gives 52 << 20.
        RoadRenderer.speedLimit = (50 + upgradeLevels[1]) << 13 << 7;
        player.lateralRate = upgradeLevels[2];        
        // Slot 5 is Exhaust, so each Exhaust level bought raises difficulty by 1 and speeds up the
        // nitro refill in the timer.
        difficulty = upgradeOwned[5] + 1;
        nitroMeter = 0;        
        nitroOn = false;
        finishState = 0;
        selection = 0;
        player.started = false;
		System.gc();        
        paused = false;
        frameCounter = 0;
        raceTime = 0;
        raceComplete = false;
        resultSaved = false;        

        // Clears 120 per-row entries of the road renderer so rows from the last race do not carry
        // over.
        for(int i = 0; i <= 119; i = i + 1) {
            player.lastRowIndex[i] = 0;
            player.rowLag[i] = 0;
        }

		// Stops channel 0, the menu music, and starts the race sound on channel 1.
		sound.play(0, 0);
        sound.play(1, 50, 1, 100);
    }
        
    /**
     * Builds the race scene: player car overlays, a new sprite list with four AI cars, the road
     * for stage, then the reset. setScreen calls it on the loader thread before screen becomes 90.
     */
    private void loadResources() {
        sprites = new SpriteList();

        try {
            // Any failure while loading car graphics is swallowed, and the race goes on with
            // whatever images were built.
            CarSprite.loadCarGraphics();

            if(RoadRenderer.overlayImages == null) {
                RoadRenderer.overlayImages = new Image[5];
            }

            imageData = ImageLoader.loadBytes("/Car" + (carType + 1) + "Near.d");
            palette = ImageLoader.loadBytes("/Car" + (carType + 1) + "Pal" + (paletteIndex + 1) + ".p");

            if(carType == 0) {
                carFrame = 18;
            } else if(carType == 1) {
                carFrame = 16;
            } else {
                carFrame = 20;
            }

            // Three overlay variants of the player car are built from the same data with different
            // variant arguments into slots 0, 2 and 4.
            RoadRenderer.overlayImages[0] = ImageLoader.buildImage(35, 19, carFrame, imageData, palette, 0, 0, 0, 0);
            RoadRenderer.overlayImages[2] = ImageLoader.buildImage(35, 19, carFrame, imageData, palette, 0, 0, 1, 0);
            RoadRenderer.overlayImages[4] = ImageLoader.buildImage(35, 19, carFrame, imageData, palette, 0, 4, 1, 0);
        } catch (Exception e) {
        }

        // The cars array is kept across races, but each slot gets a new CarSprite because sprites
        // is rebuilt above.
        if(cars == null) {
            cars = new CarSprite[4];
        }

        for(int i = 0; i <= 3; i++) {
            cars[i] = new CarSprite(20, 63, 128, 128, 10);
            sprites.add(cars[i]);
        }

        player.buildRoad(stage);
        player.resetRace(stage);
        this.resetRace();
    }
            
    /**
     * Fills textLines for screens 41, 42 and 92. drawText and drawTrackSelect treat a line that
     * follows an empty string as a heading. For 92 the text follows selection 0..4, that is stage
     * - 1; for other selections textLines is left unchanged.
     */
    private void loadTexts(int screenId) {
        if(screenId == 42) {
            this.textLines = new String[]{"", "Publisher:", "Redleaf Media", "www.redleaf.example", "", "Developed by:", "Bluefin Studio", "www.bluefin.example"};
            return;
        }

        if(screenId == 41) {
            this.textLines = new String[]{"The tracks are hot", "and ready for speed.", "Start your engines", "and gear up for the", "most exciting ride", "ever in the history", "of underground", "racing! With five", "challenging tracks", "and two game modes,", "now is the time to", "claim the title of", "speed demon in the", "underground racing", "scene.", " ", "The tracks are laid", "out and ready for", "groove. Its up to", "you, to make your", "move.", "", "Key Config", "Down/7/8/9: Brake", "Left/4: Turn left", "Right/6: Turn right", "Fire/5: Release nitro"};
        } else {
            if(screenId == 92) {
                if(this.selection == 0) {
                    this.textLines = new String[]{"Las Vegas", "Enjoy the sights,", "sounds and the", "sleek lit roads", "of Vegas! Rev", "up your engines", "for this fast", "paced track in", "the heart of the", "one and only", "Sin City! Viva", "Las Vegas!"};
                    return;
                }

                if(this.selection == 1) {
                    this.textLines = new String[]{"San Francisco", "Rise like a", "phoenix from the", "ashes in this", "track set along", "the rolling hills", "and eclectic", "architectural mix", "of San Francisco!", "Test your wheels", "on this", "challenging ride", "down the hilly", "and picturesque", "terrain in", "California!"};
                    return;
                }

                if(this.selection == 2) {
                    this.textLines = new String[]{"Los Angeles", "Cruise the balmy", "roads in the", "cosmopolitan Los", "Angeles with", "high-velocity", "energy typical", "of its vibrant", "lifestyle! Realize", "your dream as top", "dog in the famous", "City of Angels!"};
                    return;
                }

                if(this.selection == 3) {
                    this.textLines = new String[]{"Miami", "Roll along the", "bayside roads in", "the cultural", "melting pot of", "Miami! Party along", "the beaches where", "everyday is like", "the Mardi Gras!", "Gas it up and tear", "down party", "tracks of Florida!"};
                    return;
                }

                if(this.selection == 4) {
                    this.textLines = new String[]{"New York", "Rock on hard on", "the cosmopolitan", "roads of the Big", "Apple! Lights!", "Cameras! Sound!", "Action! Let loose", "and test your", "skill in this vast", "city of", "opportunity!"};
                    return;
                }
            }

        }
    }
    
    
    /**
     * Sets screen 30 at once so that timer logic and keys stop, then opens the target on a new
     * thread. A race first shows the loading screen with sliding panel and waits an extra second.
     * setScreen runs on that thread, so loading does not hold up the timer or the key thread.
     */
    public final void startScreen(int nextScreen) {
        this.paused = true;
        this.screen = 30;
        this.paused = false;

        if(nextScreen == 90) {
            slideY = 150;
            panelY = 30;
            this.screen = 31;
        }

        (new Thread() {
            public int target;
            private final RaceCanvas outer;

            {
               this.outer = RaceCanvas.this;
               this.target = nextScreen;
            }

            public final void run() {
               try {
                  if(this.target == 90) {
                     Thread.sleep(1000L);
                  }

                  Thread.sleep(50L);
               } catch (Exception e) {
               }

               this.outer.setScreen(this.target);
            }
         }).start();
    }
    
    /**
     * Locks input and starts a one-cycle cover wipe; the timer opens the target screen when the
     * wipe ends.
     */
    private void switchScreen(int target) {
        inputEnabled = false;
        startTransition(target, 2);
    }
    
    /**
     * Errors from creating or initialising sound are swallowed.
     */
    private static final void initSound() {
        try {
            sound = new SoundManager();
            sound.init();
        } catch (Exception e) {}
    }
    
    /**
     * Drops screen images before each screen change. panelImage, steeringImages and arrowImages
     * are kept because drawPanel and several screens use them everywhere.
     */
    private static void releaseImages() {
        if(coverImage != null) {
            coverImage = null;
        }

        if(titleImage != null) {
            titleImage = null;
        }

        if(carPreview != null) {
            carPreview = null;
        }

        if(meterImage != null) {
            meterImage = null;
        }

        if(logoImage != null) {
            logoImage = null;
        }

        for(int i = 0; i <= 4; i++) {
            if(backgrounds[i] != null) {
                backgrounds[i] = null;
            }
        }

        for(int y = 0; y <= 2; y++) {
            if(carImages[y] != null) {
                carImages[y] = null;
            }
        }

        for(int i = 0; i <= 6; i++) {
            if(sceneImages[i] != null) {
                sceneImages[i] = null;
            }
        }

        for(int i = 0; i <= 1; i++) {
            if(miscImages[i] != null) {
                miscImages[i] = null;
            }
        }
    }        
    
    /**
     * Called on a startScreen thread after releaseImages. It loads what the new screen needs,
     * starts the reveal wipe and only then sets screen, so paint and keys never see a screen
     * before its data is set.
     */
    public final void setScreen(int newScreen) {
        releaseImages();

        if(newScreen == 90) {
            try {
                // meterImage was just released, so it is reloaded for every race.
                if(meterImage == null) {
                    meterImage = Image.createImage("/Meter.i");
                }

                if(backgrounds[stage - 1] == null) {
                    backgrounds[stage - 1] = Image.createImage("/ScrollingBG" + stage + ".i");
                }
            } catch (Exception e) {
            }

            this.loadResources();
        } else if(newScreen == 11) {
            initSound();
            
			try {
                Thread.sleep(30L);
            } catch (Exception e) {
            }

            String gid = "";

            // gid and uid come from application properties. If either lookup or the SaveData
            // constructor throws, the profile is made again with an empty uid, and gid keeps
            // whatever value was already read.
            try {
                gid = this.midlet.getAppProperty("gid");
                String uid = this.midlet.getAppProperty("uid");
                this.profile = new SaveData(gid, uid);
            } catch (Exception e) {
                this.profile = new SaveData(gid, "");
            }

            // A saved slot 0 other than -1 means a career exists, so cash, time, car, colour,
            // unlock state and upgrades are copied into the static fields.
            if(this.profile.trackUnlocks[0] != -1) {
                cash = this.profile.cash;
                totalTime = this.profile.totalTime;
                raceWins = this.profile.raceWins;
                carType = this.profile.carType;
                paletteIndex = this.profile.upgradeOwned[0];

                for(int i = 0; i <= 5; i++) {
                    trackUnlocks[i] = this.profile.trackUnlocks[i];
                }

                for(int i = 0; i <= 2; i++) {
                    upgradeLevels[i] = this.profile.upgradeLevels[i];
                }

                for(int i = 0; i <= 6; i++) {
                    upgradeOwned[i] = this.profile.upgradeOwned[i];
                }
            }

            try {
                Thread.sleep(30L);
            } catch (Exception e) {
            }

            try {
                coverImage = Image.createImage("/Cover.i");
                arrowImages = new Image[4];
                imageData = ImageLoader.loadBytes("/LRUD.d");
                palette = ImageLoader.loadBytes("/LRUD.p");
                // The four arrows come from one sheet with variant arguments 1, 3, 0 and 2,
                // filling the slots in the up, down, left, right order used by the draw methods.
                arrowImages[0] = ImageLoader.buildImage(7, 7, 6, imageData, palette, 0, 1, 0, 0);
                arrowImages[1] = ImageLoader.buildImage(7, 7, 6, imageData, palette, 0, 3, 0, 0);
                arrowImages[2] = ImageLoader.buildImage(7, 7, 6, imageData, palette, 0, 0, 0, 0);
                arrowImages[3] = ImageLoader.buildImage(7, 7, 6, imageData, palette, 0, 2, 0, 0);

                if(panelImage == null) {
                    panelImage = Image.createImage("/Panel.i");
                }

                imageData = ImageLoader.loadBytes("/Steering.d");
                palette = ImageLoader.loadBytes("/Steering.p");

                // Steering frames 0 and 1 differ only in the variant argument i; frame 2 is built
                // separately with other arguments.
                for(int i = 0; i < 2; i++) {
                    if(steeringImages[i] == null) {
                        steeringImages[i] = ImageLoader.buildImage(54, 30, 8, imageData, palette, 7, 0, i, 0);
                    }
                }

                if(steeringImages[2] == null) {
                    steeringImages[2] = ImageLoader.buildImage(54, 30, 8, imageData, palette, 7, 4, 1, 0);
                }

                if(titleImage == null) {
                    titleImage = Image.createImage("/Title.i");
                }

                logoImage = Image.createImage("/Ozura.i");
            } catch (Exception e) {
                System.out.println("Image not found\n" + e);
            }

            try {
                Thread.sleep(30L);
            } catch (Exception e) {
            }
            
            sound.play(0, 50, 1, 1);
            
            frameCounter = 0;
            // Makes the game canvas current and drops the splash references, which is why the
            // timer's loading branch checks splashCanvas for null.
            this.midlet.display.setCurrent(this.midlet.gameCanvas);
            this.midlet.splashCanvas.logo = null;
            this.midlet.splashCanvas = null;
        } else if(newScreen == 12) {
            // mainMenuItems is null only on the first entry, when title entry has just started the
            // music, so the music restarts only on later returns to the menu.
            if(mainMenuItems != null) {
                sound.play(0, 50, 1, 1);
            }

            // Both menus are rebuilt on each entry so that the sound item's label matches
            // SoundManager.enabled, even after the pause menu changed it.
            mainMenuItems = new String[]{"Quick Race", "Go Underground", "Sound Off", "High Scores", "Help", "About", "Exit"};
            pauseMenuItems = new String[]{"Restart", "Main Menu", "Sound Off", "Exit"};

            if(!SoundManager.enabled) {
                mainMenuItems[2] = "Sound On";
                pauseMenuItems[2] = "Sound On";
            }

            try {
                if(titleImage == null) {
                    titleImage = Image.createImage("/Title.i");
                }

                if(backgrounds[3] == null) {
                    backgrounds[3] = Image.createImage("/ScrollingBG4.i");
                }
            } catch (Exception e) {
                System.out.println("Image not found\n" + e);
            }

            frameCounter = 0;
            slideY = 150;
            panelY = 30;
        } else if(newScreen != 42 && newScreen != 41 && newScreen != 50) {
            if(newScreen == 101) {
                selection = 0;

                if(undergroundItems == null) {
                    undergroundItems = new String[]{"Free Run", "Race", "Garage", "Exit"};
                }

                try {
                    // The preview, car type, colour and stat levels come from the saved profile,
                    // not from the last car-select choice.
                    if(this.profile.carType == 0) {
                        carFrame = 18;
                    } else if(this.profile.carType == 1) {
                        carFrame = 16;
                    } else {
                        carFrame = 20;
                    }

                    imageData = ImageLoader.loadBytes("/Car" + (this.profile.carType + 1) + "Big.d");
                    palette = ImageLoader.loadBytes("/Car" + (this.profile.carType + 1) + "Pal" + (this.profile.upgradeOwned[0] + 1) + ".p");
                    carPreview = ImageLoader.buildImage(75, 38, carFrame, imageData, palette, 0, 0, 0, 0);

                    if(backgrounds[3] == null) {
                        backgrounds[3] = Image.createImage("/ScrollingBG4.i");
                    }

                    carType = this.profile.carType;
                    paletteIndex = this.profile.upgradeOwned[0];

                    for(int i = 0; i <= 2; i++) {
                        upgradeLevels[i] = this.profile.upgradeLevels[i];
                    }
                } catch (Exception e) {
                }

                // True only in a career (slot 0 is 0) with all five stages won. For {0, 1, 1, 1,
                // 1, 0} the loop reaches slot 5, sets false and stops.
                championshipUnlocked = false;

                if(trackUnlocks[0] == 0) {
                    for(int i = 1; i <= 5; i++) {
                        if(trackUnlocks[i] != 0) {
                            championshipUnlocked = true;
                            continue;
                        }

                        championshipUnlocked = false;
                        break;
                    }
                }

                // Entry resets the slide animations and the tick count for the blinking lights.
                slideY = 150;
                panelY = 30;
                frameCounter = 0;
            } else if(newScreen == 91) {
                selection = 0;
                menuState = 0;

                try {
                    if(backgrounds[4] == null) {
                        backgrounds[4] = Image.createImage("/ScrollingBG5.i");
                    }

                    // All three models are built with their first palette so that browsing needs
                    // no decoding.
                    imageData = ImageLoader.loadBytes("/Car1Big.d");
                    palette = ImageLoader.loadBytes("/Car1Pal1.p");
                    carImages[0] = ImageLoader.buildImage(75, 38, 18, imageData, palette, 0, 0, 0, 0);
                    imageData = ImageLoader.loadBytes("/Car2Big.d");
                    palette = ImageLoader.loadBytes("/Car2Pal1.p");
                    carImages[1] = ImageLoader.buildImage(75, 38, 16, imageData, palette, 0, 0, 0, 0);
                    imageData = ImageLoader.loadBytes("/Car3Big.d");
                    palette = ImageLoader.loadBytes("/Car3Pal1.p");
                    carImages[2] = ImageLoader.buildImage(75, 38, 20, imageData, palette, 0, 0, 0, 0);
                } catch (Exception e) {
                }

                frameCounter = 0;
                slideY = 150;
                panelY = 30;
                barAnim = 0;
            } else if(newScreen == 92) {
                menuState = 0;
                scrollOffset = 0;
                this.itemsPerPage = 3;

                try {
                    for(int i = 0; i <= 4; i++) {
                        if(backgrounds[i] == null) {
                            backgrounds[i] = Image.createImage("/ScrollingBG" + (i + 1) + ".i");
                        }
                    }
                } catch (Exception e) {
                }

                // During a championship the track is fixed to the round saved in the profile;
                // round 3 gives stage 3 and selection 2.
                if(trackUnlocks[0] > 0) {
                    stage = (byte)this.profile.trackUnlocks[0];
                    selection = (byte)(stage - 1);
                } else {
                    selection = 0;
                }

                this.loadTexts(newScreen);
                slideY = 150;
                panelY = 30;
                frameCounter = 0;
            } else if(newScreen == 93) {
                // Tuning starts on item 1 because item 0 is the colour slot.
                selection = 1;
                menuState = 0;
                frameCounter = 0;
                barAnim = 0;
            } else if(newScreen == 70) {
                try {
                    if(coverImage == null) {
                        coverImage = Image.createImage("/Cover.i");
                    }
                } catch (Exception e) {
                }

                slideY = 150;
                panelY = 30;                
                sound.play(2, 50, 1, 1);
            } else if(newScreen == 20) {
                frameCounter = 0;
                slideY = 150;
                panelY = 30;
            } else if(newScreen == 32) {
                // Opens the posting screen by starting run on a new worker thread.
                this.worker = null;
                this.worker = new Thread(this);
                this.worker.start();
            }
        } else {
            // Instructions and about get text; high scores shares the paging reset but has no
            // text.
            if(newScreen != 50) {
                this.loadTexts(newScreen);
            }

            scrollOffset = 0;
            this.itemsPerPage = 6;
            frameCounter = 0;
            slideY = 150;
            panelY = 30;
        }

        // The title has no reveal wipe; every other screen gets one, and its end lets keys back
        // in.
        if(newScreen != 11) {
            this.startTransition(0, this.transNext);
        }

        this.screen = newScreen;
        this.repaint();
        this.serviceRepaints();
        System.gc();
    }        
    
    /**
     * Draws one race frame and, from paint, also runs the countdown, the finish sequence and the
     * physics step. The Finish banner and result handling count paint calls, not timer ticks.
     */
    private void drawRace() {        
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, 128, 128);

        if(RoadRenderer.rowImages != null) {
            player.draw(graphics);
        }

        graphics.setClip(0, 0, 128, 128);

        // finishLineY is a white line descending the screen. Passing y 106 (the meter's top) marks
        // the finish and freezes the rank.
        if(player.started) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, player.finishLineY, 128, 2);

            if(player.finishLineY > 106 && finishState <= 0) {
                finishState = 1;
                finalRank = rank;
            }
        }

        // Before tick 30 a countdown shows 3, 2 and 1 for 10 ticks each, about 0.8 s per digit,
        // and no physics runs.
        if(frameCounter > 30) {
            if(finishState > 0) {
                FontRenderer.drawText("Finish", 64, 44, 3, 1);
                ++finishState;

                // After 30 banner frames the result is settled once: finishState -1 stops the
                // banner and the rank.
                if(finishState > 30) {
                    finishState = -1;
                    resultSaved = true;
                    player.started = false;
                    // raceTime 3725 gives 5 seconds, 62 minutes mod 60 = 2, and 1 hour, shown as
                    // 01:02:05.
                    seconds = raceTime % 60;
                    minutes = raceTime / 60 % 60;
                    hours = raceTime / 60 / 60;

                    if(seconds < 10) {
                        secondText = "0" + seconds;
                    } else {
                        secondText = "" + seconds;
                    }

                    if(minutes < 10) {
                        minuteText = "0" + minutes;
                    } else {
                        minuteText = "" + minutes;
                    }

                    if(hours < 10) {
                        hourText = "0" + hours;
                    } else {
                        hourText = "" + hours;
                    }

                    // Ranks 4 and 5 both take "th".
                    if(finalRank == 1) {
                        rankSuffix = "st";
                    } else if(finalRank == 2) {
                        rankSuffix = "nd";
                    } else if(finalRank == 3) {
                        rankSuffix = "rd";
                    } else {
                        rankSuffix = "th";
                    }

                    // Only a career Race pays. A win on a stage already completed pays 300 + 100 *
                    // stage, and a first win pays 500 * stage + 300, so stage 3 pays 600 or 1800.
                    // Any other finish pays 150.
                    if(gameMode == 101 && raceType == 103) {
                        if(finalRank == 1) {
                            if(trackUnlocks[stage] == 1) {
                                bonus = 300 + stage * 100;
                            } else {
                                bonus = 500 * stage + 300;
                            }

                            cash += bonus;                            
                            trackUnlocks[stage] = 1;

                            // In a championship a win adds the race time and moves to the next
                            // round; a loss adds one to raceWins.
                            if(trackUnlocks[0] > 0) {
                                totalTime += raceTime;                                
                                trackUnlocks[0]++;
                            }
                        } else {
                            bonus = 150;                            
                            cash += bonus;

                            if(trackUnlocks[0] > 0) {
                                raceWins++;                                
                            }
                        }

                        // Saves the new cash, time, unlock state and raceWins, and keeps the other
                        // fields as they are in the profile.
                        this.profile.save(this.profile.highScores[1], cash, totalTime, this.profile.carType, trackUnlocks, this.profile.upgradeLevels, this.profile.upgradeOwned, raceWins, this.profile.lastResult, this.profile.flagA, this.profile.flagB);
                    } else {
                        bonus = 0;
                    }

                    // Winning round 5 makes slot 0 equal 6, which ends the championship: slot 0
                    // returns to -1, stage completion is cleared, and a score of 5000 - 2 *
                    // totalTime - 10 * raceWins is saved with lastResult 0. totalTime 600 and
                    // raceWins 3 score 3770.
                    if(trackUnlocks[0] > 5) {
                        trackUnlocks[0] = -1;

                        for(int k = 1; k <= 5; k++) {
                            trackUnlocks[k] = 0;
                        }

                        this.profile.save(5000 - totalTime * 2 - raceWins * 10, cash, totalTime, this.profile.carType, trackUnlocks, this.profile.upgradeLevels, this.profile.upgradeOwned, raceWins, 0, this.profile.flagA, this.profile.flagB);
                        player.releaseImages();
                        raceComplete = true;                        
                        sound.play(1, 0);
                        this.switchScreen(70);
                    } else {                        
                        player.releaseImages();
                        sound.play(1, 0);
                        this.switchScreen(70);
                    }
                }
            }

            // Physics is stepped with 83, the timer period, and is skipped while the pause menu is
            // open.
            if(menuState == 0 && RoadRenderer.rowImages != null) {
                player.updatePhysics(83);
            }
        } else if(frameCounter < 10) {
            FontRenderer.drawText("3", 64, 44, 3, 1);
        } else if(frameCounter < 20) {
            FontRenderer.drawText("2", 64, 44, 3, 1);
        } else if(frameCounter < 30) {
            FontRenderer.drawText("1", 64, 44, 3, 1);
        }

        int j;

        // Sets each AI car's screen y from its lead d = (distance - trackPos) >> 16. A car 1400 or
        // more ahead keeps its old y. If 800 < d < 1400 then y = 83 - d / 64, but only once the
        // player is 16 units in. If 100 < d <= 800 then y = 80 - d / 64. Otherwise y = 84 - d / 8.
        // d 900 gives 83 - 14 = 69, and d 50 gives 78.
        for(j = 0; j <= 3; j++) {
            positionCar:
            {
                if(player.trackPos < cars[j].distance) {
                    if(cars[j].distance - player.trackPos >> 16 >= 1400L) {
                        break positionCar;
                    }

                    if(cars[j].distance - player.trackPos >> 16 < 1400L && cars[j].distance - player.trackPos >> 16 > 800L) {
                        if(player.trackPos >> 16 > 15L) {
                            cars[j].y = 83 - (int)(cars[j].distance - player.trackPos >> 22);
                        }
                    } else if(cars[j].distance - player.trackPos >> 16 <= 800L && cars[j].distance - player.trackPos >> 16 > 100L) {
                        cars[j].y = 80 - (int)(cars[j].distance - player.trackPos >> 22);
                    } else {
                        cars[j].y = 84 - (int)(cars[j].distance - player.trackPos >> 19);
                    }
                } else {
                    if(player.trackPos < cars[j].distance) {
                        break positionCar;
                    }

                    // A car behind the player is drawn lower; 80 units behind gives 84 + 10 = 94.
                    cars[j].y = 84 + Math.abs((int)(cars[j].distance - player.trackPos >> 19));
                }
            }
        }

        graphics.setClip(0, 0, 128, 128);
        // The player's car overlay is drawn between the two sprite passes.
        sprites.drawVisible(graphics);
        player.drawOverlay(graphics);
        sprites.drawRemaining(graphics);
        graphics.setClip(0, 0, 128, 128);
        FontRenderer.drawText("Pos", 88, 10, 1, 2);
        // Rank is shown out of 5, the player plus four AI cars.
        FontRenderer.drawText("" + rank, 103, 8, 3, 2);
        FontRenderer.drawText("/ 5", 105, 10, 1, 0);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 106, 128, 22);        
        graphics.setColor(255, 0, 0);
        // The red nitro fill is nitroMeter px wide from x 8, up to 112, and the meter image drawn
        // next frames it.
        graphics.fillRect(8, 107, nitroMeter, 11);
        graphics.drawImage(meterImage, 0, 106, 0);
        // Speed is shown as speed >> 18.
        FontRenderer.drawText("" + (player.speed >> 18), 95, 117, 3, 0);

        if(menuState == 1) {
            drawHeader("Pause");
            graphics.setColor(255, 255, 255);
            graphics.drawRect(21, 26, 83, 59);            
            graphics.setColor(108, 182, 252);
            graphics.fillRect(22, 27, 82, 58);            

            for(j = 0; j <= 3; j++) {
                if(selection == j) {
                    // The highlighted item is drawn 2 px higher in style 3.
                    FontRenderer.drawText(pauseMenuItems[j], 64, 34 + j * 12 - 2, 3, 1);
                } else {
                    FontRenderer.drawText(pauseMenuItems[j], 64, 34 + j * 12, 1, 1);
                }
            }

            drawPanel();
            FontRenderer.drawText("Select", 2, 119, 1, 0);
            FontRenderer.drawText("Cancel ", 126, 119, 1, 2);
        } else if(menuState == 2) {
            FontRenderer.drawText("Pause", 64, 64, 1, 1);
            FontRenderer.drawText("Resume", 2, 119, 1, 0);
        }
    }    
    
    /**
     * While panelY falls from 30 to 0 the black header grows 18 - panelY px tall, and its text
     * moves down to y 7. At panelY 12 the bar is 6 px and the text is at y -5. A panelY of 30 or
     * more draws the full bar with no text.
     */
    private static void drawHeader(String s) {
        if(panelY < 30) {
            graphics.setColor(3, 3, 3);
            graphics.fillRect(0, 0, 128, 18 - panelY);

            if(s != "") {
                FontRenderer.drawText(s, 64, -(panelY - 7), 3, 1);
            }
        } else {
            graphics.setColor(3, 3, 3);
            graphics.fillRect(0, 0, 128, 18);
        }
    }

    /**
     * While slideY goes from 150 to 125 the panel rises from y 128 to y 103; slideY 138 puts it at
     * y 116. From 124 down it rests at y 104, with the wheel at y 98.
     */
    private static void drawPanel() {
        if(slideY > 124) {
            graphics.drawImage(panelImage, 0, 128 - (150 - slideY), 20);
            graphics.drawImage(steeringImages[steerFrame], 64, 128 - (150 - slideY), 17);
        } else {
            graphics.drawImage(panelImage, 0, 104, 20);
            graphics.drawImage(steeringImages[steerFrame], 64, 98, 17);
        }
    }
    
    private void drawTitle() {
        // The title's "Press Any Key" blinks, shown for 5 of every 10 ticks.
        if(this.screen == 11) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 42);
            graphics.drawImage(coverImage, 64, 42, 17);
            graphics.drawImage(titleImage, 64, 5, 17);

            if(frameCounter % 10 < 5) {
                FontRenderer.drawText("Press Any Key", 64, 103, 1, 1);
            }

            graphics.drawImage(logoImage, 64, 116, 17);
        } else {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 128, 128);

            // Each paint during a slide moves the skyline and its lights 4 px, right after a left
            // move and left after a right move. Eight ticks give about 32 px, and extra repaints
            // add more.
            if(slideInA < 8) {
                scrollX += 4;        
                
                for(int i = 0; i <= 6; i++) {
                  cityPoints[i][0] += 4;
               }
            }

            if(slideInB < 8) {
                scrollX -= 4;                

                for(int i = 0; i <= 6; i++) {
                    cityPoints[i][0] -= 4;
                }
            }

            // Wraps scrollX into 0..127 so that the two background copies drawn below from scrollX
            // - 128 cover the full width.
            while(scrollX < 0) {
                scrollX += 128;
            }

            while(scrollX >= 128) {
                scrollX -= 128;
            }

            for(int i = 0; i <= 6; i++) {
                if(cityPoints[i][0] < 0) {
                    cityPoints[i][0] += 128;
                } else if(cityPoints[i][0] > 128) {
                    cityPoints[i][0] -= 128;
                }
            }

            bgX = scrollX - 128;

            for(; bgX < 128; bgX += 128) {
                graphics.drawImage(backgrounds[3], bgX, 44, 0);
            }

            graphics.setColor(223, 227, 116);

            // Three light groups blink with periods of 50, 16 and 30 ticks so that they do not
            // flash together.
            for(int x = 0; x <= 6; x++) {
                if(frameCounter % 50 > 15 && frameCounter % 50 < 40 && (x == 0 || x == 4)) {
                    graphics.fillRect(cityPoints[x][0], cityPoints[x][1], 1, 1);
                } else if(frameCounter % 16 > 5 && frameCounter % 16 < 13 && (x == 1 || x == 3 || x == 6)) {
                    graphics.fillRect(cityPoints[x][0], cityPoints[x][1], 1, 1);
                } else if(frameCounter % 30 > 8 && frameCounter % 30 < 25 && (x == 2 || x == 5)) {
                    graphics.fillRect(cityPoints[x][0], cityPoints[x][1], 1, 1);
                }
            }

            graphics.setColor(3, 3, 3);
            graphics.fillRect(0, 40, 128, 12);
            graphics.drawImage(titleImage, 64, 5, 17);

            // The item label only appears after both slides have run their 8 ticks.
            if(slideInA >= 8 && slideInB >= 8) {
                if(menuState == 0) {
                    FontRenderer.drawText(mainMenuItems[selection], 64, 78, 3, 1);
                } else {
                    // menuState 1 is the career prompt: selection 0 is Continue and 1 is New Game.
                    FontRenderer.drawText(selection == 0 ? "Continue" : "New Game", 64, 78, 3, 1);
                }
            }

            drawPanel();
        }
    }
    
    private void drawHighScores() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        drawHeader("High Scores");
        FontRenderer.drawText("Highest Score:", 12, 30, 1, 0);
        FontRenderer.drawText(String.valueOf(this.profile.highScores[0]), 17, 42, 1, 0);
        FontRenderer.drawText("Last Score:", 12, 54, 1, 0);

        // The last score blinks while it is non-zero and not yet posted (lastResult 0), and shows
        // steadily once posted or when it is 0.
        if(frameCounter % 10 < 5 && this.profile.highScores[1] != 0 && this.profile.lastResult == 0 || this.profile.lastResult == 1 || this.profile.highScores[1] == 0) {
            FontRenderer.drawText(String.valueOf(this.profile.highScores[1]), 17, 66, 1, 0);
        }

        drawPanel();
        FontRenderer.drawText("Login", 2, 119, 1, 0);
        FontRenderer.drawText("Back", 126, 119, 1, 2);        
    }
    
    private void drawText() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);

        if(this.screen == 42) {
            drawHeader("About");
        } else {
            drawHeader("Instruction");
        }

        int end;

        if((end = -scrollOffset / 10 + this.itemsPerPage) > this.textLines.length) {
            end = this.textLines.length;
        }

        for(int line = -scrollOffset / 10; line < end; ++line) {
            if(line == 0 || !this.textLines[line - 1].equals("")) {
                FontRenderer.drawText(this.textLines[line], 10, 20 + 10 * line + scrollOffset, 1, 0);
            } else {
                // Headings (lines after an empty one) start at x 5, one px higher, and use style 3
                // on the instructions screen.
                FontRenderer.drawText(this.textLines[line], 5, 20 + 10 * line + scrollOffset - 1, this.screen != 42 ? 3 : 1, 0);
            }
        }

        if(scrollOffset < 0) {
            graphics.drawImage(arrowImages[0], 56, 85, 20);
        }

        // Shows the down arrow while the page end is before the last line.
        if(this.itemsPerPage - 1 - scrollOffset / 10 < this.textLines.length - 1) {
            graphics.drawImage(arrowImages[1], 67, 85, 20);
        }

        drawPanel();
        FontRenderer.drawText("Back", 126, 119, 1, 2);        
    }
    
    private void drawLoading() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);

        // The race loading screen animates zero to three dots, each for 3 ticks, by cutting
        // "Please wait ..." to 12..15 characters. The x uses the full text width, so the text does
        // not move as the dots grow.
        if(this.screen == 31) {
            graphics.setColor(128, 0, 255);
            graphics.fillRect(0, 36, 128, 3);
            graphics.fillRect(0, 65, 128, 3);
            String s = "Please wait ...";
            FontRenderer.drawText("Loading", 64, 44, 1, 1);
            FontRenderer.drawText(s.substring(0, s.length() - 3 + frameCounter % 12 / 3), 64 - FontRenderer.getTextWidth(s, 1) / 2, 54, 1, 0);
            drawPanel();
        }        

        if(this.screen == 32) {
             FontRenderer.drawText(this.loadingTitle, 63, 34, 1, 1);            

            if(this.textStyle != 1) {
                FontRenderer.drawText(this.loadingText2, 63, 52, 1, 1);                
            }

            // Wrap the text at spaces, or after an '@' when a line has no space
            try {
                int length = this.loadingText.length();
                int lineY = 0;                
                // The line width in characters is 128 / (smallCharWidth - 1); a 5 px character
                // width would give 32 per line.
                int charsPerLine = 128 / (FontRenderer.smallCharWidth - 1);
                int lineStep = FontRenderer.smallCharHeight + 3;                
                int start = 0;
                                
                while(start < length) {
                    if(start + charsPerLine < length) {
                        int lineEnd;

                        // Breaks at the last space at or before the line limit; with no space in
                        // this line, the line ends just after the last '@' and keeps it.
                        if((lineEnd = this.loadingText.lastIndexOf(' ', start + charsPerLine)) < start) {
                           lineEnd = this.loadingText.lastIndexOf('@', start + charsPerLine);
                           FontRenderer.drawText(this.loadingText.substring(start, lineEnd + 1), 63, 70 + lineY - (this.textStyle == 1 ? 12 : 0), 1, 1);
                        } else {
                           FontRenderer.drawText(this.loadingText.substring(start, lineEnd), 63, 70 + lineY - (this.textStyle == 1 ? 12 : 0), 1, 1);
                        }

                        // The break character is skipped, so the next line starts after the space
                        // or '@'.
                        start = lineEnd + 1;
                        lineY += lineStep;
                        continue;
                    }

                    // The remainder fits on one line and ends the loop.
                    FontRenderer.drawText(this.loadingText.substring(start), 63, 70 + lineY - (this.textStyle == 1 ? 12 : 0), 1, 1);
                    start = length;
                }
                
            } catch (Exception e) {
            }
			FontRenderer.drawText("Cancel", 126, 119, 1, 2);
        }
        
    }
    
    private void drawCarSelect() {         
        graphics.setColor(104, 113, 57);
        graphics.fillRect(0, 0, 128, 60);     
        graphics.setColor(77, 77, 77);
        graphics.fillRect(0, 60, 128, 68);        
        drawHeader("Select your ride");        
        graphics.drawImage(backgrounds[4], 0, 20, 0);

        // After a model change the car slides in from the left for 4 paints, at x 7, 14, 21 and
        // 28, then is drawn centred and the slide ends.
        if(carSliding) {
            if(++slideOffset < 5) {
                graphics.drawImage(carImages[this.selection], 7 * slideOffset, 30, 20);
            } else {
                graphics.drawImage(carImages[this.selection], 64, 30, 17);
                carSliding = false;
            }
        } else if(loadingCar) {
            FontRenderer.drawText("Loading", 64, 48, 1, 1);
        } else {
            graphics.drawImage(carImages[this.selection], 64, 30, 17);
        }

        graphics.setColor(0, 0, 0);

        for(int i = 0; i <= 2; i++) {
            graphics.drawRect(9, 70 + i * 7, 100, 7);
        }

        graphics.drawRect(59, 70, 50, 21);
        FontRenderer.drawText("Accel", 10, 71, 1, 0);
        FontRenderer.drawText("Speed", 10, 78, 1, 0);
        FontRenderer.drawText("Handling", 10, 85, 1, 0);
        graphics.setColor(0, 255, 128);

        for(int j = 0; j <= 2; j++) {
            // Bars are stat * 5 px at full size, so a stat of 3 is 15 px. barAnim rises inside the
            // loop, up to 3 per paint, so the bars reach full size after about four paints.
            graphics.fillRect(60, 71 + j * 7, carStats[this.selection][j] * 5 * barAnim / 12, 6);

            if(barAnim < 12) {
                ++barAnim;
            }
        }

        // menuState 1 is colour choice: five swatches per car model, with the white box marking
        // colorIndex 0..4.
        if(menuState == 1) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(116, 60 + colorIndex * 8, 10, 8);

            // Each model draws its own five colour swatches, stacked every 8 px from y 61 to 93.
            if(carType == 0) {
                graphics.setColor(255, 9, 9);
                graphics.fillRect(117, 61, 8, 6);
                graphics.setColor(255, 3, 188);
                graphics.fillRect(117, 69, 8, 6);
                graphics.setColor(2, 5, 179);
                graphics.fillRect(117, 77, 8, 6);
                graphics.setColor(171, 188, 187);
                graphics.fillRect(117, 85, 8, 6);
                graphics.setColor(10, 178, 0);
                graphics.fillRect(117, 93, 8, 6);
            } else if(carType == 1) {
                graphics.setColor(242, 70, 28);
                graphics.fillRect(117, 61, 8, 6);
                graphics.setColor(3, 242, 121);
                graphics.fillRect(117, 69, 8, 6);
                graphics.setColor(63, 6, 252);
                graphics.fillRect(117, 77, 8, 6);
                graphics.setColor(139, 2, 204);
                graphics.fillRect(117, 85, 8, 6);
                graphics.setColor(255, 169, 0);
                graphics.fillRect(117, 93, 8, 6);
            } else {
                graphics.setColor(56, 135, 47);
                graphics.fillRect(117, 61, 8, 6);
                graphics.setColor(227, 91, 179);
                graphics.fillRect(117, 69, 8, 6);
                graphics.setColor(146, 59, 227);
                graphics.fillRect(117, 77, 8, 6);
                graphics.setColor(208, 43, 43);
                graphics.fillRect(117, 85, 8, 6);
                graphics.setColor(60, 62, 228);
                graphics.fillRect(117, 93, 8, 6);
            }
        }

        drawPanel();
        FontRenderer.drawText("Confirm", 2, 119, 1, 0);
        FontRenderer.drawText("Back", 126, 119, 1, 2);        
    }
    
    
    private void drawTrackSelect() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);

        // In a championship round the header changes and the side arrows are hidden, because the
        // track cannot be changed.
        if(gameMode == 101 && raceType == 103 && trackUnlocks[0] > 0) {
            drawHeader("Championship");
        } else {
            drawHeader("Select your race");
        }

        if(gameMode != 101 || raceType != 103 || trackUnlocks[0] <= 0) {
            arrowOffset = frameCounter % 3;
            graphics.drawImage(arrowImages[2], 6 - arrowOffset, 32, 0);
            graphics.drawImage(arrowImages[3], 116 + arrowOffset, 32, 0);
        }

        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(255, 255, 255);
        graphics.drawRect(34, 21, 59, 28);
        // The track picture is clipped to a 58 by 27 window inside the white frame.
        graphics.setClip(35, 22, 58, 27);
        graphics.drawImage(backgrounds[this.selection], 25, 15, 0);

        // In a career, not a championship, a stage already won blinks "Completed" for 6 of every
        // 12 ticks.
        if(trackUnlocks[0] == 0 && gameMode == 101 && raceType == 103 && trackUnlocks[this.selection + 1] == 1 && frameCounter % 12 < 6) {
            FontRenderer.drawText("Completed", 64, 28, 1, 1);
        }

        int end;

        // Same paging as drawText, but the text starts at y 55 with 3 lines per page.
        if((end = -scrollOffset / 10 + this.itemsPerPage) > this.textLines.length) {
            end = this.textLines.length;
        }

        for(int line = -scrollOffset / 10; line < end; ++line) {
            if(line == 0 || !this.textLines[line - 1].equals("")) {
                FontRenderer.drawText(this.textLines[line], 12, 55 + 10 * line + scrollOffset, 1, 0);
            } else {
                FontRenderer.drawText(this.textLines[line], 12, 55 + 10 * line + scrollOffset - 1, 1, 0);
            }
        }

        if(scrollOffset < 0) {
            graphics.drawImage(arrowImages[0], 115, 66, 20);
        }

        if(this.itemsPerPage - 1 - scrollOffset / 10 < this.textLines.length - 1) {
            graphics.drawImage(arrowImages[1], 115, 75, 20);
        }

        drawPanel();
        FontRenderer.drawText("Confirm", 2, 119, 1, 0);
        FontRenderer.drawText("Back", 126, 119, 1, 2);        
    }
    
    
    /**
     * Shows the three stat bars at 7 px per level, and the chosen tuning item with its price. Each
     * stat is raised by two items of two levels each, so a Speed base of 3 can reach 7, which is
     * 49 px in the 50 px box.
     */
    private void drawTuning() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 56);
        drawHeader("Tune your ride");
        graphics.setColor(0, 0, 255);
        graphics.fillRect(0, 18, 128, 6);
        graphics.fillRect(0, 50, 128, 6);
        graphics.setColor(138, 138, 244);
        graphics.fillRect(0, 20, 128, 2);
        graphics.fillRect(0, 52, 128, 2);
        graphics.setColor(165, 181, 218);
        graphics.fillRect(0, 24, 128, 26);
        graphics.drawImage(arrowImages[2], 5 + arrowOffset, 33, 0);
        graphics.drawImage(arrowImages[3], 116 - arrowOffset, 33, 0);
        graphics.setColor(77, 77, 77);
        graphics.fillRect(0, 57, 128, 61);
        graphics.setColor(0, 0, 0);

        for(int i = 0; i <= 2; i++) {
            graphics.drawRect(5, 60 + i * 7, 104, 7);
        }

        graphics.drawRect(59, 60, 50, 21);
        FontRenderer.drawText("Accel", 6, 61, 1, 0);
        FontRenderer.drawText("Speed", 6, 68, 1, 0);
        FontRenderer.drawText("Handling", 6, 75, 1, 0);
        graphics.setColor(0, 255, 128);

        for(int i = 0; i <= 2; i++) {
            graphics.fillRect(60, 61 + i * 7, upgradeLevels[i] * 7, 6);
        }

        FontRenderer.drawText("Cash", 36, 105, 1, 0);
        FontRenderer.drawText("" + cash, 66, 105, 1, 0);

        if(menuState == 0) {
            FontRenderer.drawText(this.upgradeNames[this.selection], 64, 34, 1, 1);

            // Selection 0 is never reached from the tuning keys, which cycle 1..6.
            if(this.selection == 0) {
                FontRenderer.drawText("Price", 36, 85, 1, 0);
                FontRenderer.drawText("" + upgradePrices[this.selection][0], 66, 85, 1, 0);
            }
        } else if(menuState == 1) {
            // The label shows the next level to buy, or MAX once both levels are owned.
            if(upgradeOwned[this.selection] == 0) {
                FontRenderer.drawText("Level 1", 64, 34, 1, 1);
                hasLevel = true;
            } else if(upgradeOwned[this.selection] == 1) {
                hasLevel = true;
                FontRenderer.drawText("Level 2", 64, 34, 1, 1);
            } else {
                hasLevel = false;
                FontRenderer.drawText("MAX", 64, 34, 1, 1);
            }

            if(hasLevel) {
                hasLevel = false;
                FontRenderer.drawText("Price", 36, 95, 1, 0);
                FontRenderer.drawText("" + upgradePrices[this.selection][upgradeOwned[this.selection]], 66, 95, 1, 0);
                int stat = 0;
                graphics.setColor(255, 0, 0);

                // Items 1 and 4 raise Handling (stat 2), 2 and 5 raise Speed (stat 1), and 3 and 6
                // raise Accel (stat 0); handleTuningKey uses the same mapping.
                if(this.selection != 1 && this.selection != 4) {
                    if(this.selection != 2 && this.selection != 5) {
                        if(this.selection == 3 || this.selection == 6) {
                            stat = 0;
                        }
                    } else {
                        stat = 1;
                    }
                } else {
                    stat = 2;
                }

                if(upgradeOwned[this.selection] < 2) {
                    // The red block previews the 7 px segment the purchase would add to that stat.
                    graphics.fillRect(60 + upgradeLevels[stat] * 7, 61 + stat * 7, 7, 6);
                }
            }
        }

        FontRenderer.drawText("Confirm", 2, 119, 1, 0);
        FontRenderer.drawText("Back", 126, 119, 1, 2);        
    }
    
    
    private void drawUnderground() {
        graphics.setColor(84, 84, 78);
        graphics.fillRect(0, 72, 128, 56);
        drawHeader("Go Underground");
        // The hub background is drawn 24 px higher than on the main menu, and undergroundPoints
        // sit 24 px above cityPoints to match, with no scrolling.
        graphics.drawImage(backgrounds[3], 0, 20, 0);
        graphics.setColor(223, 227, 116);

        for(int i = 0; i <= 6; i++) {
            if(frameCounter % 50 > 15 && frameCounter % 50 < 40 && (i == 0 || i == 4)) {
                graphics.fillRect(undergroundPoints[i][0], undergroundPoints[i][1], 1, 1);
            } else if(frameCounter % 16 > 5 && frameCounter % 16 < 13 && (i == 1 || i == 3 || i == 6)) {
                graphics.fillRect(undergroundPoints[i][0], undergroundPoints[i][1], 1, 1);
            } else if(frameCounter % 30 > 8 && frameCounter % 30 < 25 && (i == 2 || i == 5)) {
                graphics.fillRect(undergroundPoints[i][0], undergroundPoints[i][1], 1, 1);
            }
        }

        graphics.drawImage(carPreview, 64, 44, 17);        
        FontRenderer.drawText(undergroundItems[this.selection], 64, 84, 3, 1);
        drawPanel();

        // The championship prompt covers the hub and turns the soft keys into Yes and No.
        if(championshipUnlocked) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 26, 128, 68);
            FontRenderer.drawText("Congratulations", 64, 28, 1, 1);
            FontRenderer.drawText("You have completed", 64, 38, 1, 1);
            FontRenderer.drawText("All five stages", 64, 48, 1, 1);
            FontRenderer.drawText("Do you want to", 64, 64, 1, 1);
            FontRenderer.drawText("activate Championship", 64, 74, 1, 1);
            FontRenderer.drawText("Mode?", 64, 84, 1, 1);
            FontRenderer.drawText("Yes", 2, 119, 1, 0);
            FontRenderer.drawText("No", 126, 119, 1, 2);
        } else {
            FontRenderer.drawText("Confirm", 2, 119, 1, 0);
            FontRenderer.drawText("Back", 126, 119, 1, 2);            
        }
    }
    
    
    private void drawFinish() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        drawHeader("");
        graphics.drawImage(coverImage, 0, 16, 0);

        // After the championship ends, the congratulation lines blink every 3 ticks.
        if(raceComplete && frameCounter % 6 < 3) {
            FontRenderer.drawText("Congratulations", 64, 28, 1, 1);
            FontRenderer.drawText("All Level Completed", 64, 40, 1, 1);
        }

        FontRenderer.drawText("Finish " + finalRank + rankSuffix, 64, 52, 1, 1);
        FontRenderer.drawText(hourText + ":" + minuteText + ":" + secondText, 64, 64, 1, 1);

        // bonus is 0 outside career Race mode, so no cash line appears there.
        if(bonus != 0) {
            FontRenderer.drawText("Cash : " + bonus, 64, 78, 1, 1);
        }

        drawPanel();
        FontRenderer.drawText("Cont", 2, 119, 1, 0);        
    }
    
    
    /**
     * Stops both sound channels on each paint of the credits; the timer closes the program about
     * 2.6 s after this screen opens.
     */
    private void drawExit() {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 128, 128);
        drawHeader("");
        
        sound.play(0, 0);
        sound.play(1, 0);        
        FontRenderer.drawText("Underground", 64, 24, 3, 1);
        FontRenderer.drawText("Racer", 64, 34, 3, 1);
        FontRenderer.drawText("Powered by", 64, 64, 1, 1);
        FontRenderer.drawText("Bluefin Studio", 64, 74, 1, 1);
        FontRenderer.drawText("www.bluefin.example", 64, 84, 1, 1);
        drawPanel();        
    }
    
    
    
    /**
     * Main and title menu keys. Each game action has its number key as an equivalent. -6 and -7
     * are the left and right soft keys.
     */
    private void handleMenuKey(int keyCode) {
        // Game actions and number keys are accepted side by side, so both the joystick and the
        // keypad work.
        int gameAction = getGameAction(keyCode);

        // Any key on the title opens the menu through startScreen, with no cover wipe.
        if(this.screen == 11) {
            selection = 0;
            this.startScreen(12);
            return;
        }

        // -7 backs out of the Continue or New Game prompt.
        if(keyCode == -7 && menuState == 1) {            
            menuState = 0;
        } else if(gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == -6) {
            if(menuState == 0) {
                if(selection == 0) {                    
                    gameMode = 100;
                    selection = 0;
                    this.switchScreen(91);
                    return;
                }

                if(selection == 1) {                    
                    selection = 0;                    
                    gameMode = 101;

                    // With no career saved, Go Underground starts a new one at stage 1 through car
                    // select; otherwise it asks Continue or New Game.
                    if(trackUnlocks[0] == -1) {                        
                        stage = 1;
                        this.switchScreen(91);
                    } else {                        
                        menuState = 1;
                    }

                    return;
                }

                // The labels of both menus change together so that they stay in step.
                if(selection == 2) {
                    try {
                        if(SoundManager.enabled) {
                            sound.play(0, 0);                            
                            SoundManager.enabled = false;
                            mainMenuItems[2] = "Sound On";
                            pauseMenuItems[2] = "Sound On";
                        } else {                            
                            SoundManager.enabled = true;
                            mainMenuItems[2] = "Sound Off";
                            pauseMenuItems[2] = "Sound Off";
                            sound.play(0, 50, 1, 1);
                        }
                    } catch (Exception e) {
                    }

                    repaint();
                    return;
                }

                if(selection == 3) {
                    this.switchScreen(50);
                    return;
                }

                if(selection == 4) {
                    this.switchScreen(41);
                    return;
                }

                if(selection == 5) {
                    this.switchScreen(42);
                    return;
                }

                // The only remaining main-menu index is 6, Exit.
                this.switchScreen(20);
                return;
            } else {
                
                // Continue opens the hub with the saved profile. New Game goes to car select,
                // whose colour confirm overwrites the save.
                if(selection == 0) {
                    this.switchScreen(101);
                    return;
                } else {
                    stage = 1;
                    this.switchScreen(91);
                    return;
                }
            }                   
        } else if(gameAction != LEFT && keyCode != KEY_NUM4 && gameAction != UP && keyCode != KEY_NUM2) {
            if(gameAction == RIGHT || keyCode == KEY_NUM6 || gameAction == DOWN || keyCode == KEY_NUM8) {                
                if(menuState == 0) {
                    ++selection;

                    if(selection > this.mainMenuItems.length - 1) {
                        selection = 0;
                    }
                } else {
                    // In the two-item prompt any move just swaps Continue and New Game.
                    selection = selection == 0 ? (byte)1 : (byte)0;
                }

                steerFrame = 2;
                arrowTimer = 5;                                
                // Resetting slideInB scrolls the skyline left for the next 8 ticks.
                slideInB = 0;
                repaint();
            }

            return;
        } else {            
            if(menuState == 0) {
                --selection;

                if(selection < 0) {
                    selection = (byte)(this.mainMenuItems.length- 1);
                }
            } else {
                selection = selection == 0 ? (byte)1 : (byte)0;
            }

            steerFrame = 1;
            arrowTimer = 5;
            // Resetting slideInA scrolls the skyline right for the next 8 ticks.
            slideInA = 0;
            repaint();
        }        
    }
    
    private void handleTextKey(int keyCode) {
        if(keyCode == -7) {
            this.switchScreen(12);
            return;
        } else {
            int gameAction;

            if((gameAction = getGameAction(keyCode)) == DOWN || keyCode == KEY_NUM8 || gameAction == RIGHT || keyCode == KEY_NUM6) {
                if(this.itemsPerPage - scrollOffset / 10 < this.textLines.length) {
                    steerFrame = 2;
                    arrowTimer = 5;
                    scrollOffset -= (this.itemsPerPage - 1) * 10;
                }
            } else if(gameAction == UP || keyCode == KEY_NUM2 || gameAction == LEFT || keyCode == KEY_NUM4) {
                if(scrollOffset < 0) {
                    steerFrame = 1;
                    arrowTimer = 5;
                    scrollOffset += (this.itemsPerPage - 1) * 10;
                }
            }

            repaint();
            serviceRepaints();
            return;
        }
    }
    
    /**
     * menuState 0 picks the model and menuState 1 the colour. Confirming a colour starts a quick
     * race, or a new career with a fresh save.
     */
    private void handleCarSelectKey(int keyCode) {
        int gameAction = getGameAction(keyCode);

        if(menuState == 0) {
            if(keyCode == -7) {
                selection = 0;
                this.switchScreen(12);
            }

            if(keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
                carType = selection;
                colorIndex = 0;
                menuState = 1;
            } else if(gameAction == RIGHT || keyCode == KEY_NUM6) {
			    barAnim = 0;                
                steerFrame = 2;
                arrowTimer = 5;                
                // Right steps the model index down and left steps it up, each wrapping within
                // 0..2.
                --selection;

                if(selection < 0) {
                    selection = 2;
                }

                carSliding = true;
                slideOffset = 0;                
                sound.play(3, 50, 1, 1);
                repaint();
            } else if(gameAction == LEFT || keyCode == KEY_NUM4) {
			    barAnim = 0;
                steerFrame = 1;
                arrowTimer = 5;                
                ++selection;

                if(selection > 2) {
                    selection = 0;
                }

                carSliding = true;
                slideOffset = 0;                
                sound.play(3, 50, 1, 1);
                repaint();
            }
        } else if(menuState == 1) {
            if(keyCode == -7) {
                menuState = 0;
            } else if(keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
                // Confirming copies the chosen model's base stats into upgradeLevels, discarding
                // earlier upgrades.
                paletteIndex = colorIndex;

                for(int i = 0; i <= 2; i++) {
                    upgradeLevels[i] = (short)carStats[this.selection][i];
                }

                sound.play(4, 50, 1, 1);

                if(gameMode == 100) {
                    this.switchScreen(92);
                } else {
                    // A new career starts with 1000 cash, slot 0 at 0 (career in progress), no
                    // stages won, no tuning bought and the colour in upgradeOwned[0], and is saved
                    // at once.
                    cash = 1000;
                    totalTime = 0;
                    trackUnlocks = new short[]{0, 0, 0, 0, 0, 0};
                    upgradeOwned = new short[]{(short)paletteIndex, 0, 0, 0, 0, 0, 0};
                    raceWins = 0;
                    this.profile.save(this.profile.highScores[1], cash, totalTime, carType, trackUnlocks, upgradeLevels, upgradeOwned, raceWins, this.profile.lastResult, this.profile.flagA, this.profile.flagB);
                    this.switchScreen(101);
                }
            }

            // Down steps colorIndex up and up steps it down, wrapping within 0..4. Each step locks
            // input and sets loadingCar so the timer rebuilds the car image.
            if(gameAction != UP && keyCode != KEY_NUM2) {
                if(gameAction == DOWN || keyCode == KEY_NUM8) {
                    ++colorIndex;

                    if(colorIndex > 4) {
                        colorIndex = 0;
                    }

                    inputEnabled = false;
                    loadingCar = true;                    
                    idleTicks = 0;                    
                    repaint();
                }
                return;
            }

            --colorIndex;

            if(colorIndex < 0) {
                colorIndex = 4;
            }

            inputEnabled = false;
            loadingCar = true;
            idleTicks = 0;            
            repaint();
        }        
    }
    
    
    /**
     * Back returns to car select in a quick race or to the hub in a career.
     */
    private void handleTrackKey(int keyCode) {
        int gameAction = getGameAction(keyCode);

        if(keyCode == -7) {
            if(gameMode == 100) {
                this.switchScreen(91);
                return;
            } else {
                this.switchScreen(101);
                return;
            }
        } else if(keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
            // stage is selection + 1, so the first track is stage 1.
            stage = (byte)(this.selection + 1);            
            sound.play(4, 50, 1, 1);
            this.switchScreen(90);
            return;
        } else if(gameAction != LEFT && keyCode != KEY_NUM4 || trackUnlocks[0] > 0 && raceType == 103 && gameMode == 101) {
            if(gameAction == RIGHT || keyCode == KEY_NUM6) {
                if(trackUnlocks[0] > 0 && raceType == 103 && gameMode == 101) {
                    return;
                }

				steerFrame = 2;
                arrowTimer = 5;                               
                // Changing track wraps within 0..4, resets the scroll and loads that track's
                // description.
                ++selection;

                if(selection > 4) {
                    selection = 0;
                }

                scrollOffset = 0;
                this.loadTexts(92);
                sound.play(3, 50, 1, 1);
                repaint();
                return;
            }

            if(gameAction != UP && keyCode != KEY_NUM2) {
                // Scrolls the description by itemsPerPage - 1 lines, with the same limits as
                // handleTextKey.
                if((gameAction == DOWN || keyCode == KEY_NUM8) && this.itemsPerPage - scrollOffset / 10 < this.textLines.length) {
                    scrollOffset -= (this.itemsPerPage - 1) * 10;
                    repaint();
                }
            } else if(scrollOffset < 0) {
                scrollOffset += (this.itemsPerPage - 1) * 10;
                repaint();
            }
        } else {
            if(trackUnlocks[0] > 0 && raceType == 103 && gameMode == 101) {
                return;
            }
            
			steerFrame = 1;
            arrowTimer = 5;                        
            --selection;

            if(selection < 0) {
                selection = 4;
            }

            scrollOffset = 0;
            this.loadTexts(92);
            sound.play(3, 50, 1, 1);
            repaint();
        }        
    }
    
    private void handleTuningKey(int keyCode) {
        int gameAction = getGameAction(keyCode);

        if(keyCode == -7) {
            // Leaving the tuning screen saves cash and upgrades; the other saved fields are taken
            // from the profile.
            if(menuState == 0) {
                this.profile.save(this.profile.highScores[1], cash, this.profile.totalTime, this.profile.carType, this.profile.trackUnlocks, upgradeLevels, upgradeOwned, this.profile.raceWins, this.profile.lastResult, this.profile.flagA, this.profile.flagB);
                this.switchScreen(101);
                return;
            } else {
                menuState = 0;
                repaint();
            }
        } else if(keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
            if(menuState == 0) {
                menuState = 1;
            } else if(menuState == 1 && this.selection != 0 && upgradeOwned[this.selection] < 2 && cash >= upgradePrices[this.selection][upgradeOwned[this.selection]]) {
                int stat = 0;

                if(this.selection != 1 && this.selection != 4) {
                    if(this.selection != 2 && this.selection != 5) {
                        if(this.selection == 3 || this.selection == 6) {
                            stat = 0;
                        }
                    } else {
                        stat = 1;
                    }
                } else {
                    stat = 2;
                }

                upgradeLevels[stat] = (short)(upgradeLevels[stat] + 1);
                cash -= upgradePrices[this.selection][upgradeOwned[this.selection]];
                upgradeOwned[this.selection] = (short)(upgradeOwned[this.selection] + 1);
                sound.play(4, 50, 1, 1);
            }

            repaint();
        } else if(gameAction != LEFT && keyCode != KEY_NUM4) {
            // Items can only be changed in the browse view, cycling 1..6.
            if(gameAction == RIGHT || keyCode == KEY_NUM6) {
                if(menuState == 0) {
                    barAnim = 0;
                    steerFrame = 2;
                    arrowTimer = 5;                                        
                    ++selection;

                    if(selection > 6) {
                        selection = 1;
                    }

                    sound.play(3, 50, 1, 1);
                }

                repaint();
            }
        } else {
            if(menuState == 0) {
                barAnim = 0;
                steerFrame = 1;
                arrowTimer = 5;
                --selection;

                if(selection < 1) {
                    selection = 6;
                }

                sound.play(3, 50, 1, 1);
            }

            repaint();
        }        
    }

    private void handleUndergroundKey(int keyCode) {
        int gameAction = getGameAction(keyCode);

        // While the championship prompt shows, only -6 and -7 are handled.
        if(championshipUnlocked) {
            if(keyCode == -6) {                
				// Accepting the prompt sets the championship index to 1, saves it, and goes to
				// track select as a championship race.
				trackUnlocks[0] = 1;
				raceType = 103;
                this.profile.save(this.profile.highScores[1], this.profile.cash, this.profile.totalTime, this.profile.carType, trackUnlocks, this.profile.upgradeLevels, this.profile.upgradeOwned, this.profile.raceWins, this.profile.lastResult, this.profile.flagA, this.profile.flagB);
                this.switchScreen(92);
            } else {
                // Declining only hides the prompt for this visit, since setScreen works the flag
                // out again on each hub entry.
                if(keyCode == -7) {
                    championshipUnlocked = false;
                }
            }
        } else if(keyCode == -7) {            
            selection = 0;
            menuState = 0;
            this.switchScreen(12);
        } else if(keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
            // Free Run sets raceType 102, which never pays out in drawRace; Race sets 103.
            if(selection == 0) {
                raceType = 102;
                this.switchScreen(92);
                return;
            }

            if(selection == 1) {
                raceType = 103;
                this.switchScreen(92);
                return;
            }

            if(selection == 2) {
                this.switchScreen(93);
                return;
            }
            // The last item, Exit, returns to the main menu.
            selection = 0;
            menuState = 0;
            this.switchScreen(12);
        } else {
            if(gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == UP || keyCode == KEY_NUM2) {
                steerFrame = 1;
                arrowTimer = 5;                
                --selection;

                if(selection < 0) {
                    selection = (byte)(this.undergroundItems.length - 1);
                }

                repaint();
                return;
            }
            if(gameAction == RIGHT || keyCode == KEY_NUM6 || gameAction == DOWN || keyCode == KEY_NUM8) {
                steerFrame = 2;
                arrowTimer = 5;                
                ++selection;

                if(selection > this.undergroundItems.length - 1) {
                    selection = 0;
                }

                repaint();
            }
        }        
    }
    
    /**
     * Continue goes to high scores after the championship ends, to the hub after a career race, or
     * to the main menu after a quick race.
     */
    private void handleFinishKey(int keyCode) {
        if(keyCode == -6) {
            if(raceComplete) {
                raceComplete = false;
                this.switchScreen(50);
                return;
            }

            if(gameMode == 101) {
                this.switchScreen(101);
                return;
            }

            if(gameMode == 100) {
                this.switchScreen(12);
            }
        }
    }

    
    
    private void handleRaceKey(int keyCode) {
        int gameAction = getGameAction(keyCode);

        // -6 opens the pause menu during a race, and resumes from the Pause state set by
        // hideNotify. Inside the pause menu it acts as Select below.
        if(keyCode == -6 && menuState == 0) {
            menuState = 1;
            paused = true;
            repaint();
            this.serviceRepaints();
        } else if(keyCode == -6 && menuState == 2) {
            menuState = 0;
            paused = false;
            repaint();
            this.serviceRepaints();
        } else if(keyCode == -7) {
            // -7 closes either pause state and resumes.
            if(menuState > 0) {
                paused = false;
                menuState = 0;
                repaint();
                this.serviceRepaints();
                return;
            }
        } else if(menuState > 0) {
            // Pause menu items wrap within 0..3.
            if(gameAction == UP || keyCode == KEY_NUM2) {
                --selection;

                if(selection < 0) {
                    selection = (byte)(this.pauseMenuItems.length - 1);
                }

                repaint();
                return;
            }

            if(gameAction == DOWN || keyCode == KEY_NUM8) {
                ++selection;

                if(selection > this.pauseMenuItems.length - 1) {
                    selection = 0;
                }

                repaint();
                return;
            }

            if(keyCode == -6 || gameAction == FIRE || keyCode == KEY_NUM5) {
                if(menuState == 1) {
                    // Restart resets the race in place without reloading images or leaving the
                    // screen.
                    if(selection == 0) {
                        paused = false;
                        menuState = 0;
                        selection = 0;
                        this.resetRace();
                    } else if(selection == 1) {
                        menuState = 0;
                        selection = 0;
                        player.releaseImages();                
						sound.play(1, 0);
                        this.switchScreen(12);
                    } else if(selection == 2) {
                        try {
                            if(SoundManager.enabled) {
                                sound.play(0, 0);
                                sound.play(1, 0);                                
                                SoundManager.enabled = false;
                                pauseMenuItems[2] = "Sound On";
                            } else {                                
                                SoundManager.enabled = true;
                                pauseMenuItems[2] = "Sound Off";                                
                                sound.play(1, 50, 1, 100);
                            }
                        } catch (Exception e) {
                        }
                    } else if(selection == 3) {
                        paused = false;
                        player.releaseImages();
                        this.switchScreen(20);
                    }

                    repaint();
                }
            }
        } else if(menuState == 0) {
            // Turning flags stay set until the key is released.
            if(gameAction == LEFT || keyCode == KEY_NUM4) {
                player.turnLeft = true;
            } else if(gameAction == RIGHT || keyCode == KEY_NUM6) {
                player.turnRight = true;
            } else {
                // Down, 7, 8 and 9 set braking, which is held until the key is released.
                if(gameAction == DOWN || keyCode == KEY_NUM8 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
                    braking = true;
                    return;
                }

                // Fire or 5 needs more than 5 px of meter before nitroOn is set.
                if((gameAction == FIRE || keyCode == KEY_NUM5) && nitroMeter > 5) {
                    nitroOn = true;
                }
            }
        }       
    }
    
    private void handleKeyRelease(int keyCode) {
        int gameAction;

        // Releasing either turn key clears both directions.
        if((gameAction = getGameAction(keyCode)) == LEFT || keyCode == KEY_NUM4 || gameAction == RIGHT || keyCode == KEY_NUM6) {
            player.turnLeft = false;
            player.turnRight = false;
        } else if(gameAction == DOWN || keyCode == KEY_NUM8 || keyCode == KEY_NUM7 || keyCode == KEY_NUM9) {
            braking = false;
        } else if(gameAction == FIRE || keyCode == KEY_NUM5) {
            nitroOn = false;
        }        
    }
    
    /**
     * Every wipe runs a single 8-frame cycle.
     */
    private void startTransition(int type, int next) {
        transWidth = 128;
        transHeight = 128;
        transType = type;
        transNext = next;
        transFrame = 0;
        transDone = false;
        transSteps = 1;
		
    }
    
    
    /**
     * Draws black bars every 8 px down the screen. A reveal (type 0) draws bars that shrink from 8
     * px at frame 0 to 1 px at frame 7. A cover draws bars that grow from 1 px to 8 px, closing
     * the screen.
     */
    private void drawTransition(Graphics graphics) {
        if(!transDone) {
            graphics.setColor(0, 0, 0);            
            for(int i = 0; i < transHeight; i = i + 8) {
                if(transType == 0) {
                    graphics.fillRect(0, i + (transFrame + 1), transWidth, 8 - transFrame);
                } else {
                    graphics.fillRect(0, i + (8 - transFrame), transWidth, transFrame + 1);
                }
            }
        }
    }
    
    /**
     * The timer calls this once per tick. A wipe ends when transFrame reaches 7, after 7 ticks
     * (about 0.58 s), and it returns 1 once because transSteps is then 0. A reveal sets transDone
     * so its bars vanish, while a cover is left drawn fully closed until the next startTransition.
     */
    public final int stepTransition() {
        if(!transDone && transSteps != 0) {
            if(++transFrame >= 8) {
                transFrame = 0;
            }

            if(transFrame == 7) {
                if(transSteps > 0) {
                    if(--transSteps == 0) {
                        if(transType == 0) {
                            transDone = true;
                        }

                        return 1;
                    }
                }
                // Starts another cycle when more than one step was requested.
                transFrame = 0;
                transDone = false;
            }
        }

        return 0;
    }
    
    /**
     * The worker of screen 32: posts the last score with gid, uid and the user name (and the
     * password in text style 2), one a line, to the score service that the descriptor's Score-URL
     * names. The reply's first three lines become loadingTitle, loadingText and loadingText2, and
     * lastResult turns 1. A failure shows why.
     */
    public final void run() {		
        // The screen shows "Connecting" while the post runs.
        loadingTitle = "Connecting";
        loadingText = "";
        loadingText2 = "";
        HttpConnection connection = null;

        try {
            // The address comes from the Score-URL application property.
            connection = (HttpConnection)Connector.open(midlet.getAppProperty("Score-URL"));
            connection.setRequestMethod(HttpConnection.POST);
            OutputStream out = connection.openOutputStream();
            // The body is gid, uid, user name and last score, one per line, with the password
            // added only in text style 2.
            out.write((profile.gid + "\n" + profile.uid + "\n" + profile.userName + "\n" + profile.highScores[1] + "\n" + (textStyle == 2 ? profile.password + "\n" : "")).getBytes());
            out.close();

            // Any status other than 200 is raised as an IOException, so its code is shown as the
            // failure text.
            if(connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("Server answered " + connection.getResponseCode());
            }

            InputStream in = connection.openInputStream();
            String texts[] = {"", "", ""};
            int line = 0;

            // Reads byte by byte into three lines split on '\n', stopping at the third newline or
            // end of stream; each byte is widened to one char.
            for(int c = in.read(); c != -1 && line < 3; c = in.read()) {
                if(c == '\n') {
                    line++;
                } else {
                    texts[line] += (char)c;
                }
            }

            in.close();
            // lastResult becomes 1 only after a full reply, which makes the high score screen stop
            // blinking the last score.
            profile.save(profile.highScores[1], profile.cash, profile.totalTime, profile.carType, profile.trackUnlocks, profile.upgradeLevels, profile.upgradeOwned, profile.raceWins, 1, profile.flagA, profile.flagB);
            loadingText = texts[1];
            loadingText2 = texts[2];
            loadingTitle = texts[0];
        } catch (Exception e) {
            // The exception message, or its name if it has none, becomes the text under
            // "Connection failed".
            loadingText = e.getMessage() != null ? e.getMessage() : e.toString();
            loadingTitle = "Connection failed";
        }

        // Close errors are ignored.
        try {
            connection.close();
        } catch (Exception e) {
        }
    }
}
