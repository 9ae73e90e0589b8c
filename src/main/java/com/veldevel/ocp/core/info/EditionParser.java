package com.veldevel.ocp.core.info;

import com.veldevel.ocp.executor.model.ob.GetObVersionInfoResult;

/**
 * Tells the edition of an installed server from what its host agent reports.
 */
public final class EditionParser {

    /** Edition name of the community edition; the enterprise edition has an empty name. */
    public static final String CE = "ce";

    private EditionParser() {
    }

    /**
     * "ce" when the server was installed from a community package (the "-ce" package) or reports a
     * CE version, else "".
     */
    public static String parseObEditionName(GetObVersionInfoResult result) {
        String edition = result == null ? null : result.getEdition();
        String version = result == null ? null : result.getObVersion();
        boolean ce = edition != null && edition.toLowerCase().endsWith("-" + CE)
                || version != null && version.toUpperCase().contains("_CE");
        return ce ? CE : "";
    }
}
