/*
 * Stand-in for the OpenIntents colour widget listener (org.openintents.widget), written for this
 * project because no registry serves that library. It has only what CategoryEditFragment uses.
 */
package org.openintents.widget;

import android.view.View;

/** Told about colour changes of a ColorCircle or ColorSlider. */
public interface OnColorChangedListener {
    /** The colour changes while the user drags. */
    void onColorChanged(View view, int newColor);

    /** The user lifts the finger (or taps the circle's centre) on a colour. */
    void onColorPicked(View view, int newColor);
}
