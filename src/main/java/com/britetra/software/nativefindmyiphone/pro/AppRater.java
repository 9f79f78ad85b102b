/*
 * Decides, from counters and timestamps kept in the "apprater" SharedPreferences file, when to ask
 * for a rating, when ads may appear and when auto refresh should stop. appLaunched runs once per
 * launch: it bumps the launch count, records the first-launch time and, after enough launches and
 * days, shows a rating dialog that receives the same uncommitted editor. The dialog's buttons
 * later write through that editor, and the "dontshowagain" flag they set stops all further
 * counting. isTimeToShowAdsOnLogin reads the first-launch time that appLaunched writes, while the
 * street-view and auto-refresh checks each keep their own timestamp key.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AppRater
{
	public static final String APP_RATER_PREF_FILE = "apprater";
  private static String TAG = AppRater.class.getSimpleName();
  private static final int DAYS_UNTIL_ADS_ON_LOGIN = 3;
  private final static int DAYS_UNTIL_PROMPT = 3; //Min number of days
  private final static int LAUNCHES_UNTIL_PROMPT = 30; //Min number of launches

  /**
   * The arithmetic here is int, so a day is 86,400,000 ms. Multiplying it by up to 24 days still
   * fits in an int (24 days is 2,073,600,000), and 3 days gives 259,200,000.
   */
  private static final int MILLISECS_IN_AN_HOUR = 1000 * 60 * 60;
  private static final int MILLISECS_IN_A_DAY = MILLISECS_IN_AN_HOUR * 24;

  public static void appLaunched(final Context context) {

    final SharedPreferences prefs = context.getSharedPreferences(APP_RATER_PREF_FILE, 0);

    // Once the flag is set, this returns at once, so the launch count and first-launch date are
    // never touched again.
    if (prefs.getBoolean("dontshowagain", false)) { return ; }
    final SharedPreferences.Editor editor = prefs.edit();

    // Increment launch counter
    long launch_count = prefs.getLong("launch_count", 0) + 1;
    // The first launch stores 1, so the prompt can appear at the earliest on the 30th launch.
    editor.putLong("launch_count", launch_count);

    // Get date of first launch
    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
    // A stored 0, which is the default, means no launch has been recorded yet, so the current time
    // becomes the start of the waiting period.
    if (date_firstLaunch == 0) {
      date_firstLaunch = System.currentTimeMillis();
      editor.putLong("date_firstlaunch", date_firstLaunch);
    }

    // Wait at least n days before opening
    if ((launch_count >= LAUNCHES_UNTIL_PROMPT) && (System.currentTimeMillis() >= date_firstLaunch +
        (DAYS_UNTIL_PROMPT * MILLISECS_IN_A_DAY))) {
      // Both conditions must hold. For example, 30 launches within 2 days shows nothing until day
      // 3 has passed. The dialog gets the editor before the commit below, and its buttons commit
      // again on click.
      showRateDialog(context, editor);
    }

    // This commit runs right after show() returns, without waiting for a button, so the new count
    // and date are saved either way.
    editor.commit();
  }
  
  /**
   * Throttles ads to at most one per 4 hours. It returns true and restarts the 4-hour window only
   * when the window has run out.
   */
  public static boolean isTimeToShowAdsBetweenExternalStreetViewAndApp(final Context context) {
	    boolean isTimeToShowAd = false;
	    final SharedPreferences prefs = context.getSharedPreferences(APP_RATER_PREF_FILE, 0);

	    // Show at most one ad every 4 hours
	    Long time_last_ad_after_streetview_shown = prefs.getLong("time_last_ad_after_streetview_shown", 0);
	    if (time_last_ad_after_streetview_shown == 0)
	    {
	    	// On the very first call the stored time becomes now, so the test below compares now
	    	// against now plus 4 hours and fails. The first ad therefore comes 4 hours after the
	    	// first query.
	    	time_last_ad_after_streetview_shown = System.currentTimeMillis();
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putLong("time_last_ad_after_streetview_shown", time_last_ad_after_streetview_shown);
	    	editor.commit();
	    }
	    if (System.currentTimeMillis() >= time_last_ad_after_streetview_shown +
	    		(4 * MILLISECS_IN_AN_HOUR)) 
	    {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	editor.putLong("time_last_ad_after_streetview_shown", System.currentTimeMillis());
	    	editor.commit();
	      	isTimeToShowAd = true;
	    }
	    return isTimeToShowAd;
	  }
  
  /**
   * Once a first-lock time is stored, it is never reset here, so after 3 days this returns true on
   * every later call.
   */
  public static boolean isTimeToDisableAutoRefresh(final Context context) {
	    boolean isTimeToDisable = false;
	    final SharedPreferences prefs = context.getSharedPreferences(APP_RATER_PREF_FILE, 0);
		final SharedPreferences.Editor editor = prefs.edit();
	    
	    // Get date of the first auto refresh lock
	    Long time_when_first_lock_happened = prefs.getLong("first_date_for_auto_refresh_lock", 0);
	    if (time_when_first_lock_happened == 0) {
	    	time_when_first_lock_happened = System.currentTimeMillis();
	      editor.putLong("first_date_for_auto_refresh_lock", time_when_first_lock_happened);
	      editor.commit();
	    }

	    // Wait at least n days before disabling
	    if (System.currentTimeMillis() >= time_when_first_lock_happened +
	        (DAYS_UNTIL_ADS_ON_LOGIN * MILLISECS_IN_A_DAY)) {
	      isTimeToDisable = true; 
	    }
	    return isTimeToDisable;
	  }
  
  /**
   * Only reads the first-launch date. If appLaunched never stored one, the value is 0 and the test
   * compares against 3 days after the epoch, so this returns true.
   */
  public static boolean isTimeToShowAdsOnLogin(final Context context) {
    boolean isTimeToShowAds = false;
    final SharedPreferences prefs = context.getSharedPreferences(APP_RATER_PREF_FILE, 0);
    // Get date of first launch
    Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);

    // Wait at least n days before showing ads
    if (System.currentTimeMillis() >= date_firstLaunch +
        (DAYS_UNTIL_ADS_ON_LOGIN * MILLISECS_IN_A_DAY)) {
      isTimeToShowAds = true; 
    }
    return isTimeToShowAds;
  }

  /**
   * Builds the dialog in code, with a vertical layout holding a prompt and three buttons. A null
   * editor is allowed; the buttons then write nothing and only close the dialog, after opening the
   * store link in the rate case.
   */
  public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
    final Dialog dialog = new Dialog(context);
    dialog.setTitle("Rate " + context.getString(R.string.app_name));

    LinearLayout ll = new LinearLayout(context);
    ll.setOrientation(LinearLayout.VERTICAL);

    TextView tv = new TextView(context);
    tv.setText(context.getString(R.string.app_rater_prompt) + " " + context.getString(R.string.app_name));
    tv.setWidth(240);
    tv.setPadding(4, 0, 4, 10);
    ll.addView(tv);

    Button b1 = new Button(context);
    b1.setText("Rate " + context.getString(R.string.app_name));
    b1.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
    	  context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+context.getString(R.string.lite_package_name))));
        if (editor != null) {
          editor.putBoolean("dontshowagain", true);
          editor.commit();
        }
        dialog.dismiss();
      }
    });
    ll.addView(b1);

    Button b2 = new Button(context);
    b2.setText(context.getString(R.string.app_rater_later));
    b2.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Reset the launch counter so the prompt comes back later
        if (editor != null) {
          // Only the counter is reset and the first-launch date stays. Since the day limit has
          // already passed, the prompt returns after 30 more launches.
          editor.putLong("launch_count", 0) ;
          editor.commit();
        }
        dialog.dismiss();
      }
    });
    ll.addView(b2);

    Button b3 = new Button(context);
    b3.setText(context.getString(R.string.app_rater_no_thanks));
    b3.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        if (editor != null) {
          // Writes the same flag as the rate button, just without opening the store page.
          editor.putBoolean("dontshowagain", true);
          editor.commit();
        }
        dialog.dismiss();
      }
    });
    ll.addView(b3);

    dialog.setContentView(ll);
    dialog.show();
  }
}
