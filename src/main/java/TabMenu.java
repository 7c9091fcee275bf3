/*
 * Draws the menu's tab column from hudSprite animation 0, using selectedTab as the frame, with
 * each label placed in the matching rect 1 to 5. handleKey moves the selection and sets the close
 * flag.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Five-tab column. Up and down wrap between tabs 0 and 4, and -7 sets closeRequested.
 */
public final class TabMenu {

	public int selectedTab;

	private String[] tabNames;// 标签

	public boolean closeRequested;// 退出

	public TabMenu() {
		tabNames = new String[5];

		tabNames[0] = "状态";
		tabNames[1] = "技能";
		tabNames[2] = "背包";
		tabNames[3] = "任务";
		tabNames[4] = "系统";
	}

	public final void release() {
		tabNames = null;
	}

	public final void paint(Graphics g) {

		GameCanvas.hudSprite.setAnimation(0, true);
		GameCanvas.hudSprite.setFrame(selectedTab);
		// The strip starts one text line plus 2 px below the top. The position is reset to 0,0
		// afterwards because other screens place the same hudSprite.
		GameCanvas.hudSprite.setPosition(0, GameCanvas.fontHeight() + 2);
		GameCanvas.hudSprite.draw(g);
		
		for (int i = 0; i < 5; i++) {
			if (i == selectedTab) {
				// Labels are centred by the width of a two-character sample, which fits because
				// every name has two characters; the selected label is shifted 10 px right.
				GameCanvas.drawOutlinedText(g, tabNames[i], GameCanvas.hudSprite
						.getX(i + 1)
						+ (GameCanvas.hudSprite.getWidth(i + 1) - Fonts.font
								.stringWidth("字体")) / 2
						+ 10, GameCanvas.hudSprite.getY(i + 1),
						0xffcc42, 0, 0);
			} else {
				GameCanvas.drawOutlinedText(g, tabNames[i], GameCanvas.hudSprite
						.getX(i + 1)
						+ (GameCanvas.hudSprite.getWidth(i + 1) - Fonts.font
								.stringWidth("字体")) / 2, GameCanvas.hudSprite
						.getY(i + 1), 0xffcc42, 0, 0);
			}
		}
		GameCanvas.hudSprite.setPosition(0, 0);
		g.drawImage(GameCanvas.backgroundImage, 0, 320
				- GameCanvas.backgroundImage.getHeight(), 0);
		g
				.drawImage(GameCanvas.ornamentImage, 240
						- GameCanvas.ornamentImage.getWidth(), 320
						- GameCanvas.ornamentImage.getHeight(), 0);
	}

	public final void handleKey(int key) {
		switch (key) {
		case -7:
			closeRequested = true;
			break;
		case -1:
			selectedTab--;
			if (selectedTab < 0) {
				selectedTab = 4;
			}
			break;
		case -2:
			selectedTab++;
			if (selectedTab > 4) {
				selectedTab = 0;
			}
			break;
		}
	}
}
