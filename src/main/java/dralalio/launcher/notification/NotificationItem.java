package dralalio.launcher.notification;

import android.view.View;

import dralalio.launcher.core.LauncherComponent;
import dralalio.launcher.util.IdGenerator;
import dralalio.launcher.util.LauncherUtils;

import java.util.List;
import java.util.Objects;

import unnamed.ActionsManager;
import unnamed.AdapterItem;
import unnamed.OrderedItem;
import unnamed.TileAdapter;

/**
 * An item that represents a notification entry in an adapter.
 *
 * @see NotificationEntry
 */
public class NotificationItem extends AdapterItem implements OrderedItem {

	protected NotificationEntry entry;
	private final int position;
	private boolean expanded = true;
	private boolean readOnly;
	private boolean isCopy = false;

	/**
	 * Creates a new {@link NotificationItem}.
	 *
	 * @param manager  The launcher this item belongs to.
	 * @param entry    The entry that this item represents.
	 * @param position The adapter position of this item, used by {@link
	 *                 #getIndex()}.
	 * @param readOnly If true, clicks on the item are ignored.
	 */
	public NotificationItem(LauncherComponent manager, NotificationEntry entry,
							int position, boolean readOnly) {
		// Each item gets a fresh sequence id, so copies made by copyWith never share an id with
		// their original.
		super(manager, 5, IdGenerator.INSTANCE.nextSequence());
		this.position = position;
		this.readOnly = readOnly;
		setEntry(entry);
	}

	/**
	 * Sets whether this notification is bound with all of its content shown.
	 *
	 * @param expanded Whether to show all notification content.
	 */
	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	/**
	 * Updates the entry with the given new children and creates a copy of this
	 * notification item ({@link #isCopy} is set to true).
	 *
	 * @param newChildren The new children of this entry.
	 * @return An updated copy of this notification item with the given children
	 * set.
	 */
	public NotificationItem copyWith(List<NotificationChild> newChildren) {
		// This mutates the shared entry, so the original item sees the new children as well as the
		// copy.
		entry.setChildren(newChildren);
		NotificationItem copy = new NotificationItem(
				getLauncher(), entry, position, readOnly);
		copy.isCopy = true;
		return copy;
	}

	@Override
	public int hashCode() {
		// Based only on the entry, so an item and its copy hash alike even though isSameItem can
		// tell them apart.
		return Objects.hash(entry);
	}

	/**
	 * Returns the entry this item is currently representing. Changes when
	 * {@link #setEntry(NotificationEntry)} is called.
	 *
	 * @return The currently represented entry.
	 */
	public NotificationEntry getEntry() {
		return entry;
	}

	@Override
	public boolean areContentsEqual(AdapterItem other) {
		if (this == other) return true;
		if (!(other instanceof NotificationItem)) return false;
		NotificationItem notif = (NotificationItem) other;

		// Identical references short-circuit; other item types are never equal in content.
		return entry.hasSameContent(notif.entry);
	}

	@Override
	public void onBindViewHolderInternal(TileAdapter.BaseTileViewHolder holder) {
		// The holder must be a NotificationTileViewHolder, otherwise the cast throws.
		entry.bindToHolder((TileAdapter.NotificationTileViewHolder) holder, expanded);
	}

	@Override
	public int getIndex() {
		return position;
	}

	public void setEntry(NotificationEntry entry) {
		this.entry = entry;
		// Ongoing notifications get swipe mode 3 and all others mode 0; the mode is recomputed
		// whenever the entry changes.
		if (entry.isOngoing()) {
			setSwipeMode(3);
		} else {
			setSwipeMode(0);
		}
	}

	@Override
	public void onClick(TileAdapter.BaseTileViewHolder holder, View view) {
		// Read-only items ignore clicks entirely, including sub actions.
		if (readOnly) return;

		if (entry.canHandleClick(view)) {
			ActionsManager.SubAction action = getLauncher().getMenuController().getSubAction();
			// No sub action pending means the click does nothing here.
			if (action != null) {
				getLauncher().getSubActionHandler().handleSubAction(getLauncher(), action.getAction(), this,
						entry);
			}
		}
	}

	@Override
	public void onChildMoved(int fromPosition, int toPosition) {
		if (entry.hasChildren(false)) {
			getLauncher().getMenuController().notifyItemChanged(fromPosition);
		}
	}

	/** Whether a swipe may remove it: not ongoing and clearable by the user. */
	public boolean isDismissable() {
		return !entry.isOngoing() && !entry.isSticky();
	}

	/** Swiped away in the popup: the notification is cancelled. */
	public void onSwiped() {
		getLauncher().getNotifications().cancelNotification(entry);
	}

	@Override
	public boolean isSameItem(AdapterItem other) {
		// Assumes the adapter only compares notification items with each other; any other type
		// throws ClassCastException.
		NotificationItem item = (NotificationItem) other;

		if (!entry.isSameAs(item.entry)) return false;

		// From API 29 the entry decides sameness; earlier, an original and its copy are kept as
		// distinct items.
		if (LauncherUtils.isApi29OrLater) {
			return entry.isUpdateOf(item.entry);
		} else {
			// Copies created by copyWith are not the same item as originals.
			return isCopy == item.isCopy;
		}
	}

	@Override
	public int getViewType() {
		return 1;
	}
}
