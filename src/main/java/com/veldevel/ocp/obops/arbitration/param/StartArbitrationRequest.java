package com.veldevel.ocp.obops.arbitration.param;

/** Body of a start request; it carries nothing yet. */
public class StartArbitrationRequest {
}
