/*
 * Wraps a native push client from the androidjni library and also exposes a static YUV-to-RGB
 * conversion. The constructor passes its arguments to nativeCreate, and every later native call
 * takes nativeClient as its handle.
 */
package com.x.dauglas.jni;

public class AFPushClient {
	/**
	 * Handle passed to every native instance call; dispose resets it to 0.
	 */
	private long nativeClient = 0;
	private native void nativeCreate(Object weakThisObject, String uaid, String deviceId, String[] addrs, int[] ports);
	private native void nativeRun(long client);
	private native void nativeUpdatePushServer(long client, String[] addrs, int[] ports);	
	private native void nativeDispose(long client);
	public static native byte[] YUV2RGB(byte[] y, byte[] u, byte[] v, int width, int height);
	static {
		System.loadLibrary ("androidjni");
	}
	
	public AFPushClient(Object weak_this, String uaid, String deviceId, String[] addrs, int[] ports) {
		nativeCreate(weak_this, uaid, deviceId, addrs, ports);
	}
	
	public void updatePushServer(String[] addrs, int[] ports) {
		nativeUpdatePushServer(nativeClient, addrs, ports);
	}
	
	public void run() {
		nativeRun(nativeClient);
	}
	
	public void dispose() {
		nativeDispose(nativeClient);
		// After disposal, any later calls pass 0 rather than the released handle.
		nativeClient = 0;
	}
}
