package app.obroria.service

import android.app.admin.DeviceAdminReceiver

/** Device admin holding the wipe-data policy, so a remote wipe can erase the whole phone. */
class AdminReceiver : DeviceAdminReceiver()
