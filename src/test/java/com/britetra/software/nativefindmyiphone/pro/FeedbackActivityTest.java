/*
 * Checks that the send button of FeedbackActivity starts an ACTION_SEND intent to the support
 * address, with a subject built from the app name and a body made of the typed text followed by
 * the app version, API level, maker and model.
 */
package com.britetra.software.nativefindmyiphone.pro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.EditText;

import com.britetra.software.nativefindmyiphone.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void sendStartsAnEmail() {
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        EditText body = feedback.findViewById(R.id.EditTextFeedbackBody);
        body.setText("The map froze after the second login.");
        ViewGroup form = (ViewGroup) body.getParent();
        // The send button is taken as the last child of the layout that holds the body field.
        form.getChildAt(form.getChildCount() - 1).performClick();

        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback for " + feedback.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body puts the text after Feedback:, then a blank line, then the device details
        // separated by commas.
        assertEquals("Feedback: The map froze after the second login.\n\nApp Version:1.9.7.7,API:" + Build.VERSION.SDK_INT + ",Manuf:" + Build.MANUFACTURER
                + ",Model:" + Build.MODEL, mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
