package com.veldevel.ocp.core.util.rpm;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.cpio.CpioArchiveEntry;
import org.apache.commons.compress.archivers.cpio.CpioArchiveInputStream;
import org.apache.commons.compress.compressors.CompressorException;
import org.apache.commons.compress.compressors.CompressorStreamFactory;

/**
 * Reads files out of an rpm package: the lead and the two headers are skipped, and the payload
 * (a compressed cpio archive) is searched for the entry.
 */
public final class RpmContentUtils {

    private static final int LEAD_SIZE = 96;
    private static final int HEADER_MAGIC = 0x8EADE801;

    private RpmContentUtils() {
    }

    /**
     * Extracts one entry (e.g. "./home/admin/<install dir>/etc/x.yml") of the rpm into the directory,
     * under its file name, and returns that file's path; the file is absent when the rpm has no
     * such entry.
     */
    public static String extractFile(String rpmPath, String entryPath, String destDir) throws IOException {
        File target = new File(destDir, new File(entryPath).getName());
        String wanted = normalize(entryPath);
        try (InputStream in = new BufferedInputStream(Files.newInputStream(new File(rpmPath).toPath()))) {
            DataInputStream data = new DataInputStream(in);
            data.skipNBytes(LEAD_SIZE);
            skipHeader(data, true);
            skipHeader(data, false);
            try (InputStream payload = new BufferedInputStream(
                    CompressorStreamFactory.getSingleton().createCompressorInputStream(new BufferedInputStream(data)));
                    CpioArchiveInputStream cpio = new CpioArchiveInputStream(payload)) {
                CpioArchiveEntry entry;
                while ((entry = cpio.getNextEntry()) != null) {
                    if (entry.isRegularFile() && normalize(entry.getName()).equals(wanted)) {
                        Files.copy(cpio, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        break;
                    }
                }
            }
        } catch (CompressorException e) {
            throw new IOException("unknown payload compression of " + rpmPath, e);
        }
        return target.getPath();
    }

    /** Skips a header structure; the signature header is padded to 8 bytes. */
    private static void skipHeader(DataInputStream data, boolean padded) throws IOException {
        if (data.readInt() != HEADER_MAGIC) {
            throw new IOException("not an rpm header");
        }
        data.readInt();
        int indexCount = data.readInt();
        int storeSize = data.readInt();
        long size = 16L * indexCount + storeSize;
        data.skipNBytes(size);
        if (padded && size % 8 != 0) {
            data.skipNBytes(8 - size % 8);
        }
    }

    private static String normalize(String path) {
        return path.replaceFirst("^\\./", "").replaceFirst("^/", "");
    }
}
