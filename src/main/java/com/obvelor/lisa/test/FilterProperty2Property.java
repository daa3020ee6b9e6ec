/*
 * This filter copies the value of one property into another: before the step, after it, or both,
 * as the pre and post flags say. By default it copies only after the step. The source key from
 * fromProp is stored as the value-to-filter key, and the target name is stored in to. copy reads
 * the source through getValueToFilter and writes it to the target.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.annotations.Filter;
import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;

import org.w3c.dom.Element;

/**
 * Copy an existing property to another named property.
 *
 */
@Filter(
        nameKey = "com.obvelor.lisa.test.FilterProperty2Property.name",
        descriptionKey = "com.obvelor.lisa.test.FilterProperty2Property.description",
        moduleKey = "com.obvelor.lisa.core.ModuleCore",
        category = {
                "other", "util"
        },
        controller = "com.obvelor.lisa.editor.FilterController",
        editor = "com.obvelor.lisa.editor.DefaultFilterEditor")
public class FilterProperty2Property extends FilterBaseImpl {
    @NonNls
    private static final String FROM_PROP_PARAM = "fromProp";
    @NonNls
    private static final String TO_PROP_PARAM = "toProp";
    private static final String TO_PROP_PARAM_DESC = ModuleLegacy.resources.get("test.fp2p.todesc",
            new String[]{});
    @NonNls
    private static final String PRE_PROC_PARAM = "pre";
    private static final String PRE_PROC_PARAM_DESC = ModuleLegacy.resources.get("test.fp2p.pre",
            new String[]{});
    @NonNls
    private static final String POST_PROC_PARAM = "post";
    private static final String POST_PROC_PARAM_DESC = ModuleLegacy.resources.get("test.fp2p.post",
            new String[]{});

    private String to;
    // The defaults are no copy before the step and a copy after it, matching the fallbacks
    // initialize uses.
    private boolean pre;
    private boolean post = true;

	public String getTo() {
		return to;
	}
	public void setTo(String to) {
		this.to = to;
	}
	public boolean isPre() {
		return pre;
	}
	public void setPre(boolean pre) {
		this.pre = pre;
	}
	public boolean isPost() {
		return post;
	}
	public void setPost(boolean post) {
		this.post = post;
	}
    
    public String getTypeName() {
        return ModuleLegacy.resources.get("test.fp2p.typeNameMsg", new String[]{});
    }

    // The source key is not listed here; it is held through the value-to-filter key instead.
    public ParameterList getParameters() {
        ParameterList p = new ParameterList();
        p.addParameter(new Parameter(TO_PROP_PARAM_DESC, TO_PROP_PARAM, to, TestExec.PROPERTY_PARAM_TYPE));
        p.addParameter(new Parameter(PRE_PROC_PARAM_DESC, PRE_PROC_PARAM, String.valueOf(pre), Boolean.class));
        p.addParameter(new Parameter(POST_PROC_PARAM_DESC, POST_PROC_PARAM, String.valueOf(post), Boolean.class));
        return p;
    }

    public void initialize(Element e) throws TestDefException {
        setThreadSafe(true);
        String from = XMLUtils.getAttributeOrChildText(e, FROM_PROP_PARAM);
        // An empty fromProp leaves in place whatever value-to-filter key was already set.
        if (!StrUtil.isEmpty(from))
            setValueToFilterPropKey(from);
        to = XMLUtils.getAttributeOrChildText(e, TO_PROP_PARAM);
        // Missing or unreadable flags fall back to false for pre and true for post.
        pre = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, PRE_PROC_PARAM), false);
        post = StrUtil.safeBooleanValue(XMLUtils.getAttributeOrChildText(e, POST_PROC_PARAM), true);
        // do some sanity checks
        if (StrUtil.isEmpty(to))
            throw new TestDefException(ModuleLegacy.resources.get("test.fp2p.needstuff", new String[]{}), null);
    }

    public boolean subPreFilter(TestExec ts) throws TestRunException {
        if (pre)
            copy(ts);
        return false;
    }

    public boolean subPostFilter(TestExec ts) throws TestRunException {
        if (post)
            copy(ts);
        return false;
    }

    private void copy(TestExec ts) {
        // Both names are checked again at run time, because setTo or the key setter can empty a
        // value after initialize. In that case the filter only warns and copies nothing.
        if (StrUtil.isEmpty(getValueToFilterPropKey()) || StrUtil.isEmpty(to)) {
            ts.warn(ModuleLegacy.resources.get("test.fp2p.typeNameMsg", new String[]{}),
                    ModuleLegacy.resources.get("test.fp2p.runtimeMissingValues", new String[]{}) + " ");
            return;
        }
        Object o = getValueToFilter(ts);
        // A null source value leaves the target property as it was instead of clearing it.
        if (o != null)
            ts.setStateValue(to, o);
    }
    
    public boolean supportsDynamicResponseToFilter() {
        return true;
    }
}
