package org.pelrilia.helper;

/**
 * ネイティブ(C++)でのオブジェクトコントロールを容易にするクラス。
 * <p>
 * Java上でこのクラスを拡張することで、ネイティブ上に存在するデータへのハンドルを保持できる。<br />
 * ネイティブ上の資源を解放する場合は、
 * <code>NativeWrapper</code>の{@link org.pelrilia.helper.NativeWrapper#dispose()}メソッドを使用すること。<br />
 * </p>
 */
public abstract class NativeWrapper {

    /**
     * ネイティブインスタンスを指し示すハンドル。
     * <p>
     * このハンドルから、ネイティブ上に展開されているデータにアクセスが可能。
     * ネイティブ上の操作を実行する際に、この値が利用される。<br />
     * </p>
     */
    protected long nativeWrapperHandle = 0;

    /**
     * ネイティブ上の資源を解放する。
     */
    public void dispose() {
        // The handle is passed as-is and is not reset to zero afterward, so a second dispose
        // passes the same handle again.
        nativeDispose(nativeWrapperHandle);
    }

    private final native void nativeDispose(long handle);
}
