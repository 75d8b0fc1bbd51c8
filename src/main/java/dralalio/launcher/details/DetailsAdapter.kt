/*
 * Builds the option list of the details sheet once, from the item held by the pending transition,
 * and shows each option as a plain one-line list row whose click runs that option's action. Rename
 * is always offered, edit icon only for an ItemInfo, and uninstall only for a removable
 * CachedDevice. Because the list is lazy, it is fixed at first use and does not follow later
 * changes to the transition's item.
 */
package dralalio.launcher.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherComponent
import unnamed.CachedDevice
import unnamed.ItemInfo

/**
 * The option rows of the details sheet. Rename and edit icon are handed to the open
 * [DetailsActivity] through the transition state (23 and 24); uninstall runs at once.
 */
class DetailsAdapter(
    private val host: LauncherComponent,
    private val transition: DetailsLauncher.PendingTransition
) : RecyclerView.Adapter<DetailsAdapter.OptionHolder>() {

    private class Option(val title: Int, val action: () -> Unit)

    class OptionHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * text1 is the TextView inside android.R.layout.simple_list_item_1, which
         * onCreateViewHolder inflates.
         */
        val title: TextView = view.findViewById(android.R.id.text1)
    }

    /**
     * Computed on the first getItemCount or bind, so the count and the positions agree afterwards.
     * For example, a removable CachedDevice that is not also an ItemInfo gives two rows: rename,
     * then uninstall.
     */
    private val options: List<Option> by lazy {
        val item = transition.item
        val list = mutableListOf(Option(R.string.details_rename) { transition.transitionState.setValue(23) })
        if (item is ItemInfo) {
            list.add(Option(R.string.app_options_edit_icon) { transition.transitionState.setValue(24) })
        }
        if (item is CachedDevice && item.isRemovable) {
            list.add(Option(R.string.details_uninstall) {
                item.uninstall()
                // Uninstall acts on the item here and now instead of going through the transition
                // state like the other two options.
                host.detailsLauncher.setBusy(false)
            })
        }
        list
    }

    override fun getItemCount() = options.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_1, parent, false)
        return OptionHolder(view)
    }

    override fun onBindViewHolder(holder: OptionHolder, position: Int) {
        val option = options[position]
        holder.title.setText(option.title)
        // The listener is set again on every bind, so a recycled row runs the option at its
        // current position.
        holder.itemView.setOnClickListener { option.action() }
    }
}
