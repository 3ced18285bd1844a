/*
 * Checked exception whose message carries the expected and the actual attachment hash, in that
 * order.
 */
package com.garvidor.common.smack.extensions;

public class HashMismatchException extends Exception {

    public HashMismatchException(String expectedHash, String actualHash) {
        super("Attachment hash mismatch: expected " + expectedHash + ", got " + actualHash);
    }
}
