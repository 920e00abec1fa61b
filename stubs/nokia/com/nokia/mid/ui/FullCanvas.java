/*
 * Stand-in for the Nokia UI API's FullCanvas (a device API no registry serves): a Canvas that
 * takes the whole screen, and the phone's game keys. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }

    /** As on the phones, the keys 2, 4, 5, 6 and 8 also give the game actions. */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case KEY_NUM2: return UP;
            case KEY_NUM4: return LEFT;
            case KEY_NUM5: return FIRE;
            case KEY_NUM6: return RIGHT;
            case KEY_NUM8: return DOWN;
            default: return super.getGameAction(keyCode);
        }
    }
}
