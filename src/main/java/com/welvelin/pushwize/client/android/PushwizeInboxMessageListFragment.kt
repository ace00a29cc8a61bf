/*
 * Hosts the inbox list UI. onCreate fetches the shared inbox manager. onViewCreated wires a
 * RecyclerView to the adapter, fills it from the manager's already downloaded items, then asks the
 * manager to download again. While attached, it listens for a local inbox-updated broadcast and
 * resubmits the list when new items arrived or the list is empty. Every operation checks the
 * manager for null and logs instead of failing. An empty-view text is shown or hidden to match
 * whether the list is empty.
 */
package com.welvelin.pushwize.client.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welvelin.pushwize.client.android.inbox.R

public class PushwizeInboxMessageListFragment : Fragment() {
    /**
     * Assigned in onViewCreated; methods that use it assume the view has been created.
     */
    private lateinit var listAdapter: PushwizeInboxMessageListAdapter
    /**
     * Stays null if onCreate had no context; every method that needs it checks first.
     */
    private var inboxManager: PushwizeInboxManager? = null
    /**
     * Read on each list rebuild; true means the manager's list is shown reversed.
     */
    private var orderDescendingByDate = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (val context = context) {
            // Leaves inboxManager null, so later calls only log.
            null -> PushwizeLog.error("Failed to get PushwizeInboxManagerEngine instance because context is not available.")
            else -> inboxManager = PushwizeInboxManagerEngine.getInstance(context)
        }
    }

    override fun onInflate(context: Context, attrs: AttributeSet, savedInstanceState: Bundle?) {
        super.onInflate(context, attrs, savedInstanceState)
        val typedArray =
            context.obtainStyledAttributes(attrs, R.styleable.PushwizeInboxMessageListFragment)
        // Falls back to true when the layout does not set the attribute.
        orderDescendingByDate = typedArray.getBoolean(
            R.styleable.PushwizeInboxMessageListFragment_orderDescendingByDate,
            true
        )
        // Must come after the read, since it hands the TypedArray back for reuse.
        typedArray.recycle()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.pushwize_inbox_message_list_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        listAdapter = PushwizeInboxMessageListAdapter()

        val recyclerView = view.findViewById<RecyclerView>(R.id.list)
        // Without a view with id list, the adapter still exists but nothing is displayed.
        if (recyclerView != null) {
            recyclerView.layoutManager = LinearLayoutManager(view.context)
            recyclerView.adapter = listAdapter
        }

        // Cached items show at once; the download started next does not refill the list itself,
        // which happens later in updateAdapter or updateInboxItems.
        updateAdapter()
        updateMessages()
    }

    private fun updateAdapter() {
        // Copied so reversing does not reorder the manager's own list; for example, [A, B, C] is
        // submitted as [C, B, A].
        val messages = getMessages().toMutableList()
        if (orderDescendingByDate) {
            messages.reverse()
        }

        listAdapter.submitList(messages)
        showEmptyViewIfRequired(messages.isEmpty())
    }

    private fun getMessages(): List<PushwizeInboxItem> {
        val inboxManager = inboxManager
        when {
            inboxManager != null -> return inboxManager.downloadedInboxes
            else -> PushwizeLog.error("Failed to get messages because PushwizeInboxManagerEngine is not available.")
        }
        // An empty result makes updateAdapter show the empty view.
        return mutableListOf()
    }

    /**
     * Only starts a download; the adapter is not refreshed here.
     */
    fun updateMessages() {
        val inboxManager = inboxManager
        if (inboxManager != null) {
            inboxManager.downloadInbox()
        } else {
            PushwizeLog.error("Failed to download inbox because PushwizeInboxManagerEngine is not available.")
        }
    }

    fun deleteMessage(inboxItem: PushwizeInboxItem) {
        val inboxManager = inboxManager
        if (inboxManager != null) {
            inboxManager.removeInboxItem(inboxItem)
            // Rebuilds from the manager's list after removal, so order and the empty view stay
            // consistent.
            updateAdapter()
        } else {
            PushwizeLog.error("Failed to delete inbox message because PushwizeInboxManagerEngine is not available.")
        }
    }

    /**
     * With askUser true, nothing is cleared unless the user taps OK; Cancel has no listener and
     * just dismisses the dialog.
     */
    fun clearMessages(askUser: Boolean) {
        if (askUser) {
            val context = context
            if (context != null) {
                val alertDialog: AlertDialog = AlertDialog.Builder(context)
                    .setTitle(R.string.pushwize_inbox_message_clear_messages_title)
                    .setMessage(R.string.pushwize_inbox_message_clear_messages_message)
                    .setPositiveButton(R.string.pushwize_inbox_message_clear_messages_button_ok) { dialog: DialogInterface?, which: Int -> clearMessagesInternally() }
                    .setNegativeButton(
                        R.string.pushwize_inbox_message_clear_messages_button_cancel,
                        null
                    )
                    .create()
                alertDialog.show()
            } else {
                if (PushwizeLog.LOG_ENABLED) {
                    Log.e(
                        "Pushwize",
                        "Failed to show clear inbox message because context is not available."
                    )
                }
            }
        } else {
            clearMessagesInternally()
        }
    }

    private fun clearMessagesInternally() {
        val inboxManager = inboxManager
        if (inboxManager != null) {
            inboxManager.clearInbox()
            // Submits an empty list directly instead of re-reading the manager after clearing.
            listAdapter.submitList(mutableListOf())
            showEmptyViewIfRequired(true)
        } else {
            PushwizeLog.error("Failed to clear messages internally because PushwizeInboxManagerEngine is not available.")
        }
    }

    private val inboxUpdateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra counts as zero new items.
            val numberOfNewItems = intent.getIntExtra("com.welvelin.pushwize.client.android.inbox.newItemsNumber", 0);
            updateInboxItems(numberOfNewItems)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered here and unregistered in onDetach, so updates arrive for the whole attached
        // lifetime, not just while the view exists.
        LocalBroadcastManager.getInstance(context).registerReceiver(
            inboxUpdateReceiver,
            IntentFilter("com.welvelin.pushwize.client.android.ACTION_INBOX_ITEMS_UPDATED")
        )
    }

    override fun onDetach() {
        // Context is still available here because super.onDetach has not run yet.
        val context = context
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(inboxUpdateReceiver)
        }
        super.onDetach()
    }

    private fun updateInboxItems(numberOfNewItems: Int) {
        // Refreshes when the list is empty or the broadcast reports new items. With 3 rows shown
        // and 0 new items, it skips to the log and empty-view step below.
        if (listAdapter.itemCount <= 0 || numberOfNewItems != 0) {
            val manager = inboxManager
            if (manager != null) {
                val updatedItems = manager.downloadedInboxes.toMutableList()
                if (orderDescendingByDate) {
                    updatedItems.reverse()
                }
                listAdapter.submitList(updatedItems)
                showEmptyViewIfRequired(updatedItems.isEmpty())
                return
            }
        }
        if (PushwizeLog.LOG_ENABLED) {
            Log.e(
                "Pushwize",
                "Failed to update inbox items because PushwizeInboxManagerEngine is not available."
            )
        }
        // Reached when no refresh happened. The empty view then shows only if the manager is null
        // and is hidden otherwise.
        showEmptyViewIfRequired(inboxManager == null)
    }

    private fun showEmptyViewIfRequired(show: Boolean) {
        val view = view
        // view is null after the view is destroyed, which makes this a no-op.
        val emptyView = view?.findViewById<AppCompatTextView>(R.id.empty_view)
        emptyView?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Does not rebuild the list; the new order applies on the next updateAdapter or broadcast.
     */
    fun setOrderDescendingByDate(orderDescendingByDate: Boolean) {
        this.orderDescendingByDate = orderDescendingByDate
    }
}
