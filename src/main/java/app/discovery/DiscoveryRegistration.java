/*
 * Packages the arguments of a later register call on an NsdServiceAdvertiser as a Kotlin function
 * that takes no arguments, so the call can be stored and run afterwards. The constructor takes the
 * arguments and invoke passes them on.
 */
package app.discovery;

import app.models.ConnectedDevice;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class DiscoveryRegistration extends Lambda<Unit> implements Function0<Unit> {
  public final String sessionId;
  public final ProcessState processState;
  public final RequestState requestState;
  public final String token;
  public final List pending;
  public final List extras;
  public final String[] args;
  public final int flags;
  public final ConnectedDevice[] items;

  @Override
  public final Unit invoke() {
    owner.register(sessionId, processState, requestState, token, pending, extras, args, flags, items);
    // The field is cleared only after register returns, so if register throws, onUnregistered
    // keeps its value.
    owner.onUnregistered = null;
    return Unit.INSTANCE;
  }

  public DiscoveryRegistration(NsdServiceAdvertiser owner, String sessionId, ProcessState processState, RequestState requestState, String token, List pending, List extras, String[] args, int flags, ConnectedDevice[] items) {
    // super(0) sets the Kotlin lambda arity, which matches invoke taking no arguments.
    super(0);
    this.owner = owner;
    this.sessionId = sessionId;
    this.processState = processState;
    this.requestState = requestState;
    this.token = token;
    this.pending = pending;
    this.extras = extras;
    this.args = args;
    this.flags = flags;
    this.items = items;
  }

  public final NsdServiceAdvertiser owner;
}
