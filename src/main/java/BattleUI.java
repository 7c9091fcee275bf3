/*
 * Runs the hero's turn menu in a battle as a state machine that update() steps once per call and
 * render() draws. Battle calls start(), and the next update() opens command choice, where keys
 * read from Battle.lastKey cycle through four commands. Confirming runs the command. A plain
 * attack or a single-target skill leads on to choosing a target among the living monsters. A group
 * skill or an item acts at once, and escape hands the turn to battle.tryEscape. The magic and item
 * panels talk back through their state fields, which this class reads as 2 for a pick and 3 for
 * leaving the panel.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleUI {
    /**
     * Both renderers get the same characters and sizes and differ only in image; the command whose
     * index equals choice uses selectedIcon and the others use normalIcon.
     */
    private FontRenderer selectedIcon;
    private FontRenderer normalIcon;
    /**
     * Gates log(); while false, every log call prints nothing.
     */
    private boolean debug = false;
    
    /**
     * Targets offered in state 4, set by startRoleChoose; roleIndex must stay within
     * 0..roles.length-1 because refreshRoleCursor and drawRoleInfo index roles directly.
     */
    private BattleUnit[] roles;
    private int roleIndex;
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * cursorVisible also decides whether render draws the target detail, so it marks target choice
     * on screen.
     */
    private boolean cursorVisible = false;
    
    private StateScene magicPanel;
    private MenuScene itemPanel;
    
    public int[] iconX;
    public int[] iconY;
    private Image cursorImage;
    private Battle battle;
    private Sprite hudSprite;
    /**
     * Highlighted command, 0 to 3 with wrap-around; updateChoice runs 0 as the default attack, 1
     * the magic panel, 2 the item panel and 3 escape.
     */
    private int choice;
    /**
     * Menu state: 0 waits to reset, 1 is idle, 2 chooses a command, 3 runs the chosen command, 4
     * chooses a target; the constructor leaves it at 1 until start() is called.
     */
    private int state;

    private static int colorYellow = 0x00FFFF00;
    private static int colorCyan = 0x0000FFFF;
    private static int colorBlack = 0;
    private static int colorGreen = 0x0000FF00;

    /**
     * Puts the status bar one font height above y = 320; it is computed once, when the class is
     * initialised.
     */
    private static int statusBarY = 320 - Fonts.font.getHeight();

    public BattleUI(Battle battle) {
        this.battle = battle;
        initGraphics();
        state = 1;
        cursorImage = GameCanvas.loadImage("/png/" 
                + GameCanvas.toHex(0x14000000) + ".png");

        char[] chars = "\u6280\u653b\u836f\u9003".toCharArray();
        selectedIcon = new FontRenderer(
                chars, 
                13, 
                13, 
                "/png/" + GameCanvas.toHex(0x08000004) + ".png");
        normalIcon = new FontRenderer(
                chars, 
                13, 
                13, 
                "/png/" + GameCanvas.toHex(0x08000005) + ".png");

        magicPanel = new StateScene(battle);
        itemPanel = new MenuScene();
    }

    /**
     * Runs while choice is still 0, so frame 0 is used when the anchor points are read. The sprite
     * sits at 0,0 here, so iconX and iconY hold offsets relative to the menu origin.
     */
    private void initGraphics() {
        hudSprite = GameCanvas.hudSprite;
        hudSprite.setAnimation(9, true);
        hudSprite.setFrame(choice);
        hudSprite.setPosition(0, 0);
        iconX = new int[4];
        iconY = new int[4];
        for(int i=0; i<4; i++) {
            iconX[i] = hudSprite.getX(i+1);
            iconY[i] = hudSprite.getY(i+1);
        }
    }
    
    /**
     * The sprite, cursor image and font renderers are cleared, so render() must not run after this.
     */
    public final void dispose() {
        if(magicPanel != null) {
            magicPanel.release();
            magicPanel = null;
        }
        if(itemPanel != null) {
            itemPanel.release();
        }
        GameCanvas.releaseImage(cursorImage, true);
        cursorImage = null;
        hudSprite = null;
        selectedIcon.dispose();
        selectedIcon = null;
        normalIcon.dispose();
        normalIcon = null;
    }

    /**
     * State 1 does nothing, so the menu stays inert until start() or until an action hands control
     * back.
     */
    public final void update() {
        switch (this.state) {
            case 0:
                enterReady();
                break;
            case 1:
                break;
            case 2:
                handleChoiceKeys();
                break;
            case 3:
                updateChoice();
                break;
            case 4:
                handleRoleInput();
                break;
        }
    }

    private void handleRoleInput() {
        switch (Battle.lastKey) {
            // Steps to the previous target with wrap-around; with three targets, index 0 becomes
            // 2.
            case -2:
            case -3:
            case Canvas.KEY_NUM4:
                roleIndex--;
                roleIndex = roleIndex < 0 ? roles.length - 1 : roleIndex;
                refreshRoleCursor();
                break;
            case -1:
            case -4:
            case Canvas.KEY_NUM6:
                // Steps to the next target with wrap-around; with three targets, index 2 becomes
                // 0.
                roleIndex++;
                roleIndex = roleIndex >= roles.length ? 0 : roleIndex;
                refreshRoleCursor();
                break;
            case -5:
            case -6:
            case Canvas.KEY_NUM5:
                log("caseRoleChoose——key_ok");
                // The hero attacks the highlighted unit, and the turn ends at once.
                battle.hero.startSingleAttack(roles[roleIndex], battle.getHeroes());
                returnToBattle();
                break;
            case -7:
                log("caseRoleChoose——key_cancel");
                // refreshRoleCursor sets cursorVisible to true first; the magic branch and the
                // default branch then hide it again, and choice decides which screen the player
                // returns to.
                refreshRoleCursor();
                switch (choice) {
                    case 1:
                        log("caseRoleChoose——key_cancel——MAGATTACK");
                        selectMagic();
                        cursorVisible = false;
                        break;
                    case 2:
                        log("caseRoleChoose——key_cancel——ITEM");
                        selectItem();
                        break;
                    default:
                        state = 2;
                        cursorVisible = false;
                        break;
                }
                break;
        }
    }

    private void selectItem() {
        // Reopens the item panel straight in state 3, skipping the command list and the reset that
        // resetSelection would do.
        state = 3;
        choice = 2;
        itemPanel.state = 1;
        itemPanel.shown = true;
    }

    private void selectMagic() {
        state = 3;
        choice = 1;
        magicPanel.state = 1;
    }

    private void returnToBattle() {
        cursorVisible = false;
        log("endToBattle");
        state = 1;
        // hand control back to the battle loop
        battle.state = 2;
    }

    /**
     * Each new turn starts with the first command highlighted and no cursor shown.
     */
    private void enterReady() {
        log("caseReady");
        choice = 0;
        state = 2;
        cursorVisible = false;
    }

    private void handleChoiceKeys() {
        switch (Battle.lastKey) {
            case -1:
            case Canvas.KEY_NUM2:
                movePrevChoice();
                break;
            case -2:
            case Canvas.KEY_NUM8:
                moveNextChoice();
                break;
            case -5:
            case -6:
            case Canvas.KEY_NUM5:
                // Only magic and item need setup: their panel state is set to 0 before state 3
                // starts running them; attack and escape go straight to updateChoice.
                resetSelection();
                state = 3;
                log("UIDONE");
                break;
            default:
                break;
        }
    }

    private void resetSelection() {
        switch (choice) {
            case 1:
                magicPanel.state = 0;
                log("initUiElement-MAGATTACK");
                break;
            case 2:
                itemPanel.state = 0;
                log("initUiElement-ITEM");
                break;
            default:
                break;
        }
    }

    private void updateChoice() {
        switch (choice) {
            case 1:
                updateMagicMenu();
                break;
            case 0:
                enterDefaultAction();
                break;
            case 2:
                updateItemMenu();
                break;
            case 3:
                escape();
                break;
            default:
                break;
        }
    }

    /**
     * The menu goes idle and the outcome is left to battle.tryEscape; unlike returnToBattle,
     * battle.state is not set here.
     */
    private void escape() {
        state = 1;
        battle.tryEscape();
        log("BattleUI:ESCAPE");
    }

    private void updateItemMenu() {
        // The key is handed to the panel before its update so that it acts on this frame's key;
        // state 2 then means an item was picked, and state 3 returns to the command list.
        itemPanel.pendingCommand = Battle.lastKey;
        itemPanel.update();
        if (itemPanel.state == 2) {
            Item item = itemPanel.currentEntry();
            battle.hero.onActionSelected(item);
            // The item is applied with the hero as its own target, and useUpSelected is then
            // called on the panel before the turn ends.
            battle.hero.startSingleAttack(battle.hero, battle.getHeroes());
            itemPanel.useUpSelected();
            returnToBattle();
        } else if (itemPanel.state == 3) {
            enterChooseState();
        }
    }

    private void updateMagicMenu() {
        // Same handshake as the item panel: the key goes in first, then state 2 or 3 is read after
        // the update.
        magicPanel.command = Battle.lastKey;
        magicPanel.update();
        if (magicPanel.state == 2) {
            LevelSelect selected = magicPanel.getItem();
            battle.hero.onActionSelected(selected);
            // Each pick raises the chosen skill's level by one before any attack starts.
            selected.skill.setLevel(selected.skill.level + 1);
            // A single-target skill goes on to choosing a target; any other skill hits all living
            // monsters at once and ends the turn.
            if (selected.isSingleTarget()) {
                log("SingleAttack");
                startRoleChoose(battle.getAliveMonsters());
            } else {
                battle.hero.startTeamAttack(battle.getAliveMonsters(), battle.getHeroes());
                returnToBattle();
            }
        } else if (magicPanel.state == 3) {
            enterChooseState();
        }
    }

    private void enterChooseState() {
        state = 2;
        log("setUiChooseState()");
    }

    private void enterDefaultAction() {
        // The plain attack makes the hero's attackAction current, then picks a target in the same
        // way as single-target skills.
        battle.hero.onActionSelected(battle.hero.attackAction);
        startRoleChoose(battle.getAliveMonsters());
    }

    /**
     * roles must hold at least one unit, since refreshRoleCursor reads roles[0] at once; the index
     * restarts at 0 on every entry.
     */
    private void startRoleChoose(BattleUnit[] roles) {
        log("caseRoleChooseInit");
        this.roles = roles;
        roleIndex = 0;
        refreshRoleCursor();
        state = 4;
    }

    private void refreshRoleCursor() {
        if (roleIndex == 1) {
            log("roleChooseId=" + roleIndex);
        }
        BattleUnit unit = roles[roleIndex];
        // The cursor sits 5 pixels left of and 60 pixels above the creature's position; a creature
        // at 120,200 puts it at 115,140.
        setCursor(unit.creature.x - 5, unit.creature.y - 60);
    }

    private void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        cursorVisible = true;
    }

    /**
     * Wraps backwards: choice 0 becomes 3.
     */
    private void movePrevChoice() {
        choice--;
        choice = choice < 0 ? 3 : choice;
    }

    /**
     * Wraps forwards: choice 3 becomes 0.
     */
    private void moveNextChoice() {
        choice++;
        choice = choice > 3 ? 0 : choice;
    }

    /**
     * Later draws cover earlier ones, so the two panels are painted last, over the icons, status
     * bar and cursor.
     */
    public final void render(Graphics g) {
        drawCommandIcons(g);
        if (cursorVisible) {
            drawRoleInfo(g);
        }
        // The status bar is hidden only while state 3 is running the magic panel or the item
        // panel.
        if (state != 3 || (choice != 2 && choice != 1)) {
            drawStatusBar(g);
        }
        drawCursor(g);
        itemPanel.paint(g);
        magicPanel.paint(g);
    }

    private void drawCommandIcons(Graphics g) {
        if (state == 2) {
            // The menu background is drawn with frame choice at 214,120, and the frame is then set
            // back to 0 before the glyphs are drawn.
            hudSprite.setAnimation(9, false);
            hudSprite.setFrame(choice);
            hudSprite.renderAt(g, 214, 120);
            hudSprite.setFrame(0);
            FontRenderer icon = choice == 0 ? selectedIcon : normalIcon;
            // Each icon is drawn at the sprite origin plus one pixel, using the offsets read in
            // initGraphics.
            icon.drawText(g, "攻", iconX[0] + 215, iconY[0] + 121, Graphics.LEFT, Graphics.TOP);
            icon = choice == 1 ? selectedIcon : normalIcon;
            icon.drawText(g, "技", iconX[1] + 215, iconY[1] + 121, Graphics.LEFT, Graphics.TOP);
            icon = choice == 2 ? selectedIcon : normalIcon;
            icon.drawText(g, "药", iconX[2] + 215, iconY[2] + 121, Graphics.LEFT, Graphics.TOP);
            icon = choice == 3 ? selectedIcon : normalIcon;
            icon.drawText(g, "逃", iconX[3] + 215, iconY[3] + 121, Graphics.LEFT, Graphics.TOP);
        }
    }

    private void drawStatusBar(Graphics g) {
        // Expects the hero's data to be a PlayerStats, or the cast fails.
        PlayerStats hero = (PlayerStats) Battle.instance.hero.creature;
        hudSprite.setAnimation(8, false);
        hudSprite.renderAt(g, 0, statusBarY);
        g.setColor(0x00FF0000);
        // Both bars are at most 34 pixels long and 2 high, 16 pixels above statusBarY: red for HP
        // at x=17 and cyan for MP at x=127.
        g.fillRect(17, statusBarY - 16, calcBar(34, hero.hp, hero.maxHp()), 2);
        g.setColor(colorCyan);
        g.fillRect(127, statusBarY - 16, calcBar(34, hero.mp, hero.maxMp()), 2);
        g.setColor(colorGreen);
        GameCanvas.drawOutlinedText(g, hero.hp + "/" + hero.maxHp(), 0, statusBarY - 10, colorGreen, colorBlack, Graphics.TOP | Graphics.LEFT);
        g.setColor(colorYellow);
        GameCanvas.drawOutlinedText(g, hero.mp + "/" + hero.maxMp(), 127, statusBarY - 10, colorYellow, colorBlack, 0);
    }

    private void drawRoleInfo(Graphics g) {
        drawRoleDetail(g, roles[roleIndex]);
    }

    /**
     * Casts role.creature to Monster, so it needs a monster unit; every target list built in this
     * class comes from getAliveMonsters.
     */
    public final void drawRoleDetail(Graphics g, BattleUnit role) {
        Monster monster = (Monster) role.creature;
        g.setColor(colorYellow);
        GameCanvas.drawOutlinedText(g, monster.name, 4, 0, colorYellow, colorBlack, Graphics.TOP | Graphics.LEFT);
        int offsetY = Fonts.font.getHeight() + 1;
        hudSprite.setAnimation(7, false);
        hudSprite.renderAt(g, -17, offsetY);
        g.setColor(colorGreen);
        // The monster's health bar uses the same 34-pixel scale as the hero's bars.
        g.fillRect(5, offsetY + 6, calcBar(34, monster.hp, monster.maxHp()), 2);
        GameCanvas.drawOutlinedText(g, monster.hp + "/" + monster.maxHp(), 3, offsetY + 9, colorYellow, colorBlack, Graphics.TOP | Graphics.LEFT);
    }

    private void drawCursor(Graphics g) {
        if (cursorVisible) {
            // If the cursor image is missing, a 10 by 10 green square is drawn in its place.
            if (cursorImage != null) {
                g.drawImage(cursorImage, cursorX, cursorY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.setColor(0x0000FF00);
                g.fillRect(cursorX, cursorY, 10, 10);
            }
        }
    }

    /**
     * The next update() sees state 0, resets choice and opens command choice.
     */
    public final void start() {
        log("start");
        state = 0;
    }

    // bar length in pixels; any positive value shows at least one pixel
    private static int calcBar(int width, int current, int max) {
        // Example: width 34, current 5, max 200 gives 170/200 = 0, which is raised to 1; current
        // 100 gives 17; max 0 gives 0.
        int bar = max == 0 ? 0 : width * current / max;
        if (current > 0) {
            bar = bar == 0 ? bar + 1 : bar;
        }
        return bar;
    }

    private void log(String message) {
        if (debug) {
            System.out.println("BattleUI:" + message);
        }
    }
}
