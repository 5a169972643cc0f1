/*
 * Wraps the control user service's binder with typed calls, each one transaction whose code is one
 * of the constants below. call() writes the interface token, then a generation and a process-wide
 * sequence number for input codes, then the caller's arguments. The reply holds an exception
 * header, a string result and the service's generation. The highest generation is kept per
 * instance and per binder in a static weak map, where SESSION calls mark the binder active so
 * callbackCurrent can reject callbacks from older binders or generations.
 */
package io.github.dalmedex;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import rikka.shizuku.Shizuku;

final class Bridge {
	/**
	 * Written as the interface token at the start of every transaction.
	 */
	static final String DESCRIPTOR = "io.github.dalmedex.Control.v2";
	/**
	 * Highest generation seen per binder; weak keys let entries for discarded binders be
	 * collected.
	 */
	private static final Map<IBinder, Integer> epochs = new WeakHashMap<>();
	private static IBinder activeService;
	/**
	 * Never lowers a stored value. Example: stored 4, observed 3 keeps 4; observed 6 stores 6.
	 */
	private static synchronized void observed(IBinder service, int generation,
			boolean makeActive) {
		epochs.put(service, Math.max(epochs.getOrDefault(service, -1), generation));
		if (makeActive) activeService = service;
	}
	/**
	 * Accepts only the active binder with a generation no lower than the stored one, then stores
	 * it. Example: stored 5: generation 4 fails, 5 passes, 7 passes and raises the stored value to
	 * 7.
	 */
	static synchronized boolean callbackCurrent(IBinder service, int generation) {
		if (service == null || service != activeService
				|| generation < epochs.getOrDefault(service, -1)) return false;
		epochs.put(service, generation);
		return true;
	}
	/**
	 * These values are the transaction codes sent to the service, so changing one changes the
	 * protocol.
	 */
	static final int STATUS = 1, MOVE = 2, BUTTON = 3, SCROLL = 4, KEY = 5, IME = 6,
			RELEASE = 7, KEYBOARD_MODE = 8, TARGET = 9, ROUTE = 10, SESSION = 11,
			CAPTURE_EDITOR = 12, RESUME_EDITOR = 13, CLOSE_INPUT = 14,
			END_INPUT = 15, VERIFY_IME = 16, HIDE_PAGE_IME = 17,
			VERIFY_LOWER_INPUT = 18, TEMP_TARGET = 19, REMOTE_PACKAGE = 20,
			HAS_LOCAL_EDITOR = 21, GRANT_AUTO_CONNECT = 22,
			DISPLAYS = 23, DESTROY = 0x00FFFF9B, CAPABILITIES = 24,
			SPLIT_STATE = 25, REQUEST_SPLIT = 26, SUSPEND_INPUT = 27,
			CANCEL_IME_ATTEMPT = 28, FOREGROUND_PACKAGE = 29,
			PAUSE_REMOTE_INPUT = 30, SYSTEM_TOUCHPAD = 31, GAMEPAD = 32,
			DISMISS_KEYBOARD = 33, PINCH = 34, SWITCH_WINDOW = 35,
			RETARGET_TOUCHPAD = 36, CANDIDATE_SURFACE = 37,
			FOCUS_NATIVE_GAMEPAD = 38;
	static final String GAMEPAD_FOCUS_LOCK = "screen_focus_lock";
	enum NativeGamepadRoute { UNAVAILABLE, FOCUSED_TASK, THOR_SCREEN }
	static final int PC_SHORTCUT = 7, UPPER_WINDOW_CHANGED = 8;
	static final String GAMEPAD_WAIT_FOR_RELEASE = "waitForGamepadRelease";
	static final String LOWER_CANDIDATES = "lower_candidates";
	static final String CANDIDATES_PENDING = "pending",
			CANDIDATES_CLIPPED = "clipped";
	static final String EDITOR_REQUIRED = "先点上屏输入框", SYSTEM_KEYBOARD = "请点击输入框使用系统键盘",
			UPPER_APP_REQUIRED = "请先在上屏打开应用";
	/**
	 * Shared by all instances, so input calls carry an increasing number across the whole process.
	 */
	private static final AtomicLong sequence = new AtomicLong();
	/**
	 * Only these codes get the generation and sequence prefix in call().
	 */
	static boolean isInput(int code) {
		return code == MOVE || code == BUTTON || code == SCROLL || code == KEY
				|| code == PINCH || code == SWITCH_WINDOW;
	}
	interface Writer { void write(Parcel data); }
	private final IBinder binder;
	/**
	 * volatile because calls may come from different background threads; -1 until the first reply.
	 */
	private volatile int generation = -1;
	boolean isAlive() { return binder.isBinderAlive(); }
	int inputGeneration() { return generation; }
	Bridge(IBinder binder) { this.binder = binder; }

	static Shizuku.UserServiceArgs serviceArgs() {
		return new Shizuku.UserServiceArgs(new ComponentName(BuildIdentity.APPLICATION_ID,
				ControlService.class.getName()))
				.daemon(true)
				.processNameSuffix("control")
				.debuggable(false)
				.version(ShellAccess.userServiceVersion());
	}

	/**
	 * Refuses the main thread because transact blocks until the service replies. A false transact
	 * means the service does not handle the code. Any failure is logged under the category from
	 * operation() and rethrown, and both parcels are recycled in every case.
	 */
	String call(int code, Writer writer) throws RemoteException {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("控制服务必须在后台连接");
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken(DESCRIPTOR);
			if (isInput(code)) {
				data.writeInt(generation);
				data.writeLong(sequence.incrementAndGet());
			}
			if (writer != null) writer.write(data);
			if (!binder.transact(code, data, reply, 0))
				throw new RemoteException("不支持的控制指令");
			reply.readException();
			String response = reply.readString();
			// The reply's generation can only raise the local value, never lower it.
			int replyGeneration = reply.readInt();
			synchronized (this) {
				generation = Math.max(generation, replyGeneration);
			}
			// Only a SESSION call makes this binder the active one for callbackCurrent.
			observed(binder, generation, code == SESSION);
			return response;
		} catch (RemoteException | RuntimeException e) {
			DiagnosticLog.record(operation(code), e);
			throw e;
		} finally {
			data.recycle();
			reply.recycle();
		}
	}

	/**
	 * Maps codes to coarse log categories; codes with no case, such as DESTROY and
	 * CANDIDATE_SURFACE, log as control.
	 */
	private static String operation(int code) {
		return switch (code) {
			case STATUS -> "control_status";
			case MOVE -> "pointer_move";
			case BUTTON -> "pointer_button";
			case SCROLL -> "pointer_scroll";
			case PINCH -> "pointer_pinch";
			case KEY -> "keyboard_key";
			case IME, HIDE_PAGE_IME, DISMISS_KEYBOARD -> "input_method";
			case KEYBOARD_MODE -> "keyboard_mode";
			case RELEASE, SUSPEND_INPUT, PAUSE_REMOTE_INPUT -> "control_release";
			case TARGET, TEMP_TARGET, REMOTE_PACKAGE,
					DISPLAYS, RETARGET_TOUCHPAD -> "control_target";
			case ROUTE -> "input_route";
			case SESSION, CLOSE_INPUT, END_INPUT -> "input_session";
			case CAPTURE_EDITOR, RESUME_EDITOR, HAS_LOCAL_EDITOR -> "input_editor";
			case VERIFY_IME, VERIFY_LOWER_INPUT -> "input_verify";
			case GRANT_AUTO_CONNECT -> "auto_connect_grant";
			case CAPABILITIES, SPLIT_STATE, FOREGROUND_PACKAGE -> "display_probe";
			case REQUEST_SPLIT -> "display_split";
			case CANCEL_IME_ATTEMPT, SYSTEM_TOUCHPAD, GAMEPAD,
					FOCUS_NATIVE_GAMEPAD -> "input_mode";
			case SWITCH_WINDOW -> "switch_window";
			default -> "control";
		};
	}
	void move(float dx, float dy) throws RemoteException { call(MOVE, p -> { p.writeFloat(dx); p.writeFloat(dy); }); }
	void button(int id, boolean down) throws RemoteException { call(BUTTON, p -> { p.writeInt(id); p.writeInt(down ? 1 : 0); }); }
	void scroll(float dx, float dy) throws RemoteException { call(SCROLL, p -> { p.writeFloat(dx); p.writeFloat(dy); }); }
	void pinch(float scale) throws RemoteException { call(PINCH, p -> p.writeFloat(scale)); }
	void switchWindow(boolean next, String platform)
			throws RemoteException {
		call(SWITCH_WINDOW, p -> {
			p.writeInt(next ? 1 : 0);
			p.writeString(platform);
		});
	}
	String candidateSurface() throws RemoteException {
		// Writes generation itself because CANDIDATE_SURFACE is not an input code and gets no
		// prefix.
		return call(CANDIDATE_SURFACE, p -> p.writeInt(generation));
	}
	/**
	 * True only when the service answers LOWER_CANDIDATES.
	 */
	boolean key(int code, int action, int meta) throws RemoteException {
		return LOWER_CANDIDATES.equals(call(KEY, p -> {
			p.writeInt(code);
			p.writeInt(action);
			p.writeInt(meta);
		}));
	}
	String ime(boolean visible) throws RemoteException {
		return call(IME, p -> p.writeInt(visible ? 1 : 0));
	}
	boolean imePresented() throws RemoteException {
		return "true".equals(call(VERIFY_IME, null));
	}
	void cancelImeAttempt() throws RemoteException { call(CANCEL_IME_ATTEMPT, null); }
	boolean lowerInputPresented() throws RemoteException {
		return "true".equals(call(VERIFY_LOWER_INPUT, null));
	}
	void hidePageIme() throws RemoteException { call(HIDE_PAGE_IME, null); }
	String dismissKeyboard() throws RemoteException {
		return call(DISMISS_KEYBOARD, null);
	}
	String keyboardMode(boolean physical) throws RemoteException {
		return call(KEYBOARD_MODE, p -> p.writeInt(physical ? 1 : 0));
	}
	void release() throws RemoteException { call(RELEASE, null); }
	void suspendInput() throws RemoteException { call(SUSPEND_INPUT, null); }
	void pauseRemoteInput() throws RemoteException { call(PAUSE_REMOTE_INPUT, null); }
	void configureDisplays(int upper, int lower, boolean resizeUpper)
			throws RemoteException {
		call(DISPLAYS, p -> {
			p.writeInt(upper);
			p.writeInt(lower);
			p.writeInt(resizeUpper ? 1 : 0);
		});
	}
	String capabilities() throws RemoteException {
		return call(CAPABILITIES, null);
	}
	String foregroundPackage() throws RemoteException {
		return call(FOREGROUND_PACKAGE, null);
	}
	/**
	 * The reply must be an exact NativeGamepadRoute name; anything else makes valueOf throw,
	 * outside call() and so without being logged.
	 */
	NativeGamepadRoute focusNativeGamepad(IBinder focusToken,
			int mappedDisplay, String targetPackage) throws RemoteException {
		return NativeGamepadRoute.valueOf(call(FOCUS_NATIVE_GAMEPAD, p -> {
			p.writeStrongBinder(focusToken);
			p.writeInt(mappedDisplay);
			p.writeString(targetPackage);
		}));
	}
	void systemTouchpad() throws RemoteException {
		call(SYSTEM_TOUCHPAD, null);
	}
	String splitState(int mode) throws RemoteException {
		return call(SPLIT_STATE, p -> p.writeInt(mode));
	}
	boolean requestSplit(int mode) throws RemoteException {
		return "true".equals(call(REQUEST_SPLIT, p -> p.writeInt(mode)));
	}
	void target(String packageName) throws RemoteException {
		call(TARGET, p -> p.writeString(packageName));
	}
	void temporaryTarget(String packageName) throws RemoteException {
		call(TEMP_TARGET, p -> p.writeString(packageName));
	}
	/**
	 * Writes generation itself, since this code gets no input prefix.
	 */
	boolean retargetTouchpad(String token, String packageName)
			throws RemoteException {
		return "true".equals(call(RETARGET_TOUCHPAD, p -> {
			p.writeInt(generation);
			p.writeString(token);
			p.writeString(packageName);
		}));
	}
	/**
	 * Defaults to a permanent change.
	 */
	void remotePackage(String packageName) throws RemoteException {
		remotePackage(packageName, true);
	}
	void remotePackage(String packageName, boolean permanent) throws RemoteException {
		call(REMOTE_PACKAGE, p -> { p.writeString(packageName); p.writeInt(permanent ? 1 : 0); });
	}
	boolean hasLocalEditor() throws RemoteException { return "true".equals(call(HAS_LOCAL_EDITOR, null)); }
	/**
	 * The reply is parsed as a decimal int; a non-numeric reply throws NumberFormatException.
	 */
	int route(String editorToken, boolean allowEditor, boolean explicitPc)
			throws RemoteException {
		return Integer.parseInt(call(ROUTE, p -> {
			p.writeString(editorToken);
			p.writeInt(allowEditor ? 1 : 0);
			p.writeInt(explicitPc ? 1 : 0);
		}));
	}
	void session(IBinder lease, boolean active) throws RemoteException {
		call(SESSION, p -> { p.writeStrongBinder(lease); p.writeInt(active ? 1 : 0); });
	}
	int captureEditor() throws RemoteException { return Integer.parseInt(call(CAPTURE_EDITOR, null)); }
	int resumeEditor(String editorToken) throws RemoteException {
		return Integer.parseInt(call(RESUME_EDITOR, p -> p.writeString(editorToken)));
	}
	void closeInput() throws RemoteException { call(CLOSE_INPUT, null); }
	void endInput() throws RemoteException { call(END_INPUT, null); }
	String grantAutoConnect() throws RemoteException {
		return call(GRANT_AUTO_CONNECT, null);
	}
}
