/*
 * A plain holder for a floating button's view, its activity, its position and its size; the size
 * bounds the drag in FloatingWindowState.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

/** Where a floating button sits on an activity's decor view, in pixels. */
public class FloatingWindowConfig {
    public Activity activity;
    public int leftMargin;
    public int topOffset;
    public int size;
    public View view;
}
