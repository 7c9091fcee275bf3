public interface ResourcePaths {
    static String initIconPath() {
        String[] elements = {"无", "物", "风", "雷", "水", "火", "土"};
        String[] categories = {"无", "神", "精", "气", "金钱"};
        return "/png/" + GameCanvas.toHex(0x1400000B) + ".png";
    }

    /**
     * Interface fields are implicitly static and final, so each path is built once when the
     * interface initialises. The path is spelled out rather than read from initIconPath, because
     * MicroEmulator's ASM 3 rewriting breaks calls to static interface methods.
     */
    public static final String iconPath = "/png/" + GameCanvas.toHex(0x1400000B) + ".png";
    String panelPath = "/png/" + GameCanvas.toHex(0x14000009) + ".png";
    String framePath = "/png/" + GameCanvas.toHex(0x1400000A) + ".png";
}
