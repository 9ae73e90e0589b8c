package com.veldevel.ocp.monitor;

import com.veldevel.ocp.core.metadb.repo.monitor.MetricSampleEntity;
import com.veldevel.ocp.core.metadb.repo.monitor.MetricSampleRepository;
import com.veldevel.ocp.monitor.model.metric.MetricLine;

import java.util.TreeMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Stores metric points the platform itself produces, for MetricService to query.
 */
@Service
public class OcpMetricPublishService {

    @Autowired
    private MetricSampleRepository metricSampleRepository;

    /** Stores a point whose timestamp is in epoch seconds. */
    public void publishSecond(MetricLine line) {
        MetricSampleEntity sample = new MetricSampleEntity();
        sample.setName(line.getMetric().getName());
        sample.setLabels(line.getMetric().getLabels() == null ? new TreeMap<>() : new TreeMap<>(line.getMetric().getLabels()));
        sample.setValue(line.getValue());
        sample.setTimestamp(line.getTimestamp());
        metricSampleRepository.save(sample);
    }
}
