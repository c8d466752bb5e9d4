package com.jalridor.replacement;

import com.hellomoto.fullscreen.FullCn;

public abstract class FullscreenBase extends FullCn {
    /**
     * The key code of the soft key that opens the in-game menu. Public and mutable, so any class
     * can change this shared value.
     */
    public static int menuKeyCode = -7;

    public FullscreenBase() {
    }
}
