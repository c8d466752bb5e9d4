/*
 * Shares the Display that startApp stores; vibrate ignores its first argument.
 */
package com.jalridor.replacement;

import javax.microedition.lcdui.Display;

public final class DisplayHolder {
    public static Display display;

    public static final void vibrate(int reserved, int duration) {
        display.vibrate(duration);
    }
}
