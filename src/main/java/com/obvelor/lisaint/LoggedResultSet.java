package com.obvelor.lisaint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows a logged SQL statement returned, one string per row.
 */
public class LoggedResultSet implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Kept in the order the rows were returned.
     */
    private List<String> rows = new ArrayList<String>();

    public List<String> getRows() {
        return rows;
    }
}
