/*
 * Wraps the native cproxy library in static methods that first check whether the library loaded,
 * so callers on devices without it get fallback values such as -2, null or false, or no action,
 * instead of a link error. One registered instance holds per-client state: the metrics listener,
 * the ProxyState and flags such as reportingEnabled. reportMetrics and reportSuspended2 forward
 * each report to native code first. They then either send the class and method of the first frame
 * of this class back to native code, or pass the data on to the Java listener or the error
 * reporter. startProxy restarts the native proxy and publishes its port as the client endpoint.
 */
package com.mireto.cproxy;

import unnamed.ErrorCode;
import unnamed.ErrorReporter;
import unnamed.Logger;
import unnamed.MetricsListener;
import unnamed.ProxyEndpoint;
import unnamed.ProxyState;

public class CProxyJNI {
  public static final String TAG = "CProxyJNI";
  /**
   * 3600000 ms is one hour.
   */
  public static int sessionTimeoutMillis = 3600000;
  /**
   * Read directly by reportMetrics, so setInstance must have run before a report with a status
   * other than Integer.MAX_VALUE arrives.
   */
  private static CProxyJNI instance;
  /**
   * Set only by the static initializer; every wrapper below checks it before calling into native
   * code.
   */
  public static boolean loaded = false;
  protected MetricsListener listener;
  public ProxyState clientState;
  private final int ITEM_0 = 0;
  private final int ITEM_1 = 1;
  private final int ITEM_2 = 2;
  private final int ITEM_3 = 3;
  private final int ITEM_4 = 4;
  private final int ITEM_5 = 5;
  private final int ITEM_6 = 6;
  private final int ITEM_7 = 7;
  private final int ITEM_8 = 8;
  private final int ITEM_9 = 9;
  private final int MODE_0 = 0;
  private final int MODE_1 = 1;
  private final int MODE_2 = 2;
  private final int MODE_3 = 3;

  /**
   * volatile, so a write from one thread is seen by other threads without locking.
   */
  public volatile boolean suspended = false;
  public boolean running = false;

  public boolean initialized = false;
  public boolean sslEnabled = true;
  public boolean metricsEnabled = true;
  public boolean reportingEnabled = false;
  public boolean debugEnabled = false;
  public int lastStatus = -1;

  static {
    // Catching Throwable keeps an UnsatisfiedLinkError from failing class initialization; on
    // failure loaded stays false and every wrapper takes its fallback path.
    try {
      System.loadLibrary("cproxy");
      loaded = true;
    } catch (Throwable t) {
      Logger.error("Initialization", "JNI unable to load. CFMobile does not support this device.");
      new StringBuilder("JNI throwable: ").append(t);
    }
  }

  /**
   * Returns -2 without touching native code when the library is absent, the same sentinel the
   * other int wrappers use, except checkStatus.
   */
  public static int setValueIfLoaded(int item, int mode) {
    if (loaded) {
      return setValue(item, mode);
    }
    return -2;
  }

  /**
   * The metrics call uses status Integer.MIN_VALUE and count -1, so it skips the stack-walk branch
   * and never reaches the listener. The suspended call matches a dummy marker, so it takes the
   * stack-walk branch instead of the error reporter.
   */
  public static void sendDummyReports() {
    long[] tmValues={-1,0,1,2,3,4,5};
    long[] trValues={-1,0,1,2,3,4,5,6};
    long[] scValues={-1,0,1,2,3,4};
    long[] ssValues={-1,0,1,2,3,4,5,6,7,8,9,10};
    reportMetrics(Integer.MIN_VALUE,"sct",-1,"sct2",-1,-1,tmValues,trValues,scValues, ssValues,"DUMMY_REQUEST_JSONDATA");
    reportSuspended2("DUMMY_REQUEST_JSONDATA","call_through");
  }

  public static void setDeviceNetworkInfoIfLoaded(int extraInfo, int networkType, int networkClass, int domainAuthStatus) {
    if (loaded) {
      setDeviceNetworkInfo(extraInfo, networkType, networkClass, domainAuthStatus);
    }
  }

  public static void setStringIfLoaded(int item, String value) {
    if (loaded) {
      setString(item, value);
    }
  }

  /**
   * Native forwarding happens first whenever loaded, whatever the status. Integer.MAX_VALUE
   * requests caller info instead of a real report. Any other status reaches the listener only when
   * the registered instance has reportingEnabled, a listener and count above zero. Array lengths
   * are not checked: the message below indexes tmValues up to 6, trValues up to 7, ssValues up to
   * 11 and scValues up to 5.
   */
  public static void reportMetrics(int status, String host, int port, String scheme, int mode, int count, long[] tmValues, long[] trValues, long[] scValues, long[] ssValues, String sbuf) {
    if (loaded) {
      reportMetricsPlaceholder(status, host, port, scheme, mode, count, tmValues, trValues, scValues, ssValues, sbuf);
    }
    if (status == Integer.MAX_VALUE) {
      // Passes the first stack frame of this class to the native side
      String clazz = CProxyJNI.class.getName();
      // The walk stops at the first frame whose class is this one and returns even when the
      // library is absent; if no frame matches, nothing is sent.
      for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
        if(el.getClassName().equals(CProxyJNI.class.getName())) {
          String method = el.getMethodName();
          if (loaded) {
            setReportMetricsInfo(clazz, method);
          }
          return;
        }
      }
      return;
    }
    CProxyJNI instance = CProxyJNI.instance;
    if (instance.reportingEnabled && instance.getListener() != null && count > 0) {
      StringBuilder msg = new StringBuilder();
      msg.append("HOST: ").append(host).append(", URL: ").append(scheme).append("\n")
              .append("METHOD: ").append(mode).append("\n")
              .append("TMVALUES: ").append(tmValues[0]).append(", ").append(tmValues[1]).append(", ").append(tmValues[2]).append(", ").append(tmValues[3]).append(", ").append(tmValues[4]).append(", ").append(tmValues[5]).append(", ").append(tmValues[6]).append("\n")
              .append("TRVALUES: ").append(trValues[0]).append(", ").append(trValues[1]).append(", ").append(trValues[2]).append(", ").append(trValues[3]).append(", ").append(trValues[4]).append(", ").append(trValues[5]).append(", ").append(trValues[6]).append(", ").append(trValues[7]).append("\n")
              .append("SSLVALUES: ").append(ssValues[0]).append(", ").append(ssValues[1]).append(", ").append(ssValues[2]).append(", ").append(ssValues[3]).append(", ").append(ssValues[4]).append(", ").append(ssValues[5]).append(", ").append(ssValues[6]).append(", ").append(ssValues[7]).append(", ").append(ssValues[8]).append(", ").append(ssValues[9]).append(", ").append(ssValues[10]).append(", ").append(ssValues[11]).append("\n")
              .append("STATUS_CODES: ").append(scValues[0]).append(", ").append(scValues[1]).append(", ").append(scValues[2]).append(", ").append(scValues[3]).append(", ").append(scValues[4]).append(", ").append(scValues[5]).append("\n")
              .append("----------------");
      // The listener gets the same arguments as the native call except status and port.
      instance.getListener().onMetrics(host, scheme, mode, count, tmValues, trValues, scValues, ssValues, sbuf);
    }
  }

  public static void setInstance(CProxyJNI instance) {
    CProxyJNI.instance = instance;
  }

  /**
   * A null token goes through setValue(5, 1) instead of setString(10, ...). Both calls do nothing
   * when the library is absent, and any exception is dropped, so callers never see a failure.
   */
  public static void setSessionToken(String uuidSessionToken) {
      try {
        if (uuidSessionToken == null) {
            setValueIfLoaded(5, 1);
        } else {
            setStringIfLoaded(10, uuidSessionToken);
        }
      } catch (Exception e) {

      }
  }

  /**
   * Anything but the two dummy markers, compared case-insensitively, goes to the error reporter as
   * CPX_INIT_ERROR and is flushed at once. Only the markers reach the stack-walk branch below. A
   * null sbuf throws at the comparison, after the native call.
   */
  public static void reportSuspended2(String sbuf, String cproxyinfo) {
    if (loaded) {
      reportSuspendedPlaceholder(sbuf, cproxyinfo);
    }

    if (!sbuf.equalsIgnoreCase("DUMMY_SUSPENDED_MESSAGE") && !sbuf.equalsIgnoreCase("DUMMY_REQUEST_JSONDATA")) {
      new StringBuilder("CPX reportSuspended: ").append(sbuf).append(" ,info: ").append(cproxyinfo);
      ErrorReporter.getInstance().reportMessage("reportSuspended()\n message: " + sbuf + "\ncproxyinfo: " + cproxyinfo, ErrorCode.CPX_INIT_ERROR);
      ErrorReporter.getInstance().flush();
      return;
    }

    // Passes the first stack frame of this class to the native side
    String clazz = CProxyJNI.class.getName();
    for (StackTraceElement el : Thread.currentThread().getStackTrace()) {
      if(el.getClassName().equals(CProxyJNI.class.getName())) {
        String method = el.getMethodName();
        if (loaded) {
          setReportSuspendedInfo(clazz, method);
        }
        return;
      }
    }
  }

  /**
   * An empty list or a non-positive time is skipped, so each native setter runs only with usable
   * values, and the two settings are applied independently.
   */
  public static void setServerConfig(String[] serverList, long serverTime) {
    if (serverList.length > 0 && loaded) {
      setServerList(serverList);
    }

    if (serverTime > 0 && loaded) {
      setServerTime(serverTime);
    }
  }

  /**
   * Short-circuits: when the library is absent the native call is skipped and false is returned.
   */
  public static boolean applyTlsProxyList(String[] tlsProxyList) {
    return (loaded && setTLSProxyList(tlsProxyList));
  }

  /**
   * Passes null for the native org argument; returns null when the library is absent.
   */
  public static String[] generateKeysAndCerts(String[] names, String system, String outdir, String prefix) {
    if (loaded) {
      return genKeysAndCerts(names, system, outdir, null, prefix);
    }
    return null;
  }

  public static int enableSSLIfLoaded(String keyfile, String certfile) {
    if (loaded) {
      return enableSSL(keyfile, certfile);
    }
    return -2;
  }

  public static CProxyJNI getInstance() {
    return instance;
  }

  private static native int check(int n);

  private static native int disableSSL();

  public static int getProxyPort() {
    if (loaded) {
      return getPort();
    }
    return -2;
  }

  private static native int enableSSL(String keyfile, String certfile);

  /**
   * Returns the raw native init result; startProxy counts 0 and 1 as success.
   */
  public static int initProxy() {
    if (loaded) {
      return init();
    }
    return -2;
  }

  public static void shutdownProxy() {
    if (loaded) {
      shutdown();
    }
  }

  private static native String[] genKeysAndCerts(String[] names, String csr_sys, String outdir, String org, String prefix);

  private static native int getPort();

  public static native int getValueByString(int n, String str);

  public static int disableSSLIfLoaded() {
    if (loaded) {
      return disableSSL();
    }
    return -2;
  }

  /**
   * Falls back to 4 rather than -2 when the library is absent; check is always called with 0.
   */
  public static int checkStatus() {
    if(loaded) {
      return check(0);
    }
    return 4;
  }

  private static native int init();

  public static native void refreshListener();

  private static native void reportMetricsPlaceholder(int status, String ssl_protocol, int port, String ssl_cipher_name,
                                                      int cproxy_status, int cache_status, long[] tmValues, long[] trValues,
                                                      long[] scValues, long[] ssValues, String sbuf);

  private static native void reportSuspendedPlaceholder(String sbuf, String cproxyinfo);

  public static native void setClientKey(String s);

  public static native void setDebuglogFile(String str);

  private static native void setDeviceNetworkInfo(int extraInfo, int networkType, int networkClass, int domainAuthStatus);

  private static native void setReportMetricsInfo(String clazz, String method);

  private static native void setReportSuspendedInfo(String clazz, String method);

  private static native boolean setServerList(String[] strArr);

  private static native void setServerTime(long n);

  private static native void setString(int n, String str);

  public static native void setSyslogFile(String str);

  private static native boolean setTLSProxyList(String[] strArr);

  private static native int setValue(int n, int m);

  private static native int shutdown();

  public final void setListener(MetricsListener listener) {
    this.listener = listener;
  }

  /**
   * Clears ready first so it stays false during the restart, and shuts down before init so a proxy
   * already running is replaced. For example, init returning 1 sets initialized, looks up the
   * native port and marks the state ready; any value other than 0 or 1 leaves ready false.
   * Exceptions, including one from a null clientState, are reported and yield false.
   */
  public final boolean startProxy() {
    try {
      this.clientState.ready = false;
      CProxyJNI.shutdownProxy();
      int n = CProxyJNI.initProxy();
      this.initialized = n == 0 || n == 1;
      if (this.initialized) {
        this.clientState.setEndpoint(ProxyEndpoint.forPort(CProxyJNI.getProxyPort()));
        this.clientState.ready = true;
      }
      return this.initialized;
    } catch (Exception e) {
      ErrorReporter.getInstance().reportException(getClass(), e);
      return false;
    }
  }

  public final MetricsListener getListener() {
    return this.listener;
  }
}
