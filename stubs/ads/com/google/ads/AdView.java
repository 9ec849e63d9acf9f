// Stand-in for the ad banner view of the ad library the app was built with: the layouts hold it
// and the screens call loadAd. It is an empty LinearLayout, loads nothing and shows nothing.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest request) {
	}
}
