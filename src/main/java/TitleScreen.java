/*
 * Startup title sequence. tick advances the stage logic, and paint draws the current stage and
 * increments frame, so every timing here counts painted frames. Stage 0 shows the title for 20
 * frames. Stage 1 waits for a key stored by setCommand. Stage 2 plays the logo animation through
 * subStates 0 to 3, and stage 3 sets finished. The following tick raises the public done flag, and
 * release then drops every image.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleScreen {

	/**
	 * Within stage 2, subState 0 holds for 8 frames, 1 slides for 3 frames, 2 plays one grid row
	 * per frame for 15 frames, and 3 holds for 20 frames.
	 */
	private int subState;
	private int stage;
	/**
	 * Set in stage 3; tick turns it into done one call later and stops updating stages.
	 */
	private boolean finished;
	/**
	 * Holds the first key since the last clear, because setCommand ignores later keys; it is
	 * cleared when entering stages 1 and 2.
	 */
	private int pendingCommand;
	private Image[] logos;
	private Image star;
	private Image soundPrompt;
	private Image textImage;
	private Image menuBackground;
	/**
	 * Entries 0 to 2 are the x centres of the three grid columns; entry 3 is the left edge of
	 * textImage.
	 */
	private int[] xPositions;
	/*
	 * 每帧三个位置的图：>=0 为 mainLogos 下标，-2/-3/-4 为 logos 的不同偏移，-1 不画
	 * */
	private int[][] grid;
	private int slideStep;
	private int frame;
	/**
	 * Picks which third of the star image the clip band shows.
	 */
	private int logoFrame;
	public boolean done;
	private boolean askSound;
	private int screenWidth;
	private int screenHeight;
	private Image[] mainLogos;
	private Image title;

	public TitleScreen() {
		xPositions = new int[] { 47, 120, 190, 84 };
		grid = new int[][] { new int[] { -1, -1, -1 },
				new int[] { -1, 0, -1 }, new int[] { -1, -1, -1 },
				new int[] { -1, 0, 1 }, new int[] { 1, -1, 2 },
				new int[] { 2, 0, 1 }, new int[] { 1, -1, 2 },
				new int[] { -1, -2, 0 }, new int[] { 0, -4, -1 },
				new int[] { -1, -3, 0 }, new int[] { -2, -3, -1 },
				new int[] { -4, -3, 0 }, new int[] { -3, -3, -1 },
				new int[] { -3, -3, -2 }, new int[] { -3, -3, -3 } };
		slideStep = 3;
		finished = false;
		pendingCommand = 0;
		logoFrame = 3;
		askSound = true;
		screenWidth = 240;
		screenHeight = 320;
		// A failing load ends the block, and every image after it stays null.
		try {
			logos = new Image[3];
			logos[0] = Image.createImage("/splogo.png");
			logos[1] = Image.createImage("/logo.png");
			logos[2] = Image.createImage("/cplogo.png");
			mainLogos = new Image[3];
			mainLogos[0] = Image.createImage("/logoM.png");
			mainLogos[1] = Image.createImage("/logoM0.png");
			mainLogos[2] = Image.createImage("/logoM1.png");
			textImage = Image.createImage("/str.png");
			star = Image.createImage("/logostar.png");
			soundPrompt = Image.createImage("/soundAsk.png");
			title = Image.createImage("/title.png");
			System.out.println(title);
			menuBackground = Image.createImage("/mbg.png");
		} catch (Exception e) {
		}
	}

	public final void tick() {
		if (finished) {
			done = true;
		}
		if (!finished) {
			updateStage();
		}
	}

	public final void release() {
		for (int i = 0; i < 3; i++) {
			logos[i] = null;
			mainLogos[i] = null;
		}
		logos = null;
		mainLogos = null;
		star = null;
		soundPrompt = null;
		textImage = null;
		title = null;
		menuBackground = null;
	}

	private boolean soundAnswered() {
		// The confirm keys set volume 3 and start looped music, and -7 sets volume 0; any other
		// key leaves the prompt waiting.
		if (pendingCommand == -6
				|| pendingCommand == Canvas.KEY_NUM5
				|| pendingCommand == -5) {
			GameCanvas.volume = 3;
			GameCanvas.musicId = 0x0E000005;
			GameCanvas.playMusicLooped(1);
			return true;
		} else if (pendingCommand == -7) {
			GameCanvas.volume = 0;
			return true;
		}
		return false;
	}

	private void updateStage() {
		switch (stage) {
		case 0:
			if (frame >= 20) {
				// With askSound set, the sound prompt in stage 1 waits for a key before the logo
				// animation.
				if (askSound) {
					stage = 1;
				} else {
					stage = 2;
				}
				frame = 0;
				pendingCommand = 0;
			}
			break;
		case 1:
			if (soundAnswered()) {
				frame = 0;
				stage = 2;
				pendingCommand = 0;
			}
			break;
		case 2:
			switch (subState) {
			case 0:
				if (frame == 8) {
					frame = 0;
					subState = 1;
				}
				break;
			case 1:
				if (frame == 3) {
					frame = 0;
					subState = 2;
				}
				break;
			case 2:
				// grid has 15 rows, read by paint as grid[frame], so this subState lasts 15
				// frames.
				if (frame == grid.length) {
					frame = 0;
					subState = 3;
				}
				break;
			case 3:
				if (frame == 20) {
					frame = 0;
					stage = 3;
					break;
				}
				break;
			}
			break;
		case 3:
			finished = true;
			break;
		}
	}

	public final void paint(Graphics g) {
		// Reset on every paint; fillBackground and all layout here use 240 by 320.
		screenWidth = 240;
		screenHeight = 320;
		switch (stage) {
		case 0:
			fillBackground(g);
			g.drawImage(title, screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
			g.setClip(screenWidth / 2 - soundPrompt.getWidth() / 2,
					screenHeight - soundPrompt.getHeight() - 35
					- star.getHeight() / 3, soundPrompt.getWidth(),
					star.getHeight() / 3);
			// The clip is a band one third of the star image high. The BOTTOM anchor rises by
			// star.getHeight()/3 times (3 - logoFrame), so logoFrame 3 shows the image's bottom
			// third and 2 shows its middle third.
			g.drawImage(star, screenWidth / 2, screenHeight
					- soundPrompt.getHeight() - 35 - star.getHeight() / 3
					* (3 - logoFrame), Graphics.BOTTOM | Graphics.HCENTER);
			g.setClip(0, 0, screenWidth, screenHeight);
			// Placed 10 px below the bottom of the title image.
			g.drawImage(logos[1], screenWidth >> 1,
					30 + title.getHeight() + 10, Graphics.TOP | Graphics.HCENTER);
			break;
		case 1:
			fillBackground(g);
			g.drawImage(title, screenWidth / 2, 30, Graphics.TOP | Graphics.HCENTER);
			g.setClip(screenWidth / 2 - soundPrompt.getWidth() / 2,
					screenHeight - soundPrompt.getHeight() - 35
					- star.getHeight() / 3, soundPrompt.getWidth(),
					star.getHeight() / 3);
			g.drawImage(star, screenWidth / 2, screenHeight
					- soundPrompt.getHeight() - 35 - star.getHeight() / 3
					* (3 - logoFrame), Graphics.BOTTOM | Graphics.HCENTER);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(logos[1], screenWidth >> 1,
					30 + title.getHeight() + 10, Graphics.TOP | Graphics.HCENTER);
			g.drawImage(soundPrompt, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
			break;
		case 2:
			fillBackground(g);
			g.drawImage(menuBackground, screenWidth / 2, screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
			switch (subState) {
			case 0:
				g.drawImage(logos[1], xPositions[0], screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(textImage, xPositions[3], screenHeight / 2, Graphics.VCENTER | Graphics.LEFT);
				break;
			case 1:
				// Slides down slideStep px per frame: 0, 3 and 6 px over the three frames.
				g.drawImage(logos[1], xPositions[0],
						screenHeight / 2 + slideStep * frame, Graphics.VCENTER | Graphics.HCENTER);
				g.drawImage(textImage, xPositions[3], screenHeight / 2
						+ slideStep * frame, Graphics.VCENTER | Graphics.LEFT);
				break;
			case 2:
				// A row such as {-1, -2, 0} leaves column 0 empty, draws logos[1] at y 160 + 3 * 2
				// = 166, and draws mainLogos[0] at x 190. The value -3 draws at y 160 and -4 at y
				// 158.
				for (int i = 0; i < 3; i++) {
					if (grid[frame][i] >= 0) {
						g.drawImage(mainLogos[grid[frame][i]], xPositions[i],
								screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
					} else if (grid[frame][i] == -2) {
						g.drawImage(logos[i], xPositions[i], screenHeight / 2
								+ slideStep * 2, Graphics.VCENTER | Graphics.HCENTER);
					} else if (grid[frame][i] == -3) {
						g.drawImage(logos[i], xPositions[i], screenHeight / 2,
								Graphics.VCENTER | Graphics.HCENTER);
					} else if (grid[frame][i] == -4) {
						g.drawImage(logos[i], xPositions[i],
								screenHeight / 2 - 2, Graphics.VCENTER | Graphics.HCENTER);
					}
				}
				break;
			case 3:
				// Final hold: all three logos drawn at rest on the centre line.
				for (int i = 0; i < 3; i++) {
					g.drawImage(logos[i], xPositions[i], screenHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
				}
				break;
			}
			break;
		}
		// Counts in every stage, including stage 3, which draws nothing.
		frame++;
	}

	private void fillBackground(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	public final void setCommand(int key) {
		// First key wins; later keys are ignored until a stage change clears it.
		if (pendingCommand == 0) {
			pendingCommand = key;
		}
	}

}
