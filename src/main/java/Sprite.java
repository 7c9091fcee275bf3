import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture with boxes. new Sprite(path) parses a .sprite file into a definition, which
 * GameCanvas.loadSprite caches; new Sprite(definition, image) is an instance that shares the
 * definition and has its own image, position, animation and frame.
 *
 * The .sprite file is little-endian, every value a signed 16-bit int:
 *   animationCount, then per animation: frameCount, then per frame:
 *     duration (updates the frame is shown),
 *     partCount, per part: srcX, srcY, width, height, dx, dy (a region of the image drawn at the
 *       sprite's position plus dx, dy),
 *     boxCount, per box: x, y, width, height (relative to the position: layout boxes of screens
 *       and the collision boxes between actors),
 *     hitboxCount, per hitbox: x, y, width, height (tested against the map's walls).
 */
public class Sprite {
    public String path;
    public Image image;
    /** The number of animations. */
    public int animationCount;
    /** Collision boxes take part in overlap tests only while the sprite is solid. */
    public boolean solid = true;
    public int spriteX;
    public int spriteY;
    /** The shown frame of the current animation. */
    public int currentFrame;

    private int[][] durations;
    private int[][][] parts;
    private int[][][] boxes;
    private int[][][] hitboxes;
    private int animation;
    private boolean loop;
    private int tick;
    private int offset;

    public Sprite(String path) {
        this.path = path;
        byte[] data = GameCanvas.readResource(path);
        animationCount = next(data);
        durations = new int[animationCount][];
        parts = new int[animationCount][][];
        boxes = new int[animationCount][][];
        hitboxes = new int[animationCount][][];
        for (int a = 0; a < animationCount; a++) {
            int frames = next(data);
            durations[a] = new int[frames];
            parts[a] = new int[frames][];
            boxes[a] = new int[frames][];
            hitboxes[a] = new int[frames][];
            for (int f = 0; f < frames; f++) {
                durations[a][f] = next(data);
                parts[a][f] = readList(data, 6);
                boxes[a][f] = readList(data, 4);
                hitboxes[a][f] = readList(data, 4);
            }
        }
    }

    public Sprite(Sprite definition, Image image) {
        path = definition.path;
        this.image = image;
        animationCount = definition.animationCount;
        durations = definition.durations;
        parts = definition.parts;
        boxes = definition.boxes;
        hitboxes = definition.hitboxes;
    }

    private int next(byte[] data) {
        offset += 2;
        return (short) (data[offset - 2] & 0xFF | data[offset - 1] << 8);
    }

    private int[] readList(byte[] data, int size) {
        int[] list = new int[next(data) * size];
        for (int i = 0; i < list.length; i++) {
            list[i] = next(data);
        }
        return list;
    }

    /**
     * Chooses animation anim. Choosing the one already shown keeps its frame; another starts at
     * frame 0. A looping animation starts again after its last frame, any other stays on it.
     */
    public final void setAnimation(int anim, boolean loop) {
        if (anim < 0 || anim >= animationCount) {
            return;
        }
        if (anim != animation) {
            animation = anim;
            currentFrame = 0;
            tick = 0;
        }
        this.loop = loop;
    }

    /**
     * Chooses frame f of the current animation.
     */
    public final void setFrame(int f) {
        if (f >= 0 && f < durations[animation].length) {
            currentFrame = f;
        }
    }

    public final int getFrameCount() {
        return getFrameCount(animation);
    }

    public final int getFrameCount(int anim) {
        return durations[anim].length;
    }

    /**
     * Counts one update; once the frame has been shown for its duration, steps to the next one.
     */
    public final void update() {
        tick++;
        if (tick >= durations[animation][currentFrame]) {
            stepFrame();
            restartFrameTime();
        }
    }

    /**
     * The first half of a step: currentFrame becomes the next frame.
     */
    public final void stepFrame() {
        if (currentFrame + 1 < durations[animation].length) {
            currentFrame++;
        } else if (loop) {
            currentFrame = 0;
        }
    }

    /**
     * The second half of a step: the new frame's duration starts.
     */
    public final void restartFrameTime() {
        tick = 0;
    }

    public final void setPosition(int x, int y) {
        spriteX = x;
        spriteY = y;
    }

    public final void draw(Graphics g) {
        renderAt(g, spriteX, spriteY);
    }

    public final void renderAt(Graphics g, int x, int y) {
        drawParts(g, parts[animation][currentFrame], x, y);
    }

    /**
     * Draws the first frame of animation n, one tile of a tile set.
     */
    public final void drawFrame(Graphics g, int n, int x, int y) {
        drawParts(g, parts[n][0], x, y);
    }

    private void drawParts(Graphics g, int[] list, int x, int y) {
        if (image == null) {
            return;
        }
        for (int i = 0; i < list.length; i += 6) {
            g.drawRegion(image, list[i], list[i + 1], list[i + 2], list[i + 3], 0, x + list[i + 4], y + list[i + 5], Graphics.TOP | Graphics.LEFT);
        }
    }

    // Box i of the current frame, in screen space.
    public final int getX(int i) {
        return spriteX + boxes[animation][currentFrame][i * 4];
    }

    public final int getY(int i) {
        return spriteY + boxes[animation][currentFrame][i * 4 + 1];
    }

    public final int getWidth(int i) {
        return boxes[animation][currentFrame][i * 4 + 2];
    }

    public final int getHeight(int i) {
        return boxes[animation][currentFrame][i * 4 + 3];
    }

    public final int getCollisionCount() {
        return boxes[animation][currentFrame].length / 4;
    }

    public final int getHitboxCount() {
        return hitboxes[animation][currentFrame].length / 4;
    }

    public final int getHitboxX(int i) {
        return spriteX + hitboxes[animation][currentFrame][i * 4];
    }

    public final int getHitboxY(int i) {
        return spriteY + hitboxes[animation][currentFrame][i * 4 + 1];
    }

    public final int getHitboxW(int i) {
        return hitboxes[animation][currentFrame][i * 4 + 2];
    }

    public final int getHitboxH(int i) {
        return hitboxes[animation][currentFrame][i * 4 + 3];
    }

    // The bounds of the current frame's picture, in screen space.
    public final int getLeft() {
        return spriteX + bound(4, true);
    }

    public final int getTop() {
        return spriteY + bound(5, true);
    }

    public final int getRight() {
        return spriteX + bound(4, false);
    }

    public final int getBottom() {
        return spriteY + bound(5, false);
    }

    public final int getWidth() {
        return getRight() - getLeft();
    }

    private int bound(int field, boolean least) {
        int[] list = parts[animation][currentFrame];
        int result = 0;
        for (int i = 0; i < list.length; i += 6) {
            int edge = least ? list[i + field] : list[i + field] + list[i + field - 2];
            if (i == 0 || (least ? edge < result : edge > result)) {
                result = edge;
            }
        }
        return result;
    }

    public final boolean overlaps(Sprite other) {
        for (int i = 0; i < other.getCollisionCount(); i++) {
            if (other.solid && overlapsBox(other.getX(i), other.getY(i), other.getWidth(i), other.getHeight(i))) {
                return true;
            }
        }
        return false;
    }

    public final boolean overlapsBox(int x, int y, int w, int h) {
        for (int i = 0; i < getCollisionCount(); i++) {
            if (solid && collides(getX(i), getY(i), getWidth(i), getHeight(i), x, y, w, h)) {
                return true;
            }
        }
        return false;
    }

    public static boolean collides(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
