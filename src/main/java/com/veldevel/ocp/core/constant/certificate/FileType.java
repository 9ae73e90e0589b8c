package com.veldevel.ocp.core.constant.certificate;

/**
 * Files of a certificate group.
 */
public enum FileType {
    CA_CERTIFICATE,
    SERVER_CERTIFICATE,
    SERVER_PRIVATE_KEY
}
