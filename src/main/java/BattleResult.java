/*
 * Shows the victory summary after a battle. setResult stores the rewards, opens the victory dialog
 * and sets state to 1. update then steps state from 1 (waiting for the dialog to close) to 2
 * (panel on screen until the confirm key) to 3, which isFinished reports. Until setResult runs,
 * state stays 0, so update changes nothing and paint draws nothing, because paint draws only in
 * state 2.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleResult {

	
	private int state, gold, exp;
	private boolean levelUp, learnSkill;
	
	private ItemInfo item;
	
	/**
	 * Drives the blink of the level-up line. The line is drawn while the counter is below 7 and
	 * hidden at 7 and 8. At 9 the counter resets to 0 instead of drawing, and the increment then
	 * makes it 1.
	 */
	private int blinkCounter 				= 0;
											
	
	private Image panelImage;

	
	public BattleResult() {
		state = 0;
		
		panelImage	= GameCanvas.loadImage("/png/"+GameCanvas.toHex(0x14000005)+".png");
	}

	
	public final void setResult(int exp, ItemInfo item, int gold, boolean levelUp, boolean learnSkill) {
		this.item		= item;
		this.gold 		= gold;
		this.exp		= exp;
		this.levelUp	= levelUp;
		this.learnSkill	= learnSkill;
		
		state			= 1;
		
		
		Battle.showDialog("战斗胜利");
	}

	
	public final void update() {
		switch (state) {
		case 1:
			// Waiting for the dialog to go idle keeps the reward panel from appearing under the
			// victory text; a null dialog counts as closed.
			if (Battle.dialog == null || Battle.dialog.isIdle())
				state = 2;
			break;
		case 2:
			
			// After this, state 3 has no transition, so isFinished stays true.
			if (Battle.isConfirmKey()) {
				state = 3;
			}
			break;
		case 3:
			break;
		}
	}

	
	public final void release() {
		
		panelImage	= null;
		if (item != null) {
			
			item = null;
		}
	}

	
	public final void paint(Graphics g) {
		
		if (state == 2) {
			
			int lineH = Fonts.font.getHeight() + 2;		
			
			// Level-up adds one row. Example: a font height of 12 gives lineH 14, so the panel is
			// 70 high with a level-up and 56 without.
			int panelHeight = levelUp ? lineH * 5 : lineH * 4;

			
			// Centres the panel on a 320-high screen: its top is 160 minus half the height.
			MessageBox.drawFrame(g, panelImage, 1, 160 - (panelHeight / 2), 238, panelHeight,  240, 320);

			
			int y = 160 - (panelHeight / 2) + 5;

			
			g.setColor(0x00ffff);
			if (levelUp) {
			       if(blinkCounter < 7){
				   g.drawString("升至" + GameCanvas.party[0].level
							+ "级"+(learnSkill?",学会技能":""), 6,  y, Graphics.TOP | Graphics.LEFT);
			       }else if(blinkCounter > 8){
				       blinkCounter = 0;
			       }  
			       blinkCounter++;
			       y += lineH;
			   }
           
			
			g.setColor(0xffff00);
			g.drawString("获得经验", 6,  y, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xeeb65a);
			g.drawString(exp + "", 234, y, Graphics.TOP | Graphics.RIGHT);
			y += lineH;

			
			g.setColor(0xffff00);
			g.drawString("获得金钱", 6,  y, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xeeb65a);
			g.drawString(gold + "", 234, y, Graphics.TOP | Graphics.RIGHT);
			y += lineH;

			
			g.setColor(0xffff00);
			g.drawString("获得道具", 6,  y, Graphics.TOP | Graphics.LEFT);
			
			
			g.setColor(0xff00ff);
			// A null item shows the "none" text.
			g.drawString(item == null ? "无" : item.getName(), 234, y, Graphics.TOP | Graphics.RIGHT);
			
		}

		
	}

	
	public final boolean isFinished() {
		return state == 3 ? true : false;
	}

	
}
