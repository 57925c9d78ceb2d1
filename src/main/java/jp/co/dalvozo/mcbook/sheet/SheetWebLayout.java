package jp.co.dalvozo.mcbook.sheet;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import jp.co.dalvozo.mcbook.AppConstants;
import jp.co.dalvozo.mcbook.R;
import jp.co.dalvozo.mcbook.SwipeDetector;
import jp.co.dalvozo.mcbook.interfaces.AnchorTouchListener;
import jp.co.dalvozo.mcbook.interfaces.MediaController2;
import jp.co.dalvozo.mcbook.interfaces.TextSource;
import jp.co.dalvozo.mcbook.interfaces.ViewportController;
import jp.co.dalvozo.mcbook.content.CompatUtils;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetInfo;
import jp.co.dalvozo.mecl.SheetWPageInfo;

public class SheetWebLayout extends FrameLayout {
	/* package */ AnchorTouchListener anchorListener = null;
	/* package */ TextSource sheetController;
	/* package */ MediaController2 audioPlayer = null;
	/* package */ ViewportController panelController;
	/* package */ String basePath;
	/**
	 * Indexed like pageInfos; an entry stays null when no source file is found for that page.
	 */
	public SheetWebView[] webViews;
	private final Handler handler;
	private final GestureDetector gestureDetector;
	/**
	 * Holds at most two entries, filled by setSheetInfo; it is null when the sheet reports no
	 * pages.
	 */
	private SheetWPageInfo[] pageInfos;
	/**
	 * Set by loadPages when a page is placed in the left or right container; dispatchDraw reads
	 * both flags.
	 */
	private boolean hasLeftPage = false;
	private boolean hasRightPage = false;
	/**
	 * Event time of the last trackball page turn; moves within 500 ms of it are ignored.
	 */
	private long lastSwipeTime = 0;
	/**
	 * A private copy of the last single tap-up, recycled whenever it is replaced or a navigation
	 * starts.
	 */
	MotionEvent pendingTap = null;
	private Runnable tapRunnable = null;
	/**
	 * Set again on each ACTION_DOWN and cleared after the first confirmation, so each gesture
	 * schedules at most one tap.
	 */
	private boolean singleTapEnabled = true;
	GestureDetector.OnDoubleTapListener sheetViewDoubleTapListener;

	public SheetWebLayout(Context context) {
		this(context, null, 0);
	}

	public SheetWebLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The inflated layout supplies the mor_web_layout, mor_web_layout_left and
		// mor_web_layout_right containers that loadPages looks up.
		addView(View.inflate(getContext(), R.layout.mor_web_layout, null));

		// Bound to the constructing thread's looper; it runs the delayed tap delivery.
		handler = new Handler();

		// Field initializers run before this body, so gestureListener and
		// internalDoubleTapListener are already set here.
		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setOnDoubleTapListener(internalDoubleTapListener);
	}

	public final void loadPages() {
		int numOfPages = this.pageInfos.length;
		if (numOfPages == 0)
			return;
		// Both flags are recomputed from the pages placed in this call.
		hasLeftPage = false;
		hasRightPage = false;
		webViews = new SheetWebView[numOfPages];
		for (int i = 0; i < numOfPages; ++i) {
			SheetWPageInfo pageInfo = pageInfos[i];
			String pSrc = pageInfo.getpSrc2String();
			// Fallback source: "p1.html" becomes "p1_android.html", which is used only if basePath
			// plus that name exists. If no fallback applies, pSrc keeps the value from
			// getpSrc2String.
			if (pSrc == null || pSrc.length() == 0) {
				String pSrcStr = pageInfo.getpSrcString();
				if (pSrcStr != null) {
					int pos = pSrcStr.lastIndexOf(".");
					if (pos != -1) {
						pSrc = pSrcStr.substring(0, pos) + "_android" + pSrcStr.substring(pos);
						File f = new File(basePath + pSrc);
						if (!f.exists())
							pSrc = null;
					}
				}
			}
			// With a null pSrc no WebView is made, so webViews[i] stays null.
			if (pSrc != null) {
				webViews[i] = new SheetWebView(getContext());
				WebSettings webSettings = webViews[i].getSettings();
				webSettings.setJavaScriptEnabled(true);
				CompatUtils.setPluginStateCompat(webSettings, WebSettings.PluginState.ON);

				webViews[i].setWebViewClient(webViewClient);
				// The choice between the two clients depends only on
				// SheetDrawHelper.hasVideoPosterApi.
				if (SheetDrawHelper.hasVideoPosterApi) {
					webViews[i].setWebChromeClient(new VideoChromeClient());
				} else {
					webViews[i].setWebChromeClient(new ChromeClient());
				}
				webViews[i].setOnKeyListener(keyListener);
				webViews[i].trackballListener = swipeListener;
				webViews[i].setOnTouchListener(viewTouchListener);
				// Placement 1 selects the left container and 2 the right; any other value uses the
				// central one.
				int flow = pageInfos[i].getPlaceWPage();
				int layoutId;
				switch (flow) {
				case 1:
					layoutId = R.id.mor_web_layout_left;
					hasLeftPage = true;
					break;
				case 2:
					layoutId = R.id.mor_web_layout_right;
					hasRightPage = true;
					break;
				default:
					layoutId = R.id.mor_web_layout;
					break;
				}
				View view = findViewById(layoutId);
				// If the container is missing or is not a ViewGroup, the page still loads but its
				// WebView is never attached.
				if (view instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup) view;
					vg.addView(webViews[i]);

					// The progress view is added after the WebView, so it is drawn above it.
					View v = webViews[i].progressView;
					if (v != null) {
						vg.addView(v);
					}
				}
				// The script injected in onPageFinished reaches this object under the name
				// "android".
				webViews[i].addJavascriptInterface(new ScriptBridge(), "android");
				// The two strings are joined with no separator, so basePath is expected to end
				// with one.
				String url = Uri.fromFile(new File(basePath + pSrc)).toString();
				webViews[i].loadUrl(url);
			}
		}
	}

	public final void setAnchorEventListener(AnchorTouchListener listener) {
		anchorListener = listener;
	}

	public final void setAudioMedia(MediaController2 mediaController) {
		audioPlayer = mediaController;
	}

	public final void setBasePath(String basePath) {
		this.basePath = basePath;
	}

	public final void setPanelController(ViewportController controller) {
		panelController = controller;
	}

	public final void setSheetController(TextSource controller) {
		sheetController = controller;
	}

	/**
	 * Only the first two pages are kept; a count of 3 gives two entries, and a count of 0 leaves
	 * pageInfos null.
	 */
	public final void setSheetInfo(SheetInfo sheetInfo) {
		pageInfos = null;
		int numOfPages = sheetInfo.getWPageCount();
		if (numOfPages > 0) {
			numOfPages = Math.min(numOfPages, 2);
			pageInfos = new SheetWPageInfo[numOfPages];
			for (int i = 0; i < numOfPages; ++i) {
				pageInfos[i] = sheetInfo.getWPageInfo(i);
			}
		}
	}

	/**
	 * Only the first WebView gets focus, and only if it was created.
	 */
	public final void setWebViewFocus() {
		if (webViews != null && webViews.length > 0 && webViews[0] != null) {
			webViews[0].requestFocus();
			webViews[0].requestFocusFromTouch();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The shadow is drawn after the children, so it lies over both pages; params cover the
		// full size at scale 1.0.
		if (hasLeftPage || hasRightPage) {
			int w = getWidth();
			int h = getHeight();
			SheetDrawUtils.SheetDrawParams params = new SheetDrawUtils.SheetDrawParams();
			params.set(w, h, 0, 0, 1.0f);
			SheetDrawHelper.drawSpineShadow(getContext(), canvas, w, h, false, hasLeftPage, hasRightPage, params);
		}
	}

	class ChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
		}
	}

	final class VideoChromeClient extends ChromeClient {
		@Override
		public final View getVideoLoadingProgressView() {
			return super.getVideoLoadingProgressView();
		}

		@Override
		public final void onHideCustomView() {
			super.onHideCustomView();
		}

		@Override
		public final void onShowCustomView(View view, CustomViewCallback callback) {
			super.onShowCustomView(view, callback);
		}
	}

	public final class ScriptBridge {
	}

	/**
	 * DPAD_LEFT turns to the next page and DPAD_RIGHT to the previous one. The matching ACTION_UP
	 * is consumed too, so neither key reaches the WebView; other keys return false.
	 */
	private View.OnKeyListener keyListener = new View.OnKeyListener() {
		public final boolean onKey(View v, int keyCode, KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
					sheetController.turnToNextPage();
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					sheetController.turnToPreviousPage();
					return true;
				}
			} else if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_RIGHT:
					return true;
				}
			}

			return false;
		}
	};

	private SheetWebView.OnTrackballListener swipeListener = new SheetWebView.OnTrackballListener() {
		public final boolean onTrackball(MotionEvent event) {
			// Worked example: dx = -2 and dy = 1 gives |dy| < |dx| with dx < 0, so LEFT turns to
			// the next page and lastSwipeTime is stamped. With dx = 1 and dy = 3, keyCode stays 0
			// and the method returns without stamping. Every trackball event is consumed.
			if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (event.getEventTime() - lastSwipeTime > 500) {
					float dx = event.getX();
					float dy = event.getY();
					int keyCode = 0;
					if (Math.abs(dy) < Math.abs(dx)) {
						if (dx < 0.0f) {
							keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
						} else if (dx > 0.0f) {
							keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
						}
					}
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_LEFT:
						sheetController.turnToNextPage();
						break;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						sheetController.turnToPreviousPage();
						break;
					default:
						return true;
					}
					lastSwipeTime = event.getEventTime();
				}
			}
			return true;
		}
	};

	private View.OnTouchListener viewTouchListener = new View.OnTouchListener() {
		public final boolean onTouch(View v, MotionEvent event) {
			// While the menu is shown, every event is consumed and each ACTION_UP closes it. While
			// the search view is shown, ACTION_UP calls setScrollLocked(false) instead.
			if (panelController.isMenuShown()) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					panelController.closeMenuView();
				}
				return true;
			}
			if (panelController.isSearchShown()) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					panelController.setScrollLocked(false);
				}
				return true;
			}
			// Re-arms single-tap handling for each new gesture.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				singleTapEnabled = true;
			}
			gestureDetector.onTouchEvent(event);
			// Returning false lets the WebView still scroll and follow links with the same event.
			return false;
		}
	};

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
		public final boolean onDown(MotionEvent e) {
			return false;
		}

		// Only flings lasting under 300 ms count. Here left calls turnToPreviousPage() and right
		// calls turnToNextPage(), the reverse of the key and trackball mapping.
		public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 != null && e2 != null) {
				// e2's down time is the start of the gesture, so only flings under 300 ms from
				// touch-down turn the page.
				if (e2.getEventTime() - e2.getDownTime() < 300) {
					int keyCode = SwipeDetector.detect(getContext(), e1, e2, velocityX, velocityY);
					switch (keyCode) {
					case KeyEvent.KEYCODE_DPAD_LEFT:
						sheetController.turnToPreviousPage();
						return true;
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						sheetController.turnToNextPage();
						return true;
					}
				}
			}
			return false;
		}

		public final void onLongPress(MotionEvent e) {
		}

		public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		public final void onShowPress(MotionEvent e) {
		}

		// Only records the tap; delivery is scheduled in onSingleTapConfirmed. Any already
		// scheduled delivery is cancelled and the older copy recycled first.
		public final boolean onSingleTapUp(MotionEvent e) {
			if (singleTapEnabled) {
				handler.removeCallbacks(tapRunnable);
				if (pendingTap != null) {
					pendingTap.recycle();
					pendingTap = null;
				}
				pendingTap = MotionEvent.obtain(e);
			}

			return false;
		}
	};

	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			// A finished page load cancels any tap delivery still waiting.
			handler.removeCallbacks(tapRunnable);
			final String VP_MEDIA_PLAY = "mor_play_video.png";
			File file = new File(basePath + VP_MEDIA_PLAY);
			// The play image is copied out of the raw resource once, in 1 MiB chunks. On an
			// IOException the partial file is deleted so a later load tries again.
			if (!file.exists()) {
				// getParentFile returns null when the path has no parent part; then nothing is
				// copied.
				File directory = file.getParentFile();
				if (directory != null) {
					directory.mkdirs();
					FileOutputStream out = null;
					InputStream input = getResources().openRawResource(R.raw.mor_play_video);
					try {
						out = new FileOutputStream(file);
						byte[] buf = new byte[1024 * 1024];
						int len;
						while ((len = input.read(buf)) != -1) {
							out.write(buf, 0, len);
						}
					} catch (FileNotFoundException e) {
					} catch (IOException e) {
						file.delete();
					} finally {
						if (input != null) {
							try {
								input.close();
							} catch (IOException e) {
							}
						}
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
							}
						}
					}
				} 
			}
			// Hooks body and link clicks and replaces each video with a play image that opens it through "to://media/"
			StringBuilder script = new StringBuilder();
			// A javascript: URL runs the script inside the page that just loaded.
			script.append("javascript: ");
			script.append("function onLoad() { ");

			script.append("var elements = document.getElementsByTagName('body'); for (var i = 0; i < elements.length; i++) { elements.item(i).addEventListener('click', onClickBody, false); } ");

			script.append("var elements = document.getElementsByTagName('video'); ");
			script.append("for (var i = 0; i < elements.length; i++) { ");
			script.append("var video = elements.item(i); ");
			script.append("var newImgNode = document.createElement('img'); ");
			// The replacement image points at the local path of the copied play image.
			script.append("newImgNode.src='").append(file.getPath()).append("'; ");
			script.append("newImgNode.style.display='table-cell'; ");
			script.append("newImgNode.style.margin='0 auto';");
			script.append("var newChildNode = document.createElement('div'); ");
			script.append("newChildNode.style.width=video.offsetWidth+'px'; ");
			script.append("newChildNode.style.height=video.offsetHeight+'px'; ");
			script.append("newChildNode.style.display='table-cell'; ");
			script.append("newChildNode.style.verticalAlign='middle';");
			script.append("var newNode = document.createElement('div'); ");
			script.append("newNode.style.width=video.offsetWidth+'px'; ");
			script.append("newNode.style.height=video.offsetHeight+'px'; ");
			script.append("newImgNode.style.display='table'; ");
			script.append("newNode.style.backgroundColor='#000000'; ");
			script.append("newImgNode.addEventListener('click', function() ");
			script.append("{ document.location.href='").append("to://media/").append("'+video.src; }, false); ");
			script.append("newImgNode.addEventListener('click', onClickA, false); ");
			script.append("newChildNode.appendChild(newImgNode); ");
			script.append("newNode.appendChild(newChildNode); ");
			script.append("video.parentNode.replaceChild(newNode, video); ");
			script.append("} ");

			script.append("var elements = document.getElementsByTagName('a'); for (var i = 0; i < elements.length; i++) { elements.item(i).addEventListener('click', onClickA, false); } ");
			script.append("} ");

			// Both handlers call methods on the object registered as "android" in loadPages.
			script.append("function onClickBody() { android.onClickBody(); } ");
			script.append("function onClickA() { android.onClickA(); } ");

			script.append("onLoad();");
			view.loadUrl(script.toString());

			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public final boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Any navigation cancels the pending tap, so a link tap does not also run the
			// single-tap action.
			handler.removeCallbacks(tapRunnable);
			if (pendingTap != null) {
				pendingTap.recycle();
				pendingTap = null;
			}
			// The URL is decoded before any prefix is matched.
			String link = Uri.decode(url);
			if (link.startsWith("to://name/")) {
				String arg = link.substring(10);
				sheetController.jumpToLinkLabel(arg);
				return true;
			} else if (link.startsWith("to://media/")) {
				if (anchorListener != null) {
					String src = String.format(AppConstants.LOCALE, "%s/%s", "Html", link.substring(11));
					AnchorInfo anchorInfo =  new AnchorInfo(src, 8, -1);
					anchorListener.onAnchorTouch(SheetWebLayout.this, anchorInfo, 0f, 0f);
				}
				return true;
			} else if (link.startsWith("to://audio/play/")) {
				if (audioPlayer != null) {
					audioPlayer.setPlaybackRate(1.0f);
					String src = String.format(AppConstants.LOCALE, "%s%s", basePath, link.substring(16));
					if (isInsideBasePath(src)) {
						audioPlayer.play(src, 0, false, -1);
					}
				}
				return true;
			} else if (link.startsWith("to://audio/pause")) {
				if (audioPlayer != null) {
					audioPlayer.pause();
				}
				return true;
			} else if (link.startsWith("to://audio/stop")) {
				if (audioPlayer != null) {
					audioPlayer.stop();
				}
				return true;
			}
			else if (link.startsWith("http://") || link.startsWith("https://")) {
				Intent action = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				// FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity context; a
				// missing handler is caught and the link is still consumed.
				action.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					getContext().startActivity(action);
				}
				catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			}
			else if (link.endsWith(".png") || link.endsWith(".jpg") || link.endsWith(".jpeg") || link.endsWith(".gif") || link.endsWith(".bmp")) {
				try {
					// Spaces become %20 and the URI is turned into ASCII; on a syntax error the
					// link is used unchanged.
					URI u = new URI(link.replace(" ", "%20")); 
					link = u.toASCIIString(); 
					
				} catch (URISyntaxException e) {
	                e.printStackTrace();
				} 			
				// The image is shown as a centered background of a generated page, and the current
				// URL is passed as the history URL.
				view.loadDataWithBaseURL("", String.format(AppConstants.LOCALE, "<html>" + //
				        "<head>" + //
				        "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />" + //
				        "<meta name=\"viewport\" content=\"initial-scale=1.0, minimum-scale=1.0, " + //
				        "maximum-scale=1.0, user-scalable=no\" />" + //
				        "</head>" + //
				        "<body style=\"margin: 0; padding: 0; background-size: contain; background: url('%s') center center no-repeat;\">" + //
				        "</body></html>", link), "text/html", null, view.getUrl());
				return true;
			}
			// Any other URL is left for the WebView to load itself.
			return false;
		}
	};

	private GestureDetector.OnDoubleTapListener internalDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
		public final boolean onDoubleTap(MotionEvent event) {
			return false;
		}

		public final boolean onDoubleTapEvent(MotionEvent event) {
			return false;
		}

		// Fires after the double-tap timeout, then delivery waits another 300 ms, and any
		// navigation or page load before then cancels it. sheetViewDoubleTapListener must be set
		// by then.
		public final boolean onSingleTapConfirmed(MotionEvent event) {
			if (singleTapEnabled) {
				if (pendingTap != null) {
					tapRunnable = new Runnable() {
						@Override
						public final void run() {
							if (pendingTap != null) {
								// The stored event has coordinates local to the WebView; moving it
								// to its raw values hands screen coordinates to the listener.
								pendingTap.setLocation(pendingTap.getRawX(), pendingTap.getRawY());
								sheetViewDoubleTapListener.onSingleTapConfirmed(pendingTap);
							}
						}
					};
					handler.postDelayed(tapRunnable, 300L);
				}
				// Cleared even when no tap was stored, so later confirmations in this gesture are
				// ignored.
				singleTapEnabled = false;
			}
			return false;
		}
	};

	/**
	 * Canonical paths resolve ".." and links before comparing. The separator in the prefix keeps
	 * "/book2/a" from passing for base "/book". A null or empty basePath uses ".", and an
	 * IOException yields false.
	 */
	private boolean isInsideBasePath(String path) {
		try {
			String base = new File(basePath == null || basePath.length() == 0 ? "." : basePath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	public final void setSheetViewDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
		sheetViewDoubleTapListener = listener;
	}
}
