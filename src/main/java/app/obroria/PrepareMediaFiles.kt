package app.obroria

import android.net.Uri
import app.obroria.data.MessageEntity
import app.obroria.media.Prepared

/**
 * Prepares the media file at [uri] for message [m] with the given file key.
 */
fun Repository.prepareMediaFiles(uri: Uri, fileKey: ByteArray, m: MessageEntity): Prepared =
    files.prepare(uri, fileKey, m.cid)
