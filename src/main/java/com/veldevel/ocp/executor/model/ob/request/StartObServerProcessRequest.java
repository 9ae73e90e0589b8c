/*
 * Request for startObServerProcess, made by withArguments for a start from explicit
 * StartObServerProcessArguments, or by withoutArguments, which leaves arguments null.
 */
package com.veldevel.ocp.executor.model.ob.request;

import com.veldevel.ocp.executor.model.ob.ObPath;
import com.veldevel.ocp.executor.model.ob.ObServerStartupMode;
import com.veldevel.ocp.executor.model.ob.StartObServerProcessArguments;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class StartObServerProcessRequest {

    private ObPath obPath;
    private String runUser;
    /** null: start from the config the server saved at its first start */
    private StartObServerProcessArguments arguments;
    private ObServerStartupMode startupMode;
    private String additionalLibPath;

    public static StartObServerProcessRequest withArguments(ObPath obPath, String runUser,
            StartObServerProcessArguments arguments, ObServerStartupMode startupMode) {
        // arguments must not be null here: its additionalLibPath is read and copied to the
        // top-level field, so both hold the same path.
        return new StartObServerProcessRequest(obPath, runUser, arguments, startupMode, arguments.getAdditionalLibPath());
    }

    public static StartObServerProcessRequest withoutArguments(ObPath obPath, String runUser,
            ObServerStartupMode startupMode, String additionalLibPath) {
        // With no arguments object, the caller passes the lib path directly.
        return new StartObServerProcessRequest(obPath, runUser, null, startupMode, additionalLibPath);
    }
}
