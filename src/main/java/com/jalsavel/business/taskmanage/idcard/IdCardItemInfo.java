/*
 * Holds one ID-card authorization record for the list screen: a key id, the holder's name and card
 * number, start and end times as strings, an activation flag, a status code with its display name,
 * and a remark. Each field has a plain getter and setter without validation.
 */
package com.jalsavel.business.taskmanage.idcard;

public class IdCardItemInfo {
    /**
     * IdCardListAdapter shows this id and passes it to the clear callback.
     */
    private int dnId;
    private String name;
    private String cardCode;
    private String startTime;
    private String endTime;
    /**
     * The adapter shows 0 as not activated and any other value as activated.
     */
    private int activate;
    private String status;
    private String statusName;
    private String remark;

    public int getDnId() {
        return dnId;
    }

    public void setDnId(int dnId) {
        this.dnId = dnId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCardCode() {
        return cardCode;
    }

    public void setCardCode(String cardCode) {
        this.cardCode = cardCode;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getActivate() {
        return activate;
    }

    public void setActivate(int activate) {
        this.activate = activate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
