package dralalio.launcher.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import dralalio.launcher.util.LauncherUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Holds some helper functions and sets of commonly used notification
 * categories.
 *
 * @see Notification#CATEGORY_PROMO
 * @see Notification#CATEGORY_SYSTEM
 * @see Notification#CATEGORY_PROGRESS
 * @see Notification#CATEGORY_ERROR
 * @see Notification#CATEGORY_SERVICE
 * @see Notification#CATEGORY_EMAIL
 * @see Notification#CATEGORY_CALL
 * @see Notification#CATEGORY_SOCIAL
 * @see Notification#CATEGORY_REMINDER
 * @see Notification#CATEGORY_EVENT
 */
public class NotificationUtils {

	/**
	 * Notification categories treated as low priority.
	 */
	public static final Set<String> lowPriorityCategories = new HashSet<>(Arrays.asList(
			"promo",
			"sys",
			"progress",
			"err",
			"service"));
	/**
	 * Notification categories treated as high priority.
	 */
	public static final Set<String> highPriorityCategories = new HashSet<>(Arrays.asList(
			"email",
			"call",
			"social",
			"event"));

	// Class names of known notification styles
	public static final Set<String> knownStyles;

	static {
		// Runs after the set is built, so "reminder" is only counted as high priority on API 23
		// and later.
		if (LauncherUtils.isApi23OrLater) {
			highPriorityCategories.add("reminder");
		}

		knownStyles = new HashSet<>(Arrays.asList(
				"android.app.Notification$Style",
				"android.app.Notification$MessagingStyle",
				"android.app.Notification$BigTextStyle",
				"android.app.Notification$InboxStyle",
				"android.app.Notification$BigPictureStyle"
		));
	}

	/**
	 * Compares two notifications by key, then by the high-priority flag, then by
	 * tag, and finally by {@link #compareByRank}. A missing key or tag loses
	 * against a present one.
	 *
	 * @param a The first notification.
	 * @param b The second notification.
	 * @return True if a wins the comparison against b.
	 */
	public static boolean compareByKey(NotificationEntry a,
									   NotificationEntry b) {
		String keyA = a.getKey();
		String keyB = b.getKey();

		// Only if both have keys are they compared.
		if (keyA == null || keyB == null) return keyA != null;
		// Keys win in descending order: a larger key beats a smaller one, while tags below win in
		// ascending order.
		int keyCompare = keyA.compareTo(keyB);
		if (keyCompare != 0) return keyCompare > 0;

		// Keys are the same; high-priority notifications come first.
		boolean aIsHighPriority = a.isHighPriority();
		boolean bIsHighPriority = b.isHighPriority();
		// With equal keys a high-priority notification wins over any other; two of the
		// same kind fall through to the tags.
		if (aIsHighPriority && !bIsHighPriority) return true;
		if (!aIsHighPriority && bIsHighPriority) return false;

		String tagA = a.getTag();
		String tagB = b.getTag();
		// Only if both have tags are they compared.
		if (tagA == null || tagB == null) return tagA != null;
		int tagCompare = tagA.compareTo(tagB);
		if (tagCompare != 0) return tagCompare < 0;

		// Keys and tags are the same.
		return compareByRank(a, b);
	}

	/**
	 * Compares two notifications for system-based "priority" of what
	 * notification should be displayed above another.
	 *
	 * @param a The one notification
	 * @param b The other notification
	 * @return True if a should be placed higher than b.
	 */
	public static boolean comparePriority(NotificationEntry a,
										  NotificationEntry b) {
		boolean aIsLowPriority = a.isLowPriority();
		boolean bIsLowPriority = b.isLowPriority();
		// When exactly one entry is low priority, a wins only if b is that one, so low-priority
		// entries sort lower.
		if (aIsLowPriority != bIsLowPriority) return bIsLowPriority;

		boolean aIsHighPriority = a.isHighPriority();
		boolean bIsHighPriority = b.isHighPriority();
		// High-priority entries outrank others once the low-priority flag matches.
		if (aIsHighPriority != bIsHighPriority) return aIsHighPriority;

		return compareByRank(a, b);
	}

	/**
	 * Returns true if the given notifications can be assumed to be the same.
	 *
	 * @param a The first notification
	 * @param b The second notification
	 * @return Whether they should be treated as the same notification.
	 */
	public static boolean isSameNotification(NotificationEntry a,
											 NotificationEntry b) {
		if (a == b) return true;
		if (a == null || b == null) return false;
		return a.isSameAs(b);
	}

	/**
	 * Compares two notifications and returns true if the first one should be
	 * ranked higher.
	 *
	 * @param a The first notification
	 * @param b The second notification
	 * @return True when A should rank higher than B.
	 */
	public static boolean compareByRank(NotificationEntry a,
										NotificationEntry b) {
		// Ties fall through rank, then sort order, then post time; higher values win, so a newer
		// post wins. Fully equal entries return false both ways.
		if (a.getRank() != b.getRank()) return a.getRank() > b.getRank();

		if (a.getSortOrder() != b.getSortOrder()) {
			return a.getSortOrder() > b.getSortOrder();
		}

		return a.getPostTime() > b.getPostTime();
	}

	/**
	 * Helper function to dump notification properties into a string.
	 *
	 * @param notificationSettings The settings object
	 * @param notification         The notification to dump into the string
	 * @param dump                 The string to append to
	 * @param listener             The listener used to look up the ranking
	 */
	public static void dumpNotification(NotificationSettings notificationSettings,
										StatusBarNotification notification,
										StringBuilder dump,
										NotificationListener listener) {
		// A null notification or a missing Notification appends nothing; only null extras leave a
		// line.
		if (notification == null) return;

		Notification not = notification.getNotification();
		if (not == null) return;

		Bundle extras = not.extras;
		if (extras == null) {
			dump.append("extras are null\n");
			return;
		}

		dump.append(notification.getPackageName());

		// An absent title or text is skipped along with its separator.
		CharSequence title = extras.getCharSequence(Notification.EXTRA_TITLE);
		if (!TextUtils.isEmpty(title)) {
			dump.append(" - ");
			dump.append(title);
		}

		CharSequence content = extras.getCharSequence(Notification.EXTRA_TEXT);
		if (!TextUtils.isEmpty(content)) {
			dump.append(" - ");
			dump.append(content);
		}

		dump.append('\n');

		dump.append("prio: ");
		dump.append(not.priority);
		dump.append("\n");

		dump.append("has low priority: ");
		dump.append(not.priority == Notification.PRIORITY_MIN
				|| not.priority == Notification.PRIORITY_LOW);
		dump.append('\n');

		dump.append("cat: ");
		dump.append(not.category);
		dump.append('\n');

		// Text is also printed on its own line, so non-empty content appears twice; empty but
		// non-null content appears only here.
		if (content != null) {
			dump.append("text: ");
			dump.append(content);
			dump.append('\n');
		}

		// Every extra is dumped, with null values written as "null" by Objects.toString.
		for (String key : extras.keySet()) {
			dump.append(key);
			dump.append(": ");
			Object val = extras.get(key);
			dump.append(Objects.toString(val));
			dump.append('\n');
		}

		// Each known flag set on the notification produces its own line, in this fixed order.
		int flags = not.flags;
		if ((flags & Notification.FLAG_SHOW_LIGHTS) != 0) {
			dump.append("show_lights");
			dump.append('\n');
		}
		if ((flags & Notification.FLAG_ONGOING_EVENT) != 0) {
			dump.append("ongoing_event");
			dump.append('\n');
		}
		if ((flags & Notification.FLAG_INSISTENT) != 0) {
			dump.append("insistent");
			dump.append('\n');
		}
		if ((flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0) {
			dump.append("only_alert_once");
			dump.append('\n');
		}
		if ((flags & Notification.FLAG_AUTO_CANCEL) != 0) {
			dump.append("auto_cancel");
			dump.append('\n');
		}
		if ((flags & Notification.FLAG_NO_CLEAR) != 0) {
			dump.append("no_clear");
			dump.append('\n');
		}
		if ((flags & Notification.FLAG_FOREGROUND_SERVICE) != 0) {
			dump.append("foreground_service");
			dump.append('\n');
		}
		if ((flags & Notification.FLAG_HIGH_PRIORITY) != 0) {
			dump.append("high_priority");
			dump.append('\n');
		}
		if ((flags & Notification.FLAG_LOCAL_ONLY) != 0) {
			dump.append("local_only");
			dump.append('\n');
		}
		if ((flags & Notification.FLAG_GROUP_SUMMARY) != 0) {
			dump.append("group_summary");
			dump.append('\n');
		}

		// The ranking lookup is only attempted on API 26 and later; a null ranking skips the whole
		// section.
		if (LauncherUtils.isApi26OrLater) {
			NotificationListenerService.Ranking ranking =
					notificationSettings.getRanking(listener,
							notification);
			if (ranking != null) {
				dump.append("show: ");
				dump.append(ranking.canShowBadge());
				dump.append('\n');
				dump.append("filter: ");
				dump.append(ranking.matchesInterruptionFilter());
				dump.append('\n');
				dump.append("imp. expl.: ");
				dump.append(ranking.getImportanceExplanation());
				dump.append('\n');

				int importance = ranking.getImportance();
				dump.append("importance: ");
				dump.append(importance);
				dump.append('\n');
				dump.append("low importance: ");
				// Importance at or below IMPORTANCE_MIN, including IMPORTANCE_NONE, counts as low.
				dump.append(importance <= NotificationManager.IMPORTANCE_MIN);
				dump.append('\n');

				if (LauncherUtils.isApi29OrLater) {
					int sentiment = ranking.getUserSentiment();
					dump.append("sentiment: ");
					switch (sentiment) {
						case NotificationListenerService.Ranking.USER_SENTIMENT_NEGATIVE:
							dump.append("negative");
							break;
						case NotificationListenerService.Ranking.USER_SENTIMENT_NEUTRAL:
							dump.append("neutral");
							break;
						case NotificationListenerService.Ranking.USER_SENTIMENT_POSITIVE:
							dump.append("positive");
							break;
						// Unrecognised sentiment values are printed as their raw number.
						default:
							dump.append(sentiment);
					}
					dump.append('\n');
				}
			}
		}

		// A blank line separates consecutive dumps in the same builder.
		dump.append('\n');
	}
}
