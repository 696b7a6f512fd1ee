/*
 * Shows stored app metadata as a list of cards, turning each AppMetadata into an avatar letter, a
 * title and a "version · id" line, and passing taps to the callback given at construction. On each
 * new list, the ListAdapter matches rows by appId and compares their content by full equality, so
 * only rows that changed are bound again.
 */
package sh.munk.mobilehost.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import sh.munk.mobilehost.R
import sh.munk.mobilehost.bundle.AppMetadata

class AppListAdapter(
    private val onClick: (AppMetadata) -> Unit
) : ListAdapter<AppMetadata, AppListAdapter.Holder>(DIFF) {

    class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: TextView = itemView.findViewById(R.id.textAppAvatar)
        private val title: TextView = itemView.findViewById(R.id.textAppName)
        private val subtitle: TextView = itemView.findViewById(R.id.textAppMeta)

        fun bind(item: AppMetadata, onClick: (AppMetadata) -> Unit) {
            // The avatar is the first character of the trimmed name, uppercased, so "  weather"
            // gives "W"; an empty or all-whitespace name gives "?".
            val letter = item.name.trim()
                .firstOrNull()
                ?.uppercaseChar()
                ?.toString()
                ?: "?"

            avatar.text = letter
            title.text = item.name
            subtitle.text = "${item.currentVersion} · ${item.appId}"

            // The listener is set again on every bind, so a recycled holder reports the item it
            // now shows rather than an earlier one.
            itemView.setOnClickListener { onClick(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app_card, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.bind(getItem(position), onClick)
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<AppMetadata>() {
            override fun areItemsTheSame(oldItem: AppMetadata, newItem: AppMetadata): Boolean =
                oldItem.appId == newItem.appId

            override fun areContentsTheSame(oldItem: AppMetadata, newItem: AppMetadata): Boolean =
                oldItem == newItem
        }
    }
}
