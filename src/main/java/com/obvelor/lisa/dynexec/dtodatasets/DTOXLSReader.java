/*
 * Reads DTO objects from an XLS workbook. The constructor loads a description of every sheet from
 * the stream. setClassToFactory then picks the sheet whose bean spec names the target class and
 * builds an ObjReader over it, and readNext delegates each call to that reader. setClassToFactory
 * must therefore run before readNext.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.TestDefException;
import com.obvelor.lisa.test.TestExec;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class DTOXLSReader {
    static Log log = LogFactory.getLog("com.obvelor.lisa.dynexec.dtodatasets.XLSDTOFactory");

    private Map<String, SheetInfo> sheets;
    private ObjReader reader;
    private String dataSetName;
    private boolean useNewEmptyCellSemanticsForFlattenedProperties;
    
    
    /**
     * Defaults the empty-cell semantics flag for flattened properties to false.
     */
    public DTOXLSReader(InputStream inputStream, String dataSetName) throws IOException, ClassNotFoundException, IntrospectionException {
        this(inputStream, dataSetName, false);
    }

    /**
     * Parses the whole workbook up front, and the finally block closes a non-null stream whether
     * or not parsing succeeds.
     */
    public DTOXLSReader(InputStream inputStream, String dataSetName, boolean useNewEmptyCellSemanticsForFlattenedProperties) throws IOException,
            ClassNotFoundException, IntrospectionException {
        // we dont use getDatasetName when getting the sheet name
        this.dataSetName = dataSetName;
        this.useNewEmptyCellSemanticsForFlattenedProperties = useNewEmptyCellSemanticsForFlattenedProperties;
        try {
            HSSFWorkbook book = new HSSFWorkbook(inputStream);
            sheets = SheetInfo.makeSheetInfoMap(book);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    public void setClassToFactory(Class<?> clazz) throws TestDefException, IntrospectionException {
        // A class with no matching sheet fails with TestDefException, leaving any previously built
        // reader in place.
        SheetInfo primarySheet = SheetInfo.getSheetInfoByBeanSpec(sheets, clazz.getName());
        if (primarySheet == null) {
            throw new TestDefException(ModuleCore.resources.get("autogen.dynexec.dtodatasets.DTOXLSReader.str.0", clazz.getName()), null);
        }
        reader = new ObjReader(primarySheet, sheets, getDataSetName(), useNewEmptyCellSemanticsForFlattenedProperties);
    }

    /**
     * Each call returns the next object produced by ObjReader for testExec; it depends on reader
     * having been set by setClassToFactory.
     */
    public Object readNext(TestExec testExec) throws IllegalAccessException, InvocationTargetException, InstantiationException, ClassNotFoundException,
            IntrospectionException {
        return reader.readNextObj(testExec);
    }

    public String getDataSetName() {
        return dataSetName;
    }
}
