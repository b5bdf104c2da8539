/*
 * Names a category and decides which presets belong to it by matching the preset's tags against
 * the filter's tags; equality looks at the title and the filter tags, hashing at the title only.
 */
package com.belveren.drum.pad.machine.beat.storage.dto;

import android.text.TextUtils;

import com.belveren.drum.pad.machine.beat.utils.AppUtils;

public class CategoryInfoDTO {
    private String title;
    CategoryFilterDTO filter;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public CategoryFilterDTO getFilter() {
        return filter;
    }

    public void setFilter(CategoryFilterDTO filter) {
        this.filter = filter;
    }

    /**
     * Returns true at the first non-empty filter tag that exactly equals a preset tag, case
     * included: filter ["", "rock"] with tags ["pop", "rock"] gives true. Missing or empty input
     * on either side gives false.
     */
    public boolean contains(PresetInfoDTO preset) {
        if (preset == null || preset.getTags() == null || preset.getTags().size() == 0
                || filter == null || filter.tags == null) {
            return false;
        }

        for (String filterString : filter.tags) {
            if (TextUtils.isEmpty(filterString)) {
                continue;
            }

            for (String tag : preset.getTags()) {
                if (filterString.equals(tag)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CategoryInfoDTO that = (CategoryInfoDTO) o;

        if (!TextUtils.equals(title, that.title)) return false;
        if (filter == null && that.filter == null) return true;
        if (filter == null || that.filter == null) return false;

        //noinspection SimplifiableIfStatement
        if (!AppUtils.listsEqual(filter.tags, that.filter.tags)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Null and empty titles both hash to 0; equal categories share a title, so this agrees
        // with equals.
        return TextUtils.isEmpty(title) ? 0 : title.hashCode();
    }
}
