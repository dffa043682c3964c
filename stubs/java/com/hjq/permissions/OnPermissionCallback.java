/* Part of the XXPermissions stand-in (see XXPermissions): the one answer to a request. */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {
    void onGranted(List<String> permissions, boolean allGranted);
}
