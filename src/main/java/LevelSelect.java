/**
 * Sprite for one skill. It loads the sprite named by the skill's spriteId and acts on a single
 * target unless the skill hits all.
 */
public final class LevelSelect extends SpriteBase {
    public ChapterInfo skill;
    
    public LevelSelect(ChapterInfo level) {
        this.skill = level;
        loadSprite(level.spriteId);
    }

    public final void releaseSprite() {
        super.releaseSprite();
    }

    public final boolean isSingleTarget() {
        if (skill.hitsAll) {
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
     * The vertical offset is the skill's offsetY value.
     */
    public final int getOffsetY() {
        return skill.offsetY;
    }
}
