/*
 * Stand-in for the provisional p2 engine's IProfile, an API that no registry
 * serves. A ClientBlueprint is installed in a profile; no member of it is
 * called, so it declares none.
 */
package org.eclipse.equinox.internal.provisional.p2.engine;

public interface IProfile {
}
