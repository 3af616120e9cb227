/*
 * Static native entry points that start and stop a joiner and a tun2socks bridge and report their
 * active ports; loading the class first touches go.Seq and then runs _init.
 */
package dramevik;

import go.Seq;

public abstract class Dramevik  {
	
	static {  Seq.touch(); _init(); }
	
	private Dramevik() {} // uninstantiable
	
	public static void touch() {}
	private static native void _init();
	
	public static native void startJoiner(long socksPort, long wsPort, String relayHost, String network, String key, LogCallback callback)  throws Exception;
	
	public static native void stopJoiner();
	
	public static native void startTun2Socks(long tunFd, long socksPort, long wsPort, String dnsServer, String vpnDNS)  throws Exception;
	
	public static native void stopTun2Socks();
	
	public static native long activeSocksPort();
	
	public static native long activeWsPort();
	
	
	/**
	 * Wraps a native-side LogCallback by its refnum, which the constructor registers through
	 * trackGoRef; incRefnum raises the count before the number is handed back.
	 */
	private static final class proxyLogCallback implements Seq.Proxy, LogCallback {
		private final int refnum;
		
		@Override public final int incRefnum() {
			Seq.incGoRef(refnum, this);
			return refnum;
		}
		
		proxyLogCallback(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }
		
		@Override public native void onLog(String line);
		
	}
	
}
