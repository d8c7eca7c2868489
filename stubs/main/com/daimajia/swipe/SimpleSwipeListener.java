/*
 * Stand-in for com.daimajia:androidswipelayout's SimpleSwipeListener (not served by any
 * registry): a SwipeListener with empty callbacks, to override only what is needed.
 */
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {

    @Override
    public void onOpen(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
    }
}
