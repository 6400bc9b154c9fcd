/*
 * Sends one hex APDU string to a card and hands the response data to a BmacOptCardListener. send
 * creates a fresh IsoDepExecutor with this adapter as listener and opens the channel. openChannel
 * calls onReady synchronously, which submits a ReadCommand for the stored command, and the outcome
 * arrives later in onResult or onError. Every failure path reports null to the callback.
 */
package cn.com.lanlenor.nfclib.card;

import android.nfc.tech.IsoDep;

import cn.com.lanlenor.nfclib.callback.BmacOptCardListener;
import cn.com.lanlenor.nfclib.command.ApduResponse;
import cn.com.lanlenor.nfclib.command.ReadCommand;
import cn.com.lanlenor.nfclib.common.Config;
import cn.com.lanlenor.nfclib.error.BmacException;
import cn.com.lanlenor.nfclib.util.BmacLog;

/**
 * 操作卡片接口
 *
 */
public class OptCardAdapter implements ExecutionListener {
    private IsoDepExecutor executor;// 其底层是利用了异步任务AsyncTask来执行指令的
    private IsoDep isoDep;// NFC卡的实例,以后的操作都是通过这个对象
    private String command;// 待发送的十六进制指令
    private BmacOptCardListener callback;// 处理回调的接口

    public OptCardAdapter(IsoDep isoDep, BmacOptCardListener mBmacOptCard) {
        this.isoDep = isoDep;// IsoDep是用于封装ISO-DEP的操作，定义在ISO/IEC-14443-4规范之中，一般用于Java Card的访问
        this.callback = mBmacOptCard;
    }

    /**
     * 指令执行前置处理
     */
    @Override
    public void onBegin() {

    }

    /**
     * 建立连接完成时回调方法
     *
     * @param channel
     */
    @Override
    public void onConnected(int channel) {

    }

    /**
     * 操作卡片成功时回调方法
     *
     * @param result
     */
    @Override
    public void onResult(CardResult result) {
        // Assumes the result produced by ReadCommand is an ApduResponse; only its data is passed
        // on.
        callback.onDataResult(((ApduResponse) result).getData());// ((ApduResponse) result).getData()返回的时响应数据
    }

    /**
     * 操作卡片失败时回调方法
     *
     * @param e
     */
    @Override
    public void onError(Exception e) {
        callback.onDataResult(null);
        BmacLog.info(Config.tagPrefix, "指令执行异常");
    }

    /**
     * 发送Apdu指令
     *
     * @param command
     */
    public void send(String command) {
        executor = new IsoDepExecutor(isoDep, this);
        // Must be stored, along with executor, before openChannel, because onReady reads both from
        // within that call.
        this.command = command;
        if (executor == null) {
            callback.onDataResult(null);
            BmacLog.info(Config.tagPrefix, "指令执行器不存在");
            return;
        }
        try {
            executor.openChannel(1);// 打开通道连接
        } catch (final BmacException e) {
            e.printStackTrace();
            callback.onDataResult(null);
            BmacLog.info(Config.tagPrefix, "打开通道连接异常");
        }
    }

    /**
     * 通道连接成功,执行指定的卡片指令
     *
     * @param channel
     */
    @Override
    public void onReady(int channel) {
        executor.executeAsync(new ReadCommand(command));// 执行指定的指令
    }
}
