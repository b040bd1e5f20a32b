package openlink.jdbc4;

import java.util.Arrays;

/** An XA transaction branch id: format id, global transaction id and branch qualifier. */
public class XID
{
  public int formatID;
  public byte[] gtrid;
  public byte[] bqual;

  public XID(int formatID, byte[] gtrid, byte[] bqual)
  {
    this.formatID = formatID;
    this.gtrid = gtrid;
    this.bqual = bqual;
  }

  public boolean equals(Object o)
  {
    // Equality compares array contents, so ids read from separate replies can match. hashCode
    // agrees with this.
    return o instanceof XID && ((XID) o).formatID == formatID
      && Arrays.equals(((XID) o).gtrid, gtrid) && Arrays.equals(((XID) o).bqual, bqual);
  }

  public int hashCode()
  {
    return formatID ^ Arrays.hashCode(gtrid) ^ Arrays.hashCode(bqual);
  }
}
