package com.st.stm32cube.ide.mpu.flashmemory.programmer.process;

import com.st.stm32cube.common.logger.MCULoggerPlugin;
import com.st.stm32cube.ide.mcu.externaltools.MCUExternalToolsPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.ui.PlatformUI;

/**
 * Runs the external flash programmer on a background thread and mirrors its output into the
 * console widget, with every widget update posted to the UI thread.
 */
public class FlashMemoryProgrammerExecutor {

    // Constants
    private static final String POPUP_INFO_TITLE = "Info";
    private static final String POPUP_ERROR_TITLE = "Error";
    private static final String POPUP_FAILURE_MESSAGE = "Download process failed !";
    private static final String POPUP_SUCCESS_MESSAGE = "Download process successfully completed";
    private static final String PARAM_CONNECT = "--connect";
    private static final String PARAM_PORT = "port=";
    private static final String PARAM_DOWNLOAD = "--download";

    // Field
    private String binariesDirectory;
    private String tsvFilePath;
    private String commPort;
    private Button downloadButton;
    private StyledText console;
    private DownloadThread downloadThread = null;
    /**
     * Static, so the log text is shared by every executor and survives between downloads until
     * clearTraces() is called.
     */
    private static String traces = "";

    /**
     *
     * @param binDir the directory containing the binaries files
     * @param tsv    the Tab Separated Values file path
     * @param port   the communication port to use
     * @param download the download button
     * @param ioConsole the console view text
     */
    public FlashMemoryProgrammerExecutor(String binDir, String tsv, String port, Button download, StyledText ioConsole) {
        this.binariesDirectory = binDir;
        this.tsvFilePath = tsv;
        this.commPort = port;
        this.downloadButton = download;
        this.console = ioConsole;

        // New line
        traces += "\n";

        // Display on console
        this.console.setText(traces);
        this.console.setSelection(traces.length());
    }

    public void clearTraces() {
        synchronized (FlashMemoryProgrammerExecutor.class) {
            traces = "";
            // Posted after any update still queued, so cleared text can't come back
            writeTrace(traces, 0);
        }
    }

    public void startDownload() {

        // The button is disabled before the thread starts; run() re-enables it at the end of each
        // branch and each catch.
        this.downloadThread = new DownloadThread();

        if (this.downloadThread != null) {

            disableDownloadButton();
            this.downloadThread.start();
        }
        else {
            displayInformation("Can't start download for unknown reason !");
        }
    }

    /**
     * Returns null on any exception instead of propagating, leaving the caller to report it.
     */
    private String getCubeProgrammerBinary() {

        try {
            // Get the full path of the binary file
            String location = MCUExternalToolsPlugin.getCubeProgrammerLocation();
            String binName = MCUExternalToolsPlugin.getBinaryName("com.st.stm32cube.ide.mcu.externaltools.cubeprogrammer.EXECUTABLE");

            return Paths.get(location, binName).toAbsolutePath().toString();
        } catch (Exception ex) {
            return null;
        }
    }

    private void displayInformation(String msg) {

        // Posted with asyncExec because callers run on the download thread; the dialog opens later
        // without blocking it.
        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
            MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), POPUP_INFO_TITLE, msg);
        });
    }

    private void displayError(String msg) {

        PlatformUI.getWorkbench().getDisplay().asyncExec(() -> {
            MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), POPUP_ERROR_TITLE, msg);
        });
    }

    private void disableDownloadButton() {

        this.downloadButton.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                downloadButton.setEnabled(false);
            }
        });
    }

    private void enableDownloadButton() {

        this.downloadButton.getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                downloadButton.setEnabled(true);
            }
        });
    }

    /**
     * msg is the whole accumulated log, not a delta; length is taken at call time and moves the
     * caret to the end so the newest line is visible.
     */
    private void writeTrace(String msg, int length) {

        PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                console.setText(msg);
                console.setSelection(length);
            }
        });
    }

    /**
     * A thread to download the binary image on the board.
     */
    private class DownloadThread extends Thread {

        @Override
        public void run() {

            try {

                // Get the full path of the cube programmer
                String cubeProgrammerBin = getCubeProgrammerBinary();

                // Null here means the location lookup threw.
                if (cubeProgrammerBin != null && !cubeProgrammerBin.isEmpty()) {

                    // Build list of command parameter
                    List<String> command = new ArrayList<>();
                    command.add(cubeProgrammerBin);
                    command.add(PARAM_CONNECT);
                    // Port is joined into one argument, e.g. "port=usb1".
                    command.add(PARAM_PORT + commPort);
                    command.add(PARAM_DOWNLOAD);
                    command.add(tsvFilePath);

                    // Set process builder
                    ProcessBuilder procBuilder = new ProcessBuilder(command);
                    // The tool runs with the binaries directory as its working directory, so
                    // relative paths it opens resolve there.
                    procBuilder.directory(new File(binariesDirectory));
                    // Diagnostics on the error stream are read and shown with the output
                    procBuilder.redirectErrorStream(true);

                    // Start download process
                    Process process = procBuilder.start();

                    // Get result; the streams are closed when reading ends or fails
                    try (OutputStream toolInput = process.getOutputStream();
                            BufferedReader buffer = new BufferedReader(new InputStreamReader(process.getInputStream()))) {

                        String line = buffer.readLine();
                        while (line != null) {

                            // Strip ANSI color codes: the escape character, then "[<n>m" and
                            // "[<n>;<n>m" sequences
                            line = line.replaceAll("(\033)", "");
                            line = line.replaceAll("\\[\\d+(m)", "");
                            line = line.replaceAll("\\[\\d+(m)\\s", "");
                            line = line.replaceAll("\\[\\d+(;)\\d+(m)", "");
                            line = line.replaceAll("\\[\\d+(;)\\d+(m)\\s", "");

                            synchronized (FlashMemoryProgrammerExecutor.class) {
                                // Add the current line
                                traces += "\n" + line;

                                // Display process result
                                writeTrace(traces, traces.length());
                            }

                            // Each output line adds a 500 ms pause before the next read, so 20 lines
                            // take at least 10 s to appear; an interrupt here lands in the
                            // InterruptedException handler.
                            Thread.sleep(500);
                            line = buffer.readLine();
                        }
                    }

                    // Wait for process completion
                    int processExitValue = process.waitFor();

                    if (processExitValue != 0) {
                        // Display error message
                        displayError(POPUP_FAILURE_MESSAGE);
                    }
                    else {
                        // Display success message
                        displayInformation(POPUP_SUCCESS_MESSAGE);
                    }

                    // Enable the download button
                    enableDownloadButton();
                }
                else {
                    // Cube Programmer binary not found
                    String msg = "Failed to find flash memory programmer !";

                    // Display on console
                    synchronized (FlashMemoryProgrammerExecutor.class) {
                        traces += "\n" + msg;
                        writeTrace(traces, traces.length());
                    }

                    // Enable the download button
                    enableDownloadButton();
                }
            }
            catch (IOException ex) {
                // Log error
                String msg = "Can't communicate with board !";
                MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.flashmemory.programmer", ex, msg);

                // Display on console
                synchronized (FlashMemoryProgrammerExecutor.class) {
                    traces += "\n" + msg;
                    writeTrace(traces, traces.length());
                }

                // Enable the download button
                enableDownloadButton();
            }
            catch (InterruptedException ex) {
                // Log error
                String msg = "Download process interrupted for unknown reason !";
                MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.flashmemory.programmer", ex, msg);

                // Display on console
                synchronized (FlashMemoryProgrammerExecutor.class) {
                    traces += "\n" + msg;
                    writeTrace(traces, traces.length());
                }

                // Enable the download button
                enableDownloadButton();
            }
            catch (Exception ex) {
                // Log error
                String msg = "Unknown error occurred during download binary image !";
                MCULoggerPlugin.logException("com.st.stm32cube.ide.mpu.flashmemory.programmer", ex, msg);

                // Display on console
                synchronized (FlashMemoryProgrammerExecutor.class) {
                    traces += "\n" + msg;
                    writeTrace(traces, traces.length());
                }

                // Enable the download button
                enableDownloadButton();
            }
        }
    }
}
