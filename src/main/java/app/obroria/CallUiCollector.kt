package app.obroria

import app.obroria.call.CallPhase
import app.obroria.call.CallUi
import app.obroria.service.CallService

import kotlinx.coroutines.flow.FlowCollector

/** Coletor do estado de UI da chamada: liga o serviço em primeiro plano enquanto a
     *  chamada interessa e cancela a notificação de chamada quando o toque para. */
internal class CallUiCollector(private val repo: Repository) :
    FlowCollector<CallUi?> {
    override suspend fun emit(ui: CallUi?) {
        // Serviço em primeiro plano só quando há chamada que não está tocando como recebida.
        val interessaCurso = ui != null &&
            (!ui.incoming || ui.phase != CallPhase.Ringing)
        // Each qualifying emission calls start again, passing the current video flag.
        if (interessaCurso) CallService.start(repo.context, video = ui.video)
        // An incoming call still ringing neither starts nor stops the service; it keeps its
        // current state.
        if (ui == null) CallService.stop(repo.context)
        // Fora do toque, cancela a notificação de chamada.
        if (ui == null || ui.phase != CallPhase.Ringing) repo.notifier.cancelCall()
    }
}
