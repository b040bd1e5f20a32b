/*
 * Map writes the connect arguments in a fixed order, then reads a status and, on zero, the
 * session's port, hmap and hdbc. Unmap sends hmap back and reads a status. Map must run first,
 * since Unmap sends the hmap that Map stored.
 */
package openlink.jdbc4;

import java.io.IOException;
import java.util.Properties;

/** The request broker: Map starts an agent session and tells its port and handles, Unmap ends it. */
class OPLBroker extends OPLRPCClient
{
  protected static final int RPC_MAP = 100;
  protected static final int RPC_UNMAP = 101;

  protected int port, hmap, hdbc;

  protected OPLBroker(String domain, int port, String host, Properties info) throws IOException
  {
    super(host, port, info);
  }

  protected synchronized void Map(String svt, String database, String options, String encryption,
      String user, String password, boolean readonly, String application) throws IOException
  {
    out.putInt(RPC_MAP);
    for (String s : new String[] {svt, database, options, encryption, user, password})
      out.putString(s);
    out.putInt(readonly ? 1 : 0);
    out.putString(application);
    out.flush();
    // A nonzero status is followed by a message string, which is raised as the IOException.
    if (in.getInt() != 0)
      throw new IOException(in.getString());
    port = in.getInt();
    hmap = in.getInt();
    hdbc = in.getInt();
  }

  protected synchronized void Unmap() throws IOException
  {
    out.putInt(RPC_UNMAP);
    out.putInt(hmap);
    out.flush();
    if (in.getInt() != 0)
      throw new IOException(in.getString());
  }
}
