// Stand-in for the cloud document service that com.sap.ecm.api.EcmFactory and
// AbstractCmisProxyServlet talk to: repository management under /ecm/repo/<uniqueName> and CMIS
// (AtomPub /ecm/atom, /ecm/1.1/atom; browser binding /ecm/json, /ecm/1.1/json) through the
// OpenCMIS in-memory server, each CMIS request scoped to the one repository named by its
// X-EcmRepUniqueNameEnc / X-EcmRepKeyEnc headers. Written from what those two classes call.
package standin.documentservice;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;
import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.apache.chemistry.opencmis.server.impl.browser.CmisBrowserBindingServlet;
import org.apache.chemistry.opencmis.server.shared.Dispatcher;
import org.apache.chemistry.opencmis.server.support.wrapper.AbstractCmisServiceWrapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class DocumentService {

  /** Request attribute: id of the repository a CMIS request is scoped to. */
  private static final String SCOPE = DocumentService.class.getName() + ".repositoryId";

  /** A repository of the service. */
  static final class Repo {
    final String id;
    final String key;
    final String visibility;

    Repo(String id, String key, String visibility) {
      this.id = id;
      this.key = key;
      this.visibility = visibility;
    }
  }

  private final Map<String, Repo> repos = new HashMap<String, Repo>();
  private final int quota;
  private final Server server;
  private final ScopedFactory cmis = new ScopedFactory();

  /**
   * @param port port on the loopback interface, 0 for any free one
   * @param quota how many repositories may exist at once
   */
  public DocumentService(int port, int quota) {
    this.quota = quota;
    cmis.init(new HashMap<String, String>());
    server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    ServletContextHandler ctx = new ServletContextHandler(ServletContextHandler.SESSIONS);
    ctx.setContextPath("/ecm");
    ctx.setAttribute(CmisRepositoryContextListener.SERVICES_FACTORY, cmis);
    ctx.addServlet(new ServletHolder(new RepoServlet()), "/repo/*");
    addCmis(ctx, new CmisAtomPubServlet(), "1.0", "/atom/*");
    addCmis(ctx, new CmisAtomPubServlet(), "1.1", "/1.1/atom/*");
    addCmis(ctx, new CmisBrowserBindingServlet(), "1.1", "/json/*");
    addCmis(ctx, new CmisBrowserBindingServlet(), "1.1", "/1.1/json/*");
    ctx.addFilter(new FilterHolder(new ScopeFilter()), "/*", java.util.EnumSet.of(DispatcherType.REQUEST));
    server.setHandler(ctx);
  }

  private static void addCmis(ServletContextHandler ctx, HttpServlet servlet, String version, String path) {
    ServletHolder holder = new ServletHolder(servlet);
    holder.setInitParameter("cmisVersion", version);
    ctx.addServlet(holder, path);
  }

  public void start() throws Exception {
    server.start();
  }

  public void stop() throws Exception {
    server.stop();
  }

  public int getPort() {
    return ((org.eclipse.jetty.server.ServerConnector) server.getConnectors()[0]).getLocalPort();
  }

  /** The CMIS AtomPub URL, as EcmFactory expects it in ecm.server.url. */
  public String getAtomUrl() {
    return "http://127.0.0.1:" + getPort() + "/ecm/atom";
  }

  /** Starts the service: DocumentService [port [quota]]. */
  public static void main(String[] args) throws Exception {
    DocumentService service =
        new DocumentService(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? Integer.parseInt(args[1]) : 10);
    service.start();
    System.out.println("Document service stand-in: -Decm.server.url=" + service.getAtomUrl()
        + " (browser binding: http://127.0.0.1:" + service.getPort() + "/ecm/json)");
    service.server.join();
  }

  private static String decode(String header) {
    if (header == null) {
      return null;
    }
    try {
      return URLDecoder.decode(header, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void send(HttpServletResponse resp, int status, String contentType, String body) throws IOException {
    resp.setStatus(status);
    resp.setContentType(contentType + ";charset=utf-8");
    resp.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
  }

  /** PUT creates, DELETE removes a repository: /repo/uniqueName[/force[/full]]. */
  private class RepoServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      String name = decode(req.getPathInfo() == null ? "" : req.getPathInfo().substring(1));
      JSONObject options;
      try {
        options = (JSONObject) new JSONParser().parse(new InputStreamReader(req.getInputStream(), StandardCharsets.UTF_8));
      } catch (Exception e) {
        send(resp, 400, "text/plain", "Request body is not a JSON object: " + e.getMessage());
        return;
      }
      String key = (String) options.get("key");
      if (name.length() == 0 || name.indexOf('/') >= 0 || key == null || key.length() == 0) {
        send(resp, 400, "text/plain", "Unique name and key are required");
        return;
      }
      Repo repo;
      synchronized (repos) {
        if (repos.containsKey(name)) {
          send(resp, 409, "text/plain", "Error code 002: repository " + name + " already exists");
          return;
        }
        if (repos.size() >= quota) {
          send(resp, 409, "text/plain", "Error code 001: quota of " + quota + " repositories exceeded");
          return;
        }
        repo = new Repo(UUID.randomUUID().toString(), key, (String) options.get("visibility"));
        cmis.getStoreManger().createAndInitRepository(repo.id, null);
        repos.put(name, repo);
      }
      JSONObject result = new JSONObject();
      result.put("repositoryId", repo.id);
      result.put("appId", options.get("appId"));
      send(resp, 201, "application/json", result.toJSONString());
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
      String[] path = (req.getPathInfo() == null ? "/" : req.getPathInfo()).substring(1).split("/");
      String name = decode(path[0]);
      boolean force = path.length > 1 && path[1].equals("force");
      synchronized (repos) {
        Repo repo = repos.get(name);
        if (repo == null) {
          send(resp, 404, "text/plain", "Repository " + name + " does not exist");
          return;
        }
        if (!repo.key.equals(decode(req.getHeader("X-EcmRepKeyEnc")))) {
          send(resp, 403, "text/plain", "Wrong repository key");
          return;
        }
        // the root folder is the one object of an empty repository
        if (!force && cmis.getStoreManger().getObjectStore(repo.id).getObjectCount() > 1) {
          send(resp, 403, "text/plain", "Error code 003: repository " + name + " is not empty");
          return;
        }
        cmis.getStoreManger().getObjectStore(repo.id).clear();
        repos.remove(name);
      }
      send(resp, 200, "application/json", "{\"deleted\":\"" + name + "\"}");
    }
  }

  /**
   * Lets a CMIS request through only for an existing repository named in its headers with the
   * right key, and only to that repository's id in the URL.
   */
  private class ScopeFilter implements Filter {
    public void init(FilterConfig config) {}

    public void destroy() {}

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
      HttpServletRequest req = (HttpServletRequest) request;
      HttpServletResponse resp = (HttpServletResponse) response;
      if (req.getServletPath().equals("/repo")) {
        chain.doFilter(request, response);
        return;
      }
      String name = decode(req.getHeader("X-EcmRepUniqueNameEnc"));
      Repo repo;
      synchronized (repos) {
        repo = name == null ? null : repos.get(name);
      }
      if (repo == null) {
        send(resp, 404, "text/plain", "No repository named " + name);
        return;
      }
      if (!repo.key.equals(decode(req.getHeader("X-EcmRepKeyEnc")))) {
        send(resp, 403, "text/plain", "Wrong repository key");
        return;
      }
      String pathInfo = req.getPathInfo();
      if (pathInfo != null && pathInfo.length() > 1) {
        String first = pathInfo.substring(1).split("/")[0];
        if (!first.equals(repo.id)) {
          send(resp, 404, "text/plain", "No repository " + first);
          return;
        }
      }
      req.setAttribute(SCOPE, repo.id);
      // a proxy in front (AbstractCmisProxyServlet) wants the links in the answers to point at it
      String proxyBase = decode(req.getHeader("X-CmisBaseUrl"));
      if (proxyBase != null) {
        req.setAttribute(Dispatcher.BASE_URL_ATTRIBUTE, proxyBase + req.getServletPath() + "/{repositoryId}");
      }
      chain.doFilter(request, response);
    }
  }

  /** The in-memory server, each service restricted to the repository of its request. */
  static class ScopedFactory extends InMemoryServiceFactoryImpl {
    @Override
    public CmisService getService(CallContext context) {
      HttpServletRequest req = (HttpServletRequest) context.get(CallContext.HTTP_SERVLET_REQUEST);
      final String id = req == null ? null : (String) req.getAttribute(SCOPE);
      return new AbstractCmisServiceWrapper(super.getService(context)) {
        @Override
        public List<RepositoryInfo> getRepositoryInfos(ExtensionsData extension) {
          List<RepositoryInfo> result = new ArrayList<RepositoryInfo>();
          for (RepositoryInfo info : super.getRepositoryInfos(extension)) {
            if (info.getId().equals(id)) {
              result.add(info);
            }
          }
          return result;
        }

        @Override
        public RepositoryInfo getRepositoryInfo(String repositoryId, ExtensionsData extension) {
          if (!repositoryId.equals(id)) {
            throw new CmisObjectNotFoundException("No repository " + repositoryId);
          }
          return super.getRepositoryInfo(repositoryId, extension);
        }
      };
    }
  }
}
