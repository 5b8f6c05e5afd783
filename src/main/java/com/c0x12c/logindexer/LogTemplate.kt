package com.c0x12c.logindexer

/** A log message template found at [line], named after the [function] that logs it. */
data class LogTemplate(
    val line: Int,
    val text: String,
    val function: String?,
)
