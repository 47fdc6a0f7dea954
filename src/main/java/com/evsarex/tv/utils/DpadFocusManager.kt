/*
 * Turns D-pad presses into focus moves among a category list, a channel list and an optional
 * search result list. handleKeyEvent finds which list holds focus by walking up the parent chain
 * from the window's focused view, then either moves to a neighbouring item or calls the category
 * callbacks and jumps to the first channel. Each move scrolls the target position near the top
 * with an offset, then requests focus after a delay, because the item's view may not exist until
 * the scroll is laid out. Search views can be supplied after construction through setSearchViews,
 * and search handling stays off until they are set.
 */
package com.evsarex.tv.utils

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class DpadFocusManager(
    private val categoryList: RecyclerView,
    private val channelList: RecyclerView,
    private val uiOverlay: View,
    private val onHideUI: () -> Unit,
    private val onShowUI: () -> Unit,
    private val onNextCategory: () -> Unit,
    private val onPreviousCategory: () -> Unit,
    private val getCurrentCategoryIndex: () -> Int,
    private var searchResultList: RecyclerView? = null,
    private var searchBox: View? = null
) {
    /**
     * Call this after initialization if search views are available.
     */
    fun setSearchViews(rv: RecyclerView, box: View) {
        this.searchResultList = rv
        this.searchBox = box
    }

    /**
     * Handles a key event for DPAD navigation.
     * Returns true if the event was consumed.
     */
    fun handleKeyEvent(keyCode: Int, event: KeyEvent): Boolean {
        // Key-up events are never consumed; held-key repeats arrive as ACTION_DOWN and are handled
        // each time.
        if (event.action != KeyEvent.ACTION_DOWN) return false

        // Find the currently focused view from the root of the overlay's view tree
        val root = uiOverlay.rootView
        val focusedView = root.findFocus()
        
        val inCategoryList = categoryList.hasFocus() || isViewInParent(focusedView, categoryList)
        val inChannelList = channelList.hasFocus() || isViewInParent(focusedView, channelList)
        val inSearchList = searchResultList?.let { it.hasFocus() || isViewInParent(focusedView, it) } ?: false
        
        val uiVisible = uiOverlay.visibility == View.VISIBLE
        // Also true when the overlay is visible and focus is outside both lists, so the channel
        // list acts as the default target.
        val inChannelListOrMain = inChannelList || (uiVisible && !inCategoryList)

        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (inSearchList) {
                    val pos = getFocusedItemPosition(searchResultList!!)
                    // A position of -1 (the list itself focused, with no item focused) also sends
                    // focus to the search box.
                    if (pos <= 0) {
                        // At the top of the search list, move focus to the search box
                        searchBox?.requestFocus()
                        true
                    } else {
                        focusSearchItem(pos - 1)
                        true
                    }
                } else if (inChannelListOrMain) {
                    val pos = getFocusedItemPosition(channelList)
                    // From the first channel, or with no channel focused, Up moves to the category
                    // list.
                    if (pos <= 0) {
                        focusCategoryList()
                        true
                    } else {
                        focusChannelItem(pos - 1)
                        true
                    }
                } else false
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (inSearchList) {
                    val pos = getFocusedItemPosition(searchResultList!!)
                    val count = searchResultList?.adapter?.itemCount ?: 0
                    // If no search item is focused and the list has items, neither branch returns,
                    // and handling continues to the category and channel cases below.
                    if (pos != -1 && pos < count - 1) {
                        focusSearchItem(pos + 1)
                        return true
                    } else if (pos >= count - 1) {
                        // At the bottom, do nothing but consume
                        return true
                    }
                }
                // Down from the category list always lands on the first channel.
                if (inCategoryList) {
                    focusChannelItem(0)
                    true
                } else if (inChannelListOrMain) {
                    val pos = getFocusedItemPosition(channelList)
                    val count = channelList.adapter?.itemCount ?: 0
                    // E.g. with 10 items, pos 9 stays put and the key is consumed, while pos -1
                    // goes to item 0.
                    if (pos < count - 1) {
                        focusChannelItem(if (pos == -1) 0 else pos + 1)
                        true
                    } else {
                        // Stay at bottom
                        true
                    }
                } else false
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (inChannelListOrMain) {
                    // The callback switches the category, then focus is sent to the first channel.
                    onPreviousCategory()
                    focusChannelItem(0)
                    true
                } else false
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (inChannelListOrMain) {
                    onNextCategory()
                    focusChannelItem(0)
                    true
                } else false
            }

            else -> false
        }
    }

    private fun focusSearchItem(index: Int) {
        val list = searchResultList ?: return
        val adapter = list.adapter ?: return
        if (adapter.itemCount == 0) return
        // Clamps out-of-range targets, e.g. index 12 with 5 items becomes 4.
        val safeIndex = index.coerceIn(0, adapter.itemCount - 1)

        val lm = list.layoutManager as? LinearLayoutManager
        // The scroll is posted, and the focus request waits another 50 ms so the scrolled item
        // view can be found; if it still isn't, the list itself takes focus.
        list.post {
            lm?.scrollToPositionWithOffset(safeIndex, listOffset(list))
            list.postDelayed({
                val view = lm?.findViewByPosition(safeIndex)
                if (view != null) {
                    view.requestFocus()
                } else {
                    list.requestFocus()
                }
            }, 50)
        }
    }

    /**
     * Checks if [view] is [parent] or one of its descendants.
     */
    private fun isViewInParent(view: View?, parent: View): Boolean {
        var current = view
        while (current != null) {
            if (current === parent) return true
            // The walk ends with false when the parent is not a View, as at the top of the
            // hierarchy.
            current = current.parent as? View
        }
        return false
    }

    private fun getFocusedItemPosition(rv: RecyclerView): Int {
        // -1 means nothing inside rv is focused, or rv itself holds focus.
        val focusedView = rv.findFocus() ?: return -1
        if (focusedView === rv) return -1
        
        // Find the child of rv that contains the focus
        var current: View? = focusedView
        // Climbs to the direct child of rv, since getChildAdapterPosition only accepts rv's own
        // children.
        while (current != null && current.parent !== rv) {
            current = current.parent as? View
        }
        // Both a missing child and NO_POSITION map to -1.
        return current?.let { rv.getChildAdapterPosition(it) }.let { if (it == RecyclerView.NO_POSITION) -1 else (it ?: -1) }
    }

    fun focusCategoryList() {
        val index = getCurrentCategoryIndex()
        // With no selected category, focus goes to position 0.
        val pos = if (index != RecyclerView.NO_POSITION) index else 0

        val lm = categoryList.layoutManager as? LinearLayoutManager
        categoryList.post {
            // This offset is a fixed 50 px, not density-scaled like listOffset.
            lm?.scrollToPositionWithOffset(pos, 50)
            // Small delay to ensure layout and focus events are processed
            categoryList.postDelayed({
                val v = lm?.findViewByPosition(pos)
                if (v != null) {
                    v.requestFocus()
                } else {
                    categoryList.requestFocus()
                }
            }, 50)
        }
    }

    fun focusChannelItem(index: Int) {
        val adapter = channelList.adapter ?: return
        if (adapter.itemCount == 0) return
        
        val safeIndex = index.coerceIn(0, adapter.itemCount - 1)
        
        val lm = channelList.layoutManager as? LinearLayoutManager

        // Unlike focusSearchItem, the scroll happens at once; focus is tried after 50 ms, then
        // once more 100 ms later before falling back to the list.
        lm?.scrollToPositionWithOffset(safeIndex, listOffset(channelList))

        channelList.postDelayed({
            val view = lm?.findViewByPosition(safeIndex)
            if (view != null) {
                view.requestFocus()
            } else {
                channelList.postDelayed({
                    val retryView = lm?.findViewByPosition(safeIndex)
                    if (retryView != null) retryView.requestFocus() else channelList.requestFocus()
                }, 100)
            }
        }, 50)
    }

    fun focusChannelList() {
        focusChannelItem(0)
    }

    /**
     * Scroll offset (px) of 48dp, capped at a fifth of the list height.
     */
    private fun listOffset(rv: RecyclerView): Int {
        val margin = (48 * rv.resources.displayMetrics.density).toInt()
        // E.g. density 2.0 gives 96 px, but a 300 px list caps it at 60; before layout the height
        // is 0, so the offset is 0.
        return margin.coerceAtMost((rv.height / 5).coerceAtLeast(0))
    }
}
