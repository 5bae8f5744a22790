package wan.util.voicetrans;

import android.app.Activity;

// Stand-in for the ad banner: ads are not served here, so it shows nothing and holds nothing.
public class WanAds {

	public WanAds(Activity activity) {
	}

	// Releases the banner.
	public void release() {
	}
}
