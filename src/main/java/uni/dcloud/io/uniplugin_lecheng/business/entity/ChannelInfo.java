/*
 * Immutable description of one channel, built by Business.getChannelList from the device list
 * answer.
 */
package uni.dcloud.io.uniplugin_lecheng.business.entity;

/**
 * One channel of a cloud device; the uuid is deviceId + "-" + channel number.
 */
public class ChannelInfo {
    private final String deviceCode;
    private final int index;
    private final String name;
    private final String encryptKey;

    public ChannelInfo(String deviceCode, int index, String name, String encryptKey) {
        this.deviceCode = deviceCode;
        this.index = index;
        this.name = name;
        this.encryptKey = encryptKey;
    }

    /**
     * Built on each call and not stored; device "X" with index 0 gives "X-0", which is the key of
     * Business's channel map.
     */
    public String getUuid() {
        return deviceCode + "-" + index;
    }

    public String getName() {
        return name;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public int getIndex() {
        return index;
    }

    /** May be null. */
    public String getEncryptKey() {
        return encryptKey;
    }
}
