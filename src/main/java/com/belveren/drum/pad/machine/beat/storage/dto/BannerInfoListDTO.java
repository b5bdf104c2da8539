/*
 * Wraps the list of feed banners and prints it as a bracketed list of each banner's JSON form.
 */
package com.belveren.drum.pad.machine.beat.storage.dto;

import java.util.Arrays;
import java.util.List;

public class BannerInfoListDTO {
    private List<BannerInfoDTO> feedBanners;

    public List<BannerInfoDTO> getFeedBanners() {
        return feedBanners;
    }

    public void setFeedBanners(List<BannerInfoDTO> feedBanners) {
        this.feedBanners = feedBanners;
    }

    @Override
    public String toString() {
        // An unset list prints as "[]", the same as an empty one, so toString does not fail before
        // the list is set.
        if (feedBanners==null){
            return "[]";
        }
        return Arrays.toString(feedBanners.toArray());
    }
}
