/*
 * Abstract drawable that subclasses draw in render and tag with a public layer.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Renderable {

	public int layer;

	public abstract void render(Graphics g);

}
