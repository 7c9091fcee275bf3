public interface ResourcePaths {
    static String initMinusDigitsPath() {
        String[] elements = {"无", "物", "风", "雷", "水", "火", "土"};
        String[] categories = {"无", "神", "精", "气", "金钱"};
        return "/png/" + GameCanvas.toHex(0x1400000B) + ".png";
    }

    /**
     * Interface fields are implicitly static and final, so each path is built once when the
     * interface initialises. The path is spelled out rather than read from initMinusDigitsPath,
     * because MicroEmulator's ASM 3 rewriting breaks calls to static interface methods.
     */
    public static final String minusDigitsPath = "/png/" + GameCanvas.toHex(0x1400000B) + ".png";
    String plusDigitsPathA = "/png/" + GameCanvas.toHex(0x14000009) + ".png";
    String plusDigitsPathB = "/png/" + GameCanvas.toHex(0x1400000A) + ".png";
}
