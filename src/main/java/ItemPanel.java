/*
 * Shows the player's type-0 inventory as a three-row scrolling list with counts, a description
 * box, a scroll cursor and a coin line, used to consume items (mode 0) or sell them (mode 1).
 * handleKey moves selectedIndex and scrollOffset, opens a confirm prompt on the first select press
 * and acts on the second, then reloads the list and clamps both indices. paint lays out the shared
 * hudSprite's animation 3: rects 1 to 3 are rows, 4 the cursor track, 5 the description box and 6
 * the coin line.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemPanel {

	public ItemInfo[] items; // 道具列表

	private int[] itemCounts; // 道具数量

	private int itemTotal; // 道具总数

	public TextBlock tooltipWindow; // 道具信息窗口

	/**
	 * Subtracted from the track height, so the cursor's travel stops this many pixels short of the
	 * track bottom.
	 */
	private int thumbRange; // 滑块高度

	/**
	 * Set to 3 only when loadItems finds items; the scroll clamps in handleKey depend on it.
	 */
	private int visibleRows; // 可见行数

	private Image priceIcon; // 售价图标

	private Image coinIcon; // 金币图标

	private Image cursorIcon; // 光标

	private int mode; // 背包模式 0:使用 1:出售

	private boolean confirming; // 显示确认窗口

	/**
	 * Index in items of the first shown row; selectedIndex is an absolute index into items, not a
	 * row number.
	 */
	public int scrollOffset;

	public int selectedIndex;

	public boolean leaveRequested;// 离开背包请求

	public boolean exitRequested;// 退出背包请求

	private int frameX, frameY, frameWidth, frameHeight;// 窗口尺寸

	private String prompt;// 提示

	public ItemPanel(int mode) {
		thumbRange = 7;
		this.mode = mode;
		init();
	}

	public final void init() {
		coinIcon = GameCanvas.loadImage("/png/" + GameCanvas.toHex(0x14000008) + ".png");
		priceIcon = GameCanvas.loadImage("/png/" + GameCanvas.toHex(0x14000006) + ".png");
		cursorIcon = GameCanvas.loadImage("/png/" + GameCanvas.toHex(0x14000001) + ".png");

		loadItems(0);

		// The description box is created only once, so a later init keeps its existing text and
		// bounds.
		if (tooltipWindow == null) {
			GameCanvas.hudSprite.setAnimation(3, true);
			GameCanvas.hudSprite
					.setPosition(
							(240 - GameCanvas.hudSprite.getWidth(0)) / 2,
							(320 - GameCanvas.hudSprite.getHeight(0)) / 2);

			// The box is rect 5 inset by 5 px on each side: a rect at (20,200) of 200 by 80 gives
			// (25,205) at 190 by 70.
			frameX = GameCanvas.hudSprite.getX(5) + 5;
			frameY = GameCanvas.hudSprite.getY(5) + 5;
			frameWidth = GameCanvas.hudSprite.getWidth(5) - 10;
			frameHeight = GameCanvas.hudSprite.getHeight(5) - 10;
			if (items != null) {
				tooltipWindow = new TextBlock(items[0].getDescription(),
						0xeeb65a, frameX, frameY, frameWidth, frameHeight);
			} else {
				tooltipWindow = new TextBlock("", 0xeeb65a, frameX, frameY,
						frameWidth, frameHeight);
			}
		}
	}

	public void release() {
		GameCanvas.releaseImage(cursorIcon, true);
		GameCanvas.releaseImage(coinIcon, true);
		GameCanvas.releaseImage(priceIcon, true);
		items = null;
		itemCounts = null;
		tooltipWindow = null;
		prompt = null;
	}

	public void paint(Graphics g) {

		// 页面
		GameCanvas.hudSprite.setAnimation(3, true);
		// Centres the layout on the 240 by 320 screen. The position is reset to 0,0 at the end
		// because other screens, such as TabMenu, position the same hudSprite.
		GameCanvas.hudSprite.setPosition((240 - GameCanvas.hudSprite
				.getWidth(0)) / 2, (320 - GameCanvas.hudSprite
				.getHeight(0)) / 2);
		GameCanvas.hudSprite.draw(g);

		MessageBox.drawFrame(g, GameCanvas.frameImage, GameCanvas.hudSprite
				.getX(5), GameCanvas.hudSprite.getY(5),
				GameCanvas.hudSprite.getWidth(5), GameCanvas.hudSprite
						.getHeight(5), 240, 320);

		g.setColor(0);

		// 金币图标
		if (mode == 0) {
			g.drawImage(coinIcon, GameCanvas.hudSprite.getX(6), GameCanvas.hudSprite
					.getY(6)+ (GameCanvas.hudSprite.getHeight(6) - coinIcon.getHeight()) / 2, 0);
			g.drawString(String.valueOf(GameCanvas.coins), GameCanvas.hudSprite
					.getX(6)+ coinIcon.getWidth() + 10, GameCanvas.hudSprite
					.getY(6)+ (GameCanvas.hudSprite.getHeight(6) - Fonts.font.getHeight()) / 2, 0);

		} else if (mode == 1) {
			// 出售
			g.drawImage(priceIcon, GameCanvas.hudSprite.getX(6), GameCanvas.hudSprite
							.getY(6) + (GameCanvas.hudSprite.getHeight(6) - priceIcon.getHeight()) / 2, 0);

			// The sell price shown here is getSellPrice of the selected item, the same value sellItem
			// credits.
			if(items!=null){
			g.drawString(String.valueOf(items[selectedIndex].getSellPrice()),
					GameCanvas.hudSprite.getX(6) + priceIcon.getWidth() + 10,
					GameCanvas.hudSprite.getY(6)
							+ (GameCanvas.hudSprite.getHeight(6) - GameCanvas.fontHeight()) / 2, 0);
			}
			// The coin total is right-aligned in rect 6, so the icon and then the text end at the
			// rect's right edge.
			g.drawImage(coinIcon,	GameCanvas.hudSprite.getX(6)
							+ GameCanvas.hudSprite.getWidth(6)
							- Fonts.font.stringWidth(String.valueOf(GameCanvas.coins))
							- coinIcon.getWidth(),
					GameCanvas.hudSprite.getY(6)
							+ (GameCanvas.hudSprite.getHeight(6) - coinIcon
									.getHeight()) / 2, 0);

			g.drawString(String.valueOf(GameCanvas.coins), GameCanvas.hudSprite.getX(6)
							+ GameCanvas.hudSprite
									.getWidth(6)
							- Fonts.font.stringWidth(String.valueOf(GameCanvas.coins)),
					GameCanvas.hudSprite.getY(6)
							+ (GameCanvas.hudSprite
									.getHeight(6) - Fonts.font.getHeight())
							/ 2, 0);
		}

		if (items != null) {
			// 滚动
			if (itemTotal > 3) {
				for (int i = 0; i < 3; i++) {

					if ((selectedIndex - scrollOffset) == i) {

						g.setColor(0xffff00);
						g.drawString(items[i + scrollOffset].getName(),
								GameCanvas.hudSprite.getX(i + 1), GameCanvas.hudSprite.getY(i + 1)
										+ (GameCanvas.hudSprite.getHeight(i + 1) - GameCanvas.fontHeight()) / 2, 0);
						
						g.drawString("×" + itemCounts[i + scrollOffset],
								GameCanvas.hudSprite.getX(i + 1)
								    + GameCanvas.hudSprite.getWidth(i + 1)
									- Fonts.font.stringWidth("×" + itemCounts[i + scrollOffset]),
										GameCanvas.hudSprite.getY(i + 1)
											+(GameCanvas.hudSprite
										.getHeight(i + 1) - GameCanvas
										.fontHeight()) / 2, 0);

					} else {
						
						g.setColor(0xeeb65a);
						g.drawString(items[i + scrollOffset].getName(),
								GameCanvas.hudSprite.getX(i + 1), GameCanvas.hudSprite.getY(i + 1)
										+ (GameCanvas.hudSprite.getHeight(i + 1) - GameCanvas.fontHeight()) / 2, 0);
						
						g.drawString("×" + itemCounts[i + scrollOffset],
										GameCanvas.hudSprite.getX(i + 1)
												+ GameCanvas.hudSprite
														.getWidth(i + 1)
												- Fonts.font.stringWidth("×" + itemCounts[i + scrollOffset]),
										GameCanvas.hudSprite.getY(i + 1)
												+ (GameCanvas.hudSprite
														.getHeight(i + 1) - GameCanvas
														.fontHeight()) / 2, 0);
					}
				}

				// 光标
				g.drawImage(cursorIcon,GameCanvas.hudSprite.getX(4),
						GameCanvas.hudSprite.getY(4)+ (GameCanvas.hudSprite.getHeight(4)
									- thumbRange)
									* selectedIndex/(itemTotal- 1), 0);

			} else {
				// With three or fewer items every row is drawn and scrollOffset is 0. Down never
				// scrolls a list this short, and handleKey resets the offset after a use or sell.
				for (int i = 0; i < itemTotal; i++) {
					if (selectedIndex == i) {
						g.setColor(0xffff00);// 黄色
						g.drawString(items[i + scrollOffset].getName(),
								GameCanvas.hudSprite.getX(i + 1),
								GameCanvas.hudSprite.getY(i + 1)
										+ (GameCanvas.hudSprite
												.getHeight(i + 1) - GameCanvas
												.fontHeight()) / 2, 0);
						g.drawString("×" + itemCounts[i + scrollOffset],
								GameCanvas.hudSprite.getX(i + 1)
										+ GameCanvas.hudSprite.getWidth(i + 1)
										- Fonts.font.stringWidth("×" + itemCounts[i + scrollOffset]),
										GameCanvas.hudSprite.getY(i + 1)
												+ (GameCanvas.hudSprite.getHeight(i + 1) - GameCanvas.fontHeight()) / 2, 0);
					} else {
						g.setColor(0xeeb65a);
						g.drawString(items[i + scrollOffset].getName(),
								GameCanvas.hudSprite.getX(i + 1),
								GameCanvas.hudSprite.getY(i + 1)
										+ (GameCanvas.hudSprite
												.getHeight(i + 1) - GameCanvas
												.fontHeight()) / 2, 0);
						g.drawString("×" + itemCounts[i + scrollOffset],
										GameCanvas.hudSprite.getX(i + 1)
										+ GameCanvas.hudSprite.getWidth(i + 1)
												- Fonts.font.stringWidth("×" + itemCounts[i + scrollOffset]),
										GameCanvas.hudSprite.getY(i + 1)
												+ (GameCanvas.hudSprite
														.getHeight(i + 1) - GameCanvas
														.fontHeight()) / 2, 0);
					}
				}
			}

			// Passing selectedIndex makes drawSelectedItem paint and scroll the description box on
			// every frame that has items.
			drawSelectedItem(g, this.selectedIndex);
		}

		if (confirming) {
			drawPrompt(g);
		}

		GameCanvas.hudSprite.setPosition(0, 0);
		// While confirming, drawPrompt draws its own footer images, so these are skipped.
		if (!confirming) {
			g
					.drawImage(GameCanvas.backgroundImage, 0, 320
							- GameCanvas.backgroundImage.getHeight(), 0);
						g.drawImage(GameCanvas.ornamentImage, 240
									- GameCanvas.ornamentImage.getWidth(), 320
									- GameCanvas.ornamentImage
									.getHeight(), 0);
		}
	}

	public void update() {

	}

	public void handleKey(int key) {

		switch (key) {
		case -7:
			// Back first closes an open prompt. Only with no prompt open does it raise
			// exitRequested, and in sell mode also leaveRequested.
			if (confirming) {
				confirming = false;
				return;
			}
			exitRequested = true;
			if (mode == 1) {
				leaveRequested = true;
			}
			break;
		case -6:
		case -5:
			// The first select press only opens the prompt, and only when items exist; the second
			// press, with confirming set, performs the action.
			if (!confirming) {
				if (items != null) {
					confirming = true;
					if (mode == 0) {
						prompt = "确认使用 ";
					} else if (mode == 1) {
						prompt = "确认出售 ";
					}
				}
			}

			else if (mode == 0) {
				// useItem reloads the list itself, so items, counts and itemTotal below already
				// reflect the removal.
				useItem();
				System.out.println(String.valueOf(selectedIndex) + " " + scrollOffset);
				if (items != null) {
					if (itemTotal > 3) {
						// Keeps the last page full: with 5 items and 3 rows, the offset is held at
						// 2 or less.
						if (scrollOffset >= itemTotal - visibleRows) {
							scrollOffset = itemTotal
									- visibleRows;
						}
					} else {

						scrollOffset = 0;
					}
					// If the used item's last unit is gone the list shrinks, so a selection past
					// the end moves to the new last item.
					if (selectedIndex >= items.length) {
						System.out.println(String.valueOf(selectedIndex) + " " + items.length);

						selectedIndex = items.length - 1;

					}

					tooltipWindow.setLine(0, items[selectedIndex]
							.getDescription(), 0xeeb65a);
				}
				confirming = false;
			} else if (mode == 1) {

				// sellItem does not reload the list, so loadItems is called here before the same
				// clamps as in use mode.
				sellItem();
				loadItems(0);
				if (items != null) {
					if (itemTotal > 3) {
						if (scrollOffset >= itemTotal - visibleRows) {
							scrollOffset = itemTotal
									- visibleRows;
						}
					} else {
						scrollOffset = 0;
					}
					if (selectedIndex >= items.length) {

						selectedIndex = items.length - 1;

					}
					tooltipWindow.setLine(0, items[selectedIndex]
							.getDescription(), 0xeeb65a);
				}
				confirming = false;

			}
			break;
		case -2:
			// Down stops at the last item; the >= test gives the same result as clamping at
			// itemTotal - 1.
			selectedIndex++;
			if (selectedIndex >= itemTotal - 1) {
				selectedIndex = itemTotal - 1;
			}
			// Scrolls when the selection moves below the third row: offset 0 and selection 3 give
			// offset 1.
			if (selectedIndex - scrollOffset > visibleRows - 1) {
				scrollOffset++;
				if (scrollOffset >= itemTotal
						- visibleRows) {
					scrollOffset = itemTotal
							- visibleRows;

				}
			}
			if (items != null) {
				tooltipWindow
						.setLine(0, items[selectedIndex]
								.getDescription(), 0xeeb65a);
			}
			break;
		case -1:
			selectedIndex--;
			if (selectedIndex <= 0) {
				selectedIndex = 0;
			}
			// Up scrolls when the selection moves above the first shown row, and never below
			// offset 0.
			if (selectedIndex - scrollOffset < 0) {
				scrollOffset--;
				if (scrollOffset <= 0) {
					scrollOffset = 0;
				}
			}
			if (items != null) {
				tooltipWindow
						.setLine(0, items[selectedIndex]
								.getDescription(), 0xeeb65a);
			}
			break;
		}
	}

	/**
	 * The nested checks make this do nothing unless items exist, index is in range, index is the
	 * selection and the description box exists. scrollStep is called once per paint.
	 */
	public final void drawSelectedItem(Graphics g, int index) {
		if (items != null)
			if (index < items.length)
				if ((selectedIndex == index) && (items[index] != null))
					if (tooltipWindow != null) {
						tooltipWindow.paintBlock(g);
						tooltipWindow.scrollStep();
					}
	}

	public final void drawPrompt(Graphics g) {
		MessageBox.drawFrame(g, GameCanvas.frameImage, 0, 0, 240, 320, 240,
				320);

		// 提示
		g.setColor(0xeeb65a);
		// The prompt and item name are centred as one string: widths 60 and 40 start the prompt at
		// x 70 and the yellow name at 130.
		g.drawString(prompt, (240 - Fonts.font
				.stringWidth(prompt + items[selectedIndex].getName())) / 2,
				(320 - GameCanvas.fontHeight()) / 2, 0);

		g
				.drawImage(GameCanvas.backgroundImage, 0, 320
						- GameCanvas.backgroundImage.getHeight(), 0);
		g.drawImage(GameCanvas.backgroundImage2, 240
				- GameCanvas.backgroundImage2.getWidth(), 320
				- GameCanvas.backgroundImage2.getHeight(), 0);
		g.setColor(0xffff00);
		g.drawString(items[selectedIndex].getName(), (240 - Fonts.font
				.stringWidth(prompt + items[selectedIndex].getName())) / 2
				+ Fonts.font.stringWidth(prompt),
				(320 - GameCanvas.fontHeight()) / 2,0);
	}

	public final void loadItems(int itemType) {
		// Each row holds an ItemInfo and its Integer count. A null result leaves items null, which
		// paint and handleKey test before touching the list, and resets the selection to 0.
		Object[][] rows = GameCanvas.inventory.queryByType(itemType);
		items = null;
		itemCounts = null;
		if (rows != null) {
			items = new ItemInfo[rows.length];
			itemCounts = new int[rows.length];
			for (int i = 0; i < rows.length; i++) {
				items[i] = (ItemInfo) rows[i][0];
				itemCounts[i] = ((Integer) rows[i][1]).intValue();
			}
			visibleRows = 3;
			itemTotal = items.length;
		} else
			selectedIndex = 0;
	}

	/**
	 * Only a positive HP and MP restore are applied, to party[0]. The message shows 0 for a stat
	 * not applied. One unit is removed, then the list reloads.
	 */
	public final void useItem() {
		if (items != null) {
			int addedHp = 0;
			int addedMp = 0;

			if (items[selectedIndex].getHpRestore() > 0) {
				addedHp = items[selectedIndex].getHpRestore();
				GameCanvas.party[0].addHp(addedHp);
			}
			if (items[selectedIndex].getMpRestore() > 0) {
				addedMp = items[selectedIndex].getMpRestore();
				GameCanvas.party[0].addMp(addedMp);
			}
			GameCanvas.inventory
					.removeItem(items[selectedIndex].itemId, 1);
			GameCanvas.showMessage("苏不鸣回复了精:" + addedHp + " 神:" + addedMp);
					loadItems(0);
		}
	}

	public final void sellItem() {
		if (items != null) {
			// The price is read after removeItem from this panel's array, which still holds the
			// entry until handleKey calls loadItems.
			GameCanvas.inventory
					.removeItem(items[selectedIndex].itemId, 1);
			int price = items[selectedIndex].getSellPrice();
			GameCanvas.addGold(price);
			GameCanvas.showMessage("获得金币 " + price + " G");
		}
	}
}
