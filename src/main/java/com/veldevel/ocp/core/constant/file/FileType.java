package com.veldevel.ocp.core.constant.file;

/**
 * Kinds of files kept by the platform's file storage.
 */
public enum FileType {
    OB_SERVER_INSTALL_PACKAGE
}
