/*
 * Plays the battle scenario on one running game through GameHarness reflection. The tests run in
 * name order and each one starts from where the last one left off. Test a starts a new game and
 * wins the scripted bandit fight. Test b adds potions and starts a second fight with the bandit,
 * which tests c and d go on using until d escapes. Test e then walks from that spot onto the hill
 * until a random battle starts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J9 on one game: the bandit's scripted battle won by attacking; in a second fight with him a
 * skill, an item and escape; then a random encounter on the hill.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    /**
     * The itemId that count matches and that the skill test adds two of with addItem.
     */
    static final int POTION = 0x0B000000;

    static Object battle() throws Exception {
        return GameHarness.get("battle");
    }

    static Object stats() throws Exception {
        return ((Object[]) GameHarness.get("party"))[0];
    }

    static Object monster(int i) throws Exception {
        // The creature behind monster unit i, in the order of the battle's monsters array.
        return GameHarness.getField(((Object[]) GameHarness.getField(battle(), "monsters"))[i], "creature");
    }

    /**
     * Sums the counts of every inventory slot holding the itemId and skips null slots, giving 0
     * when none is found. Using one item lowers the total by one, whatever slot it sat in.
     */
    static int count(int id) throws Exception {
        Object bag = GameHarness.get("inventory");
        Object[] items = (Object[]) GameHarness.getField(bag, "items");
        int[] counts = (int[]) GameHarness.getField(bag, "counts");
        int n = 0;
        for (int i = 0; i < items.length; i++)
            if (items[i] != null && GameHarness.num(items[i], "itemId") == id)
                n += counts[i];
        return n;
    }

    /** Waits for the hero's turn: the command menu taking keys. */
    static void heroTurn() throws Exception {
        GameHarness.waitFor("the command menu", () -> GameHarness.num(battle(), "state") == 9
                && GameHarness.num(GameHarness.getField(battle(), "actionMenu"), "state") == 2, 30000);
    }

    /** Picks command n of 攻/技/药/逃 with down (the cursor stays where it was last) and fire. */
    static void command(int n) throws Exception {
        heroTurn();
        Object menu = GameHarness.getField(battle(), "actionMenu");
        // At most four presses, one per command. A cursor that never reaches n fails the assert
        // below instead of hanging.
        for (int i = 0; i < 4 && GameHarness.num(menu, "choice") != n; i++)
            GameHarness.press(GameHarness.DOWN);
        assertEquals(n, GameHarness.num(menu, "choice"));
        GameHarness.press(GameHarness.FIRE);
    }

    static void fireAtTarget() throws Exception {
        GameHarness.waitFor("the target choice", () -> GameHarness.num(GameHarness.getField(battle(), "actionMenu"), "state") == 4);
        GameHarness.press(GameHarness.FIRE);
    }

    /** Seeds Battle.random so that the next roll of Battle.randomInt(100) escapes or not. */
    static void seedEscape(boolean escapes) throws Exception {
        // Tries seeds 0, 1, 2 and on with the draw Math.abs(nextInt() % 100), which gives 0 to 99.
        // The first draw is compared with 30 for the escape, the second is passed over, and the
        // third must be 5 or more. The loop ends only when a seed fits.
        for (long seed = 0;; seed++) {
            Random r = new Random(seed);
            boolean ok = Math.abs(r.nextInt() % 100) < 30;
            r.nextInt();
            // The monster's hit that follows a failed escape: no dodge (5 %).
            if (ok == escapes && Math.abs(r.nextInt() % 100) >= 5) {
                // A fresh Random with the found seed replaces the static field, so the game
                // replays these same draws.
                battle().getClass().getField("random").set(null, new Random(seed));
                return;
            }
        }
    }

    /** From where the hero stands below the bandit, faces him and talks: the battle starts. */
    static void talkToBandit() throws Exception {
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the battle", () -> GameHarness.state() == 6, 30000);
    }

    static void scriptResumed() throws Exception {
        GameHarness.waitFor("the map", () -> GameHarness.state() == 4 && battle() == null, 30000);
        // Counter 20 must be back to 0 once the battle is gone and the map shows.
        assertEquals(0, ((int[]) GameHarness.get("counters"))[20]);
        GameHarness.waitFor("the bandit's words after the battle",
                () -> "山贼：好汉饶命！".equals(GameHarness.message()));
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void aBanditBattleWonByAttacking() throws Exception {
        GameHarness.newGame();
        // Walks right to x 248, then up to y 90, which leaves the hero below the bandit; test b
        // starts its fight from there.
        GameHarness.walk(GameHarness.RIGHT, () -> GameHarness.heroValue(2) >= 248);
        GameHarness.walk(GameHarness.UP, () -> GameHarness.heroValue(3) <= 90);
        talkToBandit();
        assertEquals(2, GameHarness.num(battle(), "monsterCount"));
        assertEquals("山贼", GameHarness.getField(monster(0), "name"));
        int gold = (Integer) GameHarness.get("coins");
        int bandit = GameHarness.num(monster(0), "hp");
        int wolf = GameHarness.num(monster(1), "hp");

        // Right moves the target from the bandit to the wolf.
        command(0);
        GameHarness.waitFor("the target choice", () -> GameHarness.num(GameHarness.getField(battle(), "actionMenu"), "state") == 4);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the wolf hit", () -> GameHarness.num(monster(1), "hp") < wolf);
        // The bandit's hp is unchanged, so only the chosen target was hit.
        assertEquals(bandit, GameHarness.num(monster(0), "hp"));
        while (true) {
            GameHarness.waitFor("the hero's turn or the victory", () -> GameHarness.num(battle(), "state") == 13
                    || GameHarness.num(battle(), "state") == 9 && GameHarness.num(GameHarness.getField(battle(), "actionMenu"), "state") == 2, 30000);
            if (GameHarness.num(battle(), "state") == 13)
                break;
            // Fire alone takes the attack, since the cursor stays on 攻 from the first turn.
            GameHarness.press(GameHarness.FIRE);
            fireAtTarget();
        }
        GameHarness.waitFor("战斗胜利", () -> "战斗胜利".equals(GameHarness.message(GameHarness.getField(battle(), "dialog"))));
        Object award = GameHarness.getField(battle(), "awardPanel");
        Object drop = GameHarness.getField(award, "item");
        // Exp 12 + 8 and gold 15 + 10 from the monster stats; 20 exp reach level 2, which opens 风卷.
        assertEquals(20, GameHarness.num(award, "exp"));
        assertEquals(25, GameHarness.num(award, "gold"));
        assertEquals(gold + 25, ((Integer) GameHarness.get("coins")).intValue());
        assertEquals(2, GameHarness.num(stats(), "level"));
        assertEquals(0, GameHarness.call(stats(), "getExp"));
        assertTrue((Boolean) GameHarness.getField(award, "levelUp"));
        assertTrue((Boolean) GameHarness.getField(award, "learnSkill"));
        // A drop may not come; when one does, a new game's bag holds exactly one of it.
        if (drop != null)
            assertEquals(1, count(GameHarness.num(drop, "itemId")));
        GameHarness.press(GameHarness.FIRE);
        // The first fire moves the award panel to state 2, and the second closes it so the script
        // goes on.
        GameHarness.waitFor("the award panel", () -> GameHarness.num(award, "state") == 2);
        GameHarness.press(GameHarness.FIRE);
        scriptResumed();
    }

    @Test
    public void bSkillCostsMpOrSaysNotEnough() throws Exception {
        // Test c uses these potions. The fight started here is still running when c begins, and d
        // ends it.
        GameHarness.call(GameHarness.get("inventory"), "addItem", POTION, 2);
        talkToBandit();
        Object hero = stats();
        int mp = GameHarness.num(hero, "mp");
        int bandit = GameHarness.num(monster(0), "hp");
        command(1);
        // Fire takes the first skill listed, 剑气.
        GameHarness.press(GameHarness.FIRE);
        fireAtTarget();
        // 剑气 costs 6 MP and adds its power 12 to the attack.
        GameHarness.waitFor("the skill's hit", () -> GameHarness.num(monster(0), "hp") <= bandit - 12);
        assertEquals(mp - 6, GameHarness.num(hero, "mp"));

        // One MP below the cost, so the skill is refused with a message and MP stays at 5.
        GameHarness.call(hero, "setMp", 5);
        command(1);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("神值不够", () -> "神值不够".equals(GameHarness.message(GameHarness.getField(battle(), "dialog"))));
        assertEquals(5, GameHarness.num(hero, "mp"));
        GameHarness.press(GameHarness.FIRE);
        // Fire closes the message, and the right soft key backs out of the skill list to the
        // command menu.
        GameHarness.press(GameHarness.RIGHT_SOFT);
        heroTurn();
    }

    @Test
    public void cItemHealsAndIsUsedUp() throws Exception {
        Object hero = stats();
        int potions = count(POTION);
        GameHarness.call(hero, "setHp", 10);
        command(2);
        // Fire uses the first item listed, the potion.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("a potion used", () -> count(POTION) == potions - 1);
        assertEquals(40, GameHarness.num(hero, "hp"));
    }

    @Test
    public void dEscapeFailsThenSucceeds() throws Exception {
        int hp = GameHarness.num(stats(), "hp");
        // The hero's turn is awaited before seeding, so no monster turn draws from the new Random
        // ahead of the escape roll.
        heroTurn();
        seedEscape(false);
        command(3);
        GameHarness.waitFor("逃跑失败", () -> "逃跑失败".equals(GameHarness.message(GameHarness.getField(battle(), "dialog"))));
        GameHarness.press(GameHarness.FIRE);
        // The failed escape gives the monsters a turn, and the chosen seed rules out the dodge, so
        // hp must fall.
        GameHarness.waitFor("the monster's hit", () -> GameHarness.num(stats(), "hp") < hp);
        heroTurn();
        seedEscape(true);
        command(3);
        scriptResumed();
    }

    @Test
    public void eRandomEncounterOnTheHill() throws Exception {
        // Down from the bandit to the way to the hill (288,368).
        GameHarness.walk(GameHarness.RIGHT, () -> GameHarness.heroValue(2) >= 288);
        GameHarness.walk(GameHarness.DOWN, () -> GameHarness.getField(GameHarness.get("stage"), "title").equals("后山"));
        GameHarness.waitFor("the map", () -> GameHarness.state() == 4 && !(Boolean) GameHarness.get("loading"));
        int[] keys = { GameHarness.UP, GameHarness.RIGHT, GameHarness.DOWN, GameHarness.LEFT };
        long end = System.currentTimeMillis() + 60000;
        // Each round holds up, right, down or left in turn for up to two seconds in 100 ms steps,
        // and stops as soon as the state leaves 4. The whole walk is capped at 60 seconds.
        for (int i = 0; GameHarness.state() == 4 && System.currentTimeMillis() < end; i++) {
            GameHarness.hold(keys[i % 4]);
            for (int t = 0; t < 20 && GameHarness.state() == 4; t++)
                Thread.sleep(100);
            GameHarness.release(keys[i % 4]);
        }
        GameHarness.waitFor("the encounter", () -> GameHarness.state() == 6, 30000);
        assertNotNull(battle());
        // This encounter lists the wolf first and the bandit second, the reverse of the scripted
        // fight.
        assertEquals(2, GameHarness.num(battle(), "monsterCount"));
        assertEquals("野狼", GameHarness.getField(monster(0), "name"));
        assertEquals("山贼", GameHarness.getField(monster(1), "name"));
        heroTurn();
    }
}
