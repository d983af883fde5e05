package ru.syritro.data

/** Состояние передачи пакета: id, текст, процент и признак выполнения. */
data class PackageTransfer(val id: String? = null, val text: String = "", val percent: Int = 0, val running: Boolean = false)
