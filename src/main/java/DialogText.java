/*
 * Shows a full-screen popup of vertical text: start splits the content on '|' into columns, each
 * drawn top to bottom, with the columns placed right to left from x. update advances a timer once
 * per call and, each time it reaches charSpeed, reveals one more character (mode 0) or one more
 * whole column (mode 1). When the last one is shown, finishState becomes 0. paint draws finished
 * columns in full and the current one up to charIndex, plus a "快进" or "跳过" hint. In handleKey, -7
 * first jumps to the end, and a second -7 after finishing clears active so isIdle returns true.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 弹窗对话：文字竖排，以'|'分隔的每段文本占一列，各列从右向左排列。
 * mode
 * 0 逐字显示
 * 1 逐列显示
 * */
public final class DialogText 
implements Fonts
{
    /** 背景颜色 */
    private static int bgColor=0xE6DEC5;
    /** 文字颜色 */
    private static int textColor=0x8B3C08;
    /** 动态显示模式，0-逐字显示；1-逐列显示 */
    private byte mode;
    /** 是否允许弹窗显示、输入 */
    private boolean active = false;
    /** 首列x坐标，后续各列依次向左排列 */
    private int x;
    /** 文字起始y坐标 */
    private int y;
    /** 对话文本数组 */
    private String[] lines;
    /** 打字机效果字符显示速度（计时器） */
    private int charSpeed;
    /** 单行显示间隔 */
    private static final int lineSpan = 6 + font.charWidth('一');
    /** 单个字符高度（增加2像素行距） */
    private static final int charHeight = GameCanvas.fontHeight() + 2;
    /** 对话是否结束（-1-显示中，提示“快进”；0-显示结束，按键跳出对话），全部文本显示完被认为正常结束 */
    private int finishState;
    /** 动态显示，当前指向字符 */
    private int charIndex = 0;
    /** 动态显示，当前指向文本*/
    private int lineIndex = 0;
    /** 动态用的计时器 */
    private int timer = -1;
    
    public DialogText(){
    	finishState=-1;
    }

    public final void paint(Graphics g){
        if(!active){
            return;
        }
        //背景
        g.setColor(bgColor);
        // The background covers the whole 240x320 area, so the dialog hides whatever was drawn
        // before it.
        g.fillRect(0,0,240,320);
        //常驻每一行
        for(int i=0; i < lineIndex; i++){
            // Column i sits lineSpan pixels left of column i-1; if a CJK character were 16 pixels
            // wide, lineSpan is 22 and column 2 starts at x-44.
            drawChars(lines[i].toCharArray(),charHeight,x - i*lineSpan,y,g);
        }
        //最后一行的
        char[] charAry = null;
        if(mode==1)charAry=lines[lineIndex].toCharArray();
        else if(mode==0){
        	// charIndex is the index of the last visible character, so the copy takes charIndex+1
        	// characters: at charIndex 0 exactly one character shows.
        	charAry = new char[charIndex+1];
            System.arraycopy(lines[lineIndex].toCharArray(), 0, charAry, 0, charAry.length);
        }
        drawChars(charAry, charHeight, x - lineIndex*lineSpan, y, g);
        // finishState stays -1 while text is still appearing and is 0 once everything is visible,
        // which picks the hint text.
        if(finishState==-1){
            GameCanvas.drawOutlinedText(g,"快进",240,320,0xFFFFFF,0,Graphics.BOTTOM|Graphics.RIGHT);
        }else{
            GameCanvas.drawOutlinedText(g,"跳过",240,320,0xFFFFFF,0,Graphics.BOTTOM|Graphics.RIGHT);
        }
    }
    
    /** param charHeight 单个字符高度 */
    private static void drawChars(char[] chars,int charHeight,int x,int y,Graphics g){
        // Each character is drawn on its own, stacked downward by charHeight, which is the font
        // height plus 2 pixels.
        g.setColor(textColor);
        for(int i=0; i < chars.length; i++)
            g.drawString(""+chars[i],x,y+i*charHeight,Graphics.TOP|Graphics.LEFT);
    }

    public final void update(){
    	// Once finished or inactive, the text stops changing until start is called again.
    	if(!active||finishState!=-1)
    		return;
        switch(mode){
            case 0:
                advanceChar(); break;
            case 1:
                advanceLine(); break;
            default:
        }
    }

    private void advanceChar(){
        // With charSpeed 2 and timer starting at -1, the first step happens on the 4th call (-1,
        // 0, 1, then 2), and every 3rd call after that.
        if(timer==charSpeed){
            //下个字符
            charIndex++;
            timer=0;
            //到最后一个字
            if(charIndex>=lines[lineIndex].length()){
                //下一行
                lineIndex++;
                //已经最后一行
                if(lineIndex>=lines.length){
                    // Stepping past the end is undone by moving both indices back to the last
                    // column's last character, so paint's copy stays in range and shows the whole
                    // text.
                    finishState=0;
                    lineIndex--;
                    charIndex--;
                }else{
                    charIndex=0;
                }
            }
        }else{
            timer++;
        }
    }
    
    private void advanceLine(){
        if(timer==charSpeed){
            //下一行
            lineIndex++;
            timer=0;
            //已经最后一行
            if(lineIndex>=lines.length){
    			// As in advanceChar, lineIndex is moved back so paint keeps drawing the final
    			// column.
    			finishState=0;
    			lineIndex--;
            }
        }else{
            timer++;
        }
    }

    /** @param content 以'|'分隔的文本
     * @param mode 0-逐字显示；1-逐列显示 */
    public final void start(String content,int x,int y,byte mode){
        this.x=x;
        this.y=y;
        // The content is split on '|', and each piece becomes one column.
        this.lines=GameCanvas.splitString(content,'|');
        this.charSpeed=2;
        // A new text starts over from its first character.
        finishState=-1;
        lineIndex=0;
        charIndex=0;
        timer=-1;
        active=true;
        this.mode=mode;
    }
    
    /**
     * active is set only by start and cleared only by handleKey, so a dialog stays non-idle until
     * -7 is pressed after it has finished.
     */
    public final boolean isIdle(){
        if(active) return false;
        return true;
    }
    
    public final void reset(){
        lines=null;
    }
    
    /** 按键反应逻辑 */
    public final void handleKey(int key){
        // After the text is complete, only key -7 does anything: it closes the dialog instead of
        // skipping.
        if(!active||finishState!=-1){
            //跳过对话逻辑
            if(key != -7) return;
            active=false;
            return;
        }
        switch(key){
            case -7:{
                    // Skipping sets the indices to the final column's last character, the same
                    // state advanceChar reaches when it finishes normally. Mode 1 ignores
                    // charIndex.
                    lineIndex = lines.length-1;
                    charIndex = lines[lineIndex].length()-1;
                    finishState=0;
                }break;
        }
    }
}
