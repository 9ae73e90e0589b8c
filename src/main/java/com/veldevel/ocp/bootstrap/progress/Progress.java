package com.veldevel.ocp.bootstrap.progress;

import com.veldevel.ocp.bootstrap.core.Action;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The install or upgrade this start performs; present as a bean only on such a start.
 */
@Data
@AllArgsConstructor
public class Progress {

    private Action action;
    /** null on an install */
    private String oldVersion;
    private String newVersion;
}
