/*
 * Holder with a single public device_id string and no behaviour.
 */
package rsd.xiaofei.entity;

public class XiaoFeiDeleteDevice {

    public String device_id;
}
