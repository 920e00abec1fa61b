/*
 * Stand-in for the Nokia UI API's DirectGraphics (a device API no registry serves): only the
 * filled triangle the game draws.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Fills the triangle with the given ARGB colour. */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
