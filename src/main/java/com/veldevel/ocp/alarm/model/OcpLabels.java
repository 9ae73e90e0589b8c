package com.veldevel.ocp.alarm.model;

import java.util.HashMap;

/**
 * The labels of an alarm: what it is about (ob_cluster_name, ob_cluster_id, tenant_name, ...).
 */
public class OcpLabels extends HashMap<String, String> {
}
