package unnamed;

/**
 * The tile of an app's notification group. Its expandable notification rows sit under it and
 * mirror its level; {@link ItemViewHolder} implements it.
 */
public interface NotificationGroupRow {

	long getItemId();

	/**
	 * The rows under the group take this value, so changes reach them.
	 */
	int getLevel();

	void setLevel(int level);
}
