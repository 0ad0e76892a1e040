// Stand-in for the ad network's SDK (stubs/): there is no ad network to ask, so no ad is ever filled.
package com.facebook.ads;

public interface Ad {
}
