package com.veldevel.ocp.core.task.common;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task's context with how many branches of a split step may run at once (0: the engine default).
 */
@Data
@NoArgsConstructor
public class Argument {

    private Context context;
    private int concurrency;

    public Argument(Context context) {
        this.context = context;
    }
}
