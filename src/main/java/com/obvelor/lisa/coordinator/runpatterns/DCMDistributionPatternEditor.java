/*
 * A Swing panel that edits a DCMDistributionPattern's checkpoint interval, DCM lab name and
 * maximum simulator count. setRunInfo must come first: display and save read the pattern from the
 * stored RunInfo and cast it, and setRunInfo ensures that it is a DCMDistributionPattern.
 * validateEditor rejects a checkpoint interval that fails to parse or equals zero. save depends on
 * that check having passed.
 */
package com.obvelor.lisa.coordinator.runpatterns;

import com.obvelor.lisa.coordinator.RunInfo;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.editor.RunDocEditorPanel;
import com.obvelor.lisa.gui.ClientUtils;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.GridPanel;

import java.awt.BorderLayout;

import javax.swing.JTextField;

import org.apache.commons.logging.Log;

public class DCMDistributionPatternEditor extends RunDocEditorPanel {
	protected static Log cat = DistributionPattern.cat;
	private RunInfo ri = null;

	public DCMDistributionPatternEditor() {
		setup();
	}

	/**
	 * These field initializers run before the constructor body, so the fields already exist when
	 * setup adds them to the grid.
	 */
	private    JTextField checkpointSecsTF = new JTextField( 10 );
	private    JTextField dcmLabNameTF     = new JTextField( 50 );
	private    JTextField maxSimsTF        = new JTextField( 10 );

	private void setup() {
		GridPanel p = new GridPanel();
		p.add( ModuleCore.resources.get("autogen.coordinator.runpatterns.DCMDistributionPatternEditor.str.0"), checkpointSecsTF );
		p.add( ModuleCore.resources.get("autogen.coordinator.runpatterns.DCMDistributionPatternEditor.str.1"), dcmLabNameTF     );
		p.add( ModuleCore.resources.get("autogen.coordinator.runpatterns.DCMDistributionPatternEditor.str.2"), maxSimsTF        );

		setLayout( new BorderLayout() );
		add( ClientUtils.makeTitleLabel( ModuleCore.resources.get("autogen.coordinator.runpatterns.DCMDistributionPatternEditor.str.3")), BorderLayout.NORTH );
		add( p.getPanel(), BorderLayout.CENTER );
	}

	public void setRunInfo( RunInfo ri ) {
		this.ri = ri;
		DistributionPattern dp = ri.getDistributionPattern();
		if(( dp == null ) || !( dp instanceof DCMDistributionPattern) ) {
			ri.setDistributionPattern( new DCMDistributionPattern() );
		}
	}

	public void display() {
		DCMDistributionPattern md = (DCMDistributionPattern)ri.getDistributionPattern();
		// The stored seconds are shown as text via LoadPatternEditor.secondsToString. save
		// reverses this with stringToSeconds.
		checkpointSecsTF.setText( LoadPatternEditor.secondsToString( md.getCheckpointSecs() ) );
		dcmLabNameTF    .setText( md.getDcmLabName() );
		maxSimsTF       .setText( String.valueOf( md.getTotalSimsForTestRun() ) );
	}

	public String validateEditor() {
		Long l = LoadPatternEditor.stringToSeconds( checkpointSecsTF.getText() );
		// A null result means the text did not parse.
		if(( l == null ) || ( l.longValue() == 0 ) ) {
			return ModuleCore.resources.get("autogen.coordinator.runpatterns.DCMDistributionPatternEditor.str.4");
		}
		return null;
	}

	public void save() {
		DCMDistributionPattern md = (DCMDistributionPattern)ri.getDistributionPattern();

		Long l = LoadPatternEditor.stringToSeconds( checkpointSecsTF.getText() );
		// The text is parsed again here. If validateEditor was skipped and parsing fails, unboxing
		// the null Long throws.
		md.setCheckpointSecs( l.intValue() );
		md.setDcmLabName( dcmLabNameTF.getText() );
		// Text that cannot be parsed becomes 0. DCMDistributionPattern applies its simulator cap
		// only when the value is above 0, so 0 leaves growth uncapped by this setting.
		md.setTotalSimsForTestRun( StrUtil.safeIntValue( maxSimsTF.getText(), 0 ) );
	}

	public String toString() {
		return ModuleCore.resources.get("autogen.coordinator.runpatterns.DCMDistributionPatternEditor.str.5");
	}
}
