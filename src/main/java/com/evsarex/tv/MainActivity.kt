/*
 * Runs the whole TV app on one full-screen activity: sign-in by server, user and password or by a
 * 10-digit PIN, then channel playback with a category strip, channel list, guide line, menu,
 * search and settings overlays. onCreate builds the managers and views, then checkSession either
 * replays the saved login or shows the sign-in choice. Every successful login goes through
 * handlePlaylistSuccess, which fills allChannels and categories, starts the heartbeat and plays
 * the last or first channel. The fields allChannels, filteredChannels, selectedCategory,
 * playingChannel and playingChannelGroup are shared state, and filterChannels and playChannel keep
 * the adapters in step with them. Keys go first to the focus manager and then to onKeyDown, and
 * touches on the video view drive brightness and volume gestures.
 */
package com.evsarex.tv

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsarex.tv.adapter.CategoryAdapter
import com.evsarex.tv.adapter.ChannelAdapter
import com.evsarex.tv.model.Channel
import com.evsarex.tv.model.EpgProgramme
import com.evsarex.tv.utils.DeviceManager
import com.evsarex.tv.utils.DpadFocusManager
import com.evsarex.tv.utils.EpgManager
import com.evsarex.tv.utils.PlayerManager
import com.evsarex.tv.utils.PlaylistManager
import com.evsarex.tv.utils.ServerConfig
import com.evsarex.tv.utils.SessionManager
import com.evsarex.tv.utils.UIManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import okhttp3.OkHttpClient

/**
 * The lateinit views and managers below are assigned in onCreate before any listener can fire, so
 * no code may read them before initViews and setupManagers have run.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var uiManager: UIManager
    private lateinit var playerManager: PlayerManager
    private lateinit var focusManager: DpadFocusManager
    /**
     * Assigned in setupGestures, which runs from setupManagers and again on every onResume.
     * onKeyDown relies on it for the volume keys.
     */
    private lateinit var audioManager: AudioManager
    /**
     * Rebuilt on each setupGestures call, so the touch listener always feeds the newest detector.
     */
    private lateinit var gestureDetector: GestureDetector
    
    // Views
    private lateinit var uiOverlay: View
    private lateinit var masterMenu: View
    private lateinit var searchOverlay: View
    private lateinit var settingsOverlay: View
    private lateinit var loginLayout: View
    private lateinit var loadingBar: ProgressBar
    private lateinit var playerLoading: ProgressBar
    private lateinit var categoryList: RecyclerView
    private lateinit var channelList: RecyclerView
    private lateinit var brightnessBar: ProgressBar
    private lateinit var volumeBar: ProgressBar
    private lateinit var epgContainer: View

    // Login UI
    private lateinit var loginHeader: View
    private lateinit var methodSelectionContainer: View
    private lateinit var xtreamFormContainer: View
    private lateinit var pinFormContainer: View

    // Xtream Form
    private lateinit var serverInput: EditText
    private lateinit var userInput: EditText
    private lateinit var passInput: EditText
    private lateinit var serverErrorText: TextView
    private lateinit var userErrorText: TextView
    private lateinit var passErrorText: TextView
    private lateinit var loginBtn: Button
    private lateinit var btnShowHidePass: ImageButton

    // PIN Form
    private lateinit var pinInput: EditText
    private lateinit var pinErrorText: TextView
    private lateinit var pinLoginBtn: Button

    private lateinit var searchBox: EditText
    private lateinit var searchResultList: RecyclerView

    // Logic Components
    private lateinit var deviceManager: DeviceManager
    private lateinit var sessionManager: SessionManager
    private lateinit var playlistManager: PlaylistManager
    private lateinit var epgManager: EpgManager
    
    private lateinit var channelAdapter: ChannelAdapter
    private lateinit var searchAdapter: ChannelAdapter
    private lateinit var categoryAdapter: CategoryAdapter

    /**
     * Toggled by the eye button. logout and handleAutomaticLoginFailure reset it to false together
     * with the input type and icon, so all three always agree.
     */
    private var isPasswordVisible = false

    /**
     * The full channel list from the last successful login, replaced wholesale in
     * handlePlaylistSuccess. It is the source for category filtering, search, zapping and
     * restoring the last channel.
     */
    private val allChannels = mutableListOf<Channel>()
    /**
     * The channel adapter's backing list. filterChannels rebuilds it in place with clear and
     * addAll, so the adapter keeps the same list instance.
     */
    private val filteredChannels = mutableListOf<Channel>()
    /**
     * Backing list of the search adapter, refilled in place by performSearch and cleared when the
     * search overlay opens.
     */
    private val searchResults = mutableListOf<Channel>()
    /**
     * After a login this always starts with "Favorite" and "All", followed by the server's
     * categories. It is empty before the first login, which is why moveCategory checks for
     * emptiness.
     */
    private val categories = mutableListOf<String>()
    /**
     * Channel ids, loaded from preferences before the layout is set and written back on every
     * toggle in showFavoriteDialog.
     */
    private val favoriteIds = mutableSetOf<String>()
    /**
     * Null until the first playChannel call. It is compared by id for zapping, for dropping a
     * stale short guide, and for a repeat selection.
     */
    private var playingChannel: Channel? = null
    /**
     * Group of the playing channel. Opening the overlay refilters to it, falling back to "All",
     * and the category adapter uses it for highlighting.
     */
    private var playingChannelGroup: String? = null
    /**
     * Name of the category currently listed. filterChannels skips the work when asked for this
     * same name unless smoothScroll is set.
     */
    private var selectedCategory = "All"
    
    /**
     * Counts Back presses made when no overlay is open. The reset task clears it 2 s after the
     * latest counted press.
     */
    private var backPressCount = 0
    private val backPressHandler = Handler(Looper.getMainLooper())
    /**
     * Runs on the main looper, so it never races with onKeyDown.
     */
    private val resetBackPress = Runnable { backPressCount = 0 }
    
    private val heartbeatHandler = Handler(Looper.getMainLooper())
    /**
     * A self-reposting chain. Every place that starts it removes pending copies first, so at most
     * one chain runs.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            sendHeartbeat()
            heartbeatHandler.postDelayed(this, 180000) // 3 minutes
        }
    }
    /**
     * One client shared by the playlist and guide managers.
     */
    private val client = OkHttpClient.Builder().build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the display awake during playback and routes the hardware volume keys to the music
        // stream that the player and the gestures use.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        
        // The logic components are created before the layout because loadFavorites and the later
        // setup steps do not depend on views, while the playlist and guide managers share one
        // client and DeviceManager.
        deviceManager = DeviceManager(this)
        sessionManager = SessionManager(this)
        playlistManager = PlaylistManager(client, deviceManager)
        epgManager = EpgManager(this, client, deviceManager)
        
        loadFavorites()
        setContentView(R.layout.activity_main)
        goFullScreen()

        // initViews must come before setupManagers, because the managers receive uiOverlay, the
        // lists and the search views found there.
        initViews()
        setupManagers()
        setupRecyclerViews()
        setupMasterMenu()
        setupSettingsNavigation()
        setupSearch()

        // Called last, because its login callbacks use the category, channel and search adapters
        // built above.
        checkSession()
    }

    /**
     * With a saved session, only the login layout's loading bar is shown and the saved method is
     * replayed with isAuto set, so any failure goes through handleAutomaticLoginFailure. The
     * settings Refresh button reuses this to reload the playlist.
     */
    private fun checkSession() {
        if (sessionManager.hasSession()) {
            loginLayout.visibility = View.VISIBLE
            loginHeader.visibility = View.GONE
            methodSelectionContainer.visibility = View.GONE
            loadingBar.visibility = View.VISIBLE
            
            val method = sessionManager.getLoginMethod()
            if (method == SessionManager.LoginMethod.XTREAM) {
                performXtreamLogin(sessionManager.getServerUrl()!!, sessionManager.getUsername()!!, sessionManager.getPassword()!!, true)
            } else if (method == SessionManager.LoginMethod.PIN) {
                performPinLogin(sessionManager.getPin()!!, true)
            } else {
                showLoginMethodSelection()
            }
        } else {
            showLoginMethodSelection()
        }
    }

    /**
     * Resets the login screen to the two-button choice, with both forms and the bar hidden and
     * D-pad focus on the server-login button.
     */
    private fun showLoginMethodSelection() {
        loginLayout.visibility = View.VISIBLE
        loginHeader.visibility = View.VISIBLE
        methodSelectionContainer.visibility = View.VISIBLE
        xtreamFormContainer.visibility = View.GONE
        pinFormContainer.visibility = View.GONE
        loadingBar.visibility = View.GONE
        
        findViewById<TextView>(R.id.loginSubtitle).setText(R.string.choose_signin_method)
        findViewById<View>(R.id.btnXtreamLogin).requestFocus()
    }

    /**
     * DpadFocusManager gets callbacks into this activity instead of copies of state. Its
     * category-index lambda reads categories and selectedCategory at call time, so it always sees
     * the current values.
     */
    private fun setupManagers() {
        playerManager = PlayerManager(this, playerLoading)
        playerManager.attachViews(
            findViewById(R.id.videoView),
            findViewById(R.id.ijkVideoView)
        )
        
        uiManager = UIManager(uiOverlay, categoryList, channelList)
        setupGestures()
        uiOverlay.setOnClickListener { uiManager.hideUI() }

        focusManager = DpadFocusManager(
            categoryList,
            channelList,
            uiOverlay,
            { uiManager.hideUI() },
            { showUI() },
            { moveCategory(1) },
            { moveCategory(-1) },
            { categories.indexOf(selectedCategory) },
            searchResultList,
            searchBox
        )
    }

    /**
     * Steps through categories with clamping, not wrapping. With [Favorite, All, News] and All
     * selected, -1 selects Favorite, and another -1 clamps to 0, equals the current index and
     * returns without refiltering. If selectedCategory is missing, indexOf gives -1, so +1 selects
     * index 0.
     */
    private fun moveCategory(delta: Int) {
        if (categories.isEmpty()) return
        val currentIdx = categories.indexOf(selectedCategory)
        var nextIdx = currentIdx + delta
        if (nextIdx < 0) nextIdx = 0
        if (nextIdx >= categories.size) nextIdx = categories.size - 1
        
        if (nextIdx == currentIdx) return
        
        val nextCat = categories[nextIdx]
        selectedCategory = nextCat
        // smoothScroll must be true here: selectedCategory already equals nextCat, so
        // filterChannels would otherwise return early and not rebuild the list.
        filterChannels(nextCat, smoothScroll = true)
        categoryAdapter.updateSelection(selectedCategory, playingChannelGroup)
        categoryList.smoothScrollToPosition(nextIdx)
    }

    /**
     * Stops the heartbeat chain so nothing is sent while the activity is in the background.
     */
    override fun onPause() {
        super.onPause()
        heartbeatHandler.removeCallbacks(heartbeat)
        playerManager.pausePlayer()
    }

    /**
     * Re-enters immersive mode and rebuilds the gesture detector on each return. With a session,
     * the heartbeat fires immediately and then every three minutes. This also runs right after
     * onCreate, where sendHeartbeat returns early while the login screen is still visible.
     */
    override fun onResume() {
        super.onResume()
        goFullScreen()
        playerManager.resumePlayer()
        setupGestures()
        if (sessionManager.hasSession()) {
            heartbeatHandler.removeCallbacks(heartbeat)
            heartbeatHandler.post(heartbeat)
        }
    }

    /**
     * Pending heartbeat and back-press posts are dropped and requests cancelled before the
     * managers are released, so no queued task touches a released manager.
     */
    override fun onDestroy() {
        heartbeatHandler.removeCallbacksAndMessages(null)
        playlistManager.cancelAllRequests()
        epgManager.cancelAllRequests()
        backPressHandler.removeCallbacksAndMessages(null)
        uiManager.release()
        playerManager.release()
        super.onDestroy()
    }

    /**
     * Skipped when there is no session or while the login screen is showing. A failure that
     * carries a message ends the session: the player stops, the session is cleared, the chain
     * stops and the sign-in choice appears. A failure with a null message leaves everything
     * running.
     */
    private fun sendHeartbeat() {
        if (!sessionManager.hasSession() || loginLayout.visibility == View.VISIBLE) return
        
        val isPin = sessionManager.getLoginMethod() == SessionManager.LoginMethod.PIN
        // PIN sessions use a fixed portal base. Xtream sessions use the saved server URL, or an
        // empty base if none is stored.
        val base = if (isPin) "https://portal.example" else (sessionManager.getServerUrl() ?: "")
        
        playlistManager.heartbeat(base, sessionManager.getUsername(), sessionManager.getPassword(), sessionManager.getPin()) { success, msg ->
            if (!success && msg != null) {
                if (!isFinishing && !isDestroyed) {
                    // runOnUiThread runs the block at once on the main thread, or posts it there
                    // from any other thread, so the view changes are made on the main thread
                    // either way.
                    runOnUiThread {
                        playerManager.stop()
                        sessionManager.clear()
                        heartbeatHandler.removeCallbacks(heartbeat)
                        showLoginMethodSelection()
                        Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }

    private fun goFullScreen() {
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    /**
     * Looks up every view once into the lateinit fields and wires the login screen, whose two
     * entry buttons each hide the choice and open one form with focus on its first field.
     */
    private fun initViews() {
        uiOverlay = findViewById(R.id.uiOverlay)
        masterMenu = findViewById(R.id.masterMenu)
        searchOverlay = findViewById(R.id.searchOverlay)
        settingsOverlay = findViewById(R.id.settingsOverlay)
        loginLayout = findViewById(R.id.loginLayout)
        loadingBar = findViewById(R.id.loadingBar)
        playerLoading = findViewById(R.id.playerLoading)
        categoryList = findViewById(R.id.categoryList)
        channelList = findViewById(R.id.channelList)
        searchResultList = findViewById(R.id.searchResultList)
        searchBox = findViewById(R.id.searchBox)
        volumeBar = findViewById(R.id.volumeBar)
        brightnessBar = findViewById(R.id.brightnessBar)
        epgContainer = findViewById(R.id.epgContainer)
        
        loginHeader = findViewById(R.id.loginHeader)
        methodSelectionContainer = findViewById(R.id.methodSelectionContainer)
        xtreamFormContainer = findViewById(R.id.xtreamFormContainer)
        pinFormContainer = findViewById(R.id.pinFormContainer)

        serverInput = findViewById(R.id.serverInput)
        userInput = findViewById(R.id.userInput)
        passInput = findViewById(R.id.passInput)
        pinInput = findViewById(R.id.pinInput)
        serverErrorText = findViewById(R.id.serverErrorText)
        userErrorText = findViewById(R.id.userErrorText)
        passErrorText = findViewById(R.id.passErrorText)
        pinErrorText = findViewById(R.id.pinErrorText)
        loginBtn = findViewById(R.id.loginBtn)
        pinLoginBtn = findViewById(R.id.pinLoginBtn)
        btnShowHidePass = findViewById(R.id.btnShowHidePass)

        findViewById<View>(R.id.btnXtreamLogin).setOnClickListener {
            loginHeader.visibility = View.GONE
            methodSelectionContainer.visibility = View.GONE
            xtreamFormContainer.visibility = View.VISIBLE
            findViewById<TextView>(R.id.loginSubtitle).setText(R.string.xtream_login_title)
            serverInput.requestFocus()
        }

        findViewById<View>(R.id.btnPinLogin).setOnClickListener {
            loginHeader.visibility = View.GONE
            methodSelectionContainer.visibility = View.GONE
            pinFormContainer.visibility = View.VISIBLE
            findViewById<TextView>(R.id.loginSubtitle).setText(R.string.signin_with_pin)
            pinInput.requestFocus()
        }

        // Validates all three fields at once and shows each error. Focus goes to the first empty
        // field in the order server, user, password, and hasError records that focus has already
        // moved. For example, with the server filled and user and password empty, both errors show
        // and focus lands on the user field.
        loginBtn.setOnClickListener {
            val server = serverInput.text.toString().trim()
            val user = userInput.text.toString().trim()
            val pass = passInput.text.toString().trim()
            var hasError = false

            if (server.isEmpty()) {
                serverErrorText.text = getString(R.string.error_invalid_server)
                serverErrorText.visibility = View.VISIBLE
                serverInput.requestFocus()
                hasError = true
            }
            if (user.isEmpty()) {
                userErrorText.text = getString(R.string.error_empty_username)
                userErrorText.visibility = View.VISIBLE
                if (!hasError) userInput.requestFocus()
                hasError = true
            }
            if (pass.isEmpty()) {
                passErrorText.text = getString(R.string.error_empty_password)
                passErrorText.visibility = View.VISIBLE
                if (!hasError) passInput.requestFocus()
                hasError = true
            }
            
            if (!hasError) {
                performXtreamLogin(server, user, pass)
            }
        }

        // Uses the same exactly-ten-digits rule as the PIN text watcher, so a click is ignored
        // unless the watcher would also have enabled the button.
        pinLoginBtn.setOnClickListener {
            val pin = pinInput.text.toString().trim()
            val pinValid = pin.length == 10 && pin.matches(Regex("^[0-9]{10}$"))
            if (pinValid) {
                performPinLogin(pin)
            }
        }

        // Each field's watcher hides that field's error as soon as the text changes.
        serverInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { serverErrorText.visibility = View.GONE }
            override fun afterTextChanged(s: Editable?) {}
        })

        userInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { userErrorText.visibility = View.GONE }
            override fun afterTextChanged(s: Editable?) {}
        })

        passInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { passErrorText.visibility = View.GONE }
            override fun afterTextChanged(s: Editable?) {}
        })

        // The PIN button starts disabled and dimmed until the watcher sees a valid PIN.
        pinLoginBtn.isEnabled = false
        pinLoginBtn.alpha = 0.5f

        pinInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val pin = s?.toString()?.trim() ?: ""
                val isValid = pin.length == 10 && pin.matches(Regex("^[0-9]{10}$"))
                pinLoginBtn.isEnabled = isValid
                pinLoginBtn.alpha = if (isValid) 1.0f else 0.5f
                // "12345" shows the error and keeps the button off. "1234567890" hides the error
                // and enables the button. "12345abcde" has ten characters but fails the digit
                // rule, so the error is hidden and the button stays off. INVISIBLE keeps the
                // error's space in the layout.
                pinErrorText.visibility = if (pin.isNotEmpty() && pin.length < 10) View.VISIBLE else View.INVISIBLE
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // The keyboard's Done key submits only when the button is enabled. Returning false leaves
        // the key to the default handling.
        pinInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (pinLoginBtn.isEnabled) {
                    pinLoginBtn.performClick()
                    true
                } else false
            } else false
        }

        // Switches the input type between visible and hidden password, then puts the cursor back
        // at the end of the text.
        btnShowHidePass.setOnClickListener {
            isPasswordVisible = !isPasswordVisible
            if (isPasswordVisible) {
                passInput.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                btnShowHidePass.setImageResource(R.drawable.ic_eye_off)
                btnShowHidePass.contentDescription = getString(R.string.desc_hide_password)
            } else {
                passInput.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                btnShowHidePass.setImageResource(R.drawable.ic_eye)
                btnShowHidePass.contentDescription = getString(R.string.desc_show_password)
            }
            passInput.setSelection(passInput.text.length)
        }

        findViewById<View>(R.id.btnBackFromXtream).setOnClickListener { showLoginMethodSelection() }
        findViewById<View>(R.id.btnBackFromPin).setOnClickListener { showLoginMethodSelection() }

        // A tap on the root toggles the overlay and hands toggleUI a refilter to the playing
        // channel's group, or "All" when nothing is playing.
        findViewById<View>(R.id.mainRoot).setOnClickListener {
            uiManager.toggleUI({ 
                filterChannels(playingChannelGroup ?: "All", smoothScroll = true)
            })
        }
    }

    /**
     * Locks both forms during a request and shows the loading bar. On re-enable, the PIN button
     * reflects the current PIN's validity instead of simply turning on.
     */
    private fun setLoginFormEnabled(enabled: Boolean) {
        serverInput.isEnabled = enabled
        userInput.isEnabled = enabled
        passInput.isEnabled = enabled
        btnShowHidePass.isEnabled = enabled
        loginBtn.isEnabled = enabled
        loginBtn.text = getString(if (enabled) R.string.action_signin else R.string.action_signing_in)
        
        pinInput.isEnabled = enabled
        val pin = pinInput.text.toString()
        val validPin = pin.matches(Regex("^[0-9]{10}$"))
        pinLoginBtn.isEnabled = enabled && validPin
        pinLoginBtn.alpha = if (pinLoginBtn.isEnabled) 1.0f else 0.5f
        pinLoginBtn.text = getString(if (enabled) R.string.action_continue else R.string.action_signing_in)
        
        findViewById<View>(R.id.btnBackFromXtream).isEnabled = enabled
        findViewById<View>(R.id.btnBackFromPin).isEnabled = enabled
        loadingBar.visibility = if (enabled) View.GONE else View.VISIBLE
    }

    /**
     * Pending playlist requests are cancelled first, so a result from an earlier attempt cannot
     * land after this one. An empty normalized URL is rejected before any request is made. On an
     * auto-login, that path calls handleAutomaticLoginFailure with no message, which clears the
     * saved session.
     */
    private fun performXtreamLogin(server: String, user: String, pass: String, isAuto: Boolean = false) {
        playlistManager.cancelAllRequests()
        val normalizedServer = ServerConfig.normalizeUrl(server)
        if (normalizedServer.isEmpty()) {
            runOnUiThread {
                serverErrorText.text = getString(R.string.error_invalid_server)
                serverErrorText.visibility = View.VISIBLE
                if (isAuto) handleAutomaticLoginFailure()
            }
            return
        }

        setLoginFormEnabled(false)
        hideKeyboard()

        playlistManager.fetchXtreamData(normalizedServer, user, pass, object : PlaylistManager.PlaylistCallback {
            override fun onSuccess(channels: List<Channel>, cats: List<String>, epgUrl: String?) {
                // The isFinishing and isDestroyed guards drop results that arrive after the
                // activity is closing.
                if (isFinishing || isDestroyed) return
                // The session is saved only after success, with the normalized URL, so later
                // auto-logins and short-guide requests use that URL.
                sessionManager.saveXtreamSession(normalizedServer, user, pass)
                handlePlaylistSuccess(channels, cats, epgUrl)
            }

            override fun onError(message: String) {
                if (isFinishing || isDestroyed) return
                runOnUiThread {
                    setLoginFormEnabled(true)
                    // Auto-login errors go to handleAutomaticLoginFailure, which decides whether
                    // the saved session is kept. Manual errors only show a toast and leave the
                    // form filled in.
                    if (isAuto) handleAutomaticLoginFailure(message)
                    else Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Follows the same pattern as performXtreamLogin, without a local validity check, and saves a
     * PIN session on success.
     */
    private fun performPinLogin(pin: String, isAuto: Boolean = false) {
        playlistManager.cancelAllRequests()
        setLoginFormEnabled(false)
        hideKeyboard()

        playlistManager.loginWithPin(pin, object : PlaylistManager.PlaylistCallback {
            override fun onSuccess(channels: List<Channel>, cats: List<String>, epgUrl: String?) {
                if (isFinishing || isDestroyed) return
                sessionManager.savePinSession(pin)
                handlePlaylistSuccess(channels, cats, epgUrl)
            }

            override fun onError(message: String) {
                if (isFinishing || isDestroyed) return
                runOnUiThread {
                    setLoginFormEnabled(true)
                    if (isAuto) handleAutomaticLoginFailure(message)
                    else Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Runs on the main thread and restarts the heartbeat with a full three-minute delay. It then
     * replaces the channels and rebuilds the categories: for example, cats ["News", "Sports"]
     * becomes [Favorite, All, News, Sports]. The channel whose URL was played last is resumed, or
     * else the first channel. The guide is fetched only when an EPG URL was supplied.
     */
    private fun handlePlaylistSuccess(channels: List<Channel>, cats: List<String>, epgUrl: String?) {
        runOnUiThread {
            heartbeatHandler.removeCallbacks(heartbeat)
            heartbeatHandler.postDelayed(heartbeat, 180000)
            
            allChannels.clear()
            allChannels.addAll(channels)
            categories.clear()
            categories.add("Favorite")
            categories.add("All")
            categories.addAll(cats)
            categoryAdapter.updateList(categories, selectedCategory, playingChannelGroup)
            
            loginLayout.visibility = View.GONE
            loadingBar.visibility = View.GONE
            
            val lastUrl = sessionManager.getLastChannelUrl()
            val last = allChannels.find { it.url == lastUrl }
            // playChannel is called with hide left true, so the overlay is closed after login.
            if (last != null) playChannel(last) 
            else if (allChannels.isNotEmpty()) playChannel(allChannels[0])
            
            if (epgUrl != null) {
                epgManager.fetchXmltv(epgUrl) { }
            }
        }
    }

    /**
     * Hides the soft keyboard for whichever view has focus, and does nothing when no view has
     * focus.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
    }

    /**
     * Makes the four menu entries focusable for the D-pad and paints the focused one; background
     * resource 0 clears the highlight. Exit closes every activity in the task.
     */
    private fun setupMasterMenu() {
        val buttons = listOf(R.id.btnAllLayout, R.id.btnSearchLayout, R.id.btnSettingsLayout, R.id.btnExitLayout)
        buttons.forEach { id ->
            val layout = findViewById<View>(id)
            layout.isFocusable = true
            layout.setOnFocusChangeListener { v, hasFocus ->
                v.setBackgroundResource(if (hasFocus) R.drawable.list_item_focused else 0)
            }
        }

        findViewById<View>(R.id.btnAllLayout).setOnClickListener {
            masterMenu.visibility = View.GONE
        }

        // Each opening starts a fresh search: the text box and the results list are both cleared.
        findViewById<View>(R.id.btnSearchLayout).setOnClickListener {
            masterMenu.visibility = View.GONE
            searchOverlay.visibility = View.VISIBLE
            searchBox.requestFocus()
            searchBox.setText("")
            searchResults.clear()
            searchAdapter.updateList(emptyList(), playingChannel?.url)
        }

        findViewById<View>(R.id.btnSettingsLayout).setOnClickListener {
            masterMenu.visibility = View.GONE
            settingsOverlay.visibility = View.VISIBLE
            findViewById<View>(R.id.checkAutoStart).requestFocus()
        }

        findViewById<View>(R.id.btnExitLayout).setOnClickListener {
            finishAffinity()
        }
    }

    /**
     * The second callback plays the chosen channel with the overlay left open and closes the
     * search. The third opens the favorite dialog. The search list shares searchResults with
     * performSearch.
     */
    private fun setupSearch() {
        searchAdapter = ChannelAdapter(
            searchResults, 
            playingChannel?.url, 
            { },
            { channel ->
                playChannel(channel, hide = false)
                searchOverlay.visibility = View.GONE
            },
            { channel -> showFavoriteDialog(channel) }
        )
        searchResultList.layoutManager = LinearLayoutManager(this)
        searchResultList.adapter = searchAdapter

        // Search runs on the IME search action
        searchBox.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                performSearch(searchBox.text.toString())
                hideKeyboard()
                true
            } else false
        }
    }

    /**
     * Case-insensitive substring match on the channel name across all channels. For example,
     * "news" matches "World NEWS HD", and an empty query leaves the list empty.
     */
    private fun performSearch(query: String) {
        searchResults.clear()
        if (query.isNotEmpty()) {
            searchResults.addAll(allChannels.filter { it.name.contains(query, true) })
        }
        searchAdapter.updateList(searchResults, playingChannel?.url)
    }

    /**
     * Auto-start is saved as soon as it is ticked. Close returns to the menu with focus on
     * Settings, Reset is a full logout, and Refresh reruns checkSession, which reloads the
     * playlist from the saved session.
     */
    private fun setupSettingsNavigation() {
        val closeBtn = findViewById<Button>(R.id.btnSettingsClose)
        val autoStartCheck = findViewById<CheckBox>(R.id.checkAutoStart)
        val refreshBtn = findViewById<TextView>(R.id.btnRefresh)
        val resetBtn = findViewById<TextView>(R.id.btnReset)
        val resizeSpinner = findViewById<Spinner>(R.id.aspectSpinner)

        autoStartCheck.isChecked = sessionManager.getAutoStart()
        autoStartCheck.setOnCheckedChangeListener { _, isChecked ->
            sessionManager.setAutoStart(isChecked)
        }

        closeBtn.setOnClickListener {
            settingsOverlay.visibility = View.GONE
            masterMenu.visibility = View.VISIBLE
            findViewById<View>(R.id.btnSettingsLayout).requestFocus()
        }
        resetBtn.setOnClickListener { logout() }
        refreshBtn.setOnClickListener {
            checkSession()
            settingsOverlay.visibility = View.GONE
        }

        val resizeModes = arrayOf("Auto (Fit)", "Stretch (Full)", "Zoom")
        val spinnerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, resizeModes)
        resizeSpinner.adapter = spinnerAdapter
        resizeSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The spinner position (0, 1 or 2, matching the three labels) is passed straight
                // to setResizeMode.
                playerManager.setResizeMode(position)
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }
    }

    /**
     * The channel list is vertical and the category strip horizontal. Both adapters wrap the
     * activity's own lists, which are later refilled in place. A category click refilters, and the
     * category adapter's second callback moves focus to the first channel.
     */
    private fun setupRecyclerViews() {
        channelAdapter = ChannelAdapter(
            filteredChannels, 
            playingChannel?.url, 
            { _ -> uiManager.showUI { } },
            { channel -> playChannel(channel, hide = false) },
            { channel -> showFavoriteDialog(channel) }
        )
        channelList.layoutManager = LinearLayoutManager(this)
        channelList.adapter = channelAdapter

        categoryAdapter = CategoryAdapter(
            categories, 
            selectedCategory, 
            playingChannelGroup, 
            { name, _ -> filterChannels(name) }, 
            { _ -> uiManager.focusChannel(0) }
        )
        categoryList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        categoryList.adapter = categoryAdapter
    }

    /**
     * smoothScroll doubles as a force flag that bypasses the same-category shortcut. "Favorite"
     * filters by id, "All" copies every channel, and any other name matches the group ignoring
     * case, so "news" lists channels in group "News".
     */
    private fun filterChannels(category: String, smoothScroll: Boolean = false) {
        if (selectedCategory == category && !smoothScroll) return
        selectedCategory = category
        val newList = when (category) {
            "Favorite" -> allChannels.filter { favoriteIds.contains(it.id) }
            "All" -> allChannels.toList()
            else -> allChannels.filter { it.group.equals(category, ignoreCase = true) }
        }
        filteredChannels.clear()
        filteredChannels.addAll(newList)
        channelAdapter.updateList(filteredChannels, playingChannel?.url)
        categoryAdapter.updateSelection(selectedCategory, playingChannelGroup)
    }

    /**
     * Copies the stored set into favoriteIds instead of keeping the set returned by preferences.
     * Missing data gives an empty set.
     */
    private fun loadFavorites() {
        val prefs = getSharedPreferences("NSTV_FAV", Context.MODE_PRIVATE)
        favoriteIds.clear()
        favoriteIds.addAll(prefs.getStringSet("fav_ids", emptySet()) ?: emptySet())
    }

    /**
     * Writes the live set under the same file and key that loadFavorites reads.
     */
    private fun saveFavorites() {
        getSharedPreferences("NSTV_FAV", Context.MODE_PRIVATE)
            .edit()
            .putStringSet("fav_ids", favoriteIds)
            .apply()
    }

    private fun showFavoriteDialog(channel: Channel) {
        // The favorite state is read when the dialog opens, and OK flips exactly that state.
        val isFav = favoriteIds.contains(channel.id)
        val msg = if (isFav) "Delete from favorite?" else "Add to favorite?"
        AlertDialog.Builder(this)
            .setTitle("Favorite")
            .setMessage("${channel.name}\n$msg")
            .setPositiveButton("OK") { _, _ ->
                if (isFav) favoriteIds.remove(channel.id) else favoriteIds.add(channel.id)
                saveFavorites()
                // When the Favorite list is on screen, it is refiltered so a removed channel
                // disappears at once.
                if (selectedCategory == "Favorite") filterChannels("Favorite", smoothScroll = true)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Choosing the channel that is already playing while the overlay is open only hides the
     * overlay and does not restart the stream. Otherwise the URL is stored for the next login,
     * both lists mark the channel as playing, and the guide is refreshed. List clicks pass hide =
     * false to keep the overlay open.
     */
    private fun playChannel(channel: Channel, hide: Boolean = true) {
        if (playingChannel?.id == channel.id && uiOverlay.visibility == View.VISIBLE) {
            uiManager.hideUI()
            return
        }
        playingChannel = channel
        sessionManager.setLastChannelUrl(channel.url)
        playingChannelGroup = channel.group
        playerManager.play(channel)
        
        categoryAdapter.updateSelection(selectedCategory, playingChannelGroup)
        channelAdapter.updatePlayingUrl(channel.url)
        searchAdapter.updatePlayingUrl(channel.url)
        updateEpg(channel)
        if (hide) uiManager.hideUI()
    }

    private fun updateEpg(channel: Channel) {
        // Hidden first, so the previous channel's guide never lingers when the new one has no
        // data.
        epgContainer.visibility = View.GONE
        
        // Uses epgChannelId, falling back to tvgId. When the loaded guide has nothing, only Xtream
        // sessions ask the server for a short guide, using the id without its prefix
        // ("xtream:1234" becomes "1234"). PIN sessions then show no guide.
        val progs = epgManager.getProgramsForChannel(channel.epgChannelId ?: channel.tvgId)
        if (progs.isNotEmpty()) { 
            displayEpg(progs)
        } else if (sessionManager.getLoginMethod() == SessionManager.LoginMethod.XTREAM) {
            epgManager.fetchShortEpg(
                sessionManager.getServerUrl()!!, 
                sessionManager.getUsername()!!, 
                sessionManager.getPassword()!!, 
                channel.id.removePrefix("xtream:")
            ) { shortProgs ->
                // A guide that arrives after a zap belongs to the previous channel and is dropped.
                runOnUiThread { if (shortProgs.isNotEmpty() && playingChannel?.id == channel.id) displayEpg(shortProgs) }
            }
        }
    }

    /**
     * current is the programme whose start is at or before now and whose stop is after it. next is
     * the earliest programme starting at or after now. At 20:30, with A from 20:00 to 21:00 and B
     * from 21:00 to 22:00, A is current and B is next. Without a current programme, the container
     * stays hidden.
     */
    private fun displayEpg(programs: List<EpgProgramme>) {
        val titleView = findViewById<TextView>(R.id.currentProgramTitle)
        val timeView = findViewById<TextView>(R.id.currentProgramTime)
        val nextView = findViewById<TextView>(R.id.nextProgramTitle)
        val now = System.currentTimeMillis()
        
        val current = programs.find { now >= it.start && now < it.stop }
        val next = programs.filter { it.start >= now }.minByOrNull { it.start }
        
        if (current != null) {
            epgContainer.visibility = View.VISIBLE
            titleView.text = current.title
            val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
            timeView.text = getString(R.string.epg_time_range, timeFormat.format(Date(current.start)), timeFormat.format(Date(current.stop)))
            if (next != null) {
                nextView.visibility = View.VISIBLE
                nextView.text = getString(R.string.epg_next, next.title, timeFormat.format(Date(next.start)))
            } else {
                nextView.visibility = View.GONE
            }
        }
    }

    /**
     * Clears the session and resets both forms to a clean choice screen. The heartbeat chain keeps
     * running, but sendHeartbeat returns early without a session.
     */
    private fun logout() {
        playlistManager.cancelAllRequests()
        sessionManager.clear()
        playerManager.stop()
        uiManager.hideUI()
        settingsOverlay.visibility = View.GONE
        masterMenu.visibility = View.GONE
        serverInput.setText("")
        userInput.setText("")
        passInput.setText("")
        pinInput.setText("")
        clearLoginErrors()
        isPasswordVisible = false
        passInput.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        btnShowHidePass.setImageResource(R.drawable.ic_eye)
        btnShowHidePass.contentDescription = getString(R.string.desc_show_password)
        setLoginFormEnabled(true)
        showLoginMethodSelection()
    }

    private fun clearLoginErrors() {
        serverErrorText.visibility = View.GONE
        userErrorText.visibility = View.GONE
        passErrorText.visibility = View.GONE
        // INVISIBLE matches the PIN watcher's hidden state, so the PIN form keeps its layout.
        pinErrorText.visibility = View.INVISIBLE
    }

    /**
     * Same reset as logout, without stopping the player, plus a notice that the saved login was
     * rejected. A connection failure or a 5xx reply is no refusal: the session stays for the next
     * try and the error is shown on the method choice.
     */
    private fun handleAutomaticLoginFailure(message: String? = null) {
        if (message == PlaylistManager.ERROR_CONNECT || message == PlaylistManager.ERROR_UNAVAILABLE) {
            showLoginMethodSelection()
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            return
        }
        // Any other message, including the null passed for an empty normalized URL, counts as a
        // refusal, and the saved session is dropped.
        sessionManager.clear()
        serverInput.setText("")
        userInput.setText("")
        passInput.setText("")
        pinInput.setText("")
        clearLoginErrors()
        isPasswordVisible = false
        passInput.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        btnShowHidePass.setImageResource(R.drawable.ic_eye)
        btnShowHidePass.contentDescription = getString(R.string.desc_show_password)
        setLoginFormEnabled(true)
        showLoginMethodSelection()
        Toast.makeText(this, R.string.saved_session_invalid, Toast.LENGTH_LONG).show()
    }

    /**
     * volumeAccumulator is local to this call, so each rebuild (on every onResume) starts it again
     * at zero. Both hide tasks are likewise new on each call.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupGestures() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val touchOverlay = findViewById<View>(R.id.videoView)
        var volumeAccumulator = 0f
        // One hide task per bar, moved on by each scroll event, so a bar hides 1.5 s after the drag.
        val hideBrightness = Runnable { brightnessBar.visibility = View.GONE }
        val hideVolume = Runnable { volumeBar.visibility = View.GONE }
        
        gestureDetector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // A tap opens the channel overlay only when nothing is showing. Otherwise it
                // closes every overlay.
                if (uiOverlay.visibility != View.VISIBLE && masterMenu.visibility != View.VISIBLE && searchOverlay.visibility != View.VISIBLE && settingsOverlay.visibility != View.VISIBLE) {
                    showUI()
                } else hideAllUI()
                return true
            }

            // The half of the screen where the drag began picks the control: left for brightness,
            // right for volume. distanceY is the previous y minus the current y, so dragging up is
            // positive and raises the value.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                if (e1 == null) return false
                val screenHeight = resources.displayMetrics.heightPixels
                val screenWidth = resources.displayMetrics.widthPixels
                if (e1.x < screenWidth / 2) {
                    brightnessBar.visibility = View.VISIBLE
                    volumeBar.visibility = View.GONE
                    val lp = window.attributes
                    // A negative window brightness means the system value is in use, so the drag
                    // starts from 0.5. On a 1080-pixel screen, 36 px up adds 0.05, and the result
                    // is kept between 0.01 and 1.0.
                    var brightness = if (lp.screenBrightness < 0) 0.5f else lp.screenBrightness
                    brightness = (brightness + (distanceY / screenHeight * 1.5f)).coerceIn(0.01f, 1.0f)
                    lp.screenBrightness = brightness
                    window.attributes = lp
                    brightnessBar.progress = (brightness * 100).toInt()
                    brightnessBar.removeCallbacks(hideBrightness)
                    brightnessBar.postDelayed(hideBrightness, 1500)
                } else {
                    volumeBar.visibility = View.VISIBLE
                    brightnessBar.visibility = View.GONE
                    val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                    val current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    volumeAccumulator += distanceY
                    // Pixels of drag per volume step. With a maximum of 15 on a 1080-pixel screen,
                    // that is 36 px. After each step the accumulator restarts, so one scroll event
                    // changes the volume by at most one step. Level 8 of 15 shows as 53 on the
                    // bar.
                    val sensitivity = screenHeight / (max * 2f)
                    if (abs(volumeAccumulator) > sensitivity) {
                        val direction = if (volumeAccumulator > 0) 1 else -1
                        val newVolume = (current + direction).coerceIn(0, max)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0)
                        volumeBar.progress = (newVolume * 100 / max)
                        volumeAccumulator = 0f
                    }
                    volumeBar.removeCallbacks(hideVolume)
                    volumeBar.postDelayed(hideVolume, 1500)
                }
                return true
            }
        })
        // Consumes every touch on the video view and feeds the detector. performClick on release
        // keeps click handling and accessibility consistent.
        touchOverlay.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) v.performClick()
            gestureDetector.onTouchEvent(event)
            true
        }
    }

    private fun hideAllUI() { 
        uiManager.hideUI()
        masterMenu.visibility = View.GONE
        searchOverlay.visibility = View.GONE
        settingsOverlay.visibility = View.GONE
    }

    /**
     * The focus step is posted so it runs after the list has taken the refiltered items. It
     * focuses the playing channel if it is in the list, else the selected category tab, using
     * index 0 when that category is missing.
     */
    private fun showUI() {
        filterChannels(playingChannelGroup ?: "All", smoothScroll = true)
        uiOverlay.visibility = View.VISIBLE
        channelList.post {
            val pos = filteredChannels.indexOfFirst { it.url == playingChannel?.url }
            if (pos != -1) {
                focusManager.focusChannelItem(pos)
            } else {
                uiManager.focusCategory(categories.indexOf(selectedCategory).coerceAtLeast(0))
            }
        }
    }

    /**
     * The focus manager sees every key event, both down and up, before anything else. Keys it
     * consumes never reach onKeyDown.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (focusManager.handleKeyEvent(event.keyCode, event)) return true
        return super.dispatchKeyEvent(event)
    }

    /**
     * Order matters here. Volume keys are always handled. Back on a login form returns to the
     * choice. Center or Enter with nothing open shows the overlay. Only after those checks do
     * zapping and the Back chain apply.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event == null) return super.onKeyDown(keyCode, event)

        when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> { 
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI)
                return true 
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> { 
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI)
                return true 
            }
            KeyEvent.KEYCODE_VOLUME_MUTE -> { 
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI)
                return true 
            }
        }

        if (loginLayout.visibility == View.VISIBLE && keyCode == KeyEvent.KEYCODE_BACK) {
            if (methodSelectionContainer.visibility != View.VISIBLE) { showLoginMethodSelection(); return true }
        }

        if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) && 
            uiOverlay.visibility == View.GONE && masterMenu.visibility == View.GONE && 
            searchOverlay.visibility == View.GONE && settingsOverlay.visibility == View.GONE) { showUI(); return true }

        // Channel Zapping
        val anyOverlayVisible = uiOverlay.visibility != View.GONE || 
                               masterMenu.visibility != View.GONE || 
                               searchOverlay.visibility != View.GONE || 
                               settingsOverlay.visibility != View.GONE ||
                               loginLayout.visibility == View.VISIBLE
        
        if (!anyOverlayVisible) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_CHANNEL_UP -> {
                    zapChannel(-1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_CHANNEL_DOWN -> {
                    zapChannel(1)
                    return true
                }
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    showUI()
                    // The 80 ms delay lets showUI's own posted focus step run first, so the
                    // category move and the focus on the first channel win.
                    channelList.postDelayed({ 
                        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) moveCategory(-1)
                        else moveCategory(1)
                        focusManager.focusChannelItem(0) 
                    }, 80)
                    return true
                }
            }
        }

        // Back closes the innermost layer first: search or settings return to the menu, the menu
        // closes, then the channel overlay hides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (searchOverlay.visibility == View.VISIBLE) { 
                searchOverlay.visibility = View.GONE
                masterMenu.visibility = View.VISIBLE
                findViewById<View>(R.id.btnSearchLayout).requestFocus()
                return true 
            }
            if (settingsOverlay.visibility == View.VISIBLE) { 
                settingsOverlay.visibility = View.GONE
                masterMenu.visibility = View.VISIBLE
                findViewById<View>(R.id.btnSettingsLayout).requestFocus()
                return true 
            }
            if (masterMenu.visibility == View.VISIBLE) { 
                masterMenu.visibility = View.GONE
                return true 
            }
            if (uiOverlay.visibility == View.VISIBLE) { 
                uiManager.hideUI()
                return true 
            }
            // With nothing open, the first press counts 1 and opens the menu, and the next press
            // only closes it. A third press counts 2 and reopens the menu, and a fifth press
            // reaching 3 exits. Each counted press must come within 2 s of the previous counted
            // press, or the count resets.
            backPressCount++
            if (backPressCount >= 3) finishAffinity()
            else {
                backPressHandler.removeCallbacks(resetBackPress)
                backPressHandler.postDelayed(resetBackPress, 2000)
                masterMenu.visibility = View.VISIBLE
                findViewById<View>(R.id.btnAllLayout).requestFocus()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Zaps through the visible category list, or all channels if it is empty, wrapping at both
     * ends. With 5 channels and the first one playing, -1 gives (-1).mod(5) = 4. A channel that is
     * not in the list counts as index 0, so Down plays index 1.
     */
    private fun zapChannel(delta: Int) {
        val list = if (filteredChannels.isNotEmpty()) filteredChannels else allChannels
        if (list.isEmpty()) return
        
        val currentIdx = list.indexOfFirst { it.id == playingChannel?.id }
        val baseIdx = if (currentIdx >= 0) currentIdx else 0
        val nextIdx = (baseIdx + delta).mod(list.size)
        
        playChannel(list[nextIdx])
    }
}
