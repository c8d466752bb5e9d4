/*
 * Stand-in for the phone maker's full-screen canvas, which no registry serves: a plain MIDP
 * Canvas, since the game calls nothing of its own on it.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
}
