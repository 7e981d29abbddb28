/*
 * Tracks, for one uri, a state together with a count of active aspects. Each event method first
 * adjusts the count and then looks up the next state in TRANSITIONS by current state and event.
 * checkState then throws IllegalStateException if the lookup gave INVALID or the count went
 * negative. The same int constants name both states and events; for example, event SET in state
 * R_LAST leads to state COMMIT. Callers read the outcome through state() and getActiveAspects().
 */
package com.zallador.xtools.xdav.jdomobjects;

import com.zallador.common.instrumentation.logging.Level;
import com.zallador.common.instrumentation.logging.Logger;
import com.zallador.common.instrumentation.logging.LoggerFactory;
import com.zallador.common.instrumentation.logging.LoggerUtil;
import com.zallador.xtools.xdav.util.ClassName;

public class XStateMachine {

  private static final String LOGNAME = LoggerUtil.getThisClassName();
  private static final String CLASSNAME = new ClassName(LOGNAME).getPlainName();

  // -----------------------------------------------------------
  // Logging
  // -----------------------------------------------------------
  private static Logger logger = LoggerFactory.getLogger(LOGNAME);

  /**
   * INVALID is never a row index. After checkState throws on it, the field still holds -1, so any
   * later event indexes TRANSITIONS[-1] and throws ArrayIndexOutOfBoundsException.
   */
  private static final int INVALID = -1;
  private static final int INIT_NEW = 0;
  private static final int INIT_DB = 1;
  private static final int SET = 2;
  private static final int REMOVE = 3;
  private static final int R_LAST = 4;
  private static final int COMMIT = 5;

  private int activeAspects = 0;
  /**
   * A new machine starts in INIT_NEW, whose row allows only the INIT_NEW and INIT_DB events.
   */
  private int state = INIT_NEW;
  String uri;

  // TRANSITIONS[current state][event] = next state
  private static final int[][] TRANSITIONS = new int[6][6];
  static {
    // All 36 cells are assigned explicitly, so no cell keeps the default 0, which would mean
    // INIT_NEW. Trace for a new machine: initDb gives [INIT_NEW][INIT_DB] = R_LAST. set then gives
    // [R_LAST][SET] = COMMIT. commit then gives [COMMIT][COMMIT] = R_LAST.
    TRANSITIONS[INIT_NEW][INIT_NEW] = SET;
    TRANSITIONS[INIT_NEW][INIT_DB] = R_LAST;
    TRANSITIONS[INIT_NEW][SET] = INVALID;
    TRANSITIONS[INIT_NEW][REMOVE] = INVALID;
    TRANSITIONS[INIT_NEW][R_LAST] = INVALID;
    TRANSITIONS[INIT_NEW][COMMIT] = INVALID;
    TRANSITIONS[INIT_DB][INIT_NEW] = INVALID;
    TRANSITIONS[INIT_DB][INIT_DB] = INVALID;
    TRANSITIONS[INIT_DB][SET] = INIT_DB;
    TRANSITIONS[INIT_DB][REMOVE] = INIT_DB;
    TRANSITIONS[INIT_DB][R_LAST] = SET;
    TRANSITIONS[INIT_DB][COMMIT] = R_LAST;
    TRANSITIONS[SET][INIT_NEW] = INVALID;
    TRANSITIONS[SET][INIT_DB] = INVALID;
    TRANSITIONS[SET][SET] = INIT_DB;
    TRANSITIONS[SET][REMOVE] = SET;
    TRANSITIONS[SET][R_LAST] = SET;
    TRANSITIONS[SET][COMMIT] = INIT_NEW;
    TRANSITIONS[R_LAST][INIT_NEW] = INVALID;
    TRANSITIONS[R_LAST][INIT_DB] = INVALID;
    TRANSITIONS[R_LAST][SET] = COMMIT;
    TRANSITIONS[R_LAST][REMOVE] = COMMIT;
    TRANSITIONS[R_LAST][R_LAST] = REMOVE;
    TRANSITIONS[R_LAST][COMMIT] = R_LAST;
    TRANSITIONS[COMMIT][INIT_NEW] = INVALID;
    TRANSITIONS[COMMIT][INIT_DB] = INVALID;
    TRANSITIONS[COMMIT][SET] = COMMIT;
    TRANSITIONS[COMMIT][REMOVE] = COMMIT;
    TRANSITIONS[COMMIT][R_LAST] = REMOVE;
    TRANSITIONS[COMMIT][COMMIT] = R_LAST;
    TRANSITIONS[REMOVE][INIT_NEW] = INVALID;
    TRANSITIONS[REMOVE][INIT_DB] = INVALID;
    TRANSITIONS[REMOVE][SET] = COMMIT;
    TRANSITIONS[REMOVE][REMOVE] = REMOVE;
    TRANSITIONS[REMOVE][R_LAST] = REMOVE;
    TRANSITIONS[REMOVE][COMMIT] = INIT_NEW;
  }

  XStateMachine(String uri) {
    this.uri = uri;
  }

  // calling-method decides about the any active aspects
  void initNew() {
    initNew(0);
  }

  void initNew(int aspectCount) {
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Statemachine: " + uri + "  initNew");
    }
    activeAspects = aspectCount;
    // The count is replaced, not added to, before the transition.
    state = TRANSITIONS[state][INIT_NEW];
    checkState();
  }

  /**
   * Copies both values as given, with no transition and no checkState call. Even INVALID or a
   * negative count is accepted.
   */
  void initClone(int active, int state) {
    this.activeAspects = active;
    this.state = state;
  }

  void initDb(int aspectCount) {
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Statemachine: " + uri + "  initDb");
    }
    state = TRANSITIONS[state][INIT_DB];
    activeAspects = aspectCount;
    checkState();
  }

  void set() {
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Statemachine: " + uri + "  set");
    }
    // The count rises before the transition. If the transition is INVALID, the exception leaves
    // the raised count in place.
    ++activeAspects;
    state = TRANSITIONS[state][SET];
    checkState();
  }

  void remove(int i) {
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Statemachine: " + uri + "  remove " + i);
    }
    // The event depends on the count after subtraction: exactly 0 sends R_LAST, and any other
    // value sends REMOVE. For example, with a count of 3, remove(2) leaves 1 and sends REMOVE;
    // remove(1) then leaves 0 and sends R_LAST. Going below 0 sends REMOVE, and then checkState
    // throws.
    activeAspects -= i;
    if (activeAspects == 0) {
      state = TRANSITIONS[state][R_LAST];
    } else {
      state = TRANSITIONS[state][REMOVE];
    }
    checkState();
  }

  void remove() {
    remove(1);
  }

  void commit() {
    if (logger.isLoggable(Level.FINE)) {
      logger.fine("Statemachine: " + uri + "  commit");
    }
    // Commit leaves the aspect count unchanged.
    state = TRANSITIONS[state][COMMIT];
    checkState();
  }

  int state() {
    return state;
  }

  int getActiveAspects() {
    return activeAspects;
  }

  private void checkState() {
    if (logger.isLoggable(Level.FINE)) {
      logger.fine(uri + " - state: " + state + " activeAspects: " + activeAspects);
    }
    // Both checks run after the fields were updated, so the new state and count remain even when
    // the exception is thrown.
    if (activeAspects < 0 || state == INVALID) throw new IllegalStateException();
  }
}
