package com.obvelor.lisa.gui;

import com.obvelor.lisa.coordinator.TestRegistry;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.model.mar.ModelArchive;
import com.obvelor.lisa.model.mar.ModelArchiveInfo;
import com.obvelor.lisa.model.mar.ModelArchiveUtils;
import com.obvelor.lisa.test.Environment;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.util.StrUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * This class allows a test case to be "staged" to the Coordinator executable
 * through the main GUI. Once staged the results are sent to the Test Monitor
 * GUI for status and control.
 */
public final class StageTestSupport {
    /** disk location of test case archive cache */
    private static final File MAR_CACHE = new File(Environment.getTempDir(), "stagedtcmars");
    /** local cache preference key */
    private static final String MEMORY_PREF_KEY = "lisa.stage.tc.memory";
    /** property value to denote maximum number of cache entries */
    private static final String MEMORY_SIZE_PROPERTY = "lisa.stage.tc.max.mem.size";
    /** maximum number of cache entries */
    private static final int MAX_MEMORY_SIZE = TestExec.convertStateInt(Environment.getProperty(MEMORY_SIZE_PROPERTY), 10);
    /** registry of actively forwarding local coordinators */
    private static final List<ForwardingCoordinator> ACTIVE_LOCAL_COORDINATORS = new ArrayList<ForwardingCoordinator>();

    static {
        // The cache directory is made once per class load; failing to create it stops class
        // initialization, so no staging code can run without it.
        if (!MAR_CACHE.isDirectory()) {
            if (!MAR_CACHE.mkdir()) {
                throw new RuntimeException(ModuleCore.resources.get("autogen.gui.StageTestSupport.str.1", new Object[] {MAR_CACHE}));
            }
        }
    }

    /** local cache memory */
    private static final Memory MEMORY;
    static {
        Memory tmp = null;
        try {
            // Any failure reading the saved preference, including a stored object that is not a
            // Memory, falls back to an empty cache.
            tmp = (Memory) LisaPrefs.getPersistentPref(MEMORY_PREF_KEY);
        } catch (Throwable t) {}
        if (tmp == null) {
            tmp = new Memory();
        }
        MEMORY = tmp;
    }

    /**
     * Adds a new menu item to the main gui ACTION menu if there are any
     * previously staged tests.
     * 
     * @param actionsMenu the action menu to add to
     * 
     * @return true if staged tests were available
     */
    static boolean addActionsItem(JMenu actionsMenu) {
        boolean itemAdded = false;

        // Culling before the menu is built keeps entries whose test case or archive file is gone
        // from appearing as restage choices.
        cull(); // remove old ones
        save(); // just in case we have changed something

        if (MEMORY.size() > 0) {
            JMenu restages = new JMenu(ModuleLegacy.resources.get("lisa.stage.tc.restage"));

            List<String> keys = new ArrayList<String>(MEMORY.keySet());
            // Keys are in insertion order, oldest first, so reversing lists the most recently
            // staged test first.
            Collections.reverse(keys);

            for (String key : keys) {
                ModelArchive mar = new ModelArchive(MEMORY.get(key));
                String csName = mar.getMARInfo().getDeploymentParameter("CoordinatorServerName");
                // Keys carry a one-character prefix before the absolute path, so the text after
                // the last separator is the bare file name.
                int p = key.lastIndexOf(File.separator) + 1;

                StringBuilder buffer = new StringBuilder();
                buffer.append("lisa.stage.tc.");
                // A leading '1' marks a quick stage and '.' a normal stage, so one test file can
                // hold two cache entries.
                if (key.charAt(0) == '1') {
                    buffer.append("quick.");
                }
                buffer.append("stage.").append(StrUtil.isEmpty(csName) ? "local" : "remote");

                JMenuItem item = new JMenuItem(ModuleLegacy.resources.get(buffer.toString(), new String[] {key.substring(p), csName}));
                item.addActionListener(new Restager(key));
                restages.add(item);
            }

            actionsMenu.add(restages);
            itemAdded = true;
        }

        return itemAdded;
    }

    /**
     * Look up the cached (non-quick) staged archive for a test case and return
     * the information from that archive
     * 
     * @param marFile test case file the archive was staged from
     * @return ModelArchiveInfo mar information item, or null if none is cached
     */
    public static ModelArchiveInfo getMARInfo(File marFile) {
        ModelArchiveInfo marInfo = null;
        cull(); // clear out memory
        save(); // in case we have changed something
        // Only the non-quick entry is looked up; a quickly staged archive for the same file is
        // never returned here.
        String key = "." + marFile.getAbsolutePath();
        File file = MEMORY.get(key);
        if (file != null) {
            ModelArchive mar = new ModelArchive(file);
            marInfo = mar.getMARInfo();
        }
        return marInfo;
    }

    /**
     * Records a staged test case archive in the cache
     */
    static void testCaseStaged(ModelArchive mar, boolean quick) {
        String assetInfo = mar.getMARInfo().getDeploymentParameter("PrimaryAsset");
        File filename = ModelArchiveUtils.asFile(LisaFrame.getLisaMainPanel().getCurrentProject(), assetInfo);
        if (filename.isFile()) {
            String key = (quick ? "1" : ".") + filename.getAbsolutePath();
            // Removing before putting moves the key to the end of the insertion order, so a
            // restaged test counts as newest and is evicted last.
            File file = MEMORY.remove(key);
            cull();

            // An existing entry reuses its archive file, so restaging overwrites in place instead
            // of filling the cache directory.
            if (file == null) {
                file = determineMARName(filename);
            }

            mar.writeModelArchive(file); // same loc as what is in list

            MEMORY.put(key, file);
            ensureMemorySize();
            save();
        }
    }

    /**
     * Determine a good mar name to use. Keep trying till we get ones that are
     * not already taken. We keep the names of mars around so that they can
     * be restaged if needed by the user.
     * 
     * @param filename test case file name
     * @return non-existing .mar file
     */
    private static File determineMARName(File filename) {
        String s;
        File file;
        int ord;

        // Dots are replaced so the test file's extension does not read as part of the archive
        // extension; for example "a.tst" becomes "a_tst.mar", then "a_tst_2.mar", "a_tst_3.mar" if
        // taken.
        s = filename.getName().replace('.', '_');
        file = new File(MAR_CACHE, s + ".mar");
        ord = 1;
        while (file.isFile()) {
            ord++;
            file = new File(MAR_CACHE, s + '_' + ord + ".mar");
        }

        return file;
    }

    /**
     * Remove any mars that no longer are valid, like if a test case or a staged
     * mar file has been deleted
     */
    private static void cull() {
        File f0;
        File f1;

        Iterator<Map.Entry<String, File>> iterator = MEMORY.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, File> nextKey = iterator.next();
            // substring(1) drops the quick/normal prefix to get back the test case path.
            f0 = new File(nextKey.getKey().substring(1));
            f1 = nextKey.getValue();

            if (!f0.isFile() || !f1.isFile()) {
                iterator.remove();
            }
        }
    }

    /**
     * If we have more items in the cache than we want
     * remove the first one. MEMORY is a Linked HashMap
     * so it will be ordered.
     */
    private static void ensureMemorySize() {
        int c;
        String str;
        File f;

        // The first key is the oldest, so eviction removes the least recently staged entries until
        // the size limit of lisa.stage.tc.max.mem.size, default 10, is met.
        while (MEMORY.size() > MAX_MEMORY_SIZE) {
            str = MEMORY.keySet().iterator().next();
            f = MEMORY.get(str);

            c = 3;
            // Deletion is retried up to three more times, 100 ms apart; the entry is dropped from
            // memory even if the file still cannot be deleted.
            while (f.isFile() && !f.delete() && c > 0) {
                try {
                    Thread.sleep(100l);
                } catch (InterruptedException e) {}
                c--;
            }

            MEMORY.remove(str);
        }
    }

    /**
     * Save the collection of MARs in the cache.
     */
    private static void save() {
        LisaPrefs.setPersistentPref(MEMORY_PREF_KEY, MEMORY);
    }

    /**
     * A local forwarding coordinator has been stopped so remove it from the
     * registry.
     * 
     * @param fc ForwardingCoordinator to remove from our list
     */
    static void cleanup(ForwardingCoordinator fc) {
        // The registry is guarded by its own lock since coordinators can stop on other threads.
        synchronized (ACTIVE_LOCAL_COORDINATORS) {
            ACTIVE_LOCAL_COORDINATORS.remove(fc);
        }
    }

    /** current test registry */
    private TestRegistry registry;
    /** test case archive */
    private ModelArchive mar;
    /** coordinator server name to stage to */
    private String csName;
    /** true for quick stage */
    private boolean quickStage;

    /**
     * create a new support helper instance
     * 
     * @param registry current test registry
     * @param mar test case archive
     * @param quickStage true for quick
     */
    StageTestSupport(TestRegistry registry, ModelArchive mar, boolean quickStage) {
        this.registry = registry;
        this.mar = mar;
        this.quickStage = quickStage;

        csName = mar.getMARInfo().getDeploymentParameter("CoordinatorServerName");
    }

    /**
     * provide access to the current test registry
     * 
     * @return registry
     */
    TestRegistry getRegistry() {
        return registry;
    }

    /**
     * stage the test case archive
     * 
     * @throws Exception if something goes wrong
     */
    void stage() throws Exception {
        LisaFrame.getLisaMainPanel().showCoordinator(registry, csName, mar, quickStage);
    }

    /**
     * our cache of MARs
     */
    private static final class Memory extends LinkedHashMap<String, File> {}

    /**
     * Listener that re-stages the test case given a mar in a file in the
     * memory. The cull operation of StageTestSupport will remove items that
     * are no longer valid from the memory object.
     */
    private static final class Restager implements ActionListener {
        /** key to mar memory item */
        private String key;

        /**
         * constructor
         * 
         * @param key key to mar memory item
         */
        Restager(String key) {
            this.key = key;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed(ActionEvent ae) {
            File f = MEMORY.get(key);
            // The entry may have been culled after the menu was built; this line expects the key
            // to still be present.
            if (f.isFile()) {
                try {
                    TestRegistry tr = TestAdmin.getTestRegistry();
                    ModelArchive mar = new ModelArchive(f);
                    // The quick flag is recovered from the key prefix set when the archive was
                    // staged.
                    LisaFrame.getLisaMainPanel().createTestMonitorImp(tr, mar, key.charAt(0) == '1');
                } catch (Throwable t) {
                    LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleLegacy.resources.get("lisa.stage.tc.restage.error.title"), ModuleLegacy.resources.get("lisa.stage.tc.restage.error"), t);
                }
            }
        }
    }
}
