package com.veldevel.ocp.service.common;

import java.time.OffsetDateTime;

import org.springframework.stereotype.Service;

/**
 * The current time of the platform, one place for every job that stamps or compares times.
 */
@Service
public class SystemTimeService {

    public OffsetDateTime nowOffsetDateTime() {
        return OffsetDateTime.now();
    }
}
