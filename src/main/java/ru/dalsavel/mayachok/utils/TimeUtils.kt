package ru.dalsavel.mayachok.utils

import java.time.Duration
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val TIME_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

/** An ISO-8601 time with offset, shown in the device's zone. */
fun formatTime(iso: String): String =
    OffsetDateTime.parse(iso).atZoneSameInstant(ZoneId.systemDefault()).format(TIME_FORMAT)

/** "только что" under a minute, else whole minutes, hours or days passed since iso. */
fun getTimeAgo(iso: String): String {
    val passed = Duration.between(OffsetDateTime.parse(iso), OffsetDateTime.now())
    return when {
        passed.toMinutes() < 1 -> "только что"
        passed.toHours() < 1 -> "${passed.toMinutes()} мин"
        passed.toDays() < 1 -> "${passed.toHours()} ч"
        else -> "${passed.toDays()} дн"
    }
}
