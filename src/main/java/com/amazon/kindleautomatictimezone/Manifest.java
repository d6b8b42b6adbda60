/*
 * Holds this package's permission names as string constants, so code can refer to them without
 * repeating the literals; each value is the full permission name.
 */
package com.amazon.kindleautomatictimezone;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String AUTH_SDK = "com.amazon.identity.auth.device.perm.AUTH_SDK";
        public static final java.lang.String CAN_CALL_MAP_INFORMATION_PROVIDER = "com.amazon.identity.permission.CAN_CALL_MAP_INFORMATION_PROVIDER";
        public static final java.lang.String OOBE_ATZ_INTERACTION="com.amazon.kindleautomatictimezone.permission.OOBE_ATZ_INTERACTION";
        public static final java.lang.String changed="com.amazon.dcp.sso.permission.AmazonAccountPropertyService.property.changed";
    }
}
