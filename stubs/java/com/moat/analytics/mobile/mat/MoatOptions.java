/*
 * Stand-in for Moat analytics (com.moat.analytics.mobile.mat.MoatOptions of the Moat mobile app
 * SDK), which no registry here serves.
 */
package com.moat.analytics.mobile.mat;

public class MoatOptions {
    public boolean disableAdIdCollection;
    public boolean disableLocationServices;
}
