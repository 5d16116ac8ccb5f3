// Stand-in for the AdMob Android SDK (com.google.ads): an empty banner view of the ad's size that
// "receives" an ad on every load.
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View implements Ad {
	private final int w, h;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		float d = activity.getResources().getDisplayMetrics().density;
		w = Math.round(size.width * d);
		h = Math.round(size.height * d);
	}

	public void setAdListener(AdListener l) { listener = l; }

	// Answers on the main looper, unless destroyed by then.
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
			if (listener != null) { listener.onReceiveAd(AdView.this); }
		}});
	}

	public void destroy() { listener = null; }

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
	}
}
