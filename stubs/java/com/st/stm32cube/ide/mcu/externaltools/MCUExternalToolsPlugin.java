package com.st.stm32cube.ide.mcu.externaltools;

/**
 * Stand-in for the outside external-tools plug-in: the flash programmer's folder comes from the
 * system property "programmer.location", and its file name is the stand-in tool stubs/programmer-cli.
 */
public class MCUExternalToolsPlugin {

    private static final String PROGRAMMER_ID = "com.st.stm32cube.ide.mcu.externaltools.cubeprogrammer.EXECUTABLE";

    public static String getCubeProgrammerLocation() {
        String location = System.getProperty("programmer.location");
        if (location == null) {
            throw new IllegalStateException("The setting programmer.location is missing");
        }
        return location;
    }

    public static String getBinaryName(String toolId) {
        if (!PROGRAMMER_ID.equals(toolId)) {
            throw new IllegalArgumentException("Unknown tool: " + toolId);
        }
        return "programmer-cli";
    }
}
