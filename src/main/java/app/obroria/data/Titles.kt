package app.obroria.data

/**
 * Título e prévia de cada conversa.
 *
 * Em grupo o título é [ConversationEntity.title]; nas demais conversas o nome
 * vem do primeiro membro que não é [me], com [ConversationEntity.title] de
 * fallback quando não há outro membro.
 */
object Titles {
    fun display(c: ConversationEntity, me: String?, members: List<MemberDto>): String? {
        // Groups never consult members, even an empty list.
        if (c.kind == "group") return c.title
        // When me is null, the first member with a non-null user_id is taken.
        val other = members.firstOrNull { it.user_id != me } ?: return c.title
        // Nome do outro membro; se estiver em branco, usa o @usuario.
        return other.name.ifBlank { other.username }
    }

    /** Prévia de uma linha só: sem quebras, até 80 caracteres. */
    fun preview(body: String): String = body.replace('\n', ' ').take(80)
}
