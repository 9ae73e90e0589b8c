/*
 * A JPA entity for table monitor_metric_sample, with labels stored as JSON text and an index on
 * name and collect time for range queries by metric.
 */
package com.veldevel.ocp.core.metadb.repo.monitor;

import com.veldevel.ocp.core.metadb.repo.converter.JsonConverters;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One point of a metric series: the metric name and labels, a value and its time.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "monitor_metric_sample", indexes = @Index(name = "idx_metric_sample_name_time",
        columnList = "name,collect_time"))
public class MetricSampleEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String name;

    /**
     * Written through JsonConverters.StringMap; a null map stays a null column.
     */
    @Convert(converter = JsonConverters.StringMap.class)
    @Column(columnDefinition = "TEXT")
    private Map<String, String> labels;

    /**
     * A boxed Double, so a sample may have no value.
     */
    @Column(name = "metric_value")
    private Double value;

    /** Epoch seconds. */
    @Column(name = "collect_time")
    private Long timestamp;
}
