/*
 * Drives the flash memory programmer view inside a running workbench: each test reopens the view,
 * collects its widgets in tree order and fires their Selection listeners directly. GTK file
 * dialogs get their keystrokes from an xdotool process that a display timer starts once the dialog
 * is open. Message dialogs are found by polling the display's shells, and the test presses the
 * button with a given label. Buttons are used by index: 0 and 1 browse for the binaries directory
 * and the TSV file, 2 downloads and 3 clears. Tests that change the programmer.location property
 * rely on showView to restore it before the next test.
 */
package com.st.stm32cube.ide.mpu.flashmemory.programmer.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs in the Eclipse IDE workbench: each test shows the view by its id, presses its buttons, answers
 * its GTK file dialogs with xdotool and its message dialogs through their buttons.
 */
class FlashMemoryProgrammerViewTest {

    private static final String LOCATION = "programmer.location";
    /**
     * Read once when the class loads, before any test clears or replaces the property, so showView
     * can put it back each time; it must be set at start, because System.setProperty rejects a
     * null value.
     */
    private static final String TOOL_FOLDER = System.getProperty(LOCATION);
    private static final String NO_TOOL = "Failed to find flash memory programmer !";

    /**
     * Static, so JUnit creates one directory for the whole class before writeBinariesAndLayouts
     * runs, and every test shares the same files.
     */
    @TempDir
    static Path input;

    /**
     * Display.getCurrent() is null off the UI thread, so these tests must run on the workbench's
     * UI thread.
     */
    private final Display display = Display.getCurrent();
    private List<Control> controls;
    private List<Button> buttons;

    @BeforeAll
    static void writeBinariesAndLayouts() throws IOException {
        Files.createDirectory(input.resolve("bins"));
        // The sizes 1000 and 2345 are the byte counts the success test expects in the "Writing"
        // log lines.
        Files.write(input.resolve("bins/fsbl.bin"), new byte[1000]);
        Files.write(input.resolve("bins/u-boot.bin"), new byte[2345]);
        Files.writeString(input.resolve("layout.tsv"), "#Opt\tId\tBinary\n-\t0x01\tfsbl.bin\nP\t0x03\tu-boot.bin\n");
        // Names a binary that is not written to bins, so the download must fail with a
        // missing-file error.
        Files.writeString(input.resolve("bad.tsv"), "P\t0x03\tmissing.bin\n");
    }

    @BeforeEach
    void showView() throws Exception {
        System.setProperty(LOCATION, TOOL_FOLDER);
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        // Hiding an open instance first gives each test a fresh view with empty fields and an
        // empty log.
        IViewPart old = page.findView(FlashMemoryProgrammerView.VIEW_ID);
        if (old != null) {
            page.hideView(old);
        }
        assertInstanceOf(FlashMemoryProgrammerView.class, page.showView(FlashMemoryProgrammerView.VIEW_ID));
        // The "Log" group is searched for in the whole window, but only its parent's subtree is
        // kept, so controls covers this view alone, in layout order.
        Control log = all(page.getWorkbenchWindow().getShell()).stream()
                .filter(c -> c instanceof Group group && group.getText().equals("Log")).findFirst().get();
        controls = all(log.getParent());
        buttons = widgets(Button.class);
    }

    /**
     * Depth-first pre-order, with each parent before its children and the root itself excluded;
     * the fixed button indexes depend on this order.
     */
    private static List<Control> all(Composite parent) {
        List<Control> controls = new ArrayList<>();
        for (Control child : parent.getChildren()) {
            controls.add(child);
            if (child instanceof Composite composite) {
                controls.addAll(all(composite));
            }
        }
        return controls;
    }

    private <T> List<T> widgets(Class<T> type) {
        return controls.stream().filter(type::isInstance).map(type::cast).toList();
    }

    private String log() {
        // The view's log is its first StyledText.
        return widgets(StyledText.class).get(0).getText();
    }

    private static void press(Button button) {
        button.notifyListeners(SWT.Selection, new Event());
    }

    private void spinUntil(BooleanSupplier done) {
        // Spins the event loop so that timers, async UI updates and dialogs make progress,
        // sleeping when no event is pending; after 30 seconds the final assert fails the test.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        assertTrue(done.getAsBoolean(), "timed out");
    }

    /** Presses Browse, then presses keys in the GTK file dialog that it opens, as a user does. */
    private void browse(int browseButton, String keys) {
        // The timer runs inside the dialog's event loop, once the dialog is open
        display.timerExec(500, () -> {
            try {
                // The command is split on single spaces into arguments, so each key and each
                // xdotool sub-command, such as sleep, must be its own word; exec returns without
                // waiting for xdotool.
                Runtime.getRuntime().exec(("xdotool mousemove 5 300 sleep 1 key --delay 300 " + keys).split(" "));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        // The timer is queued before the press, because the press blocks in the dialog's modal
        // loop until the dialog closes.
        press(buttons.get(browseButton));
    }

    /** Pastes path into the dialog's location field and accepts it. */
    private void choose(int browseButton, Path path) {
        // The path goes through the clipboard so it can be pasted in one ctrl+v rather than typed
        // key by key.
        new Clipboard(display).setContents(new Object[] { path.toString() }, new Transfer[] { TextTransfer.getInstance() });
        browse(browseButton, "alt+Home ctrl+l ctrl+a ctrl+v sleep 1 key Return");
    }

    /** Runs action, then presses the button labelled label in the next message dialog and returns its message. */
    private String answer(String label, Runnable action) {
        // A one-element array lets the anonymous poller hand the message back to this method.
        String[] message = { null };
        Runnable poll = new Runnable() {
            @Override
            public void run() {
                for (Shell shell : display.getShells()) {
                    // Only the first visible MessageDialog shell is handled; the poller then stops
                    // instead of rescheduling.
                    if (shell.getData() instanceof MessageDialog && shell.isVisible()) {
                        Button answer = null;
                        for (Control control : all(shell)) {
                            // Labels with empty text are skipped, so the message is the last
                            // non-empty label in tree order.
                            if (control instanceof Label text && !text.getText().isEmpty()) {
                                message[0] = text.getText();
                            }
                            if (control instanceof Button button && button.getText().equals(label)) {
                                answer = button;
                            }
                        }
                        if (answer == null) {
                            // With no matching button, the dialog is closed but its message is
                            // still returned, so spinUntil does not time out.
                            shell.close();
                        } else {
                            press(answer);
                        }
                        return;
                    }
                }
                display.timerExec(100, this);
            }
        };
        // Scheduled before the action, which may itself open a modal dialog and block until that
        // dialog is answered.
        display.timerExec(100, poll);
        action.run();
        // An empty action just waits for a dialog that the view opens later, for example when a
        // download ends.
        spinUntil(() -> message[0] != null);
        return message[0];
    }

    private void startDownload(String tsv) {
        choose(0, input.resolve("bins"));
        choose(1, input.resolve(tsv));
        // Returns once the boot-pin confirmation is accepted, while the download may still be
        // running.
        answer("OK", () -> press(buttons.get(2)));
    }

    private void waitForLastLogLine(String line) {
        // Waiting for Download to be enabled again keeps the next step or test from racing the
        // running download.
        spinUntil(() -> buttons.get(2).isEnabled() && log().endsWith("\n" + line));
    }

    @Test
    void viewShowsItsFourGroups() {
        assertEquals(List.of("", "", "", "Log"), widgets(Group.class).stream().map(Group::getText).toList());
        // The label texts include their trailing space.
        assertEquals(List.of("Binaries Directory ", "TSV File ", "Port "), widgets(Label.class).stream().map(Label::getText).toList());
        assertEquals(List.of("Browse ...", "Browse ...", "Download", "Clear"), buttons.stream().map(Button::getText).toList());
        assertEquals(List.of("usb1"), List.of(widgets(Combo.class).get(0).getItems()));
    }

    @Test
    void browseSetsTheFieldsAndCancelKeepsTheChoice() {
        choose(0, input.resolve("bins"));
        choose(1, input.resolve("layout.tsv"));
        // Escape cancels a third dialog, and both fields must keep the earlier choices.
        browse(0, "Escape");
        assertEquals(List.of(input.resolve("bins").toString(), input.resolve("layout.tsv").toString()),
                widgets(Text.class).stream().map(Text::getText).toList());
        // The view downloads with both choices: it asks for confirmation instead of refusing
        assertTrue(answer("Cancel", () -> press(buttons.get(2))).startsWith("Please ensure that boot pins"));
    }

    @Test
    void downloadRunsTheToolAndReportsSuccess() {
        startDownload("layout.tsv");
        spinUntil(() -> log().contains("Writing fsbl.bin"));
        // Download stays disabled while the tool runs.
        assertFalse(buttons.get(2).isEnabled());
        assertEquals("Download process successfully completed", answer("OK", () -> {}));
        assertTrue(log().endsWith("\n\nConnecting to board on port usb1\nWriting fsbl.bin: 1000 bytes\n"
                + "Writing u-boot.bin: 2345 bytes\nDownload completed"), log());
        spinUntil(buttons.get(2)::isEnabled);
    }

    @Test
    void downloadOfAMissingBinaryFails() {
        startDownload("bad.tsv");
        assertEquals("Download process failed !", answer("OK", () -> {}));
        assertTrue(log().endsWith("\nError: binary file missing.bin not found"), log());
        spinUntil(buttons.get(2)::isEnabled);
    }

    @Test
    void downloadIsRefusedWithoutDirectoryOrTsvOrConfirmation() {
        assertEquals("You must choose the directory containing the binaries files !", answer("OK", () -> press(buttons.get(2))));
        choose(0, input.resolve("bins"));
        assertEquals("You must choose the TSV file !", answer("OK", () -> press(buttons.get(2))));
        choose(1, input.resolve("layout.tsv"));
        // Cancelling the confirmation must start nothing, so the log stays empty.
        answer("Cancel", () -> press(buttons.get(2)));
        assertEquals("", log());
    }

    @Test
    void missingToolLocationIsReported() {
        // With the property cleared, the stub's getCubeProgrammerLocation throws
        // IllegalStateException, and the view reports NO_TOOL.
        System.clearProperty(LOCATION);
        startDownload("layout.tsv");
        waitForLastLogLine(NO_TOOL);
    }

    @Test
    void toolThatCannotStartIsReportedAndLogged() {
        // The temporary folder holds no programmer-cli, so starting the tool fails with the
        // IOException checked below.
        System.setProperty(LOCATION, input.toString());
        // A thread-safe list, since the entry may be logged off the UI thread.
        List<IStatus> logged = new CopyOnWriteArrayList<>();
        ILogListener listener = (status, plugin) -> logged.add(status);
        Platform.addLogListener(listener);
        try {
            startDownload("layout.tsv");
            waitForLastLogLine("Can't communicate with board !");
        } finally {
            // Removed in finally so that a failure here does not leave the listener collecting
            // entries in later tests.
            Platform.removeLogListener(listener);
        }
        // The first logged entry is taken to be the view's report.
        IStatus status = logged.get(0);
        assertEquals(IStatus.ERROR, status.getSeverity());
        assertEquals("com.st.stm32cube.ide.mpu.flashmemory.programmer", status.getPlugin());
        assertEquals("Can't communicate with board !", status.getMessage());
        assertInstanceOf(IOException.class, status.getException());
    }

    @Test
    void clearEmptiesTheLogAndTheKeptTraces() {
        System.clearProperty(LOCATION);
        startDownload("layout.tsv");
        waitForLastLogLine(NO_TOOL);
        press(buttons.get(3));
        assertEquals("", log());
        // The fields keep their choices after Clear, so only the confirmation is answered, and the
        // log must then hold only this second run.
        answer("OK", () -> press(buttons.get(2)));
        waitForLastLogLine(NO_TOOL);
        assertEquals("\n\n" + NO_TOOL, log());
    }
}
