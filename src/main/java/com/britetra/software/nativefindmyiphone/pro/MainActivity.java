package com.britetra.software.nativefindmyiphone.pro;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Launcher: installs the crash handler, counts the launch for the rating prompt, hands the
 * connectors the application context and starts watching the network.
 */
public class MainActivity extends AppCompatActivity {

    public ConnectionUtil connectionUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context appContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new MyUncaughtExceptionHandler(appContext));
        AppRater.appLaunched(this);

        FindAndroidConnector.getInstance().setContext(appContext);
        IcloudConnector3.getInstance().setContext(appContext);
        IcloudConnector_2FA.getInstance().setContext(appContext);

        connectionUtil = new ConnectionUtil(this);
    }
}
