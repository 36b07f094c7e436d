/*
 * Exercises the Firebase messaging service's onMessageReceived with data messages built from
 * key-value pairs, then reads back what it posted through the shadow NotificationManager. receive
 * returns every notification posted so far in the test, not just the newest, so each test either
 * expects exactly one or takes the last. The tests cover the title and body keys with their
 * fallbacks, the mute flag, a notification block that takes precedence, filtering by merchant, and
 * a picture fetched from a LocalServer.
 */
package prod.apptest.com

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import prod.apptest.com.activity.X5_Activity
import prod.apptest.com.fcm.MyFirebaseMessagingService

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own service.
     */
    private val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

    private fun receive(vararg data: Pair<String, String>): List<Notification> {
        // The Bundle's string entries become the message; keys under gcm.n. are read as
        // notification fields rather than data.
        service.onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))
        return shadowOf(service.getSystemService(NotificationManager::class.java)).allNotifications
    }

    /** The notification's title and text. */
    private fun shown(posted: Notification) =
        posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString() to posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun dataMessagePostsNotificationThatOpensMainScreen() {
        // single() fails unless exactly one notification was posted.
        val posted = receive("title" to "Hello", "body" to "World", "trackingUuid" to "u-1").single()

        assertEquals("Hello" to "World", shown(posted))
        // Without mute, the notification carries a sound.
        assertNotNull(posted.sound)
        val intent = shadowOf(posted.contentIntent).savedIntent
        assertEquals(X5_Activity::class.java.name, intent.component!!.className)
        assertEquals("u-1", intent.getStringExtra("trackingUuid"))
    }

    @Test
    fun fallbackKeysMuteAndNotificationBlock() {
        // messageTitle and content serve for title and body; mute "1" leaves the sound null.
        val posted = receive("messageTitle" to "T", "content" to "C", "mute" to "1").single()

        assertEquals("T" to "C", shown(posted))
        assertNull(posted.sound)

        // This message adds to the one above, so last() picks it; the notification block's NT and
        // NB win over the data title DT.
        val block = receive("gcm.n.e" to "1", "gcm.n.title" to "NT", "gcm.n.body" to "NB", "title" to "DT").last()
        assertEquals("NT" to "NB", shown(block))
    }

    @Test
    fun otherMerchantAndEmptyMessagesPostNothing() {
        // A message with only mute set has no text, so nothing is posted.
        assertTrue(receive("mute" to "1").isEmpty())
        // commit writes synchronously, so the stored merchant is in place before the next message.
        service.getSharedPreferences("app_preference", Context.MODE_PRIVATE).edit().putString("JS_merchant", "demo").commit()
        // A message for another merchant is dropped, while one naming the stored merchant posts;
        // the size is 1 because nothing was posted before.
        assertTrue(receive("title" to "Hi", "merchant" to "other").isEmpty())
        assertEquals(1, receive("title" to "Hi", "merchant" to "demo").size)
    }

    @Test
    fun imageOnLocalhostGivesThePictureStyle() {
        val server = LocalServer()
        val posted = try {
            // LocalServer answers with its default "<html></html>" body; only the style the
            // notification records is checked.
            receive("title" to "Pic", "image" to "${server.url}/pixel.png").single()
        } finally {
            server.stop()
        }
        // EXTRA_TEMPLATE holds the style's class name once a style is applied.
        assertEquals(Notification.BigPictureStyle::class.java.name, posted.extras.getString(Notification.EXTRA_TEMPLATE))
    }
}
