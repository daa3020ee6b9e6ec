package com.obvelor.lisa.editor;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.SimpleFileFilter;
import com.obvelor.util.StrUtil;
import com.obvelor.util.StreamHelp;
import com.obvelor.util.swing.controls.BrowseForStreamButton;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A panel that lets the user see, load and save a graphic image.
 */
public class GraphicImageEditor extends JPanel implements ActionListener
{
	private byte[] originalImage;
	private byte[] image;

	// Components.
	private JLabel label = new JLabel((Icon)null, JLabel.CENTER);
	private JButton load = new JButton(ModuleCore.resources.get("editor.graphic.image.load"));
	private JButton save = new JButton(ModuleCore.resources.get("editor.graphic.image.save"));

	/**
	 * The constructor simply sets the panel's layout, its image placeholder,
	 * and its buttons.
	 */
	public GraphicImageEditor()
	{
		// Set the panel's layout.
		super(new ExpressionLayout());
		// Add a scroll pane to hold the image.
		add(new JScrollPane(label), "name = 'content'; place: rx = parent.rx; by = load.y - 4");
		// Add the buttons.
		add(load, "name = 'load'; size: y = content.by + 4; place: x = (parent.w - w - save.w - 4) / 2; y = parent.by - h");
		// Save sits 4 pixels right of load on the same row; the load constraint centres the pair
		// horizontally.
		add(save, "name = 'save'; x = load.rx + 4; y = load.y");
		save.setEnabled(false);
		load.addActionListener(this);
		save.addActionListener(this);
	}

	/**
	 * This method returns the current graphic image.
	 */
	public byte[] getImage()
	{
		return image;
	}

	/**
	 * This method sets the editor's graphic image.
	 */
	public void setImage(byte[] newImage)
	{
		// Set the image.
		image = newImage;
		// Both fields share one array, so the editor starts unchanged.
		originalImage = newImage;
		tryToDisplayImage();
	}

	// This method displays the image in the panel.
	private void tryToDisplayImage()
	{
		// Save stays disabled unless the bytes decode to an image with non-negative width and
		// height.
		save.setEnabled(false);
		// Check for image bytes.
		if (image != null && image.length > 0)
		{
			Icon icon = new ImageIcon(image);
			String text = null;
			// Make sure it is an image.
			if(icon.getIconWidth() >= 0 && icon.getIconHeight() >= 0)
				// Save is now permissible.
				save.setEnabled(true);
			else
			{
				// Not an image.
				text = "<html><i>" + ModuleCore.resources.get("editor.graphic.image.not.an.image") + "</i></html>";
				icon = null;
			}
			// Set the label text/icon.
			label.setIcon(icon);
			label.setText(text);
		}
		else
		{
			// No image - set the label text/icon.
			label.setIcon(null);
			label.setText("<html><i>" + ModuleCore.resources.get("editor.graphic.image.no.image") + "</i></html>");
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		Object o = e.getSource();
		if(o == load)
			loadImage();
		else if(o == save)
			saveImage();
	}

	/*
	 * Try to load an image.
	 * - Get a file name.
	 * - Read the file's bytes.
	 * - Try to display the image.
	 */
	private void loadImage()
	{
		String fullPath = BrowseForStreamButton.browseFilesystem(true, ModuleCore.resources.get("editor.graphic.image.load"), SimpleFileFilter.allFilesFilter, LisaFrame.getInstance());
		if(!StrUtil.isEmpty(fullPath))
		{
			try
			{
				// The new bytes are kept even if they prove not to be an image; getImage returns
				// them and hasChanged reports true.
				image = StreamHelp.readFileAsBytes(fullPath);
				tryToDisplayImage();
			}
			catch(Throwable t)
			{
				LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("editor.graphic.image.load"), ModuleCore.resources.get("editor.graphic.image.load.error") + fullPath, t);
			}
		}
	}

	/*
	 * Try to save the current image to disk
     */
	private void saveImage()
	{
		String fullPath = BrowseForStreamButton.browseFilesystem(false, ModuleCore.resources.get("editor.graphic.image.save"), SimpleFileFilter.allFilesFilter, LisaFrame.getInstance());
		if(!StrUtil.isEmpty(fullPath))
		{
			try
			{
				// Save is enabled only after a successful decode, so this writes the bytes
				// currently shown.
				StreamHelp.writeFileOfStreamContents(fullPath, image);
			}
			catch(Throwable t)
			{
				LisaGuiPanel.errorMsg(LisaFrame.getInstance(), ModuleCore.resources.get("editor.graphic.image.save"), ModuleCore.resources.get("editor.graphic.image.save.error") + fullPath, t);
			}
		}
	}

	public boolean hasChanged()
	{
		// This compares references, not contents: loading any file, even one with identical bytes,
		// counts as a change, and only setImage resets it.
		return originalImage != image;
	}
}
