/*
 * Shows inbox items as RecyclerView rows and opens a detail screen when a row is tapped. The
 * adapter diffs each submitted list, matching rows by request id and comparing contents by
 * equality, so only changed rows rebind. Each view holder looks up its title, message and
 * attachment views once; on bind it renders title and text as HTML and shows the attachment image
 * only for items with HTML content.
 */
package com.welvelin.pushwize.client.android

import android.content.Context
import android.content.Intent
import android.text.Html
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.welvelin.pushwize.client.android.inbox.R

internal class PushwizeInboxMessageListAdapter : ListAdapter<PushwizeInboxItem, PushwizeInboxMessageListAdapter.InboxItemViewHolder> (InboxItemDiffCallback()) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InboxItemViewHolder {
        // The parent is passed so the row's layout params resolve, but attachToRoot is false
        // because RecyclerView attaches the row itself.
        val rootView = LayoutInflater.from(parent.context)
            .inflate(R.layout.pushwize_inbox_item_list_item, parent, false)
        return InboxItemViewHolder(rootView)
    }

    override fun onBindViewHolder(holder: InboxItemViewHolder, position: Int) {
        val inboxItem = getItem(position)
        holder.bind(inboxItem)
    }

    private class InboxItemDiffCallback: DiffUtil.ItemCallback<PushwizeInboxItem>() {
        override fun areItemsTheSame(oldItem: PushwizeInboxItem, newItem: PushwizeInboxItem): Boolean {
            // Same requestId means same row, so an item whose other fields change is animated as
            // an update instead of a removal plus an insertion.
            return oldItem.requestId == newItem.requestId
        }

        override fun areContentsTheSame(oldItem: PushwizeInboxItem, newItem: PushwizeInboxItem): Boolean {
            // Uses PushwizeInboxItem's equals; a false result makes the row rebind.
            return oldItem == newItem
        }
    }

    inner class InboxItemViewHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val title: AppCompatTextView = itemView.findViewById(R.id.title)
        private val message: AppCompatTextView = itemView.findViewById(R.id.message)
        private val attachment: AppCompatImageView = itemView.findViewById(R.id.attachment)

        fun bind(item: PushwizeInboxItem) {
            title.text = getSpannedText(item.title)
            message.text = getSpannedText(item.text)
            // INVISIBLE keeps the image's space, so rows keep the same layout whether or not the
            // image shows.
            attachment.visibility = if (item.hasHtmlContent()) View.VISIBLE else View.INVISIBLE

            // The listener is replaced on every bind, so a recycled row opens the item it
            // currently shows.
            itemView.setOnClickListener { v: View -> openDetail(v.context, item) }
        }

        private fun openDetail(context: Context, inboxItem: PushwizeInboxItem) {
            val intent = Intent(context, PushwizeInboxMessageActivity::class.java)
            // Needed when the click's context is not an Activity, where startActivity without a
            // new task fails.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The detail activity has to read the item back under this exact key.
            intent.putExtra("com.welvelin.pushwize.client.android.pushwizeInboxItem", inboxItem)
            context.startActivity(intent)
        }

        private fun getSpannedText(text: String?): Spanned? {
            // Null or empty text yields null, so the TextView shows nothing.
            return if (text.isNullOrEmpty()) null else Html.fromHtml(text)
        }
    }
}
