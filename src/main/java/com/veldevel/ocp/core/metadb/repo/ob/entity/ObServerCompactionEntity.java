/*
 * Records one compaction run of a single observer in ob_server_compaction: the cluster, the zone
 * and the server address, the compaction version, and its start, end and duration.
 */
package com.veldevel.ocp.core.metadb.repo.ob.entity;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "ob_server_compaction")
public class ObServerCompactionEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long clusterId;

    private String zoneName;

    private String svrIp;

    private Integer svrPort;

    private Long version;

    private OffsetDateTime startTime;

    private OffsetDateTime endTime;

    private Long durationSeconds;

    /**
     * Groups the rows of one server: "zone:ip:port".
     */
    public String serverIdentifyKey() {
        // Joins the three fields with colons: zone z1, ip h1 and port 1000 give z1:h1:1000. A null
        // part shows up as the text null.
        return zoneName + ":" + svrIp + ":" + svrPort;
    }
}
