/*
 * Runs the title menu on a 240 by 320 screen, and the state field picks the screen: 0 is the main
 * menu, showing one label at a time for items 1 to 7; 2 is the three save slots; 5 is help and 6
 * is about. keyPressed moves between screens, loading help text or save data first, and hands off
 * to GameCanvas states 17 and 18 to start or resume play. paint draws the current screen plus any
 * dialog, update drifts two sprites up the main menu, and release frees the images and animators
 * after the last of those calls.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu
{
    /**
     * Only 0, 2, 5 and 6 are drawn or handled; any other value paints no screen and ignores keys.
     */
    private int state;
    /**
     * 1-based: item n shows menuLabels[n - 1], and menuLabels[7] replaces item 4's label while
     * volume is 0.
     */
    private int selectedItem;
    private String[] menuLabels;
    private Sprite spriteSheet;
    private Image startBackground;
    private Image helpBackground;
    private Image scrollArrow;
    /**
     * One stats row per slot from readSaveStats; a null row marks an empty slot, and elements 1
     * and 2 are drawn as a pair such as 40/120.
     */
    private int[][] saveSlots;
    private int[] saveLevels;
    /**
     * Wraps within 0 to 2 and doubles as the frame of hudSprite animation 5, which highlights the
     * chosen slot.
     */
    public int selectedSlot;
    /**
     * First step of the dialog flow; on the main menu it freezes item changes, and on the slot
     * screen it freezes slot changes.
     */
    private boolean showDialog;
    private String dialogText;
    private String helpSource;
    private Vector helpLines;
    private int textX;
    private int textY;
    private int textWidth;
    private int textHeight;
    private int charsPerLine;
    /**
     * Rows shown at once, clamped to totalLines when the text is short, so scrollOffset stays
     * within 0 to totalLines minus visibleLines.
     */
    private int visibleLines;
    private int totalLines;
    private int scrollOffset;
    /**
     * Both animators share spriteSheet; in update, animation 2 moves a sprite left and animation 3
     * moves it right.
     */
    private SpriteAnimator leftAnimator;
    private SpriteAnimator rightAnimator;
    private int leftX;
    private int rightX;
    private int leftY;
    private int rightY;
    private boolean leftFlip;
    private boolean rightFlip;
    private Random random;
    private Image exitImage;
    /**
     * Set by a second confirm on the exit item; it turns the dialog into a full-screen exit view.
     */
    private boolean confirmExit;
    
    public GameMenu() {
        this.menuLabels = new String[] { "\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u5173\u95ed\u58f0\u97f3", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f", "\u5f00\u542f\u58f0\u97f3" };
        
        this.helpLines = new Vector();
        this.spriteSheet = new Sprite(GameCanvas.loadSprite("/sprite/" + GameCanvas.toHex(0x10000003) + ".sprite"), GameCanvas.loadImage("/png/" + GameCanvas.toHex(0x10000002) + ".png"));
        this.leftX = 0;
        this.rightX = 0;
        // Sprites start at the bottom edge and rise 2 pixels per update.
        this.leftY = 320;
        this.rightY = 320;
        this.random = new Random();
        this.leftAnimator = new SpriteAnimator(this.spriteSheet);
        this.rightAnimator = new SpriteAnimator(this.spriteSheet);
        this.leftAnimator.play(2);
        this.rightAnimator.play(3);
        this.leftAnimator.repeatCount = -1;
        this.rightAnimator.repeatCount = -1;
        // The remainder keeps the sign of nextInt, so abs gives 0 to 119: -250 % 120 is -10,
        // giving x 10. The right sprite is shifted into 120 to 239.
        this.leftX = Math.abs(this.random.nextInt() % 120);
        this.rightX = Math.abs(this.random.nextInt() % 120) + 120;
        this.startBackground = GameCanvas.loadImage("/png/" + GameCanvas.toHex(0x14000004) + ".png");
        this.helpBackground = GameCanvas.loadImage("/png/" + GameCanvas.toHex(0x14000002) + ".png");
        this.scrollArrow = GameCanvas.loadImage("/png/" + GameCanvas.toHex(0x14000003) + ".png");
        this.exitImage = GameCanvas.loadImage("/last.png");
        this.saveSlots = new int[3][5];
        this.saveLevels = new int[3];
        this.selectedItem = 1;
        GameCanvas.musicId = 0x0E000000;
        GameCanvas.playMusic();
    }
    
    /**
     * Afterwards the animators and random are null, so paint or update in state 0 would throw;
     * call it once, when the menu is dropped.
     */
    public final void release() {
        GameCanvas.releaseSprite(this.spriteSheet, true);
        GameCanvas.releaseImage(this.startBackground, true);
        GameCanvas.releaseImage(this.helpBackground, true);
        GameCanvas.releaseImage(this.scrollArrow, true);
        GameCanvas.releaseImage(this.exitImage, true);
        this.menuLabels = null;
        this.helpLines = null;
        this.helpSource = null;
        this.dialogText = null;
        this.random = null;
        this.leftAnimator.detach();
        this.leftAnimator = null;
        this.rightAnimator.detach();
        this.rightAnimator = null;
    }
    
    /**
     * For the main menu, draws the background, spriteSheet animation 0 as a title at y 89, both
     * drifting sprites and then animation 1, whose element 0 frames the centred label. Each
     * animator is stepped once per paint, while update only changes position and direction.
     */
    public final void paint(final Graphics g) {
        switch (this.state) {
            case 0: {
                g.setColor(0xE2D8BB);
                g.fillRect(0, 0, 240, 320);
                this.spriteSheet.setAnimation(0, true);
                this.spriteSheet.setPosition((240 - this.spriteSheet.getWidth()) / 2, 89);
                this.spriteSheet.draw(g);
                this.leftAnimator.setPosition(this.leftX, this.leftY);
                this.rightAnimator.setPosition(this.rightX, this.rightY);
                this.leftAnimator.render(g);
                this.leftAnimator.update();
                this.rightAnimator.render(g);
                this.rightAnimator.update();
                this.spriteSheet.setAnimation(1, true);
                this.spriteSheet.setPosition((240 - this.spriteSheet.getWidth()) / 2, 320);
                this.spriteSheet.draw(g);
                // Item 4 with sound off shows menuLabels[7] instead and skips the normal label;
                // item 3 is drawn in red, the others in white.
                if (this.selectedItem == 4 && GameCanvas.volume == 0) {
                    GameCanvas.drawOutlinedText(g, this.menuLabels[7], this.spriteSheet.getX(0) + (this.spriteSheet.getWidth(0) - Fonts.font.stringWidth(this.menuLabels[6])) / 2, this.spriteSheet.getY(0) + (this.spriteSheet.getHeight(0) - GameCanvas.fontHeight()) / 2, 0xFFFFFF, 0, 0);
                    break;
                }
                GameCanvas.drawOutlinedText(g, this.menuLabels[this.selectedItem - 1], this.spriteSheet.getX(0) + (this.spriteSheet.getWidth(0) - Fonts.font.stringWidth(this.menuLabels[this.selectedItem - 1])) / 2, this.spriteSheet.getY(0) + (this.spriteSheet.getHeight(0) - GameCanvas.fontHeight()) / 2, (this.selectedItem == 3) ? 0xFF0000 : 0xFFFFFF, 0, 0);
                break;
            }
            case 5: {
                this.paintHelp(g, true);
                break;
            }
            case 6: {
                this.paintHelp(g, false);
                break;
            }
            case 2: {
                this.paintSaveSlots(g);
                break;
            }
        }
        // The dialog is drawn over whichever screen was painted.
        if (this.showDialog) {
            this.paintDialog(g);
        }
        // hudSprite is shared, and paintSaveSlots moves it, so its position goes back to 0,0 after
        // every paint.
        GameCanvas.hudSprite.setPosition(0, 0);
    }
    
    /**
     * hudSprite animation 5 is centred on screen, and its element i + 1 is the box for slot i. A
     * filled slot shows the level at the left and the two stats right-aligned; an empty one shows
     * a single centred character.
     */
    private void paintSaveSlots(final Graphics g) {
        g.setColor(0xE2D8BB);
        g.fillRect(0, 0, 240, 320);
        GameCanvas.hudSprite.setAnimation(5, true);
        GameCanvas.hudSprite.setPosition((240 - GameCanvas.hudSprite.getWidth(0)) / 2, (320 - GameCanvas.hudSprite.getHeight(0)) / 2);
        GameCanvas.hudSprite.setFrame(this.selectedSlot);
        GameCanvas.hudSprite.draw(g);
        g.setColor(0xFFCC42);
        if (this.saveSlots != null) {
            for (int i = 0; i < 3; ++i) {
                if (this.saveSlots[i] != null) {
                    GameCanvas.drawOutlinedText(g, "Lv" + this.saveLevels[i], GameCanvas.hudSprite.getX(i + 1), GameCanvas.hudSprite.getY(i + 1), 0xFFCC42, 0, 0);
                    final String s = Integer.toString(this.saveSlots[i][1]) + "/" + this.saveSlots[i][2];
                    GameCanvas.drawOutlinedText(g, s, GameCanvas.hudSprite.getX(i + 1) + GameCanvas.hudSprite.getWidth(i + 1) - Fonts.font.stringWidth(s), GameCanvas.hudSprite.getY(i + 1), 0xFFCC42, 0, 0);
                }
                else {
                    GameCanvas.drawOutlinedText(g, "\u65e0", GameCanvas.hudSprite.getX(i + 1) + (GameCanvas.hudSprite.getWidth(i + 1) - Fonts.font.stringWidth("\u65e0")) / 2, GameCanvas.hudSprite.getY(i + 1), 0xFFCC42, 0, 0);
                }
            }
        }
        // The bottom corner images are only drawn when no dialog covers the screen.
        if (this.showDialog) {
            this.paintDialog(g);
        }
        else {
            g.drawImage(GameCanvas.backgroundImage, 0, 320 - GameCanvas.backgroundImage.getHeight(), 0);
            g.drawImage(GameCanvas.ornamentImage, 240 - GameCanvas.ornamentImage.getWidth(), 320 - GameCanvas.ornamentImage.getHeight(), 0);
        }
    }
    
    /**
     * help picks only the title; the lines come from helpLines, starting at scrollOffset, one font
     * height apart from textY. It reads scrollOffset + visibleLines elements, which loadHelpText
     * keeps within the list by clamping visibleLines.
     */
    private void paintHelp(final Graphics g, final boolean help) {
        MessageBox.drawFrame(g, GameCanvas.frameImage, 0, 0, 240, 320, 240, 320);
        if (help) {
        	String title="\u6e38\u620f\u5e2e\u52a9";
            GameCanvas.drawOutlinedText(g, title, (240 - Fonts.font.stringWidth(title)) / 2, 5, 0xFFCC42, 0, 0);
        }
        else {
        	String title="\u6e38\u620f\u5173\u4e8e";
            GameCanvas.drawOutlinedText(g, title, (240 - Fonts.font.stringWidth(title)) / 2, 5, 0xFFCC42, 0, 0);
        }
        int first = this.scrollOffset;
        for (int n=first;n<visibleLines + first;n++) {
            g.drawString((String)this.helpLines.elementAt(n), this.textX, this.textY + (n - first) * GameCanvas.fontHeight(), 0);
        }
        // upper half of the arrow image: more text above
        if (first > 0) {
            // The clip keeps only the top half of the image, placed just below the title.
            g.setClip((240 - this.scrollArrow.getWidth()) / 2, 5 + Fonts.font.getHeight(), this.scrollArrow.getWidth(), this.scrollArrow.getHeight() / 2);
            g.drawImage(this.scrollArrow, (240 - this.scrollArrow.getWidth()) / 2, 5 + Fonts.font.getHeight(), 0);
        }
        // lower half of the arrow image: more text below
        if (first != totalLines - visibleLines) {
            // The image's bottom edge meets the screen's, and the clip keeps its lower half. When
            // all the text fits, first and totalLines - visibleLines are both 0, so no arrow
            // shows.
            g.setClip((240 - this.scrollArrow.getWidth()) / 2, 320 - this.scrollArrow.getHeight() / 2, this.scrollArrow.getWidth(), this.scrollArrow.getHeight() / 2);
            g.drawImage(this.scrollArrow, (240 - this.scrollArrow.getWidth()) / 2, 320 - this.scrollArrow.getHeight(), 0);
        }
        // Restores the full clip so later drawing, including the ornament below, is not cut to the
        // arrow.
        g.setClip(0, 0, 240, 320);
        g.drawImage(GameCanvas.ornamentImage, 240 - GameCanvas.ornamentImage.getWidth(), 320 - GameCanvas.ornamentImage.getHeight(), 0);
    }
    
    /**
     * With confirmExit set, the screen goes black with the exit image and two labels in the bottom
     * corners; otherwise dialogText is centred in a framed box.
     */
    private void paintDialog(final Graphics g) {
        if (this.confirmExit) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.drawImage(this.exitImage, (240 - this.exitImage.getWidth()) / 2, (320 - this.exitImage.getHeight()) / 2, 0);
            g.setColor(0xFFFFFF);
            g.drawString("\u786e\u8ba4", 4, 320 - GameCanvas.fontHeight() - 3, 0);
            g.drawString("\u9000\u51fa", 240 - Fonts.font.stringWidth("\u9000\u51fa") - 4, 320 - GameCanvas.fontHeight() - 3, 0);
        }
        else {
            MessageBox.drawFrame(g, GameCanvas.frameImage, 0, 0, 240, 320, 240, 320);
            MessageBox.drawFrame(g, this.startBackground, 10, 10, 220, 300, 240, 320);
            GameCanvas.drawOutlinedText(g, this.dialogText, (240 - Fonts.font.stringWidth(this.dialogText)) / 2, (320 - GameCanvas.fontHeight()) / 2, 0xFFFFFF, 0, 0);
            g.drawImage(GameCanvas.backgroundImage, 0, 320 - GameCanvas.backgroundImage.getHeight(), 0);
            g.drawImage(GameCanvas.backgroundImage2, 240 - GameCanvas.backgroundImage2.getWidth(), 320 - GameCanvas.backgroundImage2.getHeight(), 0);
        }
    }
    
    /**
     * Only the main menu animates. Each frame, each sprite has about a one in six chance (abs of
     * nextInt % 6 equal to 4) to turn. A turning frame swaps animations 2 and 3 without moving
     * sideways; other frames move 2 pixels in the current direction.
     */
    public final void update() {
        if (this.state == 0) {
            // randomly turn the two drifting sprites around
            if (Math.abs(this.random.nextInt() % 6) == 4) {
                this.leftFlip = true;
            }
            if (Math.abs(this.random.nextInt() % 6) == 4) {
                this.rightFlip = true;
            }
            // Both rise 2 pixels every frame, so from y 320 a sprite passes 0 after 161 updates
            // and is respawned below.
            this.leftY -= 2;
            this.rightY -= 2;
            if (this.leftFlip) {
                if (this.leftAnimator.animIndex == 2) {
                    this.leftAnimator.play(3);
                }
                else {
                    this.leftAnimator.play(2);
                }
                this.leftFlip = false;
            }
            else if (this.leftAnimator.animIndex == 2) {
                this.leftX -= 2;
            }
            else {
                this.leftX += 2;
            }
            if (this.rightFlip) {
                if (this.rightAnimator.animIndex == 2) {
                    this.rightAnimator.play(3);
                }
                else {
                    this.rightAnimator.play(2);
                }
                this.rightFlip = false;
            }
            else if (this.rightAnimator.animIndex == 2) {
                this.rightX -= 2;
            }
            else {
                this.rightX += 2;
            }
            // Respawns at a new random x in the same half and a y of 320 to 329, just below the
            // screen.
            if (this.leftY < 0) {
                this.leftX = Math.abs(this.random.nextInt() % 120);
                this.leftY = 320 + Math.abs(this.random.nextInt() % 10);
            }
            if (this.rightY < 0) {
                this.rightX = Math.abs(this.random.nextInt() % 120) + 120;
                this.rightY = 320 + Math.abs(this.random.nextInt() % 10);
            }
        }
    }
    
    /**
     * Keys are handled per screen: -1 and -2 scroll or move between slots, -3 and -4 change the
     * menu item, -5 and -6 confirm, and -7 goes back or cancels.
     */
    public final void keyPressed(final int keyCode) {
        switch (this.state) {
            case 0: {
                switch (keyCode) {
                    case -6:
                    case -5: {
                        switch (this.selectedItem) {
                            // Help and about text is loaded before the state changes, so the first
                            // paint already has its lines.
                            case 5: {
                                this.loadHelpText(true);
                                this.state = 5;
                                return;
                            }
                            case 6: {
                                this.loadHelpText(false);
                                this.state = 6;
                                return;
                            }
                            // Stats and levels for all three slots are read fresh each time the
                            // slot screen opens.
                            case 2: {
                                this.loadSaveInfo();
                                this.loadLevels();
                                this.state = 2;
                                return;
                            }
                            // Exit takes three confirms. The first shows a question, and the
                            // second sets confirmExit for the full-screen view. The third sends a
                            // platform request and then exits, also when the request throws
                            // ConnectionNotFoundException.
                            case 7: {
                                if (this.confirmExit) {
                                    try {
                                        GameCanvas.midlet.platformRequest("http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel");
                                    }
                                    catch (final ConnectionNotFoundException ex) {
                                        ex.printStackTrace();
                                    }
                                    GameCanvas.midlet.exitApp();
                                    return;
                                }
                                if (this.showDialog) {
                                    this.confirmExit = true;
                                    return;
                                }
                                this.dialogText = "\u786e\u5b9a\u79bb\u5f00\u6e38\u620f";
                                this.showDialog = true;
                                return;
                            }
                            // Item 1 hands control to GameCanvas state 17 with progress reset before
                            // loading starts.
                            case 1: {
                                GameCanvas.state = 17;
                                GameCanvas.progress = 0;
                                GameCanvas.beginLoading();
                                return;
                            }
                            // Toggles sound: 0 becomes 3 with music started, and any other volume
                            // becomes 0 with music stopped; paint swaps item 4's label to match.
                            case 4: {
                                if (GameCanvas.volume == 0) {
                                    GameCanvas.volume = 3;
                                    GameCanvas.playMusic();
                                    return;
                                }
                                GameCanvas.volume = 0;
                                GameCanvas.stopMusic();
                                
                                return;
                            }
                            // Sends a platform request and exits the app, also when the request
                            // throws ConnectionNotFoundException.
                            case 3: {
                            	
								try
								{
								
	  				  				GameCanvas.midlet.platformRequest( "http://go.portal.example/gcomm1/portal/spchannel.do?url=http://games.portal.example/wap/s.do?j=3channel" );
								}
								catch ( ConnectionNotFoundException e )
								{
									e.printStackTrace();
								}
								 GameCanvas.midlet.exitApp(); 
                                 break;
                            }
                            default:
                                return;
                        }
                        break;
                        
                    }
                    case -4: {
                        // Selection wraps 7 to 1 here, and 1 to 7 below. It stays put while the
                        // exit dialog is open.
                        if (this.showDialog) {
                            return;
                        }
                        ++this.selectedItem;
                        if (this.selectedItem > 7) {
                            this.selectedItem = 1;
                            return;
                        }
                        break;
                    }
                    case -3: {
                        if (this.showDialog) {
                            return;
                        }
                        --this.selectedItem;
                        if (this.selectedItem < 1) {
                            this.selectedItem = 7;
                            return;
                        }
                        break;
                    }
                    // Only item 7 reacts: from the full-screen exit view it exits at once,
                    // otherwise it closes the question.
                    case -7: {
                        if (this.selectedItem == 7) {
                            if (this.confirmExit) {
                                GameCanvas.midlet.exitApp();
                                return;
                            }
                            if (this.showDialog) {
                                this.showDialog = false;
                                return;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                }
                break;
            }
            case 5:
            case 6: {
                switch (keyCode) {
                    // Scrolls down one line, capped at totalLines - visibleLines: with 30 lines
                    // and 12 visible, the offset stops at 18. When everything fits, the offset is
                    // pinned at 0.
                    case -2: {
                        if (this.visibleLines >= this.totalLines) {
                            this.scrollOffset = 0;
                            return;
                        }
                        ++this.scrollOffset;
                        if (this.scrollOffset > this.totalLines - this.visibleLines) {
                            this.scrollOffset = this.totalLines - this.visibleLines;
                            return;
                        }
                        break;
                    }
                    // Scrolls up one line, stopping at 0.
                    case -1: {
                        if (this.visibleLines >= this.totalLines) {
                            this.scrollOffset = 0;
                            return;
                        }
                        --this.scrollOffset;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                            return;
                        }
                        break;
                    }
                    // Going back resets the offset so the next help or about screen starts at the
                    // top.
                    case -7: {
                        this.scrollOffset = 0;
                        this.state = 0;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (keyCode) {
                    // Slots wrap from 0 to 2 and back, and stay put while the load question is
                    // shown.
                    case -1: {
                        if (!this.showDialog) {
                            --this.selectedSlot;
                            if (this.selectedSlot < 0) {
                                this.selectedSlot = 2;
                                return;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case -2: {
                        if (!this.showDialog) {
                            ++this.selectedSlot;
                            if (this.selectedSlot > 2) {
                                this.selectedSlot = 0;
                                return;
                            }
                            break;
                        }
                        else {
                            break;
                        }
                    }
                    case -5:
                    case -6: {
                        if (this.saveSlots != null) {
                            // Confirming a filled slot first asks, then on the second press stops
                            // the music and enters GameCanvas state 18. An empty slot only shows a
                            // message.
                            if (this.saveSlots[this.selectedSlot] != null) {
                                if (!this.showDialog) {
                                    this.dialogText = "\u786e\u5b9a\u8bfb\u53d6\u5b58\u6863";
                                    this.showDialog = true;
                                    return;
                                }
                                GameCanvas.stopMusic();
                                GameCanvas.state = 18;
                                GameCanvas.progress = 0;
                                GameCanvas.beginLoading();
                                this.showDialog = false;
                                return;
                            }
                            else {
                                GameCanvas.showMessage("\u65e0\u5b58\u6863\u8bfb\u53d6");
                                return;
                            }
                        }
                        break;
                    }
                    // Back first closes an open question, and only then returns to the main menu.
                    case -7: {
                        if (this.showDialog) {
                            this.showDialog = false;
                            return;
                        }
                        this.state = 0;
                        return;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Every '|' in helpSource ends a paragraph and so forces a new line. Each paragraph is wrapped
     * to textWidth with Fonts.font, and totalLines counts the wrapped lines. textWidth must be set
     * first, which loadHelpText does.
     */
    private void parseHelpLines() {
        this.helpLines.removeAllElements();
        String[] paragraphs = GameCanvas.splitString(this.helpSource, '|');
        for (int i = 0; i < paragraphs.length; ++i) {
            final String[] wrapped = GameCanvas.wrapTextByFont(Fonts.font, paragraphs[i], this.textWidth);
            for (int j = 0; j < wrapped.length; ++j) {
                this.helpLines.addElement(wrapped[j]);
            }
        }
        this.totalLines = this.helpLines.size();
    }
    
    /**
     * The text area starts at 24,34 and is 188 by 240 pixels. visibleLines is first the number of
     * rows that fit, for example 240 / 16 = 15 with a 16-pixel font. It is then lowered to
     * totalLines when the text is shorter, such as 10 lines.
     */
    private void loadHelpText(final boolean help) {
        this.helpSource = null;
        if (help) {
            this.helpSource = GameCanvas.decodeUtf16Skip(GameCanvas.readResource("/help.date"));
        }
        else {
            this.helpSource = GameCanvas.decodeUtf16Skip(GameCanvas.readResource("/about.date"));
        }
        this.textX = 24;
        this.textY = 34;
        this.textWidth = 188;
        this.textHeight = 240;
        this.charsPerLine = this.textWidth / Fonts.font.charWidth('\u957f');
        this.visibleLines = this.textHeight / GameCanvas.fontHeight();
        this.parseHelpLines();
        if (this.totalLines > this.visibleLines) {
            this.visibleLines = this.textHeight / GameCanvas.fontHeight();
            return;
        }
        this.visibleLines = this.totalLines;
    }
    
    /**
     * Each row comes from readSaveStats; paintSaveSlots and the confirm key treat a null row as an
     * empty slot.
     */
    private void loadSaveInfo() {
        for (int i = 0; i < 3; ++i) {
            this.saveSlots[i] = GameCanvas.readSaveStats(i);
        }
    }
    
    /**
     * Each filled slot shows its level as Lv followed by the number.
     */
    private void loadLevels() {
        for (int i = 0; i < 3; ++i) {
            this.saveLevels[i] = GameCanvas.readSaveLevel(i);
        }
    }
}
