/*
 * Banner loader contract implemented by the network banner source, adding no members.
 */
package com.belveren.drum.pad.machine.beat.network;

import com.belveren.drum.pad.machine.beat.loader.BannerLoader;

public interface BannerSource extends BannerLoader {
}
