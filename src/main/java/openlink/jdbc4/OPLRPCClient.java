package openlink.jdbc4;

import java.io.IOException;
import java.net.Socket;
import java.util.Properties;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** One TCP connection to the broker or to an agent: a request goes out, its reply comes back. */
class OPLRPCClient
{
  /** The request that asks the server to go over to TLS on this socket. */
  protected static final int RPC_SSL = 102;

  protected Socket socket;
  protected OPLRPCInputStream in;
  protected OPLRPCOutputStream out;

  protected OPLRPCClient(String host, int port, Properties info) throws IOException
  {
    socket = new Socket(host, port);
    socket.setTcpNoDelay(Driver.defTcpNodelay);
    streams();
  }

  private void streams() throws IOException
  {
    in = new OPLRPCInputStream(socket.getInputStream());
    out = new OPLRPCOutputStream(socket.getOutputStream());
  }

  /** Asks the server for TLS; once it agrees, both sides wrap the same socket. */
  protected synchronized void SetupSSL() throws IOException
  {
    out.putInt(RPC_SSL);
    out.flush();
    // A nonzero answer is a refusal, and the string that follows is the server's reason.
    if (in.getInt() != 0)
      throw new IOException(in.getString());
    // The TLS socket is layered over the connected TCP socket, to the same host and port;
    // autoClose true means closing it also closes the TCP socket.
    SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
      .createSocket(socket, socket.getInetAddress().getHostName(), socket.getPort(), true);
    ssl.startHandshake();
    socket = ssl;
    // New streams are made over the TLS socket so that later requests are encrypted; the old
    // buffered streams must not be used after this.
    streams();
  }

  protected void Close()
  {
    try {
      socket.close();
    } catch (IOException ignore) {
    }
  }
}
