/*
 * Carries the long text that NotificationBuilder shows in its expanded text style.
 */
package unnamed;

/** A notification's expanded text. */
public class BigTextStyle {
    public CharSequence bigText;
}
