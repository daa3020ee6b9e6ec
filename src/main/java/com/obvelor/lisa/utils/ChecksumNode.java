/*
 * File step whose loaded value is the CRC32 checksum of the file, written as a decimal string.
 * loadFile hands the path to the static CheckSum method. The editor also calls CheckSum directly
 * to preview the same value the step produces at run time.
 */
package com.obvelor.lisa.utils;

import com.obvelor.lisa.annotations.Step;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.test.FileNode;
import com.obvelor.util.StreamHelp;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/** A node that computes a CRC32 checksum of a file */

@Step(
    nameKey = "com.obvelor.lisa.utils.ChecksumNode.name",
    descriptionKey = "com.obvelor.lisa.utils.ChecksumNode.description",
    moduleKey = "com.obvelor.lisa.core.ModuleCore",
    category = "utilNodes",
    controller = "com.obvelor.lisa.utils.ChecksumNodeController",
    editor = "com.obvelor.lisa.utils.ChecksumNodeEditor",
    iconSmall = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.checksum",
    iconLarge = "com.obvelor.lisa.core.ModuleLegacy#icon.tctree.checksum.lg"
)
public class  ChecksumNode extends FileNode
{
        /**
         * Size of each read chunk; it bounds memory use whatever the size of the file.
         */
        private static int BUF_SIZE = 4096;
    
        protected Object loadFile(String fn) throws IOException
        {
                return CheckSum(fn);
        }
        
        /**
         * Streams the file through CRC32 in chunks, and try-with-resources closes the stream even
         * when a read throws.
         */
        public static String CheckSum(String fn) throws IOException {
            try (InputStream in = StreamHelp.fileOpener(fn)) {
                Checksum sum = new CRC32();
                
                byte buffer[] = new byte[BUF_SIZE];
                int len;
                // A read can return fewer bytes than the buffer holds, so only the first len bytes
                // are fed to the checksum; the loop ends on -1.
                while ((len = in.read(buffer, 0, BUF_SIZE)) != -1) {
                    sum.update(buffer, 0, len);
                }
                // CRC32 values are unsigned 32-bit, so the string always falls between 0 and
                // 4294967295; an empty file gives "0".
                return Long.toString(sum.getValue());
            }
        }

        public String getTypeName()
        {
                return ModuleLegacy.resources.get("test.checksumn.typeName");
        }
}
