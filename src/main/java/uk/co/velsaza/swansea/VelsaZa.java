/*
 * Runs a web site bundled in the app's assets inside a WebView, under a fixed https origin, with a
 * native five-tab bar below it. The Client serves every allowed request on that origin from
 * assets, lets only /api/ subresources reach the network, and hands outside links to other apps.
 * Tab taps call a page function to switch sections. While the activity is resumed, a repeating
 * runnable asks the page which section is visible and how many items the basket holds, then
 * updates the tab highlight and the basket label. The ready flag gates all script calls, and the
 * active flag stops the polling.
 */
package uk.co.velsaza.swansea;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class VelsaZa extends Activity
{
	private static final String HOST = "app.example";

	private static final String ORIGIN = "https://" + HOST;

	private static final int CREAM = 0xfffffbf3;

	private static final int RED = 0xff991910;

	private static final int INK = 0xff564941;

	/**
	 * Parallel to labels and icons: index 0 to 4 is the tab order and also the section number sync
	 * reads back. Loops hard-code 5, so adding a tab means changing all three arrays and those
	 * loops.
	 */
	private final String[] destinations =
	{
		"home", "menu", "rewards", "basket", "visit"
	};

	private final String[] labels =
	{
		"Home", "Menu", "Rewards", "Basket", "Find us"
	};

	private final int[] icons =
	{
		R.drawable.tab_home, R.drawable.tab_list, R.drawable.tab_rewards, R.drawable.tab_basket,
		R.drawable.tab_find
	};

	private final TextView[] tabs = new TextView[5];

	private WebView web;

	private LinearLayout bottom;

	/**
	 * Starts at -1 so the first choose(0) is not skipped by its early return.
	 */
	private int selected = -1;

	/**
	 * ready becomes true after a trusted page finishes loading and is never cleared; active is
	 * true only between onResume and onPause.
	 */
	private boolean ready, active;

	// Polls the page while the activity is in the foreground to keep the tab bar in step.
	private final Runnable pulse = new Runnable()
	{
		@Override public void run()
		{
			if (active)
			{
				sync();

				// Reschedules itself only while active, so clearing active and removing callbacks
				// in onPause ends the loop.
				web.postDelayed( this, 700 );
			}
		}
	};

	private int dp( final int dips )
	{
		// Converts dp to pixels; for example, at density 2.75, dp(16) is 44.
		return Math.round( dips * getResources().getDisplayMetrics().density );
	}

	// Only plain https on the site's own host, with no port or credentials, counts as trusted.
	private boolean trusted( final Uri uri )
	{
		// An explicit port fails the check even when it is 443, because getPort returns 443 rather
		// than -1.
		return "https".equals( uri.getScheme() ) && HOST.equals( uri.getHost() )
			&& uri.getPort() == -1 && uri.getUserInfo() == null;
	}

	private static WebResourceResponse unavailable()
	{
		// An empty 404 body, returned for every request the client refuses.
		return new WebResourceResponse( "text/plain", "UTF-8", 404, "Missing",
			Collections.emptyMap(), new ByteArrayInputStream( new byte[] {} ) );
	}

	private void choose( final int position )
	{
		// sync calls this every 700 ms, so an unchanged selection skips the restyling.
		if (selected == position)
			return;

		selected = position;

		for (int index = 0; index < 5; ++index)
		{
			final boolean current = position == index;
			final TextView tab    = tabs[index];

			tab.setSelected( current );
			tab.setTextColor( current ? RED : INK );
			// Index 1 is the top icon set in onCreate. That icon was mutated there, so tinting it
			// does not affect other users of the drawable.
			tab.getCompoundDrawables()[1].setTint( current ? RED : INK );

			final GradientDrawable pill = new GradientDrawable();
			pill.setCornerRadius( dp( 16 ) );
			pill.setColor( current ? 0xfff8e6d9 : Color.TRANSPARENT );
			tab.setBackground( pill );
		}
	}

	private void navigate( final int index )
	{
		// Taps before the page has loaded are ignored.
		if (!ready)
			return;

		choose( index );
		// The expression short-circuits when the page defines no gwTab, so nothing throws.
		web.evaluateJavascript( "window.gwTab && gwTab('" + destinations[index] + "')", null );
		tabs[index].performHapticFeedback( HapticFeedbackConstants.KEYBOARD_PRESS );
	}

	// Asks the page which section is showing and how many items are in the basket.
	private void sync()
	{
		if (!ready || !active)
			return;

		// Section rule: an open dialog gives 2 for wallet, 3 for basket-dialog and 1 for any
		// other. Otherwise 4 when the visit section's top is above 60% of the viewport, 1 when the
		// menu's top is above 42%, and 0 otherwise. The script returns "index,count".
		web.evaluateJavascript( "(function(){" + "let d=document.querySelector('dialog[open]');"
			+ "let i=d?(d.id==='wallet'?2:d.id==='basket-dialog'?3:1):"
			+ "document.getElementById('visit').getBoundingClientRect().top<innerHeight*.6?4:"
			+ "document.getElementById('menu').getBoundingClientRect().top<innerHeight*.42?1:0;"
			+ "return [i,Number(document.querySelector('[data-basket-count]').textContent)||0].join(',')"
			+ "})()", result ->
	{
		if (result == null || isFinishing())
			return;

		// The result arrives JSON-encoded, so "\"3,2\"" becomes 3 and 2 once the quotes are
		// stripped.
		final String[] parts = result.replace( "\"", "" ).split( "," );

		// A script error returns "null", which splits into one part and is ignored here.
		if (parts.length != 2 || !parts[0].matches( "[0-4]" ) || !parts[1].matches( "[0-9]+" ))
			return;

		choose( Integer.parseInt( parts[0] ) );
		// For example, a count of 2 gives "Bag (2)" and 0 gives "Basket".
		final String label = parts[1].equals( "0" ) ? "Basket" : "Bag (" + parts[1] + ")";

		// Only changed text is set, which avoids a relayout every poll.
		if (!label.contentEquals( tabs[3].getText() ))
			tabs[3].setText( label );
	} );
	}

	@Override protected void onCreate( final Bundle state )
	{
		super.onCreate( state );

		// Draws edge to edge; the insets listener below adds the padding back.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
			getWindow().setDecorFitsSystemWindows( false );

		final LinearLayout root = new LinearLayout( this );
		root.setOrientation( LinearLayout.VERTICAL );
		root.setBackgroundColor( CREAM );

		web = new WebView( this );
		web.setBackgroundColor( CREAM );

		final WebSettings settings = web.getSettings();
		settings.setJavaScriptEnabled( true );
		settings.setDomStorageEnabled( true );
		// No file or content URLs; the site reaches the WebView only through
		// shouldInterceptRequest.
		settings.setAllowFileAccess( false );
		settings.setAllowContentAccess( false );
		settings.setMixedContentMode( WebSettings.MIXED_CONTENT_NEVER_ALLOW );
		settings.setSupportMultipleWindows( false );
		settings.setJavaScriptCanOpenWindowsAutomatically( false );
		settings.setSafeBrowsingEnabled( true );
		settings.setBuiltInZoomControls( true );
		settings.setDisplayZoomControls( false );

		CookieManager.getInstance().setAcceptCookie( true );
		CookieManager.getInstance().setAcceptThirdPartyCookies( web, false );
		web.setWebViewClient( new Client() );

		// Full width, zero height with weight 1, so the WebView fills whatever the bar leaves.
		root.addView( web,
			new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, 0, 1 ) );

		bottom = new LinearLayout( this );
		bottom.setOrientation( LinearLayout.HORIZONTAL );
		bottom.setPadding( dp( 4 ), dp( 6 ), dp( 4 ), dp( 5 ) );
		bottom.setElevation( dp( 12 ) );
		bottom.setBackgroundColor( CREAM );

		for (int index = 0; index < 5; ++index)
		{
			final TextView tab = tabs[index] = new TextView( this );
			tab.setText( labels[index] );
			tab.setTextSize( 12 );
			tab.setGravity( Gravity.CENTER );
			tab.setSingleLine( true );
			tab.setAutoSizeTextTypeUniformWithConfiguration( 9, 12, 1, TypedValue.COMPLEX_UNIT_SP );
			// The drawable is mutated so that each tab's tint stays independent.
			final Drawable icon = getDrawable( icons[index] ).mutate();
			icon.setBounds( 0, 0, dp( 23 ), dp( 23 ) );
			tab.setCompoundDrawables( null, icon, null, null );
			tab.setCompoundDrawablePadding( dp( 3 ) );
			tab.setFocusable( true );
			// Copies the loop index so the lambda captures a fixed value.
			final int target = index;
			tab.setOnClickListener( view -> navigate( target ) );
			bottom.addView( tab, new LinearLayout.LayoutParams( 0, dp( 55 ), 1 ) );
		}

		root.addView( bottom, new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT ) );
		choose( 0 );
		setContentView( root );

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			root.setOnApplyWindowInsetsListener( (view, insets) ->
		{
			// The keyboard inset is included, so content stays above the keyboard. The tab bar is
			// hidden while the keyboard shows.
			final Insets safe = insets.getInsets(
				WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
					| WindowInsets.Type.ime() );

			view.setPadding( safe.left, safe.top, safe.right, safe.bottom );
			bottom.setVisibility( insets.isVisible( WindowInsets.Type.ime() ) ? View.GONE
				: View.VISIBLE );
			// CONSUMED stops child views from applying the same insets again.
			return WindowInsets.CONSUMED;
		} );

			root.requestApplyInsets();
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
				OnBackInvokedDispatcher.PRIORITY_DEFAULT, () -> back() );
		}

		web.loadUrl( ORIGIN + "/" );
	}

	private void back()
	{
		// Before the page loads, back simply closes the activity.
		if (!ready)
		{
			finish();
			return;
		}

		web.evaluateJavascript( "window.gwClose && gwClose()", closed ->
		{
			// A result of "true" means the page closed something itself. Otherwise, a page
			// scrolled more than 120 dp returns to Home, and one near the top finishes.
			if (!"true".equals( closed ))
			{
				if (web.getScrollY() > dp( 120 ))
					navigate( 0 );
				else
					finish();
			}
		} );
	}

	@Override public void onBackPressed()
	{
		back();
	}

	@Override protected void onResume()
	{
		super.onResume();
		active = true;
		web.onResume();
		web.post( pulse );
	}

	@Override protected void onPause()
	{
		// active is cleared before the callbacks are removed, so a pulse already running does not
		// repost. Cookies are flushed so the session persists.
		active = false;
		web.removeCallbacks( pulse );
		CookieManager.getInstance().flush();
		web.onPause();
		super.onPause();
	}

	@Override protected void onDestroy()
	{
		web.stopLoading();
		((ViewGroup) web.getParent()).removeView( web );
		web.destroy();
		super.onDestroy();
	}

	private final class Client extends WebViewClient
	{
		@Override public boolean shouldOverrideUrlLoading(
			final WebView view, final WebResourceRequest request )
		{
			final Uri target = request.getUrl();

			// Only the site root loads inside the WebView. Every other navigation is cancelled by
			// returning true, even on the same host. Main-frame https and tel links go to other
			// apps, and anything else is dropped silently.
			if (trusted( target ) && "/".equals( target.getPath() ))
				return false;

			final boolean phone = "tel".equals( target.getScheme() );

			if (request.isForMainFrame() && (phone || "https".equals( target.getScheme() )))
			{
				try
				{
					startActivity( new Intent( phone ? Intent.ACTION_DIAL : Intent.ACTION_VIEW,
						target ) );
				}
				catch (final ActivityNotFoundException ignored)
				{
					Toast.makeText( VelsaZa.this, "No app is available to open this link.",
						Toast.LENGTH_SHORT ).show();
				}
			}

			return true;
		}

		// Serves the site from bundled assets; only /api/ subresources go to the network.
		@Override public WebResourceResponse shouldInterceptRequest(
			final WebView view, final WebResourceRequest request )
		{
			final Uri uri = request.getUrl();

			// Any request to another host, scheme or port gets a 404.
			if (!trusted( uri ))
				return unavailable();

			String path = uri.getPath();

			if (path == null)
				return unavailable();

			// Returning null lets the WebView fetch /api/ subresources over the network. A
			// main-frame /api/ URL falls through and fails the name pattern below.
			if (path.startsWith( "/api/" ) && !request.isForMainFrame())
				return null;

			if (!"GET".equals( request.getMethod() ) || path.contains( ".." ) || path.contains( "\\" ))
				return unavailable();

			if (path.equals( "/" ))
				path = "/index.html";

			// Allows one file name at the root or directly in assets/ or data/. For example,
			// /assets/app.js passes but /assets/img/a.png does not.
			if (!path.matches( "/(assets/|data/)?[A-Za-z0-9._-]+" ))
				return unavailable();

			final String type;

			// A name without a dot yields the whole path here, such as "/README", which hits
			// default.
			switch (path.substring( path.lastIndexOf( '.' ) + 1 ))
			{
				case "html":
					type = "text/html";
					break;

				case "css":
					type = "text/css";
					break;

				case "js":
					type = "text/javascript";
					break;

				case "json":
				case "webmanifest":
					type = "application/json";
					break;

				case "png":
					type = "image/png";
					break;

				case "svg":
					type = "image/svg+xml";
					break;

				case "webp":
					type = "image/webp";
					break;

				case "woff2":
					type = "font/woff2";
					break;

				default:
					return unavailable();
			}

			try
			{
				// Maps to the asset folder site; a missing file throws IOException and becomes a
				// 404.
				final InputStream body = getAssets().open( "site" + path );
				final Map<String, String> headers = new HashMap<>();
				// Scripts, styles, images and forms are limited to this origin, plus inline styles
				// and data: images.
				headers.put( "Content-Security-Policy",
					"default-src 'self'; style-src 'self' 'unsafe-inline'; img-src 'self' data:; object-src 'none'; form-action 'self'; base-uri 'none'; frame-ancestors 'none'" );
				headers.put( "X-Content-Type-Options", "nosniff" );
				headers.put( "Cache-Control", "no-store" );

				// A charset is given only for text types.
				return new WebResourceResponse( type, type.startsWith( "text/" ) ? "UTF-8" : null,
					200, "OK", headers, body );
			}
			catch (final IOException ignored)
			{
				return unavailable();
			}
		}

		@Override public void onPageFinished( final WebView view, final String url )
		{
			// Pages that did not load from the trusted origin never set ready.
			if (trusted( Uri.parse( url ) ))
			{
				ready = true;
				sync();
			}
		}
	}
}
