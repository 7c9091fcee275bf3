/**
 * Sprite for one chapter entry. It loads the sprite named by the chapter's price field and stays
 * open until the chapter is completed.
 */
public final class LevelSelect extends SpriteBase {
    public ChapterInfo level;
    
    public LevelSelect(ChapterInfo level) {
        this.level = level;
        loadSprite(level.price);
    }

    public final void releaseSprite() {
        super.releaseSprite();
    }

    public final boolean isOpen() {
        if (level.completed) {
            return false;
        }
        return true;
    }

    public static boolean alwaysTrue() {
        return true;
    }
    
    public final int getLayer() {
        return 1;
    }

    public final int getPriority() {
        return 0;
    }

    public final int getMaxFrame() {
        return 3;
    }

    public final int getOffsetX() {
        return 0;
    }

    /**
     * The vertical offset is the chapter's rating value.
     */
    public final int getOffsetY() {
        return level.rating;
    }
}
