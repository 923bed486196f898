/*
 * Keeps a small on-device record of whether the tunnel was running, and why and when it last
 * stopped, in the private "connection_diagnostics" preferences. running() and closed() toggle the
 * flag, while stopped() also stores a reason code and time. inspectPreviousProcess() turns a flag
 * left set by an earlier process into a PROCESS_RESTART entry. describe() renders the record as
 * status text.
 */
package ru.quarano.vpn;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.DateFormat;
import java.util.Date;

final class ConnectionDiagnostics {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("connection_diagnostics", Context.MODE_PRIVATE);
    }
    static void running(Context context) {
        prefs(context).edit().putBoolean("was_running", true).apply();
    }
    /**
     * Clears the flag but keeps the last reason and time.
     */
    static void closed(Context context) {
        prefs(context).edit().putBoolean("was_running", false).apply();
    }
    static void stopped(Context context, String reason) {
        prefs(context).edit().putBoolean("was_running", false)
                .putString("reason", reason)
                .putLong("time", System.currentTimeMillis())
                .apply();
    }
    static void inspectPreviousProcess(Context context) {
        // If the flag is still set while this process has no active or starting tunnel, the
        // previous process ended without recording a stop.
        if (!TunnelService.active && !TunnelService.busy && prefs(context)
                .getBoolean("was_running", false))
            stopped(context, "PROCESS_RESTART");
    }
    static String describe(Context context) {
        String reason = prefs(context).getString("reason", "NONE");
        long time = prefs(context).getLong("time", 0);
        String title;
        switch (reason) {
            case "USER_STOP": title = "Отключено пользователем"; break;
            case "START_FAILURE": title = "Ядро или VPN-интерфейс не удалось запустить"; break;
            case "TRANSPORT_CLOSED": title = "Транспортное соединение закрылось"; break;
            case "SYSTEM_REVOKED": title = "Android отозвал разрешение VPN (например, при включении другого VPN)"; break;
            case "CORE_STOPPED": title = "VPN-ядро завершило работу"; break;
            case "PROCESS_RESTART": title = "Предыдущий процесс приложения завершился; точная причина недоступна"; break;
            case "SERVICE_DESTROYED": title = "Android завершил VPN-службу"; break;
            case "SYSTEM_RESTART": title = "Android перезапустил службу без профиля"; break;
            // Covers the "NONE" default and any code not listed above.
            default: title = "Отключений в этой версии не зарегистрировано";
        }
        String current = TunnelService.active ? "VPN-интерфейс включён"
                : TunnelService.busy ? "Подключение" : "Отключено";
        return "Сейчас: " + current + "\n\nПоследнее отключение: " + title
                + (time > 0 ? "\n" + DateFormat.getDateTimeInstance().format(new Date(time)) : "")
                + "\nКод: " + reason
                + "\n\nСохраняются только причина и время на устройстве, без адресов и ключей. Включённый интерфейс не подтверждает ответ сервера.";
    }
}
