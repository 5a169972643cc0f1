/*
 * Coordinates handing input ownership from one token to another while modes for an observed host
 * are tried in order. observeHost, select and retry record the host, and poll waits until it has
 * been stable for HOST_STABLE_MS, asks ModePolicy.choose for a plan and issues one Attempt per
 * mode. The caller drives each attempt through prepared, beginHandoff, releaseConfirmed and
 * commit, and each step is checked against the active request id and a deadline. Timeouts,
 * failures, disconnects and destroyed windows return to IDLE or enter RECOVERY, which only
 * cleanupConfirmed leaves. All entry points synchronize on the instance, and the reconcile flag
 * and its version tell an outside party when its view must be refreshed.
 */
package io.github.dalmedex;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

final class ModeTransition {
    static final long HOST_STABLE_MS = 500L;
    static final long ATTEMPT_TIMEOUT_MS = 1_500L;

    enum Stage { IDLE, REQUESTED, PREPARED, RELEASING, RECOVERY, CLOSED }

    /**
     * Record of one issued request; previousOwner is the input owner when it was issued, and
     * beginHandoff, releaseConfirmed and releaseFailed compare the caller's claim against it.
     */
    static final class Attempt {
        final long id;
        final ModePolicy.Host host;
        final ModePolicy.Mode mode;
        final long previousOwner;
        final long deadlineMs;

        private Attempt(long id, ModePolicy.Host host, ModePolicy.Mode mode,
                        long previousOwner, long nowMs) {
            this.id = id;
            this.host = host;
            this.mode = mode;
            this.previousOwner = previousOwner;
            // Saturates at Long.MAX_VALUE instead of overflowing for very large clock values.
            deadlineMs = deadline(nowMs, ATTEMPT_TIMEOUT_MS);
        }
    }

    private final ModePolicy.Memory memory;
    /**
     * Every token ever accepted as seeded owner or candidate; nothing removes entries, so prepared
     * refuses any token seen before, even one from a failed attempt.
     */
    private final Set<Long> usedOwners = new HashSet<>();

    private Stage stage = Stage.IDLE;
    /**
     * observedHost and observedSince hold the last reported host and when it changed; poll
     * requires HOST_STABLE_MS between them and now.
     */
    private ModePolicy.Host observedHost;
    private long observedSince;
    /**
     * Host whose plan committed or ran out; poll builds no new plan for this same host unless a
     * retry was requested.
     */
    private ModePolicy.Host finishedHost;
    private ModePolicy.Plan plan;
    private int planIndex;
    private Attempt active;
    private long lastRequestId;
    /**
     * owner is the committed token; inputOwner is the token holding input now, cleared by
     * releaseConfirmed and set by commit, and it becomes the previousOwner of the next Attempt.
     */
    private long owner;
    private ModePolicy.Mode ownerMode;
    private ModePolicy.Host ownerHost;
    private long inputOwner;
    /**
     * Token accepted by prepared for the active attempt, or 0 when there is none.
     */
    private long candidate;
    private long stageDeadline;
    /**
     * The request id and owner pair that cleanupConfirmed must match to leave RECOVERY.
     */
    private long recoveryRequest;
    private long recoveryOwner;
    /**
     * Bumped by every markReconcile and by close, so reconciled can tell whether a mark happened
     * after the caller read the version.
     */
    private long reconcileVersion;
    private boolean inputEnabled;
    private boolean released;
    private boolean retryRequested;
    private boolean manualRecovery;
    private boolean reconcile;

    ModeTransition(ModePolicy.Memory memory) {
        this(memory, 0L);
    }

    /**
     * Ids are pre-incremented, so the first Attempt gets requestIdSeed + 1; a seed of 0 gives id
     * 1.
     */
    ModeTransition(ModePolicy.Memory memory, long requestIdSeed) {
        this.memory = Objects.requireNonNull(memory);
        if (requestIdSeed < 0) throw new IllegalArgumentException("Invalid request seed");
        lastRequestId = requestIdSeed;
    }

    /**
     * Accepted only before any owner or candidate token has been recorded and only for a positive
     * id; the id becomes both owner and input owner with input enabled.
     */
    synchronized void seedOwner(long id, ModePolicy.Mode mode, ModePolicy.Host host) {
        if (stage != Stage.IDLE || owner != 0L || !usedOwners.isEmpty() || id <= 0L) {
            throw new IllegalStateException("An initial owner can only be supplied once");
        }
        owner = id;
        inputOwner = id;
        ownerMode = Objects.requireNonNull(mode);
        ownerHost = Objects.requireNonNull(host);
        usedOwners.add(id);
        inputEnabled = true;
    }

    synchronized void observeHost(ModePolicy.Host host, long nowMs) {
        if (stage == Stage.CLOSED) return;
        Objects.requireNonNull(host);
        // Reporting the same host again keeps observedSince, so repeated reports do not restart
        // the stability wait.
        if (host.equals(observedHost)) return;
        observedHost = host;
        observedSince = nowMs;
    }

    /**
     * Stores the preference under the observed host's device key and orientation and forces a new
     * plan even for a finished host; resetting observedSince makes poll wait a full HOST_STABLE_MS
     * first.
     */
    synchronized void select(ModePolicy.Preference preference, long nowMs) {
        if (stage == Stage.CLOSED || observedHost == null) return;
        memory.remember(observedHost.deviceKey, observedHost.orientation, preference);
        retryRequested = true;
        observedSince = nowMs;
    }

    synchronized void retry(long nowMs) {
        if (stage == Stage.CLOSED) return;
        retryRequested = true;
        // Back-dating by HOST_STABLE_MS makes the host count as stable at once: retry(10_000) sets
        // observedSince to 9_500, so poll(10_000) sees 500 elapsed and may plan immediately.
        observedSince = nowMs - HOST_STABLE_MS;
    }

    /**
     * While an attempt is active this returns null until its stage deadline, then fails it and,
     * unless that entered RECOVERY, goes on to issue the next mode of the same plan.
     */
    synchronized Attempt poll(long nowMs) {
        if (stage == Stage.CLOSED || stage == Stage.RECOVERY) return null;
        if (active != null) {
            if (nowMs < stageDeadline) return null;
            failCurrent();
            if (stage == Stage.RECOVERY) return null;
        }
        // Every mode was issued without a commit: the plan is dropped, its host marked finished
        // and manualRecovery raised, so only a retry, a select or a new host starts again.
        if (plan != null && planIndex >= plan.attempts.size()) {
            finishedHost = plan.host;
            plan = null;
            manualRecovery = true;
        }
        if (plan == null) {
            // elapsed clamps a backwards clock to 0, which keeps the wait going rather than
            // passing it.
            if (observedHost == null || elapsed(nowMs, observedSince) < HOST_STABLE_MS) return null;
            if (!retryRequested && observedHost.equals(finishedHost)) return null;
            plan = ModePolicy.choose(observedHost, memory);
            planIndex = 0;
            retryRequested = false;
            manualRecovery = false;
        }

        ModePolicy.Mode mode = plan.attempts.get(planIndex++);
        // Each attempt gets a fresh id, so late callbacks for earlier attempts fail matches.
        active = new Attempt(++lastRequestId, plan.host, mode, inputOwner, nowMs);
        candidate = 0L;
        released = false;
        stage = Stage.REQUESTED;
        stageDeadline = active.deadlineMs;
        // prepared refuses MANUAL_SPLIT, so such an attempt ends through manualRequired, failed or
        // its deadline.
        if (mode == ModePolicy.Mode.MANUAL_SPLIT) manualRecovery = true;
        return active;
    }

    /**
     * A wrong id, wrong stage or late call marks reconcile because the caller's view differs; a
     * non-positive, reused or MANUAL_SPLIT token is refused without marking.
     */
    synchronized boolean prepared(long requestId, long candidateToken, long nowMs) {
        if (stage == Stage.CLOSED) return false;
        if (!matches(requestId) || stage != Stage.REQUESTED || nowMs >= stageDeadline) {
            markReconcile();
            return false;
        }
        if (candidateToken <= 0L || usedOwners.contains(candidateToken)
                || active.mode == ModePolicy.Mode.MANUAL_SPLIT) return false;
        usedOwners.add(candidateToken);
        candidate = candidateToken;
        stage = Stage.PREPARED;
        return true;
    }

    /**
     * The caller must name the previousOwner recorded at issue, which must also be the committed
     * owner unless there is none; success disables input and gives the release phase a fresh
     * ATTEMPT_TIMEOUT_MS.
     */
    synchronized boolean beginHandoff(long requestId, long previousOwner, long nowMs) {
        if (!matches(requestId) || stage != Stage.PREPARED
                || previousOwner != active.previousOwner
                || (owner != 0L && owner != previousOwner)
                || nowMs >= stageDeadline) return false;
        inputEnabled = false;
        stage = Stage.RELEASING;
        stageDeadline = deadline(nowMs, ATTEMPT_TIMEOUT_MS);
        return true;
    }

    synchronized boolean releaseConfirmed(long requestId, long previousOwner, long nowMs) {
        if (!matches(requestId) || stage != Stage.RELEASING
                || previousOwner != active.previousOwner) return false;
        // released is still false here, so failCurrent enters RECOVERY for the previous owner.
        if (nowMs >= stageDeadline) {
            failCurrent();
            return false;
        }
        released = true;
        inputOwner = 0L;
        return true;
    }

    /**
     * Needs a confirmed release and the same candidate token; a late commit fails the attempt, and
     * because inputOwner is 0 after release, failCurrent returns input to the committed owner.
     */
    synchronized boolean commit(long requestId, long candidateToken, long nowMs) {
        if (!matches(requestId) || stage != Stage.RELEASING || !released
                || candidateToken != candidate) return false;
        if (nowMs >= stageDeadline) {
            failCurrent();
            return false;
        }
        owner = candidate;
        inputOwner = candidate;
        ownerMode = active.mode;
        ownerHost = active.host;
        // Marking the host finished and dropping the plan stops poll from trying the remaining
        // modes.
        finishedHost = active.host;
        inputEnabled = true;
        candidate = 0L;
        active = null;
        plan = null;
        released = false;
        manualRecovery = false;
        stage = Stage.IDLE;
        return true;
    }

    /**
     * An unknown id only marks reconcile; a matching one fails the attempt in whatever stage it
     * is.
     */
    synchronized boolean failed(long requestId) {
        if (stage == Stage.CLOSED) return false;
        if (!matches(requestId)) {
            markReconcile();
            return false;
        }
        failCurrent();
        return true;
    }

    synchronized boolean releaseFailed(long requestId, long previousOwner) {
        if (!matches(requestId) || stage != Stage.RELEASING
                || previousOwner != active.previousOwner) return false;
        // Clearing released makes failCurrent see an unconfirmed release and enter RECOVERY.
        released = false;
        failCurrent();
        return true;
    }

    /**
     * Ends a MANUAL_SPLIT attempt without changing the owner, leaving IDLE with the host finished
     * and manualRecovery raised.
     */
    synchronized boolean manualRequired(long requestId) {
        if (!matches(requestId) || active.mode != ModePolicy.Mode.MANUAL_SPLIT) return false;
        finishedHost = active.host;
        active = null;
        plan = null;
        stage = Stage.IDLE;
        manualRecovery = true;
        return true;
    }

    /**
     * Cleanup is needed when a release was begun but not confirmed, or when no committed owner
     * exists while an input owner is still set; otherwise input returns to the committed owner.
     * The plan is kept, so the next poll tries its next mode.
     */
    private void failCurrent() {
        boolean cleanup = (stage == Stage.RELEASING && !released)
                || (owner == 0L && inputOwner != 0L);
        if (cleanup) {
            recoveryRequest = active.id;
            recoveryOwner = active.previousOwner;
            inputEnabled = false;
            stage = Stage.RECOVERY;
        } else {
            inputEnabled = owner != 0L;
            inputOwner = owner;
            stage = Stage.IDLE;
        }
        candidate = 0L;
        active = null;
        released = false;
        markReconcile();
    }

    synchronized boolean cleanupConfirmed(long requestId, long previousOwner) {
        if (stage != Stage.RECOVERY || recoveryRequest != requestId
                || recoveryOwner != previousOwner) return false;
        recoveryRequest = 0L;
        recoveryOwner = 0L;
        inputEnabled = owner != 0L;
        inputOwner = owner;
        stage = Stage.IDLE;
        return true;
    }

    /**
     * Abandons any attempt and plan and enters RECOVERY under a fresh id, returned for the caller
     * to pass to cleanupConfirmed. The owner to clean up is an existing recovery's owner, else the
     * active attempt's previous owner, else the input owner; clearing finishedHost lets the same
     * host be planned again.
     */
    synchronized long serviceDisconnected() {
        if (stage == Stage.CLOSED) return 0L;
        recoveryRequest = ++lastRequestId;
        recoveryOwner = stage == Stage.RECOVERY ? recoveryOwner
                : active != null ? active.previousOwner : inputOwner;
        inputEnabled = false;
        active = null;
        candidate = 0L;
        plan = null;
        finishedHost = null;
        released = false;
        markReconcile();
        stage = Stage.RECOVERY;
        return recoveryRequest;
    }

    /**
     * A candidate window fails the attempt, or closes everything when shutting down. An owner
     * window clears the owner; a running non-manual attempt is left to finish or fail, while
     * otherwise RECOVERY starts, reusing a recovery id already pending. Returns true whenever the
     * token matched.
     */
    synchronized boolean windowDestroyed(long windowToken, boolean shuttingDown) {
        if (windowToken <= 0L || stage == Stage.CLOSED) return false;
        if (windowToken == candidate) {
            if (shuttingDown) close();
            else failCurrent();
            return true;
        }
        if (windowToken != owner) return false;
        owner = 0L;
        inputEnabled = false;
        if (shuttingDown) {
            close();
        } else if (active == null || active.mode == ModePolicy.Mode.MANUAL_SPLIT) {
            if (stage != Stage.RECOVERY) {
                recoveryRequest = ++lastRequestId;
                recoveryOwner = inputOwner;
            }
            active = null;
            candidate = 0L;
            plan = null;
            finishedHost = null;
            stage = Stage.RECOVERY;
            markReconcile();
        }
        return true;
    }

    /**
     * Terminal: most calls return early once CLOSED, and the version bump makes any pending
     * reconciled call fail; usedOwners and the id counter are not reset.
     */
    synchronized void close() {
        owner = 0L;
        inputOwner = 0L;
        candidate = 0L;
        active = null;
        plan = null;
        inputEnabled = false;
        released = false;
        reconcile = false;
        ++reconcileVersion;
        manualRecovery = false;
        recoveryRequest = 0L;
        recoveryOwner = 0L;
        stage = Stage.CLOSED;
    }

    private boolean matches(long requestId) {
        return active != null && active.id == requestId;
    }

    private void markReconcile() {
        reconcile = true;
        ++reconcileVersion;
    }

    private static long elapsed(long now, long since) {
        return now >= since ? now - since : 0L;
    }

    /**
     * For now = Long.MAX_VALUE - 100 and a 1_500 ms timeout the sum would overflow, so
     * Long.MAX_VALUE is returned.
     */
    private static long deadline(long now, long timeoutMs) {
        return now > Long.MAX_VALUE - timeoutMs ? Long.MAX_VALUE : now + timeoutMs;
    }

    synchronized Stage stage() { return stage; }
    /**
     * Includes ids taken for recovery, not only those of issued attempts.
     */
    synchronized long lastRequestId() { return lastRequestId; }
    synchronized Attempt active() { return active; }
    synchronized long owner() { return owner; }
    synchronized ModePolicy.Mode currentMode() { return ownerMode; }
    synchronized ModePolicy.Host currentHost() { return ownerHost; }
    /**
     * Only the committed owner, only while input is enabled; token 0 is never accepted.
     */
    synchronized boolean acceptsInput(long token) { return inputEnabled && owner != 0L && owner == token; }
    synchronized long recoveryRequestId() { return recoveryRequest; }
    synchronized long recoveryOwnerId() { return recoveryOwner; }
    synchronized boolean manualRecoveryNeeded() { return manualRecovery; }
    synchronized boolean needsReconcile() { return reconcile; }
    synchronized long reconcileVersion() { return reconcileVersion; }

    /**
     * The caller reads reconcileVersion, refreshes, then passes it back; a mark in between changes
     * the version, so this returns false and the flag stays set.
     */
    synchronized boolean reconciled(long version) {
        if (stage == Stage.CLOSED || version != reconcileVersion) return false;
        reconcile = false;
        return true;
    }
}
