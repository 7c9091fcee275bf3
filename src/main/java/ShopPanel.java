/*
 * Runs a shop entry menu with two choices, buy at index 0 and sell at index 1. The constructor
 * copies shopId into the static GameCanvas.shopId, where other code can read which shop is open.
 * drawShop draws animation 6 of the shared hudSprite, with the frame set to cursor so the current
 * choice is highlighted, and centers it on a 240x320 screen. handleKey moves the cursor with
 * wraparound and sets flags; it never clears them, so the owner must poll them and reset them.
 */
import javax.microedition.lcdui.Graphics;

public final class ShopPanel {

    private int cursor;
    public boolean exitRequested;
    public boolean sellRequested;
    public boolean buyRequested;
    private int shopId;

    public ShopPanel(int shopId) {
        this.shopId = shopId;
        this.publishShopId();
    }

    private void publishShopId() {
        GameCanvas.shopId = this.shopId;
    }

    public final void drawShop(Graphics g) {
        GameCanvas.hudSprite.setAnimation(6,true);
        // The frame number equals cursor, so the sprite data must provide frames 0 and 1.
        GameCanvas.hudSprite.setFrame(cursor);
        GameCanvas.hudSprite.setPosition((240 - GameCanvas.hudSprite.getWidth(0)) / 2, (320 - GameCanvas.hudSprite.getHeight(0)) / 2);
        GameCanvas.hudSprite.draw(g);
        GameCanvas.drawOutlinedText(g, "购买", GameCanvas.hudSprite.getX(1) + (GameCanvas.hudSprite.getWidth(1) - Fonts.font.stringWidth("购买")) / 2, GameCanvas.hudSprite.getY(1) + (GameCanvas.hudSprite.getHeight(1) - GameCanvas.fontHeight()) / 2, 0xFFCC42, 0, 0);
        GameCanvas.drawOutlinedText(g, "出售", GameCanvas.hudSprite.getX(2) + (GameCanvas.hudSprite.getWidth(2) - Fonts.font.stringWidth("出售")) / 2, GameCanvas.hudSprite.getY(2) + (GameCanvas.hudSprite.getHeight(2) - GameCanvas.fontHeight()) / 2, 0xFFCC42, 0, 0);
        g.drawImage(GameCanvas.backgroundImage, 0, 320 - GameCanvas.backgroundImage.getHeight(), 0);
        g.drawImage(GameCanvas.ornamentImage, 240 - GameCanvas.ornamentImage.getWidth(), 320 - GameCanvas.ornamentImage.getHeight(), 0);
    }

    public final void handleKey(int key) {
        switch (key) {
            case -7:
                this.exitRequested = true;
                break;
            case -1:
                cursor--;
                // The cursor wraps around: from 0, key -1 goes to 1, and from 1, key -2 goes back
                // to 0.
                if(cursor<0)cursor=1;
                break;
            case -2:
                cursor++;
                if(cursor>1)cursor=0;
                break;
            // Keys -6 and -5 both confirm the current choice.
            case -6:
            case -5:
                if(cursor==0){
                    buyRequested=true;
                }else if(cursor==1){
                    sellRequested=true;
                }
                break;
        }
    }
}
