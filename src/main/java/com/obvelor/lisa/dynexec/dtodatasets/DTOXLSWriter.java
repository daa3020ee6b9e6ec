/*
 * Builds a template XLS workbook for one DTO class. generateWorkBook fills an in-memory workbook
 * through ClassSheetGenerator, and writeWorkbook serializes it to a stream. Call
 * setFlattenChildProperties before generateWorkBook, and generateWorkBook before writeWorkbook;
 * otherwise the default flattening or a workbook without sheets is written.
 */
package com.obvelor.lisa.dynexec.dtodatasets;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class DTOXLSWriter {
    static Log log = DTOXLSReader.log;

    private Class<?> class2DTO;
    private HSSFWorkbook book;
    private boolean flattenChildProperties = true;
    
    public DTOXLSWriter(Class<?> class2DTO) {
        this.class2DTO = class2DTO;
        book = new HSSFWorkbook();
    }
    
    public void generateWorkBook() throws IntrospectionException {
        ClassSheetGenerator csg = new ClassSheetGenerator(book, class2DTO.getName(), class2DTO, null, flattenChildProperties);
        csg.generateSheet();
    }

    public void writeWorkbook(OutputStream os) throws IOException {
        book.write(os);
    }
    
    
    public boolean isFlattenChildProperties() {
        return flattenChildProperties;
    }

    public void setFlattenChildProperties(boolean flattenChildProperties) {
        this.flattenChildProperties = flattenChildProperties;
    }
}
