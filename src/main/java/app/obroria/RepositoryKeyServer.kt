/*
 * Forwards the crypto layer's KeyServer calls to Repository: key upload, key count and bundle
 * fetch go through withAuth to the API, while relay sends the wire text as the body field of a
 * "relay" request.
 */
package app.obroria

import app.obroria.crypto.BundleDto
import app.obroria.crypto.KeyCountDto
import app.obroria.crypto.KeyServer
import app.obroria.crypto.UploadDto
import app.obroria.data.ApiException
import app.obroria.net.fieldsOf

// Adapts Repository to crypto's KeyServer contract.
class RepositoryKeyServer(private val r: Repository) : KeyServer {
    override suspend fun upload(u: UploadDto) { r.withAuth { r.api.putKeys(it, u) } }
    override suspend fun count(): KeyCountDto = r.withAuth { r.api.keyCount(it) }
    override suspend fun bundle(userId: String, peek: Boolean): BundleDto? =
        try { r.withAuth { r.api.fetchBundle(it, userId, peek) } } catch (e: ApiException) {
            // Only a 404 status becomes a null bundle; every other ApiException is rethrown to the
            // caller.
            if (e.status == 404) null else throw e
        }
    override suspend fun relay(conv: String, to: String, cid: String, wire: String) {
        r.request("relay", fieldsOf("conv" to conv, "to" to to, "cid" to cid, "body" to wire))
    }
}
