package app.obroria

/** Tira as entradas ocultas do log visível. Função pura. */
fun filterCallLog(list: List<Repository.CallEntry>, hiddenIds: Set<String>): List<Repository.CallEntry> =
    if (hiddenIds.isEmpty()) list else list.filter { it.id !in hiddenIds }
