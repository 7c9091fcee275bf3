/*
 * Shows a titled dialog along the bottom of a 240x320 screen: a title tab sits above a frame that
 * runs from boxTop to the screen bottom, and a TextPager types the text into it two lines at a
 * time. Callers drive it with advance each tick and handleKey on input. The first three advance
 * calls widen and deepen the clip that uncovers the text, and later calls type characters. Keys
 * are passed on only once the box is fully open. When the pager reports finished, finished is
 * raised and the pager is dropped, after which draw paints nothing; drawFrame is the nine-slice
 * painter MessageQueue also uses.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MessageBox {
    /**
     * Null once the text has been read through; draw then returns at once and advance does
     * nothing.
     */
    private TextPager pager;
    /**
     * Top of the framed area, fixed at 250, so the frame is 70 pixels tall and the title tab sits
     * just above it.
     */
    private int boxTop;
    private String title;
    /**
     * Set by handleKey when the pager finishes; setMessage clears it so the box can be reused.
     */
    public boolean finished;
    /**
     * When true the reveal clip is anchored at the right edge (x = 240) and grows leftward;
     * otherwise it grows from x = 0.
     */
    private boolean revealFromRight;
    /**
     * Runs from 1 to 4; step 1 shows no text and step 4 gives a clip the full 240 pixels wide.
     */
    private int revealStep;
    /**
     * Pager height plus 13 pixels of padding; the text starts this far above the screen bottom.
     */
    private int boxHeight;

    public MessageBox(String title, String text) {
        boxTop = 250;
        setMessage(title, text);
    }

    public final void setMessage(String title, String text) {
        this.title = title;
        // Lines up to 230 pixels wide, two lines per page, and mode 1, so the page starts empty
        // and advance types it in.
        pager = new TextPager(text, 230, 2, 1);
        boxHeight = pager.height + 8 + 5;
        finished = false;
        // Restarting at step 1 hides the text again, so a new message replays the opening reveal.
        revealStep = 1;
    }

    public final void draw(Graphics g) {
        if (pager == null) {
            return;
        }
        // The clip is saved because the reveal below replaces it, and drawFrame also resets it to
        // the full screen.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.setColor(0);
        // 320 - (320 - boxTop) reduces to boxTop, so the tab is placed by the font height just
        // above the frame; the fill is the title width plus 7 and the outline one pixel larger.
        g.fillRect(1, 320 - (320 - boxTop) - Fonts.font.getHeight() - 4, Fonts.font.stringWidth(title) + 7, Fonts.font.getHeight() + 3);
        g.setColor(0xFFFFFF);
        g.drawRect(0, 320 - (320 - boxTop) - Fonts.font.getHeight() - 5, Fonts.font.stringWidth(title) + 8, Fonts.font.getHeight() + 4);
        g.setColor(0xEEB65A);
        g.drawString(title, 5, 320 - (320 - boxTop) - Fonts.font.getHeight() - 2, 0);
        
        // The frame covers the full width from boxTop to the bottom of a 240x320 screen.
        drawFrame(g, GameCanvas.frameImage, 0, boxTop, 240, 320 - boxTop, 240, 320);
        // the text area is uncovered step by step while the box opens
        if (revealFromRight) {
            // Each step adds 80 pixels of width and a third of boxHeight; with boxHeight 48, step
            // 2 clips 80x16, step 3 clips 160x32 and step 4 clips the full 240x48.
            g.setClip(240 - 80 * (revealStep - 1), 320 - boxHeight, 80 * (revealStep - 1), boxHeight / 3 * (revealStep - 1));
        } else {
            g.setClip(0, 320 - boxHeight, 80 * (revealStep - 1), boxHeight / 3 * (revealStep - 1));
        }
        // Text starts 10 pixels in and boxHeight above the bottom, inside the region the clip
        // uncovers.
        pager.draw(g, 10, 320 - boxHeight, false);
        g.setClip(cx, cy, cw, ch);
    }

    public final void advance() {
        // The box takes three calls to open before any typing starts; after that each call types
        // one more character.
        if (revealStep < 4) {
            revealStep++;
        } else if (pager != null) {
            pager.advance();
        }
    }

    public final void handleKey(int key) {
        // Keys are ignored until the box is fully open, so a page that is still hidden cannot be
        // skipped.
        if (revealStep >= 4) {
            pager.handleKey(key);
            if (pager.finished) {
                // Dropping the pager stops draw from painting and advance from doing anything;
                // setMessage must be called to show text again.
                finished = true;
                pager = null;
            }
        }
    }

    // Draws a frame from an image split into a 3x3 grid: corners, edges and a tiled centre.
    public static final void drawFrame(Graphics g, Image image, int x, int y, int w, int h, int screenW, int screenH) {
        if (image == null) {
            return;
        }
        // Cell size is the image size divided by three, rounded up, and nx and ny count the cells
        // needed to cover w and h, also rounded up. For a 24x24 image with w = 240 and h = 70,
        // cellW = cellH = 8, nx = 30 and ny = 9.
        int cellW = image.getWidth() % 3 == 0 ? image.getWidth() / 3 : image.getWidth() / 3 + 1;
        int cellH = image.getHeight() % 3 == 0 ? image.getHeight() / 3 : image.getHeight() / 3 + 1;
        int nx = w % cellW == 0 ? w / cellW : w / cellW + 1;
        int ny = h % cellH == 0 ? h / cellH : h / cellH + 1;
        int x1, y1;
        // Centre tiles repeat the middle cell over columns 1..nx-2 and rows 1..ny-2. The last
        // column and row are cut to what is left before the border, e.g. 70 - 8 * 8 = 6 pixels
        // high in the example above.
        if (nx > 2 && ny > 2) {
            for (int i = 1; i < nx - 1; i++) {
                x1 = x + cellW * i;
                int tileW = i < nx - 2 ? cellW : w - cellW * (nx - 1);
                for (int j = 1; j < ny - 1; j++) {
                    y1 = y + cellH * j;
                    int tileH = j < ny - 2 ? cellH : h - cellH * (ny - 1);
                    g.drawRegion(image, cellW, cellH, tileW, tileH, 0, x1, y1, 0);
                }
            }
        }
        // Top and bottom edges repeat the middle cell of the image's first and last rows. When ny
        // is 1 each edge takes half of h; when ny is 2 the bottom edge fills the h - cellH that is
        // left.
        if (nx > 2) {
            for (int i = 1; i < nx - 1; i++) {
                if (i < nx - 2) {
                    if (ny == 1) {
                        g.drawRegion(image, cellW, 0, cellW, h / 2, 0, x + cellW * i, y, 0);
                    } else {
                        g.drawRegion(image, cellW, 0, cellW, cellH, 0, x + cellW * i, y, 0);
                    }
                    if (ny == 1) {
                        g.drawRegion(image, cellW, image.getHeight() - h / 2, cellW, h / 2, 0, x + cellW * i, y + h / 2, 0);
                    } else if (ny == 2) {
                        g.drawRegion(image, cellW, image.getHeight() + cellH - h, cellW, h - cellH, 0, x + cellW * i, y + cellH, 0);
                    } else {
                        g.drawRegion(image, cellW, image.getHeight() - cellH, cellW, cellH, 0, x + cellW * i, y + h - cellH, 0);
                    }
                } else {
                    if (ny == 1) {
                        g.drawRegion(image, cellW, 0, cellW, h / 2, 0, x + cellW * i, y, 0);
                    } else {
                        g.drawRegion(image, cellW, 0, w - cellW * (nx - 1), cellH, 0, x + cellW * i, y, 0);
                    }
                    if (ny == 1) {
                        g.drawRegion(image, cellW, image.getHeight() - h / 2, w - cellW * (nx - 1), h / 2, 0, x + cellW * i, y + h / 2, 0);
                    } else if (ny == 2) {
                        g.drawRegion(image, cellW, image.getHeight() + cellH - h, w - cellW * (nx - 1), h - cellH, 0, x + cellW * i, y + cellH, 0);
                    } else {
                        g.drawRegion(image, cellW, image.getHeight() - cellH, w - cellW * (nx - 1), cellH, 0, x + cellW * i, y + h - cellH, 0);
                    }
                }
            }
        }
        // Left and right edges work like the top and bottom ones, using the middle rows of the
        // first and last image columns. Each takes half of w when nx is 1, and the right edge
        // starts at x + cellW when nx is 2.
        if (ny > 2) {
            for (int i = 1; i < ny - 1; i++) {
                if (i < ny - 2) {
                    if (nx == 1) {
                        g.drawRegion(image, 0, cellH, w / 2, cellH, 0, x, y + cellH * i, 0);
                    } else {
                        g.drawRegion(image, 0, cellH, cellW, cellH, 0, x, y + cellH * i, 0);
                    }
                    if (nx == 1) {
                        g.drawRegion(image, image.getWidth() - w / 2, cellH, w / 2, cellH, 0, x + w / 2, y + cellH * i, 0);
                    } else if (nx == 2) {
                        g.drawRegion(image, image.getWidth() + cellW - w, cellH, cellW, cellH, 0, x + cellW, y + cellH * i, 0);
                    } else {
                        g.drawRegion(image, image.getWidth() - cellW, cellH, cellW, cellH, 0, x + w - cellW, y + cellH * i, 0);
                    }
                } else {
                    if (nx == 1) {
                        g.drawRegion(image, 0, cellH, w / 2, h - cellH * (ny - 1), 0, x, y + cellH * i, 0);
                    } else {
                        g.drawRegion(image, 0, cellH, cellW, h - cellH * (ny - 1), 0, x, y + cellH * i, 0);
                    }
                    if (nx == 1) {
                        g.drawRegion(image, image.getWidth() - w / 2, cellH, cellW, h - cellH * (ny - 1), 0, x + w / 2, y + cellH * i, 0);
                    } else if (nx == 2) {
                        g.drawRegion(image, image.getWidth() + cellW - w, cellH, cellW, h - cellH * (ny - 1), 0, x + cellW, y + cellH * i, 0);
                    } else {
                        g.drawRegion(image, image.getWidth() - cellW, cellH, cellW, h - cellH * (ny - 1), 0, x + w - cellW, y + cellH * i, 0);
                    }
                }
            }
        }
        // The four corners are painted last, over the edge ends, in the order top-left, top-right,
        // bottom-left, bottom-right. Each is a full cell unless the frame is only one or two cells
        // across or down. Then it is cut to half the size or to what is left beside the other
        // corner.
        if (nx == 1) {
            if (ny == 1) {
                g.drawRegion(image, 0, 0, w / 2, h / 2, 0, x, y, 0);
            } else {
                g.drawRegion(image, 0, 0, w / 2, cellH, 0, x, y, 0);
            }
        } else if (ny == 1) {
            g.drawRegion(image, 0, 0, cellW, h / 2, 0, x, y, 0);
        } else {
            g.drawRegion(image, 0, 0, cellW, cellH, 0, x, y, 0);
        }
        if (nx == 1) {
            if (ny == 1) {
                g.drawRegion(image, image.getWidth() - w / 2, 0, w / 2, h / 2, 0, x + w / 2, y, 0);
            } else {
                g.drawRegion(image, image.getWidth() - w / 2, 0, w / 2, cellH, 0, x + w / 2, y, 0);
            }
        } else if (nx == 2) {
            if (ny == 1) {
                g.drawRegion(image, image.getWidth() + cellW - w, 0, w - cellW, h / 2, 0, x + cellW, y, 0);
            } else {
                g.drawRegion(image, image.getWidth() + cellW - w, 0, w - cellW, cellH, 0, x + cellW, y, 0);
            }
        } else if (ny == 1) {
            g.drawRegion(image, image.getWidth() - cellW, 0, cellW, h / 2, 0, x + w - cellW, y, 0);
        } else {
            g.drawRegion(image, image.getWidth() - cellW, 0, cellW, cellH, 0, x + w - cellW, y, 0);
        }
        if (ny == 1) {
            if (nx == 1) {
                g.drawRegion(image, 0, image.getHeight() - h / 2, w / 2, h / 2, 0, x, y + h / 2, 0);
            } else {
                g.drawRegion(image, 0, image.getHeight() - h / 2, cellW, h / 2, 0, x, y + h / 2, 0);
            }
        } else if (ny == 2) {
            if (nx == 1) {
                g.drawRegion(image, 0, image.getHeight() + cellH - h, w / 2, h - cellH, 0, x, y + cellH, 0);
            } else {
                g.drawRegion(image, 0, image.getHeight() + cellH - h, cellW, h - cellH, 0, x, y + cellH, 0);
            }
        } else {
            g.drawRegion(image, 0, image.getHeight() - cellH, cellW, cellH, 0, x, y + h - cellH, 0);
        }
        if (ny == 1) {
            if (nx == 1) {
                g.drawRegion(image, image.getWidth() - w / 2, image.getHeight() - h / 2, w / 2, h / 2, 0, x + w / 2, y + h / 2, 0);
            } else if (nx == 2) {
                g.drawRegion(image, image.getWidth() + cellW - w, image.getHeight() - h / 2, w - cellW, h / 2, 0, x + cellW, y + h / 2, 0);
            } else {
                g.drawRegion(image, image.getWidth() - cellW, image.getHeight() - h / 2, cellW, h / 2, 0, x + w - cellW, y + h / 2, 0);
            }
        } else if (ny == 2) {
            if (nx == 1) {
                g.drawRegion(image, image.getWidth() - w / 2, image.getHeight() + cellH - h, w / 2, h - cellH, 0, x + w / 2, y + cellH, 0);
            } else if (nx == 2) {
                g.drawRegion(image, image.getWidth() + cellW - w, image.getHeight() + cellH - h, w - cellW, h - cellH, 0, x + cellW, y + cellH, 0);
            } else {
                g.drawRegion(image, image.getWidth() - cellW, image.getHeight() + cellH - h, cellW, h - cellH, 0, x + w - cellW, y + cellH, 0);
            }
        } else if (nx == 1) {
            g.drawRegion(image, image.getWidth() - w / 2, image.getHeight() - cellH, w / 2, cellH, 0, x + w / 2, y + h - cellH, 0);
        } else if (nx == 2) {
            g.drawRegion(image, image.getWidth() + cellW - w, image.getHeight() - cellH, w - cellW, cellH, 0, x + cellW, y + h - cellH, 0);
        } else {
            g.drawRegion(image, image.getWidth() - cellW, image.getHeight() - cellH, cellW, cellH, 0, x + w - cellW, y + h - cellH, 0);
        }
        // Resets the clip to the whole screen, so callers must set any clip they need after this
        // call.
        g.setClip(0, 0, screenW, screenH);
    }
}
