/*
 * Stand-in for a handset maker's full-screen canvas (com.hellomoto.fullscreen.FullCn), which ships only with
 * that maker's phones and can't be had here. It is a plain MIDP Canvas: MIDP's constants and key codes are kept
 * as they are, and each key press is handed to the game's KEYPRESSED(int).
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {

    protected void keyPressed(int key) {
        KEYPRESSED(key);
    }

    public abstract void KEYPRESSED(int key);
}
