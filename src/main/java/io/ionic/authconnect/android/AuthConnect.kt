package io.ionic.authconnect.android

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.google.gson.Gson
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Date
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object AuthConnect {
    // variables
    internal var result: AuthResult? = null
    private var error: AuthConnectErrors? = null

    internal val code = MutableStateFlow<Result<String>?>(null)
    internal val state = MutableStateFlow(AuthConnectState.READY)

    lateinit var logger: Logger
    lateinit var config: AuthConnectConfig

    // enums
    enum class AuthConnectState {
        READY,
        FAILED,
        PENDING,
        SUCCESS,
    }

    // static
    fun init(config: AuthConnectConfig) {
        this.config = config
        this.logger = Logger(this.config.logLevel)
    }

    fun setAuthCode(data: Uri?) {
        // A callback with no query string is ignored and leaves code untouched, so a pending login
        // keeps waiting.
        data?.query ?: return

        // error_description takes precedence over code. If both are present, the result is a
        // failure.
        data.getQueryParameter("error_description")?.let { errorDescription ->
            logger.error("Could not set auth code", errorDescription)
            code.value = Result.failure(
                AuthConnectErrors.AuthError(errorDescription)
            )
            return
        }

        data.getQueryParameter("code")?.let { authCode ->
            code.value = Result.success(authCode)
        } ?: run {
            code.value = Result.failure(
                AuthConnectErrors.AuthError("Callback url has no code param")
            )
        }
    }

    fun isAuthInitialized(): Boolean {
        // config is lateinit. Other members read config or logger, and reading either before init
        // throws.
        return this::config.isInitialized
    }

    // methods
    suspend fun login(context: Context, authProvider: Provider,
                      tokenProvider: Provider): AuthResult? {
        logger.debug("Login")

        // set initial state
        state.value = AuthConnectState.PENDING
        // All three are reset before the UI opens so that a code, error or result from an earlier
        // flow is never read as the outcome of this one.
        code.value = null
        error = null
        result = null

        logger.debug("Login Auth Provider", authProvider.config)
        val hostedLoginURL = authProvider.config.buildUri()
        logger.debug("Authorize URL", hostedLoginURL)

        if (Uri.parse(authProvider.options.redirectUri).scheme == null) {
            throw AuthConnectErrors.ConfigError("redirect uri is an invalid uri")
        }

        // display auth UI, wait for authorization code
        showAuthUI(context, hostedLoginURL)
        // Suspends until setAuthCode or the lifecycle listener in showAuthUI puts a non-null
        // Result into code; login clears code to null first so a value left from an earlier run
        // cannot end this wait at once.
        val authorizationResult = code.conditionalAwait { auth -> auth != null }

        // set error state if user dismisses auth UI without logging in
        if (authorizationResult == null) {
            state.value = AuthConnectState.FAILED
        }
        // set error state if the auth code could not be obtained or the flow is no longer pending
        else if (authorizationResult.isFailure || state.value != AuthConnectState.PENDING) {
            error = authorizationResult.exceptionOrNull() as AuthConnectErrors?
            state.value = AuthConnectState.FAILED
        }
        // fetch and set tokens
        else {
            logger.debug("Auth Code", authorizationResult.getOrNull() ?: "")
            logger.debug("Login Token Provider", tokenProvider.config)
            fetchToken(tokenProvider, authorizationResult.getOrNull() ?: "")
        }

        // wait for tokens to be loaded or an error to be thrown
        val finalState = state.conditionalAwait { s -> s != AuthConnectState.PENDING }

        // handle error
        error?.let {
            logger.error("Login Error", it)
            throw it
        }

        // trigger callback if one is set
        config.onLoginCallback?.invoke()

        // set finishing state
        state.value = AuthConnectState.READY

        // handle successful response
        if (finalState == AuthConnectState.SUCCESS) {
            result?.let {
                logger.debug("Auth Response", it)
                return it
            } ?: return null
        } else {
            return null
        }
    }

    fun logout(context: Context, authResult: AuthResult) {
        logger.debug("Logout")
        logger.debug("Auth Provider", authResult.provider.config)

        // set initial state
        this.state.value = AuthConnectState.READY

        if (Uri.parse(authResult.provider.options.redirectUri).scheme == null) {
            throw AuthConnectErrors.ConfigError("redirect uri is an invalid uri")
        }

        val hostedLogoutURL = authResult.provider.config.buildUri()
        logger.debug("Logout URL", hostedLogoutURL)

        // show the logout url
        showAuthUI(context, hostedLogoutURL)

        // trigger callback if one is set
        config.onLogoutCallback?.invoke(authResult.provider.options.redirectUri)
    }

    fun getToken(type: TokenType, authResult: AuthResult): String {
        logger.debug("Get Token - $type", authResult)
        return when (type) {
            TokenType.ACCESS -> authResult.accessToken
            TokenType.ID -> authResult.idToken
            TokenType.REFRESH -> authResult.refreshToken
        }
    }

    fun decodeToken(type: TokenType, authResult: AuthResult): JSONObject {
        logger.debug("Decode Token - $type", authResult)
        return when (type) {
            TokenType.ACCESS -> authResult.parseToken(authResult.accessToken)
            TokenType.ID -> authResult.parseToken(authResult.idToken)
            TokenType.REFRESH -> authResult.parseToken(authResult.refreshToken)
        }
    }

    private fun encodeToken(params: JSONObject, tokenType: TokenType, authResult: AuthResult): AuthResult {
        // split access token into pieces and make sure we have a header and payload
        val token = when (tokenType) {
            TokenType.ACCESS -> authResult.accessToken
            TokenType.ID -> authResult.idToken
            TokenType.REFRESH -> authResult.refreshToken
        }

        // A JWT is header.payload.signature. Only the payload at index 1 is replaced, and the old
        // signature is kept, so the rebuilt token no longer matches its signature.
        var tokenSplit = token.split(".").toMutableList()
        if (tokenSplit.size < 2) {
            logger.error("Invalid token", tokenSplit)
            throw AuthConnectErrors.TokenError("Invalid token... missing header or payload")
        }

        // encode payload
        tokenSplit[1] = encodeAsBase64(params.toString().toByteArray())

        // re-assemble token
        when (tokenType) {
            // Mutates and returns the same AuthResult that was passed in; no copy is made.
            TokenType.ACCESS -> authResult.accessToken = tokenSplit.joinToString(".")
            TokenType.ID -> authResult.idToken = tokenSplit.joinToString(".")
            TokenType.REFRESH -> authResult.refreshToken = tokenSplit.joinToString(".")
        }

        return authResult
    }

    fun getAccessTokenExpiration(authResult: AuthResult): Long {
        logger.debug("Get AccessToken Expiration", authResult)
        if (authResult.accessToken.isEmpty()) {
            throw AuthConnectErrors.TokenError("Access token is null")
        }
        val json = decodeToken(TokenType.ACCESS, authResult)
        // A token without an exp claim yields 0. isAccessTokenExpired then treats it as expired,
        // since 0 seconds maps to the 1970 epoch.
        return if (json.has("exp")) {
            json.getLong("exp")
        } else 0
    }

    fun isAccessTokenExpired(authResult: AuthResult): Boolean {
        logger.debug("Is AccessToken Expired", authResult)
        val expiration = getAccessTokenExpiration(authResult)
        // exp is in seconds and Date takes milliseconds, e.g. exp 1700000000 becomes 1700000000000
        // ms.
        val expirationDate = Date(expiration * 1000)
        val currentDate = Date()
        return expirationDate.before(currentDate)
    }

    fun isAccessTokenAvailable(authResult: AuthResult): Boolean {
        logger.debug("Is AccessToken Available", authResult)
        // Availability means the access token can be decoded. Any decode failure is logged and
        // reported as false instead of being thrown.
        return try {
            decodeToken(TokenType.ACCESS, authResult)
            true
        } catch (e: Exception) {
            logger.error("Could not check if accessToken is available", e)
            false
        }
    }

    fun isRefreshTokenAvailable(authResult: AuthResult): Boolean {
        logger.debug("Is RefreshToken Available", authResult)
        return authResult.isRefreshTokenInitialized()
    }

    suspend fun refreshSession(authResult: AuthResult): AuthResult {
        logger.debug("Refresh Session", authResult)
        if (!isRefreshTokenAvailable(authResult)) {
            throw AuthConnectErrors.TokenError("Refresh token is not available")
        }

        logger.debug("Refresh Token Provider", authResult.provider.config)

        // set initial state
        state.value = AuthConnectState.PENDING

        // fetch and set tokens
        fetchToken(authResult.provider, authResult.refreshToken)

        // wait for tokens to be loaded or an error to be thrown
        val finalState = state.conditionalAwait { s -> s != AuthConnectState.PENDING }

        // grab result
        val authorizationResult = result
        logger.debug("Auth Result", authorizationResult)

        // set finishing state
        state.value = AuthConnectState.READY

        // handle successful response
        if(finalState == AuthConnectState.SUCCESS && authorizationResult != null) {
            // check if result has refresh and access token set
            // if they do not set them to the current ones

            if(authorizationResult.accessToken.isNullOrEmpty()) {
                authorizationResult.accessToken = authResult.accessToken
            }

            if(authorizationResult.idToken.isNullOrEmpty()) {
                authorizationResult.idToken = authResult.idToken
            }

            if(authorizationResult.refreshToken.isNullOrEmpty()) {
                authorizationResult.refreshToken = authResult.refreshToken
            }

            return authorizationResult
        } else {
            // handle error
            throw AuthConnectErrors.TokenError("Unable to refresh session")
        }
    }

    fun expireSession(authResult: AuthResult): AuthResult {
        logger.debug("Expire Session", authResult)
        if (authResult.accessToken.isEmpty()) {
            throw AuthConnectErrors.TokenError("Access token is null")
        }

        // get current json
        val json = decodeToken(TokenType.ACCESS, authResult)

        // set json exp to 0
        json.put("exp", 0)

        // encode and replace access token
        val expiredAuthResult = encodeToken(json, TokenType.ACCESS, authResult)

        // set auth result expire to 0
        expiredAuthResult.expiresIn = 0

        logger.debug("Expired Auth Result", expiredAuthResult)
        return expiredAuthResult
    }

    // private methods
    private fun showAuthUI(context: Context, url: Uri) {
        // A fresh handler is registered for each launch and unregisters itself the first time its
        // listener fires.
        val activityLifecycleHandler = ActivityLifeCycleHandler<Activity>()

        // if we're back on the host activity, then the user finished or cancelled the auth process
        activityLifecycleHandler.addSpecificStateChangeListener(ActivityLifeCycleHandler.DESTROYED) {
            // Fires on the lifecycle state passed to addSpecificStateChangeListener. If the
            // tracked activity is AuthActivityManager, no code has arrived and login is still
            // pending, the user left the auth screen, so this records UserCanceledAuth and sets
            // FAILED, which ends both waits in login.
            if (activityLifecycleHandler.currentReference is AuthActivityManager && code.value == null && state.value == AuthConnectState.PENDING) {
                code.value = Result.failure(AuthConnectErrors.UserCanceledAuth)
                state.value = AuthConnectState.FAILED
            }

            // clean up
            activityLifecycleHandler.releaseListeners()
            (context.applicationContext as Application).unregisterActivityLifecycleCallbacks(activityLifecycleHandler)
        }

        // add our ActivityLifeCycleHandler to the application from the current context
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(activityLifecycleHandler)

        // create intent
        val intent = Intent(context, AuthActivityManager::class.java)

        // attach url
        intent.putExtra("url", url)

        // start the new activity
        context.startActivity(intent)
    }

    private fun fetchToken(provider: Provider, code: String) {
        // Runs detached from the caller and reports back only through result and state. The caller
        // waits on state, so every exit path must set SUCCESS or FAILED; an exception thrown here
        // (connection, JSON parse) sets the error and FAILED through the handler.
        GlobalScope.launch(Dispatchers.IO + CoroutineExceptionHandler { _, e ->
            logger.error("Token Fetch Failed", e)
            error = AuthConnectErrors.TokenError("${e.message}")
            result = null
            state.value = AuthConnectState.FAILED
        }) {
            val url = URL(provider.config.buildUri().toString())
            logger.debug("Fetch Token URL", url)

            // Initialize HTTP headers and body
            val headers = mutableMapOf<String, String>()
            var body: Any = ""

            // Set HTTP connection object
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.doOutput = true

            // Import any headers set in config
            headers["Content-Type"] = "application/x-www-form-urlencoded"
            provider.config.headers?.let {
                headers.putAll(it)
            }

            // Populate the body data with configured payload
            body = JSONObject(Gson().toJson(provider.config.payload))
            // put token in correct place
            body.put(provider.config.tokenCodeName ?: "code", code)

            // populate the headers
            for ((key, value) in headers) {
                conn.setRequestProperty(key, value)
            }

            // Do any more request-type specific things
            if(conn.getRequestProperty("Content-Type") == "application/x-www-form-urlencoded") {
                var bodyString = (provider.config.tokenCodeName ?: "code") + "=" + URLEncoder.encode(code, "UTF-8")

                provider.config.payload?.forEach { (key, value) ->
                    bodyString += "&$key=${URLEncoder.encode("$value", "UTF-8")}"
                }

                body = bodyString
            }

            // initiate connection
            conn.connect()

            // Set body
            OutputStreamWriter(conn.outputStream).use { writer ->
                writer.write(body.toString())
            }

            // Await response
            var response = ""
            if(conn.responseCode == HttpURLConnection.HTTP_OK) {
                // Read response
                response = conn.inputStream.bufferedReader().use { it.readText() }
            }  else {
                // Handle error
                val httpError = "HTTP CODE ${conn.responseCode} - ${conn.responseMessage}"
                error = AuthConnectErrors.TokenError(httpError)
                state.value = AuthConnectState.FAILED
                result = null
                logger.error("HTTP Token Fetch Failed", httpError)
                return@launch
            }

            // retrieve tokens on main thread context
            withContext(Dispatchers.Main) {
                // parse response
                val json: JSONObject = JSONObject(response)

                // set tokens
                result = AuthResult(provider, config).run {
                    initWithToken(json)
                    rawResult = response
                    this
                }

                // trigger state change
                state.value = AuthConnectState.SUCCESS
            }
        }
    }
}

fun fetchManifest(discoveryURL: String, logger: Logger?): JSONObject {
  if (discoveryURL.isEmpty()) throw AuthConnectErrors.ManifestError("Discovery Url is empty")
  val manifest: String
  try {
    val url = URL(discoveryURL)
    val connection = url.openConnection()
    // Both timeouts are in milliseconds, so a stalled discovery endpoint fails after about three
    // seconds per phase instead of hanging.
    connection.connectTimeout = 3000
    connection.readTimeout = 3000
    val inputStream = connection.getInputStream()
    manifest = inputStream.use { it.reader().readText() }
  } catch(error: Exception) {
    throw AuthConnectErrors.ManifestError("Could Not Fetch Manifest from Discovery Url: ${error.message}")
  }
  // Parse failures land here too, so malformed JSON surfaces as the same ManifestError as a
  // network failure.
  try {
    logger?.debug("Fetched Manifest", JSONObject(manifest))
    return JSONObject(manifest)
  } catch(error: Exception) {
    throw AuthConnectErrors.ManifestError("Could Not Fetch Manifest from Discovery Url: ${error.message}")
  }
}

fun buildURLParams(url: String, params: Map<String, String>): String {
  // appendQueryParameter percent-encodes each key and value; an empty map returns the parsed URL
  // unchanged.
  val builder = Uri.parse(url).buildUpon()
  params.forEach {
    builder.appendQueryParameter(it.key, it.value)
  }
  return builder.toString()
}
