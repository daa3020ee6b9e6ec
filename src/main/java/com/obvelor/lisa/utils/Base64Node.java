package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FileNode;
import com.obvelor.util.Base64;
import com.obvelor.util.StreamHelp;

import java.io.IOException;
import java.io.InputStream;

/** A node with base64 file encoding in it */

@Step(
    nameKey = "com.obvelor.lisa.utils.Base64Node.name",
    descriptionKey = "com.obvelor.lisa.utils.Base64Node.description",
    moduleKey = "com.obvelor.lisa.core.ModuleCore",
    category = "utilNodes",
    controller = "com.obvelor.lisa.utils.Base64NodeController",
    editor = "com.obvelor.lisa.utils.Base64NodeEditor",
    iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.base64",
    iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.base64.lg"
)
public class  Base64Node extends FileNode
{
        /**
         * Runs each time the node loads its file and returns DONT_BREAK_LINES encoding, the same
         * form the editor stores in a state property.
         */
        protected Object loadFile(String fn) throws IOException
        {
                return encodeFile(fn, Base64.DONT_BREAK_LINES);
        }
        
        /**
         * The stream is closed even if encoding throws; any read failure reaches the caller as
         * IOException.
         */
        public static String encodeFile(String fn, int flags) throws IOException {
            try (InputStream in = StreamHelp.fileOpener(fn)) {
                return Base64.encodeFromStream(in, flags);
            }
        }

        public String getTypeName()
        {
                return ModuleLegacy.resources.get("test.base64n.typeName");
        }
}
