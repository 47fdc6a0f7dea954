/*
 * Shows category names as focusable rows, styling each by focus, by whether it is the browsed
 * category and by whether it holds the playing channel group. Focus and click events pass the
 * category and its current position to the caller's callbacks. updateList swaps the whole list
 * through DiffUtil, matching rows by name, while updateSelection changes only the two stored names
 * and restyles just the rows they touch.
 */
package com.evsarex.tv.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.evsarex.tv.R

/**
 * selectedCategory and playingChannelGroup feed updateItemStyle and change only through updateList
 * and updateSelection.
 */
class CategoryAdapter(
    initialList: List<String>, 
    private var selectedCategory: String,
    private var playingChannelGroup: String?,
    private val onFocus: (String, Int) -> Unit,
    private val onClick: (String) -> Unit
) : RecyclerView.Adapter<CategoryAdapter.ViewHolder>() {

    /**
     * A copy, so changes to the caller's list reach the rows only through updateList.
     */
    private var items = initialList.toList()

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val name: TextView = v.findViewById(R.id.categoryName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_category, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cat = items[position]
        holder.name.text = cat
        
        // Initial styling
        updateItemStyle(holder.name, holder.itemView.hasFocus(), cat)

        // Rebound on every bind so the lambdas capture the row's current category; the position is
        // read when the event comes, as DiffUtil can move a row without rebinding it.
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            updateItemStyle(holder.name, hasFocus, cat)
            if (hasFocus) {
                // Can be RecyclerView.NO_POSITION (-1) while the row is being removed or awaiting
                // layout; it is passed on as is.
                onFocus(cat, holder.bindingAdapterPosition)
            }
        }

        holder.itemView.setOnClickListener { 
            // A click reports focus first, so the caller has the row's position before it handles
            // the click.
            onFocus(cat, holder.bindingAdapterPosition)
            onClick(cat) 
        }
    }

    private fun updateItemStyle(textView: TextView, hasFocus: Boolean, category: String) {
        val isBrowsing = selectedCategory == category
        // Precedence is focus, then browsed category, then playing group; All counts as the
        // playing group whenever any group plays. Example: with News playing and Sports browsed,
        // unfocused News and All get blue text, while Sports gets the playing background.
        val isPlayingGroup = category == playingChannelGroup || (category == "All" && playingChannelGroup != null)
        
        if (hasFocus) {
            textView.setBackgroundResource(R.drawable.list_item_focused)
            textView.setTextColor(Color.WHITE)
            textView.setTypeface(null, Typeface.BOLD)
        } else if (isBrowsing) {
            textView.setBackgroundResource(R.drawable.list_item_playing)
            textView.setTextColor(Color.WHITE)
            textView.setTypeface(null, Typeface.BOLD)
        } else if (isPlayingGroup) {
            // Clearing matters because holders are recycled and may still carry another row's
            // highlight.
            textView.setBackgroundResource(0)
            textView.setTextColor(Color.parseColor("#147FB7"))
            textView.setTypeface(null, Typeface.BOLD)
        } else {
            textView.setBackgroundResource(0)
            textView.setTextColor(Color.WHITE)
            textView.setTypeface(null, Typeface.NORMAL)
        }
    }

    fun updateList(newList: List<String>, selected: String, playing: String?) {
        val oldList = items
        val newItems = newList.toList()
        val diffCallback = CategoryDiffCallback(oldList, newItems)
        // Rows are matched by name only, so a name present in both lists is treated as the same
        // unchanged row and may only move.
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        
        // Update internal state BEFORE dispatching updates
        items = newItems
        selectedCategory = selected
        playingChannelGroup = playing
        
        diffResult.dispatchUpdatesTo(this)
    }

    fun updateSelection(selected: String, playing: String?, force: Boolean = false) {
        val oldSelected = selectedCategory
        val oldPlaying = playingChannelGroup
        // The same selection and playing group without force rebinds no row.
        if (oldSelected == selected && oldPlaying == playing && !force) return
        
        selectedCategory = selected
        playingChannelGroup = playing
        
        // The previously and newly browsed rows are rebound, and when the playing group changes,
        // its old and new rows and All; a name missing from the list (-1) is skipped.
        val oldPos = items.indexOf(oldSelected)
        val newPos = items.indexOf(selected)

        if (oldPos != -1) notifyItemChanged(oldPos)
        if (newPos != -1) notifyItemChanged(newPos)
        if (oldPlaying != playing) {
            // A null group or one not in the list gives -1 and is dropped; a row hit twice is
            // simply rebound twice.
            listOf(oldPlaying, playing, "All").map(items::indexOf).filter { it != -1 }.forEach(::notifyItemChanged)
        }
    }

    override fun getItemCount() = items.size

    class CategoryDiffCallback(
        private val oldList: List<String>,
        private val newList: List<String>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size
        /**
         * Names serve as identity, so duplicate names in one list cannot be told apart.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }
}
