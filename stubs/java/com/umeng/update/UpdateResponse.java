/*
 * Stand-in for the Umeng update SDK (outside code): the answer handed to the listener.
 */
package com.umeng.update;

public class UpdateResponse {
}
