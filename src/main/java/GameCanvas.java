/*
 * Runs the whole game on one canvas. A thread started by the constructor loops about every 100 ms:
 * it applies a pending main-menu request and a pending map load, steps every script runner,
 * advances the current screen, then repaints. The integer state decides what updateScreen, paint,
 * keyPressed and keyReleased do, and menus, battles, loading steps and pause all work by changing
 * it. Game data lives in static fields that every path shares: flags and counters that scripts
 * read and write, the party, inventory, coins, the stage, and reference-counted image and sprite
 * caches. Saves go to three record stores of one record each, written and read field by field in a
 * fixed order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * All game data is static, so the instance mostly drives the frame loop and input. Runnable
 * supplies the body of the frame thread, and the font used by paint, fontHeight and wrapText is
 * the unqualified font field reached through Fonts.
 */
public final class GameCanvas extends Canvas implements Runnable, Fonts {
    public static mid midlet;
    /**
     * Current map. It is null before the first game and again after a return to the main menu, so
     * most state-4 paths rely on a game having been started.
     */
    public static Level stage;
    /**
     * Shared DataFile built from /metainfo.dat on a new game, or on the first load if still null.
     * startScript reads blobs from it when fromDataFile is true.
     */
    public static DataFile data;
    // 脚本运行槽(最多20个)
    public static ScriptRunner[] scripts = new ScriptRunner[20];
    // 当前状态 0片头 2帮助 3主选单 4游戏中 6战斗 10菜单 13存档选单 15商店选单 17新游戏读取 18/19读档 24战斗读取 100暂停
    public static int state;
    // 当前的画面状态,在中断的时候用,判断要不要继续MUSIC
    public static int previousState;
    // DBS槽位数量
    public static int slotCount = 30;
    // DBS数据
    public static byte[][] scriptData = new byte[slotCount][];
    // DBS文件名
    public static String[] scriptNames = new String[slotCount];
    // 各种变量
    public static boolean[] flags = new boolean[35];// FLAG变量[35]
    /**
     * Script integer variables. A new game sets counters[1] from the /stage.date resource. After a
     * battle, counters[20] is 0 when it was won or escaped and 1 when it was lost with
     * bossEscaped.
     */
    public static int[] counters = new int[26];// DIM INT变量[26]
    /**
     * Image cache of 100 slots kept in step with imageKeys, imageRefs and imageUsed. loadImage
     * fills the first free slot, so once all 100 are taken new paths get null.
     */
    public static Image[] images = new Image[100];
    // 图片的文件名(小写),主要是用来看一下有没有同一张图片被重复读入
    public static String[] imageKeys = new String[100];
    // 相同图片的被读入的次数
    public static int[] imageRefs = new int[100];
    public static boolean[] imageUsed = new boolean[100];
    /**
     * Sprite cache laid out like the image cache, keyed by spriteKeys and counted in spriteRefs.
     * releaseSprite also drops one reference on the sprite's image.
     */
    public static Sprite[] sprites = new Sprite[100];
    public static String[] spriteKeys = new String[100];
    public static int[] spriteRefs = new int[100];

    public Thread thread;
    public static Random random = new Random();
    /**
     * Active music player or null. hideNotify, stopMusic and every restart stop the old player and
     * null it before a new one is built.
     */
    public static MusicPlayer music;
    public static int musicId;
    public static int coins;
    public static PlayerStats[] party;
    /**
     * While true, runScript returns before running any command. updateScripts clears it together
     * with hidden once every script slot is empty.
     */
    public static boolean blocked;
    /**
     * Height of the black bars drawLetterbox paints at the top and bottom of the 240x320 screen. A
     * finished map load resets it to 0.
     */
    public static int letterboxHeight;
    /**
     * In state 4 it hides the HUD and makes movement and menu keys be ignored. Pause and script
     * command 29 set it; resuming, command 29 and an empty script table clear it.
     */
    public static boolean hidden;
    /**
     * Sprite id that stands for the player. resolveSpriteId maps script id 0 to it,
     * loadPendingStage places that sprite, and it is saved and restored with the game.
     */
    public static int playerType = 100294;
    public static int playerSpeed;
    public static boolean ready;
    public static ItemStorage inventory;
    /**
     * Rectangle that drawShade fills with black while shadeOn is set, drawn over map screens after
     * the stage.
     */
    public static int shadeX;
    public static int shadeY;
    public static int shadeWidth;
    public static int shadeHeight;
    public static boolean shadeOn;
    /**
     * Set together by setFlash. drawFlash lowers flashTimer by one per painted frame and fills the
     * screen with flashColor whenever the remaining count is a multiple of flashPeriod.
     */
    public static int flashTimer;
    public static int flashPeriod;
    public static int flashColor;
    public static boolean pendingLoad;
    public static Vector history = new Vector();
    /**
     * Last argument of script command 36, and also saved with the game. Its low 24 bits pick the
     * row shown from the table named 19000000 when the fourth tab of the tab menu is chosen.
     */
    public static int questTextId;
    /**
     * Map id written as lowercase hex in the /stgx resource name. A new game resets it, script
     * command 20 changes it, and a save stores it.
     */
    public static int stageId = 0x12000002;
    public static int startPosition;
    public static int startFrame;
    public static String playerName;
    /**
     * While set, paint covers the screen with the loading text and percent, and state-4 keys are
     * ignored. runScript also stops after each command, and tickRandomEvent does nothing.
     */
    public static boolean loading;
    /**
     * Step counter for the loading states 17 to 24. updateScreen acts only at the listed multiples
     * of 20 and adds 20 each frame, so a load from 0 reaches 100 on its sixth frame.
     */
    public static int progress;
    public static ResultPanel skillPanel;
    public static ItemPanel itemPanel;
    public static StateFlag confirm;
    public static SaveMenu saveMenu;
    public static GameMenu mainMenu;
    public static SoundPrompt soundPrompt;
    public static ShopPanel shopMenu;
    public static ShopScreen buyScreen;
    public static Battle battle;
    public HeroStatusPanel statusPanel;
    public static MessageQueue messageBox;
    public static MessageBox alertBox;
    public static TabMenu selectMenu;
    public static boolean lowMemory;
    /**
     * Read only when a battle ends in defeat. It chooses between going back to the map with damage
     * and dropping the whole game for the main menu.
     */
    public static boolean bossEscaped;

    /**
     * 0 means silent: playMusic, playMusicLooped and resuming from pause build no player.
     * Otherwise the player volume is volume * 20, so 5 gives 100.
     */
    public static int volume = 0;
    public static boolean pendingMainMenu;
    /**
     * Makes the next runScript call return once without running a command, then clears itself, so
     * each set skips one runner's turn.
     */
    public static boolean skipNext;
    /**
     * Monster ids queued by script command 44. With mode 1, state 24 calls startBattle once for
     * each id. While the list is non-empty and no script runs, states 4 and 10 tick the random
     * event.
     */
    public static Vector encounterMonsters = new Vector();
    public static Sprite hudSprite;
    public static Image frameImage;
    /**
     * Frames counted by tickRandomEvent while the player's animGroup is 1. Script command 34
     * resets it to 0.
     */
    public static int tickCount;
    /**
     * Chooses how state 24 builds the battle. Only mode 1 feeds in the queued encounter monsters;
     * commands 30 and 34 set it to 2 and 0.
     */
    public static int mode;
    public static int shopId;
    public static boolean menusLocked;
    public static Image backgroundImage;
    public static Image backgroundImage2;
    public static Image ornamentImage;
    public static TitleScreen introScreen = null;

    /**
     * Record stores are prepared first so that every save slot already has a record. Shared images
     * go through the cache, and the frame thread starts last, in state 0, once those fields are
     * set.
     */
    public GameCanvas(mid owner) {
        this.setFullScreenMode(true);

        midlet = owner;
        initRecordStores();
        introScreen = new TitleScreen();
        // Resource paths are built from ids written as lowercase hex, in the same way for images,
        // sprites, music, maps and scripts.
        frameImage = loadImage("/png/" + toHex(0x14000005) + ".png");
        // The HUD sprite combines a cached sprite definition and a cached image. paint draws its
        // animations 11 and 10 at the bottom corners in state 4.
        hudSprite = new Sprite(loadSprite("/sprite/" + toHex(0x10000000) + ".sprite"), loadImage("/png/" + toHex(0x10000001) + ".png"));
        backgroundImage = loadImage("/png/" + toHex(0x1400000C) + ".png");
        backgroundImage2 = loadImage("/png/" + toHex(0x1400000D) + ".png");
        ornamentImage = loadImage("/png/" + toHex(0x1400000E) + ".png");
        state = 0;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * The platform calls this when the canvas leaves the screen. Music stops and the screen goes
     * to pause state 100. The state != 100 check keeps a second notification from overwriting
     * previousState with 100.
     */
    public final void hideNotify() {
        if (music != null) {
            music.stop();
            music = null;
        }

        hidden = true;

        // 在游戏中被中断时，如果没有脚本在执行，就停止地图上的SPRITE
        if (stage != null && state == 4 && isScriptIdle())
            stage.stopSprites();

        if (state != 100) {
            previousState = state;
            state = 100;
        }
    }

    /**
     * Resuming happens only in keyPressed, when the centre key is pressed in state 100; that
     * restarts the music and restores previousState.
     */
    public final void showNotify() {
    }

    /**
     * Rebuilds an empty inventory and a one-member party for a new or loaded game. Old party
     * entries release their sprites before the array is dropped, which needs every entry to be
     * non-null.
     */
    private static void initGameData() {
        if (inventory != null) {
            inventory.clear();
            inventory = null;
        }

        inventory = new ItemStorage();

        if (party != null) {
            for (int i = 0; i < party.length; i++) {
                party[i].releaseSprite();
                party[i] = null;
            }

            party = null;
        }

        party = new PlayerStats[1];
        party[0] = new PlayerStats(0x0A000000);
    }

    // 显示一段对话
    private static void showAlert(String title, String text) {
        // One MessageBox object is reused, so a later alert replaces the text of the earlier one.
        if (alertBox == null)
            alertBox = new MessageBox(title, text);
        else
            alertBox.setMessage(title, text);
    }

    /**
     * The first call creates the queue already showing the text. Later calls show the text at once
     * when the queue is idle, or add it to the end to wait its turn.
     */
    public static void showMessage(String text) {
        if (messageBox == null) {
            messageBox = new MessageQueue(text);
            return;
        }

        if (messageBox.isIdle())
            messageBox.showText(text);
        else
            messageBox.enqueue(text);
    }

    // 加某总钱
    public static void addGold(int amount) {
        // Negative amounts take money away. The total is clamped at 0, so 30 coins plus -50 leaves
        // 0 rather than -20.
        coins += amount;

        if (coins < 0)
            coins = 0;
    }

    // 释放该名称的DBS数据
    public static void removeScript(String fileName) {
        // Frees only the first slot holding that name. loadScriptIndex reuses a slot whose name is
        // already loaded, so it never fills two slots with the same name.
        for (int i = 0; i < scriptNames.length; i++) {
            if (scriptNames[i] != null && scriptNames[i].equals(fileName)) {
                scriptData[i] = null;
                scriptNames[i] = null;

                break;
            }
        }
    }

    // 读入DBS字典文件，并返回其在槽位里的索引
    public static int loadScriptIndex(String fileName) {
        // A name that is already loaded returns its slot without reading the file again. Otherwise
        // the first free slot of 30 is filled from /dbs/<name>.dbs. A return of -1 means every
        // slot is taken.
        for (int i = 0; i < scriptNames.length; i++)
            if (scriptNames[i] != null && scriptNames[i].equals(fileName))
                return i;

        for (int i = 0; i < scriptNames.length; i++) {
            if (scriptNames[i] == null) {
                scriptData[i] = readResource("/dbs/" + fileName + ".dbs");
                scriptNames[i] = fileName;

                return i;
            }
        }

        return -1;
    }

    // 读取DBS数据
    public static String readScriptString(int table, int row, int column) {
        byte[] countBytes = new byte[2];

        // All numbers in the table are little-endian and are read with readInt16 and readInt32.
        System.arraycopy(scriptData[table], 0, countBytes, 0, countBytes.length);

        int dataStart;
        // The table opens with a 16-bit count n and n 4-byte entries, and its data area starts
        // right after them at 2 + n * 4. Four bytes past that are skipped, then one int, then the
        // column count, then row-major 4-byte cell offsets. With n = 3 the data area is at 14, the
        // column count at 22 and the offsets at 26. Row 2, column 1 of a 4-column table reads its
        // offset at 26 + (2 * 4 + 1) * 4 = 62.
        int offset = dataStart = 2 + readInt16(countBytes) * 4;
        offset += 4;

        byte[] intBytes = new byte[4];
        System.arraycopy(scriptData[table], offset, intBytes, 0, intBytes.length);
        offset += intBytes.length;

        System.arraycopy(scriptData[table], offset, intBytes, 0, intBytes.length);
        offset += intBytes.length;

        int columns = readInt32(intBytes);

        System.arraycopy(scriptData[table], offset + ((row * columns + column) * 4), intBytes, 0, intBytes.length);

        int cellOffset = readInt32(intBytes);

        byte[] lengthBytes = new byte[2];

        // At the cell's offset from the data area there is a 16-bit length, and the text follows
        // it as 16-bit characters with the low byte first.
        System.arraycopy(scriptData[table], cellOffset + dataStart, lengthBytes, 0, lengthBytes.length);

        int length = readInt16(lengthBytes);
        String str = "";

        // A length of 0 returns the empty string.
        if (length > 0) {
            byte[] textBytes = new byte[length];
            // Only length - 1 bytes are copied, so the last byte of textBytes stays zero. With
            // length 6 the decode yields three characters, and the substring below keeps two.
            System.arraycopy(scriptData[table], cellOffset + dataStart + 2, textBytes, 0, length - 1);

            // Any exception leaves the empty string. A length of 1, for example, decodes to
            // nothing, and the substring that follows then throws.
            try {
                str = decodeUtf16(textBytes);
                str = str.substring(0, str.length() - 1);
            } catch (Exception e) {
            }
        }

        return str;
    }

    // 读取DBS字典数据文件的内容
    public static int readScriptValue(int table, int row, int column) {
        byte[] countBytes = new byte[2];
        System.arraycopy(scriptData[table], 0, countBytes, 0, countBytes.length);
        int offset = 2 + readInt16(countBytes) * 4;
        offset += 4;
        byte[] intBytes = new byte[4];
        System.arraycopy(scriptData[table], offset, intBytes, 0, intBytes.length);
        offset += intBytes.length;
        System.arraycopy(scriptData[table], offset, intBytes, 0, intBytes.length);
        offset += intBytes.length;
        int columns = readInt32(intBytes);
        System.arraycopy(scriptData[table], offset + ((row * columns + column) * 4), intBytes, 0, intBytes.length);

        return readInt32(intBytes);
    }

    // 开始执行.CSC脚本
    private static void startCscScript(int id, int unusedArg, ScriptRunner parent) {
        for (int i = 0; i < scripts.length; i++) {
            if (scripts[i] == null) {
                scripts[i] = new ScriptRunner(readResource("/csc/" + Integer.toHexString(id) + ".csc"), parent, null, null);
                return;
            }
        }
    }

    // 该ID号的文件中，找到一个空脚本槽，开始执行
    public static void startScript(int id, Actor subject, Actor target, boolean fromDataFile, ScriptRunner parent) {
        for (int i = 0; i < scripts.length; i++) {
            if (scripts[i] == null) {
                if (fromDataFile)
                    scripts[i] = new ScriptRunner(data.getBlob(id), parent, subject, target);
                else
                    scripts[i] = new ScriptRunner(stage.getBlob(id), parent, subject, target);

                if (parent != null)
                    parent.waiting = true;

                return;
            }
        }
    }

    // 更新状态,执行每一个非空脚本
    private static void updateScripts() {
        // scripts is null while the game is being torn down, from the moment states 20 or 23 or a
        // lost battle drop it until a new game or load sets up slots again.
        if (scripts == null) {
            return;
        }
        for (int i = 0; i < scripts.length; i++)
            if (scripts[i] != null)
                runScript(scripts[i]);

        // Once no runner remains, the player is shown again and blocking is lifted, whatever the
        // scripts left behind.
        if (noScriptsRunning()) {
            hidden = false;
            blocked = false;
        }
    }

    // 查看是否有在执行的脚本
    private static boolean noScriptsRunning() {
        for (int i = 0; i < scripts.length; i++)
            if (scripts[i] != null)
                return false;

        return true;
    }

    // 执行脚本
    private static synchronized void runScript(ScriptRunner runner) {
        // A runner already past its last command on entry is done. Its parent stops waiting and
        // receives varInts 0 to 2, then the runner removes itself from its slot.
        if (runner.blockIndex >= runner.stringArgs.length) {
            if (runner.parent != null) {
                runner.parent.waiting = false;

                for (int i = 0; i < 3; i++)
                    runner.parent.varInts[i] = runner.varInts[i];
            }

            // 脚本执行完之后，在执行队列上删除自身
            for (int i = 0; i < scripts.length; i++) {
                if (runner == scripts[i]) {
                    scripts[i] = null;
                    return;
                }
            }
        }

        while (runner.blockIndex < runner.stringArgs.length) {
            // 如果有消息框，就返回
            if (messageBox != null && !messageBox.isIdle()) {
                return;
            }

            // 如果ALERT存在，就返回
            if (alertBox != null && !alertBox.finished) {
                return;
            }
            // 如果脚本阻塞的话，就返回
            if (blocked) {
                return;
            }
            // 如果等待其他脚本执行完毕的话，就返回
            if (runner.waiting) {
                return;
            }

            if (skipNext) {
                skipNext = false;
                return;
            }

            // finished marks a command that queued actors in pending. Running resumes only once
            // every queued actor reports actionsDone; the queue is then emptied and the flag
            // cleared.
            if (runner.finished) {
                boolean allDone = true;

                for (int i = 0; i < runner.pending.size(); i++) {
                    if (!((Actor) runner.pending.elementAt(i)).actionsDone()) {
                        allDone = false;
                        break;
                    }
                }

                if (!allDone) {
                    return;
                }

                runner.pending.removeAllElements();
                runner.finished = false;
            }

            // 等待计数未到，本帧不执行
            if (runner.pc > 0) {
                runner.pc -= 1;
                return;
            }

            // Prints each command's index and its name from ScriptCommands.commandNames before
            // running it.
            System.out.println("第" + runner.blockIndex + "行:" + ScriptCommands.commandNames[runner.blockIds[runner.blockIndex]]);

            switch (runner.blockIds[runner.blockIndex]) {
                case 9: // 结束脚本
                    runner.blockIndex = runner.stringArgs.length;
                    break;
                // Arguments hold command numbers. Subtracting 1 balances the increment after the
                // switch, so a jump to 7 runs command 7 next.
                case 3: // 跳转
                    runner.blockIndex = runner.readArg(0) - 1;
                    break;
                case 4: // 判断大小
                    // Compares a variable with arg 2 and jumps to arg 3 when the test in arg 1
                    // holds. Tests 0 to 4 are !=, <, <=, > and >=. argType(0) >> 7 and arg 0 pick
                    // the variable through readVar. With test 1, a variable of 4 and arg 2 of 5,
                    // the script jumps.
                    switch (runner.readArg(1)) {
                        case 0:
                            if (runner.readVar(runner.argType(0) >> 7, runner.readArg(0)) != runner.readArg(2))
                                runner.blockIndex = runner.readArg(3) - 1;

                            break;
                        case 1:
                            if (runner.readVar(runner.argType(0) >> 7, runner.readArg(0)) < runner.readArg(2))
                                runner.blockIndex = runner.readArg(3) - 1;

                            break;
                        case 2:
                            if (runner.readVar(runner.argType(0) >> 7, runner.readArg(0)) <= runner.readArg(2))
                                runner.blockIndex = runner.readArg(3) - 1;

                            break;
                        case 3:
                            if (runner.readVar(runner.argType(0) >> 7, runner.readArg(0)) > runner.readArg(2))
                                runner.blockIndex = runner.readArg(3) - 1;

                            break;
                        case 4:
                            if (runner.readVar(runner.argType(0) >> 7, runner.readArg(0)) >= runner.readArg(2))
                                runner.blockIndex = runner.readArg(3) - 1;

                    }
                    break;
                case 6: // FIF
                    // Arg 1 chooses the jumping case: 0 jumps to arg 2 when the flag is set, and 1
                    // jumps when it is clear. Any other value never jumps.
                    if (flags[runner.readArg(0)]) {
                        if (runner.readArg(1) == 0)
                            runner.blockIndex = runner.readArg(2) - 1;
                    } else {
                        if (runner.readArg(1) == 1)
                            runner.blockIndex = runner.readArg(2) - 1;
                    }
                    break;
                case 7:
                    // Writes a variable through writeVar with args 1 and 2. The stage then
                    // refreshes its sprites, just as after a flag change.
                    runner.writeVar(runner.argType(0) >> 7, runner.readArg(0), runner.readArg(1), runner.readArg(2));
                    stage.refreshSprites();

                    break;
                case 8: // FLAG变量赋值
                    flags[runner.readArg(0)] = runner.readArg(1) != 0;
                    stage.refreshSprites();
                    break;
                case 10: // WAIT
                    runner.pc = runner.readArg(0);
                    break;
                case 16: // 堆入
                    // Push and pop share the runner's callStack. Pop writes the value into the
                    // variable named by arg 0, passing 0 as writeVar's third argument; popping an
                    // empty Stack throws EmptyStackException.
                    runner.callStack.push(new Integer(runner.readArg(0)));

                    break;
                case 17: // 弹出
                    runner.writeVar(runner.argType(0) >> 7, runner.readArg(0), 0, ((Integer) runner.callStack.pop()).intValue());
                    break;

                case 19:
                    // Sprite ids in these commands go through resolveSpriteId, so -2, -1 and 0
                    // name the runner's own actors and the player.
                    stage.triggerSprite(resolveSpriteId(runner.readArg(0), runner), runner.readArg(1), runner);
                    break;
                case 20: // 读取地图
                    encounterMonsters.removeAllElements();

                    // The stage is not loaded here. loadPendingStage acts on pendingLoad only once
                    // every script slot is empty, and applies startPosition and startFrame to the
                    // player at that point.
                    pendingLoad = true;

                    stageId = runner.readArg(0);
                    startPosition = runner.readArg(1);
                    startFrame = runner.readArg(2);

                    // With loading set, runScript returns after each command, so the rest of this
                    // script runs one command per frame until the slots empty and the map loads.
                    beginLoading();
                    progress = 0;
                    break;
                case 21: // 移动SPRITE
                    stage.moveSprite(resolveSpriteId(runner.readArg(0), runner), runner.readArg(1));
                    break;
                case 22: // 移动并排队
                    // Saves the sprite's speed, then moves it towards the low 16 bits and the high
                    // 16 bits of arg 1 as its two coordinates; 0x00050003 gives 3 and 5. The
                    // sprite is queued in pending and finished is set, so later commands wait
                    // until it is done.
                    stage.findSpriteById(resolveSpriteId(runner.readArg(0), runner)).saveSpeed();

                    int packed = runner.readArg(1);

                    stage.moveSpriteTowards(resolveSpriteId(runner.readArg(0), runner), packed & 0xFFFF, packed >> 16, -1, 1, Actor.DEFAULT_SPEED);
                    runner.pending.addElement(stage.findSpriteById(resolveSpriteId(runner.readArg(0), runner)));
                    runner.finished = true;

                    stage.tickSprites();
                    break;
                case 23: // 更改状态
                    stage.setSpriteState(resolveSpriteId(runner.readArg(0), runner), runner.readArg(1));
                    break;
                case 24:
                    // The wait is the tile map's current scrollFrames, the value that commands 25
                    // and 53 set.
                    runner.pc = stage.tileMap.scrollFrames;
                    stage.selectSprite(resolveSpriteId(runner.readArg(0), runner));
                    break;
                case 25: // 移动CURSOR
                    // Arg 1 is both the tile map's scrollFrames and this script's wait, so the
                    // script resumes after that many frames. Arg 0 is passed on as the packed
                    // cursor.
                    stage.tileMap.scrollFrames = runner.readArg(1);
                    runner.pc = stage.tileMap.scrollFrames;
                    stage.setCursorPacked(runner.readArg(0));
                    break;
                case 27: // 公告
                    showAlert(runner.readString(0), runner.readString(1));
                    break;
                case 28: // 对话
                    showMessage(runner.readString(2));
                    break;
                case 29: // 主角显示、隐藏
                    // 0 hides the player and sets its animation to 0 when it is on the map. Any
                    // other value shows it again.
                    if (runner.readArg(0) == 0) {
                        hidden = true;

                        if (stage.findPlayer() != null) stage.findPlayer().setAnimation(0);
                    } else {
                        hidden = false;
                    }
                    break;

                case 30:
                    // Starts battle loading through state 24 with mode 2, which builds the battle
                    // without the queued encounter monsters.
                    beginLoading();
                    progress = 0;
                    state = 24;
                    mode = 2;
                    break;
                case 31:
                    // The battle keeps this runner and the runner waits. updateScreen clears its
                    // waiting flag when the battle is won or escaped, or lost while bossEscaped is
                    // set.
                    battle.waitingScript = runner;
                    battle.resetState();

                    runner.waiting = true;

                    break;
                case 32: // 设置SPRITE图片索引
                    stage.setSpriteFrame(resolveSpriteId(runner.readArg(0), runner), runner.readArg(1), runner.readArg(2));
                    break;
                case 34: // 设置MODE
                    // Resetting tickCount also restarts the count that tickRandomEvent uses.
                    tickCount = 0;
                    mode = 0;
                    break;
                case 35: // 闪烁屏幕
                    // Colour is arg 0, length arg 1 and period arg 2. The script also waits arg 1
                    // frames, though drawFlash counts painted frames rather than updates.
                    setFlash(runner.readArg(0), runner.readArg(1), runner.readArg(2));
                    runner.pc = runner.readArg(1);
                    break;
                case 36:
                    questTextId = runner.readArg(0);
                    // The top byte of the argument names the DBS file and the low 24 bits give the
                    // row. For 0x2A000005 that is file "2a000000", row 5, column 1. The full
                    // argument is also kept in questTextId.
                    showMessage(readScriptString(loadScriptIndex(Integer.toHexString(runner.readArg(0) >> 24 << 24)), runner.readArg(0) & 0xFFFFFF, 1));
                    break;
                case 39: // 打开商店
                    // An existing shop panel is reused; a new one gets 27, as keyPressed does.
                    if (shopMenu == null)
                        shopMenu = new ShopPanel(27);

                    state = 15;

                    break;
                case 40: // 加物品
                    // A message naming the item appears only when the count is exactly 1. Larger
                    // counts change the inventory without a message.
                    inventory.addItem(runner.readArg(0), runner.readArg(1));

                    if (runner.readArg(1) == 1)
                        showMessage("获得" + inventory.findById(runner.readArg(0)).getName());

                    break;
                case 41: // 删物品
                    // The name comes from a new ItemInfo, since the item may be gone from the
                    // inventory after the removal.
                    inventory.removeItem(runner.readArg(0), runner.readArg(1));

                    if (runner.readArg(1) == 1)
                        showMessage("失去" + new ItemInfo(runner.readArg(0)).getName());

                    break;
                case 42: // 战斗读取
                    // Battle loading with mode 1, so state 24 calls startBattle once for each id
                    // queued by command 44.
                    beginLoading();
                    progress = 0;

                    mode = 1;
                    state = 24;
                    break;
                case 43: // 战斗开始
                    battle.startBattle(runner.readArg(0));
                    break;
                case 44: // 战斗事件
                    encounterMonsters.addElement(new Integer(runner.readArg(0)));
                    break;
                case 46:
                    pendingMainMenu = true;
                    break;
                case 47: // 更换MIDI
                    // changeMusic does nothing when that id is already the current one.
                    changeMusic(runner.readArg(0));
                    break;
                case 48: // 战斗特效
                    if (battle != null)
                        Battle.setEscapeAllowed(runner.readArg(0));
                    break;
                case 49: // 战斗背景更改
                    Battle.setBackground(runner.readArg(0));
                    break;
                case 53:
                    // Values of 0 or less become 1 frame.
                    if (runner.readArg(0) > 0)
                        stage.tileMap.scrollFrames = runner.readArg(0);
                    else
                        stage.tileMap.scrollFrames = 1;
                    break;
                case 54:
                    // 0 locks the shop and tab-menu keys in state 4; any other value unlocks them.
                    if (runner.readArg(0) == 0)
                        menusLocked = true;
                    else
                        menusLocked = false;
                    break;
            }

            // Moves past the command just run, which turns a stored target - 1 into the target.
            runner.blockIndex += 1;

            // While loading, one call runs only one command.
            if (loading)
                return;

            // The same completion steps as on entry, done here so the slot is freed in the same
            // frame as the last command.
            if (runner.blockIndex >= runner.stringArgs.length) {
                if (runner.parent != null) {
                    runner.parent.waiting = false;

                    for (int i = 0; i < 3; i++)
                        runner.parent.varInts[i] = runner.varInts[i];
                }

                for (int i = 0; i < scripts.length; i++) {
                    if (runner == scripts[i]) {
                        scripts[i] = null;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Only endLoading clears the flag, at the end of a loading state or a map load.
     */
    public static void beginLoading() {
        loading = true;
    }

    private static void endLoading() {
        loading = false;
    }

    /**
     * Black bars letterboxHeight tall at the top and bottom of the 240x320 screen. The bottom bar
     * is left off while an alert is open.
     */
    private static void drawLetterbox(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, letterboxHeight);

        if (alertBox == null || alertBox.finished)
            g.fillRect(0, 320 - letterboxHeight, 240, letterboxHeight);
    }


    /**
     * Same test as noScriptsRunning, but also true when scripts is null during teardown.
     */
    private static boolean isScriptIdle() {
        if (scripts == null) {
            return true;
        }

        for (int i = 0; i < scripts.length; i++) {
            if (scripts[i] != null) {
                return false;
            }
        }

        return true;
    }


    private static void setFlash(int color, int time, int period) {
        flashColor = color;
        flashTimer = time;
        flashPeriod = period;
    }

    /**
     * With time 6 and period 3, the screen is filled at remaining counts 3 and 0, so it flashes
     * twice.
     */
    private static void drawFlash(Graphics g) {
        if (flashTimer > 0) {
            flashTimer--;

            if (flashTimer % flashPeriod == 0) {
                g.setColor(flashColor);
                g.fillRect(0, 0, 240, 320);
            }
        }
    }

    private static void drawShade(Graphics g) {
        if (shadeOn) {
            g.setColor(0);
            g.fillRect(shadeX, shadeY, shadeWidth, shadeHeight);
        }
    }

    /**
     * Maps script sprite ids. -2 is the runner's fallback actor and -1 its handler. 0 is
     * playerType, the id loadPendingStage uses to place the player. Any other value is taken as
     * is.
     */
    private static int resolveSpriteId(int value, ScriptRunner ctx) {
        if (value == -2) {
            return ctx.fallback.type;
        } else if (value == -1) {
            return ctx.handler.type;
        } else if (value == 0) {
            return playerType;
        } else {
            return value;
        }
    }

    /**
     * Restarts playback only when the id changes. With volume 0 the id is still stored, so a later
     * resume or playMusic uses it.
     */
    public static void changeMusic(int musicIdIn) {
        if (musicId != musicIdIn) {
            musicId = musicIdIn;

            playMusic();
        }
    }

    /**
     * Replaces any current player with a new one for /mid/<musicId>.mid that loops forever, since
     * the loop count is -1.
     */
    public static void playMusic() {
        if (volume > 0) {
            if (music != null) {
                music.stop();
                music = null;
            }

            music = new MusicPlayer("/mid/" + toHex(musicId) + ".mid", "audio/midi");

            music.setVolume(volume * 20);
            music.setLoopCount(-1);
            music.play();
        }
    }

    /**
     * Same as playMusic, but with the caller's loop count.
     */
    public static void playMusicLooped(int loopCount) {
        if (volume > 0) {
            if (music != null) {
                music.stop();
                music = null;
            }

            music = new MusicPlayer("/mid/" + toHex(musicId) + ".mid", "audio/midi");

            music.setVolume(volume * 20);
            music.setLoopCount(loopCount);
            music.play();
        }
    }

    public static void stopMusic() {
        if (music != null) {
            music.stop();
            music = null;
        }
    }


    /**
     * Set by script command 46. State 23 tears the game down over the next frames and returns to
     * the main menu.
     */
    private static void checkPendingMainMenu() {
        if (pendingMainMenu) {
            beginLoading();
            progress = 0;
            state = 23;
            pendingMainMenu = false;
        }
    }

    /**
     * Applies a map change requested by script command 20 only while every script slot is empty.
     * It then places the player at startPosition/startFrame, clears the letterbox and playerName,
     * and ends loading.
     */
    private void loadPendingStage() {
        if (isScriptIdle() && pendingLoad) {
            stage.load(readResource("/stgx/" + Integer.toHexString(stageId) + ".stgx"), data);

            Actor player = stage.findPlayer();

            if (stage.tileMap != null)
                stage.tileMap.stepScroll();

            if (player != null) {
                player.setAnimation(0);
                stage.moveSprite(playerType, startPosition);
                stage.setSpriteState(playerType, startFrame);
                player.setValue(14, 0);
            }

            pendingLoad = false;
            letterboxHeight = 0;
            playerName = null;

            endLoading();
        }
    }

    /**
     * updateScreen - 更新画面，各个脚本按照当前屏幕上的状态（STATE）做出不同但相应的响应处理。
     */
    private void updateScreen() {
        // Message and alert boxes advance every frame in every state, including pause state 100,
        // which has no case below.
        if (messageBox != null)
            messageBox.next();

        if (alertBox != null)
            alertBox.advance();

        switch (state) {
            // 片头
            case 0:
                // When the title finishes it is released and the main menu built. The return ends
                // this frame's update.
                if (introScreen != null) {
                    introScreen.tick();

                    if (introScreen.done) {
                        introScreen.release();
                        introScreen = null;

                        mainMenu = new GameMenu();
                        state = 3;
                        return;
                    }

                }

                break;

            // When the sound prompt finishes it is released and the main menu built, the same way
            // as the title.
            case 2:
                if (soundPrompt != null) {
                    soundPrompt.update();

                    if (soundPrompt.finished) {
                        soundPrompt.release();
                        soundPrompt = null;
                        mainMenu = new GameMenu();
                        state = 3;
                        return;
                    }
                }

                break;

            // 更新主选单
            case 3:
                if (mainMenu != null) {
                    mainMenu.update();
                }

                break;
            // The stage keeps updating in tab-menu state 10 too.
            case 4:
            case 10:
                stage.updateAll();

                // Random encounters are rolled only while no script runs and at least one
                // encounter monster is queued.
                if (isScriptIdle() && encounterMonsters.size() > 0) {
                    tickRandomEvent();
                    return;
                }

                break;

            case 6:
                if (battle != null) {
                    battle.update();

                    // A win or escape frees the script waiting on this battle, goes back to the
                    // map, resets the player's animation and restarts musicId.
                    if (battle.isWonOrEscaped()) {
                        for (int i = 0; i < scripts.length; i++) {
                            if (scripts[i] == battle.waitingScript) {
                                scripts[i].waiting = false;
                                break;
                            }
                        }

                        battle.dispose();
                        battle = null;
                        state = 4;

                        counters[20] = 0;
                        stage.findPlayer().setAnimation(0);
                        playMusic();
                    }

                    // A finished battle with bossEscaped set deals 100 damage to the first party
                    // entry, sets counters[20] to 1 and returns to the map. Any other finished
                    // battle discards the game and returns to the main menu.
                    if (battle != null && battle.isDefeatOver()) {
                        if (bossEscaped) {
                            for (int i = 0; i < 1; i++) {
                                party[0].addHp(-100);
                            }

                            counters[20] = 1;

                            for (int i = 0; i < scripts.length; i++) {
                                if (scripts[i] == battle.waitingScript) {
                                    scripts[i].waiting = false;
                                    break;
                                }
                            }

                            battle.dispose();
                            battle = null;
                            state = 4;
                            playMusic();

                            return;
                        }


                        scripts = null;
                        clearAllCaches();
                        party = null;
                        stage = null;

                        battle.dispose();

                        battle = null;
                        mainMenu = new GameMenu();
                        state = 3;
                        musicId = 0x0E000000;
                        playMusic();
                    }
                }

                break;
            case 7:
                if (skillPanel != null)
                    skillPanel.update();

                break;
            case 8:
                break;
            case 11:
                if (itemPanel != null)
                    itemPanel.update();

                break;
            // The shop, buy, confirm and save screens change only through keys, so these cases do
            // nothing each frame.
            case 15:
                if (shopMenu != null)
                    break;

                break;
            case 16:
                if (buyScreen != null)
                    break;

                break;
            case 12:
            case 21:
                if (confirm != null)
                    break;
                break;
            case 13:
                if (saveMenu != null)
                    break;
                break;

            // 游戏开始
            case 17:
                // New game. Each step runs on its own frame at progress 0, 20, 40, 60, 80 and 100,
                // so the loading percent moves between steps.
                switch (progress) {
                    case 0:
                        // 删除选单
                        mainMenu.release();
                        mainMenu = null;
                        menusLocked = true;

                        break;
                    case 20:
                        questTextId = 0;
                        history.removeAllElements();
                        
                        if (encounterMonsters != null)
                            encounterMonsters.removeAllElements();
                            
                        playerName = null;
                        coins = 0;
                        playerSpeed = 1;
                        stageId = 0x12000002;
                        // metainfo.dat becomes the shared DataFile that startScript reads when
                        // fromDataFile is true.
                        data = new DataFile(readResource("/metainfo.dat"));
                        stage = new Level(readResource("/stgx/" + Integer.toHexString(stageId) + ".stgx"), data);

                        break;
                    case 40:
                        int i;

                        for (i = 0; i < counters.length; i++)
                            counters[i] = 0;

                        for (i = 0; i < flags.length; i++)
                            flags[i] = false;

                        break;
                    case 60:
                        // A fresh table of 20 script slots replaces any left from an earlier game.
                        scripts = new ScriptRunner[20];
                        initGameData();

                        break;
                    case 80:
                        try {
                            // A parse or encoding error is printed, and counters[1] keeps the 0
                            // set at step 40.
                            counters[1] = Integer.parseInt(new String(readResource("/stage.date"), "utf-8"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        break;
                    case 100:
                        endLoading();
                        progress = 0;
                        state = 4;

                        break;
                }

                progress += 20;
                break;

            // 读取存档
            case 18:
                // Load from the main menu; the slot comes from mainMenu.selectedSlot.
                switch (progress) {
                    case 0:
                        if (encounterMonsters != null)
                            encounterMonsters.removeAllElements();

                        // The chosen slot is read before the main menu is released.
                        int slot = mainMenu.selectedSlot;

                        mainMenu.release();
                        mainMenu = null;
                        loadSaveData(slot);

                        break;
                    case 20:
                        musicId = 0x0E000002;

                        playMusic();

                        playerSpeed = 1;

                        break;
                    case 100:
                        endLoading();
                        progress = 0;
                        state = 4;

                        break;
                }

                progress += 20;
                break;

            // 从游戏中读取存档
            case 19:
                // Load from the in-game save menu. No case matches progress 0, so the work starts
                // at 20.
                switch (progress) {
                    case 20:
                        if (encounterMonsters != null)
                            encounterMonsters.removeAllElements();

                        int slot = saveMenu.slot;

                        saveMenu.release();
                        saveMenu = null;
                        loadSaveData(slot);

                        break;
                    case 40:
                        musicId = 0x0E000002;

                        playMusic();

                        break;
                    case 100:
                        state = 4;

                        endLoading();
                        progress = 0;

                        break;
                }

                progress += 20;
                break;

            // 退出到主选单
            case 20:
                // Quit to the main menu from the save menu, spread over frames: release the menu
                // and scripts, clear the caches, drop the game objects, then build the main menu
                // with its music.
                switch (progress) {
                    case 20:
                        saveMenu.release();
                        saveMenu = null;
                        scripts = null;

                        break;
                    case 40:
                        clearAllCaches();

                        break;
                    case 60:
                        party = null;
                        stage = null;
                        battle = null;

                        break;
                    case 100:
                        mainMenu = new GameMenu();

                        musicId = 0x0E000000;

                        playMusic();

                        state = 3;

                        endLoading();
                        progress = 0;

                        break;
                }

                progress += 20;
                break;
                
            // 返回主选单
            case 23:
                // The same teardown as state 20 for a request from checkPendingMainMenu, but with
                // no save menu to release.
                switch (progress) {
                    case 20:
                        pendingMainMenu = false;
                        scripts = null;

                        break;
                    case 40:
                        clearAllCaches();

                        break;
                    case 60:
                        party = null;
                        stage = null;
                        battle = null;
                        break;
                    case 100:
                        mainMenu = new GameMenu();

                        musicId = 0x0E000000;

                        playMusic();

                        state = 3;

                        endLoading();
                        progress = 0;

                        break;
                }

                progress += 20;
                
                break;
            case 24:
                // Builds the battle at step 0 and switches to battle state 6 at 100.
                switch (progress) {
                    case 0:
                        battle = new Battle();

                        if (mode == 1) {
                            for (int i = 0; i < encounterMonsters.size(); i++) {
                                int monsterId = ((Integer) encounterMonsters.elementAt(i)).intValue();

                                battle.startBattle(monsterId);
                            }
                        }

                        break;
                    case 100:
                        state = 6;
                        endLoading();
                        progress = 0;
                }

                progress += 20;

                break;
        }
    }

    // 把东西放到缓冲器里面
    public final void paint(Graphics g) {
        // Clears to black each frame and draws the current state's screen. It then adds the
        // loading screen, the alert, the message box and finally the pause screen, each covering
        // the layers before it.
        g.setFont(font);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        switch (state) {
            case 0:
                if (introScreen != null)
                    introScreen.paint(g);

                break;

            case 2:
                soundPrompt.paint(g);

                break;

            case 3:
                mainMenu.paint(g);

                break;

            // Map screens draw the stage with shade, flash, letterbox and title, then their own
            // panel on top.
            case 4:
            case 10:
            case 13:
            case 15:
                stage.draw(g);
                drawShade(g);
                drawFlash(g);

                drawLetterbox(g);

                if (stage.title != null) 
                    drawOutlinedText(g, stage.title, 0, 0, 0xFFCC42, 0, 0);

                switch (state) {
                    case 4:
                        // The HUD corners appear only in state 4 while nothing is loading, no
                        // alert is open, the message box is idle and the player isn't hidden.
                        if (!loading && (alertBox == null || alertBox.finished)) {
                            if ((messageBox == null || messageBox.isIdle()) && !hidden) {
                                hudSprite.setAnimation(11, true);
                                hudSprite.setPosition(240, 320);
                                hudSprite.draw(g);
                                hudSprite.setAnimation(10, true);
                                hudSprite.setPosition(0, 320);
                                hudSprite.draw(g);
                                hudSprite.setPosition(0, 0);
                            }
                        }

                        break;
                    case 10:
                        selectMenu.paint(g);

                        break;

                    case 13:
                        saveMenu.paint(g);
                        break;

                    case 15:
                        shopMenu.drawShop(g);
                        break;
                }
                break;

            case 6:
                if (battle != null)
                    battle.paint(g);

                break;

            case 7:
                g.setColor(0xE2D8BB);
                g.fillRect(0, 0, 240, 320);
                skillPanel.paint(g);

                break;

            case 8:
                g.setColor(0xE2D8BB);
                g.fillRect(0, 0, 240, 320);
                HeroStatusPanel.paintStatus(g);
                break;

            case 11:
                g.setColor(0xE2D8BB);
                g.fillRect(0, 0, 240, 320);
                itemPanel.paint(g);

                break;

            case 16:
                g.setColor(0xE2D8BB);
                g.fillRect(0, 0, 240, 320);
                buyScreen.paint(g);

                break;

            case 9:
            case 12:
            case 14:
            case 21:
            default:
                break;
        }

        if (loading) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFCC42);
            g.drawString("读取中... " + progress + "%", (240 - font.stringWidth("Loading " + progress + "%")) / 2, (320 - font.getHeight()) / 2, 0);
            g.drawString("请及时存档", (240 - font.stringWidth("请及时存档")) / 2, 320 - fontHeight() - 2, 0);
        }

        if (alertBox != null && !alertBox.finished)
            alertBox.draw(g);

        if (messageBox != null)
            messageBox.draw(g);

        // Pause is drawn last, so it covers even the loading screen.
        if (state == 100) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0xFFFF00);
            g.drawString("暂停", (240 - font.stringWidth("暂停")) / 2, 160 - fontHeight() - 2, 0);
            g.drawString("中间键返回", (240 - font.stringWidth("中间键返回")) / 2, 162, 0);
        }
    }

    public final void keyPressed(int key) {
        // Keypad 2, 8, 4, 6 and 5 become -1 to -5, the codes that the switches below test.
        if (key == Canvas.KEY_NUM2)
            key = -1;
        else if (key == Canvas.KEY_NUM8)
            key = -2;
        else if (key == Canvas.KEY_NUM4)
            key = -3;
        else if (key == Canvas.KEY_NUM6)
            key = -4;
        else if (key == Canvas.KEY_NUM5)
            key = -5;

        // The centre key ends the pause. Music is rebuilt from musicId, looping once when the
        // pause came from title state 0 and forever otherwise, and previousState is restored.
        // Other keys go on to an open message box or alert.
        if (state == 100 && key == -5) {
            hidden = false;

            if (volume > 0) {
                music = new MusicPlayer("/mid/" + toHex(musicId) + ".mid", "audio/midi");
                music.setLoopCount(previousState == 0 ? 1 : -1);
                music.setVolume(volume * 20);
                music.play();
            }

            state = previousState;
            return;
        }

        // An open message box or alert takes every key before the screen does.
        if (messageBox != null && !messageBox.isIdle()) {
            messageBox.handleKey(key);
            return;
        }

        if (alertBox != null && !alertBox.finished) {
            alertBox.handleKey(key);
            return;
        }

        switch (state) {
            case 0:
                if (introScreen != null) {
                    introScreen.setCommand(key);
                    return;
                }

                break;
            case 1:
            default:
                break;
            case 2:
                if (soundPrompt != null)
                    soundPrompt.handleKey(key);

                break;
            case 3:
                if (mainMenu != null)
                    mainMenu.keyPressed(key);

                break;
            case 4:
                if (loading)
                    return;

                if (hidden)
                    return;

                // -6 opens the shop panel and -7 the tab menu, both blocked while menusLocked. A
                // new game sets menusLocked, and only script command 54 clears it.
                if (key == -6 && !menusLocked) {
                    stage.stopSprites();
                    shopMenu = new ShopPanel(27);
                    state = 15;
                } else if (key == -7 && !menusLocked) {
                    stage.stopSprites();
                    selectMenu = new TabMenu();
                    state = 10;
                }

                // Movement needs a player in mode -1 that isn't paused and has no actions pending.
                // The menu keys above are handled before this check.
                Actor player = stage.findPlayer();

                if (player == null)
                    return;

                if (player.mode != -1)
                    return;

                if (player.paused)
                    return;

                if (!player.actionsDone())
                    return;

                // Direction codes -1 to -4 start the walk animation at playerSpeed and set
                // directions 0 to 3. The select code asks the stage to check key-triggered events.
                switch (key) {
                    case Canvas.KEY_POUND:
                    case Canvas.KEY_STAR:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM9:
                    default:
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        player.setAnimation(playerSpeed);
                        player.setDirection(0);

                        break;
                    case -2:
                    case Canvas.KEY_NUM8:
                        player.setAnimation(playerSpeed);
                        player.setDirection(1);

                        break;
                    case -3:
                    case Canvas.KEY_NUM4:
                        player.setAnimation(playerSpeed);
                        player.setDirection(2);

                        break;
                    case -4:
                    case Canvas.KEY_NUM6:
                        player.setAnimation(playerSpeed);
                        player.setDirection(3);

                        break;
                    case -5:
                    case Canvas.KEY_NUM5:
                        stage.checkKeyTrigger();
                }

                break;
            case 5:
                break;
            case 6:
                if (battle != null)
                    battle.onKey(key);

                break;
            case 9:
                break;
            case 7:
                skillPanel.onKey(key);

                if (skillPanel.exitRequested) {
                    skillPanel.release();
                    skillPanel = null;
                    state = 10;
                }

                break;

            case 10:
                if (hidden) {
                    return;
                }

                selectMenu.handleKey(key);

                // The select keys open the panel for the chosen tab: 0 status, 1 the result panel,
                // 2 items, 3 the quest text for questTextId, 4 saves. Every case ends at the
                // shared break.
                switch (key) {
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        switch (selectMenu.selectedTab) {
                            case 0:
                                statusPanel = new HeroStatusPanel();
                                state = 8;

                                break;
                            case 1:
                                skillPanel = new ResultPanel();
                                state = 7;

                                break;
                            case 2: 
                                itemPanel = new ItemPanel(0);
                                state = 11;

                                break;
                            case 3:
                                showMessage(readScriptString(loadScriptIndex(Integer.toHexString(0x19000000)), questTextId & 0xFFFFFF, 1));

                                break;
                            case 4: 
                                saveMenu = new SaveMenu();
                                state = 13;
                        }

                    case -7:
                    case -4:
                    case -3:
                    case -2:
                    case -1:
                    case Canvas.KEY_POUND:
                    case Canvas.KEY_STAR:
                    case Canvas.KEY_NUM2:
                    case Canvas.KEY_NUM3:
                    case Canvas.KEY_NUM4:
                    case Canvas.KEY_NUM6:
                    case Canvas.KEY_NUM8:
                    case Canvas.KEY_NUM9:
                    default:
                        break;
                }

                // closeRequested is checked after every key and returns to the map.
                if (selectMenu.closeRequested) {
                    selectMenu.release();
                    selectMenu = null;
                    state = 4;
                    return;
                }

                break;
            case 11:
                if (hidden)
                    return;

                itemPanel.handleKey(key);

                if (itemPanel.exitRequested) {
                    // An item panel opened from the shop goes back to the shop for shopId when
                    // leaveRequested is set; otherwise it goes back to the tab menu.
                    if (itemPanel.leaveRequested) {
                        itemPanel.release();
                        itemPanel = null;
                        shopMenu = new ShopPanel(shopId);
                        state = 15;
                        return;
                    }

                    itemPanel.release();
                    itemPanel = null;
                    state = 10;
                }

                break;
            case 8:
                statusPanel.handleKey(key);

                if (statusPanel.closeRequested) {
                    statusPanel = null;
                    state = 10;
                    return;
                }

                break;
            case 12:
                // Confirm states return to the tab menu from 12 and to the map from 21 once
                // confirm.ready is set.
                if (confirm.ready) {
                    confirm = null;
                    state = 10;
                    return;
                }

                break;
            case 13:
                saveMenu.handleKey(key);

                if (saveMenu.exitRequested) {
                    saveMenu.release();
                    saveMenu = null;
                    state = 10;
                    return;
                }

                break;
            case 15:
                shopMenu.handleKey(key);

                // Leaving the shop returns to the map. Selling opens an item panel in mode 1, and
                // buying opens a ShopScreen for shopId.
                if (shopMenu.exitRequested) {
                    shopMenu = null;
                    state = 4;
                    return;
                }
                
                if (shopMenu.sellRequested) {
                	shopMenu = null;
                	itemPanel = new ItemPanel(1);
                	state = 11;
                	return;
                }

                if (shopMenu.buyRequested) {
                	shopMenu = null;
                	buyScreen = new ShopScreen(shopId);
                	state = 16;
                	return;
                }
                break;
            case 16:
                buyScreen.onKey(key);

                if (buyScreen.closeRequested) {
                    buyScreen.release();
                    buyScreen = null;
                    shopMenu = new ShopPanel(shopId);
                    state = 15;
                    return;
                }

                break;
            case 14:
                break;
            case 21:
                if (confirm.ready) {
                    confirm = null;
                    state = 4;
                    return;
                }
        }
    }

    /**
     * Releasing a direction key sets the animation to 0 only if the player still faces that way.
     * Releasing an old key after turning leaves the new walk running.
     */
    public final void keyReleased(int key) {
        Actor player;

        switch (state) {
            case 4:
                player = stage.findPlayer();

                if (loading) {
                    return;
                }

                if (player == null) {
                    return;
                }

                if (player.mode != -1) {
                    return;
                }

                if (player.paused) {
                    return;
                }

                if (!player.actionsDone()) {
                    return;
                }

                if (hidden) {
                    return;
                }

                switch (key) {
                    case -1:
                    case Canvas.KEY_NUM2:
                        if (player.direction == 0)
                            player.setAnimation(0);

                        return;
                    case -2:
                    case Canvas.KEY_NUM8:
                        if (player.direction == 1)
                            player.setAnimation(0);

                        return;
                    case -3:
                    case Canvas.KEY_NUM4:
                        if (player.direction == 2)
                            player.setAnimation(0);

                        return;
                    case -4:
                    case Canvas.KEY_NUM6:
                        if (player.direction == 3)
                            player.setAnimation(0);

                        return;
                }

                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:

            case 10:
            case 11:
            case 12:
            case 13:
            case 14:

            case 15:
            case 16:
            case 17:
            case 18:
            case 19:

            case 20:
            case 21:
            case 22:
            case 23:
            case 24:

            case 25:
            default:
                break;
        }
    }

    /**
     * Each frame runs in a fixed order: pending main menu, pending map load, scripts, screen
     * update, repaint. The sleep pads each frame to about 100 ms, so a 30 ms frame sleeps 70, and
     * it never sleeps less than 1 ms.
     */
    public final void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();

            checkPendingMainMenu();
            loadPendingStage();
            updateScripts();
            updateScreen();
            repaint();

            try {
                Thread.sleep(Math.max(1L, 100L - (System.currentTimeMillis() - frameStart)));
            } catch (InterruptedException e) {
            }
        }
    }

    public static String toHex(int value) {
        return Integer.toHexString(value);
    }

    /**
     * Empties all 100 image slots at once, whatever their counts.
     */
    private static void clearImageCache() {
        for (int i = 0; i < images.length; i++) {
            imageKeys[i] = null;
            images[i] = null;
            imageRefs[i] = 0;
            imageUsed[i] = false;
        }
    }

    private static void clearAllCaches() {
        clearImageCache();
        
        clearSpriteCache();
    }

    /**
     * Drops one reference to a cached image. The slot is emptied only when the count reaches 0 and
     * forceFlag is set; otherwise the image stays cached. An image loaded twice and released twice
     * with forceFlag is cleared on the second call. Images not in the cache are ignored.
     */
    public static void releaseImage(Image image, boolean forceFlag) {
        for (int i = 0; i < images.length; i++) {
            if (image == images[i]) {
                imageRefs[i] -= 1;

                if (imageRefs[i] <= 0 && forceFlag) {
                    imageKeys[i] = null;
                    images[i] = null;
                    imageRefs[i] = 0;
                    imageUsed[i] = false;
                }
                break;
            }
        }
    }

    /**
     * Keys are lowercase, so paths that differ only in case share a slot. A hit adds one reference
     * and returns the cached image. A new path takes the first free slot with count 1, even when
     * createImage returns null.
     */
    public static Image loadImage(String path) {
        String key = path.toLowerCase();

        for (int j = 0; j < imageKeys.length; j++) {
            if (imageKeys[j] != null && key.compareTo(imageKeys[j]) == 0) {
                imageRefs[j] += 1;
                return images[j];
            }
        }

        for (int j = 0; j < imageKeys.length; j++) {
            if (imageKeys[j] == null) {
                imageKeys[j] = key;
                imageRefs[j] = 1;
                images[j] = createImage(path);

                return images[j];
            }
        }

        return null;
    }

    /**
     * Looked up by lowercase path like loadImage. A new path takes the first free slot with count
     * 1 and a Sprite built from that path, and null comes back when all 100 are taken.
     */
    public static Sprite loadSprite(String spritePath) {
        String key = spritePath.toLowerCase();

        for (int j = 0; j < spriteKeys.length; j++) {
            if (spriteKeys[j] != null && key.compareTo(spriteKeys[j]) == 0) {
                spriteRefs[j] += 1;
                return sprites[j];
            }
        }

        for (int j = 0; j < spriteKeys.length; j++) {
            if (spriteKeys[j] == null) {
                spriteKeys[j] = spritePath;
                spriteRefs[j] = 1;
                sprites[j] = new Sprite(spritePath);

                return sprites[j];
            }
        }

        return null;
    }
    
    /**
     * Finds the slot by the sprite's path, then drops one reference on the sprite and one on its
     * image. The slot is cleared by the same rule as in releaseImage.
     */
    public static void releaseSprite(Sprite sprite, boolean forceFlag) {
        for (int i = 0; i < spriteKeys.length; i++) {
            if (spriteKeys[i] != null && sprite.path.equals(spriteKeys[i])) {
                spriteRefs[i] -= 1;
                releaseImage(sprite.image, forceFlag);

                if (spriteRefs[i] <= 0 && forceFlag) {
                    spriteKeys[i] = null;
                    sprites[i] = null;
                    spriteRefs[i] = 0;
                }
                break;
            }
        }
    }

    private static void clearSpriteCache()
    {
      for (int i = 0; i < images.length; i++) {
        spriteKeys[i] = null;
        sprites[i] = null;
        spriteRefs[i] = 0;
      }
    }

    /**
     * A missing or unreadable image prints the path and returns null.
     */
    private static Image createImage(String path) {
        Image image = null;
        
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            System.out.println(path + " = null");
        }

        return image;
    }

    /**
     * Reads the whole resource into memory one byte at a time. Any failure prints the exception
     * and returns null; a missing resource fails because getResourceAsStream gives null. Both
     * streams are closed in finally.
     */
    public static byte[] readResource(String path) {
        InputStream in = null;
        ByteArrayOutputStream out = null;

        int b = 0;

        try {
            in = new Object().getClass().getResourceAsStream(path);
            out = new ByteArrayOutputStream();

            while ((b = in.read()) != -1)
                out.write(b);

            return out.toByteArray();
        } catch (Exception e) {
            System.out.println("==" + e);
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception e) {
            }

            try {
                if (out != null)
                    out.close();
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Makes sure each of the three slot stores holds a record. An empty store is deleted and
     * created again, so its only record gets id 1 and holds just a false flag. readSaveStats,
     * readSaveLevel and loadSaveData all read record 1.
     */
    private static void initRecordStores() {
        for (int i = 0; i < 3; i++) {
            try {
                RecordStore store = RecordStore.openRecordStore("xjwq" + i, true);

                if (store.getNumRecords() > 0) {
                    store.closeRecordStore();
                } else {
                    store.closeRecordStore();
                    RecordStore.deleteRecordStore("xjwq" + i);

                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    DataOutputStream stream = new DataOutputStream(bout);

                    stream.writeBoolean(false);

                    byte[] record = bout.toByteArray();

                    store = RecordStore.openRecordStore("xjwq" + i, true);

                    store.addRecord(record, 0, record.length);
                    store.closeRecordStore();
                    bout.close();
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the six ints after the used flag: five saved date fields and the name length. It
     * returns null for an unused slot, a slot outside 0 to 2, or any error.
     */
    public static int[] readSaveStats(int slot) {
        if (slot >= 0 && slot <= 2) {
            int[] stats = null;

            try {
                RecordStore store = RecordStore.openRecordStore("xjwq" + slot, true);
                byte[] record = store.getRecord(1);

                ByteArrayInputStream bin = new ByteArrayInputStream(record);

                DataInputStream din = new DataInputStream(bin);

                if (din.readBoolean()) {
                    stats = new int[6];

                    for (int i = 0; i < stats.length; i++)
                        stats[i] = din.readInt();
                }

                din.close();
                store.closeRecordStore();
            } catch (Exception e) {
            }

            return stats;
        }

        return null;
    }

    /**
     * Skips the flag, five date ints and the name. The four readChar calls then skip eight bytes,
     * which in writeSaveData's layout are questTextId and coins. The int returned is the first
     * saved stat of the first party member, or 0 for an empty or bad slot.
     */
    public static int readSaveLevel(int slot) {
        if (slot >= 0 && slot <= 2) {
            int level = 0;

            try {
                RecordStore store = RecordStore.openRecordStore("xjwq" + slot, true);
                byte[] record = store.getRecord(1);

                ByteArrayInputStream bin = new ByteArrayInputStream(record);
                DataInputStream din = new DataInputStream(bin);

                if (din.readBoolean()) {
                    for (int j = 0; j < 5; j++)
                        din.readInt();

                    int nameLength = din.readInt();

                    for (int j = 0; j < nameLength; j++)
                        din.readChar();

                    for (int j = 0; j < 4; j++)
                        din.readChar();

                    level = din.readInt();
                }

                din.close();
                store.closeRecordStore();
            } catch (Exception e) {
            }

            return level;
        }

        return 0;
    }

    /**
     * Replaces the slot's store with a fresh one holding the whole game. Recreating it gives the
     * single record id 1. The field order must match loadSaveData exactly: flag, five date ints,
     * name length and chars, questTextId, coins, each party entry's stats, skill count and skills
     * (id plus state), 500 inventory entries, flags, counters, stageId, playerType, player state,
     * cursor.
     */
    public static void writeSaveData(int slot) {
        if (slot >= 0 && slot <= 2) {
            try {
                RecordStore store = RecordStore.openRecordStore("xjwq" + slot, true);

                // Opening, closing and deleting the store lets the new record go into a fresh
                // store as id 1.
                store.closeRecordStore();
                RecordStore.deleteRecordStore("xjwq" + slot);

                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                
                DataOutputStream dout = new DataOutputStream(bout);

                dout.writeBoolean(true);

                Calendar calendar = Calendar.getInstance();

                dout.writeInt(calendar.get(Calendar.YEAR));
                // Calendar months start at 0, hence the + 1.
                dout.writeInt(calendar.get(Calendar.MONTH) + 1);
                dout.writeInt(calendar.get(Calendar.DAY_OF_MONTH));
                dout.writeInt(calendar.get(Calendar.HOUR_OF_DAY));
                dout.writeInt(calendar.get(Calendar.MINUTE));

                if (playerName != null) {
                    dout.writeInt(playerName.length());

                    for (int i = 0; i < playerName.length(); i++) {
                        dout.writeChar(playerName.charAt(i));
                    }
                } else {
                    dout.writeInt(0);
                }

                dout.writeInt(questTextId);
                dout.writeInt(coins);

                int[] stats;
                int i, k, j;

                for (i = 0; i < party.length; i++) {
                    stats = party[i].saveState();

                    for (j = 0; j < stats.length; j++) {
                        dout.writeInt(stats[j]);
                    }

                    dout.writeInt(party[i].skillCount());

                    for (j = 0; j < party[i].skillCount(); j++) {
                        ChapterInfo skill = party[i].getSkill(j);

                        dout.writeInt(skill.id);

                        stats = skill.getState();

                        for (k = 0; k < stats.length; k++)
                            dout.writeInt(stats[k]);
                    }
                }

                // Exactly 500 inventory positions are written. An empty one is a single -2, a
                // filled one its item id and then its count, so records differ in length.
                for (i = 0; i < 500; i++) {
                    ItemInfo info = inventory.getItem(i);
                    
                    if (info == null) {
                        dout.writeInt(-2);
                    }
                    else {
                        dout.writeInt(info.itemId);
                        dout.writeInt(inventory.getCount(i));
                    }
                }

                for (i = 0; i < flags.length; i++)
                    dout.writeBoolean(flags[i]);

                for (i = 0; i < counters.length; i++)
                    dout.writeInt(counters[i]);

                dout.writeInt(stageId);
                dout.writeInt(playerType);

                // Needs a loaded stage with a player on it. The player's state is written here,
                // followed by the cursor values.
                stats = stage.findPlayer().getState();

                for (i = 0; i < stats.length; i++)
                    dout.writeInt(stats[i]);

                stats = stage.getCursor();

                for (i = 0; i < stats.length; i++)
                    dout.writeInt(stats[i]);

                byte[] record = bout.toByteArray();

                store = RecordStore.openRecordStore("xjwq" + slot, true);

                store.addRecord(record, 0, record.length);
                store.closeRecordStore();
                bout.close();
                dout.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the record in writeSaveData's order. Any exception ends the load silently, and
     * whatever was set up to that point stays.
     */
    private static void loadSaveData(int slot) {
        if (slot >= 0 && slot <= 2)
            try {
                RecordStore store = RecordStore.openRecordStore("xjwq" + slot, true);

                if (store.getNumRecords() > 0) {
                    byte[] record = store.getRecord(1);

                    ByteArrayInputStream bin = new ByteArrayInputStream(record);
                    DataInputStream din = new DataInputStream(bin);

                    din.readBoolean();
                    din.readInt();
                    din.readInt();
                    din.readInt();
                    din.readInt();
                    din.readInt();

                    int nameLength;

                    // A saved length of 0 gives a null playerName; otherwise the characters are
                    // added one by one.
                    if ((nameLength = din.readInt()) == 0) {
                        playerName = null;
                    } else {
                        playerName = "";
                    }

                    for (int j = 0; j < nameLength; j++) {
                        playerName = playerName + din.readChar();
                    }

                    // Game data is rebuilt before the rest is read, so the new one-member party
                    // gets the first stat block.
                    initGameData();
                    inventory.clear();

                    if (data == null) {
                        data = new DataFile(readResource("/metainfo.dat"));
                    }

                    if (stage != null) {
                        stage.clearLevel(true);
                    }

                    if (scripts == null) {
                        scripts = new ScriptRunner[20];
                    }

                    questTextId = din.readInt();
                    coins = din.readInt();

                    int[] stats;

                    int k;

                    for (int j = 0; j < party.length; j++) {
                        // Each member has 6 stat ints, then a skill count, then for each skill its
                        // id and 2 state ints.
                        stats = new int[6];

                        for (k = 0; k < stats.length; k++)
                            stats[k] = din.readInt();

                        party[j].loadState(stats);
                        party[j].clearSkills();

                        int count = din.readInt();

                        for (k = 0; k < count; k++) {
                            int skillId = din.readInt();

                            party[j].addSkill(skillId);

                            stats = new int[2];

                            for (int n = 0; n < stats.length; n++) {
                                stats[n] = din.readInt();
                            }

                            ChapterInfo skill = party[j].findSkill(skillId);

                            skill.setState(stats);
                        }
                    }

                    ItemInfo info = null;
                    
                    for (int index = 0; index < 500; index++)
                    {
                      int itemId = din.readInt();

                      int itemCount = 0;

                      // -2 marks an empty inventory position, which has no count after it.
                      if (itemId == -2)
                      {
                        info = null;
                      }
                      else
                      {
                        info = new ItemInfo(itemId);
                        System.out.println();
                        itemCount = din.readInt();
                      }
                      
                      inventory.put(info, itemCount, index);
                    }
                    
                    for (int j = 0; j < flags.length; j++) {
                        flags[j] = din.readBoolean();
                    }

                    for (int j = 0; j < counters.length; j++) {
                        counters[j] = din.readInt();
                    }

                    stageId = din.readInt();

                    if (data == null) {
                        data = new DataFile(readResource("/metainfo.dat"));
                    }

                    // The map is built or reloaded from the saved stageId before the player is
                    // placed on it.
                    if (stage == null) {
                        stage = new Level(readResource("/stgx/" + Integer.toHexString(stageId) + ".stgx"), data);
                    } else {
                        stage.load(readResource("/stgx/" + Integer.toHexString(stageId) + ".stgx"), data);
                    }

                    // playerTypeId is the first value of the player's saved state. The next 15 go
                    // to setState and the last 3 to the cursor, so this read expects getState to
                    // have written 16 values and getCursor 3.
                    playerType = din.readInt();
                    int playerTypeId = din.readInt();

                    Actor player;

                    if ((player = stage.findPlayer()) == null) {
                        player = new Actor(playerTypeId, stage);
                        stage.sprites.addElement(player);
                    }

                    stats = new int[15];

                    for (k = 0; k < stats.length; k++) {
                        stats[k] = din.readInt();
                    }

                    player.setState(stats);

                    stats = new int[3];

                    for (k = 0; k < stats.length; k++) {
                        stats[k] = din.readInt();
                    }

                    stage.setCursor(stats);

                    if (stage.tileMap != null)
                        stage.tileMap.stepScroll();
                    din.close();
                    store.closeRecordStore();
                } else {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
    }


    /**
     * Splits at each separator, but one at index 0 ends the loop. "a,b" gives a and b, while ",a"
     * stays one part, ",a".
     */
    public static String[] splitString(String text, char separator) {
        Vector v = new Vector();
        int index;

        while ((index = text.indexOf(separator)) > 0) {
            v.addElement(text.substring(0, index));
            text = text.substring(index + 1);
        }

        v.addElement(text);

        String[] parts = new String[v.size()];

        for (int i = 0; i < v.size(); i++)
            parts[i] = (String) v.elementAt(i);

        v.removeAllElements();

        return parts;
    }

    /**
     * Draws the text four times, moved one pixel left, right, down and up, in the outline colour,
     * then once in the fill colour on top.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int fillColor, int outlineColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Little-endian: {1, 2, 0, 0} gives 0x0201, which is 513. The masks keep the sign extension of
     * each shifted byte out of the bits above it.
     */
    public static int readInt32(byte[] bytes) {
        return bytes[0] & 0xFF | bytes[1] << 8 & 0xFFFF | bytes[2] << 16 & 0xFFFFFF | bytes[3] << 24 & 0xFFFFFFFF;
    }

    /**
     * Returns 0 to 65535, so {0xFF, 0xFF} gives 65535 rather than -1.
     */
    public static int readInt16(byte[] bytes) {
        return bytes[0] & 0xFF | bytes[1] << 8 & 0xFFFF;
    }

    public static int fontHeight() {
        return font.getHeight();
    }
    
    /**
     * Breaks a line on width overflow or at '\n' or '|', and the separator characters are dropped.
     * A character that overflows starts the next line, and its width starts the new count. With a
     * maxWidth of 10 and 4-pixel letters, "abcd" gives "ab" and "cd".
     */
    public static String[] wrapText(String text, int maxWidth) {
        int start = 0;
        int end = 0;
        int width = 0;

        Vector v = new Vector(90);
        for (int n = 0; n < text.length(); n++) {
            width += font.charWidth(text.charAt(n));

            if (width > maxWidth || text.charAt(n) == '\n' || text.charAt(n) == '|') {
                end = n;
                v.addElement(new String(text.substring(start, end)));
                start = n;

                if (text.charAt(n) == '\n' || text.charAt(n) == '|') {
                    start++;
                }

                if (text.charAt(n) == '\n' || text.charAt(n) == '|') {
                    width = 0;
                } else {
                    width = font.charWidth(text.charAt(n));
                }
            }
        }

        // end holds the last break. A separator there is skipped before the rest is added. With no
        // breaks end is 0 and the whole text is one line; empty text gives an empty array.
        if (end < text.length()) {
            if (text.charAt(end) == '\n' || text.charAt(end) == '|') {
                end++;
            }

            v.addElement(new String(text.substring(end, text.length())));
        }

        String[] lines = new String[v.size()];

        for (int i = 0; i < v.size(); i++)
            lines[i] = (String) v.elementAt(i);

        return lines;
    }

    /**
     * Each pair of bytes becomes one char, low byte first, and an odd last byte is ignored. {0x41,
     * 0x00} gives "A".
     */
    public static String decodeUtf16(byte[] srcBytes) {
        String text = "";

        for (int i = 0; i < srcBytes.length - 1; i += 2)
            text = text + (char) (srcBytes[i] & 0xFF | srcBytes[i + 1] << 8 & 0xFFFF);

        return text;
    }

    /**
     * Same decoding as decodeUtf16, but starts after the first two bytes.
     */
    public static String decodeUtf16Skip(byte[] srcBytes) {
        String text = "";

        for (int i = 2; i < srcBytes.length - 1; i += 2)
            text = text + (char) (srcBytes[i] & 0xFF | srcBytes[i + 1] << 8 & 0xFFFF);

        return text;
    }

    /**
     * Greedy wrap by measured string width: a character that would push the line past maxWidth
     * starts a new line. It has no separator characters and always returns at least one line, an
     * empty one for empty text.
     */
    public static String[] wrapTextByFont(Font f, String text, int maxWidth) {
        String[] lines = null;
        Vector v = new Vector();
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (f.stringWidth(sb.toString() + text.charAt(i)) > maxWidth) {
                v.addElement(sb.toString());
                sb.delete(0, sb.toString().length());
                sb.append(c);
            } else {
                sb.append(c);
            }
        }

        v.addElement(sb.toString());

        lines = new String[v.size()];

        v.copyInto(lines);

        return lines;
    }

    /**
     * Counts frames while the player's animGroup is 1 and nothing is loading. From tickCount 40
     * on, every tenth frame has about a one-in-three chance, from nextInt() % 3 == 0, to start the
     * /csc script 15000001 with no parent.
     */
    private static void tickRandomEvent() {
        if (stage.findPlayer().animGroup == 1 && !loading) {
            tickCount += 1;

            if (tickCount > 30 && tickCount % 10 == 0 && random.nextInt() % 3 == 0)
                startCscScript(0x15000001, 0, null);
        }
    }
}
