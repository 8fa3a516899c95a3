/*
 * Stand-in for the Fabric SDK's Kit type (crash reporting; not served by any registry here).
 * A kit is only collected by Fabric.Builder; nothing is reported anywhere.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
