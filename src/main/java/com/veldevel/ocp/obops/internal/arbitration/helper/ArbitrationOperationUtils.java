/*
 * Converts arbitration service records between their stored entity form and their API model form,
 * and pulls startup parameters out of an observer start command. The two mapToEntity overloads
 * build an entity either from a create request, which starts as CREATING, or from a take-over
 * pre-check result, which starts as RUNNING with the detected values. mapToModel turns an entity
 * back into an info model, including its group and related clusters. mapToGroupModel reuses
 * mapToModel for every member service. checkArbitrationStatusIn guards operations that need a
 * service in particular statuses.
 */
package com.veldevel.ocp.obops.internal.arbitration.helper;

import com.veldevel.ocp.common.util.StringUtils;
import com.veldevel.ocp.core.constant.ob.arbitration.ArbitrationServiceStatus;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceEntity;
import com.veldevel.ocp.core.metadb.repo.arbitration.ArbitrationServiceGroupEntity;
import com.veldevel.ocp.core.metadb.repo.compute.host.entity.HostEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObClusterEntity;
import com.veldevel.ocp.core.util.ExceptionUtils;
import com.veldevel.ocp.core.util.rpm.RpmParser;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceGroup;
import com.veldevel.ocp.obops.arbitration.model.ArbitrationServiceInfo;
import com.veldevel.ocp.obops.arbitration.model.AutoReplaceStrategy;
import com.veldevel.ocp.obops.arbitration.model.RelatedCluster;
import com.veldevel.ocp.obops.arbitration.param.CreateArbitrationServiceParam;
import com.veldevel.ocp.obops.arbitration.param.TakeOverArbitrationPreCheckResult;
import com.veldevel.ocp.obops.cluster.param.ObStartupParameters;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class ArbitrationOperationUtils {

    // captures the argument of "-o" in an observer start command
    private static final Pattern PARAMETERS_PATTERN = Pattern.compile(".*?observer\\s+.*?-o\\s+(.*?)($|\\s+.*)");

    /**
     * The version is the full OB version parsed from the package name in the request. The server
     * IP is taken from the host's inner address, not from the request. The request's startup
     * parameters must be present because they are flattened with toMap for storage.
     */
    public static ArbitrationServiceEntity mapToEntity(CreateArbitrationServiceParam param, HostEntity host) {
        ArbitrationServiceEntity entity = new ArbitrationServiceEntity();
        entity.setHost(host);
        entity.setVersion(RpmParser.getObVersion(param.getRpmName()).getFullVersion());
        entity.setStatus(ArbitrationServiceStatus.CREATING);

        entity.setSvrPort(param.getSvrPort());
        entity.setMonitorPort(param.getMonitorPort());

        entity.setSvrIp(host.getInnerIpAddress());
        entity.setInstallPath(param.getInstallPath());
        entity.setRunPath(param.getRunPath());
        entity.setRunUser(param.getRunUser());
        entity.setDescription(param.getDescription());
        entity.setStartupParameters(param.getStartupParameters().toMap());
        return entity;
    }

    /**
     * Every field except the description comes from what the pre-check detected on the machine,
     * including IP, ports, paths, version and startup parameters. The status starts as RUNNING
     * because the service already exists.
     */
    public static ArbitrationServiceEntity mapToEntity(TakeOverArbitrationPreCheckResult result,
        HostEntity host,
        String description) {
        ArbitrationServiceEntity entity = new ArbitrationServiceEntity();

        entity.setHost(host);
        entity.setVersion(result.getVersion());
        entity.setStatus(ArbitrationServiceStatus.RUNNING);

        entity.setSvrIp(result.getIpAddress());
        entity.setSvrPort(result.getSvrPort());

        entity.setMonitorPort(result.getMonitorPort());

        entity.setInstallPath(result.getInstallPath());
        entity.setRunPath(result.getRunPath());
        entity.setRunUser(result.getRunUser());
        entity.setStartupParameters(result.getStartupParameters().toMap());

        entity.setDescription(description);
        return entity;
    }

    /**
     * The entity's host must be set, since both the architecture and the host id are read from it.
     * Startup parameters are rebuilt from the stored map with fromMap, the reverse of the toMap
     * call in mapToEntity.
     */
    public static ArbitrationServiceInfo mapToModel(ArbitrationServiceEntity entity) {
        ArbitrationServiceInfo arbitrationService = new ArbitrationServiceInfo();

        arbitrationService.setId(entity.getId());
        arbitrationService.setStatus(entity.getStatus());
        arbitrationService.setVersion(entity.getVersion());

        arbitrationService.setSvrIp(entity.getSvrIp());
        arbitrationService.setSvrPort(entity.getSvrPort());

        arbitrationService.setMonitorPort(entity.getMonitorPort());

        arbitrationService.setArchitecture(entity.getHost().getArchitecture());
        arbitrationService.setCreateTime(entity.getCreateTime());
        arbitrationService.setUpdateTime(entity.getUpdateTime());
        arbitrationService.setDescription(entity.getDescription());
        arbitrationService.setHostId(entity.getHost().getId());

        arbitrationService.setInstallPath(entity.getInstallPath());
        arbitrationService.setRunPath(entity.getRunPath());
        arbitrationService.setRunUser(entity.getRunUser());
        arbitrationService.setPriority(entity.getPriority());
        arbitrationService.setStartupParameters(ObStartupParameters.fromMap(entity.getStartupParameters()));

        ArbitrationServiceGroupEntity groupEntity = entity.getArbitrationServiceGroup();
        // A service with no group leaves the group id and group name unset on the model.
        if (groupEntity != null) {
            arbitrationService.setGroupId(groupEntity.getId());
            arbitrationService.setGroupName(groupEntity.getName());
        }

        // Each linked cluster becomes a RelatedCluster that holds only its id, name, OB cluster id
        // and status. Clusters are appended to the list the model exposes, in the entity's
        // iteration order.
        if (CollectionUtils.isNotEmpty(entity.getClusters())) {
            for (ObClusterEntity clusterEntity : entity.getClusters()) {
                RelatedCluster cluster = new RelatedCluster();
                cluster.setId(clusterEntity.getId());
                cluster.setName(clusterEntity.getName());
                cluster.setObClusterId(clusterEntity.getObClusterId());
                cluster.setStatus(clusterEntity.getStatus());
                arbitrationService.getClusters().add(cluster);
            }
        }

        return arbitrationService;
    }

    /**
     * Returns empty parameters when the command is empty or contains no "-o" argument after
     * "observer". Otherwise only the captured argument text is passed to fromContextString.
     */
    public static ObStartupParameters getStartupParameters(String startCommand) {
        if (StringUtils.isEmpty(startCommand)) {
            return ObStartupParameters.empty();
        }
        Matcher matcher = PARAMETERS_PATTERN.matcher(startCommand);
        // find() is used rather than matches(), so the pattern only has to occur somewhere in the
        // command, not span all of it.
        if (!matcher.find()) {
            return ObStartupParameters.empty();
        }
        String parameters = matcher.group(1);
        return ObStartupParameters.fromContextString(parameters);
    }

    /**
     * Fails the requirement with ARBITRATION_INVALID_SERVICE_STATUS, reporting the service name
     * and current status, when the status is not in the list. An empty list rejects every status.
     */
    public static void checkArbitrationStatusIn(ArbitrationServiceEntity entity,
        List<ArbitrationServiceStatus> statusList) {
        ExceptionUtils.require(statusList.contains(entity.getStatus()), ErrorCodes.ARBITRATION_INVALID_SERVICE_STATUS,
            new Object[]{entity.getServiceName(), entity.getStatus()});
    }

    /**
     * A null group gives null. Otherwise each member service is mapped and the list is sorted
     * ascending by priority, so priorities 2, 0, 1 come out in the order 0, 1, 2. The stored
     * auto-replace strategy is converted with fromDto.
     */
    public static ArbitrationServiceGroup mapToGroupModel(ArbitrationServiceGroupEntity entity,
        List<ArbitrationServiceEntity> arbitrationServiceEntities) {
        if (entity == null) {
            return null;
        }
        List<ArbitrationServiceInfo> arbitrationServiceInfos = arbitrationServiceEntities.stream()
            .map(ArbitrationOperationUtils::mapToModel)
            .sorted(Comparator.comparingInt(ArbitrationServiceInfo::getPriority))
            .collect(Collectors.toList());

        return ArbitrationServiceGroup.builder()
            .id(entity.getId())
            .name(entity.getName())
            .autoReplace(entity.getAutoReplaceEnabled())
            .autoReplaceStrategy(AutoReplaceStrategy.fromDto(entity.getAutoReplaceStrategy()))
            .arbitrationServices(arbitrationServiceInfos)
            .description(entity.getDescription())
            .updateTime(entity.getUpdateTime())
            .build();
    }
}
