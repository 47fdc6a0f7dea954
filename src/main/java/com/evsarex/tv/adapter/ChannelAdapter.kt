/*
 * Lists channels as focusable rows with a name and a logo loaded through Glide, styled by focus
 * and by whether the row's URL equals the playing URL. Focus reports the row's position, while
 * click and long click pass the bound channel to the callbacks. updateList swaps the list through
 * DiffUtil, matching rows by id and group, and updatePlayingUrl restyles only the old and new
 * playing rows.
 */
package com.evsarex.tv.adapter

import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.evsarex.tv.R
import com.evsarex.tv.model.Channel

class ChannelAdapter(
    initialList: List<Channel>,
    private var playingChannelUrl: String?,
    private val onFocus: (Int) -> Unit,
    private val onClick: (Channel) -> Unit,
    private val onLongClick: (Channel) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ViewHolder>() {

    /**
     * Copied so the rows change only through updateList.
     */
    private var items = initialList.toList()

    inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val root: LinearLayout = v as LinearLayout
        val txt: TextView = v.findViewById(R.id.channelName)
        val img: ImageView = v.findViewById(R.id.channelLogo)
        
        // Set once per holder, so it reads the position and channel when focus changes rather than
        // capturing them at bind; without a position there is no channel and no focus callback.
        init {
            root.setOnFocusChangeListener { _, hasFocus ->
                val pos = bindingAdapterPosition
                val ch = if (pos != RecyclerView.NO_POSITION) items[pos] else null
                updateStyle(root, txt, ch?.url == playingChannelUrl, hasFocus)
                if (hasFocus && pos != RecyclerView.NO_POSITION) {
                    onFocus(pos)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
    )

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val ch = items[position]
        holder.txt.text = ch.name
        
        // Passing the current focus keeps the focused look on a row rebound while it holds focus.
        updateStyle(holder.root, holder.txt, ch.url == playingChannelUrl, holder.root.hasFocus())

        // The same system icon stands in while the logo loads and when loading fails.
        Glide.with(holder.itemView.context)
            .load(ch.logoUrl)
            .placeholder(android.R.drawable.ic_menu_report_image)
            .error(android.R.drawable.ic_menu_report_image)
            .into(holder.img)

        // Rebound on each bind so the callbacks get this row's current channel.
        holder.root.setOnClickListener { onClick(ch) }
        holder.root.setOnLongClickListener { onLongClick(ch); true }
    }

    fun updateList(newList: List<Channel>, playingUrl: String?) {
        val oldList = items
        val newItems = newList.toList()
        val diffCallback = ChannelDiffCallback(oldList, newItems)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        
        items = newItems
        playingChannelUrl = playingUrl
        
        diffResult.dispatchUpdatesTo(this)
    }

    fun updatePlayingUrl(newUrl: String?) {
        val oldUrl = playingChannelUrl
        playingChannelUrl = newUrl
        
        // Only the first row with each URL is found; -1 means none, and that side is skipped.
        val oldPos = items.indexOfFirst { it.url == oldUrl }
        val newPos = items.indexOfFirst { it.url == newUrl }

        if (oldPos != -1) notifyItemChanged(oldPos)
        if (newPos != -1) notifyItemChanged(newPos)
    }

    /**
     * Focus wins over playing, so a focused playing row looks like any focused row until focus
     * leaves.
     */
    private fun updateStyle(root: LinearLayout, txt: TextView, isPlaying: Boolean, hasFocus: Boolean) {
        if (hasFocus) {
            root.setBackgroundResource(R.drawable.list_item_focused)
            txt.setTextColor(Color.WHITE)
            txt.setTypeface(null, Typeface.BOLD)
        } else if (isPlaying) {
            root.setBackgroundResource(R.drawable.list_item_playing)
            txt.setTextColor(Color.WHITE)
            txt.setTypeface(null, Typeface.BOLD)
        } else {
            root.setBackgroundResource(0)
            txt.setTextColor(Color.WHITE)
            txt.setTypeface(null, Typeface.NORMAL)
        }
    }

    override fun getItemCount() = items.size

    class ChannelDiffCallback(
        private val oldList: List<Channel>,
        private val newList: List<Channel>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = oldList.size
        override fun getNewListSize() = newList.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Identity is id plus group, so one id listed under two groups counts as two separate
            // rows.
            return oldList[oldItemPosition].id == newList[newItemPosition].id &&
                   oldList[oldItemPosition].group == newList[newItemPosition].group
        }
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            // Uses Channel's equals; when it reports a change, the matched row is rebound with the
            // new data.
            return oldList[oldItemPosition] == newList[newItemPosition]
        }
    }
}
