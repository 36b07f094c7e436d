/*
 * Moves a view through its FrameLayout margins while it is dragged. DOWN records the raw touch
 * point and the starting margins. Each MOVE adds the distance travelled and clamps the result to
 * the screen. UP clicks if the slop was never passed. config and the screen and status bar sizes
 * must be set before touches arrive, and the view's parent must be a FrameLayout or the cast
 * throws.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A floating button's touches: a drag moves it within the screen, below the status bar, unless
 * locked; a touch that hardly moved is a click.
 */
public class FloatingWindowState implements View.OnTouchListener {
    public boolean locked;
    public FloatingWindowConfig config;
    public int screenWidth;
    public int screenHeight;
    public int statusBarHeight;

    private float downX;
    private float downY;
    private int startLeft;
    private int startTop;
    private boolean moved;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are relative to the screen, so moving the view under the finger
                // doesn't shift the point the distance is measured from.
                downX = event.getRawX();
                downY = event.getRawY();
                startLeft = params.leftMargin;
                startTop = params.topMargin;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                // Once past the touch slop, moved stays true for the rest of the gesture, so a
                // drag that returns to its start is not a click.
                if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
                    moved = true;
                }
                if (moved && !locked) {
                    // With screenWidth 1080 and size 150, leftMargin stays in 0..930, and a drag
                    // to 1000 stops at 930. If size is larger than the screen, max is below min
                    // and clamp returns min.
                    params.leftMargin = clamp(startLeft + (int) dx, 0, screenWidth - config.size);
                    // The lower bound is statusBarHeight, so the button can't move under the
                    // status bar.
                    params.topMargin = clamp(startTop + (int) dy, statusBarHeight, screenHeight - config.size);
                    view.setLayoutParams(params);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // Returning true from DOWN keeps the view's own touch handling from seeing the
                    // gesture, so the click listener has to be run by hand.
                    view.performClick();
                }
                return true;
            default:
                // Other actions, CANCEL among them, are not consumed.
                return false;
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }
}
