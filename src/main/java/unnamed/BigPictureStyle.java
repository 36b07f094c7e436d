/*
 * Carries the image that NotificationBuilder shows in its expanded picture style.
 */
package unnamed;

import androidx.core.graphics.drawable.IconCompat;

/** A notification's expanded picture. */
public class BigPictureStyle {
    public IconCompat picture;
}
