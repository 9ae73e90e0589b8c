package com.veldevel.ocp.service.certificate;

import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupEntity;
import com.veldevel.ocp.core.metadb.repo.certificate.CertificateGroupRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Reads the certificate groups (SSL files of clusters) kept in the metadb.
 */
@Service
public class CertificateDaoManager {

    @Autowired
    private CertificateGroupRepository certificateGroupRepository;

    /** The group with its files; NotFoundException when there is none of that id. */
    public CertificateGroupEntity nullSafeGet(Long certificateGroupId) {
        return certificateGroupRepository.findById(certificateGroupId).orElseThrow(
                () -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "certificate group", certificateGroupId));
    }
}
