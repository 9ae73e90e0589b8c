/*
 * Carries one materialized view's definition and refresh state as a Lombok data class with
 * builder, no-args and all-args constructors, holding no logic of its own.
 */
package com.veldevel.ocp.obsdk.operator.mview.model;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A materialized view.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObMView {

    private String owner;

    private String mviewName;

    private String refreshMode;

    private String refreshMethod;

    private String startWith;

    /** refresh interval expression */
    private String next;

    private OffsetDateTime lastRefreshDate;

    private String lastRefreshType;

    private String compileState;
}
