/*
 * Shows one centred message at a time and holds further texts in a first-in, first-out queue.
 * showText puts every wrapped line on a single page that is shown whole at once. next takes the
 * queue head only once visible has dropped to zero, which handleKey does for the keys it matches.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MessageQueue {
    private Vector queue;
    public int visible;
    private TextPager pager;
    private int height;

    public MessageQueue(String text) {
        queue = new Vector();
        showText(text);
    }

    public final void draw(Graphics g) {
        if (visible > 0) {
            MessageBox.drawFrame(g, GameCanvas.frameImage, 0, (320 - height) / 2 - 10, 240, height + 20, 240, 320);
            pager.draw(g, 120, (320 - height) / 2 + 2, true);
        }
    }

    public final void showText(String text) {
        pager = new TextPager(text, 220, -1, 0);
        // Any positive value keeps the message drawn; isIdle and next treat zero or less as
        // hidden.
        visible = 15;
        height = pager.height + 4;
    }

    public final void enqueue(String text) {
        queue.addElement(text);
    }

    public final void next() {
        if (visible <= 0 && queue.size() > 0) {
            showText((String) queue.elementAt(0));
            queue.removeElementAt(0);
        }
    }

    public final boolean isIdle() {
        return visible <= 0 && queue.size() <= 0;
    }

    public final void handleKey(int keyCode) {
        switch (keyCode) {
            case -7:
            case -6:
            case -5:
            // Any of these keys hides the message.
            case Canvas.KEY_NUM5:
                visible = 0;
                break;
        }
    }

    public final void release() {
        pager = null;
        queue = null;
    }
}
