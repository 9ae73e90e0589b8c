package com.veldevel.ocp.backup.model;

import com.veldevel.ocp.backup.enums.ObRecoverableSectionItemType;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A stretch of time a tenant can be restored to any point of (RECOVERABLE), or not.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObRecoverableSectionItem {

    private ObRecoverableSectionItemType obRecoverableSectionItemType;
    private RealRecoverableTimeInterval realRecoverableTimeInterval;
}
