/*
 * Checks several data set and editor pieces against real files and objects. It covers
 * XLSDTODataSet reading workbooks built from its own generated templates, DataFile reading a
 * delimited file, DataSetController keeping or dropping sample properties, StaticCtor calling a
 * void static method, and SelectTypeDialog opening the class browser. The spreadsheet tests share
 * one pattern: generate the template into a temporary file, reopen it with POI, add data rows
 * below the template rows and write it back. They then build the data set from a DataSet XML
 * element naming the file and the bean class. Apart from Ticker.calls, which is static, no state
 * is shared between tests.
 */
package com.obvelor.lisa.datasets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.dynexec.StaticCtor;
import com.obvelor.lisa.dynexec.dtodatasets.SelectTypeDialog;
import com.obvelor.lisa.dynexec.dtodatasets.XLSDTODataSet;
import com.obvelor.lisa.editor.DataSetController;
import com.obvelor.lisa.test.DataFile;
import com.obvelor.lisa.test.DataSet;
import com.obvelor.lisa.test.DataSetImpl;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.cpdlg.ClasspathDlg;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Timer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Element;

/**
 * The DTO spreadsheet data set reading a workbook made from its own template: the template is
 * generated for a bean, two rows are filled in as a user would, and the data set returns them in
 * order and starts over after the last one.
 */
public class DtoSpreadsheetTemplateTest {

    /**
     * JUnit creates a fresh folder before each test and deletes it afterwards, so file names used
     * by different tests cannot collide.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The bean the template is made for. */
    public static class Person {
        private String name;
        private int age;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }
    }

    @Test
    public void readsTheRowsOfASheetMadeFromItsOwnTemplate() throws Exception {
        // The template is written and closed before POI reads it back, so the data rows are added
        // to the workbook the data set generated, not to a hand-built one.
        File xls = tmp.newFile("people.xls");
        try (OutputStream os = new FileOutputStream(xls)) {
            XLSDTODataSet.generateTemplateXLS(os, Person.class, true);
        }
        HSSFWorkbook book;
        try (InputStream is = new FileInputStream(xls)) {
            book = new HSSFWorkbook(is);
        }
        Sheet sheet = book.getSheetAt(0);
        // The test takes zero-based row index 7 of the first sheet as the header, with one field
        // name per column, and writes data from row index 9 on.
        Row header = sheet.getRow(7);
        String[][] people = {{"Ann", "31"}, {"Bob", "47"}};
        for (int r = 0; r < people.length; r++) {
            Row row = sheet.createRow(9 + r);
            // Column 1 gets a per-row key, p0 and p1; field values go in the columns from 2 on.
            row.createCell(1).setCellValue("p" + r);
            // Columns are matched by header text rather than by position, so the test does not
            // depend on the order in which the template lists the bean's properties; the null
            // check skips columns without a header cell.
            for (int c = 2; c <= header.getLastCellNum(); c++) {
                if (header.getCell(c) != null) {
                    String field = header.getCell(c).getStringCellValue();
                    // Any header other than name gets the age: row 0 writes Ann under name and the
                    // string 31 elsewhere, and the assertion expects it back as the int 31.
                    row.createCell(c).setCellValue("name".equals(field) ? people[r][0] : people[r][1]);
                }
            }
        }
        try (OutputStream os = new FileOutputStream(xls)) {
            book.write(os);
        }

        // The element names the data set people, so each record holds the bean under people and
        // its row number under people_RowNum.
        Element el = XMLUtils.openXMLDocFromStrBuffer("<DataSet type=\"" + XLSDTODataSet.class.getName()
                + "\" name=\"people\"><location>" + xls.getAbsolutePath() + "</location><dto>"
                + Person.class.getName() + "</dto></DataSet>").getDocumentElement();
        DataSet ds = DataSetImpl.dataSetFactory(true, el, Collections.<String, Object>emptyMap());

        // Three reads from two rows: the third shows the data set wrapping to the first row again,
        // giving Ann/31#1 Bob/47#2 Ann/31#1, with row numbers counted from 1.
        String[] seen = new String[3];
        for (int i = 0; i < seen.length; i++) {
            Map<String, ?> rec = ds.getRecord(null);
            Person p = (Person) rec.get("people");
            seen[i] = p.getName() + "/" + p.getAge() + "#" + rec.get("people_RowNum");
        }
        assertEquals("Ann/31#1 Bob/47#2 Ann/31#1", String.join(" ", seen));
    }

    /** An order with lines, each line with its own parts: arrays inside array elements. */
    public static class Part {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Line sits inside Order.lines and holds its own Part array, so the bean has arrays at two
     * levels.
     */
    public static class Line {
        private String sku;
        private Part[] parts;

        public String getSku() {
            return sku;
        }

        public void setSku(String sku) {
            this.sku = sku;
        }

        public Part[] getParts() {
            return parts;
        }

        public void setParts(Part[] parts) {
            this.parts = parts;
        }
    }

    public static class Order {
        private String id;
        private Line[] lines;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public Line[] getLines() {
            return lines;
        }

        public void setLines(Line[] lines) {
            this.lines = lines;
        }
    }

    @Test
    public void readsTheArraysOfEachArrayElementByThatElementsKey() throws Exception {
        File xls = tmp.newFile("orders.xls");
        try (OutputStream os = new FileOutputStream(xls)) {
            XLSDTODataSet.generateTemplateXLS(os, Order.class, true);
        }
        HSSFWorkbook book;
        try (InputStream is = new FileInputStream(xls)) {
            book = new HSSFWorkbook(is);
        }
        // per sheet: the row's key, the key of the row holding it, then its value
        String[][][] sheets = {{{"o1", "first"}}, {{"l1", "o1", "A"}, {"l2", "o1", "B"}},
                {{"p1", "l1", "a"}, {"p2", "l2", "b"}, {"p3", "l2", "c"}}};
        // Sheet indexes 0, 1 and 2 are taken as the Order, Line and Part sheets, and each row's
        // strings go into consecutive columns starting at column 1.
        for (int s = 0; s < sheets.length; s++) {
            for (int r = 0; r < sheets[s].length; r++) {
                Row row = book.getSheetAt(s).createRow(9 + r);
                for (int c = 0; c < sheets[s][r].length; c++) {
                    row.createCell(1 + c).setCellValue(sheets[s][r][c]);
                }
            }
        }
        try (OutputStream os = new FileOutputStream(xls)) {
            book.write(os);
        }

        Element el = XMLUtils.openXMLDocFromStrBuffer("<DataSet type=\"" + XLSDTODataSet.class.getName()
                + "\" name=\"orders\"><location>" + xls.getAbsolutePath() + "</location><dto>"
                + Order.class.getName() + "</dto></DataSet>").getDocumentElement();
        // Lines attach to the order whose key they name and parts to the line whose key they name,
        // so l1 gets p1 and l2 gets p2 and p3, giving A:a B:bc in the order the rows were written.
        Order order = (Order) DataSetImpl.dataSetFactory(true, el, Collections.<String, Object>emptyMap())
                .getRecord(null).get("orders");
        StringBuilder seen = new StringBuilder();
        for (Line line : order.getLines()) {
            seen.append(line.getSku()).append(':');
            for (Part part : line.getParts()) {
                seen.append(part.getName());
            }
            seen.append(' ');
        }
        assertEquals("A:a B:bc ", seen.toString());
    }

    /** A delimited file with no at-end action: getAllRecord gives each data row once and stops. */
    @Test(timeout = 20000)
    public void getAllRecordReadsEachRowOfADelimitedFileOnce() throws Exception {
        File csv = tmp.newFile("people.csv");
        try (OutputStream os = new FileOutputStream(csv)) {
            os.write("name,age\nAnn,31\nBob,47\n".getBytes("UTF-8"));
        }
        DataFile ds = new DataFile();
        ds.setName("people");
        ds.setDelim(",");
        ds.setLocation(csv.getAbsolutePath());

        // The header line name,age is not returned as a row, so two data rows give a size of 2;
        // the test timeout ends the run if reading does not stop at the end of the file.
        List<List<String>> rows = ds.getAllRecord();

        assertEquals(2, rows.size());
        assertEquals("Ann", rows.get(0).get(0));
        assertEquals("Bob", rows.get(1).get(0));
    }

    /** The editor reads a data set's sample back only while it holds java and project classes. */
    @Test
    public void editorReadsBackASampleOfJavaAndProjectClassesOnly() throws Exception {
        DataFile ds = new DataFile();
        ds.setName("people");
        HashMap<Object, Object> sample = new HashMap<Object, Object>();
        sample.put("name", "Ann");
        ds.setSampleProps(sample);
        // The controller's sample comes from migrate; the first assertion shows a plain String
        // value is kept.
        DataSetController dsc = new DataSetController();
        dsc.migrate(ds);
        assertEquals("Ann", dsc.getSampleProps().get("name"));

        // The same map is changed in place and migrated again; one javax value is enough for the
        // whole sample to come back empty, not just that entry.
        sample.put("tag", new javax.xml.namespace.QName("person"));
        dsc.migrate(ds);
        assertTrue(dsc.getSampleProps().isEmpty());
    }

    /** A static method a cell names; it counts its calls and returns nothing. */
    public static class Ticker {
        public static int calls;

        public static void tick() {
            calls++;
        }
    }

    /** A static constructor cell naming a void method runs it once. */
    @Test
    public void aStaticMethodNamedInACellRunsOnce() {
        // The two nulls are passed as they stand; the count is 1 only as long as nothing else in
        // the JVM calls tick, since calls is static.
        StaticCtor.invokeMethod(Ticker.class, "tick", null, null);
        assertEquals(1, Ticker.calls);
    }

    /** Asked for the element type of a list, the "..." button opens the class browser. */
    @Test(timeout = 60000)
    public void theElementTypeDialogBrowsesTheClasspath() {
        // Assume skips rather than fails the test on a headless JVM, where Swing windows cannot be
        // created.
        Assume.assumeFalse("the dialog needs a display", GraphicsEnvironment.isHeadless());
        final AtomicBoolean browsed = new AtomicBoolean();
        // A Swing Timer fires on the event thread every 200 ms, so it can find the showing class
        // browser and dispose it while the test thread is inside actionPerformed; the 60-second
        // timeout ends the test if no browser ever appears.
        Timer closer = new Timer(200, e -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof ClasspathDlg && w.isShowing()) {
                    browsed.set(true);
                    w.dispose();
                }
            }
        });
        closer.start();
        SelectTypeDialog dialog = SelectTypeDialog.getContainedTypeForCollection(List.class);
        // The event is sent straight to the dialog with the classpathDialog command, standing in
        // for a click on the browse button.
        dialog.actionPerformed(new ActionEvent(dialog, 0, "classpathDialog"));
        // The timer is stopped before asserting so it does not keep polling windows during later
        // tests.
        closer.stop();
        assertTrue(browsed.get());
    }
}
