/*
 * Plain mutable holder with one getter and one setter per field and no logic.
 */
package dravavia.se.dravavia.Activity.Items;

/**
 * One unit of a district as the unit list shows it. Battery and rssi are null until a status check
 * has given them.
 */
public class UnitItem {
    private String name;
    private String serial;
    private String alarmCode;
    /**
     * Boxed, so the id is null until set; protocolType and status are primitives and read 0 until
     * set.
     */
    private Long unitID;
    private long protocolType;
    /**
     * The boolean flags read false until a setter changes them.
     */
    private boolean settingLocked;
    private boolean unitSettingsUpToDate;
    private String lastUnitSettingsInfo;
    private long status;
    private boolean scrapped;
    private Double batteryLevel;
    private Double rssi;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getAlarmCode() {
        return alarmCode;
    }

    public void setAlarmCode(String alarmCode) {
        this.alarmCode = alarmCode;
    }

    public Long getUnitID() {
        return unitID;
    }

    public void setUnitID(Long unitID) {
        this.unitID = unitID;
    }

    public long getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(long protocolType) {
        this.protocolType = protocolType;
    }

    public boolean isSettingLocked() {
        return settingLocked;
    }

    public void setSettingLocked(boolean settingLocked) {
        this.settingLocked = settingLocked;
    }

    public boolean isUnitSettingsUpToDate() {
        return unitSettingsUpToDate;
    }

    public void setUnitSettingsUpToDate(boolean unitSettingsUpToDate) {
        this.unitSettingsUpToDate = unitSettingsUpToDate;
    }

    public String getLastUnitSettingsInfo() {
        return lastUnitSettingsInfo;
    }

    public void setLastUnitSettingsInfo(String lastUnitSettingsInfo) {
        this.lastUnitSettingsInfo = lastUnitSettingsInfo;
    }

    public long getStatus() {
        return status;
    }

    public void setStatus(long status) {
        this.status = status;
    }

    public boolean isScrapped() {
        return scrapped;
    }

    public void setScrapped(boolean scrapped) {
        this.scrapped = scrapped;
    }

    /**
     * Returns the boxed value as stored, so a caller that unboxes it must check for null first or
     * get a NullPointerException.
     */
    public Double getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(Double batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public Double getRssi() {
        return rssi;
    }

    public void setRssi(Double rssi) {
        this.rssi = rssi;
    }
}
