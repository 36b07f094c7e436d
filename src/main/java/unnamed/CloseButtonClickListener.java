/*
 * A click finishes the given activity only when the listener was built with id 4; with any other
 * id it does nothing.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

/** A click on a screen's button, picked by id: 4 closes the screen. */
public class CloseButtonClickListener implements View.OnClickListener {
    private final Activity activity;
    private final byte id;

    public CloseButtonClickListener(Activity activity, byte id) {
        this.activity = activity;
        this.id = id;
    }

    @Override
    public void onClick(View view) {
        if (id == 4) {
            activity.finish();
        }
    }
}
