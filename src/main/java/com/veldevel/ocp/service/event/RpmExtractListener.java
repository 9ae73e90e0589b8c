package com.veldevel.ocp.service.event;

import com.veldevel.ocp.core.util.rpm.RpmContentUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Value;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * When a software package (rpm) has been uploaded, extracts the files the active handlers ask for
 * into a temporary directory and hands them over, handler by handler in @Order. A file missing from
 * the package is still handed over, as a File that does not exist.
 */
@Slf4j
@Component
public class RpmExtractListener {

    @Autowired(required = false)
    private List<RpmContentHandler> handlers = Collections.emptyList();

    @EventListener
    public void onRpmUploaded(RpmUploadedEvent event) {
        extract(event.getRpmName(), event.getRpmFile());
    }

    public void extract(String rpmName, File rpmFile) {
        List<RpmContentHandler> active = handlers.stream().filter(h -> h.isActive(rpmName)).toList();
        if (active.isEmpty()) {
            return;
        }
        File workDir;
        try {
            workDir = Files.createTempDirectory("rpm-extract-").toFile();
        } catch (IOException e) {
            log.warn("failed to create a work directory for rpm {}", rpmName, e);
            return;
        }
        Map<String, File> extracted = new HashMap<>();
        try {
            for (RpmContentHandler handler : active) {
                Map<String, File> files = new HashMap<>();
                for (String path : handler.getExtractFiles(rpmName)) {
                    files.put(path, extracted.computeIfAbsent(path, p -> extractFile(rpmName, rpmFile, p, workDir)));
                }
                try {
                    handler.handleExtractedFiles(rpmName, files);
                } catch (Exception e) {
                    log.warn("handler {} failed on rpm {}", handler.getClass().getSimpleName(), rpmName, e);
                }
            }
        } finally {
            FileUtils.deleteQuietly(workDir);
        }
    }

    private static File extractFile(String rpmName, File rpmFile, String path, File workDir) {
        try {
            return new File(RpmContentUtils.extractFile(rpmFile.getPath(), path, workDir.getPath()));
        } catch (Exception e) {
            log.info("file {} not extracted from rpm {}: {}", path, rpmName, e.getMessage());
            return new File(workDir, path);
        }
    }

    /**
     * Published by the software package upload once the rpm file is stored.
     */
    @Value
    public static class RpmUploadedEvent {
        String rpmName;
        File rpmFile;
    }

    public interface RpmContentHandler {

        boolean isActive(String rpmName);

        /** Paths inside the rpm, e.g. "./home/admin/<install dir>/etc/x.json". */
        List<String> getExtractFiles(String rpmName);

        /** The extracted files keyed by their path inside the rpm. */
        void handleExtractedFiles(String rpmName, Map<String, File> extractedFileMap) throws IOException;
    }

    public abstract static class SingleFileRpmContentHandler implements RpmContentHandler {

        protected abstract String getExtractFile();

        protected abstract void handleExtractedFile(String rpmName, File file) throws IOException;

        @Override
        public List<String> getExtractFiles(String rpmName) {
            return Collections.singletonList(getExtractFile());
        }

        @Override
        public void handleExtractedFiles(String rpmName, Map<String, File> extractedFileMap) throws IOException {
            handleExtractedFile(rpmName, extractedFileMap.get(getExtractFile()));
        }
    }
}
