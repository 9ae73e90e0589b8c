package com.veldevel.ocp.obops.arbitration.param;

/** Body of a stop request; it carries nothing yet. */
public class StopArbitrationRequest {
}
