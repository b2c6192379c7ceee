package app.obroria

suspend fun Repository.syncPushTokenBlock(token:String?,force:Boolean){
    // A null token throws NullPointerException here, so callers must pass one.
    sendPushToken(token!!, force)
}
