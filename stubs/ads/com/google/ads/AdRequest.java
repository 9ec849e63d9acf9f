// Stand-in for the ad library's ad request, handed to AdView.loadAd; it carries nothing.
package com.google.ads;

public class AdRequest {
}
