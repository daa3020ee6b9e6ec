/*
 * Builds a data set whose records are absolute paths of the files in a directory whose names match
 * a wildcard pattern, optionally descending into subdirectories. The directory and pattern come
 * from XML or from a ParameterList, and are resolved against test case properties and test state
 * each time the list is built. getNextRecord validates the settings with checkValid, turns the
 * wildcard into a regular expression, collects paths through the recursive processDir into the
 * cached fileList, then returns one path per call while advancing index. Walking the directories
 * stops early and yields nothing once the data set is canceled.
 */
package com.obvelor.lisa.test;

import com.obvelor.lisa.LicenseHelper;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.util.Parameter;
import com.obvelor.util.ParameterList;
import com.obvelor.util.StrUtil;
import com.obvelor.util.XMLUtils;
import com.obvelor.util.text.RegexUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * 
 * Data set that returns the paths of the files in a directory matching a file pattern.
 * 
 *
 */
@com.obvelor.lisa.annotations.DataSet(
	    nameKey="com.obvelor.lisa.test.DirectoryFilesDataSet.name",
	    descriptionKey="com.obvelor.lisa.test.DirectoryFilesDataSet.description",
	    controller="com.obvelor.lisa.editor.DataSetController",
	    editor="com.obvelor.lisa.editor.DefaultDataSetEditor",
	    category="knowndatasets",
	    moduleKey="com.obvelor.lisa.core.ModuleCore"
	    )
public class DirectoryFilesDataSet extends DataSetImpl {

	private static final long					serialVersionUID		= -1462303828205835691L;
	private static final Log					log						= LogFactory.getLog("com.obvelor.lisa.test.DirectoryFilesDataSet");

	
	/**
	 * Used both as XML child element names in initialize(Element, Map) and as parameter keys in
	 * initialize(ParameterList, TestExec) and getParameters.
	 */
	public static final String PROP_DIR_PATH = "file-dirPath";
	public static final String PROP_FILE_PATTERN = "filePattern";
	public static final String PROP_SUB_DIRS = "includeSubDirs";
	
	/**
	 * Raw configured values, which may hold property references; getNextRecord and checkValid
	 * resolve them again on each use.
	 */
	private String directoryPath;
	private String filePattern;
	/**
	 * Copies resolved once during initialize; record building does not read them.
	 */
	private String directoryPathTS;
	private String filePatternTS;
	private boolean includeSubDirs = false;
	/**
	 * Paths found by the last directory walk, or null before the first record; rebuilt when index
	 * has run past the end and getAtend() returns null.
	 */
	private String[] fileList = null;
	/**
	 * Position in fileList of the next record to return.
	 */
	private int index = 0;
    private static final Comparator CASE_INSENSITIVE_STRING_COMPAROTOR = 
    											new Comparator() {
		    										// Compares lowercased copies, so "B.txt" sorts after
		    										// "a.txt" although plain String order would put it
		    										// first.
		    										public int compare(Object o1, Object o2) {
		    											String s1 = (String)o1;
		    											String s2 = (String)o2;
		    											return s1.toLowerCase().compareTo(s2.toLowerCase());
		    										}
    											};
	
	
	public DirectoryFilesDataSet() throws RemoteException {
		super();
	}
	
	
	public String getDirectoryPath() {
		return directoryPath;
	}
	
	public void setDirectoryPath(String path) {
		directoryPath = path;
	}
	
	public String getFilePattern() {
		return filePattern;
	}
	
	public void setFilePattern(String pattern) {
		filePattern = pattern;
	}
	
	public boolean isIncludeSubDirs() {
		return includeSubDirs;
	}
	
	public void setIncludeSubDirs(boolean include) {
		includeSubDirs = include;
	}	
	
	
	public String getDirectoryPathTS() {
		return directoryPathTS;
	}
	public void setDirectoryPathTS(String directoryPathTS) {
		this.directoryPathTS = directoryPathTS;
	}
	public String getFilePatternTS() {
		return filePatternTS;
	}
	public void setFilePatternTS(String filePatternTS) {
		this.filePatternTS = filePatternTS;
	}
	
	/**
	 * Reads the three settings from child elements of e; a missing or unparsable includeSubDirs
	 * becomes false. The null check tests the raw values: in the GUI a warning dialog is shown and
	 * initialization returns normally, otherwise a TestDefException is thrown.
	 */
	public void initialize(Element e, Map tcProps) throws RemoteException, TestDefException {
		
		try {
            setDirectoryPath(XMLUtils.getChildText(XMLUtils.findChildElement(e, PROP_DIR_PATH)));
            setFilePattern(XMLUtils.getChildText(XMLUtils.findChildElement(e, PROP_FILE_PATTERN)));
            setIncludeSubDirs(StrUtil.safeBooleanValue(XMLUtils.getChildText(XMLUtils.findChildElement(e, PROP_SUB_DIRS)), false));

     		setDirectoryPathTS(TestExec.parseInState(getDirectoryPath(), tcProps));
     		setFilePatternTS(TestExec.parseInState(getFilePattern(), tcProps));


       	   if (getDirectoryPath() == null || getFilePattern() == null) {
    			if(LicenseHelper.isGUI()) {
    				JOptionPane.showMessageDialog(LisaFrame.getMe(),ModuleCore.resources.get("autogen.test.DirectoryFilesDataSet.str.9"),ModuleCore.resources.get("autogen.test.DirectoryFilesDataSet.str.1"),JOptionPane.WARNING_MESSAGE); 			
    					return;
    			}
    			else {
    				throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DirectoryFilesDataSet.str.0", new String[] {getDirectoryPath(), getFilePattern()}), null);
    			}
    		}
            
        }
        catch(TestDefException tde_1) {
            // Rethrown as is so the general catch below does not wrap it a second time.
            throw tde_1;
        }
        catch(Exception ex_1) {
            // Any other failure while reading the XML or resolving properties becomes a
            // TestDefException with the cause attached.
            throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DirectoryFilesDataSet.str.1"), ex_1);
        }

	}		
	
	/**
	 * Unlike the XML form, includeSubDirs is itself resolved through the test state before
	 * parsing, and the null check is made on the resolved values rather than the raw ones.
	 */
	public void initialize(ParameterList p, TestExec ts) throws RemoteException, TestDefException {


        try {
            setDirectoryPath(p.getParameterValue(PROP_DIR_PATH));
            setFilePattern(p.getParameterValue(PROP_FILE_PATTERN));
            setIncludeSubDirs(StrUtil.safeBooleanValue(ts.parseInState(p.getParameterValue(PROP_SUB_DIRS)), false));

     		setDirectoryPathTS(ts.parseInState(getDirectoryPath()));
     		setFilePatternTS(ts.parseInState(getFilePattern()));

       	   
    		if (getDirectoryPathTS() == null || getFilePatternTS() == null) 
    			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DirectoryFilesDataSet.str.0", new String[] {getDirectoryPath(), getFilePattern()}), null);
        }
        catch(TestDefException tde_1) {
            throw tde_1;
        }
        catch(Exception ex_1) {
            throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DirectoryFilesDataSet.str.1"), ex_1);
        }
	}
	
    /**
     * Treats target as a regular expression and inserts replacement literally, because
     * quoteReplacement escapes the characters replaceAll would otherwise interpret.
     */
    private static String replace(String src, String target, String replacement) {
        Pattern pat = Pattern.compile(target, 0);
        Matcher m = pat.matcher(src);
        return m.replaceAll(quoteReplacement(replacement));
    }

    public static String quoteReplacement(String s) {
        if((s.indexOf(92) == -1) && (s.indexOf(36) == -1))
            return s;
        StringBuffer sb = new StringBuffer();
        // Each backslash becomes two and each dollar sign is preceded by a backslash; "a$b"
        // becomes "a\$b".
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if(c == '\\')   {
                sb.append('\\');
                sb.append('\\');
            } else if(c == '$') {
                sb.append('\\');
                sb.append('$');
            } else {
                sb.append(c);
            }
        }

        return sb.toString();
    }
	
	/**
	 * Synchronized, so concurrent callers do not interleave the updates to fileList and index made
	 * by getNextRecord.
	 */
	public synchronized Map<String, ?> getRecord(Map<Serializable, Serializable> testState)  throws RemoteException, TestRunException{
			if(isRandom()){
				return getRandomRecord(testState);
			}else{
				return getNextRecord(testState);
			}
	}
	
	   /**
	    * Starts a walk with a fresh map of visited directories.
	    */
	   private void processDir(String pathname, List results, String filePattern) throws RemoteException {
		   processDir(pathname, results, filePattern, null);
	   }
	   
	   /**
	    * Appends absolute paths to results in depth-first order: the matching files of a
	    * directory, sorted case-insensitively, come before anything from its subdirectories. The
	    * list and map are shared across all levels of the recursion.
	    */
	   private void processDir(
			   final String pathname,
			   final List results, 
			   final String filePattern,
			   Map<String, File> processedDirs) throws RemoteException {
		   // Clearing the shared list here empties the results of every level, not only this
		   // directory.
		   if (isCanceled()) {
			   // stop recursing right now - do not keep any results
               results.clear();
			   return;
		   }
		   
		   if (processedDirs == null) {
			   processedDirs = new HashMap<String, File>();
		   }
		   
		   File file = new File(pathname);
		   
		   if (!file.exists()) {
			   return;
		   }
		   
           // A pathname that names a file is added as it is, without being matched against the
           // pattern.
           if (!file.isDirectory()) {
        	   results.add(file.getAbsolutePath());
           } else {
        	   String key = null;
        	   try {
        		   // The canonical path identifies a directory reached by several routes, so each
        		   // is listed once and a loop of links cannot recurse forever.
        		   key = file.getCanonicalPath();
        		   if(processedDirs.containsKey(key)){
        			   return;
        		   }
        	   } catch(IOException e){
        		   log.error("Unable to caculate canonical path for file " + file, e);
        	   }
        	   processedDirs.put(key, file);        	   
               
               // Only regular files whose names match the pattern are listed here; directories are
               // gathered separately below.
               String[] files = file.list(new FilenameFilter() {
                   public boolean accept(File dir, String name) {
                       return RegexUtil.isMatch(filePattern, name) && new File(dir, name).isFile();
                   }
               });
               
               // File.list returns null when the directory cannot be listed, in which case this
               // level adds no files.
               if (files != null) {
               	Arrays.sort(files, CASE_INSENSITIVE_STRING_COMPAROTOR);
               	for (int i = 0; i < files.length; i++) {
                       results.add(new File(file, files[i]).getAbsolutePath());
               	}
               }

               // Subdirectories are visited in the same case-insensitive order, and each is
               // checked for cancellation before it is entered.
               if (includeSubDirs) {
                   String[] dirs = file.list(new FilenameFilter() {
                       public boolean accept(File dir, String name) {
                           return new File(dir, name).isDirectory();
                       }
                   });
                   if (dirs != null) {
                   	Arrays.sort(dirs, CASE_INSENSITIVE_STRING_COMPAROTOR);
                   	for (int i = 0; i < dirs.length; i++) {

                   		if (isCanceled()) {
                   			break;
                   		}

                   		processDir(new File(file, dirs[i]).getAbsolutePath(), results, filePattern, processedDirs);
                   	}
                   }
               }
               
               // A cancel that arrives during the recursion also discards what this level and the
               // levels above collected.
               if (isCanceled()) {
            	   // stop recursing right now - do not keep any results
                   results.clear();
            	   return;
               }
           }
	   }
	
	
    public String getTypeName() throws Exception {
      return ModuleLegacy.resources.get("test.dirfiles.typeNameMsg");
    }    
    
    public ParameterList getParameters() throws RemoteException {
		ParameterList p = super.getParameters();
		// A null path is offered as an empty string, and an empty or null pattern as "*", so the
		// editor always starts from a usable value.
		p.addParameter(new Parameter(ModuleLegacy.resources.get("test.dirfiles.file-dirPath"), PROP_DIR_PATH, (directoryPath == null ? "" : directoryPath),  File.class, true));
		p.addParameter(new Parameter(ModuleLegacy.resources.get("test.dirfiles.filePattern"), PROP_FILE_PATTERN, filePattern == null || filePattern.length() == 0 ? "*" : filePattern));
		p.addParameter(new Parameter(ModuleLegacy.resources.get("test.dirfiles.includeSubDirs"), PROP_SUB_DIRS, String.valueOf(includeSubDirs),Boolean.class));
		return p;
    }
    
    /**
     * Resolves the directory and pattern against the merged test case properties and test state,
     * where test state entries override properties with the same key. It throws when either is
     * empty, when the path names an existing non-directory, or when the directory is missing or
     * unreadable.
     */
    private void checkValid(Map<?, ?> testState) throws TestDefException {
		//we want to double check since parameters can change
		String dsName = StrUtil.safeString(name);

		Map allState = new HashMap();
		if (getTestCaseProps() != null) allState.putAll(getTestCaseProps());
		if (testState != null) allState.putAll(testState);
		String sDirectoryPath = TestExec.parseInState(directoryPath, allState);
		String sFilePattern = TestExec.parseInState(filePattern, allState);
		
		if (StrUtil.isEmpty(sDirectoryPath)) {
			log.warn("For the data set " + dsName + ", the Directory location is empty. Please enter valid directory location.");
			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DirectoryFilesDataSet.str.5"), null);
		}
		if (StrUtil.isEmpty(sFilePattern)) {
			log.warn("For the data set " + dsName + ", the File pattern is empty. Please enter valid file pattern.");
			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DirectoryFilesDataSet.str.6"), null);
		}
		  
       File file = new File(sDirectoryPath);
       if (file.exists() && !file.isDirectory()) {
			log.warn("For the DirectoryFiles data set, the " + StrUtil.safeString(sDirectoryPath) + " is not a direcotry.");
			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DirectoryFilesDataSet.str.7", new String[] {StrUtil.safeString(sDirectoryPath)}), null);
       }
	
       try {
           // Any exception raised by these file checks ends in the same TestDefException as a
           // missing or unreadable directory.
           if (!file.exists() || !file.canRead()) {
   			log.warn("For the DirectoryFiles data set, the dir " + StrUtil.safeString(sDirectoryPath) + " does not exist or could not be read.");
   			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DirectoryFilesDataSet.str.8", new String[] {StrUtil.safeString(sDirectoryPath)}), null);
           }
       }
       catch (Exception e) {
			log.warn("For the DirectoryFiles data set, the dir " + StrUtil.safeString(sDirectoryPath) + " does not exist or could not be read.");
			throw new TestDefException(name, ModuleCore.resources.get("autogen.test.DirectoryFilesDataSet.str.8", new String[] {StrUtil.safeString(sDirectoryPath)}), null);      	   
       }
    }
    
	
    
	/**
	 * Validates on every call, so a setting that changes mid-run is caught before the next record
	 * is produced.
	 */
	@Override
	protected Map<String, ?> getNextRecord(Map<Serializable, Serializable> testState) throws TestRunException, RemoteException {
		
		try {
			checkValid(testState);
		} catch (TestDefException e) {
			log.warn("DataFile Data set '" + name + "' is invalid.");
			throw new TestRunException(e.getMessage(), e);
		}
			
		
        // With no cached list, or with the list used up and no at-end action configured, the
        // directory is walked again and index restarts at 0; otherwise exhaustion yields null.
        if ((fileList == null) || (index >= fileList.length && getAtend() == null)) {
        	 Map allState = new HashMap();
        	 if (getTestCaseProps() != null) allState.putAll(getTestCaseProps());
        	 if (testState != null) allState.putAll(testState);
        	 String pattern = TestExec.parseInState(getFilePattern(), allState);
			   // Turn the wildcard file pattern into a regular expression
			   pattern = replace(pattern, "\\.", "\\.");
			   // Dots are escaped before the star is replaced, so the dot in the ".*" inserted
			   // here is not escaped too. Example: "*.txt" becomes "*\.txt", then ".*\.txt";
			   // "log?.csv" ends as "log.?\.csv".
			   pattern = replace(pattern, "\\*", ".*");
			   pattern = replace(pattern, "\\?", ".?");
			   String filePattern = pattern;

			   List results = new ArrayList();
			   String pathname = TestExec.parseInState(getDirectoryPath(), allState);
		       processDir(pathname, results, filePattern);
               
               // An empty walk leaves a zero-length array, so the check below returns null at
               // once.
               fileList = (String[])results.toArray(new String[0]);
               index = 0;
        }
           
    	if (index < fileList.length) {
           	Map newState = new HashMap(1);
           	// Each record maps the data set name to one path, with backslashes turned into forward
           	// slashes: "C:\data\a.txt" becomes "C:/data/a.txt".
           	newState.put(getName(), fileList[index] != null ? StringUtils.replace(fileList[index], "\\", "/") : null);
    		index++;
       	
    		return newState;
    	} else {
    		return null;
    	}           		
	}
	
	/**
	 * Runs the same checks as getNextRecord without building or advancing the file list.
	 */
	@Override
	public synchronized void validateData(Map<Serializable, Serializable> testState) throws RemoteException, TestRunException {
		try {
			checkValid(testState);
		}catch(TestDefException e) {
			log.warn("DataFile Data set '" + name + "' is invalid.");
			throw new TestRunException(e.getMessage(), e);
		}
	}
	
	
	
}
