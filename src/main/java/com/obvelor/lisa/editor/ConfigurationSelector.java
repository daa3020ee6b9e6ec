package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.test.Configuration;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.controls.Hyperlink;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public final class ConfigurationSelector extends JDialog implements ActionListener {

    /**
     * action command of the cancel button
     */
	@NonNls
    private static final String CANCEL_COMMAND = "\u0001Cancel";

    /**
     * the selected configuration
     */
    private Configuration selectedConfiguration;

    /**
     * our map of config names to configs
     */
    private Map<String, Configuration> map = new HashMap<String, Configuration>();

    /**
     * quick passthrough, just returns the only config if there is only 1.
     * @param configurations
     * @param name - name of the entity
     * @return Configuration
     */
    public static final Configuration select(List<Configuration> configurations, String name) {
	if (configurations == null || configurations.size() == 0)
	    return null;
	else if (configurations.size() == 1)
	    return configurations.get(0);

	ConfigurationSelector dialog = new ConfigurationSelector(configurations, name);
	SwingMisc.showDialogBox(dialog);
	return dialog.selectedConfiguration;
    }

    ConfigurationSelector(List<Configuration> configurations, String name) {
	super(LisaFrame.getMe(), TestCaseEditor.getDefaultTitle(), true);

	JComponent content = (JComponent) getContentPane();

	// make the components
	JLabel top = new JLabel(
	    MessageFormat.format
	    (
		ModuleLegacy.resources.get("lisa.editor.select.configuration"), new Object[] { name }
	    )
	);
	JButton cancel = new JButton(ModuleLegacy.resources.get("common.cancel.b"));
	JPanel center = new JPanel(new ExpressionLayout());
	JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));

	String constraint = "name = 'link_1'";
	int index = 1;

	top.setIcon(ModuleLegacy.resources.getIcon("lisa.editor.select.configuration.icon"));

	Iterator<Configuration> cs = configurations.iterator();
	
	while (cs.hasNext()) 
	{
		Configuration configuration = cs.next();
	    String configName = configuration.getName();

	    Hyperlink hyperlink = new Hyperlink(configName);
	    int prev = index;
	    hyperlink.setActionCommand(configName);
	    hyperlink.setAlwaysUnderlined(true);
	    hyperlink.addActionListener(this);

	    center.add(hyperlink, constraint);

	    map.put(configName, configuration);

	    index += 1;
	    constraint = "name = 'link_"+index+"'; y = link_"+(prev)+".by";
	}//while

	center.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));
	buttons.add(cancel);

	// layout
	content.setLayout(new BorderLayout(4, 4));
	content.setBorder(BorderFactory.createEmptyBorder(6, 12, 6, 12));

	content.add(top, BorderLayout.NORTH);
	content.add(center, BorderLayout.CENTER);
	content.add(buttons, BorderLayout.SOUTH);

	// events
	cancel.setActionCommand(CANCEL_COMMAND);
	cancel.addActionListener(this);

	// enter
	ITKODialog.assignEnterEscButtons(center, null, cancel);
    }

    public void actionPerformed(ActionEvent event) {
	String command = event.getActionCommand();
	
	if (CANCEL_COMMAND.equals(command))
	    selectedConfiguration = null;
	else
	    selectedConfiguration = map.get(command);

	dispose();
    }//actionPerformed

}
