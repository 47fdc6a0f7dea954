package com.evsarex.tv.model

/**
 * One guide entry; start and stop are epoch milliseconds.
 */
data class EpgProgramme(
    val start: Long,
    val stop: Long,
    val title: String,
    val description: String?
)
