package cn.com.lanlenor.nfclib.callback;

/**
 * 页面基础回调
 */
public interface BmacBaseListener {

    /**
     * H5页面请求关闭
     */
    void destroyPage();
}
