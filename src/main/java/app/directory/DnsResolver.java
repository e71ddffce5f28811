/*
 * Keeps a process-wide list of DNS SRV records for the configured domain, sorted by priority, and
 * hands out server base URLs in rotation. setConfig must supply the domain settings before
 * resolveDns, getCurrentUrl or nextServerUrl run, because resolveDns reads config directly.
 * nextServerUrl advances to the record after the given host and schedules a timer that re-resolves
 * after that record's TTL. visitRecord and resetVisits keep the per-record visited flags the
 * interceptor uses to decide when to stop retrying. When the DNS method is not SRV, currentUrl is
 * built straight from the domain and port.
 */
package app.directory;

import app.log.Logger2;

import android.text.TextUtils;

import com.belrito.android.umslibrary.model.ConfigDetailsBean;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.belrito.iris.util.Utils;

public class DnsResolver {

  /**
   * Sorted by ascending priority; null until a lookup returns records, and cleared again by reset.
   */
  private static SRVRecord[] srvRecords;
  /**
   * Parallel to srvRecords: true means not yet tried in the current rotation; visitRecord sets one
   * entry false and resetVisits sets all back to true.
   */
  private static boolean[] visited;
  private static String currentUrl;
  /**
   * Position in srvRecords of the record currentUrl was built from.
   */
  private static int currentIndex;
  private static ConfigDetailsBean config;
  private static TimerTask refreshTask;
  private static Timer refreshTimer;
  private static final Object lock = new Object();

  /**
   * Cancels the refresh timer and clears the URL, config and records so the next use resolves
   * afresh; setConfig has to be called again before that, while visited is left as it is.
   */
  public static void reset() {
    cancelRefresh();
    currentUrl = null;
    config = null;
    synchronized (lock) {
      currentIndex = 0;
      srvRecords = null;
    }
  }

  /**
   * Moves to the record after the one matching currentServerUrl and wraps to 0. With records [a,
   * b, c] and a URL on b, index 1 becomes 2 and c's URL is returned; from c it wraps to a. A host
   * matching no record yields the last index, so rotation restarts at the first record. With no
   * records, currentUrl is returned as it was.
   */
  public static String nextServerUrl(String currentServerUrl) {
    synchronized (lock) {
      if (currentUrl == null) {
        resolveDns();
      }
      currentIndex = findRecordIndex(currentServerUrl);
      if (srvRecords != null && srvRecords.length > 0) {
        currentIndex++;
        if (currentIndex >= srvRecords.length) {
          currentIndex = 0;
        }
        updateCurrentUrl(srvRecords[currentIndex]);
        scheduleRefresh(srvRecords[currentIndex].getTTL());
      }
      return currentUrl;
    }
  }

  /**
   * Returns the position of the first record whose target, minus its trailing dot, is a substring
   * of currentServerUrl. When none matches, the loop runs to the end and the last index is
   * returned; for an empty array the result is -1.
   */
  private static int findRecordIndex(String currentServerUrl) {
    int pos = -1;
    for (SRVRecord record : srvRecords) {
      pos++;
      String target = record.getTarget().toString();
      if (target.endsWith(".")) {
        target = target.substring(0, target.length() - 1);
      }
      if (currentServerUrl.contains(target)) {
        break;
      }
    }
    return pos;
  }

  public static int recordCount() {
    return srvRecords != null ? srvRecords.length : 0;
  }

  public static String getCurrentUrl() {
    if (currentUrl == null) {
      resolveDns();
    }
    return currentUrl;
  }

  /**
   * Marks the record matching urlHost as visited and reports whether the next record in circular
   * order is still unvisited; with two records and the host on index 1, it clears index 1 and
   * returns the flag of index 0.
   */
  public static boolean visitRecord(String urlHost) {
    int pos = findRecordIndex(urlHost);
    visited[pos] = false;
    return visited[((pos + 1) % srvRecords.length)];
  }

  public static void resetVisits() {
    if(visited != null && visited.length > 0) {
      Logger2.debug("DNSResolver", "Reset recordVisit to true");
      Arrays.fill(visited, true);
    }
  }

  /**
   * A zero TTL falls back to 120 seconds. The previous timer is cancelled, and the new one first
   * fires after one TTL and then repeats at that interval, so a TTL of 300 gives a 300000 ms
   * period.
   */
  private static void scheduleRefresh(long ttl) { //ttl in seconds
    if(ttl == 0) ttl = 120; //Reset refresh interval at every 120s if ttl is 0;

    cancelRefresh();

    long ttlMilli = ttl * 1000;

    // Refresh ttl
    refreshTimer = new Timer();
    Logger2.debug("DNSResolver", "Resetting TTL to " + ttlMilli);
    refreshTimer.scheduleAtFixedRate(new DnsRefreshTask(), ttlMilli, ttlMilli);
  }

  public static void resolveDns() {
    // config is read without a null check, so setConfig has to run first.
    String urlDomain = config.getDomainName();
    try {
      String dnsMethod = config.getDomainDNSMethod();
      int port = config.getDomainPort();

      // SRV queries use _service._tcp.domain with http-client as the default service name, so
      // domain d gives _http-client._tcp.d.
      if (!TextUtils.isEmpty(urlDomain) && dnsMethod != null && "SRV".equalsIgnoreCase(dnsMethod)) { //Use SRV

        String serviceType = config.getServiceType();
        if(TextUtils.isEmpty(serviceType)) {
          serviceType = "http-client";
        }
        String DNSHost = "_" + serviceType + "._tcp." + urlDomain;
        Logger2.debug("DNSResolver", "Resolving DNS Using " + DNSHost);

        AndroidResolverConfigProvider.setContext(Utils.getContext());
        Lookup srvLookup = new Lookup(DNSHost, 33);
        srvLookup.setResolver(new ExtendedResolver());
        // run returns null when the lookup fails or finds nothing; the records and URL from the
        // previous resolve are then kept.
        Record[] recs = srvLookup.run();
        if(recs != null) {
          Logger2.debug("DNSResolver", "DNS lookup resolved records fetched");
          synchronized (lock) {
            // All visited flags start true. The sort compares priority only and ignores weight,
            // and because Arrays.sort on objects is stable, records of equal priority keep their
            // lookup order.
            srvRecords = (SRVRecord[]) new Utils.ArrayConverter<>(recs).toTypedArray(SRVRecord.class);
            Logger2.debug("DNSResolver", "srv record length " +srvRecords.length);
            visited = new boolean[srvRecords.length];
            Arrays.fill(visited, true);
            if (srvRecords != null) {
              Arrays.sort(srvRecords, new Comparator<SRVRecord>() {
                @Override
                public int compare(SRVRecord r, SRVRecord u) {
                  if (r.getPriority() == u.getPriority()) {
                    return 0;
                  } else if (r.getPriority() < u.getPriority()) {
                    return -1;
                  }
                  return 1;
                }
              });
            }
            // Every successful resolve moves the current server back to the record with the lowest
            // priority value.
            currentIndex = 0;
            updateCurrentUrl(srvRecords[currentIndex]);
          }
        } else {
          Logger2.debug("DNSResolver", "DNS records are null. Domain Name :" + urlDomain + " Method Name : " + dnsMethod);
        }
      } else if(!TextUtils.isEmpty(urlDomain)) {
        StringBuilder strbld = new StringBuilder();
        strbld.append("https://");
        strbld.append(urlDomain);
        if (port > 0) {
          strbld.append(":");
          strbld.append(port);
        }
        currentUrl = strbld.toString();
      } else {
        currentUrl = null;
      }
    } catch(TextParseException ec) {
      Logger2.debug("DNSResolver", "Error while dns lookup");
      Logger2.errorWithCause("DNSResolver", ec.getMessage(), ec);
      //Keep url name as it is.
    } finally {
      // Ensures visited is non-null after any resolve attempt, even when no records were found, so
      // resetVisits can read its length.
      synchronized (lock) {
        if (visited == null) {
          visited = new boolean[0];
        }
      }
    }
  }

  public static void setConfig(ConfigDetailsBean cachedConfig) {
    config = cachedConfig;
  }

  private static void updateCurrentUrl(SRVRecord srvRecord) {
    try {
      String srvHost = srvRecords[currentIndex].getTarget().toString();
      if (srvHost.endsWith(".")) {
        srvHost = srvHost.substring(0, srvHost.length() - 1);
      }
      currentUrl = "https://" + srvHost + ":" + srvRecords[currentIndex].getPort();
    } catch(Exception e) {
      Logger2.errorWithCause("DNSResolver", e.getMessage(), e);
    }
  }

  /**
   * Does nothing when no timer exists; cancelling the timer stops any further scheduled
   * re-resolves.
   */
  public static void cancelRefresh() {
    try {
      if(refreshTimer != null) {
        refreshTimer.cancel();
        refreshTimer = null;
      }
      if(refreshTask != null) {
        refreshTask.cancel();
        refreshTask = null;
      }
    } catch(Exception e) {
      Logger2.errorWithCause("DNSResolver", e.getMessage(), e);
    }
  }

  /**
   * Runs resolveDns on the timer's thread once per period, so each refresh also resets currentUrl
   * to the first sorted record; it does not reschedule with a new TTL.
   */
  static class DnsRefreshTask extends TimerTask {
    @Override
    public void run() {
      Logger2.debug("DNSResolver", "Refreshing DNS Records due to TTL : " + new Date());
      resolveDns();
    }
  }
}
