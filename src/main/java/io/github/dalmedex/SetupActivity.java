/*
 * Runs a multi-step setup guide that throws away and rebuilds its whole view tree on every render.
 * Each render picks the page by passing a SetupFlow.Snapshot of live state to
 * SetupGuideNavigation.resolve; that state comes from shell access, the wireless controller,
 * preferences and displays. Every outside event funnels into refreshSoon: Shizuku binder and
 * permission callbacks, settings observers, preference and display listeners, and the controller
 * listener. refreshSoon merges them into one render posted on the main handler, and that render
 * only runs while the activity is resumed. Button presses go through runAction, which starts
 * pairing or connection attempts on WirelessSetupController and keeps the attempt token in
 * pendingToken; the controller listener later turns the outcome into a return to the caller or an
 * error state. Number fields use an in-app number pad, and onDestroy cancels any open attempt and
 * decides how the input dock resumes.
 */
package io.github.dalmedex;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import rikka.shizuku.Shizuku;

public class SetupActivity extends AppDisplayPlacement.Page {
	/**
	 * Request code passed to Shizuku.requestPermission; the permission listener ignores results
	 * that carry any other code.
	 */
	private static final int PERMISSION_REQUEST = 101;
	/**
	 * Timeouts and deferred renders are posted here, and the Shizuku listeners re-post their work
	 * here, so the flag fields change on the same thread that renders.
	 */
	private final Handler main = new Handler(Looper.getMainLooper());
	private Appearance colors;
	private LinearLayout focusHost;
	private ScrollView scroll;
	private WirelessSetupController controller;
	/**
	 * Set in onResume and cleared in onPause; the refresh runnable and the connect-success branch
	 * do nothing while it is false.
	 */
	private boolean resumed;
	/**
	 * True from a Shizuku permission request until a result, a binder event or the 15-second
	 * timeout; stops requestPermission from sending a second request.
	 */
	private boolean requesting;
	/**
	 * True while RoutingClient is changing the keyboard; it disables the action, previous and next
	 * buttons until the callback clears it.
	 */
	private boolean applying;
	/**
	 * Whether the dock was hidden when this screen opened, or the value saved before recreation;
	 * onDestroy uses it to choose between returning to the dock and reporting settings closed.
	 */
	private boolean returnToDock;
	/**
	 * Only a full guide opened on a non-single-screen device, not from settings and not
	 * wireless-only, pauses the dock; only then does onDestroy touch InputDock.
	 */
	private boolean ownsDockPause;
	/**
	 * Set only by finishNormally; a finish without it makes onDestroy close the dock instead of
	 * resuming it.
	 */
	private boolean normalFinish;
	private boolean wirelessOnly;
	private boolean pairingWindow;
	/**
	 * Set while returnToCaller is leaving; it stops onResume from rendering and stops a second
	 * return from running.
	 */
	private boolean returning;
	/**
	 * Forces the pairing and connection port fields onto the wireless and reconnect pages. The
	 * user, in-app pairing, a failed attempt that needs a connection port, or a missing port can
	 * set it.
	 */
	private boolean manualPortMode;
	/**
	 * Set by searchTimeout; snapshot keeps it only while the port the next step needs is still
	 * undiscovered.
	 */
	private boolean searchTimedOut;
	private boolean searchFailed;
	private boolean authInvalid;
	/**
	 * Set when the activity finishes with an attempt still pending; cleared by a new submission, a
	 * retry, a success or shell access becoming ready.
	 */
	private boolean lateResult;
	/**
	 * Records that the lower-input step was answered, by skipping or by a successful
	 * set-as-default. It is saved across recreation and ORed with the stored preference in
	 * snapshot.
	 */
	private boolean lowerDecidedOverride;
	/**
	 * Limits render to one automatic activate per controller session. It survives recreation only
	 * when the saved session id matches, and it is reset by retry search or when the post runs
	 * after a pause.
	 */
	private boolean autoConnectAttempted;
	/**
	 * Fixed at creation from the device form; render recreates the activity when the form no
	 * longer matches.
	 */
	private boolean singleScreen;
	/**
	 * The user chose in-app pairing over the background pairing service; it forces
	 * snapshot.singleInApp on.
	 */
	private boolean singleInApp;
	/**
	 * A notification permission request is outstanding; background pairing starts once it is
	 * granted, either in the result callback or in onResume if the grant arrived while paused.
	 */
	private boolean awaitingPairPermission;
	private BackNavigation backNavigation;
	private final SetupGuideNavigation guide = new SetupGuideNavigation();
	/**
	 * Request id returned by WirelessPairingService.start; onPairingChanged opens wireless
	 * settings once when the service reports this same request as ready, then clears it.
	 */
	private String pairingRequest;
	/**
	 * Kept as one instance so that observe and unobserve see the same object.
	 */
	private final Runnable pairingChanged = this::onPairingChanged;
	/**
	 * Page of the last render; render compares it with the new page to decide whether typed
	 * values, focus and scroll carry over.
	 */
	private SetupFlow.Page renderedPage;
	private long searchStartedAt;
	/**
	 * Controller attempt token, with 0 meaning none; only positive tokens from pair or activate
	 * are stored.
	 */
	private long pendingToken;
	/**
	 * One-off message shown as a banner under the page content; most new actions and successful
	 * results set it back to null.
	 */
	private String notice;
	/**
	 * Title shown in the header; heading() skips any card heading equal to it so the same text is
	 * not shown twice.
	 */
	private String headerTitle;
	/**
	 * Main card of the current page; the status row is placed inside it where possible.
	 */
	private LinearLayout pageCard;
	private LinearLayout statusRow;
	private TextView status;
	private EditText code;
	private EditText pairingPort;
	private EditText connectionPort;
	/**
	 * Field currently driven by the number pad; null whenever the pad is hidden.
	 */
	private EditText numericField;
	private LinearLayout numberPad;
	private TextView numberPadLabel;
	private Button numberPadDone;
	/**
	 * Guard for focus changes made by showNumberPad and hideNumberPad, which would otherwise
	 * re-enter showNumberPad through the field focus listener.
	 */
	private boolean changingNumberPadFocus;
	/**
	 * True between onStart and onStop; onDestroy uses it to skip a second detach, and
	 * developer-option changes are ignored while it is false.
	 */
	private boolean attached;
	/**
	 * Set when the About page was opened so the user can turn on developer options; cleared on
	 * stop or once they are enabled.
	 */
	private boolean awaitingDeveloperOptions;
	private ProgressBar progress;

	/**
	 * A missed refresh while paused is not lost, because onResume renders directly.
	 */
	private final Runnable refresh = () -> {
		if (!resumed || isFinishing() || isDestroyed()) return;
		render();
	};

	/**
	 * Posted 10000 ms after a search starts; marks a timeout only if shell access is still not
	 * ready.
	 */
	private final Runnable searchTimeout = () -> {
		if (!ShellAccess.isReady()) {
			searchTimedOut = true;
			refreshSoon();
		}
	};

	/**
	 * When shell access becomes ready, stale errors are dropped and
	 * BootAutoConnect.cancelConnection is called; every change, ready or not, re-renders.
	 */
	private final Runnable shellChanged = () -> {
		if (ShellAccess.isReady()) {
			notice = null;
			authInvalid = false;
			lateResult = false;
			BootAutoConnect.cancelConnection();
		}
		refreshSoon();
	};

	/**
	 * Fires 15 seconds after requestPermission if no result, binder or binder-death event removed
	 * it first.
	 */
	private final Runnable permissionTimeout = () -> {
		requesting = false;
		notice = str(R.string.setup_permission_timeout);
		refreshSoon();
	};

	private final Shizuku.OnBinderReceivedListener received = () ->
			main.post(() -> {
				requesting = false;
				main.removeCallbacks(permissionTimeout);
				notice = null;
				refreshSoon();
			});

	/**
	 * The stopped notice is skipped if shell access is ready anyway.
	 */
	private final Shizuku.OnBinderDeadListener died = () ->
			main.post(() -> {
				requesting = false;
				main.removeCallbacks(permissionTimeout);
				notice = ShellAccess.isReady() ? null : str(R.string.setup_service_stopped);
				refreshSoon();
			});

	private final Shizuku.OnRequestPermissionResultListener permission =
			(requestCode, grantResult) -> {
				// Only the result of this screen's own request code is handled.
				if (requestCode != PERMISSION_REQUEST) return;
				main.post(() -> {
					requesting = false;
					main.removeCallbacks(permissionTimeout);
					notice = grantResult == PackageManager.PERMISSION_GRANTED
							? null : str(R.string.setup_permission_denied);
					refreshSoon();
				});
			};
	/**
	 * Registered on both the default and the enabled input method settings, so changing the
	 * keyboard in system settings re-renders the page.
	 */
	private final ContentObserver inputChanged = new ContentObserver(main) {
		@Override
		public void onChange(boolean selfChange) {
			refreshSoon();
		}
	};
	private final ContentObserver developerChanged = new ContentObserver(main) {
		@Override
		public void onChange(boolean selfChange) {
			onDeveloperOptionsChanged();
		}
	};
	/**
	 * Any key in either preference file re-renders.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener preferenceChanged =
			(preferences, key) -> refreshSoon();
	/**
	 * Any display add, remove or change re-renders; render then recreates the activity if the
	 * device form switched.
	 */
	private final DisplayManager.DisplayListener displays =
			new DisplayManager.DisplayListener() {
				@Override
				public void onDisplayAdded(int displayId) {
					refreshSoon();
				}

				@Override
				public void onDisplayRemoved(int displayId) {
					refreshSoon();
				}

				@Override
				public void onDisplayChanged(int displayId) {
					refreshSoon();
				}
			};

	private final WirelessSetupController.Listener wirelessChanged = () -> {
		// Success branch, which needs resumed; if the activity is paused, the success is picked up
		// again when onResume calls changed().
		if (controller != null && controller.isConnected(pendingToken) && resumed) {
			lateResult = false;
			authInvalid = false;
			initializeAutoConnect();
			if (wirelessOnly) {
				returnToCaller();
			} else {
				pendingToken = 0;
				refreshSoon();
			}
			return;
		}
		// Failure branch: the attempt is no longer running and did not connect. Example:
		// pendingToken 5, controller idle, isRunning(5) and isConnected(5) both false, so
		// authInvalid takes connectionFailed(), manual ports are forced if a connection port is
		// needed, and the token is reset to 0.
		if (controller != null && !controller.busy()
				&& pendingToken > 0 && !controller.isRunning(pendingToken)
				&& !controller.isConnected(pendingToken)) {
			authInvalid = controller.connectionFailed();
			if (controller.needsConnectionPort()) manualPortMode = true;
			pendingToken = 0;
		}
		refreshSoon();
	};

	/**
	 * Reads mode flags from the intent and saved state, registers every change source and starts
	 * the 10-second search timer; onDestroy removes each registration.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		backNavigation = BackNavigation.install(this, this::handleBack);
		ShellAccess.initialize(this);
		ShellAccess.addListener(shellChanged);
		RoutingClient.initialize(this);
		controller = WirelessSetupController.get(this);
		wirelessOnly = getIntent().getBooleanExtra("wirelessOnly", false)
				|| getIntent().getBooleanExtra("fromWireless", false);
		pairingWindow = getIntent().getBooleanExtra("pairingWindow", false);
		// singleScreen must be known before ownsDockPause and the task watch below, which both
		// depend on it.
		singleScreen = usesSingleGuide(Displays.profile(this).form);
		ownsDockPause = !singleScreen
				&& !getIntent().getBooleanExtra("fromSettings", false) && !wirelessOnly;
		// Only an owning instance hides the dock; after recreation the saved flag keeps the first
		// instance's answer.
		returnToDock = (ownsDockPause && InputDock.hide())
				|| (state != null && state.getBoolean("returnToDock"));
		if (state != null) {
			guide.restore(state.getString("guidePage"));
			notice = state.getString("notice");
			singleInApp = state.getBoolean("singleInApp");
			// A saved token is kept only if the controller is still in the same session; a token
			// from an earlier session would otherwise be checked against the wrong attempts.
			pendingToken = controller.sessionId()
					.equals(state.getString("wirelessSession"))
					? state.getLong("wirelessAttempt", 0) : 0;
			manualPortMode = state.getBoolean("manualPortMode");
			searchTimedOut = state.getBoolean("searchTimedOut");
			authInvalid = state.getBoolean("authInvalid");
			lowerDecidedOverride = state.getBoolean("lowerDecided");
			// Same session check as the token, so a new session gets a fresh automatic connect.
			autoConnectAttempted = controller.sessionId()
					.equals(state.getString("wirelessSession"))
					&& state.getBoolean("autoConnectAttempted");
		}
		if (!wirelessOnly && !singleScreen) RemoteApps.watchTask(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Shizuku.addBinderReceivedListenerSticky(received);
		Shizuku.addBinderDeadListener(died);
		Shizuku.addRequestPermissionResultListener(permission);
		getContentResolver().registerContentObserver(Settings.Secure.getUriFor(
				Settings.Secure.DEFAULT_INPUT_METHOD), false, inputChanged);
		getContentResolver().registerContentObserver(Settings.Secure.getUriFor(
				Settings.Secure.ENABLED_INPUT_METHODS), false, inputChanged);
		getContentResolver().registerContentObserver(Settings.Global.getUriFor(
				Settings.Global.DEVELOPMENT_SETTINGS_ENABLED), false, developerChanged);
		ImePreferences.prefs(this).registerOnSharedPreferenceChangeListener(preferenceChanged);
		AppPreferences.get(this).registerOnSharedPreferenceChangeListener(preferenceChanged);
		getSystemService(DisplayManager.class).registerDisplayListener(
				displays, main);
		searchStartedAt = SystemClock.elapsedRealtime();
		// Starts the first search timer; RETRY_SEARCH and a fresh enabling of developer options
		// restart it.
		main.postDelayed(searchTimeout, 10000);
	}
	/**
	 * The controller listener and pairing observer live only while visible; onResume replays their
	 * state to catch changes made in the meantime.
	 */
	@Override
	public void onStart() {
		super.onStart();
		attached = true;
		controller.attach(wirelessChanged);
		if (singleScreen) WirelessPairingService.observe(pairingChanged);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Must be set before the calls below, since the refresh and the success branch of
		// wirelessChanged check it.
		resumed = true;
		onDeveloperOptionsChanged();
		// Covers a notification grant that arrived while paused, for which
		// onRequestPermissionsResult left awaitingPairPermission set.
		if (singleScreen && awaitingPairPermission
				&& NotificationAccess.permissionGranted(this)) {
			awaitingPairPermission = false;
			startBackgroundPairing();
		}
		if (singleScreen) onPairingChanged();
		wirelessChanged.changed();
		// Skipped while returnToCaller is already leaving.
		if (!returning) render();
	}
	@Override
	public void onPause() {
		resumed = false;
		super.onPause();
	}

	/**
	 * Also clears the pairing code so it does not stay in the field while the screen is hidden.
	 */
	@Override
	public void onStop() {
		if (singleScreen) WirelessPairingService.unobserve(pairingChanged);
		attached = false;
		awaitingDeveloperOptions = false;
		controller.detach(wirelessChanged);
		hideNumberPad();
		if (code != null) code.setText("");
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		hideNumberPad();
		// Clearing before the refresh means render finds an empty code field and carries no code
		// over.
		if (code != null) code.setText("");
		refreshSoon();
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		state.putBoolean("singleInApp", singleInApp);
		state.putBoolean("returnToDock", returnToDock);
		state.putString("notice", notice);
		state.putLong("wirelessAttempt", pendingToken);
		// Saved so onCreate can tell whether the saved token and auto-connect flag belong to the
		// controller's current session.
		state.putString("wirelessSession", controller.sessionId());
		state.putBoolean("manualPortMode", manualPortMode);
		state.putBoolean("searchTimedOut", searchTimedOut);
		state.putBoolean("authInvalid", authInvalid);
		state.putBoolean("lowerDecided", lowerDecidedOverride);
		state.putBoolean("autoConnectAttempted", autoConnectAttempted);
		state.putString("guidePage", guide.save());
	}

	private void finishNormally() {
		normalFinish = true;
		finish();
	}

	@Override
	public void onBackPressed() {
		handleBack();
	}

	/**
	 * The first back press only closes an open number pad; wireless-only screens then go back to
	 * their caller, and other screens finish normally.
	 */
	private void handleBack() {
		if (hideNumberPad()) return;
		if (wirelessOnly) {
			closeWireless();
		} else {
			finishNormally();
		}
	}

	@Override
	protected void onDestroy() {
		if (backNavigation != null) backNavigation.close();
		if (singleScreen) WirelessPairingService.unobserve(pairingChanged);
		if (attached) controller.detach(wirelessChanged);
		// A finishing activity cancels its open attempt; wireless-only screens call cancel even
		// when the token is 0.
		if (isFinishing()) {
			if (pendingToken > 0) {
				lateResult = true;
				controller.cancel(pendingToken);
			} else if (wirelessOnly) {
				controller.cancel(pendingToken);
			}
		}
		Shizuku.removeBinderReceivedListener(received);
		Shizuku.removeBinderDeadListener(died);
		Shizuku.removeRequestPermissionResultListener(permission);
		ShellAccess.removeListener(shellChanged);
		getContentResolver().unregisterContentObserver(inputChanged);
		getContentResolver().unregisterContentObserver(developerChanged);
		ImePreferences.prefs(this)
				.unregisterOnSharedPreferenceChangeListener(preferenceChanged);
		AppPreferences.get(this)
				.unregisterOnSharedPreferenceChangeListener(preferenceChanged);
		getSystemService(DisplayManager.class)
				.unregisterDisplayListener(displays);
		// Drops any pending render, search timeout or permission timeout so none runs after
		// destruction.
		main.removeCallbacksAndMessages(null);
		if (code != null) code.setText("");
		super.onDestroy();
		// Dock handling for an owning instance: an abnormal finish closes the dock, a normal
		// finish returns to it only if it was hidden and this input method is the default, and
		// otherwise settingsClosed is reported.
		if (isFinishing() && ownsDockPause) {
			if (!normalFinish) {
				InputDock.close();
			} else if (returnToDock && ImePreferences.isDefault(this)) {
				InputDock.returnFromSettings(getApplicationContext());
			} else {
				InputDock.settingsClosed();
			}
		}
	}

	/**
	 * Removing first merges bursts into one render; for example a display change and a preference
	 * change in the same loop pass produce a single rebuild.
	 */
	private void refreshSoon() {
		main.removeCallbacks(refresh);
		main.post(refresh);
	}

	/**
	 * With developer options already on this opens them directly; otherwise it opens the About
	 * page and waits for the setting to flip, dropping the wait if About cannot be opened.
	 */
	protected final void openDeveloperSettings() {
		if (WirelessSettings.developerOptionsEnabled(this)) {
			WirelessSettings.openDeveloper(this);
			return;
		}
		awaitingDeveloperOptions = true;
		if (!WirelessSettings.openAbout(this)) awaitingDeveloperOptions = false;
		refreshSoon();
	}

	private void onDeveloperOptionsChanged() {
		if (!attached || isFinishing() || isDestroyed()) return;
		// The awaited enablement arrived: the guide restarts from its first page, the search timer
		// starts again, the page renders right away, and the guide is brought back to the front.
		if (awaitingDeveloperOptions
				&& WirelessSettings.developerOptionsEnabled(this)) {
			awaitingDeveloperOptions = false;
			guide.restore(null);
			searchTimedOut = false;
			searchStartedAt = SystemClock.elapsedRealtime();
			main.removeCallbacks(searchTimeout);
			main.postDelayed(searchTimeout, 10000);
			notice = null;
			render();
			WirelessSetupNavigation.returnToGuide(this);
			return;
		}
		refreshSoon();
	}

	private int dp(int value) { return Appearance.dp(this, value); }
	private String str(int id) { return getString(id); }
	private String str(int id, Object... args) { return getString(id, args); }

	/**
	 * Collects everything SetupFlow needs into one snapshot; it is rebuilt on each render and
	 * before previous or next, so navigation always sees current state.
	 */
	private SetupFlow.Snapshot snapshot(SetupState state) {
		SetupFlow.Snapshot snapshot = new SetupFlow.Snapshot();
		snapshot.device = singleScreen ? SetupFlow.DeviceKind.SINGLE : SetupFlow.DeviceKind.THOR;
		snapshot.backgroundPairing = singleScreen && WirelessPairingService.state().active;
		snapshot.remoteSelected = singleScreen && ShellAccess.isReady()
				&& RemoteApps.selectOnlyInstalledRemote(this);
		snapshot.serviceReady = ShellAccess.isReady();
		snapshot.pairedCredentials = controller.wasPaired();
		snapshot.authInvalid = authInvalid;
		// A valid earlier pairing with no background pairing running also counts as the in-app
		// path.
		snapshot.singleInApp = singleInApp
				|| (snapshot.pairedCredentials && !snapshot.authInvalid
				&& !snapshot.backgroundPairing);
		snapshot.connecting = controller.busy();
		snapshot.lateResult = lateResult;
		snapshot.searchFailed = controller.discoveryFailed();
		snapshot.pairingPort = controller.pairingPort();
		snapshot.connectionPort = controller.connectionPort();
		boolean fallbackReady = snapshot.pairedCredentials && !snapshot.authInvalid;
		// A timeout matters only while the port the next step needs is missing. Example: paired,
		// auth valid, connectionPort 37000 gives false even after the timer fired; unpaired with
		// pairingPort 0 gives true.
		snapshot.searchTimedOut = searchTimedOut
				&& (fallbackReady ? snapshot.connectionPort <= 0 : snapshot.pairingPort <= 0);
		snapshot.manualPortMode = manualPortMode;
		snapshot.propertyFallback = snapshot.connectionPort <= 0 && snapshot.pairingPort <= 0;
		snapshot.hasKeyboard = state.hasKeyboard;
		// Keyboard choice is offered only before setup is complete and before a keyboard was
		// confirmed.
		snapshot.chooseKeyboard = !state.defaultSelected
				&& !AppPreferences.flag(this, "setupComplete", false)
				&& !AppPreferences.flag(this, "setupImeConfirmed", false);
		snapshot.lowerInputDecided = lowerDecidedOverride || state.defaultSelected
				|| AppPreferences.flag(this, "lowerInputDecided", false);
		snapshot.lowerInputEnabled = state.defaultSelected;
		snapshot.lowerDisplayAvailable = state.lowerAvailable;
		snapshot.autoConnectEnabled = BootAutoConnect.enabled(this);
		snapshot.writeSecureGranted = BootAutoConnect.hasSecurePermission(this);
		// SDK 30 is Android 11, where wireless debugging is available.
		snapshot.androidBelow11 = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R;
		snapshot.developerOptionsEnabled = WirelessSettings.developerOptionsEnabled(this);
		snapshot.shizukuRunning = SetupSupport.legacyShizuku(this) == SetupState.ShizukuStatus.READY
				|| SetupSupport.legacyShizuku(this) == SetupState.ShizukuStatus.NEEDS_PERMISSION;
		snapshot.provisionIncomplete = WirelessSettings.setupIncomplete(this);
		snapshot.guideCompleted = AppPreferences.flag(this, "setupComplete", false);
		snapshot.wirelessOnly = wirelessOnly;
		return snapshot;
	}

	/**
	 * Called on every render and on connect success; the callback ignores results after finish and
	 * shows any message as the notice.
	 */
	private void initializeAutoConnect() {
		BootAutoConnect.initializeDefault(this, message -> {
			if (isFinishing() || isDestroyed()) return;
			if (message != null) notice = message;
			refreshSoon();
		});
	}

	/**
	 * SINGLE always uses the single guide; EXTERNAL uses it only when the experimental flag is on
	 * in preferences or in the intent.
	 */
	private boolean usesSingleGuide(DeviceProfile.Form form) {
		return form == DeviceProfile.Form.SINGLE
				|| (form == DeviceProfile.Form.EXTERNAL
				&& (AppPreferences.flag(this, "experimentalSingleScreen", false)
				|| getIntent().getBooleanExtra("experimentalSingleScreen", false)));
	}

	private void render() {
		SetupState state = SetupSupport.read(this);
		// singleScreen decides which listeners onCreate and onStart register, so a changed form
		// needs a full recreate rather than a re-render.
		if (singleScreen != usesSingleGuide(state.profile.form)) {
			recreate();
			return;
		}
		colors = new Appearance(this);
		colors.window(this);
		// Until the experimental preference is set, the single-screen opt-in view replaces the
		// whole guide.
		if (singleScreen && !wirelessOnly
				&& !AppPreferences.flag(this, "experimentalSingleScreen", false)) {
			renderSingleOptIn();
			return;
		}
		initializeAutoConnect();
		SetupFlow.Snapshot flowSnapshot = snapshot(state);
		SetupFlow.Result flow = guide.resolve(flowSnapshot);
		// Keep typed values, the focused number field and scroll position when the same page is rebuilt.
		boolean samePage = renderedPage == flow.page;
		String savedPairingPort = samePage && pairingPort != null
				? pairingPort.getText().toString() : "";
		String savedConnectionPort = samePage && connectionPort != null
				? connectionPort.getText().toString() : "";
		// The pairing code carries over only when resumed and idle, so it is not brought back
		// after a submission.
		String savedCode = samePage && resumed && !controller.busy()
				&& code != null ? code.getText().toString() : "";
		// The focused field is encoded as 1 for code, 2 for pairing port, 3 for connection port
		// and 0 for none; while connecting it becomes 0 so the pad does not reopen.
		int activeNumberField = !samePage || controller.busy() || numericField == null ? 0
				: numericField == code ? 1 : numericField == pairingPort ? 2 : 3;
		int selectionStart = activeNumberField == 0 ? 0 : numericField.getSelectionStart();
		int selectionEnd = activeNumberField == 0 ? 0 : numericField.getSelectionEnd();
		int savedScroll = samePage && scroll != null ? scroll.getScrollY() : 0;
		// Hides the pad and clears numericField before the old views are dropped.
		hideNumberPad();
		renderedPage = flow.page;
		Configuration configuration = getResources().getConfiguration();
		boolean largeFont = configuration.fontScale > 1.3f;
		// A width under 480dp or a font scale above 1.3 switches the bottom buttons to full-width
		// equal shares.
		boolean compact = configuration.screenWidthDp < 480 || largeFont;
		// Centers content within 720dp: a 1000dp screen gives (1000-720)/2 = 140dp on each side,
		// and anything narrower than 760dp falls back to 20dp.
		int side = Math.max(20, (configuration.screenWidthDp - 720) / 2);
		LinearLayout root = new LinearLayout(this);
		focusHost = root;
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(colors.bg);
		root.setPadding(dp(side), dp(16), dp(side), dp(16));
		LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		root.addView(header);
		if (!wirelessOnly) {
			ImageView logo = new ImageView(this);
			logo.setImageDrawable(Appearance.logo(this));
			header.addView(logo, new LinearLayout.LayoutParams(dp(32), dp(32)));
		}
		// Title priority: the developer-options step, then pairing window, wireless-only,
		// completed guide, and finally welcome.
		headerTitle = SetupGuideNavigation.needsDeveloperOptions(flowSnapshot)
				? str(R.string.setup_guide_title)
				: pairingWindow ? str(R.string.setup_page_pair_title)
				: wirelessOnly ? str(R.string.setup_page_wireless_title)
				: AppPreferences.flag(this, "setupComplete", false)
				? str(R.string.setup_guide_title) : str(R.string.setup_welcome);
		TextView title = text(headerTitle, 18, colors.text);
		title.setPadding(wirelessOnly ? 0 : dp(12), 0, 0, 0);
		header.addView(title, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if (guide.canPrevious(flowSnapshot)) {
			// Previous is ignored while a keyboard change or connection is running, matching its
			// disabled look.
			Button previous = button(header, str(R.string.setup_previous), false, () -> {
				if (applying || controller.busy()) return;
				guide.previous(snapshot(SetupSupport.read(this)));
				notice = null;
				render();
			});
			previous.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			enable(previous, !applying && !controller.busy());
		}
		if (wirelessOnly) {
			Button close = button(header, str(R.string.setup_back), false,
					this::closeWireless);
			close.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			close.setPadding(dp(18), 0, dp(18), 0);
			enable(close, !applying);
		}
		// The step bar is hidden in the pairing window and when the flow has a single step.
		if (!pairingWindow && flow.stepCount > 1) {
			addStepProgress(root, flow);
		}
		scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		// Zero height with weight 1 lets the scroll area take whatever space the header and action
		// row leave.
		root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(0, dp(4), 0, dp(12));
		scroll.addView(content);
		String compatibilityReason = DeviceCompatibility.reason(this);
		// The display card appears only when a compatibility reason exists and the displays can be
		// swapped or are already chosen by hand.
		if (!wirelessOnly && compatibilityReason != null
				&& (DisplaySelection.canSwap(this) || DisplaySelection.isManual(this))) {
			LinearLayout card = card(content);
			heading(card, "屏幕");
			paragraph(card, DisplaySelection.summary(this), 15, colors.text);
			LinearLayout actions = actions(card);
			enable(button(actions, "上下屏设置", false, () ->
					DisplaySettings.show(this, this::refreshSoon)), !applying);
		}
		if (compatibilityReason != null && !wirelessOnly && !singleScreen) {
			LinearLayout card = card(content);
			heading(card, str(R.string.setup_compatibility));
			paragraph(card, compatibilityReason, 15, colors.text);
			LinearLayout actions = actions(card);
			enable(button(actions, str(R.string.setup_request_adapt), false,
					() -> SupportMail.request(this, true)), !applying);
		}
		// These references point into the old view tree; clearing them stops pair, activate and
		// the number pad from using detached views, and each page renderer sets only what it
		// builds.
		code = null;
		connectionPort = null;
		pairingPort = null;
		statusRow = null;
		pageCard = null;
		switch (flow.page) {
			case ENABLE_WIRELESS:
				// Single-screen devices on Android 11 or later that have not chosen in-app
				// pairing, and need no developer options, get the background pairing page.
				if (singleScreen && !flowSnapshot.singleInApp
						&& !flowSnapshot.androidBelow11
						&& !SetupGuideNavigation.needsDeveloperOptions(flowSnapshot)) {
					renderSingleWireless(content);
				} else {
					renderWireless(content, flow, false);
				}
				break;
			case PAIR_CODE:
				renderWireless(content, flow, true);
				break;
			case RECONNECT:
				renderReconnect(content, flow);
				break;
			case PICK_REMOTE: {
				LinearLayout card = pageCard(content);
				heading(card, str(R.string.pairing_choose_remote));
				paragraph(card, str(R.string.pairing_experimental), 13, colors.muted);
				break;
			}
			case PICK_IME:
				renderIme(content, state);
				break;
			case LOWER_INPUT:
				renderLower(content);
				break;
			case DONE:
				renderDone(content);
				break;
		}
		// A page whose renderer never called body() on its page card gets the status row at the
		// end of the card, or of the content; refreshStatus needs it to exist.
		if (statusRow == null) addStatus(pageCard != null ? pageCard : content);
		// Restores carried-over text into the new fields; when the page changed the saved values
		// are empty, so the fields start blank.
		if (pairingPort != null) pairingPort.setText(savedPairingPort);
		if (connectionPort != null) connectionPort.setText(savedConnectionPort);
		if (code != null) code.setText(savedCode);
		if (notice != null) {
			TextView info = text(notice, 14, colors.text);
			info.setPadding(dp(16), dp(12), dp(16), dp(12));
			info.setBackground(Appearance.rounded(colors.key, dp(12)));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.topMargin = dp(12);
			content.addView(info, params);
		}
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R) {
			paragraph(content, str(R.string.setup_android10), 14, colors.text);
		}
		LinearLayout actions = new LinearLayout(this);
		actions.setGravity(Gravity.CENTER_VERTICAL);
		actions.setPadding(0, dp(12), 0, 0);
		root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// In wide layouts the spacer pushes the buttons to the right; compact buttons share the
		// width instead.
		if (!compact) actions.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
		if (flow.secondary != SetupFlow.Action.NONE) {
			enable(actionButton(actions, label(flow.secondary, state), false, compact,
					() -> runAction(flow.secondary)), actionEnabled(flow.secondary));
		}
		if (flow.primary != SetupFlow.Action.NONE) {
			// While reviewing, Next takes the primary style, so the flow's primary action is drawn
			// as secondary.
			enable(actionButton(actions, label(flow.primary, state), !guide.isReviewing(),
					compact, () -> runAction(flow.primary)), actionEnabled(flow.primary));
		}
		if (guide.isReviewing()) {
			enable(actionButton(actions, str(R.string.setup_next), true, compact, () -> {
				if (applying || controller.busy()) return;
				guide.next(snapshot(SetupSupport.read(this)));
				notice = null;
				render();
			}), !applying && !controller.busy());
		}
		addNumberPad(root);
		// The root takes focus so no number field gains focus on its own and opens the pad.
		root.setFocusableInTouchMode(true);
		root.requestFocus();
		setContentView(root);
		SystemBars.padContent(this, root);
		// Posted so the scroll position is applied after the new content has been laid out.
		scroll.post(() -> scroll.scrollTo(0, savedScroll));
		EditText restored = activeNumberField == 1 ? code : activeNumberField == 2 ? pairingPort
				: activeNumberField == 3 ? connectionPort : null;
		if (restored != null) {
			showNumberPad(restored);
			// The selection is clamped to the restored text length so a shorter value cannot give
			// an out-of-range selection.
			restored.setSelection(Math.max(0, Math.min(selectionStart, restored.length())),
					Math.max(0, Math.min(selectionEnd, restored.length())));
		}
		refreshStatus(flow, flowSnapshot);
		// Automatic connect runs once per session when valid credentials exist and the flow is
		// ready to leave discovery. It is posted so it runs after this render, and is dropped with
		// the flag reset if the activity paused in between, so a later render can try again.
		if (resumed && !SetupGuideNavigation.needsDeveloperOptions(flowSnapshot)
				&& (!singleScreen || flowSnapshot.singleInApp)
				&& flowSnapshot.pairedCredentials && !flowSnapshot.authInvalid
				&& !manualPortMode && !autoConnectAttempted
				&& SetupFlow.shouldAdvanceFromDiscovery(flowSnapshot)) {
			autoConnectAttempted = true;
			main.post(() -> {
				if (!resumed) {
					autoConnectAttempted = false;
					return;
				}
				if (!isFinishing() && !ShellAccess.isReady()) activate();
			});
		}
	}

	/**
	 * Status priority: connected, busy, timed out, controller message, reconnect hint for a paired
	 * device off the reconnect page, then nothing. The row is hidden when there is no message and
	 * nothing is running.
	 */
	private void refreshStatus(SetupFlow.Result flow, SetupFlow.Snapshot snapshot) {
		if (SetupGuideNavigation.needsDeveloperOptions(snapshot)) {
			statusRow.setVisibility(View.GONE);
			return;
		}
		boolean connected = ShellAccess.isReady();
		boolean busy = controller.busy();
		String controllerMessage = controller.message();
		String message;
		if (connected) {
			// Once connected, the input, lower and done pages show no connected text, except done
			// in wireless-only mode.
			message = flow.page == SetupFlow.Page.PICK_IME
					|| flow.page == SetupFlow.Page.LOWER_INPUT
					|| (flow.page == SetupFlow.Page.DONE && !wirelessOnly)
					? "" : str(R.string.setup_connected);
		} else if (busy) {
			message = controllerMessage.isEmpty() ? str(R.string.setup_connecting)
					: controllerMessage;
		} else if (snapshot.searchTimedOut) {
			message = str(R.string.setup_search_timeout);
		} else if (!controllerMessage.isEmpty()) {
			message = controllerMessage;
		} else if (controller.wasPaired() && flow.page != SetupFlow.Page.RECONNECT) {
			message = str(R.string.setup_page_reconnect_body);
		} else {
			message = "";
		}
		status.setText(message);
		status.setTextColor(connected ? colors.accent : colors.text);
		progress.setVisibility(busy ? View.VISIBLE : View.GONE);
		statusRow.setVisibility(message.isEmpty() && !busy ? View.GONE : View.VISIBLE);
	}

	/**
	 * Draws one segment per step and fills those up to the current one; step 2 of 4 gives two
	 * accent segments followed by two line-colored ones.
	 */
	private void addStepProgress(LinearLayout parent, SetupFlow.Result flow) {
		TextView label = text(str(R.string.setup_step, flow.step, flow.stepCount),
				13, colors.muted);
		label.setPadding(0, dp(14), 0, dp(8));
		parent.addView(label);
		LinearLayout track = new LinearLayout(this);
		parent.addView(track, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(4)));
		for (int index = 1; index <= flow.stepCount; index++) {
			View segment = new View(this);
			segment.setBackground(Appearance.rounded(
					index <= flow.step ? colors.accent : colors.line, dp(2)));
			LinearLayout.LayoutParams params =
					new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
			params.setMargins(index > 1 ? dp(6) : 0, 0, 0, 0);
			track.addView(segment, params);
		}
	}

	private void addStatus(LinearLayout parent) {
		statusRow = new LinearLayout(this);
		statusRow.setGravity(Gravity.CENTER_VERTICAL);
		statusRow.setPadding(0, dp(12), 0, 0);
		parent.addView(statusRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		progress = new ProgressBar(this);
		LinearLayout.LayoutParams progressParams =
				new LinearLayout.LayoutParams(dp(20), dp(20));
		progressParams.setMargins(0, 0, dp(10), 0);
		statusRow.addView(progress, progressParams);
		status = text("", 14, colors.text);
		// The polite live region lets screen readers announce status changes without moving focus.
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		statusRow.addView(status, new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1));
	}

	/**
	 * Builds the wireless or pair-code card and assigns code and the port fields only when they
	 * are shown, which pair and activate rely on to find their inputs.
	 */
	private void renderWireless(LinearLayout parent, SetupFlow.Result flow,
								boolean codeOnly) {
		LinearLayout card = pageCard(parent);
		// A fresh snapshot is taken so the developer-options check uses current settings.
		SetupFlow.Snapshot developerSnapshot = snapshot(SetupSupport.read(this));
		if (SetupGuideNavigation.needsDeveloperOptions(developerSnapshot)) {
			heading(card, str(R.string.setup_page_developer_title));
			body(card, str(R.string.setup_page_developer_body));
			if (!singleScreen) {
				paragraph(card, str(R.string.setup_page_developer_return),
						13, colors.muted);
			}
			if (flow.showRecovery) {
				button(actions(card), str(R.string.setup_action_view_recovery), false,
						() -> WirelessRecovery.show(this));
			}
			// The developer-options variant returns before any input is created, so code and the
			// ports stay null.
			return;
		}
		heading(card, codeOnly
				? str(R.string.setup_page_pair_title)
				: str(R.string.setup_page_wireless_title));
		if (!ShellAccess.isReady()) {
			body(card, codeOnly
					? str(R.string.setup_page_pair_body)
					: str(R.string.setup_page_wireless_body));
		}
		// A hint is added when this window is not on the default display.
		if (getWindowManager().getDefaultDisplay().getDisplayId()
				!= Display.DEFAULT_DISPLAY) {
			paragraph(card, str(R.string.setup_page_wireless_lower), 13, colors.muted);
		}
		// The code field is not shown once shell access is ready.
		boolean showCode = !ShellAccess.isReady() && (codeOnly || flow.showPairFields);
		if (flow.showRecovery) {
			button(actions(card), str(R.string.setup_action_view_recovery), false,
					() -> WirelessRecovery.show(this));
		}
		if (showCode) {
			code = input(card, str(R.string.setup_pair_code),
					str(R.string.setup_pair_code_hint), 6, true);
		}
		if (flow.showManualPorts || manualPortMode) {
			pairingPort = input(card, str(R.string.setup_pair_port),
					str(R.string.setup_port_hint), 5, false);
			connectionPort = input(card, str(R.string.setup_connect_port),
					str(R.string.setup_port_hint), 5, false);
		}
		int discoveredPairingPort = controller.pairingPort();
		int discoveredConnectionPort = controller.connectionPort();
		// Shows the discovered ports, or the missing label for any port still at 0.
		if (flow.showManualPorts) {
			paragraph(card, str(R.string.setup_ports_status,
					discoveredPairingPort > 0 ? String.valueOf(discoveredPairingPort)
							: str(R.string.setup_port_missing),
					discoveredConnectionPort > 0 ? String.valueOf(discoveredConnectionPort)
							: str(R.string.setup_port_missing)), 12, colors.muted);
		}
	}

	/**
	 * Builds its own view tree, so statusRow, pageCard and the fields are not assigned; enabling
	 * the flag re-renders into the real guide.
	 */
	private void renderSingleOptIn() {
		ScrollView scroll = new ScrollView(this);
		scroll.setBackgroundColor(colors.bg);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		int side = Math.max(20,
				(getResources().getConfiguration().screenWidthDp - 720) / 2);
		root.setPadding(dp(side), dp(16), dp(side), dp(16));
		scroll.addView(root);
		LinearLayout card = card(root);
		heading(card, str(R.string.single_experimental_title));
		paragraph(card, str(R.string.single_experimental_summary), 15, colors.muted);
		button(actions(card), str(R.string.single_enable_experimental), true, () -> {
			AppPreferences.get(this).edit()
					.putBoolean("experimentalSingleScreen", true).apply();
			refreshSoon();
		});
		setContentView(scroll);
		SystemBars.padContent(this, scroll);
	}

	private void renderSingleWireless(LinearLayout parent) {
		LinearLayout card = pageCard(parent);
		heading(card, str(R.string.pairing_title));
		body(card, str(R.string.pairing_single_body));
		paragraph(card, str(R.string.pairing_experimental), 12, colors.muted);
	}

	/**
	 * On API 33 and later, posting notifications needs permission; the request uses code 7106, and
	 * onRequestPermissionsResult resumes pairing after a grant.
	 */
	private void startBackgroundPairing() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
				&& !NotificationAccess.permissionGranted(this)) {
			awaitingPairPermission = true;
			requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS},
					7106);
			return;
		}
		pairingRequest = WirelessPairingService.start(this);
		// A null request means the service did not start; the notice says whether notifications
		// are blocked or the start simply failed.
		if (pairingRequest == null) {
			notice = str(WirelessPairingService.notificationsAvailable(this)
					? R.string.pairing_start_failed
					: R.string.pairing_notifications_blocked);
		} else {
			onPairingChanged();
		}
		refreshSoon();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode != 7106 || !awaitingPairPermission) return;
		if (NotificationAccess.permissionGranted(this)) {
			// A grant while paused leaves awaitingPairPermission set so onResume starts pairing.
			if (!resumed) return;
			awaitingPairPermission = false;
			startBackgroundPairing();
		} else {
			awaitingPairPermission = false;
			notice = str(R.string.pairing_notifications_blocked);
			refreshSoon();
		}
	}

	/**
	 * An error is shown only after the service has stopped. Wireless settings open once, for the
	 * matching request, once the service is ready.
	 */
	private void onPairingChanged() {
		if (!singleScreen) return;
		WirelessPairingService.State state = WirelessPairingService.state();
		if (state.error != 0 && !state.active) {
			notice = str(state.error);
			authInvalid = controller != null && controller.connectionFailed();
		}
		if (resumed && state.ready && pairingRequest != null && pairingRequest.equals(state.request)) {
			pairingRequest = null;
			WirelessSettings.openWireless(this);
		}
		refreshSoon();
	}

	private void renderReconnect(LinearLayout parent, SetupFlow.Result flow) {
		LinearLayout card = pageCard(parent);
		heading(card, str(R.string.setup_page_reconnect_title));
		body(card, str(R.string.setup_page_reconnect_body));
		// Pairing and port fields appear only when the flow asks for them, and assigning them lets
		// pair and activate read their values.
		if (flow.showPairFields) {
			code = input(card, str(R.string.setup_pair_code),
					str(R.string.setup_pair_code_hint), 6, true);
		}
		if (flow.showManualPorts) {
			pairingPort = input(card, str(R.string.setup_pair_port),
					str(R.string.setup_port_hint), 5, false);
			connectionPort = input(card, str(R.string.setup_connect_port),
					str(R.string.setup_port_hint), 5, false);
		}
	}

	private void renderIme(LinearLayout parent, SetupState state) {
		LinearLayout card = pageCard(parent);
		heading(card, str(R.string.setup_page_ime_title));
		body(card, str(R.string.setup_page_ime_body));
		for (InputMethodInfo keyboard : ImePreferences.available(this)) {
			// A keyboard that is not an enabled target only produces a notice and is not saved.
			choice(card, keyboard.loadLabel(getPackageManager()).toString(), () -> {
				if (!ImePreferences.isEnabledTarget(this, keyboard.getId())) {
					notice = str(R.string.setup_ime_disabled);
					refreshSoon();
					return;
				}
				ImePreferences.save(this, keyboard.getId());
				AppPreferences.get(this).edit()
						.putBoolean("setupImeConfirmed", true).apply();
				notice = null;
				refreshSoon();
			});
		}
	}

	private void renderLower(LinearLayout parent) {
		LinearLayout card = pageCard(parent);
		heading(card, str(R.string.setup_page_lower_title));
		body(card, str(R.string.setup_page_lower_body));
	}

	private void renderDone(LinearLayout parent) {
		LinearLayout card = pageCard(parent);
		heading(card, str(R.string.setup_page_done_title));
		body(card, str(R.string.setup_page_done_body));
		// Wireless-only screens show just the done text.
		if (wirelessOnly) return;
		LinearLayout preview = card(parent);
		heading(preview, "手柄快捷键");
		GamepadBindingMap.addPreview(this, preview);
		// The auto-connect switch is added only on API 33 and later.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) return;
		addDivider(card, 16);
		Switch autoConnect = new Switch(this);
		autoConnect.setText(str(R.string.setup_auto_connect));
		autoConnect.setTextSize(16);
		autoConnect.setTextColor(colors.text);
		autoConnect.setMinHeight(dp(48));
		autoConnect.setChecked(BootAutoConnect.enabled(this));
		autoConnect.setOnCheckedChangeListener(this::onAutoConnectChanged);
		card.addView(autoConnect, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		paragraph(card, str(R.string.setup_auto_connect_help), 12, colors.muted);
		addDivider(card, 12);
	}

	private void addDivider(LinearLayout parent, int topDp) {
		View divider = new View(this);
		divider.setBackgroundColor(colors.line);
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
		params.topMargin = dp(topDp);
		parent.addView(divider, params);
	}

	/**
	 * Switching on disables the switch while BootAutoConnect asks for its grant. On failure the
	 * listener is removed while the switch is unchecked, so reverting does not call this method
	 * again.
	 */
	private void onAutoConnectChanged(CompoundButton button, boolean enabled) {
		if (!enabled) {
			BootAutoConnect.setEnabled(this, false);
			return;
		}
		button.setEnabled(false);
		BootAutoConnect.enableWithGrant(this, failure -> {
			button.setEnabled(true);
			if (failure != null) {
				button.setOnCheckedChangeListener(null);
				button.setChecked(false);
				button.setOnCheckedChangeListener(this::onAutoConnectChanged);
				notice = failure;
				refreshSoon();
			}
		});
	}

	/**
	 * START_SERVICE and RECONNECT share a label; any action without a case gives an empty string.
	 */
	private String label(SetupFlow.Action action, SetupState state) {
		switch (action) {
			case START_BACKGROUND_PAIRING: return str(R.string.pairing_start);
			case CANCEL_BACKGROUND_PAIRING: return str(R.string.pairing_cancel);
			case IN_APP_PAIRING: return str(R.string.pairing_split);
			case PICK_REMOTE_APP: return str(R.string.pairing_choose_remote);
			case OPEN_WIRELESS_SETTINGS:
				return str(R.string.setup_action_open_wireless);
			case OPEN_DEVELOPER_OPTIONS:
				return str(WirelessSettings.developerOptionsEnabled(this)
						? R.string.setup_action_open_developer
						: R.string.setup_action_enable_developer);
			case OPEN_SYSTEM_SETTINGS:
				return str(R.string.setup_action_open_system);
			case USE_SHIZUKU: return str(R.string.setup_action_use_shizuku);
			case RETRY_SEARCH: return str(R.string.setup_action_retry_search);
			case ENTER_MANUAL_PORTS: return str(R.string.setup_action_manual_ports);
			case CANCEL_CONNECT: return str(R.string.setup_action_cancel);
			case SUBMIT_PAIR: return str(R.string.setup_action_pair);
			case START_SERVICE:
			case RECONNECT:
				return str(R.string.setup_action_start_service);
			case ENABLE_OTHER_IME: return str(R.string.setup_action_enable_ime);
			case CHOOSE_IME:
				return state.hasKeyboard ? str(R.string.setup_action_change_ime)
						: str(R.string.setup_action_choose_ime);
			case ENABLE_LOWER_INPUT:
				return str(R.string.setup_action_enable_lower);
			case SKIP_LOWER_INPUT:
				return str(R.string.setup_action_skip_lower);
			case OPEN_TOUCHPAD: return str(R.string.setup_action_open_touchpad);
			case VIEW_RECOVERY: return str(R.string.setup_action_view_recovery);
			default: return "";
		}
	}

	/**
	 * Rules in order: everything is off while a keyboard change runs, pairing cancel and in-app
	 * pairing are always on, cancel needs a running attempt, and everything else needs an idle
	 * controller. Below Android 11 without shell access only USE_SHIZUKU stays enabled.
	 */
	private boolean actionEnabled(SetupFlow.Action action) {
		if (applying) return false;
		if (action == SetupFlow.Action.CANCEL_BACKGROUND_PAIRING
				|| action == SetupFlow.Action.IN_APP_PAIRING) return true;
		if (action == SetupFlow.Action.CANCEL_CONNECT) {
			return controller.isRunning(pendingToken);
		}
		if (controller.busy()) return false;
		return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R || ShellAccess.isReady()
				|| action == SetupFlow.Action.USE_SHIZUKU;
	}

	private void runAction(SetupFlow.Action action) {
		switch (action) {
			case START_BACKGROUND_PAIRING:
				startBackgroundPairing();
				break;
			case CANCEL_BACKGROUND_PAIRING:
				WirelessPairingService.cancel(this);
				refreshSoon();
				break;
			case IN_APP_PAIRING:
				WirelessPairingService.cancel(this);
				singleInApp = true;
				manualPortMode = true;
				// Background pairing is stopped and in-app pairing with manual ports takes over;
				// the notice says whether the split window was requested or must be arranged by
				// hand.
				notice = str(SingleScreenController.openSetupSplit(this)
						? R.string.pairing_split_requested
						: R.string.pairing_split_manual);
				refreshSoon();
				break;
			case PICK_REMOTE_APP:
				RemoteApps.chooseSingle(this, this::refreshSoon);
				break;
			case OPEN_WIRELESS_SETTINGS:
				// The pairing activity is tried first; the local settings screen opens only when
				// it reports it could not take the action.
				if (!WirelessPairingActivity.openLower(this, action)) {
					WirelessSettings.openWireless(this);
				}
				break;
			case OPEN_DEVELOPER_OPTIONS:
				if (!WirelessPairingActivity.openLower(this, action)) {
					openDeveloperSettings();
				}
				break;
			case OPEN_SYSTEM_SETTINGS:
				if (!WirelessPairingActivity.openLower(this, action)) {
					WirelessSettings.openSystem(this);
				}
				break;
			case USE_SHIZUKU:
				showLegacyConnection();
				break;
			// Clears every error and auto-connect flag, restarts the 10-second timer and asks the
			// controller to discover ports again.
			case RETRY_SEARCH: {
				searchTimedOut = false;
				searchFailed = false;
				manualPortMode = false;
				lateResult = false;
				authInvalid = false;
				autoConnectAttempted = false;
				searchStartedAt = SystemClock.elapsedRealtime();
				main.removeCallbacks(searchTimeout);
				main.postDelayed(searchTimeout, 10000);
				controller.discover();
				refreshSoon();
				break;
			}
			case ENTER_MANUAL_PORTS:
				manualPortMode = true;
				refreshSoon();
				break;
			case CANCEL_CONNECT:
				cancelConnect();
				break;
			case SUBMIT_PAIR:
				pair();
				break;
			case START_SERVICE:
			case RECONNECT:
				activate();
				break;
			case ENABLE_OTHER_IME:
				manageKeyboards();
				break;
			case CHOOSE_IME:
				chooseIme();
				break;
			case ENABLE_LOWER_INPUT:
				setAsDefault();
				break;
			case SKIP_LOWER_INPUT:
				lowerDecidedOverride = true;
				AppPreferences.get(this).edit()
						.putBoolean("lowerInputDecided", true).apply();
				refreshSoon();
				break;
			case OPEN_TOUCHPAD:
				startPanel();
				break;
			case VIEW_RECOVERY:
				WirelessRecovery.show(this);
				break;
			default:
				break;
		}
	}

	/**
	 * Marking auto-connect as attempted stops the next render from immediately starting a new
	 * connection.
	 */
	private void cancelConnect() {
		long token = pendingToken;
		pendingToken = 0;
		lateResult = false;
		autoConnectAttempted = true;
		controller.cancel(token);
		refreshSoon();
	}

	/**
	 * Submits the pairing code. Without a code field it only turns on manual ports, and a blank
	 * port field falls back to the discovered port. Example: empty pairing field with 41235
	 * discovered uses 41235; if both are 0 a notice asks for the port. A connection port of 0 is
	 * passed on as it is.
	 */
	private void pair() {
		if (!actionEnabled(SetupFlow.Action.SUBMIT_PAIR)) return;
		try {
			if (code == null) {
				manualPortMode = true;
				refreshSoon();
				return;
			}
			String pairingCode = WirelessSetupForm.code(code.getText().toString());
			int pairing = readPort(pairingPort);
			if (pairing == 0) pairing = controller.pairingPort();
			if (pairing == 0) {
				notice = str(R.string.setup_need_pair_port);
				refreshSoon();
				return;
			}
			int connection = readPort(connectionPort);
			if (connection == 0) connection = controller.connectionPort();
			prepareSubmission();
			lateResult = false;
			long token = controller.pair(pairing, pairingCode, connection);
			// Only positive tokens are tracked, so a rejected request leaves pendingToken
			// unchanged.
			if (token > 0) pendingToken = token;
			refreshSoon();
		} catch (IllegalArgumentException error) {
			notice = error.getMessage();
			refreshSoon();
		}
	}

	private void activate() {
		try {
			// Connecting needs a stored identity or a previous pairing; otherwise the user is told
			// to pair first.
			if (!WirelessAdb.hasIdentity(this) && !controller.wasPaired()) {
				notice = str(R.string.setup_pair_first);
				refreshSoon();
				return;
			}
			int port = readPort(connectionPort);
			if (port == 0) port = controller.connectionPort();
			// With no typed or discovered connection port, the port fields are forced on and a
			// notice explains why.
			if (port == 0) {
				manualPortMode = true;
				notice = str(R.string.setup_need_connect_port);
				refreshSoon();
				return;
			}
			prepareSubmission();
			lateResult = false;
			long token = controller.activate(port);
			if (token > 0) pendingToken = token;
			refreshSoon();
		} catch (IllegalArgumentException error) {
			notice = error.getMessage();
			refreshSoon();
		}
	}

	/**
	 * A missing field reads as 0, which callers treat as "use the discovered port".
	 */
	private int readPort(EditText field) {
		return field == null ? 0
				: WirelessSetupForm.port(field.getText().toString());
	}

	/**
	 * Clears the secret code before submitting so it does not stay on screen during the attempt.
	 */
	private void prepareSubmission() {
		hideNumberPad();
		if (code != null) code.setText("");
		hideKeyboard();
	}

	private void hideKeyboard() {
		InputMethodManager manager =
				(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		View focused = getCurrentFocus();
		if (manager != null && focused != null) {
			manager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	private void closeWireless() {
		cancelConnect();
		hideNumberPad();
		if (code != null) code.setText("");
		returnToCaller();
	}

	/**
	 * The flag is set before navigating so re-entrant calls do nothing; if navigation declines, it
	 * is reset and the activity stays open. A root activity removes its task so no empty task is
	 * left.
	 */
	private void returnToCaller() {
		if (returning || isFinishing() || isDestroyed()) return;
		returning = true;
		if (!WirelessSetupNavigation.returnToCaller(this)) {
			returning = false;
			return;
		}
		pendingToken = 0;
		hideNumberPad();
		if (code != null) code.setText("");
		if (isTaskRoot()) {
			finishAndRemoveTask();
		} else {
			finish();
		}
	}

	/**
	 * Shows a dialog whose message and positive action depend on the Shizuku status; statuses not
	 * listed use the ready message and open Shizuku.
	 */
	private void showLegacyConnection() {
		SetupState.ShizukuStatus status = SetupSupport.legacyShizuku(this);
		String message;
		String primary;
		Runnable action;
		switch (status) {
			case MISSING:
				message = str(R.string.setup_shizuku_missing);
				primary = str(R.string.setup_shizuku_download);
				action = () -> SetupSupport.openUrl(this,
						"https://shizuku.rikka.app/zh-hans/download/");
				break;
			case STOPPED:
				message = str(R.string.setup_shizuku_stopped);
				primary = str(R.string.setup_shizuku_open);
				action = () -> SetupSupport.openShizuku(this);
				break;
			case UPDATE_REQUIRED:
				message = str(R.string.setup_shizuku_old);
				primary = str(R.string.setup_shizuku_update);
				action = () -> SetupSupport.openUrl(this,
						"https://shizuku.rikka.app/zh-hans/download/");
				break;
			case PERMISSION_BLOCKED:
				message = str(R.string.setup_shizuku_blocked);
				primary = str(R.string.setup_shizuku_manage);
				action = () -> SetupSupport.openShizuku(this);
				break;
			case NEEDS_PERMISSION:
				message = str(R.string.setup_shizuku_allow);
				primary = str(R.string.setup_action_use_shizuku);
				action = this::requestPermission;
				break;
			default:
				message = str(R.string.setup_shizuku_ready);
				primary = str(R.string.setup_shizuku_open);
				action = () -> SetupSupport.openShizuku(this);
		}
		new AlertDialog.Builder(this, dialogTheme())
				.setTitle(str(R.string.setup_shizuku_title))
				.setMessage(message)
				.setPositiveButton(primary, (dialog, button) -> action.run())
				.setNegativeButton(str(R.string.setup_back), null)
				.show();
	}

	/**
	 * The status is checked again because it may have changed since the dialog opened. Rendering
	 * before the request disables controls, and a thrown RuntimeException becomes a failure
	 * notice.
	 */
	private void requestPermission() {
		if (requesting) return;
		if (SetupSupport.legacyShizuku(this) != SetupState.ShizukuStatus.NEEDS_PERMISSION) {
			render();
			return;
		}
		try {
			notice = null;
			requesting = true;
			render();
			Shizuku.requestPermission(PERMISSION_REQUEST);
			main.postDelayed(permissionTimeout, 15000);
		} catch (RuntimeException error) {
			requesting = false;
			notice = str(R.string.setup_permission_failed);
			render();
		}
	}

	private void manageKeyboards() {
		ExternalActivities.open(this, new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS),
				str(R.string.setup_ime_settings_failed));
	}

	private int dialogTheme() {
		return colors.dark ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
				: AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
	}

	/**
	 * With no keyboards available it opens input settings. checked stays -1 when the saved
	 * keyboard is not listed, so nothing is preselected. A choice is applied at once only when
	 * this input method is default or a panel session is active and Shizuku is ready; otherwise it
	 * is only saved.
	 */
	private void chooseIme() {
		if (applying) return;
		List<InputMethodInfo> keyboards = ImePreferences.available(this);
		InputMethodInfo selected = ImePreferences.resolve(this);
		if (keyboards.isEmpty()) {
			manageKeyboards();
			return;
		}
		String[] labels = new String[keyboards.size()];
		int checked = -1;
		for (int index = 0; index < keyboards.size(); index++) {
			InputMethodInfo keyboard = keyboards.get(index);
			labels[index] = keyboard.loadLabel(getPackageManager()).toString();
			if (selected != null && selected.getId().equals(keyboard.getId())) {
				checked = index;
			}
		}
		new AlertDialog.Builder(this, dialogTheme())
				.setTitle(str(R.string.setup_choose_ime_title))
				.setSingleChoiceItems(labels, checked, (dialog, which) -> {
					dialog.dismiss();
					String keyboardId = keyboards.get(which).getId();
					if (!ImePreferences.isEnabledTarget(this, keyboardId)) {
						notice = str(R.string.setup_ime_disabled);
						render();
						return;
					}
					ImePreferences.save(this, keyboardId);
					AppPreferences.get(this).edit()
							.putBoolean("setupImeConfirmed", true).apply();
					notice = null;
					if ((ImePreferences.isDefault(this)
							|| PanelSession.isActive())
							&& SetupSupport.shizuku(this) == SetupState.ShizukuStatus.READY) {
						applyKeyboard(keyboardId, false);
					} else {
						render();
					}
				})
				.setNeutralButton(str(R.string.setup_action_enable_ime),
						(dialog, which) -> manageKeyboards())
				.setNegativeButton(str(R.string.remote_cancel), null)
				.show();
	}

	/**
	 * Needs Shizuku ready and a keyboard present. When no target resolves it opens input settings
	 * instead; otherwise the picker name is updated before the target is made default.
	 */
	private void setAsDefault() {
		if (applying) return;
		SetupState state = SetupSupport.read(this);
		if (state.shizuku != SetupState.ShizukuStatus.READY || !state.hasKeyboard) {
			notice = str(R.string.setup_lower_need_prereq);
			render();
			return;
		}
		InputMethodInfo target = ImePreferences.resolve(this);
		if (target == null) {
			manageKeyboards();
		} else {
			ImePreferences.updatePickerName(this, target.getId());
			applyKeyboard(target.getId(), true);
		}
	}

	/**
	 * Sets applying and renders first so every action is disabled until the callback. A successful
	 * set-as-default also records the lower-input step as decided, and the notice reports success
	 * or the error text.
	 */
	private void applyKeyboard(String id, boolean makeDefault) {
		applying = true;
		notice = null;
		render();
		RoutingClient.Callback callback = error -> {
			applying = false;
			if (isDestroyed()) return;
			if (error == null && makeDefault) {
				lowerDecidedOverride = true;
				AppPreferences.get(this).edit()
						.putBoolean("lowerInputDecided", true).apply();
			}
			notice = error == null
					? ImePreferences.isDefault(this) ? str(R.string.setup_lower_saved)
					: str(R.string.setup_ime_saved)
					: str(R.string.setup_save_failed, error);
			refreshSoon();
		};
		if (makeDefault) {
			RoutingClient.setAsDefault(id, callback);
		} else {
			RoutingClient.apply(id, !PanelSession.isActive(), callback);
		}
	}

	/**
	 * On a single-screen device it finishes only if shell access is ready and the controller
	 * opens. Otherwise it opens the panel, marks setup complete, and clears returnToDock so
	 * onDestroy reports settings closed instead of returning to the dock.
	 */
	private void startPanel() {
		if (singleScreen) {
			if (ShellAccess.isReady() && SingleScreenController.open(this)) {
				AppPreferences.get(this).edit().putBoolean("setupComplete", true).apply();
				finishNormally();
			}
			return;
		}
		if (applying || !SetupSupport.read(this).canUse()) {
			render();
			return;
		}
		if (SetupSupport.openPanel(this)) {
			AppPreferences.get(this).edit()
					.putBoolean("setupComplete", true)
					.putBoolean("lowerInputDecided", true)
					.apply();
			returnToDock = false;
			finishNormally();
		} else {
			notice = str(R.string.setup_need_lower);
			render();
		}
	}

	private void complete() {
		if (applying || !SetupSupport.read(this).canUse()) {
			render();
			return;
		}
		AppPreferences.get(this).edit()
				.putBoolean("setupComplete", true)
				.putBoolean("lowerInputDecided", true)
				.apply();
		Toast.makeText(this, ImePreferences.isDefault(this)
				? str(R.string.setup_complete_toast_default)
				: str(R.string.setup_complete_toast), Toast.LENGTH_LONG).show();
		finishNormally();
	}

	private TextView text(String value, int size, int color) {
		return Appearance.text(this, value, size, color);
	}

	private void paragraph(LinearLayout parent, String value, int size, int color) {
		TextView view = text(value, size, color);
		view.setPadding(0, dp(6), 0, 0);
		parent.addView(view);
	}

	/**
	 * Returns without adding anything when the text equals the header title, so the title is not
	 * repeated.
	 */
	private void heading(LinearLayout parent, String value) {
		if (value.equals(headerTitle)) return;
		TextView view = text(value, 22, colors.text);
		view.setTypeface(android.graphics.Typeface.create(
				"sans-serif-medium", android.graphics.Typeface.NORMAL));
		view.setPadding(0, 0, 0, dp(2));
		parent.addView(view);
	}

	/**
	 * The first body on the page card creates the status row right after it, so status sits under
	 * the description rather than at the end of the card.
	 */
	private void body(LinearLayout parent, String value) {
		paragraph(parent, value, 15, colors.muted);
		if (parent == pageCard && statusRow == null) addStatus(parent);
	}

	private LinearLayout card(LinearLayout parent) {
		return colors.card(this, parent);
	}

	private LinearLayout pageCard(LinearLayout parent) {
		pageCard = card(parent);
		return pageCard;
	}

	private void choice(LinearLayout parent, String value, Runnable action) {
		Button button = button(parent, value, false, action);
		button.setTextSize(16);
		button.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		button.setPadding(dp(16), 0, dp(16), 0);
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52));
		params.topMargin = dp(8);
		button.setLayoutParams(params);
	}

	/**
	 * firstButton is read before adding so only later buttons get the 10dp left margin.
	 */
	private Button actionButton(LinearLayout parent, String value, boolean primary,
			boolean fullWidth, Runnable action) {
		boolean firstButton = parent.getChildCount() == 0;
		Button button = button(parent, value, primary, action);
		button.setTextSize(16);
		button.setMinHeight(dp(52));
		button.setMinimumHeight(dp(52));
		button.setPadding(dp(24), 0, dp(24), 0);
		button.setBackground(Appearance.rounded(primary ? colors.accent : colors.key, dp(14)));
		if (!fullWidth) {
			button.setMinWidth(dp(primary ? 168 : 112));
			button.setMinimumWidth(dp(primary ? 168 : 112));
		}
		LinearLayout.LayoutParams params = fullWidth
				? new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
				: new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(firstButton ? 0 : dp(10), 0, 0, 0);
		button.setLayoutParams(params);
		return button;
	}

	/**
	 * Dims disabled buttons to 45% opacity in addition to disabling them.
	 */
	private Button enable(Button button, boolean enabled) {
		button.setEnabled(enabled);
		button.setAlpha(enabled ? 1.0f : 0.45f);
		return button;
	}

	private LinearLayout actions(LinearLayout parent) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.VERTICAL);
		row.setPadding(0, dp(10), 0, 0);
		parent.addView(row);
		return row;
	}

	private Button button(LinearLayout parent, String value, boolean primary,
						  Runnable action) {
		return colors.button(this, parent, value, primary, action);
	}

	/**
	 * Builds a numeric field limited to the given number of digits; secret fields use the password
	 * variation. The label is stored as the tag for the number pad caption.
	 */
	private EditText input(LinearLayout parent, String label, String hint,
						   int digits, boolean secret) {
		TextView labelView = text(label, 14, colors.text);
		labelView.setPadding(0, dp(12), 0, dp(4));
		parent.addView(labelView);
		EditText field = new EditText(this);
		field.setId(View.generateViewId());
		labelView.setLabelFor(field.getId());
		field.setTag(label);
		field.setSingleLine(true);
		field.setTextSize(18);
		field.setTextColor(colors.text);
		field.setHintTextColor(colors.muted);
		field.setHint(hint);
		field.setInputType(InputType.TYPE_CLASS_NUMBER
				| (secret ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0));
		field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(digits)});
		field.setImeOptions(EditorInfo.IME_ACTION_DONE
				| EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// The in-app number pad replaces the system keyboard for these fields.
		field.setShowSoftInputOnFocus(false);
		// Enter is consumed on both key down and key up but handled only on up, so one press
		// advances once.
		field.setOnEditorActionListener((view, actionId, key) -> {
			if (key != null && key.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				if (key.getAction() == KeyEvent.ACTION_UP) finishNumericInput(field);
				return true;
			}
			if (actionId == EditorInfo.IME_ACTION_NEXT
					|| actionId == EditorInfo.IME_ACTION_DONE) {
				finishNumericInput(field);
				return true;
			}
			return false;
		});
		field.setOnClickListener(view -> showNumberPad(field));
		field.setOnFocusChangeListener((view, focused) -> {
			if (focused) showNumberPad(field);
		});
		// System state saving is off because render restores these values itself; autofill is
		// excluded for the field and its children.
		field.setSaveEnabled(false);
		field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
		GradientDrawable normal = Appearance.rounded(colors.bg, dp(10));
		normal.setStroke(dp(1), colors.muted);
		GradientDrawable active = Appearance.rounded(colors.bg, dp(10));
		active.setStroke(dp(2), colors.accent);
		android.graphics.drawable.StateListDrawable background =
				new android.graphics.drawable.StateListDrawable();
		background.addState(new int[] {android.R.attr.state_focused}, active);
		background.addState(new int[0], normal);
		field.setBackground(background);
		field.setPadding(dp(14), dp(8), dp(14), dp(8));
		field.setMinHeight(dp(48));
		parent.addView(field, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return field;
	}

	/**
	 * Builds a hidden 4x3 keypad where sequence = row * 3 + key; for example row 3 key 0 gives 9,
	 * delete, and row 3 key 1 gives 10, the digit 0. Delete is sent as '\b'.
	 */
	private void addNumberPad(LinearLayout root) {
		numberPad = new LinearLayout(this);
		numberPad.setOrientation(LinearLayout.VERTICAL);
		numberPad.setPadding(0, dp(8), 0, 0);
		numberPad.setVisibility(View.GONE);
		numberPadLabel = text("", 12, colors.muted);
		numberPad.addView(numberPadLabel);
		// Index 9 is delete and index 11 is done/next.
		String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9",
				str(R.string.setup_number_delete), "0", str(R.string.setup_number_done)};
		for (int row = 0; row < 4; row++) {
			LinearLayout line = new LinearLayout(this);
			numberPad.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			for (int key = 0; key < 3; key++) {
				int sequence = row * 3 + key;
				String label = labels[sequence];
				Button button = button(line, label, sequence == 11, () -> {
					if (sequence == 11) finishNumericInput(numericField);
					else numberKey(sequence == 9 ? '\b' : label.charAt(0));
				});
				LinearLayout.LayoutParams params =
						new LinearLayout.LayoutParams(0, dp(48), 1);
				params.setMargins(dp(2), dp(4), dp(2), 0);
				button.setLayoutParams(params);
				if (sequence == 11) numberPadDone = button;
			}
		}
		root.addView(numberPad, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Binds the pad to a field. The done key reads pair when the code field has no port fields,
	 * next when another field follows, and done otherwise. The guard stops the focus request below
	 * from re-entering, and scrolling is posted so the field is brought into view after the pad
	 * appears.
	 */
	private void showNumberPad(EditText field) {
		if (changingNumberPadFocus || numberPad == null || !field.isEnabled()) return;
		if (numericField == field && numberPad.getVisibility() == View.VISIBLE) return;
		numericField = field;
		numberPadLabel.setText((CharSequence) field.getTag());
		numberPadDone.setText(str(field == code && pairingPort == null
				? R.string.setup_action_pair
				: field == code && pairingPort != null || field == pairingPort
				&& connectionPort != null ? R.string.setup_number_next
				: R.string.setup_number_done));
		numberPad.setVisibility(View.VISIBLE);
		changingNumberPadFocus = true;
		try {
			if (!field.hasFocus()) field.requestFocus();
		} finally {
			changingNumberPadFocus = false;
		}
		hideKeyboard();
		field.post(() -> {
			if (numericField != field) return;
			Rect area = new Rect();
			field.getDrawingRect(area);
			field.requestRectangleOnScreen(area, false);
		});
	}

	/**
	 * Returns whether the pad was visible, which back handling uses. Focus moves to the root
	 * before the field clears it so no other field picks up focus and reopens the pad.
	 */
	private boolean hideNumberPad() {
		boolean visible = numberPad != null && numberPad.getVisibility() == View.VISIBLE;
		EditText focused = numericField;
		numericField = null;
		changingNumberPadFocus = true;
		try {
			if (numberPad != null) numberPad.setVisibility(View.GONE);
			if (focusHost != null) focusHost.requestFocus();
			if (focused != null) focused.clearFocus();
		} finally {
			changingNumberPadFocus = false;
		}
		return visible;
	}

	/**
	 * Advances code to pairing port to connection port; a lone code field submits pairing, and the
	 * last field hides the pad.
	 */
	private void finishNumericInput(EditText source) {
		if (source == null || !source.isEnabled() || controller.busy()) return;
		if (source == code && pairingPort != null) showNumberPad(pairingPort);
		else if (source == pairingPort && connectionPort != null) {
			showNumberPad(connectionPort);
		} else if (source == code) pair();
		else hideNumberPad();
	}

	/**
	 * WirelessDigits.edit works out the new text and cursor from the current selection, allowing 6
	 * digits for the code and 5 for ports.
	 */
	private void numberKey(char key) {
		EditText target = numericField;
		if (target == null || !target.isEnabled()) return;
		WirelessDigits.Change result = WirelessDigits.edit(target.getText().toString(),
				target.getSelectionStart(), target.getSelectionEnd(),
				target == code ? 6 : 5, key);
		target.setText(result.text);
		target.setSelection(result.cursor);
		target.setError(null);
	}
}
