package cn.com.lanlenor.nfclib.card;

/**
 * 指令执行过程的回调
 */
public interface ExecutionListener {

  void onBegin();

  void onConnected(int channel);

  void onReady(int channel);

  void onResult(CardResult result);

  void onError(Exception e);
}
