/*
 * Paints the hero status popup and records when it should close. paintStatus uses animation 1 of
 * the shared GameCanvas.hudSprite and centers that sprite on the 240x320 screen. It draws a frame
 * behind it and writes each label and value into the rectangles of sprite parts 1 to 10, so the
 * layout comes from the sprite data rather than from fixed coordinates. handleKey only sets
 * closeRequested; the owner has to poll that flag.
 */
import javax.microedition.lcdui.Graphics;

public final class HeroStatusPanel {

    public boolean closeRequested;

    /**
     * All values come from party[0]. The method is static, so no panel instance is needed to paint.
     */
    public static void paintStatus(Graphics g) {
        // 弹窗
        GameCanvas.hudSprite.setAnimation(1, true);
        // Centering uses part 0's size: if that part were 200x160, the sprite is placed at (20,
        // 80).
        GameCanvas.hudSprite.setPosition((240 - GameCanvas.hudSprite.getWidth(0)) / 2, (320 - GameCanvas.hudSprite.getHeight(0)) / 2);
        // The frame is drawn around part 0's rectangle before the sprite itself, so the sprite
        // appears on top of it.
        MessageBox.drawFrame(g, GameCanvas.frameImage, GameCanvas.hudSprite.getX(0), GameCanvas.hudSprite.getY(0), GameCanvas.hudSprite.getWidth(0), GameCanvas.hudSprite.getHeight(0), 240, 320);
        GameCanvas.hudSprite.draw(g);
        // The name is drawn in black, and every later string uses the color 0xFFCC42 set below.
        g.setColor(0);
        g.drawString("苏不鸣", GameCanvas.hudSprite.getX(1) + (GameCanvas.hudSprite.getWidth(1) - Fonts.font.stringWidth("苏步鸣")) / 2, GameCanvas.hudSprite.getY(1) + (GameCanvas.hudSprite.getHeight(1) - GameCanvas.fontHeight()) / 2, 0);
        g.setColor(0xFFCC42);
        g.drawString("修行", GameCanvas.hudSprite.getX(2) + (GameCanvas.hudSprite.getWidth(2) - Fonts.font.stringWidth("修行")) / 2 + 5, GameCanvas.hudSprite.getY(2) + (GameCanvas.hudSprite.getHeight(2) - GameCanvas.fontHeight()) / 2, 0);
        // Centered text is offset by half the leftover width: in a 60-pixel part, a 20-pixel
        // string starts 20 pixels in. The vertical offset works the same way: a 24-pixel part with
        // a 16-pixel font gives 4.
        g.drawString(GameCanvas.party[0].level+"", GameCanvas.hudSprite.getX(3) + (GameCanvas.hudSprite.getWidth(3) - Fonts.font.stringWidth(GameCanvas.party[0].level+"")) / 2, GameCanvas.hudSprite.getY(3) + (GameCanvas.hudSprite.getHeight(3) - GameCanvas.fontHeight()) / 2, 0);
        // Each stat row puts its label at the left edge of its part.
        g.drawString("精气", GameCanvas.hudSprite.getX(4), GameCanvas.hudSprite.getY(4) + (GameCanvas.hudSprite.getHeight(4) - GameCanvas.fontHeight()) / 2, 0);
        // The value is right-aligned: it starts at the part's x plus its width minus the text
        // width, so it ends at the part's right edge whatever its length.
        g.drawString(GameCanvas.party[0].hp+"/"+GameCanvas.party[0].maxHp(), GameCanvas.hudSprite.getX(4) + GameCanvas.hudSprite.getWidth(4) - Fonts.font.stringWidth(GameCanvas.party[0].hp+"/"+GameCanvas.party[0].maxHp()), GameCanvas.hudSprite.getY(4) + (GameCanvas.hudSprite.getHeight(4) - GameCanvas.fontHeight()) / 2, 0);
        g.drawString("元神", GameCanvas.hudSprite.getX(5), GameCanvas.hudSprite.getY(5) + (GameCanvas.hudSprite.getHeight(5) - GameCanvas.fontHeight()) / 2, 0);
        g.drawString(GameCanvas.party[0].mp+"/"+GameCanvas.party[0].maxMp(), GameCanvas.hudSprite.getX(5) + GameCanvas.hudSprite.getWidth(5) - Fonts.font.stringWidth(GameCanvas.party[0].mp+"/"+GameCanvas.party[0].maxMp()), GameCanvas.hudSprite.getY(5) + (GameCanvas.hudSprite.getHeight(5) - GameCanvas.fontHeight()) / 2, 0);
        g.drawString("经验", GameCanvas.hudSprite.getX(6), GameCanvas.hudSprite.getY(6) + (GameCanvas.hudSprite.getHeight(6) - GameCanvas.fontHeight()) / 2, 0);
        // Experience is shown as current over the amount needed, using the same right-aligned
        // layout as HP and MP.
        g.drawString(GameCanvas.party[0].getExp()+"/"+GameCanvas.party[0].expToNextLevel(), GameCanvas.hudSprite.getX(6) + GameCanvas.hudSprite.getWidth(6) - Fonts.font.stringWidth(GameCanvas.party[0].getExp()+"/"+GameCanvas.party[0].expToNextLevel()), GameCanvas.hudSprite.getY(6) + (GameCanvas.hudSprite.getHeight(6) - GameCanvas.fontHeight()) / 2, 0);
        g.drawString("攻", GameCanvas.hudSprite.getX(7) + 1, GameCanvas.hudSprite.getY(7) + (GameCanvas.hudSprite.getHeight(7) - GameCanvas.fontHeight()) / 2, 0);
        g.drawString(String.valueOf(GameCanvas.party[0].attack()), GameCanvas.hudSprite.getX(7) + GameCanvas.hudSprite.getWidth(7) - Fonts.font.stringWidth(String.valueOf(GameCanvas.party[0].attack())), GameCanvas.hudSprite.getY(7) + (GameCanvas.hudSprite.getHeight(7) - GameCanvas.fontHeight()) / 2, 0);
        g.drawString("闪避", GameCanvas.hudSprite.getX(8) + 1, GameCanvas.hudSprite.getY(8) + (GameCanvas.hudSprite.getHeight(8) - GameCanvas.fontHeight()) / 2, 0);
        // Percentages are measured with the "%" sign included, so the sign also lines up at the
        // right edge.
        g.drawString(String.valueOf(GameCanvas.party[0].dodgeChance())+"%", GameCanvas.hudSprite.getX(8) + GameCanvas.hudSprite.getWidth(8) - Fonts.font.stringWidth(String.valueOf(GameCanvas.party[0].dodgeChance())+"%"), GameCanvas.hudSprite.getY(8) + (GameCanvas.hudSprite.getHeight(8) - GameCanvas.fontHeight()) / 2, 0);
        g.drawString("防", GameCanvas.hudSprite.getX(9) + 1, GameCanvas.hudSprite.getY(9) + (GameCanvas.hudSprite.getHeight(9) - GameCanvas.fontHeight()) / 2, 0);
        g.drawString(String.valueOf(GameCanvas.party[0].defense()), GameCanvas.hudSprite.getX(9) + GameCanvas.hudSprite.getWidth(9) - Fonts.font.stringWidth(String.valueOf(GameCanvas.party[0].defense())), GameCanvas.hudSprite.getY(9) + (GameCanvas.hudSprite.getHeight(9) - GameCanvas.fontHeight()) / 2, 0);
        g.drawString("暴击", GameCanvas.hudSprite.getX(10) + 1, GameCanvas.hudSprite.getY(10) + (GameCanvas.hudSprite.getHeight(10) - GameCanvas.fontHeight()) / 2, 0);
        g.drawString(String.valueOf(GameCanvas.party[0].critChance())+"%", GameCanvas.hudSprite.getX(10) + GameCanvas.hudSprite.getWidth(10) - Fonts.font.stringWidth(String.valueOf(

                GameCanvas.party[0].critChance())+"%"
        ), GameCanvas.hudSprite.getY(10) + (GameCanvas.hudSprite.getHeight(10) - GameCanvas.fontHeight()) / 2, 0);
                // 屏幕右下角
                GameCanvas.hudSprite.setPosition(0,0);
                // The ornament is pinned to the bottom-right corner: its top-left corner is at 240
                // minus its width and 320 minus its height.
                g.drawImage(GameCanvas.ornamentImage,240-GameCanvas.ornamentImage.getWidth(),320-GameCanvas.ornamentImage.getHeight(),0);
    }

    /**
     * Keys other than -7 are ignored, and closeRequested is never cleared here.
     */
    public final void handleKey(int key) {
        if (key == -7) {
            this.closeRequested = true;
        }
    }
}
