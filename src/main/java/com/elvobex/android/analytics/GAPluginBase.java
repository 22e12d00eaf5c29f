/*
 * Holds static state shared by the analytics plugin: the singleton GAPlugin, the toast and debug
 * switches, and the Intent and Uri used for referrer reporting. The constructor looks up Unity's
 * UnityPlayer by reflection once, so the plugin builds and runs without a compile-time Unity
 * dependency. getActivity and UnitySendMessage fall back to _activity or to a log line when the
 * lookup failed. It also provides the JSON-to-map helper and the logging hooks that GAPlugin
 * overrides.
 */
package com.elvobex.android.analytics;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GAPluginBase {

    protected static final String TAG = "MPLC";
    
    /**
     * Fallback returned by getActivity when UnityPlayer is absent or its currentActivity field
     * cannot be read; it must be assigned from outside.
     */
    public static Activity _activity;
    private static GAPlugin _instance = null;
    
    protected static boolean Toast_Show = false;
    protected static boolean Debug_Show = false;
    
    protected static Intent intent;
    protected static Uri uri;
    
    // Facade to the actual prototype object (Singleton)
    public static GAPlugin instance() {
    	// Created on first call and reused afterwards, so the reflection lookups in the
    	// constructor run once for the shared instance.
    	if (_instance == null)
    		_instance = new GAPlugin();
    	return _instance;
    }
    
    protected RelativeLayout _layout;
    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;

	public GAPluginBase() {
    	try {
	        // Each setAction replaces the previous action, so after these calls the intent holds
	        // only the last one set.
	        intent = new Intent();
	        intent.setAction("android.intent.action.VIEW");        
	        intent.setAction("android.intent.action.INSTALL_PACKAGE");        
    	}
    	catch (Exception e) { tracer(TAG, "unkown exception occurred - EXTERNAL_CONTENT_URI : " + e.getMessage()); }

    	try {
	        intent.setAction("android.intent.extra.REFERRER");        
	        intent.setAction("android.intent.extra.ORIGINATING_URI");        
    	}
    	catch (Exception e) { tracer(TAG, "unkown exception occurred - INTERNAL_CONTENT_URI : " + e.getMessage()); }
        
    	//get intent
    	try {
    		// A null uri makes SetReferrer skip all uri reporting.
    		uri = intent.getData();
    	}
	    catch (Exception e) { tracer(TAG, "unkown exception occurred - uri : " + e.getMessage()); }		

        
    	// try and find the Unity activity
    	try {
    		// If any lookup fails, the remaining fields stay null, and getActivity and
    		// UnitySendMessage take their fallback paths.
    		_unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
    		_unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
    		_unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", new Class[]{String.class, String.class, String.class});
    	} 
        catch(ClassNotFoundException cnfe) { Log.i(TAG, "could not find UnityPlayer class: " + cnfe.getMessage()); } 
        catch(NoSuchFieldException nsfe) { Log.i(TAG, "could not find currentActivity field: " + nsfe.getMessage()); } 
        catch(Exception e) { Log.i(TAG, "unkown exception occurred locating getActivity(): " + e.getMessage()); }
    }

    // Grab the current Activity or default to the manual activity reference if it cannot be found
    protected Activity getActivity() {
        if(_unityPlayerActivityField != null) {
        	// currentActivity is a static field, so the argument to get is ignored. If the read
        	// throws, control falls through to the _activity return below.
        	try { return (Activity)_unityPlayerActivityField.get(_unityPlayerClass); }
        	catch(Exception e) { Log.i(TAG, "error getting currentActivity: " + e.getMessage()); }
        }
        else {
        	return _activity;
        }

        return _activity;
    }

    // make sure the class is found and the method exists prior to attempting to call UnitySendMessage. Log the error if not.
    // Everything else is wrapped in try/catch and will display where the actual failure is
    protected void UnitySendMessage(String go, String m, String p) {
        if(_unitySendMessageMethod != null) {
        	// A null target is passed because UnitySendMessage is static. Invocation errors are
        	// only logged, and the message is lost.
        	try { _unitySendMessageMethod.invoke(null, go, m, p); }
            catch(IllegalArgumentException e) { Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage()); }
            catch(IllegalAccessException e) { Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage()); }
            catch(InvocationTargetException e) { Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage()); }
        }
        else { Log.i(TAG, "UnitySendMessage: " + go + ", " + m + ", " + p); }
    }
    
    /**
     * Returns null for null or empty input and for unparsable JSON. Otherwise it returns a map of
     * every key whose value getString can read; keys that fail are logged and skipped. For
     * example, {"SKU":"a1"} gives a map with SKU mapped to a1.
     */
    protected Map<String, String> fromJSON(String UserInfo){
	    Map<String, String> map = null;
	 	if(UserInfo != null && UserInfo.length() != 0) {
			map = new HashMap<String, String>();
    		JSONObject jObject = null;
            try {
            	jObject = new JSONObject( UserInfo );
            } catch (JSONException e) {
            	tracer(TAG, "failed to parse userInfoJSON: " + e.getMessage());
            	return null;
            }

            Iterator iter = jObject.keys();
            while(iter.hasNext()) {
                 String key  = (String) iter.next();
                 String value = "";
				try {
					value = jObject.getString(key);
					map.put(key, value);
				} catch (JSONException e) {
					tracer(TAG, "failed to extract userInfo paramter for key: " + key + ", error: " + e.getMessage());
				}
            }
		}  	
	 	return map;
    }

    // Simple Wrapper for logging
    protected void tracer(String tagtxt, String msg) { 
		// Logs at info level only when Debug_Show is set; otherwise messages are dropped.
		if( Debug_Show ) Log.i(tagtxt, msg);
    }

	// Overrided by subclass
	protected void tracerE(String tagtxt, String description) { 
		this.tracerE(tagtxt, description, false); 
	}
	// Overrided by subclass
	protected void tracerE(String tagtxt, final String description, final boolean fatal) {
		// The base version ignores tagtxt and fatal, logging only through tracer under TAG.
		tracer(TAG, description);
	}	
}
