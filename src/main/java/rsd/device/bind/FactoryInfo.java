/*
 * Parses a device's colon-separated factory text into fields, tolerating short, empty or null
 * input: missing fields stay null and feedId falls to 0.
 */
package rsd.device.bind;

/**
 * 设备出厂信息，设备通过udp返回的文本，以":"分隔：uuid:brand:model:device:mac[:feedid]
 * mac不含分隔符；feedid为设备已保存的feedid，没有或不大于0时需要下发feedid与accesskey
 */
public class FactoryInfo {
    public String uuid;
    public String brand;
    public String model;
    public String device;
    public String mac;
    private int feedId;

    public FactoryInfo(String factoryInfo) {
        // split drops trailing empty parts, so "u:b:m::" yields only u, b and m; empty input
        // yields one empty part, making uuid "".
        String[] parts = factoryInfo == null ? new String[0] : factoryInfo.trim().split(":");
        uuid = part(parts, 0);
        brand = part(parts, 1);
        model = part(parts, 2);
        device = part(parts, 3);
        mac = part(parts, 4);
        try {
            // parseInt(null) throws NumberFormatException, so a missing sixth part lands in the
            // catch, as does text like "abc"; for example, "u:b:m:d:aabbcc:12" gives feedId 12.
            feedId = Integer.parseInt(part(parts, 5));
        } catch (NumberFormatException e) {
            feedId = 0;
        }
    }

    /**
     * Returns null instead of throwing for an index past the end.
     */
    private static String part(String[] parts, int index) {
        return index < parts.length ? parts[index] : null;
    }

    /**
     * 设备是否已保存有效的feedid
     */
    public boolean isValid() {
        return feedId > 0;
    }

    @Override
    public String toString() {
        return "FactoryInfo{" +
                "uuid='" + uuid + '\'' +
                ", brand='" + brand + '\'' +
                ", model='" + model + '\'' +
                ", device='" + device + '\'' +
                ", mac='" + mac + '\'' +
                ", feedId=" + feedId +
                '}';
    }
}
