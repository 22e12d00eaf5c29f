package com.elvobex.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The plug-in's calls, made as the game makes them. The plug-in and the SDK stand-in keep their
 * state between tests, so each test starts from an empty queue and log, and a test that needs a
 * plug-in that was never started, or other tracking ids, makes its own.
 */
@RunWith(RobolectricTestRunner.class)
public class GAPluginTest {

	private GAPlugin plugin;

	@Before
	public void setUp() {
		// instanceIsTheOnePluginOnUnitysActivity expects plugin.getActivity() to be this activity,
		// so it is set before instance() is called.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		plugin = GAPluginBase.instance();
		// With logging off, the MPLC log and the toasts stay empty unless a test turns them on.
		plugin.SetLogParam(false);
		plugin.StartMutualTracker("UA-MAIN");
		// Hits queued by an earlier test go out here, ahead of the reset below, so they never show
		// up in received().
		plugin.Dispatch();
		ShadowLog.reset();
	}

	// What the collection server's stand-in received, in order.
	private static List<String> received() {
		List<String> hits = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAV2"))
			if (item.msg.startsWith("collection server received ")) hits.add(item.msg.substring(27));
		return hits;
	}

	/**
	 * This is a substring match, so callers can pass fragments such as "exf=1}", which only
	 * matches where exf is the hit's last value.
	 */
	private static boolean received(String hit) {
		for (String each : received())
			if (each.contains(hit)) return true;
		return false;
	}

	private static GAPlugin started(String uri, String id, String idAnother) {
		GAPlugin fresh = new GAPlugin();
		// GAPluginBase.uri is static and outlives this plug-in, so uriSetsCampaignOrReferrer sets
		// it back to null afterwards. A null argument clears it.
		GAPluginBase.uri = uri == null ? null : Uri.parse(uri);
		fresh.StartMutualTracker(id, idAnother);
		return fresh;
	}

	@Test
	public void instanceIsTheOnePluginOnUnitysActivity() {
		assertSame(plugin, GAPluginBase.instance());
		assertSame(UnityPlayer.currentActivity, plugin.getActivity());
	}

	@Test
	public void setLogParamSwitchesLogAndToasts() {
		plugin.SendView("/quiet");
		assertTrue(ShadowLog.getLogsForTag("MPLC").isEmpty());
		plugin.tracerS("hidden");
		assertEquals(0, ShadowToast.shownToastCount());

		plugin.SetLogParam(true, true);
		plugin.SendView("/loud");
		plugin.SetLogParam(false);
		// get(0) is the /loud entry, because setUp reset the log and /quiet was logged while
		// logging was off.
		assertEquals("SendView page: /loud", ShadowLog.getLogsForTag("MPLC").get(0).msg);
		assertEquals("SendView page: /loud", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getVersionReachesUnity() {
		plugin.getVersion();
		assertEquals("UnitySendMessage GAAndroidManager.getVersion(\"20130527(1339)_GAv2\")", ShadowLog.getLogsForTag("Unity").get(0).msg);
	}

	@Test
	public void startMutualTrackerStartsBothTrackersOnce() {
		GAPlugin fresh = started(null, "UA-FIRST", "UA-SECOND");
		fresh.StartMutualTracker("UA-LATER", "UA-LATER2");
		fresh.SendView("/both");
		fresh.Dispatch();
		// Starting sends an intent event to each tracker: getAction to the first and toUri to the
		// second.
		assertTrue(received("tid=UA-FIRST, t=event, ec=intent, ea=getAction"));
		assertTrue(received("tid=UA-SECOND, t=event, ec=intent, ea=toUri"));
		assertTrue(received("tid=UA-SECOND, t=appview, cd=/both"));
		// The second start is ignored, so neither UA-LATER id ever gets a hit.
		assertFalse(received("UA-LATER"));
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof com.google.analytics.tracking.android.ExceptionReporter);

		fresh.SendView("/periodic");
		// The start set a 60-second dispatch period, so 59 seconds send nothing and the 60th
		// second sends /periodic.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertFalse(received("cd=/periodic"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(received("tid=UA-FIRST, t=appview, cd=/periodic"));
	}

	@Test
	public void hitsGoOnlyToStartedTrackers() {
		GAPlugin fresh = new GAPlugin();
		fresh.SendView("/early");
		fresh.tracerE("early error");
		fresh.StartMutualTracker("UA-ALONE");
		fresh.SendView("/alone");
		fresh.Dispatch();
		// Hits sent before the start are dropped, not held until the tracker exists.
		assertFalse(received("/early") || received("early error"));
		List<String> hits = received();
		assertEquals("{tid=UA-ALONE, t=appview, cd=/alone}", hits.get(hits.size() - 1));
		// A start with a single id must not also make a second tracker with an empty id.
		assertFalse(received("tid=, "));
	}

	@Test
	public void uriSetsCampaignOrReferrer() {
		// A utm_source parameter makes the URI's path the campaign (cn=/promo), and the host and
		// the parameter also go out as uri events.
		started("http://shop.example/promo?utm_source=news", "UA-CAMPAIGN", "").SendView("/c");
		// A referrer parameter becomes dr=abc and no campaign is set. A URI with neither parameter
		// still gets its path as campaign, as /plain shows.
		started("http://shop.example/ref?referrer=abc", "UA-REFERRER", "").SendView("/r");
		started("http://shop.example/plain", "UA-PLAIN", "").SendView("/p");
		GAPluginBase.uri = null;
		// Every plug-in feeds the one GAServiceManager queue, so dispatching the shared plug-in
		// also sends the three fresh plug-ins' hits.
		plugin.Dispatch();
		assertTrue(received("tid=UA-CAMPAIGN, t=event, ec=uri, ea=getHost, el=shop.example"));
		assertTrue(received("tid=UA-CAMPAIGN, t=event, ec=uri, ea=getQueryParameter utm_source, el=news"));
		// The closing brace proves cn is the last value, because the tracker adds campaign and
		// referrer after the call's own values.
		assertTrue(received("tid=UA-CAMPAIGN, t=appview, cd=/c, cn=/promo}"));
		assertTrue(received("tid=UA-REFERRER, t=appview, cd=/r, dr=abc}"));
		assertTrue(received("tid=UA-PLAIN, t=appview, cd=/p, cn=/plain}"));
	}

	@Test
	public void exceptionReporterSendsFatalHitAndChains() {
		final List<Throwable> previous = new ArrayList<Throwable>();
		// The previous handler is installed first, so the reporter that usingExceptionReporter
		// installs must chain to it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable throwable) { previous.add(throwable); }
		});
		plugin.usingExceptionReporter();
		RuntimeException boom = new RuntimeException("boom");
		// The handler is called directly instead of letting an exception kill a thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
		assertTrue(received("tid=UA-MAIN, t=exception, exd=java.lang.RuntimeException: boom"));
		assertTrue(received("exf=1}"));
		// The previous handler gets the very same throwable, exactly once.
		assertEquals(List.of(boom), previous);
	}

	@Test
	public void easyTrackerReceivesHitsUntilStopped() {
		// The test app has no ga_trackingId string, so EasyTracker's tracker has an empty id
		// (tid=).
		plugin.EasyTrackerOnStart();
		plugin.SendView("/easy");
		plugin.EasyTrackerOnStop();
		// No Dispatch call is needed, because EasyTrackerOnStop dispatches.
		assertTrue(received("{tid=, t=appview, cd=/easy}"));
		plugin.SendView("/after");
		plugin.Dispatch();
		// After the stop, views no longer reach the empty-id tracker.
		assertFalse(received("{tid=, t=appview, cd=/after}"));
		assertTrue(received("{tid=UA-MAIN, t=appview, cd=/after}"));
	}

	@Test
	public void sendsEachHitWithItsValues() {
		plugin.SendView("/menu");
		plugin.SendEvent("ui", "click", "play");
		plugin.SendTiming("load", 1500);
		plugin.sendSocial("net", "like", "/page");
		plugin.Dispatch();
		// SendEvent sends ev=0, and SendTiming sends an empty name and label.
		assertEquals(List.of("{tid=UA-MAIN, t=appview, cd=/menu}",
				"{tid=UA-MAIN, t=event, ec=ui, ea=click, el=play, ev=0}",
				"{tid=UA-MAIN, t=timing, utc=load, utt=1500, utv=, utl=}",
				"{tid=UA-MAIN, t=social, sn=net, sa=like, st=/page}"), received());
	}

	@Test
	public void purchaseCompletedSendsTransactionInMicros() {
		// Both separators are accepted: "4,99" gives 4.99, or 4990000 micros, and "0.5" gives
		// 500000.
		plugin.purchaseCompleted("{TransactionId:'T1',OrderTotal:'4,99',TotalTax:'0.5',TotalShippingCost:'0',CurrencyCode:'EUR',Affiliation:'store'}",
				"{SKU:'S1',ProductName:'Gem',ProductPrice:'4,99',ProductQuantity:'1',ProductCategory:'gems'}");
		plugin.Dispatch();
		assertEquals(List.of("{tid=UA-MAIN, t=transaction, ti=T1, ta=store, tr=4990000, tt=500000, ts=0, cu=EUR}",
				"{tid=UA-MAIN, t=item, ti=T1, ic=S1, in=Gem, iv=gems, ip=4990000, iq=1, cu=EUR}"), received());
	}

	@Test
	public void purchaseCompletedRejectsBadInput() {
		String item = "{SKU:'S1',ProductName:'Gem',ProductPrice:'1',ProductQuantity:'1'}";
		// The three calls fail on an empty transaction, on a missing TotalTax, and on a grouping
		// comma in "1,234.50". Each call sends one exception hit and no transaction or item hits,
		// which makes three hits.
		plugin.purchaseCompleted("", item);
		plugin.purchaseCompleted("{TransactionId:'T2',OrderTotal:'1',TotalShippingCost:'0'}", item);
		plugin.purchaseCompleted("{TransactionId:'T3',OrderTotal:'1,234.50',TotalTax:'0',TotalShippingCost:'0'}", item);
		plugin.Dispatch();
		List<String> hits = received();
		assertEquals(3, hits.size());
		for (String hit : hits)
			assertTrue(hit, hit.startsWith("{tid=UA-MAIN, t=exception, exd=purchaseCompleted "));
	}

	@Test
	public void dispatchSendsQueuedHitsInOrder() {
		plugin.SendView("/one");
		plugin.SendView("/two");
		// SendView only queues, so nothing is received until Dispatch.
		assertTrue(received().isEmpty());
		plugin.Dispatch();
		assertEquals(List.of("{tid=UA-MAIN, t=appview, cd=/one}", "{tid=UA-MAIN, t=appview, cd=/two}"), received());

		plugin.setDispatchPeriod(5);
		plugin.SendView("/three");
		// With a 5-second period, 4 seconds send nothing and the 5th second sends /three after the
		// two hits already received.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(2, received().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("{tid=UA-MAIN, t=appview, cd=/three}", received().get(2));
	}

	@Test
	public void tracersLogSendAndToast() {
		plugin.SetLogParam(true, true);
		// The second argument makes the exception hit fatal (exf=1) and logs it at ERROR.
		plugin.tracerE("bad state", true);
		plugin.tracerGA("cat", "name", "value");
		// tracerL only shows a long toast and sends no hit, so just two hits are received.
		plugin.tracerL("long note");
		plugin.SetLogParam(false);
		plugin.Dispatch();
		assertEquals(Log.ERROR, ShadowLog.getLogsForTag("MPLC").get(0).type);
		assertEquals(List.of("{tid=UA-MAIN, t=exception, exd=bad state, exf=1}",
				"{tid=UA-MAIN, t=event, ec=cat, ea=name, el=value, ev=0}"), received());
		assertEquals("long note", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
	}
}
