package ca.raldaro.plaympe.customcomponents;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView for a row inside a scrolling list. While it is touched, the parents may not take over
 * the gesture, so the page itself scrolls.
 */
public class TouchyWebView extends WebView {

	public TouchyWebView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// This is asked again on every event, because a parent clears the request at the
		// ACTION_DOWN of each new gesture.
		requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(event);
	}
}
