/*
 * A WebView subclass that installs its own forwarding WebViewClient and WebChromeClient once, in
 * the constructor, and turns setWebViewClient and setWebChromeClient into simple stores of the
 * caller's clients. Each overridden callback passes through a forwarder, which reads the stored
 * client at call time and hands the call to it, or falls back to the platform default when none is
 * set. loadUrl and the forwarder's onPageFinished share an inflated progress view: loadUrl shows
 * it and onPageFinished hides it. Trackball events go to an optional listener, which then consumes
 * them.
 */
package jp.co.dalvozo.mcbook.sheet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.dalvozo.mcbook.R;

public class SheetWebView extends WebView {
	/**
	 * The boolean returned by onTrackball is ignored by onTrackballEvent, so the listener cannot
	 * hand an event back to the default handling.
	 */
	public interface OnTrackballListener {
		boolean onTrackball(final MotionEvent event);
	}
	/**
	 * An inner, not static, class, so each method reads the enclosing view's userChromeClient on
	 * every call; a client set after construction takes effect at the next callback without
	 * reinstalling anything.
	 */
	class DelegatingChromeClient extends WebChromeClient {
		@Override
		public void onCloseWindow(final WebView window) {
			if (userChromeClient != null) {
				userChromeClient.onCloseWindow(window);
			} else {
				super.onCloseWindow(window);
			}
		}
		@Override
		public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {
			if (userChromeClient != null) {
				return userChromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
			} else {
				return super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
			}
		}
		@Override
		public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
			if (userChromeClient != null) {
				return userChromeClient.onJsAlert(view, url, message, result);
			} else {
				return super.onJsAlert(view, url, message, result);
			}
		}
		@Override
		public boolean onJsBeforeUnload(final WebView view, final String url, final String message, final JsResult result) {
			if (userChromeClient != null) {
				return userChromeClient.onJsBeforeUnload(view, url, message, result);
			} else {
				return super.onJsBeforeUnload(view, url, message, result);
			}
		}
		@Override
		public boolean onJsConfirm(final WebView view, final String url, final String message, final JsResult result) {
			if (userChromeClient != null) {
				return userChromeClient.onJsConfirm(view, url, message, result);
			} else {
				return super.onJsConfirm(view, url, message, result);
			}
		}
		@Override
		public boolean onJsPrompt(final WebView view, final String url, final String message, final String defaultValue, final JsPromptResult result) {
			if (userChromeClient != null) {
				return userChromeClient.onJsPrompt(view, url, message, defaultValue, result);
			} else {
				return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		}
		@Override
		public void onProgressChanged(final WebView view, final int newProgress) {
			if (userChromeClient != null) {
				userChromeClient.onProgressChanged(view, newProgress);
			} else {
				super.onProgressChanged(view, newProgress);
			}
		}
		@Override
		public void onReceivedIcon(final WebView view, final Bitmap icon) {
			if (userChromeClient != null) {
				userChromeClient.onReceivedIcon(view, icon);
			} else {
				super.onReceivedIcon(view, icon);
			}
		}
		@Override
		public void onReceivedTitle(final WebView view, final String title) {
			if (userChromeClient != null) {
				userChromeClient.onReceivedTitle(view, title);
			} else {
				super.onReceivedTitle(view, title);
			}
		}
		@Override
		public void onRequestFocus(final WebView view) {
			if (userChromeClient != null) {
				userChromeClient.onRequestFocus(view);
			} else {
				super.onRequestFocus(view);
			}
		}
	}
	/**
	 * Adds forwarding for video, custom view, geolocation, quota, console and history callbacks on
	 * top of the base set; the constructor installs it only when SheetDrawHelper.hasVideoPosterApi
	 * is true.
	 */
	final class ExtendedChromeClient extends DelegatingChromeClient {
		@Override
		public Bitmap getDefaultVideoPoster() {
			if (userChromeClient != null) {
				return userChromeClient.getDefaultVideoPoster();
			} else {
				return super.getDefaultVideoPoster();
			}
		}
		@Override
		public View getVideoLoadingProgressView() {
			if (userChromeClient != null) {
				return userChromeClient.getVideoLoadingProgressView();
			} else {
				return super.getVideoLoadingProgressView();
			}
		}
		@Override
		public void getVisitedHistory(final ValueCallback<String[]> callback) {
			if (userChromeClient != null) {
				userChromeClient.getVisitedHistory(callback);
			} else {
				super.getVisitedHistory(callback);
			}
		}
		@Override
		public void onConsoleMessage(final String message, final int lineNumber, final String sourceID) {
			if (userChromeClient != null) {
				userChromeClient.onConsoleMessage(message, lineNumber, sourceID);
			} else {
				super.onConsoleMessage(message, lineNumber, sourceID);
			}
		}
		@Override
		public void onExceededDatabaseQuota(final String url, final String databaseIdentifier, final long quota, final long estimatedDatabaseSize, final long totalQuota, final WebStorage.QuotaUpdater quotaUpdater) {
			if (userChromeClient != null) {
				userChromeClient.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
			} else {
				super.onExceededDatabaseQuota(url, databaseIdentifier, quota, estimatedDatabaseSize, totalQuota, quotaUpdater);
			}
		}
		@Override
		public void onGeolocationPermissionsHidePrompt() {
			if (userChromeClient != null) {
				userChromeClient.onGeolocationPermissionsHidePrompt();
			} else {
				super.onGeolocationPermissionsHidePrompt();
			}
		}
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			if (userChromeClient != null) {
				userChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
			} else {
				super.onGeolocationPermissionsShowPrompt(origin, callback);
			}
		}
		@Override
		public void onHideCustomView() {
			if (userChromeClient != null) {
				userChromeClient.onHideCustomView();
			} else {
				super.onHideCustomView();
			}
		}
		@Override
		public boolean onJsTimeout() {
			if (userChromeClient != null) {
				return userChromeClient.onJsTimeout();
			} else {
				return super.onJsTimeout();
			}
		}
		@Override
		public void onReachedMaxAppCacheSize(final long requiredStorage, final long quota, final WebStorage.QuotaUpdater quotaUpdater) {
			if (userChromeClient != null) {
				userChromeClient.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
			} else {
				super.onReachedMaxAppCacheSize(requiredStorage, quota, quotaUpdater);
			}
		}
		@Override
		public void onReceivedTouchIconUrl(final WebView view, final String url, final boolean precomposed) {
			if (userChromeClient != null) {
				userChromeClient.onReceivedTouchIconUrl(view, url, precomposed);
			} else {
				super.onReceivedTouchIconUrl(view, url, precomposed);
			}
		}
		@Override
		public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
			if (userChromeClient != null) {
				userChromeClient.onShowCustomView(view, callback);
			} else {
				super.onShowCustomView(view, callback);
			}
		}
	};
	/**
	 * Field initializers run after super(...) returns but before the rest of the constructor body,
	 * so this client already exists when the constructor hands it to super.setWebViewClient. Its
	 * methods are final, and each one delegates to userViewClient when set, otherwise to the
	 * WebViewClient default.
	 */
	private WebViewClient forwardingViewClient = new WebViewClient() {
		@Override
		public final void doUpdateVisitedHistory(final WebView view, final String url, final boolean isReload) {
			if (userViewClient != null) {
				userViewClient.doUpdateVisitedHistory(view, url, isReload);
			} else {
				super.doUpdateVisitedHistory(view, url, isReload);
			}
		}
		@Override
		public final void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
			if (userViewClient != null) {
				userViewClient.onFormResubmission(view, dontResend, resend);
			} else {
				super.onFormResubmission(view, dontResend, resend);
			}
		}
		@Override
		public final void onLoadResource(final WebView view, final String url) {
			if (userViewClient != null) {
				userViewClient.onLoadResource(view, url);
			} else {
				super.onLoadResource(view, url);
			}
		}
		@Override
		public final void onPageFinished(final WebView view, final String url) {
			if (userViewClient != null) {
				userViewClient.onPageFinished(view, url);
			} else {
				super.onPageFinished(view, url);
			}
			// This runs after the delegation whether or not a user client is set, so a caller's
			// client cannot keep the progress view showing. The null check covers callbacks that
			// arrive before the constructor's last lines, because progressView is assigned only
			// after the clients are installed.
			if (progressView != null) progressView.setVisibility(View.INVISIBLE);
		}
		// The progress view is not shown here; only loadUrl shows it. A load started another way,
		// such as a followed link, leaves it hidden, but onPageFinished still hides it.
		@Override
		public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
			if (userViewClient != null) {
				userViewClient.onPageStarted(view, url, favicon);
			} else {
				super.onPageStarted(view, url, favicon);
			}
		}
		@Override
		public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			if (userViewClient != null) {
				userViewClient.onReceivedError(view, errorCode, description, failingUrl);
			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}
		@Override
		public final void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, final String host, final String realm) {
			if (userViewClient != null) {
				userViewClient.onReceivedHttpAuthRequest(view, handler, host, realm);
			} else {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}
		}
		@Override
		public final void onScaleChanged(final WebView view, final float oldScale, final float newScale) {
			if (userViewClient != null) {
				userViewClient.onScaleChanged(view, oldScale, newScale);
			} else {
				super.onScaleChanged(view, oldScale, newScale);
			}
		}
		@Override
		public final void onTooManyRedirects(final WebView view, final Message cancelMsg, final Message continueMsg) {
			if (userViewClient != null) {
				userViewClient.onTooManyRedirects(view, cancelMsg, continueMsg);
			} else {
				super.onTooManyRedirects(view, cancelMsg, continueMsg);
			}
		}
		@Override
		public final void onUnhandledKeyEvent(final WebView view, final KeyEvent event) {
			if (userViewClient != null) {
				userViewClient.onUnhandledKeyEvent(view, event);
			} else {
				super.onUnhandledKeyEvent(view, event);
			}
		}
		@Override
		public final boolean shouldOverrideKeyEvent(final WebView view, final KeyEvent event) {
			if (userViewClient != null) {
				return userViewClient.shouldOverrideKeyEvent(view, event);
			} else {
				return super.shouldOverrideKeyEvent(view, event);
			}
		}
		// With no user client, the default returns false, so the WebView loads the URL itself.
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			if (userViewClient != null) {
				return userViewClient.shouldOverrideUrlLoading(view, url);
			} else {
				return super.shouldOverrideUrlLoading(view, url);
			}
		}
	};
	/**
	 * Inflated with a null root, so it has no parent. A caller must add the view from
	 * getProgressView to a layout for the visibility changes to appear.
	 */
	final View progressView;
	/**
	 * Null until setWebChromeClient is called; while null, each chrome forwarder uses the
	 * WebChromeClient default.
	 */
	private WebChromeClient userChromeClient;
	private WebViewClient userViewClient;
	OnTrackballListener trackballListener;
	/**
	 * Uses null attributes and a default style of 0.
	 */
	public SheetWebView(final Context context) {
		this(context, null, 0);
	}
	public SheetWebView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		// A view must be focusable before requestFocus can succeed, so each enable call comes
		// before its request: setFocusable before requestFocus, and setFocusableInTouchMode before
		// requestFocusFromTouch.
		setFocusable(true);
		requestFocus();

		setFocusableInTouchMode(true);
		requestFocusFromTouch();
		// The super versions are called because this class's overrides only store the client;
		// calling them here would install nothing.
		super.setWebViewClient(forwardingViewClient);
		// The flag is read once, at construction, so later changes to it do not swap the installed
		// client.
		super.setWebChromeClient(SheetDrawHelper.hasVideoPosterApi ? new ExtendedChromeClient() : new DelegatingChromeClient());
		setVerticalFadingEdgeEnabled(true);

		// Inflated with getContext(), and left INVISIBLE until loadUrl first runs.
		progressView = View.inflate(getContext(), R.layout.mor_progress, null);
		progressView.setVisibility(View.INVISIBLE);
	}
	public final View getProgressView() {
		return progressView;
	}
	@Override
	public int getSolidColor() {
		return Color.BLACK;
	}
	@Override
	public void loadUrl(final String url) {
		if (progressView != null) progressView.setVisibility(View.VISIBLE);
		super.loadUrl(url);
	}
	@Override
	public boolean onTrackballEvent(final MotionEvent event) {
		// When a listener is set, the event is consumed and WebView's own trackball handling is
		// skipped, whatever the listener does.
		if (trackballListener != null) {
			trackballListener.onTrackball(event);
			return true;
		}
		return super.onTrackballEvent(event);
	}
	/**
	 * Passing null restores WebView's own trackball handling.
	 */
	public final void setOnTrackballListener(final OnTrackballListener listener) {
		trackballListener = listener;
	}
	// The installed forwarding clients stay in place; callers' clients are only stored and delegated to.
	@Override
	public void setWebChromeClient(final WebChromeClient client) {
		// Passing null sends later chrome callbacks back to the WebChromeClient defaults.
		userChromeClient = client;
	}
	@Override
	public void setWebViewClient(final WebViewClient client) {
		// A caller's client still cannot affect the progress-view hiding that the forwarder does
		// after onPageFinished.
		userViewClient = client;
	}
}
