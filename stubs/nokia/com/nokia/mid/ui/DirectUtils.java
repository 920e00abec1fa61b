/*
 * Stand-in for the Nokia UI API's DirectUtils (a device API no registry serves): hands out a
 * DirectGraphics that draws through the MIDP Graphics it wraps.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
                // MIDP draws opaque only, so the alpha byte is dropped; the Graphics keeps its colour.
                int color = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                g.fillTriangle(x1, y1, x2, y2, x3, y3);
                g.setColor(color);
            }
        };
    }
}
