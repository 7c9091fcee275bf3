/*
 * Draws strings from a glyph sheet image whose cells are laid out row by row in the same order as
 * glyphChars, falling back to Graphics.drawString when no image is loaded. Each character is drawn
 * by clipping to one cell and placing the whole sheet so the wanted glyph lands in it. The
 * caller's clip is restored afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

	private char[] glyphChars;

	private Image fontImage;

	private int glyphWidth;

	private int glyphHeight;

	public FontRenderer(char[] glyphChars, int glyphWidth, int glyphHeight, String imgPath) {
		this.glyphChars = glyphChars;
		fontImage = GameCanvas.loadImage(imgPath);
		this.glyphWidth = glyphWidth;
		this.glyphHeight = glyphHeight;
	}

	public final void dispose() {
		glyphChars = null;
		GameCanvas.releaseImage(fontImage, true);
	}

	// 绘制字符
	public final void drawText(Graphics g, String text, int x, int y, int anchor, int yAnchor) {
		if (fontImage == null) {
			g.drawString(text, x, y, anchor | yAnchor);
		} else {
			drawGlyphs(g, fontImage, glyphChars, glyphWidth,
					glyphHeight, text, x, y, anchor, yAnchor);
		}
	}

	// 显示字符
	private static void drawGlyphs(Graphics g, Image image, char[] gChars, int glyphWidth, int glyphHeight, String text, int x, int y, int hAnchor,
			int vAnchor) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();

		// Example: sheet width 120 and glyphWidth 12 give 10 cells per row, so glyph 23 sits in
		// column 3, row 2. With glyphHeight 12, the sheet is drawn 36 px left and 24 px above the
		// cell.
		int nGlyphsPerRow = image.getWidth() / glyphWidth;

		char[] chars = text.toCharArray();
		int pixelRowOfText = y;
		int yOffset = 0;

		// BOTTOM and BASELINE are treated alike.
		switch (hAnchor) {
		case Graphics.HCENTER:
			// Five characters of width 12 shift the start 30 px left.
			x -= chars.length * glyphWidth / 2;
			break;
		case Graphics.RIGHT:
			x -= chars.length * glyphWidth;
			break;
		}

		switch (vAnchor) {
		case Graphics.BOTTOM:
		case Graphics.BASELINE:
			yOffset = glyphHeight;
			pixelRowOfText -= glyphHeight;
			break;
		case Graphics.VCENTER:
			yOffset = glyphHeight >> 1;
			pixelRowOfText -= glyphHeight >> 1;
			break;
		}

		// Lookup is a linear scan of glyphChars for each character, so if a character is listed
		// twice the first match wins.
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			boolean found = false;
			int gInd;
			for (gInd = 0; gInd < gChars.length; gInd++) {
				if (gChars[gInd] != ch)
					continue;
				g.setClip(x + i * glyphWidth, pixelRowOfText, glyphWidth, glyphHeight);

				g.drawImage(image, x + i * glyphWidth - gInd % nGlyphsPerRow * glyphWidth, y - gInd / nGlyphsPerRow * glyphHeight - yOffset, Graphics.TOP | Graphics.LEFT);

				found = true;
				break;
			}
			// 字库中没有的字符用系统字体绘制
			if (!found) {
				g.setClip(x + i * glyphWidth, pixelRowOfText, glyphWidth, glyphHeight);
				g.setColor(0xff0000);
				g.drawChar(ch, x + i * glyphWidth, pixelRowOfText, Graphics.TOP | Graphics.LEFT);
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}

}
