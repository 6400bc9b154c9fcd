package cn.com.lanlenor.nfclib.callback;

/**
 * H5页面的结果通知
 */
public interface BmacVolunteerListener {

    void resultNotice(String type, String msg);
}
