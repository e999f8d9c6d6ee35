/*
 * Holds one detector's details as plain fields with getters and setters. These are a code; integer
 * online, state, battery and self-state values; name strings for state and self-state; a rom
 * string; and three time strings. Setters store values as given, with no checks or conversion, so
 * ranges and formats come from whatever fills the object.
 */
package com.jalsavel.business.smoke;

/**
 * The int fields keep Java's default of 0 when never set, so 0 cannot be told apart from a missing
 * value. state and stateName are read through getSState and getSStateName.
 */
public class SmokeInfo {
    private String code;
    private int online;
    private int state;
    private String stateName;
    private int battery;
    private int selfState;
    private String selfStateName;
    private String rom;
    /**
     * The three times are kept as the text received and are not parsed, so any ordering or
     * formatting is left to the code that reads them.
     */
    private String createTime;
    private String activeTime;
    private String stateUpdateTime;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public int getOnline() {
        return online;
    }

    public void setOnline(int online) {
        this.online = online;
    }

    public int getSState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getSStateName() {
        return stateName;
    }

    public void setStateName(String stateName) {
        this.stateName = stateName;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getSelfState() {
        return selfState;
    }

    public void setSelfState(int selfState) {
        this.selfState = selfState;
    }

    public String getSelfStateName() {
        return selfStateName;
    }

    public void setSelfStateName(String selfStateName) {
        this.selfStateName = selfStateName;
    }

    public String getRom() {
        return rom;
    }

    public void setRom(String rom) {
        this.rom = rom;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getActiveTime() {
        return activeTime;
    }

    public void setActiveTime(String activeTime) {
        this.activeTime = activeTime;
    }

    public String getStateUpdateTime() {
        return stateUpdateTime;
    }

    public void setStateUpdateTime(String stateUpdateTime) {
        this.stateUpdateTime = stateUpdateTime;
    }
}
