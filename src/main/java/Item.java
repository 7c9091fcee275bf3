/**
 * An item chosen in battle: the sprite base that carries its ItemInfo to the hero.
 */
public final class Item extends SpriteBase {
    public ItemInfo info;

    public Item(ItemInfo info) {
        this.info = info;
    }

    public final int getLayer() {
        return 1;
    }

    public final int getPriority() {
        return 0;
    }

    public final int getMaxFrame() {
        return 0;
    }

    public final int getOffsetX() {
        return 0;
    }

    public final int getOffsetY() {
        return 0;
    }
}
