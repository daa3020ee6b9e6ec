package com.obvelor.lisa.coordinator;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.StrUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static utility class for api supporting labs and namespacing
 */
public class LabUtils {

    /**
     * String defines the separator for the lab id and lab name 
     * i.e. labid:labname
     */
    public static String LAB_KEY_SEP = ":";

    private LabUtils() {
    }

    private static Log log = LogFactory.getLog(LabUtils.class);


    /**
     * Default lab key
     */
    @NonNls
    public static final String LAB_KEY_DEF = "LISA";

    /**
     * Given a name, return the fully qualified lab string
     * If a name is not appended with a @ the Default lab is returned
     *
     * @param name name to parse
     * @return lab that was parsed from the name
     */
    public static String getOrMakeLabName(String name) {
        // Null, empty, a lone "@" and names without "@" all fall back to the Default lab.
        if (com.obvelor.util.StrUtil.isEmpty(name) || "@".equals(name)) {
            return "Default";
        }

        if (!name.contains("@")) {
            return "Default";
        }
        // A leading "@" means the whole rest is the lab name, e.g. "@lab@x" gives "lab@x" without
        // the two-part check.
        if (name.startsWith("@")) {
            return name.substring(1);
        }
        String[] split = name.split("@");
        // Exactly one separator is required after that, e.g. "a@b@c" and "a@" (split drops the
        // trailing empty part) throw.
        if (split.length != 2) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabUtils.str.0", new String[]{name}));
        }
        return split[1];
    }

    /**
     * returns the left side @ string ('xyz' from xyz@abc)
     * empty if name starts with @, and everything when not found
     * @param name to check
     * @return value left of @
     */
    public static String parseServerName(String name) {
        if (com.obvelor.util.StrUtil.isEmpty(name)) {
            return "";
        }
        if (name.startsWith("@")) {
            return "";
        }
        if (!name.contains("@")) {
            return name;
        }

        String[] split = name.split("@");
        // Same two-part rule as getOrMakeLabName, e.g. "srv@lab" gives "srv" and "a@b@c" throws.
        if (split.length != 2) {
            throw new IllegalArgumentException(ModuleCore.resources.get("autogen.coordinator.LabUtils.str.0", new String[]{name}));
        }
        return split[0];
    }


    /**
     * Remove the lab with this key
     * @param labKey key to look for
     * @param labs list in which to search
     */
    public static void removeLab(LabKey labKey, List<Lab> labs) {
        Lab labToRemove = LabUtils.getLab(labKey, labs);
        if (labToRemove == null) {
            LabUtils.log.warn("removeLabById: unable to remove lab with id: " + labKey);
            return;
        }
        removeLab(labToRemove.getFullyQualifiedName(), labs);
    }

    public static void clearMembers(Lab aLab) {
        // Iterates the lab's own member collection while removing from it; whether that is allowed
        // depends on what getLabMembers returns.
        for (final LabMember member : aLab.getLabMembers() ) {
            aLab.removeLabMember(member);
        }
    }

    /**
     * Removes the lab from its parent, or from the list when it has no parent.
     * A parent other than the Default lab that is left without members and
     * children is removed as well.
     *
     * @param fqLabName - the lab to be removed
     * @param labs - the labs to traverse
     */
    public static void removeLab(String fqLabName, List<Lab> labs) {
        Lab labToRemove = LabUtils.getLab(fqLabName, labs);
        if (labToRemove == null) {
            LabUtils.log.warn("unable to remove lab: " + fqLabName);
            return;
        }
        if (labToRemove.getParent() != null) {
            // The parent is looked up by its stored fully qualified name; if it cannot be found
            // the child is left in place.
            Lab parentLab = LabUtils.getLab(labToRemove.getParent(), labs);
            if (parentLab == null) {
                LabUtils.log.warn("removeLab - could not find parent lab: " + labToRemove.getParent());
                return;
            }
            parentLab.removeChild(labToRemove);

            // Empty non-Default parents are removed recursively, so removing a leaf can prune a
            // whole chain of empty ancestors.
            if (!parentLab.getName().equals("Default") && parentLab.getChildLabs().size() == 0 && parentLab.getLabMembers().size() == 0) {
                // opportunity to cleanup the lab structure since we have. no more members and no more children
                removeLab(parentLab.getFullyQualifiedName(), labs);
            }

        } else {
            labs.remove(labToRemove);
        }
    }


    /**
     * Given a fully qualified path, walk the parents and add the lab if not there
     * and return the final lab
     * @param fqLabName - fully qualified lab name
     * @param labs - list of labs to manage
     * @return - the final node that was added
     */
    public static Lab createAndAddLab(String fqLabName, List<Lab> labs) {
        Lab parent = null;
        // quote the delimiter so it is matched literally
        for (String part : fqLabName.split("\\Q" + Lab.NAMESPACE_DELIMITER + "\\E")) {
            Lab lab = null;
            for (Lab labToCheck : labs) {
                if (labToCheck.getName().equals(part)) {
                    lab = labToCheck;
                    // Later parts are searched only among this lab's children; the copy keeps the
                    // search list apart from the child list.
                    labs = new ArrayList<Lab>(labToCheck.getChildLabs());
                    break;
                }
            }
            if (lab == null) {
                lab = new LabImpl();
                lab.setId(part);
                lab.setName(part);
                lab.setDesc(part);
                if (parent != null) {
                    lab.setParent(parent.getFullyQualifiedName());
                    parent.addChildLab(lab);
                } else {
                    // Only the first, top-level part is added to the caller's list; on later parts
                    // labs is a copy, but parent is never null there, so new children go through
                    // addChildLab.
                    labs.add(lab);
                }
                labs = new ArrayList<Lab>();
            }

            parent = lab;

        }

        // Returns the deepest lab of the path; an existing path is returned without creating
        // anything.
        return parent;

    }

    /**
     * Put the lab in the list at the proper position
     * @param labToPut - lab to be put in
     * @param labs - list to put
     */
    public static void putLab(Lab labToPut, List<Lab> labs) {
        if (labToPut.getParent() != null) {
            Lab parent = getLab(labToPut.getParent(), labs);
            if (parent == null) {
                // be resilient if the parent doesn't exist
                createAndAddLab(labToPut.getParent(), labs);
                parent = getLab(labToPut.getParent(), labs);
            }
            addOrUpdateChildLab(parent, labToPut);
        } else {
            labs.add(labToPut);
        }
    }

    public static void addOrUpdateChildLab(Lab parent, Lab child) {
        // Relies on Lab equality to find an existing child; a match keeps the existing lab and
        // only merges the new lab's members into it.
        int childIndex = parent.getChildLabs().indexOf(child);
        if (childIndex > -1) {
            final Lab existingChild = parent.getChildLabs().get(childIndex);
            for (LabMember member : child.getLabMembers()) {
                log.info("Putting LabMemeber " + member.getName() + " into lab " + existingChild.getName());
                existingChild.addLabMember(member);
            }
        } else {
            parent.addChildLab(child);
        }
    }

    /**
     * Given a fully qualified name, walk the hierarchy and return the 
     * indicated lab, otherwise return null.
     * @param fqLabName
     * @param labs
     * @return The found lab, otherwise null
     */
    public static Lab getLab(String fqLabName, List<Lab> labs) {
        if (StrUtil.isEmpty(fqLabName)) {
            return null;
        }
        // attempting a fast return - check the top level names first
        for (Lab lab : labs) {
            if (lab.getName().equals(fqLabName)) {
                return lab;
            }
        }

        // iterate the parts and check the lab list
        final String delimRegex = "\\Q" + Lab.NAMESPACE_DELIMITER + "\\E";
        for (String part : fqLabName.split(delimRegex)) {
            for (Lab labToCheck : labs) {
                if (labToCheck.getName().equals(part)) {
                    // A name part can match an intermediate lab; only a lab whose full name equals
                    // the whole path is returned, otherwise the search descends into its children.
                    if (fqLabName.equals(labToCheck.getFullyQualifiedName())) {
                        return labToCheck;
                    }
                    labs = new ArrayList<Lab>(labToCheck.getChildLabs());
                    break;
                }
            }
        }

        return null;
    }


    /**
     * Find the lab with the given key from the list, searching child labs too
     * @param labKey the key to search for, null returns null
     * @param labs the list of labs to search, cannot be null
     * @return the lab if we found it, null otherwise
     */
    public static Lab getLab(LabKey labKey, List<Lab> labs) {
        Lab lab = null;
        if (labKey == null) {
            return lab;
        }
        // Breadth first at each level: this level's keys are checked before any child list is
        // searched.
        for (final Lab aLab : labs) {
            if (aLab.getLabKey().equals(labKey)) {
                lab = aLab;
                break;
            }
        }
        if (lab == null) {
            for (final Lab aLab : labs) {
                lab = getLab(labKey, aLab.getChildLabs());
                if (lab != null) {
                    break;
                }
            }
        }
        return lab;
    }

    /**
     * Member names have to be pruned such that they match a given name.  Add the ipaddress
     * to create a match that should always be unique, and then sanitize the remainder of
     * the string
     *
     * @param memberName - user supplied name
     * @param ipAddress  - lab members ip address
     * @return String sanitized name
     */
    public static String makeLabMemberName(String memberName, String ipAddress) {
        String nm = memberName + '_' + ipAddress;
        return makeSafeString(nm);
    }

    public static String makeSafeString(String s) {
        // The output keeps the input length, one character for each input character.
        StringBuffer sb = new StringBuffer(s.length());
        boolean ok;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // The first character must be able to start a Java identifier, so a leading digit also
            // becomes '_'.
            if (i == 0) {
                ok = Character.isJavaIdentifierStart(ch);
            } else {
                ok = Character.isJavaIdentifierPart(ch);
            }

            if (ok) {
                sb.append(ch);
            } else {
                sb.append('_');
            }
        }
        return sb.toString();
    }
}
