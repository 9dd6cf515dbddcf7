package standin;

import com.welrorel.thrift.Msg;

import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TBinaryProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in push server: each client (the "androidjni" stand-in) says who it is with one frame
 * "uid\ndeviceId"; every Msg queued for that uid is then sent as a frame (4-byte big-endian length +
 * Thrift-binary Msg). Messages for a uid with no connection wait in its queue for the next
 * connection or for FetchMsgs.
 */
public class PushServer {
    private final ServerSocket server;
    private final Map<String, DataOutputStream> clients = new HashMap<>();
    private final Map<String, List<Msg>> pending = new HashMap<>();

    public PushServer(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::acceptLoop, "standin-push");
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] hello = new byte[in.readInt()];
                in.readFully(hello);
                String uid = new String(hello, StandardCharsets.UTF_8).split("\n", 2)[0];
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                synchronized (this) {
                    clients.put(uid, out);
                    StandIns.log("push: " + uid + " connected");
                    flush(uid);
                }
            } catch (IOException e) {
                if (!server.isClosed()) StandIns.log("push: " + e);
            }
        }
    }

    /** Queues msg for uid and sends it now if uid is connected. */
    public synchronized void deliver(String uid, Msg msg) {
        pending.computeIfAbsent(uid, k -> new ArrayList<>()).add(msg);
        StandIns.log("push: " + msg.getType() + " from " + msg.getFrom_uid() + " to " + uid);
        flush(uid);
    }

    /** Takes the messages that could not be delivered (FetchMsgs). */
    public synchronized List<Msg> takePending(String uid) {
        List<Msg> list = pending.remove(uid);
        return list == null ? new ArrayList<>() : list;
    }

    public synchronized boolean isConnected(String uid) {
        return clients.containsKey(uid);
    }

    private void flush(String uid) {
        DataOutputStream out = clients.get(uid);
        List<Msg> list = pending.get(uid);
        if (out == null || list == null) return;
        try {
            TSerializer serializer = new TSerializer(new TBinaryProtocol.Factory());
            while (!list.isEmpty()) {
                byte[] frame = serializer.serialize(list.get(0));
                out.writeInt(frame.length);
                out.write(frame);
                out.flush();
                list.remove(0);
            }
        } catch (IOException | TException e) {
            StandIns.log("push: " + uid + " dropped: " + e);
            clients.remove(uid);
        }
    }
}
