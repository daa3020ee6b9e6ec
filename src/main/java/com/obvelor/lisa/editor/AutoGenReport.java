/*
 * Holds the settings for automatically generating a report and moves them to and from XML. The
 * Element constructor reads each setting from a child element, and writeXML writes them back as
 * children of an autogen element using the same names, so the two must stay in step for the data
 * to survive a round trip.
 */
package com.obvelor.lisa.editor;

import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Auto-generated report definition.
 * 
 *
 */
public class AutoGenReport implements Serializable{
    /**
     * Element names shared by the XML constructor and writeXML; changing one changes the stored
     * format for both reading and writing.
     */
    public static final String AUTOGEN_TAG = "autogen";
    public static final String GEN_TAG = "gen";
    public static final String TYPE_TAG = "type";
    public static final String FORMAT_TAG = "format";
    public static final String FILE_TAG = "file";
    public static final String ADD_TIMESTAMP_TAG = "add_timestamp";
    public static final String EMAIL_TAG = "email";
    
    /**
     * Defaults used by the no-argument constructor; the XML constructor applies its own fallbacks,
     * which differ for generate and add_timestamp.
     */
    private boolean generate = true;
    private String type = null;
    private String format = null;
    private String file = null;
    private boolean add_timestamp = false;
    private String email = null;
    
    public AutoGenReport() {
        super();
    }
    /**
     * initialize from xml element
     * @param paramEl the element holding the report settings
     */
    public AutoGenReport(Element paramEl) {
        super();
        // The fallback passed for gen is false, whereas the field default is true.
        this.setGenerate(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(paramEl, AutoGenReport.GEN_TAG),false));
        this.setType(StrUtil.safeString(XMLUtils.findChildGetItsText(paramEl, AutoGenReport.TYPE_TAG)));
        this.setFormat(StrUtil.safeString(XMLUtils.findChildGetItsText(paramEl, AutoGenReport.FORMAT_TAG)));
        this.setFile(StrUtil.safeString(XMLUtils.findChildGetItsText(paramEl, AutoGenReport.FILE_TAG)));
        // The fallback passed here is true, whereas the no-argument constructor leaves
        // add_timestamp false.
        this.setAdd_timestamp(StrUtil.safeBooleanValue(XMLUtils.findChildGetItsText(paramEl, AutoGenReport.ADD_TIMESTAMP_TAG),true));
        this.setEmail(StrUtil.safeString(XMLUtils.findChildGetItsText(paramEl, AutoGenReport.EMAIL_TAG)));

    }
    
    /**
     * Writes an autogen element at the given indent, with each setting as a child indented four
     * more; for example, indent 2 puts the children at 6. Booleans are written with
     * String.valueOf, so they read back as "true" or "false". String fields are passed as they
     * are, which includes null values left by the no-argument constructor.
     */
    public void writeXML(PrintWriter pw, int indent) {
        XMLUtils.streamIndent(pw, indent);
        XMLUtils.streamOpenTag(pw, AutoGenReport.AUTOGEN_TAG);
        
        XMLUtils.streamIndent(pw, indent + 4);
        XMLUtils.streamTagAndChild(pw, AutoGenReport.GEN_TAG, String.valueOf(this.isGenerate()));

        XMLUtils.streamIndent(pw, indent + 4);
        XMLUtils.streamTagAndChild(pw, AutoGenReport.TYPE_TAG, this.getType());

        XMLUtils.streamIndent(pw, indent + 4);
        XMLUtils.streamTagAndChild(pw, AutoGenReport.FORMAT_TAG, this.getFormat());

        XMLUtils.streamIndent(pw, indent + 4);
        XMLUtils.streamTagAndChild(pw, AutoGenReport.FILE_TAG, this.getFile());

        XMLUtils.streamIndent(pw, indent + 4);
        XMLUtils.streamTagAndChild(pw, AutoGenReport.ADD_TIMESTAMP_TAG, String.valueOf(this.isAdd_timestamp()));
        
        XMLUtils.streamIndent(pw, indent + 4);
        XMLUtils.streamTagAndChild(pw, AutoGenReport.EMAIL_TAG, this.getEmail());
        
        XMLUtils.streamIndent(pw, indent);
        XMLUtils.streamCloseTag(pw, AutoGenReport.AUTOGEN_TAG);

    }
    
    /**
     * @return Returns the add_timestamp.
     */
    public boolean isAdd_timestamp() {
        return add_timestamp;
    }
    /**
     * @param add_timestamp The add_timestamp to set.
     */
    public void setAdd_timestamp(boolean add_timestamp) {
        this.add_timestamp = add_timestamp;
    }
    /**
     * @return Returns the generate.
     */
    public boolean isGenerate() {
        return generate;
    }
    /**
     * @param generate The generate to set.
     */
    public void setGenerate(boolean generate) {
        this.generate = generate;
    }
    /**
     * @return Returns the type.
     */
    public String getType() {
        return type;
    }
    /**
     * @param type The type to set.
     */
    public void setType(String type) {
        this.type = type;
    }
    /**
     * @return Returns the format.
     */
    public String getFormat() {
        return format;
    }
    /**
     * @param format The format to set.
     */
    public void setFormat(String format) {
        this.format = format;
    }
    /**
     * @return Returns the file.
     */
    public String getFile() {
        return file;
    }
    /**
     * @param file The file to set.
     */
    public void setFile(String file) {
        this.file = file;
    }
    /**
     * @return Returns the email.
     */
    public String getEmail() {
        return email;
    }
    /**
     * @param rec The email to set.
     */
    public void setEmail(String rec) {
        this.email = rec;
    }
}
