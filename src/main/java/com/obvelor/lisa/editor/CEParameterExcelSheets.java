/*
 * Edits a parameter that holds a spreadsheet location, using a text field and a browse button.
 * Choosing a file with the button, or pressing Enter in the field, opens the workbook with Apache
 * POI and reads every sheet name. Those names become the choice list of the "sheetname" parameter
 * in the shared parameter list, which is then pushed into the companion combo box. setParameter
 * builds the field and button, so it must run before display or the component getters.
 * setParameterList and setComboBox must both be called before a workbook is read.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.dynexec.dtodatasets.XLSDTODataSetEditor;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.swing.AbstractParameterCustomEditor;
import com.obvelor.lisa.swing.ParameterComboBox;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.Style;
import com.obvelor.util.swing.controls.LisaLabel;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.IOException;
import java.io.InputStream;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Custom editor to use with the parameter list method.
 * Similar to a file chooser.
 * Has a drop down list of all the sheets in the excel book
 */
public class CEParameterExcelSheets extends AbstractParameterCustomEditor {

    protected static Log cat = LogFactory.getLog("com.obvelor.lisa.editor.CEParameterExcelSheets ");
    Parameter p = null;
    /**
     * Combo box that shows the sheet choices. It is supplied through setComboBox and is given the
     * rebuilt parameter each time a workbook is read.
     */
    ParameterComboBox cb = null;
    ParameterList pl;
    JTextField tf;
    LisaBrowseForStreamButton dot;
    /**
     * Optional. When it is null, file names are opened exactly as typed, with no state
     * substitution.
     */
    TestExec ts = null;

    public void setTestExec(TestExec testExec) {
        ts = testExec;
    }

    public void setParameterList(ParameterList pl) {
        this.pl = pl;
    }

    public void setParameter(Parameter p) {
        this.p = p;
        tf = new JTextField(20);

        // The anonymous subclass overrides setEditBoxText. A browse selection therefore fills the
        // text field and also reloads the sheet list.
        dot = new LisaBrowseForStreamButton(true, XLSDTODataSetEditor.xlsFF, tf, false) {

            protected void setEditBoxText(String s) {
                super.setEditBoxText(s);
                setComboboxValue(s);
            }
        };
        dot.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);

        tf.addKeyListener(new KeyListener() {

            public void keyTyped(KeyEvent e) {
            }

            public void keyPressed(KeyEvent e) {
            }

            // Only Enter reloads the sheet names, because other keys just edit the text. The cb
            // check keeps Enter from doing anything before setComboBox has been called.
            public void keyReleased(KeyEvent e) {
                if (e.getKeyChar() == '\n' && cb != null) {
                    String fileName = tf.getText();
                    setComboboxValue(fileName);
                }
            }
        });
    }

    public Component getLeftComponent(Style s) {
        return new LisaLabel(p.getName());
    }

    public Component getCenterComponent(Style s) {
        return tf;
    }

    public Component getRightComponent(Style s) {
        return dot.getComponent();
    }

    /**
     * Fills the field from the stored value. For a non-empty value it also reads that workbook, so
     * the sheet list matches the saved file as soon as the editor opens.
     */
    public void display() {
        tf.setText(p.getValue());
        if (!StrUtil.isEmpty(p.getValue())) {
            setComboboxValue(p.getValue());
        }
    }

    public String validate() {
        return null;
    }

    /**
     * Stores the raw text rather than the parsed name, so any state references typed by the user
     * are kept for later substitution.
     */
    public void save() {
        p.setValue(tf.getText());
    }

    public void setComboBox(ParameterComboBox cb) {
        this.cb = cb;
    }

    private void setComboboxValue(String fileName) {

        try {

            // With a TestExec present, state references in the name are resolved before the file
            // is opened. The unparsed name is still used for the error log below.
            String get = ts == null ? fileName : ts.parseInState(fileName);
            Workbook wbObj;
            // try-with-resources closes the stream as soon as the workbook has been built from it.
            try (InputStream is = StreamHelp.fileOpener(get)){
                // This will autodetect both OOXML (.xlsx) and OLE2 (.xls) formats
                wbObj = WorkbookFactory.create(is);
            } catch (InvalidFormatException e) {
                // A file that is not a recognised workbook format is logged, and the sheet list is
                // left as it was.
                cat.error(e.toString(), e);
                return;
            }

            // Get the number of sheets present in the excel document
            int totalNoOfSheets = wbObj.getNumberOfSheets();
            // Names are taken in workbook order. For example, a book with 3 sheets fills indexes
            // 0, 1 and 2 with the first, second and third sheet names.
            String excelSheetNames[] = new String[totalNoOfSheets];
            for (int i = 0; i < totalNoOfSheets; i++) {
                excelSheetNames[i] = wbObj.getSheetName(i);
            }
            // Setting the type of the "sheetname" parameter to the name array turns it into a
            // fixed choice list. cb.setParameter then makes the combo re-read those choices.
            Parameter param = pl.getParameter("sheetname");
            param.setType(excelSheetNames);
            cb.setParameter(param);

        } catch (IOException ioe) {
            // Read failures are logged, and the earlier sheet list stays in place.
            cat.error("Exception while reading the Workbook: " + ioe+ " ORIGINAL: "+fileName);
        }

    }

}
