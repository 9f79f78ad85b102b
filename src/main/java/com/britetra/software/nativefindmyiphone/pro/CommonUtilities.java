package com.britetra.software.nativefindmyiphone.pro;

import android.content.Context;
import android.content.Intent;

/**
 * Helper class used to communicate data between activities.
 */
public final class CommonUtilities {
	
	public static final String ROTATION_IMAGE = "rotation.png";
	public static final String NO_ROTATION_IMAGE = "no_rotation.png";
	public static final int SCORE_UPDATE_NOTIFICATION_ID = 10011;
	public static final String ALERT_SCORE_UPDATE = "ALERT_SCORE_UPDATE";

        // Google project id
        static final String SENDER_ID = "YOUR_SENDER_ID";

        /**
         * Tag used on log messages.
         */
        static final String TAG = "ScoreAlert";

        public static final String SHARED_PREF_FILE = "com.britetra.software.score.app.single.sharedpreffile";
        
        static final String DISPLAY_MESSAGE_ACTION =
                        "com.britetra.software.score.app.single.DISPLAY_MESSAGE";

        static final String EXTRA_MESSAGE = "message";

        /**
         * Notifies UI to display a message.
         *
         * @param context application's context.
         * @param message message to be displayed.
         */
        public static void displayMessage(Context context, String message) {
            Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
            intent.putExtra(EXTRA_MESSAGE, message);
            context.sendBroadcast(intent);
        }

}
