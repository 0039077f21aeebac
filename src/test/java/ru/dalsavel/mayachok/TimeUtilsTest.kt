/*
 * Checks where getTimeAgo changes units, feeding it times a set number of seconds before now:
 * under a minute reads as just now, then minutes, hours and days.
 */
package ru.dalsavel.mayachok

import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.dalsavel.mayachok.utils.getTimeAgo

class TimeUtilsTest {
    private fun ago(seconds: Long) = getTimeAgo(OffsetDateTime.now().minusSeconds(seconds).toString())

    @Test
    fun timeAgoBoundaries() {
        assertEquals("только что", ago(50))
        assertEquals("1 мин", ago(60))
        assertEquals("59 мин", ago(59 * 60 + 50))
        assertEquals("1 ч", ago(3600))
        assertEquals("23 ч", ago(24 * 3600 - 10))
        assertEquals("2 дн", ago(2 * 24 * 3600))
    }
}
