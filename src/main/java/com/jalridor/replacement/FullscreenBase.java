package com.jalridor.replacement;

import com.hellomoto.fullscreen.FullCn;

public abstract class FullscreenBase extends FullCn {
    /**
     * Public and mutable, so any class can change this shared value.
     */
    public static int originOffset = -7;

    public FullscreenBase() {
    }
}
