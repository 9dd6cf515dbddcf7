/*
 * Counts roses up on a background thread and sends them to the server as a gift in the current
 * video room. start launches a loop that every 50 ms moves one unit from balanceCoin to
 * sendingRose while not paused and the balance is positive, reporting progress through Callback.
 * usePendingRose or useOneRose sends the counted amount with a RoseGiveRequest. On success, the
 * server's balance and pending figures replace the local balance, and onUpdateTimeAdd gets one
 * unit per ten roses, with the remainder carried. cancel returns the counted roses to the balance,
 * and stop ends the loop so start can run again.
 */
package com.welrorel.session.vms;

import android.support.annotation.NonNull;

import com.welrorel.host.model.player.PlayerProxy;
import com.welrorel.session.model.VideoRoom;
import com.welrorel.statistics.StatAccessor;
import com.welrorel.thrift.RequestBase;
import com.welrorel.thrift.ReturnCode;
import com.welrorel.thrift.requests.RoseGiveRequest;
import com.melnedor.ThreadHelper;

import java.util.HashMap;

import org.xutils.common.util.LogUtil;

class RoseFastSender implements Runnable {

    /**
     * Shared by all instances and incremented once per request, passed to RoseGiveRequest as a
     * running count.
     */
    private static int sSendCount = 0;

    /**
     * Roses counted by the loop and not yet sent; useOneRose sets it to 1 and cancel returns it to
     * the balance.
     */
    private long sendingRose;
    /**
     * Pending amount last reported by the server.
     */
    private long pendingRose;
    /**
     * Total confirmed sent by this instance, also stored in VideoRoom.
     */
    private long sendTotalRose;
    /**
     * Remainder below 10 carried between responses for the time bonus.
     */
    private long remindRose;
    private long currentBuyRose;

    /**
     * Local balance; the loop decrements it, and each successful response overwrites it with
     * balance minus pending.
     */
    private long balanceCoin;

    private Callback callback;

    /**
     * Keeps the run loop alive; stop clears it.
     */
    private boolean sending = false;
    /**
     * While set, the loop keeps reporting sendingRose without counting.
     */
    private boolean pause;
    /**
     * Guards start so a new counting thread is launched only when this is false; stop clears it.
     */
    private boolean isFast;

    /**
     * Passed with every request; null unless setEventID was called first.
     */
    private String eventID = null;

    /**
     * Created but not started here; start replaces it with a fresh thread each time.
     */
    private Thread thread = new Thread(this);

    /**
     * 初始化发送者，绑定余额量，当前的发送量等
     */
    public RoseFastSender(@NonNull Callback callback) {
        // 展示金额
        sending = true;
        this.callback = callback;
        balanceCoin = PlayerProxy.get().getCoinsNumber();
        sendingRose = 0;
        // The callback receives the starting balance immediately, before any counting begins.
        this.callback.onUpdateBalance(balanceCoin);
    }

    public void setBalanceCoin(long roses) {
        this.balanceCoin = roses;
    }

    public boolean hasRose() {
        // False at zero or below.
        return balanceCoin > 0;
    }

    public long getBalanceCoin() {
        return balanceCoin;
    }

    public void addBalanceCoin(long coin) {
        this.balanceCoin += coin;
    }

    /**
     * 开始发送
     */
    public void start() {
        // Ignored while already marked fast; otherwise counting restarts from zero.
        if (!isFast()) {
            setFast(true);
            sending = true;
            sendingRose = 0;
            // A Java Thread can be started only once, so each start needs a new one.
            thread = new Thread(this);
            thread.start();
        }
    }

    public void setCurrentBuyRose(long currentBuyRose) {
        this.currentBuyRose = currentBuyRose;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public void stop() {
        sending = false;
        // The thread is interrupted and dropped, and the loop ends once it sees sending false;
        // resuming and clearing fast let the next start launch a new thread.
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        resume();
        setFast(false);
    }

    /**
     * Gives the counted roses back: balance 90 with 10 counted becomes 100 with a count of 0. Both
     * numbers are then reported through ThreadHelper.run.
     */
    public void cancel() {
        // 结束当前的赠送
        balanceCoin += sendingRose;
        sendingRose = 0;
        resume();
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                callback.onUpdateBalance(balanceCoin);
                callback.onUpdatePending(sendingRose);
            }
        });
    }

    public void pause() {
        pause = true;
    }

    public void resume() {
        pause = false;
    }

    public long getSendingRose() {
        return sendingRose;
    }

    public void setFast(boolean fast) {
        this.isFast = fast;
    }

    public boolean isFast() {
        return isFast;
    }

    public long getSendTotalRose() {
        return sendTotalRose;
    }

    /**
     * 异步每隔0.05s刷新一次数字
     */
    @Override
    public void run() {
        while (sending) {
            try {
                // Paused, or below with an empty balance: the unchanged count is reported and the
                // loop waits 50 ms, so the display stays current without counting further.
                if (pause) {
                    ThreadHelper.run(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUpdatePending(sendingRose);
                        }
                    });
                    ThreadHelper.sleep(50);
                    continue;
                }
                if (balanceCoin <= 0) {
                    ThreadHelper.run(new Runnable() {
                        @Override
                        public void run() {
                            callback.onUpdatePending(sendingRose);
                        }
                    });
                    ThreadHelper.sleep(50);
                    continue;
                }
                LogUtil.i("当前玫瑰状态:" + balanceCoin + " " + sendingRose);
                // One unit moves from balance to count per pass of roughly 50 ms.
                balanceCoin--;
                sendingRose++;

                ThreadHelper.run(new Runnable() {
                    @Override
                    public void run() {
                        callback.onUpdatePending(sendingRose);
                    }
                });
                ThreadHelper.sleep(50);
            } catch (Exception e) {
                LogUtil.e("error", e);
            }
        }
    }

    public void useOneRose() {
        // A zero or negative balance is clamped to 0 and nothing is sent.
        if (balanceCoin <= 0) {
            balanceCoin = 0;
            return;
        }

        balanceCoin--;
        // Sets rather than adds, so exactly one rose is sent whatever the loop had counted.
        sendingRose = 1;

        sendRoseInNetwork();
    }

    /**
     * 直接使用刷新的数字
     */
    public void usePendingRose() {
        // The particle effect uses the current count before the request is sent.
        ThreadHelper.run(new Runnable() {
            @Override
            public void run() {
                // 进行粒子的发射
                callback.onEmitParticle(sendingRose);
            }
        });

        sendRoseInNetwork();
    }

    /**
     * 通过网络请求发送玫瑰
     */
    private void sendRoseInNetwork() {
        // 获取发送信息
        String sender = PlayerProxy.get().getUID();
        String token = PlayerProxy.get().getToken();
        long sessionID = VideoRoom.get().getSID();
        String receiver = VideoRoom.get().getTargetID();

        // sendingRose is narrowed to int for the request; sSendCount is read, then incremented.
        RoseGiveRequest request = new RoseGiveRequest(sender, token, eventID, receiver, sessionID, (int) sendingRose, sSendCount++,
                new RequestBase.OnResultListener() {
                    @Override
                    public void onSuccess(HashMap<String, Object> results) {
                        // 获取发送量
                        long sending = (int) results.get("sending");

                        // 倒计时增加
                        long ratio = sending + remindRose;
                        // Every 10 roses add one unit of time, carrying the rest: with 7 carried
                        // and 15 sent, ratio 22 gives addition 2 and leaves 2 carried.
                        long addition = ratio / 10;
                        remindRose = ratio % 10;

                        sendTotalRose += sending;
                        currentBuyRose += sending;

                        if (addition > 0) {
                            // Called directly here, while the other callbacks in this listener go
                            // through ThreadHelper.run.
                            callback.onUpdateTimeAdd(addition);
                            ThreadHelper.run(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onEmitParticle(remindRose);
                                }
                            });
                        }

                        // 保存并分析当前发送量
                        StatAccessor.get().sendRoseInVideo += sending;
                        VideoRoom.get().setSendRose(sendTotalRose);
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                callback.onUpdateSendTotal(sendTotalRose);
                            }
                        });

                        long balance = (long) results.get("balance");
                        long pending = (long) results.get("pending");
                        pendingRose = pending;
                        // The server's figures replace the local count: balance 100 with 20
                        // pending leaves 80 available, which is also written back to PlayerProxy.
                        balanceCoin = balance - pending;
                        ThreadHelper.run(new Runnable() {
                            @Override
                            public void run() {
                                callback.onUpdateBalance(balanceCoin);
                                callback.onUpdatePending(pendingRose);
                            }
                        });

                        PlayerProxy.get().setCoinsNumber(balanceCoin);
                        LogUtil.i("视频过程中发送玫瑰:" + remindRose + " " + pendingRose);
                    }

                    @Override
                    public void onFailure(ReturnCode code) {
                        // A failure is only logged; balance and count keep their local values.
                        LogUtil.e("视频过程中发送玫瑰:" + code);
                    }
                });
        // Each request runs on its own new thread, so the calling method returns before the result
        // arrives.
        new Thread(request).start();
    }

    /**
     * Receives every display update from the sender; onUpdateTimeAdd is called directly, the
     * others are posted through ThreadHelper.run.
     */
    interface Callback {
        void onUpdateSendTotal(long total);
        void onUpdateBalance(long balance);
        void onUpdateTimeAdd(long roses);
        void onUpdatePending(long pending);
        void onEmitParticle(long roses);
    }
}
