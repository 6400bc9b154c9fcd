/*
 * Global switches read at runtime: APDU logging and the log tag prefix.
 */
package cn.com.lanlenor.nfclib.common;

/**
 * 配置文件
 *
 */
public class Config {

  public static boolean debugEnabled = false;
  public static String tagPrefix = "BMAC_";

}
