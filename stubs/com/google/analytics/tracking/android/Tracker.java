/*
 * Hits here are maps of parameter names to values, kept in insertion order inside this process,
 * whereas the public SDK's tracker sends them on toward the Google Analytics servers.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics SDK v2 tracker: each send builds one hit (tracking id, hit
 * type, the call's values) and queues it with GAServiceManager. The campaign and referrer go
 * with every hit sent after they are set.
 */
public class Tracker {

	private final GoogleAnalytics analytics;
	private final String trackingId;
	private String campaign;
	private String referrer;

	Tracker(GoogleAnalytics analytics, String trackingId) {
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void sendView(String appScreen) {
		send("appview", "cd", appScreen);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		send("event", "ec", category, "ea", action, "el", label, "ev", String.valueOf(value));
	}

	public void sendTiming(String category, long intervalInMilliseconds, String name, String label) {
		send("timing", "utc", category, "utt", String.valueOf(intervalInMilliseconds), "utv", name, "utl", label);
	}

	public void sendSocial(String network, String action, String target) {
		send("social", "sn", network, "sa", action, "st", target);
	}

	public void sendException(String description, boolean fatal) {
		send("exception", "exd", description, "exf", fatal ? "1" : "0");
	}

	// The transaction, then one hit per item.
	public void sendTransaction(Transaction transaction) {
		send("transaction", "ti", transaction.transactionId, "ta", transaction.affiliation,
				"tr", String.valueOf(transaction.totalCostInMicros), "tt", String.valueOf(transaction.totalTaxInMicros),
				"ts", String.valueOf(transaction.shippingCostInMicros), "cu", transaction.currencyCode);
		for (Transaction.Item item : transaction.items) {
			send("item", "ti", transaction.transactionId, "ic", item.sku, "in", item.name, "iv", item.category,
					"ip", String.valueOf(item.priceInMicros), "iq", String.valueOf(item.quantity), "cu", transaction.currencyCode);
		}
	}

	public void setCampaign(String campaign) {
		this.campaign = campaign;
	}

	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	private void send(String hitType, String... namesAndValues) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		hit.put("tid", trackingId);
		hit.put("t", hitType);
		for (int i = 0; i < namesAndValues.length; i += 2)
			hit.put(namesAndValues[i], namesAndValues[i + 1]);
		if (campaign != null) hit.put("cn", campaign);
		if (referrer != null) hit.put("dr", referrer);
		if (analytics.isDebugEnabled()) Log.i(GAServiceManager.TAG, "queued " + hit);
		GAServiceManager.getInstance().queue(hit);
	}
}
