/*
 * Wraps text to a width and draws it clipped to a box. When the text is taller than the box, it
 * waits 16 steps, then scrolls up one pixel per scrollStep and loops back in from below. The owner
 * calls paintBlock and scrollStep each frame, and setLine to swap the text.
 */
import javax.microedition.lcdui.Graphics;

/**滚动文本块
 */
public final class TextBlock
{

    /**
     * There is room for two line groups, but lineCount starts at 1, so setLine accepts only index
     * 0.
     */
    public TextBlock(String text, int color, int x, int y, int width, int height)
    {
    	this.lines = new String[2][];
    	this.lineColors = new int[2];
    	this.delayCounter = 0;    	    	
    	this.lines[0] = GameCanvas.wrapText(text, width);
    	this.lineColors[0] = color;
    	this.lineCount = 1;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        // The height counts each wrapped line plus one gap between lines: four lines of 12 pixels
        // give 48 + 3 = 51.
        totalHeight = GameCanvas.fontHeight() * this.lines[0].length + lineGap * (this.lines[0].length - 1);
    }

    public final void setLine(int index, String text, int color)
    {
        if(index >= lineCount){
            return;            
        }
        // Restarts the delay and the scroll so the new text shows from the top.
        delayCounter = 0;
        lines[index] = GameCanvas.wrapText(text, width);
        lineColors[index] = color;
        totalHeight = 0;
        for(int i = 0; i < lineCount; i++){            
            // Adds a gap after every line and then removes the last one, matching the
            // constructor's sum.
            totalHeight += (GameCanvas.fontHeight() * lines[i].length + lineGap * lines[i].length);
        }
        totalHeight -= lineGap;
        scrollOffset = 0;
    }

    public final void scrollStep()
    {
        if(totalHeight <= height){
            return;
        }else{
            // The counter reaches 16 on the 16th call, and scrolling starts on that same call.
            if(delayCounter < 16){
            	delayCounter++;
            }
            if(delayCounter > 15){
            	scrollOffset++;
                if(scrollOffset >= totalHeight) {
                	// Past the end the text restarts just below the box: with height 70 the offset
                	// jumps to -70.
                	scrollOffset = -height;
                }
            }
        }
    }

    public final void paintBlock(Graphics g)
    {
        // The caller's clip is saved here and restored after drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, width, height);
        // row counts rows across all groups, so later groups continue below earlier ones.
        int row = 0;
        for(int i = 0; i < lineCount; i++)
        {
            g.setColor(lineColors[i]);
            for(int j = 0; j < lines[i].length; j++)
            {
                g.drawString(lines[i][j], x, (y - scrollOffset) + row * (GameCanvas.fontHeight() + lineGap), 0);
                row++;
            }

        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private String lines[][]; //行文本
    private int lineColors[]; //行颜色
    public int lineCount; //行数
    private int x;
    private int y;
    private int width;  //宽度
    private int height; //高度
    private int scrollOffset; //滚动偏移
    private int totalHeight;  //总高度
    private static int lineGap = 1; //行间距
    private int delayCounter;//延时计数
}
