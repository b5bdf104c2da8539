/*
 * Contract for choosing campaigns from one placement; setConfig supplies the config that the three
 * lookups read.
 */
package com.lorrafen.crosspromo.schedule;

import com.lorrafen.crosspromo.model.Campaign;
import com.lorrafen.crosspromo.model.PlacementConfig;

public interface CampaignStrategy {

    void setConfig(PlacementConfig config);

    Campaign getNextCampaign();

    Campaign getCampaignForSession(int session);

    Campaign getPreviewCampaign();
}
