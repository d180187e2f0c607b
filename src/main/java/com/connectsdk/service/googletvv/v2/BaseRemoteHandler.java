/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.connectsdk.service.googletvv.v2;

public abstract class BaseRemoteHandler {
}
