/*
 * Runs the in-game system menu in three modes. Mode 0 is the main list of four options (save,
 * load, sound toggle and return to the main menu); mode 1 picks a slot to write, and mode 2 picks
 * a slot to load. handleKey changes option, slot, mode, confirming and dialogText, and paint reads
 * the same fields. A two-step confirmation therefore works by setting dialogText and confirming on
 * the first select press and acting on the second. Entering mode 1 or 2 refreshes slotStats and
 * slotLevels from GameCanvas, and leaving clears the slotStats rows. Back on the main list with no
 * dialog open sets exitRequested for the owner to poll.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaveMenu {
	

	/**
	 * Indices 0 to 3 match the four main options. Index 4 is drawn in place of index 2 while
	 * GameCanvas.volume is 0 or below.
	 */
	private String[] labels 			= {"存储进度","读取进度", "关闭声音","回主菜单","开启声音"};
	/**
	 * option runs 1 to 4 and wraps. mode selects the main list (0), save slots (1) or load slots
	 * (2).
	 */
	private int option, mode;
	/**
	 * Ranges over 0 to 2 and wraps at both ends.
	 */
	public int slot;
	private int[] slotLevels;
	
	private boolean confirming;
	public boolean exitRequested;
	
	private Image background;
	/**
	 * Holds one row per save slot from readSaveStats. A null row means the slot is empty, and
	 * paintSlots shows entries 1 and 2 as "a/b".
	 */
	private int[][] slotStats;
	private String dialogText;
	
	
	
	public SaveMenu() {
		initialize();
	}

	private void initialize() {
		
		background			= GameCanvas.loadImage("/png/"+GameCanvas.toHex(0x14000004)+".png");
		
		// Starts on the first entry, which maps to sprite frame 0.
		option			= 1;		
		slotStats	 	= new int[3][5];
		slotLevels		= new int[3];
	}

	public final void release() {
		GameCanvas.releaseImage(background, true);
		labels			= null;
		dialogText		= null;
	}

	
	public final void paint(Graphics g) {
		// The frame is laid out with animation 4's first element centred on screen; the position
		// is then reset before the mode-specific drawing.
		GameCanvas.hudSprite.setAnimation(4, true);
		GameCanvas.hudSprite.setPosition((240 - GameCanvas.hudSprite.getWidth(0)) / 2, (320 - GameCanvas.hudSprite.getHeight(0)) / 2);
		MessageBox.drawFrame(g, GameCanvas.frameImage, GameCanvas.hudSprite.getX(0), GameCanvas.hudSprite.getY(0), GameCanvas.hudSprite.getWidth(0), GameCanvas.hudSprite.getHeight(0), 240, 320);	
		
		GameCanvas.hudSprite.setPosition(0, 0);
		
		int i;
		switch (mode) {
		case 0:
			GameCanvas.hudSprite.setAnimation(4, true);
			GameCanvas.hudSprite.setPosition((240 - GameCanvas.hudSprite.getWidth(0)) / 2, (320 - GameCanvas.hudSprite.getHeight(0)) / 2);
			// Options 1 to 4 pick frames 0 to 3, which highlight the selected entry.
			switch (option) {
			case 1:
				
				GameCanvas.hudSprite.setFrame(0);
				break;
			case 2:
				GameCanvas.hudSprite.setFrame(1);
				break;
			case 3:
				GameCanvas.hudSprite.setFrame(2);
				break;
			case 4:
				GameCanvas.hudSprite.setFrame(3);
				break;
			}
			GameCanvas.hudSprite.draw(g);
			for(i=0;i<4;i++){
				// While muted, the third entry shows labels[4] in the same sprite box (element 3)
				// that i + 1 gives for i = 2, drawn with the outline only.
				if ( i==2 && GameCanvas.volume<=0 ) {
					GameCanvas.drawOutlinedText(g, labels[4], GameCanvas.hudSprite.getX(3)+(GameCanvas.hudSprite.getWidth(3)-Fonts.font.stringWidth(labels[4])) /2, 
									  GameCanvas.hudSprite.getY(3)+(GameCanvas.hudSprite.getHeight(3)-GameCanvas.fontHeight()) /2, 0xffcc42, 0, 0);
				}else {
					GameCanvas.drawOutlinedText(g, labels[i], GameCanvas.hudSprite.getX(i+1)+(GameCanvas.hudSprite.getWidth(i+1)-Fonts.font.stringWidth(labels[i])) /2, 
									  GameCanvas.hudSprite.getY(i+1)+(GameCanvas.hudSprite.getHeight(i+1)-GameCanvas.fontHeight()) /2, 0xffcc42, 0, 0);
					// Draws the label again on top of its outlined copy in the current colour;
					// anchor 0 is treated by MIDP as TOP | LEFT.
					g.drawString(labels[i], GameCanvas.hudSprite.getX(i+1)+(GameCanvas.hudSprite.getWidth(i+1)-Fonts.font.stringWidth(labels[i])) /2, 
									  GameCanvas.hudSprite.getY(i+1)+(GameCanvas.hudSprite.getHeight(i+1)-GameCanvas.fontHeight()) /2, 0);
				}

			}
			if (confirming)
				paintDialog(g);
			break;
		case 1:	
			paintSlots(g);
			if (confirming)
				paintDialog(g);
			break;
		case 2:
			paintSlots(g);
			if (confirming)
				paintDialog(g);
			break;
		}
		
		GameCanvas.hudSprite.setPosition(0, 0);
		// Skipped while confirming because paintDialog already draws its own pair of corner
		// images.
		if (!confirming) {
			g.drawImage(GameCanvas.backgroundImage, 0, 320 - GameCanvas.backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawImage(GameCanvas.ornamentImage, 240 - GameCanvas.ornamentImage.getWidth(), 320 - GameCanvas.ornamentImage.getHeight(),  Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void handleKey(int key) {
		switch (mode) {
		case 0:
			switch (key) {
			
			// -1 decrements and -2 increments option, wrapping within 1 to 4; both are ignored
			// while a dialog is open.
			case -1:
				if (!confirming) {
					option--;
					if (option < 1) {
						option = 4;
						break;
					}
				}
				break;
			case -2:
				if (!confirming) {
					option++;
					if (option > 4) {
						option = 1;
						break;
					}
				}				
				break;
				
			// -5 and -6 both act as select.
			case -5:
			case -6:
				switch (option) {
				case 1: 
					loadSlots();
					loadSlotLevels();
					mode = 1;
					break;
				case 2:
					loadSlots();
					loadSlotLevels();
					mode = 2;
					break;
				case 3:
					// Toggles volume between 0 and 3, starting or stopping the music to match;
					// paint swaps the label from the volume value.
					if ( GameCanvas.volume == 0 ) {
						GameCanvas.volume = 3;
						GameCanvas.playMusic();
						break;
					}else {
						GameCanvas.volume = 0;
						GameCanvas.stopMusic();
						break;
					}
				case 4:
					// A first select only opens the dialog. Because cursor keys are ignored while
					// it is open, the next select is still on option 4 and switches
					// GameCanvas.state to 20 and starts loading.
					if (confirming) {
						 GameCanvas.state	= 20;
						 GameCanvas.beginLoading();
						 GameCanvas.progress=0;			
					} else {
						dialogText = "确定回主菜单";
						confirming = true;						
					}
					break;
				}
				break;
			// Back closes an open dialog first; only a second back flags the exit.
			case -7:
				if (confirming)
					confirming = false;
				else				
					exitRequested = true;
				break;
			}
			break;		
		case 1:	
			switch (key) {
			
			case -1:
				if (!confirming) {
					slot--;
					if (slot < 0) {
						slot = 2;
						break;
					}
				}
				break;
			case -2:
				if (!confirming) {
					slot++;
					if (slot > 2) {
						slot = 0;
						break;
					}
				}				
				break;				
			case -5:
			case -6:
				// An occupied slot needs a confirming second press before it is overwritten, while
				// an empty slot is written at once. Either way the slot data is reloaded so the
				// list shows the new save.
				if (slotStats != null) {
					if (slotStats[slot] != null) {
						if (confirming) {
							GameCanvas.writeSaveData(slot);
							loadSlots();
							loadSlotLevels();
							confirming = false;				
							GameCanvas.showMessage("存档完毕");
						} else {
							dialogText = "确定覆盖存档";						
							confirming = true;						
						}
					} else {
						GameCanvas.writeSaveData(slot);
						loadSlots();
						loadSlotLevels();
						GameCanvas.showMessage("存档完毕");
					}
				}
				break;
			case -7:
				if (confirming)
					confirming = false;
				else {
					// Clearing the rows means the next visit to a slot list always shows fresh
					// data from loadSlots.
					for (int i = 0; i < 3; i++)
						slotStats[i] = null;
					mode = 0;					
				}
				break;
			// Left and right keys do nothing in the slot lists.
			case -4:
			case -3:
				
				break;
			}
			break;
		case 2:
			switch (key) {
			
			case -1:
				if (!confirming) {
					slot--;
					if (slot < 0) {
						slot = 2;
						break;
					}
				}
				break;
			case -2:
				if (!confirming) {
					slot++;
					if (slot > 2) {
						slot = 0;
						break;
					}
				}				
				break;	
			case -5:
			case -6:
				if (slotStats != null) {
					if (slotStats[slot] != null) {
						// On the confirmed press, loading starts with GameCanvas.state set to 19.
						// An empty slot only shows a message and never opens the dialog.
						if (confirming) {
							GameCanvas.beginLoading();            
								GameCanvas.progress=0;      
								GameCanvas.state=19;
							confirming=false;
						} else {
							dialogText = "确定读取存档";						
							confirming = true;							
						}
					} else
						GameCanvas.showMessage("无存档读取");
				}
				break;
			case -7:
				if (confirming)
					confirming = false;
				else {
					for (int i = 0; i < 3; i++)
						slotStats[i] = null;
					mode = 0;
				}
				break;
			case -4:
			case -3:
				
				break;
			}
			break;
		}
	}

	/**
	 * Draws animation 5 with the frame equal to slot, which highlights the cursor. Sprite elements
	 * 1 to 3 are the boxes for slots 0 to 2.
	 */
	private void paintSlots(Graphics g) {
	    GameCanvas.hudSprite.setAnimation(5, true);
	    GameCanvas.hudSprite.setPosition((240 - GameCanvas.hudSprite.getWidth(0)) / 2, (320 - GameCanvas.hudSprite.getHeight(0)) / 2);
	    
	    GameCanvas.hudSprite.setFrame(slot);
	    GameCanvas.hudSprite.draw(g);
		
	    if (slotStats != null) {
	        
	        for (int i = 0; i < 3; i++) {
	            if (slotStats[i] != null) { 
	                
	                GameCanvas.drawOutlinedText(g, ("Lv" + slotLevels[i]), GameCanvas.hudSprite.getX(i + 1), GameCanvas.hudSprite.getY(i + 1), 0xffcc42, 0, 0);
	                
	                String statsText = slotStats[i][1] + "/" + slotStats[i][2]; 
	                // Right-aligns the stats by subtracting the text width from the box's right
	                // edge.
	                GameCanvas.drawOutlinedText(g, statsText, GameCanvas.hudSprite.getX(i + 1) + GameCanvas.hudSprite.getWidth(i + 1) - Fonts.font.stringWidth(statsText), GameCanvas.hudSprite.getY(i + 1), 0xffcc42, 0, 0);
	            } else {
	                GameCanvas.drawOutlinedText(g, "无", GameCanvas.hudSprite.getX(i + 1)+(GameCanvas.hudSprite.getWidth(i+1)-Fonts.font.stringWidth("无")) /2, GameCanvas.hudSprite.getY(i + 1), 0xffcc42, 0, 0);
	            }
	        }
	    }
	}

	/**
	 * Covers the whole 240 by 320 screen with a flat colour, centres dialogText, then draws the
	 * two corner images at the bottom.
	 */
	private void paintDialog(Graphics g) {
		
	    g.setColor(0xe2d8bb);
	    g.fillRect(0, 0, 240, 320);
	    
			
			GameCanvas.drawOutlinedText(g, dialogText, (240 - Fonts.font.stringWidth(dialogText)) / 2, (320 - GameCanvas.fontHeight()) / 2, 0xffffff, 0, 0);
		
		g.drawImage(GameCanvas.backgroundImage, 0, 320 - GameCanvas.backgroundImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		g.drawImage(GameCanvas.backgroundImage2, 240 - GameCanvas.backgroundImage2.getWidth(), 320 - GameCanvas.backgroundImage2.getHeight(),  Graphics.TOP | Graphics.LEFT);
		
	}
	
	/**
	 * Called on entering a slot list and after each save, so the rows match what GameCanvas
	 * reports for slots 0 to 2.
	 */
	private void loadSlots() {
		for (int i = 0; i < 3; i++)
			slotStats[i] = GameCanvas.readSaveStats(i);
	}
	private void loadSlotLevels() {
		for (int i = 0; i < 3; i++)
			slotLevels[i] = GameCanvas.readSaveLevel(i);
	}
}
