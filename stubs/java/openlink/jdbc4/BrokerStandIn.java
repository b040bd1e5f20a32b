/*
 * Stand-in for the request broker and the database agent's TCP front door, used by the tests and
 * the README; not shipped. One port serves both: Map (100) starts an AgentStandIn session on this
 * same port, Unmap (101) ends it, 102 turns to TLS, 1..52 are RPCApi's calls. Argument: the port.
 */
package openlink.jdbc4;

import static openlink.jdbc4.AgentStandIn.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Serves one TCP port and runs each accepted socket on its own daemon thread, reading request
 * numbers in a loop until the stream fails. Request 102 wraps the socket in server-side TLS.
 * Request 100 opens an AgentStandIn session on this port and 101 ends it. Requests 1..52 decode
 * their arguments by the matching ARGS signature, call AgentStandIn and buffer the reply, so a
 * DRVException sends only its error code.
 */
public class BrokerStandIn
{
  /**
   * The arguments after the handle of requests 1..52, as RPCApi sends them: I int, S short, T string,
   * D dataset, A Bindesc array, B Batch array, X XID, V a driver parameter's value (by its number).
   */
  private static final String[] ARGS = ("I,IV,,,,,T,T,D,,,,T,A,S,,,,,I,ISSD,III,TTTT,TTTT,TTTTTT,TTT,TTTT,TTT,"
      + "TTTSSS,TTTSS,TTT,TTTT,S,II,TDA,TDAI,TII,,II,III,B,IT,TII,XII,XII,XII,ITII,XII,III,XII,XII,").split(",", -1);

  private final ServerSocket server;
  private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

  public BrokerStandIn(int port) throws IOException { server = new ServerSocket(port); }
  public int getPort() { return server.getLocalPort(); }
  public void start() { daemon(this::serve); }

  public static void main(String[] args) throws IOException
  {
    new BrokerStandIn(Integer.parseInt(args[0])).serve();
  }

  /** Closes the port and every open connection, so clients see their connection lost. */
  public void stop()
  {
    quiet(server);
    sockets.forEach(BrokerStandIn::quiet);
  }

  private static void quiet(java.io.Closeable c)
  {
    try {
      c.close();
    } catch (IOException ignore) {}
  }

  private static void daemon(Runnable r)
  {
    Thread t = new Thread(r);
    t.setDaemon(true);
    t.start();
  }

  private void serve()
  {
    try {
      while (true) {
        Socket s = server.accept();
        sockets.add(s);
        daemon(() -> session(s));
      }
    } catch (IOException closed) {
    }
  }

  private void session(Socket plain)
  {
    try {
      Socket s = plain;
      OPLRPCInputStream in = new OPLRPCInputStream(s.getInputStream());
      OPLRPCOutputStream out = new OPLRPCOutputStream(s.getOutputStream());
      while (true) {
        int proc = in.getInt();
        if (proc == 102) {
          out.putInt(0);
          out.flush();
          SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(s, null, s.getPort(), true);
          ssl.setUseClientMode(false);
          ssl.startHandshake();
          s = ssl;
          in = new OPLRPCInputStream(s.getInputStream());
          out = new OPLRPCOutputStream(s.getOutputStream());
        } else if (proc == 100)
          map(in, out);
        else if (proc == 101) {
          try {
            endconnect(in.getInt());
          } catch (DRVException ignore) {}
          out.putInt(0);
        } else if (proc >= 1 && proc <= 52)
          request(proc, in, out);
        else
          throw new IOException("Unknown request " + proc);
        out.flush();
      }
    } catch (IOException ended) {
    } finally {
      sockets.remove(plain);
      quiet(plain);
    }
  }

  private void map(OPLRPCInputStream in, OPLRPCOutputStream out) throws IOException
  {
    String[] m = new String[6]; // svt, database, options, encryption, user, password
    for (int i = 0; i < m.length; i++)
      m[i] = in.getString();
    boolean readOnly = in.getInt() != 0;
    in.getString(); // application
    try {
      int h = connect(m[0], m[4], m[5], m[1], null, null, 1, null, m[2]);
      if (readOnly)
        setdrvparameter(h, OPLUtility.DP_READONLY, 1, null);
      for (int v : new int[] {0, getPort(), h, h})
        out.putInt(v);
    } catch (DRVException e) {
      out.putInt(1);
      out.putString(String.join("\n", errinfo(0, null).messages));
    }
  }

  private static Object arg(char type, OPLRPCInputStream in, Object prev) throws IOException
  {
    switch (type) {
      case 'I': return in.getInt();
      case 'S': return in.getShort();
      case 'T': return in.getString();
      case 'X': return new XID(in.getInt(), in.getBytes(), in.getBytes());
      case 'V': return ((Integer) prev & 0xF000000) == 0x1000000 ? in.getString() : (Object) in.getInt();
      case 'D': return in.getInt() < 0 ? null : decode(in);
    }
    for (int i = in.getInt(); type == 'B' && i > 0; i--) { // A: Bindesc carries nothing
      in.getString();
      arg('D', in, null);
    }
    return null;
  }

  /** One request: its arguments, the agent's call, then 0 and the results, or only the error number. */
  private void request(int proc, OPLRPCInputStream in, OPLRPCOutputStream out) throws IOException
  {
    int h = in.getInt();
    String sig = ARGS[proc - 1];
    Object[] a = new Object[sig.length()];
    String[] t = new String[6];
    int[] n = new int[6];
    for (int i = 0; i < a.length; i++) {
      a[i] = arg(sig.charAt(i), in, i > 0 ? a[i - 1] : null);
      if (a[i] instanceof Number)
        n[i] = ((Number) a[i]).intValue();
      else if (a[i] instanceof String)
        t[i] = (String) a[i];
    }
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    OPLRPCOutputStream o = new OPLRPCOutputStream(buf);
    try {
      switch (proc) {
        case 1:
          Object v = getdrvparameter(h, n[0], null);
          if (v instanceof Integer)
            o.putInt((Integer) v);
          else
            o.putString((String) v);
          break;
        case 2: setdrvparameter(h, n[0], a[1], null); break;
        case 3:
          ErrInfo e = errinfo(h, null);
          o.putInt(e.messages.length);
          for (String m : e.messages)
            o.putString(m);
          o.putString(e.sqlState);
          break;
        case 4: o.putInt(cursor(h)); break;
        case 5: endcursor(h); break;
        case 6: o.putString(getcursorname(h, null)); break;
        case 7: setcursorname(h, t[0], null); break;
        case 8: prepare(h, t[0], null); break;
        case 9: params(h, (Dataset) a[0]); break;
        case 10: execute(h); break;
        case 11: cols(o, describecolumns(h, null)); break;
        case 12: cols(o, describeparams(h, null)); break;
        case 13: o.putString(nativesql(h, t[0], null)); break;
        case 14: break;
        case 15: o.write(fetchBytes(h, n[0])); break;
        case 16: close(h); break;
        case 17: commit(h); break;
        case 18: rollback(h); break;
        case 19: moreresults(h); break;
        case 22: o.putBytes(getdata(h, n[0], n[1], n[2]).data); break;
        case 23: columnprivileges(h, t[0], t[1], t[2], t[3], null); break;
        case 24: columns(h, t[0], t[1], t[2], t[3], null); break;
        case 25: foreignkeys(h, t[0], t[1], t[2], t[3], t[4], t[5], null); break;
        case 26: primarykeys(h, t[0], t[1], t[2], null); break;
        case 27: procedurecolumns(h, t[0], t[1], t[2], t[3], null); break;
        case 28: procedures(h, t[0], t[1], t[2], null); break;
        case 29: specialcolumns(h, t[0], t[1], t[2], (short) n[3], (short) n[4], (short) n[5], null); break;
        case 30: statistics(h, t[0], t[1], t[2], (short) n[3], (short) n[4], null); break;
        case 31: tableprivileges(h, t[0], t[1], t[2], null); break;
        case 32: tables(h, t[0], t[1], t[2], t[3], null); break;
        case 33: typeinfo(h, (short) n[0]); break;
        case 35: execute2(h, t[0], (Dataset) a[1]); break;
        case 38:
          Object[] p = procBytes(h);
          cols(o, (Coldesc[]) p[0]);
          o.write((byte[]) p[1]);
          break;
        case 42: savepointj(h, n[0], t[1], null); break;
        case 43: o.putInt(xaclose(h, t[0], n[1], n[2])); break;
        case 44: o.putInt(xacommit(h, (XID) a[0], n[1], n[2])); break;
        case 45: o.putInt(xaend(h, (XID) a[0], n[1], n[2])); break;
        case 46: o.putInt(xaforget(h, (XID) a[0], n[1], n[2])); break;
        case 47: o.putInt(xaopen(h, n[0], t[1], n[2], n[3])); break;
        case 48: o.putInt(xaprepare(h, (XID) a[0], n[1], n[2])); break;
        case 49:
          XID[] x = xarecover(h, n[0], n[1], n[2]).xids;
          o.putInt(x.length);
          for (XID i : x) {
            o.putInt(i.formatID);
            o.putBytes(i.gtrid);
            o.putBytes(i.bqual);
          }
          break;
        case 50: o.putInt(xarollback(h, (XID) a[0], n[1], n[2])); break;
        case 51: o.putInt(xastart(h, (XID) a[0], n[1], n[2])); break;
        case 52: cancel(h); break;
        default: executebatchj(h, null); // the calls the driver never makes answer its error
      }
      o.flush();
      out.putInt(0);
      buf.writeTo(out);
    } catch (DRVException e) {
      out.putInt(e.errcode);
    }
  }

  private static void cols(OPLRPCOutputStream o, Coldesc[] d) throws IOException
  {
    o.putInt(d.length);
    for (Coldesc c : d) {
      o.putString(c.name);
      for (int v : new int[] {c.sqlType, c.fetchType, c.fetchLength, c.xdr_width, c.precision, c.scale, c.nullable})
        o.putInt(v);
    }
  }
}
