package com.sap.security.saml2.sp;

import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A browser for the SAML 2 tests: keeps cookies, follows redirects and self-submitting forms
 * (SAML POST binding), answers the logon application's IdP selection and the IdP's logon form.
 * No tests of its own.
 */
public class SAML2Browser {

  /**
   * The client never follows redirects itself, so follow() sees every 3xx and each hop lands in
   * visited. The cookie manager keeps one session per host.
   */
  public final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
      .followRedirects(HttpClient.Redirect.NEVER).build();

  /** The fields of the last SAML form that follow posted. */
  public Map<String, String> lastForm;

  /** The URLs the browser asked for (without query). */
  public final List<String> visited = new ArrayList<>();

  public HttpResponse<String> get(String url) throws Exception {
    // The query is cut off so tests can compare plain endpoint URLs, whatever parameters a hop
    // carries.
    visited.add(url.replaceFirst("\\?.*", ""));
    return client.send(HttpRequest.newBuilder(URI.create(url)).GET().build(), HttpResponse.BodyHandlers.ofString());
  }

  public HttpResponse<String> post(String url, Map<String, String> form) throws Exception {
    visited.add(url.replaceFirst("\\?.*", ""));
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, String> e : form.entrySet()) {
      body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
          .append(URLEncoder.encode(e.getValue(), "UTF-8"));
    }
    return client.send(HttpRequest.newBuilder(URI.create(url)).header("Content-Type",
        "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(),
        HttpResponse.BodyHandlers.ofString());
  }

  /** Posts the last form again to the page with the user's credentials (the IdP's logon form). */
  public HttpResponse<String> logOn(HttpResponse<String> page, String user, String password) throws Exception {
    // Copies lastForm so the credentials do not end up in it. A form must have been followed
    // first, because a null lastForm makes this constructor throw.
    Map<String, String> logon = new LinkedHashMap<>(lastForm);
    logon.put("j_username", user);
    logon.put("j_password", password);
    return post(page.uri().toString(), logon);
  }

  /** Answers the logon application's IdP selection page (the salt it carries included). */
  public HttpResponse<String> pickIdP(HttpResponse<String> page, String idp) throws Exception {
    assertTrue(page.statusCode() + " " + page.body(), page.body().contains("name=\"j_saml2idp\" value=\"" + idp + "\""));
    Map<String, String> answer = new LinkedHashMap<>();
    answer.put("saml2_salt", salt(page));
    answer.put("saml2idpselected", "logonapp");
    answer.put("j_saml2idp", idp);
    return follow(post(page.uri().toString(), answer));
  }

  /** The salt of the session that the logon application's page carries. */
  public static String salt(HttpResponse<String> page) {
    Matcher salt = Pattern.compile("name=\"saml2_salt\" value=\"([^\"]*)\"").matcher(page.body());
    assertTrue(page.body(), salt.find());
    return salt.group(1);
  }

  /** Follows redirects and self-submitting forms (SAML POST binding) as a browser does. */
  public HttpResponse<String> follow(HttpResponse<String> page) throws Exception {
    // At most ten hops. Whatever the tenth step yields is returned, even a redirect.
    for (int i = 0; i < 10; i++) {
      if (page.statusCode() == 307) {
        // the method and the form go on (the assertion consumer hands the response to the page)
        page = post(page.uri().resolve(page.headers().firstValue("Location").get()).toString(), lastForm);
        continue;
      }
      // Every other 3xx becomes a GET. A redirect without a Location header throws.
      if (page.statusCode() / 100 == 3) {
        page = get(page.uri().resolve(page.headers().firstValue("Location").get()).toString());
        continue;
      }
      Matcher form = Pattern.compile("<form[^>]*action=\"([^\"]*)\"[^>]*>(.*?)</form>", Pattern.DOTALL | Pattern.CASE_INSENSITIVE)
          .matcher(page.body());
      // the logon application's page (it carries the salt) waits for the user
      if (!form.find() || !form.group(2).contains("SAML") || form.group(2).contains("saml2_salt")) {
        return page;
      }
      Map<String, String> fields = new LinkedHashMap<>();
      Matcher input = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form.group(2));
      while (input.find()) {
        // "&amp;" is undone last, so "&amp;#x2b;" yields the text "&#x2b;", not "+".
        fields.put(input.group(1), input.group(2).replace("&#x2b;", "+").replace("&#x3d;", "=").replace("&amp;", "&"));
      }
      // Kept before posting, so a 307 answer can repost it and logOn() can reuse it.
      lastForm = fields;
      page = post(page.uri().resolve(form.group(1).replace("&amp;", "&")).toString(), fields);
    }
    return page;
  }
}
