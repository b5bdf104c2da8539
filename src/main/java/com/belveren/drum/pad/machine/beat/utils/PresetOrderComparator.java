/*
 * Orders PresetInfoDTO objects by orderBy from highest to lowest and places nulls last; arguments
 * of any other type fail the cast.
 */
package com.belveren.drum.pad.machine.beat.utils;

import com.belveren.drum.pad.machine.beat.storage.dto.PresetInfoDTO;

import java.util.Comparator;

public class PresetOrderComparator implements Comparator
{
    @Override
    public int compare(Object o1, Object o2)
    {
        return compareByOrder((PresetInfoDTO) o1, (PresetInfoDTO) o2);
    }

    public int compareByOrder(PresetInfoDTO presetInfo1, PresetInfoDTO presetInfo2)
    {
        if (presetInfo1 == null)
        {
            return presetInfo2 == null ? 0 : 1;
        }

        // Negating the comparison reverses it: orderBy 5 against 2 gives -1, so 5 sorts first.
        return presetInfo2 == null ? -1 : -1 * Integer.compare(presetInfo1.getOrderBy(), presetInfo2.getOrderBy());
    }
}
