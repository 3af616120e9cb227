// Stand-in for the Go mobile runtime class (go.Seq) that the gomobile binding dramevik.Dramevik
// imports. It loads the native library "gojni" (here stubs/native/gojni.c) and keeps the Java
// objects that the native side holds references to.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
	static { System.loadLibrary("gojni"); }

	private Seq() {}

	private static final Map<Integer, Proxy> refs = new HashMap<>();

	/** Forces class loading, which loads the native library. */
	public static void touch() {}

	/** A Java object that wraps a reference held on the Go side. */
	public interface Proxy {
		int incRefnum();
	}

	/**
	 * Both calls only keep the object in a strong map and never release it, whereas gomobile's Seq
	 * frees the Go reference once the Java proxy is garbage-collected.
	 */
	public static synchronized void incGoRef(int refnum, Proxy obj) { refs.put(refnum, obj); }

	public static synchronized void trackGoRef(int refnum, Proxy obj) { refs.put(refnum, obj); }
}
