/*
 * Renders a pseudo-3D road on a 128×128 screen and moves the player along it, all in 16.16 fixed
 * point. buildRoad pre-renders the road texture into perspective-scaled row images. resetRace
 * parses the curve/hill segment table and the roadside-event table, then seeds the object slots.
 * Each frame, updatePhysics turns the RaceCanvas input and speed flags into speed, track position,
 * lateral motion and tilt, nudges the AI cars, and calls updateSegment to interpolate curve and
 * hill values and recycle slots. draw then paints sky, ground bands, the scrolled background, the
 * road rows from bottom to top and the roadside objects, and drawOverlay adds the player car;
 * buildRoad and resetRace must run before these.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RoadRenderer {

    /**
     * scale+1 is the height of the base strip and the number of line images kept per road row.
     * rowStep is both the draw loop's row step and the height of each line image.
     */
    public  byte  scale            = 2,
                 widthFactor      = 1,
                 rowStep          = 1;
    /**
     * Road width in pixels at the bottom row before widthFactor, and the tile width at which
     * buildRoad restarts the texture.
     */
    public  int    baseWidth        = 150;
    /**
     * Number of road scanlines drawn upward from y 105. With 50 rows the top road row lands at y
     * 56.
     */
    public  static int    rowCount         = 50;
    /**
     * With rowShift 1, two neighbouring rows share one row image. texShift turns the texture row
     * in texPos into a line index: texPos>>16 stays in 0..15, so the index is 0 or 1.
     */
    public static  byte   rowShift         = 1,
                 texShift         = 3;
    /**
     * perspectiveStep reads perspectiveTop, baseWidth and widthFactor, so those must stay declared
     * above it. With 15, 150, 1 and rowCount 50 it is (15-150)*65536/50 = -176947, about -2.7 px
     * per row, so row 10 gets 150 + (-1769470>>16) = 123 px.
     */
    public  int    perspectiveTop   = 15,   // road width at the horizon
                    perspectiveStep = ((perspectiveTop << 16) - (baseWidth * widthFactor << 16)) / rowCount;
                                                // per-row width step (16.16)
    public  int    sideMargin       = widthFactor * 30;
    /**
     * spriteScale divides an object sheet's width to get one frame's width. pitchFactor sets
     * slopeStep, and slopeAccum>>16 picks the object image: 131072/50 = 2621 per row, so rows
     * 0..25 give image 0 and rows 26 and up give image 1. wrapWidth is the background tile width
     * in pixels.
     */
    public  int    segmentSlots     = 97,
                    spriteScale      = 2,
                    pitchFactor      = 2,
                    wrapWidth        = 128;

    /**
     * scrollPos is kept in [0, wrapWidth<<16) by updatePhysics, and drawOffset in [0, wrapWidth)
     * by draw. imageHeight comes from the stage background and places it above the road.
     */
    public  int    scrollPos,    // background scroll (16.16)
                  drawOffset,   // background draw offset on screen
                  imageHeight,
                  carScreenX;   // cached carX for rendering

    /**
     * Indexed [row>>rowShift][texture line]. Each entry is one rowStep-high slice of a
     * perspective-scaled strip.
     */
    public  static Image[][]       rowImages;
    /**
     * Scratch images used only while buildRoad runs; both are nulled at its end.
     */
    public  Image           stripImage,
                           baseStrip;
    /**
     * Roadside sprite sheets, indexed by slots[i][4]. Frames sit side by side and are picked by
     * slots[i][2].
     */
    public  static Image[]         objectImages;
    /**
     * Player car frames indexed by frameIndex. releaseImages walks entries 0..4, so the array
     * needs at least five entries.
     */
    public  static Image[]         overlayImages;

    /**
     * One row per record: {start position, curve value from offX, hill value from offZ}.
     */
    public  int[][]       segments;   // road geometry segments
    /**
     * events rows are {position, frame, side}. Each slot holds 8 ints: [0] position in 16.16, [1]
     * spread factor (1.0), [2] frame, [3] side (0 both, 1 left, 2 right), [4] image index, [5]
     * right x, [6] left x, [7] screen row, or -1 if not yet placed.
     */
    public  int[][] events, slots; // roadside object events and the active object slots
    /**
     * Set when an event position is reached and cleared once that event is copied into a free
     * slot. While set, no further event is queued.
     */
    public  boolean       eventPending;
    /**
     * In draw it starts at 1.0 and grows 0.25 per row, so farther rows cover more track.
     */
    public  int           stepRate;   // distance increment per inner step
    /**
     * Texture row in 16.16, wrapped into [0, scale<<texShift), which is 0..15 here.
     */
    public  static int    texPos;     // current texture row
    /**
     * checkpointA is the start of the third-last segment, beyond which segments stop advancing
     * until finishState is set. segmentStartTime and the base/slope pairs define the linear
     * interpolation toward the current segment's start. eventIndex is the next event to queue.
     */
    private int           checkpointA,
                   segmentIndex,
                   xSlope,
                   xBase,
                   ySlope,
                   yBase,
                   segmentStartTime,
                   eventIndex;
    /**
     * lateralStep is ±lateralRate, or 0, and is added into lateralVel. frameIndex picks the
     * overlay frame.
     */
    public  int           lateralStep,
                   lateralState,   // steering state (-2..2)
                   lateralVel,     // lateral velocity (accumulated steer × dt)
                   tiltAngle,      // accumulated road offset
                   sideVelocity,   // side velocity
                   speed,
                   frameIndex;
    /**
     * Raised by stepDist in each updatePhysics call. The integer part is the position compared
     * with segment and event positions.
     */
    public  long          trackPos;       // current position along track (16.16)
    /**
     * Track position of the row being drawn, compared against slots[i][0] to decide where objects
     * appear.
     */
    private long          cameraPos;
    /**
     * stepDist is the distance of the last physics step, curveX/curveY are the interpolated curve
     * and hill values, and drag is the acceleration chosen for this step.
     */
    public  int           stepDist,
                   curveX,
                   curveY,
                   drag;
    public static int speedLimit = 27262976;
    /**
     * Road centre X in 16.16 for the row being drawn. It starts at 64.0 (mid-screen) minus
     * tiltAngle.
     */
    public static int sceneX;
    /**
     * tiltAngle/rowCount, so after rowCount rows sceneX is back at 64.0: the tilt is full at the
     * bottom row and zero at the top.
     */
    private int           curveStep;
    /**
     * Per-row offsets added to sceneX. lateralOffset falls linearly by steerAngle each row, and
     * drift follows curveSlope, whose rate itself changes each row.
     */
    public static int     lateralOffset,
                   steerAngle,
                   drift;
    /**
     * Second-order accumulators for the road bend (curveSlope/curveAccel) and the hill
     * (hillSlope/hillAccel → horizonShift). xRate tracks the road width per row for object
     * placement.
     */
    private int           curveSlope,
                   curveAccel,
                   horizonShift,
                   hillSlope,
                   hillAccel,
                   xRate,
                   perspective,
                   slopeAccum,
                   slopeStep;

    /**
     * Next slot to place during draw. It only moves forward within one draw.
     */
    public  int           segIdx;   // current segment index

    /**
     * Steering inputs read by updatePhysics. turnLeft wins if both are set.
     */
    public  boolean       turnLeft,
                  turnRight;

    /**
     * Start of the fourth-last segment. Past it, updateSegment tracks finishLineY.
     */
    private int checkpointB;
    public int          lateralRate;   // steering rate

    /**
     * Positive acceleration used when no brake, collision or nitro applies. Positive values take
     * effect only every fifth frame.
     */
    public  int           baseZ;        // base acceleration
    /**
     * speedLimit, or speedLimit plus 70.0 while nitro is on.
     */
    public static int speedCap;      // speed cap (boosted)

    // Road position and width sampled at rows 45 and 35
    public static int markerX1, markerW1, markerX2, markerW2;
    /**
     * Source texture for the base strip. buildRoad nulls it after use, so each call loads it
     * again.
     */
    public static Image trackImage;
    /**
     * Car screen X computed in the last draw. carLastX receives the value from the draw before
     * that.
     */
    public static int[] carPrevX;   // car screen X per car from the last draw

    /**
     * Scratch values shared by updateSegment, updatePhysics and checkOffRoad, each of which
     * overwrites them.
     */
    public int           roadRow,   // road row checked against a car
                  roadLeft,           // left edge of that road row
                  roadWidth,       // width of that road row
                  centerX;           // road centre X

    // animation / finishing state
    public int           lastPosition,
                  finishLineY,
                  rowDelta,
                  rowSpan,
                  rowHeight,
                  runningY,
                  ySprite,   // y offset
                  lastSegment;
    /**
     * Row at which the current slot's object is placed: the draw row minus that slot's accumulated
     * lag.
     */
    public int segOffset = 0;
    /**
     * Set once when position first passes checkpointB, unless RaceCanvas.resultSaved is already
     * set. It starts finishLineY at 64.
     */
    public boolean       started;
    public static int[]           carLastX;
    /**
     * Written by checkOffRoad. While set, updatePhysics applies only the over-cap deceleration.
     */
    public static boolean       playerOffRoad;              // set when the road no longer covers the player at speed
    /**
     * Per-slot bookkeeping for draw: the row where the slot was placed last time and how many rows
     * it lags. Indices stay below segmentSlots.
     */
    public int[] lastRowIndex = new int[120];
    public int[] rowLag = new int[120];

    /**
     * simulateRows' copies of draw's accumulators, so a replay does not disturb the live loop.
     * xRate, perspective, slopeAccum and slopeStep have no copy: simulateRows resets and advances
     * the same fields draw uses.
     */
    public  long          drawDistance;
    public  int           rateB, texPosB, sceneX2, stepX2,
                  lateralB, steerAngleB, driftB,
                  curveSlopeB, curveAccelB, horizonShiftB, hillSlopeB, hillAccelB;


    /**
     * Drops references to the shared images and the track tables. buildRoad and resetRace must run
     * again before draw. overlayImages needs at least 5 entries and CarSprite.carImages at least
     * 11, or the loops throw.
     */
    public final void releaseImages() {
        // Release shared images
        rowImages    = null;
        segments       = null;
        events = null;
        objectImages = null;
        for (int index = 0; index <= 4; ++index) {
            if (overlayImages[index] != null) {
                overlayImages[index] = null;
            }
        }
        // Release car sprites
        for (int index = 0; index <= 10; ++index) {
            if (CarSprite.carImages[index] != null) {
                CarSprite.carImages[index] = null;
            }
        }
    }

    /**
     * Builds the base strip, then one perspective-scaled strip per row pair, split into line
     * images, then loads the object sprites. Any exception, such as a missing resource, is caught
     * and ignored, leaving the images as far as they were built.
     */
    public final void buildRoad(byte track) {
        try {
            // Allocate per-car tracking arrays
            carLastX = new int[4];
            carPrevX   = new int[4];

            // Load the road texture
            if (trackImage == null) {
                trackImage = Image.createImage("/Track3.i");
            }

            int xPos = 0, xOffset = 0;

            // Build the road surface strip
            if (baseStrip == null) {
                // Width baseWidth*widthFactor (150) and height scale+1 (3). It is reused if still
                // present.
                baseStrip = Image.createImage(baseWidth * widthFactor, scale + 1);
            }
            Graphics stripGraphics = baseStrip.getGraphics();
            int colInTile = 0;
            // Copies the texture one column at a time. Before a restart xOffset equals xPos, so
            // the image stays at x 0 and the 1-px clip shows texture column xPos. With widthFactor
            // 1, colInTile reaches 150 only after the last column, so the restart never fires.
            for (xPos = 0; xPos < baseWidth * widthFactor; xPos++) {
                // Restart the texture at each tile boundary
                if (colInTile == baseWidth) {
                    colInTile = 0;
                    xOffset = 0;
                }

                // Clip a 1-pixel column and draw the road texture
                stripGraphics.setClip(xPos, 0, 1, scale + 1);
                // Anchor 0 means TOP|LEFT in MIDP.
                stripGraphics.drawImage(trackImage, xPos - xOffset, 0, 0);

                xOffset++;
                colInTile++;
            }
            trackImage = null;

            // Build perspective row images (one per render scanline)
            rowImages = new Image[rowCount >> rowShift][scale + 1];
            // Steps by 2, so rows 0,2,...,48 fill entries 0..24. Odd rows reuse the entry below
            // them.
            for (int row = 0; row < rowCount; row += 1 << rowShift) {
                // Calculate road width at this row
                int stripWidth = baseWidth * widthFactor + (row * perspectiveStep >> 16);

                // Scale the base strip to this perspective width
                stripImage = Image.createImage(stripWidth, scale + 1);
                Graphics stripGraphics2 = stripImage.getGraphics();

                // Perspective scaling
                int sampleStep = (baseWidth * widthFactor << 16) / stripWidth;
                int perspOffset = 0;
                for (xPos = 0; xPos < stripWidth; xPos++) {
                    // Nearest-neighbour sampling
                    stripGraphics2.setClip(xPos, 0, 1, scale + 1);
                    // Drawing at xPos - offset puts source column offset>>16 under the clip at
                    // xPos, which gives nearest-neighbour shrinking.
                    stripGraphics2.drawImage(baseStrip, xPos - (perspOffset >> 16), 0, 0);
                    perspOffset += sampleStep;
                }

                // Shifts the strip up by lineIdx so that texture line sits at y 0 of its own
                // rowStep-high image. With rowStep 1 this makes three 1-px images per entry.
                for (int lineIdx = 0; lineIdx < scale + 1; lineIdx += rowStep) {
                    rowImages[row >> rowShift][lineIdx] = Image.createImage(stripWidth, rowStep);
                    rowImages[row >> rowShift][lineIdx].getGraphics().drawImage(stripImage, 0, -lineIdx, 0);
                }
            }
            stripImage = null;
            baseStrip = null;

            // Read sky image height for background scrolling
            imageHeight = RaceCanvas.backgrounds[track - 1].getHeight();

            // Load roadside object sprites
            if (objectImages == null) {
                objectImages = new Image[2];
            }
            for (int i = 0; i < objectImages.length; i++) {
                if (objectImages[i] == null) {
                    objectImages[i] = Image.createImage("/Object" + (i + 1) + ".i");
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Allocates fresh slots, parses the track, zeroes the motion state, and seeds slot i from
     * event i. This needs at least segmentSlots (97) events; there are 105. The final
     * updateSegment sets curveX/curveY for position 0.
     */
    public final void resetRace(byte track) {
        slots = new int[segmentSlots][8];
        eventPending = false;

        // Load track data
        parseTrackData(track);

        // Reset scrolling and simulation state
        segmentIndex = 0;
        xBase = 0;
        yBase = 0;
        xSlope = 0;
        ySlope = 0;
        segmentStartTime = 0;
        eventIndex = 0;
        lateralStep = 0;
        lateralState = 0;
        lateralVel   = 0;
        tiltAngle = 0;
        sideVelocity = 0;
        speed = 0;
        trackPos = 0;
        stepDist = 0;
        curveX = 0;
        curveY = 0;
        drag = 0;
        frameIndex = 0;

        // [1] = 1.0 gives full spread from the road centre, and [7] = -1 keeps draw from showing a
        // slot until it has been placed.
        for (int i = 0; i < slots.length; i++) {
            slots[i][0] = events[i][0] << 16;
            slots[i][2] = events[i][1];
            slots[i][3] = events[i][2];
            slots[i][7] = -1;
            slots[i][1] = 65536;
        }
        updateSegment();
    }

    /**
     * Tracks 1..4 pick their own segment string; any other value uses the last one. Records are
     * "position,±x,±z,;". The sign and digit index offX/offZ, so "1000,-2,+2," becomes {1000,
     * -1024, 1536}.
     */
    private void parseTrackData(byte track) {
        String raw = "";
        String[] seg;
        seg = new String[2];
        seg[0] = "29";
        if (track == 1) {
            seg[1] = "10,+0,+1,;20,+0,+2,;1000,-2,+2,;1800,-3,+2,;2100,-2,+2,;2500,-1,+2,;3000,+0,+2,;3600,+0,+2,;4500,+2,+2,;5100,+2,+2,;5800,+3,+2,;6400,+1,+2,;9500,+0,+2,;13000,+2,+2,;13400,+3,+2,;14400,+3,+2,;15000,+0,+2,;15500,+0,+2,;18000,+0,+2,;19000,-2,+2,;19800,-3,+2,;22500,-2,+2,;23500,-1,+2,;24000,+0,+2,;26000,+2,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        } else if (track == 2) {
            seg[1] = "10,+0,+1,;20,+0,+2,;1000,-1,+2,;1800,-2,+2,;2100,-1,+2,;2500,+0,+2,;3000,+1,+2,;3600,+2,+2,;4500,+2,+2,;5100,+3,+2,;5800,+0,+2,;6400,+0,+2,;9500,+2,+2,;13000,+1,+2,;13400,+2,+2,;14400,+3,+2,;15000,+2,+2,;15500,+0,+2,;18000,-1,+2,;19000,-2,+2,;19800,-3,+2,;22500,-2,+2,;23500,-1,+2,;24000,+0,+2,;26000,+2,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        } else if (track == 3) {
            seg[1] = "10,+0,+1,;20,+0,+2,;1000,+1,+2,;1800,+2,+2,;2100,+3,+2,;2500,+1,+2,;3000,+0,+2,;3600,+0,+2,;4500,-2,+2,;5100,-3,+2,;5800,-1,+2,;6400,+0,+2,;9500,+2,+2,;13000,+0,+2,;13400,+0,+2,;14400,-1,+2,;15000,-3,+2,;15500,-1,+2,;18000,+0,+2,;19000,+2,+2,;19800,+1,+2,;22500,+3,+2,;23500,+1,+2,;24000,+0,+2,;26000,+2,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        } else if (track == 4) {
            seg[1] = "10,+0,+1,;20,+0,+2,;1000,+2,+2,;1800,+2,+2,;2100,+0,+2,;2500,-1,+2,;3000,-2,+2,;3600,-3,+2,;4500,-2,+2,;5100,-1,+2,;5800,+0,+2,;6400,+2,+2,;9500,+0,+2,;13000,+2,+2,;13400,+3,+2,;14400,+1,+2,;15000,+0,+2,;15500,-1,+2,;18000,-2,+2,;19000,-1,+2,;19800,+1,+2,;22500,+3,+2,;23500,+1,+2,;24000,+0,+2,;26000,-2,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        } else {
            seg[1] = "10,+0,+1,;20,+0,+2,;1000,+2,+2,;1800,+1,+2,;2100,+0,+2,;2500,+2,+2,;3000,+3,+2,;3600,+1,+2,;4500,+0,+2,;5100,-2,+2,;5800,-3,+2,;6400,-1,+2,;9500,+1,+2,;13000,+2,+2,;13400,+0,+2,;14400,-2,+2,;15000,-1,+2,;15500,+0,+2,;18000,+1,+2,;19000,+3,+2,;19800,+2,+2,;22500,+0,+2,;23500,-1,+2,;24000,+2,+2,;26000,-3,+2,;27000,+0,+2,;28000,+0,+2,;38000,+0,+2,;0,+0,+2,;";
        }
        segments = null;
        // The size comes from seg[0] and must match the number of records: 29 in each string.
        segments = new int[Integer.parseInt(seg[0])][3];
        int[] offX = {0, 512, 1024, 2048, 768, 1536, 3072, 1280, 2560, 5120, 10240, 1792, 3584, 7168, 14336};
        int[] offZ = {0, 512, 1536, 2560, 3584};
        int recordStart = 0, recordEnd = 0, field = 0, r = 0;
        while (recordEnd != -1) {
            // When no ';' is left, the loop ends after one more increment of r with nothing
            // written.
            if ((recordEnd = seg[1].indexOf(';', recordStart)) != -1) {
                raw = seg[1].substring(recordStart, recordEnd).trim();
                recordStart = recordEnd + 1;
                int fieldEnd = 0, fieldStart = 0;
                while (fieldEnd != -1) {
                    if ((fieldEnd = raw.indexOf(',', fieldStart)) != -1) {
                        // field counts across the fields of one record and resets after the third.
                        // Each field needs a trailing ',' to be read, which is why records end
                        // with ",;".
                        if (++field == 1) {
                            segments[r][0] = Integer.parseInt(raw.substring(fieldStart, fieldEnd).trim());
                        } else if (field == 2) {
                            // Skips the sign character before parsing the index. A '-' in the
                            // field then negates the looked-up value.
                            segments[r][1] = offX[Integer.parseInt(raw.substring(fieldStart + 1, fieldEnd).trim())];
                            // For a one-digit field this substring is just the sign character.
                            if (raw.substring(fieldStart, fieldEnd - 1).trim().indexOf('-') != -1) {
                                segments[r][1] *= -1;
                            }
                        } else if (field == 3) {
                            segments[r][2] = offZ[Integer.parseInt(raw.substring(fieldStart + 1, fieldEnd).trim())];
                            if (raw.substring(fieldStart, fieldEnd - 1).trim().indexOf('-') != -1) {
                                segments[r][2] *= -1;
                            }
                            field = 0;
                        }
                    }
                    fieldStart = fieldEnd + 1;
                }
            }
            r++;
        }
        // With 29 records, index 26 is the 28000 record and index 25 the 27000 record.
        checkpointA = segments[segments.length - 3][0];
        checkpointB = segments[segments.length - 4][0];
        String[] evt;
        evt = new String[2];
        evt[0] = "105";
        // Records are "position,frame,side,;". For example "600,0,1," is an event at 600 with
        // frame 0, drawn on the left side only.
        evt[1] = "600,0,1,;900,1,0,;1200,1,2,;1600,0,1,;1900,1,1,;2200,0,0,;2400,1,1,;2600,1,0,;2900,0,1,;3200,1,2,;3500,1,2,;3800,0,0,;4200,1,2,;4500,1,0,;4800,1,0,;5100,1,1,;5400,1,1,;5700,0,2,;6000,1,1,;6400,0,2,;6700,1,2,;7000,1,1,;7200,1,1,;7500,1,1,;7900,0,0,;8300,1,1,;8700,0,0,;9100,0,0,;9400,1,1,;9700,1,2,;10000,0,2,;10600,0,1,;10900,1,0,;11200,1,2,;11600,0,1,;11900,1,1,;12200,0,0,;12400,1,1,;12600,1,0,;12900,0,1,;13200,1,2,;13500,1,2,;13800,0,0,;14200,1,2,;14500,1,0,;14800,1,0,;15000,1,1,;15200,1,1,;15500,0,2,;16000,1,1,;16700,1,2,;17000,1,1,;17500,1,1,;18300,1,1,;19100,0,0,;19700,1,2,;20000,0,2,;20600,0,1,;20900,1,0,;21200,1,2,;21600,0,1,;21900,1,1,;22200,0,0,;22400,1,1,;22600,1,0,;22900,0,1,;23200,1,2,;23500,1,2,;23800,0,0,;24200,1,2,;24500,1,0,;24800,1,0,;25000,1,1,;25200,1,1,;25500,0,2,;25800,0,2,;26000,1,1,;26400,0,2,;26700,1,2,;27000,1,1,;27200,1,1,;27500,1,1,;27900,0,0,;28300,1,1,;28700,0,0,;29100,0,0,;29400,1,1,;29700,1,2,;30000,0,2,;30600,0,1,;30900,1,0,;31200,1,2,;31600,0,1,;31900,1,1,;32200,0,0,;32400,1,1,;32600,1,0,;32900,0,1,;33200,1,2,;33500,1,2,;33800,0,0,;34200,1,2,;34500,1,0,;34800,1,0,;35000,1,1,;";
        events = null;
        events = new int[Integer.parseInt(evt[0])][3];
        recordStart = 0;
        recordEnd = 0;
        field = 0;
        r = 0;
        // Same tokenizer as above, but with plain integer fields and no sign handling.
        while (recordEnd != -1) {
            if ((recordEnd = evt[1].indexOf(';', recordStart)) != -1) {
                raw = evt[1].substring(recordStart, recordEnd).trim();
                recordStart = recordEnd + 1;
                int fieldEnd = 0, fieldStart = 0;
                while (fieldEnd != -1) {
                    if ((fieldEnd = raw.indexOf(',', fieldStart)) != -1) {
                        if (++field == 1) {
                            events[r][0] = Integer.parseInt(raw.substring(fieldStart, fieldEnd).trim());
                        } else if (field == 2) {
                            events[r][1] = Integer.parseInt(raw.substring(fieldStart, fieldEnd).trim());
                        } else if (field == 3) {
                            events[r][2] = Integer.parseInt(raw.substring(fieldStart, fieldEnd).trim());
                            field = 0;
                        }
                    }
                    fieldStart = fieldEnd + 1;
                }
            }
            r++;
        }
    }

    /**
     * 16.16 product through a 64-bit intermediate so it does not overflow. fixedMul(3<<16, 1<<15)
     * = 98304, which is 1.5.
     */
    public static final int fixedMul(int a, int b) {
        return (int)((long)a * b >> 16);
    }

    /**
     * Argument order is (max, value, min), and min is tested first. Passing value as one bound
     * clamps only the other side: clamp(v, v, 0) equals max(v, 0).
     */
    private static int clamp(int max, int value, int min) {
        if (value < min) return min;
        return max < value ? max : value;
    }

    /**
     * Per-step track bookkeeping: interpolates curveX/curveY, tracks the finish line, advances at
     * most one segment, queues and installs at most one event, and drops a passed front slot.
     */
    private void updateSegment() {

        int position = (int) (trackPos >> 16);

        // Interpolate X and Y within current segment
        curveX = xBase + xSlope * (position - segmentStartTime) / (segments[segmentIndex][0] - segmentStartTime);
        curveY = yBase + ySlope * (position - segmentStartTime) / (segments[segmentIndex][0] - segmentStartTime);

        // Past checkpoint B: advance the row counter by the distance travelled
        if (position >= checkpointB) {
            if (!started && !RaceCanvas.resultSaved) {
                started = true;
                finishLineY = 64;
                lastPosition = position;
            }
            // finishLineY moves down one pixel per 4 position units after the start at 64.
            rowDelta = (position - lastPosition) / 4;
            finishLineY += rowDelta;
            lastPosition = position;
            if (finishLineY < 106) {
                // Road width and centre at that row
                roadWidth = rowImages[49 - (finishLineY - 64) >> rowShift][texPos >> texShift >> 16].getWidth();
                centerX = sceneX + lateralOffset + drift >> 16;
            }
        }

        // Advance to the next segment once its start is reached
        if ((position < checkpointA || RaceCanvas.finishState > 0) && position >= segments[segmentIndex][0]) {
            xBase = segments[segmentIndex][1];
            xSlope = segments[segmentIndex + 1][1] - segments[segmentIndex][1];
            yBase = segments[segmentIndex][2];
            ySlope = segments[segmentIndex + 1][2] - segments[segmentIndex][2];
            segmentStartTime = segments[segmentIndex][0];
            segmentIndex++;
        }

        // Wrap event index after last event
        if (position >= events[events.length - 1][0]) {
            eventIndex = 0;
        }

        // Queue next event when current event time is reached
        if (position >= events[eventIndex][0] && !eventPending) {
            eventPending = true;
            eventIndex++;
        }

        // Activate pending event into a free slot
        if (eventPending) {
            for (int i = 0; i < slots.length; i++) {
                if (slots[i][0] <= trackPos) {
                    slots[i][0] = events[eventIndex][0] << 16;
                    slots[i][2] = events[eventIndex][1];
                    slots[i][3] = events[eventIndex][2];
                    slots[i][7] = -1;
                    slots[i][1] = 65536;

                    eventPending = false;
                    break;
                }
            }
        }

        // Pop expired event slots
        if (slots[0][0] < trackPos) {
            for (int i = 1; i < segmentSlots; i++) {
                for (int j = 0; j < slots[i].length; j++) {
                    slots[i - 1][j] = slots[i][j];
                }
            }
        }
    }

    /**
     * dt is a 16.16 time factor. Order matters: blocked flags are refreshed before steering, speed
     * is set before the step distance, the step distance before the curve and tilt terms, and
     * updateSegment runs last on the new trackPos.
     */
    public final void updatePhysics(int dt) {

        // ---- CAR COLLISION CHECK ----
        for (int aiIdx = 0; aiIdx <= 3; aiIdx++) {
            RaceCanvas.cars[aiIdx].checkCollision(0);
        }

        // ---- STEERING SMOOTHING ----
        if (turnLeft) {
            // From state 0 with no car blocked, the first pass gives -1 and the second -2, so a
            // frame of left input reaches hard left. Any blocked car ends the loop with state -1
            // and no step. The right branch mirrors this.
            for (int aiIdx = 0; aiIdx <= 3; aiIdx++) {
                RaceCanvas.cars[aiIdx].checkCollision(0);
                if (RaceCanvas.cars[aiIdx].blockedLeft) {
                    lateralState = -1;
                    lateralStep = 0;
                    break;
                }
                if (--lateralState < -1) {
                    lateralState = -2;
                } else {
                    lateralState = -1;
                }
                lateralStep = -lateralRate;
            }
        } else if (turnRight) {
            for (int aiIdx = 0; aiIdx <= 3; aiIdx++) {
                RaceCanvas.cars[aiIdx].checkCollision(0);
                if (RaceCanvas.cars[aiIdx].blockedRight) {
                    lateralState = 1;
                    lateralStep = 0;
                    break;
                }
                if (++lateralState > 1) {
                    lateralState = 2;
                } else {
                    lateralState = 1;
                }
                lateralStep = lateralRate;
            }
        } else {
            // No steer input: snap back to center
            lateralState = 0;
            lateralStep = lateralState;
        }

        // ---- KEEP CARS ON THE ROAD (probability 2/3) ----
        for (int aiIdx = 0; aiIdx <= 3; aiIdx++) {
            // Each car is nudged with probability 2/3 per frame, only after 60 frames, and only
            // while its y is within 65..97.
            if (Math.abs(RaceCanvas.random.nextInt() % 3) > 0
                    && RaceCanvas.frameCounter > 60
                    && RaceCanvas.cars[aiIdx].y < 98
                    && RaceCanvas.cars[aiIdx].y > 64) {
                // Road row under the car and its left edge
                roadRow = 108 - RaceCanvas.cars[aiIdx].y;
                roadWidth = rowImages[roadRow >> rowShift][texPos >> texShift >> 16].getWidth();
                centerX = sceneX + lateralOffset + drift >> 16;
                roadLeft = centerX - roadWidth / 2;

                // Zone 1: car near the road centre — straight animation
                if (RaceCanvas.cars[aiIdx].x + RaceCanvas.cars[aiIdx].width / 2 < roadLeft + roadWidth * 3 / 4
                        && RaceCanvas.cars[aiIdx].x + RaceCanvas.cars[aiIdx].width / 2 > roadLeft + roadWidth / 4) {
                    if (RaceCanvas.cars[aiIdx].state < 5) {
                        RaceCanvas.cars[aiIdx].state = 0;
                    } else if (RaceCanvas.cars[aiIdx].state < 10) {
                        RaceCanvas.cars[aiIdx].state = 5;
                    }
                }
                // Zone 2: car left of centre — push car right
                else if (RaceCanvas.cars[aiIdx].x + RaceCanvas.cars[aiIdx].width / 2 < roadLeft + roadWidth / 2) {
                    if (RaceCanvas.cars[aiIdx].state < 5) {
                        RaceCanvas.cars[aiIdx].state = 2;
                    } else if (RaceCanvas.cars[aiIdx].state < 10) {
                        RaceCanvas.cars[aiIdx].state = 7;
                    }
                    // The left quarter pushes the car right by 3 px (state 2 or 7). The right
                    // quarter mirrors this with states 4 or 9.
                    RaceCanvas.cars[aiIdx].fixedX += 196608;   // 3.0 in 16.16
                }
                // Zone 3: car right of centre — push car left
                else if (RaceCanvas.cars[aiIdx].x + RaceCanvas.cars[aiIdx].width / 2 > roadLeft + roadWidth / 2) {
                    if (RaceCanvas.cars[aiIdx].state < 5) {
                        RaceCanvas.cars[aiIdx].state = 4;
                    } else if (RaceCanvas.cars[aiIdx].state < 10) {
                        RaceCanvas.cars[aiIdx].state = 9;
                    }
                    RaceCanvas.cars[aiIdx].fixedX -= 196608;
                }
            }
        }

        // ---- SPEED CAP ----
        if (RaceCanvas.nitroOn) {
            speedCap = speedLimit + 4587520;
        } else {
            speedCap = speedLimit;
        }

        // ---- ACCELERATION: determine drag/decel value ----
        if (speed <= speedCap && !playerOffRoad) {
            if (RaceCanvas.collided) {
                drag = -67108864;   // 0xfc000000
            } else if (RaceCanvas.braking) {
                drag = -268435456;   // 0xf0000000
            } else if (RaceCanvas.nitroOn) {
                drag = baseZ + 201326592;
                // Nitro drains one unit per physics step while it is applied, and turns off at
                // zero.
                if (--RaceCanvas.nitroMeter <= 0) {
                    RaceCanvas.nitroOn = false;
                }
            } else {
                drag = baseZ;
            }
        } else {
            drag = -134217728;   // 0xf8000000 — over speed cap
        }

        // ---- APPLY ACCELERATE/DECEL ----
        if (RaceCanvas.frameCounter % 5 == 0 || drag < 0) {
            speed += fixedMul(drag, dt);
        }
        if (speed < 0) {
            speed = 0;
        }

        // ---- UPDATE POSITION ALONG TRACK ----
        stepDist = fixedMul(speed, dt) << 6;   // distance scaled by 64
        trackPos += stepDist;

        // ---- UPDATE LATERAL VELOCITY ----
        if (lateralStep == 0) {
            // Drift back to center when no steer
            if (lateralVel > 0) {
                // Decays toward zero by dt<<6 per step, and the clamp keeps the value from
                // crossing zero. The negative branch mirrors this.
                lateralVel -= dt << 6;
                lateralVel = clamp(lateralVel, lateralVel, 0);
            } else if (lateralVel < 0) {
                lateralVel += dt << 6;
                lateralVel = clamp(0, lateralVel, lateralVel);
            }
        } else {
            // Parsed as (dt*lateralStep)<<5, and capped at ±8192 (±0.125).
            lateralVel += dt * lateralStep << 5;
            lateralVel = clamp(8192, lateralVel, -8192);   // cap bidirectional
        }

        // ---- UPDATE CAMERA LATERAL OFFSET ----
        if (speed > 0) {
            // Steering builds side velocity only while the car is moving.
            sideVelocity += fixedMul(lateralVel, dt) << 10;
        }

        // ---- APPLY CENTRIFUGAL FORCE ----
        sideVelocity -= fixedMul(curveX, stepDist) >> 2;
        sideVelocity = clamp(131072, sideVelocity, -131072);       // cap  at 0x20000

        // ---- UPDATE BASE OFFSET (tilt) ----
        tiltAngle += fixedMul(stepDist, sideVelocity) >> 1;
        tiltAngle = clamp(4456448, tiltAngle, -4456448);

        // ---- BACKGROUND SCROLL (road curves) ----
        scrollPos -= fixedMul(curveX, stepDist) * rowCount >> 2;
        while (scrollPos < 0) {
            scrollPos += wrapWidth << 16;
        }
        while (scrollPos >= wrapWidth << 16) {
            scrollPos -= wrapWidth << 16;
        }

        // ---- SHIFT CARS WITH THE ROAD CURVE ----
        for (int aiIdx = 0; aiIdx <= 3; aiIdx++) {
            // AI cars move with the curve at half the background's rate (>>3 against >>2).
            RaceCanvas.cars[aiIdx].fixedX -= fixedMul(curveX, stepDist) * rowCount >> 3;
        }

        // ---- ADVANCE SEGMENTS ----
        updateSegment();
    }

    /**
     * Sets playerOffRoad when the player is fast and the near road no longer covers screen columns
     * 50..68. It also flags AI cars that leave their road row.
     */
    private void checkOffRoad() {
        // Off-road check: the road must still cover the player's columns at speed
        roadWidth = 116;
        centerX = sceneX + lateralOffset + drift >> 16;
        roadLeft = centerX - roadWidth / 2;
        if (roadLeft <= 50 && roadLeft + roadWidth >= 68 || speed >> 17 <= 30) {
            playerOffRoad = false;
        } else {
            playerOffRoad = true;
        }

        // Check each car against the road row it stands on
        for (int i = 0; i <= 3; ++i) {
            if (RaceCanvas.cars[i].y < 92 && RaceCanvas.cars[i].y > 64) {
                // A y of 65..91 maps to road rows 26..0.
                roadRow = 106 - RaceCanvas.cars[i].y - 15;
                // If rowImages is null, the width from the player check (116) stays.
                if (rowImages != null) {
                    roadWidth = rowImages[roadRow >> rowShift][texPos >> texShift >> 16].getWidth();
                }
                centerX = sceneX + lateralOffset + drift >> 16;
                roadLeft = centerX - roadWidth / 2;
                // Only states 0..4 are tested; any other state clears offRoad.
                if (RaceCanvas.cars[i].state <= 4) {
                    // A car that is off road gets offRoad only above speed>>17 of 30. It is
                    // stepped 4 px back toward the road, its fixedX is resynced, and its speed is
                    // zeroed.
                    if (RaceCanvas.cars[i].x >= roadLeft && RaceCanvas.cars[i].x + RaceCanvas.cars[i].width <= roadLeft + roadWidth) {
                        RaceCanvas.cars[i].offRoad = false;
                    } else {
                        if (RaceCanvas.cars[i].speed >> 17 > 30) {
                            RaceCanvas.cars[i].offRoad = true;
                        } else {
                            RaceCanvas.cars[i].offRoad = false;
                        }
                        if (RaceCanvas.cars[i].x < roadLeft) {
                            RaceCanvas.cars[i].x += 4;
                            RaceCanvas.cars[i].fixedX = RaceCanvas.cars[i].x << 16;
                            RaceCanvas.cars[i].speed = 0;
                        } else {
                            RaceCanvas.cars[i].x -= 4;
                            RaceCanvas.cars[i].fixedX = RaceCanvas.cars[i].x << 16;
                            RaceCanvas.cars[i].speed = 0;
                        }
                    }
                } else {
                    RaceCanvas.cars[i].offRoad = false;
                }
            }
        }
    }

    /**
     * Paints one frame after updatePhysics. It resets the per-row accumulators, runs checkOffRoad
     * on the row-0 state, draws the road rows while placing due slots, and then draws the placed
     * objects far to near.
     */
    public final void draw(Graphics g) {

        // ---- SKY COLOUR PER STAGE ----
        if (RaceCanvas.stage == 1) {
            g.setColor(26, 59, 98);
        } else if (RaceCanvas.stage == 2) {
            g.setColor(107, 5, 1);
        } else if (RaceCanvas.stage == 3) {
            g.setColor(95, 31, 121);
        } else if (RaceCanvas.stage == 4) {
            g.setColor(77, 51, 107);
        } else {
            g.setColor(104, 113, 57);
        }
        g.fillRect(0, 0, 128, 128);

        // Shaded ground bands below the horizon
        rowSpan = rowCount;
        rowHeight = rowSpan / 28;
        runningY = 0;
        ySprite = 106 - rowCount - 1 + (horizonShift >> 16);

        for (int i = 0; i < 7; i++) {

            g.setColor(i * 15, 15 + i * 15, i * 15);
            g.fillRect(0, ySprite + rowHeight * i, 128, i == 6 ? rowSpan - runningY : rowHeight * (i + 1));

            runningY += rowHeight * (i + 1);
            ySprite += rowHeight * i;
        }

        // steerAngle here still holds the previous draw's sideVelocity, because it is reassigned
        // further down.
        drawOffset = scrollPos - steerAngle * rowCount >> 16;
        while (drawOffset < 0) {
            drawOffset += wrapWidth;
        }
        while (drawOffset >= wrapWidth) {
            drawOffset -= wrapWidth;
        }
        // Places the background so its last pixel row is at y 56, the top road row, moved by the
        // previous draw's horizonShift.
        int bgY = 106 - rowCount - imageHeight + 1 + (horizonShift >> 16);  // bg image Y

        // Starts one tile left of drawOffset so the tiles cover x 0..127. With drawOffset 40 they
        // go at -88 and 40. Anchor 20 is TOP|LEFT.
        for (int bgX = drawOffset - wrapWidth; bgX < 128; bgX += wrapWidth) {
            g.drawImage(RaceCanvas.backgrounds[RaceCanvas.stage - 1], bgX, bgY, 20);   // 0x14
        }

        // After frame 60, each car's screen x is derived from fixedX shifted by the previous
        // steerAngle.
        for (int carNum = 0; carNum <= 3; carNum++) {
            // A car that was repositioned takes its fixedX from x for one frame. Otherwise x
            // is recomputed from fixedX.
            if (!RaceCanvas.cars[carNum].repositioned && RaceCanvas.frameCounter > 60) {
                carLastX[carNum] = carPrevX[carNum];
                carScreenX = RaceCanvas.cars[carNum].fixedX - steerAngle * 30 >> 16;
                carPrevX[carNum] = carScreenX;
                RaceCanvas.cars[carNum].x = carPrevX[carNum];
            } else {
                RaceCanvas.cars[carNum].fixedX = RaceCanvas.cars[carNum].x << 16;
                RaceCanvas.cars[carNum].repositioned = false;
            }
        }

        // Row-0 start values. simulateRows repeats them, so both must change together.
        cameraPos = trackPos;
        stepRate = 65536;
        texPos = (int)(trackPos >> 16) % (scale << texShift) << 16;
        sceneX = 4194304 - tiltAngle;
        curveStep = tiltAngle / rowCount;
        lateralOffset = 0;
        steerAngle = sideVelocity;
        drift = 0;
        curveSlope = 0;
        // Curve and hill feed second-order accumulators, so the offsets grow faster than linearly
        // with row and the road bends and rises toward the horizon.
        curveAccel = curveX >> 3;
        horizonShift = 0;
        hillSlope = 0;
        hillAccel = curveY >> 2;
        xRate = baseWidth * widthFactor;
        perspective = perspectiveStep;
        slopeAccum = 0;
        slopeStep = (pitchFactor << 16) / rowCount;
        segIdx = 0;
        segOffset = 0;

        checkOffRoad();

        // ---- PERSPECTIVE DRAW LOOP — DISCRETE ROW STEP ----
        for (int row = 0; row < rowCount; row += rowStep) {

            // Slots are placed in order as cameraPos reaches them; segIdx never moves back within
            // one draw.
            if (segIdx < segmentSlots && cameraPos >= slots[segIdx][0]) {

                // A slot first met at a different row than last time gains 3 rows of lag, which
                // lowers the row it is drawn at.
                if (row != lastRowIndex[segIdx]) {
                    rowLag[segIdx] += 3;
                }
                lastRowIndex[segIdx] = row;
                segOffset = row - rowLag[segIdx];
                simulateRows(segOffset);

                // Compute world sprite positions for each active overlay object
                slots[segIdx][5] = (sceneX2 + lateralB + driftB >> 16) + (slots[segIdx][1] * (xRate >> 1) >> 16);
                slots[segIdx][6] = (sceneX2 + lateralB + driftB >> 16) + (-slots[segIdx][1] * (xRate >> 1) >> 16);
                slots[segIdx][7] = segOffset;
                slots[segIdx][4] = slopeAccum >> 16;
                // After slot 0 is placed, the walk jumps near where the previous frame's road loop
                // ended (lastSegment - 5).
                if (segIdx == 0 && lastSegment > 5) {
                    segIdx = lastSegment - 5;
                }
                segIdx++;
            }

            if (row == rowCount - 1) {
                lastSegment = segIdx;
            }

            // Anchor 17 is TOP|HCENTER, so the row is centred on the bent road centre.
            g.drawImage(rowImages[row >> rowShift][texPos >> texShift >> 16], sceneX + lateralOffset + drift >> 16, 106 - row - 1 + (horizonShift >> 16), 17);

            sceneX += curveStep;
            lateralOffset -= steerAngle;
            curveSlope -= curveAccel;
            drift -= curveSlope * (stepRate >> 16);
            hillSlope += hillAccel;
            horizonShift += hillSlope;
            // Farther rows cover more track, and the texture advances a quarter as fast.
            stepRate += 16384;
            cameraPos += stepRate;
            texPos += stepRate >> 2;
            slopeAccum += slopeStep;
            xRate += perspective >> 16;

            while (texPos >> 16 >= scale << texShift) {
                texPos -= scale << texShift << 16;
            }


            // Taken after this row's increments, so the x comes from the advanced accumulators,
            // while the width comes from this row's image.
            if (row == 45) {
                markerX1 = sceneX + lateralOffset + drift >> 16;
                markerW1 = rowImages[row >> rowShift][texPos >> texShift >> 16].getWidth();
            } else if (row == 35) {
                markerX2 = sceneX + lateralOffset + drift >> 16;
                markerW2 = rowImages[row >> rowShift][texPos >> texShift >> 16].getWidth();
            }
        }

        // ---- DRAW OVERLAY OBJECTS — REVERSE ORDER, VISIBILITY-TESTED ----
        for (int objIdx = segmentSlots - 1; objIdx >= 0 && slots[objIdx][0] >= trackPos; objIdx--) {
            if (slots[objIdx][7] != -1) {
                // Each clip covers one frame of width objWidth. The image is moved left by
                // objWidth*frame, and anchor 36 (BOTTOM|LEFT) puts its bottom at the slot's row.
                // The clip is left set afterwards.
                int objWidth = objectImages[slots[objIdx][4]].getWidth() / spriteScale;
                int objHeight = objectImages[slots[objIdx][4]].getHeight();

                // Draw left-side object
                if (slots[objIdx][3] == 0 || slots[objIdx][3] == 1) {

                    // The left object is placed half a frame plus sideMargin left of the left x.
                    // The right object below mirrors this.
                    g.setClip(slots[objIdx][6] - (objWidth >> 1) - sideMargin, 106 - slots[objIdx][7] - objHeight + (horizonShift >> 16), objWidth, objHeight);
                    g.drawImage(objectImages[slots[objIdx][4]], slots[objIdx][6] - (objWidth >> 1) - objWidth * slots[objIdx][2] - sideMargin, 106 - slots[objIdx][7] + (horizonShift >> 16), 36);// 0x24
                }

                // Draw right-side object
                if (slots[objIdx][3] == 0 || slots[objIdx][3] == 2) {

                    g.setClip(slots[objIdx][5] - (objWidth >> 1) + sideMargin, 106 - slots[objIdx][7] - objHeight + (horizonShift >> 16), objWidth, objHeight);
                    g.drawImage(objectImages[slots[objIdx][4]], slots[objIdx][5] - (objWidth >> 1) - objWidth * slots[objIdx][2] + sideMargin, 106 - slots[objIdx][7] + (horizonShift >> 16), 36);   // 0x24
                }
            }
        }
    }

    // Advances the per-row road state by the given number of rows without drawing,
    // to place roadside objects
    private void simulateRows(int rows) {
        // Same start values as in draw()
        drawDistance = trackPos;
        rateB = 65536;
        texPosB = (int)(trackPos >> 16) % (scale << texShift) << 16;
        sceneX2 = 4194304 - tiltAngle;
        stepX2 = tiltAngle / rowCount;
        lateralB = 0;
        steerAngleB = sideVelocity;
        driftB = 0;
        curveSlopeB = 0;
        curveAccelB = curveX >> 3;
        horizonShiftB = 0;
        hillSlopeB = 0;
        hillAccelB = curveY >> 2;
        // These fields are shared with draw, so after a replay draw continues from the replayed
        // xRate and slopeAccum.
        xRate = baseWidth * widthFactor;
        perspective = perspectiveStep;
        slopeAccum = 0;
        slopeStep = (pitchFactor << 16) / rowCount;

        // Replays the per-row recurrences of draw for rows steps, from the same start values,
        // leaving sceneX2, lateralB and driftB at that row.
        for (int step = 0; step < rows; step += rowStep) {
            sceneX2 += stepX2;

            lateralB -= steerAngleB;

            curveSlopeB -= curveAccelB;
            driftB -= curveSlopeB * (rateB >> 16);
            hillSlopeB += hillAccelB;
            horizonShiftB += hillSlopeB;
            rateB += 16384;
            drawDistance += rateB;
            texPosB += rateB >> 2;
            slopeAccum += slopeStep;
            xRate += perspective >> 16;
            while (texPos >> 16 >= scale << texShift) {
                texPos -= scale << texShift << 16;
            }
        }
    }

    /**
     * Draws the player car from the steering state. Both left states use frame 4 and both right
     * states frame 2.
     */
    public final void drawOverlay(Graphics g) {
        // Player car frame from the steering state
        if (lateralState == 0) {
            frameIndex = 0;   // straight
        } else if (lateralState == -1) {
            frameIndex = 4;   // left
        } else if (lateralState == 1) {
            frameIndex = 2;   // right
        } else if (lateralState == -2) {
            frameIndex = 4;   // hard left
        } else if (lateralState == 2) {
            frameIndex = 2;   // hard right
        }
        // Resets the clip that draw left set to the last object.
        g.setClip(0, 0, 128, 128);
        // While collided is set, the car blinks: it is shown on 2 of every 4 frames.
        if (!RaceCanvas.collided || RaceCanvas.frameCounter % 4 < 2) {
            if (overlayImages[frameIndex] != null) {
                // Anchor 33 is BOTTOM|HCENTER, so the car's bottom centre sits at (64, 103).
                g.drawImage(overlayImages[frameIndex], 64, 103, 33);   // 0x21
            }
        }
    }

}
