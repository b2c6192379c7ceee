package app.obroria.ui

import app.obroria.data.MessageEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The retry is launched in scope because it suspends; downloadMedia is called directly.
 */
internal class MediaTapAction(
    private val m: MessageEntity,
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
) : () -> Unit {
    override operator fun invoke() {
        // Own media is sent again; received media is downloaded.
        if (m.mine) scope.launch { retryOwnMessage(vm, m) } else vm.downloadMedia(m)
    }
}
