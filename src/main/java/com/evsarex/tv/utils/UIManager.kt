/*
 * Shows and hides an overlay holding category and channel lists, and moves focus to a given list
 * row. Every show restarts a main-thread hide timer and every hide cancels it, so at most one
 * delayed hide is pending. The focus methods scroll first and request focus on a later frame,
 * because a row only has a view once it is laid out.
 */
package com.evsarex.tv.utils

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class UIManager(
    private val uiOverlay: View,
    private val categoryList: RecyclerView,
    private val channelList: RecyclerView
) {
    // Hides the UI after 3 minutes (180,000 milliseconds)
    private val hideHandler = Handler(Looper.getMainLooper())
    private val HIDE_DELAY = 180000L

    fun release() {
        hideHandler.removeCallbacksAndMessages(null)
    }

    fun showUI(onFocused: () -> Unit) {
        // onFocused runs only when the overlay was GONE, so showing an already visible overlay
        // just restarts the timer.
        if (uiOverlay.visibility == View.GONE) {
            uiOverlay.visibility = View.VISIBLE
            onFocused()
        }
        resetHideTimer()
    }

    fun toggleUI(onFocused: () -> Unit) {
        if (uiOverlay.visibility == View.VISIBLE) {
            hideUI()
        } else {
            showUI(onFocused)
        }
    }

    fun hideUI() {
        uiOverlay.visibility = View.GONE
        hideHandler.removeCallbacksAndMessages(null)
    }

    private fun resetHideTimer() {
        hideHandler.removeCallbacksAndMessages(null)
        hideHandler.postDelayed({ hideUI() }, HIDE_DELAY)
    }

    fun focusCategory(index: Int) {
        if (index == -1) return
        val lm = categoryList.layoutManager as LinearLayoutManager
        // The offset is in pixels from the list's top edge.
        lm.scrollToPositionWithOffset(index, 50)
        
        // Posting waits for the layout after the scroll. If the row still has no view, a smooth
        // scroll is started and focus is retried once after 100 ms; if that also fails, focus is
        // not requested.
        categoryList.post {
            val v = lm.findViewByPosition(index)
            if (v != null) {
                v.requestFocus()
            } else {
                categoryList.smoothScrollToPosition(index)
                categoryList.postDelayed({ 
                    lm.findViewByPosition(index)?.requestFocus() 
                }, 100)
            }
        }
    }

    fun focusChannel(index: Int) {
        if (index == -1) return
        val lm = channelList.layoutManager as LinearLayoutManager
        
        val marginDp = 48f
        val margin = (marginDp * channelList.resources.displayMetrics.density).toInt()
        // For example, at density 2 the margin is 96 px, and a 400 px tall list caps it at 80, so
        // the row lands 80 px from the top.
        val maxOffset = (channelList.height / 5).coerceAtLeast(0)
        val finalOffset = margin.coerceAtMost(maxOffset)

        lm.scrollToPositionWithOffset(index, finalOffset)
        
        channelList.post {
            val v = lm.findViewByPosition(index)
            if (v != null) {
                v.requestFocus()
            } else {
                channelList.postDelayed({ 
                    lm.findViewByPosition(index)?.requestFocus()
                }, 100)
            }
        }
    }

}
