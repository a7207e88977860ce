/*
 * Stand-in for the Wireless Messaging API (JSR-120), which no package registry serves: only the
 * members the game calls. On a phone the handset provides this API.
 */
package javax.wireless.messaging;

/**
 * Declares none of JSR-120's Message methods, such as getAddress.
 */
public interface Message {
}
