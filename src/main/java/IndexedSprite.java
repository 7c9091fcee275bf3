/**
 * A SpriteBase loaded by id at construction, with fixed layer 1, priority 3, max frame 3 and zero
 * offsets.
 */
public final class IndexedSprite
    extends SpriteBase
{

    public IndexedSprite(int id)
    {
        loadSprite(id);
    }

    public final int getLayer()
    {
        return 1;
    }

    public final int getPriority()
    {
        return 3;
    }

    public final int getMaxFrame()
    {
        return 3;
    }

    public final int getOffsetX()
    {
        return 0;
    }

    public final int getOffsetY()
    {
        return 0;
    }
}
