/*
 * Declares the one method run when the user confirms.
 */
package com.jalsavel.business.view;

/**
 * Called when the user confirms in a DelView.
 */
public interface DelCallback {
    void doConfirm();
}
