/*
 * Floating text effect. start stores the text and its position and sets state 1, and each update
 * then steps through states 1, 3, 2 and back to 0. paint draws the text with the FontRenderer,
 * centred on drawX and drawY, only while visible. isDone reports the return to state 0.
 */
import javax.microedition.lcdui.Graphics;

public final class TextScroller {

	private FontRenderer renderer;
	private int x;
	private int y;
	private int drawX;
	private int drawY;
	/**
	 * Ticks to wait in state 3 before the text shows; start resets it to 0, so a custom pause must
	 * be set after start.
	 */
	public int pauseTicks;
	private int moveTicks;
	private int countdown;
	private boolean visible;
	private String text;
	private int state;
	private int stepSize;

	public TextScroller(String fontPath, char[] glyphChars, int glyphWidth, int glyphHeight) {
		moveTicks = 2;
		pauseTicks = -1;
		countdown = 0;
		state = 0;
		stepSize = -10;
		renderer = new FontRenderer(glyphChars, glyphWidth, glyphHeight, fontPath);
		visible = false;
	}

	/**
	 * countdown is loaded from moveTicks only in state 1, so a new moveTicks affects the next run,
	 * while stepSize applies at once.
	 */
	public final void setSpeed(int moveTicks, int stepSize) {
		this.moveTicks = moveTicks;
		this.stepSize = stepSize;
	}

	/**
	 * States: 0 idle, 1 latches position, 3 waits pauseTicks, 2 moves drawY by stepSize for moveTicks
	 * ticks. With the defaults (moveTicks 2, stepSize -10), the text rises 20 px in two ticks, then
	 * hides.
	 */
	public final void update() {
		switch (state) {
		case 0:
			return;
		case 1:
			drawX = x;
			drawY = y;
			state = 3;
			// finish runs on the tick after countdown reaches 0, so a run spends moveTicks + 1
			// ticks in state 2, which is 3 ticks with the defaults.
			countdown = moveTicks;
			break;
		case 2:
			step();
			break;
		case 3:
			if (pauseTicks > 0) {
				pauseTicks--;
				return;
			}
			visible = true;
			state = 2;
			return;
		}
	}

	private void step() {
		if (countdown > 0) {
			drawY += stepSize;
			countdown--;
		} else {
			finish();
		}
	}

	private void finish() {
		visible = false;
		state = 0;
	}

	public final void paint(Graphics g) {
		if (visible) {
			renderer.drawText(g, text, drawX, drawY, Graphics.HCENTER, Graphics.VCENTER);
		}
	}

	public final void dispose() {
		renderer.dispose();
		renderer = null;
	}

	public final void start(String text, int startX, int startY) {
		x = startX;
		y = startY;
		this.text = text;
		state = 1;
		pauseTicks = 0;
	}

	public final boolean isDone() {
		if (state == 0) {
			return true;
		}
		return false;
	}

}
