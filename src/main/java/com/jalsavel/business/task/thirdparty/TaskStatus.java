/*
 * States of a task's time window, as used by TaskListManager and MyTaskView.
 */
package com.jalsavel.business.task.thirdparty;

public enum  TaskStatus {
    WEI_KAI_SHI, YI_GUO_QI, YI_WAN_CHENG, ZHNEG_CHNAG;
}
