/*
 * Opens an OPLConnection from a url and Properties and enforces a login timeout by running the
 * connect on a worker thread. connect parses the settings, then either connects directly or starts
 * the worker and waits for it. The two threads share conn, sql_ex and the isExecuted and abandoned
 * flags under lck.
 */
package openlink.jdbc4;

import java.sql.SQLException;
import java.util.Properties;

import openlink.sql.DTXConnection;

// connects in a separate thread to implement the login timeout
public class RunConnect extends Thread {

    private String     hostname;
    private int        port;
    private Properties info;
    private String     url;
    private DTXConnection conn = null;
    private SQLException sql_ex = null;
    private boolean    isExecuted;
    private boolean    abandoned;
    private Object     lck = new Object();

    protected RunConnect(String hostname, int port, Properties info, String url) {
        this.hostname = hostname;
        this.port     = port;
        this.info     = info;
        this.url      = url;
    }

    public static DTXConnection connect(String url_, Properties info_, int iLoginTimeout) throws SQLException {
      DTXConnection conn = null;

      info_=OPLUtility.urlToInfo(url_, info_);

      int port;

    try {
      // A missing _PORT, as for ODBC urls that name none, makes parseInt throw, and the port falls
      // back to 5000.
      port = Integer.parseInt(info_.getProperty("_PORT"));
    } catch(NumberFormatException ne) {
      port = 5000;
    }

      String hostname = info_.getProperty("_HOST");

      if (iLoginTimeout <= 0) {
          try {
              conn = new OPLConnection(hostname, port, info_, url_);
          } catch (Exception e) {
              throw OPLMessage.makeException(50,e);
          }
      }  else {
          RunConnect thr = new RunConnect(hostname, port, info_, url_);
          thr.start();
          try {
            // Waits up to iLoginTimeout seconds; an interrupt ends the wait early and sets the
            // thread's interrupt flag again before the check below.
            thr.join(iLoginTimeout*1000L);
          } catch(InterruptedException ie) {
            Thread.currentThread().interrupt();
          }
          // Checking and setting abandoned under lck means the worker has either finished first or
          // will see abandoned and close its late connection. After this block, the worker's conn
          // and sql_ex are visible to this thread.
          synchronized(thr.lck) {
             if (!thr.isExecuted) {
                thr.abandoned = true;
                thr.interrupt();
                throw OPLMessage.makeException(75);
             } 
          }
          if (thr.sql_ex != null) 
             throw thr.sql_ex;
          conn = thr.conn; 
      }
      return conn;
    }

    @Override
    public void run() {
      try {
          conn = new OPLConnection(hostname, port, info, url);
          // isExecuted is set in both paths so the waiting thread can tell completion from a
          // timeout; a connection that comes after the timeout is closed.
          synchronized(lck) { isExecuted = true; if (abandoned) conn.close(); }
      } catch (Exception e) {
          sql_ex = OPLMessage.makeException(50,e);
          synchronized(lck) { isExecuted = true; }
      }
    }

}

/* eof RunConnect.java */
