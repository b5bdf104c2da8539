package com.belveren.drum.pad.machine.beat.storage.dto;

import java.util.List;

/**
 * Filter of a library category: presets carrying any of these tags belong to it.
 */
public class CategoryFilterDTO {
    List<String> tags;
}
