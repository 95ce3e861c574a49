/*
 * Immutable description of one recording. Business.queryRecordList makes DeviceLocal ones with a
 * null region id and copies the channel's device code and key into deviceId and deviceKey.
 */
package uni.dcloud.io.uniplugin_lecheng.business.entity;

/**
 * One recording of a channel; times are in ms.
 */
public class RecordInfo {
    /**
     * Tells which store holds the record; its name also leads getId.
     */
    public enum RecordType {
        DeviceLocal,
        PublicCloud
    }

    private final String recordID;
    private final String chnlUuid;
    private final String deviceId;
    private final String deviceKey;
    private final long startTime;
    private final long endTime;
    private final RecordType type;
    private final String recordRegionId;
    private final String backgroudImgUrl;

    public RecordInfo(String recordID, String chnlUuid, String deviceId, String deviceKey, long startTime,
                      long endTime, RecordType type, String recordRegionId, String backgroudImgUrl) {
        this.recordID = recordID;
        this.chnlUuid = chnlUuid;
        this.deviceId = deviceId;
        this.deviceKey = deviceKey;
        this.startTime = startTime;
        this.endTime = endTime;
        this.type = type;
        this.recordRegionId = recordRegionId;
        this.backgroudImgUrl = backgroudImgUrl;
    }

    /** Unique across channels, days and types. */
    public String getId() {
        // The enum name comes first, so a DeviceLocal record of channel "X-0" starting at 1000 ms
        // with recordID "r" gives "DeviceLocal_X-0_1000_r". Two records get different ids when any
        // of the four parts differs.
        return type + "_" + chnlUuid + "_" + startTime + "_" + recordID;
    }

    public String getRecordID() {
        return recordID;
    }

    public String getChnlUuid() {
        return chnlUuid;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public RecordType getType() {
        return type;
    }

    /** Null for device-local records. */
    public String getRecordRegionId() {
        return recordRegionId;
    }

    /** Thumbnail URL, may be null. */
    public String getBackgroudImgUrl() {
        return backgroudImgUrl;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /** May be null. */
    public String getDeviceKey() {
        return deviceKey;
    }
}
