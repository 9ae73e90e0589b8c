/*
 * A static check that every listed host belongs to one VPC. The class is not a bean, so it fetches
 * HostManager from the Spring context.
 */
package com.veldevel.ocp.compute.vpc.util;

import com.veldevel.ocp.compute.host.HostManager;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.util.BeanUtils;
import com.veldevel.ocp.core.util.ExceptionUtils;

import java.util.List;
import java.util.Objects;

public class VpcHostUtils {

    public static void validateHostsAllInVpc(Long vpcId, List<Long> hostIds) {
        // The bean is looked up once per call and used for every host.
        HostManager hostManager = BeanUtils.getBean(HostManager.class);
        for (Long hostId : hostIds) {
            HostEntity host = hostManager.nullSafeGet(hostId);
            // Objects.equals makes a host with a null vpcId fail unless vpcId is null too. The
            // first mismatch throws and names the host by its inner IP.
            ExceptionUtils.require(Objects.equals(vpcId, host.getVpcId()), ErrorCodes.COMPUTE_HOST_NOT_IN_VPC,
                    host.getInnerIpAddress(), vpcId);
        }
    }
}
