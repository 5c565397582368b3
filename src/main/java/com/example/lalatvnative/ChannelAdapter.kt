package com.example.lalatvnative

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ChannelAdapter(
        private val channels: List<ChannelModel>,
        private val onClick: (Int) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

    private var selectedIndex = -1

    class ChannelViewHolder(val name: TextView) : RecyclerView.ViewHolder(name)

    fun setSelected(index: Int) {
        selectedIndex = index
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ChannelViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        holder.name.text = channels[position].name
        holder.name.isSelected = position == selectedIndex
        holder.name.setOnClickListener { onClick(holder.bindingAdapterPosition) }
    }

    override fun getItemCount() = channels.size
}
