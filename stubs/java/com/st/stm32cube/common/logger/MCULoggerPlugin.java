package com.st.stm32cube.common.logger;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Stand-in for the outside logger plug-in: writes an error entry to the Eclipse log.
 */
public class MCULoggerPlugin {

    public static void logException(String pluginId, Throwable exception, String message) {
        Platform.getLog(MCULoggerPlugin.class).log(new Status(IStatus.ERROR, pluginId, message, exception));
    }
}
