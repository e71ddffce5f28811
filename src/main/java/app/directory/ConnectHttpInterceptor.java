/*
 * OkHttp interceptor that sends each request, can log a redacted copy of the response body, and
 * retries failed requests against the next server chosen by DnsResolver when a DNS-resolved base
 * URL has been set. intercept drives everything. It proceeds the chain and, when LogManager
 * reports logging on, reads the body into a string, runs it through detectFormat and sanitizeBody,
 * then rebuilds the response with a fresh body because the original stream has been consumed. The
 * responseFormat field is written by intercept just before sanitizeBody reads it.
 * setDnsResolvedUrl must be given a non-empty value before requests for the failover loop to run
 * at all.
 */
package app.directory;

import app.analytics.AnalyticsTracker;
import app.debug.LogManager;
import app.log.Logger2;

import android.text.TextUtils;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.iris.util.Utils;

public class ConnectHttpInterceptor implements Interceptor {
  /**
   * When non-empty, switches intercept into the retry loop; it is also searched with
   * contains(host) to decide whether a failing host belongs to the resolved set.
   */
  private String dnsResolvedUrl;
  /**
   * Told the new base URL each time a retry switches servers; may be null, in which case nobody is
   * notified.
   */
  private DnsChangeListener dnsListener;
  /**
   * Set per response in intercept and read by sanitizeBody to choose between JSON and XML
   * redaction.
   */
  private ResponseFormat responseFormat;

  /**
   * Defaults to XML, so a missing content type or any type without json in its text, such as
   * text/plain, is treated as XML.
   */
  private ResponseFormat detectFormat(MediaType mt) {
    ResponseFormat format = ResponseFormat.XML;
    if (mt != null && mt.toString().toLowerCase().contains("json")) {
      format = ResponseFormat.JSON;
    }
    return format;
  }

  /**
   * Returns the body unchanged unless the lowercased URL contains one of the listed fragments; any
   * URL containing config reaches redaction, and subscriberdetails responses are replaced entirely
   * by a placeholder line.
   */
  private String sanitizeBody(String url, String body) {
    if (url.contains("subscriberdetails")) {
      return "Got Response **** for " + url;
    }
    if (!url.contains("myroom/start") && !url.contains("bwauthenticate") && !url.contains(
        "clientconfig") && !url.contains(Utils.getConfigFileName()) && !url.contains("changelog")
        && !url.contains("vcard") && !url.contains("contactstorage") && !url.contains(
        "/directories/enterprise") && !url.contains("config")) {
      return body;
    }
    // For JSON the regex captures quote-key-quote, the colon, the opening quote, the value and the
    // closing quote, and only group 4, the string value, is replaced; for example "token" : "abc"
    // becomes "token" : "xxx". Keys match case-insensitively, and numeric or boolean values are
    // not matched because group 3 requires an opening quote.
    if(responseFormat == ResponseFormat.JSON) {
      StringBuilder builder = new StringBuilder(
          "password|authToken|token|ucaas_auth_token|ucaas_refresh_token|xspLoginToken|hubLoginToken|");

      builder.append("vcard|contactstorage|muc#conferencedialinnumber|muc#conferenceID|");
      builder.append("muc#hashed_room_name|muc#seed");

      // error_description is masked only when the body reports invalid_token.
      if(body.indexOf("invalid_token") != -1) {
        builder.append("|error_description");
      }
      // changelog responses additionally have their body fields masked.
      if(url.indexOf("changelog") != -1) {
        builder.append("|body");
      }
      // After redaction, a CR followed by optional whitespace and an LF is collapsed into a single
      // newline.
      return replaceGroup(body,
          "(?i)(\"\\s*(?:" + builder.toString() + ")\\s*\")(\\s*:\\s*)(\\s*\")(.*?)(\")", 4, "xxx")
          .replaceAll("\\r\\s*\\n", "\n");
    } else {
      // For XML config responses the greedy group 1 runs from the opening config tag to the last
      // closing config tag, so the whole content in between becomes xxx.
      if(url.contains("config")) {
        return replaceGroup(body, "\\<config .*\\>((.|\\n)*)\\<\\/config\\>", 1, "xxx")
            .replaceAll("\\r\\s*\\n", "\n");
      }
      // Other XML responses mask only the text between password, authToken, token or
      // enterpriseDirectory tags. The lazy group stops at the first closing tag, so each element
      // is masked separately.
      return replaceGroup(body,
          "(?i)(\\<\\s*(?:password|authToken|token|enterpriseDirectory)\\s*>)(.*?)(\\<\\/\\s*(?:password|authToken|token|enterpriseDirectory)\\s*>)",
          2, "xxx").replaceAll("\\r\\s*\\n", "\n");
    }
  }

  /**
   * Replace the contents of a regex matching group.
   * In the case of multiple matches, all are replaced.
   *
   * @param toBeReplaced - The text string to be replaced.
   * @param pCompiler - The pattern to compile.
   * @param groupNumber - The capture group number [1...n]
   * @param replaceString - The replacement string
   * @return The updated text string.
   */
  public static String replaceGroup(String toBeReplaced,
      String pCompiler,
      int groupNumber,
      String replaceString) {
    // Copies the text between matches verbatim and substitutes only the chosen group, so the other
    // groups, such as the key name, survive; for example a=1;b=2 with pattern (\w)=(\d), group 2
    // and replacement x gives a=x;b=x.
    Matcher m = Pattern.compile(pCompiler).matcher(toBeReplaced);
    StringBuffer sb = new StringBuffer();
    int start, end, lastEnd = 0;

    while (m.find()) {
      start = m.start(groupNumber);
      end = m.end(groupNumber);
      sb.append(toBeReplaced.substring(lastEnd, start));
      lastEnd = end;
      // replaceString is appended literally rather than through appendReplacement, so $ and
      // backslash in it need no escaping.
      sb.append(replaceString);
    }
    sb.append(toBeReplaced.substring(lastEnd));
    return sb.toString();
  }

  /**
   * Has two paths. With a resolved URL set, a loop keeps retrying other SRV servers after I/O
   * failures. Otherwise a single attempt is made, and its errors are logged and rethrown.
   */
  @Override
  public Response intercept(Interceptor.Chain chain) throws IOException {
    Request request = chain.request();
    if(!TextUtils.isEmpty(dnsResolvedUrl)) {
      Response response;
      // Holds the most recent I/O failure so it can be rethrown once no further server qualifies.
      IOException lastError = null;
      while (true) {
        try {
          response = chain.proceed(request);
          LogManager manager = LogManager.getInstance();
          if (manager != null && manager.isLoggingEnabled()) {
            // Reading the body consumes the one-shot stream, which is why a new ResponseBody built
            // from the same string is attached before returning.
            String body = response.body().string();
            String url = request.url().toString().toLowerCase();
            responseFormat = detectFormat(response.body().contentType());
            Logger2.debug("ConnectHttpInterceptor", " " + request.method() + " " + url);

            Logger2.debug("ConnectHttpInterceptor", sanitizeBody(url, body));

            ResponseBody respBody = ResponseBody.create(response.body().contentType(), body);
            // A success restores all visited flags, so a later failure starts a fresh rotation
            // through the servers.
            DnsResolver.resetVisits();
            return response.newBuilder().body(respBody).build();
          }
          // Analytics is recorded only on the non-logging path, since the logging branch has
          // already returned; any code other than 200 is reported as error.
          AnalyticsTracker.getInstance().getInternalAnalytics().logUmsRequest(request.method(), request.url().toString(), response.code() == 200 ? "OK" : "error", response.code()+"");
          DnsResolver.resetVisits();
          return response;
        } catch(UnknownHostException ex) {
          Logger2.errorWithCause("ConnectHttpInterceptor", ex.getMessage(), ex);
          lastError = ex;
        } catch (IOException io) {
          Logger2.errorWithCause("ConnectHttpInterceptor", io.getMessage(), io);
          lastError = io;
        } catch(Exception ex) {
          Logger2.errorWithCause("ConnectHttpInterceptor", ex.getMessage(), ex);
          return null;
        }
        Logger2.debug("ConnectHttpInterceptor", "Request url :: " + request.url());

        String host = request.url().host();
        // Retries when visitRecord reports that the next server in circular order is still
        // unvisited, or when the host appears in the resolved URL and the record count is not 1.
        // visitRecord runs first, so the current host is always marked visited. If neither
        // condition holds, the last error is rethrown.
        if(DnsResolver.visitRecord(host) || !(!dnsResolvedUrl.contains(host) || DnsResolver.recordCount() == 1)) {
          String nextUrl = DnsResolver.nextServerUrl(host);
          Logger2.debug("ConnectHttpInterceptor", "Next url :: " + nextUrl);

          String url = request.url().toString();
          Logger2.debug("ConnectHttpInterceptor", "Current url :: " + url);

          StringBuilder builder = new StringBuilder();
          builder.append(nextUrl);
          builder.append(new URL(url).getFile());

          String retryUrl = builder.toString();
          Logger2.debug("ConnectHttpInterceptor", "Retry request url :: " + retryUrl);
          // Built from the chain's original request, so method, headers and body are kept and only
          // the URL changes.
          request = chain.request().newBuilder().url(retryUrl).build();
          if (dnsListener != null) {
            dnsListener.onDnsChanged(nextUrl);
          }
        } else {
          // The loop exits here by rethrowing the last recorded I/O failure.
          Logger2.debug("ConnectHttpInterceptor", "Request stoped - " + !DnsResolver.visitRecord(host) + "-" + !dnsResolvedUrl.contains(host) + " - " + DnsResolver.recordCount());
          throw lastError;
        }
      }
    }
    // Without a resolved URL there is no failover; each exception is logged and rethrown
    // unchanged.
    Response response;
    try {
      response = chain.proceed(request);
      LogManager manager = LogManager.getInstance();
      if (manager != null && manager.isLoggingEnabled()) {
        String body = response.body().string();
        String url = request.url().toString().toLowerCase();
        responseFormat = detectFormat(response.body().contentType());
        Logger2.debug("ConnectHttpInterceptor", sanitizeBody(url, body));
        ResponseBody respBody = ResponseBody.create(response.body().contentType(), body);
        response = response.newBuilder().body(respBody).build();
      }
    } catch(UnknownHostException ex) {
      Logger2.errorWithCause("ConnectHttpInterceptor", ex.getMessage(), ex);
      throw ex;
    } catch (IOException io) {
      Logger2.errorWithCause("ConnectHttpInterceptor", io.getMessage(), io);
      throw io;
    } catch(Exception ex) {
      Logger2.errorWithCause("ConnectHttpInterceptor", ex.getMessage(), ex);
      throw ex;
    }
    return response;
  }

  public void setDnsListener(DnsChangeListener dnsListener) {
    this.dnsListener = dnsListener;
  }

  /**
   * A null or empty value disables the retry loop in intercept.
   */
  public void setDnsResolvedUrl(String dnsResolvedUrl) {
    this.dnsResolvedUrl = dnsResolvedUrl;
  }

  public enum ResponseFormat {
    XML, JSON
  }
}
