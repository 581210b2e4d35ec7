/*
 * Builds an Eclipse view where the user picks a binaries directory and a TSV file, chooses a port
 * and starts or clears a flash download, with the tool's output shown in a read-only log. The
 * browse listeners store the chosen paths in fields. The download listener checks that both paths
 * are set, asks for confirmation, then creates a new FlashMemoryProgrammerExecutor. It hands that
 * executor the download button and the console widget, so the executor can disable and re-enable
 * the button and write the tool's output into the log. The Clear button acts through the most
 * recent executor, so it has no effect before the first confirmed download.
 */
package com.st.stm32cube.ide.mpu.flashmemory.programmer.views;

import com.st.stm32cube.ide.mpu.flashmemory.programmer.process.FlashMemoryProgrammerExecutor;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class FlashMemoryProgrammerView extends ViewPart {

    // ViewPart ID
    public static final String VIEW_ID = "com.st.stm32cube.ide.mpu.flashmemory.programmer.view";

    // Colors
    private static final Color GREEN = new Color(170, 255, 0);
    private static final Color RED = new Color(248, 131, 121);
    private static final Color WHITE = new Color(255, 255, 255);

    // Fields
    private Composite globalComposite;

    private Group binariesDirGroup;
    private Label binariesDirLabel;
    private Text binariesDirField;
    private Button binariesDirBrowseButton;

    private Group tsvFileGroup;
    private Label tsvPathLabel;
    private Text tsvPathField;
    private Button tsvBrowseButton;

    private Group downloadGroup;
    private Button downloadButton;
    private Button clearButton;
    private Label portLabel;
    private Combo portSelector;

    private Group displayGroup;
    private TextViewer consoleView;
    private StyledText console;

    /**
     * Stays null until the directory dialog returns a selection; the download listener rejects
     * both null and empty before using it.
     */
    private String binariesDirectory = null;
    private String tsvFilePath = null;
    private String port = null;

    /**
     * Replaced by a new executor on every confirmed download. The trace text is held in a static
     * field of the executor class, so output from earlier runs stays in the log until Clear is
     * pressed.
     */
    private FlashMemoryProgrammerExecutor programmerExecutor = null;

    /**
     * Is a call-back method. When the view part is created this method is called
     */
    @Override
    public void createPartControl(Composite parent) {

        // Set the global layout
        GridLayout globalCompositeLayout = new GridLayout();
        // A single column stacks the four groups vertically, one under the other.
        globalCompositeLayout.numColumns = 1;
        globalCompositeLayout.marginWidth = 10;
        globalCompositeLayout.horizontalSpacing = 4;
        globalCompositeLayout.verticalSpacing = 4;

        // Create global composite
        globalComposite = new Composite(parent, SWT.NONE);
        globalComposite.setLayout(globalCompositeLayout);

        // Create the binaries directory group
        GridLayout binariesDirGroupLayout = new GridLayout();
        // Three columns hold the label, the path field and the Browse button; only the field grabs
        // extra width.
        binariesDirGroupLayout.numColumns = 3;
        binariesDirGroupLayout.marginWidth = 10;

        GridData binariesDirGroupLayoutData = new GridData(GridData.FILL_HORIZONTAL);

        binariesDirGroup = new Group(globalComposite, SWT.NONE);
        binariesDirGroup.setLayout(binariesDirGroupLayout);
        binariesDirGroup.setLayoutData(binariesDirGroupLayoutData);

        binariesDirLabel = new Label(binariesDirGroup, SWT.NONE);
        binariesDirLabel.setText("Binaries Directory ");

        binariesDirField = new Text(binariesDirGroup, SWT.SINGLE | SWT.BORDER);
        GridDataFactory.fillDefaults().grab(true, false).span(1, 1).applyTo(binariesDirField);
        // Read-only, so the path can only change through the dialog, which keeps the shown text
        // and binariesDirectory in step.
        binariesDirField.setEditable(false);

        binariesDirBrowseButton = new Button(binariesDirGroup, SWT.PUSH);
        binariesDirBrowseButton.setText("Browse ...");

        // Create the TSV file group
        GridLayout tsvFileGroupLayout = new GridLayout();
        tsvFileGroupLayout.numColumns = 3;
        tsvFileGroupLayout.marginWidth = 10;

        GridData tsvFileGroupLayoutData = new GridData(GridData.FILL_HORIZONTAL);

        tsvFileGroup = new Group(globalComposite, SWT.NONE);
        tsvFileGroup.setLayout(tsvFileGroupLayout);
        tsvFileGroup.setLayoutData(tsvFileGroupLayoutData);

        tsvPathLabel = new Label(tsvFileGroup, SWT.NONE);
        tsvPathLabel.setText("TSV File ");

        tsvPathField = new Text(tsvFileGroup, SWT.SINGLE | SWT.BORDER);
        GridDataFactory.fillDefaults().grab(true, false).span(1, 1).applyTo(tsvPathField);
        tsvPathField.setEditable(false);

        tsvBrowseButton = new Button(tsvFileGroup, SWT.PUSH);
        tsvBrowseButton.setText("Browse ...");

        // Download group
        GridLayout downloadGroupLayout = new GridLayout();
        // Four columns put the port label, port combo, Download and Clear buttons on one row.
        downloadGroupLayout.numColumns = 4;
        downloadGroupLayout.marginWidth = 10;

        GridData downloadGroupLayoutData = new GridData(GridData.FILL_HORIZONTAL);

        downloadGroup = new Group(globalComposite, SWT.NONE);
        downloadGroup.setLayout(downloadGroupLayout);
        downloadGroup.setLayoutData(downloadGroupLayoutData);

        portLabel = new Label(downloadGroup, SWT.NONE);
        portLabel.setText("Port ");

        // READ_ONLY lets the user pick only listed entries. select(0) makes getText return the
        // first port before any selection event fires.
        portSelector = new Combo(downloadGroup, SWT.READ_ONLY);
        portSelector.setItems(getPortsList());
        portSelector.select(0);

        downloadButton = new Button(downloadGroup, SWT.PUSH | SWT.SINGLE);
        downloadButton.setText("Download");

        clearButton = new Button(downloadGroup, SWT.PUSH | SWT.SINGLE);
        clearButton.setText("Clear");

        // Create the log group for display the process output
        GridLayout displayGroupLayout = new GridLayout();
        displayGroupLayout.numColumns = 1;
        displayGroupLayout.marginWidth = 10;

        // FILL_BOTH lets the log group take the space left below the other groups.
        GridData displayGroupLayoutData = new GridData(GridData.FILL_BOTH);

        displayGroup = new Group(globalComposite, SWT.NONE);
        displayGroup.setLayout(displayGroupLayout);
        displayGroup.setLayoutData(displayGroupLayoutData);
        displayGroup.setText("Log");

        // Only the StyledText of this viewer is used afterwards; it is passed to the executor as
        // its output target.
        consoleView = new TextViewer(displayGroup, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.WRAP);
        consoleView.setDocument(new Document());

        GridData consoleLayoutData = new GridData(GridData.FILL_BOTH);
        console = consoleView.getTextWidget();
        console.setLayoutData(consoleLayoutData);
        console.setEditable(false);

        // Add binaries directory browse button listener
        binariesDirBrowseButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                DirectoryDialog directoryDialog = new DirectoryDialog(
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell());
                // open() returns null when the dialog is cancelled, which keeps the previous
                // directory.
                String directoryLocation = directoryDialog.open();
                if (directoryLocation != null) {
                    binariesDirField.setText(directoryLocation);
                    binariesDirectory = directoryLocation;
                }
            }
        });

        // Add TSV path browse button listener
        tsvBrowseButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                FileDialog fileDialog = new FileDialog(
                        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.OPEN);
                // Only files matching *.tsv are listed in the dialog.
                fileDialog.setFilterExtensions(new String[] { "*.tsv" });
                String fileLocation = fileDialog.open();
                if (fileLocation != null) {
                    tsvPathField.setText(fileLocation);
                    tsvFilePath = fileLocation;
                }
            }
        });

        // Add file download button listener
        downloadButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // Check if binaries directory is set
                if (binariesDirectory != null && !binariesDirectory.isEmpty()) {

                    // Check if TSV path is set
                    if (tsvFilePath != null && !tsvFilePath.isEmpty()) {

                        // Display the operation confirmation
                        boolean confirmation = displayConfirmation("Confirmation",
                                "Please ensure that boot pins are set to flash boot mode before starting TSV programming operation");

                        // openConfirm returns false on Cancel, and nothing is started or changed
                        // in that case.
                        if (confirmation) {

                            // Read again here rather than trusting the field, because the
                            // selection listener never fires when the user keeps the default
                            // entry.
                            port = portSelector.getText();

                            // Start binaries download
                            programmerExecutor = new FlashMemoryProgrammerExecutor(binariesDirectory, tsvFilePath, port,
                                    downloadButton, console);

                            if (programmerExecutor != null) {
                                // Queues the button disable on the display and runs the programmer
                                // on its own thread. That thread re-enables the button on every
                                // exit path, whether the run succeeds, fails or hits an exception.
                                programmerExecutor.startDownload();
                            }
                        }
                    }
                    else {
                        displayError("Error", "You must choose the TSV file !");
                    }
                }
                else {
                    displayError("Error", "You must choose the directory containing the binaries files !");
                }

            }
        });

        // Add clear button listener
        clearButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent e) {

                // With no executor yet there are no traces to reset, so the click is ignored.
                if (programmerExecutor != null) {
                    programmerExecutor.clearTraces();
                    // Clears the widget at once; clearTraces also empties the shared trace text
                    // and queues an empty update behind any pending output.
                    console.setText("");
                }
            }
        });

        // Add port selector listener
        portSelector.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Keeps the field in sync with the combo, although the download listener reads the
                // combo again anyway.
                port = portSelector.getText();
            }

            // Default selection (Enter) has no separate meaning for a read-only combo, so it is
            // ignored.
            @Override
            public void widgetDefaultSelected(SelectionEvent e) {}

        });

    }

    @Override
    public void setFocus() {}

    /**
     * Return the list of communication port available
     *
     * @return the list of communication port
     */
    private String[] getPortsList() {

        // A fixed single entry, so the combo always offers exactly one port.
        String[] portsList = { "usb1" };

        return portsList;
    }

    /**
     *
     * @param title the title of the pop-up dialog
     * @param confirmationMessage the message that is displayed in the pop-up dialog
     * @return confirmation
     */
    private boolean displayConfirmation(String title, String confirmationMessage) {

        // Blocks the UI thread until the dialog closes and returns true only when OK is pressed.
        return MessageDialog.openConfirm(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title,
                confirmationMessage);
    }

    /**
     *
     * @param title the title of the pop-up dialog
     * @param infoMessage the information message that is displayed in the pop-up dialog
     */
    private void displayInfo(String title, String infoMessage) {

        MessageDialog.openInformation(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, infoMessage);
    }

    /**
     *
     * @param title the title of the pop-up dialog
     * @param errorMessage the error message that is displayed in the pop-up dialog
     */
    private void displayError(String title, String errorMessage) {

        // Runs synchronously on the UI thread, which is safe here because it is only called from
        // selection listeners.
        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), title, errorMessage);
    }

}
