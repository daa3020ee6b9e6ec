/*
 * Presents a project directory as a Swing TreeModel whose nodes are File objects, and reads each
 * directory's children from disk when asked instead of caching them. Each child, count and index
 * query lists the directory again through getOrderedChildrenList. That listing filters entries
 * with ProjectFilesFilter, using the current user's view permissions and the ignore pattern, then
 * puts directories before files. Child nodes are TreeFileNode instances, so config files appear
 * without their ".config" suffix. Editing a node's value through valueForPathChanged renames the
 * file on disk and notifies registered listeners.
 */
package com.obvelor.lisa.gui;

import com.obvelor.lisa.acl.standards.permissions.shared.ITKOActivity;
import com.obvelor.lisa.repo.ProjectManager;
import com.obvelor.lisa.repo.ProjectVersion;
import com.obvelor.lisa.test.LisaSecurityManager;
import com.obvelor.lisa.test.Project;
import com.obvelor.util.StrUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class FileSystemModel implements TreeModel {
	private static final Log log = LogFactory.getLog(FileSystemModel.class);
	/**
	 * Directory shown as the tree root; it starts as the project directory and can be replaced
	 * through setRoot.
	 */
	private File root;
    private ProjectFilesFilter fileFilter;
    private Pattern ignorePattern;
	/**
	 * Listeners told about renames by fireTreeNodesChanged; a Vector, so add and remove are
	 * synchronized.
	 */
	private Vector<TreeModelListener> listeners = new Vector<>();
	private final Project project;

	public FileSystemModel(Project project, Pattern ignorePattern) {
		this.project = project;
		this.ignorePattern = ignorePattern;
		root = project.getProjectDir();
        // The filter keeps its own root and pattern, so setRoot has to update this field and the
        // filter together.
        fileFilter = new ProjectFilesFilter(root, ignorePattern);
	}

	public Object getRoot() {
		return root;
	}

    public void setRoot(File newRoot)
    {
        // Only swaps the root; no TreeModelEvent is fired here.
        root = newRoot;
        fileFilter.setRoot(newRoot);
    }

	public Object getChild(Object parent, int index) {
		if (parent == null) {
			return null;
		}
		File directory = (File) parent;
	    String[] children = getOrderedChildrenList(directory);
		// An empty directory, or one that could not be listed, yields null rather than an
		// exception.
		if (children == null || children.length == 0) {
			return null;
		}
        // An index past the end is clamped to the last child, e.g. with three children index 5
        // returns children[2]; because the directory is listed again on each call, indices follow
        // the disk at call time.
        return new TreeFileNode(project, directory, children[StrictMath.min(index, children.length - 1)]);
    }

	public int getChildCount(Object parent) {
		File file = (File) parent;
		String[] children = null;
		// Plain files report no children; only directories are listed.
		if (file.isDirectory()) {
			children = getOrderedChildrenList(file);
		}
		return (children == null) ? 0 : children.length;
	}

	public boolean isLeaf(Object node) {
		File file = (File) node;
		// Leaf status comes from the disk: a regular file is a leaf, a directory is not.
		return file.isFile();
	}

	public int getIndexOfChild(Object parent, Object child) {
		File directory = (File) parent;
		File file = (File) child;
	    String[] children = getOrderedChildrenList(directory);
		if (children == null) {
			return -1;
		}

		// Matches by name only within the ordered listing, so any File with an entry's name gets
		// that entry's position; -1 when no name matches.
		for (int i = 0; i < children.length; i++) {
			if (file.getName().equals(children[i])) {
				return i;
			}
		}
		return -1;

	}

	public void valueForPathChanged(TreePath path, Object value) {
		// The edited value is taken as the new file name, and the file is renamed inside its
		// current parent directory.
		File oldFile = (File) path.getLastPathComponent();
		String fileParentPath = oldFile.getParent();
		String newFileName = (String) value;
		File targetFile = new File(fileParentPath, newFileName);
		boolean renameSuccessful = oldFile.renameTo(targetFile);
		// If the rename on disk fails, nothing is reported and listeners are not notified.
		if (!renameSuccessful) {
			return;
		}
		File parent = new File(fileParentPath);
		// The index is looked up after the rename, so it reflects where the new name now sorts in
		// the parent's listing.
		int[] changedChildrenIndices = { getIndexOfChild(parent, targetFile) };
		Object[] changedChildren = { targetFile };
		fireTreeNodesChanged(path.getParentPath(), changedChildrenIndices, changedChildren);

	}

	/**
	 * Builds one event for the parent path and sends it to every listener both as a node change
	 * and as a structure change, which makes a JTree reload the parent's subtree as well as
	 * repaint the renamed node.
	 */
	private void fireTreeNodesChanged(TreePath parentPath, int[] indices, Object[] children) {
		TreeModelEvent event = new TreeModelEvent(this, parentPath, indices, children);
		Iterator<TreeModelListener> iterator = listeners.iterator();
		TreeModelListener listener = null;
		while (iterator.hasNext()) {
			listener = iterator.next();
			listener.treeNodesChanged(event);
			listener.treeStructureChanged(event);
		}
	}

	public void addTreeModelListener(TreeModelListener listener) {
		listeners.add(listener);
	}

	public void removeTreeModelListener(TreeModelListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Lists dir through the filter and returns directory names followed by file names, each group
	 * sorted on its own; the listing is fresh on every call.
	 */
	private String[] getOrderedChildrenList(File dir) {
        TreeSet<String> directories = new TreeSet<>(new Comparator<String>()
        {
            @Override
            public int compare(String name1, String name2)
            {
                // The ordering depends on the project's version, which is checked on each
                // comparison.
                if (ProjectVersion.V2.equals(project.getVersion()))
                {
                    return compareV2(name1, name2);
                }
                else
                {
                    return compareV1(name1, name2);
                }
            }

            // Version 1 ordering puts "MARInfos" first and the rest alphabetically ignoring case,
            // e.g. "MARInfos", "alpha", "Beta".
            public int compareV1(String name1, String name2)
            {
                int retval = 0;
                // MARInfos sorts before everything else
                if ("MARInfos".equals(name1))
                {
                    if (!"MARInfos".equals(name2))
                    {
                        retval = -1;
                    }
                }
                else if ("MARInfos".equals(name2))
                {
                    retval = 1;
                }
                else
                {
                    retval = name1.compareToIgnoreCase(name2);
                }
                return retval;
            }


            // Version 2 ordering compares two unranked names (rank 0) alphabetically ignoring
            // case, and otherwise compares ranks numerically, so unranked names come before ranked
            // ones; e.g. "Tests" (3) sorts before "Data" (5), and "Misc" (0) sorts before both.
            public int compareV2(String name1, String name2)
            {
                int retval = 0;
                int nameInt1 = getSortOrderPlace(name1);
                int nameInt2 = getSortOrderPlace(name2);
                if (nameInt1 == 0 && nameInt2 == 0)
                {
                    retval = name1.compareToIgnoreCase(name2);
                }
                else
                {
                    retval = Integer.compare(nameInt1, nameInt2);
                }
                return retval;
            }

            // Ranks well-known project directory names from 1 to 5, and any other name gets 0;
            // some names share a rank, e.g. "Configs" and the staging doc name both get 4.
            private int getSortOrderPlace(String name)
            {
                int sortPlace = 0;
                if (ProjectManager.getInstance().getSubprocessesName().equals(name))
                {
                    sortPlace = 1;
                }
                else if (ProjectManager.getInstance().getAuditDocName().equals(name))
                {
                    sortPlace = 2;
                }
                else if (ProjectManager.getInstance().getSuiteName().equals(name))
                {
                    sortPlace = 3;
                }
                else if (ProjectManager.getInstance().getStagingDocName().equals(name))
                {
                    sortPlace = 4;
                }
                else if ("Data".equals(name))
                {
                    sortPlace = 5;
                }
                else if ("Configs".equals(name))
                {
                    sortPlace = 4;
                }
                else if ("Tests".equals(name))
                {
                    sortPlace = 3;
                }
                else if (ProjectManager.getInstance().getVSModelDir().equals(name))
                {
                    sortPlace = 2;
                }
                else if ("Baselines".equals(name))
                {
                    sortPlace = 1;
                }
                return sortPlace;
            }
        });
        // Files are ordered alphabetically ignoring case, with no special names.
        TreeSet<String> files = new TreeSet<>(new Comparator<String>()
        {
            @Override
            public int compare(String name1, String name2)
            {
                return name1.compareToIgnoreCase(name2);
            }
        });

        // Used below to recognize asset directories under the configs folder.
        String configsPath = ProjectManager.getConfigsPath(project);
        try (DirectoryStream<Path> paths = Files.newDirectoryStream(dir.toPath(), fileFilter))
        {
            for (Path file : paths)
            {
                String fileName = file.getFileName().toString();
                if (Files.isDirectory(file))
                {
                    String filePath = file.toString();
                    // Hides a directory only when all of these hold: it lies strictly inside the
                    // configs path, its name ends with ".assets", and the config file derived from
                    // it by convertAssetDirPathToConfigFilePath exists as a regular file; asset
                    // folders without such a config file still show.
                    if (!(filePath.startsWith(configsPath) && filePath.length() > configsPath.length() + 1
                            && fileName.endsWith(".assets") && Files.isRegularFile(ProjectManager.convertAssetDirPathToConfigFilePath(file))))
                    {
                        directories.add(fileName);
                    }
                }
                else
                {
                    files.add(fileName);
                }
            }
        }
        catch (IOException e)
        {
            // If listing fails partway, the error is logged and the names collected so far are
            // still returned.
            log.error("Unable to stream directory " + dir, e);
        }
        // The array is sized for both groups, so directories fill the front and files are copied
        // in right after them; e.g. 2 directories and 3 files give indices 0-1 for directories and
        // 2-4 for files.
        String[] list = directories.toArray(new String[directories.size() + files.size()]);
        if (files.size() > 0)
        {
            System.arraycopy(files.toArray(new String[files.size()]), 0, list, directories.size(), files.size());
        }
        return list;

    }

    /**
     * A File subclass used as the child node so the tree can show a different label through
     * toString.
     */
    protected class TreeFileNode extends File
    {
        private static final long serialVersionUID = 1L;
        private final Project project;

        public TreeFileNode(Project project, File parent, String child)
        {
            super(parent, child);
            this.project = project;
        }

        @Override
        public String toString()
        {
            // Valid project config files are shown without their extension, e.g. "local.config"
            // displays as "local"; other names are shown as they are.
            if (ProjectManager.isValidProjectConfigFile(this, project))
            {
                return getName().substring(0, getName().length() - ".config".length());
            }
            else
            {
                return getName();
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            // Equality and hashing stay those of File, so a node equals a plain File for the same
            // path.
            return super.equals(obj);
        }

        @Override
        public int hashCode()
        {
            return super.hashCode();
        }

    }

    /**
     * Decides which directory entries appear in the tree: entries the current user may not view
     * are hidden, and so are names that fully match the ignore pattern.
     */
    private class ProjectFilesFilter implements DirectoryStream.Filter<Path>
    {
        private File projectRoot;
        private Pattern ignorePattern;

        public ProjectFilesFilter(File projectRoot, Pattern ignorePattern)
        {
            this.projectRoot = projectRoot;
            this.ignorePattern = ignorePattern;
        }

        public void setRoot(File newRoot)
        {
            projectRoot = newRoot;
        }

        @Override
        public boolean accept(Path entry) throws IOException
        {
            String name = entry.getFileName().toString();
            // Whether an entry counts as a directory or a file is read from the disk, and the two
            // checks below apply different rules.
            boolean isDirectory = Files.isDirectory(entry);

            if (isDirectory)
            {
                // The Configs, staging doc, suite, Tests and audit doc directories are hidden,
                // with names matched ignoring case, when the user lacks the matching view
                // activity.
                ProjectManager pm = ProjectManager.getInstance();
                // directories
                if (("Configs".equalsIgnoreCase(name) && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_CONFIGURATION, false))
                        || (pm.getStagingDocDir().equalsIgnoreCase(name) && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_STAGING_DOCUMENT, false))
                        || (pm.getSuiteDir().equalsIgnoreCase(name) && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_SUITE, false))
                        || ("Tests".equalsIgnoreCase(name) && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_TEST_CASE, false))
                        || (pm.getAuditDocDir().equalsIgnoreCase(name) && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_AUDIT_DOCUMENT, false)))
                {
                    return false;
                }
            }
            // Files are hidden by extension, ignoring case, when the user lacks the view activity
            // for that document type; other extensions pass this check.
            if (!isDirectory)
            {
                // files
                if ((StrUtil.endsWithIgnoreCase(name, ".config") && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_CONFIGURATION, false))
                        || (StrUtil.endsWithIgnoreCase(name, ".stg") && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_STAGING_DOCUMENT, false))
                        || (StrUtil.endsWithIgnoreCase(name, ".ste") && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_SUITE, false))
                        || (StrUtil.endsWithIgnoreCase(name, ".tst") && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_TEST_CASE, false))
                        || (StrUtil.endsWithIgnoreCase(name, ".aud") && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_AUDIT_DOCUMENT, false))
                        || (StrUtil.endsWithIgnoreCase(name, ".vsm") && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_VSM, false))
                        || (StrUtil.endsWithIgnoreCase(name, ".vsi") && !LisaSecurityManager.canCurrentUserPerformActivity(ITKOActivity.VIEW_VSI, false)))
                {
                    return false;
                }
            }
            if (ignorePattern != null)
            {
                // matches() requires the whole name to match, e.g. the pattern ".*\.bak" hides
                // "a.bak" but not "a.bak.txt".
                Matcher matcher = ignorePattern.matcher(name);
                if (matcher.matches())
                {
                    return false;
                }
            }
            return true;
        }
    }
}
