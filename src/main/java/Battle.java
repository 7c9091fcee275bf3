/*
 * Runs one turn-based fight between the lead party member and at most two monsters, driven by a
 * numeric state field that update advances once per frame. The owner calls setBackground before
 * startBattle, then resetState to begin. Each frame it calls update, onKey and paint, and it polls
 * isWonOrEscaped or isDefeatOver; dispose frees everything. Rounds alternate through phase between
 * the hero (0) and one monster (1), with a short pause before each side acts. Award, defeat text
 * and dialog layers are drawn over the field, and several public statics (instance, dialog,
 * lastKey, random, positions) are exposed for outside use.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**游戏战斗逻辑
 */
public final class Battle implements ResourcePaths {

	/**
	 * Background id computed by setBackground; it stays -1 until then, and in that case
	 * startBattle loads no background.
	 */
	private static int pendingBackgroundId = -1;
	/**
	 * Script table index for background lookups; it is fetched on the first resolveBackgroundId
	 * call and reused afterwards, since nothing here sets it back to -1.
	 */
	private static int cachedBackgroundKey = -1;
    private DialogText defeatText;
    /**
     * Counts updates spent in state 15 before a side acts.
     */
    private int pauseTicks;
    /**
     * Slot of the monster whose turn it is; nextAliveMonster advances it before each monster turn,
     * so with two monsters the first monster turn starts at slot 1 unless that one is skipped.
     */
    private int monsterIndex;
    /**
     * Message queue created by the first showDialog call and released in dispose.
     */
    public static MessageQueue dialog;
    public static Battle instance;
    /**
     * Percent chance that tryEscape succeeds; initConstants sets it to 30.
     */
    public static int escapeChance;
    public ScriptRunner waitingScript;
    /**
     * Whose turn it is: 0 for the hero, 1 for a monster; toggleTurn flips it.
     */
    private int phase;
    public static int heroX;
    public static int heroY;
    /**
     * Screen positions per monster slot, applied by positionMonsters.
     */
    public static int[] monsterOffsetX;
    public static int[] monsterOffsetY;
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Key received since the last update; it is cleared at the end of update, so isConfirmKey only
     * sees this frame's key.
     */
    public static int lastKey = 0;
    /**
     * Battle state read by updateState. It is -1 until resetState, 0 at the start of a round, 15
     * during the pause and 1 when a side starts acting. It is 2 while waiting for the acting unit
     * and 9 during the hero's menu turn. After that come 4 for the defeat text, 14 when defeat is
     * over, 10 or 11 for the escape result, 12 for the award, 13 while the award panel shows, and
     * 3 when finished.
     */
    public int state;
    public BattleScene hero;
    /**
     * Two fixed slots; monsterCount tells how many are filled.
     */
    private BattleAttacker monsters[];
    private int monsterCount;
    private BattleUI actionMenu;
    private BattleResult awardPanel;
    /**
     * Only beginRound touches this, removing its first element if there is one.
     */
    private Vector pendingActions;
    /**
     * Everything painted by paintDrawables, kept in layer order by sortDrawables.
     */
    private Vector drawables;
    private Image background;
    public TextPool minusDigitsFont;
    public TextPool plusDigitsFontA;
    public TextPool plusDigitsFontB;
    private static int pendingSheetId = -1;
    public static boolean debugLog = false;
    /**
     * When false, paintAll skips units, the action menu and the monster detail; it is cleared on
     * defeat and before the award.
     */
    public boolean drawEnabled;
    /**
     * Set while a monster acts so paintAll shows its detail; cleared at the next beginRound.
     */
    private boolean showActingMonster;

    public Battle()
    {
        monsterCount = 0;
        pauseTicks = 0;
        monsterIndex = 0;
        showActingMonster = false;
        instance = this;
        init();
    }

    /**
     * Shows a message at once if no dialog text is showing, otherwise queues it; the first call
     * creates the queue with the message already in it.
     */
    public static void showDialog(String message){
        if(dialog == null)
        {
            dialog = new MessageQueue(message);
            return;
        }
        if(dialog.isIdle()){
            dialog.showText(message);
        }else{
            dialog.enqueue(message);
        }
    }

    public final void update()
    {
        if(dialog != null) {
        	dialog.next();
        }
        updateState();
        awardPanel.update();
        // In the award states 12 and 13 the action menu and units stop updating while the award
        // panel runs.
        if(state != 13 && state != 12){
        	actionMenu.update();
        	updateAll();
        }
        updateNumbers();
        sortDrawables();
        defeatText.update();
        lastKey = 0;
    }

    private void updateNumbers()
    {
    	minusDigitsFont.update();
    	plusDigitsFontA.update();
    	plusDigitsFontB.update();
    }

    private static boolean rollEscape()
    {
        // With escapeChance 30 this succeeds when randomInt(100) returns 0 to 29, so on 30 of 100
        // outcomes.
        return rollPercent(escapeChance);
    }

    public final void tryEscape()
    {
    	// 10 is a successful escape and 11 a failed one; both are finished in finishEscape.
    	state = (rollEscape()) ? 10 : 11;
        // Only a failed escape shows a message; finishEscape waits for it to close before giving
        // the turn away.
        if(state == 11){
            showDialog("逃跑失败");
        }
    }

    /**
     * Nulls every part, so the object cannot update or paint afterwards; it also clears the sprite
     * cache, so later SpriteBase loads start from an empty cache.
     */
    public final void dispose()
    {
        instance = null;
        GameCanvas.stopMusic();
        disposeUnits();
        awardPanel.release();
        awardPanel = null;
        actionMenu.dispose();
        actionMenu = null;
        GameCanvas.removeScript(Integer.toHexString(pendingSheetId));
        GameCanvas.releaseImage(background, true);
        background = null;
        disposeNumbers();
        drawables.removeAllElements();
        drawables = null;
        defeatText.reset();
        defeatText = null;
        SpriteBase.clearSpriteCache();
        if(dialog != null)
        {
            dialog.release();
            dialog = null;
        }
        log("free");
    }

    private void disposeNumbers()
    {
        log("allDamageFree");
        minusDigitsFont.clear();
        minusDigitsFont = null;
        plusDigitsFontA.clear();
        plusDigitsFontA = null;        
        plusDigitsFontB.clear();
        plusDigitsFontB = null;
    }

    private void disposeUnits()
    {
    	hero.dispose();
    	hero = null;
        for(int i = 0; i < monsterCount; i++){
        	monsters[i].dispose();
        }
        monsters = null;
    }

    public final void onKey(int key){
        // While a dialog is showing, keys go only to it and lastKey is not set.
        if(dialog != null && !dialog.isIdle()){
            dialog.handleKey(key);
            return;
        }
        lastKey = key;
        // Keys also go to defeatText, which waitDefeatText polls in state 4.
        defeatText.handleKey(key);
    }

    public final void paint(Graphics graphics)
    {
        paintAll(graphics);
        awardPanel.paint(graphics);
        // With GameCanvas.bossEscaped set, the defeat text is not drawn and waitDefeatText ends
        // state 4 at once.
        if(!GameCanvas.bossEscaped){
        	defeatText.paint(graphics);
        }
    }

    private void paintUnits(Graphics graphics)
    {
    	hero.paint(graphics);
        for(int i = 0; i < monsterCount; i++){
        	monsters[i].paint(graphics);
        }
    }

    private void paintNumbers(Graphics graphics){
    	minusDigitsFont.render(graphics);
    	plusDigitsFontA.render(graphics);
    	plusDigitsFontB.render(graphics);
    }

    private void paintAll(Graphics graphics)
    {
        graphics.setFont(Fonts.font);
        graphics.setColor(0);
        // Clears the whole 240 by 320 screen to black, then layers the background, sorted
        // drawables, damage numbers, units and menu, with the dialog drawn last on top.
        graphics.fillRect(0, 0, 240, 320);
        paintBackground(graphics);
        paintDrawables(graphics);
        paintNumbers(graphics);
        if(drawEnabled)
        {
        	paintUnits(graphics);
        	actionMenu.render(graphics);
            if(showActingMonster) {
            	actionMenu.drawRoleDetail(graphics, monsters[monsterIndex]);
            }
        }
        if(dialog != null) {
        	 dialog.draw(graphics);
        }
    }

    public final boolean isDefeatOver()
    {
        // State 14 is set by waitDefeatText once the defeat text is finished.
        if(state == 14){
            return true;
        }else{
            return false;
        }
    }

    public final boolean isWonOrEscaped()
    {
        // State 3 is reached after the award panel finishes or after a successful escape.
        if(state == 3){
            return true;
        }else{
            return false;
        }
    }

    private void addMonster(Monster monster){
        // Only two slots exist; a third monster is dropped but still logged.
        if(monsterCount < 2)
        {
            BattleAttacker attacker = new BattleAttacker(monster, this);
            monsters[monsterCount] = attacker;
            monsterCount++;
            drawables.addElement(attacker);
            // Repositions every monster after each addition.
            positionMonsters();
        }
        log("addMonster,monster.size=" + monsterCount);
    }

    private void positionMonsters(){    	
        for(int i = 0; i < monsterCount; i++){
        	monsters[i].setPosition(monsterOffsetX[i], monsterOffsetY[i]);
        }
    }

    /**
     * A background appears only if setBackground ran first; each call reloads the background and
     * adds one monster.
     */
    public final void startBattle(int monsterID){
    	initBackground();
        log("index=" + monsterID);
        addMonster(new Monster(monsterID));
        log("(int index,int battleLocationType,String monsterName),monster.size=" + monsterCount);
    }

    private void loadPendingBackground(){
        loadBackground(pendingBackgroundId);
    }

    private void initBackground(){
        log("initYudiSheet");
        loadPendingBackground();
    }

    private void loadBackground(int backgroundID){
        // -1 means no background: any current image is released and none is loaded.
        if(backgroundID == -1)
        {
            if(background != null){
            	GameCanvas.releaseImage(background, true);
            	background = null;
            }
            return;
        }
        // The old image is released before the new one loads, so only one background is held at a
        // time.
        if(background != null)
        {
        	GameCanvas.releaseImage(background, true);
        	background = null;
        }
        background = GameCanvas.loadImage("/png/" + GameCanvas.toHex(backgroundID) + ".png");
    }

    private static void log(String logInfo){
        if(debugLog){
            System.out.println("Battle:" + logInfo);
        }
    }

    private void init(){
        defeatText = new DialogText();
        phase = 0;
        drawEnabled = true;
        drawEnabled = true;
        // initConstants must run before initHero, which places the hero at heroX, heroY, and
        // drawables must exist before initHero adds the hero to it.
        initConstants();
        monsters = new BattleAttacker[2];
        pendingActions = new Vector(6, 2);
        drawables = new Vector(10, 2);
        // State -1 matches no case in updateState, so nothing happens until resetState.
        state = -1;
        initFonts();
        initHero();
        actionMenu = new BattleUI(this);
        awardPanel = new BattleResult();
        log("battle init over 2011年2月24日版本");
    }

    private void initFonts()
    {
        // The minus font holds digits and '-', the two plus fonts hold digits and '+'.
        minusDigitsFont = new TextPool(ResourcePaths.minusDigitsPath, "0123456789-", 9, 12);
        plusDigitsFontA = new TextPool(ResourcePaths.plusDigitsPathA, "0123456789+", 11, 12);
        plusDigitsFontB = new TextPool(ResourcePaths.plusDigitsPathB, "0123456789+", 9, 9);
    }

    /**
     * Static, so every new battle resets these and undoes any setEscapeAllowed change to
     * escapeChance.
     */
    private static void initConstants(){
        heroX = 168;
        heroY = 203;
        monsterOffsetX = new int[2];
        monsterOffsetX[0] = 56;
        monsterOffsetX[1] = 83;
        monsterOffsetY = new int[2];
        monsterOffsetY[0] = 214;
        monsterOffsetY[1] = 178;
        escapeChance = 30;
    }

    public final void resetState(){
        // The next update runs beginRound.
        state = 0;
    }

    private void updateState(){
        switch(state){
        case 0:
            beginRound();
            break;

        case 1:
            startSideAction();
            break;

        case 2:
            waitActiveUnit();
            break;

        case 3:
            break;
            
        case 4:
        	waitDefeatText();
            break;
        case 10:
        case 11:
            finishEscape();
            break;

        case 12:
            doAward();
            break;

        case 13:
        	checkAwardDone();
            break;
        case 15:
        	tickPause();
            break;
        }
    }

    private void tickPause(){
        // Counts from 0 to 10 and switches on the following call, so state 15 lasts 11 updates
        // before state 1.
        if(pauseTicks == 10){
        	pauseTicks = 0;
        	state = 1;
            return;
        }else{
            pauseTicks++;
            return;
        }
    }

    private void waitDefeatText(){
        // The game-over text stays up until defeatText is idle, unless the boss escaped.
        if(GameCanvas.bossEscaped || defeatText.isIdle()){
            state = 14;
        }
    }

    // 发放战斗奖励并显示结算面板
    private void doAward(){
        drawEnabled = false;
        // Totals cover every monster slot; all of them are dead here, since checkEnd enters state
        // 12 only when none are alive.
        int money = sumMoney();
        int exp = sumExp();
        ItemInfo item = rollDrop();
        GameCanvas.addGold(money);
        ((PlayerStats)hero.creature).addExp(exp);
        // The level-up and new-skill results are used only as flags for the award panel.
        boolean levelUp = ((PlayerStats)hero.creature).checkLevelUp();
        boolean newSkill = ((PlayerStats)hero.creature).refreshSkills();
        if(item != null){
            GameCanvas.inventory.addItem(item.itemId, 1);
        }
        awardPanel.setResult(exp, item, money, levelUp, newSkill);
        log("Award");
        state = 13;
        // Clears each monster's turnReady once the panel is set up.
        resetFlags();
    }

    private int sumMoney(){
        int total = 0;
        for(int i = 0; i < monsterCount; i++){
            total += ((Monster)monsters[i].creature).getMoney();
        }
        return total;
    }

    private int sumExp(){
        int total = 0;
        for(int i = 0; i < monsterCount; i++){
            total += ((Monster)monsters[i].creature).getExp();
        }
        return total;
    }

    // 每只怪物有一半几率掉落物品，最多掉落一件
    private ItemInfo rollDrop(){
        // With two monsters a drop is triggered on 3 of 4 outcomes; the item is whatever
        // Monster.randomDrop returns, and doAward checks it for null.
        ItemInfo item = null;
        for(int i = 0; i < monsterCount; i++){
            if(randomInt(2) == 0){
                item = Monster.randomDrop();
                break;
            }
        }
        return item;
    }

    private void resetHeroAnim()
    {
        hero.resetAnim();
    }

    private void checkAwardDone()
    {
    	if(awardPanel.isFinished()) {
    		state = 3;
    	}
    }

    private void finishEscape()//战斗结束
    {
        // State 10, a success, ends the fight at once with state 3 and no award.
        if(state == 10)
        {
        	state = 3;
            resetHeroAnim();
            return;
        }
        // State 11 waits until the failure message is closed, then sends -5 to the dialog,
        // restarts the round and flips phase so the other side acts next.
        if(dialog != null && dialog.isIdle())
        {
        	state = 0;
            dialog.handleKey(-5);
            toggleTurn();
        }
    }

    public static boolean isConfirmKey(){
        // Either the -5 key code or the 5 key counts as confirm.
        if(lastKey == -5 || lastKey == Canvas.KEY_NUM5)
        {
            return true;
        }else
        {
            return false;
        }
    }

    private void startSideAction(){
        switch(phase){
        // Phase 0 hands control to the action menu by setting state 9; updateState has no case for
        // 9, so the round waits until something sets state again.
        case 0:
        	state = 9;
            actionMenu.start();
            hero.startTurn();
            break;

        case 1:
        	// Phase 1 picks the next usable monster and starts its attack with the hero as the
        	// only target.
        	state = 2;
        	nextAliveMonster();
            BattleUnit party[] = {
                hero
            };
            // allies lists every monster, dead or alive.
            BattleUnit allies[] = new BattleUnit[monsterCount];
            for(int i = 0; i < monsterCount; i++) {
            	allies[i] = monsters[i];
            }
            monsters[monsterIndex].startAttack(party, allies);
            showActingMonster = true;
            break;
        }
    }

    private void nextAliveMonster(){
    	monsterIndex++;
    	// Wraps to 0 past the last slot: with two monsters, 1 becomes 2 and then 0; the call
    	// recurses past any monster whose isSkipped is true.
    	monsterIndex = monsterIndex != monsterCount ? monsterIndex : 0;
        if(monsters[monsterIndex].isSkipped()){
        	nextAliveMonster();
        }
    }

    public final BattleAttacker[] getAliveMonsters(){
        // Returns a new array of the monsters not dead, in slot order; it is empty when all are
        // dead, which checkEnd treats as victory.
        Vector aliveMonsters = new Vector(3, 2);
        for(int i = 0; i < monsterCount; i++){
            if(!monsters[i].creature.isDead()){
                aliveMonsters.addElement(monsters[i]);
            }
        }
        BattleAttacker aliveArray[] = new BattleAttacker[aliveMonsters.size()];
        for(int i = 0; i < aliveMonsters.size(); i++) {
        	aliveArray[i] = (BattleAttacker)aliveMonsters.elementAt(i);
        }
        return aliveArray;
    }

    private void waitActiveUnit(){
        BattleUnit active;
        if(phase == 0){
            active = hero;
        }else
        {
            active = getMonster(monsterIndex);
        }      
        // Once the acting unit reports ready, the turn passes to the other side and checkEnd picks
        // the next state.
        if(active.isReady()){
        	toggleTurn();
        	checkEnd(true);
        }
    }

    private void toggleTurn(){
        if(phase == 0){
        	phase = 1;
        }else{
        	phase = 0;
        }
    }

    private void checkEnd(boolean nextRound)//战斗结束的执行
    {
        // Defeat is checked before victory, so if both sides fall at once the hero loses.
        if(hero.isDefeated())
        {
        	state = 4;
            // State 4 then waits for defeatText to finish this text.
            defeatText.start("\u5927\u68a6\u521d\u9192\u5df2\u5343\u5e74|\u7eeb\u4e71\u7f57\u886b|\u6599\u5ced\u98ce\u5bd2|\u653e\u773c\u96be\u89c5\u65e7\u8863\u51a0|\u4ea6\u771f\u4ea6\u5e7b|\u5982\u68a6\u5982\u70df", 220, 5, (byte)1);
            resetHeroAnim();
            drawEnabled = false;
            log("MAIN_STATE_GAME_OVER");
            return;
        }
        if(getAliveMonsters().length == 0)
        {
        	state = 12;
            resetHeroAnim();
            log("MAIN_STATE_INIT_AWARD");
            drawEnabled = false;
            return;
        }
        // waitActiveUnit always passes true, which returns to state 0 and its pause; false would
        // go straight to state 1.
        if(nextRound)
        {
        	state = 0;
            log("MAIN_STATE_READY");
            return;
        }else
        {
        	state = 1;
            return;
        }
    }

    private void beginRound(){
    	state = 15;
        // Drops the oldest pending action, if any, once per round.
        if(!pendingActions.isEmpty()){
        	pendingActions.removeElementAt(0);
        }
        showActingMonster = false;
        log("MAIN_STATE_GAME");
    }

    private void paintBackground(Graphics graphics)
    {
        if(background != null){
        	graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintDrawables(Graphics graphics)
    {
        // Sorted here as well as in update.
        sortDrawables();
        for(int i = 0; i < drawables.size(); i++){
        	((Renderable)drawables.elementAt(i)).render(graphics);
        }
    }

    private void initHero(){
        hero = new BattleScene(GameCanvas.party[0], this);
        hero.setPosition(heroX, heroY);
        addDrawable(hero);
    }

    public final void addDrawable(Renderable renderable){
    	drawables.addElement(renderable);
    }

    private void updateAll(){
    	hero.update();
        for(int i = 0; i < monsterCount; i++){
        	monsters[i].update();
        }
    }

    private void sortDrawables(){
        // Bubble sort that puts higher layers first, so lower layers paint later and land on top.
        // It swaps only on a strictly greater layer, so equal layers keep their order; layers
        // [1,3,2] become [3,2,1].
        for(int i = 0; i < drawables.size() - 1; i++)
        {
            for(int j = 0; j < drawables.size() - 1; j++)
            {
                Renderable one = (Renderable)drawables.elementAt(j);
                Renderable two = (Renderable)drawables.elementAt(j + 1);
                if(two.layer > one.layer){
                    swapDrawables(j, j + 1, drawables);
                }
            }       
        }    
    }

    private static void swapDrawables(int i, int j, Vector vector){
        // Swaps by insert and remove, written for i < j as sortDrawables calls it. For [A,B] with
        // i 0 and j 1: inserting B at 0 gives [B,A,B], removing index 1 gives [B,B], inserting A
        // at 1 gives [B,A,B], and removing index 2 leaves [B,A].
        Object tmp = vector.elementAt(i);
        vector.insertElementAt(vector.elementAt(j), i);
        vector.removeElementAt(i + 1);
        vector.insertElementAt(tmp, j);
        vector.removeElementAt(j + 1);
    }

    private BattleAttacker getMonster(int index){
        return monsters[index];
    }

    public static boolean rollPercent(int percent)
    {
        if(randomInt(100) < percent) {
            return true;
        }
        return false;
    }

    public static int randomInt(int bound)
    {
        // A bound of 0 returns 0; otherwise Math.abs folds the signed remainder into 0 to bound-1
        // for a positive bound.
        if(bound == 0){
            return 0;
        }
        return Math.abs(random.nextInt() % bound);
    }

    public static int randomRange(int min, int max)
    {
        // The result lies from min to max-1: randomRange(5, 10) yields 5 to 9, and equal bounds
        // give min through randomInt(0).
        return randomInt(max - min) + min;
    }

    public final BattleScene[] getHeroes()
    {
        // A one-element array holding the single hero.
        BattleScene playerArray[] = {
        		hero
        };
        return playerArray;
    }

    private static void setEscapeChance(int value){
        escapeChance = value;
    }

    private void resetFlags(){
        for(int i = 0; i < monsterCount; i++){
        	monsters[i].turnReady = false;
        }
    }

    public static void setBackground(int logicIndex)
    {
        // The id is resolved now and loaded by the next startBattle.
        pendingBackgroundId = resolveBackgroundId(logicIndex);
    }

    private static int resolveBackgroundId(int logicIndex)
    {
        // The high byte of logicIndex names the table and the low 24 bits the row, with column 0
        // holding the background id; for 0x05000003 the table key is "5000000" and the row is 3.
        // Any result below 1 falls back to a fixed default id.
        int backgroundId = -1;
        if(cachedBackgroundKey == -1){
        	cachedBackgroundKey = GameCanvas.loadScriptIndex(Integer.toHexString(logicIndex >> 24 << 24));
        }
        if(cachedBackgroundKey > -1){
        	backgroundId = GameCanvas.readScriptValue(cachedBackgroundKey, logicIndex & 0xffffff, 0);
        }
        if(backgroundId < 1){
        	backgroundId = 0x0300000E;
        }
        return backgroundId;
    }

    public static void setEscapeAllowed(int modifier)
    {
        // Modifier 1 keeps the current escapeChance; any other value sets it to 0, so rollPercent
        // never succeeds and tryEscape always fails.
        if(modifier == 1){
            setEscapeChance(escapeChance);
        }else{
            setEscapeChance(0);
        }
    }
}
