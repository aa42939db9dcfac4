/*
 * Stand-in for the AppTizer SDK's configuration type (no AppTizer here).
 */
package app.apptizer;

public interface Configurable {
}
