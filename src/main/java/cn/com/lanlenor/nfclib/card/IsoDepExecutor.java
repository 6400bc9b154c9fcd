/*
 * Runs a card Command off the main thread and reports its outcome to an ExecutionListener.
 * openChannel connects the IsoDep and fires onConnected then onReady. executeAsync wraps the
 * command in an AsyncTask on one static single-thread executor, and the command calls back into
 * transceive to exchange bytes with the card. The result or captured exception is delivered on the
 * main thread after onBegin. The executor is shared by all instances, so commands from different
 * executors run one at a time.
 */
package cn.com.lanlenor.nfclib.card;

import android.nfc.tech.IsoDep;
import android.os.AsyncTask;

import cn.com.lanlenor.nfclib.common.Config;
import cn.com.lanlenor.nfclib.error.BmacException;
import cn.com.lanlenor.nfclib.util.BmacLog;
import cn.com.lanlenor.nfclib.util.ByteUtils;
import cn.com.lanlenor.nfclib.util.CodecUtil;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * IsoDep指令执行器
 *
 */
public class IsoDepExecutor implements Transceiver {

  private static final String TAG = "e";
  // 单线程执行器,针对指令进行异步处理
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

  private int channel;

  private ExecutionListener listener;
  private IsoDep isoDep;

  /**
   * Latest submitted task; executeAsync cancels it before queueing a new one, and a cancelled
   * AsyncTask skips onPostExecute, so its result never reaches the listener.
   */
  private CommandTask task;

  private class NoopListener implements ExecutionListener {

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onResult(CardResult result) {
    }

    @Override
    public void onBegin() {
    }

    @Override
    public void onConnected(int channel) {
    }

    @Override
    public void onReady(int channel) {
    }
  }

  private class CommandTask extends AsyncTask<Command, Void, CardResult> {

    private Exception e;

    /**
     * Only the first command is run; an exception is stored in e and null returned, so failure is
     * signalled by the field, not the return value.
     */
    protected CardResult runCommand(Command... args) {
      try {
        return args[0].execute(IsoDepExecutor.this);
      } catch (Exception e) {
        e.printStackTrace();
        this.e = e;
      }
      return null;
    }

    protected void deliverResult(CardResult result) {
      super.onPostExecute(result);

      // onBegin fires here, after the command has already run, immediately before onError or
      // onResult.
      listener.onBegin();


      if (e != null) {//执行异常时,回调onError
        listener.onError(e);
      } else {//执行正常时,回调onResult
        listener.onResult(result);
      }

    }

    @Override
    protected CardResult doInBackground(Command... args) {
      return runCommand(args);
    }

    @Override
    protected void onPostExecute(CardResult result) {
      deliverResult(result);
    }
  }


  public IsoDepExecutor(IsoDep isoDep, ExecutionListener listener) {
    this.isoDep = isoDep;
    if (listener != null) {
      this.listener = listener;
    } else {
      this.listener = new NoopListener();
    }
  }

  public void executeAsync(Command command) {
    if (task != null) {
      if (!task.isCancelled()) {
        task.cancel(true);
      }
    }
    task = new CommandTask();
    task.executeOnExecutor(EXECUTOR, command);
  }


  public boolean openChannel(int channel) throws BmacException {
    this.channel = channel;
    try {
      if (!isoDep.isConnected()) {//非连接状态时,执行连接
        // 连接IsoDep设备
        isoDep.connect();
      }
      // These callbacks sit inside the try, so an exception thrown by the listener, including from
      // work started in onReady, is also turned into a BmacException.
      listener.onConnected(this.channel);
      listener.onReady(this.channel);
    } catch (final IOException e) {
      e.printStackTrace();
      throw new BmacException(10001);
    } catch (final Exception e) {
      e.printStackTrace();
      throw new BmacException(10001);
    } catch (Error e) {
      e.printStackTrace();
      throw new BmacException(10001);
    }
    return true;
  }

  @Override
  public byte[] transceive(String hexString) throws BmacException {
    try {
      if (Config.debugEnabled) {
        BmacLog.info(TAG, "-> " + hexString);
      }
      // 将指令转换为二进制,并发送指令
      byte[] response = isoDep.transceive(CodecUtil.hexToBytes(hexString));
      if (Config.debugEnabled) {
        BmacLog.info(TAG, "<- " + ByteUtils.toHexString(response));
      }
      return response;
    } catch (Exception e) {
      throw new BmacException(10002);
    }
  }
}
