/*
 * Start and end instants, with their offsets, of the section of time that an
 * ObRecoverableSectionItem describes.
 */
package com.veldevel.ocp.backup.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RealRecoverableTimeInterval {

    private OffsetDateTime startTime;
    private OffsetDateTime endTime;
}
