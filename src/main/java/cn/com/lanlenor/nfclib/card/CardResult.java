package cn.com.lanlenor.nfclib.card;

/**
 * 指令执行结果
 */
public interface CardResult {
}
