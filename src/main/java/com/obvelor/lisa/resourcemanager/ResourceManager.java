package com.obvelor.lisa.resourcemanager;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds named resources in memory.
 */
public class ResourceManager implements Serializable {

    /**
     * The default content type to use when no content type can be determined
     */
    @NonNls
    public static final ContentType DEFAULT_CONTENT_TYPE =
            new ContentType(null, "application/octet-stream", ModuleCore.resources.get("autogen.coordinator.CoordinatorImpl.str.5", new String[0]));
    
    private static final Log logger = LogFactory.getLog("com.obvelor.lisa.resourcemanager.ResourceManager");
    
    private static final long serialVersionUID = 1367237354838860453L;
    
    private static final Map contentTypeMap = new HashMap();
    
    static {
        // Any failure while loading content types is logged and swallowed, leaving the map partly
        // or wholly empty, so lookups then fall back to DEFAULT_CONTENT_TYPE.
        try {
            Document document = XMLUtils.openXMLDoc(Environment.getLisaHomeFile("contenttypes.xml"));
            Element documentElement = document.getDocumentElement();
            Iterator iter = XMLUtils.getChildNodeList(documentElement, "contentType", false).iterator();
            while (iter.hasNext()) {
                final Element contentTypeElement = (Element) iter.next();
                final String fileExtension = StrUtil.safeString(XMLUtils.getAttributeOrChildText(contentTypeElement, "fileExtension"));
                final String mimeType = StrUtil.safeString(XMLUtils.getAttributeOrChildText(contentTypeElement, "mimeType"));
                final String friendlyName = StrUtil.safeString(XMLUtils.getAttributeOrChildText(contentTypeElement, "friendlyName"));

                final ContentType contentType = new ContentType(fileExtension, mimeType, friendlyName);
                // Keyed by file extension; a later entry with the same extension replaces an
                // earlier one.
                contentTypeMap.put(contentType.getFileExtension(), contentType);
            }

        } catch (Exception ex) {
            logger.error("Couldn't parse content types.", ex);
        }
    }

    /**
     * Map of all resources currently loaded.  Keyed by the resource name => Resource value, allows for quick lookup.
     */
    private Map resourceMap = new HashMap();

    /**
     * Add a resource.  The resourceName must be unique and an entry can only exist once with that name.
     * The content type should not be null, though it guards against that below.  If content type information is
     * required then it should be found a-prior and passed in to here.  Sample content types would be 'html' or 'xml'.
     */
    public void addResource(String resourceName, ContentType contentType, byte[] resourceBytes)
            throws ResourceException {

        // Names must be unique; adding an existing name throws instead of overwriting.
        if (existsResource(resourceName)) {
            throw new ResourceAlreadyExistsException(resourceName);
        }

        final Resource resource = new Resource(resourceName,
                                                (contentType != null ? contentType.getFileExtension() : null),
                                                resourceBytes);

        resourceMap.put(resourceName, resource);
    }

    /**
     * Add a resource.  Similar to above API, but only requires the resource name and the file (to be local to the
     * machine running the resource manager).  The manager will read the byte code in and attempt to determine the
     * content type based on the extension (just basing on file extension, won't attempt to parse file).  If the
     * conttent type can't be determined then a default is used (see above).
     */
    public void addResource(String resourceName, String fileAbsolutePath)
            throws ResourceException, IOException {

        if (resourceName == null) {
            throw new NullPointerException("resourceName");
        }

        if (fileAbsolutePath == null) {
            throw new NullPointerException("file");
        }

        final File file = new File(fileAbsolutePath);
        
        // Directories and unreadable paths are rejected before any stream is opened.
        if (!file.isFile() || !file.canRead()) {
        	throw new ResourceException(ModuleCore.resources.get("autogen.resourcemanager.ResourceManager.str.2", new String[]{fileAbsolutePath}));
        }
        
        // Checked before reading the file so a duplicate name does not cost a full read.
        if (existsResource(resourceName)) {
            throw new ResourceAlreadyExistsException(resourceName);
        }
        
		FileInputStream fileInputStream = new FileInputStream(file);
		BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);

		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		try {
			int byteRead;
			// Reads one byte at a time through the buffered stream until end of file; the whole
			// file is held in memory.
			while (-1 != (byteRead = bufferedInputStream.read())) {
				byteArrayOutputStream.write(byteRead);
			}
			byte[] fileBytes = byteArrayOutputStream.toByteArray();
			ContentType contentType = getContentType(fileAbsolutePath);
			addResource(resourceName, contentType, fileBytes);
		} finally {
			StreamHelp.close(byteArrayOutputStream);
			StreamHelp.close(bufferedInputStream);
			StreamHelp.close(fileInputStream);
		}
	}

    /**
     * Remove a named resource.
     */
    public boolean removeResource(String resourceName) {
        return (resourceMap.remove(resourceName) != null);
    }

    /**
     * Get a resource; returns null if there is no resource with this name.
     */
    public Resource getResource(String resourceName) throws ResourceException {
        return (Resource) resourceMap.get(resourceName);
    }
    
    /**
     * Return all the Resource objects
     */
    public Resource[] getAllResources(){
    	// The array is sized to the current map so toArray fills it rather than allocating a new
    	// one.
    	Resource[] ra = new Resource[resourceMap.values().size()];
    	return (Resource[]) resourceMap.values().toArray(ra);
    }

    /**
     * Strictly a test for a resource name existing.
     */
    public boolean existsResource(String resourceName) {
        return resourceMap.containsKey(resourceName);
    }

    /**
     * Return the number of resources.
     */
    public int size() {
        return resourceMap.size();
    }

    /**
     * Return a content type object; if unknown returns the DEFAULT_CONTENT_TYPE.  All information is loaded
     * from the contenttypes.xml data file.
     */
    public static ContentType getContentType(String fileName) {
        // Stays empty when no extension is found, and the lookup below then yields the default
        // unless an empty extension is mapped.
        String fileExtension = "";

        //We take a subset of the logic used to nab file extensions - for comparison purposes
        int index = fileName.lastIndexOf('#'); //Cut off references
        if (index != -1) {
            fileName = fileName.substring(0, index);
        }

        index = fileName.lastIndexOf('.'); //first get index of dot
        // Taking the last of '.', '/' and '?' means an extension is used only when the dot comes
        // after any path or query separator: "a/b.html" gives "html", "a.dir/file" and
        // "page.jsp?x=1" give none.
        index = Math.max(index, fileName.lastIndexOf('/')); //next second '/' if there is one and it comes after a dot
        index = Math.max(index, fileName.lastIndexOf('?')); //next get query separator if there is one and it comes after a dot

        // A trailing dot, as in "name.", leaves the extension empty.
        if (index != -1 && fileName.charAt(index) == '.') {
            index++;
            if (index < fileName.length()) {
                // Lower-cased, so "A.XML" and "a.xml" match the same entry.
                fileExtension = fileName.substring(index).toLowerCase();
            }
        }

        ContentType contentType = (ContentType) contentTypeMap.get(fileExtension);
        if (contentType == null) {
            contentType = DEFAULT_CONTENT_TYPE;
        }

        return contentType;
    }
}
