/*
 * Read-only login details: server, username, password, timestamp and login type.
 */
package app.call.session;

public interface Credentials {
  String getServer();
  String getUsername();
  String getPassword();
  long getTimestamp();
  int getLoginType();
}
