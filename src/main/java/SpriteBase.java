/*
 * Base for sprites loaded by numeric id. loadSprite maps the id through a script table to a sprite
 * file and an image, and loadCachedSprite shares one Sprite per sprite path across all instances.
 * Subclasses supply layer, priority, frame count and offsets. clearSpriteCache releases every
 * cached sprite and drops the lists, which prepare rebuilds on the next load.
 */
import java.util.Vector;

/** 精灵基类
 */
public abstract class SpriteBase
{

    public SpriteBase()
    {
    }

    public final void loadSprite(int id)
    {
        prepare();
        // An id of -1 clears this instance's sprite without touching the cache.
        if(id == -1)
        {
            sprite = null;
            return;
        }
        // The table comes from the high byte of the first id seen and is reused for every later
        // id.
        if(spriteTable == -1){
        	spriteTable = GameCanvas.loadScriptIndex(Integer.toHexString(id >> 24 << 24));
        }
        // The low 24 bits pick the row; column 1 gives the sprite file and column 0 its image, and
        // if either is -1 the current sprite is left unchanged.
        int spriteIndex = GameCanvas.readScriptValue(spriteTable, id & 0xffffff, 1);
        int imageIndex = GameCanvas.readScriptValue(spriteTable, id & 0xffffff, 0);
        if(spriteIndex == -1 || imageIndex == -1){
            return;
        }
        sprite = loadCachedSprite("/sprite/" + GameCanvas.toHex(spriteIndex) + ".sprite", "/png/" + GameCanvas.toHex(imageIndex) + ".png");
    }

    /**
     * Creates the caches that clearSpriteCache dropped.
     */
    public static void prepare()
    {
        if(loadedSprites == null){
        	loadedSprites  = new Vector(10, 2);
        }
        if(loadedPaths == null){
        	loadedPaths  = new Vector(10, 2);
        }
    }

    public void releaseSprite()
    {
        if(sprite != null)
        {
            GameCanvas.releaseSprite(sprite, true);
            sprite = null;
        }
    }

    public abstract int getLayer();

    public abstract int getPriority();

    public abstract int getMaxFrame();

    public abstract int getOffsetX();

    public abstract int getOffsetY();

    /**
     * Lookup is by sprite path only; imagePath is used just when the sprite is first built.
     * loadSprite must have run since the last clear, or the caches are null.
     */
    public static Sprite loadCachedSprite(String spritePath, String imagePath)
    {
        for(int i = 0; i < loadedPaths.size(); i++){
            if(spritePath.equals(loadedPaths.elementAt(i))){                
                return (Sprite)loadedSprites.elementAt(i);
            }
        }

        Sprite sprite = new Sprite(GameCanvas.loadSprite(spritePath), GameCanvas.loadImage(imagePath));
        loadedSprites.addElement(sprite);
        loadedPaths.addElement(spritePath);
        return sprite;
    }

    public static void clearSpriteCache()
    {
        for(int i = 0; i < loadedPaths.size(); i++)
        {
            // Each cached sprite is released before the lists are dropped.
            GameCanvas.releaseSprite((Sprite)loadedSprites.elementAt(i), true);
        }

        loadedPaths.removeAllElements();
        loadedSprites.removeAllElements();
        loadedSprites = null;
        loadedPaths = null;
    }
    /**
     * Shared by all subclasses; set once by the first loadSprite call.
     */
    private static int spriteTable = -1;
    public Sprite sprite;
    private static Vector loadedSprites;
    private static Vector loadedPaths;
}
