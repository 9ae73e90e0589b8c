package com.veldevel.ocp.obsdk.accessor;

import java.util.List;

/**
 * The tenant's resource manager: consumer groups and plans.
 */
public interface ResourceAccessor {

    List<String> listConsumerGroupNames();

    List<String> listPlanNames();

    void createConsumerGroup(String name, String comment);

    /** Sessions of the user run in the consumer group. */
    void setConsumerGroupMapping(String username, String consumerGroup);

    void createPlan(String name, String comment);

    /** CPU share (priority weight) and CPU limit of the group in the plan, in percent; null keeps the default. */
    void createPlanDirective(String plan, String consumerGroup, Integer cpuShare, Integer cpuLimit);
}
