package org.apache.jsp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Calls a helper of one page class: each page holds its own copy of the helpers. */
final class BothPages {

  private BothPages() {
  }

  @SuppressWarnings("unchecked")
  static <T> T call(Class<?> page, String helper, Object... args) throws Exception {
    // Takes the first public method with this name and argument count, so overloads of equal arity
    // are not told apart.
    for (Method method : page.getMethods()) {
      if (method.getName().equals(helper) && method.getParameterCount() == args.length) {
        try {
          // The receiver is null, so the helper must be static.
          return (T) method.invoke(null, args);
        } catch (InvocationTargetException e) {
          // Rethrows the helper's own exception, not the reflection wrapper.
          throw (Exception) e.getCause();
        }
      }
    }
    throw new NoSuchMethodException(page.getName() + "." + helper);
  }
}
