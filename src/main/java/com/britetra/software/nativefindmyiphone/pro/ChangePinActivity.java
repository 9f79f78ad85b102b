/*
 * Collects an email, a password and a new PIN entered twice, checks them in order, and if all pass
 * runs a background request to change the PIN, then reports the outcome in a dialog. attemptChange
 * copies the field text into the activity's string fields, and the nested PinChangeTask reads
 * those strings on its worker thread, so they are the state shared between the UI and the request.
 * The task field also guards against overlap: it is set before the request starts and cleared when
 * the result is shown or the task is cancelled, so only one request runs at a time. showProgress
 * swaps between the form and the status view around the request.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.britetra.software.nativefindmyiphone.lite.R;

import common.Validator;

public class ChangePinActivity extends Activity {

    private static final String TAG = "ChangePinActivity";

    /**
     * An async task to change the PIN
     */
    public PinChangeTask task = null;

    // UI references.
    public EditText emailField;
    public EditText passwordField;
    public EditText newPinField;
    public EditText confirmPinField;
    public View formView;
    public View statusView;
    public Context context;
    /**
     * attemptChange snapshots the fields into these strings, and PinChangeTask reads email,
     * password and newPin from here rather than from the EditTexts, so edits made while a request
     * runs do not change what is sent.
     */
    public String email = "";
    public String password = "";
    public String newPin = "";
    public String confirmPin = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.change_pin);

        context = getApplicationContext();

        findViewById(R.id.change_pin_button_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptChange();
            }
        });

        emailField = findViewById(R.id.change_pin_email_id);

        passwordField = findViewById(R.id.change_pin_password);
        newPinField = findViewById(R.id.change_pin_new_password);
        confirmPinField = findViewById(R.id.change_pin_new_password_again);

        statusView = findViewById(R.id.change_pin_status);
        formView = findViewById(R.id.change_pin_form);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Its single View parameter matches the signature Android requires of a layout onClick
     * handler.
     */
    public void showHelp(View v) {
        // FLAG_ACTIVITY_SINGLE_TOP reuses the help screen if it is already on top of the stack
        // instead of stacking another copy.
        startActivity(new Intent(getApplicationContext(), HelpActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Attempts to change the PIN. If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual request is made.
     */
    public void attemptChange() {
        // A non-null task means a request is still running, so further taps are ignored until
        // showResult or onCancelled clears it.
        if (task != null) {
            return;
        }

        // Reset errors.
        emailField.setError(null);

        // Store values at the time of the change attempt.
        this.email = emailField.getText().toString();
        this.password = passwordField.getText().toString();
        this.newPin = newPinField.getText().toString();
        this.confirmPin = confirmPinField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid email address.
        if (TextUtils.isEmpty(email) || !Validator.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        }

        // Check for a valid password.
        if (!cancel && (TextUtils.isEmpty(password) || password.length() < 4)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid new PIN.
        if (!cancel && (TextUtils.isEmpty(newPin) || newPin.length() < 4 || newPin.length() > 9)) {
            newPinField.setError(getString(R.string.error_pin_4_to_9));
            focusView = newPinField;
            cancel = true;
        }

        // Because confirmPin must equal newPin, which has already passed the 4-to-9 check, any
        // mismatch fails here; for example "12345" against "1234" shows the must-match error.
        if (!cancel && (TextUtils.isEmpty(confirmPin) || confirmPin.length() < 4 || !confirmPin.equals(newPin))) {
            confirmPinField.setError(getString(R.string.error_must_match_new_pin));
            focusView = confirmPinField;
            cancel = true;
        }

        // When cancel is true the failing check has also set focusView, so requestFocus is called
        // on that field.
        if (cancel) {
            // There was an error; don't attempt change and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the user change attempt.
            showProgress(true);
            // task is assigned before execute, so a second tap that arrives before the background
            // work starts is still rejected by the guard at the top.
            task = new PinChangeTask();
            task.execute((Void) null);
        }
    }

    /**
     * Shows the progress UI and hides the change form.
     */
    public final void showProgress(final boolean show) {
        // Both views are made visible first so both fades can be seen, and each end listener then
        // hides whichever view faded out; for example show=true fades the status view to 1 and the
        // form to 0, leaving the form GONE.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        statusView.setVisibility(View.VISIBLE);
        statusView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                statusView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        formView.setVisibility(View.VISIBLE);
        formView.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                formView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
    }


    /**
     * Represents an asynchronous task used to change the PIN.
     */
    public class PinChangeTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // This runs off the UI thread; any exception from the connector is logged and
                // turned into FALSE below, so a thrown error leads to the failure dialog instead
                // of escaping the task.
                return FindAndroidConnector.getInstance().requestChangePin(getApplicationContext(), email, password, newPin);
            } catch (Exception e) {
                Log.e(TAG, "Error calling requestChangePin", e);
            }

            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            showResult(success);
        }

        public void showResult(final Boolean success) {
            // Clearing task here lets attemptChange run again after either outcome.
            task = null;
            showProgress(false);

            // On success the OK button finishes the activity; on failure the dialog only closes,
            // leaving the form in place for another try.
            if (success) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChangePinActivity.this);
                builder.setTitle(getResources().getString(R.string.change_pin_success));
                builder.setCancelable(true);
                builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ChangePinActivity.this);
                builder.setTitle(getResources().getString(R.string.change_pin_fail));
                builder.setCancelable(true);
                builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation also clears the guard and brings the form back; without this,
            // attemptChange would keep returning early.
            task = null;
            showProgress(false);
        }
    }
}
