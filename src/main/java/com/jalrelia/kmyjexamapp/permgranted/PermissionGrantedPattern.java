/*
 * Lists the permissions an Android screen wants, records whether each is currently granted, and
 * reports which ones are missing. The constructor copies the caller's items into an internal
 * vector. syncGrantedPermissions or checkLackedPermissions then refreshes each item's granted flag
 * from the system. permissionEnough reads only those stored flags, so it must come after one of
 * the two refresh methods.
 */
package com.jalrelia.kmyjexamapp.permgranted;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.List;
import java.util.Vector;

/**
 * 权限授予检查
 */
public class PermissionGrantedPattern {

    private final Vector<PermissionItem> permissionRequired;

    /**
     * 权限检查器
     *
     * @param permissons [["permission", "permissonDesc", boolean required]]
     */
    public PermissionGrantedPattern(PermissionItem[] permissons) {
        // The array must not be null, or the loop below throws. Items are added in array order and
        // duplicates are kept.
        permissionRequired = new Vector<PermissionItem>();

        for (PermissionItem item : permissons) {
            permissionRequired.add(item);
        }
    }

    /**
     * 同步授予信息
     */
    public void syncGrantedPermissions(Context context) {
        for (PermissionItem item : permissionRequired) {

            item.granted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context,
                            item.permission);
        }
    }

    public String[] checkLackedPermissions(Context context, List<String> emptyList) {
        for (PermissionItem item : permissionRequired) {

            // Each item's granted flag is refreshed here as well, so a later permissionEnough call
            // sees the same state this method reported.
            item.granted = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context,
                            item.permission);

            if (!item.granted) {
                // The caller's list is appended to, not cleared, so anything already in it is also
                // in the returned array.
                emptyList.add(item.permission);
            }

        }

        // For example, with three items of which only the second is denied, the result is an array
        // holding just that permission string.
        return emptyList.toArray(new String[0]);

    }

    public boolean permissionEnough(StringBuilder sb) {
        boolean permissionEnough = true;
        for (PermissionItem item : permissionRequired) {

            // An optional item that is denied is skipped. A required item that was never refreshed
            // still has granted false, so it counts as missing.
            if (!item.isGranted() && item.isRequired()) {
                sb.append("\n");
                // Each missing description goes on its own line, so two missing items add "\nA\nB"
                // to the builder.
                sb.append(item.getDesc());

                permissionEnough = false;
            }

        }

        return permissionEnough;
    }

    /**
     * 权限描述
     */
    public static class PermissionItem {

        /**
         * Stays false until one of the refresh methods has run for this item.
         */
        private boolean granted;
        private String permission;
        private String desc;
        private boolean required;

        public PermissionItem(String permission, String permissionDesc, boolean required) {
            this.permission = permission;
            this.desc = permissionDesc;
            this.required = required;
        }

        public boolean isGranted() {
            return granted;
        }

        public boolean isRequired() {
            return required;
        }

        public String getPermission() {
            return permission;
        }

        public String getDesc() {
            return desc;
        }
    }

}
