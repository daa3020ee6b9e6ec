package com.obvelor.lisa.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.editor.TestNodeInfo;
import com.obvelor.lisa.jdbc.JDBCNodeEditor;
import com.obvelor.lisa.resultset.ResultSetCache;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The JDBC step (JDBCNode) against an in-memory Derby database: an update with bound parameters,
 * a query whose cell a filter stores into a property, an assertion on the result set, and the
 * SQL error route.
 */
public class JdbcStepTest {

    private static final AtomicInteger DBS = new AtomicInteger();

    @BeforeClass
    public static void derbyLogToTmp() {
        if (System.getProperty("derby.stream.error.file") == null) {
            System.setProperty("derby.stream.error.file",
                    new File(System.getProperty("java.io.tmpdir"), "steps-derby.log").getPath());
        }
    }

    private StepRun run(String who, String table) throws Exception {
        StepRun r = StepRun.load("jdbc.tst");
        r.ts.setStateValue("db", "steps" + DBS.incrementAndGet());
        r.ts.setStateValue("id", "7");
        r.ts.setStateValue("who", who);
        r.ts.setStateValue("table", table);
        return r.run();
    }

    @Test
    public void createInsertAndQueryThroughTheEngine() throws Exception {
        StepRun r = run("bob", "person");
        assertEquals(Arrays.asList("create", "insert", "query", "end"), r.steps);
        assertEquals(Integer.valueOf(1), r.ts.getNodeResponse("insert"));
        ResultSetCache rows = (ResultSetCache) r.ts.getNodeResponse("query");
        assertEquals("bob", rows.getValue(0, rows.getColumnIndexFromString("NAME")));
        assertEquals("bob", r.ts.getStateValue("found"));
    }

    /** The editor's connection panel holds the data source box and the JNDI fields. */
    @Test
    public void editorPlacesTheDataSourceBoxAndJndiFields() throws Exception {
        class Editor extends JDBCNodeEditor {
            JPanel conn() { return conn; }
        }
        Editor ed = new Editor();
        for (TestNodeInfo ni : TestCaseInfo.createTestCaseInfo(StepRun.load("jdbc.tst").tc).getNodes()) {
            if (ni.getName().equals("create")) ed.setController(ni);
        }
        ed.display();
        // after the driver, connect string and max rows rows come the box and the three labelled JNDI fields
        assertEquals(14, ed.conn().getComponentCount());
        assertTrue(ed.conn().getComponent(7) instanceof JCheckBox);
    }

    @Test
    public void resultSetAssertionAndSqlErrorChooseTheirSteps() throws Exception {
        StepRun r = run("ann", "person");
        assertEquals(Arrays.asList("create", "insert", "query", "wrong", "fail"), r.steps);
        assertEquals("ann", r.ts.getStateValue("found"));

        assertEquals(Arrays.asList("create", "insert", "query", "sqlError", "fail"), run("bob", "nosuchtable").steps);
    }
}
