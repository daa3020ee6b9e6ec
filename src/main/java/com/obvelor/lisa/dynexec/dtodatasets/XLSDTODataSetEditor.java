/*
 * Supplies the spreadsheet-specific parts that DTODataSetEditor asks for: a dialog title, a file
 * filter limited to the xls extension, and template generation, which is delegated to
 * XLSDTODataSet.generateTemplateXLS.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.SimpleFileFilter;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.OutputStream;

public class XLSDTODataSetEditor extends DTODataSetEditor {
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.dynexec.dtodatasets.XLSDTODataSetEditor";
    /**
     * One shared filter instance, built when the class loads, is returned on every call.
     */
    public static final SimpleFileFilter xlsFF = new SimpleFileFilter(new String[] { "xls" }, ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSetEditor.str.1"));
    private static final long serialVersionUID = 4058502291129621603L;

    
    String getTitle() {
        return ModuleCore.resources.get("autogen.dynexec.dtodatasets.XLSDTODataSetEditor.str.2");
    }


    SimpleFileFilter getFileFilter() {
        return xlsFF;
    }

    
    void generateTemplate(OutputStream fos, Class cls2DTO, boolean flattenChildProperties) throws IOException, IntrospectionException {
        XLSDTODataSet.generateTemplateXLS(fos, cls2DTO, flattenChildProperties);
    }

}
