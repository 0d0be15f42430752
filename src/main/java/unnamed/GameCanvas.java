/*
 * Runs the whole game on one full-screen canvas: a thread started by the constructor repaints
 * about every 25 ms, and paint dispatches on the static state value. The states are gameplay (0),
 * the title and score table (1), a new game (2), the next level (71), the final map (72) and the
 * ending (99); any other value goes to the menu. A level lives in mapData, one byte per 8-pixel
 * cell, where each 16-pixel block is a 2x2 group of tile IDs; tileAt reads the block's top-left
 * byte and setTile rewrites the block. Key callbacks only record key state, which updateGame
 * consumes through handleInput before it advances the player, tiles, enemies, bullets and effects
 * and draws them. Much of the state is static, so the static tile, sound and drawing helpers can
 * share it, and the drawing helpers use the Graphics that paint stores each frame.
 */
package unnamed;

import BelviDor.BelviDor_2;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's main canvas and game loop.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    //! Two sparks that move around the level.
    public Spark[] guards = new Spark[2];

    //! Player velocity in x and y.
    public int velX, velY;

    //! Tile map managed by the TileMap class, used for displaying stuff.
    public static TileMap map;

    //! High score table.
    public Progress progress;

    //! Holds the image with the tiles used to build maps
    public static Image tilesImage = null;

    //! Holds image with the item sprites.
    public static Image itemsImage = null;

    //! Holds image with numbers and small icons.
    public static Image mitemsImage = null;

    //! Reference to primary graphics object for writing to screen.
    private static Graphics graphics;

    /**
     * Nokia extension of the graphics object, used for ARGB fills
     * and mirrored images.
     */
    private static DirectGraphics directGraphics;

    //! True while a key is held down.
    public static boolean keyHeld = false;

    //! Most recently pressed key, or its game action.
    public static int lastKey;

    //! Raw code of the key held down.
    public static int keyCode;

    /**
     * Scroll offset of the visible area (the negated top-left corner
     * in game coordinates). It is clamped so that the screen doesn't
     * scroll beyond the edge of the map.
     */
    public static int camX = 0, tickCounter = 0, camY = 0;

    //! Current level being played, 0-based.
    public static int level;

    //! Keeps track of what part of the game we're on.
    public static int state = 1;

    //! Set together with state when returning to the menu.
    public static int pendingState = 1;

    //! Sound objects for playing our eleven different sounds.
    public static Sound[] sounds;

    //! This variable holds reference to the thread that runs main loop.
    public Thread loopThread;

    //! Menu screens and game texts.
    public MenuScreen menu;

    /**
     * Null means the four title pictures must be drawn again; showSplash leaves the last quarter
     * here, so its later calls return at once.
     */
    public Image splashImage = null;

    //! Holds the image with player, enemies and effects.
    public static Image allImage = null;

    //! Actor that represents player.
    public static Sprite player;

    //! Bonus items shown and collected in the game.
    public Sprite bonus;

    /**
     * Toggled by typing a key sequence; enemies and the player then
     * use another set of sprites.
     */
    public static boolean secretMode = false;

    /**
     * The game uses the frame counter even for game logic: for example,
     * both the player's flashing animation and spawning the bonus
     * items are implemented in this way.
     */
    public static int frame = 0;

    //! Frame of the last explosion; blast tiles are cleared four frames later.
    public int lastPulse;

    //! This is set up to count down from the time set for the level.
    public static int timeLeft;

    //! Remaining lives.
    public int lives;

    /**
     * Power-ups: specialMode 1 fires in four directions; powerMode 1 makes
     * shots stun enemies and 2 lets shots break walls.
     */
    public int specialMode, powerMode;

    //! 2 ignores conveyors and sticky tiles, 3 moves faster.
    public int moveMode;

    //! Frames left with reversed controls.
    public int reverseTime;

    //! Time limit of the current level.
    public int startTime;

    /**
     * Each of these advances by 32 IDs (two sheet rows) every 16 frames in updateTiles: stepping
     * on 0x22 writes 0x42, which becomes 0x62 and then 0x82, a value in exitTiles.
     */
    public static final int bounceTiles[] = {0x42, 0x62, 0x40, 0x60, 0x44, 0x64};
    /**
     * Countdown tiles started by stepping on 0xC. Every 16 frames each moves 32 IDs on, and 0x6C
     * becomes 0x8C (140), which updateTiles turns into a blast over the surrounding 3x3 blocks.
     */
    public static final int turnTiles[] = {0x2c, 0x4c, 0x6c};

    // Tiles on which the player cannot steer while moving.
    public static final int noMoveTiles[] = {0xE0, 0xE2, 0x06, 0x26, 0x46, 0x66};
    /**
     * Standing on any of these values makes updatePlayer set player.deathTimer.
     */
    public static final int exitTiles[] = {0x04, 0x80, 0x82, 0x84, 0xA0, 0xA2, 0xC0, 0xC2};
    /**
     * Enemy spawn countdown: every 16 frames each may advance by 32, and the value after 0x48 is
     * 104 (0x68), which activates the enemy of that spawn block.
     */
    public static final int coinTiles[] = {0x08, 0x28, 0x48};
    /**
     * updateTiles counts these into pointTilesCounted. Stepping on one turns it into 0xEE, and the
     * level ends once none are left.
     */
    public static final int pointTiles[] = {0x02, 0xe8, 0xac};
    //! Tiles on which a bonus item may appear.
    public static final int spawnTiles[] = {2, 14, 234, 46, 78, 110, 142, 174, 206, 238};

    //! Vertical offsets for a bobbing effect.
    public static final byte bobOffsets[] = {
        0,0,0,0,0,2,3,3,4,4,4,5,5,5,5,4,4,4,3,3,2,1,0
    };

    //! Enemy types for each map.
    public static final byte[][] enemyTypes = {
        {5, 1, 1, 1, 3}, {1, 1, 2, 1, 3}, {3, 1, 4, 1, 1, 1}, {5, 5, 3, 5, 4, 1},
        {1, 4, 1, 3}, {5, 1, 1, 3}, {1, 1, 1, 1}, {2, 1, 1, 1, 3, 3, 5, 5}, {4, 1, 5, 4, 3, 1}, {4, 1, 3, 1},
        {1, 1, 2, 2, 3, 3, 3, 3}, {3, 5, 1}, {1, 4, 5, 1}, {4, 3, 4, 4, 5}, {5, 1, 1, 3, 4, 4}
    };

    /**
     * Length of the current map's enemyTypes row; enemies and enemySpawns share its indices.
     */
    public int enemyCount;

    //! Width and height of the current map in 8-pixel cells.
    public static int mapWidth, mapHeight;

    //! Size of the drawing clip area and of the play area on screen.
    public static int clipWidth = 128;
    /**
     * updateGame sets it to 112 each frame and to 128 only while it draws the status bar, and
     * showSplash sets 128. drawSprite and drawImageClipped clip to it, which keeps sprites out of
     * rows 112 to 127.
     */
    public static int clipHeight = 112;
    public static int screenWidth = 128;
    public static int screenHeight = 112;

    //! Map indices of the enemy start tiles.
    public int[] enemySpawns = new int[10];

    //! The current game score.
    public static int score;
    /**
     * Pool of eight bullets, created in initLevel and claimed through findFreeActor.
     */
    public Sprite[] bullets;
    /**
     * Pool of four projectiles that start the player's death on contact; it is static so the
     * static spawnEffect can fill a slot.
     */
    public static Sprite[] effects;

    //! Tiles that block movement and shots.
    public static final int solidTiles[] = {0xEC, 0xE6, 0xA6, 0xE4};
    /**
     * Values the corner-slide checks in updatePlayer treat as blocked: the four solid IDs plus
     * every value of exitTiles, so the player is never nudged toward them.
     */
    public static final int blockTiles[] = {0xEC, 0xE6, 0xA6, 0xE4, 4, 128, 130, 132, 160, 162, 192, 194};

    public static int[] hazardTiles = {0xE4, 0xE6, 0xA6, 0xEC};

    /**
     * Player animation state: facing direction (plus 4 while the
     * shooting animation plays), walk frame, and the tick and flag of
     * the shooting animation.
     */
    public int facing = 0;
    public int animFrame = 0;
    public int shootTick = 0;
    public boolean shooting = false;

    //! Frame indices of the shooting animation for each direction.
    public static final byte shootSequences[][] = {
        {0, 1, 2, 3, 3, 2, 0, 0},
        {0, 1, 2, 3, 3, 2, 0, 0},
        {0, 1, 2, 3, 3, 2, 0, 0},
        {3, 2, 1, 0, 0, 1, 3, 3}
    };

    //! Frames left during which the player cannot die.
    public int invincibleTime;
    /**
     * Point tiles found by the last complete four-frame pass. loadLevel seeds it with 100, so the
     * level can't end before a real count has been published.
     */
    public int pointTilesLeft;
    /**
     * Current map, mapWidth * mapHeight bytes in row-major order of 8-pixel cells; readers add 256
     * to negative bytes to get IDs 0 to 255.
     */
    public static byte[] mapData = null;
    /**
     * Frames since the title was drawn; the score table appears after 200 frames, and at 400 the
     * title is drawn again.
     */
    public int splashTick = 0;

    //! Set when a key is released so that holding fire shoots only once.
    public boolean fireReleased = true;

    /**
     * Position code x/16 + (y+8)/16*256 of the last place a page opened, so the same spot can't
     * reopen a page while the player stays on it.
     */
    public int lastCell;

    //! Frame data for the items image.
    public static byte[] itemsData;

    //! Sound data for the Nokia Sound API, as hex strings.
    public String[] soundData = {
        "024A3A618DBDB99D95B185C804001726A2D42142D42142B421427421427400",
        "024A3A5995B995B5A58C04000D24A3102F03102D0000",
        "024A3A5D99A5C9957DBDD40400112CA234274274498A18A000",
        "024A3A7D41BDE5BC811D85C99195B8813195D804006124A30C498628BB12618A2CC498628AB12618A26826C2B027049C6289A0C312618A2EC498628B312618A2AC4986289A09B0AC09C0C309A000",
        "024A3A51A5D195B404001728628428A3142142B0498A288C0000",
        "024A3A71B5BDD995C8818DD5C9CDBDC804000B22620A27427000",
        "024A3A69B5D595C99481C1BDE5BC04002328A2CC2702B023027049C8288C126A07206206A0598000",
        "024A3A7D41BDE5BC811D85C99195B8813195D804002124A30C2EC2CC2AC26826C2B027049C628AB09A09B000",
        "024A3A7D41BDE5BC819D85C99195B8813595B80400AB24A30C20C2EC2CC2AC26C20C30C20C2EC2CC2AC26C20C4986289B12618A26C34C26C30C26C2EC26C2AC26C34C26C30C26C2EC26C2AC26C20C30C20C2EC2CC2AC26C20C30C20C2EC2CC2AC26C20C4986289B12618A26C34C26C30C26C2EC26C2AC26C34C26C30C26C2EC26C2AC20C2702B02F030838830800",
        "024A3A55D1D5C989BC04001724628A274498A28AD0BD0AD0C30000",
        "024A3A69CD95B1958DA5BDB985C8040009226286E8628000",
    };

    /**
     * Advances the secret code check with the last key code; completing
     * the sequence toggles secret mode.
     */
    public static void checkSecretCode() {
        // Ten digits followed by -6, which marks the end of the sequence.
        byte[] sequence = {7, 6, 6, 6, 9, 9, 9, 6, 6, 6, -6};
        // This test comes before matching, so the toggle happens on the key press after the tenth
        // matched digit, and that key is then compared with the first digit.
        if (sequence[cheatIndex] == -6) {
            secretMode = !secretMode;
            cheatIndex = 0;
        }
        // Subtracting KEY_NUM0 turns a digit key into its value. A mismatch resets the index
        // without testing the key against the first digit, so after 7, 6, 6 a press of 7 leaves
        // the index at 0.
        if (sequence[cheatIndex] == keyCode - Canvas.KEY_NUM0) {
            ++cheatIndex;
        } else {
            cheatIndex = 0;
        }
    }

    /**
     * Position in the secret sequence, kept between calls because the check sees one key per call.
     */
    public static int cheatIndex;

    //! Draws a number with the digits from mitemsImage.
    public void drawNumber(String number, int xpos, int ypos, boolean rightAlign) {
        char[] numStr = number.toCharArray();
        int offset = 0;

        // Right alignment moves the start left by 5 pixels per character, so "120" ending at x =
        // 50 starts at 35.
        if (rightAlign) {
            xpos -= number.length() * 5;
        }
        for (int i = 0; i < number.length(); i++) {
            // Subtracting 48 ('0') gives the digit, which picks the 8x8 glyph at y = 8 * digit in
            // column 8 of mitemsImage; the string must hold only digit characters.
            int digit = numStr[i] - 48;
            drawImageClipped(8, 8 * digit, 8, 8, xpos + offset, ypos, mitemsImage);
            offset += 5;
        }
        String tag = "4341524C4F535045524953424F4C4541";
    }

    public void loadEndMap() {
        // The final map is a fixed 26x26 cells. The tile array is released and collected before
        // the new map is read.
        mapWidth = mapHeight = 26;
        map.tiles = null;
        System.gc();
        mapData = readResource("/mapafin.map", mapWidth * mapHeight);
        map.setMap(mapData, mapWidth, mapHeight, tilesImage, 16);
        // State 99 makes paint call updateEnding from the next frame, and frame restarts at 0 for
        // its timing.
        state = 99;
        frame = 0;
    }

    //! Draws a string in the given color over the whole screen.
    public static void drawText(int r, int g, int b, String text, int x, int y, int position) {
        // The clip is the full 128x128 screen, so this text can cover the status bar. position
        // gives the horizontal anchor, and TOP is always added.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(r, g, b);
        graphics.drawString(text, x, y, position | Graphics.TOP);
        String tag = "4341524C4F535045524953424F4C4541";
    }

    //! Same as drawText, but only draws inside region (0,0,128,112).
    public static void drawTextBox(int r, int g, int b, String text, int x, int y, int position) {
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
        // Clipping to the 112-pixel play area keeps this text off the status bar, as with the
        // scrolling GAME OVER lines.
        graphics.setClip(0, 0, 128, 112);
        graphics.setColor(r, g, b);
        graphics.drawString(text, x, y, position | Graphics.TOP);
        String tag = "4341524C4F535045524953424F4C4541";
    }

    public void collectItem(int item) {
        // The current sound is stopped first because playSound only starts a sound when none is
        // playing. Every item grants 50 points before its own effect.
        stopSound();
        playSound(4, 1, false);
        GameCanvas.score += 50;
        switch (item) {
            // Item 0 ends the level through endLevel and then falls through into the default
            // case's break.
            case 0: {
                this.endLevel();
            }
            default: {
                break;
            }
            case 1: {
                // 50 time units are about 500 frames, since timeLeft drops once every ten frames.
                GameCanvas.timeLeft += 50;
                break;
            }
            case 2: {
                this.moveMode = 2;
                break;
            }
            case 3: {
                // With moveMode 3, updatePlayer adds half the velocity again, so speed 4 moves 6
                // pixels per frame.
                this.moveMode = 3;
                this.stopSound();
                this.playSound(9, 1, false);
                break;
            }
            case 4: {
                this.specialMode = 1;
                break;
            }
            case 5: {
                this.powerMode = 1;
                break;
            }
            case 6: {
                ++this.lives;
                break;
            }
            case 7: {
                this.powerMode = 2;
                break;
            }
            case 8: {
                // Item 8 applies a random item from 0 to 15, which can be 8 again; each level of
                // recursion adds another 50 points and sound, and the outer call then overwrites
                // lastEffect with 8.
                this.collectItem(Math.abs(GameCanvas.rng.nextInt() % 16));
                break;
            }
            case 9: {
                // Reversed controls last 200 frames, which the status bar shows as 20.
                this.reverseTime = 200;
                break;
            }
            case 10:
            case 11:
            case 12:
            case 13:
            case 14: {
                // Items 10 to 14 are worth 250 points in all, with the base 50.
                GameCanvas.score += 200;
                break;
            }
            case 15: {
                // updatePlayer counts this down one per frame, and updateGame blinks the player
                // until it reaches zero.
                this.invincibleTime = 200;
                break;
            }
        }
        // updateGame blinks the name of this item in the corner until the next bonus expires.
        this.lastEffect = item;
        // Negative values select the item's description page.
        this.openPage(-item);
        this.bonus.reset();
    }

    public void loadLevel(int levelIndex) {
        // Every level load adds 250 points, including the first level of a new game.
        GameCanvas.score += 250;
        // Levels reach maps through levelMapIds, while time limits are indexed by level: level 0
        // uses map 11 with 400 time units.
        short mapId = levelMapIds[levelIndex];
        this.bonus.reset();
        GameCanvas.frame = 0;
        startTime = levelTimes[levelIndex];
        GameCanvas.timeLeft = startTime;
        // Seeding both counters with 100 stops updateGame from ending the level before updateTiles
        // has counted the real point tiles.
        pointTilesCounted = 100;
        pointTilesLeft = pointTilesCounted;
        GameCanvas.mapWidth = mapWidths[mapId];
        GameCanvas.mapHeight = mapHeights[mapId];
        // Releases the old tile array and runs the collector before the new map is read.
        GameCanvas.map.tiles = null;
        System.gc();
        // Clears the record of shown item pages, so each page can appear once again in this level.
        for (int i = 0; i < 20; ++i) {
            usedFlags[i] = false;
        }
        mapData = this.readResource("/mapa" + mapId + ".map", GameCanvas.mapWidth * GameCanvas.mapHeight);
        GameCanvas.map.setMap(mapData, GameCanvas.mapWidth, GameCanvas.mapHeight, tilesImage, 16);
        int exitCount = 0;
        int spawnCount = 0;
        // Every byte is scanned for teleport exits (234, 0xEA) and enemy spawns (8). exits has
        // room for two entries and enemySpawns for ten, so a map may hold no more of these bytes.
        for (int i = 0; i < GameCanvas.mapData.length; ++i) {
            int tile = GameCanvas.mapData[i];
            if (tile < 0) {
                tile += 256;
            }
            if (tile == 234) {
                exits[exitCount++] = i;
            }
            if (tile == 8) {
                enemySpawns[spawnCount++] = i;
            }
        }
        // The loop steps in 8-pixel cells, so tileAt visits each 16-pixel block four times, and
        // the last match in column-major order wins. For the start block at column 3, row 5 that
        // is cell (7, 11), giving x = 48 and y = 72, 8 pixels above the block.
        for (int column = 0; column < GameCanvas.mapWidth; ++column) {
            for (int row = 0; row < GameCanvas.mapHeight; ++row) {
                if (this.tileAt(column * 8, row * 8) == 14) {
                    GameCanvas.player.x = (column - 1) * 8;
                    GameCanvas.player.y = (row - 1) * 8 - 8;
                    startPos[0] = GameCanvas.player.x;
                    startPos[1] = GameCanvas.player.y;
                }
            }
        }
        // One enemy per entry of the map's enemyTypes row, in the same order as the spawn bytes
        // found above.
        this.enemyCount = GameCanvas.enemyTypes[mapId].length;
        this.enemies = new Sprite[this.enemyCount];
        for (int n = 0; n < this.enemyCount; ++n) {
            // Types 2, 5, 3 and 4 each pick their own class; 1 and any other value fall back to
            // Roamer.
            switch (GameCanvas.enemyTypes[mapId][n]) {
                case 2: {
                    this.enemies[n] = new Wanderer(GameCanvas.allImage, 16, 24, 20, 4, 4);
                    break;
                }
                case 5: {
                    this.enemies[n] = new Roller(GameCanvas.allImage, 16, 24, 20, 16, 0);
                    break;
                }
                case 3: {
                    this.enemies[n] = new Shooter(GameCanvas.allImage, 16, 24, 20, 8, 0);
                    break;
                }
                case 4: {
                    this.enemies[n] = new Crawler(GameCanvas.allImage, 16, 24, 20, 12, 0);
                    break;
                }
                default: {
                    this.enemies[n] = new Roamer(GameCanvas.allImage, 16, 24, 20, 4, 0);
                    break;
                }
            }
            this.enemies[n].setHitBox(2, 10, 12, 12);
            // Secret mode sets each enemy's frameOffset to 0 and the player's to 16; otherwise
            // only the player is reset to 0, and enemies keep the offset their constructor gave.
            if (GameCanvas.secretMode) {
                this.enemies[n].frameOffset = 0;
                GameCanvas.player.frameOffset = 16;
            } else {
                GameCanvas.player.frameOffset = 0;
            }
        }
        // Both sparks start inactive on every level.
        for (int j = 0; j <= 1; ++j) {
            this.guards[j].active = false;
        }
        this.playSound(3, 1, false);
    }

    //! A simple wrapper around Graphics for clipping the image to sub-area.
    public static void drawSprite(Image image, int anchorX, int anchorY, int w, int h, int x, int y, int flip) {
        // Parts wholly outside the play area are skipped. Otherwise the clip becomes the play area
        // intersected with the destination box, so only a w x h region of the sheet shows.
        if (x <= clipWidth && x + w >= 0 && y <= clipHeight && y + h >= 0) {
            graphics.setClip(0, 0, clipWidth, clipHeight);
            graphics.clipRect(x, y, w, h);
            switch (flip) {
                case 0: {
                    // The whole sheet is drawn shifted so that source point (anchorX, anchorY)
                    // lands on (x, y).
                    graphics.drawImage(image, x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                case 1: {
                    // Mirroring moves the region to the other side of the sheet. A 16-wide region
                    // at anchorX 16 in a 128-wide image starts at column 96 once flipped, so the
                    // image is drawn at x - 96, which is x + 16 - 128 + 16.
                    directGraphics.drawImage(image, x + anchorX - image.getWidth() + w, y - anchorY, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
                    break;
                }
                case 2: {
                    // A vertical flip moves the source position the same way, using the image
                    // height.
                    directGraphics.drawImage(image, x - anchorX, y + anchorY - image.getHeight() + h, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_VERTICAL);
                    break;
                }
                case 3: {
                    directGraphics.drawImage(image, x + anchorX - image.getWidth() + w, y + anchorY - image.getHeight() + h, Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
                    break;
                }
            }
        }
    }

    /**
     * Draws a frame of a sprite described by the frame table: each frame
     * has the given number of parts of six bytes (x, y, width, height and the source
     * position offset by 128). A negative width or height flips the part.
     * A part with zero width ends the frame.
     */
    public static void drawSpriteFrames(Image src, int x, int y, int frameNumber, byte[] frameTable, int parts) {
        // Each frame takes parts * 6 bytes, so with three parts frame 2 starts at byte 36.
        int pos = frameNumber * (parts * 6);
        int bits = 0;
        for (int l = 0; l < parts; ++l) {
            bits = 0;
            // Part offsets and sizes are signed bytes relative to (x, y).
            int partX = frameTable[pos++];
            int partY = frameTable[pos++];
            int w = frameTable[pos++];
            // A zero width ends the frame early, so a frame can use fewer parts than the count
            // allows.
            if (w != 0) {
                int h = frameTable[pos++];
                // Negative sizes set flip bit 1 (horizontal) or 2 (vertical), which match
                // drawSprite's cases; a width of -16 draws 16 pixels mirrored.
                if (w < 0) {
                    w *= -1;
                    bits |= 1;
                }
                if (h < 0) {
                    h *= -1;
                    bits |= 2;
                }
                // Source coordinates are stored minus 128, so a signed byte reaches sheet
                // positions 0 to 255.
                drawSprite(src, 128 + frameTable[pos++], 128 + frameTable[pos++], w, h, x + partX, y + partY, bits);
            } else {
                return;
            }
        }
    }

    public byte[] readResource(String filename, int length) {
        byte[] allbytes = null;
        try {
            // Reads exactly length bytes. Any exception is swallowed, so a short or missing
            // resource returns the array with its unread bytes left zero.
            InputStream stream = this.getClass().getResourceAsStream(filename);
            allbytes = new byte[length];
            new DataInputStream(stream).readFully(allbytes);
            stream.close();
        } catch (Exception e) {
        }
        return allbytes;
    }

    public Image loadImage(String filename) {
        Image image = null;
        try {
            // Appends .png to the name; on failure the result is null and no error reaches the
            // caller.
            image = Image.createImage(filename + ".png");
        } catch (Exception e) {
        }
        // The collector runs after every image load.
        System.gc();
        return image;
    }

    public static void clearTileAt(int x, int y) {
        // Converts pixels to 16-pixel blocks, taking the row 16 pixels higher: (y - 16) / 16.
        int column = x / 16;
        int row = (y - 16) / 16;
        // Acts only on blocks inside the window that starts at map.tileX and map.tileY and spans
        // map.viewCols by map.viewRows blocks.
        if (column >= map.tileX && column < map.tileX + map.viewCols && row >= map.tileY && row < map.tileY + map.viewRows) {
            // The window is indexed as a ring, column modulo viewCols plus row modulo viewRows
            // times viewCols. Column 9, row 4 in an 8x7 window gives 1 + 4 * 8 = 33, and that
            // drawnCache entry is set to 0.
            int index = column % map.viewCols + row % map.viewRows * map.viewCols;
            map.drawnCache[index] = 0;
        }
    }

    //! Draws the given region of an image at (dx1, dy1), clipped to the play area.
    public static void drawImageClipped(int sx1, int sy1, int w, int h, int dx1, int dy1, Image im) {
        // Works like drawSprite without culling or flipping: it clips to the play area and the
        // destination box, then offsets the whole image so (sx1, sy1) lands on (dx1, dy1). Digit 3
        // from mitemsImage uses sx1 8 and sy1 24.
        graphics.setClip(0, 0, clipWidth, clipHeight);
        graphics.clipRect(dx1, dy1, w, h);
        graphics.drawImage(im, dx1 - sx1, dy1 - sy1, Graphics.TOP | Graphics.LEFT);
    }

    public void breakBlock(int x, int y) {
        // x and y are 16-pixel block coordinates. Blocks outside the map are skipped, so the blast
        // can pass neighbours of an edge block.
        if (x >= 0 && y >= 0 && x < GameCanvas.mapWidth / 2 && y < GameCanvas.mapHeight / 2) {
            int tileID = this.tileAt(x * 16, y * 16);
            // Solid blocks become 1 and anything else becomes 0. Once four frames have passed
            // since the blast, updateTiles turns 1 into the point tile 2 and 0 into 4, one of
            // exitTiles.
            if (GameCanvas.contains(GameCanvas.solidTiles, tileID)) {
                GameCanvas.setTile(x * 16, y * 16, 1);
            } else {
                GameCanvas.setTile(x * 16, y * 16, 0);
            }
            // Resets the block's drawnCache entry after its bytes change.
            GameCanvas.clearTileAt(x * 16, y * 16);
        }
    }

    public void updateTiles(final int minLine, final int maxLine, final int iteration) {
        // minLine and maxLine are 16-pixel block rows. iteration is the frame of the first quarter
        // of the current four-frame cycle, so every quarter makes the same 16th-frame test: frames
        // 16 to 19 all pass 16.
        for (int tileY = minLine; tileY < maxLine; ++tileY) {
            for (int tileX = 0; tileX < GameCanvas.mapWidth / 2; ++tileX) {
                int tileID = this.tileAt(tileX * 16, tileY * 16);
                if (tileID < 0) {
                    tileID += 256;
                }
                // IDs of the form 14 + 32k above 14 step back 32 on each pass, so a lit block 78
                // returns to 14 after two passes.
                if (tileID % 32 == 14 && tileID > 14) {
                    GameCanvas.setTile(tileX * 16, tileY * 16, tileID - 32);
                } else if (iteration % 16 == 0 && GameCanvas.contains(GameCanvas.bounceTiles, tileID)) {
                    GameCanvas.setTile(tileX * 16, tileY * 16, tileID + 32);
                } else if (iteration % 16 == 0 && GameCanvas.contains(GameCanvas.turnTiles, tileID)) {
                    GameCanvas.setTile(tileX * 16, tileY * 16, tileID + 32);
                    this.stopSound();
                    this.playSound(10, 1, false);
                } else if (iteration % 16 == 0 && tileID == 140) {
                    this.stopSound();
                    this.playSound(2, 1, true);
                    this.breakBlock(tileX, tileY);
                    this.breakBlock(tileX - 1, tileY);
                    this.breakBlock(tileX, tileY - 1);
                    this.breakBlock(tileX - 1, tileY - 1);
                    this.breakBlock(tileX + 1, tileY);
                    this.breakBlock(tileX, tileY + 1);
                    this.breakBlock(tileX + 1, tileY + 1);
                    this.breakBlock(tileX - 1, tileY + 1);
                    this.breakBlock(tileX + 1, tileY - 1);
                    lastPulse = GameCanvas.frame;
                } else if (tileID == 0 && GameCanvas.frame >= lastPulse + 4) {
                    GameCanvas.setTile(tileX * 16, tileY * 16, 4);
                } else if (tileID == 1 && GameCanvas.frame >= lastPulse + 4) {
                    GameCanvas.setTile(tileX * 16, tileY * 16, 2);
                } else if (iteration % 16 == 0 && GameCanvas.contains(GameCanvas.coinTiles, tileID)) {
                    // nextInt() % 256 lies between -255 and 255, so only results from 129 to 255
                    // pass, roughly a quarter of draws.
                    if (GameCanvas.rng.nextInt() % 256 > 128) {
                        GameCanvas.setTile(tileX * 16, tileY * 16, tileID + 32);
                    }
                } else if (tileID == 104) {
                    int count = 0;
                    while (this.enemySpawns[count] != this.cellIndex(tileX * 16, tileY * 16)) {
                        ++count;
                    }
                    // An active enemy is left alone, so a living enemy is never moved back to its
                    // spawn block.
                    if (!this.enemies[count].active) {
                        this.enemies[count].activate();
                        this.enemies[count].x = tileX * 16;
                        this.enemies[count].y = tileY * 16 - 8;
                    }
                } else if (GameCanvas.contains(GameCanvas.pointTiles, tileID)) {
                    // This counts up on every pass, and updateGame publishes the total when a new
                    // cycle begins.
                    ++this.pointTilesCounted;
                }
            }
        }
    }

    /**
     * Index of the item whose name is shown in the corner, or -1 for none.
     */
    public int lastEffect;
    /**
     * Point tiles counted so far in the current four-frame pass.
     */
    public int pointTilesCounted;

    public static void drawTopTiles(int spriteX, int spriteY) {
        // Works in 16-pixel blocks, covering two columns and the three block rows just below the
        // sprite's block.
        int startColumn = spriteX / 16;
        int startRow = spriteY / 16;
        for (int row = startRow + 1; row <= startRow + 3; ++row) {
            for (int column = startColumn; column <= startColumn + 1; ++column) {
                // Same layout as tileAt: the top-left byte of block (column, row).
                int idx = row * 2 * GameCanvas.mapWidth + column * 2;
                if (idx >= 0 && idx < GameCanvas.mapWidth * GameCanvas.mapHeight) {
                    int value = GameCanvas.mapData[idx];
                    if (value < 0) {
                        value += 256;
                    }
                    // Reduces any byte of a 2x2 group to the group's top-left ID. For 0xF5, 245 %
                    // 32 is 21, so 16 is subtracted to give 229, which is odd and becomes 228
                    // (0xE4).
                    if (value % 32 >= 16) {
                        value -= 16;
                    }
                    if (value % 2 == 1) {
                        --value;
                    }
                    switch (value) {
                        case 0xA6:
                        case 0xE4:
                        case 0xE6:
                        case 0xEC: {
                            // Solid blocks are drawn again, 16x20, from 16 pixels above their
                            // sheet position. They land 16 pixels higher on screen, shifted by the
                            // camera, over whatever is already drawn there.
                            GameCanvas.drawImageClipped(value % 16 << 3, (value / 16 << 3) - 16, 16, 20, column * 16 + GameCanvas.camX, row * 16 + GameCanvas.camY - 16, GameCanvas.tilesImage);
                            break;
                        }
                        default:
                    }
                }
            }
        }
    }

    //! Opens the description page for an item or tile, once per level.
    public void openPage(final int tileOrItem) {
        // Returns when help is off, on the first frame of a death, or for 0, so item 0 never gets
        // a page.
        if (!BelviDor_2.helpOn || GameCanvas.player.deathTimer == 1 || tileOrItem == 0) {
            return;
        }
        // Don't open a page again while the player stays on the same cell.
        final int cell = GameCanvas.player.x / 16 + (GameCanvas.player.y + 8) / 16 * 256;
        if (cell == this.lastCell) {
            return;
        }
        // Positive values are tile IDs, and only 0xC, 0xE8, 0xAC and 0xEA have pages (16, 19, 17
        // and 18). Any other tile leaves pageIndex unchanged.
        if (tileOrItem > 0) {
            switch (tileOrItem) {
                case 0xC: {
                    this.pageIndex = 16;
                    break;
                }
                case 0xE8: {
                    this.pageIndex = 19;
                    break;
                }
                case 0xAC: {
                    this.pageIndex = 17;
                    break;
                }
                case 0xEA: {
                    this.pageIndex = 18;
                    break;
                }
            }
        } else {
            // Negative values are items, so pages 0 to 15 are the item numbers.
            this.pageIndex = -tileOrItem;
        }
        if (this.pageIndex != -1) {
            // A page already shown in this level is cancelled at once.
            if (this.usedFlags[this.pageIndex]) {
                this.pageIndex = -1;
                return;
            }
            this.usedFlags[this.pageIndex] = true;
            // The key state is cleared so a held key doesn't close the page at once in drawPage.
            // player.type is cleared so updatePlayer's tile checks don't act on the old tile
            // before it is read again.
            GameCanvas.lastKey = 0;
            GameCanvas.keyHeld = false;
            GameCanvas.player.type = 0;
            this.lastCell = cell;
        }
    }

    //! Draws the description page of an item over the game screen.
    public void drawPage() {
        // A translucent ARGB fill (alpha 0x70) through DirectGraphics darkens the whole screen
        // while the game stays visible.
        directGraphics.setARGBColor(0x70515111);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 128, 128);
        final String text = this.menu.itemDescriptions[this.pageIndex];
        int start = 0;
        int end = 0;
        int j = 0;
        // Word wrap: a line keeps growing to the next space while that space is less than 18
        // characters from the line start. For "ONE TWO THREE FOUR" the first line ends at index
        // 13, "ONE TWO THREE", and the loop stops because no space follows index 14.
        while (text.indexOf(" ", end) != -1 && text.indexOf(" ", start) >= 0) {
            end = text.indexOf(" ", start);
            int off = 0;
            while ((off = text.indexOf(" ", end + 1)) > 0 && off - start < 18) {
                end = text.indexOf(" ", end + 1);
            }
            // When no usable space is found, the rest of the text becomes the line.
            if (end <= 0 || end == start) {
                end = text.length();
            }
            drawText(255, 225, 225, text.substring(start, end), 64, 32 + j, Graphics.HCENTER);
            start = end + 1;
            j += 16;
        }
        // What remains after the last wrapped line is drawn below it; lines are 16 pixels apart
        // from y = 32.
        drawText(255, 225, 225, text.substring(start, text.length()), 64, 32 + j, Graphics.HCENTER);
        // Any key closes the page, and pageIndex -1 lets updateGame's logic run again.
        if (GameCanvas.keyHeld) {
            this.pageIndex = -1;
            GameCanvas.keyHeld = false;
            GameCanvas.lastKey = 0;
        }
    }

    public void updateGame() {
        // Reset every frame because the status bar code raises it to 128.
        clipHeight = 112;

        // While an item page is open, all game logic is frozen and only drawing runs.
        if (this.pageIndex == -1) {
            // When no point tiles are left, the level ends.
            if (pointTilesLeft == 0) {
                endLevel();
            }

            // Sometimes place a bonus item on a random spawn tile.
            if (!bonus.active && GameCanvas.frame % 29 == 19) {
                bonus.activate();
                // Math.abs of nextInt() % 16 gives 0 to 15. Item 0, which ends the level when
                // collected, is redrawn once when a second draw is below 8, so it appears less
                // often.
                int item = Math.abs(GameCanvas.rng.nextInt() % 16);
                if (item == 0 && Math.abs(GameCanvas.rng.nextInt() % 16) < 8) {
                    item = Math.abs(GameCanvas.rng.nextInt() % 16);
                }
                // Items 0 to 7 use frame 3 and items 8 to 15 use frame 4, with state item % 8;
                // item 11 uses frame 4, state 3.
                bonus.frameIndex = 3 + item / 8;
                bonus.state = item % 8;
                // The item type is kept in delay.
                bonus.delay = item;
                // Random blocks are tried until one holds a spawnTiles value, so a map needs at
                // least one such block for this loop to end.
                int x = Math.abs(GameCanvas.rng.nextInt() % (GameCanvas.mapWidth / 2));
                int y = Math.abs(GameCanvas.rng.nextInt() % (GameCanvas.mapHeight / 2));
                bonus.x = x * 16;
                bonus.y = y * 16;
                while (!GameCanvas.contains(GameCanvas.spawnTiles, tileAt(bonus.x, bonus.y))) {
                    x = Math.abs(GameCanvas.rng.nextInt() % (GameCanvas.mapWidth / 2));
                    y = Math.abs(GameCanvas.rng.nextInt() % (GameCanvas.mapHeight / 2));
                    bonus.x = x * 16;
                    bonus.y = y * 16;
                }
                bonus.type = x + y * GameCanvas.mapWidth;
            }
            if (bonus.active) {
                // The bonus disappears after 200 frames, and its name stops showing.
                ++bonus.timer;
                if (bonus.timer > 200) {
                    bonus.reset();
                    lastEffect = -1;
                }
                if (bonus.collidesWith(player)) {
                    collectItem(bonus.delay);
                }
            }

            // frame advances only while no page is open, so paused time doesn't count against
            // timeLeft.
            ++GameCanvas.frame;
            // timeLeft drops every ten frames, about 250 ms at the 25 ms frame target; below 30,
            // each drop plays sound 10.
            if (GameCanvas.timeLeft >= 0 && GameCanvas.frame % 10 == 0) {
                --GameCanvas.timeLeft;
                if (GameCanvas.timeLeft < 30) {
                    stopSound();
                    playSound(10, 1, false);
                }
            }

            // Running out of time starts a death, and respawnPlayer restores startTime.
            if (GameCanvas.timeLeft < 0 && player.deathTimer == 0) {
                player.deathTimer = 1;
            }

            // Update a quarter of the map rows each frame.
            switch (GameCanvas.frame % 4) {
                case 0: {
                    // The finished cycle's count becomes pointTilesLeft before a new count starts.
                    // With mapHeight 26, the quarters cover block rows 0-2, 3-5, 6-8 and 9-12.
                    pointTilesLeft = pointTilesCounted;
                    pointTilesCounted = 0;
                    updateTiles(0, GameCanvas.mapHeight / 8, GameCanvas.frame);
                    break;
                }
                case 1: {
                    updateTiles(GameCanvas.mapHeight / 8, GameCanvas.mapHeight / 4, GameCanvas.frame / 4 * 4);
                    break;
                }
                case 2: {
                    updateTiles(GameCanvas.mapHeight / 4, 3 * (GameCanvas.mapHeight / 8), GameCanvas.frame / 4 * 4);
                    break;
                }
                case 3: {
                    updateTiles(3 * (GameCanvas.mapHeight / 8), GameCanvas.mapHeight / 2, GameCanvas.frame / 4 * 4);
                    break;
                }
            }

            // With no lives left, input is ignored and player.timer counts up; past 60 frames the
            // game returns to the title.
            if (lives > 0) {
                handleInput();
            } else {
                player.timer++;
            }

            for (int i = 0; i < enemyCount; i++) {
                if (enemies[i].active) {
                    enemies[i].update(player);
                }
            }
            // The sparks are given the number of point tiles left.
            guards[0].update(player, pointTilesLeft);
            guards[1].update(player, pointTilesLeft);
            updateActors();
        }

        // Leaves play for the title (state 1) once player.timer passes 60.
        if (player.timer > 60) {
            player.timer = 0;
            state = 1;
            pendingState = 1;
        }

        // The camera values are negative scroll offsets, so they are negated for the map.
        map.scrollTo(-camX, -camY);
        map.paint(graphics);

        // Draw the animated conveyor tiles.
        int tileX, tileY;
        for (tileY = 0; tileY <= 15; tileY += 2) {
            for (tileX = 0; tileX <= 16; tileX += 2) {
                int x = tileX << 3;
                int y = tileY << 3;
                // Screen cells step by two, and the map cell adds the camera in whole cells. With
                // camX -37, camX / 8 is -4, so screen column tileX reads map column tileX + 4.
                int cell = (tileY - camY / 8) * GameCanvas.mapWidth + tileX - camX / 8;
                if (cell >= 0) {
                    if (cell < GameCanvas.mapWidth * GameCanvas.mapHeight) {
                        int tileID = GameCanvas.mapData[cell];
                        if (tileID < 0) {
                            tileID += 256;
                        }
                        int slowAnimIdx = -1;
                        // Each byte of the 0xA4 conveyor group cycles through three source tiles
                        // 32 IDs apart, changing every four frames. At frame 20, frame / 4 % 3 is
                        // 2, so 0xA4 draws ID 0xC8 from sheet position (64, 96).
                        switch (tileID) {
                            case 0xA4: {
                                slowAnimIdx = 0x88 + GameCanvas.frame / 4 % 3 * 32;
                                break;
                            }
                            case 0xA5: {
                                slowAnimIdx = 0x8a + GameCanvas.frame / 4 % 3 * 32;
                                break;
                            }
                            case 0xB4: {
                                slowAnimIdx = 0xca - GameCanvas.frame / 4 % 3 * 32;
                                break;
                            }
                            case 0xB5: {
                                slowAnimIdx = 0xc8 - GameCanvas.frame / 4 % 3 * 32;
                                break;
                            }
                        }
                        int slowAnimX;
                        int slowAnimY;
                        if (slowAnimIdx >= 0) {
                            slowAnimX = slowAnimIdx % 16 << 3;
                            slowAnimY = slowAnimIdx / 16 << 3;
                            // Subtracting -camX % 16 aligns the tile with the map's scroll; with
                            // camX -37 it moves 5 pixels left.
                            GameCanvas.drawImageClipped(slowAnimX, slowAnimY, 16, 16, x - -camX % 16, y - -camY % 16, GameCanvas.tilesImage);
                        }
                        // For bytes 0xB5 and 0xA4, a solid block two cells below is drawn again
                        // over the animation.
                        if (tileID == 0xB5 || tileID == 0xA4) {
                            drawSolidTile(cell, tileY, x, y);
                        }
                    }
                }
            }
        }

        bonus.draw(graphics);
        // During invincibility the player is drawn only on even frames, so it blinks.
        if (invincibleTime == 0 || frame % 2 == 0) {
            player.draw(graphics);
        }

        for (int i = 0; i < enemyCount; i++) {
            enemies[i].draw(graphics);
        }
        guards[0].draw(graphics);
        guards[1].draw(graphics);

        // Paint all bullets. Maximum number is eight.
        for (int i = 0; i < 8; i++) {
            bullets[i].draw(graphics);
        }
        for (int i = 0; i < 4; i++) {
            effects[i].draw(graphics);
        }

        // The active bonus shows as an 8x8 icon at (110, 10), picked by its item number. Arrows
        // appear beside it when the bonus is more than 48 pixels away on that axis.
        if (bonus.active) {
            drawImageClipped(0, bonus.delay * 8, 8, 8, 110, 10, mitemsImage);
            if (Math.abs(player.x - bonus.x) > 48) {
                if (bonus.x < player.x) {
                    drawImageClipped(8, 104, 8, 8, 102, 10, mitemsImage);
                }

                if (bonus.x > player.x) {
                    drawImageClipped(8, 96, 8, 8, 118, 10, mitemsImage);
                }
            }

            if (Math.abs(player.y - bonus.y) > 48) {
                if (bonus.y < player.y) {
                    drawImageClipped(8, 80, 8, 8, 110, 2, mitemsImage);
                }

                if (bonus.y > player.y) {
                    drawImageClipped(8, 88, 8, 8, 110, 18, mitemsImage);
                }
            }

        }

        // Update the status bar every ten frames.
        if (GameCanvas.frame % 10 == 1) {
            // The clip height is raised so drawImageClipped can reach rows 112 to 127, and lowered
            // again at the end. frame was already incremented, so frame 1 of a level draws the
            // bar.
            clipHeight = 128;
            graphics.setClip(0, 0, 128, 128);
            graphics.setColor(240, 160, 48);
            graphics.fillRect(0, 113, 128, 14);
            graphics.setColor(240, 112, 0);
            graphics.fillRect(0, 112, 128, 1);
            graphics.fillRect(0, 127, 128, 1);

            // Number of lives.
            drawImageClipped(8, 112, 8, 8, 4, 116, mitemsImage);
            // Digits start 6 pixels right of each icon.
            drawNumber(lives + "", 4 + 6, 116, false);

            // Time left.
            drawImageClipped(0, 8, 8, 8, 28, 116, mitemsImage);
            drawNumber(GameCanvas.timeLeft + "", 28 + 6, 116, false);
            drawImageClipped(8, 120, 8, 8, 92 + 4, 116, mitemsImage);

            // Number of point tiles left.
            drawNumber(pointTilesLeft + "", 102, 116, false);

            if (reverseTime > 0) {
                drawImageClipped(0, 72, 8, 8, 66, 116, mitemsImage);
                // Countdowns show in tenths, so reverseTime 200 shows 20; reversed controls take
                // precedence over invincibility.
                drawNumber((reverseTime / 10) + "", 66 + 6, 116, false);
            } else if (invincibleTime > 0) {
                drawImageClipped(0, 120, 8, 8, 66, 116, mitemsImage);
                drawNumber((invincibleTime / 10) + "", 66 + 6, 116, false);
            }
            clipHeight = 112;
        }

        // The collected item's name blinks on even frames while lastEffect is set.
        if (lastEffect != -1 && frame % 2 == 0) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xE1E114);
            graphics.drawString(this.menu.itemNames[lastEffect], 4, 4, Graphics.TOP | Graphics.LEFT);
        }

        // Draw the item description page on top.
        if (pageIndex >= 0) {
            drawPage();
        }

        // Two copies scroll in opposite directions at 6 pixels per frame, wrapping every 256; at
        // frame 10 they sit at y = 124 and y = -12, while a third copy stays at y = 57.
        if (lives == 0) {
            drawTextBox(255, 255, 0, "GAME OVER", 64, 184 - (GameCanvas.frame * 6) % 256, Graphics.HCENTER);
            drawTextBox(255, 0, 0, "GAME OVER", 64, -72 + (GameCanvas.frame * 6) % 256, Graphics.HCENTER);
            drawTextBox(255, 0x96, 0, "GAME OVER", 64, 57, Graphics.HCENTER);
        }
    }

    //! Draws the upper part of a solid tile lying below the given cell.
    public void drawSolidTile(final int index, final int tileY, final int x, int y) {
        // If we're on the bottom row, can't show anything there.
        if (tileY == GameCanvas.mapHeight - 1) {
            return;
        }
        // Two cells down is the same column in the next 16-pixel block row.
        final int idx2 = index + GameCanvas.mapWidth * 2;
        if (idx2 < 0 || idx2 >= GameCanvas.mapWidth * GameCanvas.mapHeight) {
            return;
        }
        int under = GameCanvas.mapData[idx2];
        if (under < 0) {
            under += 256;
        }
        // Same reduction to a group's top-left ID as in drawTopTiles.
        if (under % 32 >= 16) {
            under -= 16;
        }
        if (under % 2 == 1) {
            --under;
        }
        switch (under) {
            case 0xA6:
            case 0xE4:
            case 0xE6:
            case 0xEC: {
                // Draws the upper 16 pixels of the solid block, taken from 16 pixels above its
                // sheet position, over this cell, aligned with the scroll like the conveyor tiles.
                GameCanvas.drawImageClipped(under % 16 << 3, (under / 16 << 3) - 16, 16, 16, x - -camX % 16, y - -camY % 16, GameCanvas.tilesImage);
                break;
            }
            default:
        }
    }

    public void releaseResources() {
        // Drops the pools, map tiles, item images and bonus and runs the collector; allImage,
        // tilesImage, map and player stay loaded.
        bullets = null;
        enemies = null;
        effects = null;
        GameCanvas.map.tiles = null;
        itemsImage = null;
        mitemsImage = null;
        bonus = null;
        System.gc();
    }

    public void showSplash() {
        // The title covers the full screen, including the status bar rows.
        clipHeight = 128;
        // Only the first call of a title showing draws; later frames return here while splashImage
        // is set.
        if (splashImage != null) {
            return;
        }
        releaseResources();
        if (this.progress == null) {
            // Created on first use; initLevel drops it again.
            this.progress = new Progress("poyogardensc");
        }
        // The title is drawn as four 64x64 quarters, and each reference is dropped before the next
        // quarter loads, so only one picture is held at a time.
        splashImage = this.loadImage("/caratula1");
        graphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        splashImage = null;

        splashImage = this.loadImage("/caratula2");
        graphics.drawImage(splashImage, 64, 0, Graphics.TOP | Graphics.LEFT);
        splashImage = null;

        splashImage = this.loadImage("/caratula3");
        graphics.drawImage(splashImage, 0, 64, Graphics.TOP | Graphics.LEFT);
        splashImage = null;

        splashImage = this.loadImage("/caratula4");
        graphics.drawImage(splashImage, 64, 64, Graphics.TOP | Graphics.LEFT);

        // A qualifying score goes to BelviDor_2.instance.showNameEntry and is cleared, and
        // splashImage is reset so the title is drawn again on the next frame.
        if (this.progress.qualifies(score)) {
            BelviDor_2.instance.showNameEntry(score);
            score = 0;
            splashImage = null;
        }
        this.splashTick = 0;
        playSound(8, 0, false);
    }

    public void updateSplash() {
        showSplash();
        ++splashTick;
        // After 200 frames the score table is drawn after menu.drawFrame, with sprites in the
        // corners cycling through spriteData frames 0-3, 16-19, 8-11 and 84-87.
        if (splashTick > 200) {
            this.menu.drawFrame();
            drawText(255, 238, 62, this.menu.scoreTableTitle, 64, 11 + 15, Graphics.HCENTER);
            drawSpriteFrames(allImage, 8, 5, splashTick % 4, spriteData, 3);
            drawSpriteFrames(allImage, 104, 5, 16 + splashTick % 4, spriteData, 3);
            drawSpriteFrames(allImage, 8, 99, 8 + splashTick % 4, spriteData, 3);
            drawSpriteFrames(allImage, 104, 99, 84 + splashTick % 4, spriteData, 3);
            for (int i = 0; i < 5; ++i) {
                String text = this.progress.names[i] + "....." + this.progress.scores[i];
                // Each row is drawn a little redder, with red 128 + 8 * row.
                drawText(128 + i * 8, 64, 0, text, 64, 11 + 15 * (i + 2), Graphics.HCENTER);
            }
        }
        // Show the title pictures again after a while.
        if (splashTick == 400) {
            splashTick = 0;
            splashImage = null;
        }
        // Any key leaves the title; state -1 reaches menu.step through paint's last branch.
        if (GameCanvas.keyHeld) {
            state = -1;
            lastKey = 0;
        }
    }

    public void initLevel() {
        // Starts a new game: power-ups off, five lives, score 0, and state 0 so paint runs
        // updateGame from the next frame.
        moveMode = 0;
        reverseTime = 0;
        lives = 5;
        lastEffect = -1;
        progress = null;
        powerMode = 0;
        specialMode = 0;
        pageIndex = -1;
        splashImage = null;
        System.gc();
        score = 0;
        state = 0;
        GameCanvas.pendingState = 0;
        itemsImage = this.loadImage("/items");
        GameCanvas.mitemsImage = this.loadImage("/mitems");
        // The bonus must exist before loadLevel runs, because loadLevel resets it; the bullets and
        // effects are created afterwards.
        this.bonus = new Sprite(GameCanvas.itemsImage, 16, 16, 5, 0, 0, GameCanvas.itemsData);
        GameCanvas.player.setHitBox(2, 10, 12, 12);
        GameCanvas.player.activate();
        this.stopSound();
        // score was just cleared, so loadLevel's 250 points are the new game's starting score.
        this.loadLevel(GameCanvas.level);
        this.bullets = new Sprite[8];
        for (int i = 0; i < 8; ++i) {
            this.bullets[i] = new Sprite(GameCanvas.itemsImage, 16, 16, 5, 2, 0, GameCanvas.itemsData);
            this.bullets[i].setHitBox(4, 4, 8, 8);
        }
        effects = new Sprite[4];
        for (int i = 0; i < 4; ++i) {
            GameCanvas.effects[i] = new Sprite(GameCanvas.allImage, 16, 24, 20, 8, 4, GameCanvas.spriteData);
            GameCanvas.effects[i].setHitBox(4, 8, 8, 8);
        }
        System.gc();
    }

    public static void spawnEffect(final int x, final int y, final int dx, final int dy, final int state) {
        // findFreeActor has already activated the slot it returns; when all four are busy the
        // effect is dropped.
        final int free = findFreeActor(GameCanvas.effects, 4);
        if (free == -1) {
            return;
        }
        GameCanvas.effects[free].setMotion(x, y, dx, dy);
        // Frame 2, or 1 when dx is negative; updateActors later ends the effect with frame 3, or
        // 0, by the same sign rule.
        GameCanvas.effects[free].frameIndex = 2;
        if (dx < 0) {
            GameCanvas.effects[free].frameIndex = 1;
        }
        GameCanvas.effects[free].state = state;
    }

    public void killEnemy(final int idx) {
        // Inactive or already dying enemies are skipped, so sweeping all enemies for tile 0xAC
        // scores each living one once.
        if (!this.enemies[idx].active) {
            return;
        }
        if (this.enemies[idx].deathTimer != 0) {
            return;
        }
        GameCanvas.score += 100;
        this.playSound(1, 1, true);
        this.enemies[idx].deathTimer = 1;
        // The spawn block goes back to tile 8, which restarts the coinTiles countdown that can
        // activate the enemy again. With mapWidth 32, spawn index 70 gives x 48 and y 16, and
        // setTile writes back to index 70.
        GameCanvas.setTile(this.enemySpawns[idx] % GameCanvas.mapWidth * 8, this.enemySpawns[idx] / GameCanvas.mapWidth * 8, 8);
    }

    public void updateActors() {
        for (int i = 0; i < 8; ++i) {
            if (bullets[i].active) {
                bullets[i].update(player);
                // Bullet state cycles through 0 to 3.
                bullets[i].state = ++bullets[i].state % 4;
                for (int cX = 0; cX < enemyCount; ++cX) {
                    if (enemies[cX].active && enemies[cX].collidesWith(bullets[i])) {
                        // With powerMode 1 a hit stuns the enemy for 100 frames instead of killing
                        // it, and touching a stunned enemy kills it in updatePlayer. A hit does
                        // not remove the bullet.
                        if (powerMode == 1) {
                            enemies[cX].blinkTimer = 100;
                            stopSound();
                            playSound(0, 1, false);
                        } else {
                            killEnemy(cX);
                        }
                    }
                }
                // A bullet lasts 20 timer ticks.
                if (bullets[i].timer > 20) {
                    bullets[i].reset();
                }
                final int value = tileAt(bullets[i].x + bullets[i].width / 2, bullets[i].y + bullets[i].height / 2);
                // A solid tile at the bullet's centre stops it. With powerMode 2, wall 0xE6
                // becomes the point tile 2, which the player can then collect.
                if (contains(solidTiles, value)) {
                    if (powerMode == 2 && value == 0xE6) {
                        setTile(bullets[i].x + bullets[i].width / 2, bullets[i].y + bullets[i].height / 2, 2);
                        clearTileAt(bullets[i].x + bullets[i].width / 2, bullets[i].y + bullets[i].height / 2);
                    }
                    bullets[i].reset();
                }
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (effects[i].active) {
                effects[i].update(player);
                // Touching an active effect starts the player's death.
                if (player.collidesWith(effects[i])) {
                    player.deathTimer = 1;
                }
                // Removal is checked before the end frame is set, so the end frame shows for one
                // frame first.
                if (effects[i].frameIndex == 0 || effects[i].frameIndex == 3) {
                    effects[i].reset();
                }
                // After 20 ticks the effect switches to its end frame, 3, or 0 when moving left.
                if (effects[i].timer >= 20) {
                    effects[i].frameIndex = 3;
                    if (effects[i].dx < 0) {
                        effects[i].frameIndex = 0;
                    }
                }
                // A solid tile 16 pixels below its top ends it the same way and also stops its
                // motion.
                if (GameCanvas.contains(GameCanvas.solidTiles, this.tileAt(effects[i].x + effects[i].width / 2, effects[i].y + 16))) {
                    effects[i].frameIndex = 3;
                    if (effects[i].dx < 0) {
                        effects[i].frameIndex = 0;
                    }
                    effects[i].dx = 0;
                    effects[i].dy = 0;
                }
            }
        }
    }

    /**
     * Main loop of the game. Repaints about every 25 ms until the
     * game state becomes 6.
     */
    public void run() {
        long loopDelay = 0;
        while (GameCanvas.state != 6) {
            loopDelay = System.currentTimeMillis();
            this.repaint();
            this.serviceRepaints();
            loopDelay += 25L;
            // loopDelay becomes what is left of the 25 ms budget after painting; if painting took
            // 30 ms it is -5.
            loopDelay -= System.currentTimeMillis();

            // The game might be running too slowly: don't wait if loopDelay <= 0.
            if (loopDelay <= 0L) {
                // Sleeping at least 1 ms still yields to other threads when a frame ran late.
                loopDelay = 1L;
            }
            try {
                Thread.sleep(loopDelay);
            } catch (InterruptedException e) {
            }
        }
        // State 6 ends the loop and then the application.
        loopThread = null;
        BelviDor_2.instance.destroyApp(true);
    }

    public void keyPressed(int key) {
        // keyCode keeps the raw code for the soft keys and the secret check. lastKey holds the
        // game action for the four directions and fire, or the raw code for other keys such as
        // KEY_STAR.
        GameCanvas.keyCode = key;
        GameCanvas.lastKey = key;
        switch (this.getGameAction(key)) {
            case Canvas.LEFT: {
                GameCanvas.lastKey = Canvas.LEFT;
                break;
            }
            case Canvas.RIGHT: {
                GameCanvas.lastKey = Canvas.RIGHT;
                break;
            }
            case Canvas.DOWN: {
                GameCanvas.lastKey = Canvas.DOWN;
                break;
            }
            case Canvas.UP: {
                GameCanvas.lastKey = Canvas.UP;
                break;
            }
            case Canvas.FIRE: {
                GameCanvas.lastKey = Canvas.FIRE;
                break;
            }
        }
        // keyHeld stays true until keyReleased clears it.
        GameCanvas.keyHeld = true;
    }

    public void keyReleased(final int key) {
        GameCanvas.lastKey = key;
        GameCanvas.keyHeld = false;
        // fireReleased re-arms fire, so handleInput fires once per press.
        fireReleased = true;
        GameCanvas.keyCode = 0;
    }

    //! Stops play (state 70) and adds ten points per time unit left.
    public void endLevel() {
        this.stopSound();
        this.playSound(7, 1, false);
        GameCanvas.lastKey = 0;
        GameCanvas.keyHeld = false;
        // paint has no branch for state 70, so it goes to menu.step. Each remaining time unit is
        // worth ten points, so 37 units give 370.
        state = 70;
        GameCanvas.score += GameCanvas.timeLeft * 10;
    }

    //! Ending screen shown on the final map.
    public void updateEnding() {
        ++frame;
        // From frame 11 on, every second frame updates the lit tiles.
        if (frame > 10 && frame % 2 == 0) {
            // Reset the animated tiles from the previous step.
            for (int i = 0; i < mapHeight / 2; i++) {
                for (int j = 0; j < mapWidth / 2; j++) {
                    int value = tileAt(j * 16, i * 16);
                    if (value < 0) {
                        value += 256;
                    }
                    // Lit blocks (14 + 32k above 14) step back by 32 on each pass, so 78 fades to
                    // 46 and then to 14.
                    if (value % 32 == 14 && value > 14) {
                        setTile(j * 16, i * 16, value - 32);
                    }
                }
            }

            // Light up one column of tiles, moving in a cycling pattern.
            int x = frame / 2 % (mapHeight / 2);
            // The lit column moves one block every two frames and wraps after mapHeight / 2
            // blocks: on the 26-cell map, frame 30 lights column 15 % 13 = 2. Only blocks with ID
            // 14 light up, as 78.
            for (int i = 0; i < mapHeight / 2; i++) {
                int value = tileAt(x * 16, i * 16);
                if (value < 0) {
                    value += 256;
                }
                if (value % 32 == 14 && value == 14) {
                    setTile(x * 16, i * 16, 78);
                }
            }
        }
        // Sets light 0 to level 100 on every frame of the ending.
        DeviceControl.setLights(0, 100);
        map.scrollTo(0, 0);
        map.paint(graphics);
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(240, 160, 48);
        graphics.fillRect(0, 112, 128, 16);

        // A row of 16-pixel tiles along y = 64 cycles through three sheet frames, one per game
        // frame.
        for (int x = 0; x < 128; x += 16) {
            GameCanvas.drawImageClipped(64, 64 + frame % 3 * 16, 16, 16, x, 64, tilesImage);
        }
        drawBobbingIcons(25, 25, frame);
        drawBobbingIcons(103, 85, frame + 10);
        drawBobbingItem(64, 56, frame);
        drawBobbingItem(21, 42, frame + 5);
        drawBobbingItem(86, 102, frame + 10);
        drawImageClipped(48, 64, 16, 32, 103, 5, tilesImage);
        drawImageClipped(96, 96, 16, 32, 16, 80, tilesImage);
        // Frames 81 to 114 show the saved message with a dark red shadow one pixel right and down;
        // later frames show the credits.
        if (frame > 80) {
            if (frame < 115) {
                for (int i = 0; i < this.menu.savedMessage.length; i++) {
                    drawText(155, 0, 0, this.menu.savedMessage[i], 65, 11 + i * 15 + 1, Graphics.HCENTER);
                    drawText(255, 255, 255, this.menu.savedMessage[i], 64, 11 + i * 15, Graphics.HCENTER);
                }
            } else {
                this.menu.drawCredits(graphics, 128, 128);
            }
        }
        // Keys count only after frame 120; one then returns the game to the title.
        if (frame > 120 && GameCanvas.keyHeld) {
            state = 1;
            GameCanvas.pendingState = 1;
            GameCanvas.keyHeld = false;
        }
    }

    //! Draws four bobbing icons around the given point.
    public void drawBobbingIcons(int posX, int posY, int tick) {
        // Each of the four icons reads the 23-entry bob table 13 entries further on. At tick 0
        // they use entries 13, 3, 16 and 6, raising them by a further 5, 0, 4 and 3 pixels.
        int bob = (tick + 13) % GameCanvas.bobOffsets.length;
        drawImageClipped(8, 112, 8, 8, posX - 6, posY - GameCanvas.bobOffsets[bob] - 3, GameCanvas.mitemsImage);
        bob = (bob + 13) % GameCanvas.bobOffsets.length;
        drawImageClipped(8, 112, 8, 8, posX + 7, posY - GameCanvas.bobOffsets[bob] - 1, GameCanvas.mitemsImage);
        bob = (bob + 13) % GameCanvas.bobOffsets.length;
        drawImageClipped(8, 112, 8, 8, posX, posY - GameCanvas.bobOffsets[bob], GameCanvas.mitemsImage);
        bob = (bob + 13) % GameCanvas.bobOffsets.length;
        drawImageClipped(8, 112, 8, 8, posX - 11, posY - GameCanvas.bobOffsets[bob] + 1, GameCanvas.mitemsImage);
    }

    public static void drawBobbingItem(final int x, final int y, final int tick) {
        // The bob table repeats every 23 ticks.
        final int offsetIndex = tick % GameCanvas.bobOffsets.length;
        // Draw the first sprite frame in the given position bobbing up and down.
        drawSpriteFrames(GameCanvas.allImage, x - 8, y - 16 - GameCanvas.bobOffsets[offsetIndex], 0, GameCanvas.spriteData, 3);
    }

    public void fireBullet(final int direction) {
        // Directions match the player's facing values: 0 down, 1 up, 2 right and 3 left, with the
        // start point adjusted for each. When all eight bullets are in use, nothing is fired.
        final int free = findFreeActor(bullets, 8);
        if (free != -1) {
            switch (direction) {
                case 0: {
                    bullets[free].setMotion(GameCanvas.player.x, GameCanvas.player.y, 0, 600);
                    bullets[free].firstRow = 4;
                    break;
                }
                case 1: {
                    bullets[free].setMotion(GameCanvas.player.x, GameCanvas.player.y + 10, 0, -600);
                    bullets[free].firstRow = 4;
                    break;
                }
                case 2: {
                    bullets[free].setMotion(GameCanvas.player.x - 4, GameCanvas.player.y + 10, 600, 0);
                    bullets[free].firstRow = 0;
                    break;
                }
                case 3: {
                    bullets[free].setMotion(GameCanvas.player.x + 4, GameCanvas.player.y + 10, -600, 0);
                    bullets[free].firstRow = 0;
                    break;
                }
            }
            // The frame offset shows the power-up: 2 for normal shots, 1 for stunning shots and 0
            // for wall-breaking shots.
            switch (powerMode) {
                case 0: {
                    bullets[free].frameOffset = 2;
                    break;
                }
                case 1: {
                    bullets[free].frameOffset = 1;
                    break;
                }
                case 2: {
                    bullets[free].frameOffset = 0;
                    break;
                }
            }
        }
    }

    //! Linear search for a value in the array.
    public static boolean contains(int[] arr, int key) {
        // Stops at the first match; an empty array gives false.
        boolean containsMe = false;
        int count = 0;
        while (!containsMe && count < arr.length) {
            containsMe = arr[count] == key;
            ++count;
        }
        return containsMe;
    }

    private void updatePlayer(final int dirX, final int dirY, final boolean firePressed) {
        // Invincibility cancels any death that starts meanwhile, and it counts down one per frame.
        if (invincibleTime > 0) {
            player.deathTimer = 0;
            invincibleTime--;
        }

        // Touching a stunned enemy kills it.
        for (int i = 0; i < this.enemyCount; i++) {
            if (this.enemies[i].collidesWith(player) && this.enemies[i].blinkTimer > 0) {
                this.killEnemy(i);
            }
        }

        // Steering works off noMoveTiles, with moveMode 2, or while standing still. player.type
        // holds the tile read at the end of the previous frame.
        if (!GameCanvas.contains(GameCanvas.noMoveTiles, player.type) || moveMode == 2 || velX == 0 && velY == 0) {
            // Direction input is ignored while the shooting animation runs.
            if (!shooting) {
                switch (dirY) {
                    case -1: {
                        // Pressing a direction starts at speed 2, or jumps to 2 when moving the
                        // other way, then gains 1 per frame up to 4.
                        if (velY >= 0) {
                            velY = -2;
                        } else if (velY > -4 && GameCanvas.frame % 1 == 0) {
                            velY--;
                        }
                        facing = 1;
                        break;
                    }
                    case 0: {
                        // With no vertical input, vertical speed shrinks by 1 per frame.
                        if (velY > 0) {
                            velY--;
                        }
                        if (velY < 0) {
                            velY++;
                        }
                        break;
                    }
                    case 1: {
                        if (velY <= 0) {
                            velY = 2;
                        } else if (velY < 4 && GameCanvas.frame % 1 == 0) {
                            velY++;
                        }
                        facing = 0;
                        break;
                    }
                }
                switch (dirX) {
                    case -1: {
                        if (velX >= 0) {
                            velX = -2;
                        } else if (velX > -4 && GameCanvas.frame % 1 == 0) {
                            velX--;
                        }
                        facing = 3;
                        break;
                    }
                    case 0: {
                        // With no horizontal input, speed shrinks by 2 per frame and then by 1 for
                        // the last pixel: 4 goes to 2 then 0, and 3 goes to 1 then 0.
                        if (velX > 1) {
                            velX -= 2;
                        } else if (velX > 0) {
                            velX--;
                        }
                        if (velX < -1) {
                            velX += 2;
                        } else if (velX < 0) {
                            velX++;
                        }
                        break;
                    }
                    case 1: {
                        if (velX <= 0) {
                            velX = 2;
                        } else if (velX < 4 && GameCanvas.frame % 1 == 0) {
                            velX++;
                        }
                        facing = 2;
                        break;
                    }
                }
                // While moving, the walk cycle advances every second frame through frames 0 to 3.
                if (GameCanvas.frame % 2 == 0 && (velX != 0 || velY != 0)) {
                    animFrame = ++animFrame % 4;
                }
            }
        }

        // Shooting raises facing by 4 for eight frames. The shot leaves on tick 4, in all four
        // directions when specialMode is set, and tick 8 restores the facing.
        if (shooting) {
            shootTick++;
            if (shootTick == 4) {
                if (specialMode != 0) {
                    for (int i = 0; i < 4; i++) {
                        fireBullet(i);
                    }
                } else {
                    fireBullet(facing - 4);
                }
            }
            if (shootTick == 8) {
                facing -= 4;
                animFrame = 0;
                shooting = false;
            } else {
                // shootSequences has one row for each facing from 4 to 7; for facing 5, tick 2
                // gives frame 2.
                animFrame = shootSequences[facing - 4][shootTick];
            }
        }

        // Only a fresh press starts a shot, and never while one is running.
        if (firePressed && !shooting) {
            playSound(2, 1, false);
            shooting = true;
            shootTick = 0;
            facing += 4;
            animFrame = 0;
        }
        // player.state runs from 0 to 7: the facing, plus 4 while shooting.
        player.state = facing;
        player.frameIndex = animFrame;
        // Reversal flips the velocity only for this frame's push and move. It is flipped back
        // after the move, so acceleration continues from the unreversed value.
        if (reverseTime > 0) {
            velX = -velX;
            velY = -velY;
        }
        // On conveyor tiles, every second frame pushes by 2, up to speed 6: 164 pushes right, 181
        // left, 180 up and 165 down. moveMode 2 ignores them.
        if (moveMode != 2 && GameCanvas.frame % 2 == 0) {
            if (player.type == 164 && velX < 6) {
                velX += 2;
            } else if (player.type == 181 && velX > -6) {
                velX -= 2;
            } else if (player.type == 180 && velY > -6) {
                velY -= 2;
            } else if (player.type == 165 && velY < 6) {
                velY += 2;
            }
        }
        // Stop at walls and slide around their corners.
        if (velX > 0 && this.contains(GameCanvas.solidTiles, this.tileAt(player.x + player.width + 1, player.y + 20))) {
            velX = 0;
        }
        if (velX < 0 && this.contains(GameCanvas.solidTiles, this.tileAt(player.x - 3, player.y + 20))) {
            velX = 0;
        }
        // Each vertical check probes two points either side of the player's centre. When one is
        // solid and the other is not in blockTiles, the player is nudged 1 pixel sideways: moving
        // down with only the left probe on a wall gives velX 1, sliding round the corner.
        if (velY > 0 && this.contains(GameCanvas.solidTiles, this.tileAt(player.x + player.width / 2 - 5, player.y + player.height))) {
            velY = 0;
            if (velX == 0 && !this.contains(GameCanvas.blockTiles, this.tileAt(player.x + player.width / 2 + 4, player.y + player.height))) {
                velX = 1;
            }
        }
        if (velY > 0 && this.contains(GameCanvas.solidTiles, this.tileAt(player.x + player.width / 2 + 4, player.y + player.height))) {
            velY = 0;
            if (velX == 0 && !this.contains(GameCanvas.blockTiles, this.tileAt(player.x + player.width / 2 - 5, player.y + player.height))) {
                velX = -1;
            }
        }
        if (velY < 0 && this.contains(GameCanvas.solidTiles, this.tileAt(player.x + player.width / 2 - 5, player.y + 8))) {
            velY = 0;
            if (velX == 0 && !this.contains(GameCanvas.blockTiles, this.tileAt(player.x + player.width / 2 + 4, player.y + 8))) {
                velX = 1;
            }
        }
        if (velY < 0 && this.contains(GameCanvas.solidTiles, this.tileAt(player.x + player.width / 2 + 4, player.y + 8))) {
            velY = 0;
            if (velX == 0 && !this.contains(GameCanvas.blockTiles, this.tileAt(player.x + player.width / 2 - 5, player.y + 8))) {
                velX = -1;
            }
        }
        // moveMode 3 adds half the velocity before the normal move, so speed 4 covers 6 pixels.
        if (moveMode == 3) {
            player.x += velX / 2;
            player.y += velY / 2;
        }
        player.x += velX;
        player.y += velY;
        if (reverseTime > 0) {
            reverseTime--;
            velX = -velX;
            velY = -velY;
        }

        // Keeps the player inside the map: x from 0 to (mapWidth - 2) * 8 and y from -8 to
        // (mapHeight - 2) * 8 - 8, so x is at most 240 on a 32-cell map.
        if (player.x < 0) {
            player.x = 0;
            velX = 0;
        }
        if (player.x > (mapWidth - 2) << 3) {
            player.x = (mapWidth - 2) << 3;
            velX = 0;
        }
        if (player.y < -8) {
            player.y = -8;
            velY = 0;
        }
        if (player.y > ((mapHeight - 2) << 3) - 8) {
            player.y = ((mapHeight - 2) << 3) - 8;
            velY = 0;
        }

        // The tile under a probe at the player's centre, 20 pixels below the top, drives the
        // effects below and next frame's steering.
        final int tileID = this.tileAt(player.x + player.width / 2, player.y + 20);
        player.type = tileID;
        this.openPage(tileID);
        // Point tile 2 becomes 0xEE, the collected form also used for 0xE8 and 0xAC.
        if (tileID == 2) {
            setTile(player.x + player.width / 2, player.y + 20, 0xee);
        } else if (tileID == 0xea && firePressed) {
            if (this.cellIndex(player.x + player.width / 2, player.y + 20) == this.exits[0]) {
                player.x = this.exits[1] % GameCanvas.mapWidth * 8;
                player.y = this.exits[1] / GameCanvas.mapWidth * 8 - 8;
            } else {
                player.x = this.exits[0] % GameCanvas.mapWidth * 8;
                player.y = this.exits[0] / GameCanvas.mapWidth * 8 - 8;
            }
            this.invincibleTime = 30;
        } else if (tileID == 0xE8) {
            setTile(player.x + player.width / 2, player.y + 20, 0xee);
            stopSound();
            playSound(0, 1, true);
            for (int i = 0; i < this.enemyCount; i++) {
                if (this.enemies[i].active) {
                    this.enemies[i].blinkTimer = 100;
                }
            }
        } else if (tileID == 0xAC) {
            this.stopSound();
            this.playSound(1, 1, true);
            setTile(player.x + player.width / 2, player.y + 20, 0xee);
            for (int i = 0; i < this.enemyCount; i++) {
                this.killEnemy(i);
            }
        } else if (tileID == 0x22) {
            setTile(player.x + player.width / 2, player.y + 20, 0x42);
        } else if (tileID == 0x20) {
            setTile(player.x + player.width / 2, player.y + 20, 0x40);
        } else if (tileID == 0x24) {
            setTile(player.x + player.width / 2, player.y + 20, 0x44);
        } else if (tileID == 0xC) {
            this.stopSound();
            this.playSound(10, 1, false);
            setTile(player.x + player.width / 2, player.y + 20, 0x2c);
        } else if (GameCanvas.contains(GameCanvas.exitTiles, tileID)) {
            player.deathTimer = 1;
        }
        // Centres the camera on the player (56 = 64 - 8, 40 = 56 - 16) and clamps it to the map.
        // On a 32-cell-wide map camX ranges from -128 to 0, so a player at x 20 gets 0 instead of
        // 36.
        camX = -player.x + 64 - 8;
        camY = -player.y + 56 - 16;
        if (camX < -(mapWidth * 8) + 128) {
            camX = -(mapWidth * 8) + 128;
        }
        if (camY < -(mapHeight * 8) + 112) {
            camY = -(mapHeight * 8) + 112;
        }
        if (camX > 0) {
            camX = 0;
        }
        if (camY > 0) {
            camY = 0;
        }
    }

    /**
     * Coordinate of player to respawn after death. Set by loadLevel
     * based on the starting point defined by a tile in the map data.
     */
    public int[] startPos = new int[2];

    public void respawnPlayer() {
        // This is for managing death animation and respawning
        // the player at the start of level.
        if (player.deathTimer == 1) {
            // The first death frame plays sound 6 with vibration.
            stopSound();
            playSound(6, 1, true);
        }
        player.deathTimer++;

        // player.state spins through 0 to 3 as the death animation.
        player.state = ++player.state % 4;
        // After 24 frames a life is lost, time is restored, and the player returns to startPos
        // with 70 frames of invincibility. Every power-up is cleared, but score is kept.
        if (player.deathTimer > 24) {
            lives--;
            timeLeft = startTime;
            player.deathTimer = 0;
            player.x = startPos[0];
            player.y = startPos[1];
            invincibleTime = 70;
            powerMode = 0;
            specialMode = 0;
            moveMode = 0;
            reverseTime = 0;
            stopSound();
            playSound(3, 1, false);
        }
    }

    /**
     * Byte indices of the two 0xEA teleport blocks, filled by loadLevel.
     */
    public int exits[] = new int[2];

    public int cellIndex(final int x, final int y) {
        // Byte index of the top-left cell of the 16-pixel block at pixel (x, y), the same index
        // tileAt reads. exits and enemySpawns entries are compared with it.
        return x / 16 * 2 + y / 16 * GameCanvas.mapWidth * 2;
    }

    /**
     * Returns the tile ID (0-255) at the given pixel coordinates,
     * or 0 outside the map.
     */
    public static int tileAt(final int x, final int y) {
        // With mapWidth 32, pixel (40, 20) is block (2, 1), giving (2 + 32) * 2 = 68, which is row
        // 2, column 4 in 8-pixel cells. Only this top-left index is bounds-checked.
        final int idx = (x / 16 + y / 16 * GameCanvas.mapWidth) * 2;
        if (idx < 0 || idx >= GameCanvas.mapWidth * GameCanvas.mapHeight) {
            return 0;
        }
        int value = GameCanvas.mapData[idx];
        // Java bytes are signed, so 256 is added to give 0 to 255.
        if (value < 0) {
            value += 256;
        }
        return value;
    }

    /**
     * Writes a 2x2 block of tiles starting with the given tile ID
     * at the given pixel coordinates.
     */
    public static void setTile(final int x, final int y, final int value) {
        final int column = x / 16;
        final int row = y / 16;
        final int index = (column + row * GameCanvas.mapWidth) * 2;
        if (index < 0 || index >= GameCanvas.mapWidth * GameCanvas.mapHeight) {
            return;
        }
        // The tile sheet is 16 IDs wide, so the right neighbour is value + 1 and the cell below is
        // value + 16: 0x42 writes 0x42, 0x43, 0x52 and 0x53. The byte cast keeps the low 8 bits.
        GameCanvas.mapData[(column + row * GameCanvas.mapWidth) * 2] = (byte) value;
        GameCanvas.mapData[(column + row * GameCanvas.mapWidth) * 2 + 1] = (byte) (value + 1);
        GameCanvas.mapData[(column + row * GameCanvas.mapWidth) * 2 + GameCanvas.mapWidth] = (byte) (value + 16);
        GameCanvas.mapData[(column + row * GameCanvas.mapWidth) * 2 + GameCanvas.mapWidth + 1] = (byte) (value + 16 + 1);
    }

    /**
     * Time limit per level in timeLeft units, one unit per ten frames.
     */
    public static final short[] levelTimes = {400, 320, 600, 250, 320, 320, 350, 340, 250, 200, 280, 550, 200, 300, 500};
    /**
     * Map number for each level; mapWidths, mapHeights and enemyTypes are indexed by it.
     */
    public static final short[] levelMapIds = {11, 0, 1, 4, 8, 9, 3, 5, 2, 6, 7, 10, 13, 12, 14};

    private void handleInput() {
        int dirX = 0;
        int dirY = 0;
        boolean firePressed = false;
        // Only lastKey is read, so one direction is possible at a time.
        if (GameCanvas.keyHeld) {
            switch (GameCanvas.lastKey) {
                case Canvas.UP: {
                    dirY = -1;
                    break;
                }
                case Canvas.LEFT: {
                    dirX = -1;
                    break;
                }
                case Canvas.RIGHT: {
                    dirX = 1;
                    break;
                }
                case Canvas.DOWN: {
                    dirY = 1;
                    break;
                }
                case Canvas.FIRE: {
                    // Fire counts once per press: fireReleased is cleared here and set again by
                    // keyReleased.
                    if (this.fireReleased) {
                        firePressed = true;
                        this.fireReleased = false;
                    }
                    break;
                }
                // Star opens the menu through state 4.
                case Canvas.KEY_STAR: {
                    state = 4;
                    GameCanvas.lastKey = 0;
                    break;
                }
            }
        }
        // Raw code -7 also fires and -6 opens the menu; both are read from keyCode, which
        // keyReleased clears.
        if (GameCanvas.keyCode == -7 && this.fireReleased) {
            firePressed = true;
            this.fireReleased = false;
        }
        if (GameCanvas.keyCode == -6) {
            state = 4;
            GameCanvas.lastKey = 0;
            GameCanvas.keyCode = 0;
        }

        // A death plays out in respawnPlayer unless invincibility is running.
        if (GameCanvas.player.deathTimer != 0 && this.invincibleTime <= 0) {
            this.respawnPlayer();
        } else {
            this.updatePlayer(dirX, dirY, firePressed);
        }
        MenuScreen.selection = 0;
    }

    /**
     * Shared generator for bonus placement, item choice, item 8 and the coin tile countdown.
     */
    public static Random rng = new Random();

    //! Item pages already shown in this level.
    public boolean[] usedFlags = new boolean[20];

    /**
     * Index of the open item page, or -1 once initLevel has run; while it is 0 or more, updateGame
     * pauses and draws the page.
     */
    public int pageIndex;

    //! Width and height of each map in 8-pixel cells.
    public static final byte[] mapWidths = {32, 24, 64, 48, 26, 48, 26, 36, 40, 30, 26, 36, 48, 40, 40};
    public static final byte[] mapHeights = {26, 32, 26, 26, 26, 26, 26, 36, 26, 30, 48, 26, 26, 26, 26};

    public void paint(Graphics g) {
        // Stores the Graphics and its DirectGraphics wrapper in the static fields that the draw
        // helpers use.
        graphics = g;
        this.menu.graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
        if (state == 0) {
            updateGame();
        } else if (state == 1) {
            updateSplash();
        } else if (state == 2) {
            initLevel();
        } else if (state == 71) {
            loadLevel(GameCanvas.level);
            state = 0;
            BelviDor_2.highestLevel = Math.max(BelviDor_2.highestLevel, GameCanvas.level);
            BelviDor_2.instance.settings[3] = (byte) BelviDor_2.highestLevel;
            BelviDor_2.instance.saveSettings();
        } else if (state == 72) {
            loadEndMap();
        } else if (state == 99) {
            updateEnding();
        } else {
            // Other states, such as -1, 4 and 70, go to menu.step, and its return value becomes
            // the next state.
            state = this.menu.step(lastKey, keyHeld);
        }
    }

    private static byte[] hexToBytes(String hexCode) {
        byte[] bytes = new byte[hexCode.length() / 2];
        for (int i = 0; i < hexCode.length(); i += 2) {
            // Each pair is a high digit then a low digit, and letters must be uppercase A to F:
            // "4A" gives 4 * 16 + 10 = 74.
            final char hexDigit = hexCode.charAt(i + 1);
            int value;
            if (hexDigit >= '0' && hexDigit <= '9') {
                value = hexDigit - 48;
            } else {
                value = hexDigit - 65 + 10;
            }
            final char ch = hexCode.charAt(i);
            if (ch >= '0' && ch <= '9') {
                value += (ch - 48) * 16;
            } else {
                value += (ch - 65 + 10) * 16;
            }
            bytes[i / 2] = (byte) value;
        }
        return bytes;
    }

    public static void stopSound() {
        // currentSound is -1 until the first sound plays; errors while stopping are ignored.
        if (currentSound < 0) {
            return;
        }
        try {
            GameCanvas.sounds[currentSound].stop();
        } catch (Exception e) {
        }
    }

    /**
     * Play a sound along with its accompanying vibra effect, if any.
     * Sound number is the array index in sounds array, with 0 inclusive.
     */
    public static void playSound(final int sound, final int times, final boolean withPulse) {
        // A sound starts only when sound is on and nothing is playing, so a running sound is never
        // cut off; callers that need theirs call stopSound first. currentSound is updated even if
        // play fails.
        if (BelviDor_2.soundOn && (GameCanvas.currentSound < 0 || GameCanvas.sounds[currentSound].getState() == Sound.SOUND_STOPPED)) {
            try {
                GameCanvas.sounds[sound].play(times);
            } catch (Exception ex) {
            }
            currentSound = sound;
        }
        // Vibration is separate from sound: startVibra(30, 100) runs for 100 ms when vibration is
        // on and the caller asks for it.
        if (BelviDor_2.vibrationOn && withPulse) {
            try {
                DeviceControl.startVibra(30, 100L);
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Index in sounds of the last sound started, or -1.
     */
    public static int currentSound = -1;

    public static int findFreeActor(Sprite[] arr, int max) {
        // Takes the first inactive slot among the first max entries and activates it before
        // returning its index; -1 means all are busy.
        for (int i = 0; i < max; ++i) {
            if (!arr[i].active) {
                arr[i].activate();
                return i;
            }
        }
        return -1;
    }

    //! Decodes and initialises one sound.
    public void loadSound(int n, String data) {
        try {
            // Decodes the hex text and builds the Sound with format constant 1; a failure before
            // the Sound is created leaves its slot in sounds null.
            byte[] bytes = hexToBytes(data);
            GameCanvas.sounds[n] = new Sound(bytes, 1);
            GameCanvas.sounds[n].init(bytes, 1);
        } catch (Exception ex) {
        }
        String tag = "4341524C4F535045524953424F4C4541";
    }

    public GameCanvas() {
        // The sheets and frame data load first because the player sprite built below uses allImage
        // and spriteData.
        GameCanvas.allImage = this.loadImage("/all");
        GameCanvas.tilesImage = this.loadImage("/tiles");
        GameCanvas.map = new TileMap();
        // The map view is 128x112, the play area above the status bar.
        GameCanvas.map.setSize(128, 112);
        // Fixed sizes: 2880 bytes is 160 frames of three six-byte parts, as drawSpriteFrames reads
        // them with three parts; items use 240 bytes.
        GameCanvas.spriteData = this.readResource("/all.cor", 2880);
        GameCanvas.itemsData = this.readResource("/items.cor", 240);
        this.menu = new MenuScreen(128, 128);
        GameCanvas.player = new Sprite(GameCanvas.allImage, 16, 24, 20, 0, 0, GameCanvas.spriteData);
        GameCanvas.sounds = new Sound[this.soundData.length];
        for (int n = 0; n < this.soundData.length; ++n) {
            this.loadSound(n, this.soundData[n]);
        }
        // The hex strings are dropped once decoded.
        this.soundData = null;
        // The loop thread starts last, after the sprites, sounds and sparks are set up.
        this.guards[0] = new Spark();
        this.guards[1] = new Spark();
        (this.loopThread = new Thread(this)).start();
    }

    //! Frame data for the sprite sheet.
    public static byte[] spriteData;
    /**
     * Enemies of the current level, rebuilt by loadLevel in enemyTypes order.
     */
    public Sprite[] enemies;
}
