/*
 * Runs the round state machine from WAITING through COUNTDOWN, RUNNING and ENDING to RESET,
 * counting time in ticks at 20 per second. The owner reports player counts through players(int),
 * calls tick() once per game tick, and uses forceStart(), end() and reset() for manual moves.
 * Every state change goes through set(), which notifies the Listener once per real change.
 * Countdown announcements go out on entering the countdown, on shortening it, and on each whole
 * second left before it ends.
 */
package net.evlaria.core.game;

import java.util.Objects;

/**
 * The round state machine, free of any Bukkit: player-count driven start/cancel, countdown
 * shortening at full capacity, timers, and the ending-to-reset flow. It reports transitions
 * through {@link Listener}.
 */
final class Lifecycle {

    static final int TICKS_PER_SECOND = 20;

    interface Listener {

        void transition(GameState from, GameState to);

        default void countdown(int secondsLeft) {}

        default void countdownCancelled() {}
    }

    private final int minPlayers;
    private final int maxPlayers;
    private final int countdownTicks;
    private final int fullCountdownTicks;
    private final int endingTicks;
    private final Listener listener;

    private GameState state = GameState.WAITING;
    private int remaining;
    private int players;
    private long runningTicks;

    Lifecycle(int minPlayers, int maxPlayers, int countdownSeconds, int fullCountdownSeconds,
            int endingSeconds, Listener listener) {
        if (minPlayers < 1 || maxPlayers < minPlayers) {
            throw new IllegalArgumentException("bad player limits");
        }
        this.minPlayers = minPlayers;
        this.maxPlayers = maxPlayers;
        // Seconds become ticks with a floor of one second, so a setting of 0 or below still gives
        // a 20-tick timer.
        this.countdownTicks = Math.max(1, countdownSeconds) * TICKS_PER_SECOND;
        // The full-capacity countdown is capped at the normal one: with 30 and 10 seconds it is
        // 200 ticks, and with 30 and 60 it stays 600.
        this.fullCountdownTicks = Math.max(1, Math.min(countdownSeconds, fullCountdownSeconds))
                * TICKS_PER_SECOND;
        this.endingTicks = Math.max(1, endingSeconds) * TICKS_PER_SECOND;
        this.listener = Objects.requireNonNull(listener);
    }

    GameState state() {
        return state;
    }

    /** Remaining countdown or ending ticks; 0 in every other state. */
    int remainingTicks() {
        return state == GameState.COUNTDOWN || state == GameState.ENDING ? remaining : 0;
    }

    /** Remaining countdown or ending seconds, rounded up so the last tick still shows 1. */
    int secondsLeft() {
        // Ceiling division: 21 ticks gives 2, 20 ticks gives 1, and 1 tick still gives 1.
        return (remainingTicks() + TICKS_PER_SECOND - 1) / TICKS_PER_SECOND;
    }

    int countdownTicks() {
        return countdownTicks;
    }

    long runningTicks() {
        return runningTicks;
    }

    /** Reacts to a player-count change: starts, times or cancels the countdown. */
    void players(int count) {
        // The count is stored in every state so that forceStart() can check it later.
        players = count;
        switch (state) {
            case WAITING:
                if (count >= minPlayers) {
                    // A lobby that is already full when the minimum is reached goes straight to
                    // the shorter timer.
                    remaining = count >= maxPlayers ? fullCountdownTicks : countdownTicks;
                    set(GameState.COUNTDOWN);
                    // The listener's transition callback may already have moved the state on, so
                    // the first announcement is sent only while still counting down.
                    if (state == GameState.COUNTDOWN) {
                        listener.countdown(secondsLeft());
                    }
                }
                break;
            case COUNTDOWN:
                if (count < minPlayers) {
                    set(GameState.WAITING);
                    listener.countdownCancelled();
                } else if (count >= maxPlayers && remaining > fullCountdownTicks) {
                    // This only ever shortens the countdown: reaching max with 150 ticks left and
                    // a 200-tick full countdown keeps the 150.
                    remaining = fullCountdownTicks;
                    listener.countdown(secondsLeft());
                }
                break;
            default:
                break;
        }
    }

    /** Runs the round now; joinable states only, at least one player. */
    boolean forceStart() {
        // Uses the last count passed to players(), so it refuses while no count of at least one
        // has been reported.
        if (!state.joinable() || players < 1) {
            return false;
        }
        set(GameState.RUNNING);
        return true;
    }

    boolean end() {
        if (state != GameState.RUNNING) {
            return false;
        }
        // The ending timer is loaded before the transition, so listeners already see the full
        // remainingTicks.
        remaining = endingTicks;
        set(GameState.ENDING);
        return true;
    }

    boolean reset() {
        // Allowed from any other state, including mid-countdown or mid-round; a second call
        // returns false.
        if (state == GameState.RESET) {
            return false;
        }
        set(GameState.RESET);
        return true;
    }

    /** One game tick: advances the countdown, the running timer or the ending timer. */
    void tick() {
        switch (state) {
            case COUNTDOWN:
                // With 200 ticks, the tick that leaves 180 announces 9, and the tick that reaches
                // 0 switches to RUNNING without an announcement.
                remaining--;
                if (remaining <= 0) {
                    set(GameState.RUNNING);
                } else if (remaining % TICKS_PER_SECOND == 0) {
                    listener.countdown(remaining / TICKS_PER_SECOND);
                }
                break;
            case RUNNING:
                // Counts only while RUNNING, giving the round's elapsed ticks.
                runningTicks++;
                break;
            case ENDING:
                remaining--;
                if (remaining <= 0) {
                    set(GameState.RESET);
                }
                break;
            default:
                break;
        }
    }

    private void set(GameState next) {
        GameState from = state;
        // A request for the current state is ignored, so the listener never sees a transition
        // where from equals to.
        if (from == next) {
            return;
        }
        state = next;
        listener.transition(from, next);
    }
}
