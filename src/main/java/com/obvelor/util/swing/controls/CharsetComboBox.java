package com.obvelor.util.swing.controls;

import java.nio.charset.Charset;
import java.util.Map;

import javax.swing.JComboBox;

import com.obvelor.lisa.app.helpers.ModuleUtils;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.helpers.UtilsHelper;

/**
 * A combo of the charsets this VM supports: the "default" choice first (when wanted), then the
 * preferred charsets, then the rest by name.
 */
public class CharsetComboBox extends JComboBox<Charset> {

    public CharsetComboBox() {
        this(true, null);
    }

    /**
     * @param includeDefault whether the first entry is the "use the default charset" choice
     * @param preferred charsets (by name, as keys) listed before the others, or null
     */
    public CharsetComboBox(boolean includeDefault, Map<String, ?> preferred) {
        // The default entry is index 0 only when includeDefault is set. Otherwise the first
        // preferred (or first available) charset becomes the initial selection.
        if (includeDefault)
            addItem(StreamHelp.DEFAULT_CHARSET);
        if (preferred != null) {
            // Preferred charsets are listed in the map's key order, and names this VM does not
            // support are skipped.
            for (String name : preferred.keySet()) {
                if (Charset.isSupported(name))
                    addItem(Charset.forName(name));
            }
        }
        for (Charset cs : Charset.availableCharsets().values()) {
            // A charset is left out of the rest only when a preferred key equals its canonical
            // name.
            if (preferred == null || !preferred.containsKey(cs.name()))
                addItem(cs);
        }
        setSelectedIndex(0);
    }

    /**
     * Works out the charset of the file (showing progress and any problem to the user) and
     * selects it. Returns the charset, or null when detection failed.
     */
    public Charset tryDetect(String fileName) {
        // Detection, and the messages shown to the user, are left to the module's UtilsHelper. A
        // null result leaves the current selection unchanged.
        Charset cs = ModuleUtils.getModuleHelper(UtilsHelper.class).tryDetect(this, fileName);
        if (cs != null)
            setSelectedItem(cs);
        return cs;
    }
}
