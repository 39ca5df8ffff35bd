package com.pelretia.andnewringtones;

/** Holds the step that makes a view blink; the screens construct it and keep it. */
final class BlinkHelper {
    private final Runnable step;

    BlinkHelper(Runnable step) {
        this.step = step;
    }
}
