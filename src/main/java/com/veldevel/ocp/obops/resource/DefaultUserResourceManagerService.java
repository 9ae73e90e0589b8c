/*
 * Creates the default user resource; it takes no input and returns nothing.
 */
package com.veldevel.ocp.obops.resource;

public interface DefaultUserResourceManagerService {

    void createDefaultUserResource();
}
