package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.lisa.test.Environment;
import com.obvelor.util.EncodingUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 *
 * A hex data viewer/entryfield
 *
 */
final class BinaryDataEditor extends JComponent
{
	// constants

	@NonNls
	private static final Font FONT = new Font("Monospaced",
	  Font.PLAIN,
	  12);
	@NonNls
	private static final String FONT_EXT_SUBSTITUTE = "lisa.editor.font.extended.substitute";
	@NonNls
	private static final String FONT_EXT_SUBST_DEFAULT = "SimSun-ExtB";
	private static Font FONT_EXT = null; // use static context to reuse across instances

	@NonNls
	private static final Color NEUTRAL = UIManager.getColor("Panel.background");
	private static final Color DATA_AREA = Color.white;
	private static final Color SHADOW = NEUTRAL.darker();
	private static final Color HIGHLIGHT = NEUTRAL.brighter();

	/**
	 * useful keyboard mappings
	 */
	@NonNls
	private static final KeyStroke I = KeyStroke.getKeyStroke("typed i");
	@NonNls
	private static final KeyStroke D = KeyStroke.getKeyStroke("typed d");
	@NonNls
	private static final KeyStroke INSERT = KeyStroke.getKeyStroke("pressed INSERT");
	@NonNls
	private static final KeyStroke DELETE = KeyStroke.getKeyStroke("pressed DELETE");
	@NonNls
	private static final KeyStroke BACK_SPACE = KeyStroke.getKeyStroke("pressed BACK_SPACE");
	@NonNls
	private static final KeyStroke UP = KeyStroke.getKeyStroke("pressed UP");
	@NonNls
	private static final KeyStroke DOWN = KeyStroke.getKeyStroke("pressed DOWN");
	@NonNls
	private static final KeyStroke PAGE_UP = KeyStroke.getKeyStroke("pressed PAGE_UP");
	@NonNls
	private static final KeyStroke PAGE_DOWN = KeyStroke.getKeyStroke("pressed PAGE_DOWN");

	// instance fields
	private ByteArrayEditor owner;
	private byte[] data;
	private Charset charset;
	private Dimension cellSize;
	private int bytes;          // the count of bytes to render
	private int fontBaseLine;   // computed offset from canvas top to font baseline
	private int offsetColumns;  // the number of digits wide the offset column is
	private int firstOffset;    // the file offset of the first displayed byte
	private int bytesPerLine;   // the number of bytes displayed per line
	private int lineCount;      // the number of total lines that can be rendered
	private int visibleLines;   // the number of visible lines that are renderable
	private JScrollBar scroller;

	private int anchor;    // the anchor offset for a selection region
	private int dot;       // the "moving" side for changing selection region

	/**
	 * Creates a new editor for the given owner
	 *
	 * @param owner the byte array editor hosting this component
	 */
	@NonNls
	BinaryDataEditor(ByteArrayEditor owner)
	{
		FontMetrics fm = getFontMetrics(FONT);
		MouseHandler handler = new MouseHandler();
		
		if (FONT_EXT == null) {
			FONT_EXT = getExtendedFont();
		}
		
		this.owner = owner;
		this.charset = EncodingUtils.DEFAULT_CHARSET;

		cellSize = new Dimension(fm.stringWidth("W"), fm.getHeight());
		fontBaseLine = fm.getMaxAscent() + 1;

		this.data = null;
		scroller = new JScrollBar(JScrollBar.VERTICAL);
		this.dot = -1;
		this.anchor = -1;
		resetControlData(true);

		// some component setup
		setBackground(NEUTRAL);
		setForeground(UIManager.getColor("Text.foreground"));
		setFont(FONT);
		setFocusable(true);

		setToolTipText("");

		add(scroller);
		scroller.addAdjustmentListener(new AdjustmentListener()
		{
			public void adjustmentValueChanged(AdjustmentEvent event)
			{
				setTopLine(event.getValue());
			}
		});

		addMouseListener(handler);
		addMouseMotionListener(handler);
		addMouseWheelListener(new MouseWheelListener()
		{
			public void mouseWheelMoved(MouseWheelEvent event)
			{
				scroller.setValue(scroller.getValue() + event.getUnitsToScroll());
			}
		});
	}

	Charset getCharset()
	{
		return charset;
	}

	void setCharset(Charset charset)
	{
		this.charset = charset == null ? EncodingUtils.DEFAULT_CHARSET : charset;
		repaint();
	}

	byte[] getData()
	{
		return data;
	}

	void setData(byte[] data)
	{
		setData(data, true);
	}

	private void setData(byte[] data, boolean scrollToTop)
	{
		this.data = data;
		resetControlData(scrollToTop);
		revalidate();
		repaint();
	}

	private enum Area
	{
		OFFSETS, HEX_DATA, TEXT_DATA,
	}

	private void resetControlData(boolean scrollToTop)
	{
		bytes = data == null ? 0 : data.length;
		offsetColumns = Integer.toString(bytes, 16).length();

		if (offsetColumns % 2 != 0)
		{
			++offsetColumns;
		}

		if (scrollToTop)
		{
			firstOffset = 0;
		}

		bytesPerLine = 4;
		lineCount = 1;
		visibleLines = 1;
	}

	void doInputDialog()
	{
		if (this.anchor >= 0 && owner.isEditable())
		{
			byte[] dataToInject = BinaryInputDialog.showDialog(this.charset, StrictMath.abs(this.anchor - this.dot));

			if (dataToInject != null)
			{
				inject(dataToInject);
			}
		}
	}

	private void inject(byte[] matter)
	{
		int min = StrictMath.min(this.anchor, this.dot);
		int max = StrictMath.max(this.anchor, this.dot);
		int count = max - min; // max - min will be any overwritten bytes ...
		int newSize = this.bytes - count + matter.length;
		byte[] newData = new byte[newSize];

		if (min > 0)
		{
			System.arraycopy(this.data, 0, newData, 0, min);
		}

		System.arraycopy(matter, 0, newData, min, matter.length);

		if (max < this.bytes)
		{
			System.arraycopy(this.data, max, newData, min + matter.length, this.bytes - max);
		}

		setData(newData, false);
		this.anchor = min;
		this.dot = min + matter.length;
	}

	private void setAnchor(Point point)
	{
		Location location = toLocation(point);

		if (location == null || location.area == Area.OFFSETS)
		{
			this.dot = this.anchor = -1;
		}
		else
		{
			this.anchor = this.dot = location.offset;
		}

		owner.setCanInput(this.anchor >= 0);
		requestFocus();
		repaint();
	}

	private void moveDot(Point point)
	{
		Location location = toLocation(point);

		if (location != null && location.area != Area.OFFSETS)
		{
			this.dot = location.offset;
			repaint();
		}
	}

	private void setTopLine(int line)
	{
		this.firstOffset = line * this.bytesPerLine;
		repaint();
	}

	@NonNls
	public String getToolTipText(MouseEvent event)
	{
		Location location = toLocation(event.getPoint());
		StringBuilder buffer = new StringBuilder();

		if (location != null)
		{
			buffer.append(format(location.offset,
				offsetColumns)).append(" (").append(location.offset).append(')');

			if (location.area == Area.HEX_DATA && isSelected(location.offset))
			{
				int count = StrictMath.abs(this.anchor - this.dot);

				if (count <= 8)
				{
					String[] labels = ModuleCore.resources.getAll("editor.binary.data.tt.labels.");
					buffer.insert(0, "<html>").append(":<br><table><tr>");
					buffer.append("<th></th><th colspan=\"2\">");
					buffer.append(labels[0]).append("</th><th colspan=\"2\">");
					buffer.append(labels[1]).append("</th></tr><th></th><th>");
					buffer.append(labels[2]).append("</th><th>");
					buffer.append(labels[3]).append("</th><th>");
					buffer.append(labels[2]).append("</th><th>");
					buffer.append(labels[3]).append("</th></tr>");

					long[] value = getSelectedValue();
					buffer.append("<tr><td align=\"right\"><b>");
					buffer.append(labels[4]).append("</b</td>");
					buffer.append("<td align=\"right\">").append(value[0]).append("</td>");
					buffer.append("<td align=\"right\">").append(value[1]).append("</td>");
					buffer.append("<td align=\"right\">").append(value[2]).append("</td>");
					buffer.append("<td align=\"right\">").append(value[3]).append("</td></tr>");
					buffer.append("<tr><td align=\"right\"><b>");
					buffer.append(labels[5]).append("</b</td>");
					buffer.append("<td align=\"right\">").append(Long.toString(value[0], 8)).append("</td>");
					buffer.append("<td align=\"right\">").append(Long.toOctalString(value[1])).append("</td>");
					buffer.append("<td align=\"right\">").append(Long.toString(value[2], 8)).append("</td>");
					buffer.append("<td align=\"right\">").append(Long.toOctalString(value[3])).append("</td></tr>");

					if (count <= 4)
					{
						buffer.append("<tr><td align=\"right\"><b>");
						buffer.append(labels[6]).append("</b</td>");
						buffer.append("<td align=\"right\">").append(Long.toString(value[0], 2)).append("</td>");
						buffer.append("<td align=\"right\">").append(Long.toBinaryString(value[1])).append("</td>");
						buffer.append("<td align=\"right\">").append(Long.toString(value[2], 2)).append("</td>");
						buffer.append("<td align=\"right\">").append(Long.toBinaryString(value[3])).append("</td></tr>");
					}

					if (count == 4)
					{
						float be = Float.intBitsToFloat((int) value[0]);
						float le = Float.intBitsToFloat((int) value[2]);
						buffer.append("<tr><td align=\"right\"><b>");
						buffer.append(labels[7]).append("</b</td>");
						buffer.append("<td align=\"right\">").append(Float.toString(be)).append("</td>");
						buffer.append("<td align=\"right\"></td>");
						buffer.append("<td align=\"right\">").append(Float.toString(le)).append("</td>");
						buffer.append("<td align=\"right\"></td></tr>");
					}
					if (count == 8)
					{
						double be = Double.longBitsToDouble(value[0]);
						double le = Double.longBitsToDouble(value[2]);
						buffer.append("<tr><td align=\"right\"><b>");
						buffer.append(labels[8]).append("</b</td>");
						buffer.append("<td align=\"right\">").append(Double.toString(be)).append("</td>");
						buffer.append("<td align=\"right\"></td>");
						buffer.append("<td align=\"right\">").append(Double.toString(le)).append("</td>");
						buffer.append("<td align=\"right\"></td></tr>");
					}

					buffer.append("</table>");
				}
			}
		}

		return buffer.length() == 0 ? null : buffer.toString();
	}

	private long[] getSelectedValue()
	{
		int min = StrictMath.min(this.anchor, this.dot);
		int count = StrictMath.max(this.anchor, this.dot) - min;
		int first = 8 - count;
		byte[] signedBuffer = new byte[8];
		byte[] unsignedBuffer = new byte[8];
		System.arraycopy(this.data, min, signedBuffer, first, count);
		System.arraycopy(this.data, min, unsignedBuffer, first, count);
		byte sign = (byte) (signedBuffer[first] < 0 ? 0xFF : 0x00);

		for (int loop = 0; loop < first; loop++)
		{
			signedBuffer[loop] = sign;
		}

		// sign ext big endian
		long signedBigEndian = (((long) signedBuffer[0] << 56) +
		  ((long) (signedBuffer[1] & 255) << 48) +
		  ((long) (signedBuffer[2] & 255) << 40) +
		  ((long) (signedBuffer[3] & 255) << 32) +
		  ((long) (signedBuffer[4] & 255) << 24) + ((signedBuffer[5] & 255) << 16) +
		  ((signedBuffer[6] & 255) << 8) + ((signedBuffer[7] & 255)));

		// sign ext little endian
		long signedLittleEndian = Long.reverseBytes(signedBigEndian);
		
		// unsigned big endian; always positive
		long unsignedBigEndian = ((((long) unsignedBuffer[0] << 56) +
		  ((long) (unsignedBuffer[1] & 255) << 48) +
		  ((long) (unsignedBuffer[2] & 255) << 40) +
		  ((long) (unsignedBuffer[3] & 255) << 32) +
		  ((long) (unsignedBuffer[4] & 255) << 24) +
		  ((unsignedBuffer[5] & 255) << 16) +
		  ((unsignedBuffer[6] & 255) << 8) +
		  ((unsignedBuffer[7] & 255)))) & 0x7fffffffffffffffl; // mask the sign bit, if set

		// unsigned little endian
		long unsignedLittleEndian = Long.reverseBytes(signedBigEndian); // masked after the shift below
		
		// scale down by undoing the extension shift
		signedLittleEndian >>= (8 * first);
		unsignedLittleEndian = (unsignedLittleEndian >>> (8 * first)) & 0x7fffffffffffffffl;

		return new long[] { signedBigEndian, unsignedBigEndian, signedLittleEndian, unsignedLittleEndian };
	}

	private boolean isSelected(int offset)
	{
		if (this.anchor == -1 || this.anchor == this.dot)
		{
			return false;
		}
		else
		{
			int min = StrictMath.min(this.anchor, this.dot);
			int max = StrictMath.max(this.anchor, this.dot);
			return offset >= min && offset < max;
		}
	}

	private Location toLocation(Point point)
	{
		Insets insets = getInsets();
		int ty = insets.top + cellSize.height + 3;
		int x1 = insets.left;
		int x2 = x1 + offsetColumns * cellSize.width;
		int x3 = x2 + 5;
		int x4;
		int x5;
		int x6;

		if (point.y < ty)
		{
			return null;
		}

		int lineStart = firstOffset + (point.y - ty) / cellSize.height * bytesPerLine;

		if (point.x >= x1 && point.x < x2)
		{
			return lineStart < bytes ? new Location(Area.OFFSETS, lineStart) : null;
		}

		int bw = ((bytesPerLine * 2) + (bytesPerLine / 4) - 1) * cellSize.width;
		x4 = x3 + bw;
		x5 = x4 + 5;
		x6 = x5 + bytesPerLine * cellSize.width;

		if (point.x >= x5 && point.x < x6)
		{
			lineStart += (point.x - x5) / cellSize.width;
			return new Location(Area.TEXT_DATA, lineStart < bytes ? lineStart : bytes);
		}

		if (point.x >= x3 && point.x < x4)
		{
			int count = (point.x - x3) / cellSize.width;

			if (count > 0 && count % 9 == 8)
			{
				// it's on the line between
				return null;
			}

			count -= count / 9;

			lineStart += (count / 2);
			return new Location(Area.HEX_DATA, (lineStart < bytes ? lineStart : bytes));
		}

		return null;
	}

	@Override
	protected void processComponentKeyEvent(KeyEvent event)
	{
		KeyStroke keyStroke = KeyStroke.getKeyStrokeForEvent(event);
		boolean consume = true;

		if (UP.equals(keyStroke))
		{
			scroller.setValue(scroller.getValue() - 1);
		}
		else if (DOWN.equals(keyStroke))
		{
			scroller.setValue(scroller.getValue() + 1);
		}
		else if (PAGE_UP.equals(keyStroke))
		{
			scroller.setValue(scroller.getValue() - scroller.getVisibleAmount() + 1);
		}
		else if (PAGE_DOWN.equals(keyStroke))
		{
			scroller.setValue(scroller.getValue() + scroller.getVisibleAmount() - 1);
		}
		else if (INSERT.equals(keyStroke) || I.equals(keyStroke))
		{
			doInputDialog();
		}
		else if (DELETE.equals(keyStroke) || D.equals(keyStroke))
		{
			deleteSelectedBytes(false);
		}
		else if (BACK_SPACE.equals(keyStroke))
		{
			deleteSelectedBytes(true);
		}
		else
		{
			consume = false;
		}

		if (consume)
		{
			event.consume();
		}
	}

	private void deleteSelectedBytes(boolean backspace)
	{
		if (this.anchor >= 0 && owner.isEditable())
		{
			int count = StrictMath.abs(this.anchor - this.dot);

			if (count == 0 && this.anchor == 0 && backspace)
			{
				return;
			}

			// nothing to delete when the caret sits past the last byte
			if (count == 0 && this.anchor >= this.bytes && !backspace)
			{
				return;
			}

			String question = count == 0 ?
			  (backspace ?
			  ModuleCore.resources.get("editor.binary.data.confirm.bs") :
			  ModuleCore.resources.get("editor.binary.data.confirm.del"))
			  : ModuleCore.resources.get("editor.binary.data.confirm.remove",
			  new Object[] { new Integer(count) });

			if (LisaGuiPanel.askYesNo(LisaFrame.getInstance(), ByteArrayEditor.TITLE, question))
			{
				int offset = StrictMath.min(this.anchor, this.dot);

				if (count == 0)
				{
					if (backspace)
					{
						--offset;
						this.dot = offset;
						this.anchor = offset;
					}

					count = 1;
				}

				byte[] newData;

				if (offset == 0 && count == this.bytes)
				{
					newData = new byte[0];
				}
				else
				{
					newData = new byte[this.bytes - count];

					if (offset > 0)
					{
						System.arraycopy(this.data, 0, newData, 0, offset);
					}

					if (offset + count < this.bytes)
					{
						System.arraycopy(this.data, offset + count, newData, offset,
						  this.bytes - (offset + count));
					}
				}

				setData(newData, false);
				this.dot = this.anchor = offset;
			}
		}
	}

	public Dimension getPreferredSize()
	{
		Insets insets = getInsets();
		int w = getParent() == null ? 0 : getParent().getWidth() -
		  (insets.left + insets.right);
		int h = 3;

		if (w > 0)
		{
			int c1w = offsetColumns * cellSize.width;
			int available = w - c1w - scroller.getPreferredSize().width - 10;
			int gw = cellSize.width * 12;
			int gpl;

			// count how many 4-byte groups fit into the available width
			for (gpl = 1;
			  (available > (gpl * gw) + ((gpl - 1) * cellSize.width));
			  gpl++)
			{
				;
			}

			if (gpl > 1)
				--gpl;

			bytesPerLine = gpl * 4;
			lineCount = bytes / bytesPerLine + 1;

			if ((bytes % bytesPerLine) != 0)
			{
				lineCount++;
			}

			h = ((lineCount + 1) * cellSize.height) + 3;
		}

		return new Dimension(w + insets.left + insets.right,
		  h + insets.top + insets.bottom);
	}

	public void doLayout()
	{
		Insets insets = getInsets();
		getPreferredSize();

		int h = getHeight() - insets.top - insets.bottom - cellSize.height - 3;
		visibleLines = h / cellSize.height;

		scroller.setMaximum(StrictMath.max(lineCount - 1, 1));
		scroller.setVisibleAmount(visibleLines);
		scroller.setVisible(visibleLines < lineCount);

		if (scroller.isVisible())
		{
			Dimension pref = scroller.getPreferredSize();
			int x = getWidth() - insets.right - pref.width;
			int y = insets.top + cellSize.height + 3;
			scroller.setBounds(x, y, pref.width, h);
		}
		else if (this.firstOffset > 0)
		{
			this.firstOffset = 0;
			repaint();
		}
	}

	protected void paintComponent(Graphics g)
	{
		Insets insets = getInsets();
		int x = insets.left;
		int y = insets.top;
		int y1 = y + cellSize.height + 3;
		int rx = x + getWidth() - insets.right;
		int by = y + getHeight() - insets.bottom;

		renderSeparators(g, x, y, rx, by);
		renderHeaders(g, x, y);
		renderOffsets(g, x, y1, by);
		renderHexData(g, x, y1, by);
		renderCharData(g, x, y1, by);

		if (this.anchor > -1 && this.anchor == this.dot)
		{
			renderCaret(g, x, y1);
		}
	}

	private void renderSeparators(Graphics g, int x1, int y1, int x2, int y2)
	{
		int bw = ((bytesPerLine * 2) + (bytesPerLine / 4) - 1) * cellSize.width;
		int cx1 = x1 + offsetColumns * cellSize.width + 1;
		int cx2 = cx1 + 2;
		int cx3 = cx2 + bw + 2;
		int cx4 = cx3 + 2;
		int ry1 = y1 + cellSize.height;
		int ry2 = ry1 + 2;

		g.setColor(HIGHLIGHT);
		g.drawLine(cx1, ry1, x2, ry1); // top
		g.drawLine(cx1, ry1, cx1, y2); // left

		g.drawLine(cx3, ry2, cx3, y2); // cen1

		g.setColor(SHADOW);
		g.drawLine(cx2, ry2, cx2, y2); // cen1
		g.drawLine(cx2, ry2, cx3, ry2); // cen1

		g.drawLine(cx4, ry2, cx4, y2); // cen2
		g.drawLine(cx4, ry2, x2, ry2); // cen2
	}

	private void renderHeaders(Graphics g, int x, int y)
	{
		int value = 0;

		x += offsetColumns * cellSize.width + 5;

		// clear any old paint
		g.setColor(DATA_AREA);
		g.fillRect(x, y, 1, cellSize.height);
		x++;

		while (value < bytesPerLine)
		{
			if (value > 0 && (value % 4) == 0)
			{
				render(g, " ", x, y, false);
				x += cellSize.width;
			}

			render(g, format(value, 2), x, y, false);

			x += cellSize.width * 2;
			value++;
		}

		g.setColor(DATA_AREA);
		g.fillRect(x, y, 1, cellSize.height);
	}

	private void renderOffsets(Graphics g, int x, int y1, int y2)
	{
		int w = offsetColumns * cellSize.width;
		int rx = x + w;

		for (int offset = firstOffset; (offset < bytes) && (y1 < y2); offset += bytesPerLine)
		{
			render(g, format(offset, offsetColumns), x, y1, false);

			g.setColor(DATA_AREA);
			g.fillRect(rx, y1, 1, cellSize.height);

			y1 += cellSize.height;
		}
	}

	private void renderHexData(Graphics g, int x, int y1, int y2)
	{
		int offset = firstOffset;

		x += offsetColumns * cellSize.width + 4;

		while ((offset < bytes) && (y1 < y2))
		{
			int x1 = x;
			int loop = 0;

			g.setColor(DATA_AREA);
			g.fillRect(x1, y1, 1, cellSize.height);
			x1++;

			while ((loop < bytesPerLine) && (offset < bytes))
			{
				boolean selected = isSelected(offset);

				if ((loop > 0) && ((loop % 4) == 0))
				{
					render(g, " ", x1, y1, selected && isSelected(offset - 1));
					x1 += cellSize.width;
				}

				render(g, format(data[offset] & 0xFF, 2), x1, y1, selected);
				x1 += (cellSize.width * 2);
				offset++;
				loop++;
			}

			if (loop == bytesPerLine)
			{
				g.setColor(DATA_AREA);
				g.fillRect(x1, y1, 1, cellSize.height);
			}

			y1 += cellSize.height;
		}
	}

	private void renderCharData(Graphics g, int x, int y1, int y2)
	{
		CharsetDecoder decoder = this.charset.newDecoder();
		CharBuffer charBuffer = CharBuffer.allocate(2);
		int bw = ((bytesPerLine * 2) + (bytesPerLine / 4) - 1) * cellSize.width;
		int offset = firstOffset;
		int delay = 0;
		int charStartX = 0, charStartY = 0, charWidth = 0;
		char ucs2Chars[] = new char[2];

		decoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
		x += offsetColumns * cellSize.width + bw + 9;

		while ((offset < bytes) && (y1 < y2))
		{
			int x1 = x;
			int loop = 0;

			g.setColor(DATA_AREA);
			g.fillRect(x1, y1, 1, cellSize.height);
			x1++;

			while ((loop < bytesPerLine) && (offset < bytes))
			{
				if (delay == 0)
				{
					int count = tryDecoding(decoder, offset, charBuffer);

					charStartX = x1;
					charStartY = y1;
					charWidth = count;

					if (count > 1)
						delay = count - 1;
				}
				else
				{
					--delay;
				}

				if (delay == 0)
				{
					charBuffer.flip();
					ucs2Chars[0] = charBuffer.get();

					if (charBuffer.hasRemaining())
					{
						ucs2Chars[1] = charBuffer.get();
					}
					else
					{
						ucs2Chars[1] = '\u0000';
					}

					render(g, ucs2Chars, charStartX, charStartY, charWidth,
					  isSelected(offset));
					charBuffer.clear();
				}

				x1 += cellSize.width;
				++offset;
				++loop;
			}

			y1 += cellSize.height;
		}
	}

	private int tryDecoding(CharsetDecoder decoder, int offset, CharBuffer charBuffer)
	{
		int count = 1;

		while ((count <= 4) && (offset + count <= bytes))
		{
			ByteBuffer byteBuffer = ByteBuffer.wrap(this.data, offset, count);
			decoder.decode(byteBuffer, charBuffer, true);

			if (charBuffer.position() > 0)
			{
				return count;
			}

			decoder.reset();
			++count;
		}

		charBuffer.put(decoder.replacement().charAt(0));

		return 1;
	}

	@NonNls
	private void renderCaret(Graphics g, int x, int y)
	{
		int bw = ((bytesPerLine * 2) + (bytesPerLine / 4) - 1) * cellSize.width;
		int offset = this.anchor - this.firstOffset;

		if (offset >= 0)
		{
			int line = offset / this.bytesPerLine;
			g.setColor(UIManager.getColor("TextArea.selectionBackground"));
			x += offsetColumns * cellSize.width + 5;
			y += (line * cellSize.height);

			int inLine = offset - (line * this.bytesPerLine);

			int x1 = x + ((inLine * 2) + (inLine / 4)) * cellSize.width;
			g.drawRect(x1, y, (cellSize.width * 2) - 1, cellSize.height);

			x += bw + 5;
			x1 = x + inLine * cellSize.width;
			g.drawRect(x1, y, cellSize.width - 1, cellSize.height);
		}
	}

	@NonNls
	private void render(Graphics g,
	                    String string,
	                    int x,
	                    int y,
	                    boolean selected)
	{
		final Color selBg = UIManager.getColor("TextArea.selectionBackground");
		final Color selFg = UIManager.getColor("TextArea.selectionForeground");
		int w = StrictMath.max(g.getFontMetrics().stringWidth(string), cellSize.width);

		g.setColor(selected ? selBg : DATA_AREA);
		g.fillRect(x, y, w, cellSize.height);
		g.setColor(selected ? selFg : getForeground());
		g.drawString(string, x, y + fontBaseLine);
	}

	@NonNls
	private void render(Graphics g,
	                    char ucs2chars[],
	                    int x,
	                    int y,
	                    int charByteSize,
	                    boolean selected)
	{
		final Color selBg = UIManager.getColor("TextArea.selectionBackground");
		final Color selFg = UIManager.getColor("TextArea.selectionForeground");

		Rectangle clip = g.getClipBounds();
		boolean isSurrogate = ucs2chars[1] != '\u0000';
		String string = null;

		g.setColor(selected ? selBg : DATA_AREA);
		g.fillRect(x, y, charByteSize * cellSize.width, cellSize.height);
		g.setColor(selected ? selFg : getForeground());
		g.clipRect(x, y, charByteSize * cellSize.width, cellSize.height);

		Font drawFont = FONT;
		
		if (isSurrogate) {
			string = new String(ucs2chars);
			if (FONT_EXT.canDisplayUpTo(string) == -1 && FONT_EXT != FONT) {
				drawFont = FONT_EXT;
				g.setFont(drawFont);
			}
		} else {
			string = Character.toString(ucs2chars[0]);
		}
		
		if (drawFont.canDisplayUpTo(string) != -1) {
			// not in current font; display placeholder char inline
			string = ".";
		}

		x += (charByteSize * cellSize.width -
		  g.getFontMetrics().stringWidth(string)) / 2;
		g.drawString(string, x, y + fontBaseLine);
		g.setClip(clip);
		
		// restore the default font
		if (drawFont != FONT) {
			g.setFont(FONT);
		}
	}

	private Font getExtendedFont() {
		/* approximate logic:
		 * 	1) if the default font can display a supplementary character, use it
		 * 	2) otherwise try the font named by lisa.editor.font.extended.substitute
		 * 	3) fall back to the default font
		 */
		
		/**
		 * NOTE: initialization order matters here; FONT needs created first
		 */
		
		String testChar = null;
		try {
			testChar = new String(new byte[] { (byte) 0xF0, (byte) 0xA0, (byte) 0x80, (byte) 0x8B }, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return FONT;
		}

		// the default font already handles supplementary characters
		if (FONT.canDisplayUpTo(testChar) == -1) {
			return FONT;
		}

		// check for an override
		String substituteFontName = Environment.getProperty(FONT_EXT_SUBSTITUTE, FONT_EXT_SUBST_DEFAULT);
		
		if (substituteFontName != null) {
			Font substituteFont = new Font(substituteFontName, Font.PLAIN, 12);

			if (substituteFont != null) {
				if (substituteFont.canDisplayUpTo(testChar) == -1) {
					return substituteFont;
				}
			}
		}
		
		return FONT; // fall back to the default font
	}
	
	private String format(int number, int digits)
	{
		StringBuilder buffer = new StringBuilder(digits);
		buffer.append(Integer.toString(number, 16).toUpperCase());

		while (buffer.length() < digits)
		{
			buffer.insert(0, '0');
		}

		return buffer.toString();
	}

	final class Location
	{
		Area area;
		int offset;

		Location(Area area, int offset)
		{
			this.area = area;
			this.offset = offset;
		}
	}

	private final class MouseHandler extends MouseAdapter implements MouseMotionListener
	{
		public void mousePressed(MouseEvent event)
		{
			if (SwingUtilities.isLeftMouseButton(event))
			{
				setAnchor(event.getPoint());
			}
		}

		public void mouseMoved(MouseEvent event)
		{
		}

		public void mouseDragged(MouseEvent event)
		{
			if (SwingUtilities.isLeftMouseButton(event))
			{
				moveDot(event.getPoint());

				if (event.getY() > getHeight())
				{
					scroller.setValue(scroller.getValue() + 1);
				}
				else if (event.getY() < 0)
				{
					scroller.setValue(scroller.getValue() - 1);
				}
			}
		}
	}
}
