/*
 * Empty class in the task package; it declares no members.
 */
package com.jalsavel.business.task.thirdparty;

public class TaskHolder {
}
