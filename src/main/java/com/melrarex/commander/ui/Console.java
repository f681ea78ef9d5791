/*
 * Shows a stream of incoming text in a Swing window and sends typed lines back out. print() writes
 * each chunk to the optional log file on the caller's thread at once. If Update is checked, it
 * then queues a task on the event thread that updates the character and line counters, trims the
 * styled document once the shown lines exceed maxLines, appends the text and runs the exception
 * parser over newly completed lines. exceptionParserPos, the document offset already parsed, is
 * shifted on trimming and reset by clearScreen. Enter in the input field appends the selected line
 * ending and writes the result to commandOut.
 */
package com.melrarex.commander.ui;

import classlinker.misc.ExceptionParser;

import com.melrarex.commander.misc.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class Console extends JFrame {

    // ---------------------------------------------------------------------
    // Constants
    // ---------------------------------------------------------------------

    private static final long serialVersionUID = 1L;

    /**
     * Shown-line count above which print trims the document down to two thirds of this value.
     */
    public static final int DEFAULT_MAX_LINES = 5000;

    // ---------------------------------------------------------------------
    // Variables
    // ---------------------------------------------------------------------

    // View
    protected JTextPane displayPane;

    protected JScrollPane displayPaneScroll;

    protected JTextField inputField;

    protected DefaultStyledDocument doc;

    protected JPanel toolPanel;

    protected JCheckBox autoscrollBtn;

    protected JButton clearBtn;

    protected JTextField rxCounter;

    protected JPanel inputPanel;

    protected JComboBox<OnEnterElement> onEnterSel;

    protected SimpleAttributeSet textAttribute;

    protected JTextField lineCounter;

    /**
     * Characters received since the last clear; updated only while Update is checked, because
     * counting happens in the queued task.
     */
    protected int currentRxCounter;

    protected int currentLineCounter;

    /**
     * Lines currently held in the document; reset to the trimmed text's count after each trim.
     */
    protected int currentLineDisplayCounter;

    protected int maxLines = DEFAULT_MAX_LINES;

    protected ExceptionParser exceptionParser;

    /**
     * Document offset up to which text has gone through the exception parser; it must stay within
     * the document.
     */
    protected int exceptionParserPos;

    protected JCheckBox updateBtn;

    protected JButton fileLogBtn;

    protected Writer logFileWriter;

    /**
     * Destination for typed commands; with null, input is discarded.
     */
    protected Writer commandOut;

    // ---------------------------------------------------------------------
    // Constructors
    // ---------------------------------------------------------------------

    public Console() throws IOException {

        // Frame
        setTitle("Console");
        setSize(600, 400);
        setLocation(100, 100);

        // Content
        Container con = getContentPane();

        // Display Pane
        doc = new DefaultStyledDocument();
        displayPane = new JTextPane(doc);
        displayPane.setBackground(Color.black);
        displayPane.setEditable(false);
        // Custom caret: a mouse click that puts the caret anywhere but the end turns autoscroll
        // off, so new text no longer pulls the view down.
        displayPane.setCaret(new DefaultCaret() {

            private static final long serialVersionUID = 1L;

            @Override
            protected void positionCaret(MouseEvent ev) {
                super.positionCaret(ev);
                if (displayPane.getCaretPosition() != doc.getLength()) {
                    autoscrollBtn.setSelected(false);
                    // Same switch as unchecking the Autoscroll box, applied to this caret.
                    setUpdatePolicy(NEVER_UPDATE);
                }
            }
        });

        // Tool Panel
        toolPanel = new JPanel();
        toolPanel.setBackground(Color.WHITE);
        toolPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
        con.add(toolPanel, BorderLayout.NORTH);

        rxCounter = new JTextField();
        rxCounter.setEditable(false);
        rxCounter.setColumns(6);
        rxCounter.setToolTipText("Counts received characters");
        toolPanel.add(rxCounter);

        lineCounter = new JTextField();
        lineCounter.setEditable(false);
        lineCounter.setColumns(5);
        lineCounter.setToolTipText("Counts received lines");
        toolPanel.add(lineCounter);

        clearBtn = new JButton("Clear");
        clearBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                clearScreen();
            }
        });
        clearBtn.setToolTipText("Clears the console");
        toolPanel.add(clearBtn);

        autoscrollBtn = new JCheckBox("Autoscroll", true);
        autoscrollBtn.setBackground(Color.WHITE);
        autoscrollBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // ALWAYS_UPDATE makes the caret follow inserted text; jumping to the end right
                // away catches up with output added while autoscroll was off.
                DefaultCaret caret = (DefaultCaret) displayPane.getCaret();
                if (autoscrollBtn.isSelected()) {
                    caret.setUpdatePolicy(DefaultCaret.ALWAYS_UPDATE);
                    displayPane.setCaretPosition(doc.getLength());
                } else {
                    caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
                }
            }
        });
        autoscrollBtn.setToolTipText("Enables or disables autoscroll feature");
        toolPanel.add(autoscrollBtn);

        updateBtn = new JCheckBox("Update", true);
        updateBtn.setBackground(Color.WHITE);
        updateBtn.setToolTipText("Enables or disables updates of the console");
        toolPanel.add(updateBtn);

        fileLogBtn = new JButton("Log");
        fileLogBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                setLogFileWriter();
            }
        });
        fileLogBtn.setToolTipText("Choose a log file");
        toolPanel.add(fileLogBtn);

        // Input Panel
        inputPanel = new JPanel();
        inputPanel.setLayout(new BorderLayout(0, 0));
        con.add(inputPanel, BorderLayout.SOUTH);

        inputField = new JTextField();
        inputField.setBackground(Color.WHITE);
        inputField.setForeground(Color.BLACK);
        inputField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ev) {
                // For a JTextField the action command is its text; e.g. "ls" with LF selected
                // becomes "ls\n".
                String cmd = ev.getActionCommand();
                cmd += ((OnEnterElement) onEnterSel.getSelectedItem()).onEnter;
                inputField.setText("");
                onCommand(cmd);
            }
        });
        inputPanel.add(inputField);

        OnEnterElement[] onEnterElements = new OnEnterElement[] { new OnEnterElement("None", ""),
                new OnEnterElement("CR", "\r"), new OnEnterElement("LF", "\n"), new OnEnterElement("CR + LF", "\r\n") };
        onEnterSel = new JComboBox<OnEnterElement>(onEnterElements);
        // Index 2 selects LF as the default line ending.
        onEnterSel.setSelectedIndex(2);
        onEnterSel.setToolTipText("Characters to send on enter");
        inputPanel.add(onEnterSel, BorderLayout.EAST);

        // Add view to content
        displayPaneScroll = new JScrollPane(displayPane, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        con.add(displayPaneScroll, BorderLayout.CENTER);

        //
        // Set icon (optional)
        //

        URL url = getClass().getResource("res/icon32.gif");
        if (url != null) {
            ImageIcon icon = new ImageIcon(url);
            Image img = icon.getImage();
            setIconImage(img);
        }

        //
        // Set close action
        //

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                // Close log file
                if (logFileWriter != null) {
                    try {
                        // Flushes and closes the log before System.exit terminates the whole JVM;
                        // close errors are ignored so the exit still happens.
                        logFileWriter.flush();
                        logFileWriter.close();
                    } catch (Exception e) {
                        // Ignore...
                    }
                }
                System.exit(0);
            }
        });
    }

    // ---------------------------------------------------------------------
    // Instance Methods
    // ---------------------------------------------------------------------

    private Writer createLogFileWriter(File file) throws IOException {

        // Abort if no file was selected
        if (file == null) {
            // Null means no log; setLogFileWriter stores it, which turns logging off.
            return null;
        }

        // Return writer if the selected file does not exist
        if (!file.exists()) {
            // A new file is created and written from its start, with no prompt.
            return new FileWriter(file);
        }

        // Let user decide what to do if the file exists

        String[] sChoice = new String[] { "Append", "Overwrite", "Choose new one", "Cancel" };
        JOptionPane pane = new JOptionPane("File exists", JOptionPane.QUESTION_MESSAGE, JOptionPane.YES_NO_CANCEL_OPTION,
                null, sChoice);

        JDialog dialog = pane.createDialog(this, "File query");

        dialog.setVisible(true);

        // Null when the dialog is closed without a choice; otherwise the chosen option string,
        // matched below by index.
        Object choosen = pane.getValue();
        if (choosen == null) {
            return null;
        }
        for (int i = 0; i < sChoice.length; i++) {
            if (sChoice[i].equals(choosen)) {
                switch (i) {
                case 0: // Append
                    return new FileWriter(file, true);
                case 1: // Overwrite
                    return new FileWriter(file, false);
                case 2: // Choose new one
                    // Recurses with a fresh chooser; cancelling that chooser passes null, which
                    // returns null.
                    return createLogFileWriter(chooseLogFile());
                case 3: // Cancel
                default:
                    return null;
                }
            }
        }

        return null;
    }

    protected File chooseLogFile() {

        JFileChooser guard = new JFileChooser();

        JFileChooser fileDlg = new JFileChooser();

        fileDlg.setDialogTitle("Choose log file");
        fileDlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fileDlg.setAcceptAllFileFilterUsed(true);
        // Preselects output.log in the chooser's starting directory.
        fileDlg.setSelectedFile(new File("output.log"));
        int r = fileDlg.showOpenDialog(this);
        if (r == JFileChooser.APPROVE_OPTION) {
            return fileDlg.getSelectedFile();
        } else {
            return null;
        }

    }

    protected void setLogFileWriter() {
        try {
            File file = chooseLogFile();
            if (file != null) {
                // Cancelling the chooser keeps the current writer, but a declined choice on an
                // existing file stores null and stops logging. The button turns blue while a
                // writer is set.
                logFileWriter = createLogFileWriter(file);
                if (logFileWriter != null) {
                    fileLogBtn.setForeground(Color.BLUE);
                } else {
                    fileLogBtn.setForeground(Color.BLACK);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setExceptionParserSearchPath(String path) {
        // Splits on the platform path separator; parsing stays off until this has been called.
        String[] paths = path.split(File.pathSeparator);
        exceptionParser = new ExceptionParser(paths);
    }

    protected void createDefaultTextAttribute() {

        textAttribute = new SimpleAttributeSet();
        StyleConstants.setFontSize(textAttribute, 12);
        StyleConstants.setForeground(textAttribute, new Color(255, 255, 255));
        StyleConstants.setFontFamily(textAttribute, "Monospaced");
    }

    protected void parseText() {
        if (exceptionParser == null) {
            return;
        }
        try {

            // Get substring from last position to the end of document
            int oldSubstrLen = doc.getLength() - exceptionParserPos;
            // Everything appended since the last parse; oldSubstrLen is the span that gets
            // replaced.
            String subStr = doc.getText(exceptionParserPos, doc.getLength() - exceptionParserPos);

            if (subStr.length() == 0) {
                return;
            }

            // Get last line break. There is no use decoding incomplete lines
            int lastLineBreakOffset = StringUtils.getLastLineBreakOffset(subStr);
            if (lastLineBreakOffset == -1) {
                return;
            }
            // Keeps only complete lines, e.g. "abc\nde" is cut to "abc\n" with length 4, and "de"
            // waits for a later call.
            if (lastLineBreakOffset != subStr.length() - 1) {
                subStr = subStr.substring(0, lastLineBreakOffset + 1);
                oldSubstrLen = lastLineBreakOffset + 1;
            }

            // Try parsing/decoding substring; If the result differs from
            // input one, replace input with parsed/decoded one
            String parsed = exceptionParser.decode(subStr);
            if (!parsed.equals(subStr)) {
                // Replaces the raw text in place only if decoding changed it; otherwise the
                // document is left alone.
                doc.replace(exceptionParserPos, oldSubstrLen, parsed, textAttribute);
            }

            // Advances by the decoded length, because after a replace that is the span now in the
            // document.
            exceptionParserPos += parsed.length();

        } catch (Exception e) {
            // Resync pointer
            exceptionParserPos = doc.getLength();
            e.printStackTrace();
        }
    }

    public void print(String text) {

        if (logFileWriter != null) {
            // Write to log file and flush immediately
            try {
                // Logging happens before the Update check, so the file also receives text that is
                // not displayed.
                logFileWriter.write(text);
                logFileWriter.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!updateBtn.isSelected()) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                try {

                    if (textAttribute == null) {
                        createDefaultTextAttribute();
                    }

                    String str = text;

                    // Count lines
                    int lc = StringUtils.countNewlines(str);

                    // Count received characters
                    currentRxCounter += str.length();

                    // Count received lines and lines to display
                    currentLineCounter += lc;
                    currentLineDisplayCounter += lc;

                    // Trimming example: a 1000-character document plus 50 new characters trimmed
                    // to 700 gives offset 350.
                    if (currentLineDisplayCounter > maxLines) {

                        String content = doc.getText(0, doc.getLength());
                        str = content + str;
                        // Trims to (maxLines * 2) / 3 lines, 3333 by default.
                        str = StringUtils.rStripLines(str, (maxLines * 2) / 3);

                        int offset = (doc.getLength() + text.length()) - str.length();

                        currentLineDisplayCounter = StringUtils.countNewlines(str);

                        // Moves the parse position back by the number of characters dropped.
                        exceptionParserPos -= offset;

                        // The whole document is emptied; the insert below writes back the trimmed
                        // text including the new chunk.
                        doc.remove(0, doc.getLength());
                    }

                    // Update rx and line counter
                    rxCounter.setText("" + currentRxCounter);
                    lineCounter.setText("" + currentLineCounter);

                    // Add text
                    doc.insertString(doc.getLength(), str, textAttribute);

                    // Parse/decode content
                    if (lc > 0) { // Only parse when new line is received
                        parseText();
                    }

                } catch (BadLocationException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public synchronized void println(String text) {
        // Synchronized here, while print is not; every line ends with CR LF.
        print(text + "\r\n");
    }

    public void clearScreen() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                currentRxCounter = 0;
                currentLineCounter = 0;
                currentLineDisplayCounter = 0;
                // Clearing the pane empties the document, so the parse position must be reset to 0
                // along with the counters.
                displayPane.setText("");
                rxCounter.setText("");
                lineCounter.setText("");
                exceptionParserPos = 0;
            }
        });
    }

    public void setCommandOut(Writer commandOut) {
        this.commandOut = commandOut;
    }

    protected void onCommand(String cmd) {
        if (commandOut != null) {
            try {
                // Flushed at once so each command leaves without waiting for more input.
                commandOut.write(cmd);
                commandOut.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ---------------------------------------------------------------------
    // Nested Types
    // ---------------------------------------------------------------------

    protected static class OnEnterElement {

        /**
         * Label that the combo box shows through toString.
         */
        public String text;

        /**
         * Suffix appended to each typed command.
         */
        public String onEnter;

        public OnEnterElement(String text, String onEnter) {
            this.text = text;
            this.onEnter = onEnter;
        }

        @Override
        public String toString() {
            return text;
        }

    }

}
