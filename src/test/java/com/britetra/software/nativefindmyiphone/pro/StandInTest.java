package com.britetra.software.nativefindmyiphone.pro;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

/** Starts the server stand-ins with the accounts of their data file, then the app as it starts. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected MainActivity activity;

    @Before
    public void startStandInsAndApp() throws Exception {
        StandIns.start(StandIns.DATA);
        FindAndroidConnector.getInstance().clearHttpCache();
        IcloudConnector3.getInstance().clearHttpCache();
        IcloudConnector_2FA.getInstance().clearHttpCache();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
