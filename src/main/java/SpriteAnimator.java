/*
 * Plays one animation of a Sprite at a position, setting its draw layer to minus posY for depth
 * ordering. play selects an animation from frame 0 and sets skipTick, so the next update shows
 * that frame instead of stepping. Each later update steps one frame through the sprite.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 
 * 同步动画 提供移动，展现
 */

public final class SpriteAnimator extends Renderable {

	public Sprite sprite; // 图层

	public boolean playing = false; // 播放状态

	public int repeatCount; // 播放次数

	public int animIndex; // 播放动画索引

	private int posX; // 图层坐标

	private int posY;

	private boolean autoPlay = true; // 自动播放

	private boolean skipTick; // 播放间隔

	private int frame = 0; // 图片索引

	public SpriteAnimator(Sprite input) {
		sprite = input;
		playing = true;
	}

	public SpriteAnimator() {
		playing = true;
	}

	// 位置
	public final void setPosition(int x, int y) {
		this.posX = x;
		this.posY = y;
	}

	// 遮挡
	private void updateLayer() {
		if (autoPlay) {
			//位于posy的下方遮挡单位
			layer = -posY;
		} else {
			layer = -9999;
		}
	}

	public final void resume() {
		autoPlay = true;
	}

	public final void render(Graphics g) {
		if (playing) {
			updateLayer();

			if (sprite != null) {
				// 选择索引
				sprite.setAnimation(animIndex, true);
				// 选择图片
				sprite.setFrame(frame);
				// 绘制
				sprite.renderAt(g, posX, posY);
			}
		}
	}

	public final void setFrame(int index) {
		frame = index;

		sprite.setFrame(frame);
	}

	public final void play(int index) {

		sprite.setAnimation(index, true);
		animIndex = index;

		frame = 0;

		skipTick = true;
	}

	public final void update() {
		if (sprite == null) {
			return;
		}

		// repeatCount 0 stops stepping. A positive count drops by one on each update that lands on
		// the last frame, and a negative count never changes, so it plays on.
		if ((playing) && (repeatCount != 0) && (!skipTick)) {
			sprite.setAnimation(animIndex, true);
			advanceFrame();

			if ((frame == sprite.getFrameCount() - 1) && (repeatCount > 0)) {
				repeatCount -= 1;
			}
		}
		skipTick = false;
	}

	/**
	 * The next frame index is whatever the sprite reports after stepFrame.
	 */
	private void advanceFrame() {
		sprite.setFrame(frame);
		sprite.stepFrame();
		frame = sprite.currentFrame;
		sprite.restartFrameTime();
	}

	// 播放位置
	public final boolean isFinished() {
		if (sprite == null) {
			return true;
		}

		// Finished means resting on the last frame of animIndex; with repeats left, the animation
		// still loops past that frame.
		if (frame == sprite.getFrameCount(animIndex) - 1) {
			return true;
		}

		return false;
	}

	// 关闭动画
	public final void detach() {
		sprite = null;
	}

}
