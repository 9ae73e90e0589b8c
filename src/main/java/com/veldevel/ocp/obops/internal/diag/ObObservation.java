/*
 * Creates status observations about OceanBase zones, servers and tenants. The static entry points
 * zone(), server() and tenant() return small builders, and each builder method creates one
 * Observation. Every observation reports a fixed type string, a content object that may be null,
 * and an analysis made of a reason key and an action key. Keys join one shared prefix with a
 * per-class KEY. Only the stop-time and job-in-progress observations carry data, which they expose
 * both as content and as reason arguments.
 */
package com.veldevel.ocp.obops.internal.diag;

import com.veldevel.ocp.core.operation.status.Observation;
import com.veldevel.ocp.obsdk.operator.tenant.model.TenantJobProgress;

import java.time.OffsetDateTime;

import lombok.Data;

public class ObObservation {

    private static final String KEY_PREFIX = "ocp.ops.status-analysis.observation.ob";

    /**
     * For example, KEY "server.inactive" gives
     * "ocp.ops.status-analysis.observation.ob.server.inactive.reason"; actionKey gives the same
     * text ending in ".action".
     */
    private static String reasonKey(String key) {
        return KEY_PREFIX + "." + key + ".reason";
    }

    private static String actionKey(String key) {
        return KEY_PREFIX + "." + key + ".action";
    }

    /**
     * Each call returns a new builder; builders have no fields.
     */
    public static ObZoneObservation zone() {
        return new ObZoneObservation();
    }

    public static ObServerObservation server() {
        return new ObServerObservation();
    }

    public static ObTenantObservation tenant() {
        return new ObTenantObservation();
    }

    public static class ObZoneObservation {

        public Observation inactive() {
            return new ObZoneInactive();
        }
    }

    public static class ObServerObservation {

        public Observation stopTime(OffsetDateTime stopTime) {
            return new ObServerStopTime(stopTime);
        }

        public Observation zoneServiceStopped() {
            return new ObServerZoneServiceStopped();
        }

        public Observation inactive() {
            return new ObServerInactive();
        }

        public Observation processNotExist() {
            return new ObServerProcessNotExist();
        }

        public Observation processCheckFailed() {
            return new ObServerProcessCheckFailed();
        }

        public Observation deleting() {
            return new ObServerDeleting();
        }
    }

    public static class ObTenantObservation {

        public Observation clusterStopped() {
            return new TenantClusterStopped();
        }

        public Observation jobInProgress(TenantJobProgress job) {
            return new TenantJobInProgress(job);
        }
    }

    /**
     * Carries no data: getContent is null and the analysis has keys but no arguments.
     */
    public static class ObZoneInactive implements Observation {

        private static final String KEY = "zone.inactive";

        @Override
        public String getType() {
            return "ZONE_INACTIVE";
        }

        @Override
        public Object getContent() {
            return null;
        }

        @Override
        public ObservationAnalysis analyze() {
            return ObservationAnalysis.builder()
                    .reasonKey(reasonKey(KEY))
                    .actionKey(actionKey(KEY))
                    .build();
        }
    }

    /**
     * The stop time is both wrapped as content and passed as the single reason argument; a null
     * value is not checked.
     */
    public static class ObServerStopTime implements Observation {

        private static final String KEY = "server.stop-time";

        private final OffsetDateTime stopTime;

        public ObServerStopTime(OffsetDateTime stopTime) {
            this.stopTime = stopTime;
        }

        @Override
        public String getType() {
            return "OBSERVER_STOP_TIME";
        }

        @Override
        public Object getContent() {
            return new ObServerStopTimeObservationContent(stopTime);
        }

        @Override
        public ObservationAnalysis analyze() {
            return ObservationAnalysis.builder()
                    .reasonKey(reasonKey(KEY))
                    .reasonArgs(new Object[] {stopTime})
                    .actionKey(actionKey(KEY))
                    .build();
        }

        @Data
        public static final class ObServerStopTimeObservationContent {

            private final OffsetDateTime stopTime;
        }
    }

    /**
     * Has the same keys-only shape as ObZoneInactive, under its own KEY.
     */
    public static class ObServerZoneServiceStopped implements Observation {

        private static final String KEY = "server.zone-service-stopped";

        @Override
        public String getType() {
            return "OBSERVER_ZONE_SERVICE_STOPPED";
        }

        @Override
        public Object getContent() {
            return null;
        }

        @Override
        public ObservationAnalysis analyze() {
            return ObservationAnalysis.builder()
                    .reasonKey(reasonKey(KEY))
                    .actionKey(actionKey(KEY))
                    .build();
        }
    }

    /**
     * Keys-only observation for an inactive server; getContent is null.
     */
    public static class ObServerInactive implements Observation {

        private static final String KEY = "server.inactive";

        @Override
        public String getType() {
            return "OBSERVER_INACTIVE";
        }

        @Override
        public Object getContent() {
            return null;
        }

        @Override
        public ObservationAnalysis analyze() {
            return ObservationAnalysis.builder()
                    .reasonKey(reasonKey(KEY))
                    .actionKey(actionKey(KEY))
                    .build();
        }
    }

    /**
     * Keys-only observation for a server process that does not exist.
     */
    public static class ObServerProcessNotExist implements Observation {

        private static final String KEY = "server.process-not-exist";

        @Override
        public String getType() {
            return "OBSERVER_PROCESS_NOT_EXIST";
        }

        @Override
        public Object getContent() {
            return null;
        }

        @Override
        public ObservationAnalysis analyze() {
            return ObservationAnalysis.builder()
                    .reasonKey(reasonKey(KEY))
                    .actionKey(actionKey(KEY))
                    .build();
        }
    }

    /**
     * Keys-only observation for a failed server process check.
     */
    public static class ObServerProcessCheckFailed implements Observation {

        private static final String KEY = "server.process-check-failed";

        @Override
        public String getType() {
            return "OBSERVER_PROCESS_CHECK_FAILED";
        }

        @Override
        public Object getContent() {
            return null;
        }

        @Override
        public ObservationAnalysis analyze() {
            return ObservationAnalysis.builder()
                    .reasonKey(reasonKey(KEY))
                    .actionKey(actionKey(KEY))
                    .build();
        }
    }

    /**
     * Keys-only observation for a server that is being deleted.
     */
    public static class ObServerDeleting implements Observation {

        private static final String KEY = "server.deleting";

        @Override
        public String getType() {
            return "OBSERVER_DELETING";
        }

        @Override
        public Object getContent() {
            return null;
        }

        @Override
        public ObservationAnalysis analyze() {
            return ObservationAnalysis.builder()
                    .reasonKey(reasonKey(KEY))
                    .actionKey(actionKey(KEY))
                    .build();
        }
    }

    /**
     * Keys-only observation for a stopped tenant cluster.
     */
    public static class TenantClusterStopped implements Observation {

        private static final String KEY = "tenant.cluster-stopped";

        @Override
        public String getType() {
            return "TENANT_CLUSTER_STOPPED";
        }

        @Override
        public Object getContent() {
            return null;
        }

        @Override
        public ObservationAnalysis analyze() {
            return ObservationAnalysis.builder()
                    .reasonKey(reasonKey(KEY))
                    .actionKey(actionKey(KEY))
                    .build();
        }
    }

    /**
     * The content holds the whole job, but the reason gets only its job type. analyze therefore
     * needs job to be non-null, since it calls getJobType on it.
     */
    public static class TenantJobInProgress implements Observation {

        private static final String KEY = "tenant.job-in-progress";

        private final TenantJobProgress job;

        public TenantJobInProgress(TenantJobProgress job) {
            this.job = job;
        }

        @Override
        public String getType() {
            return "TENANT_JOB_IN_PROGRESS";
        }

        @Override
        public Object getContent() {
            return new TenantJobInProgressObservationContent(job);
        }

        @Override
        public ObservationAnalysis analyze() {
            return ObservationAnalysis.builder()
                    .reasonKey(reasonKey(KEY))
                    .reasonArgs(new Object[] {job.getJobType()})
                    .actionKey(actionKey(KEY))
                    .build();
        }

        @Data
        public static final class TenantJobInProgressObservationContent {

            private final TenantJobProgress job;
        }
    }
}
