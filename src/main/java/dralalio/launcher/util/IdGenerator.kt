/*
 * Hands out Long ids from fixed bases 128 apart and from a shared atomic sequence that starts
 * above them. Panes start at 262144, widgets at 262272, non-app scroll rows at 262400, app rows at
 * 262528 and popups at 262656.
 */
package dralalio.launcher.util

import dralalio.launcher.scrollbar.RowItem
import unnamed.ItemInfo
import java.util.concurrent.atomic.AtomicLong

object IdGenerator {
    private val baseSequence = AtomicLong(262790L)
    /**
     * A separate counter starting at zero, independent of the id sequence.
     */
    private val counter = AtomicLong()
    
    /**
     * Type 3 rows with index 0 to 127 map to fixed ids, so index 5 gives 262533; other type 3 rows
     * take the next sequence value, and other types give 262400 plus the type.
     */
    fun idForScrollItem(item: RowItem): Long {
        return if (item.type == 3) {
            val index = item.index
            if (index >= 0 && 128 > index) {
                // App rows with an index below 128 get a fixed id.
                262528L + index
            } else {
                nextSequence()
            }
        } else {
            262400L + item.type
        }
    }

    fun nextIds(count: Int): ArrayList<Long> {
        val list = ArrayList<Long>(count)
        for (i in 0 until count) {
            list.add(nextSequence())
        }
        return list
    }

    fun nextSequence(): Long {
        return baseSequence.getAndIncrement()
    }

    fun idFromRecord(item: ItemInfo): Long {
        val record = item.record
        // Flags are shifted left by 12 and the id added, so flags 2 and id 7 give 8199.
        return ((record.flags.toLong() shl 12))+record.id
    }

    fun flaggedIdFromRecord(item: ItemInfo): Long {
        // Sets bit 16, adding 65536 when that bit is clear.
        return idFromRecord(item) or (1L shl 16)
    }

    fun nextCounter(): Long {
        return counter.getAndIncrement()
    }

    fun idForPopup(index: Int): Long {
        return 262656L+index
    }

    fun idForWidget(index: Int): Long {
        return 262272L+index
    }

    fun idForPane(index: Int): Long {
        return 262144L+index
    }
}
