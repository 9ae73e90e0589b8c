/*
 * Declares saving a dependency compatibility file and finding one for an ObVersion; the lookup can
 * return an empty Optional.
 */
package com.veldevel.ocp.obops.cluster;

import com.veldevel.ocp.core.version.ob.ObVersion;

import java.io.File;
import java.util.Optional;

public interface ObDepCompatService {

    void saveObDepCompatFile(File file);

    Optional<File> getObDepCompatFile(ObVersion obVersion);
}
