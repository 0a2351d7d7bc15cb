/*
 * Single entry point for sign-in, embedded web pages and the music and device calls of the home
 * service. init stores the application context and builds the HTTP client, and every other call
 * depends on it having run. WebViews are kept in registrations by tag; each registration holds the
 * page callback plus any pending sign-in or authorize state, and one shared WebViewClient watches
 * for the two custom redirect URIs. openLogin loads the sign-in page, its redirect reaches
 * finishLogin, and a successful code trade saves the token that isLogin and authHeaders then read.
 * Data calls build a request through client and pass the raw reply to a ResponseCallback.
 */
package com.iflytek.home.sdk

import android.content.Context
import android.net.Uri
import android.preference.PreferenceManager
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.google.gson.Gson
import com.iflytek.home.sdk.callback.AuthResultCallback
import com.iflytek.home.sdk.callback.IFlyHomeCallback
import com.iflytek.home.sdk.callback.IFlyHomeLoginCallback
import com.iflytek.home.sdk.callback.IFlyHomeLogoutCallback
import com.iflytek.home.sdk.callback.ResponseCallback
import com.iflytek.home.sdk.client.Client
import com.iflytek.home.sdk.client.DeviceApi
import com.iflytek.home.sdk.client.LoginApi
import com.iflytek.home.sdk.client.MusicApi
import com.iflytek.home.sdk.client.RetrofitClient
import com.iflytek.home.sdk.model.AuthorizeBody
import com.iflytek.home.sdk.model.GroupBody
import com.iflytek.home.sdk.model.Login
import com.iflytek.home.sdk.model.MusicBody
import com.iflytek.home.sdk.model.UnlikeBody
import com.iflytek.home.sdk.model.VolumeBody
import com.iflytek.home.sdk.webview.ClientWrapper
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID

/**
 * The iFLYOS home SDK. Sign-in runs the OAuth code flow with PKCE in a registered WebView and keeps
 * the token where RetrofitClient reads it (default preferences, "accessToken"). Web pages load in
 * registered WebViews; data calls hand the reply text to a ResponseCallback.
 */
object IFlyHome {

    /**
     * The sign-in page sends the browser here with a code or an error; sdkWebViewClient catches it
     * by prefix, so it never loads.
     */
    private const val REDIRECT_URI = "iflyos://authorize"
    // The authorize page of a speaker ends here, with an error parameter when it failed.
    private const val AUTH_RESULT_URI = "iflyos://auth_result"
    /**
     * Name of the script object a page calls; register adds it and unregister removes it under
     * this name.
     */
    private const val JS_NAME = "IFlyHome"
    /**
     * Kinds passed to onLoginFailed: PAGE when the redirect carried no code, TOKEN when the code
     * could not be traded for a token.
     */
    private const val LOGIN_ERROR_PAGE = 1
    private const val LOGIN_ERROR_TOKEN = 2

    /**
     * Application context, so the singleton holds no Activity; set by init and used for
     * preferences.
     */
    private lateinit var context: Context
    private lateinit var clientId: String
    /**
     * isReady tests this field, and init sets context and clientId before it, so once it is set
     * the other two are set as well.
     */
    private lateinit var client: Client
    private val gson = Gson()
    /**
     * Keys are the tags handed out by register; because register first removes a WebView's old
     * entry, each WebView appears at most once.
     */
    private val registrations = HashMap<String, Registration>()

    /**
     * Must run before any other call; calling it again replaces the client and keeps existing
     * registrations.
     */
    fun init(context: Context, clientId: String) {
        this.context = context.applicationContext
        this.clientId = clientId
        client = RetrofitClient(this.context)
        client.initRetrofit()
    }

    fun isReady() = ::client.isInitialized

    /**
     * isReady is checked first because accessToken reads preferences through context, which is
     * lateinit.
     */
    fun isLogin() = isReady() && !accessToken().isNullOrEmpty()

    /**
     * Asks the caller to register a WebView under a new tag, then loads the sign-in page there.
     * Returns false when nothing was registered under that tag.
     */
    fun openLogin(callback: IFlyHomeLoginCallback): Boolean {
        if (!isReady()) return false
        // A fresh random tag, so the registration found below is the one made for this sign-in.
        val tag = UUID.randomUUID().toString()
        // The callback must call register with this tag before returning; a WebView registered
        // later is not found, and false is returned.
        if (!callback.openNewPage(tag)) return false
        val registration = registrations[tag] ?: return false
        val flags = Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
        // PKCE verifier: 32 random bytes as unpadded URL-safe Base64, which is 43 characters.
        val verifier = Base64.encodeToString(ByteArray(32).also { SecureRandom().nextBytes(it) }, flags)
        // The challenge is the SHA-256 of the verifier's bytes, encoded the same way, as S256
        // requires; the verifier itself stays in the registration for finishLogin.
        val challenge = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()), flags)
        // Both are stored before loadUrl, so the redirect handler finds them however soon the page
        // returns.
        registration.login = callback
        registration.codeVerifier = verifier
        registration.webView.loadUrl(webUrl("oauth/authorize")
                .addQueryParameter("client_id", clientId)
                .addQueryParameter("response_type", "code")
                .addQueryParameter("redirect_uri", REDIRECT_URI)
                .addQueryParameter("code_challenge", challenge)
                .addQueryParameter("code_challenge_method", "S256")
                .build().toString())
        return true
    }

    /**
     * The local token is dropped whatever the server answers.
     */
    fun logout(callback: IFlyHomeLogoutCallback) {
        // With no token there is nothing to end on the server, so success is reported without a
        // request.
        if (!isLogin()) {
            callback.onLogoutSuccess()
            return
        }
        client.createApi(LoginApi::class.java).logout().enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // The token is cleared before either callback, so isLogin is already false inside
                // them.
                saveAccessToken(null)
                // A reply that is not 2xx becomes an HttpException carrying that response.
                if (response.isSuccessful) callback.onLogoutSuccess() else callback.onLogoutFailed(HttpException(response))
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                saveAccessToken(null)
                callback.onLogoutFailed(t)
            }
        })
    }

    /**
     * The SDK's WebViewClient is asked before the callback's; a WebView has one registration.
     */
    @JvmOverloads
    fun register(webView: WebView, callback: IFlyHomeCallback, tag: String = UUID.randomUUID().toString()): String {
        // Any earlier tag of this WebView stops resolving; reusing a tag replaces whatever
        // registration was stored under it.
        unregister(webView)
        val registration = Registration(webView, callback)
        registrations[tag] = registration
        // Both clients are rebuilt from the callback's current getters each time register runs,
        // and ClientWrapper does the chaining.
        webView.webViewClient = ClientWrapper.wrapWebViewClient(sdkWebViewClient, callback.getWebViewClient())
        webView.webChromeClient = ClientWrapper.wrapWebChromeClient(callback.getWebChromeClient())
        // The registration itself is the script object, so page calls reach this WebView's own
        // callback.
        webView.addJavascriptInterface(registration, JS_NAME)
        return tag
    }

    fun unregister(webView: WebView) {
        // Removing from the values view removes the map entries; the script object is removed only
        // when an entry was found.
        if (registrations.values.removeAll { it.webView === webView }) {
            webView.removeJavascriptInterface(JS_NAME)
        }
    }

    /**
     * page is one of skills, accounts, clocks, controlled-devices, personal-sounds.
     */
    fun openWebPage(registerTag: String, page: String) {
        // An unknown tag does nothing. The bearer header goes with this first load only, not with
        // requests the page makes later.
        registrations[registerTag]?.webView?.loadUrl(webUrl("web/$page").build().toString(), authHeaders())
    }

    fun openAuthorizePage(webView: WebView, authUrl: String, callback: AuthResultCallback) {
        // Looked up by WebView identity, not by tag.
        val registration = registrations.values.firstOrNull { it.webView === webView }
        if (registration == null) {
            callback.onFailed("WebView not registered")
            return
        }
        // Replaces any pending callback, which is then never called.
        registration.authResult = callback
        webView.loadUrl(authUrl, authHeaders())
    }

    /**
     * Each data call reads client, so one made before init throws
     * UninitializedPropertyAccessException; the raw reply goes to the ResponseCallback.
     */
    fun getUserDevices(callback: ResponseCallback) = enqueue(client.createApi(DeviceApi::class.java).getUserDevices(), callback)

    fun deleteUserDevice(deviceId: String, callback: ResponseCallback) =
            enqueue(client.createApi(DeviceApi::class.java).deleteDevice(deviceId), callback)

    fun getMusicControlState(deviceId: String, callback: ResponseCallback) = enqueue(music().getPlayState(deviceId), callback)

    fun getMusicGroups(deviceId: String, callback: ResponseCallback) = enqueue(music().loadCategories(deviceId), callback)

    fun getMusicCollections(page: Int, limit: Int, callback: ResponseCallback) =
            enqueue(music().getMusicCollections(page, limit), callback)

    fun getSongs(groupId: String, page: Int, limit: Int, callback: ResponseCallback) =
            enqueue(music().getSongs(groupId, page, limit), callback)

    fun musicControlPlay(deviceId: String, musicId: String, callback: ResponseCallback) =
            enqueue(music().playMusic(json(MusicBody(deviceId, musicId))), callback)

    fun musicControlPlayGroup(deviceId: String, musicId: String, groupId: String, callback: ResponseCallback) =
            enqueue(music().playGroupMusic(json(GroupBody(deviceId, musicId, groupId))), callback)

    /**
     * Plays the liked list from the given entry.
     */
    fun musicControlPlayCollections(deviceId: String, collectionId: String, callback: ResponseCallback) =
            enqueue(music().playCollections(json(MusicBody(deviceId, collectionId))), callback)

    fun musicControlResume(deviceId: String, callback: ResponseCallback) = enqueue(music().resumeMusic(deviceId), callback)

    fun musicControlStop(deviceId: String, callback: ResponseCallback) = enqueue(music().stopMusic(deviceId), callback)

    fun musicControlNext(deviceId: String, callback: ResponseCallback) = enqueue(music().playNextMusic(deviceId), callback)

    fun musicControlPrevious(deviceId: String, callback: ResponseCallback) = enqueue(music().playPrevMusic(deviceId), callback)

    fun musicControlSetVolume(deviceId: String, volume: Int, callback: ResponseCallback) =
            enqueue(music().adjustVolume(json(VolumeBody(deviceId, volume))), callback)

    /**
     * Likes belong to the account, so no device goes with them.
     */
    fun likeMusic(musicId: String, callback: ResponseCallback) = enqueue(music().addToLike(json(MusicBody(null, musicId))), callback)

    /**
     * UnlikeBody also gets a null device; the default Gson leaves that key out of the JSON.
     */
    fun unlikeMusic(musicId: String, callback: ResponseCallback) = enqueue(music().unlike(json(UnlikeBody(null, musicId))), callback)

    /**
     * Reads client on each call, so a later init is picked up.
     */
    private fun music() = client.createApi(MusicApi::class.java)

    /**
     * Gson writes the model's fields; the content type is fixed to UTF-8 JSON.
     */
    private fun json(body: Any) = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(body))

    /**
     * Every HTTP reply, non-2xx included, goes to onResponse unchanged; only failures to get or
     * convert a reply reach onFailure.
     */
    private fun enqueue(call: Call<String>, callback: ResponseCallback) = call.enqueue(object : Callback<String> {
        override fun onResponse(call: Call<String>, response: Response<String>) = callback.onResponse(response)

        override fun onFailure(call: Call<String>, t: Throwable) = callback.onFailure(call, t)
    })

    /**
     * The base URL comes from the system property when it is set; !! throws when that value does
     * not parse. addPathSegments splits on slashes, so oauth/authorize adds two segments.
     */
    private fun webUrl(path: String) =
            HttpUrl.parse(System.getProperty("rsd.iflyos.url", "https://home.iflyos.cn"))!!.newBuilder().addPathSegments(path)

    /**
     * Null before any sign-in has been saved and after logout.
     */
    private fun accessToken() = PreferenceManager.getDefaultSharedPreferences(context).getString("accessToken", null)

    private fun saveAccessToken(token: String?) =
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("accessToken", token).apply()

    /**
     * Read again on each page load, so a new token applies from the next load.
     */
    private fun authHeaders() = mapOf("Authorization" to "Bearer ${accessToken()}")

    /**
     * Trades the code from the sign-in redirect for a token; the registration keeps its login
     * callback until a trade succeeds.
     */
    private fun finishLogin(uri: Uri, callback: IFlyHomeLoginCallback, verifier: String) {
        val code = uri.getQueryParameter("code")
        // A redirect without a code is a failure of the page; its error parameter, which may be
        // null, becomes the exception message.
        if (code.isNullOrEmpty()) {
            callback.onLoginFailed(LOGIN_ERROR_PAGE, IllegalStateException(uri.getQueryParameter("error")))
            return
        }
        // The verifier must be the one whose challenge went to the authorize page, or the server
        // cannot match them.
        val body = AuthorizeBody(clientId = clientId, code = code, codeVerifier = verifier)
        client.createApi(LoginApi::class.java).authorize(json(body)).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                // A non-2xx reply, a body Gson cannot parse and a null body all give null here and
                // fall into the failure branch.
                val login = if (response.isSuccessful) runCatching { gson.fromJson(response.body(), Login::class.java) }.getOrNull() else null
                val token = login?.accessToken
                if (token.isNullOrEmpty()) {
                    // login stays set on failure, so a later redirect in the same WebView can try
                    // again with the same verifier.
                    callback.onLoginFailed(LOGIN_ERROR_TOKEN, HttpException(response))
                } else {
                    saveAccessToken(token)
                    // Clears this callback from every registration holding it, so later redirects
                    // in those views are swallowed but ignored.
                    registrations.values.filter { it.login === callback }.forEach { it.login = null }
                    callback.onLoginSuccess()
                }
            }

            override fun onFailure(call: Call<String>, t: Throwable) = callback.onLoginFailed(LOGIN_ERROR_TOKEN, t)
        })
    }

    /**
     * One client shared by all registrations; it finds the registration from the WebView it is
     * called with.
     */
    private val sdkWebViewClient = object : WebViewClient() {

        // The request overload of the base class comes here too.
        @Suppress("OverridingDeprecatedMember", "DEPRECATION")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Unregistered views and null URLs load normally.
            val registration = registrations.values.firstOrNull { it.webView === view } ?: return false
            if (url == null) return false
            if (url.startsWith(REDIRECT_URI)) {
                val login = registration.login
                // openLogin sets login and codeVerifier together, so the !! holds; a redirect with
                // no pending login is still swallowed.
                if (login != null) finishLogin(Uri.parse(url), login, registration.codeVerifier!!)
                return true
            }
            if (url.startsWith(AUTH_RESULT_URI)) {
                val result = registration.authResult
                // Cleared before reporting, so each authorize page reports at most once; no error
                // parameter means success.
                registration.authResult = null
                val error = Uri.parse(url).getQueryParameter("error")
                if (error == null) result?.onSuccess() else result?.onFailed(error)
                return true
            }
            return false
        }
    }

    /**
     * One registered WebView. Its page reaches the callback through the script object JS_NAME;
     * those calls come on a background thread and are posted to the WebView.
     */
    private class Registration(val webView: WebView, val callback: IFlyHomeCallback) {
        /**
         * Pending sign-in callback; set by openLogin and cleared after a successful token trade.
         */
        var login: IFlyHomeLoginCallback? = null
        var codeVerifier: String? = null
        /**
         * Pending authorize-page callback, cleared when AUTH_RESULT_URI is reached.
         */
        var authResult: AuthResultCallback? = null

        @JavascriptInterface
        fun openNewPage(tag: String?) {
            // Arguments from the page may be null and are passed through as they are.
            webView.post { callback.openNewPage(tag) }
        }

        @JavascriptInterface
        fun closePage() {
            webView.post { callback.closePage() }
        }

        @JavascriptInterface
        fun updateTitle(title: String?) {
            webView.post { callback.updateTitle(title) }
        }

        @JavascriptInterface
        fun updateHeaderColor(color: String?) {
            webView.post { callback.updateHeaderColor(color) }
        }
    }
}
