package ru.dalsavel.mayachok.data.api

// === КОНСТАНТЫ ===
private const val READ_TIMEOUT_SECONDS = 120L
