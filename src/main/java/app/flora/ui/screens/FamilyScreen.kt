/*
 * Shows the user's family, lets them create one, invite or cancel invites by email, accept
 * incoming invites and leave, all against the sync server. When it opens, and again whenever the
 * server URL or token changes, refresh fetches the family, and every action hands its result back
 * to the same MutableState holders. Those holders are busy, status, the error flag and the
 * incoming invites list. Server data reaches the screen only through repository.applyFamily, which
 * updates the AppData that this screen reads on its next composition. A blank token hides every
 * family action and shows a sign-in hint instead.
 */
package app.flora.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import app.flora.data.AppData
import app.flora.data.FloraRepository
import app.flora.data.IncomingFamilyInvite
import app.flora.platform.defaultServerUrl
import app.flora.sync.FamilyResult
import app.flora.sync.SyncApi
import app.flora.ui.components.ScreenHeader
import app.flora.ui.components.Text
import app.flora.ui.i18n.AppLanguage
import app.flora.ui.i18n.LocalAppLanguage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun FamilyScreen(data: AppData, repository: FloraRepository, onBack: () -> Unit) {
  // Remembered so one SyncApi lives across recompositions; the DisposableEffect below closes that
  // same instance when the screen leaves composition.
  val api = remember { SyncApi() }
  DisposableEffect(Unit) { onDispose { api.close() } }
  val scope = rememberCoroutineScope()
  // A blank or whitespace-only stored URL, such as "" or "  ", falls back to defaultServerUrl();
  // any other value is used exactly as stored.
  val serverUrl = data.settings.serverUrl.ifBlank { defaultServerUrl() }
  val token = data.settings.serverToken

  // These are kept as MutableState holders, not only delegated vars, because the helper functions
  // receive the holders and write through .value. The `by` aliases below just read them for
  // composition.
  val busyState = remember { mutableStateOf(false) }
  val statusState = remember { mutableStateOf<String?>(null) }
  val statusIsErrorState = remember { mutableStateOf(false) }
  val incomingState = remember { mutableStateOf<List<IncomingFamilyInvite>>(emptyList()) }
  val busy by busyState
  val status by statusState
  val statusIsError by statusIsErrorState
  val incoming by incomingState

  val language = LocalAppLanguage.current
  // Keyed on language, so switching language recreates the field with that language's default name
  // and drops any text already typed.
  val familyNameState = remember(language) { mutableStateOf(if (language == AppLanguage.EN) "My family" else "Моя семья") }
  var familyName by familyNameState

  // The holder itself is passed to inviteByEmail, which can therefore read and change the typed
  // address.
  val inviteEmailState = remember { mutableStateOf("") }
  var inviteEmail by inviteEmailState
  // Purely local UI state; it only decides whether the leave confirmation dialog at the end is
  // shown.
  var confirmLeave by remember { mutableStateOf(false) }

  // refresh launches its own coroutine in the screen scope and returns at once, so this effect
  // finishes as soon as the fetch has started. A blank token starts no fetch at all.
  LaunchedEffect(serverUrl, token) {
    if (token.isNotBlank()) refresh(token, scope, api, serverUrl, repository, busyState, incomingState, statusIsErrorState, statusState)
  }

  // Read from data on every composition. Null selects the create card; non-null selects the
  // details, invite, plants and leave sections.
  val family = data.family
  Column(
    modifier = Modifier
      .fillMaxSize()
      .verticalScroll(rememberScrollState())
      .padding(horizontal = 20.dp, vertical = 20.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    ScreenHeader("Семья", "Общие растения и уведомления", onBack)
    // One busy flag is shared by all actions, and every action button is disabled while it is
    // true. That keeps only one request at a time started from this screen's buttons.
    if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    // The line is shown only while status is non-null. statusIsError picks the error colour,
    // otherwise the primary colour is used.
    status?.let {
      Text(
        it,
        color = if (statusIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.bodySmall,
      )
    }

    // Without a token only the sign-in hint is shown, so none of the helpers below can be reached
    // with an empty token.
    if (token.isBlank()) {
      FamilyCard {
        Text("Войдите в аккаунт", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Text(
          "Семейные растения синхронизируются через аккаунт. Во вкладке настроек войдите или зарегистрируйтесь.",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodySmall,
        )
      }
    } else {
      // incoming is filled from the server response by refresh or applyFamily, and this card is
      // hidden while the list is empty.
      if (incoming.isNotEmpty()) {
        FamilyCard {
          Text("Приглашения", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
          Spacer(Modifier.height(8.dp))
          // One row per invite; each Accept button captures its own invite object for the request.
          incoming.forEach { invite ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
              Column(modifier = Modifier.weight(1f)) {
                Text(invite.familyName, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleSmall)
                Text("Пригласил(а) ${invite.invitedByName}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
              }
              Button(
                onClick = {
                  // The returned family replaces the local one through applyFamily.
                  scope.launch {
                    acceptInvite(api, serverUrl, token, invite, busyState, repository, incomingState, statusIsErrorState, statusState)
                  }
                },
                enabled = !busy,
              ) { Text("Принять") }
            }
            Spacer(Modifier.height(6.dp))
          }
        }
      }

      if (family == null) {
        FamilyCard {
          Text("Создать семью", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
          Spacer(Modifier.height(6.dp))
          Text(
            "Семейные растения видны всем участникам. Личные растения остаются только у вас.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
          Spacer(Modifier.height(10.dp))
          // Bound to familyNameState, the same holder createFamily receives.
          OutlinedTextField(
            value = familyName,
            onValueChange = { familyName = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Название семьи") },
            singleLine = true,
          )
          Spacer(Modifier.height(8.dp))
          // The button needs a non-blank name, so the name sent is never empty.
          Button(
            onClick = {
              scope.launch {
                createFamily(api, serverUrl, token, busyState, familyNameState, repository, incomingState, statusIsErrorState, statusState)
              }
            },
            enabled = !busy && familyName.isNotBlank(),
          ) { Text("Создать семью") }
        }
      } else {
        FamilyCard {
          Row(verticalAlignment = Alignment.CenterVertically) {
            Text("\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67", style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(0.dp))
            Column(modifier = Modifier.padding(start = 12.dp)) {
              Text(family.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
              Text(
                "Участники: ${family.members.size} · Семейные растения: ${family.state.plants.size}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
              )
            }
          }
          Spacer(Modifier.height(12.dp))
          Text("Участники", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
          Spacer(Modifier.height(4.dp))
          // One row per member. The email line appears only when it is non-blank, and the owner
          // label only when role is exactly "owner".
          family.members.forEach { member ->
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Column(modifier = Modifier.weight(1f)) {
                Text(member.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                if (member.email.isNotBlank()) {
                  Text(member.email, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
              }
              if (member.role == "owner") {
                Text("Владелец", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelSmall)
              }
            }
          }
        }

        FamilyCard {
          Text("Пригласить по email", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
          Spacer(Modifier.height(6.dp))
          Text(
            "Приглашение привязано к email. Пользователь увидит его здесь после входа в аккаунт.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
          Spacer(Modifier.height(8.dp))
          // Bound to inviteEmailState, the holder handed to inviteByEmail.
          OutlinedTextField(
            value = inviteEmail,
            onValueChange = { inviteEmail = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
          )
          Spacer(Modifier.height(8.dp))
          // Enabled only when nothing is running and the typed address is non-blank; no other
          // email format check happens here.
          Button(
            onClick = {
              scope.launch {
                inviteByEmail(api, serverUrl, token, busyState, inviteEmailState, repository, incomingState, statusIsErrorState, statusState)
              }
            },
            enabled = !busy && inviteEmail.isNotBlank(),
          ) { Text("Отправить приглашение") }

          // The pending list of outgoing invites appears only when the family has at least one.
          if (family.invites.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text("Ожидают принятия", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            family.invites.forEach { invite ->
              Row(
                modifier = Modifier
                  .fillMaxWidth()
                  .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
              ) {
                // weight(1f) lets the email take the remaining width and pushes the cancel button
                // to the row's end.
                Text(invite.email, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                TextButton(
                  onClick = {
                    scope.launch {
                      cancelInvite(api, serverUrl, token, invite, busyState, statusState, statusIsErrorState, scope, repository, incomingState)
                    }
                  },
                  enabled = !busy,
                ) { Text("Отменить") }
              }
            }
          }
        }

        FamilyCard {
          Text("Семейные растения", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
          Spacer(Modifier.height(4.dp))
          // The hint depends only on whether the family's shared plant list is empty; a non-empty
          // list inserts the family name into the text.
          Text(
            if (family.state.plants.isEmpty()) "Пока нет. При добавлении растения включите «В семейную коллекцию»."
            else "Их видно во вкладке «Растения» в разделе «${family.name}». Задачи по ним входят в сводку у всех участников.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
          )
        }

        // Leaving does not start here; this only opens the confirmation dialog below.
        OutlinedButton(onClick = { confirmLeave = true }, modifier = Modifier.fillMaxWidth()) { Text("Выйти из семьи") }
      }
    }
  }

  // Both dismissing the dialog and pressing cancel just reset confirmLeave, with no request made.
  if (confirmLeave) {
    AlertDialog(
      onDismissRequest = { confirmLeave = false },
      confirmButton = {
        TextButton(onClick = {
          confirmLeave = false
          // The dialog is already closed before the request starts, so it cannot be confirmed
          // twice. Not through applyFamily, so success shows a leave-specific message.
          scope.launch {
            leaveFamily(api, serverUrl, token, busyState, repository, incomingState, statusState, statusIsErrorState)
          }
        }) { Text("Выйти") }
      },
      dismissButton = { TextButton(onClick = { confirmLeave = false }) { Text("Отмена") } },
      title = { Text("Выйти из семьи?") },
      text = { Text("Вы потеряете доступ к семейной коллекции. Остальные участники не пострадают.") },
    )
  }
}

/**
 * Turns a FamilyResult into screen state. On Success the repository takes the returned family, the
 * incoming invites are replaced, the error flag is cleared, and the message depends on whether a
 * family came back. On Failure the repository and invites stay as they were and only the server
 * message is shown in the error colour. busy is never touched here, so callers set and clear it
 * themselves.
 */
internal fun applyFamily(
  repository: FloraRepository,
  incoming: MutableState<List<IncomingFamilyInvite>>,
  statusIsError: MutableState<Boolean>,
  status: MutableState<String?>,
  result: FamilyResult,
) = when (result) {
  is FamilyResult.Success -> {
    // A null family is passed through as well, so the repository takes whatever the server
    // reports, including having no family.
    repository.applyFamily(result.response.family)
    incoming.value = result.response.incomingInvites
    statusIsError.value = false
    status.value = if (result.response.family != null) "Семья синхронизирована" else "Семья не создана"
  }
  is FamilyResult.Failure -> {
    status.value = result.message
    statusIsError.value = true
  }
}

// Background sync: on success the status line is cleared instead of showing a message.
internal fun refresh(
  token: String,
  scope: CoroutineScope,
  api: SyncApi,
  serverUrl: String,
  repository: FloraRepository,
  busy: MutableState<Boolean>,
  incoming: MutableState<List<IncomingFamilyInvite>>,
  statusIsError: MutableState<Boolean>,
  status: MutableState<String?>,
) {
  // This repeats the caller's check, so a direct call with a blank token does nothing and leaves
  // busy unchanged.
  if (token.isBlank()) return
  // Runs in the caller's scope and does not wait, so refresh returns before the request finishes.
  scope.launch {
    busy.value = true
    // The Success branch matches applyFamily except that status becomes null, so a background sync
    // leaves no message on screen.
    when (val result = api.fetchFamily(serverUrl, token)) {
      is FamilyResult.Success -> {
        repository.applyFamily(result.response.family)
        incoming.value = result.response.incomingInvites
        statusIsError.value = false
        status.value = null
      }
      is FamilyResult.Failure -> {
        // On failure the repository and the incoming list keep their previous values; only the
        // message and error flag change.
        status.value = result.message
        statusIsError.value = true
      }
    }
    // This is reached after either branch, so busy returns to false whether the fetch succeeded or
    // failed.
    busy.value = false
  }
}

/**
 * A full-width card on the surface colour. The content is placed inside a 16dp padded Column, so
 * every section's children stack vertically.
 */
@Composable
private fun FamilyCard(content: @Composable () -> Unit) {
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = MaterialTheme.shapes.large,
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
  ) { Column(modifier = Modifier.padding(16.dp), content = { content() }) }
}
