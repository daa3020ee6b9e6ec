package com.obvelor.lisa.test;

import com.obvelor.lisa.core.ModuleCore;
import com.obvelor.util.StrUtil;
import com.obvelor.util.swing.controls.Label;
import com.obvelor.util.swing.controls.ProgressBar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An implementation of a data table meant for storing a virtually unlimited
 * amount of data. Because the data table file may get extremely large, a
 * special structure has been developed to simultaneously make reading the
 * total size as small and access as fast as possible.
 */
public final class LargeDataTableFile
{
  private static final Log log = LogFactory.getLog(LargeDataTableFile.class.getName());

  private File file;

  /**
   * A RandomAccessFile, mainly used for read only access. When creating a new
   * test, this variable will remain null.
   */
  private RandomAccessFile dataFile;

  /**
   * A lock with which only certain critical read operations must be protected.
   * It remains null during content creation. When open() succeeds, this lock
   * is initialized.
   */
  private Lock readLock;

  private State state;

  // Data table attributes.
  private int rows;
  private int columns;
  /** Represents the number of columns that are stored in the file. */
  private int physicalColumns;
  private String[] columnNames;
  /** The offset of the block with the row enabled flags and cell offsets. */
  private long cellOffsetsBlock;
  
  /**
   * Temp file holding the row enabled flags and cell offsets while the
   * content is being created.
   */
  private File offsetsFile;
  private DataOutputStream offsetsOut;
  
  /** Ends up providing the cell contents. */
  private File contentFile;
  private DataOutputStream contentOut;
  private long contentSize;
  
  // Edits to data. These remain null until the edit mode has been set.
  private List<RowEdit> edits;
  private LinkedList<Adjuster> rowAdjustments;
  private LinkedList<Adjuster> columnAdjustments;
  // Used to mark whether or not column names have been changed.
  private boolean minorEditsMade;

  /**
   * Creates a new LargeDataTableFile instance and sets it into the creation
   * mode.
   * 
   * @param columns 
   *    The availabe column count.
   * @exception IOException
   *    Thrown if any temp files failed to be created or opened. Temp files
   *    are named 'lisa-ldtf-[randomizedNumber]-of' and
   *    'lisa-ldtf-[randomizedNumber]-cf'.
   */
  public LargeDataTableFile(int columns)
    throws IOException
  {
    this.columns = columns;
    state = State.CREATION;
    rows = 0;
    physicalColumns = columns;
    columnNames = new String[columns];
    
    File tempDir = Environment.getTempDir();
    offsetsFile = File.createTempFile("lisa-ldtf-", "-of", tempDir);
    contentFile = File.createTempFile("lisa-ldtf-", "-cf", tempDir);
    contentSize = 0;

    try
    {
      offsetsOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(offsetsFile)));
      contentOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(contentFile)));
    }
    finally
    {
      // contentOut is assigned last, so null means a stream failed to open and the temp files must
      // be cleaned up.
      if(contentOut == null)
        close();
    }
  }

  /**
   * Opens an existing data table file. 
   * 
   * @param fileName
   *    The complete file path of the data table file to open.  As a special
   *    case, if the fileName contains a property reference ({{...), then the
   *    file will not be verified or opened.
   * @exception IllegalArgumentException
   *    If the parent directory of the file for fileName does not exist.
   * @exception IOException
   *    Thrown if the file for fileName doesn't exist or can't be read.
   */
  public LargeDataTableFile(String fileName)
    throws IOException
  {
    file = new File(fileName);
    // A path holding a property reference is not yet resolved, so nothing is checked or opened and
    // the object stays without a state.
    if(!fileName.contains("{{"))
    {
      if(!file.getParentFile().isDirectory())
        throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.3",new String[] { fileName }));
      
      open();
    }
  }
  
  /**
   * Encapsulates all the functionality for opening a data table and 
   * setting it into the READ_ONLY mode.
   *
   * @exception IOException
   *    Thrown if there is an issue opening or reading the file.
   */
  private void open()
    throws IOException
  {
    state = State.READ_ONLY;
    dataFile = new RandomAccessFile(file,"r");
    readLock = null;
    try
    {
      rows = dataFile.readInt();
      // columns and physicalColumns start equal; only columns changes as edits add or remove
      // columns.
      physicalColumns = columns = dataFile.readInt();
      columnNames = new String[columns];
      for(int loop=0; loop < columns; loop++)
        columnNames[loop] = dataFile.readUTF();
      
      // Identify the offset position of the values block.
      cellOffsetsBlock = dataFile.getFilePointer();
      // Value block still hasn't been read yet.  
      
      readLock = new ReentrantLock();
    }
    finally
    {
      // readLock is set only on success, so a null here means the header read failed and the file
      // handle must be released.
      if(readLock == null)
        close();
    }
  }

  /**
   * Indicates whether or not there are outstanding edits that need to be
   * committed. 
   * 
   * @param columnIndexMap
   *    An array with size of correponding to the current number of columns in
   *    the table. When provided, this map is used to show that a rearrangement
   *    of colum order will take place which in turn generates edits.
   *    This may be null if a column rearrangement has not been made.
   * @return
   *    true if there are edits to commit; false otherwise.
   * @exception IllegalArgumentException
   *    Thrown if a columnIndexMap is provided and it has a size that does not
   *    equal the current number of columns.
   */
  public boolean hasOutstandingEdits( int[] columnIndexMap )
  {
    boolean	columnsMoved	= false;
    
    if ( columnIndexMap != null )
    {
      if ( columnIndexMap.length != columns )
        throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.5"));
      
      for ( int loop = 0; loop < columns; loop++ )
        columnsMoved |= columnIndexMap[loop] != loop;
    }
    
    // Edits that effectively change nothing are not filtered out here,
    // which would require an edit by edit check.
    return edits.size() > 0
        || rowAdjustments.size() > 0 
        || columnAdjustments.size() > 0
        || columnsMoved 
        || minorEditsMade;
  }

  /**
   * Sets this file into the edit mode. 
   */
  public void setEditMode()
  {
    if(state != State.READ_ONLY)
      throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.6"));
    
    state = State.EDIT;

    edits = new LinkedList<RowEdit>();
    rowAdjustments = new LinkedList<Adjuster>();
    columnAdjustments = new LinkedList<Adjuster>();
    minorEditsMade = false;
  }
  
  /**
   * Returns the number of rows in this table.
   * 
   * @return
   *    The row count.
   */
  public int getRowCount()
  {
    return rows;
  }
  
  /**
   * Obtains the assigned column count.
   * 
   * @return
   *    The column count.
   */
  public int getColumnCount()
  {
    return columns;
  }
  
  /**
   * Returns the name currently assigned to a given column.
   * 
   * @param column
   *    The column index. The index is zero based.
   * @return
   *    The name assigned to that column.
   * @exception IllegalStateException
   *    If the file is not in the edit or read modes.
   */
  public String getColumnName(int column)
  {
    // Checks dataFile rather than the state, so it throws in creation mode even though names are
    // set there.
    if(dataFile == null)
      throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.7"));
    return columnNames[column];
  }
  
  /**
   * Assigns a new name to a given column.
   * 
   * @param column
   *    The column's index. The index is zero based.
   * @param name
   *    The new name for the column. An empty string or null are allowed. Any
   *    null names will get reset to an empty string.
   * @exception IllegalStateException
   *    Thrown if the file is not in the edit or creation modes.
   */
  public void setColumnName(int column, String name)
  {
    if(state != State.CREATION && state != State.EDIT)
      throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.8"));
    // Null and blank names become an empty string, since writeUTF in createFirstBlock would fail
    // on null.
    columnNames[column] = StrUtil.isEmpty(name)?"":name.trim();
    minorEditsMade = true;
  }
  
  /**
   * Appends a new row to the end of the table.
   * 
   * @param enabled
   *    Determines whether or not the new row should be enabled or not.
   * @param values
   *    The initial set of values for the row. This array may be null or
   *    empty, in which case the new cells have no values. Otherwise it must
   *    have as many entries as the current column count.
   * @exception IllegalArgumentException
   *    If values has neither zero entries nor as many as the column count.
   * @exception IOException
   *    If there is an issue writing the data. 
   */
  public void addRow( boolean enabled, String... values )
    throws IOException
  {
    // An empty array is treated like null, so both give a row of cells with no value.
    if(values != null && values.length == 0)
      values = null;
    
    if ( values != null && values.length != columns )
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.9"));
    
    switch(state)
    {
      case CREATION:
        offsetsOut.writeBoolean(enabled);
        // One offset per column is written, and a null value still writes an offset, so every row
        // has exactly columns slots.
        for(int loop=0; loop < columns; loop++)
          writeCellValue(values==null?null:values[loop]);
        break;
        
      case EDIT:
        // In edit mode the appended row exists only as edits keyed by the current row count.
        getRowEdit(rows,true).setEnabled(enabled);
        for(int loop=0; loop < columns; loop++)
          setCellValue(values==null?null:values[loop],rows,loop);
        
        // Recorded after the cell edits so that reads of this row map backward past the insert;
        // the new row has no stored data and every cell is covered by an edit.
        rowAdjustments.addFirst(new InsertAdjuster(rows));
        break;
        
      default:
        throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.10"));
    }
    
    rows++;
  }
  
  /**
   * Removes the row at the given index.
   * 
   * @param row
   *    The row index. The index is zero based.
   * @exception IllegalArgumentException
   *    If the given index is outside the range from zero to the current
   *    row count minus one.
   * @exception IllegalStateException
   *    If the file is not in edit mode.
   */
  public void deleteRow(int row)
  {
    if(row < 0 || row >= rows)
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.11"));
    if(state != State.EDIT)
      throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.12"));

    Adjuster adjuster = new DeleteAdjuster(row);
    RowEdit edit = getRowEdit(row,false);
    // The deleted row's own edit is removed first so the DeleteAdjuster does not shift it onto the
    // row that takes its place.
    if(edit != null)
      edits.remove(edit);

    // Must apply deletion onto all edits because any row
    // with a blank RowEdit must still be adjusted to reflect the change
    // as well as row's already containing edits.
    adjuster.apply(edits);
    
    rowAdjustments.addFirst(adjuster);
    rows--;
  }
  
  /**
   * Inserts a new column at the given index.  The cells of the new column
   * begin without values.
   * 
   * @param insertIndex
   *    The zero based index of where the new column should appear.
   * @param newColumnName
   *    The name to assign to the new column.
   */
  public void addColumn( int insertIndex, String newColumnName )
  {
    Adjuster adjuster = new InsertAdjuster(insertIndex);
    
    // Add a gap in the row edits, thereby pushing some edits out.
    for(int row=0; row < rows; row++)
    {
      RowEdit rowEdit = getRowEdit(row, true);
      adjuster.apply(rowEdit.cellEdits);
      
      // Make sure a new cell edit was added.
      rowEdit.getCellEdit(insertIndex,true);
    }
    
    columnAdjustments.addFirst(adjuster);
    columns++;
    
    // Must reconstruct an array that's up to date!
    String[] work = new String[columns];
    int index = 0;
    for(int loop=0; loop < columns; loop++)
      work[loop] = (loop == insertIndex? newColumnName : columnNames[index++]);
    
    columnNames = work;
  }
  
  /**
   * Removes the column at the given index.
   * 
   * @param column
   *    The column index. The index is zerro based.
   */
  public void deleteColumn( int column )
  {
    if(column < 0 || column >= columns)
      throw new IllegalArgumentException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.13"));
    if(state != State.EDIT)
      throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.12"));

    Adjuster adjuster = new DeleteAdjuster(column);
    
    CellEdit cellEdit;
    RowEdit rowEdit;
    for(Iterator<RowEdit> i = edits.iterator(); i.hasNext();)
    {
      rowEdit = i.next();
      cellEdit = rowEdit.getCellEdit(column,false);
      
      if(cellEdit != null)
        rowEdit.cellEdits.remove(cellEdit);
      
      // Removing the cell edit can leave the row with no cell edits; such a
      // row edit is dropped unless it still carries an enabled change.
      adjuster.apply(rowEdit.cellEdits);
      if(rowEdit.cellEdits == null || rowEdit.cellEdits.size() == 0)
      {
        if(rowEdit.isEnabledValid())
          rowEdit.cellEdits = null;
        else
          i.remove();
      }
    }
    
    columnAdjustments.addFirst(adjuster);
    columns--;
    
    // Must reconstruct an array that's up to date!
    String[] work = new String[columns];
    int index =0;
    // Runs to columns inclusive because columns was already decremented and the old name array is
    // one longer.
    for(int loop=0; loop <= columns; loop++)
      if(loop != column)
        work[index++] = columnNames[loop];
    columnNames= work;
  }
  
  /**
   * Swaps the data rows at the given indexes.
   * 
   * @param first
   *    The zero based index of the first row.
   * @param second
   *    The zero based index of the second row.
   */
  public void swapRows( int first, int second )
  {
    if(state != State.EDIT)
      throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.12"));
    
    Adjuster adjuster = new SwapAdjuster(first, second);
    // Swapping only relabels the pending edits; stored data is reached through the adjuster
    // recorded below.
    adjuster.apply(edits);
    Collections.sort(edits);
    rowAdjustments.addFirst(adjuster);
  }
  
  /**
   * This method makes sure we do not end up creating multiple RowEdits for
   * the same row. The edits are kept in ascending order of their indexes.
   * 
   * @param row
   *    Determines the row number worth aquiring a RowEdit for, as it is at
   *    the time of the method call.
   * @param create
   *    Whether or not a RowEdit needs to be created if it doesn't exist. 
   * @return
   *    The RowEdit for the desired row. If no row edit exists and the create
   *    flag is false, then null will be returned.
   */
  private RowEdit getRowEdit(int row, boolean create)
  {
    // Relies on edits staying sorted ascending; the early break is only correct under that order.
    for(RowEdit edit : edits)
    {
      final int index = edit.getIndex();

      if(index == row)
        return edit;
      
      // Since the edits are in ascending order and we've now looked at one
      // that's > row, it'll be impossible to get a match.
      // Of course this means we'll have to make a new RowEdit.
      if(index > row)
        break;
    }
    
    RowEdit edit = null;
    if(create)
    {
      edits.add(edit = new RowEdit(row));
      // Sorting restores the ascending order that the early exit in the loop above depends on.
      Collections.sort(edits);
    }
    
    return edit;
  }
  
  /**
   * Obtains a cell's value.
   * 
   * @param row
   *    The zero based index of the row. The row index must be in the range
   *   from zero to the current row count.
   * @param column
   *    The zero based index of the column. The column index must be
   *    in the range from zero to the current column count.
   * @return
   *    The cell value. This will be null if it has no value.
   * @exception IllegalStateException
   *    If the file is neither in Edit mode nor in ReadOnly mode.
   * @exception IOException
   *    If the indexes fall out of range or some other poblem occurs with
   *    reading the data.
   */
  public String getCellValue( int row, int column )
    throws IOException
  {
    if(state == State.EDIT)
    {
      // Apply the last recorded value.
      if(edits.size() > 0)
      {
        RowEdit rowEdit = getRowEdit(row,false);
        if(rowEdit != null)
        {
          CellEdit cellEdit = rowEdit.getCellEdit(column,false);
          if(cellEdit != null)
            return cellEdit.getValue();
        }
      }
      
      // Determine the real index value in the stored file.
      for(Adjuster adjuster : rowAdjustments)
        row = adjuster.applyBackward(row);
      // Column adjusters are undone the same way, newest first, to reach the physical column.
      for(Adjuster adjuster : columnAdjustments)
        column = adjuster.applyBackward(column);
    }
    
    final byte[] content = readCellContent(row,column);
    return content==null ? null : StrUtil.decompressZlib(content);
  }
  
  /**
   * Updates a cell value at a given index.
   * 
   * @param value
   *    The new value. An empty string or a null value are both allowed.
   * @param row
   *    The zero based index of the row. The row index must be in the range
   *   from zero to the current row count.
   * @param column
   *    The zero based index of the column. The column index must be
   *    in the range from zero to the current column count.
   * @exception IllegalStateException
   *    If the file is not in Edit mode.
   * @exception RuntimeException
   *    If the indexes fall out of range or some other problem occurs with
   *    reading in the current value.
   */
  public void setCellValue( String value, int row, int column )
  {
    if(state != State.EDIT)
      throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.12"));
    
    try
    {
      // Rows at or past the row count are being appended and have no stored value to compare
      // against.
      final String oldValue = (row < rows) ? getCellValue(row,column) : null;
      if(oldValue == null && value == null)
      {
        // Registering as a pure blank.
        getRowEdit(row,true).getCellEdit(column,true)
          .setValue("");
      }
      else
      if(oldValue==null || !oldValue.equals(value))
      {
        getRowEdit(row,true).getCellEdit(column,true)
          .setValue(value);
      }
    }
    catch(IOException ioe)
    {
      throw new RuntimeException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.14",new Object[] { row, column }), ioe);
    }
  }
  
  /**
   * Obtains the enabled state of a row.
   * 
   * @param row
   *    The zero based index of the row. The row index must be in the range
   *    from zero to the current row count.
   * @return
   *    true if enabled; false if not.
   * @exception IOException 
   *    If the given row index is out of range.
   * @exception IllegalStateException
   *    If the file is neither in Edit mode nor in ReadOnly mode.
   */
  public boolean isEnabled( int row )
    throws IOException
  {
    // Look to see if there is an override edit waiting.
    if(state == State.EDIT)
    {
      // A RowEdit that has only cell edits does not override the stored enabled flag.
      if(edits.size() > 0)
      {
        RowEdit rowEdit = getRowEdit(row,false);
        if(rowEdit != null)
        {
          if(rowEdit.isEnabledValid())
            return rowEdit.isEnabled();
        }
      }
      
      // Determine the real index value in the stored file.
      for(Adjuster adjuster : rowAdjustments)
        row = adjuster.applyBackward(row);
    }
    
    if((state == State.READ_ONLY || state == State.EDIT) && dataFile!=null)
    {
      // Each row in the offsets block is one enabled byte followed by physicalColumns 8-byte
      // offsets, so row r starts at r * (physicalColumns*8 + 1) past cellOffsetsBlock. With 3
      // physical columns, row 2 starts 2*24 + 2 = 50 bytes in.
      long offset = (row * (physicalColumns*8)) + row + cellOffsetsBlock;
      
      readLock.lock();
      try
      {
        dataFile.seek(offset);
        return dataFile.readBoolean();
      }
      finally
      {
        readLock.unlock();
      }
    }
    
    throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.15",new Object[] { state }));
  }
  
  /**
   * Adjusts the enabled state of a row.
   * 
   * @param row
   *    The zero based index of the row. The row index must be in the range
   *    from zero to the current row count.
   * @param enabled
   *    The new enabled state.
   * @exception IllegalStateException
   *    If the file is not in Edit mode.
   * @exception RuntimeException
   *    If the given row index is out of range or if some other problem occurs
   *    with reading in the pre-existing enabled state.
   */
  public void setEnabled( int row, boolean enabled )
  {
    if(state != State.EDIT)
      throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.12"));
    try
    {
      // Compare first, set later.
      if(isEnabled(row) != enabled)
        getRowEdit(row,true).setEnabled(enabled);
    }
    catch(IOException ioe)
    {
      throw new RuntimeException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.16",new Object[] { row }), ioe);
    }
  }
  
  /**
   * Reads from the sources to get the content associated with a cell.
   * This method doesn't even consider CellEdit contents.
   * 
   * @param row
   *    The cell's row.
   * @param column
   *    The cell's column.
   * @return
   *    The cell value (not converted into a string) or null if that cell has
   *    no value associated with it.
   * @exception IOException
   *    If the cell was not found or if some other problem occurs when reading
   *    the content.
   * @exception IllegalStateException
   *    If the file is neither in Edit mode nor in ReadOnly mode.
   */
  private byte[] readCellContent( int row, int column )
    throws IOException
  {
    if((state == State.READ_ONLY || state == State.EDIT) && dataFile!=null)
    {
      // Skips r full rows of (physicalColumns longs + 1 flag byte) and then this row's flag. With
      // physicalColumns 3, row 1, column 2: (1*3+2)*8 + 1 + 1 = 42 bytes past cellOffsetsBlock.
      // physicalColumns, not columns, is used because the file layout is fixed until commitEdits
      // rewrites it.
      long cellOffset = (row * physicalColumns + column) * 8 +
          row /* plus one byte for each prior row's enabled flag. */ +
          1 /* after the current row's enabled flag*/ ;
      cellOffset += cellOffsetsBlock; 
      
      // seek and read share one file pointer, so the seek and the reads after it must stay under
      // the lock or concurrent readers would read from each other's positions.
      readLock.lock();
      try
      {
        dataFile.seek(cellOffset);
        // The long at the cell slot is an absolute file position; finalizeContent already added
        // the header and offsets block length to it.
        dataFile.seek(dataFile.readLong());
        int size = dataFile.readInt();
        
        // A negative size is how writeCellValue marks a cell with no value, as distinct from an
        // empty string.
        if(size < 0)
          // It has no content at all.
          return null;
      
        byte[] buffer = new byte[size];
        dataFile.readFully(buffer);
        return buffer;
      }
      finally
      {
        readLock.unlock();
      }
    }
    
    throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.15",new Object[] { state }));
  }
    
  /**
   * Writes a value to temp storage files.
   * 
   * @param value
   *    The value to store. If null, then only a negative size is stored as
   *    the content, marking the missing value.
   * @exception IOException
   *    If there is an issue writing the data.
   */
  private void writeCellValue( String value )
    throws IOException
  {
    // Record the offset of the value itself in the block provided for that.
    offsetsOut.writeLong(contentSize);
    
    if(value == null)
    {
      // A negative size marks a missing value.
      contentOut.writeInt(-1);
      contentSize+=4;
    }
    else
    {
      byte[] content = StrUtil.compressZlib(value);
      contentOut.writeInt(content.length);
      contentOut.write(content);

      // Note that the increase should be 4 bytes + .length because the size
      // is not included in the .length. 
      contentSize += content.length + 4;
    }
  }
  
  /**
   * Finalizes any and all content building, reorganizing it into a final
   * data table file.
   * 
   * @param out
   *    The output stream to use to write a final output file. This stream
   *    is flushed but not closed.
   * @exception IOException
   *    If there is an issue writing the data.
   * @exception IllegalStateException
   *    If the file is not in creation mode.
   */
  public void finalizeContent(OutputStream out)
    throws IOException
  {
    if(state != State.CREATION)
      throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.17"));
    
    // Must close our output streams on these so that we don't try writing
    // to it later.
    offsetsOut.close();
    // Nulling the streams makes the close() at the end skip them.
    offsetsOut = null;

    contentOut.close();
    contentOut = null;
    
    DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(out));
    // Build and write the first block.
    byte[] firstBlock = createFirstBlock();
    // Find the offset.
    int cellCount = (rows * columns);
    // This will end up skipping to the cell values.
    // Note that this calculation incorprates how each of the offsets (long)
    // constitutes being a cell and there are also boolean enabled flags for
    // each row in that offsets block.
    long baseOffset = (cellCount * 8) + rows + firstBlock.length; 
    dos.write(firstBlock);
    
    DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(offsetsFile)));
    for(int row=0; row < rows; row++)
    {
      // Data copy.
      dos.writeBoolean(dis.readBoolean());
      for(int column=0; column < columns; column++)
      {
        // Reader must be now at the next offset.
        // Copy each long from input to output, incrementing the data value.
        dos.writeLong(dis.readLong() + baseOffset);
      }
    }
    // The offsets are copied in the order rows were added, matching the content file order.
    dis.close();
    
    // Now do a straight copy from the contents file.
    BufferedInputStream in = new BufferedInputStream(new FileInputStream(contentFile));
    byte[] buffer = new byte[8192];
    int count = 0;
    // read returns -1 only at end of stream; a zero count is skipped.
    while((count = in.read(buffer)) >= 0)
      if(count > 0)
        dos.write(buffer, 0, count);
    in.close();

    // The caller's stream is flushed but not closed; the wrapper is not closed because that would
    // close out.
    dos.flush();
    
    // Close whatever we had opened and disable further use of this object.
    close();
  }
  
  /**
   * Creates the first block of data into a buffer and returns that buffer.
   * 
   * @return
   *    A byte buffer.
   * @exception IOException
   *    If there is an issue writing to an internal buffer.
   */
  private byte[] createFirstBlock()
    throws IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    
    dos.writeInt(rows);
    dos.writeInt(columns);
    for(int loop=0; loop < columns; loop++)
      dos.writeUTF(columnNames[loop]);
    
    dos.close();
    baos.close();
    return baos.toByteArray();
  }
  
  /**
   * Commits all edits into a new data table file and opens it.
   * 
   * @param columnIndexMap
   *    The map of rearranged column indexes. An array of integers where the
   *    value at index, N, specifies the old index the source for the
   *    process of writing a column. That is, what used to specify column
   *    M, now should be updated to reflect column N.  This is optional and
   *    may be null. A null indicates that columns have their default order
   *    which is the same as their indexes.
   * @param label
   *    A message area to aid in status viewing.
   * @param progress
   *    A progress bar that can be used to display progress information that
   *    can be used to give an idea as for how much work remains.
   * @exception IllegalStateException
   *    If the file is not in the edit mode.
   * @exception IOException
   *    If any problems occur in writing out the file.
   */
  public void commitEdits(int[] columnIndexMap, Label label, ProgressBar progress)
    throws IOException
  {
    if(state != State.EDIT)
      throw new IllegalStateException(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.18"));
    
    if(!hasOutstandingEdits(columnIndexMap))
      return;
    
    // Must rebuild the columnIndexMap if not provided so writes match up to
    // reads.
    if(columnIndexMap == null)
    {
      // An identity map keeps the copy loop below uniform whether or not columns were rearranged.
      columnIndexMap = new int[columns];
      for(int loop=0; loop < columns; loop++ )
        columnIndexMap[loop] = loop;
    }
    
    if(label != null)
      label.setText(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.19"));
    if(progress != null)
    {
      progress.setMinimum(0);
      // One step per row plus one for the file replacement at the end.
      progress.setMaximum(rows + 1);
      progress.setValue(0);
    }
    
    // This will do the work we need.
    LargeDataTableFile creator = new LargeDataTableFile(columns);
    
    // Prepare header stuff.
    String[] cells = new String[columns];

    // The new column names must match the rearrangement of everything
    // else, so each new column takes the name of its source column.
    for(int column=0; column < columns; column++)
    {
      creator.setColumnName(
        column,
        columnNames[columnIndexMap[column]]
      );
    }
    
    // Process every row/cell in the original, publishing the values
    // while using the column map.
    for(int row=0; row < rows; row++)
    {
      // Record the current enabled state of the row before we make
      // our row addition.
      boolean enabled = isEnabled(row);
      for(int column=0; column < columns; column++)
        cells[column] = getCellValue(row, columnIndexMap[column]);
      creator.addRow(enabled, cells);
      
      if(progress!=null)
        progress.bump();
    }
    
    if(label != null)
      label.setText(ModuleCore.resources.get("autogen.test.LargeDataTableFile.str.20"));
    
    File temp = File.createTempFile("lisa-ldtf-", "-lds.tmp", file.getParentFile());
    FileOutputStream out = new FileOutputStream(temp);
    creator.finalizeContent(out);
    
    // Now the actual process of replacing the existing files.
    close(dataFile);
    close(out);
    
    // If deletion fails the rename below can also fail, leaving the committed data only in the
    // temp file.
    delete(file);
    
    rename(temp, file);
    if(temp.exists() || !file.exists())
      throw new IOException("Failed to replace the file " + file + " with " + temp);
    
    if(progress != null)
      progress.bump();
    
    // Reopening resets the row and column counts from the new file, then setEditMode clears all
    // edits, as they are now part of the file.
    open();
    setEditMode();
  }
  
  /**
   * Closes and deletes any open files or temp content.
   */
  public void close()
  {
    // Each resource is closed independently so one failure does not stop the deletions below.
    close(offsetsOut);
    close(contentOut);
    close(dataFile);
    
    // Both are temp files from creation mode; for an opened file these are null and delete ignores
    // them.
    delete(offsetsFile);
    delete(contentFile);
    
    dataFile = null;
    rows = 0;
    columns = 0;
    columnNames = null;
  }
  
  /**
   * Closes a given resource, suppressing but logging any exceptions.
   *
   * @param resource
   *   The resource to close. If the resource is null, the process is
   *   silently ignored.
   */
  private static void close(Closeable resource)
  {
    if(resource != null)
    {
      try
      {
        resource.close();
      }
      catch(IOException ioe)
      {
        log.warn("Failed to close a resource.", ioe);
      }
    }
  }
  
  /**
   * Performs the deletion of a given file attempting more than once
   * if necessary. A failure is logged.
   * 
   * @param file
   *   The file that is to be deleted.
   */
  private static void delete(File file)
  {
    if(file != null && file.exists())
    {
      int tries = 3;
      // Up to three retries spaced 50 ms apart after the first attempt.
      while(!file.delete() && tries > 0)
      {
        tries--;
        try
        {
          Thread.sleep(50);
        }
        catch(InterruptedException ie)
        {
          // Too bad.
        }
      }
        
      if(file.exists())
        log.warn("Failed to delete the file " + file);
    }
  }
  
  /**
   * Strictly a wrapper to do a very simple rename operation, attempting more
   * than once if necessary. A failure is logged.
   *
   * @param from
   *   The source file. Does not have to exist.
   * @param to
   *   The destination file.
   */
  private static void rename(File from, File to)
  {
    int tries = 3;
    while(!from.renameTo(to) && tries > 0)
    {
      tries--;
      
      try
      {
        Thread.sleep(50);
      }
      catch(InterruptedException ie)
      {
        // Too bad.
      }
    }

    // A failure is logged only when the retries are used up and the source still exists.
    if(tries == 0 && from.exists())
      log.warn("Failed to rename the file " + from + " to "+ to);
  }
  
  /**
   * An enumeration to represent the various modes in which the file may be.
   */
  private static enum State
  {
    /** The creation mode when initially starting the file. */
    CREATION,
    /** The normal mode when opening an existing file. */
    READ_ONLY,
    /** The edit mode after switching from READ_ONLY mode. */ 
    EDIT;
  }
  
  /**
   * Intended to be used in conjunction with Adjuster.
   * Values are defined in terms of an index, and adjusters shift these
   * indexes as rows or columns are inserted, deleted or swapped.
   */
  private static class IndexEdit
    implements Comparable<IndexEdit>
  {
    /** Defines an index */ 
    private int index;
    
    /**
     * Creates a new IndexEdit.
     *
     * @param index
     *   The initial index value for this edit.
     */
    IndexEdit(int index)
    {
      this.index = index;
    }
    
    /**
     * Obtains the most recently assigned index value for an IndexEdit.
     *
     * @return
     *   The index defining a specific row/column.
     */
    int getIndex()
    {
      return index;
    }
    
    /**
     * Updates the internally maintained index value with new information
     * provided by an Adjuster.
     *
     * @param adjuster
     *   An adjuster which can manipulate the index value stored within this
     *   IndexEdit object.
     */
    void apply(Adjuster adjuster)
    {
      index = adjuster.applyForward(index);
    }

    /**
     * Returns the result of subtracting theOther's index from the index of
     * this object. This puts edits into ascending order of their indexes.
     *
     * @param theOther
     *   The other IndexEdit object so that we may compare their index values. 
     *
     * @return
     *   The difference calculated between this index and theOther's.
     */
    public int compareTo(IndexEdit theOther)
    {
      // A subtraction comparison; it is correct for non-negative row and column indexes, which do
      // not overflow.
      return index - theOther.index;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object theOther)
    {
      // Equality is by index only, so two edits for the same row or column count as equal.
      return theOther instanceof IndexEdit ?
          compareTo(((IndexEdit)theOther)) == 0 : false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
      // Consistent with equals, because it depends only on the index.
      return index << 16;
    }
  }
  
  /**
   * Used to encapsulate edits made to a given row.
   */
  private static final class RowEdit
    extends IndexEdit
  {
    private boolean enabledHasChanged;
    private boolean enabled;
        
    /** A collection of CellEdits in a row. These must be in ascending order. */
    private List<CellEdit> cellEdits;
    
    /**
     * Creates a new row edit.
     *
     * @param row
     *  The row number.
     */
    RowEdit(int row)
    {
      super(row);
      
      enabledHasChanged = false;
      enabled = false;
      
      cellEdits = null;
    }
    
    /**
     * Determines whether or the enabled value has changed.
     *
     * @return
     *   true if the enabled flag has changed; false otherwise. 
     */
    boolean isEnabledValid()
    {
      return enabledHasChanged;
    }
    
    /**
     * Obtains the current enabled edit value.
     *
     * @return
     *   The current saved value.
     */
    boolean isEnabled()
    {
      return enabled;
    }
    
    /**
     * Marks this row's enabled state. 
     *
     * @param enabled
     *   true to mark as enabled; false, otherwise.
     */
    void setEnabled( boolean enabled )
    {
      this.enabled = enabled;
      this.enabledHasChanged = true;
    }
    
    /**
     * Obtains the cell edit assciated with a given column. The cell edits
     * are searched in their ascending order.
     *
     * @param column
     *   The column index at the time the CellEdit is obtained.
     * @param create
     *   Specifies whether or not a CellEdit should be made at that index
     *   if this RowEdit does not already have such a CellEdit.
     *
     * @return
     *   The cell edit which can be edited. If the RowEdit does not have such
     *   a CellEdit at that index, then null will be returned unless the create
     *   flag is true. In that case, a CellEdit will be created. 
     */
    CellEdit getCellEdit( int column, boolean create )
    {
      if(cellEdits != null)
        for(CellEdit edit : cellEdits)
        {
          int index = edit.getIndex();
          if(index == column)
            return edit;
          else
          if(index > column)
            break;
        }
      
      // Must create a new one. It doesn't exist.
      CellEdit edit = null;
      if(create)
      {
        if(cellEdits == null)
          cellEdits = new LinkedList<CellEdit>();
        
        cellEdits.add(edit = new CellEdit(column));
        // Ensure order.
        Collections.sort(cellEdits);
      }
      
      return edit;
    }
    
    /**
     * Applies a given adjuster to the internal list of CellEdits.
     *
     * @param adjuster
     *   The adjuster to apply.
     */
    void applyToCellEdits( Adjuster adjuster )
    {
      adjuster.apply(cellEdits);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
      return ModuleCore.resources.get("autogen.test.LargeDataTableFile.RowEdit.str.0",new Object[] { getIndex(), cellEdits });
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object theOther)
    {
      return super.equals(theOther);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
      return super.hashCode();
    }
  }
  
  /**
   * Maintains information for a single cell. This is used to provide an
   * extra medium for preserving edits which have not yet been committed to
   * disk.
   */
  private static final class CellEdit
    extends IndexEdit
  {
    private String value;

    /**
     * Creates a new edit value for a given cell at a specific column.
     *
     * @param column
     *   The index position in a row.
     */
    CellEdit(int column)
    {
      super(column);
      
      value = null;
    }
    
    /**
     * Obtains the value associated with the stored index position.
     *
     * @return
     *   The currently recorded edit value for the cell index.
     */
    String getValue()
    {
      return value;
    }
    
    /**
     * Records a new value which should be rember at a given index position
     * if accessed later.
     *
     * @param value
     *   A new value associated with the cell index.
     */
    void setValue(String value)
    {
      this.value = value;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
      return ModuleCore.resources.get("autogen.test.LargeDataTableFile.CellEdit.str.0",new Object[] { getIndex(), value });
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object theOther)
    {
      return super.equals(theOther);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
      return super.hashCode();
    }
  }
  
  /**
   * A way to store information about an index adjustment. When rows or
   * columns are inserted, deleted or swapped, an adjuster records that change
   * for later use in correctly translating reads and writes.
   * <p>
   * For example:<br>
   * If a table begins with three rows, [A, B, C], 
   * and we delete the second row yielding, [A, C], then the row C,
   * which had index 2, now has index 1. 
   */
  private static abstract class Adjuster
  {
    protected int index;
    
    /**
     * Creates a new adjuster around a given index number which does the
     * transform specified by a subclass.
     *
     * @param index
     *   The pivot point, effectively designating the index number at which
     *   things will take place.
     */
    protected Adjuster(int index)
    {
      this.index = index;
    }
    
    /**
     * Maps an index from before this adjustment to the index after it.
     * 
     * @param value
     *   The value to change or check against.
     * 
     * @return
     *   The modified value or the original value if no change occurs. 
     */
    abstract int applyForward( int value );
    
    /**
     * Maps an index from after this adjustment back to the index before it.
     * This is the inverse of {@link #applyForward(int)}.
     * 
     * @param value
     *   The value to change or check against.
     * 
     * @return
     *   The modified value or the original value if no change occurs. 
     */
    abstract int applyBackward( int value );
    
    /**
     * Applies this adjuster onto a colleciton of {@link IndexEdit} values,
     * essentially encapsulating an IndexEdit.apply(Adjuster).
     * 
     * @param edits
     *   The edits to apply accross. May be null.
     */
    void apply(List<? extends IndexEdit> edits)
    {
      if(edits != null)
        for(IndexEdit indexEdit : edits)
          indexEdit.apply(this);
    }
  }

  /**
   * Shifts the indexes at or after the pivot point one to the right.
   */
  private static final class InsertAdjuster
    extends Adjuster
  {
    InsertAdjuster(int index)
    {
      super(index);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    int applyForward(int value)
    {
      // An index at the pivot moves right, since the inserted element takes its place.
      if(value >= index)
        value++;
      return value;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    int applyBackward(int value)
    {
      if(value >= index)
        value--;
      return value;
    }
  }
  
  /**
   * Shifts the indexes at or after the pivot point one to the left.
   */
  private static final class DeleteAdjuster
    extends Adjuster
  {
    DeleteAdjuster(int index)
    {
      super(index);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    int applyForward(int value)
    {
      // Forward mapping is only meaningful for indexes other than the deleted one; callers remove
      // the deleted edit beforehand.
      if(value >= index)
        value--;
      return value;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    int applyBackward(int value)
    {
      // Maps current indexes past the pivot back over the deleted position; stored index pivot is
      // never reached from the current side.
      if(value >= index)
        value++;
      return value;
    }
  }
  
  /**
   * Exchanges two indexes and leaves all others unchanged.
   */
  private static final class SwapAdjuster
    extends Adjuster
  {
    /** Effectively a second index in addition to field index in base class. */ 
    protected int swappedWith;
    
    /**
     * Creates an adjuster that knows how to apply a simple swap.
     * 
     * @param index1
     *   The index position of one element.
     * @param index2
     *   The  index position of the other element.
     */
    SwapAdjuster(int index1, int index2)
    {
      super(index1);
      this.swappedWith = index2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    int applyForward(int value)
    {
      // When both indexes are the same, the value maps to itself.
      return value == index ?
          swappedWith :
          (value == swappedWith ? index : value);
    }

    /**
     * {@inheritDoc}
     * A swap is its own inverse, so a backward application is the same as
     * applying forward.
     */
    @Override
    int applyBackward(int value)
    {
      return applyForward(value);
    }
  }

  /**
   * Used for obtaining the current filename.
   *
   * @return
   *   The absolute path of the data table file, or null if there is none.
   */
  public String getFilename()
  {
    return file==null ? null : file.getAbsolutePath();
  }
}
