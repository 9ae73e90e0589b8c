/*
 * Records the outcome of one materialized view refresh as a Lombok data class: its timing and
 * elapsed seconds, whether it timed out, and a result code with any error message.
 */
package com.veldevel.ocp.obsdk.operator.mview.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One refresh of a materialized view.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObMViewRefreshRecord {

    private Long refreshId;

    private String owner;

    private String mviewName;

    private String refreshMethod;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Long elapsedSeconds;

    private Boolean timeout;

    private Long resultCode;

    private String errorMessage;
}
