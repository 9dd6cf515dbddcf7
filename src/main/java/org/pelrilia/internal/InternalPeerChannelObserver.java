/*
 * Passes each peer message from the PeerChannel.Observer callback to native code through the
 * native handle inherited from NativeWrapper.
 */
package org.pelrilia.internal;

import org.pelrilia.PeerChannel;
import org.pelrilia.helper.NativeWrapper;

final class InternalPeerChannelObserver extends NativeWrapper implements PeerChannel.Observer {

    // MARK: - PeerChannel.Observer

    @Override
    public void onPeerMessageReceived(String message) {
        nativeOnPeerMessageReceived(message);
    }

    private native void nativeOnPeerMessageReceived(String message);
}
