package com.veldevel.ocp.obops.cluster.model;

import com.veldevel.ocp.core.constant.ob.cluster.ObLicenseOption;
import java.time.OffsetDateTime;
import java.util.List;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/** The license imported into a cluster, as shown with the cluster. */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ObLicenseInfo {

    private Long clusterId;
    private List<ObLicenseOption> options;
    private OffsetDateTime importTime;
}
