/*
 * Stand-in for Blackboard Learn's service registry, written from what the two pages call.
 * Learn's own API is not served here; this is a plain replacement, not Learn.
 */
package blackboard.platform;

import blackboard.platform.config.ConfigurationService;
import blackboard.platform.context.ContextManager;
import blackboard.platform.intl.BundleManager;
import blackboard.platform.plugin.PlugInManager;

import java.util.Map;

public class BbServiceManager {

  private static final Map<Class<?>, Object> SERVICES = Map.of(
      ContextManager.class, new ContextManager(),
      PlugInManager.class, new PlugInManager(),
      ConfigurationService.class, new ConfigurationService());

  public static Object lookupService(Class<?> serviceClass) {
    Object service = SERVICES.get(serviceClass);
    if (service == null) {
      throw new IllegalArgumentException("No such service: " + serviceClass.getName());
    }
    return service;
  }

  public static BundleManager getBundleManager() {
    return new BundleManager();
  }
}
