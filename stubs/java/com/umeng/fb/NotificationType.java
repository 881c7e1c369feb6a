/*
 * Stand-in for the Umeng feedback SDK (outside code).
 */
package com.umeng.fb;

public enum NotificationType {
	NotificationBar
}
