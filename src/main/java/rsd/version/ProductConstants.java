/*
 * Default string values for device time, time zone and online status, kept as plain static
 * constants.
 */
package rsd.version;

public class ProductConstants {
    public static final String DEFAULT_TIME = "";
    public static final String DEFAULT_TIME_ZONE = "";
    // 没有在线状态时按不在线处理
    public static final String DEFAULT_ONLINE_VALUE = "0";
}
