package cn.com.lanlenor.nfclib.callback;

/**
 * 卡片操作回调
 */
public interface BmacOptCardListener {

    /**
     * 指令执行结果, 失败时为null
     */
    void onDataResult(String data);
}
