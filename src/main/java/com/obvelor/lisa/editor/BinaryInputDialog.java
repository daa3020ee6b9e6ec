/*
 * Modal dialog that turns typed input into a byte array for inserting into, or replacing part of,
 * a binary value. The input can be text encoded with a given charset, hex digits, or a signed
 * integer or floating-point number written in 1 to 8 bytes in a chosen byte order. One instance is
 * created and reused by showDialog, which resets its state, blocks until the dialog closes and
 * returns the bytes or null. Every edit or option change reruns createData to preview how many
 * bytes would be written, then discards the result; only OK keeps it.
 */
package com.obvelor.lisa.editor;

import com.obvelor.lisa.annotations.NonNls;
import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.lisa.core.ModuleLegacy;
import com.obvelor.lisa.gui.LisaFrame;
import com.obvelor.lisa.gui.LisaGuiPanel;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.ITKODialog;
import com.obvelor.util.swing.OkCancelPanel;
import com.obvelor.util.swing.SwingMisc;
import com.obvelor.util.swing.layouts.ExpressionLayout;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public final class BinaryInputDialog
  extends JDialog
  implements DocumentListener, ActionListener
  {
  private static String           TITLE = ModuleCore.resources.get("editor.binary.input.title",new String[0]);
  /**
   * Shared across calls; showDialog is synchronized so two callers cannot reset it at the same
   * time.
   */
  private static BinaryInputDialog instance = null;

  // same order as TYPES list
  private static final int TEXT           = 0;
  private static final int RAW_HEX        = 1;
  private static final int INTEGRAL       = 2;
  private static final int FLOATING_POINT = 3;

  /**
   * The order of these resource strings must line up with TEXT through FLOATING_POINT, because the
   * selected combo index is compared with those constants.
   */
  private static final String[] TYPES =
          ModuleCore.resources.getAll("editor.binary.input.type.");

  private Charset       charset;
  /**
   * Zero means the bytes are inserted; any other count means that many existing bytes are
   * replaced, which only changes the preview wording.
   */
  private int           bytesToReplace;
  private JTextArea     entry;
  private JComboBox<String>     type;
  private JComboBox<Object>     byteCount;
  private JCheckBox     bigEndian;
  private JLabel        action;
  private byte[]        dataToInject;

  public static synchronized byte[] showDialog(Charset  charset,
                                               int      bytesToReplace)
    {
    if (instance == null)
      {
      instance = new BinaryInputDialog(charset, bytesToReplace);
      }
    else
      {
      instance.charset = charset;
      instance.bytesToReplace = bytesToReplace;
      // Reset before reuse so that a Cancel on this showing returns null rather than the previous
      // result.
      instance.dataToInject = null;
      instance.entry.setText(null);
      }

    SwingMisc.showDialogBox(instance);
    // Read after the modal dialog has closed; it is non-null only if OK passed createData.
    return instance.dataToInject;
    }

  @NonNls
private BinaryInputDialog(Charset     charset,
                            int         bytesToReplace)
    {
    super(LisaFrame.getInstance(), TITLE, true);
    this.charset        = charset;
    this.bytesToReplace = bytesToReplace;
    dataToInject        = null;
    entry               = new JTextArea(3, 40);
    type                = new JComboBox<String>(TYPES);
    byteCount           = new JComboBox<Object>();
    bigEndian           = new JCheckBox(ModuleCore.resources.get("editor.binary.input.big.endian",new String[0]), true);
    action              = new JLabel(" ");

    // A blank placeholder fills the combo while TEXT or RAW_HEX is selected. Those paths never
    // read the byte count, which matters because the numeric paths cast the selected item to
    // Integer.
    byteCount.addItem("  ");
    byteCount.setSelectedIndex(0);

    JComponent  content  = (JComponent)getContentPane();
    OkCancelPanel okc    = new OkCancelPanel(this);
    content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
    content.setLayout(new ExpressionLayout("BinaryInputDialog"));


    content.add("inputLabel", new JLabel(ModuleCore.resources.get("editor.binary.input.input",new String[0]), SwingConstants.RIGHT)); // NOI18N
    content.add("input", new JScrollPane(entry));
    content.add("treatLabel", new JLabel(ModuleCore.resources.get("editor.binary.input.treat",new String[0]), SwingConstants.RIGHT)); // NOI18N
    content.add("type", type);
    content.add("byteCount", byteCount);
    content.add("bigEndian", bigEndian);
    content.add("action", action);
    content.add("okc", okc);

    ITKODialog.assignEnterEscButtons(content, okc.getOk(), okc.getCancel());

    // some inits
    crossVerify();

    // dynamic changes
    entry.getDocument().addDocumentListener(this);
    type.addActionListener(this);
    byteCount.addActionListener(this);
    bigEndian.addActionListener(this);
    }

  private void crossVerify()
    {
    int     selected = type.getSelectedIndex();
    // Byte count and byte order only matter for numeric types, so they are disabled for text and
    // hex.
    byteCount.setEnabled(selected==INTEGRAL || selected==FLOATING_POINT);
    bigEndian.setEnabled(selected==INTEGRAL || selected==FLOATING_POINT);
    formatAction();
    }

  @NonNls
private void formatAction()
    {
    // The message takes two numbers: the bytes produced and bytesToReplace. For example, hex "abc"
    // with 4 to replace gives 2 and 4.
    String  key = bytesToReplace == 0 ? "editor.binary.input.insert.action" : "editor.binary.input.replace.action";
    String  message = createData();
    // if 'message' is null then dataToInject is non-null.
    int     replacementCount = message == null ? dataToInject.length : 0;
    String  text = "<html><i>" +
                   ModuleCore.resources.get(key, new Object[]{new Integer(replacementCount),
                                                                new Integer(bytesToReplace)}) +
                   "</i></html>";

    // Cleared so that a preview never leaves bytes behind; only the OK branch keeps createData's
    // result.
    dataToInject = null;
    action.setText(text);
    }

  public void changedUpdate(DocumentEvent evt)
    {
    formatAction();
    }

  public void insertUpdate(DocumentEvent evt)
    {
    formatAction();
    }

  public void removeUpdate(DocumentEvent evt)
    {
    formatAction();
    }

  public void actionPerformed(ActionEvent evt)
    {
    String    command = evt.getActionCommand();
    Object    source  = evt.getSource();

    if (source == type)
      {
      int     selected = type.getSelectedIndex();

      // The listener is detached while the items are replaced, since removeAllItems and addItem
      // fire selection events that would run formatAction against a half-filled combo. crossVerify
      // then refreshes once.
      byteCount.removeActionListener(this);
      byteCount.removeAllItems();
      switch (selected)
        {
        case INTEGRAL:
          byteCount.addItem(new Integer(1));
          byteCount.addItem(new Integer(2));
          byteCount.addItem(new Integer(4));
          byteCount.addItem(new Integer(8));
          // Index 2 selects 4 bytes as the integer default; floating point also defaults to 4
          // bytes, at index 0.
          byteCount.setSelectedIndex(2);
          break;

        case FLOATING_POINT:
          byteCount.addItem(new Integer(4));
          byteCount.addItem(new Integer(8));
          byteCount.setSelectedIndex(0);
          break;

        default:
          byteCount.addItem("  ");
          byteCount.setSelectedIndex(0);
          break;
        }
      byteCount.addActionListener(this);

      crossVerify();
      }
    else if (source == byteCount || source == bigEndian)
      {
      formatAction();
      }
    else if (command.equals(ModuleLegacy.resources.get("common.ok.b",new String[0])))
      {
      String  message = createData();

      // Null means createData succeeded and set dataToInject, which showDialog then returns;
      // otherwise the error is shown and the dialog stays open.
      if (message == null)
        {
        dispose();
        }
      else
        {
        LisaGuiPanel.errorMsg(this, TITLE, message);
        }
      }
    else if (command.equals(ModuleLegacy.resources.get("common.cancel.b",new String[0])))
      {
      dispose();
      }
    }

  // Returns non-null if error.
  // Sets dataToInject appropriately, or sets it to null if error.
  private String createData()
    {
    // Input is trimmed, so leading or trailing whitespace is never encoded in TEXT mode.
    String    text = entry.getText().trim();

    if (StrUtil.isEmpty(text))
      {
      return ModuleCore.resources.get("editor.binary.input.missing.entry",new String[0]);
      }

    switch (type.getSelectedIndex())
      {
      case TEXT:
        // The encoded buffer's remaining bytes are exactly the encoded text; for example, "AB" in
        // a one-byte-per-character charset gives 2 bytes.
        ByteBuffer encoded = charset.encode(text);
        dataToInject = new byte[encoded.remaining()];
        encoded.get(dataToInject);
        break;

      case RAW_HEX:
        if (!bytesFromHex(text))
          {
          return ModuleCore.resources.get("editor.binary.input.bad.hex",new String[0]);
          }
        break;

      case INTEGRAL:
        return bytesFromIntegral(text);

      case FLOATING_POINT:
        return bytesFromFloatingPoint(text);
      }

    return null;
    }

  private boolean bytesFromHex(String text)
    {
    // Verify that the text is all valid hex.
    for (int loop=0; loop<text.length(); ++loop)
      {
      // Any non-hex character rejects the whole entry, including a space inside the text.
      if (Character.digit(text.charAt(loop), 16) < 0)
        {
        return false;
        }
      }

    // In case the length is not even, left-pad it with a zero.
    if (text.length() % 2 != 0)
      {
      text = "0" + text;
      }

    // Convert the strings into an array of bytes.
    dataToInject = new byte[text.length() / 2];
    for (int loop=0; loop<text.length(); loop+= 2)
      {
      int   hi = Character.digit(text.charAt(loop), 16);
      int   lo = Character.digit(text.charAt(loop+1), 16);
      // Each pair of digits becomes one byte: "abc" is padded to "0abc" and yields 0x0A, 0xBC.
      // "ff" gives 255, which the cast stores as -1.
      dataToInject[loop / 2] = (byte)(hi * 16 + lo);
      }

    return true;
    }

  // Returns non-null if error.
  private String bytesFromIntegral(String text)
    {
    long    number;

    try
      {
      number = Long.parseLong(text);
      }
    catch (NumberFormatException nfe)
      {
      return ModuleCore.resources.get("editor.binary.input.bad.number",new String[0]);
      }

    // Everything is signed, so we'll do our ranges
    int     count = ((Integer)byteCount.getSelectedItem()).intValue();
    // For 8 bytes the full long range is kept, so any value Long.parseLong accepts fits.
    long    min = Long.MIN_VALUE;
    long    max = Long.MAX_VALUE;

    switch (count)
      {
      case 1: min = -128;                 max = 127;                      break;
      case 2: min = -32768;               max = 32767;                    break;
      case 4: min = -2147483648L;         max = 2147483647L;              break;
      }

    // Ranges are signed, so 200 with 1 byte is rejected as beyond 127, just like 300.
    if (number < min || number > max)
      {
      return ModuleCore.resources.get("editor.binary.input.bad.precision",new String[0]);
      }
    else
      {
      createByteArray(number, count);
      return null;
      }
    }

  // Returns non-null if error.
  private String bytesFromFloatingPoint(String text)
    {
    int     count = ((Integer)byteCount.getSelectedItem()).intValue();
    long    number;


    try
      {
      // A count of 4 uses the 32-bit float bit pattern widened to long, and only its low 4 bytes
      // are written; for example, 1.0 gives 3F 80 00 00 big-endian. Any other count uses the
      // double's 64 bits.
      number = count == 4 ? Float.floatToIntBits(Float.parseFloat(text))
                          : Double.doubleToLongBits(Double.parseDouble(text));
      }
    catch (NumberFormatException nfe)
      {
      return ModuleCore.resources.get("editor.binary.input.bad.number",new String[0]);
      }

    createByteArray(number, count);
    return null;
    }

  /**
   * Writes the low count bytes of number, least significant first, starting at the last index and
   * stepping back for big-endian, or at index 0 for little-endian. For example, 258 in 2 bytes
   * gives 01 02 big-endian and 02 01 little-endian; the signed shift keeps negatives intact, so -1
   * gives FF FF.
   */
  private void createByteArray(long number, int count)
    {
    int     index = bigEndian.isSelected() ? count - 1 : 0;
    int     delta = bigEndian.isSelected() ? -1 : 1;

    dataToInject = new byte[count];
    for (int loop=0; loop<count; ++loop)
      {
      dataToInject[index] = (byte)(number & 0xff);
      index += delta;
      number >>= 8;
      }
    }
  }
