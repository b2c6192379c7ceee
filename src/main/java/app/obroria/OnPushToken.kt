/*
 * Forwards the push token to sendPushToken; a null token throws NullPointerException first.
 */
package app.obroria

suspend fun Repository.onPushToken(token:String?,force:Boolean){
    sendPushToken(token!!, force)
}
