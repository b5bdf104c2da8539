/*
 * Stand-in for Moat analytics (com.moat.analytics.mobile.mat.TrackerListener of the Moat mobile
 * app SDK), which no registry here serves. The project's listeners handle no callback.
 */
package com.moat.analytics.mobile.mat;

public interface TrackerListener {
}
