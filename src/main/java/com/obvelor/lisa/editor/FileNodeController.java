/*
 * Controller for file-reading steps that creates FileNode instances and decides whether a step
 * name counts as a generated one.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.FileNode;

import java.io.File;

public class FileNodeController extends AbstractFileNodeController<com.obvelor.lisa.test.FileNode> {
    
    @NonNls
    public static final String CLASS = "com.obvelor.lisa.editor.FileNodeController";

    protected FileNode createImpl() {
        FileNode n = new FileNode();
        // Applies the controller's node attributes before the fresh step is returned.
        setTestNodeAttributes();
        return n;
    }

    @Override
    public boolean isGeneratedName(String name) {
        // A name counts as generated if it matches generateName(), the resource text formatted
        // with some.file, the type name, or the parent's rule; if getTypeName throws, the type
        // name stays empty.
        String typeName = "";
        try{
            typeName = getTypeName();
        }catch (Exception e){}
        File fd = new File("./some.file");
        String sd = ModuleCore.resources.get("autogen.editor.FileNodeController.str.3", fd.getName());
        return generateName().equals(name) || sd.equals(name) || typeName.equals(name) || super.isGeneratedName(name);
    }
}
