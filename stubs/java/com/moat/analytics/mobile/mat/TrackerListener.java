// Stand-in for Moat's analytics SDK (not served): the tracker listener type; com.bravotra
// overrides nothing in it.
package com.moat.analytics.mobile.mat;

public interface TrackerListener {
}
