/*
 * Serves the rows of a delimited text file as test data, one map per row. Either initialize
 * overload stores the location, charset and delimiter, plus the bundle flag from XML, and then
 * calls initParser. initParser opens the file through loadFromExternal, wraps it in a CSVReader
 * and takes the first line as the column titles. getRecord either delegates to the base class's
 * random path or calls getNextRecord, which reads the next line, resolves each cell against the
 * test state and keys it by its title. At end of file it either returns null, when an at-end
 * setting exists, or calls reset() to reopen the file and start again from the first data row. The
 * haveInitialized flag turns initParser into a no-op after it succeeds, so reset clears the flag
 * before reopening.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.GuiMenuBar;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.utils.LisaBrowseForStreamButton;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.csv.CSVReader;
import com.obvelor.util.swing.InputDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Implementation of a delimited file data set
 */
@com.obvelor.lisa.annotations.DataSet( nameKey          = "com.obvelor.lisa.test.DataFile.name",
                            descriptionKey   = "com.obvelor.lisa.test.DataFile.description",
                            moduleKey        = "com.obvelor.lisa.core.ModuleCore",
                            category         = "knowndatasets",
                            controller       = "com.obvelor.lisa.editor.DataSetController",
                            editor          = "com.obvelor.lisa.editor.DefaultDataSetEditor")
public class DataFile extends DataSetImpl implements Serializable {

    /**
     * Resolved once at class load from the legacy resource bundle; getTypeName returns it
     * unchanged.
     */
    private static final String TYPE_NAME = ModuleLegacy.resources.get("test.datafile.typeNameMsg");

    private static final Logger logger = Logger.getLogger(DataFile.class);
    
    /**
     * Restricts the browse button in DTOInputComponent to files with the "txt" extension.
     */
    public static final SimpleFileFilter txtFF = new SimpleFileFilter(
            new String[]{"txt"}, 
            ModuleCore.resources.get("autogen.test.DataFile.str.0")
        );

    /**
     * These keys name both the XML child elements read by initialize(Element, Map) and the
     * parameters built in getParameters; BUNDLE is read only from XML.
     */
    @NonNls public static final String LOCATION = "location";
    @NonNls public static final String CHARSET_TAG = "charset";
    @NonNls public static final String DELIM = "delim";
    @NonNls public static final String TAB_STR = "\t";
    @NonNls public static final String BUNDLE = "bundle";

    //data for this node
    private String delim;
    /**
     * May hold state-variable references, which are resolved through TestExec.parseInState each
     * time the file is opened or checked.
     */
    private String loc;
    private Charset charset;
    private boolean bundle;

    //runtime data
    private Vector<String> titles;
    /**
     * Null until initParser has run once; getNextRecord uses this to open the file lazily on the
     * first read.
     */
    protected transient CSVReader parser = null;
    protected transient Reader fileHandle;
    
    private static final long serialVersionUID = -2106875940672553448L;

    /**
     * The location after variable resolution, recorded by loadFromExternal each time the file is
     * opened.
     */
    private String csvFileName;
    /**
     * Counts the lines consumed since the file was last opened, with the title line included;
     * initParser sets it to 0, and it is increased once for the titles and once for each data row.
     */
    private int linesRead;
    /**
     * Set only after the titles have been read successfully, and cleared by reset, so initParser
     * opens the file at most once per reset.
     */
    private boolean haveInitialized = false;

    //#region instantiation
    public DataFile() throws RemoteException {}
    //#endregion
    //#region public/protected methods

    public String getTypeName() {return TYPE_NAME;}

    /**
     * Adds three settings to the base list, defaulting to an empty location, an empty charset name
     * and a comma delimiter when they are unset.
     */
    public synchronized ParameterList getParameters() throws RemoteException {
        ParameterList p = super.getParameters();

        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.datafile.fileparam"), LOCATION, loc == null ? "" : loc, InputStream.class, true));
        p.addParameter(new Parameter(ModuleCore.resources.get("autogen.editor.FileNodeEditor.str.6"), CHARSET_TAG, charset == null ? "" : charset.name(), Charset.class));
        // The delimiter choices offered are null, comma, tab, colon and pipe.
        p.addParameter(new Parameter(ModuleLegacy.resources.get("test.datafile.delimparam"), DELIM, delim == null ? "," : delim, new String[]{null, ",", TAB_STR,":","|"}, true));
        return p;
    }

    /**
     * A null delimiter falls back to a comma, the same default that getParameters shows.
     */
    public synchronized void setDelim(String delim) {
        if (delim == null) {
            delim = ",";
        }
        else if (delim.equalsIgnoreCase(TAB_STR)){
            delim = TAB_STR;
        }
        this.delim = delim;
    }
    public synchronized void setLocation(String loc) {this.loc = loc;}
    public synchronized String getLocation() {return loc;}
    public Charset getCharset() {return charset;}
    public void setCharset(Charset charset) {this.charset = charset;}
    public synchronized boolean isBundle() {return bundle;}
    private synchronized void setBundle(boolean b) {this.bundle = b;}

    /**
     * @see com.obvelor.lisa.test.DataSet#getRecord(Map)
     */
    public synchronized Map<String,?> getRecord(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException {
        // The random path comes from the base class; the sequential path is this class's
        // getNextRecord.
        if (isRandom()) {
            return getRandomRecord(testState);
        }
        else {
            return getNextRecord(testState);
        }
    }

    protected Map<String,?> getNextRecord(Map<Serializable, Serializable> testState) throws TestRunException, RemoteException {

        // Opens the file on first use and wraps definition errors as run errors, because this
        // method declares only TestRunException and RemoteException.
        if (parser == null) {
            try {
                initParser();
            }
            catch (TestDefException e) {
                throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.3"), e);
            }
        }

        // we can make TestExec calls even here 'cause we have a state
        if (testState == null) testState = Collections.emptyMap();

        // A throwaway TestExec is built around an empty TestCase so that cell values containing
        // variable references can be resolved against the caller's state.
        TestExec testExec = new TestExec(new TestCase(), ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSet.str.4"), null, -1, -1);
        testExec.setStateValues((Map)testState, false, false);

        LinkedHashMap<String,String> map  = new LinkedHashMap<String,String>();

        // Stops early only when an at-end setting exists; without one, the read below proceeds and
        // may wrap to the start.
        int nextRow = getNextRow(testState);
        if (isAfterLastRow(nextRow) && getAtend() != null) {
            return null;
        }

        // The row number sets only currentRow and the _RowNum value; the parser always reads
        // whichever line follows the last one it returned.
        nextRow = makeValidNextRow(nextRow);
        setCurrentRow(nextRow);
        try {
            String[] values = parser.getLine();
            // A null line means end of file. With at-end configured the method returns null;
            // otherwise reset reopens the file and rereads the titles, and the first data row is
            // read with the row counter back at 0.
            if (values == null) {
                if (getAtend() != null) {
                    return null;
                }
                else {
                    logger.debug("delimited data set ran out of values and was told to start over, so starting over");
                    reset();
                    nextRow = 0;
                    setCurrentRow(nextRow);
                    values = parser.getLine();
                    // Reached when the file has a title line but no data rows, so wrapping cannot
                    // produce a record.
                    if (values == null)
                    {
                        String msg = ModuleCore.resources.get("autogen.test.DataFile.str.4", getName());
                        logger.warn(msg);
                        throw new TestRunException(msg, new NullPointerException());
                    }
                }
            }
            linesRead++;

            // Cells are matched to titles by position, and missing trailing cells become "". For
            // example, titles [a,b,c] with the line "1,2" give a=1, b=2, c="". Cells beyond the
            // last title are dropped, and for duplicate titles such as [id,id] with values [1,2]
            // the later value wins, giving id=2.
            for (int i = 0; i < titles.size(); i++) {
                try {
                    map.put(titles.get(i), testExec.parseInState(values[i]));
                }
                catch (IndexOutOfBoundsException e) {
                    map.put(titles.elementAt(i), "");
                }
            }

            // add the "special" DataSetName_RowNum special variable
            map.put(getName() + "_RowNum", String.valueOf(nextRow + 1 /* 0-relative */));
            // Being a LinkedHashMap, the result lists the columns in title order, with the _RowNum
            // entry last.
            return map;
        }
        catch (IOException e1) {
            throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.5"), e1);
        }
    }

    /** get the titles for the data returned in getRecord */
    public synchronized Vector<String> getTitle() throws TestRunException {return titles;}

    /** 
     * gets the values of all data rows in the file
     */
     public synchronized List<List<String>> getAllRecord() throws TestRunException {
        // Each inner list holds one row's values in title order, followed by its row number
        // string.
        List<List<String>> allRecords = new ArrayList<List<String>>();
        try {
            // Once the file is open, initParser does nothing, so collection starts from wherever
            // the parser currently is.
            initParser();
            Map map = getNextRecord(null);
            // getNextRecord never returns an empty map because RowNum is always added, so the loop
            // ends on a null record or when the data set wraps back to its first row.
            while (map != null && !map.isEmpty()) {
                List<String> r = new ArrayList<String>();
                
                int i = 0;
                
                for (Iterator it = map.values().iterator(); it.hasNext();) {
                    i++;
                    
                    try {
                        r.add((String)it.next());
                    }
                    catch (IndexOutOfBoundsException e) {
                        map.put(titles.elementAt(i), "");
                    }
                }
                
                allRecords.add(r);
                // A wrap to the first row calls reset, which sets linesRead back to 2. For a title
                // line plus three rows, linesRead is 4 after the last row, then drops to 2 on the
                // wrap, so 2 <= 4 ends the loop without repeating row one.
                int before = linesRead;
                map = getNextRecord(null);
                if (linesRead <= before) break;
            }
        }
        catch (Exception e) {
            // Every failure is reported as a TestRunException, including RuntimeExceptions raised
            // by reset during a wrap.
            throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.6"), e);
        }
        
        return allRecords;
    }

    /**
     * Errors while closing are only logged, so the base class is still destroyed; its
     * RemoteException is rethrown unchecked because this override declares none.
     */
    public synchronized void destroy () {
        try {
          if(parser!=null){
            parser.close();
          }        
        }
        catch (IOException e) {
            logger.debug("Couldn't close data file: " + e.getMessage(), e);
        }
        try {
            super.destroy();
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * @see com.obvelor.lisa.test.DataSet#initialize(Element, Map)
     */
    public synchronized void initialize(Element dataset, Map tcProps) throws TestDefException {
        // A child element that is absent leaves the matching setter to handle whatever value
        // XMLUtils returns for it.
        try {
            setLocation(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, LOCATION)));
            setCharset(StreamHelp.getCharset(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, CHARSET_TAG))));
            setDelim(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, DELIM)));
            // The bundle flag uses false as the fallback when the element is missing or
            // unreadable.
            setBundle(StrUtil.safeBooleanValue(XMLUtils.getChildText(XMLUtils.findChildElement(dataset, BUNDLE)), false));
            
            // In the GUI, a missing name or location only shows a warning and returns without
            // opening the file; elsewhere it is a definition error.
            if (getName() == null || getLocation() == null) {
                if (LicenseHelper.isGUI()){
                     JOptionPane.showMessageDialog(LisaFrame.getMe(),
                         ModuleCore.resources.get("autogen.test.DataFile.str.18"),
                         ModuleCore.resources.get("autogen.test.DataFile.str.10"), 2);                                 
                    return;
                }
                throw new TestDefException(name, ModuleLegacy.resources.get("test.datafile.needstuff"), null);
            }

            // If the path does not resolve now, the file is left unopened, and getNextRecord opens
            // it lazily later.
            if( !verifyFileExists() ) return;
            
            initParser();
        }
        catch (TestDefException e) {
            // Passed through unchanged, so that the general catch below does not wrap it again.
            throw e;
        }
        catch (Exception ex) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.datafile.readprob"), ex);
        }
    }

    private boolean verifyFileExists() throws TestDefException, TestRunException
    {
        // The location is resolved against the test-case properties before checking it, so paths
        // built from variables can still pass.
        String nl = TestExec.parseInState(loc, getTestCaseProps());
        if( StreamHelp.checkFileStreamExists(nl) ) return true;
        // Local data sets and non-GUI runs only log a warning and report failure; only a GUI run
        // prompts for a new path.
        if (isLocal() || !LicenseHelper.isGUI()){
            String msg = "The path: "+loc+" used in dataset: "+name+
            " cannot be resolved statically. It is possible that it may be resolved at runtime. If it does not; please change the path to a valid value.";
            logger.warn(msg);
            return false;    
        }

        // The dialog is prefilled with the resolved path and returns the text typed, or null when
        // cancelled.
        String newLocation = InputDialog.showInputDialog(
        		LisaFrame.getMe(), 
        		ModuleCore.resources.get("autogen.test.DataFile.str.7"), 
        		ModuleCore.resources.get("autogen.test.DataFile.str.8"), 
                    0,
                    new DTOInputComponent(TestExec.parseInState(loc, getTestCaseProps())),
                    false
            );

        // Cancelling, or entering the same path again (compared case-insensitively), shows an
        // error and reports failure.
        if( newLocation == null ||  loc.equalsIgnoreCase(newLocation))
        {
            JOptionPane.showMessageDialog(LisaFrame.getMe(), ModuleCore.resources.get("autogen.test.DataFile.str.9",new String[]{loc,name,System.getProperty("line.separator")}), ModuleCore.resources.get("autogen.test.DataFile.str.10"), 2);
            return false;
        }
        // The new path is stored and checked again by a recursive call, which may prompt again;
        // this call then returns true.
        loc = newLocation;
        verifyFileExists();
        return true;
    }
    
    /**
    * @see com.obvelor.lisa.test.DataSet#initialize(ParameterList, TestExec)
    */
    public synchronized void initialize(ParameterList pl, TestExec ts) throws TestDefException {
        // Location and delimiter are resolved against the supplied TestExec before they are
        // stored, but the charset name is used as given.
        setLocation(ts.parseInState(pl.getParameterValue(LOCATION)));
        setCharset(StreamHelp.getCharset(pl.getParameterValue(CHARSET_TAG)));
        setDelim(ts.parseInState(pl.getParameterValue(DELIM)));

        // don't let the UI kick unless we've "instantiated" the loc
        if (getLocation() == null || getLocation().length() == 0) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.datafile.needstuff"), null);
        }

        // Any failure other than a TestDefException is reported with the same missing-settings
        // message as the empty-location check.
        try {
            initParser();
        }
        catch (TestDefException e) {
            throw e;
        }
        catch (Exception e) {
            throw new TestDefException(name, ModuleLegacy.resources.get("test.datafile.needstuff"), null);
        }
    }
   
    /**
     * The input component for the dialog in verifyFileExists: a 35-column text field with a browse
     * button beside it, and getInput returns the field's text.
     */
    public static class DTOInputComponent extends JPanel implements InputDialog.InputComponent {
        private JTextField tf;
        private transient LisaBrowseForStreamButton dot;


        public DTOInputComponent(String loc) {
            super(new GridBagLayout());
            tf = new JTextField(loc, 35);
            dot = new LisaBrowseForStreamButton(true, txtFF, tf, false);
            dot.setIcons(GuiMenuBar.fileSysIcon, GuiMenuBar.classPathIcon, GuiMenuBar.urlIcon);

            // Both widgets sit in row 0: the field stretches horizontally, and the button keeps
            // its natural size after a 5-pixel gap.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridy = 0;
            gbc.insets = new Insets(0, 0, 0, 0);

            gbc.fill = GridBagConstraints.HORIZONTAL;
            gbc.weightx = 1.0;
            add(tf, gbc);

            gbc.insets = new Insets(0, 5, 0, 0);
            gbc.fill = GridBagConstraints.NONE;
            gbc.weightx = 0;
            add(dot.getComponent(), gbc);

        }

        @Override
        public String getInput() {
            return tf.getText();
        }

        @Override
        public JComponent getComponent() {
            return this;
        }
    }

    /**
     * Resolves location and delimiter against the test-case properties and checks them in order:
     * location present, file readable, delimiter present. The first check that fails throws.
     */
    private void checkValid(Map<?,?> testState) throws TestDefException {
        String dsName, sLoc, sDelim;

        dsName = StrUtil.safeString(name);

        sLoc = null;              // using variables in local & remote environments
        // Locking on the field's String value only excludes other code that locks the same string
        // instance; this method throws a NullPointerException if delim is null.
        if (loc != null) synchronized (loc) {     // important for synchronization, since vars can
            sLoc = TestExec.parseInState(loc, getTestCaseProps()); // be dynamically updated
        }

        sDelim = null;
        synchronized (delim) {
            sDelim = TestExec.parseInState(delim, getTestCaseProps());
        }

        if (StrUtil.isEmpty(sLoc)) {
            logger.warn("For the Delimited File data set '" + dsName + "', Location value isn't specified.");
            throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DataFile.str.12"), null);
        }
        if (!StreamHelp.checkFileStreamExists(sLoc)) {
            logger.warn("For the Delimited File data set '" + dsName + "', the file does not exist or could not be read.");
            throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DataFile.str.13"), null);
        }
        if (StrUtil.isEmpty(sDelim)) {
            logger.warn("For the Delimited File data set '" + dsName + "', the Delimiter value isn't specified.");
            throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DataFile.str.14"), null);
        }
    }

    /**
     * Reopening rereads the title line and restarts linesRead. A reopen failure becomes a
     * RuntimeException because reset declares no checked exceptions, so getNextRecord's wrap path
     * can throw it.
     */
    public synchronized void reset(){
        logger.debug("CSV data set reset");
        if (parser != null) {
            try {
                parser.close();
            }
            catch (IOException e) {
                logger.warn("Trouble closing the csv parser!", e);
            }
        }

        haveInitialized = false;
        try {
            initParser();
        } catch (TestDefException e) {
            logger.warn("Trouble resetting the csv parser!", e);
            throw new RuntimeException(e);
        }
    }
    
    private synchronized void initParser() throws TestDefException {
        if (haveInitialized) return;
        // The titles are rebuilt on every real open, so a reset picks up any change to the header
        // line.
        titles = new Vector<String>();
        try {
            // The stream is kept open across calls; the parser wrapping
            // it is closed in destroy() and reset().
            fileHandle = loadFromExternal();
            
            linesRead = 0;
            parser = new CSVReader(fileHandle, delim);
          
            // set the titles to the first row
            String[] currentLine = parser.getLine();
            // An empty file, or a first line that parses to a single empty field, cannot supply
            // titles.
            if (!isValidLine(currentLine)) {
                throw new TestDefException(ModuleCore.resources.get("autogen.test.DataFile.str.15"), null);
            }
            for (String title : currentLine) {
                titles.add(title);
            }
            linesRead++;
            
            // Set last, so a failure anywhere above leaves the flag false and the next call tries
            // to open the file again.
            haveInitialized = true;
        }
        catch (IOException e1) {
            throw new TestDefException(ModuleCore.resources.get("autogen.test.DataFile.str.16"), e1);
        }
    }

    private boolean isValidLine(String[] line) {
        // A null line (end of file) and a line with one empty field both count as having no
        // content.
        if (line == null || (line.length == 1 && line[0].equals(""))) return false;
        return true;
    }
    
    /**
     *  Returns a reader pointed at .csv file
     */ 
    private Reader loadFromExternal() throws IOException {
      // Resolving the location on every open means a reopened file follows the current property
      // values.
      csvFileName = TestExec.parseInState(loc, getTestCaseProps());
      return StreamHelp.toReader(csvFileName, charset);
    } 
    
    
    /**
     * @see com.obvelor.lisa.test.DataSetImpl#getSize()
     */
    public synchronized int getSize() {
        // linesRead includes the title line, so after three data rows it is 4 and this returns 5;
        // the count reflects lines read so far, not the length of the file.
        return linesRead + 1 /* 0-relative */;
    }
    
    /**
     * Validation runs checkValid before opening the file, so a missing location or delimiter is
     * reported before any read is attempted.
     */
    public synchronized void validateData(Map<Serializable,Serializable> testState) throws RemoteException, TestRunException {
        try {
            checkValid(testState);
            initParser();
        }
        catch (TestDefException e) {
            logger.warn("DataFile Data set '" + name + "' is invalid.");
            throw new TestRunException(e.getMessage(), e);
        }
        // This guard covers the case where initParser returns without rereading the file and the
        // title list is empty.
        if (titles == null || titles.size() == 0) {
            throw new TestRunException(ModuleCore.resources.get("autogen.test.DataFile.str.17",loc), null);
        }
    }
}
