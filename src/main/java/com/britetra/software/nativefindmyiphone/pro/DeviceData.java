/*
 * Holds, as a process-wide singleton, the most recently parsed device list. updateDeviceData
 * fetches JSON for the current user from one of two connectors, parses it with Gson, sorts it,
 * flags entries whose device class is "Accessory" and removes them when the UI is to be updated.
 * It then reports whether every device has a recent location fix. Any failure is reported through
 * Utils.sendNoneFatalException and yields false.
 */
package com.britetra.software.nativefindmyiphone.pro;

import android.content.Context;

import com.britetra.software.nativefindmyiphone.json.Content;
import com.britetra.software.nativefindmyiphone.json.MainJson;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

public class DeviceData {
	private Context context = null;
	private MainJson jsonData = null;
	private DeviceData()
	{
		
	}

	public Context getContext() {
		return context;
	}
	
	public MainJson getDeviceData()
	{
		return jsonData;
	}

	public String readStringFromResource(int resId)
	{
	 StringBuilder str = new StringBuilder();
	 try {
	     // Each line read gets a "\n" appended, so non-empty output always ends with a newline. On
	     // an IOException the method returns null instead of partial text.
	     InputStream is = context.getResources().openRawResource(resId);
	     BufferedReader r = new BufferedReader(new InputStreamReader(is), 8192);
	     try {
	        String line;
	        while ((line = r.readLine()) != null) {
	             str.append(line).append("\n");
	         }
	     } finally {
	         r.close();
	     }
	 } catch (IOException ignored) {
	   return null;
	 }
	 return str.toString();

	}
	private static DeviceData instance = null;
	/**
	 * Only the first caller's context is stored. Later calls return the same instance unchanged
	 * unless setContext is called.
	 */
	public static DeviceData getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new DeviceData();
			instance.setContext(context);
		}
		return instance;
	}
	public void setContext(Context context)
	{
		this.context = context;
	}

	/**
	 * The partition argument is used only for the non-icloud connector, while the icloud branch
	 * takes the partition from CurrentUser. The result is true only when parsing succeeds and no
	 * device fails the recency check, which includes an empty content list.
	 */
	public boolean updateDeviceData(boolean icloud, String partition, boolean updateUi)
	{
	boolean allRecent = true;	
	String jsonText = null;
	
		try {
            if (icloud) {
                jsonText = IcloudConnector3.getInstance().refreshClientRestful(CurrentUser.getInstance().getUsername(),
                        CurrentUser.getInstance().getPassword(), CurrentUser.getInstance().getIcloudPartition());
            }
            else
            {
                jsonText = FindAndroidConnector.getInstance().refreshClient(CurrentUser.getInstance().getUsername(),
                        CurrentUser.getInstance().getPassword(), partition);
            }

				Gson gson = new GsonBuilder().create();
				// The field is replaced right here. If the fetch throws first, the previous list
				// stays; if later processing throws, the new list stays. Gson returns null for
				// null or empty input, which leads to the false branch below.
				jsonData = gson.fromJson(jsonText, MainJson.class);
				if (jsonData != null)
				{
					jsonData.sortContent();
					Iterator<Content> iter = jsonData.getContent().iterator();
					while (iter.hasNext())
					{
						Content content = iter.next();
						if (content.getDeviceClass() != null && !content.getDeviceClass().equals("") 
							&& content.getDeviceClass().equals("Accessory") 
							)
							{

								// With updateUi false, accessories stay in the list, but the flag
								// is set either way.
								if (updateUi)
								{
									iter.remove();
								}
								jsonData.setHasAccessory(true);
							}
					}

					for (Content content: jsonData.getContent())
					{
						// A device counts as recent when (server time − fix time) / 60000 is at
						// most 1. The loop stops at the first device that fails, including one
						// with no location.
						if (content.getLocation() != null && (jsonData.getServerContext().getServerTimestamp() - content.getLocation().getTimeStamp()) / (1000 * 60)  <= 1)
							continue;
						allRecent = false;
						break;
					}
				}
				else
				{
					allRecent = false;
				}
						
		} catch (Exception e) {
			int len = jsonText != null?jsonText.length():0;
			// At most the first 500 characters of the response go into the report, or "null" when
			// nothing was fetched.
			String error = "Cannot update json data. JSON Error Obtained:" + (jsonText != null?jsonText.substring(0, len<500?len:500):"null");
			Utils.sendNoneFatalException(new Exception(error, e), context);
			allRecent = false;

		}
		return allRecent;
	}
	
}
