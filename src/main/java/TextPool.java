/*
 * Keeps a reusable set of TextScroller objects, all built with the same glyph image, glyph list
 * and size, and forwards update and render to each one. show and showWithStyle reuse the first
 * scroller whose isDone() is true and create a new one only when none is free. The pool therefore
 * grows but never shrinks until clear. clear drops the Vector, so no other method may be called
 * after it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPool {
    private Vector pool;
    private String glyphs;
    private int glyphWidth;
    private int glyphHeight;
    private String fontPath;

    /**
     * The glyph list and font path are kept so that extra scrollers can be created later with the
     * same settings.
     */
    public TextPool(String fontPath, String glyphs, int glyphWidth, int glyphHeight) {
        this.fontPath = fontPath;
        this.glyphs = glyphs;
        this.glyphWidth = glyphWidth;
        this.glyphHeight = glyphHeight;
        initPool();
    }

    private void initPool() {
        // Initial capacity 6 with an increment of 2; capacity stays 6 while the loop fills it, so
        // exactly six scrollers are made up front.
        pool = new Vector<>(6, 2);
        for (int i = 0; i < pool.capacity(); i++) {
            pool.addElement(createElement());
        }
    }

    public final void update() {
        for (int i = 0; i < pool.size(); i++) {
            ((TextScroller) pool.elementAt(i)).update();
        }
    }

    public final void render(Graphics g) {
        for (int i = 0; i < pool.size(); i++) {
            ((TextScroller) pool.elementAt(i)).paint(g);
        }
    }

    public final void clear() {
        for (int i = 0; i < pool.size(); i++) {
            ((TextScroller) pool.elementAt(i)).dispose();
        }
        pool.removeAllElements();
        pool = null;
    }

    public final void show(String message, int x, int y) {
        int i;
        for (i = 0; i < pool.size(); i++) {
            TextScroller scroller = (TextScroller) pool.elementAt(i);
            if (scroller.isDone()) {
                scroller.start(message, x, y);
                break;
            }
        }
        // i equals size only when no finished scroller was found; the new scroller is appended at
        // the end.
        if (i == pool.size()) {
            TextScroller scroller = createElement();
            scroller.start(message, x, y);
            pool.addElement(scroller);
        }
    }

    public final void showWithStyle(String message, int x, int y, int pauseTicks) {
        int i;
        for (i = 0; i < pool.size(); i++) {
            TextScroller scroller = (TextScroller) pool.elementAt(i);
            if (scroller.isDone()) {
                scroller.start(message, x, y);
                // pauseTicks is set after start, on both the reused scroller and the new one.
                scroller.pauseTicks = pauseTicks;
                break;
            }
        }
        if (i == pool.size()) {
            TextScroller scroller = createElement();
            scroller.start(message, x, y);
            scroller.pauseTicks = pauseTicks;
            pool.addElement(scroller);
        }
    }

    private TextScroller createElement() {
        // String.toCharArray gives each scroller its own copy of the glyph list, and every
        // scroller gets the same speed, 2 and -1.
        TextScroller scroller = new TextScroller(fontPath, glyphs.toCharArray(), glyphWidth, glyphHeight);
        scroller.setSpeed(2, -1);
        return scroller;
    }
}
