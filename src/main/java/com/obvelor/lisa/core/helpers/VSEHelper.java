/*
 * Declares virtual-service operations that core code calls as a ModuleHelper. They inspect
 * TestExec and TestNode state, provide XStream marshalling hooks, edit and export service images,
 * and report statistics. Unlike ESBHelper and JEEHelper, it declares no implementation class name.
 */
package com.obvelor.lisa.core.helpers;

import com.obvelor.lisa.app.helpers.ModuleHelper;
import com.obvelor.lisa.editor.TestCaseInfo;
import com.obvelor.lisa.test.Project;
import com.obvelor.lisa.test.TestExec;
import com.obvelor.lisa.test.TestNode;
import com.obvelor.util.ParameterList;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.awt.Component;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface VSEHelper extends ModuleHelper {

	
	public boolean isInVSEServer(TestExec exec);
	
	public boolean isInfoEnabled();
	
	/**
	 * Returns Class<?>, so callers can identify the argument type without compiling against it.
	 */
	public Class<?> getArgumentTypeClass();
	
	/**
	 * marshal and unmarshal match the signatures of XStream's Converter methods, so an
	 * implementation can back a converter. Whatever marshal writes, unmarshal must be able to read
	 * back.
	 */
	public void marshal(Object param, HierarchicalStreamWriter writer, MarshallingContext context);
	
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context);
	
	public boolean isVSTrackingStepOrBaseLiveInvocationStep(TestNode step);
	
	public boolean isVSListenStep(TestNode step);
	
	public boolean migrateXMLsToVSIs(Project project, List<String> env_names);
	
	public String getServiceImageName(String name);
	
	public void exportServiceImage(String serviceImageName, String name, boolean visible);
	
	public void viewTrackedItrData(TestCaseInfo tci);
	
	public ParameterList getAllStateVariables(Component c);
	
	public boolean isServiceImageEditor(Component editor);

	public String getServiceImageEditorTitle();

	public Date findFirstDateInRequest(TestExec exec);
	
	public String getEclipselinkPlatform(String database);
	
	public Map<String, Long> getSQLStats();
	
	public String getVSELoggerName();

	public void viewProperties(Component comp);

	/**
	 * The return type is void, so results reach the caller only through the props map or exec.
	 */
	public void addVsePropsForScripting(TestExec exec, Map<String, Object> props);
	
}
