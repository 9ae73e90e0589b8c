/*
 * Sends a certificate group's CA certificate, server certificate and server private key to the
 * agent on one OB server's host. run looks up the server and the group from the context and
 * indexes the group's files by file type. It then decrypts the three files it needs with a key
 * that is itself decoded from a configured property. Finally it builds an upload request with the
 * server's run path, cluster name and run user, and sends it through an agent executor for that
 * host. rollback does nothing, so uploaded files stay on the host.
 */
package com.veldevel.ocp.obops.internal.cluster.task;

import com.veldevel.ocp.common.encrypt.Encryptors;
import com.veldevel.ocp.core.constant.certificate.FileType;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateFileEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.ob.entity.ObServerEntity;
import com.veldevel.ocp.core.task.common.Context;
import com.veldevel.ocp.core.task.common.ContextKey;
import com.veldevel.ocp.core.task.runtime.Subtask;
import com.veldevel.ocp.core.util.ContextUtils;
import com.veldevel.ocp.core.util.CryptoUtils;
import com.veldevel.ocp.executor.executor.AgentExecutor;
import com.veldevel.ocp.executor.model.ob.CertificateFiles;
import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.request.UploadObSSLCertificateRequest;
import com.veldevel.ocp.obops.cluster.ClusterDaoManager;
import com.veldevel.ocp.service.task.util.Beans;

import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class UploadSSLFileToObServerTask implements Subtask {

    @Override
    public String getName() {
        return "Upload SSL files to ob server";
    }
    
    @Override
    public int getDefaultTimeout() {
        return 600;
    }

    @Override
    public Context run(Context ctx) {
        // The id is parsed with parseLong below, so the value found must be a single numeric
        // server id.
        String serverIdStr = ContextUtils.get(ctx, ContextKey.SERVER_ID, ContextKey.SERVER_IDS);
        Long certificateGroupId = ContextUtils.getContextLongValue(ctx, ContextKey.CERTIFICATE_GROUP_ID);

        CertificateGroupEntity certificateGroup = Beans.certificateDaoManager().nullSafeGet(certificateGroupId);
        Long serverId = Long.parseLong(serverIdStr);
        ClusterDaoManager clusterDaoManager = Beans.clusterDaoManager();
        ObServerEntity server = clusterDaoManager.nullSafeGetServer(serverId);
        log.info("Upload certificate group {}'s files to ob server:{}", certificateGroup.getName(), server.getAddress());

        // Collectors.toMap throws IllegalStateException when two files share a type, so the group
        // must hold at most one file of each type.
        Map<FileType, CertificateFileEntity> type2Files =
                certificateGroup.getCertificateFiles().stream()
                        .collect(Collectors.toMap(CertificateFileEntity::getFileType, f -> f));

        // Uses two layers: the configured property is decoded with caesarBase64 to get the key
        // that decrypts each file's content.
        String encryptSecretKey = Beans.propertyManager().getCertificateEncryptSecretKey();
        String secretKey = Encryptors.caesarBase64().decrypt(encryptSecretKey);
        // All three file types must be present. A missing type makes get return null, and the
        // getContent call then throws NullPointerException.
        String caCert = CryptoUtils.decryptToString(type2Files.get(FileType.CA_CERTIFICATE).getContent(), secretKey);
        String serverCert = CryptoUtils.decryptToString(type2Files.get(FileType.SERVER_CERTIFICATE).getContent(),
                secretKey);
        String privateKey = CryptoUtils.decryptToString(type2Files.get(FileType.SERVER_PRIVATE_KEY).getContent(),
                secretKey);

        // The executor is created for the server's host id, not for the server id.
        AgentExecutor agentExecutor = Beans.remoteExecutorFactory().createAgentExecutor(server.getHostId());
        CertificateFiles files = CertificateFiles.builder()
                .caCertificate(caCert)
                .serverCertificate(serverCert)
                .serverPrivateKey(privateKey)
                .build();
        UploadObSSLCertificateRequest request = UploadObSSLCertificateRequest.builder()
                .obPath(ObPath.builder().runPath(server.getRunPath()).build())
                .obClusterName(server.getCluster().getName())
                .runUser(server.getRunUser())
                .certificateFiles(files)
                .build();
        // Any exception from the agent call leaves run, so the success log below is reached only
        // after the upload returns.
        agentExecutor.uploadObSSLCertificate(request);
        
        log.info("Success to Upload certificate files to ob server");
        return ctx;
    }

    @Override
    public Context rollback(Context ctx) {
        return ctx;
    }

    @Override
    public void cancel() {}

}
