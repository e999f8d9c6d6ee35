/*
 * Three states, declared in time order: before, within and after a task's valid period.
 */
package com.jalsavel.business.task.jalsavel;

/**
 * State of a task against the current time: not started, current, or expired.
 */
public enum TaskJalsavelStatus {
    WEI_KAI_SHI, ZHNEG_CHNAG, YI_GUO_QI
}
