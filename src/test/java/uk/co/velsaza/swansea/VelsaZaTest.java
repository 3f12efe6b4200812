/*
 * Robolectric tests that drive the VelsaZa activity through its real view tree, a root group
 * holding a WebView and a bottom tab bar. The WebView's client is taken from the shadow, and its
 * intercept and override hooks are called directly with hand-built requests. Page replies are
 * mimicked by reading the last evaluated JavaScript and invoking its callback. Each test starts
 * from a fresh activity built in launch, and page-driven behaviour begins only after
 * onPageFinished reports the site root.
 */
package uk.co.velsaza.swansea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith( RobolectricTestRunner.class )
public final class VelsaZaTest
{
	private static final String SITE = "https://app.example/";

	/**
	 * The polling script is recognised by containing this selector, so tests check with contains
	 * rather than comparing its whole text.
	 */
	private static final String SYNC = "dialog[open]";

	private ActivityController<VelsaZa> controller;

	private VelsaZa activity;

	private ViewGroup root, bottom;

	private WebView web;

	private WebViewClient client;

	// Launches VelsaZa as the launcher does: create, start, resume.
	@Before public void launch()
	{
		controller = Robolectric.buildActivity( VelsaZa.class ).setup();
		activity   = controller.get();
		// The content view's first child is the activity's root, with the WebView at index 0 and
		// the tab bar at index 1; these casts fail if that order changes.
		root       = (ViewGroup) ((ViewGroup) activity.findViewById( android.R.id.content ))
			.getChildAt( 0 );
		web        = (WebView) root.getChildAt( 0 );
		bottom     = (ViewGroup) root.getChildAt( 1 );
		// Tests call the client's methods directly, so no real loading or network takes place.
		client     = shadowOf( web ).getWebViewClient();
	}

	private TextView tab( final int index )
	{
		return (TextView) bottom.getChildAt( index );
	}

	private String script()
	{
		// Only the most recent script is kept, so any later evaluateJavascript call hides an
		// earlier one.
		return shadowOf( web ).getLastEvaluatedJavascript();
	}

	private void answer( final String value )
	{
		// The value is passed already JSON-encoded, as WebView would pass it, so a string result
		// keeps its quotes, e.g. "\"3,2\"".
		shadowOf( web ).getLastEvaluatedJavascriptCallback().onReceiveValue( value );
	}

	/**
	 * The isRedirect and hasGesture results are fixed at false and true, and the headers are
	 * empty, so only URL, method and frame vary between tests.
	 */
	private static WebResourceRequest request( final String url, final String method,
		final boolean main )
	{
		return new WebResourceRequest()
		{
			@Override public Uri getUrl()
			{
				return Uri.parse( url );
			}

			@Override public boolean isForMainFrame()
			{
				return main;
			}

			@Override public boolean isRedirect()
			{
				return false;
			}

			@Override public boolean hasGesture()
			{
				return true;
			}

			@Override public String getMethod()
			{
				return method;
			}

			@Override public Map<String, String> getRequestHeaders()
			{
				return Map.of();
			}
		};
	}

	private WebResourceResponse serve( final String url )
	{
		return client.shouldInterceptRequest( web, request( url, "GET", true ) );
	}

	private String body( final String url ) throws IOException
	{
		// Reads the whole response stream; this throws if serve returns null, as it does for a
		// network-bound subresource.
		return new String( serve( url ).getData().readAllBytes(), StandardCharsets.UTF_8 );
	}

	private Intent follow( final String url, final boolean main )
	{
		// The link must be claimed by the client, and the result is whatever activity it started,
		// or null when it started none.
		assertTrue( url, client.shouldOverrideUrlLoading( web, request( url, "GET", main ) ) );
		return shadowOf( activity ).getNextStartedActivity();
	}

	@Test public void startsOnTheSiteWithFiveTabsAndHomeSelected()
	{
		assertEquals( SITE, shadowOf( web ).getLastLoadedUrl() );
		final String[] labels = { "Home", "Menu", "Rewards", "Basket", "Find us" };

		for (int index = 0; index < 5; ++index)
		{
			assertEquals( labels[index], tab( index ).getText().toString() );
			// Only Home is selected at launch, and every tab carries a top compound drawable at
			// index 1.
			assertEquals( index == 0, tab( index ).isSelected() );
			assertNotNull( tab( index ).getCompoundDrawables()[1] );
		}
	}

	@Test public void servesTheSiteFromAssets() throws IOException
	{
		final WebResourceResponse page = serve( SITE );
		assertEquals( 200, page.getStatusCode() );
		assertEquals( "text/html", page.getMimeType() );
		assertEquals( "UTF-8", page.getEncoding() );
		assertTrue( page.getResponseHeaders().get( "Content-Security-Policy" ).startsWith(
			"default-src 'self'" ) );
		assertEquals( "nosniff", page.getResponseHeaders().get( "X-Content-Type-Options" ) );
		assertEquals( "no-store", page.getResponseHeaders().get( "Cache-Control" ) );
		assertEquals( "text/javascript", serve( SITE + "assets/app.js" ).getMimeType() );
	}

	@Test public void siteHoldsWhatTheActivityScripts() throws IOException
	{
		final String page = body( SITE );

		for (final String part : new String[] { "id=\"menu\"", "id=\"visit\"", "id=\"wallet\"",
			"id=\"basket-dialog\"", "data-basket-count" })
			assertTrue( part, page.contains( part ) );

		// The first script tag's root-relative src has its leading slash dropped and is then
		// fetched through the same interception.
		final Matcher named = Pattern.compile( "<script src=\"/([^\"]+)\"" ).matcher( page );
		assertTrue( named.find() );
		final String script = body( SITE + named.group( 1 ) );
		assertTrue( script.contains( "function gwTab(" ) && script.contains( "function gwClose(" ) );
	}

	@Test public void refusesEverythingElse()
	{
		// Each URL differs from the served site in one respect: host, explicit port, scheme, user
		// info, dot segments, nested path, extension, no extension, absent file, or an api path
		// loaded as the main frame.
		for (final String url : new String[] { "https://other.example/", "https://app.example:443/",
			"http://app.example/", "https://user@app.example/", "https://app.example/a/../index.html",
			"https://app.example/assets/img/a.png", "https://app.example/index.exe",
			"https://app.example/README", "https://app.example/missing.html",
			"https://app.example/api/menu" })
			assertEquals( url, 404, serve( url ).getStatusCode() );

		// The root page is refused for POST even though it is served for GET.
		assertEquals( 404, client.shouldInterceptRequest( web, request( SITE, "POST", true ) )
			.getStatusCode() );
		// An /api/ subresource goes to the network.
		assertNull( client.shouldInterceptRequest( web, request( SITE + "api/menu", "GET", false ) ) );
	}

	@Test public void keepsOnlyTheRootAndHandsLinksToOtherApps()
	{
		// The root stays in the WebView and starts nothing; any other path on the same site, such
		// as /menu, goes out as ACTION_VIEW.
		assertFalse( client.shouldOverrideUrlLoading( web, request( SITE, "GET", true ) ) );
		assertNull( shadowOf( activity ).getNextStartedActivity() );

		Intent intent = follow( SITE + "menu", true );
		assertEquals( Intent.ACTION_VIEW, intent.getAction() );
		assertEquals( SITE + "menu", intent.getDataString() );

		assertEquals( Intent.ACTION_VIEW, follow( "https://maps.example/?q=1", true ).getAction() );
		// A tel: link becomes ACTION_DIAL with the number unchanged.
		intent = follow( "tel:+441632960000", true );
		assertEquals( Intent.ACTION_DIAL, intent.getAction() );
		assertEquals( "tel:+441632960000", intent.getDataString() );

		// A subframe navigation and a mailto link are still claimed, but neither starts an
		// activity.
		assertNull( follow( "https://maps.example/", false ) );
		assertNull( follow( "mailto:a@example.com", true ) );
	}

	@Test public void saysSoWhenNoAppTakesALink()
	{
		// With activity checking on, the view intent resolves to nothing, so the activity must
		// show the toast instead.
		shadowOf( activity.getApplication() ).checkActivities( true );
		follow( "https://maps.example/", true );
		assertEquals( "No app is available to open this link.", ShadowToast.getTextOfLatestToast() );
	}

	@Test public void tabsWaitForTheTrustedPage()
	{
		// The first click comes before any page has finished and the second after a foreign page;
		// neither evaluates script or changes the selection.
		tab( 4 ).performClick();
		client.onPageFinished( web, "https://other.example/" );
		tab( 4 ).performClick();
		assertNull( script() );
		assertFalse( tab( 4 ).isSelected() );

		client.onPageFinished( web, SITE );
		tab( 4 ).performClick();
		assertEquals( "window.gwTab && gwTab('visit')", script() );
		assertTrue( tab( 4 ).isSelected() );
		assertFalse( tab( 0 ).isSelected() );
	}

	@Test public void pollsThePageToKeepTheTabBarInStep()
	{
		client.onPageFinished( web, SITE );
		assertTrue( script().contains( SYNC ) );

		// "3,2" is read as tab index 3 with a count of 2, which selects Basket and relabels it
		// "Bag (2)".
		answer( "\"3,2\"" );
		assertTrue( tab( 3 ).isSelected() );
		assertEquals( "Bag (2)", tab( 3 ).getText().toString() );

		// A null reply and an out-of-range index of 5 both leave the tab bar unchanged.
		answer( "null" );
		answer( "\"5,1\"" );
		assertTrue( tab( 3 ).isSelected() );
		assertEquals( "Bag (2)", tab( 3 ).getText().toString() );

		// A count of 0 restores the plain Basket label.
		answer( "\"0,0\"" );
		assertTrue( tab( 0 ).isSelected() );
		assertEquals( "Basket", tab( 3 ).getText().toString() );

		// "mark" overwrites the last script, so seeing the selector again after 700 ms proves that
		// a new poll ran.
		web.evaluateJavascript( "mark", null );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 700 ) );
		assertTrue( script().contains( SYNC ) );

		// After pause, three idle seconds pass with "mark" still last, so polling has stopped.
		controller.pause();
		web.evaluateJavascript( "mark", null );
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 3 ) );
		assertEquals( "mark", script() );
	}

	@Test public void backClosesThePageFirstThenGoesHomeOrFinishes()
	{
		// Before the trusted page loads, back finishes the activity at once.
		activity.onBackPressed();
		assertTrue( activity.isFinishing() );

		// Relaunching gives a fresh activity so that the earlier finish does not carry over.
		launch();
		client.onPageFinished( web, SITE );
		activity.onBackPressed();
		assertEquals( "window.gwClose && gwClose()", script() );
		// A true reply means the page closed something itself, so the activity stays.
		answer( "true" );
		assertFalse( activity.isFinishing() );

		// With nothing to close, a scrolled page is sent to the home tab, while the same press at
		// scroll 0 finishes the activity.
		web.setScrollY( 1000 );
		activity.onBackPressed();
		answer( "false" );
		assertEquals( "window.gwTab && gwTab('home')", script() );
		assertFalse( activity.isFinishing() );

		web.setScrollY( 0 );
		activity.onBackPressed();
		answer( "false" );
		assertTrue( activity.isFinishing() );
	}

	@Test public void keyboardHidesTheTabBar()
	{
		// A visible IME inset hides the tab bar, and empty insets bring it back.
		root.dispatchApplyWindowInsets( new WindowInsets.Builder().setVisible(
			WindowInsets.Type.ime(), true ).build() );
		assertEquals( View.GONE, bottom.getVisibility() );

		root.dispatchApplyWindowInsets( new WindowInsets.Builder().build() );
		assertEquals( View.VISIBLE, bottom.getVisibility() );
	}
}
