/*
 * Resolves VPCs by name or by id and enforces the VPC-mode setting. When
 * ocp.compute.vpc-mode-enabled is true, checkLegalVpcMode accepts any VPC. When it is false, only
 * the VPC whose name equals ocp.compute.default-vpc-name passes.
 */
package com.veldevel.ocp.compute.vpc;

import com.veldevel.ocp.compute.vpc.model.Vpc;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.VpcEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.repository.VpcRepository;
import com.veldevel.ocp.core.util.ExceptionUtils;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class VpcService {

    @Autowired
    private VpcRepository vpcRepository;

    /** With VPC mode off, the platform reaches only hosts of the default VPC. */
    @Value("${ocp.compute.vpc-mode-enabled:false}")
    private boolean vpcModeEnabled;
    /**
     * Defaults to "default" and is compared by exact, case-sensitive name.
     */
    @Value("${ocp.compute.default-vpc-name:default}")
    private String defaultVpcName;

    public Vpc nullSafeGetVpcByName(String name) {
        return toModel(vpcRepository.findByName(name)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_VPC_NOT_FOUND, name)));
    }

    /**
     * Private, used only by checkLegalVpcMode.
     */
    private Vpc nullSafeGetVpc(Long id) {
        return toModel(vpcRepository.findById(id)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMPUTE_VPC_NOT_FOUND, id)));
    }

    public void checkLegalVpcMode(Long vpcId) {
        // An unknown id fails with not-found before the mode is checked.
        Vpc vpc = nullSafeGetVpc(vpcId);
        // For example, with mode off and the default name "default", a VPC named "vpc-a" fails
        // with COMPUTE_VPC_MODE_ILLEGAL and "vpc-a" as the argument. StringUtils.equals is
        // null-safe, so a VPC with a null name fails here while the default name is set.
        ExceptionUtils.require(vpcModeEnabled || StringUtils.equals(defaultVpcName, vpc.getName()),
                ErrorCodes.COMPUTE_VPC_MODE_ILLEGAL, vpc.getName());
    }

    private Vpc toModel(VpcEntity entity) {
        return Vpc.builder().id(entity.getId()).name(entity.getName()).description(entity.getDescription()).build();
    }
}
