/*
 * Wraps a time-ordered list of recoverable and unrecoverable sections; a built instance starts
 * with an empty list rather than null.
 */
package com.veldevel.ocp.backup.model;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LatestSevenDaysAggregation {

    /** In time order. */
    @Builder.Default
    private List<ObRecoverableSectionItem> obRecoverableSectionItems = new ArrayList<>();
}
