/*
 * Lists the lead party member's shown skills in a framed HUD panel, three rows at a time, each
 * with grade, title and cost. A scroll bar and the selected skill's description, scrolling in a
 * TextBlock, sit alongside. layout loads the entries and builds the text block once; onKey moves
 * selectedIndex and firstVisible and swaps the description; paint draws rows, bar and description
 * each frame. exitRequested is only set here, for the owner to read.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResultPanel{

    /**
     * Thumb image drawn along the track in hudSprite slot 4.
     */
    private Image scrollBar;
    /**
     * Set by key -7; never cleared here.
     */
    public boolean exitRequested;
    public TextBlock textBlock;
    private int panelX;
    private int panelY;
    public ChapterInfo[] entries;
    public int selectedIndex;
    /**
     * Number of entries; visibleCount is 3 whenever there are skills.
     */
    private int entryCount;
    private int visibleCount;
    /**
     * Index of the entry in the top row; it stays 0 with three or fewer entries, because the
     * selection cannot pass row 2 then.
     */
    public int firstVisible;
    private int panelWidth;
    private int panelHeight;
    /**
     * Thumb height, subtracted from the track so the thumb stops at the track's bottom.
     */
    private int scrollRange = 7;

    public ResultPanel()
    {
        layout();
    }

    public final void layout()
    {
        // layout may run more than once and reloads the image and entries each time, but the text
        // block and panel rectangle are built only the first time.
        scrollBar = GameCanvas.loadImage("/png/" + GameCanvas.toHex(0x14000001) + ".png");
        loadEntries();
        if(textBlock == null)
        {
            GameCanvas.hudSprite.setAnimation(2, true);
            GameCanvas.hudSprite.setPosition((240 - GameCanvas.hudSprite.getWidth(0)) / 2, (320 - GameCanvas.hudSprite.getHeight(0)) / 2);
            // The description area is hudSprite slot 5 inset 5 pixels per side: a slot at 20,100
            // sized 200 by 80 gives an area at 25,105 sized 190 by 70.
            panelX = GameCanvas.hudSprite.getX(5) + 5;
            panelY = GameCanvas.hudSprite.getY(5) + 5;
            panelWidth = GameCanvas.hudSprite.getWidth(5) - 10;
            panelHeight = GameCanvas.hudSprite.getHeight(5) - 10;        
            if(entries != null){
            	textBlock = new TextBlock(entries[0].description, 0xffcc42, panelX, panelY, panelWidth, panelHeight);
            }else{
            	textBlock = new TextBlock("", 0xffcc42, panelX, panelY, panelWidth, panelHeight);
            }
        }
    }

    public void release()
    {
    	GameCanvas.releaseImage(scrollBar, true);
    	textBlock = null;
        entries = null;
    }

    public void update(){        
    }

    public void paint(Graphics graphics)
    {
        // hudSprite is a static of GameCanvas, so paint sets animation 2 and centres it on the 240
        // by 320 screen every frame, then moves it back to 0,0 at the end.
        GameCanvas.hudSprite.setAnimation(2, true);
        GameCanvas.hudSprite.setPosition((240 - GameCanvas.hudSprite.getWidth(0)) / 2, (320 - GameCanvas.hudSprite.getHeight(0)) / 2);        
        GameCanvas.hudSprite.draw(graphics);      
        MessageBox.drawFrame(graphics, GameCanvas.frameImage, GameCanvas.hudSprite.getX(5), GameCanvas.hudSprite.getY(5), GameCanvas.hudSprite.getWidth(5), GameCanvas.hudSprite.getHeight(5), 240, 320);

        if(entries != null)
        {
        	final int height = GameCanvas.fontHeight();
            // With more than three entries, hudSprite slots 1 to 3 show entries firstVisible to
            // firstVisible+2; the selected row splits grade, title and cost into separate colours.
            if(entryCount > 3)
            {
                for(int row = 0; row < 3; row++)
                {            
                    if(selectedIndex - firstVisible == row)
                    {
                        graphics.setColor(0xffff00);
                        graphics.drawString(entries[row + firstVisible].getGradeName() + "-", GameCanvas.hudSprite.getX(row+ 1), GameCanvas.hudSprite.getY(row+1)+(GameCanvas.hudSprite.getHeight(row+1)-height)/2, 0);
                        graphics.setColor(0xffff);
                        graphics.drawString(entries[row + firstVisible].title, GameCanvas.hudSprite.getX(row+1)+Fonts.font.stringWidth(entries[row + firstVisible].getGradeName() + "-"), GameCanvas.hudSprite.getY(row+1)+(GameCanvas.hudSprite.getHeight(row+1)-height)/2, 0);
                        graphics.setColor(0xffff00);
                        // The cost is right-aligned by subtracting its width from the slot's right
                        // edge.
                        graphics.drawString(entries[row + firstVisible].getMpCost() + "\u795E", GameCanvas.hudSprite.getX(row+1)+GameCanvas.hudSprite.getWidth(row+1)-Fonts.font.stringWidth(entries[row + firstVisible].getMpCost() + "\u795E"), GameCanvas.hudSprite.getY(row+1)+(GameCanvas.hudSprite.getHeight(row+1)-height)/2, 0);                    
                    } else
                    {
                        graphics.setColor(0xeeb65a);
                        graphics.drawString(entries[row + firstVisible].getGradeName() + "-" + entries[row + firstVisible].title, GameCanvas.hudSprite.getX(row+1), GameCanvas.hudSprite.getY(row+1)+(GameCanvas.hudSprite.getHeight(row+1)-GameCanvas.fontHeight())/2, 0);
                        graphics.drawString(entries[row + firstVisible].getMpCost() + "\u795E", GameCanvas.hudSprite.getX(row+1)+GameCanvas.hudSprite.getWidth(row+1)-Fonts.font.stringWidth(entries[row + firstVisible].getMpCost() + "\u795E"), GameCanvas.hudSprite.getY(row+1)+(GameCanvas.hudSprite.getHeight(row+1)-height)/2, 0);
                    }
                }

                // The thumb offset is (trackHeight - 7) * selectedIndex / (entryCount - 1): with a
                // 60-pixel track and five entries, index 2 gives 53*2/4 = 26 and index 4 gives 53,
                // the bottom. entryCount is above 3 here, so the divisor is never zero.
                graphics.drawImage(scrollBar, GameCanvas.hudSprite.getX(4), GameCanvas.hudSprite.getY(4)+(GameCanvas.hudSprite.getHeight(4)-scrollRange)*selectedIndex/(entryCount-1), 0);
            } else
            {
                // With three or fewer entries firstVisible is 0, so each row maps straight to its
                // entry and no bar is drawn.
                for(int row= 0; row < entryCount; row++)
                {
                    if(selectedIndex == row)
                    {
                        graphics.setColor(0xffff00);
                        graphics.drawString(entries[row + firstVisible].getGradeName() + "-", GameCanvas.hudSprite.getX(row+1), GameCanvas.hudSprite.getY(row+1)+(GameCanvas.hudSprite.getHeight(row+1)-height)/2, 0);
                        graphics.setColor(0xffff);
                        graphics.drawString(entries[row + firstVisible].title, GameCanvas.hudSprite.getX(row+1)+Fonts.font.stringWidth(entries[row + firstVisible].getGradeName() + "-"), GameCanvas.hudSprite.getY(row+1)+(GameCanvas.hudSprite.getHeight(row+1)-height)/2, 0);
                        graphics.setColor(0xffff00);
                        graphics.drawString(entries[row + firstVisible].getMpCost() + "\u795E", GameCanvas.hudSprite.getX(row+1)+GameCanvas.hudSprite.getWidth(row+1)-Fonts.font.stringWidth(entries[row + firstVisible].getMpCost() + "\u795E"), GameCanvas.hudSprite.getY(row+1)+(GameCanvas.hudSprite.getHeight(row+1)-height)/2, 0);                    
                    } else
                    {
                        graphics.setColor(0xeeb65a);
                        graphics.drawString(entries[row + firstVisible].getGradeName() + "-" + entries[row + firstVisible].title, GameCanvas.hudSprite.getX(row+1), GameCanvas.hudSprite.getY(row+1)+(GameCanvas.hudSprite.getHeight(row+1)-height)/2, 0);
                        graphics.drawString(entries[row + firstVisible].getMpCost() + "\u795E", GameCanvas.hudSprite.getX(row+1)+GameCanvas.hudSprite.getWidth(row+1)-Fonts.font.stringWidth(entries[row + firstVisible].getMpCost() + "\u795E"), GameCanvas.hudSprite.getY(row+1)+(GameCanvas.hudSprite.getHeight(row+1)-height)/2, 0);
                    }
                }

            }
            paintSelection(graphics, selectedIndex);
        }
        // Returns hudSprite to the origin after use.
        GameCanvas.hudSprite.setPosition(0, 0);
        graphics.drawImage(GameCanvas.ornamentImage, 240-GameCanvas.ornamentImage.getWidth(), 320-GameCanvas.ornamentImage.getHeight(), 0);
    }

    /**
     * Draws the description only for the selected index, and advances its scroll one step per
     * paint.
     */
    public final void paintSelection(Graphics graphics, int index)
    {
        if(entries == null || index >= entries.length ||selectedIndex != index ||entries[index] == null || textBlock == null){
            return;        
        }else{
        	textBlock.paintBlock(graphics);
        	textBlock.scrollStep();
        }
    }

    public void onKey(int keyCode)
    {
        switch(keyCode)
        {
        // The -5 and -6 keys do nothing here.
        case -6:
        case -5:
        	return;
        case -7:
        	exitRequested = true;
            break;

        // Down clamps selectedIndex to the last entry and scrolls the window once the selection
        // passes the third visible row: with five entries, moving from 2 to 3 sets firstVisible to
        // 1, and firstVisible never exceeds entryCount - 3.
        case -2:
        	selectedIndex ++;            
            if(selectedIndex >= entryCount-1){
            	selectedIndex = entryCount-1;            
            }
            if(selectedIndex - firstVisible > visibleCount-1)
            {
            	firstVisible++;
                if(firstVisible >= entryCount - visibleCount){
                	firstVisible = entryCount - visibleCount;
                }
            }            
            // Replaces the description text, which also restarts its scroll.
            if(entries != null){
            	textBlock.setLine(0, entries[selectedIndex].description, 0xffcc42);
            }
            break;

        // Up mirrors down: it clamps at 0 and pulls firstVisible back when the selection rises
        // above the top row.
        case -1:
        	selectedIndex --;            
            if(selectedIndex <= 0){
            	selectedIndex = 0;
            }
            if(selectedIndex - firstVisible < 0)
            {
            	firstVisible--;
                if(firstVisible <= 0){
                	firstVisible = 0;
                }
            }            
            if(entries != null) {
            	textBlock.setLine(0, entries[selectedIndex].description, 0xffcc42);
            }
            break;
        }
    }

    public final void loadEntries()
    {
        entries = null;
        // With no skills, entries stays null and paint draws no rows.
        if(GameCanvas.party[0].skillCount() > 0)
        {
            entries = new ChapterInfo[GameCanvas.party[0].skillCount()];
            for(int i = 0; i < GameCanvas.party[0].shownSkills.size(); i++)
            {
                entries[i] = (ChapterInfo)GameCanvas.party[0].shownSkills.elementAt(i);
                System.out.println(entries[i].title);
            }

            entryCount = GameCanvas.party[0].skillCount();
            visibleCount = 3;
            return;
        }
    }
}
