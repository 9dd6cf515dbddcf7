/*
 * Integer codes shared by the call session code. CallType_* values are passed with UI tick
 * notifications and connect status, CallSendType_* values choose the kind of outgoing call, and
 * the Miss* groups label call-loss records. Each Miss* group has a base value (300, 400, 500 or
 * 600) and outcome codes numbered upward from base plus one.
 */
package com.welrorel.session.model;

public class Constant {

    //计时器
    public static final int CallType_Send = 0; //正在呼叫
    public static final int CallType_Connecting = 1; //正在连接
    public static final int CallType_ConnectFailed = 2;//连接失败
    public static final int CallType_NoReply = 3;//无应答
    public static final int CallType_Busy = 4;//用户忙
    public static final int CallType_Rejected = 5;//客户拒接
    public static final int CallType_Receive = 6; //正在接听
    public static final int CallType_Cancel = 7; //取消呼叫

    //邀约发送方-接收界面
    public static final int CallSendType_Audio = 251;
    public static final int CallSendType_Video = 252;
    public static final int CallSendType_EventCall = 253;

    //自己发送的邀约
    public static final int MissSOut = 300; //自己发送邀约失败
    public static final int MissSOut_Okay = 301; //接通
    public static final int MissSOut_Reject = 302; //客户拒接
    public static final int MissSOut_Cancel = 303; //客户取消
    public static final int MissSOut_Interrupt = 304; //客户连接中断
    public static final int MissSOut_NoReply = 305; //客户无应答
    public static final int MissSOut_Busy = 306; //客户忙

    /**
     * Belongs to the CallSendType sequence after EventCall, even though it is declared among the
     * reply-loss codes.
     */
    public static final int CallSendType_Reply = 254;
    public static final int MissROut = 500; //自己发送回复失败
    public static final int MissROut_Okay = 501; //接通
    public static final int MissROut_Reject = 502; //拒接
    public static final int MissROut_Cancel = 503; //客户取消回复
    public static final int MissROut_Interrupt = 504; //连接中断
    /**
     * Also used when a reply goes unanswered, not only when the peer is busy.
     */
    public static final int MissROut_Busy = 505;

    //自己接收的呼叫
    public static final int MissRin = 600; //自己接收呼叫失败
    public static final int MissRin_Okay = 601; //接通
    public static final int MissRin_Reject = 602; //自己拒接
    public static final int MissRin_Interrupt = 603; //连接中断
    public static final int MissRin_Busy = 604; //自己忙
    public static final int MissRin_NoReply = 605; //无应答
    public static final int MissRin_Cancel = 606; //客户取消
    public static final int MissSIn = 400;
    public static final int MissSIn_Okay = 401; //接通
    public static final int MissSIn_Reject = 402; //客户拒接
    public static final int MissSIn_Interrupt = 403; //客户连接中断
    public static final int MissSIn_NoReply = 404; //客户无应答
    public static final int MissSIn_Busy = 405;
    public static final int MissSIn_Cancel = 406; //客户取消呼叫
}
