/*
 * Holds one shared small, plain system font used for layout heights.
 */
import javax.microedition.lcdui.Font;

public interface Fonts {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
}
