/*
 * Hosts the app's whole Compose UI. It builds the BLE manager, alarm controller, database and
 * settings repository for this activity and hands them to the nap, history, trend and main view
 * models. Navigation is a Screen value in state next to a horizontal pager. One effect writes the
 * screen from the pager on tab pages, another scrolls the pager when the screen changes, and a
 * third copies screen, tab and selected duration into MainViewModel. Settings come from
 * SettingsRepository as a flow and drive the theme, tips and nap parameters, while screen
 * callbacks launch coroutines that write changes back. Start-up runs from the splash screen
 * through the permission gate and an optional what's-new dialog before the tabs show.
 */
package com.example.thrunap

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.thrunap.ble.BleManager
import com.example.thrunap.data.local.AppDatabase
import com.example.thrunap.data.preferences.AppTheme
import com.example.thrunap.data.preferences.SettingsRepository
import com.example.thrunap.data.preferences.UserSettings
import com.example.thrunap.ui.history.HistoryScreen
import com.example.thrunap.ui.history.HistoryViewModel
import com.example.thrunap.ui.history.NapDetailScreen
import com.example.thrunap.ui.home.HomeScreen
import com.example.thrunap.ui.main.DebugScreen
import com.example.thrunap.ui.main.MainViewModel
import com.example.thrunap.ui.nap.NapScreen
import com.example.thrunap.ui.nap.NapViewModel
import com.example.thrunap.ui.settings.SettingsScreen
import com.example.thrunap.ui.splash.SplashScreen as AppSplashScreen
import com.example.thrunap.ui.theme.ThruNapTheme
import com.example.thrunap.ui.trend.TrendScreen
import com.example.thrunap.ui.trend.TrendViewModel
import com.example.thrunap.util.AlarmController
import kotlinx.coroutines.launch

/**
 * Listens for Bluetooth adapter state broadcasts from onCreate to onDestroy. It carries the BLE
 * manager and alarm controller across configuration changes as a pair through the deprecated
 * non-configuration-instance hooks.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created lazily on first use, from setContent or from the receiver. The BLE manager and the
     * alarm are held by the retained NapViewModel, so they use the application context and pass
     * to the next activity on a configuration change.
     */
    private var retained: Pair<*, *>? = null
    /**
     * Reuses the first element of the retained pair when it is a BleManager. Otherwise it builds a
     * new one on the application context, which includes first launch, when retained is null.
     * Because the cast is safe, a pair holding other types falls back to a new instance without an
     * error.
     */
    private val bleManager by lazy { retained?.first as? BleManager ?: BleManager(applicationContext) }
    /**
     * Neither the database nor the repository is retained. Each activity instance creates them on
     * first access, with AppDatabase.getDatabase given this activity as context.
     */
    val database by lazy { AppDatabase.getDatabase(this) }
    /**
     * Its settingsFlow feeds the settings state collected in setContent. Theme and breathing speed
     * changes are written straight back through it.
     */
    val settingsRepository by lazy { SettingsRepository(this) }
    /**
     * Works the same way as bleManager, using the second element of the retained pair.
     */
    private val alarmController by lazy { retained?.second as? AlarmController ?: AlarmController(applicationContext) }

    /**
     * Building the pair reads both lazy properties, which creates them if they were never used. So
     * the next activity instance always finds a BleManager and an AlarmController to reuse.
     */
    @Deprecated("Deprecated in Java")
    override fun onRetainCustomNonConfigurationInstance(): Any = bleManager to alarmController

    /**
     * Held in a field so onDestroy can unregister this same instance.
     */
    private val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // onReceive gets a nullable intent, so the action is checked again. Only adapter state
            // changes refresh the BLE manager's view of the adapter.
            if (intent?.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                bleManager.updateBluetoothState()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to come before super.onCreate for the core splash screen
        // library. The system splash then hands off to the Compose splash screen drawn below.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // Only readable until onResume, before the lazy managers are first used.
        @Suppress("DEPRECATION")
        retained = lastCustomNonConfigurationInstance as? Pair<*, *>
        // Content is drawn behind the system bars. The Scaffold's innerPadding keeps most screens
        // clear of them, and the splash screen drops that padding.
        enableEdgeToEdge()

        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        // Registered before the UI is set up, so Bluetooth toggles made while it is visible reach
        // the BLE manager. onDestroy pairs each registration with one unregistration.
        registerReceiver(bluetoothStateReceiver, filter)

        setContent {
            // One coroutine scope tied to this composition. It runs every settings write, pager
            // scroll and save started from callbacks below, and those coroutines are cancelled
            // when the composition leaves.
            val scope = rememberCoroutineScope()
            // viewModel returns the existing NapViewModel on recomposition and after a
            // configuration change, so the factory is used only the first time. After a rotation,
            // the retained BleManager and AlarmController are the same objects that view model
            // already holds.
            val napViewModel: NapViewModel = viewModel(
                factory = NapViewModel.Factory(
                    bleManager, 
                    database.napDao(),
                    alarmController
                )
            )
            // Saves the breathing speed and HRV switches the nap screen changes, once per view model.
            LaunchedEffect(napViewModel) { setupNapListeners(napViewModel, scope, this@MainActivity) }
            // Shares napDao with NapViewModel. As with every view model here, its factory is only
            // used when the activity's store has no instance yet.
            val historyViewModel: HistoryViewModel = viewModel(
                factory = HistoryViewModel.Factory(database.napDao())
            )
            // Built from the same DAO as history; its factory is also used only when no instance
            // exists yet.
            val trendViewModel: TrendViewModel = viewModel(
                factory = TrendViewModel.Factory(database.napDao())
            )
            
            // Created without a factory. It keeps navigation state across recreation: current
            // screen, tab, selected duration, developer mode and the per-session tip flags.
            val mainViewModel: MainViewModel = viewModel()
            // Seeded once from the view model; after that this state is the local source of truth,
            // and an effect below copies it back. The State object is kept in screenState so
            // updateHrvConfig can set the screen from a coroutine.
            val screenState = remember { mutableStateOf(mainViewModel.currentScreen) }
            var screen by screenState
            // Seeded from the view model and set when a nap starts. It is passed to NapScreen.
            var selectedDuration by remember { mutableIntStateOf(mainViewModel.selectedDuration) }
            // UserSettings(10, 22) is shown until the flow first emits. settingsState is kept as a
            // State object so syncDeveloperMode can read the latest value when it runs.
            val settingsState = settingsRepository.settingsFlow.collectAsState(initial = UserSettings(10, 22))
            val settings by settingsState
            
            // Uses plain remember, so the flag goes back to false whenever the activity is
            // recreated.
            var showWhatsNewDialog by remember { mutableStateOf(false) }

            // 개발자 모드 상태를 MainViewModel에 동기화 (설정 변경 시 즉시 반영)
            LaunchedEffect(settings.isDeveloperMode) {
                // Keyed on the developer-mode flag alone, so this runs on first composition and
                // again on each toggle.
                syncDeveloperMode(mainViewModel, settingsState)
                
                // 개발자 모드가 꺼져 있는데 개발자 탭(page 3)을 보고 있었다면 홈 탭(page 0)으로 이동
                if (!settings.isDeveloperMode) {
                    // The developer tab exists only while developer mode is on, because pageCount
                    // drops to 3 without it. Resetting the stored tab keeps it inside the smaller
                    // range.
                    if (mainViewModel.selectedTab == 3) {
                        mainViewModel.selectedTab = 0
                    }
                }
            }

            // NapViewModel 메시지를 토스트로 표시
            LaunchedEffect(napViewModel) {
                // collect does not return while the flow stays open, so this effect lasts as long
                // as the composition, or until napViewModel changes.
                napViewModel.toastMessages.collect { message ->
                    scope.launch {
                        // Each message gets its own short toast on this activity's context.
                        Toast.makeText(this@MainActivity, message, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // SYSTEM follows the device's dark mode and recomposes when it changes; LIGHT and DARK
            // ignore the device setting.
            val isDarkTheme = when (settings.theme) {
                AppTheme.LIGHT -> false
                AppTheme.DARK -> true
                AppTheme.SYSTEM -> isSystemInDarkTheme()
            }

            // initialPage restores the last tab from MainViewModel. pageCount is a lambda, so it
            // is read again when developer mode changes: 4 pages with the developer tab, 3
            // without.
            val pagerState = rememberPagerState(
                initialPage = mainViewModel.selectedTab,
                pageCount = { if (mainViewModel.isDeveloperModeEnabled) 4 else 3 }
            )
            val snackbarHostState = remember { SnackbarHostState() }
            
            // True only for the four pager-backed screens. Splash, Nap, NapDetail and Settings
            // render outside the pager, and on them the pager-to-screen sync and the tab back
            // handler are turned off.
            val isMainTabScreen = screen is Screen.Home || screen is Screen.History || screen is Screen.Trend || screen is Screen.Developer

            // 스와이프 동기화: 페이지가 바뀌면 screen도 변경
            LaunchedEffect(pagerState.currentPage, pagerState.isScrollInProgress) {
                // Skipped off the tab screens. While Nap or Settings is shown, the pager keeps its
                // page, and this check stops that page from pulling screen back to a tab.
                if (isMainTabScreen) {
                    // Any page index outside 0 to 3 falls back to Home.
                    val targetScreen = when (pagerState.currentPage) {
                        0 -> Screen.Home
                        1 -> Screen.History
                        2 -> Screen.Trend
                        3 -> Screen.Developer
                        else -> Screen.Home
                    }
                    // Writes screen only when the pager is between settled pages or has come to
                    // rest. A page passed back to mid-drag is skipped, so a slow swipe does not
                    // flip screen back and forth, and the page the drag ends on is written then.
                    if (pagerState.settledPage != pagerState.currentPage || !pagerState.isScrollInProgress) {
                        if (screen != targetScreen) {
                            screen = targetScreen
                        }
                    }
                }
            }

            // 프로그래밍 방식 화면 전환 시에도 pagerState 동기화
            LaunchedEffect(screen) {
                // Non-tab screens map to the pager's current page, so entering Nap, Settings or
                // NapDetail never scrolls the pager. Returning to Home from them scrolls to page 0
                // only if the pager was elsewhere.
                val targetPage = when (screen) {
                    is Screen.Home -> 0
                    is Screen.History -> 1
                    is Screen.Trend -> 2
                    is Screen.Developer -> 3
                    else -> pagerState.currentPage
                }
                // This guard stops the swipe-driven write above from starting a second scroll. For
                // example, swiping to page 2 sets screen to Trend, Trend maps back to 2, which
                // equals currentPage, so nothing animates.
                if (pagerState.currentPage != targetPage) {
                    pagerState.animateScrollToPage(targetPage)
                }
            }
            
            // 화면, 탭, 선택한 시간을 MainViewModel에 저장
            LaunchedEffect(screen, pagerState.currentPage, selectedDuration) {
                // Runs whenever any of the three keys changes. The view model therefore holds the
                // latest screen, tab and duration to seed the states above after recreation.
                mainViewModel.updateFromPager(
                    currentScreen = screen,
                    selectedTab = pagerState.currentPage,
                    selectedDuration = selectedDuration
                )
            }

            // From Android 12 (API 31, S), scanning and connecting need the runtime BLUETOOTH_SCAN
            // and BLUETOOTH_CONNECT permissions; earlier versions use BLUETOOTH and
            // BLUETOOTH_ADMIN instead. Both lists also ask for the microphone and for fine and
            // coarse location.
            val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                arrayOf(
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            } else {
                arrayOf(
                    Manifest.permission.BLUETOOTH,
                    Manifest.permission.BLUETOOTH_ADMIN,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            }

            // Checked once when the state is first remembered; after that, only the permission
            // launcher's callback changes it. The State object is kept in permissionsGrantedState
            // so requestPermissionsIfNeeded can write to it.
            val permissionsGrantedState = remember { 
                mutableStateOf(requiredPermissions.all {
                    ContextCompat.checkSelfPermission(this@MainActivity, it) == PackageManager.PERMISSION_GRANTED
                })
            }
            var permissionsGranted by permissionsGrantedState

            // The nap screen and the splash screen are both forced to the dark theme below, and
            // both hide the bottom bar.
            val isNapInProgress = screen is Screen.Nap
            val isSplashScreen = screen is Screen.Splash
            
            // Double Tap to Exit 기능을 위한 타임스탬프
            var lastBackPressTime by remember { mutableLongStateOf(0L) }

            // Handles back only on the four tab screens. NapDetail and Settings install their own
            // BackHandler further down.
            BackHandler(enabled = isMainTabScreen) {
                // On any tab except the first, back scrolls to Home instead of leaving the app.
                if (pagerState.currentPage != 0) {
                    // 첫 번째 탭이 아니면 홈 탭으로 이동
                    scope.launch { scrollToFirstPage(pagerState) }
                } else {
                    val currentTime = System.currentTimeMillis()
                    // Example: a first press at 10000 ms stores 10000 and shows the toast. A
                    // second press at 11500 ms gives 1500, which is under 2000, so the app
                    // finishes. A second press at 12500 ms gives 2500, which restarts the window
                    // with a new toast. Since the stored time starts at 0, the first press always
                    // shows the toast.
                    if (currentTime - lastBackPressTime < 2000) {
                        // 2초 이내에 두 번 누르면 앱 종료
                        finish()
                    } else {
                        // 첫 번째 누름: 토스트 표시
                        lastBackPressTime = currentTime
                        Toast.makeText(this@MainActivity, "Press back again to exit", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            // The result code is ignored. Whatever the user picks in the enable-Bluetooth prompt,
            // the BLE manager re-reads adapter state, alongside the broadcast receiver.
            val bluetoothLauncher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.StartActivityForResult()
            ) {
                bleManager.updateBluetoothState()
            }

            // The flag turns true only when every value in the returned map is granted, so a
            // single denial keeps the waiting screen. An empty map also makes all() return true.
            val launcher = rememberLauncherForActivityResult(
                contract = ActivityResultContracts.RequestMultiplePermissions()
            ) { permissions ->
                permissionsGranted = permissions.values.all { it }
            }

            // Keyed on Unit, so it runs once per composition with the isSplashScreen value from
            // first composition.
            LaunchedEffect(Unit) {
                requestPermissionsIfNeeded(isSplashScreen, launcher, requiredPermissions, permissionsGrantedState)
            }

            // Bottom bar visibility logic:
            // - Always hidden during nap session and on the nap detail screen
            // - Always hidden in Settings and Splash
            // - Hidden until permissions are granted
            val showBottomBar = !isNapInProgress 
                    && screen !is Screen.NapDetail
                    && !isSplashScreen 
                    && screen !is Screen.Settings
                    && permissionsGranted

            // Nap and splash are always dark, whatever the theme setting. Dynamic color is off, so
            // the app's own palette is used even where the system offers wallpaper colors.
            ThruNapTheme(
                darkTheme = isNapInProgress || isSplashScreen || isDarkTheme,
                dynamicColor = false
            ) {
                // Without the bottom bar, the snackbar host is lifted by 48 dp so messages are not
                // drawn at the very bottom edge.
                Scaffold(
                    bottomBar = {
                        if (showBottomBar) {
                            // Tab items scroll the pager rather than setting screen. The
                            // pager-to-screen effect updates screen once the page settles.
                            NavigationBar {
                                NavigationBarItem(
                                    selected = pagerState.currentPage == 0,
                                    onClick = { 
                                        scope.launch { scrollPagerToPage0(pagerState) } 
                                    },
                                    icon = { Icon(Icons.Default.Home, contentDescription = "홈") },
                                    label = { Text("홈") }
                                )
                                NavigationBarItem(
                                    selected = pagerState.currentPage == 1,
                                    onClick = { 
                                        scope.launch { scrollPagerToPage1(pagerState) } 
                                    },
                                    icon = { Icon(Icons.Default.List, contentDescription = "기록") },
                                    label = { Text("기록") }
                                )
                                NavigationBarItem(
                                    selected = pagerState.currentPage == 2,
                                    onClick = { 
                                        scope.launch { scrollPagerToPage2(pagerState) } 
                                    },
                                    icon = { Icon(Icons.AutoMirrored.Filled.TrendingUp, contentDescription = "추세") },
                                    label = { Text("추세") }
                                )
                                
                                // Shown only in developer mode, matching the pager's page count of
                                // 4. Tapping it while already selected asks MainViewModel for a
                                // debug reset instead of scrolling.
                                if (mainViewModel.isDeveloperModeEnabled) {
                                    NavigationBarItem(
                                        selected = pagerState.currentPage == 3,
                                        onClick = { 
                                            if (pagerState.currentPage == 3) {
                                                // 이미 선택된 상태에서 다시 누르면 디버그 리셋 트리거
                                                mainViewModel.triggerDebugReset()
                                            } else {
                                                scope.launch { scrollPagerToPage3(pagerState) }
                                            }
                                        },
                                        icon = { Icon(Icons.Default.Build, contentDescription = "개발자") },
                                        label = { Text("개발자") }
                                    )
                                }
                            }
                        }
                    },
                    snackbarHost = {
                        SnackbarHost(
                            snackbarHostState,
                            modifier = Modifier.padding(bottom = if (showBottomBar) 0.dp else 48.dp)
                        )
                    }
                ) { innerPadding ->
                    if (showWhatsNewDialog) {
                        // The transition runs only while the dialog is composed. The subtitle
                        // background pulses between transparent primary and primary at 0.2 alpha,
                        // taking 1000 ms each way and reversing.
                        val infiniteTransition = rememberInfiniteTransition(label = "subtitlePulse")
                        val subtitleGlow by infiniteTransition.animateColor(
                            initialValue = MaterialTheme.colorScheme.primary.copy(alpha = 0f),
                            targetValue = MaterialTheme.colorScheme.primary.copy(alpha = 0.2f),
                            animationSpec = infiniteRepeatable(
                                animation = tween(1000, easing = FastOutSlowInEasing),
                                repeatMode = RepeatMode.Reverse
                            ),
                            label = "subtitleGlow"
                        )
                        // Dismissing and confirming each read the installed version code and pass
                        // it to their own save helper. The splash check below compares that code
                        // against settings.lastShownWhatsNewVersion.
                        AlertDialog(
                            onDismissRequest = {
                                showWhatsNewDialog = false
                                val currentVersionCode = try {
                                    // longVersionCode is truncated to Int; any exception from the
                                    // package lookup yields 0 instead.
                                    packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                                } catch (e: Exception) {
                                    0
                                }
                                scope.launch { saveWhatsNewVersionOnDismiss(this@MainActivity, currentVersionCode) }
                            },
                            confirmButton = {
                                Button(
                                    onClick = {
                                        showWhatsNewDialog = false
                                        val currentVersionCode = try {
                                            packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                                        } catch (e: Exception) {
                                            0
                                        }
                                        scope.launch { saveWhatsNewVersionOnConfirm(this@MainActivity, currentVersionCode) }
                                    },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text("OK")
                                }
                            },
                            title = {
                                Column(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    Text("Welcome to ThruNap v2.0", fontSize = 20.sp, fontWeight = FontWeight.Bold)
                                    Text(
                                        "The Evolution Update",
                                        modifier = Modifier
                                            .padding(top = 1.dp)
                                            .background(subtitleGlow, RoundedCornerShape(4.dp))
                                            .padding(horizontal = 6.dp, vertical = 0.dp),
                                        color = MaterialTheme.colorScheme.primary,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            },
                            text = {
                                Text("New features and improvements are waiting for you.")
                            },
                            containerColor = Color(0xFF1E1E1E),
                            titleContentColor = Color.White,
                            textContentColor = Color.LightGray
                        )
                    }

                    // The splash draws full-bleed, so it drops the Scaffold padding that other
                    // screens use to stay clear of the bottom bar and system bars.
                    val contentPadding = if (isSplashScreen) PaddingValues(0.dp) else innerPadding
                    
                    // The splash gets a fixed background color; every other screen uses the theme
                    // background.
                    Surface(
                        modifier = Modifier.padding(contentPadding),
                        color = if (isSplashScreen) Color(0xFF001A3F) else MaterialTheme.colorScheme.background
                    ) {
                        // The checks run in order: splash, then the permission gate, then the
                        // pager for tab screens, then the single screens. No tab, nap, detail or
                        // settings screen renders until every permission is granted.
                        if (isSplashScreen) {
                            // Runs when the splash reports it is done. It moves to Home, asks for
                            // any missing permissions, and then decides whether to show the
                            // what's-new dialog.
                            AppSplashScreen {
                                screen = Screen.Home
                                if (!permissionsGranted) {
                                    launcher.launch(requiredPermissions)
                                }
                                val currentVersionCode = try {
                                    // Same lookup as in the dialog. Example: an installed code of
                                    // 25 with a stored 24 shows the dialog; equal values do not.
                                    packageManager.getPackageInfo(packageName, 0).longVersionCode.toInt()
                                } catch (e: Exception) {
                                    0
                                }
                                // 새 버전이면 업데이트 안내 대화상자 표시
                                if (currentVersionCode > settings.lastShownWhatsNewVersion) {
                                    showWhatsNewDialog = true
                                }
                            }
                        } else if (!permissionsGranted) {
                            // Shown while any permission is missing. The button repeats the full
                            // request, and the launcher callback sets permissionsGranted from the
                            // result.
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    CircularProgressIndicator()
                                    Spacer(modifier = Modifier.height(16.dp))
                                    Text("Waiting for permissions...")
                                    Button(onClick = { launcher.launch(requiredPermissions) }) {
                                        Text("Grant Permissions")
                                    }
                                }
                            }
                        } else if (isMainTabScreen) {
                            // Composes a screen for each page index. Swiping is enabled, and it
                            // drives screen through the pager-to-screen effect above.
                            HorizontalPager(
                                state = pagerState,
                                modifier = Modifier.fillMaxSize(),
                                userScrollEnabled = true
                            ) { page ->
                                when (page) {
                                    // Arguments are positional, so their order must match
                                    // HomeScreen's parameters. Each tip comes with two flags: the
                                    // persisted show setting and a per-session shown flag in
                                    // MainViewModel, each with a callback that sets it.
                                    0 -> HomeScreen(
                                        bleManager,
                                        settings.lastDeviceAddress,
                                        settings.showScientificTip,
                                        settings.showSolTip,
                                        settings.showOptimalNapTip,
                                        settings.showLateNapTip,
                                        mainViewModel.hasShownScientificTipInSession,
                                        mainViewModel.hasShownSolTipInSession,
                                        mainViewModel.hasShownOptimalTipInSession,
                                        mainViewModel.hasShownLateTipInSession,
                                        { mainViewModel.hasShownScientificTipInSession = true },
                                        { mainViewModel.hasShownSolTipInSession = true },
                                        { mainViewModel.hasShownOptimalTipInSession = true },
                                        { mainViewModel.hasShownLateTipInSession = true },
                                        { show -> scope.launch { saveShowScientificTip(show) } },
                                        { show -> scope.launch { saveShowSolTip(show) } },
                                        { show -> scope.launch { saveShowOptimalNapTip(show) } },
                                        { show -> scope.launch { saveShowLateNapTip(show) } },
                                        {
                                            // ACTION_REQUEST_ENABLE opens the system prompt to
                                            // turn Bluetooth on; its result goes to
                                            // bluetoothLauncher.
                                            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                                            bluetoothLauncher.launch(enableBtIntent)
                                        },
                                        { duration, safety, device, isSmartNap ->
                                            selectedDuration = duration
                                            // The device is saved in its own coroutine, so
                                            // startNap and the switch to Nap do not wait for it. A
                                            // null device saves nothing.
                                            scope.launch {
                                                device?.let { saveLastDevice(it) }
                                            }
                                            // Nap parameters mix the home screen's choices with
                                            // the current settings; duration and safety are passed
                                            // a second time in later positions.
                                            napViewModel.startNap(
                                                duration,
                                                safety,
                                                device,
                                                isSmartNap,
                                                settings.breathingSpeed,
                                                settings.sensitivity,
                                                settings.calibrationSeconds,
                                                settings.useHrvAnalysis,
                                                duration,
                                                safety,
                                                settings.isInertiaProtectionEnabled
                                            )
                                            // Setting Nap leaves the pager branch. The
                                            // screen-to-pager effect maps Nap to the current page,
                                            // so the tab stays where it was for the return.
                                            screen = Screen.Nap
                                        },
                                        { screen = Screen.Settings },
                                        settings.defaultNapDurationMinutes,
                                        settings.breathingSpeed,
                                        { newDuration -> scope.launch { saveDefaultNapDuration(newDuration) } },
                                        mainViewModel.hrvConfigNotice,
                                        { mainViewModel.hrvConfigNotice = null },
                                        settings.showInertiaTip,
                                        { show -> scope.launch { saveShowInertiaTip(show) } },
                                        settings.isInertiaProtectionEnabled,
                                        { enabled -> scope.launch { saveInertiaProtection(enabled) } },
                                        showWhatsNewDialog
                                    )
                                    // Picking a log opens NapDetail with its id. Back, or the
                                    // detail screen's own callback, returns to History.
                                    1 -> HistoryScreen(historyViewModel, mainViewModel) { id ->
                                        screen = Screen.NapDetail(id)
                                    }
                                    2 -> TrendScreen(trendViewModel)
                                    3 -> {
                                        // Both flows are collected only while the developer page
                                        // is composed.
                                        val debugLogs by napViewModel.debugLogs.collectAsState()
                                        val napLogs by historyViewModel.allNapLogs.collectAsState()
                                        DebugScreen(
                                            debugLogs,
                                            napLogs,
                                            settings,
                                            mainViewModel.resetDebugScreenSignal,
                                            { scope.launch { generateMockNap() } },
                                            {
                                                // Turning developer mode off goes through
                                                // MainViewModel, whose callback saves the flag
                                                // together with pagerState. The activation path in
                                                // Settings saves the flag without it.
                                                mainViewModel.deactivateDeveloperMode { enabled ->
                                                    scope.launch { saveDeveloperMode(enabled, pagerState) }
                                                }
                                            }
                                        )
                                    }
                                    else -> {}
                                }
                            }
                        } else {
                            // Tab and splash cases are empty because the branches above already
                            // draw those screens.
                            when (val current = screen) {
                                is Screen.Splash -> {}
                                is Screen.Home, is Screen.History, is Screen.Trend, is Screen.Developer -> {}
                                is Screen.NapDetail -> {
                                    // Back from a detail screen goes to History, not Home. The tab
                                    // back handler is off here because isMainTabScreen is false.
                                    BackHandler { screen = Screen.History }
                                    NapDetailScreen(current.logId, historyViewModel) {
                                        screen = Screen.History
                                    }
                                }
                                is Screen.Nap -> {
                                    // When the nap screen signals it is finished, navigation
                                    // returns to Home.
                                    NapScreen(napViewModel, selectedDuration) {
                                        screen = Screen.Home
                                    }
                                }
                                is Screen.Settings -> {
                                    // Back from settings always lands on Home.
                                    BackHandler { screen = Screen.Home }
                                    // Callbacks are positional here too. Theme and breathing speed
                                    // write through settingsRepository directly; the other
                                    // settings go through helpers that take this activity.
                                    SettingsScreen(
                                        settings,
                                        bleManager,
                                        { theme -> scope.launch { settingsRepository.updateTheme(theme) } },
                                        { level -> scope.launch { settingsRepository.updateBreathingSpeed(level) } },
                                        { sensitivity -> scope.launch { setSensitivity(this@MainActivity, sensitivity) } },
                                        { seconds -> scope.launch { setCalibrationTime(this@MainActivity, seconds) } },
                                        { use -> scope.launch { setUseHrvAnalysis(this@MainActivity, use) } },
                                        { scope.launch { resetAllTips(this@MainActivity) } },
                                        {
                                            // The message/rfc822 type limits the chooser to apps
                                            // that handle email, with the recipient and subject
                                            // filled in.
                                            val intent = Intent(Intent.ACTION_SEND).apply {
                                                type = "message/rfc822"
                                                putExtra(Intent.EXTRA_EMAIL, arrayOf("feedback@mail.example"))
                                                putExtra(Intent.EXTRA_SUBJECT, "ThruNap Feedback (v2.024)")
                                            }
                                            // startActivity throws when nothing can handle the
                                            // intent. Any exception shows a toast instead of
                                            // ending the activity.
                                            try {
                                                startActivity(Intent.createChooser(intent, "Send Email..."))
                                            } catch (e: Exception) {
                                                Toast.makeText(this@MainActivity, "No email app found", Toast.LENGTH_SHORT).show()
                                            }
                                        },
                                        { address, isHrv ->
                                            // Home is set only after both settings are written,
                                            // so the home screen opens with the new device, HRV
                                            // choice and the notice about it.
                                            scope.launch { updateHrvConfig(address, isHrv, mainViewModel, screenState) }
                                        },
                                        { addr, name, isRr, man, mod, fw, bat ->
                                            scope.launch {
                                                // All seven values reported for a tested sensor are
                                                // passed on unchanged in one save call.
                                                saveTestedSensor(addr, name, isRr, man, mod, fw, bat)
                                            }
                                        },
                                        { scope.launch { saveLastDevice(null) } },
                                        {
                                            // Tap handling lives in MainViewModel. It gets two
                                            // callbacks: one shows a message in the snackbar, the
                                            // other saves the developer-mode flag.
                                            mainViewModel.handleDebugActivationTap(
                                                { message -> scope.launch { showSnackbarMessage(snackbarHostState, message) } },
                                                { enabled -> scope.launch { saveDeveloperMode(enabled) } }
                                            )
                                        },
                                        { showWhatsNewDialog = true },
                                        { screen = Screen.Home },
                                        onExportSensorDb = { scope.launch { shareTestedSensors() } }
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregisters the receiver that onCreate registered. The BLE manager and alarm controller are
     * not released here, since a configuration change passes them to the next instance.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(bluetoothStateReceiver)
    }
}
