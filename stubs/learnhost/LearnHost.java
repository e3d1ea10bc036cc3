/*
 * Stand-in for the Blackboard Learn host, which is not rebuilt: embedded Tomcat 9 on the port
 * of the system property bb.port (default 8080), serving src/main/webapp and the compiled pages
 * at the Building Block's URI stem with the context filter, and the licence server stand-in
 * at /license.
 */
package learnhost;

import blackboard.platform.context.ContextFilter;
import blackboard.platform.plugin.PlugInUtil;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.StandardRoot;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;

public final class LearnHost {

  public static Tomcat start(int port) throws LifecycleException {
    Tomcat tomcat = new Tomcat();
    tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
    tomcat.setPort(port);
    tomcat.getConnector();

    String stem = PlugInUtil.getUriStem("ea", "eacvis");
    Context webapp = tomcat.addWebapp(stem.substring(0, stem.length() - 1),
        new File("src/main/webapp").getAbsolutePath());
    webapp.setParentClassLoader(LearnHost.class.getClassLoader());
    // The compiled classes are the webapp's own, loaded by its class loader as from the war
    WebResourceRoot resources = new StandardRoot(webapp);
    resources.addPreResources(new DirResourceSet(resources, "/WEB-INF/classes",
        new File("target/classes").getAbsolutePath(), "/"));
    webapp.setResources(resources);
    FilterDef contextFilter = new FilterDef();
    contextFilter.setFilterName("context");
    contextFilter.setFilterClass(ContextFilter.class.getName());
    webapp.addFilterDef(contextFilter);
    FilterMap contextMapping = new FilterMap();
    contextMapping.setFilterName("context");
    contextMapping.addURLPattern("/*");
    webapp.addFilterMap(contextMapping);

    Context license = tomcat.addContext("/license", null);
    Tomcat.addServlet(license, "license", new LicenseServerStub());
    license.addServletMappingDecoded("/check", "license");
    license.addServletMappingDecoded("/register", "license");

    tomcat.start();
    return tomcat;
  }

  public static void main(String[] args) throws LifecycleException {
    start(Integer.getInteger("bb.port", 8080)).getServer().await();
  }
}
