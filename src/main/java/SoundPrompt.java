/*
 * Shows the startup screen that asks whether to turn sound on. Two animators share one sprite
 * sheet and drift upward over the background while the question text is drawn. paint renders and
 * advances both animations. update moves them, randomly flips each between animations 2 and 3
 * (which also sets its horizontal direction), and respawns each below the screen once it passes
 * the top. handleKey sets the volume and raises finished for the caller to poll.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoundPrompt {
	
	
	private Random random;
	private Sprite spriteSheet;
	private SpriteAnimator spriteA;
	private SpriteAnimator spriteB;
	private boolean toggleA, toggleB;	
	public boolean finished;
	private int firstX = 0, firstY = 320;
	/**
	 * Starts the second sprite 40 pixels lower so the two do not rise in step.
	 */
	private int secondX = 0, secondY = 320 + 40;
	private Image background;
	
	
	public SoundPrompt() {
		initSprites();
	}

	
	
	private void initSprites() {
		random = new Random();
		spriteSheet = new Sprite(GameCanvas.loadSprite("/sprite/"+GameCanvas.toHex(0x10000003)+".sprite"), GameCanvas.loadImage("/png/"+GameCanvas.toHex(0x10000002)+".png"));
		background			= GameCanvas.loadImage("/png/"+GameCanvas.toHex(0x14000004)+".png");
		spriteA = new SpriteAnimator(spriteSheet);
		spriteB = new SpriteAnimator(spriteSheet);
		spriteA.play(2);
		spriteB.play(3);
		spriteA.repeatCount = -1;
		spriteB.repeatCount = -1;
		// The remainder of 120 has an absolute value from 0 to 119, so the first sprite starts
		// between x 10 and 129 and the second between 110 and 229.
		firstX = Math.abs(random.nextInt() % 120) + 10;
		secondX = Math.abs(random.nextInt() % 120) + 120 - 10;
	    GameCanvas.musicId=0x0E000000;
	}
	
	public final void release() {
		
		GameCanvas.releaseSprite(spriteSheet, true);
		GameCanvas.releaseImage(background,true);
		random = null;
		spriteA.detach();
		spriteA = null;
		spriteB.detach();
		spriteB = null;
	}
	
	public final void paint(Graphics g) {
		
		MessageBox.drawFrame(g, background, 0, 0, 240, 320, 240, 320);
				
				spriteA.setPosition(firstX, firstY);
				spriteB.setPosition(secondX, secondY);				
				
				spriteA.render(g);
				spriteA.update();
				spriteB.render(g);
				spriteB.update();							
				g.setColor(0xff0000);
				GameCanvas.drawOutlinedText(g, "是否开启声音", (240 - Fonts.font.stringWidth("是否开启声音")) / 2, (320 - GameCanvas.fontHeight()) /  2, 0xffffff, 0, 0);
				
				
				g.drawImage(GameCanvas.backgroundImage, 0, 320 - GameCanvas.backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.drawImage(GameCanvas.backgroundImage2, 240 - GameCanvas.backgroundImage2.getWidth(), 320 - GameCanvas.backgroundImage2.getHeight(),  Graphics.TOP | Graphics.LEFT);
				
				GameCanvas.hudSprite.setPosition(0, 0);
			
	}
	
	public final void update() {
		
		// The remainder runs from -5 to 5, and an absolute value of 4 comes up on roughly one
		// frame in six.
		if (Math.abs(random.nextInt() % 6) == 4)
			toggleA = true;
		if (Math.abs(random.nextInt() % 6) == 4)
			toggleB = true;
		
		
		firstY -= 2;
		secondY -= 2;
		
		
		// On a toggle frame the animation swaps and the sprite does not move sideways. Otherwise
		// animation 2 moves it 2 pixels left and the other animation 2 pixels right.
		if (toggleA) {
			if (spriteA.animIndex == 2)
				spriteA.play(3);
			else
				spriteA.play(2);
			toggleA = false;
		
		} else if (spriteA.animIndex == 2)
			firstX -= 2;
		else 
			firstX += 2;
		
		if (toggleB) {
			if (spriteB.animIndex == 2)
				spriteB.play(3);
			else
				spriteB.play(2);
			toggleB = false;
		
		} else if (spriteB.animIndex == 2)
			secondX -= 2;
		else 
			secondX += 2;

		
		if (firstY < 0) {
			// Here the absolute value covers the sum, so the remainder plus 10 spans -109 to 129
			// and respawn x lands from 0 to 129. For example, a remainder of -50 gives 40.
			firstX = Math.abs(random.nextInt() % 120 + 10);
			// Respawns just below the 320-pixel screen, from 320 to 329, so each sprite rises into
			// view again.
			firstY = 320 + Math.abs(random.nextInt() % 10);
		}
		if (secondY < 0) {
			secondX = Math.abs(random.nextInt() % 120) + 120 - 10;
			secondY = 320 + Math.abs(random.nextInt() % 10);
		}
	}
	
	/**
	 * -7 mutes, -6 sets volume 3; either sets finished for the caller.
	 */
	public final void handleKey(int key) {
		switch (key) {
		case -7: 
			GameCanvas.volume = 0;
			// Muting still selects track 0x0E000000 through changeMusic, the same id initSprites
			// stores in musicId.
			GameCanvas.changeMusic(0x0E000000);
		    finished = true;
			break;
		case -6: 
			GameCanvas.volume = 3;
			GameCanvas.playMusic();
		    finished = true;
			break;
		}
	}
}
