/*
 * Returns the package server address from the "offline_packages" preferences, with any trailing
 * slashes removed. If nothing is stored, it uses the string resource. The first call to get runs a
 * one-time migration guarded by the "hosting_default_v2" flag. set also sets that flag, so a value
 * the user chose is never cleared by the migration.
 */
package ru.syritro.data

import android.content.Context
import ru.syritro.R

/** Адрес сервера с пакетами; хранится в настройках offline_packages. */
object PackageServerAddress {
    fun get(context: Context): String {
        val prefs = context.getSharedPreferences("offline_packages", Context.MODE_PRIVATE)
        val default = context.getString(R.string.package_server_default)
        // Однократная миграция v2: сбрасываем сохранённые адреса тестовых стендов,
        // другой сохранённый адрес не трогаем.
        if (!prefs.getBoolean("hosting_default_v2", false)) {
            val legacy = prefs.getString("server", null)?.trimEnd('/')
            prefs.edit().apply {
                // The flag is written even when no address is stored, so the check runs only once.
                putBoolean("hosting_default_v2", true)
                if (legacy in TEST_HOSTS) remove("server")
            }.commit()
        }
        // The !! cannot fail here because a non-null default is passed to getString.
        return prefs.getString("server", default)!!.trimEnd('/')
    }

    fun set(context: Context, value: String) {
        // Validation sees the raw input before trimming. commit writes synchronously, so a get
        // call right afterwards reads the new value.
        OfflinePackages.validateServer(value)
        context.getSharedPreferences("offline_packages", Context.MODE_PRIVATE).edit()
            .putString("server", value.trim().trimEnd('/'))
            .putBoolean("hosting_default_v2", true)
            .commit()
    }

    // Адреса тестовых стендов.
    private val TEST_HOSTS = setOf(
        "http://192.168.68.106:8088",
        "http://localhost:8088",
        "http://127.0.0.1:8088",
        "https://packages.example",
    )
}
