/*
 * Holds the app's custom permission name strings as constants nested in the permission class.
 */
package com.jalsavel.business;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.jalsavel.permission.C2D_MESSAGE";
    public static final String MIPUSH_RECEIVE = "com.jalsavel.permission.MIPUSH_RECEIVE";
  }
}
