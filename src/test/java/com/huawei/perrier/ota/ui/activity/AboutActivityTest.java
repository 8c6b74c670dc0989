/*
 * Opens the About screen and checks its version line. Checks that each of the three entries starts
 * the matching activity. Then drives the update check through its checking toast, its answer and
 * the quiet time after it.
 */
package com.huawei.perrier.ota.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.huawei.perrier.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** About shows the app version, opens its three pages, and its update check ends in "no update". */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    private AboutActivity activity;

    /**
     * Clicks the view and returns the class name of the activity it started;
     * getNextStartedActivity also takes that intent off the queue, so each call sees only its own
     * click.
     */
    private String open(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void versionPagesAndNoUpdate() {
        activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = ((TextView) activity.findViewById(R.id.title_tips)).getText().toString();
        assertTrue(version, version.contains("1.0.0"));
        assertEquals(OpenSourceActivity.class.getName(), open(R.id.about_opensource));
        assertEquals(UserProtocolActivity.class.getName(), open(R.id.about_user_protocol));
        assertEquals(PrivacyStatementActivity.class.getName(), open(R.id.about_privacy_statement));

        activity.findViewById(R.id.app_update).performClick();
        // The button stays disabled from the tap until the answer arrives on the main looper.
        assertFalse(activity.findViewById(R.id.app_update).isEnabled());
        assertEquals(activity.getString(R.string.app_checking_new_version), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper();   // the store stand-in answers: no update
        assertTrue(activity.findViewById(R.id.app_update).isEnabled());
        assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
        // Sixteen seconds of looper time lets any delayed work still queued run; the count must
        // stay at 1, so nothing after the answer shows another toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));   // the timeout was dropped
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
