// Stand-in for Moat's analytics SDK (not served): the start options com.bravotra sets.
package com.moat.analytics.mobile.mat;

public class MoatOptions {
    public boolean disableAdIdCollection;
    public boolean disableLocationServices;
}
