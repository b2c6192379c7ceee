/*
 * Orders messages by their ts values in ascending order via compareValues.
 */
package app.obroria

import app.obroria.data.MessageEntity

class ForwardTimestampComparator : Comparator<MessageEntity> {
    override fun compare(a: MessageEntity, b: MessageEntity): Int {
        return compareValues(a.ts, b.ts)
    }
}
