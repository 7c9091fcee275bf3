/*
 * Runs a shop screen that lists up to a few items read from a script table, lets the player move a
 * highlight, and buys the highlighted item after a confirmation step. The constructor picks the
 * item count from the screen id and loads items and images. paint draws the list through a
 * three-row scrolling window, the coin total, a scroll thumb and a description tooltip, using
 * parts of the shared HUD sprite as layout boxes. onKey changes selection, scroll and confirmation
 * state and, on confirm, spends coins and adds the item to the inventory. The caller polls
 * closeRequested to leave the screen and should call release afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen {
    private Image scrollThumb;
    private Image goldIcon;
    private Image panelImage;
    private ItemInfo[] items;
    private int itemCount;
    /**
     * Rows shown at once; set to 3 once items load.
     */
    private int visibleRows;
    /**
     * Index of the item drawn in the top row; kept between 0 and itemCount - visibleRows.
     */
    private int scrollOffset;
    /**
     * Index into items of the highlighted entry.
     */
    private int selectedIndex;
    private TextBlock tooltip;
    private int tipX;
    private int tipY;
    private int tipWidth;
    private int tipHeight;
    /**
     * True between the first and second select press, while the purchase prompt is shown.
     */
    private boolean confirming;
    private String confirmText;
    /**
     * Pixels of the thumb track left unused so the thumb stays inside its box.
     */
    private int thumbRange = 7;
    /**
     * Set by the back key when no confirmation is open; read by the caller.
     */
    public boolean closeRequested;
    /**
     * Number of script slots read for this shop; left at 0 for unrecognised ids.
     */
    private int maxItems;
    private int screenId;

    public ShopScreen(int screenId) {
        GameCanvas.shopId = screenId;
        this.screenId = screenId;
        // Any id other than 0x1A or 0x1B leaves maxItems at 0, so loadItems returns null and the
        // shop shows no items.
        switch (screenId) {
            case 0x1A:
                this.maxItems = 5;
                break;
            case 0x1B:
                this.maxItems = 4;
                break;
        }
        initView();
    }
    
    private void initView() {
        goldIcon = GameCanvas.loadImage("/png/" + GameCanvas.toHex(0x14000008) + ".png");
        scrollThumb = GameCanvas.loadImage("/png/" + GameCanvas.toHex(0x14000001) + ".png");
        refreshItems();
        if (tooltip == null) {
            GameCanvas.hudSprite.setAnimation(3, true);
            // Centres the sprite on the 240x320 screen; a 200-pixel-wide sprite gets x = (240 -
            // 200) / 2 = 20.
            GameCanvas.hudSprite.setPosition((240 - GameCanvas.hudSprite.getWidth(0)) / 2, (320 - GameCanvas.hudSprite.getHeight(0)) / 2);
            // The tooltip sits inside sprite part 5 with a 5-pixel margin on each side, hence
            // width and height minus 10.
            tipX = GameCanvas.hudSprite.getX(5) + 5;
            tipY = GameCanvas.hudSprite.getY(5) + 5;
            tipWidth = GameCanvas.hudSprite.getWidth(5) - 10;
            tipHeight = GameCanvas.hudSprite.getHeight(5) - 10;
            if (items != null) {
                // The tooltip starts on the first item's description because selectedIndex starts
                // at 0.
                tooltip = new TextBlock(items[0].getDescription(), 0xFFCC42, tipX, tipY, tipWidth, tipHeight);
            } else {
                tooltip = new TextBlock("", 0xFFCC42, tipX, tipY, tipWidth, tipHeight);
            }
        }
    }
    
    public final void release() {
        GameCanvas.releaseImage(scrollThumb, true);
        GameCanvas.releaseImage(goldIcon, true);
        GameCanvas.releaseImage(panelImage, true);
        items = null;
        tooltip = null;
        confirmText = null;
    }
    
    public final void paint(Graphics g) {
        // Animation and centred position are set every frame because paint moves the sprite back
        // to the origin at the end.
        GameCanvas.hudSprite.setAnimation(3, true);
        GameCanvas.hudSprite.setPosition((240 - GameCanvas.hudSprite.getWidth(0)) / 2, (320 - GameCanvas.hudSprite.getHeight(0)) / 2);
        GameCanvas.hudSprite.draw(g);
        MessageBox.drawFrame(g, GameCanvas.frameImage, GameCanvas.hudSprite.getX(5), GameCanvas.hudSprite.getY(5), GameCanvas.hudSprite.getWidth(5), GameCanvas.hudSprite.getHeight(5), 240, 320);
        // Centres the gold icon vertically in part 6; the coin count is drawn 10 pixels to its
        // right.
        g.drawImage(goldIcon, GameCanvas.hudSprite.getX(6), GameCanvas.hudSprite.getY(6) + (GameCanvas.hudSprite.getHeight(6) - goldIcon.getHeight()) / 2, 0);
        g.setColor(0);
        g.drawString(String.valueOf(GameCanvas.coins), GameCanvas.hudSprite.getX(6) + goldIcon.getWidth() + 10, GameCanvas.hudSprite.getY(6) + (GameCanvas.hudSprite.getHeight(6) - Fonts.font.getHeight()) / 2, 0);
        if (items != null) {
            // With more than three items, rows show items scrollOffset to scrollOffset + 2 in
            // sprite parts 1 to 3; the highlighted row is selectedIndex - scrollOffset.
            if (itemCount > 3) {
                for (int i = 0; i < 3; i++) {
                    if (selectedIndex - scrollOffset == i) {
                        g.setColor(0xFFFF00);
                        g.drawString(items[i + scrollOffset].getName(), GameCanvas.hudSprite.getX(i + 1), GameCanvas.hudSprite.getY(i + 1) + (GameCanvas.hudSprite.getHeight(i + 1) - GameCanvas.fontHeight()) / 2, 0);
                        // The price is right-aligned: its x is the slot's right edge minus the
                        // width of the price text.
                        g.drawString(String.valueOf(items[i + scrollOffset].getBuyPrice()) + "G", GameCanvas.hudSprite.getX(i + 1) + GameCanvas.hudSprite.getWidth(i + 1) - Fonts.font.stringWidth(String.valueOf(items[i + scrollOffset].getBuyPrice()) + "G"), GameCanvas.hudSprite.getY(i + 1) + (GameCanvas.hudSprite.getHeight(i + 1) - GameCanvas.fontHeight()) / 2, 0);
                    } else {
                        g.setColor(0xEEB65A);
                        g.drawString(items[i + scrollOffset].getName(), GameCanvas.hudSprite.getX(i + 1), GameCanvas.hudSprite.getY(i + 1) + (GameCanvas.hudSprite.getHeight(i + 1) - GameCanvas.fontHeight()) / 2, 0);
                        g.drawString(String.valueOf(items[i + scrollOffset].getBuyPrice()) + "G", GameCanvas.hudSprite.getX(i + 1) + GameCanvas.hudSprite.getWidth(i + 1) - Fonts.font.stringWidth(String.valueOf(items[i + scrollOffset].getBuyPrice()) + "G"), GameCanvas.hudSprite.getY(i + 1) + (GameCanvas.hudSprite.getHeight(i + 1) - GameCanvas.fontHeight()) / 2, 0);
                    }
                }
            } else {
                // With three or fewer items scrolling never moves, so scrollOffset stays 0 and row
                // i shows item i.
                for (int i = 0; i < itemCount; i++) {
                    if (selectedIndex == i) {
                        g.setColor(0xFFFF00);
                        g.drawString(items[i + scrollOffset].getName(), GameCanvas.hudSprite.getX(i + 1), GameCanvas.hudSprite.getY(i + 1) + (GameCanvas.hudSprite.getHeight(i + 1) - GameCanvas.fontHeight()) / 2, 0);
                        g.drawString(String.valueOf(items[i + scrollOffset].getBuyPrice()) + "G", GameCanvas.hudSprite.getX(i + 1) + GameCanvas.hudSprite.getWidth(i + 1) - Fonts.font.stringWidth(String.valueOf(items[i + scrollOffset].getBuyPrice()) + "G"), GameCanvas.hudSprite.getY(i + 1) + (GameCanvas.hudSprite.getHeight(i + 1) - GameCanvas.fontHeight()) / 2, 0);
                    } else {
                        g.setColor(0xEEB65A);
                        g.drawString(items[i + scrollOffset].getName(), GameCanvas.hudSprite.getX(i + 1), GameCanvas.hudSprite.getY(i + 1) + (GameCanvas.hudSprite.getHeight(i + 1) - GameCanvas.fontHeight()) / 2, 0);
                        g.drawString(String.valueOf(items[i + scrollOffset].getBuyPrice()) + "G", GameCanvas.hudSprite.getX(i + 1) + GameCanvas.hudSprite.getWidth(i + 1) - Fonts.font.stringWidth(String.valueOf(items[i + scrollOffset].getBuyPrice()) + "G"), GameCanvas.hudSprite.getY(i + 1) + (GameCanvas.hudSprite.getHeight(i + 1) - GameCanvas.fontHeight()) / 2, 0);
                    }
                }
            }
            // Thumb y moves in proportion to the selection: with a 57-pixel box, 5 items and
            // selection 2, the offset is (57 - 7) * 2 / 4 = 25.
            g.drawImage(scrollThumb, GameCanvas.hudSprite.getX(4), GameCanvas.hudSprite.getY(4) + (GameCanvas.hudSprite.getHeight(4) - thumbRange) * selectedIndex / (itemCount - 1), 0);
            drawTooltip(g, selectedIndex);
        }
        if (confirming) {
            drawConfirm(g);
        }
        // Leaves the shared HUD sprite at the origin for other code that draws it.
        GameCanvas.hudSprite.setPosition(0, 0);
        if (!confirming) {
            // While confirming, drawConfirm has already drawn the bottom-corner images.
            g.drawImage(GameCanvas.backgroundImage, 0, 320 - GameCanvas.backgroundImage.getHeight(), 0);
            g.drawImage(GameCanvas.ornamentImage, 240 - GameCanvas.ornamentImage.getWidth(), 320 - GameCanvas.ornamentImage.getHeight(), 0);
        }
    }

    /**
     * -1 moves up, -2 moves down, -5 and -6 select, -7 goes back or cancels.
     */
    public final void onKey(int keyCode) {
        switch (keyCode) {
            case -1:
                selectedIndex--;
                if (selectedIndex <= 0) {
                    selectedIndex = 0;
                }
                // Scrolls up one row when the selection passes above the window.
                if (selectedIndex - scrollOffset < 0) {
                    scrollOffset--;
                    if (scrollOffset <= 0) {
                        scrollOffset = 0;
                    }
                }
                if (items != null) {
                    tooltip.setLine(0, items[selectedIndex].getDescription(), 0xFFCC42);
                }
                break;
            case -2:
                selectedIndex++;
                // Clamped to the last item.
                if (selectedIndex >= itemCount - 1) {
                    selectedIndex = itemCount - 1;
                }
                // Scrolls down when the selection passes the bottom row: with 5 items, offset 1
                // and selection 4, 4 - 1 > 2 so the offset becomes 2, which is also the cap 5 - 3.
                if (selectedIndex - scrollOffset > visibleRows - 1) {
                    scrollOffset++;
                    if (scrollOffset >= itemCount - visibleRows) {
                        scrollOffset = itemCount - visibleRows;
                    }
                }
                if (items != null) {
                    tooltip.setLine(0, items[selectedIndex].getDescription(), 0xFFCC42);
                }
                break;
            case -5:
            case -6:
                // The second select press buys: coins are checked first, then for a free inventory
                // slot, and one message reports the outcome.
                if (confirming) {
                    if (GameCanvas.coins >= items[selectedIndex].getBuyPrice()) {
                        if (GameCanvas.inventory.countEmpty() > 0) {
                            GameCanvas.addGold(-items[selectedIndex].getBuyPrice());
                            GameCanvas.inventory.addItem(items[selectedIndex].itemId, 1);
                            GameCanvas.showMessage("购买成功");
                        } else {
                            GameCanvas.showMessage("背包空间不足");
                        }
                    } else {
                        GameCanvas.showMessage("金钱不足");
                    }
                    // The prompt closes whatever the purchase result.
                    confirming = false;
                    return;
                }
                // The first select press only opens the prompt, and only when items exist.
                if (items != null) {
                    confirming = true;
                    confirmText = "确认购买 ";
                    return;
                }
                break;
            case -7:
                // Back cancels an open prompt without closing the shop.
                if (confirming) {
                    confirming = false;
                    return;
                }
                closeRequested = true;
                break;
        }
    }
    
    private void drawTooltip(Graphics g, int selected) {
        // Each paint draws the tooltip and advances its scrolling one step.
        if (items != null && selected < items.length && selectedIndex == selected && items[selected] != null && tooltip != null) {
            tooltip.paintBlock(g);
            tooltip.scrollStep();
        }
    }
    
    private void drawConfirm(Graphics g) {
        MessageBox.drawFrame(g, GameCanvas.frameImage, 0, 0, 240, 320, 240, 320);
        g.setColor(0xEEB65A);
        // Prefix and item name are measured together to centre the whole line; the name is then
        // drawn in yellow just after the prefix width.
        g.drawString(confirmText, (240 - Fonts.font.stringWidth(confirmText + items[selectedIndex].getName())) / 2, (320 - GameCanvas.fontHeight()) / 2, 0);
        g.drawImage(GameCanvas.backgroundImage, 0, 320 - GameCanvas.backgroundImage.getHeight(), 0);
        g.drawImage(GameCanvas.backgroundImage2, 240 - GameCanvas.backgroundImage2.getWidth(), 320 - GameCanvas.backgroundImage2.getHeight(), 0);
        g.setColor(0xFFFF00);
        g.drawString(items[selectedIndex].getName(), (240 - Fonts.font.stringWidth(confirmText + items[selectedIndex].getName())) / 2 + Fonts.font.stringWidth(confirmText), (320 - GameCanvas.fontHeight()) / 2, 0);
    }
    
    /**
     * Copies the loaded items into a fresh array and sets the row window; a null load leaves items
     * null.
     */
    private void refreshItems() {
        ItemInfo[] loadedItems = loadItems(screenId);
        items = null;
        if (loadedItems != null) {
            items = new ItemInfo[loadedItems.length];
            for (int i = 0; i < loadedItems.length; i++) {
                items[i] = loadedItems[i];
            }
            visibleRows = 3;
            itemCount = items.length;
        } else {
            return;
        }
    }

    private ItemInfo[] loadItems(int screenId) {
        // A ten-slot buffer, larger than either maxItems value set in the constructor.
        int[] itemIds = new int[10];
        int count = 0;
        // Every slot up to maxItems is read, so count always ends equal to maxItems.
        for (int i = 0; i < maxItems; i++) {
            itemIds[count] = itemId(screenId, i);
            count++;
        }
        // Happens only when maxItems is 0.
        if (count <= 0) return null;
        ItemInfo[] result = new ItemInfo[count];
        for (int i = 0; i < count; i++) {
            result[i] = new ItemInfo(itemIds[i]);
        }
        return result;
    }

    // Reads the item id stored in the given slot of this screen's script table.
    private static int itemId(int screenId, int slot) {
        // The script name is the screen id in the top byte, as hex: 0x1A gives 0x1A000000, read as
        // "1a000000".
        return GameCanvas.readScriptValue(GameCanvas.loadScriptIndex(Integer.toHexString(screenId << 24)), slot, 0);
    }
}
