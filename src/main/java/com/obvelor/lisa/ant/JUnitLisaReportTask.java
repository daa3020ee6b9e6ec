package com.obvelor.lisa.ant;

import com.obvelor.lisa.core.ModuleCore;

import java.io.File;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.junit.AggregateTransformer;
import org.apache.tools.ant.taskdefs.optional.junit.XMLResultAggregator;
import org.apache.tools.ant.types.FileSet;

/**
 * This task is similar to the {@link org.apache.tools.ant.taskdefs.optional.junit.XMLResultAggregator}.
 * The difference is that the JUnitLisaReportTask adds a default fileset and a default frames
 * report when none have been configured.
 */
public class JUnitLisaReportTask extends XMLResultAggregator {

    /** was a fileset element added */
    private boolean userAddedFileSet = false;
    /** was a report element added */
    private boolean userAddedReport  = false;

    public String toString() {
        return "JUnitLisaReportTask [" + System.identityHashCode(this) + "]{"
            + "filesets=" + filesets
            + ", toFile='" + toFile + '\''
            + ", toDir=" + toDir
            + ", transformers=" + transformers
            + ", generatedId=" + generatedId
            + '}';
    }


    /** {@inheritDoc}. */
    public void addFileSet(FileSet fs) {
        // The flag is set before delegating so that execute() skips the default fileset once any
        // fileset has been configured.
        userAddedFileSet = true;
        super.addFileSet(fs);
        log(ModuleCore.resources.get("autogen.ant.JUnitLisaReportTask.str.0", toDir), Project.MSG_INFO);
    }

    /** {@inheritDoc}. */
    public AggregateTransformer createReport() {
        // Any report element, even one with no format, stops execute() from adding the default
        // frames report.
        userAddedReport = true;
        log(ModuleCore.resources.get("autogen.ant.JUnitLisaReportTask.str.1"), Project.MSG_INFO);
        return super.createReport();
    }

    /** {@inheritDoc}. */
    @Override
    public void execute() {
        log(ModuleCore.resources.get("autogen.ant.JUnitLisaReportTask.str.2", this), Project.MSG_DEBUG);
        // The fileset default runs before the report default because it may set toDir, which the
        // default report then writes into.
        if (!userAddedFileSet) {
            addDefaultFileSet();
        }
        if (!userAddedReport) {
            createDefaultReport();
        }
        super.execute();
    }

    /** Add a default fileset that will look for test results in the target directory. */
    private void addDefaultFileSet() {
        log(ModuleCore.resources.get("autogen.ant.JUnitLisaReportTask.str.3"), Project.MSG_INFO);
        final FileSet fs = new FileSet();
        if (toDir == null) {
            // With no todir, the current directory is both where TEST-*.xml results are searched
            // and where the report is written.
            setTodir(new File("."));
        }
        fs.setDir(toDir);
        fs.setIncludes("TEST-*.xml");
        // This calls super so the user flag stays false and the message in addFileSet is not
        // logged.
        super.addFileSet(fs);
    }

    /** Create a Format element that will create a Frames report in the target directory. */
    private void createDefaultReport() {
        log(ModuleCore.resources.get("autogen.ant.JUnitLisaReportTask.str.5"), Project.MSG_INFO);
        // This calls super so userAddedReport is left untouched by the default report.
        final AggregateTransformer report = super.createReport();
        final AggregateTransformer.Format frames = new AggregateTransformer.Format();
        frames.setValue("frames");
        report.setFormat(frames);
        report.setTodir(toDir);
    }
}
