package com.privolin.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.privolin.android.R
import com.privolin.android.auth.AuthRepository
import com.privolin.android.auth.AuthState
import com.privolin.android.network.NetworkModule
import com.privolin.android.network.dto.LoginRequest
import com.privolin.android.network.dto.RegisterRequest
import com.privolin.android.sync.DiarySyncWorker
import com.privolin.android.ui.theme.glassSurface
import com.privolin.android.ui.theme.pillTextFieldColors
import java.io.IOException
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * Shared by the submit and sign-out buttons so both states show full-width buttons of the same
 * height.
 */
private val ControlHeight = 56.dp

@Composable
fun AuthScreen(onClose: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val authRepository = remember { AuthRepository(context) }
    // Until the repository emits, the screen shows the signed-out form with the free tier.
    val authState by authRepository.state.collectAsState(initial = AuthState(email = null, tier = AuthRepository.TIER_FREE))
    var mode by remember { mutableStateOf(AuthMode.LOGIN) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var errorRes by remember { mutableStateOf<Int?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Logs in or registers, keeps the session and pulls the account's diary; the backend answers
    // 401 for wrong credentials, 409 for a taken email and 422 for a weak password.
    fun submit() {
        // Clears the previous attempt's message so it is not shown while the new request runs.
        errorRes = null
        // Disables the submit button until the request ends, so a second tap cannot send a
        // duplicate request.
        busy = true
        scope.launch {
            try {
                val response = when (mode) {
                    // The email is trimmed before sending; the password is sent exactly as typed,
                    // spaces included.
                    AuthMode.LOGIN -> NetworkModule.api.login(LoginRequest(email.trim(), password))
                    AuthMode.REGISTER -> NetworkModule.api.register(RegisterRequest(email.trim(), password))
                }
                // Order matters: save the session, queue the diary pull, then close; onClose runs
                // only after both calls returned without throwing.
                authRepository.save(response.token, response.email, response.tier)
                DiarySyncWorker.runNow(context)
                onClose()
            } catch (e: HttpException) {
                // Any other status falls back to the generic message.
                errorRes = when (e.code()) {
                    401 -> R.string.auth_error_bad_credentials
                    409 -> R.string.auth_error_email_taken
                    422 -> R.string.auth_error_weak_password
                    else -> R.string.auth_error_generic
                }
            } catch (e: IOException) {
                // Network failures such as no connection or a timeout arrive as IOException, not
                // as an HTTP status.
                errorRes = R.string.auth_error_no_connection
            } finally {
                // Runs after success, failure and cancellation, so the button is never left
                // disabled.
                busy = false
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = stringResource(R.string.auth_title), style = MaterialTheme.typography.headlineMedium)
        Box(modifier = Modifier.fillMaxWidth().glassSurface()) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                val signedInEmail = authState.email
                // The signed-in view replaces the form; the form comes back once the state emits a
                // null email.
                if (signedInEmail != null) {
                    Text(stringResource(R.string.auth_signed_in_as, signedInEmail))
                    Text(
                        text = stringResource(R.string.auth_tier_line, authState.tier),
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // Runs in the screen's scope, so leaving the screen cancels a sign-out that
                    // has not finished.
                    Button(
                        onClick = { scope.launch { signOut(authRepository) } },
                        modifier = Modifier.fillMaxWidth().height(ControlHeight),
                    ) { Text(stringResource(R.string.auth_sign_out)) }
                } else {
                    Text(
                        text = stringResource(R.string.auth_subtitle),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        label = { Text(stringResource(R.string.auth_email)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        colors = pillTextFieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The hint shows only when registering, where a weak password gets the 422
                    // answer.
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text(stringResource(R.string.auth_password)) },
                        supportingText = if (mode == AuthMode.REGISTER) {
                            { Text(stringResource(R.string.auth_password_hint)) }
                        } else {
                            null
                        },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        colors = pillTextFieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Holds a resource id rather than text, so the message is resolved in the
                    // current locale when drawn.
                    errorRes?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                    // Needs a non-blank email and a non-empty password; an email of only spaces
                    // counts as blank.
                    Button(
                        onClick = { submit() },
                        enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth().height(ControlHeight),
                    ) {
                        Text(stringResource(if (mode == AuthMode.LOGIN) R.string.auth_mode_login else R.string.auth_mode_register))
                    }
                    // Offers the other mode.
                    TextButton(
                        onClick = {
                            mode = if (mode == AuthMode.LOGIN) AuthMode.REGISTER else AuthMode.LOGIN
                            errorRes = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(stringResource(if (mode == AuthMode.LOGIN) R.string.auth_mode_register else R.string.auth_mode_login))
                    }
                }
            }
        }
        // Shown in both states and closes the screen without signing in.
        TextButton(onClick = onClose, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.auth_skip)) }
    }
}
