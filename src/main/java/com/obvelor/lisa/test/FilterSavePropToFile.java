/*
 * Writes the current value to filter into a file whose path comes from the file parameter.
 * initialize reads the path and append flag from an XML element, and getParameters reports both
 * back for editing. At run time subPostFilter expands the path, has ensureDirectory create or
 * check the parent folder, then writes raw bytes for byte arrays and toString text for any other
 * value. Every failure during the write is rethrown as a TestRunException carrying the resource
 * message and the cause's message.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;

import org.apache.commons.io.FilenameUtils;
import org.w3c.dom.Element;

/**
 * Saves out the value to filter to a file
 */

@Filter(
        nameKey="com.obvelor.lisa.test.FilterSavePropToFile.name",
        descriptionKey="com.obvelor.lisa.test.FilterSavePropToFile.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category={
                "html_favorites",
                "java",
                "other",
                "util",
                "xml_favorites"
                },
        controller="com.obvelor.lisa.editor.FilterController",
        editor="com.obvelor.lisa.editor.DefaultFilterEditor"
)
public class FilterSavePropToFile extends FilterBaseImpl {

    private static final long serialVersionUID = 2703951360479847481L;

    @NonNls
    private final static String FILE_PARAM = "file";
    private final static String FILE_PARAM_DESC = ModuleLegacy.resources.get("test.fsavep2f.filedesc");

    @NonNls
    private final static String APPEND_PARAM = "append";
    private final static String APPEND_PARAM_DESC = ModuleLegacy.resources.get("test.fsavep2f.appenddesc");

    // Path as written in the test; it may hold state references and is expanded on each run in
    // subPostFilter.
    private String file;
    // Passed unchanged as the append flag to every StreamHelp write.
    private boolean appendMode;

    @NonNls
    public static final String copyrightNotice = "Copyright 2013 Example Vendor Ltd.  All rights reserved";

    /**
     * @return the file
     */
    public String getFile() {
	return file;
    }

    /**
     * @param file the file to set
     */
    public void setFile(String file) {
	this.file = file;
    }

    /**
     * @return the appendMode
     */
    public boolean isAppendMode() {
	return appendMode;
    }

    /**
     * @param appendMode the appendMode to set
     */
    public void setAppendMode(boolean appendMode) {
	this.appendMode = appendMode;
    }

    public String getTypeName() {
        return ModuleLegacy.resources.get("test.fsavep2f.typeNameMsg");
    }
    
    public ParameterList getParameters() {
	ParameterList p = new ParameterList();
	p.addParameter(new Parameter(FILE_PARAM_DESC, FILE_PARAM, file, OutputStream.class));
	// The flag is reported in string form, so false becomes "false".
	p.addParameter(new Parameter(APPEND_PARAM_DESC, APPEND_PARAM, String.valueOf(appendMode), Boolean.class));
	
	return p;
    }

    public void initialize(Element e) throws TestDefException {
	file = XMLUtils.getAttributeOrChildText(e, FILE_PARAM);
	// A missing append setting falls back to false.
	appendMode = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, APPEND_PARAM), false);
	
	if (StrUtil.isEmpty(file)) {
	    throw new TestDefException(ModuleLegacy.resources.get("test.fsavep2f.needstuff"), null);
	}
	
	String prop = XMLUtils.getAttributeOrChildText(e, "prop");
	// Only a non-empty prop changes the key that the value to filter is read from; otherwise the
	// base class setting stays.
	if (!StrUtil.isEmpty(prop)) {
	    setValueToFilterPropKey(prop);
	}
	
	setThreadSafe(true);
    }

    public boolean subPreFilter(TestExec ts) throws TestRunException {
	// not implemented
	return false;
    }

    public boolean subPostFilter(TestExec ts) throws TestRunException {

	try {
	    // Expanding state per run lets one step write a different file each time, and
	    // separatorsToUnix turns backslashes into forward slashes, so a\out.txt becomes a/out.txt.
	    String fname = ts.parseInState(file);
	    fname = FilenameUtils.separatorsToUnix(fname);

	    Object o = getValueToFilter(ts);

	    // The directory is prepared before any bytes are written, so a missing parent folder is
	    // created rather than failing the write.
	    ensureDirectory(fname);

	    if (o instanceof byte[]) {
		byte[] bytes = (byte[])o;
		StreamHelp.writeFileOfStream(fname, new ByteArrayInputStream(bytes), appendMode);
	    } else if (o instanceof Byte[]) {
		// Boxed bytes are copied one by one into a primitive array so both array kinds go through
		// the same stream write.
		Byte[] bbytes = (Byte[])o;
		byte[] bytes = new byte[bbytes.length];
		for (int i = 0; i < bbytes.length; i++) {
		    bytes[i] = (byte)bbytes[i];
		}
		StreamHelp.writeFileOfStream(fname, new ByteArrayInputStream(bytes), appendMode);
	    } else {
		String s;
		// A null value still leads to a write, of an empty string.
		if (o == null) {
		    s = "";
		} else {
		    s = o.toString();
		}
		StreamHelp.writeFileOfString(fname, s, appendMode);
	    }
	    

	    return false;
	} catch (Exception ex) {
	    throw new TestRunException(ModuleLegacy.resources.get("test.fsavep2f.badwrite") + ": " + ex.getMessage(), ex);
	}
    }
    private void ensureDirectory(String fname) throws Exception {
    	File f = new File(fname);
    	File dir = f.getParentFile();
    	if (dir == null) {
    	    throw new Exception("Cannot figure directory for file '" + fname + "'");
    	}
    	
    	// A path that exists but is not a directory cannot be created over, so it fails before
    	// mkdirs is tried.
    	if (!dir.isDirectory()) {
    	    if (dir.exists()) {
    		throw new Exception(ModuleLegacy.resources.get("test.fsavep2f.baddir", new String[] {fname, dir.toString()}));
    	    }

    	    boolean ok = dir.mkdirs();
    	    if (!ok) {
    		throw new Exception(ModuleLegacy.resources.get("test.fsavep2f.badcreate", new String[] {dir.toString()}));
    	    }
    	}

        // at this point we are ready
        if (!dir.canWrite()) {
            throw new Exception(ModuleLegacy.resources.get("test.fsavep2f.badperms", new String[] {dir.toString()}));
        }
    }

    public boolean supportsDynamicResponseToFilter()
        {
        return true;
        }

}
