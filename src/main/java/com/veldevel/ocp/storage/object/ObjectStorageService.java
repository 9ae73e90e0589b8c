/*
 * Stores files in the metadb as one meta row per bucket and name, with the content cut into
 * numbered 4 MiB blocks. Writing under an existing name reuses the meta row, deletes its old
 * blocks and writes new ones, then sets size and SHA-256 checksum, all in one transaction. Loading
 * writes the blocks in order to a file under the temp directory whose path includes the checksum.
 */
package com.veldevel.ocp.storage.object;

import com.veldevel.ocp.core.i18n.ErrorCodes;
import com.veldevel.ocp.core.exception.NotFoundException;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectBlockEntity;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectBlockRepository;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectMetaEntity;
import com.veldevel.ocp.core.metadb.repo.storage.ObjectMetaRepository;
import com.veldevel.ocp.storage.object.model.ObjectStorageMeta;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Files kept in the metadb by bucket and name, their content in blocks. Storing under a name that
 * exists replaces that object.
 */
@Slf4j
@Service("localObjectStorageService")
public class ObjectStorageService {

    /**
     * For example, a 10 MiB file is stored as blocks of 4, 4 and 2 MiB with seq 0, 1 and 2.
     */
    private static final int BLOCK_SIZE = 4 * 1024 * 1024;

    @Autowired
    private ObjectMetaRepository objectMetaRepository;

    @Autowired
    private ObjectBlockRepository objectBlockRepository;

    /** Stores the file under its own name. */
    @Transactional(rollbackFor = Exception.class)
    public ObjectStorageMeta putOrReplaceObject(long creatorId, String bucketName, File file) {
        // The IOException is rethrown unchecked so callers need not declare it, and the
        // transaction still rolls back.
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return put(creatorId, bucketName, file.getName(), in);
        } catch (IOException e) {
            throw new UncheckedIOException("failed to read " + file, e);
        }
    }

    /** Stores length bytes of the stream as an object the platform itself keeps. */
    @Transactional(rollbackFor = Exception.class)
    public ObjectStorageMeta putInnerObject(String bucketName, String name, int length, InputStream in) {
        try {
            // Reads at most length bytes into memory first, so a shorter stream stores fewer bytes
            // rather than failing. The creator id is null for these objects.
            return put(null, bucketName, name, new ByteArrayInputStream(in.readNBytes(length)));
        } catch (IOException e) {
            throw new UncheckedIOException("failed to read content of " + name, e);
        }
    }

    /** Objects of the bucket whose names contain the part, in the order they were first stored. */
    public List<ObjectStorageMeta> listAllByBucketAndNameLike(String bucketName, String part) {
        return objectMetaRepository.findByBucketNameAndNameContainingOrderByIdAsc(bucketName, part).stream()
                .map(ObjectStorageService::toModel).collect(Collectors.toList());
    }

    /** The object's content as a file in the temp directory, written again when its content changed. */
    public Resource loadObjectAsResource(String bucketName, String name) {
        ObjectMetaEntity meta = objectMetaRepository.findByBucketNameAndName(bucketName, name)
                .orElseThrow(() -> new NotFoundException(ErrorCodes.COMMON_NOT_FOUND, "object", bucketName + "/" + name));
        // The directory is keyed by checksum, so changed content gets a new path and an older copy
        // is not served for it.
        Path dir = Path.of(System.getProperty("java.io.tmpdir"), "ocp-object-storage", bucketName, meta.getChecksum());
        Path file = dir.resolve(name);
        try {
            // An existing file is taken as complete; files appear here only through the atomic
            // move below.
            if (!Files.exists(file)) {
                Files.createDirectories(dir);
                // Writing to a temp file in the same directory first lets the move be atomic, so
                // readers never see a half-written file.
                Path tmp = Files.createTempFile(dir, ".load-", ".tmp");
                try {
                    try (OutputStream out = Files.newOutputStream(tmp)) {
                        for (Long blockId : objectBlockRepository.findIdsByObjectIdOrderBySeq(meta.getId())) {
                            out.write(objectBlockRepository.findById(blockId).orElseThrow().getData());
                        }
                    }
                    Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } finally {
                    // Removes the temp file if the write or move failed; after a successful move
                    // it is gone and this does nothing.
                    Files.deleteIfExists(tmp);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("failed to load object " + bucketName + "/" + name, e);
        }
        return new FileSystemResource(file);
    }

    private ObjectStorageMeta put(Long creatorId, String bucketName, String name, InputStream in) throws IOException {
        // orElseGet gives a fresh entity with a null id when the name is new. An existing id means
        // its old blocks must go before new ones are numbered from 0.
        ObjectMetaEntity meta = objectMetaRepository.findByBucketNameAndName(bucketName, name).orElseGet(ObjectMetaEntity::new);
        if (meta.getId() != null) {
            objectBlockRepository.deleteByObjectId(meta.getId());
        }
        meta.setBucketName(bucketName);
        meta.setName(name);
        meta.setCreatorId(creatorId);
        // Saved before the blocks so a new meta has an id for them to refer to; it is saved again
        // below with size and checksum.
        objectMetaRepository.save(meta);
        MessageDigest digest = sha256();
        long size = 0;
        int seq = 0;
        byte[] block;
        // The loop ends on the first empty read. An empty stream leaves no blocks and a size of 0.
        while ((block = in.readNBytes(BLOCK_SIZE)).length > 0) {
            digest.update(block);
            size += block.length;
            ObjectBlockEntity entity = new ObjectBlockEntity();
            entity.setObjectId(meta.getId());
            entity.setSeq(seq++);
            entity.setData(block);
            objectBlockRepository.save(entity);
        }
        meta.setSize(size);
        // Lowercase hex of the SHA-256 digest, 64 characters; loadObjectAsResource uses it as a
        // directory name.
        meta.setChecksum(HexFormat.of().formatHex(digest.digest()));
        objectMetaRepository.save(meta);
        log.info("stored object {}/{} ({} bytes)", bucketName, name, size);
        return toModel(meta);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static ObjectStorageMeta toModel(ObjectMetaEntity e) {
        return ObjectStorageMeta.builder().id(e.getId()).bucketName(e.getBucketName()).name(e.getName())
                .size(e.getSize()).checksum(e.getChecksum()).createTime(e.getCreateTime()).build();
    }
}
