package unnamed;

import android.view.View;

import dralalio.launcher.core.LauncherComponent;

/**
 * The model of one tile in the tile list (not a RecyclerView holder): its kind, list position,
 * span, item id, flag bits and nesting level. Holders bound to it call back through
 * {@link #onTileAttached} and {@link #bind}. As the row of an app it is the group row that the
 * app's notification rows sit under.
 */
public class ItemViewHolder extends AdapterItem implements NotificationGroupRow {

	/**
	 * Also passed to the base class as the view type.
	 */
	private final int type;
	private final int position;
	private final int spanCount;
	private ItemInfo item;
	/**
	 * Flags and level start at 0 until set.
	 */
	private int flags;
	private int level;
	private DragHandler dragHandler;

	/** Moves tiles of the list this tile is shown in. */
	public interface DragHandler {
		void onMove(int position);
	}

	public ItemViewHolder(LauncherComponent launcher, int type, int position, int spanCount, long itemId) {
		// This constructor leaves the item null.
		super(launcher, type, itemId);
		this.type = type;
		this.position = position;
		this.spanCount = spanCount;
	}

	public ItemViewHolder(LauncherComponent launcher, int type, int position, int spanCount, ItemInfo item) {
		// The item's database id becomes the row id.
		this(launcher, type, position, spanCount, item.getDbItem().getId());
		this.item = item;
	}

	public int getType() {
		return type;
	}

	public int getPosition() {
		return position;
	}

	public int getSpanCount() {
		return spanCount;
	}

	/** The launcher item this tile shows, or null for tiles made from an id alone. */
	public ItemInfo getItem() {
		return item;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public DragHandler getDragHandler() {
		return dragHandler;
	}

	public void setDragHandler(DragHandler dragHandler) {
		this.dragHandler = dragHandler;
	}

	/** Called when a holder starts showing this tile. */
	public void onTileAttached(TileAdapter.BaseTileViewHolder holder) {
	}

	/** Binds the holder's views to this tile. */
	@Override
	public void bind(TileAdapter.BaseTileViewHolder holder) {
		// Binding forwards to onTileAttached, so subclasses hook in there.
		onTileAttached(holder);
	}

	/** By default a long press starts moving this tile. */
	public void bindLongClickListener(TileAdapter.BaseTileViewHolder holder, View view) {
		view.setOnLongClickListener(v -> {
			// Without a drag handler the long press is not consumed and passes on.
			if (dragHandler == null) return false;
			// Uses the position fixed when this tile was made.
			dragHandler.onMove(position);
			return true;
		});
	}

	/** A move of this tile from {@code from} towards {@code to}. */
	public void onItemMove(int from, int to) {
		// The handler is given only the start position.
		if (dragHandler != null) dragHandler.onMove(from);
	}
}
