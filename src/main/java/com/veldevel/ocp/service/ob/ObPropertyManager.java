package com.veldevel.ocp.service.ob;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import lombok.Getter;

/**
 * Settings of the ob operations area.
 */
@Getter
@Component
public class ObPropertyManager {

    /** The most points a resource trend chart shows; longer ranges use coarser steps. */
    @Value("${ocp.ob.resource-trend.max-point:120}")
    private int resourceTrendMaxPoint;
}
