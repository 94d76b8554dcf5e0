// Stand-in for the ad service's request, which is not served on Maven Central: it carries
// nothing, and AdView's stand-in ignores it.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
