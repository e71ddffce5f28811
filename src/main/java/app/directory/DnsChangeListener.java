/*
 * Callback through which the interceptor reports each newly chosen server base URL.
 */
package app.directory;

public interface DnsChangeListener {
  void onDnsChanged(String dnsUrl);
}
