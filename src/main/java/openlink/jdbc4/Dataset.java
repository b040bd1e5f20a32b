/*
 * Holds a block of rows in one flat byte buffer and moves it to and from the server stream column
 * by column. Each row stores, for each column, one indicator byte followed by xdr_width value
 * bytes, at an offset set by the constructor from the column descriptors. Values that don't fit a
 * cell (long-data columns) live in a side array indexed by row and column. _get builds a dataset
 * from the stream through _getCol, and _put writes one through _putCol. The get_Col_* helpers
 * report per-column ctype and widths, mostly matching what _putCol would send.
 */
package openlink.jdbc4;

import java.io.IOException;
import java.sql.SQLException;

class Dataset
{
  /**
   * Indicator codes stored in the first byte of every cell; _getCol reads a value only after
   * IND_NORMAL, and getVar accepts only IND_NULL, IND_NORMAL and IND_TRUNCATED.
   */
  protected static final byte IND_ROW_IGNORE	= (byte)-4;
  protected static final byte IND_DEFERRED_FETCH= (byte)-3;
  protected static final byte IND_DATA_AT_EXEC	= (byte)-2;
  protected static final byte IND_NULL 		= (byte)-1;

  protected static final byte IND_NORMAL	= (byte)0;
  protected static final byte IND_TRUNCATED	= (byte)1;
  protected static final byte IND_CVTERR	= (byte)2;

  protected short 	nCols;
  protected int 	nRows;
  protected int 	row_width;
  /**
   * Buffer taken from BufferCache and returned by close; its size is row_width times (nRows+1),
   * except for a row-status dataset.
   */
  protected byte 	data[];

  protected Coldesc	desc[];
  /**
   * When non-null, only columns whose flag is true are counted and written by _put and
   * get_nSendCols.
   */
  protected boolean	sendCols[];
  private boolean	isRowStatusDataset = false;
  protected int		cn_hasParamOp;		// Extra width added to string values when the command has param operations

  /**
   * Allocated only when some column is long data, with one slot per cell at index row * nCols +
   * col; slots hold a byte[], an OPLStreamSaver or an OPLInputStreamFactory.
   */
  protected Object	longdata[];

  /**
   * Clean up. Called by the Garbage Collector.
   */

  public synchronized void finalize()
    throws Throwable
  {
    // close checks data for null and clears it after returning it, so a later explicit close and
    // this call hand the buffer back to the cache only once.
    close();
  }


  protected void close()
  {
    if (data != null)
    {
      BufferCache.putBuffer(data);
      data = null;
    }
    desc = null;
    sendCols = null;

    if (longdata != null)
    {
      // The array itself is kept; only its entries are dropped, so later lookups see null rather
      // than failing on a null array.
      for (int i=0; i<longdata.length; i++)
	longdata[i] = null;
    }
  }

  /**
   * Row-status form: one column, one byte per row holding just an indicator, no descriptors; desc
   * stays null, so _put passes a null descriptor to _putCol.
   */
  private Dataset(int nRows)
  {
    row_width		= 1;
    data 		= BufferCache.getBuffer (row_width * nRows);
    nCols		= 1;
    this.nRows		= nRows;
    isRowStatusDataset	= true;
  }


  protected Dataset(int nRows, Coldesc desc[])
  {
    int i, offset = 0;
    boolean hasLongData = false;

    this.desc = desc;
    // Lays columns end to end, each taking xdr_width plus one indicator byte; for widths 4 and 10
    // the offsets are 0 and 5 and row_width is 16.
    for (i=0; i<this.desc.length; i++)
    {
      this.desc[i].offset = offset;
      offset += this.desc[i].xdr_width + 1;

      if (!hasLongData && isLongData (this.desc[i]))
	hasLongData = true;
    }

    row_width	= offset;
    // One row beyond nRows is allocated; the loops here only touch rows 0 to nRows-1.
    data 	= BufferCache.getBuffer (row_width * (nRows+1));
    nCols	= (short)desc.length;
    this.nRows	= nRows;

    if (hasLongData)
      longdata = new Object[nCols * (this.nRows + 1)];
  }


  /**
   * True when either the SQL type or the fetch type is in the listed sets; the fetch types 15, 16
   * and 26 are the same codes _getCol and _putCol route through longdata.
   */
  protected static boolean isLongData (Coldesc coldesc)
  {
    // Long character and binary SQL types
    switch (coldesc.sqlType)
    {
      case -10:
      case -4:
      case -1:
	return true;
    }


    // Long data handle fetch types
    switch (coldesc.fetchType)
    {
      case 15:
      case 16:
      case 26:
	return true;
    }
    return false;
  }


  /**
   * Builds a dataset whose cells in rows 0 to nRows-1 all start with IND_NULL, so a cell never set
   * still reads as null; the extra row is left as the cache gave it.
   */
  protected static Dataset getEmpty (int nRows, Coldesc desc[], int cn_hasParamOp)
  {
    Dataset	toReturn;
    int 	i,j;
    int		row_width;
    byte	data[];

    toReturn 			= new Dataset(nRows, desc);
    toReturn.cn_hasParamOp	= cn_hasParamOp;

    row_width	= toReturn.row_width;
    data	= toReturn.data;

    for (i=0; i<nRows; i++)
    {
      j = i * row_width;
      for (int k = 0; k < desc.length; k++)
	data [j + desc[k].offset] = IND_NULL;
    }
    return toReturn;
  }


  /**
   * Each of the nRows single-byte rows is set to IND_NULL.
   */
  protected static Dataset getRowStatusDataset (int nRows)
  {
    Dataset toReturn;
    int i, j;
    int row_width;
    byte data[];

    toReturn	= new Dataset(nRows);
    row_width	= toReturn.row_width;
    data	= toReturn.data;

    for (i=0; i<nRows; i++)
    {
      j = i*row_width;
      data[j] = IND_NULL;
    }
    return toReturn;
  }


  /**
   * _get() reads in a dataset received from the server.
   *  Returns: - a Dataset.
   */

  protected static Dataset _get (OPLRPCInputStream ins, Coldesc d[])
       throws IOException
  {
    short 	nCols;
    int		nRows;
    Dataset	toReturn;
    int		col;

    // Wire order is a short column count, an int row count, then each column in turn.
    nCols = ins.getShort();
    nRows = ins.getInt();

    if (nCols == 0 || nRows == 0)
    {
      /* If there are no columns then there is no dataset to return */
      return null;
    }
    else if (d.length != nCols)
    {
      /* The columns and the column definitions do not match */
      return null;
    }

    // A negative count is rejected before it can reach the buffer size.
    if (nRows < 0)
      throw new IOException(OPLMessage.getMessage(43));

    // Sums the row width in long arithmetic so that rowWidth*(nRows+1), the buffer size the
    // constructor asks for, is checked against Integer.MAX_VALUE before any int overflow.
    long rowWidth = 0;
    for (col=0;col<nCols;col++)
      rowWidth += (long) d[col].xdr_width + 1;
    if (rowWidth * ((long) nRows + 1) > Integer.MAX_VALUE)
      throw new IOException(OPLMessage.getMessage(43));

    toReturn = new Dataset(nRows,d);

    /* For each of the columns */
    for (col=0;col<nCols;col++)
    {
      toReturn._getCol(ins,d[col],col);
    }

    return toReturn;
  }


  /**
   * _put() sends the dataset to the server.
   * Parameters: - outs: the stream on which the dataset will be sent.
   */
  protected static void _put (Dataset ds, OPLRPCOutputStream outs)
       throws IOException
  {
    int 	col;
    short 	nCols = ds.nCols;
    boolean	sendCols[] = ds.sendCols;

    // With a selection, the header count is only the selected columns, so the receiver sees
    // exactly as many column blocks as are written below.
    if (sendCols != null)
    {
      nCols = 0;
      for (col=0 ; col < ds.nCols; col++)
      {
	if (sendCols[col])
	  nCols++;
      }
    }

    outs.putShort (nCols);
    outs.putInt   (ds.nRows);

    // The header is still written, so an empty dataset goes out as counts only.
    if (nCols == 0 || ds.nRows == 0)
    {
      /* If there are no columns then there is no dataset to send */
      return;
    }

    for (col=0 ; col<ds.nCols; col++)
    {
      if (sendCols == null)
	ds._putCol (outs, (ds.desc != null) ? ds.desc[col] : null, col);
      else if (sendCols[col])
	ds._putCol (outs, ds.desc[col], col);
    }
  }


  // Get one column of data from a dataset in an input stream.
  //
  private void _getCol (OPLRPCInputStream ins, Coldesc desc, int col)
          throws IOException 
  {
    int	  data_type;
    int	  width;
    int	  cellofs;
    int   offset;
    int	  row;

    // The sent width is read to keep the stream in step but not used; cell sizes come from the
    // descriptor.
    data_type = ins.getInt();		// ctype
    ins.getInt();			// cwidth

    width = desc.xdr_width;
    offset= desc.offset;

    // Long data handles fall back to the column's fetch type
    switch (data_type)
    {
    case 15:
    case 16:
    case 26:
      // A handle type arriving for a column that isn't long data is treated as the column's own
      // fetch type, so the equality check below accepts it.
      if (! isLongData (desc))
	data_type = desc.fetchType;
      break;
    }


    if (data_type != desc.fetchType)
      throw new IOException(OPLMessage.getMessage(42));

    /**
     * For all the rows in the column, set the data
     */

    for (row=0; row<nRows; row++)
    {
      byte ind = ins.getByte();
      // Cells of one column are row_width apart; the indicator goes in the first byte and cellofs
      // then points at the value.
      cellofs = row_width * row + offset;
      data[cellofs++] = ind;
      if (ind == IND_NORMAL)
      {
        switch (data_type)
        {
	case 1:
	case 14:
	  ins.get_opaque (data, cellofs, width);
	  break;

	case 2:
	case 3:
	case 4:
	case 5:
	case 6:
	case 7:
	case 8:
	case 9:
	case 10:
	case 11:
	case 12:
	case 13:
	  ins.get_opaque (data, cellofs, width);
	  break;

        case 15:
        case 16:
          int len = ins.getInt();
          if (len < 0)
            throw new IOException(OPLMessage.getMessage(43));
          byte[] bb = new byte[len];
          ins.get_opaque(bb, 0 , len);
          // Long values go to the side array, not the cell; the cell keeps only the indicator.
          longdata [row * nCols + col] = bb;
	  break;

        case 26:
          ins.getInt(); // skip leading integer
          len = ins.getInt();
          if (len < 0)
            throw new IOException(OPLMessage.getMessage(43));
          bb = new byte[len];
          ins.get_opaque(bb, 0 , len);
          longdata [row * nCols + col] = bb;
	  break;

        case 25:
        case 27:
          // These types carry one extra leading int, skipped before the length prefix.
          ins.getInt();
          ins.get_opaque (data, cellofs, 4);
          cellofs+=4;
          // The four length bytes were just copied into the cell, so the length is read back from
          // there; it must fit in the width left after the prefix, or the copy would run into the
          // next cell.
          len = getCellLen (cellofs - 4);
          if (len < 0 || len > width - 4)
            throw new IOException(OPLMessage.getMessage(43));
          ins.get_opaque (data, cellofs, len);
	  break;

        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 22:
        case 23:
        case 24:
          // 4-byte length followed by the value
          ins.get_opaque (data, cellofs, 4);
          cellofs+=4;
          len = getCellLen (cellofs - 4);
          if (len < 0 || len > width - 4)
            throw new IOException(OPLMessage.getMessage(43));
	  ins.get_opaque (data, cellofs, len);
	  break;

        default:
	  throw new IOException(OPLMessage.getMessage(43));
	}
      } 
      else if (ind ==  IND_DEFERRED_FETCH )
      {/* DEFERRED_FETCH */

        switch (data_type)
        {
        case 15:
        case 16:
        case 26:
          // The cell is marked as holding data and a factory remembering type, column and row
          // stands in for the value, to be fetched later.
          data[cellofs-1] = IND_NORMAL;
	  longdata [row * nCols + col] = new OPLInputStreamFactory (data_type, col, row);
  	  break;

        default:
          // Not a deferred type
          throw new IOException(OPLMessage.getMessage(54));
        }
      } // End DEFERRED_FETCH

    } // End for each row
  }




  // Write out a column that is part of a dataset.
  //
  private void _putCol (OPLRPCOutputStream outs, Coldesc desc, int col)
      throws IOException 
  {
    int	  col_type;
    int	  offset;
    byte  ind;
    int   width;
    int	  row;
    int	  cellofs;
    int   len;

    Object o;

    // A row-status dataset has no descriptors, so it is sent as type 0 with a zero-width value at
    // the start of the row.
    if (isRowStatusDataset)
    {
      col_type	= 0;
      offset 	= 0;
      width	= 0;
    }
    else
    {
      col_type	= desc.fetchType;
      offset 	= desc.offset;
      width	= desc.xdr_width;
    }

    // Only datasets of zero or one row can be sent; larger ones fail with error 42.
    if (nRows > 1)
      throw new IOException(OPLMessage.getMessage(42));


    /**
     * For all the rows in the column, set the data
     */

    for (row=0; row<nRows; row++)
    {
      cellofs = row_width * row + offset;
      ind = data[cellofs++];

      // Every branch writes ctype, then cwidth, then the indicator, and a value only for
      // IND_NORMAL.
      switch (col_type)
      {
      // Fixed width types, where ctype == fetch type
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
	outs.putInt  (col_type);		// ctype
	outs.putInt  (get_WidthCol (col_type,0)); // cwidth
	outs.putByte (ind);			// indicator
	if (ind == IND_NORMAL)
	  outs.put_opaque ( data, cellofs, width); // value
	break;			  

      case 1:
	    outs.putInt (col_type);			// ctype
	    // The width sent is the full column width for a value or 1 for no value, plus
	    // cn_hasParamOp, then padded by get_WidthCol.
	    outs.putInt (get_WidthCol (col_type, (ind == IND_NORMAL ? (desc.xdr_width) : 1) + cn_hasParamOp)); // cwidth
	    outs.putByte( ind );			// indicator
	    if (ind == IND_NORMAL)
	      outs.put_opaque0 (data, cellofs, width, cn_hasParamOp); // value
      	    break;	  	

      case 14:
	    outs.putInt (col_type);			// ctype
	    outs.putInt (get_WidthCol (col_type, (ind == IND_NORMAL ? (desc.xdr_width) : 0))); // cwidth
	    outs.putByte( ind );			// indicator
        if (ind == IND_NORMAL)
          outs.put_opaque (data, cellofs, width); // value
	    break;	  	

      case 15:
      case 16:
        // Long data is sent with its plain string ctype
        outs.putInt( ( col_type == 15 ) ? 1 : 14 );
        if (ind == IND_NORMAL)
        {
	  // A normal long cell must have its value in the side array; otherwise error 55.
	  if ((o=longdata[row * nCols + col]) == null )
  	    throw new IOException(OPLMessage.getMessage(55));

	  if (o instanceof byte[])
          {
            width = ((byte[]) o).length;
            if (col_type == 16)
            {
              outs.putInt (get_WidthCol (14, width));
              outs.putByte( ind );			// indicator
              outs.put_opaque ((byte[]) o, 0, width); // value
            }
            else
            {
              outs.putInt (get_WidthCol (1, width + cn_hasParamOp)); // cwidth
              outs.putByte( ind );			// indicator
              outs.put_opaque0((byte[]) o, 0, width, cn_hasParamOp); // value
            }
          }
          else if (o instanceof OPLStreamSaver)
            ((OPLStreamSaver) o)._put(outs, cn_hasParamOp);
        }
        else
        {
          // With no value the width is get_WidthCol(1,1), which is 1.
          outs.putInt (get_WidthCol (1, 1)); // cwidth
          outs.putByte( ind );			// indicator
        } 
      	break;	  	

      case 17:
      case 18:
      case 19:
      case 20:
	outs.putInt(1);		// ctype
	// Length-prefixed text is sent as type 1 using the stored length and the bytes after the
	// 4-byte prefix.
	width = (ind == IND_NORMAL) ? getCellLen(cellofs) : 1;
	outs.putInt (get_WidthCol(1, width + cn_hasParamOp));	// cwidth
	outs.putByte( ind ); 					// indicator
	if (ind == IND_NORMAL)
	  outs.put_opaque0( data, cellofs+4, width, cn_hasParamOp);	// value
	break;

      case 21:
      case 22:
      case 23:
	outs.putInt(14);		// ctype
	width = (ind == IND_NORMAL) ? getCellLen(cellofs) : 0;
	outs.putInt (get_WidthCol(14, width));	// cwidth
	outs.putByte( ind );			// indicator
	if (ind == IND_NORMAL)
	  outs.put_opaque( data, cellofs+4, width);	// value
	break;

      case 24:
      case 25:
      case 27:
	outs.putInt(24);		// ctype
	// Width comes from the descriptor's fetchLength, while the bytes sent are the stored length
	// plus its 4-byte prefix.
	outs.putInt (get_WidthCol (24, (ind == IND_NORMAL ? desc.fetchLength : 1) + cn_hasParamOp));	// cwidth
	outs.putByte( ind );			// indicator
	if (ind == IND_NORMAL)
	{
	  len = getCellLen(cellofs);
	  outs.put_opaque( data, cellofs, len + 4);	// length and value
	}
	break;

      case 26:
	outs.putInt(24);		// ctype
        if (ind == IND_NORMAL)
        {
	  if ((o=longdata[row * nCols + col]) == null )
  	    throw new IOException(OPLMessage.getMessage(55));

	  if (o instanceof byte[])
          {
            width = ((byte[]) o).length;
            // The width is the UTF-8 length of the bytes, while the explicit int before the value
            // is the raw byte count.
            outs.putInt (get_WidthCol (24, OPLDataConvert.utf8_length ((byte[]) o, 0, width) + cn_hasParamOp)); // cwidth
            outs.putByte( ind );			// indicator
            outs.putInt (width);
            outs.put_opaque ((byte[]) o, 0, width); // value
          }
          else if (o instanceof OPLStreamSaver)
  	    throw new IOException(OPLMessage.getMessage(55));
        }
        else
        {
          outs.putInt (get_WidthCol (24, 1)); // cwidth
          outs.putByte( ind );			// indicator
        }
	break;

      default:
	throw new IOException(OPLMessage.getMessage(43));

      } // End_Switch
    } // End_For

  }

  /**
   * Reads four bytes big-endian as an int; bytes 00 00 01 02 give 258.
   */
  private int getCellLen (int cellofs)
  {
    return ((data[cellofs++]      & 0xff) << 24) | 
            ((data[cellofs++]      & 0xff) << 16) |
	    ((data[cellofs++]      & 0xff) << 8) |
	    ( data[cellofs]        & 0xff);
  }


  /**
   * Gives a type's size rounded up to its alignment; for type 19 with data_len 5 the size is 7,
   * align 2, result 8; unlisted types return data_len unchanged.
   */
  protected static int get_WidthCol (int type, int data_len)
  {
    int natural_size;
    int natural_align;

    switch (type)
    {
    case 0:
    case 2:
    case 3:
    case 6:
      natural_size	= 1;
      natural_align	= 1;
      break;

    case 4:
    case 7:
      natural_size	= natural_align = 2;
      break;

    case 5:
    case 8:
    case 9:
      natural_size	= natural_align = 4;
      break;

    case 10:
      natural_size	= natural_align = 8;
      break;

    case 11:
    case 12:
      natural_size	= 6;
      natural_align	= 2;
      break;

    case 13:
      natural_size  = 16;
      natural_align = 4;
      break;

    case 15:
    case 16:
    case 26:
      natural_size	= 8;
      natural_align	= 4;
      break;

    case 17:
    case 18:
    case 21:
    case 25:
      natural_size	= data_len + 1;
      natural_align	= 1;
      break;

    case 19:
    case 22:
      natural_size	= data_len + 2;
      natural_align	= 2;
      break;

    case 20:
    case 23:
      natural_size	= data_len + 4;
      natural_align	= 4;
      break;

    default:
      natural_size  = data_len;
      natural_align = 1;
    }

    return ((natural_size + natural_align - 1) / natural_align) * natural_align;
  }


  /**
   * getVar() creates an OPLVar from a cell at row i, column j.
   * Parameters: - i  : the row number of the cell.
   *             - j  : the column number of the cell.
   * Returns: - the OPLVar containing the contents of the cell at (i,j).
   */

   protected OPLVar getVar (Api api, int hValue, int i, int j, OPLConnection oplcon)
        throws SQLException
   {
      int cellIndex;

      // Rows and columns are zero-based; anything outside the dataset throws
      // IndexOutOfBoundsException.
      if (i < 0 || j < 0 || i >= nRows || j >= nCols)
	throw new IndexOutOfBoundsException();

      int cellofs = i*row_width + desc[j].offset;
      // Same row-major index used for longdata, passed so OPLVar can reach a long value.
      cellIndex   = i*nCols     + j;

      // Only null, normal or truncated cells can be wrapped; other indicators raise message 66.
      switch (data[cellofs])
      {
        case  IND_NULL:
        case  IND_NORMAL:
	case  IND_TRUNCATED:
	  break;

        default:
          throw OPLMessage.makeException(66);
      }

      return new OPLVar(this, api, hValue,
	                desc[j].fetchType, desc[j].xdr_width, cellofs,
			cellIndex, desc[j].fetchLength, oplcon);
    }


    protected int get_nSendCols ()
    {
      int toReturn = 0;
      int i;

      if (sendCols != null)
      {
	for (i = 0; i < nCols; i++)
  	  if (sendCols[i])
	    toReturn++;
      }
      else
	toReturn = nCols;

      return toReturn;
    }

    protected int get_Col_offset (int col)
    {
      return desc[col].offset;
    }

    protected int get_Col_fetchType (int col)
    {
      return desc[col].fetchType;
    }

    protected int get_Col_xdr_width (int col)
              throws IOException
    {
      Object o;

      switch (desc[col].fetchType)
      {
      case 15:
      case 16:
      case 26:
	// Reads longdata slot col, which is the row-0 slot for that column; absent or unknown values
	// report width 1.
	if ((o = longdata[col]) == null )
	  return 1;
		
	if (o instanceof byte[])
  	  return ((byte[]) o).length;
	else if (o instanceof OPLStreamSaver)
          return ((OPLStreamSaver) o).get_widthCol();
        else
	  return 1;
      }
      
      return desc[col].xdr_width;
    }


    /**
     * Returns the ctype _putCol writes for each fetch type; unlisted types and row-status datasets
     * give 0.
     */
    protected int get_Col_cType (int col)
    {
      if (isRowStatusDataset)
        return 0;

      switch (desc[col].fetchType)
      {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 24:
	return desc[col].fetchType;

      case 15:
      case 17:
      case 18:
      case 19:
      case 20:
	return 1;

      case 16:
      case 21:
      case 22:
      case 23:
	return 14;

      case 25:
      case 26:
      case 27:
	return 24;
      }
      return 0;
    }

    /**
     * get_Col_send_width() returns the width used to send column col,
     * or -1 when it cannot be computed.
     */

    protected int get_Col_send_width (int col)
               throws IOException
    {
      int cellofs, width, len, col_type;
      Object o;
      byte ind;

      if (isRowStatusDataset)
      {
	col_type = 0;
	cellofs = 0;
	width = 0;
      }
      else
      {
	col_type = desc[col].fetchType;
	cellofs = desc[col].offset;
	width	= desc[col].xdr_width;
      }

      // Only the first row's cell is examined, since the offset is not advanced by any row.
      ind = data[cellofs++];
      switch (col_type)
      {
      // Fixed width types
      case 0:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
	return get_WidthCol (col_type, 0); // cwidth

      case 1:
	return get_WidthCol (desc[col].fetchType, ((ind == IND_NORMAL) ? desc[col].xdr_width : 1) + cn_hasParamOp);

      case 14:
	return get_WidthCol (desc[col].fetchType, (ind == IND_NORMAL ? desc[col].xdr_width : 0));

      case 15:
      case 16:
        if (ind == IND_NORMAL)
        {
	  // A missing long value gives -1 rather than a width.
	  if ((o = longdata[col]) == null)
	    return -1;

  	  if (o instanceof byte[])
	    len = ((byte[]) o).length;
          else if (o instanceof OPLStreamSaver)
            len = ((OPLStreamSaver) o).get_widthCol();
	  else
	    len = 0;

	  // Fetch type 16 gets no cn_hasParamOp added, matching the binary branch of _putCol.
	  if (desc[col].fetchType == 16 )
	    return get_WidthCol (1, len);
	  else
	    return get_WidthCol (1, len + cn_hasParamOp);
  	}
	else
	  return get_WidthCol (1, 1);


      case 17:
      case 18:
      case 19:
      case 20:
	return get_WidthCol (1, (ind == IND_NORMAL ? getCellLen (cellofs) : 1) + cn_hasParamOp);

      case 21:
      case 22:
      case 23:
	return get_WidthCol (14, (ind == IND_NORMAL ? getCellLen (cellofs) : 0));

      case 24:
      case 25:
      case 27:
      {
	  // Width uses the UTF-8 length of the stored value, or 1 when there is no value, and is
	  // computed as type 1.
	  int len2 = (ind == IND_NORMAL ? OPLDataConvert.utf8_length (data, cellofs + 4, getCellLen (cellofs)) : 1);
	  return get_WidthCol (1, len2 + cn_hasParamOp);
      }

      case 26:
        if (ind == IND_NORMAL)
        {
	  if ((o = longdata[col]) == null)
	    return -1;

  	  if (o instanceof byte[])
	    len = OPLDataConvert.utf8_length ((byte[]) o, 0, ((byte[]) o).length);
          else if (o instanceof OPLStreamSaver)
            return -1;
	  else
	    len = 0;

	  return get_WidthCol (24, len + cn_hasParamOp);
  	}
	else
	  return get_WidthCol (24, 1);

      default:
        break;
      }

      return -1;
   }


}
