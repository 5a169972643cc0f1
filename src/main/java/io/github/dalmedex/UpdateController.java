/*
 * Runs the app's self-update in two steps, each on its own worker thread. A check loads a bundled
 * configuration, fetches signed release metadata over HTTPS, verifies it as protocol 1 (payload
 * plus signature) or protocol 2 (freshness authorization), and keeps the release only if it is
 * newer than the installed version. A download needs a release from an earlier check: it
 * re-validates, streams and hashes the APK, checks the package identity and signer, and commits it
 * to a PackageInstaller session. Worker results reach controller state only through ui(), which
 * posts to the main looper and drops posts from replaced, cancelled or terminal tasks. Weak
 * observers are notified on every change, and session callbacks come back through
 * installationReady and installationResult.
 */
package io.github.dalmedex;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;

final class UpdateController {
  static final String BETA_STATUS =
      "Beta 版本请安装新的测试包。";
  /**
   * Pairs the verified release JSON with its protocol 2 authorization, which is null under
   * protocol 1. validate later requires the release to be the very same object as
   * authorization.release, so the two must never be separated.
   */
  private static final class CheckedRelease {
    final JSONObject release;
    final UpdateFreshness.Verified authorization;

    CheckedRelease(JSONObject release, UpdateFreshness.Verified authorization) {
      this.release = release;
      this.authorization = authorization;
    }
  }

  private final Context context;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single controller per process, built from the first caller; only the application context is
   * kept, so no activity is retained by it.
   */
  private static UpdateController instance;

  /**
   * Only creation is synchronized; worker results reach the other fields only through posts to the
   * main looper.
   */
  static synchronized UpdateController get(Context context) {
    if (instance == null) {
      instance = new UpdateController(context);
    }
    return instance;
  }

  interface Listener {
    void changed();

    void available(String version, String notes);
  }

  /**
   * Holds both the activity and the listener weakly, so registering never keeps a screen alive;
   * the entry counts as dead once the activity is finishing or destroyed, or the listener has been
   * collected.
   */
  private static final class Observer {
    final WeakReference<Activity> owner;
    final WeakReference<Listener> listener;

    Observer(Activity owner, Listener listener) {
      this.owner = new WeakReference<>(owner);
      this.listener = new WeakReference<>(listener);
    }

    boolean valid() {
      Activity activity = owner.get();
      return activity != null
          && !activity.isFinishing()
          && !activity.isDestroyed()
          && listener.get() != null;
    }
  }

  private final ArrayList<Observer> observers = new ArrayList<>();
  /**
   * True from runTask until the worker's finally post runs, or until cancel or installationResult
   * clears it directly.
   */
  private boolean busy;
  private boolean checking;
  private JSONObject config;
  private JSONObject release;
  private UpdateFreshness.Verified releaseAuthorization;
  private String status = "";
  private String versionName = "";
  private String notes = "";
  /**
   * Set after a check finds a release; it is delivered once by deliverPendingUi and then cleared.
   */
  private boolean pendingAvailable;
  private boolean pendingInstallPermission;
  /**
   * Lets a session callback be accepted while no task and no pending install exist; it turns false
   * once any task starts or any session is accepted.
   */
  private boolean acceptUnownedSession = true;
  private Intent pendingInstall;
  /**
   * -1 means no pending session; negative ids are rejected by acceptsInstallationSession anyway.
   */
  private int pendingSessionId = -1;
  /**
   * Increases once per started task, so callers holding an older id are ignored by download(long)
   * and cancel(long).
   */
  private long operationId;
  private UpdateTask currentTask;

  UpdateController(Context context) {
    this.context = context.getApplicationContext();
  }

  boolean isBusy() {
    return busy;
  }

  boolean isChecking() {
    return checking;
  }

  boolean hasRelease() {
    return release != null;
  }

  boolean hasPendingInstall() {
    return pendingInstall != null;
  }

  /**
   * True between the start of the commit and a final result; while it holds, check and download do
   * nothing.
   */
  boolean isAwaitingInstall() {
    UpdateTask task = currentTask;
    return task != null && task.submitted() && !task.terminal();
  }

  String status() {
    return status;
  }

  String versionName() {
    return versionName;
  }

  String notes() {
    return notes;
  }

  long operationId() {
    return operationId;
  }

  /**
   * Detaching first keeps a re-attached listener from being registered twice; the immediate
   * changed() lets the new screen show the current status before any pending prompt runs.
   */
  void attach(Activity activity, Listener listener) {
    detach(listener);
    observers.add(new Observer(activity, listener));
    listener.changed();
    deliverPendingUi();
  }

  void detach(Listener listener) {
    // Also prunes every dead observer on each call.
    observers.removeIf(observer -> observer.listener.get() == listener || !observer.valid());
  }

  void check() {
    // Clears the previous release before checking, so a failed check never leaves a stale release
    // behind to download.
    if (busy || hasPendingInstall() || isAwaitingInstall()) {
      return;
    }
    pendingAvailable = false;
    pendingInstallPermission = false;
    config = null;
    release = null;
    releaseAuthorization = null;
    versionName = "";
    notes = "";
    runTask(
        "正在检查更新…",
        true,
        task -> check(task));
  }

  void download() {
    if (busy || hasPendingInstall() || isAwaitingInstall() || release == null) {
      return;
    }
    pendingAvailable = false;
    pendingInstallPermission = false;
    // The worker uses the config and release as of this call, but it reads releaseAuthorization
    // from the field; if a newer check replaced the release in between, the identity test in
    // validate rejects the download.
    JSONObject snapshotConfig = config;
    JSONObject snapshotRelease = release;
    runTask(
        "正在准备下载…",
        false,
        task -> download(task, snapshotConfig, snapshotRelease));
  }

  /**
   * Runs only if no task has started since the caller captured the id.
   */
  void download(long operation) {
    if (operation == operationId) {
      download();
    }
  }

  void cancel() {
    cancel(operationId);
  }

  /**
   * If task.cancel() leaves the task not cancelled, nothing changes and the task runs on. Once
   * currentTask is cleared, every later ui() post from that worker is dropped.
   */
  void cancel(long operation) {
    UpdateTask task = currentTask;
    if (operation != operationId || !busy || task == null) {
      return;
    }
    task.cancel();
    if (!task.cancelled()) {
      return;
    }
    currentTask = null;
    busy = false;
    checking = false;
    pendingAvailable = false;
    pendingInstallPermission = false;
    status = "更新已取消。";
    changed();
  }

  /**
   * Example: the live task owns session 42 and a callback arrives for 41, so the result is false.
   * With no task, only the stored pending session matches; with neither, acceptUnownedSession
   * decides.
   */
  boolean acceptsInstallationSession(int sessionId) {
    if (sessionId < 0) {
      return false;
    }
    UpdateTask task = currentTask;
    if (task != null) {
      return !task.cancelled() && !task.terminal() && task.sessionId() == sessionId;
    }
    return hasPendingInstall()
        ? pendingSessionId == sessionId
        : acceptUnownedSession;
  }

  /**
   * Stores a copy of the confirmation intent and stops accepting unowned sessions, so a stray
   * later session cannot replace this one.
   */
  boolean installationReady(int sessionId, Intent installation) {
    if (installation == null || !acceptsInstallationSession(sessionId)) {
      return false;
    }
    acceptUnownedSession = false;
    pendingInstall = new Intent(installation);
    pendingSessionId = sessionId;
    pendingAvailable = false;
    pendingInstallPermission = false;
    status = "更新已下载，点击确认安装。";
    changed();
    return true;
  }

  /**
   * Opens a copy, so pendingInstall stays usable if the user backs out and confirms again.
   */
  void confirmInstallation(Activity activity) {
    if (!hasPendingInstall() || activity.isFinishing() || activity.isDestroyed()) {
      return;
    }
    ExternalActivities.open(
        activity,
        new Intent(pendingInstall),
        "无法打开安装确认，请返回设置重试");
  }

  boolean installationResult(int sessionId, int status) {
    // A request for user action is not a final outcome, so it changes nothing here.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION
        || !acceptsInstallationSession(sessionId)) {
      return false;
    }
    UpdateTask task = currentTask;
    if (task != null) {
      // Marking the task terminal makes ui() drop every later post from it, including the finally
      // block, which is why busy and checking are cleared directly below.
      task.markTerminal();
    }
    acceptUnownedSession = false;
    pendingInstall = null;
    pendingSessionId = -1;
    busy = false;
    checking = false;
    pendingAvailable = false;
    pendingInstallPermission = false;
    // Only success drops the release; after an abort or failure it is kept, so the user can
    // download again without a new check.
    if (status == PackageInstaller.STATUS_SUCCESS) {
      this.status = "更新安装完成。";
      config = null;
      release = null;
      releaseAuthorization = null;
      versionName = "";
      notes = "";
    } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
      this.status = "更新已取消，可重新下载。";
    } else {
      this.status = "更新安装失败，可重新下载。";
    }
    changed();
    return true;
  }

  private void changed() {
    // Iterates over a copy because a listener may attach or detach while being called; the
    // contains test skips an observer that an earlier listener removed during the same pass.
    for (Observer observer : new ArrayList<>(observers)) {
      if (!observer.valid()) {
        observers.remove(observer);
      } else {
        Listener listener = observer.listener.get();
        if (observers.contains(observer) && listener != null) {
          listener.changed();
        }
      }
    }
    UpdateService.refresh(context);
  }

  /**
   * Prompts go only to the most recently attached valid observer. Each flag is cleared before it
   * acts, so a prompt fires at most once, and available() waits until no task is running.
   */
  private void deliverPendingUi() {
    observers.removeIf(observer -> !observer.valid());
    if (observers.isEmpty()) {
      return;
    }
    Observer observer = observers.get(observers.size() - 1);
    Activity activity = observer.owner.get();
    Listener listener = observer.listener.get();
    if (activity == null || listener == null) {
      return;
    }
    if (pendingInstallPermission) {
      pendingInstallPermission = false;
      ExternalActivities.open(
          activity,
          new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
              Uri.parse("package:" + context.getPackageName())),
          "无法打开安装权限设置，请从系统设置进入");
    }
    if (pendingAvailable && !busy && release != null) {
      pendingAvailable = false;
      listener.available(versionName, notes);
    }
  }

  interface Task {
    void run(UpdateTask task) throws Exception;
  }

  /**
   * Once any task starts, unowned sessions are no longer accepted. If the foreground service
   * cannot start, every flag is rolled back and no worker is created.
   */
  private void runTask(String message, boolean isCheck, Task action) {
    if (busy || hasPendingInstall() || isAwaitingInstall()) {
      return;
    }
    acceptUnownedSession = false;
    busy = true;
    checking = isCheck;
    status = message;
    UpdateTask task = new UpdateTask();
    currentTask = task;
    operationId++;
    try {
      UpdateService.ensureRunning(context);
    } catch (RuntimeException exception) {
      DiagnosticLog.record("update_start", exception);
      Log.w("Thor-update", "Unable to start update service", exception);
      currentTask = null;
      busy = false;
      checking = false;
      status = "更新未开始，请重试。";
      changed();
      return;
    }
    changed();
    Thread worker = new Thread(
        () -> {
          try {
            task.check();
            action.run(task);
          } catch (Exception exception) {
            if (!task.cancelled()) {
              DiagnosticLog.record(
                  isCheck ? "update_check" : "update_download",
                  exception);
            }
            if (task.submitted()) {
              Log.w(
                  "Thor-update",
                  "Cleanup failed after installation submission",
                  exception);
            } else {
              show(task, "更新未完成：" + exception.getMessage());
            }
          } finally {
            ui(
                task,
                () -> {
                  busy = false;
                  // Only a check that published a release queues the one-shot available() prompt.
                  if (isCheck && release != null) {
                    pendingAvailable = true;
                  }
                  changed();
                  deliverPendingUi();
                });
          }
        },
        "Thor-update");
    task.worker(worker);
    worker.start();
  }

  private void ui(UpdateTask task, Runnable action) {
    main.post(() -> {
      // Work is applied only if this task is still current, not cancelled and not terminal.
      if (currentTask == task && !task.cancelled() && !task.terminal()) {
        action.run();
      }
    });
  }

  private void show(UpdateTask task, String message) {
    ui(
        task,
        () -> {
          // Late progress from the worker must not overwrite the ready-to-install status for the
          // same session.
          if (hasPendingInstall() && pendingSessionId == task.sessionId()) {
            return;
          }
          status = message;
          changed();
        });
  }

  /**
   * The limit is tested before each write. Example: with the 16 KiB config limit, 16,000 buffered
   * bytes plus an 8,192-byte read give 24,192, which is over 16,384, so it throws. An empty stream
   * returns an empty array.
   */
  private static byte[] read(UpdateTask task, InputStream source, long limit) throws Exception {
    try (InputStream input = source;
        ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      int count;
      task.check();
      while ((count = input.read(buffer)) != -1) {
        task.check();
        if (output.size() + count > limit) {
          throw new IOException("数据超出大小限制");
        }
        output.write(buffer, 0, count);
      }
      task.check();
      return output.toByteArray();
    }
  }

  private static HttpURLConnection connect(UpdateTask task, String address) throws Exception {
    task.check();
    URL location = new URL(address);
    // Only HTTPS without user info is accepted; because redirects are turned off below, a redirect
    // cannot lead to a location that skipped this test.
    if (!"https".equals(location.getProtocol()) || location.getUserInfo() != null) {
      throw new SecurityException("仅支持 HTTPS 更新地址");
    }
    HttpURLConnection connection = (HttpURLConnection) location.openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15_000);
    connection.setReadTimeout(30_000);
    try {
      // Registering the connection with the task lets a cancel disconnect it; any failure here,
      // including a status other than 200, disconnects before rethrowing.
      task.connection(connection);
      task.check();
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("更新服务器未返回可用文件");
      }
      task.check();
      return connection;
    } catch (Exception exception) {
      task.disconnect(connection);
      throw exception;
    }
  }

  private static PackageInfo installed(Context self) throws Exception {
    return self
        .getPackageManager()
        .getPackageInfo(self.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
  }

  /**
   * Exactly one signer is required. Its SHA-256 is compared as hex text with certificateSha256
   * from the local config.
   */
  private static void official(PackageInfo info, JSONObject expected) throws Exception {
    if (info.signingInfo == null || info.signingInfo.getApkContentsSigners().length != 1) {
      throw new SecurityException("签名不可识别");
    }
    String digest = UpdateTrust.hex(MessageDigest.getInstance("SHA-256")
        .digest(info.signingInfo.getApkContentsSigners()[0].toByteArray()));
    if (!digest.equals(expected.getString("certificateSha256"))) {
      throw new SecurityException("当前安装不是正式签名版本，不能接收正式更新");
    }
  }

  private static JSONObject configuration(Context self, UpdateTask task) throws Exception {
    requireOfficialChannel();
    task.check();
    byte[] bytes = read(task, self.getAssets().open("update-config.json"), 16 * 1024L);
    return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
  }

  /**
   * A missing protocol key means protocol 1; only the values 1 and 2 are accepted.
   */
  private static int protocol(JSONObject config) throws Exception {
    if (config.opt("protocol") == null) {
      return 1;
    }
    long value = UpdateFreshness.integer(
        config,
        "protocol",
        2L);
    if (value != 1L
        && value != 2L) {
      throw new SecurityException("更新协议不可用，请稍后重试。");
    }
    return (int) value;
  }

  /**
   * Runs without touching controller state; returns null when the configured URL is empty or the
   * release is not newer.
   */
  static JSONObject backgroundRelease(Context context, UpdateTask task) throws Exception {
    Context self = context.getApplicationContext();
    JSONObject config = configuration(self, task);
    if (config.getString("url").isEmpty()) {
      return null;
    }
    CheckedRelease checked = checkedRelease(self, task, config);
    return checked == null ? null : checked.release;
  }

  private static CheckedRelease checkedRelease(
      Context self,
      UpdateTask task,
      JSONObject config)
      throws Exception {
    requireOfficialChannel();
    // The installed signer is checked before any network access, so an install with a different
    // signer never fetches metadata.
    int protocol = protocol(config);
    official(installed(self), config);
    HttpURLConnection connection = connect(task, config.getString("url"));
    byte[] metadata;
    try {
      metadata = read(task, connection.getInputStream(), 256 * 1024L);
    } finally {
      // Disconnects even when the read fails or exceeds the 256 KiB cap.
      task.disconnect(connection);
    }
    JSONObject envelope = new JSONObject(new String(metadata, StandardCharsets.UTF_8));
    final JSONObject verifiedRelease;
    final UpdateFreshness.Verified authorization;
    try (InputStream certificate = self.getAssets().open("update-cert.der")) {
      if (protocol == 2) {
        // Protocol 2 is verified against the bundled certificate, the package name, the local
        // channel and the current time in seconds.
        authorization = UpdateFreshness.verify(
            envelope,
            certificate,
            self.getPackageName(),
            config.getString("channel"),
            System.currentTimeMillis() / 1_000L);
        verifiedRelease = authorization.release;
      } else {
        authorization = null;
        // Protocol 1 decodes the payload and signature and verifies them against the bundled
        // certificate before the payload is parsed as JSON.
        byte[] payload = Base64.getDecoder().decode(envelope.getString("payload"));
        byte[] signature = Base64.getDecoder().decode(envelope.getString("signature"));
        UpdateTrust.verify(payload, signature, certificate);
        verifiedRelease = new JSONObject(new String(payload, StandardCharsets.UTF_8));
      }
    }
    task.check();
    validateMetadata(self, verifiedRelease, config);
    if (authorization != null) {
      // The authorization is recorded only after the metadata has passed validation.
      UpdateFreshness.accept(self, authorization, System.currentTimeMillis() / 1_000L);
    }
    task.check();
    long currentVersion = installed(self).getLongVersionCode();
    // Example: installed versionCode 120 and release 120 give null; 121 returns the release.
    if (verifiedRelease.getLong("versionCode") <= currentVersion) {
      return null;
    }
    // getString throws if versionName or notes is missing, so such a release fails here instead of
    // in the UI.
    verifiedRelease.getString("versionName");
    verifiedRelease.getString("notes");
    task.check();
    return new CheckedRelease(verifiedRelease, authorization);
  }

  /**
   * Runs on the worker; results are published only through ui(), so the fields change on the main
   * thread.
   */
  private void check(UpdateTask task) throws Exception {
    JSONObject current = configuration(context, task);
    if (current.getString("url").isEmpty()) {
      show(task, "官方更新渠道尚未启用。");
      return;
    }
    CheckedRelease checked = checkedRelease(context, task, current);
    if (checked == null) {
      show(task, "暂无更新版本。");
      return;
    }
    JSONObject payload = checked.release;
    String onlineVersion = payload.getString("versionName");
    String publicNotes = payload.getString("notes");
    ui(
        task,
        () -> {
          config = current;
          release = payload;
          releaseAuthorization = checked.authorization;
          versionName = onlineVersion;
          notes = publicNotes;
          status = "发现新版本 " + onlineVersion;
          changed();
        });
  }

  private static void validateMetadata(
      Context self,
      JSONObject candidate,
      JSONObject localConfig)
      throws Exception {
    UpdateTrust.metadata(
        self.getPackageName(),
        candidate.getString("packageName"),
        candidate.getString("channel"),
        localConfig.getString("channel"),
        candidate.getLong("expires"),
        System.currentTimeMillis() / 1_000L,
        candidate.getLong("size"));
    // Requires exactly 64 lowercase hex characters, the form compared against the download digest.
    if (!candidate.getString("sha256").matches("[0-9a-f]{64}")) {
      throw new SecurityException("文件校验值无效");
    }
  }

  private void validate(
      JSONObject candidate,
      JSONObject localConfig,
      UpdateFreshness.Verified authorization)
      throws Exception {
    if (protocol(localConfig) == 2) {
      // Compares by identity: a reparsed or replaced release fails even if its contents are equal,
      // which forces a fresh check.
      if (authorization == null || authorization.release != candidate) {
        throw new SecurityException("请重新检查更新后再下载。");
      }
      // Re-checks the authorization at download time, as it may have been accepted long before.
      UpdateFreshness.current(
          context,
          authorization,
          System.currentTimeMillis() / 1_000L);
    }
    validateMetadata(context, candidate, localConfig);
    // Re-checks the version, since the installed app may have changed since the check.
    UpdateTrust.newerVersion(
        candidate.getLong("versionCode"),
        installed(context).getLongVersionCode());
  }

  private void download(UpdateTask task, JSONObject current, JSONObject candidate) throws Exception {
    requireOfficialChannel();
    UpdateFreshness.Verified authorization = releaseAuthorization;
    task.check();
    validate(candidate, current, authorization);
    official(installed(context), current);
    // Without permission to install packages, it queues the settings prompt and returns before
    // creating any file; the user must start the download again afterwards.
    if (!context.getPackageManager().canRequestPackageInstalls()) {
      ui(
          task,
          () -> {
            status = "请在上屏允许安装此来源的应用，再点击下载并安装。";
            pendingInstallPermission = true;
            changed();
            deliverPendingUi();
          });
      return;
    }

    // The temporary file sits in the cache directory and is deleted in the outer finally in every
    // case.
    File updateFile = File.createTempFile("official-update-", ".apk", context.getCacheDir());
    HttpURLConnection connection = null;
    try {
      connection = connect(task, candidate.getString("url"));
      long expectedSize = candidate.getLong("size");
      long received = 0;
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      byte[] buffer = new byte[32 * 1024];
      int percent = -1;
      try (InputStream source = connection.getInputStream();
          FileOutputStream destination = new FileOutputStream(updateFile)) {
        int count;
        task.check();
        while ((count = source.read(buffer)) != -1) {
          task.check();
          received += count;
          // Stops as soon as the bytes exceed the declared size, instead of reading a larger body
          // to the end.
          if (received > expectedSize) {
            throw new SecurityException("安装包大小异常");
          }
          destination.write(buffer, 0, count);
          digest.update(buffer, 0, count);
          // Example: a size of 2,000,000 and 65,536 bytes received give 3; a status is posted only
          // when the percentage changes.
          int nextPercent = (int) (received * 100L / expectedSize);
          if (nextPercent != percent) {
            percent = nextPercent;
            show(task, "下载中 " + percent + "%");
          }
        }
      }
      task.check();
      // Both the exact length and the SHA-256 must match the metadata.
      if (received != expectedSize
          || !UpdateTrust.hex(digest.digest()).equals(candidate.getString("sha256"))) {
        throw new SecurityException("安装包校验失败");
      }
      // Validating again catches expiry or a changed authorization during a long download.
      validate(candidate, current, authorization);

      // The staged APK must name this package, carry the release's versionCode and have the same
      // single signer as the installed app.
      PackageInfo archiveInfo = context.getPackageManager().getPackageArchiveInfo(
          updateFile.getPath(),
          PackageManager.GET_SIGNING_CERTIFICATES);
      if (archiveInfo == null
          || !context.getPackageName().equals(archiveInfo.packageName)
          || archiveInfo.getLongVersionCode() != candidate.getLong("versionCode")) {
        throw new SecurityException("安装包身份不符");
      }
      official(archiveInfo, current);

      PackageInstaller installer = context.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(
          PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      parameters.setAppPackageName(context.getPackageName());
      task.check();
      int sessionId = installer.createSession(parameters);
      // The id is recorded before writing, so acceptsInstallationSession matches callbacks for
      // this session.
      task.sessionId(sessionId);
      try (PackageInstaller.Session session = installer.openSession(sessionId);
          InputStream source = new FileInputStream(updateFile)) {
        // The write stream must be closed before the session is committed.
        try (OutputStream sink = session.openWrite("base.apk", 0, received)) {
          int count;
          task.check();
          while ((count = source.read(buffer)) != -1) {
            task.check();
            sink.write(buffer, 0, count);
          }
          task.check();
          // Flushes the written bytes to storage before the stream closes and the session is
          // committed.
          session.fsync(sink);
        }
        Intent result = new Intent(context, UpdateInstallReceiver.class);
        // Using the session id as the request code gives each session its own PendingIntent; it is
        // mutable so the installer can add its result extras.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        IntentSender receiver = PendingIntent.getBroadcast(
            context,
            sessionId,
            result,
            flags).getIntentSender();
        UpdateFreshness.Submission freshnessSubmission = () -> {
          // beginSubmission runs before commit, so submitted() is already true if the commit
          // throws; from then on errors are only logged and the session is not abandoned.
          task.beginSubmission();
          session.commit(receiver);
          task.submissionComplete();
        };
        if (authorization == null) {
          freshnessSubmission.run();
        } else {
          // Under protocol 2 the commit is run through UpdateFreshness.submitCurrent together with
          // the authorization.
          UpdateFreshness.submitCurrent(context, authorization, freshnessSubmission);
        }
      } catch (Exception exception) {
        // The session is abandoned only before submission; a failed abandon is attached to the
        // original exception as suppressed.
        if (!task.submitted()) {
          try {
            installer.abandonSession(sessionId);
          } catch (Exception cleanupException) {
            exception.addSuppressed(cleanupException);
          }
          throw exception;
        }
        Log.w(
            "Thor-update",
            "Session cleanup failed after installation submission",
            exception);
      }
      show(task, "已提交系统安装，请确认安装提示。");
    } finally {
      try {
        // The nested finally deletes the temporary file even if disconnecting throws.
        task.disconnect(connection);
      } finally {
        updateFile.delete();
      }
    }
  }

  private static void requireOfficialChannel() {
    if (BuildIdentity.BETA) {
      throw new SecurityException(BETA_STATUS);
    }
  }
}
