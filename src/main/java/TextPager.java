/*
 * Breaks a string with inline markup into lines that fit a pixel width, then pages them and types
 * them out for a dialog. The constructor wraps the text and sets the page size. advance reveals
 * one character per call, handleKey either completes the page or turns to the next one, and draw
 * paints the finished lines plus the partial one. Colour changes are stored by their position
 * among the visible characters and replayed in draw, so a colour set on an earlier page still
 * applies on later ones.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextPager {
    private String[] lines;
    private int linesPerPage;
    /**
     * Index of the first line on the current page; handleKey moves it forward by linesPerPage.
     */
    private int firstLine;
    public boolean pageDone;
    /**
     * Characters shown on the line being typed, which is lines[firstLine + visibleLines].
     */
    private int charIndex;
    /**
     * Count of fully shown lines on the current page.
     */
    private int visibleLines;
    public boolean finished;
    /**
     * Each entry is {visible character index, RGB colour}, in text order; null when the text has
     * no colour markup.
     */
    private int[][] colorRanges;
    private int lineGap = 3;
    public int height;

    public TextPager(String text, int maxPixelWidth, int linesPerPage, int scrollMode) {
        wrapText(text, maxPixelWidth);
        this.linesPerPage = linesPerPage;
        if (this.linesPerPage <= 0) {
            this.linesPerPage = lines.length;
        }
        visibleLines = this.linesPerPage;
        pageDone = true;
        // Example: with a 16-pixel font and two lines per page, 2 * 19 - 3 = 35.
        height = this.linesPerPage * (GameCanvas.fontHeight() + lineGap) - lineGap;
        // Mode 1 starts with nothing shown and lets advance type the page. Any other mode shows
        // the first page whole. Empty text has nothing to type, so its page is done at once.
        if (scrollMode == 1) {
            charIndex = 0;
            visibleLines = 0;
            pageDone = lines.length == 0;
        }
    }

    // Splits text into lines; "%N" breaks a line, "%Crrggbb" switches the colour.
    private void wrapText(String text, int maxPixelWidth) {
        int accumulatedWidth = 0;
        Vector lineList = new Vector();
        Vector colorList = new Vector();
        String currentLine = "";
        int charCount = -1;
        for (int i = 0; i < text.length(); i++) {
            // 37, 67/99 and 78/110 are '%', 'C'/'c' and 'N'/'n', so both markers are
            // case-insensitive. A '%' followed by anything else is kept as a visible character.
            if (text.charAt(i) == 37) {
                if (text.charAt(i + 1) != 67 && text.charAt(i + 1) != 99) {
                    if (text.charAt(i + 1) != 78 && text.charAt(i + 1) != 110) {
                        accumulatedWidth += Fonts.font.charWidth(text.charAt(i));
                        if (accumulatedWidth > maxPixelWidth) {
                            lineList.addElement(currentLine);
                            accumulatedWidth = Fonts.font.charWidth(text.charAt(i));
                            currentLine = String.valueOf(text.charAt(i));
                        } else {
                            currentLine = currentLine + text.charAt(i);
                        }
                        charCount++;
                    } else {
                        // A break with no text before it adds no line, so repeated breaks leave no
                        // blank lines; i++ skips the 'N'.
                        if (!currentLine.equals("")) {
                            lineList.addElement(currentLine);
                        }
                        accumulatedWidth = 0;
                        currentLine = "";
                        i++;
                    }
                } else {
                    // charCount is the index of the last visible character, so charCount + 1 is
                    // the index of the next one. i += 7, together with the loop's own increment,
                    // skips all eight marker characters.
                    colorList.addElement(new Integer(charCount + 1));
                    colorList.addElement(text.substring(i + 2, i + 8));
                    i += 7;
                }
            } else {
                accumulatedWidth += Fonts.font.charWidth(text.charAt(i));
                // Wrapping is per character: the character that would pass the width starts the
                // next line. With 10-pixel characters and a width of 230, 23 fit and the 24th
                // moves down.
                if (accumulatedWidth > maxPixelWidth) {
                    lineList.addElement(currentLine);
                    accumulatedWidth = Fonts.font.charWidth(text.charAt(i));
                    currentLine = String.valueOf(text.charAt(i));
                } else {
                    currentLine = currentLine + text.charAt(i);
                }
                charCount++;
            }
        }
        if (!currentLine.equals("")) {
            lineList.addElement(currentLine);
        }
        lines = new String[lineList.size()];
        for (int i = 0; i < lineList.size(); i++) {
            lines[i] = (String) lineList.elementAt(i);
        }
        if (colorList.size() > 0) {
            colorRanges = new int[colorList.size() / 2][2];
            for (int i = 0; i < colorRanges.length; i++) {
                colorRanges[i][0] = ((Integer) colorList.elementAt(i * 2)).intValue();
                colorRanges[i][1] = parseColor(colorList.elementAt(i * 2 + 1).toString());
            }
        }
    }

    public final void draw(Graphics g, int x, int y, boolean centered) {
        g.setColor(0xEEB65A);
        int globalCharIndex = 0;
        int colorIndex = 0;
        // Walks the lines before this page without drawing them, only to apply the colour changes
        // they hold.
        for (int i = 0; i < firstLine && i < lines.length; i++) {
            for (int j = 0; j < lines[i].length(); j++) {
                if (colorRanges != null && colorIndex < colorRanges.length && globalCharIndex == colorRanges[colorIndex][0]) {
                    g.setColor(colorRanges[colorIndex][1]);
                    colorIndex++;
                }
                globalCharIndex++;
            }
        }
        // One extra line is visited: lines[firstLine + visibleLines] is the one being typed and
        // shows only charIndex characters. When the page is done charIndex is 0, so it draws
        // nothing.
        for (int i = firstLine; i < firstLine + visibleLines + 1; i++) {
            if (i >= lines.length) {
                return;
            }
            int offsetX = 0;
            int currentX = x;
            if (centered) {
                // When centered, x is the middle of the line.
                currentX = x - Fonts.font.stringWidth(lines[i]) / 2;
            }
            if (i == firstLine + visibleLines) {
                for (int j = 0; j < charIndex; j++) {
                    if (colorRanges != null && colorIndex < colorRanges.length && globalCharIndex == colorRanges[colorIndex][0]) {
                        g.setColor(colorRanges[colorIndex][1]);
                        colorIndex++;
                    }
                    // Characters are drawn one at a time so the colour can change in the middle of
                    // a line.
                    g.drawString(String.valueOf(lines[i].charAt(j)), currentX + offsetX, y + (i - firstLine) * (GameCanvas.fontHeight() + lineGap), 0);
                    offsetX += Fonts.font.stringWidth(String.valueOf(lines[i].charAt(j)));
                    globalCharIndex++;
                }
            } else {
                for (int j = 0; j < lines[i].length(); j++) {
                    if (colorRanges != null && colorIndex < colorRanges.length && globalCharIndex == colorRanges[colorIndex][0]) {
                        g.setColor(colorRanges[colorIndex][1]);
                        colorIndex++;
                    }
                    g.drawString(String.valueOf(lines[i].charAt(j)), currentX + offsetX, y + (i - firstLine) * (GameCanvas.fontHeight() + lineGap), 0);
                    offsetX += Fonts.font.stringWidth(String.valueOf(lines[i].charAt(j)));
                    globalCharIndex++;
                }
            }
        }
    }

    public final void advance() {
        if (!pageDone) {
            charIndex++;
            // A line takes length + 1 calls: "abc" shows 1, 2, then 3 characters, and the fourth
            // call moves to the next line.
            if (charIndex > lines[firstLine + visibleLines].length()) {
                charIndex = 0;
                visibleLines++;
                // The page is done once it holds linesPerPage lines or the text runs out.
                if (visibleLines >= linesPerPage || firstLine + visibleLines >= lines.length) {
                    pageDone = true;
                }
            }
        }
    }

    public final void handleKey(int key) {
        switch (key) {
            // On a finished page the key moves on, or sets finished on the last page;
            // the next page always starts hidden and is typed again, even in mode 0. While a page
            // is typing, the key shows the whole page at once.
            case -5:
            case Canvas.KEY_NUM5:
                if (linesPerPage <= 0) {
                    finished = true;
                } else if (pageDone) {
                    if (firstLine + linesPerPage >= lines.length) {
                        finished = true;
                    } else {
                        firstLine += linesPerPage;
                    }
                    pageDone = false;
                    charIndex = 0;
                    visibleLines = 0;
                } else {
                    visibleLines = linesPerPage;
                    // Clamped so the last, shorter page does not count lines past the end.
                    if (visibleLines + firstLine > lines.length) {
                        visibleLines = lines.length - firstLine;
                    }
                    charIndex = 0;
                    pageDone = true;
                }
                break;
        }
    }

    // Converts six hex digits "rrggbb" to an RGB value.
    private static int parseColor(String hex) {
        // By character code, '0'-'9' give 0-9 and 'A'-'F' or 'a'-'f' give 10-15; any other
        // character gives 0. wrapText always passes exactly six characters.
        int[] values = new int[hex.toCharArray().length];
        for (int i = 0; i < hex.toCharArray().length; i++) {
            switch (hex.toCharArray()[i]) {
                case 48: values[i] = 0; break;
                case 49: values[i] = 1; break;
                case 50: values[i] = 2; break;
                case 51: values[i] = 3; break;
                case 52: values[i] = 4; break;
                case 53: values[i] = 5; break;
                case 54: values[i] = 6; break;
                case 55: values[i] = 7; break;
                case 56: values[i] = 8; break;
                case 57: values[i] = 9; break;
                case 65: case 97: values[i] = 10; break;
                case 66: case 98: values[i] = 11; break;
                case 67: case 99: values[i] = 12; break;
                case 68: case 100: values[i] = 13; break;
                case 69: case 101: values[i] = 14; break;
                case 70: case 102: values[i] = 15; break;
            }
        }
        // Each digit pair forms one byte, so "FF8000" gives 0xFF8000. The & 0xFF applies after the
        // addition and leaves a value of 0..255 unchanged.
        return (values[0] * 16 + values[1] & 0xFF) << 16 |
               (values[2] * 16 + values[3] & 0xFF) << 8 |
               (values[4] * 16 + values[5] & 0xFF);
    }
}
