/*
 * Lets the user type feedback and hands it to an email app: sendFeedback reads the text box, wraps
 * the text with the app's format string through buildFeedbackBody, and sendEmail appends app and
 * device details and launches an ACTION_SEND intent.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.britetra.software.nativefindmyiphone.lite.R;

public class FeedbackActivity extends Activity {

    @Override
    public void onCreate(Bundle icicle) {

        super.onCreate(icicle);
        setContentView(R.layout.feedback);

    }

    public void sendFeedback(View view) {

        EditText text = findViewById(R.id.EditTextFeedbackBody);
        String message = text.getText().toString();
        String messageBody = buildFeedbackBody(message);
        String subject = "Feedback for " + getResources().getString(R.string.app_name);
        sendEmail(subject, messageBody);
    }

    public String buildFeedbackBody(String feedback) {

        // The feedback text fills the argument slot of the feedbackmessagebody_format string
        // resource.
        return getResources().getString(R.string.feedbackmessagebody_format, feedback);
    }

    public void sendEmail(String subject, String body) {
        PackageInfo pInfo = null;
        String version = null;
        // If the package lookup fails, the stack trace is printed, version stays null and the body
        // reads "App Version:null".
        try {
            pInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes a String array of recipient addresses.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.setType("plain/text");
        // The feedback, two newlines, then e.g. "App Version:2.1,API:30,Manuf:<maker>,Model:<model>".
        body = body + "\n\n" + "App Version:" + version + ",API:" + Build.VERSION.SDK_INT + ",Manuf:" + Build.MANUFACTURER
                + ",Model:" + Build.MODEL;
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(intent);
    }
}
