package cn.com.lanlenor.nfclib.callback;

/**
 * H5页面通过BmacWebView的桥接对象调用的方法
 */
public interface BmacWebViewListener {

    void checkNFC(String callbackId);

    String auth();

    void resultNotice(String type, String msg);

    void excuteApdu(String apdu, String callbackId);

    void registerNfc(String registerId, String callbackFunction);

    void destroyPage();
}
