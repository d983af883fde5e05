package ru.syritro.ui

/** Получатель уведомлений об открытии и закрытии диалогов поверх карты. */
interface MapDialogHost {
    fun onMapDialogOpened()
    fun onMapDialogClosed()
}
