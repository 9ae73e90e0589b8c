package com.veldevel.ocp.bootstrap.progress;

import com.veldevel.ocp.bootstrap.core.Action;
import com.veldevel.ocp.common.version.Version;
import com.veldevel.ocp.core.metadb.repo.bootstrap.BootstrapVersionEntity;
import com.veldevel.ocp.core.metadb.repo.bootstrap.BootstrapVersionRepository;

import java.time.OffsetDateTime;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Compares this build's version with the last one that started on the metadb and records it: the
 * first start is an install, a start of a newer version an upgrade; other starts have no Progress.
 */
@Slf4j
@Configuration
public class ProgressConfiguration {

    @Bean
    public Progress progress(BootstrapVersionRepository repository, @Value("${ocp.version}") String version) {
        String last = repository.findFirstByOrderByIdDesc().map(BootstrapVersionEntity::getVersion).orElse(null);
        if (last != null && new Version(last).compareTo(new Version(version)) >= 0) {
            return null;
        }
        BootstrapVersionEntity entity = new BootstrapVersionEntity();
        entity.setVersion(version);
        entity.setStartTime(OffsetDateTime.now());
        repository.save(entity);
        Progress progress = new Progress(last == null ? Action.INSTALL : Action.UPGRADE, last, version);
        log.info("bootstrap: {}", progress);
        return progress;
    }
}
