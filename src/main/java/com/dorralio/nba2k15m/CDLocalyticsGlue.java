/*
 * Wraps a Localytics session for the game; every call that uses the session is a no-op until
 * startSession has stored one. startSession creates, opens and uploads the session on the UI
 * thread, and stores it only after those steps succeed; onResume and onPause then reopen it, and
 * close and upload it, with the activity. Custom dimensions form a positional list of values that
 * is sent with open, close and events whenever it is non-empty. Two scratch maps, built with
 * newMap/mapPut and newPropertiesMap/mapPropertiesPut, supply the attributes for the map-based
 * tagging methods.
 */
package com.dorralio.nba2k15m;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.localytics.android.LocalyticsSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CDLocalyticsGlue
{
    /**
     * Set in onCreate; startSession needs it to reach the UI thread.
     */
    private Activity activity = null;
    private LocalyticsSession localyticsSession = null;
	/**
	 * Values in the order addCustomDimension added them; setCustomDimension replaces a value by
	 * position, so after two adds, index 1 is the second value.
	 */
	private List<String> customDimensions = null;
    private HashMap<String, String> properties;
    private HashMap<String, String> values;
    
    public void onCreate(Activity activity, Bundle savedInstanceState)
    {
        this.activity = activity;
    }
    
    public void onResume()
    {
        if (localyticsSession != null)
        {
            if (customDimensions != null && !customDimensions.isEmpty())
            {
                localyticsSession.open(customDimensions);
            }
            else
            {
                localyticsSession.open();
            }
        }
    }
    
    public void onPause()
    {
        if (localyticsSession != null)
        {
            if (customDimensions != null && !customDimensions.isEmpty())
            {
                localyticsSession.close(customDimensions);
            }
            else
            {
                localyticsSession.close();
            }
            
            // Uploads after every close, so queued data is sent each time the activity pauses.
            localyticsSession.upload();
        }
    }
    
    // Only the default value is stored; dimensionIndex and dimensionName are not used.
    public void addCustomDimension(final int dimensionIndex, String dimensionName, String dimensionDefaultValue)
    {
        if (customDimensions == null)
        {
            customDimensions = new ArrayList<String>();
        }
        customDimensions.add(dimensionDefaultValue);
    }
    
    /**
     * Does nothing before the first addCustomDimension; dimensionIndex must lie within the list
     * built so far.
     */
    public void setCustomDimension(int dimensionIndex, String dimensionValue)
    {
		if (customDimensions != null)
		{
        	customDimensions.set(dimensionIndex, dimensionValue);
		}
    }

    public void startSession(final String localyticsAppKey)
    {
        final CDLocalyticsGlue fLocalyticsGlueObject = this;
        activity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                System.gc();
                System.runFinalization();
                System.gc();
            	// Locks on the game instance, which is also the Context the session is built with.
            	synchronized(CDAndroidBoot.getGameInstance())
            	{
            		try
            		{
            			Log.d("DorraLio", "CDLocalyticsGlue.startSession()");

            			// Localytics session must be started with an Android Context
            			// object.
            			LocalyticsSession tmpSession = new LocalyticsSession(CDAndroidBoot.getGameInstance() /* Context */, localyticsAppKey /* App Key */);

            			if (customDimensions != null && !customDimensions.isEmpty())
            			{
            				tmpSession.open(customDimensions);
            			}
            			else
            			{
            				tmpSession.open();
            			}

            			tmpSession.upload();

            			// Stored only after open and upload return normally; if they throw, the
            			// field keeps its previous value, which is null on first use.
            			fLocalyticsGlueObject.localyticsSession = tmpSession;
					}
        			catch (Exception ex)
        			{
                        Log.e("DorraLio", "CDLocalyticsGlue.startSession() Exception: " + ex.toString());
        				ex.printStackTrace();
        			}
            	}
            }
        });
    }
    
    /**
     * Sends no attributes; the dimensions go along only when the list is non-empty.
     */
    public void tagEvent(String eventName, long customerValueIncrease)
    {
        if (localyticsSession != null)
        {
			if (customDimensions != null && !customDimensions.isEmpty())
			{
				// Issue the event
				localyticsSession.tagEvent(eventName, null, customDimensions, customerValueIncrease);
			}
			else
			{
				// Issue the event
				localyticsSession.tagEvent(eventName, null, null, customerValueIncrease);
			}
        }
    }
    
    public void tagScreen(String screenName)
    {
        if (localyticsSession != null)
        {
            // Issue the screen event
            localyticsSession.tagScreen(screenName);
        }
    }
    
    /**
     * Replaces the map instead of clearing it, dropping earlier entries; mapPut calls made before
     * the first newMap are ignored.
     */
    public void newMap()
    {
        values = new HashMap<String, String>();
    }
    
    public void mapPut(String key, String value)
    {
        if(values != null)
        {
            values.put(key, value);
        }
    }
    
    public void newPropertiesMap()
    {
        properties = new HashMap<String, String>();
    }
    
    public void mapPropertiesPut(String key, String value)
    {
        if(properties != null)
        {
            properties.put(key, value);
        }
    }
    
    // Same as tagEvent(), but also sends values as event attributes.
    public void tagEventWithMap(String eventName, long customerValueIncrease)
    {
        // If newMap was never called, values is null and the event goes out without attributes.
        if (localyticsSession != null)
        {
			if (customDimensions != null && !customDimensions.isEmpty())
			{
				// Issue the event
				localyticsSession.tagEvent(eventName, values, customDimensions, customerValueIncrease);
			}
			else
			{
				// Issue the event
				localyticsSession.tagEvent(eventName, values, null, customerValueIncrease);
			}
        }
    }
    
    // Same as tagEventWithMap(), with the properties beside the values as event attributes.
    public void tagEventWithMapAndProperties(String eventName)
    {
        // properties are merged after values, so on a shared key the property wins; values
        // {"mode":"a"} plus properties {"mode":"b"} send "b". The customer value is always 0 here.
        if (localyticsSession != null)
        {
			HashMap<String, String> attributes = new HashMap<String, String>();
			if (values != null)
			{
				attributes.putAll(values);
			}
			if (properties != null)
			{
				attributes.putAll(properties);
			}
			if (customDimensions != null && !customDimensions.isEmpty())
			{
				// Issue the event
				localyticsSession.tagEvent(eventName, attributes, customDimensions, 0);
			}
			else
			{
				// Issue the event
				localyticsSession.tagEvent(eventName, attributes, null, 0);
			}
        }
    }
    
    /**
     * Does nothing until startSession has stored a session.
     */
    public void setPlayerID(String playerID)
    {
        if (localyticsSession != null)
        {
            localyticsSession.setCustomerId(playerID);
        }
    }
}
