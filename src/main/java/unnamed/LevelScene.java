/*
 * Runs one level of play, made of four maps played in turn. onEnter loads the level's data and
 * images and starts the first map. Each onTick then runs timing, camera, area progress, the minion
 * coordinator, every live sprite, touch dispatch and removal of dormant sprites, in that order.
 * paint draws the tile map and the depth-sorted sprites with shake, letterbox and fade.
 * paintForeground draws the HUD, the cutscene line and the pause, game-over and ending overlays.
 * Sprites reach this state through current() and the public arrays, and call back into it for
 * spawning, camera, cutscene and level-flow changes.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The playing screen: one level (world) = four maps (mis, boss, mis, boss).
// Owns the live sprites, the camera, the area/spawn flow, lives, cutscene state and the HUD.
public final class LevelScene extends GameScreen {
    /**
     * Lives are reset only in onEnter, so they carry over from one map to the next.
     */
    private static final int LIVES = 3;
    // cue ids rise with the boss order; each range belongs to one speaker
    private static final int[] CUE_FIRST = {76, 78, 80, 82, 84, 88, 90, 92, 94, 99, 102, 104};
    /**
     * Matches CUE_FIRST index by index. Both arrays have twelve entries.
     */
    private static final String[] CUE_NAMES = {"Chief Wiggum", "Mayor Quimby", "Squeaky-Voiced Teen",
            "Roger Meyers Jr.", "Bumblebee Man", "Kent Brockman", "Sideshow Mel", "Krusty",
            "Rainier Wolfcastle", "Rich Texan", "Smithers", "Mr. Burns"};

    /**
     * Set by the constructor and by onEnter. onExit clears it only while it still points to this
     * scene.
     */
    private static LevelScene instance;
    /**
     * moveSteps and frameTime are static so that sprites can read the frame's timing without
     * holding a scene reference.
     */
    private static int moveSteps;
    private static int frameTime;
    /**
     * Leftover milliseconds times 30, carried between frames so that steps average exactly 30 per
     * second.
     */
    private int stepClock;

    public Character hero;
    /**
     * Live and dormant sprites in spawn order. Slots from spriteCount upward are null. add grows
     * this array and every scratch array together.
     */
    public Sprite[] sprites = new Sprite[64];
    public int spriteCount;
    /**
     * objects is scratch filled by countObjects, and overlapped and overlapWidths are filled by
     * collectOverlaps. Each result is valid only until the next call of the same method.
     */
    public Sprite[] objects = new Sprite[64];
    public Sprite[] overlapped = new Sprite[64];
    public int[] overlapWidths = new int[64];
    /**
     * drawOrder is the insertion-sort buffer of paint. removed collects sprites for
     * removeDormant's callbacks.
     */
    private Sprite[] drawOrder = new Sprite[64];
    private Sprite[] removed = new Sprite[64];
    /**
     * Shared by updateAreas and collectOverlaps, which overwrites it for each sprite it tests. A
     * box handed to collectOverlaps must not be this array.
     */
    private int[] boxScratch = new int[4];
    private int[] touchA = new int[4];
    private int[] touchB = new int[4];

    public TileMap map;
    /**
     * Replaced on each startMap, so attack turns and approach spots start empty on every map.
     */
    public AiController spriteLayer;
    /**
     * The boss shown in the HUD. spawnObject sets it for boss kinds. It is cleared by
     * finishEncounter, by prepareEnding, and when the boss is removed.
     */
    public Sprite activeSprite;
    /**
     * The camera area the hero has reached. Areas open in order, one at a time, as updateAreas
     * finds each cleared.
     */
    public int currentIndex;
    public int playerSlot;
    /**
     * Set to 1 while only one life remains and to 0 otherwise, in gameOver.
     */
    public int gameMode;

    /**
     * Map index within the level, from 0 to 3. currentPos combines it with the level index.
     */
    private int stage;
    private int lives;
    /**
     * startMap does not reset this counter, so items counted on one map stay counted on the next.
     */
    private int collected;
    /**
     * Latched: once updateAreas finds the area clear, it stays true until the next area is
     * entered.
     */
    private boolean areaCleared;
    /**
     * True from a boss spawn until finishEncounter. While true, the area cannot clear and the exit
     * cannot start.
     */
    private boolean encounter;
    private boolean levelOver;
    private boolean exitStarted;
    /**
     * Set by completeLevel. The map only changes at the end of onTick, after every sprite has
     * finished its tick.
     */
    private boolean mapDone;

    /**
     * null means the camera follows the hero.
     */
    private Sprite focusTarget;
    private int focusSpeed;
    /**
     * True from focusCamera until both camera axes reach their target. snapCamera also clears it.
     */
    private boolean panning;
    private boolean cutscene;
    private boolean letterbox;
    private int shakeTimer;
    private int cueId;
    private int cueTimer;
    /**
     * fadeDuration 0 means no fade is drawn. fadeLevel is the 16.16 brightness reached at the end
     * of the fade.
     */
    private int fadeTime;
    private int fadeDuration;
    private int fadeLevel;
    /**
     * Milliseconds the hero health bar still shows in white after a hit.
     */
    private int hudFlash;
    private Minion grabbed;

    private boolean paused;
    private int pauseChoice;
    /**
     * Key bits held at the previous onInput, used to find the keys newly pressed.
     */
    private int prevKeys;
    private boolean gameOverShown;
    private int gameOverTimer;
    private boolean ending;
    private int endingTimer;
    private ColorFill dim = new ColorFill();

    /**
     * Registers the scene at construction so current() works before onEnter.
     */
    public LevelScene(GameCanvas canvas, AssetLoader assetLoader, FadeEffect fade, Backdrop backdrop) {
        super(canvas, assetLoader, fade, backdrop);
        instance = this;
    }

    public static LevelScene current() {
        return instance;
    }

    // number of 1/30 s physics steps to run this frame
    public static int getMoveSteps() {
        return moveSteps;
    }

    // this frame's time in ms
    public static int frameDelta() {
        return frameTime;
    }

    // ---------------------------------------------------------------- screen hooks

    public void onEnter() {
        // Lives and stage are reset here, so each entry starts at the first map with full lives.
        // Tables and images are loaded before startMap spawns the first sprites.
        instance = this;
        GameData2 gameData = canvas.gameData;
        gameData.loadTable(1);
        gameData.loadTable(2);
        gameData.loadTable(3);
        canvas.loadAllImages(imageMask());
        lives = LIVES;
        gameMode = 0;
        playerSlot = 0;
        stage = 0;
        startMap();
    }

    /**
     * Releases what onEnter loaded, in the reverse kind of step: images first, then tables 1 to 3.
     */
    public void onExit() {
        canvas.unloadImages(imageMask(), -1);
        GameData2 gameData = canvas.gameData;
        gameData.unloadTable(1);
        gameData.unloadTable(2);
        gameData.unloadTable(3);
        // The check keeps a newer scene registered through current() from being cleared.
        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Leaving the screen opens the pause menu with Continue selected.
     */
    public void onLeave() {
        paused = true;
        pauseChoice = 0;
    }

    public void onInput(int code, int[] in) {
        int keys = in[1];
        // Edge detection on the held bits. For example, prevKeys 0x20 and keys 0x1020 give pressed
        // 0x1000.
        int pressed = keys & ~prevKeys;
        prevKeys = keys;
        int soft = in[0];

        // In the ending, a soft key or a 0x1020 bit leaves for the menu only once endingTimer is
        // below 4000. That means at least 2 s of the 6 s ending has shown; the timer sends the
        // player there anyway.
        if (ending) {
            if (soft != 0 || (pressed & 0x1020) != 0) {
                canvas.clearSoftCommand();
                if (endingTimer < 4000) {
                    canvas.requestScreen(1);
                }
            }
            return;
        }
        // The right soft key (128) quits at once. Any other soft key pauses a running game. While
        // paused, the left soft key quits when Quit is selected and resumes otherwise.
        // clearSoftCommand consumes the command so the next call does not act on it again.
        if (soft != 0) {
            if (soft == 128) {
                canvas.requestScreen(1);
            } else if (!paused) {
                paused = true;
                pauseChoice = 0;
            } else if (soft == 64 && pauseChoice == 1) {
                canvas.requestScreen(1);
            } else {
                paused = false;
            }
            canvas.clearSoftCommand();
            return;
        }
        if (paused) {
            // While paused, 0x2004 selects Continue, 0x4100 selects Quit, and 0x1020 acts on the
            // selection. The hero gets no input while paused.
            if ((pressed & 0x2004) != 0) {
                pauseChoice = 0;
            } else if ((pressed & 0x4100) != 0) {
                pauseChoice = 1;
            } else if ((pressed & 0x1020) != 0) {
                if (pauseChoice == 1) {
                    canvas.requestScreen(1);
                } else {
                    paused = false;
                }
            }
            return;
        }
        // No hero exists before startMap, and after game over input no longer reaches it.
        if (hero == null || gameOverShown) {
            return;
        }
        // During a cutscene the hero receives no keys and stands still, while pause and soft keys
        // still work.
        hero.setDirectionInput(cutscene ? 0 : keys);
    }

    /**
     * The base onTick runs first, so elapsed time and the screen fade advance even during pause,
     * game over and the ending.
     */
    public void onTick(int dt) {
        super.onTick(dt);
        if (ending) {
            endingTimer -= dt;
            if (endingTimer <= 0) {
                canvas.requestScreen(1);
            }
            return;
        }
        if (paused) {
            return;
        }
        // Game over freezes play for 3000 ms, then returns to the menu.
        if (gameOverShown) {
            gameOverTimer -= dt;
            if (gameOverTimer <= 0) {
                canvas.requestScreen(1);
            }
            return;
        }

        // 1. timing
        frameTime = dt;
        // Converts ms to 1/30 s steps with a carried remainder. With dt 50, stepClock gains 1500,
        // giving 1 step with 500 left. The next dt 50 brings it to 2000, giving 2 steps with 0
        // left.
        stepClock += dt * 30;
        moveSteps = stepClock / 1000;
        stepClock -= moveSteps * 1000;

        // 2. camera
        updateCamera(dt);

        // 3. areas and their spawns
        updateAreas();

        // 4. actors
        spriteLayer.update(this);
        // count is taken once, so sprites spawned by a tick are added past it and run from the
        // next tick.
        int count = spriteCount;
        for (int i = 0; i < count; i++) {
            Sprite s = sprites[i];
            if (s.state != Sprite.STA_DORMANT) {
                s.tick(this, dt);
            }
        }

        // 5. touches
        dispatchTouches();

        // 6. removal
        removeDormant();

        // 7. timers and flow
        if (shakeTimer > 0) {
            shakeTimer -= dt;
        }
        if (cueTimer > 0) {
            cueTimer -= dt;
        }
        if (hudFlash > 0) {
            hudFlash -= dt;
        }
        if (fadeDuration > 0 && fadeTime < fadeDuration) {
            fadeTime += dt;
        }
        // Switching maps last keeps this tick's sprites from seeing a new map halfway through the
        // tick.
        if (mapDone) {
            nextMap();
        }
    }

    /**
     * The black fill covers everything the map does not draw. Nothing else is drawn before a map
     * exists.
     */
    public void paint(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, w, h);
        if (map == null) {
            return;
        }
        int dx = 0;
        int dy = 0;
        // Shake picks a new random offset every frame but stops while paused. The translate is
        // undone below, so the letterbox and fade stay still.
        if (shakeTimer > 0 && !paused) {
            dx = canvas.randomRange(-3, 3);
            dy = canvas.randomRange(-2, 2);
        }
        g.translate(dx, dy);
        map.draw(g, w, h);

        // depth-sorted sprites (back to front by posZ)
        Sprite[] order = drawOrder;
        // Insertion sort by posZ, so lower z is drawn first and ends up behind. Equal z keeps
        // array order; for example, z values 5, 3, 5 draw as 3, then the first 5, then the second
        // 5.
        int n = 0;
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (s.state == Sprite.STA_DORMANT) {
                continue;
            }
            int j = n++;
            while (j > 0 && order[j - 1].posZ > s.posZ) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = s;
        }
        int camX = cameraX();
        int camY = cameraY();
        for (int i = 0; i < n; i++) {
            Sprite s = order[i];
            // Clears the slot while drawing, so the buffer holds no sprite references between
            // frames.
            order[i] = null;
            int sx = toScreenX(s.posX, camX);
            int sy = toScreenY(s.posY, s.posZ, camY);
            s.renderHalo(g, sx, sy);
            s.render(g, sx, sy);
        }
        g.translate(-dx, -dy);

        // A letterboxed cutscene gets 14 px black bars at the top and bottom.
        if (cutscene && letterbox) {
            g.setColor(0);
            g.fillRect(0, 0, w, 14);
            g.fillRect(0, h - 14, w, 14);
        }
        if (fadeDuration > 0) {
            int t = Math.min(fadeTime, fadeDuration);
            // The fade interpolates from full brightness 65536 to fadeLevel. For fadeLevel 32768
            // at half the duration, level is 49152, and darken gets (49152*255)>>16 = 191. t is
            // clamped, so after the fade ends the final level stays on screen until startMap
            // clears fadeDuration.
            int level = 65536 - (int) ((long) (65536 - fadeLevel) * t / fadeDuration);
            darken(g, (level * 255) >> 16);
        }
    }

    /**
     * Drawn after paint and without its shake offset, so HUD text stays steady.
     */
    public void paintForeground(Graphics g) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(font);
        int lineH = font.getHeight();

        // The ending screen replaces everything else in the foreground.
        if (ending) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            g.setColor(0xffff00);
            g.drawString("Congratulations!", w >> 1, (h >> 1) - 2 * lineH, Graphics.TOP | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString("Mr. Burns is beaten.", w >> 1, (h >> 1) - lineH, Graphics.TOP | Graphics.HCENTER);
            g.drawString("Score " + GameCanvas.getTotalScore(), w >> 1, h >> 1, Graphics.TOP | Graphics.HCENTER);
            g.drawString("THE END", w >> 1, (h >> 1) + 2 * lineH, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        if (hero == null) {
            return;
        }

        // A letterboxed cutscene hides the whole HUD. The cue line and overlays below still show.
        if (!(cutscene && letterbox)) {
            // hero: health bar, lives, score, collected items
            int barW = 60;
            g.setColor(0);
            g.fillRect(3, 3, barW + 2, 8);
            g.setColor(hudFlash > 0 ? 0xffffff : 0xff3000);
            // Fill width is proportional to health. For example, 50 of 100 gives 30 of the 60 px.
            // Negative health draws as empty.
            g.fillRect(4, 4, barW * Math.max(hero.health, 0) / hero.maxHealth(), 6);
            g.setColor(0xffffff);
            g.drawRect(3, 3, barW + 1, 7);
            g.drawString("x" + lives, barW + 8, 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(String.valueOf(GameCanvas.getTotalScore()), w - 3, 1, Graphics.TOP | Graphics.RIGHT);
            // The item count appears only after the first item arrives.
            if (collected > 0) {
                g.drawString("x" + collected, 24, 26, Graphics.TOP | Graphics.LEFT);
            }
            // The held minion's icon shows only while that minion reports itself caught.
            if (grabbed != null && grabbed.isCaught()) {
                SpriteData.drawElement(g, grabbed.getIconId(), 0, barW + 40, 10);
            }

            // featured boss: portrait and health bar
            Sprite boss = activeSprite;
            // The maxHealth check also keeps the division below from using zero.
            if (boss != null && boss.maxHealth() > 0) {
                int bossW = w - 40;
                // A negative sort key means no portrait is drawn.
                int key = boss.getSortKey();
                if (key >= 0) {
                    SpriteData.drawElement(g, key, 0, 16, h - 8);
                }
                g.setColor(0);
                g.fillRect(31, h - 12, bossW + 2, 8);
                g.setColor(0xffc000);
                g.fillRect(32, h - 11, bossW * Math.max(boss.health, 0) / boss.maxHealth(), 6);
                g.setColor(0xffffff);
                g.drawRect(31, h - 12, bossW + 1, 7);
            }
        }

        // the line said in a cutscene
        if (cueTimer > 0) {
            // The speaker is the last entry whose first cue id is at or below cueId. For example,
            // cue 91 matches 90 at index 6. Any id below 76 keeps the index 0 name.
            String name = CUE_NAMES[0];
            for (int i = 0; i < CUE_FIRST.length; i++) {
                if (cueId >= CUE_FIRST[i]) {
                    name = CUE_NAMES[i];
                }
            }
            int boxY = h - 20 - 2 * lineH;
            g.setColor(0xffffff);
            g.fillRect(8, boxY, w - 16, lineH + 6);
            g.setColor(0);
            g.drawRect(8, boxY, w - 17, lineH + 5);
            g.drawString(name + ": ...", w >> 1, boxY + 3, Graphics.TOP | Graphics.HCENTER);
        }

        // Game over and pause darken to half brightness over the HUD before drawing their text.
        if (gameOverShown) {
            darken(g, 128);
            g.setColor(0xff0000);
            g.drawString("GAME OVER", w >> 1, (h - lineH) >> 1, Graphics.TOP | Graphics.HCENTER);
        }

        if (paused) {
            darken(g, 128);
            int y = (h >> 1) - 2 * lineH;
            g.setColor(0xffffff);
            g.drawString("Paused", w >> 1, y, Graphics.TOP | Graphics.HCENTER);
            g.setColor(pauseChoice == 0 ? 0xffff00 : 0xc0c0c0);
            g.drawString((pauseChoice == 0 ? "> " : "") + "Continue", w >> 1, y + 2 * lineH, Graphics.TOP | Graphics.HCENTER);
            g.setColor(pauseChoice == 1 ? 0xffff00 : 0xc0c0c0);
            g.drawString((pauseChoice == 1 ? "> " : "") + "Quit to menu", w >> 1, y + 3 * lineH, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * level is a grey value from 0 to 255. It is packed into all three channels, and ColorFill
     * reads the low byte: 128 becomes black at alpha 127.
     */
    private void darken(Graphics g, int level) {
        ColorFill fill = dim;
        fill.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        fill.color = level | (level << 8) | (level << 16);
        fill.draw(g);
    }

    // ---------------------------------------------------------------- maps and areas

    public int currentPos() {
        // Map number across the whole game. For example, level index 4 at stage 3 gives 19.
        return canvas.levelIndex * 4 + stage;
    }

    // image groups of this level in strips_levels.bin (bit 0 is the front end)
    private long imageMask() {
        // One bit per level, above the front-end bit. Level index 0 gives 2, and level index 2
        // gives 8.
        return 2L << canvas.levelIndex;
    }

    /**
     * Empties the sprite list and resets all per-map state. Lives, collected, gameMode and stage
     * are left alone, so they carry over.
     */
    private void startMap() {
        for (int i = 0; i < spriteCount; i++) {
            sprites[i] = null;
        }
        spriteCount = 0;
        hero = null;
        activeSprite = null;
        focusTarget = null;
        grabbed = null;
        panning = false;
        cutscene = false;
        letterbox = false;
        shakeTimer = 0;
        cueTimer = 0;
        fadeDuration = 0;
        currentIndex = 0;
        areaCleared = false;
        encounter = false;
        levelOver = false;
        exitStarted = false;
        mapDone = false;
        stepClock = 0;
        moveSteps = 0;

        // The map must exist before any spawn, and the hero must exist before snapCamera, because
        // both camera targets read map and hero positions.
        map = new TileMap(canvas.resources, currentPos());
        spriteLayer = new AiController();
        // Kind 0 always builds a Character in spawnObject, so the cast holds.
        hero = (Character) spawnObject(map.heroX, 0, map.heroZ, playerSlot, 0, true);
        hero.dropIn();
        snapCamera();
        spawnArea(0);
        canvas.playMusic(map.music);
    }

    private void nextMap() {
        mapDone = false;
        // Stages 0 to 2 move to the next map with a fade-in. After the fourth map, the next level
        // is unlocked and the menu requested.
        if (stage < 3) {
            stage++;
            startMap();
            fade.start(this, -1);
        } else {
            canvas.gameData.unlockNextLevel();
            canvas.requestScreen(1);
        }
    }

    // spawns the level-data rows of one camera area
    private void spawnArea(int area) {
        int[][] rows = map.spawns;
        for (int i = 0; i < rows.length; i++) {
            // Column 7 is the area index, so each row spawns when its area opens.
            if (rows[i][7] == area) {
                spawnRow(rows[i]);
            }
        }
    }

    // row = {kind, subtype, x, y, z, param, path, area, n, k1, i1, ..., kn, in}
    private void spawnRow(int[] row) {
        int kind = row[0];
        Sprite s = spawnObject(row[2], row[3], row[4], row[1], kind, true);
        // -1 in the param or path column means the row has none.
        if (row[5] != -1) {
            s.setCharge(row[5]);
        }
        if (row[6] != -1) {
            s.onStep(row[6]);
        }
        // Kinds 54 to 67 always build a Spawner, so the cast holds. Column 8 counts pairs of
        // object kind and item kind that follow. With 2 pairs, they sit in columns 9 and 10, then
        // 11 and 12.
        if (kind >= 54 && kind <= 67) {
            Spawner spawner = (Spawner) s;
            int queued = row[8];
            for (int i = 0; i < queued; i++) {
                int objectKind = row[9 + 2 * i];
                int itemKind = row[10 + 2 * i];
                Sprite created = spawner.createObject(this, objectKind, 0);
                if (created instanceof Minion) {
                    Minion minion = (Minion) created;
                    Projectile item = null;
                    // A carried item is spawned hidden at the minion's spot and handed to it
                    // through setup. Item kind -1 means the minion carries nothing.
                    if (itemKind != -1) {
                        item = (Projectile) spawnObject(minion.posX, 0, minion.posZ, minion.subtype, itemKind, true);
                        item.clearFlag(Sprite.FLAG_VISIBLE);
                    }
                    minion.setup(objectKind, minion.subtype, 0, canvas.randomRange(0, 3), item);
                }
                spawner.queueSpawn(this, created, 0);
            }
        }
    }

    private void updateAreas() {
        if (!areaCleared) {
            // Checked only until it first succeeds. After that the latch holds until the next area
            // starts.
            areaCleared = isAreaClear();
        }
        if (!areaCleared) {
            return;
        }
        if (currentIndex + 1 < map.areaCount) {
            int[] box = boxScratch;
            hero.getBounds(box);
            // The next area opens when the hero's left box edge reaches its minimum X. Only one
            // area opens per tick, and the camera then pans back to the hero at 200 px/s (200 <<
            // 16).
            if (box[0] >= toWorldX(map.getMinX(currentIndex + 1))) {
                currentIndex++;
                areaCleared = false;
                spawnArea(currentIndex);
                focusCamera(null, 13107200);
            }
        } else if (!exitStarted && !encounter && !cutscene && (hero.state == 0 || hero.state == 1)) {
            exitStarted = true;
            hero.startExit();
        }
    }

    // no enemy left alive (queued spawns included), no boss fight going on and Quimby's limo gone
    private boolean isAreaClear() {
        if (encounter) {
            return false;
        }
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (s.state == Sprite.STA_DORMANT) {
                continue;
            }
            // A live minion blocks clearing. So does any non-dormant kind 120 sprite, whatever its
            // health.
            if (s instanceof Minion && s.health > 0 || s.kind == 120) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------- camera and coordinates

    public int leftBound() {
        // World X is already in map units (toWorldX is the identity), so area limits come straight
        // from the map.
        return toWorldX(map.getMinX(currentIndex));
    }

    public int rightBound() {
        return toWorldX(map.getMaxX(currentIndex));
    }

    public int topBound() {
        return map.topBound;
    }

    public int bottomBound() {
        return map.bottomBound;
    }

    public int cameraX() {
        return map.getOriginX();
    }

    public int cameraRight() {
        return map.getOriginX() + (canvas.getWidth() << 16);
    }

    public int cameraY() {
        return map.getOriginY();
    }

    public int cameraBottom() {
        return map.getOriginY() + (canvas.getHeight() << 16);
    }

    /**
     * Both values are 16.16. For example, worldX 100 px and camX 40 px give screen x 60.
     */
    public int toScreenX(int worldX, int camX) {
        return (worldX - camX) >> 16;
    }

    /**
     * Depth z is rounded to a whole pixel before height y is subtracted, so sprites standing at
     * the same depth line up on screen.
     */
    public int toScreenY(int y, int z, int camY) {
        return (Collision.roundPixels(z) - y - camY) >> 16;
    }

    public int toWorldX(int x) {
        return x;
    }

    public int toWorldY(int y) {
        return y;
    }

    /**
     * Centres the target on screen and clamps the result into 0..max. With the hero in view, the
     * right limit is the current area's end even after clearing; the left edge is held only until
     * the area is cleared.
     */
    private int cameraTargetX() {
        int w = canvas.getWidth() << 16;
        int x;
        int max;
        if (focusTarget != null) {
            x = focusTarget.posX - (w >> 1);
            max = map.width - w;
        } else {
            x = hero.posX - (w >> 1);
            max = Math.min(rightBound(), map.width) - w;
            // the camera is locked to the area while it is not cleared
            if (!areaCleared && x < leftBound()) {
                x = leftBound();
            }
        }
        if (x > max) {
            x = max;
        }
        // Clamping at 0 comes last, so a map narrower than the screen gives 0.
        return x < 0 ? 0 : x;
    }

    private int cameraTargetY() {
        int h = canvas.getHeight() << 16;
        // A map no taller than the screen never scrolls vertically.
        if (map.height <= h) {
            return 0;
        }
        Sprite target = focusTarget != null ? focusTarget : hero;
        int y = Collision.roundPixels(target.posZ) - (h >> 1);
        if (y > map.height - h) {
            y = map.height - h;
        }
        return y < 0 ? 0 : y;
    }

    private void snapCamera() {
        map.scrollTo(cameraTargetX(), cameraTargetY());
        panning = false;
    }

    // follows the hero (or the focused sprite); pans at focusSpeed after a focus change
    private void updateCamera(int dt) {
        // While panning, each axis moves at most step per frame toward a target that is recomputed
        // every frame, so a moving focus is still followed. dt << 6 is the frame time as a
        // fraction of a second in 16.16, scaled by 64 instead of 65.536.
        int tx = cameraTargetX();
        int ty = cameraTargetY();
        int x = cameraX();
        int y = cameraY();
        if (panning) {
            int step = MathUtil.mulFixed(focusSpeed, dt << 6);
            x = approach(x, tx, step);
            y = approach(y, ty, step);
            panning = x != tx || y != ty;
        } else {
            x = tx;
            y = ty;
        }
        map.scrollTo(x, y);
    }

    /**
     * Moves by step but never past target, so the pan ends exactly on it.
     */
    private static int approach(int value, int target, int step) {
        if (value < target) {
            return Math.min(value + step, target);
        }
        return Math.max(value - step, target);
    }

    // pans the camera to target (null = back to the hero) at speed (px/s, 16.16)
    public void focusCamera(Sprite target, int speed) {
        focusTarget = target;
        focusSpeed = speed;
        panning = true;
    }

    // the camera has arrived where it was sent
    public boolean isFlagOpen() {
        return !panning;
    }

    public void startCutscene(boolean letterbox) {
        cutscene = true;
        this.letterbox = letterbox;
    }

    public void endCutscene() {
        cutscene = false;
        letterbox = false;
    }

    // a cutscene runs or the hero is not free to take part in one
    public boolean isSceneLocked() {
        // Hero states 0 and 1 count as free to join a cutscene.
        return cutscene || exitStarted || mapDone || (hero.state != 0 && hero.state != 1);
    }

    public void playCue(int id) {
        cueId = id;
        // The cue line shows for 2000 ms.
        cueTimer = 2000;
    }

    public void playCueSet(int first, int second, int third) {
        // Pick 0 selects first, pick 1 selects second, and any other value selects third.
        int pick = canvas.randomRange(0, 2);
        playCue(pick == 0 ? first : pick == 1 ? second : third);
    }

    // shakes the view for the given time in ms (at most one second)
    public void shakeScreen(int time) {
        shakeTimer = Math.min(time, 1000);
    }

    // darkens the view to level (16.16 brightness) over ms
    public void startFade(int ms, int level) {
        // Restarts the fade from full brightness. The fade stays on screen until another startFade
        // call or the next startMap.
        fadeTime = 0;
        fadeDuration = ms;
        fadeLevel = level;
    }

    /**
     * False while no fade is set, so callers waiting on it do not see a fade that never started as
     * done.
     */
    public boolean isFadeDone() {
        return fadeDuration > 0 && fadeTime >= fadeDuration;
    }

    // ---------------------------------------------------------------- actors

    private void add(Sprite s) {
        // Doubles capacity when full, for example 64 to 128. The scratch arrays are replaced empty
        // because each one is filled anew within a single call.
        if (spriteCount == sprites.length) {
            int size = spriteCount * 2;
            Sprite[] grown = new Sprite[size];
            System.arraycopy(sprites, 0, grown, 0, spriteCount);
            sprites = grown;
            objects = new Sprite[size];
            overlapped = new Sprite[size];
            overlapWidths = new int[size];
            drawOrder = new Sprite[size];
            removed = new Sprite[size];
        }
        sprites[spriteCount++] = s;
    }

    // creates a sprite of that kind, places it and adds it to the level
    public Sprite spawnObject(int x, int y, int z, int subtype, int kind, boolean flag) {
        // The kind picks the class, with each kind number mapped to one class. Kind 0 and the
        // classes built from kind and subtype in their constructors skip reset. Any kind not
        // listed becomes a plain Sprite.
        Sprite s;
        switch (kind) {
            case 0:
                s = new Character(0, subtype);
                break;
            case 3:
            case 4:
            case 5:
            case 15:
            case 16:
            case 17:
                s = new PickupActor();
                s.reset(kind, subtype);
                break;
            case 7:
            case 19:
            case 20:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
                s = new Projectile();
                s.reset(kind, subtype);
                break;
            case 14:
                s = new TrafficCar();
                s.reset(kind, subtype);
                break;
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
                s = new Spawner();
                s.reset(kind, subtype);
                break;
            case 69:
            case 70:
            case 71:
            case 72:
                s = new Minion();
                s.reset(kind, subtype);
                break;
            case 92:
                s = new Bullet();
                s.reset(kind, subtype);
                break;
            case 97:
            case 98:
            case 99:
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
                s = new MovingEntity();
                s.reset(kind, subtype);
                break;
            case 111:
            case 112:
            case 113:
                s = new PulseSprite(kind, subtype);
                break;
            case 120:
                s = new Boss(kind, subtype);
                break;
            case 121:
                s = new ChaserSprite2(kind, subtype);
                break;
            case 122:
                s = new TrafficBoss(kind, subtype);
                break;
            case 123:
                s = new SpawnerShip(kind, subtype);
                break;
            case 124:
                s = new DashBoss(kind, subtype);
                break;
            case 125:
                s = new BossShip(kind, subtype);
                break;
            case 126:
                s = new ChaserSprite3(kind, subtype);
                break;
            case 127:
                s = new Hunter(kind, subtype);
                break;
            case 128:
                s = new BossEnemy(kind, subtype);
                break;
            case 129:
                s = new BossSprite(kind, subtype);
                break;
            case 130:
                s = new ChaserSprite(kind, subtype);
                break;
            case 131:
                s = new TurretBoss(kind, subtype);
                break;
            default:
                s = new Sprite();
                s.reset(kind, subtype);
                break;
        }
        // a boss fight (not Quimby's drive-by, not the Texan's cameos) holds the exit until finishEncounter;
        // its boss is the featured sprite of the HUD
        if (kind > 120 && kind <= 131 && (kind != 129 || currentPos() == 19)) {
            encounter = true;
            activeSprite = s;
        }
        // Position is set and the sprite added before onStart, so onStart sees its final place and
        // can find itself in sprites.
        s.setPosition(x, y, z);
        add(s);
        s.onStart();
        return s;
    }

    // first live sprite of that kind, or null
    public Sprite findByType(int kind) {
        // Returns the first match in array order, which is spawn order.
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (s.kind == kind && s.state != Sprite.STA_DORMANT) {
                return s;
            }
        }
        return null;
    }

    // the live sprite of that kind nearest to from, other than exclude
    public Sprite findObject(Sprite from, int kind, Sprite exclude) {
        Sprite best = null;
        long bestDist = Long.MAX_VALUE;
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (s.kind != kind || s == exclude || s.state == Sprite.STA_DORMANT) {
                continue;
            }
            // Distances are squared whole pixels held in long, so large maps cannot overflow. For
            // example, dx 3 and dz 4 give 25. On a tie, the earlier sprite wins.
            long dx = (s.posX - from.posX) >> 16;
            long dz = (s.posZ - from.posZ) >> 16;
            long dist = dx * dx + dz * dz;
            if (dist < bestDist) {
                bestDist = dist;
                best = s;
            }
        }
        return best;
    }

    // fills objects with the live sprites of that kind and returns their number
    public int countObjects(int kind) {
        // objects has the same size as sprites, so every match fits.
        int n = 0;
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (s.kind == kind && s.state != Sprite.STA_DORMANT) {
                objects[n++] = s;
            }
        }
        return n;
    }

    // fills overlapped (and overlapWidths, the x overlaps) with the visible sprites on layerMask
    // whose box overlaps box; any = stop at the first one
    public int collectOverlaps(int[] box, int layerMask, boolean measure, boolean any) {
        // other is boxScratch, refilled for every candidate. A sprite whose own box is passed in
        // is listed too, if its layer bits match.
        int[] other = boxScratch;
        int n = 0;
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if ((s.layerBits & layerMask) == 0 || s.state == Sprite.STA_DORMANT || !s.hasFlag(Sprite.FLAG_VISIBLE)) {
                continue;
            }
            s.getBounds(other);
            if (!Collision.boxesOverlap(box, other)) {
                continue;
            }
            overlapped[n] = s;
            overlapWidths[n] = measure ? Collision.overlapAmount(box, other) : 0;
            n++;
            if (any) {
                break;
            }
        }
        return n;
    }

    // true when box lies in the walkable band, off solid tiles and clear of sprites on layerMask
    public boolean isPassable(int[] box, int layerMask) {
        // Cheap checks come first: the walkable depth band, then solid tiles, then sprites.
        if (box[2] < Collision.toFixedOffset(topBound()) || box[3] > Collision.toFixedOffset(bottomBound())) {
            return false;
        }
        if (map.hitTest(box[0], box[2], box[1], box[3] - box[2], 1)) {
            return false;
        }
        // layerMask 0 skips the sprite test altogether.
        return layerMask == 0 || collectOverlaps(box, layerMask, false, true) == 0;
    }

    /**
     * Tests every ordered pair, so each side of a touch is sent separately and only by a sprite
     * with a hit mask that accepts the other. Boxes are fetched per pair because an onCollide call
     * can move sprites before later pairs are tested.
     */
    private void dispatchTouches() {
        int[] a = touchA;
        int[] b = touchB;
        int count = spriteCount;
        for (int i = 0; i < count; i++) {
            Sprite s = sprites[i];
            if (s.hitMask == 0 || s.state == Sprite.STA_DORMANT || !s.hasFlag(Sprite.FLAG_VISIBLE)) {
                continue;
            }
            for (int j = 0; j < count; j++) {
                Sprite other = sprites[j];
                if (other == s || !s.collidesWithHit(other) || other.state == Sprite.STA_DORMANT
                        || !other.hasFlag(Sprite.FLAG_VISIBLE)) {
                    continue;
                }
                s.getBounds(a);
                other.getBounds(b);
                if (Collision.boxesOverlap(a, b)) {
                    s.onCollide(other);
                }
            }
        }
    }

    /**
     * Compacts sprites in place and keeps their order. The hero is never removed, even when
     * dormant. Callbacks run only after compaction, so they see a consistent list.
     */
    private void removeDormant() {
        int kept = 0;
        int gone = 0;
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (s.state == Sprite.STA_DORMANT && s != hero) {
                removed[gone++] = s;
            } else {
                sprites[kept++] = s;
            }
        }
        for (int i = kept; i < spriteCount; i++) {
            sprites[i] = null;
        }
        spriteCount = kept;
        for (int i = 0; i < gone; i++) {
            Sprite s = removed[i];
            removed[i] = null;
            s.onEnd();
            // Every removed sprite is reported to the hero, and scene references to it are dropped
            // so the HUD and camera do not keep using it.
            hero.onEntityRemoved(s);
            if (s instanceof MovingActor) {
                ((MovingActor) s).onRemoved();
            }
            if (s == activeSprite) {
                activeSprite = null;
            }
            if (s == focusTarget) {
                focusTarget = null;
            }
            if (s == grabbed) {
                grabbed = null;
            }
        }
    }

    // a minion was grabbed by the hero (its head shows in the HUD while held)
    public void register(Minion minion) {
        grabbed = minion;
    }

    // a dust puff behind a running or spinning sprite
    public void linkTarget(Sprite source) {
        // Kind 94 at z - 1 sorts just behind the source in paint and faces the same way. It plays
        // element 90 once.
        Sprite dust = spawnObject(source.posX, 0, source.posZ - 1, source.subtype, 94, true);
        dust.setFlipped(source.isFacingRight());
        dust.startAnimOnce(90);
    }

    // the stampede thinned out: the current area's level-data runners come again while it is not cleared
    public void spawnBurst() {
        // Re-spawns the kind 100 rows of the current area, but only while that area is not
        // cleared.
        if (areaCleared) {
            return;
        }
        int[][] rows = map.spawns;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i][0] == 100 && rows[i][7] == currentIndex) {
                spawnRow(rows[i]);
            }
        }
    }

    // ---------------------------------------------------------------- paths

    public void computeAnimPosition(int[] out, int path, int index) {
        // A path is a flat array of x,z pairs. Point i sits at 2i and 2i + 1, so 10 ints hold 5
        // points.
        int[] points = map.paths[path];
        out[0] = points[index * 2];
        out[1] = points[index * 2 + 1];
    }

    public int getAnimLength(int path) {
        return map.paths[path].length >> 1;
    }

    // index of the point of path nearest to s
    public int pickSide(int path, Sprite s) {
        // Nearest point by squared whole-pixel distance. On a tie, the lower index is kept, and an
        // empty path gives 0.
        int[] points = map.paths[path];
        int best = 0;
        long bestDist = Long.MAX_VALUE;
        for (int i = 0; i < points.length >> 1; i++) {
            long dx = (points[i * 2] - s.posX) >> 16;
            long dz = (points[i * 2 + 1] - s.posZ) >> 16;
            long dist = dx * dx + dz * dz;
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- level flow

    // the boss took its killing blow: spawners stop
    public void onEnemyKilled() {
        // Only sets levelOver. The map and the encounter continue until finishEncounter.
        levelOver = true;
    }

    // the boss's death animation ended: enemies, critters and loose objects go
    public void clearObjects() {
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            // The projectile the hero carries is kept. Every other minion, critter and projectile
            // is hidden and put to sleep, and removeDormant then drops them.
            if (s instanceof Minion || s instanceof MovingEntity || (s instanceof Projectile && s != hero.carried)) {
                s.clearFlag(Sprite.FLAG_VISIBLE);
                s.sleep();
            }
        }
    }

    // the fight is over: hide the boss bar and let the hero run out
    public void finishEncounter() {
        encounter = false;
        activeSprite = null;
    }

    // Mr. Burns' final defeat: nothing more spawns
    public void prepareEnding() {
        levelOver = true;
        activeSprite = null;
    }

    // the game is complete: ending text, then the menu
    public void endStage() {
        // Runs once. The 6000 ms timer and the unlock are not repeated by later calls.
        if (!ending) {
            ending = true;
            endingTimer = 6000;
            canvas.gameData.unlockNextLevel();
        }
    }

    // the hero ran off the map
    public void completeLevel() {
        mapDone = true;
    }

    /**
     * Lives can reach 0 here. gameOver decides what follows.
     */
    public void loseLife() {
        lives--;
    }

    // the hero's death sequence is over: drop in again, or the game is over
    public void gameOver() {
        // With lives left, the hero drops in again on the same map, and gameMode is 1 when the
        // last life is in play. At 0 lives, game over is shown once for 3000 ms.
        if (lives > 0) {
            gameMode = lives == 1 ? 1 : 0;
            hero.dropIn();
        } else if (!gameOverShown) {
            gameOverShown = true;
            gameOverTimer = 3000;
            levelOver = true;
        }
    }

    // the lethal hit on the last life
    public void onLastLife() {
        levelOver = true;
    }

    // the hero went through a warp: to the start of the current area
    public void warpPlayer(Character c) {
        // Places the hero 48 px right of the area's left bound at the same depth. It saves the
        // previous position and snaps the camera so nothing jumps across the warp.
        c.setPositionXZ(leftBound() + (48 << 16), c.posZ);
        c.savePrevPosition();
        snapCamera();
    }

    public boolean isLevelOver() {
        return levelOver;
    }

    public boolean isBonusRound() {
        return false;
    }

    // the hero touched a pickup: take it if he can (5, 15, 16, 17 heal; 3 and 4 are counted by finish)
    public boolean canPickUp(short kind) {
        // A refused pickup returns false and stays in the level. Kinds 3 and 4 are accepted
        // without healing, and kind 16 heals to full.
        if (!hero.acceptsEvent(kind)) {
            return false;
        }
        switch (kind) {
            case 5:
                hero.heal(50);
                break;
            case 15:
            case 17:
                hero.heal(100);
                break;
            case 16:
                hero.heal(hero.maxHealth());
                break;
        }
        return true;
    }

    // a collected item reached the HUD counter
    public void finish() {
        // Each item that arrives adds 1 to the count and 100 to the score.
        collected++;
        GameCanvas.addScore(100);
    }

    public void onHealthChanged(Sprite s, short prev, short now) {
        // Only drops in the hero's or the featured boss's health flash the HUD, for 200 ms. Gains
        // do not flash it.
        if (now < prev && (s == hero || s == activeSprite)) {
            refreshHud();
        }
    }

    public void refreshHud() {
        hudFlash = 200;
    }
}
