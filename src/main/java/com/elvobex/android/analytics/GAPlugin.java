/*
 * Forwards analytics calls from a Unity-hosted Android app to Google Analytics v2 trackers. There
 * can be up to two trackers created by StartMutualTracker, plus the EasyTracker started by
 * EasyTrackerOnStart. Each send method logs, then posts a Runnable to the activity's UI thread
 * that passes the hit to every tracker whose flag is set, so hits sent before a tracker is started
 * never reach it. The three boolean flags are the state every send depends on. Errors go through
 * tracerE, which toasts, logs and also reports an exception hit to the enabled trackers.
 */
package com.elvobex.android.analytics;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.ExceptionReporter;
import com.google.analytics.tracking.android.GAServiceManager;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.google.analytics.tracking.android.Transaction;

import java.util.Map;

public class GAPlugin extends GAPluginBase {

	/* System Manage Vals */
	private boolean useEasyTracker = false;
	/**
	 * Set once by StartMutualTracker on the UI thread and never cleared here; it gates every use
	 * of mGaTracker and also makes repeated StartMutualTracker calls no-ops.
	 */
	private boolean useMutualTracker = false;
	/**
	 * True only when StartMutualTracker received a non-empty second id.
	 */
	private boolean useMutualTrackerAnother = false;

	/* For Google Analytics */
	private GoogleAnalytics mGaInstance;
	/**
	 * Both trackers come from mGaInstance.getTracker and stay null until StartMutualTracker runs.
	 */
	private Tracker mGaTracker;
	private Tracker mGaTrackerAnother;

	/**
	 * One-argument form keeps toasts off.
	 */
	public void SetLogParam(boolean dbg) {
		this.SetLogParam(dbg, false);
	}

	/**
	 * Writes static fields, so the switches apply to every instance. Debug_Show must be set before
	 * StartMutualTracker for GA debug mode to be enabled.
	 */
	public void SetLogParam(boolean dbg, boolean tst) {
		GAPluginBase.Debug_Show = dbg;
		GAPluginBase.Toast_Show = tst;
	}

	@SuppressWarnings("deprecation")
	private void SetReferrer() {
		// Each intent and uri property is read in its own try, so one failure is logged and the
		// remaining properties are still reported. Called from StartMutualTracker after the flags
		// are set, so the events tracerGA posts are delivered to the new trackers.
		try {
			this.tracerGA("intent", "getAction", GAPluginBase.intent.getAction());
		} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception intent getAction : " + e.getMessage());}
		
		try {
			this.tracerGA("intent", "getDataString", GAPluginBase.intent.getDataString());
		} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception intent getDataString : " + e.getMessage());}
		
		try {
			this.tracerGA("intent", "getPackage", GAPluginBase.intent.getPackage());
		} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception intent getPackage : " + e.getMessage());}
		
		try {
			this.tracerGA("intent", "getScheme", GAPluginBase.intent.getScheme());
		} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception intent getScheme : " + e.getMessage());}
		
		try {
			this.tracerGA("intent", "toUri", GAPluginBase.intent.toUri(0));
		} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception intent toUri : " + e.getMessage());}
		
		// uri is filled in by the base constructor; when it is null only the intent properties
		// above are reported.
		if(GAPluginBase.uri != null) {
			try {
				// tracerA also shows a short toast for each value, unlike the tracerGA calls
				// above.
				this.tracerA("uri", "getAuthority", GAPluginBase.uri.getAuthority());
			} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception uri getAuthority : " + e.getMessage());}
			
			try {
				this.tracerA("uri", "getFragment", GAPluginBase.uri.getFragment());
			} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception uri getFragment : " + e.getMessage());}
			
			try {
				this.tracerA("uri", "getHost", GAPluginBase.uri.getHost());
			} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception uri getHost : " + e.getMessage());}
			
			try {
				this.tracerA("uri", "getPath", GAPluginBase.uri.getPath());
			} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception uri getPath : " + e.getMessage());}
			
			try {
				this.tracerA("uri", "getQuery", GAPluginBase.uri.getQuery());
			} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception uri getQuery : " + e.getMessage());}
			
			try {
				this.tracerA("uri", "getScheme", GAPluginBase.uri.getScheme());
			} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception uri getScheme : " + e.getMessage());}
			
			try {
				this.tracerA("uri", "getUserInfo", GAPluginBase.uri.getUserInfo());
			} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception uri getUserInfo : " + e.getMessage());}
			
			try {
				this.tracerA("uri", "getQueryParameter utm_source", GAPluginBase.uri.getQueryParameter("utm_source"));
			} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception uri getQueryParameter utm_source : " + e.getMessage());}
			
			try {
				this.tracerA("uri", "getQueryParameter referrer", GAPluginBase.uri.getQueryParameter("referrer"));
			} catch (Exception e) {this.tracerE(GAPluginBase.TAG, "Exception uri getQueryParameter referrer : " + e.getMessage());}
			
			// utm_source takes priority over referrer. For a uri with path /promo carrying both
			// parameters, the campaign is set to /promo and the referrer value is ignored. Only
			// when utm_source is absent and referrer is present is setReferrer used; otherwise the
			// path becomes the campaign.
			if( GAPluginBase.uri.getQueryParameter("utm_source") != null) {
				if(this.useMutualTracker) this.mGaTracker.setCampaign(GAPluginBase.uri.getPath());
				if(this.useMutualTrackerAnother) this.mGaTrackerAnother.setCampaign(GAPluginBase.uri.getPath());
				if(this.useEasyTracker) EasyTracker.getTracker().setCampaign(GAPluginBase.uri.getPath());
			}
			else if(GAPluginBase.uri.getQueryParameter("referrer") != null) {
				if(this.useMutualTracker) this.mGaTracker.setReferrer(GAPluginBase.uri.getQueryParameter("referrer"));
				if(this.useMutualTrackerAnother) this.mGaTrackerAnother.setReferrer(GAPluginBase.uri.getQueryParameter("referrer"));
				if(this.useEasyTracker) EasyTracker.getTracker().setReferrer(GAPluginBase.uri.getQueryParameter("referrer"));
			}
			else {
				if(this.useMutualTracker) this.mGaTracker.setCampaign(GAPluginBase.uri.getPath());
				if(this.useMutualTrackerAnother) this.mGaTrackerAnother.setCampaign(GAPluginBase.uri.getPath());
				if(this.useEasyTracker) EasyTracker.getTracker().setCampaign(GAPluginBase.uri.getPath());
			}
		}		
	}

	/* Tracker Plugin Version */
	public void getVersion() {
		// The version is not returned to the caller: it is delivered asynchronously to the Unity
		// object GAAndroidManager through UnitySendMessage.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
                
				UnitySendMessage("GAAndroidManager", "getVersion", "20130527(1339)_GAv2");
			}
		});
	}	
	
	public void usingExceptionReporter() {
		// Chains to the previously installed default handler so existing crash handling still runs
		// after the report. Only mGaTracker is wrapped; the second tracker and EasyTracker get no
		// crash reports from here.
		Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(this.mGaTracker, GAServiceManager.getInstance(), Thread.getDefaultUncaughtExceptionHandler(), null);
		Thread.setDefaultUncaughtExceptionHandler(myHandler);		
	}
	
	public void StartMutualTracker(final String id) {
		// An empty second id is the value the "" check in the two-id overload treats as "no second
		// tracker".
		this.StartMutualTracker(id, "");
	}
	
	/* Tracker Start Mutual*/
	public void StartMutualTracker(final String id, final String idAnother) {
		tracer(GAPluginBase.TAG, "StartMutualTracker : " + id + " & " + idAnother);

		// All setup runs on the UI thread. Because of the flag check, a second call (even with
		// different ids) changes nothing.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if( !GAPlugin.this.useMutualTracker ) {
					tracerS("StartMutualTracker : " + id + " & " + idAnother);
					
					// Set before SetReferrer runs so the events and campaign or referrer values it
					// produces go to the new tracker.
					GAPlugin.this.useMutualTracker = true;
					
					GAPlugin.this.mGaInstance = GoogleAnalytics.getInstance(getActivity());
					if(GAPluginBase.Debug_Show) GAPlugin.this.mGaInstance.setDebug(true);
					GAPlugin.this.mGaTracker = GAPlugin.this.mGaInstance.getTracker(id);
					if( !"".equals(idAnother) ) {
						GAPlugin.this.useMutualTrackerAnother = true;
						GAPlugin.this.mGaTrackerAnother = GAPlugin.this.mGaInstance.getTracker(idAnother);						
					}
					SetReferrer();

					// A failure to install the crash reporter is only logged; tracking setup
					// continues.
					try {
						usingExceptionReporter();
					} catch (Exception e) {
						GAPlugin.this.tracerE(GAPluginBase.TAG, "Exception Using ExceptionReporter : " + e.getMessage());
					}					
					
					// Sets a 60-second dispatch period, overriding any value set earlier through
					// setDispatchPeriod.
					GAServiceManager.getInstance().setDispatchPeriod(60);
				}
			}
		});
	}
	
	/* EasyTracker Start */
	
	public void EasyTrackerOnStart(){
		tracer(GAPluginBase.TAG, "EasyTracker onStart");

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// The guard prevents a second activityStart when called repeatedly;
				// EasyTrackerOnStop clears it so start and stop can alternate.
				if( !GAPlugin.this.useEasyTracker ) {
					tracerS("EasyTracker onStart");
					
					GAPlugin.this.useEasyTracker = true;
					EasyTracker.getInstance().activityStart(getActivity());
				}
			}
		});		
	}

	/* EasyTracker Stop */
	public void EasyTrackerOnStop(){
		tracer(GAPluginBase.TAG, "EasyTracker onStop");

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				// Stop only happens after a start. Clearing the flag first makes later sends skip
				// EasyTracker.
				if( GAPlugin.this.useEasyTracker ) {
					tracerS("EasyTracker onStop");
					
					GAPlugin.this.useEasyTracker = false;
					EasyTracker.getInstance().activityStop(getActivity());
				}
			}
		});
	}
	
	/* SendView */
	public void SendView(final String page){
		final String messageInfo = "SendView page: " + page; 
		tracer(GAPluginBase.TAG, messageInfo);

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				tracerS(messageInfo);

				// With no tracker enabled the page is only logged and toasted.
				if( GAPlugin.this.useMutualTracker ) GAPlugin.this.mGaTracker.sendView(page);
				if( GAPlugin.this.useMutualTrackerAnother ) GAPlugin.this.mGaTrackerAnother.sendView(page);
				if( GAPlugin.this.useEasyTracker ) EasyTracker.getTracker().sendView(page);
			}
		});
	}
	
	/* SendEvent */
	public void SendEvent(final String Category, final String Action, final String Label, final long Value){
		tracer(GAPluginBase.TAG, "SendEvent c: " + Category + ", a: " + Action + ", l: " + Label + ", v: " + Value);

		// Arguments are final so the posted Runnable can capture them; the hit is sent when the UI
		// thread runs it, not during this call.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				tracerS("SendEvent c: " + Category + ", a: " + Action + ", l: " + Label + ", v: " + Value);
				
				if( GAPlugin.this.useMutualTracker ) GAPlugin.this.mGaTracker.sendEvent(Category, Action, Label, Value);
				if( GAPlugin.this.useMutualTrackerAnother ) GAPlugin.this.mGaTrackerAnother.sendEvent(Category, Action, Label, Value);
				if( GAPlugin.this.useEasyTracker ) EasyTracker.getTracker().sendEvent(Category, Action, Label, Value);
			}
		});
	    
	}

	public void SendEvent(String Category, String Action, String Label){
		// Events without a value are sent with Value 0.
		SendEvent(Category,Action,Label,0);
	}
	
	/* SendTiming */
	public void SendTiming(final String Category , final long Interval, final String Name, final String Label) { 
		tracer(GAPluginBase.TAG, "SendTiming c: " + Category + ", i: " + Interval + ", n: " + Name + ", l: " + Label);   

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				tracerS("SendTiming c: " + Category + ", i: " + Interval + ", n: " + Name + ", l: " + Label);

				if( GAPlugin.this.useMutualTracker ) GAPlugin.this.mGaTracker.sendTiming(Category, Interval, Name, Label);
				if( GAPlugin.this.useMutualTrackerAnother ) GAPlugin.this.mGaTrackerAnother.sendTiming(Category, Interval, Name, Label);
				if( GAPlugin.this.useEasyTracker ) EasyTracker.getTracker().sendTiming(Category, Interval, Name, Label);				
			}
		});  

	}
	
	public void SendTiming(String Category , long Interval) { 
		// Name and label default to empty strings.
		SendTiming(Category,Interval,"","");
	}	
	
	/* SetDispatchPeriod */
	public void setDispatchPeriod(int val) {
		// Unlike the other calls, this runs on the caller's thread. A later StartMutualTracker
		// resets the period to 60.
		GAServiceManager.getInstance().setDispatchPeriod(val);		
	}

	
	/* DispatchFunc */
	public void Dispatch(){
		tracer(GAPluginBase.TAG, "DispatchFunc");
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				tracerS("DispatchFunc");

				// Requests an immediate dispatch of queued hits through the shared
				// GAServiceManager, whichever trackers are enabled.
				GAServiceManager.getInstance().dispatch();					
			}
		});	
	}

	/* SocialMedia Sharing */
	public void sendSocial(final String Network, final String Action, final String Target) {  
		tracer(GAPluginBase.TAG, "sendSocial - net: " + Network + ", act: " + Action + ", targ: " + Target);   

		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				tracerS("sendSocial - net: " + Network + ", act: " + Action + ", targ: " + Target);

				if( GAPlugin.this.useMutualTracker ) GAPlugin.this.mGaTracker.sendSocial(Network,Action,Target);
				if( GAPlugin.this.useMutualTrackerAnother ) GAPlugin.this.mGaTrackerAnother.sendSocial(Network,Action,Target);
				if( GAPlugin.this.useEasyTracker ) EasyTracker.getTracker().sendSocial(Network,Action,Target);	
			}
		});  
	}
	
	/* PurchaseCompleted */
	public void purchaseCompleted(final String Transaction, final String Item) {
		tracer(GAPluginBase.TAG, "purchaseCompleted t: " + Transaction + ", i: " + Item);   
		tracerS("purchaseCompleted t: " + Transaction + ", i: " + Item);
			
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				try{
					// The Transaction string must be a JSON object with TransactionId, OrderTotal,
					// Affiliation, TotalTax, TotalShippingCost and CurrencyCode.
					Map<String, String> param = fromJSON(Transaction);  // Transaction from json
	
					// Amounts are converted to micros after replacing a decimal comma. For example
					// "12,5" becomes 12.5, which becomes 12500000. The cast truncates, so
					// "0.1234567" gives 123456.
					Transaction curTrans = new Transaction.Builder(param.get("TransactionId"),(long)(Double.parseDouble((param.get("OrderTotal")).replace(",", "."))*1000000)) // OrderTotal in micro
	                                                      .setAffiliation(param.get("Affiliation"))
	                                                      .setTotalTaxInMicros((long)(Double.parseDouble((param.get("TotalTax")).replace(",", "."))*1000000)) // TotalTax in micro
	                                                      .setShippingCostInMicros((long)(Double.parseDouble((param.get("TotalShippingCost")).replace(",", "."))*1000000)) // TotalShippingCost also in micro
	                                                      .setCurrencyCode(param.get("CurrencyCode"))
	                                                      .build(); 
	
					// The second JSON object describes exactly one item; each call records a
					// single-item transaction.
					param = fromJSON(Item);    // Transaction items from json
	
					// ProductQuantity is parsed as a double and truncated, so "2.9" becomes 2.
					curTrans.addItem(new Transaction.Item.Builder(param.get("SKU"),             //(required) identifier / SKU (stock keeping unit)
	                                                              param.get("ProductName"),     //(required) product name
	                                                              (long)(Double.parseDouble((param.get("ProductPrice")).replace(",", "."))*1000000), //(required) price per unit in micro
	                                                              (long)(Double.parseDouble((param.get("ProductQuantity")).replace(",", "."))))  //(required) quantity
	                                                         .setProductCategory(param.get("ProductCategory"))
	                                                         .build());   
					if( GAPlugin.this.useMutualTracker ) GAPlugin.this.mGaTracker.sendTransaction(curTrans);
					if( GAPlugin.this.useMutualTrackerAnother ) GAPlugin.this.mGaTrackerAnother.sendTransaction(curTrans);
					if( GAPlugin.this.useEasyTracker ) EasyTracker.getTracker().sendTransaction(curTrans);
				} 
				catch (IllegalArgumentException e) {
					GAPlugin.this.tracerE(GAPluginBase.TAG, "purchaseCompleted IllegalArgumentException: "+e.getMessage()); 
				}
				catch (NullPointerException e1) { // missing or unparsable JSON field
					GAPlugin.this.tracerE(GAPluginBase.TAG, "purchaseCompleted NullPointerException: "+e1.getMessage()); 
				}
				catch (Exception e2) { // another still unknown exception
					GAPlugin.this.tracerE(GAPluginBase.TAG, "purchaseCompleted Exception : "+e2.getMessage()); 
				}
			}
		});
	}
	
	
	// check network connection
	@SuppressWarnings("unused")
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // Returns true only when an active network exists and reports itself connected; with no
	    // active network it returns false.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}	
	
	/**
	 * Toasts are posted to the UI thread so these helpers can be called from any thread; nothing
	 * is shown unless Toast_Show is set.
	 */
	public void tracerL(final String msg) {
		if(GAPluginBase.Toast_Show) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public void tracerS(final String msg) {
		if(GAPluginBase.Toast_Show) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
				}
			});
		}
	}

	/**
	 * Shows a toast and then does everything tracerGA does.
	 */
	public void tracerA(final String category, final String name, final String value) {
		tracerS(name + ": " + value);
		tracerGA(category, name, value);
	}

	/**
	 * Sends the value as an event (category, name as action, value as label), so it reaches only
	 * the trackers enabled when the posted send runs.
	 */
	public void tracerGA(final String category, final String name, final String value) {
		SendEvent(category, name, value);
		tracer(GAPluginBase.TAG, name + ": " + value);
	}
	
	/**
	 * The short forms fill in the default TAG and a non-fatal flag.
	 */
	public void tracerE(String description) { 
		this.tracerE(GAPluginBase.TAG, description, false); 
	}

	// Override superclass
	@Override
	public void tracerE(String tagtxt, String description) { 
		this.tracerE(tagtxt, description, false); 
	}
	
	public void tracerE(String description, boolean fatal) { 
		this.tracerE(GAPluginBase.TAG, description, fatal); 
	}
	
	// Override superclass
	@Override
	public void tracerE(String tagtxt, final String description, final boolean fatal) {
		tracerS(description);
		if( Debug_Show ) Log.e(tagtxt, description);
		
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if( GAPlugin.this.useMutualTracker ) GAPlugin.this.mGaTracker.sendException(description, fatal);
				if( GAPlugin.this.useMutualTrackerAnother ) GAPlugin.this.mGaTrackerAnother.sendException(description, fatal);
				if( GAPlugin.this.useEasyTracker ) EasyTracker.getTracker().sendException(description, fatal);
			}
		});
	}	
}
