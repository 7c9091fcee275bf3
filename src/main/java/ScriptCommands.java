/**
 * A class, not an interface: MicroEmulator rewrites MIDlet classes with ASM 3, which turns a call
 * to a static interface method into a plain method reference that fails to link.
 */
public final class ScriptCommands {
    static String[] initCommandNames() {
        // Command names are indexed by command code; the empty strings are codes with no name.
        return new String[]{"空行", "注释", "定义行标签", "跳转", "条件判断", "显示选择", "开关条件判断", "操作变量", "操作开关", "结束脚本", "等待", "", "", "", "", "", "弹入堆栈", "弹出堆栈", "断言", "执行对象代码", "切换关卡", "设置对象位置", "移动到", "改变动作", "设置镜头焦点", "设置镜头中心位置", "对象移动", "对话", "提示", "控制按键", "剧情战斗", "开始战斗", "改变动作(控制循环)", "回复镜头", "回到地图", "屏幕闪烁", "任务日志", "百叶窗开", "百叶窗关", "打开交易界面", "给予道具", "删除道具", "随机战斗", "添加敌人", "添加关卡怪物", "关掉继续走路", "回主菜单", "播放音乐", "设置战斗是否可以逃跑", "设置战斗背景", "检测下载", "跳转到下载界面", "存档", "设置镜头移动速度", "菜单锁", ""};
    }

    /**
     * This one array instance is shared, so changing an element changes it for every user.
     */
    static final String[] commandNames = initCommandNames();
}
