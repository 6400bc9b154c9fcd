/*
 * Stand-in for the Tencent MTA analytics SDK (com.tencent.stat), which no public registry serves.
 * It only keeps what the app hands it; it sends nothing anywhere.
 */
package com.tencent.stat;

public class MtaSDkException extends Exception {
    public MtaSDkException(String message) {
        super(message);
    }
}
