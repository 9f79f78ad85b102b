package com.britetra.software.nativefindmyiphone.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.britetra.software.nativefindmyiphone.lite.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChangePinActivityTest extends StandInTest {
    private static final String DORA = "dora@example.com";

    /**
     * Builds a fresh activity for each form, types into the four fields and taps the change
     * button, which runs validation and starts the task.
     */
    private ChangePinActivity fill(String email, String password, String newPin, String confirmPin) {
        ChangePinActivity screen = Robolectric.buildActivity(ChangePinActivity.class).setup().get();
        screen.emailField.setText(email);
        screen.passwordField.setText(password);
        screen.newPinField.setText(newPin);
        screen.confirmPinField.setText(confirmPin);
        screen.findViewById(R.id.change_pin_button_id).performClick();
        return screen;
    }

    private AlertDialog result(ChangePinActivity screen) throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time so
        // the task's result can reach the UI; a null task field marks completion.
        for (int i = 0; i < 1000 && screen.task != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Pressing neutral and idling again lets the dialog's follow-up run before the caller
        // checks the screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void changesThePinOnTheBackend() throws Exception {
        ChangePinActivity screen = fill(DORA, "1234", "5678", "5678");
        assertEquals(activity.getString(R.string.change_pin_success), title(result(screen)));
        assertTrue(screen.isFinishing());
        // The backend now accepts the new PIN for this device name.
        assertTrue(FindAndroidConnector.getInstance().verifyAccount(DORA, "5678", "this-phone"));
    }

    @Test
    public void wrongPinShowsFailureAndKeepsTheForm() throws Exception {
        ChangePinActivity screen = fill(DORA, "9999", "5678", "5678");
        assertEquals(activity.getString(R.string.change_pin_fail), title(result(screen)));
        assertFalse(screen.isFinishing());
        // A wrong current PIN leaves the old PIN in place and keeps the form open.
        assertTrue(FindAndroidConnector.getInstance().verifyAccount(DORA, "1234", "this-phone"));
    }

    @Test
    public void firstBadFieldStopsTheChange() {
        // Row 0 breaks the e-mail, row 1 the password, rows 2 and 3 give new PINs of 3 and 10
        // digits, which fall outside 4 to 9, and row 4 a confirmation that differs. Row 0 also has
        // a short password, yet only the e-mail should get an error.
        String[][] forms = {
                {"dora@", "12", "1", "2"},
                {DORA, "123", "1", "2"},
                {DORA, "1234", "123", "123"},
                {DORA, "1234", "1234567890", "1234567890"},
                {DORA, "1234", "5678", "5679"}};
        int[] errors = {R.string.error_field_required, R.string.error_field_required, R.string.error_pin_4_to_9,
                R.string.error_pin_4_to_9, R.string.error_must_match_new_pin};
        int[] badField = {0, 1, 2, 2, 3};
        for (int i = 0; i < forms.length; i++) {
            ChangePinActivity screen = fill(forms[i][0], forms[i][1], forms[i][2], forms[i][3]);
            EditText[] fields = {screen.emailField, screen.passwordField, screen.newPinField, screen.confirmPinField};
            int bad = badField[i];
            for (int f = 0; f < fields.length; f++) {
                // Only the first bad field carries the expected error, and every other field has
                // none.
                assertEquals("form " + i + " field " + f, f == bad ? screen.getString(errors[i]) : null,
                        fields[f].getError() == null ? null : fields[f].getError().toString());
            }
            // Focus moves to the bad field, and no task is started.
            assertTrue(fields[bad].hasFocus());
            assertNull(screen.task);
        }
    }

    @Test
    public void secondTapWhileChangingIsIgnored() throws Exception {
        ChangePinActivity screen = fill(DORA, "1234", "5678", "5678");
        ChangePinActivity.PinChangeTask running = screen.task;
        screen.findViewById(R.id.change_pin_button_id).performClick();
        // While a task runs, a second tap keeps the same task instead of starting another.
        assertSame(running, screen.task);
        // Waits for the running task and closes its dialog before the test ends.
        result(screen);
    }

    @Test
    public void helpButtonOpensHelp() {
        ChangePinActivity screen = Robolectric.buildActivity(ChangePinActivity.class).setup().get();
        ViewGroup form = screen.findViewById(R.id.change_pin_form);
        // The help button is taken as the form's last child, and tapping it starts HelpActivity.
        form.getChildAt(form.getChildCount() - 1).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
