package com.obvelor.util.tools;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Properties;

/**
 * Interactive tool that rewrites Java sources in place, replacing string literals with calls to a
 * resource lookup method and appending each new key=value pair to a properties file.
 */
public class MakeResStrings {
	// Parameters: <resourcefile> <resClassCallMethod> <javasource1>[<javasourcen>]
	// ex: resources/strings.properties Strings.get About.java
	
	@NonNls
    private static final String NEWLINE = "\n";

    private static PrintStream out = System.out;
	private static BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	
	private String resClassCall;
	private String fileName;
	private String sourceBuffer;
	private BufferedReader origSource;	
	private BufferedWriter newSource;
	private BufferedWriter resources;
	
	private static String globalPrefix = "";
	/**
	 * Shared across every file in one run, so a key added for one source is seen as a duplicate
	 * when processing the next.
	 */
	private static Properties allStrings = new Properties();
	
	public MakeResStrings(String fileName,String resFileName,String resClassCall) 
		throws IOException {
		this.fileName = fileName;
		this.resClassCall = resClassCall;
		
		// The whole source is read into memory first because the same file is truncated for
		// writing a few lines below; reading must finish before that happens.
		sourceBuffer = StreamHelp.readFileIntoString(fileName);
		origSource = new BufferedReader(new CharArrayReader(sourceBuffer.toCharArray()));

		// make a backup
		makeBackup(""+fileName+".bak",sourceBuffer);
		
		newSource = new BufferedWriter(new FileWriter(fileName,false));
		// The resource file is opened in append mode, so keys from earlier runs and earlier files
		// in this run are kept.
		resources = new BufferedWriter(new FileWriter(resFileName,true));
	}
	
	private static void makeBackup(String bakFile,String buffer) throws IOException {
		StreamHelp.FileWriter fw = new StreamHelp.FileWriter(bakFile);
		fw.getPW().write(buffer);
		fw.close();		
	}
	
	public void processFile() throws IOException {
		out.print(ModuleCore.resources.get("autogen.util.tools.MakeResStrings.str.2", new String[0])); //$NON-NLS-1$
		out.println(fileName);
		out.print(ModuleCore.resources.get("autogen.util.tools.MakeResStrings.str.3", new String[0])); //$NON-NLS-1$
		// A null prefix (end of standard input) writes the source back unchanged, since the file was
		// already truncated by the constructor.
		String prefix = in.readLine();
		
		if (prefix != null) {
			// Example: prefix "about" becomes "about.", so a key "title" ends up as "about.title".
			if(!prefix.endsWith(".")) prefix = prefix + "."; //$NON-NLS-1$
			String l;
			while ((l = origSource.readLine()) != null) {
				String nl = processLine(prefix,l);
				newSource.write(nl);
				newSource.write(NEWLINE);//$NON-NLS-1$
			}
		} else {
			newSource.write(sourceBuffer);
		}// if prefix not null
		
		out.println(ModuleCore.resources.get("autogen.util.tools.MakeResStrings.str.4", new String[0])); //$NON-NLS-1$
		
		newSource.close();
		resources.close();
	}
	
	private String processLine(String prefix,String l)
		throws IOException {
		// interactively add strings
		out.println(l);
		out.println();
		
		String cleanLine = StrUtil.trimLeading(l);
		
		if (StrUtil.isEmpty(l)) return l;
		if (l.indexOf(".debug(") > 0) return l; //$NON-NLS-1$
		if (cleanLine.startsWith("*")) return l; //$NON-NLS-1$
		if (cleanLine.startsWith("//")) return l; //$NON-NLS-1$
		if (l.indexOf(".getLog") > 0) return l; //$NON-NLS-1$
		// Lines opening or closing a block comment are passed through untouched, even if they also
		// hold code literals.
		if (l.indexOf("/*") > 0) return l; //$NON-NLS-1$
		if (l.indexOf("*/") > 0) return l; //$NON-NLS-1$
		StringBuffer sb = new StringBuffer(l.length() + 100);
		
		boolean hit = false;
		
		int s, e, c;
		String string;
		int sofar = 0;
		while (true) {
			// Literals are found by pairing double quotes left to right; escaped quotes inside a
			// literal are not recognised.
			s = l.indexOf('"',sofar);
			
			if (s < 0) {
				// remaining string to the output buffer and done
				sb.append(l.substring(sofar));
				break;
			}
			
			e = l.indexOf('"',s + 1);

			if (e < 0) {
				// remaining string to the output buffer and done (odd number of strings? have a missing double '"'?)
				sb.append(l.substring(sofar));
				break;
			}
			
			// add unprocessed part to output buffer
			e++;
			sb.append(l.substring(sofar, s));
			string = l.substring(s, e);
			
			boolean skipMe = false;
			
			// skip empty strings
			if (string.equals("\"\"")) skipMe = true;//$NON-NLS-1$
			
			// skip if we have a message in a resource string call
			if (!skipMe) {
				c = l.indexOf(resClassCall,sofar);
				
				// Only a call to the resource method that appears before this literal on the line
				// counts, so already converted lookups are not converted again.
				if (c > -1 && c < s) skipMe = true;
			}
			
			// quick skip: only look at strings if contain a letter
			if (!skipMe) {
				boolean alpha = false;
				// Scanning includes the quote characters, which are never letters, so "123" or " :
				// " is skipped.
				for (int x = s; !alpha && x < e; x++) {
					alpha = Character.isLetter(l.charAt(x));
				}
				
				if (!alpha) skipMe = true;
			}
			
			// user block, CDATA
			if (!skipMe && string.equals("\"<![CDATA[\"")) skipMe = true;//$NON-NLS-1$
			
			// ask user what she/he wants to do
			String key = "";//$NON-NLS-1$
			if (!skipMe) {
				out.println(ModuleCore.resources.get("autogen.util.tools.MakeResStrings.str.9",new String[] {
					string
				}));
				key = in.readLine();
				
				if (StrUtil.isEmpty(key)) {
					// user wants to leave this string
					skipMe = true;
				} else if (key.equalsIgnoreCase("todo")) {//$NON-NLS-1$
					// mark as TODO and move on
					sb.append("/*todo*/");//$NON-NLS-1$
					skipMe = true;
				}
			}
			
			// just append remaining part
			if (skipMe) {
				sb.append(l.substring(s, e));
				sofar = e;
				continue;
			}
	
			hit = true;
			
			// construct a resource call with a final key ...
			key = globalPrefix + prefix + key;
				
			// A leading space inside the literal is kept in the code as a separate " " literal,
			// because the stored value is trimmed below.
			if (string.startsWith("\" ")) {//$NON-NLS-1$
				sb.append("\" \" + ");//$NON-NLS-1$
			}
			
			// The suffix rules look only at the text between the previous literal and this one;
			// the first match in this order wins.
			String justBefore = l.substring(sofar,s);
			
			// hmmm, if this is a JRadioButton or JButton I will append a literal RB and B
			if (justBefore.indexOf("JRadioButton") > -1) {//$NON-NLS-1$
				key = key + "RB";//$NON-NLS-1$
			} else if (justBefore.indexOf("JButton") > -1) {//$NON-NLS-1$
				key = key + "B";//$NON-NLS-1$
			} else if (justBefore.indexOf(".errorMsg") > -1 //$NON-NLS-1$
				||  justBefore.indexOf(".infoMsg") > -1) {//$NON-NLS-1$
				key = key + "Msg";//$NON-NLS-1$
			} else if (justBefore.indexOf("createGroupBox") > -1 //$NON-NLS-1$
				|| justBefore.indexOf("stylePanel") > -1) {//$NON-NLS-1$
				key = key + "T";//$NON-NLS-1$
			} else if (justBefore.indexOf("TooltipText") > -1) {//$NON-NLS-1$
				key = key + "TT";//$NON-NLS-1$
			} else if (justBefore.indexOf("JLabel") > -1) {//$NON-NLS-1$
				key = key + "L";//$NON-NLS-1$
			} else if (justBefore.indexOf("return") > -1) {//$NON-NLS-1$
				key = key + "Msg";//$NON-NLS-1$
			}
			
			boolean write2res = true;
			
			// A key already present is reported with its current value; an empty answer reuses
			// that key without writing it again, any other answer replaces the key.
			if (allStrings.getProperty(key) != null) {
				out.println(ModuleCore.resources.get("autogen.util.tools.MakeResStrings.str.28",new String[] {
					key,allStrings.getProperty(key)
				}));
				out.print(ModuleCore.resources.get("autogen.util.tools.MakeResStrings.str.29", new String[0])); //$NON-NLS-1$
				String k = in.readLine();
				if (StrUtil.isEmpty(k)) {
					write2res = false;
				} else {
					key = k;
				}
			}
			
			sb.append(resClassCall).append("(\"")//$NON-NLS-1$
				.append(key).append("\")");//$NON-NLS-1$
			
			sofar = e;
			
			// write resource
			if (write2res) {
				// The stored value drops the surrounding quotes and trims both ends, so "  OK " is
				// written as OK.
				String nqstring = string.substring(1,string.length() - 1);
				nqstring = StrUtil.trimBoth(nqstring);
				resources.write("" + key + '=' + nqstring);//$NON-NLS-1$
				resources.write(NEWLINE);//$NON-NLS-1$
				allStrings.put(key,nqstring);
			}
			
			// Mirrors the leading-space handling for a trailing space.
			if (string.endsWith(" \"")) {//$NON-NLS-1$
				sb.append(" + \" \"");//$NON-NLS-1$
			}
		}// while true
		
		if (hit) out.println(sb.toString());
		
		return sb.toString();
	}
	
	/**
	* Program entry point.
	*/
	@NonNls
    public final static void main(String[] args) {
		if(args.length < 3) {
			out.println("Parameters: <resourcefile> <resClassCallMethod> <javasource1>[<javasourcen>]");//$NON-NLS-1$
			out.println("        ex: resources/strings.properties Strings.get About.java");//$NON-NLS-1$
			return;
		}
		
		String resFile = args[0];
		String resClassCall = args[1];
		
		try {
			// The resource file must already exist; an empty file is enough to start.
			InputStream in = StreamHelp.fileOpener(resFile);
			
			try {
				allStrings.load(in);
			} finally {
				if (in!=null) {
					in.close();
				}
			}

		} catch (Exception ex) {
			out.println("Could not open resource file, if you don't have one yet, just touch it");//$NON-NLS-1$
			System.exit(1);
		}
		
		try {
			out.print("Global prefix for all files (or empty): ");//$NON-NLS-1$
			// A global prefix without a trailing dot gets one added, and a read failure leaves it
			// empty.
			globalPrefix = in.readLine();
			if (StrUtil.isEmpty(globalPrefix) || globalPrefix.endsWith(".")) {//$NON-NLS-1$
				
			} else {
				globalPrefix = globalPrefix + ".";//$NON-NLS-1$
			}
		} catch (Exception ex) {
			globalPrefix = "";//$NON-NLS-1$
		}
		
		try {
			for(int i = 2; i < args.length; i++) {
				String f = args[i];
				
				// Each file is backed up, then overwritten; an exception stops processing of the
				// remaining files.
				MakeResStrings mrs = new MakeResStrings(f,resFile,resClassCall);
				
				mrs.processFile();
			}// for
		} catch (Exception ex) {
			ex.printStackTrace(out);
		}
	}// main
}
