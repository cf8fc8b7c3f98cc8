/*
 * Lists the three mbox operations: post, receive and info.
 */
package com.ralvinix.dpushell.service;

public enum MboxOperation {
    post,
    receive,
    info
}
