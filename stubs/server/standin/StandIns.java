package standin;

import com.welrorel.thrift.AccessService;

import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * Stand-in for the app's backend, started in-process by the tests and the start: the Thrift access
 * server, the push server and the HTTP server (config, images, stat, emoticons), all on loopback at
 * the ports that res/raw/default_setting.txt names.
 */
public final class StandIns {
    public static final int ACCESS_PORT = 19090;
    public static final int PUSH_PORT = 19091;
    public static final int HTTP_PORT = 18080;

    private static AccessHandler access;
    private static TServer accessServer;
    private static PushServer push;

    private StandIns() {
    }

    /**
     * Starts the three servers once per process (the access server again after stopAccess(), with
     * its state kept); returns the access handler.
     */
    public static synchronized AccessHandler start() throws Exception {
        if (access == null) {
            push = new PushServer(PUSH_PORT);
            access = new AccessHandler(push);
            HttpStandIn.start(HTTP_PORT);
        }
        if (accessServer != null) return access;
        TServerSocket socket = new TServerSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), ACCESS_PORT));
        accessServer = new TThreadPoolServer(new TThreadPoolServer.Args(socket)
                .processor(new AccessService.Processor<>(access)).minWorkerThreads(4));
        Thread thread = new Thread(accessServer::serve, "standin-access");
        thread.setDaemon(true);
        thread.start();
        while (!accessServer.isServing()) Thread.sleep(10);
        log("stand-ins up: access " + ACCESS_PORT + ", push " + PUSH_PORT + ", http " + HTTP_PORT);
        return access;
    }

    public static AccessHandler access() {
        return access;
    }

    public static PushServer push() {
        return push;
    }

    /** Stops the access server only (the app's behaviour with it down); start() brings it back. */
    public static synchronized void stopAccess() {
        if (accessServer == null) return;
        accessServer.stop();
        accessServer = null;
    }

    public static void log(String line) {
        System.out.println("[stand-in] " + line);
    }
}
