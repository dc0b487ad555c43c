/*
 * An opponent car whose random model and colour differ from the player's, with one static image
 * table that every instance shares. loadCarGraphics must run before the five-argument constructor,
 * because that constructor installs carImages. Each frame, updateState advances the car's
 * fixed-point speed and distance. It then sorts the car into a near band (states 0-4), a far band
 * (5-9) or a farthest band (10) by its gap to the player's track position, and anchors x to road
 * markers. checkCollision builds a hit box for the current state and either flags a blocked lane
 * or pushes the car sideways.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class CarSprite extends Sprite {

    static public Image[] carImages;
    static public byte[] paletteData;
    static public byte[] carData;
    public int speed;
    public int speedDelta;
    public int throttle;
    public int maxSpeed;
    public int fixedX;
    public long distance;
    public int left;
    public int width;
    public int height;
    public boolean offRoad;
    public boolean blockedLeft;
    public boolean blockedRight;
    public boolean repositioned;
    public int roadWidth;
    public int targetX;
    static public int carIndex;
    static public int carModel;
    static public int carColor;
    static public int playerIndex;

    public CarSprite() {
        speed = 0;
        speedDelta = 0;
        throttle = 0;
        // The cap is in 16.16 fixed point, so its integer part is 288.
        maxSpeed = 288 << 16;
        distance = 0L;
        repositioned = false;
    }

    public CarSprite(int x, int y, int width, int height, int state) {
        super(0, 1, 5, state, x, y, 0, 0, 12, width, height, 0);
        speed = 0;
        speedDelta = 0;
        throttle = 0;
        maxSpeed = 288 << 16;
        distance = 0L;
        repositioned = false;
        setImages(carImages);
    }

    static public void loadCarGraphics() throws IOException {
        // This uses the same model*5+colour encoding as carIndex, so the loop below can compare
        // the two directly.
        playerIndex = (RaceCanvas.carType * 5) + RaceCanvas.paletteIndex;
        do {
            // The remainder lies in -14..14, so its absolute value gives 0..14. A draw equal to
            // the player's index is thrown away and drawn again.
            carIndex = Math.abs(RaceCanvas.random.nextInt() % 15);
        } while (carIndex == playerIndex);
        // For example, carIndex 12 gives model 2 and colour 2, which loads "/Car3Pal3.p" and
        // "/Car3Near.d".
        carModel = carIndex / 5;
        carColor = carIndex % 5;
        paletteData = ImageLoader.loadBytes("/Car" + (carModel + 1) + "Pal" + (carColor + 1) + ".p");
        carData = ImageLoader.loadBytes("/Car" + (carModel + 1) + "Near.d");
        if (carModel == 0) {
            RaceCanvas.carFrame = 18;
        } else if (carModel == 1) {
            RaceCanvas.carFrame = 16;
        } else {
            RaceCanvas.carFrame = 20;
        }
        // The array is allocated once and reused. Slots 1, 3, 6 and 8 are never filled and stay
        // null.
        if (carImages == null) {
            carImages = new Image[11];
        }
        for (int i = 0; i <= 10; i++) {
            if (carImages[i] != null) {
                carImages[i] = null;
            }
        }
        // Near images go in slots 0, 2 and 4 at 35x19, far images in 5, 7 and 9 at 26x15, and the
        // farthest image in 10 at 4x3. carData is overwritten at each level, so afterwards it
        // holds the Farthest data.
        carImages[0] = ImageLoader.buildImage(35, 19, RaceCanvas.carFrame, carData, paletteData, 0, 0, 0, 0);
        carImages[2] = ImageLoader.buildImage(35, 19, RaceCanvas.carFrame, carData, paletteData, 0, 0, 1, 0);
        carImages[4] = ImageLoader.buildImage(35, 19, RaceCanvas.carFrame, carData, paletteData, 0, 4, 1, 0);
        carData = ImageLoader.loadBytes("/Car" + (carModel + 1) + "Far.d");
        carImages[5] = ImageLoader.buildImage(26, 15, RaceCanvas.carFrame, carData, paletteData, 0, 0, 0, 0);
        carImages[7] = ImageLoader.buildImage(26, 15, RaceCanvas.carFrame, carData, paletteData, 0, 0, 1, 0);
        carImages[9] = ImageLoader.buildImage(26, 15, RaceCanvas.carFrame, carData, paletteData, 0, 4, 1, 0);
        carData = ImageLoader.loadBytes("/Car" + (carModel + 1) + "Farthest.d");
        carImages[10] = ImageLoader.buildImage(4, 3, RaceCanvas.carFrame, carData, paletteData, 0, 0, 0, 0);
    }

    public final void reset() {
        speed = 0;
        speedDelta = 0;
        // fixedX holds x in 16.16 form, and every change to x below reloads it.
        fixedX = x << 16;
        done = false;
    }

    public final int updateState() {
        // Speed physics
        if (RaceCanvas.frameCounter > 30) {
            // Cars stay still for the first 30 frames. After that, above the cap or off the road
            // they brake, and after frame 60 they pick a new random throttle every 12 frames.
            if (speed > maxSpeed || offRoad) {
                // A negative throttle lowers speed on every fifth frame until speed reaches the
                // clamp at zero.
                throttle = -(32 << 24);  // slow down -- braking
            } else if (RaceCanvas.frameCounter % 12 == 0 && RaceCanvas.frameCounter > 60) {
                // Random throttle
                int choice = Math.abs(RaceCanvas.random.nextInt() % 3);
                if (choice == 0) {
                    throttle = 16 << 24;
                } else if (choice == 1) {
                    throttle = 32 << 24;
                } else {
                    throttle = 48 << 24;
                }
            }
            if (RaceCanvas.frameCounter % 5 == 0) {
                speed += RoadRenderer.fixedMul(throttle, 83);
            }
            // The clamp stops braking from turning into reverse motion.
            if (speed < 0) {
                speed = 0;
            }
            // The per-frame step is derived from speed, and distance adds it on every frame after
            // frame 30, which keeps the cars still at the start.
            speedDelta = (RoadRenderer.fixedMul(speed, 83) << 6);
            distance += speedDelta;
        }

        // AI state transitions based on distance from player
        done = false;
        // Subtraction binds before the shift, so this is the integer part of the gap ahead of the
        // player. A car behind the player has a negative gap and also lands in this near band.
        if ((distance - RaceCanvas.player.trackPos >> 16) <= 100L) {
            // A car coming back from the far band drops to the matching near state (state 7
            // becomes 2) and is placed beside the road centre.
            if (state > 4 && state < 10) {
                state -= 5;
                roadWidth = RoadRenderer.rowImages[15 >> RoadRenderer.rowShift][RoadRenderer.texPos >> RoadRenderer.texShift >> 16].getWidth();
                // Addition binds before >>, so the whole fixed-point sum is reduced to pixels.
                targetX = RoadRenderer.sceneX + RoadRenderer.lateralOffset + RoadRenderer.drift >> 16;
                // The car goes a quarter road width to the side it is already on. With targetX 64
                // and roadWidth 80, that gives x 44 or 84.
                if (x + 18 < targetX) {
                    x = targetX - (roadWidth / 4);
                } else {
                    x = targetX + (roadWidth / 4);
                }
                // These are the lane bounds tested in checkCollision, so a car placed across x=52
                // or between 52 and 76 is moved out to 32 or 96.
                if (x < 52 && x + 18 > 52) {
                    x = 32;
                } else if (x < 76 && x > 52) {
                    x = 96;
                }
            }
        } else if ((distance - RaceCanvas.player.trackPos >> 16) <= 800L
                && (distance - RaceCanvas.player.trackPos >> 16) > 100L) {
            // A near car entering the 101-800 band moves up by five states and jumps beside
            // markerX2. The jitter is 0..6 minus 5 (-5..1) on the left, or minus 3 (-3..3) on the
            // right.
            if (state < 5) {
                state += 5;
                if (x + 12 < RoadRenderer.markerX2) {
                    x = (RoadRenderer.markerX2 - (RoadRenderer.markerW2 / 4))
                            + (Math.abs(RaceCanvas.random.nextInt() % 7) - 5);
                } else {
                    x = (RoadRenderer.markerX2 + 4)
                            + (Math.abs(RaceCanvas.random.nextInt() % 7) - 3);
                }
                fixedX = x << 16;
                repositioned = true;
            } else if (state == 10) {
                state = 5;
            }
        } else if ((distance - RaceCanvas.player.trackPos >> 16) < 1400L
                && (distance - RaceCanvas.player.trackPos >> 16) > 800L) {
            // Gaps from 801 to 1399 put the car in the farthest state, at a quarter marker width
            // left of markerX1.
            state = 10;
            x = RoadRenderer.markerX1 - (RoadRenderer.markerW1 / 4);
            fixedX = x << 16;
            repositioned = true;
        } else {
            // At gaps of 1400 or more the car is flagged done.
            done = true;
            if ((distance - RaceCanvas.player.trackPos >> 16) < 1400L) {
                y = 118;
            }
        }

        // Every call re-anchors far and farthest cars to the current marker positions, so they
        // follow the markers as the road moves.
        if (state == 10) {
            x = RoadRenderer.markerX1 - (RoadRenderer.markerW1 / 4);
            fixedX = x << 16;
        } else if (state >= 5 && state <= 9) {
            if (x + 12 < RoadRenderer.markerX2) {
                x = RoadRenderer.markerX2 - (RoadRenderer.markerW2 / 4);
            } else {
                x = RoadRenderer.markerX2 + 4;
            }
            fixedX = x << 16;
        }
        return 0;
    }

    // Mode 0 only flags which lane is blocked; any other mode nudges the car aside
    public final void checkCollision(int mode) {
        // The hit box defaults to the sprite rectangle. Near states 0, 1 and 2 are narrowed, and
        // the height shrinks with the band: 17, then 13, then 3.
        left = x;
        width = defaultWidth;
        if (state == 0) {
            left = x + 7;
            width = 22;
        } else if (state == 1 || state == 2) {
            left = x + 4;
            width = 28;
        }
        if (state >= 0 && state <= 4) {
            height = 17;
        } else if (state >= 5 && state <= 9) {
            height = 13;
        } else {
            height = 3;
        }

        if (mode == 0) {
            if (state < 5) {
                // The left lane is hit when the box straddles x=52 and its bottom lies in 78..100,
                // or it spans y=100. With y=70 and height 17, the bottom is 87, which is a hit.
                if (left < 52 && left + width > 52
                        && ((y + height > 78 && y + height < 100)
                                || (y < 100 && y + height > 100))) {
                    blockedLeft = true;
                    blockedRight = false;
                    RaceCanvas.collided = true;
                } else if (left < 76 && left > 52
                        && ((y + height > 78 && y + height < 100)
                                || (y < 100 && y + height > 100))) {
                    blockedRight = true;
                    blockedLeft = false;
                    RaceCanvas.collided = true;
                } else {
                    blockedRight = false;
                    blockedLeft = false;
                    RaceCanvas.collided = false;
                }
            } else {
                // Far and farthest cars never block, and they clear the shared collided flag.
                blockedRight = false;
                blockedLeft = false;
                RaceCanvas.collided = false;
            }
        } else if (left < 52 && left + width > 52
                && ((y + height > 78 && y + height < 100)
                        || (y < 100 && y + height > 100))) {
            // The car is pushed 3 pixels away from the lane it overlaps, and fixedX is resynced so
            // the next fixed-point update does not undo the move.
            x -= 3;
            fixedX = x << 16;
        } else if (left < 76 && left > 52
                && ((y + height > 78 && y + height < 100)
                        || (y < 100 && y + height > 100))) {
            x += 3;
            fixedX = x << 16;
        }
    }

}
