/*
 * Outcomes of a permission check: cancelled, denied or granted.
 */
package com.welrorel.permissions;

public interface IPermission {

    void onCancel();

    void onDenied();

    void onGranted();
}
