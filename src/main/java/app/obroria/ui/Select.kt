package app.obroria.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwipeToDismissBox
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.rememberSwipeToDismissBoxState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp

/** Tinte de seleção: mistura do fundo com `onSurface`. */
@Composable
fun selectionTint() = lerp(
    MaterialTheme.colorScheme.background,
    MaterialTheme.colorScheme.onSurface,
    0.09f
)

/** Deslizar a linha para a esquerda revela Apagar (fundo vermelho) e chama `onDelete`. */
@Composable
fun SwipeToDeleteRow(
    enabled: Boolean = true,
    onDelete: () -> Unit,
    content: @Composable () -> Unit
) {
    // Sempre recusa a mudança de estado: a linha volta à posição e só o callback dispara.
    val confirm = remember(onDelete) {
        { value: SwipeToDismissBoxValue ->
            if (value == SwipeToDismissBoxValue.EndToStart) onDelete()
            // Because the state never settles at EndToStart, the row stays in the list and
            // removing the item is left to onDelete.
            false
        }
    }
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = confirm
    )
    // With enabled false, swiping left does not move the row at all.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            // Em repouso não desenha nada; só revela o vermelho do Apagar ao deslizar.
            if (dismissState.dismissDirection == SwipeToDismissBoxValue.EndToStart) {
                // Clipped to the theme's medium shape so the red area has the same corners as that
                // shape.
                Box(
                    Modifier.fillMaxSize().clip(MaterialTheme.shapes.medium)
                        .background(MaterialTheme.colorScheme.error),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The icon is decorative and always white, whatever the theme.
                    Icon(
                        Icons.Rounded.Delete, contentDescription = null, tint = Color.White,
                        modifier = Modifier.padding(end = 24.dp)
                    )
                }
            }
        },
        enableDismissFromStartToEnd = false,
        enableDismissFromEndToStart = enabled
    ) { content() }
}

/**
 * Deslizar a linha para a DIREITA dispara `onReply`.
 * Espelha o `SwipeToDeleteRow`, com a direção oposta.
 */
@Composable
fun SwipeToReplyRow(
    enabled: Boolean = true,
    onReply: () -> Unit,
    content: @Composable () -> Unit
) {
    // Sempre recusa a mudança de estado: a linha volta à posição e só o callback dispara.
    val confirm = remember(onReply) {
        { value: SwipeToDismissBoxValue ->
            if (value == SwipeToDismissBoxValue.StartToEnd) onReply()
            // Replying keeps the item, so the row just snaps back to rest.
            false
        }
    }
    val dismissState = rememberSwipeToDismissBoxState(
        confirmValueChange = confirm
    )
    // The background is always composed, but only a start-to-end drag can show it.
    SwipeToDismissBox(
        state = dismissState,
        backgroundContent = {
            Box(
                Modifier.fillMaxSize().clip(MaterialTheme.shapes.medium)
                    .background(MaterialTheme.colorScheme.primaryContainer),
                contentAlignment = Alignment.CenterStart
            ) {
                // The auto-mirrored icon flips in right-to-left layouts along with the swipe
                // direction.
                Icon(Icons.AutoMirrored.Rounded.Reply, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimaryContainer,
                    modifier = Modifier.padding(start = 24.dp))
            }
        },
        enableDismissFromStartToEnd = enabled,
        enableDismissFromEndToStart = false
    ) { content() }
}
