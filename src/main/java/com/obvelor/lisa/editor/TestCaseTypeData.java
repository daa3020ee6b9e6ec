/*
 * Holds a fixed descriptor for each of the two document kinds, test case and VS model, and looks
 * them up by enum, XML root tag or file extension. The descriptors are built once in a static
 * block, and lookups for an unknown tag or extension fall back to TEST_CASE. Each descriptor
 * supplies the file extension, display name, icon property, root tag, prefill key and the set of
 * editor commands that kind allows. It also builds matching file filters and rewrites UI text that
 * names a test case so it names the current kind instead.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.SimpleFileFilter;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TestCaseTypeData {
   public static final int CMD_RECORD_WEB=1001;
   public static final int CMD_RECORD_WEB20=1002;
   public static final int CMD_GENERATE_WS=1003;
   public static final int CMD_RECORD_SWING=1004;
   public static final int CMD_RECORD_APPLET=1005;
   public static final int CMD_START_ITR=1006;
   public static final int CMD_STAGE_TEST=1007;
   public static final int CMD_REPLAY_TEST=1008;
   public static final int CMD_CREATE_STEP=1009;
   public static final int CMD_RECORD_VS_SI=1010;
   public static final int CMD_RECORD_JDBC=1011;
   public static final int CMD_LAUNCH_TCPMON=1012;
   public static final int CMD_UDDI_BROWSER=1013;
   public static final int CMD_SWING_BROWSER=1014;
   public static final int CMD_VIEW_TRACKED_ITR=1015;
   
   @NonNls public static final String TC_FILE_EXTENSION=".tst";
   @NonNls public static final String VSM_FILE_EXTENSION=".vsm";
   
   public static enum Type { TEST_CASE, VS_MODEL }
      
   public static final String TC_DISPLAY_NAME = ModuleCore.resources.get("autogen.editor.TestCaseTypeData.str.1");
   public static final String VSM_DISPLAY_NAME = ModuleCore.resources.get("autogen.editor.TestCaseTypeData.str.2");
   
   public static final String TC_PREFILL_KEY="Test Case";
   public static final String VSM_PREFILL_KEY="VS Model";
   
   public static final String TC_ICON_PROP="icon.tc-editor";
   public static final String VSM_ICON_PROP="icon.vsm-editor";
   
   @NonNls public static final String TC_DOC_TAG_NAME="TestCase";
   @NonNls public static final String VSM_DOC_TAG_NAME="VSModel";
   
   /**
    * Command IDs that test cases allow; supportsCommand checks this list, so a command left out is
    * refused for that type.
    */
   public static final int[] TC_COMMANDS = { CMD_RECORD_WEB, CMD_RECORD_WEB20, CMD_GENERATE_WS, CMD_START_ITR,
         CMD_STAGE_TEST, CMD_REPLAY_TEST, CMD_CREATE_STEP, CMD_LAUNCH_TCPMON, CMD_UDDI_BROWSER };
   public static final int[] VSM_COMMANDS = { CMD_START_ITR, CMD_CREATE_STEP, CMD_RECORD_VS_SI, CMD_LAUNCH_TCPMON, CMD_VIEW_TRACKED_ITR, CMD_REPLAY_TEST };
   
   
   private Type tcType;
   private String fileExtension;
   private String displayName;
   private String iconProp;
   private String xmlDocTagName;
   private String prefillKey;
   private int[] commands;   
 
   /**
    * The constants used by the two factory methods are declared above this map, so they are
    * already set when the static block below runs.
    */
   private static final Map<Type, TestCaseTypeData> typeMap = new HashMap<Type, TestCaseTypeData>();
   static {
      typeMap.put(Type.TEST_CASE, getDefaultTestCaseTypeData());
      
      typeMap.put(Type.VS_MODEL, getVSETestCaseTypeData());
   }

   private static TestCaseTypeData getDefaultTestCaseTypeData() {
      return new TestCaseTypeData(Type.TEST_CASE, TC_FILE_EXTENSION, TC_DISPLAY_NAME,  TC_ICON_PROP, TC_DOC_TAG_NAME, TC_PREFILL_KEY, TC_COMMANDS);
   }
   
   private static TestCaseTypeData getVSETestCaseTypeData() {
      return new TestCaseTypeData(Type.VS_MODEL, VSM_FILE_EXTENSION, VSM_DISPLAY_NAME, VSM_ICON_PROP, VSM_DOC_TAG_NAME, VSM_PREFILL_KEY, VSM_COMMANDS);
   }   
   
   public static TestCaseTypeData getTestCaseTypeData(Type type) {
      return typeMap.get(type);
   }
   
   /**
    * The two root tags differ, so HashMap iteration order does not change the result; an unmatched
    * tag yields TEST_CASE, and a null tag throws a NullPointerException.
    */
   public static TestCaseTypeData.Type getTestCaseTypeForXMLDocTag(String docTag) {
      Set<Type> types = typeMap.keySet();
      for (Type type : types) {
         TestCaseTypeData tctData = typeMap.get(type);
         if (docTag.equals(tctData.getXmlDocTagName())) {
            return type;
         }
      }
      return Type.TEST_CASE;
   }
         
   /**
    * The extension must include the leading dot, e.g. ".vsm" maps to VS_MODEL, while "vsm" or
    * ".xml" falls back to TEST_CASE.
    */
   public static TestCaseTypeData.Type getTestCaseTypeForExtension(String extension) {
      Set<Type> types = typeMap.keySet();
      for (Type type : types) {
         TestCaseTypeData tctData = typeMap.get(type);
         if (extension.equals(tctData.getTestCaseFileExtension())) {
            return type;
         }
      }
      return Type.TEST_CASE;
   }
   
   
   /**
    * Every Type value is registered, so any non-null type finds a descriptor; the stored extension
    * starts with a dot, which substring(1) drops, so ".tst" becomes "tst" for the filter.
    */
   public static SimpleFileFilter getFileFilterForType(Type tcType) {
      TestCaseTypeData tctData = TestCaseTypeData.getTestCaseTypeData(tcType);
      String fileExtension = tctData.getTestCaseFileExtension().substring(1);
      String docKind = ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.23",tctData.getDisplayName());
      return new SimpleFileFilter(new String[] {fileExtension}, docKind);
   }
   
   
	/**
	 * Private: only the two factory methods create instances, so every descriptor comes from the
	 * static map.
	 */
	private TestCaseTypeData(Type tcType, String tcFileExtension, 
         String displayName, String iconProp, String xmlDocTagName, String prefillKey, int[] commands) {
      this.displayName = displayName;
      fileExtension = tcFileExtension;
      this.tcType = tcType;
      this.iconProp = iconProp;
      this.xmlDocTagName = xmlDocTagName;
      this.prefillKey = prefillKey;
      this.commands = commands;
	}

	public Type getTestCaseType() {
		return tcType;
	}
   
	public String getTestCaseFileExtension() {
		return fileExtension;
	}

	
	public String getDisplayName() {
		return displayName;
	}
   
	public String getIconProp() {
		return iconProp;
	}
   
	public String getXmlDocTagName() {
		return xmlDocTagName;
	}
   
	public String getPrefillKey() {
		return prefillKey;
	}
	
	
   /**
    * Same result as getFileFilterForType, built from this instance's extension and display name.
    */
   public SimpleFileFilter getFileFilter() {
      String fileExtension = getTestCaseFileExtension().substring(1);
      String docKind = ModuleCore.resources.get("autogen.editor.TestCaseEditor.str.23",getDisplayName());
      return new SimpleFileFilter(new String[] {fileExtension}, docKind);		
   }

   // Replaces whole-word occurrences of the test case display name with this type's display name.
   public String convertTCString(String inputString) {
   
      // The \b word boundaries make only whole-word matches of the test case name count, and
      // CASE_INSENSITIVE with UNICODE_CASE matches the name in any letter case, such as in a
      // lowercase title.
      String regEx = "\\b"+TC_DISPLAY_NAME+"\\b";
      Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.UNICODE_CASE);
      Matcher m = p.matcher(inputString);
      // For the TEST_CASE descriptor this puts back the same name, only changing its case to match
      // the display name.
      String replacement = m.replaceAll(displayName);
      return (replacement) != null ? replacement : inputString;   
   } 

	/**
	 * Linear scan of this type's command list; e.g. CMD_RECORD_VS_SI returns true only for the VS
	 * model type.
	 */
	public boolean supportsCommand(int command) {
      for (int supportedCmd : commands) {
			if (command == supportedCmd) return true;
      }
      return false;
	}   
}
